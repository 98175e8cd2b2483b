package cmg.protocols.gtp;

import cmg.protocols.gtp.requests.GTPPayLoad;
import cmg.services.mapevent.MapEvent;

import java.util.Map;
import java.util.logging.Logger;

/**
 * This interface provides the APIs which the payload handler should implement
 * with respect to particular protocol
 * <p>
 * Implemented by different protocol payload Handlers
 */
public interface GTPPayLoadHandler {

	/**
	 * Validates the payload by verifying the protocol and other related headers
	 * given by the protocol handlers in accordance with the protocol, when a
	 * protocol's MapEvent request arrives from its client application
	 * 
	 * @param request
	 *            the request received from the client
	 * @return an instance of GTPPayLoad of particular protocol with the
	 *         converted payload to be sent to remote server
	 */
	public GTPPayLoad getProtocolPayload( final byte[] request )
			throws GTPPayLoadValidationException;

	/**
	 * API to decode the converted response sent by protocol. The decoding
	 * creates a protocol specific map event and is to be propagated back to map
	 * service.
	 * 
	 * @param response
	 *            the received response as
	 *            {@link cmg.protocols.gtp.requests.GTPPayLoad} from the
	 *            remote server to be decoded into a MapEvent and subsequently
	 *            processed by MapService application
	 * 
	 * @return the decoded mapevent converted from client's protocol payload
	 */

	public MapEvent decode( final GTPPayLoad response )
			throws GTPPayLoadValidationException;

	/**
	 * API to encode the request event sent in the form of mapevent into client
	 * protocol specific request which is to be sent to the remote server. The
	 * response event will contain all the events required to be encoded in
	 * accordance with protocol specification into payload of respective
	 * protocol.
	 * 
	 * @param response
	 *            the protocol payload to be encoded.
	 * @param request
	 *            the MapEvent received from a protocol specific map service
	 *            application requested by the use application using a map
	 *            service.
	 * @return the encoded protocol specific response payload
	 */

	public byte[] encode( final GTPPayLoad response, final MapEvent request )
			throws GTPPayLoadValidationException;

	/**
	 * Frees all the resources and objecta allocated by the payload handler. The
	 * client application using map service should call this API in order to free
	 * all resources that have been allocated for that service. Once freed the
	 * service cannot be used again. If required by a particular protocol the
	 * server also needs to be be brought down using this api
	 * 
	 */
	public void cleanup( );

	/**
	 * Sets the logging into the PayloadHandler
	 */
	public void setLogger( final Logger myLogger );
	
	/**
     * Generates GTP Request,for Node_Alive_Request GTP_Echo_request or Data Transfer Request
     * according to requested event
     * Validates the payload by verifying the protocol and other related headers
     * given by the protocol handlers in accordance with the protocol, when a
     * protocol's MapEvent request arrives from its client application
     *  
     * @param request
     *            the MapEvent received from a protocol specific map service
     *            application requested by the user application using a map
     *            service.
     * 
     * @return an instance of GTPPayLoad of particular protocol with the
     *         converted payload to be sent to remote server
     */
	
	
	public GTPPayLoad getProtocolPayload( final MapEvent request )
	    throws GTPPayLoadValidationException ;
		
	/**
	 * Decode the received response 
	 * @param request GTPPayload used to send the request
	 * @param response Response Received for the sent request
	 * @return A Map containing values as return field names 
	 * 			and their corresponding values
	 * @throws GTPPayLoadValidationException Thrown if any error occurs
	 */
	
	public Map<String,String> decodeReceiverResponse(GTPPayLoad request,byte[] response)
	throws GTPPayLoadValidationException;
}
