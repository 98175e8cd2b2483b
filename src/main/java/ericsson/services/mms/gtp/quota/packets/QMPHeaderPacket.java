/*
 * Encodes and decodes a fixed-layout QMP header instead of the generic TLV stream that
 * QMPPacketBase handles. A static block fills four maps shared by every instance. The request
 * model holds MessageType and Length, the response model holds GTPPrimeIEType, Length and
 * ExtensionID, and each of these is marked mandatory. Incoming bytes are split at fixed offsets
 * into the request list and response bytes into the outgoing list, while prepareOutput writes the
 * outgoing elements back to back with no code or length prefixes. The getters hand the static maps
 * to the base class, which reads them while an instance is still being constructed.
 */
package ericsson.services.mms.gtp.quota.packets;

import cmg.protocols.gtp.GTPUtil;
import cmg.services.mapevent.MapEvent;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPElementRepository;
import ericsson.services.mms.gtp.quota.QMPValidationException;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPAttribute;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPElement;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QMPHeaderPacket extends QMPPacketBase {

	/**
	 * Keyed by attribute code from QMPElementRepository; every getter call returns these same map
	 * objects, so a change made through one instance is seen by all.
	 */
	protected static Map<Integer, QMPAttribute> requestAttributeModel;
	protected static Map<Integer, QMPAttribute> responseAttributeModel;

	protected static Map<Integer, Boolean> requestMandatoryModel;
	protected static Map<Integer, Boolean> responseMandatoryModel;

	static {
		// Runs at class initialization, before any constructor, so the base class field
		// initializers that call the model getters see filled maps rather than null.
		init();
	}

	@Override
	protected void generateIncomingRequestList(byte[] input,
			List<QMPElement> list) throws QMPValidationException {
		int index = 0;
		int pos_ctr = 0;
		int location = 0;
		byte[] tlv_code = new byte[2];

		// The first two bytes, at offset pos_ctr = 0, are taken as the message code and recorded
		// at list position 0; nothing past the first four bytes is read.
		GTPUtil.moveBytestoArray(input, tlv_code, pos_ctr, index,
				tlv_code.length);

		QMPAttribute attribute = requestAttributeModel.get(QMPConstants.QMPHeaderMessage_Code);

		list.add(new QMPElement(attribute, tlv_code));
		// The recorded position has to equal the element's index in the list, because
		// getIncomingElementbyCode resolves codes through it; this only holds when the list passed
		// in starts empty.
		incomingNameMapping.put(QMPConstants.QMPHeaderMessage_Code, location);

		byte[] tlv_length = new byte[2];

		// The length field is the two bytes at offset 2, recorded at position 1; its value is kept
		// as raw bytes and does not bound the read.
		GTPUtil.moveBytestoArray(input, tlv_length, pos_ctr + 2, index,
				tlv_length.length);

		attribute = requestAttributeModel.get(QMPConstants.QMPHeaderMessage_LengthCode);

		list.add(new QMPElement(attribute, tlv_length));
		location += 1;
		incomingNameMapping.put(QMPConstants.QMPHeaderMessage_LengthCode, location);

	}

	@Override
	protected void generateOutgoingRequestList(MapEvent event,
			List<QMPElement> list) throws QMPValidationException {

		super.generateOutgoingRequestList(event, list);

	}

	@Override
	protected void prepareOutput() {
		// Writes GTPPrimeIEType, Length and ExtensionID in that order with no TLV framing;
		// ByteBuffer.put throws BufferOverflowException if they exceed
		// QMPTotalHeaderResponse_Length, and a smaller total leaves trailing zero bytes.
		ByteBuffer totalbuff = ByteBuffer.allocate(QMPConstants.QMPTotalHeaderResponse_Length);
		totalbuff.put(getOutgoingElementbyCode(QMPConstants.GTPPrimeIEType_code).getBytes());
		totalbuff.put(getOutgoingElementbyCode(QMPConstants.QMPHeaderMessage_LengthCode).getBytes());
		totalbuff.put(getOutgoingElementbyCode(QMPConstants.QMPExtensionID_Code).getBytes());
		output = totalbuff.array();
	}

	protected static void init() {
		requestAttributeModel = new HashMap<Integer, QMPAttribute>();
		responseAttributeModel = new HashMap<Integer, QMPAttribute>();

		requestMandatoryModel = new HashMap<Integer, Boolean>();
		responseMandatoryModel = new HashMap<Integer, Boolean>();

		QMPAttribute attribute;

		attribute = QMPElementRepository.getAttribute("MessageType");
		requestAttributeModel.put(attribute.getCode(), attribute);

		attribute = QMPElementRepository.getAttribute("Length");
		requestAttributeModel.put(attribute.getCode(), attribute);

		requestMandatoryModel.put(QMPElementRepository.getAttribute(
				"MessageType").getCode(), true);
		requestMandatoryModel.put(QMPElementRepository.getAttribute("Length")
				.getCode(), true);

		attribute = QMPElementRepository.getAttribute("GTPPrimeIEType");
		responseAttributeModel.put(attribute.getCode(), attribute);

		attribute = QMPElementRepository.getAttribute("Length");
		responseAttributeModel.put(attribute.getCode(), attribute);

		attribute = QMPElementRepository.getAttribute("ExtensionID");
		responseAttributeModel.put(attribute.getCode(), attribute);

		responseMandatoryModel.put(QMPElementRepository.getAttribute(
				"GTPPrimeIEType").getCode(), true);
		responseMandatoryModel.put(QMPElementRepository.getAttribute("Length")
				.getCode(), true);
		responseMandatoryModel.put(QMPElementRepository.getAttribute(
				"ExtensionID").getCode(), true);
	}

	@Override
	public void generateOutputfromBytes(byte[] response)
			throws QMPValidationException {
		int index = 0;
		int pos_ctr = 0;
		int location = 0;

		// The response layout is fixed: a 1-byte IE type at offset 0, a 2-byte length at offset 1
		// and a 2-byte extension ID at offset 3, so 5 bytes are consumed and list positions run 0,
		// 1, 2.
		byte[] tlv_code = new byte[1];
		GTPUtil.moveBytestoArray(response, tlv_code, pos_ctr, index,
				tlv_code.length);

		QMPAttribute attribute = responseAttributeModel.get(QMPConstants.GTPPrimeIEType_code);

		outgoingRequest.add(new QMPElement(attribute, tlv_code));
		outgoingNameMapping.put(QMPConstants.GTPPrimeIEType_code, location);
		location += 1;
		pos_ctr += 1;

		byte[] tlv_length = new byte[2];
		GTPUtil.moveBytestoArray(response, tlv_length, pos_ctr, index,
				tlv_length.length);

		attribute = responseAttributeModel.get(QMPConstants.QMPHeaderMessage_LengthCode);

		outgoingRequest.add(new QMPElement(attribute, tlv_length));
		outgoingNameMapping.put(QMPConstants.QMPHeaderMessage_LengthCode, location);
		location += 1;
		pos_ctr += 2;

		byte[] tlv_extension = new byte[2];
		GTPUtil.moveBytestoArray(response, tlv_extension, pos_ctr, index,
				tlv_extension.length);

		attribute = responseAttributeModel.get(QMPConstants.QMPExtensionID_Code);

		outgoingRequest.add(new QMPElement(attribute, tlv_extension));
		outgoingNameMapping.put(QMPConstants.QMPExtensionID_Code, location);
		location += 1;
		pos_ctr += 2;

		// Attribute checks and the response mandatory check run before the response is kept, so a
		// validation failure leaves output unchanged.
		validateList(outgoingRequest, false);
		output = response;

	}

	public QMPHeaderPacket() {

	}

	public QMPHeaderPacket(byte[] input) throws QMPValidationException {
		super(input);
	}

	@Override
	public void prepareInstance(MapEvent event) throws QMPValidationException {
		int pos = 0;
		int totallength = 0;
		Collection<QMPAttribute> attributeList = requestAttributeModel.values();
		// Elements follow the HashMap's iteration order of the request model, and any attribute
		// whose constructElement throws QMPValidationException is left out.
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

		// The element bytes are joined without code or length prefixes; the size comes from
		// getSize() and the content from getBytes(), so the two must agree.
		ByteBuffer bf = ByteBuffer.allocate(totallength);
		for (QMPElement element : incomingRequest) {
			bf.put(element.getBytes());
		}
		input = bf.array();

	}

	@Override
	public Map<Integer, QMPAttribute> getRequestAttributeModel() {
		return requestAttributeModel;
	}

	@Override
	public Map<Integer, Boolean> getRequestMandatoryModel() {
		return requestMandatoryModel;
	}

	@Override
	public Map<Integer, QMPAttribute> getResponseAttributeModel() {
		return responseAttributeModel;
	}

	@Override
	public Map<Integer, Boolean> getResponseMandatoryModel() {
		return responseMandatoryModel;
	}

}
