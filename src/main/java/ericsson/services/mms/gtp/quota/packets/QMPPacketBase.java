/*
 * Converts QMP messages between byte payloads and MapEvent key/value maps, with subclasses
 * supplying request and response attribute and mandatory models through four abstract getters. The
 * request side fills incomingRequest by parsing bytes in prepareInstance(byte[]) or building
 * elements from an event in prepareInstance(MapEvent), and getIncomingEvent turns that list back
 * into an event. The response side fills outgoingRequest from an event in generateOutgoingBytes,
 * which validates and serializes it into output, or from raw bytes in generateOutputfromBytes.
 * Each list is paired with a code-to-index map filled alongside it, and nothing clears them, so
 * later calls append.
 */
package ericsson.services.mms.gtp.quota.packets;

import cmg.protocols.gtp.GTPUtil;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.services.mapevent.MapEvent;
import cmg.services.mapevent.MapEventFactory;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPElementRepository;
import ericsson.services.mms.gtp.quota.QMPValidationException;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPAttribute;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPElement;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPGroupedBaseAttribute;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class QMPPacketBase {

	/**
	 * Three models are captured in field initializers and the fourth in the no-arg constructor,
	 * all before the subclass's own initializers and constructor body run, so the getters must not
	 * rely on subclass instance state.
	 */
	private Map<Integer, QMPAttribute> requestAttributeModel = getRequestAttributeModel();
	private Map<Integer, QMPAttribute> responseAttributeModel;

	private Map<Integer, Boolean> requestMandatoryModel = getRequestMandatoryModel();
	private Map<Integer, Boolean> responseMandatoryModel = getResponseMandatoryModel();

	protected List<QMPElement> incomingRequest;
	protected Map<Integer, Integer> incomingNameMapping;

	protected List<QMPElement> outgoingRequest;
	protected Map<Integer, Integer> outgoingNameMapping;

	protected byte[] input;
	protected byte[] output;

	/**
	 * this() creates the empty lists and maps; the bytes are only stored, and parsing waits for
	 * prepareInstance(byte[]).
	 */
	protected QMPPacketBase(byte[] input) throws QMPValidationException {
		this();
		this.input = input;

	}

	public abstract Map<Integer, QMPAttribute> getRequestAttributeModel();

	public abstract Map<Integer, Boolean> getRequestMandatoryModel();

	public abstract Map<Integer, QMPAttribute> getResponseAttributeModel();

	public abstract Map<Integer, Boolean> getResponseMandatoryModel();

	/**
	 * Puts the named attributes of QMPElementRepository into an attribute model, keyed by code.
	 */
	protected static void putAttributes(Map<Integer, QMPAttribute> model,
			String... names) {
		for (String name : names) {
			QMPAttribute attribute = QMPElementRepository.getAttribute(name);
			model.put(attribute.getCode(), attribute);
		}
	}

	/**
	 * Marks the named attributes of QMPElementRepository mandatory in a mandatory model.
	 */
	protected static void putMandatory(Map<Integer, Boolean> model,
			String... names) {
		for (String name : names) {
			model.put(QMPElementRepository.getAttribute(name).getCode(), true);
		}
	}

	public QMPElement getIncomingElementbyCode(Integer elementCode) {
		// Returns null when the code was never recorded; otherwise the stored index selects the
		// element from the list.
		Integer pos = incomingNameMapping.get(elementCode);
		if (pos != null) {
			return incomingRequest.get(pos);
		} else {
			return null;
		}
	}

	public QMPElement getOutgoingElementbyCode(Integer elementCode) {
		Integer pos = outgoingNameMapping.get(elementCode);
		if (pos != null) {
			return outgoingRequest.get(pos);
		} else {
			return null;
		}
	}

	public List<QMPElement> getIncomingRequest() {
		return incomingRequest;
	}

	public List<QMPElement> getOutgoingRequest() {
		return outgoingRequest;
	}

	protected void validateList(List<QMPElement> requestList,
			boolean requestValidation) throws QMPValidationException {
		// Each element is checked by its own attribute and the first failure propagates; the
		// mandatory check runs only after all passed, against the request model when
		// requestValidation is true and the response model otherwise.
		for (Iterator<QMPElement> iterator = requestList.iterator(); iterator.hasNext();) {
			QMPElement currentElement = iterator.next();
			try {
				currentElement.getAttribute().validate(currentElement);
			} catch (QMPValidationException ex) {
				throw ex;

			}
		}

		if (requestValidation) {
			checkMandatory(incomingNameMapping, requestMandatoryModel,
					requestValidation);
		} else {
			checkMandatory(outgoingNameMapping, responseMandatoryModel,
					requestValidation);
		}
	}

	protected void checkMandatory(Map<Integer, Integer> locationMap,
			Map<Integer, Boolean> compulsoryfields, boolean requestValidation)
			throws QMPValidationException {
		// Only entries whose value is true are enforced, and a code counts as present when
		// locationMap holds an index for it; the error text reads the name from the matching
		// attribute model, so mandatory codes are expected there too.
		Set<Integer> keyset = compulsoryfields.keySet();
		for (Iterator<Integer> iterator = keyset.iterator(); iterator.hasNext();) {
			Integer key = iterator.next();
			Boolean value = compulsoryfields.get(key);
			if (value) {
				Integer index = locationMap.get(key);
				if (index == null) {
					if (requestValidation) {
						throw new QMPValidationException(
								"Mandatory Attribute '"
										+ requestAttributeModel.get(key)
												.getName() + "' missing");
					} else {
						throw new QMPValidationException(
								"Mandatory Attribute '"
										+ responseAttributeModel.get(key)
												.getName() + "' missing");
					}
				}
			}
		}

	}

	/**
	 * Parsing comes first through the overridable generateIncomingRequestList, then element and
	 * request mandatory validation run on what it produced.
	 */
	public void prepareInstance(byte[] input) throws QMPValidationException {
		this.input = input;
		generateIncomingRequestList(input, incomingRequest);
		validateList(incomingRequest, true);

	}

	protected void generateIncomingRequestList(byte[] input,
			List<QMPElement> list) throws QMPValidationException {

		// Fills the incomingRequest field rather than the list argument, using the request model
		// captured at construction.
		generateRequestList(input, requestAttributeModel,
				incomingNameMapping, incomingRequest);
		this.input = input;
	}

	public MapEvent getIncomingEvent() throws IllegalTypeFormatException,
			QMPValidationException {
		MapEvent event = MapEventFactory.createMapEvent();
		for (Iterator<QMPElement> iterator = incomingRequest.iterator(); iterator
				.hasNext();) {
			QMPElement currentElement = iterator.next();

			// A non-grouped element becomes one string entry under its attribute name, converted
			// by type, e.g. an Int value 7 is stored as "7"; unlisted types fall back to new
			// String over the raw bytes. Grouped elements are expanded by parseElement, and any
			// repeated name overwrites the earlier entry.
			if (!currentElement.getAttribute().isGrouped()) {
				if (currentElement.getAttribute().getType() == QMPConstants.Type.Int) {
					event.put(currentElement.getAttribute().getName(), String
							.valueOf(currentElement.getIntValue()));
				} else if (currentElement.getAttribute().getType() == QMPConstants.Type.Bytes) {
					String result = GTPUtil
							.constructStringFromUnknownType(currentElement);
					event.put(currentElement.getAttribute().getName(), result);
				} else if (currentElement.getAttribute().getType() == QMPConstants.Type.Long) {
					event.put(currentElement.getAttribute().getName(), String
							.valueOf(currentElement.getLongValue()));
				} else if (currentElement.getAttribute().getType() == QMPConstants.Type.String) {
					event.put(currentElement.getAttribute().getName(),
							currentElement.getStringValue());
				} else if (currentElement.getAttribute().getType() == QMPConstants.Type.SignedInt) {
					event.put(currentElement.getAttribute().getName(), String
							.valueOf(currentElement.getSignedIntValue()));
				} else if (currentElement.getAttribute().getType() == QMPConstants.Type.SignedLong) {
					event.put(currentElement.getAttribute().getName(), String
							.valueOf(currentElement.getSignedLongValue()));
				} else {
					event.put(currentElement.getAttribute().getName(),
							new String(currentElement.getBytes()));
				}
			} else {

				QMPGroupedBaseAttribute groupedAttr = (QMPGroupedBaseAttribute) currentElement
						.getAttribute();
				event.putAll(groupedAttr.parseElement(currentElement));
			}

		}

		return event;
	}

	public void generateOutputfromBytes(byte[] response)
			throws QMPValidationException {
		// Unlike the request path, no validation runs here, and output is set only if parsing
		// succeeded.
		generateRequestList(response, responseAttributeModel,
				outgoingNameMapping, outgoingRequest);
		output = response;
	}

	public byte[] getInput() {

		return input;
	}

	public byte[] getOutput() {
		return output;
	}

	public QMPPacketBase() {
		responseAttributeModel = getResponseAttributeModel();
		incomingNameMapping = new HashMap<Integer, Integer>();
		outgoingNameMapping = new HashMap<Integer, Integer>();
		incomingRequest = new ArrayList<QMPElement>();
		outgoingRequest = new ArrayList<QMPElement>();
	}

	public byte[] generateOutgoingBytes(MapEvent event)
			throws QMPValidationException {
		// prepareOutput serializes whatever generateOutgoingRequestList put in outgoingRequest,
		// and validateList throws before output is touched if a mandatory response attribute is
		// missing.
		generateOutgoingRequestList(event, outgoingRequest);
		validateList(outgoingRequest, false);
		prepareOutput();
		return output;
	}

	public void prepareInstance(MapEvent event) throws QMPValidationException {
		int pos = 0;
		int totallength = 0;
		// Attributes whose constructElement throws QMPValidationException are skipped, so pos ends
		// as the count of built elements and each mapping index equals the list position.
		Collection<QMPAttribute> attributeList = requestAttributeModel.values();
		for (QMPAttribute attr : attributeList) {
			QMPElement current;
			try {
				current = attr.constructElement(event);

			} catch (QMPValidationException ex) {
				continue;
			}
			totallength += current.getSize();
			incomingRequest.add(current);
			incomingNameMapping.put(current.getAttribute().getCode(),
					new Integer(pos));
			pos++;
		}

		// each element gets a 2-byte code and a 2-byte length before its value
		ByteBuffer totalbuff = ByteBuffer.allocate(4 * pos + totallength);

		for (QMPElement element : incomingRequest) {
			byte[] tlv_code = new byte[2];

			Integer elementCode = element.getAttribute().getCode();

			// Big-endian split, e.g. code 300 gives bytes 1 and 44; the cast keeps only the low
			// byte of the quotient, so values above 65535 do not fit.
			tlv_code[0] = (byte) (elementCode / 256);
			tlv_code[1] = (byte) (elementCode % 256);

			byte[] tlv_length = new byte[2];

			// The buffer was sized from getSize() but is filled from getBytes(), so the two must
			// agree for the puts to fit exactly.
			int elementLength = element.getBytes().length;

			tlv_length[0] = (byte) (elementLength / 256);
			tlv_length[1] = (byte) (elementLength % 256);

			totalbuff.put(tlv_code);
			totalbuff.put(tlv_length);
			totalbuff.put(element.getBytes());
		}

		input = totalbuff.array();

	}

	protected void generateOutgoingRequestList(MapEvent event,
			List<QMPElement> list) throws QMPValidationException {

		// A non-grouped attribute absent from the event throws only if its code is a key of the
		// response mandatory model, whatever its Boolean; otherwise it is skipped.
		Iterator<QMPAttribute> responseList = responseAttributeModel.values()
				.iterator();
		int location = 0;

		while (responseList.hasNext()) {
			QMPAttribute attribute = responseList.next();
			if (!attribute.isGrouped()) {
				if (event.containsKey(attribute.getName())) {
					// Event values are cast to String and converted per attribute by
					// GTPUtil.constructResponseBytes, whose IllegalTypeFormatException is rethrown
					// as QMPValidationException.
					String elementValue = (String) event.get(attribute
							.getName());
					try {

						list
								.add(new QMPElement(
										attribute,
										GTPUtil
												.constructResponseBytes(
														attribute,
														elementValue)));
						// location starts at 0, so recorded indices match list positions only when
						// the list starts empty.
						outgoingNameMapping.put(attribute.getCode(), location);
						location += 1;

					} catch (IllegalTypeFormatException e) {
						throw new QMPValidationException(
								"Unexpected value at :" + e.getMessage());
					}
				} else {
					if (responseMandatoryModel.containsKey(attribute.getCode())) {
						throw new QMPValidationException("Node "
								+ attribute.getName()
								+ " not found in the Map Event .");
					}
				}
			} else {
				// Any exception while building a grouped element is ignored for optional
				// attributes and wrapped for mandatory ones.
				try {
					list.add(((QMPGroupedBaseAttribute) attribute)
							.constructElement(event));
					outgoingNameMapping.put(attribute.getCode(), location);
					location += 1;
				} catch (Exception e) {
					if (responseMandatoryModel.containsKey(attribute.getCode())) {
						throw new QMPValidationException(
								"Error during element construction :" + e.getMessage());
					}
				}
			}
		}

	}

	protected void prepareOutput() {
		int lastlength = 0;
		byte[] currentElementValue = null;
		// For each element a new buffer of the running total is allocated, the old contents copied
		// and code, length and value appended; if each prefix is 2 bytes, a 3-byte value adds 7.
		// An empty outgoingRequest gives a zero-length output.
		ByteBuffer totalbuff = ByteBuffer.allocate(0);
		for (Iterator<QMPElement> iterator = outgoingRequest.iterator(); iterator.hasNext();) {
			QMPElement currentElement = iterator.next();
			byte[] tlvCode = GTPUtil.constructTlvTypeParameters(currentElement
					.getAttribute().getCode());
			byte[] tlvLength = GTPUtil.constructTlvTypeParameters(currentElement
					.getBytes().length);

			currentElementValue = currentElement.getBytes();
			int length = currentElementValue.length;

			lastlength = lastlength + length + tlvCode.length
					+ tlvLength.length;
			byte[] lastArray = totalbuff.array();
			totalbuff = ByteBuffer.allocate(lastlength);
			totalbuff.put(lastArray);
			totalbuff.put(tlvCode);
			totalbuff.put(tlvLength);
			totalbuff.put(currentElementValue);

		}

		output = totalbuff.array();

	}

	public void generateRequestList(byte[] input,
			Map<Integer, QMPAttribute> attributeModel,
			Map<Integer, Integer> nameMapping, List<QMPElement> list)
			throws QMPValidationException {
		int index = 0;
		int pos_ctr = 0;
		int location = 0;
		try {
			byte[] tlv_code;
			// Reads TLVs until pos_ctr reaches the end, so empty input yields no elements; each
			// code is two unsigned big-endian bytes, e.g. 0x01 0x2C gives 300.
			while (pos_ctr < input.length) {
				tlv_code = new byte[2];
				GTPUtil.moveBytestoArray(input, tlv_code, pos_ctr, index,
						tlv_code.length);
				Integer length;
				Integer elementCode = (tlv_code[0] & 0xFF) * 256 + (tlv_code[1] & 0xFF);
				QMPAttribute attribute = attributeModel
						.get(elementCode);
				if (attribute == null) {

					// unknown TLVs with code 48 are skipped, any other unknown code is rejected
					if (elementCode == QMPConstants.QMPRadiusTLVType) {
						byte[] tlv_length = new byte[2];
						pos_ctr += tlv_code.length;
						GTPUtil.moveBytestoArray(input, tlv_length, pos_ctr,
								index, tlv_length.length);
						pos_ctr += tlv_length.length;
						length = (tlv_length[0] & 0xFF) * 256 + (tlv_length[1] & 0xFF);
						// The skipped length is not compared with the input size; if it runs past
						// the end the loop simply stops.
						pos_ctr += length;
					} else {
						throw new QMPValidationException(
								"An unknown TLV was encountered !!",
								"Invalid Message Format");
					}
				} else {
					byte[] tlv_length = new byte[2];
					pos_ctr += tlv_code.length;
					GTPUtil.moveBytestoArray(input, tlv_length, pos_ctr, index,
							tlv_length.length);
					length = (tlv_length[0] & 0xFF) * 256 + (tlv_length[1] & 0xFF);
					byte[] tlv_data = new byte[length];
					pos_ctr += tlv_length.length;
					GTPUtil.moveBytestoArray(input, tlv_data, pos_ctr, index,
							tlv_data.length);
					pos_ctr += tlv_data.length;

					list.add(new QMPElement(attribute, tlv_data));
					// A code repeated in the input adds another element, and the mapping then
					// points to the last one.
					nameMapping.put(elementCode, location);
					location += 1;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new QMPValidationException(
					"Illegal length in Payload Header..TLV Not Found !!",
					"Invalid Message Format");
		}
	}

	/**
	 * Replaces the stored bytes without parsing or changing incomingRequest.
	 */
	public void setInput(byte[] input) {
		this.input = input;
	}

}
