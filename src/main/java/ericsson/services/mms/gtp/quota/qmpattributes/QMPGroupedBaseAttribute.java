/*
 * Base for QMP attributes whose value is the child attribute values joined end to end.
 * constructElement looks up each child in a MapEvent under parentName_childName and appends its
 * encoded bytes in list order. parseElement walks the bytes the same way and writes those keys
 * back. validate cuts the value into the same slices and hands each slice to that child's own
 * validate. Every child but the last takes exactly its maximum length, and the last takes all
 * remaining bytes, so the child order and lengths must match the wire layout.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.GTPUtil;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.services.mapevent.MapEvent;
import cmg.services.mapevent.MapEventFactory;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class QMPGroupedBaseAttribute implements QMPAttribute {

	private String attributeName;
	private int attributeCode;
	private QMPConstants.Type attributeType;
	private int maxLength;
	private boolean isGrouped;

	/**
	 * Children in wire order. The three-argument constructor leaves this null, so a subclass must
	 * assign it before validate, childConstruct or parseElement run.
	 */
	protected List<QMPAttribute> childAttributes;

	public QMPGroupedBaseAttribute(String name, int code, QMPConstants.Type type, int maxlen, boolean grouped, List<QMPAttribute> children) {
		this.attributeName = name;
		this.attributeCode = code;
		this.attributeType = type;
		this.maxLength = maxlen;
		this.isGrouped = grouped;
		this.childAttributes = children;
	}

	/**
	 * Makes a grouped attribute of undefined type with no child list yet.
	 */
	public QMPGroupedBaseAttribute(String name, int code, int maxlen) {
		this(name, code, QMPConstants.Type.Undefined, maxlen, true, null);
	}

	@Override
	public int getCode() {
		return attributeCode;
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public String getName() {
		return attributeName;
	}

	@Override
	public QMPConstants.Type getType() {
		return attributeType;
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException {
		// i is declared outside the try so the catch can name the child that failed. When the loop
		// ends normally it equals the last index, which is the child validated after the loop.
		int i = 0;
		try {
			int startpos = 0;
			int destart = 0;
			QMPElement tempElement = null;
			// These are fixed-width slices taken in order. For example, children with max lengths
			// 2 and 4, followed by a last child, on a 10-byte value give bytes 0–1, 2–5 and then
			// 6–9 for the last child.
			for (i = 0; i < childAttributes.size()-1; i++) {
				byte[] tempsize = new byte[childAttributes.get(i).getMaxLength()];
				GTPUtil.moveBytestoArray(element.getBytes(), tempsize, startpos, destart, tempsize.length);
				tempElement = new QMPElement(this.childAttributes.get(i), tempsize);
				childAttributes.get(i).validate(tempElement);
				startpos += tempsize.length;
			}
			// The last child gets the remainder rather than its max length, so its slice can be
			// shorter or longer than that length.
			int pendingLength = element.getBytes().length - startpos;
			byte[] tempsize = new byte[pendingLength];
			GTPUtil.moveBytestoArray(element.getBytes(), tempsize, startpos, destart, tempsize.length);
			tempElement = new QMPElement(this.childAttributes.get(childAttributes.size()-1), tempsize);
			childAttributes.get(childAttributes.size()-1).validate(tempElement);
		} catch (QMPValidationException ex) {
			throw new QMPValidationException("Exception Occurred while Validating "
					+ childAttributes.get(i).getName() + "Message Description" + ex.getMessage());
		}
		}

	@Override
	public QMPElement constructElement(MapEvent event) throws QMPValidationException {
		byte[] value;
		try {
			value = childConstruct(event);
			return new QMPElement(this, value);

		} catch (IllegalTypeFormatException ie) {
			throw new QMPValidationException(ie.getMessage());
		}
	}

	protected byte[] childConstruct(MapEvent event) throws QMPValidationException, IllegalTypeFormatException {
		// Each pass copies the bytes so far plus the child's bytes into a new buffer, so output
		// order follows the child list.
		byte[] response = new byte[0];
		for (QMPAttribute thisChild : this.getChildAttributes()) {
			String name = getName() + "_" + thisChild.getName();
			// Every child is mandatory. One missing key stops the whole construction.
			if (!event.containsKey(name))
				throw new QMPValidationException("Node " + thisChild.getName() + " in " + getName()
						+ " not found in the Map Event.");

			String currentResponse = (String) event.getParameter(name);
			byte[] currentArray = GTPUtil.constructResponseBytes(thisChild, currentResponse);
			ByteBuffer responseArray = ByteBuffer.allocate(response.length + currentArray.length);
			responseArray.put(response);
			responseArray.put(currentArray);
			response = responseArray.array();
		}
		return response;
	}

	@Override
	public MapEvent parseElement(QMPElement element) throws QMPValidationException {
		if (!element.getAttribute().isGrouped())
			throw new QMPValidationException(element.getAttribute().getName() + "Element is not grouped!");
		List<QMPAttribute> childList = this.getChildAttributes();
		// An empty child list is rejected before any map is built.
		if (childList.size() <= 0)
			throw new QMPValidationException(element.getAttribute().getName() + "Element has no children!", "Mandatory IE Incorrect");
		MapEvent map = MapEventFactory.createMapEvent();
		int currentPos = 0;
		for (QMPAttribute currentChild : childList) {

			String childValue = parseChildren(currentChild, element, currentPos);
			String parentName = this.getName();
			parentName = parentName + "_" + currentChild.getName();
			// The offset advances by each child's max length, matching the slicing in validate.
			// The last child's remainder is worked out in parseChildren.
			currentPos += currentChild.getMaxLength();
			map.addParameter(parentName, childValue);
		}
		return map;
	}

	private String parseChildren(QMPAttribute childNode, QMPElement element, int currentPos) throws QMPValidationException {
		int childLength = 0;
		byte[] childValue=null;
		byte[] value = element.getBytes();
		// The child at the last list position takes every byte from currentPos to the end.
		if (this.getChildAttributes().size() - 1 == this.getChildAttributes().indexOf(childNode)) {
			childLength = value.length - currentPos;
		} else {
			childLength = childNode.getMaxLength();
		}
		childValue = new byte[childLength];
		GTPUtil.moveBytestoArray(value, childValue, currentPos, 0, childLength);

		try {
			String result = GTPUtil.constructChildStringType(new QMPElement(childNode, childValue));
			// A null conversion becomes an empty string, so the map holds no null child values.
			if (result == null)
				result = "";
			return result;
		} catch (IllegalTypeFormatException ex) {
			throw new QMPValidationException(ex.getMessage());
		}
	}

	@Override
	public boolean isGrouped() {
		return this.isGrouped;
	}

	@Override
	public List<QMPAttribute> getChildAttributes() {
		return this.childAttributes;
	}
}
