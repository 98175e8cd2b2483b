package cmg.protocols.gtp.packets;

import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.gtpattributes.GTPAttribute;
import cmg.protocols.gtp.gtpattributes.GTPNodeAliveIE;
import cmg.protocols.gtp.gtpattributes.GTPNodeAliveIPAddress;
import cmg.protocols.gtp.gtpattributes.GTPNodeAliveLength;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Body of the GTP' Node Alive messages: the request carries the Node Address IE (type 251), the
 * address length and an IPv4 address (7 bytes); the response has none.
 */
public class GTPNodeAlivePacket extends GTPPacketBase {

	private static final List<GTPAttribute> REQUEST_MODEL = Collections.unmodifiableList(Arrays.<GTPAttribute>asList(
			new GTPNodeAliveIE(),
			new GTPNodeAliveLength(),
			new GTPNodeAliveIPAddress()));

	private static final List<GTPAttribute> RESPONSE_MODEL = Collections.emptyList();

	public GTPNodeAlivePacket() {
		super();
	}

	/**
	 * @return a new packet parsed from the 7-byte request body and validated
	 */
	public GTPPacketBase getInstance(byte[] input) throws GTPValidationException {
		GTPNodeAlivePacket packet = new GTPNodeAlivePacket();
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
