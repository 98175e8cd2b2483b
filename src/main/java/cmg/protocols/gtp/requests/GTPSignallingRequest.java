package cmg.protocols.gtp.requests;

import cmg.protocols.gtp.GTPValidationException;
import cmg.services.mapevent.MapEvent;

import java.util.Map;

/**
 * A GTP' signalling (path management) request: Echo, Node Alive. The reply is built from the
 * received request and a few values.
 */
public interface GTPSignallingRequest extends GTPRequest {

	/**
	 * Encodes the reply to the received request.
	 * @param map values the reply needs (Echo: "RestartCounter" as an Integer)
	 * @return header and body of the reply
	 * @throws GTPValidationException if the reply fails validation
	 */
	byte[] encodeResponse(Map<String, Object> map) throws GTPValidationException;

	/**
	 * Builds the request from map-event values (client side).
	 * @throws GTPValidationException
	 */
	void prepareInstance(MapEvent m) throws GTPValidationException;
}
