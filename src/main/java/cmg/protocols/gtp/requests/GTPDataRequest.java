package cmg.protocols.gtp.requests;

import cmg.protocols.gtp.GTPValidationException;
import cmg.services.mapevent.MapEvent;

/**
 * A GTP' Data Record Transfer request, whose data record carries a protocol payload handled by a
 * GTPPayLoadHandler.
 */
public interface GTPDataRequest extends GTPRequest {

	/**
	 * Parses a received request: header, data record fields and payload.
	 * @throws GTPValidationException
	 */
	void prepareInstance(byte[] input) throws GTPValidationException;

	/**
	 * Builds the request from map-event values (client side).
	 * @throws GTPValidationException
	 */
	void prepareInstance(MapEvent event) throws GTPValidationException;

	/**
	 * @return the payload carried in the data record
	 */
	GTPPayLoad getPacketPayload();

	/**
	 * @return the payload's fields as a map event
	 * @throws GTPValidationException
	 */
	MapEvent decode() throws GTPValidationException;

	/**
	 * Encodes the reply: header, data record response and the payload's reply.
	 * @param m the payload's reply fields and GTP_CAUSE, GTP_ACK
	 * @throws GTPValidationException
	 */
	byte[] encode(MapEvent m) throws GTPValidationException;
}
