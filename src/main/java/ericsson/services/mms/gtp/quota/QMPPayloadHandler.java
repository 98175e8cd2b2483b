/*
 * Converts QMP traffic between raw bytes, MapEvents and per-type request objects. Each
 * getProtocolPayload picks a prototype QMPBaseRequest from requestMap by message type and asks it
 * for a new instance; decode, encode and decodeReceiverResponse then cast the payload back to
 * QMPBaseRequest and delegate to it. The map is empty after construction and is filled only by
 * setLogger, so until setLogger runs every lookup fails as not supported. QMPValidationException
 * thrown by the requests is rewrapped as GTPPayLoadValidationException.
 */
package ericsson.services.mms.gtp.quota;

import cmg.protocols.gtp.GTPPayLoadHandler;
import cmg.protocols.gtp.GTPPayLoadValidationException;
import cmg.protocols.gtp.requests.GTPPayLoad;
import cmg.services.mapevent.MapEvent;

import ericsson.services.mms.gtp.quota.requests.QMPBaseRequest;
import ericsson.services.mms.gtp.quota.requests.QMPQuotaReturnRequest;
import ericsson.services.mms.gtp.quota.requests.QMPServiceAuthRequest;
import ericsson.services.mms.gtp.quota.requests.QMPServiceReAuthRequest;
import ericsson.services.mms.gtp.quota.requests.QMPServiceStopRequest;
import ericsson.services.mms.gtp.quota.requests.QMPUserProfileRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class QMPPayloadHandler implements GTPPayLoadHandler {

	/**
	 * Each handler's own messages, so a new handler leaves those of another as they are.
	 */
	private Map<Integer, QMPBaseRequest> requestMap;
	/**
	 * Static, so the last setLogger call on any handler replaces it for all handlers; each request
	 * object still keeps the logger it was given when built.
	 */
	private static Logger myLogger;

	public MapEvent decode(GTPPayLoad theRequest)
			throws GTPPayLoadValidationException {
		MapEvent result = ((QMPBaseRequest) theRequest).decode();
		return result;
	}

	public byte[] encode(GTPPayLoad theRequest, MapEvent theResponse)
			throws GTPPayLoadValidationException {
		byte[] result = ((QMPBaseRequest) theRequest).encode(theResponse);
		return result;
	}

	public GTPPayLoad getProtocolPayload(byte[] theRequest)
			throws GTPPayLoadValidationException {

		if (theRequest == null
				|| theRequest.length < QMPConstants.TLV_Message_Type_Length) {
			throw new GTPPayLoadValidationException(
					"Message too short to carry a Message Type");
		}
		// Forms the big-endian message type from the first two bytes. The & 0xFF mask stops sign
		// extension: bytes 0x00 0x22 give 34, found under key 0x22, whereas without the mask a
		// byte of 0x80 would widen to -128 and make the result negative.
		int messageType = ((theRequest[0] & 0xFF) << 8)
				| (theRequest[1] & 0xFF);
		QMPBaseRequest incomingRequest = requestMap.get(messageType);
		if (incomingRequest == null) {
			throw new GTPPayLoadValidationException(
					"Message Type not supported for Message Code : "
							+ messageType, "Service Not Supported");
		}
		try {
			GTPPayLoad returnRequest = incomingRequest.getInstance(theRequest);
			return returnRequest;
		} catch (QMPValidationException e) {
			// Passes the error attribute on only when the request's exception carries one.
			if (e.getErrorAttribute() == null) {
				throw new GTPPayLoadValidationException(e.getMessage());
			} else {
				throw new GTPPayLoadValidationException(e.getMessage(), e
						.getErrorAttribute());
			}
		}
	}

	public QMPPayloadHandler() {
		requestMap = new HashMap<Integer, QMPBaseRequest>();
		QMPElementRepository.instance();
	}

	public void cleanup() {
		// After this, setLogger and both getProtocolPayload methods of this handler throw
		// NullPointerException; a new handler must be constructed.
		requestMap = null;
		QMPElementRepository.cleanup();

	}

	public void setLogger(Logger theLogger) {
		myLogger = theLogger;
		// The byte path and the MapEvent path look up the same int keys; calling setLogger again
		// replaces each entry with a new request built with the new logger.
		requestMap.put(new Integer(0x20), new QMPUserProfileRequest(myLogger));
		requestMap.put(new Integer(0x22), new QMPServiceAuthRequest(myLogger));
		requestMap.put(new Integer(0x24), new QMPServiceReAuthRequest(myLogger));
		requestMap.put(new Integer(0x25), new QMPServiceStopRequest(myLogger));
		requestMap.put(new Integer(0x26), new QMPQuotaReturnRequest(myLogger));
	}

	public Map<String, String> decodeReceiverResponse(GTPPayLoad payLoad,
			byte[] theResponse) throws GTPPayLoadValidationException {
		try {
			Map<String, String> resultMap = ((QMPBaseRequest) payLoad)
					.decodeReceiverResponse(theResponse);
			return resultMap;
		} catch (QMPValidationException e) {
			throw new GTPPayLoadValidationException(e.getMessage());
		}
	}

	public GTPPayLoad getProtocolPayload(MapEvent theRequest)
			throws GTPPayLoadValidationException {
		// Look up the request handler by the message type carried in the event
		int messageType = Integer.parseInt((String) theRequest
				.getParameter("MessageType"));
		// MessageType is read as decimal text, so "34" finds the same entry as byte type 0x22; a
		// missing or non-numeric value makes parseInt throw NumberFormatException before this
		// lookup.
		QMPBaseRequest handler = requestMap.get(messageType);
		if (handler == null) {
			throw new GTPPayLoadValidationException(
					"Message Type not supported for Message Code : "
							+ messageType, "Service Not Supported");
		}
		try {
			GTPPayLoad request = handler.getInstance(theRequest);
			return request;
		} catch (QMPValidationException e) {
			throw new GTPPayLoadValidationException(e.getMessage());
		}
	}

}
