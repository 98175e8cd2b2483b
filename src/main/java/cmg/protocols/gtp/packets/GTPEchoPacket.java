package cmg.protocols.gtp.packets;

import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.gtpattributes.GTPAttribute;
import cmg.protocols.gtp.gtpattributes.GTPEchoIE;
import cmg.protocols.gtp.gtpattributes.GTPEchoRestartCounter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Body of the GTP' Echo messages: the request has none, the response carries the Recovery IE
 * (type 14) and the restart counter.
 */
public class GTPEchoPacket extends GTPPacketBase {

	private static final List<GTPAttribute> REQUEST_MODEL = Collections.emptyList();

	private static final List<GTPAttribute> RESPONSE_MODEL = Collections.unmodifiableList(Arrays.<GTPAttribute>asList(
			new GTPEchoIE(),
			new GTPEchoRestartCounter()));

	public GTPEchoPacket() {
		super();
	}

	/**
	 * @return a new packet parsed from the (empty) request body
	 */
	public GTPPacketBase getInstance(byte[] input) throws GTPValidationException {
		GTPEchoPacket packet = new GTPEchoPacket();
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
