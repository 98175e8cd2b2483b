package cmg.protocols.gtp.packets;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.protocols.gtp.gtpattributes.GTPAttribute;
import cmg.protocols.gtp.gtpattributes.GTPBaseAttribute;
import cmg.protocols.gtp.gtpattributes.GTPElement;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferCommand;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferCommandIE;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferDataRecordIE;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferLength;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferNumberofRecords;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferRecordFormat;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferRecordFormatVersion;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferResponseCauseIE;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferResponseCauseValue;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferResponseLength;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferResponseRequestResponded;
import cmg.protocols.gtp.gtpattributes.GTPPacketTransferResponseSequence;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The fields of a GTP' Data Record Transfer between the header and the data record (the payload).
 * Request (11 bytes): Packet Transfer Command IE (126), command, Data Record Packet IE (252),
 * length, number of records (1), record format (49), format version (0), record length.
 * Response (7 bytes): Cause IE (1), cause, Requests Responded IE (253), length (2), the sequence
 * number of the answered request.
 */
public class GTPDataPacket extends GTPPacketBase {

	/**
	 * The 2-byte length of the single data record (the payload), the last request field.
	 */
	private static final GTPAttribute RECORD_SECOND_LENGTH = new GTPBaseAttribute(
			"GTPPacketTransferRecordSecondLength", GTPConstants.GTPPacketTransferRecordSecondLength_Length,
			GTPConstants.Type.Int) {
		public void validate(GTPElement input) throws GTPValidationException {
			if (input.getSize() > getMaxLength()) {
				throw new GTPValidationException(getName() + "greater than expected length");
			}
			try {
				input.getIntValue();
			} catch (IllegalTypeFormatException ex) {
				throw new GTPValidationException(getName() + "value different than expected");
			}
		}
	};

	private static final List<GTPAttribute> REQUEST_MODEL = Collections.unmodifiableList(Arrays.<GTPAttribute>asList(
			new GTPPacketTransferCommandIE(),
			new GTPPacketTransferCommand(),
			new GTPPacketTransferDataRecordIE(),
			new GTPPacketTransferLength(),
			new GTPPacketTransferNumberofRecords(),
			new GTPPacketTransferRecordFormat(),
			new GTPPacketTransferRecordFormatVersion(),
			RECORD_SECOND_LENGTH));

	private static final List<GTPAttribute> RESPONSE_MODEL = Collections.unmodifiableList(Arrays.<GTPAttribute>asList(
			new GTPPacketTransferResponseCauseIE(),
			new GTPPacketTransferResponseCauseValue(),
			new GTPPacketTransferResponseRequestResponded(),
			new GTPPacketTransferResponseLength(),
			new GTPPacketTransferResponseSequence()));

	public GTPDataPacket() {
		super();
	}

	/**
	 * @return a new packet parsed from the 11 request bytes and validated
	 */
	public GTPPacketBase getInstance(byte[] input) throws GTPValidationException {
		GTPDataPacket packet = new GTPDataPacket();
		packet.prepareInstance(input);
		return packet;
	}

	public List<GTPAttribute> getRequestAttributeModel() {
		return REQUEST_MODEL;
	}

	public List<GTPAttribute> getResponseAttributeModel() {
		return RESPONSE_MODEL;
	}
}
