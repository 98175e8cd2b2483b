package cmg.protocols.gtp.packets;

import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.gtpattributes.GTPAttribute;
import cmg.protocols.gtp.gtpattributes.GTPHeaderFirstByte;
import cmg.protocols.gtp.gtpattributes.GTPHeaderLength;
import cmg.protocols.gtp.gtpattributes.GTPHeaderMessageType;
import cmg.protocols.gtp.gtpattributes.GTPHeaderSequenceNumber;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The 6-byte GTP' header, the same both ways: first byte (version flags), message type, length
 * of what follows the header, sequence number.
 */
public class GTPHeaderPacket extends GTPPacketBase {

	/** Shared by every instance; the base class reads it during construction. */
	private static final List<GTPAttribute> MODEL = Collections.unmodifiableList(Arrays.<GTPAttribute>asList(
			new GTPHeaderFirstByte(),
			new GTPHeaderMessageType(),
			new GTPHeaderLength(),
			new GTPHeaderSequenceNumber()));

	public GTPHeaderPacket() {
		super();
	}

	/**
	 * @return a new header parsed from the 6 bytes and validated
	 */
	public GTPPacketBase getInstance(byte[] input) throws GTPValidationException {
		GTPHeaderPacket packet = new GTPHeaderPacket();
		packet.prepareInstance(input);
		return packet;
	}

	public List<GTPAttribute> getRequestAttributeModel() {
		return MODEL;
	}

	public List<GTPAttribute> getResponseAttributeModel() {
		return MODEL;
	}
}
