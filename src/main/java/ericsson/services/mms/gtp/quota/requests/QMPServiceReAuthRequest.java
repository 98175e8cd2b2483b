/*
 * Service reauthorization handler built the same way as the authorization one: the shared header
 * packet, its own body packet, and a response check run from encode. Received requests get no
 * checks beyond the base class parsing.
 */
package ericsson.services.mms.gtp.quota.requests;

import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.services.mapevent.MapEvent;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;
import ericsson.services.mms.gtp.quota.packets.QMPHeaderPacket;
import ericsson.services.mms.gtp.quota.packets.QMPServiceReAuthPacket;

import java.util.logging.Logger;

public class QMPServiceReAuthRequest extends QMPBaseRequest {

    protected int getHeaderLength() {
        return QMPConstants.QMPTotalHeader_Length;
    }

    protected void validateRequest() throws QMPValidationException {

    }

    /**
     * Accepts the same extension id and the same cause code list as the authorization response, so
     * a reauthorization reply cannot carry a cause outside ServiceAuthResponseCauseCodes. Without
     * a cause element only the extension id is checked. Unreadable ints surface as a
     * QMPValidationException naming the reauthorization response.
     */
    protected void validateResponse() throws QMPValidationException {
        try {
            // element 35 is the extension id, element 17 the cause code
            int extensionId = header.getOutgoingElementbyCode(QMPConstants.QMPExtensionID_Code).getIntValue();
            if (extensionId != QMPConstants.QMPAuthorizationResponseExtensionId)
                throw new QMPValidationException("Received Extension ID  " + extensionId + " in ServiceReAuth Response is invalid ");
            if(request.getOutgoingElementbyCode(QMPConstants.QMPCause_Code) != null){
            	int causeCode = request.getOutgoingElementbyCode(QMPConstants.QMPCause_Code).getIntValue();
            	boolean isvalid = false;
            	// The scan continues past a match; the flag only records whether any entry
            	// equalled the code.
            	for (int i : QMPConstants.ServiceAuthResponseCauseCodes) {
					if(i == causeCode)
						isvalid  = true;
				}
            	if(isvalid == false)
            		throw new QMPValidationException("Illegal Cause Code received while Sending Service Reauthorization Response : "+causeCode);
            }
        } catch (IllegalTypeFormatException e) {
            throw new QMPValidationException("Could not decode parameters while sending ServiceReAuth response. ");
        }
    }

    public QMPServiceReAuthRequest(Logger logger) {
        super("QMPServiceReAuthRequest",logger);
        header = new QMPHeaderPacket();
        request = new QMPServiceReAuthPacket();
    }

    /**
     * Each call returns a new handler carrying this one's logger.
     */
    public QMPBaseRequest getInstance(MapEvent event) throws QMPValidationException {
        QMPServiceReAuthRequest request = new QMPServiceReAuthRequest(myLogger);
        request.prepareInstance(event);
        return request;
    }

    public QMPBaseRequest getInstance(byte[] input) throws QMPValidationException {
        QMPServiceReAuthRequest request = new QMPServiceReAuthRequest(myLogger);
        request.prepareInstance(input);
        return request;
    }

	/**
	 * Response header size that decodeReceiverResponse uses to split a reply.
	 */
	@Override
	protected int getResponseHeaderLength() {
		return QMPConstants.QMPTotalHeaderResponse_Length;
	}
}
