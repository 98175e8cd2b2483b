/*
 * Service authorization handler. The base class splits and decodes received requests with no added
 * checks, and outgoing responses are checked before encode returns their bytes. The check reads
 * the extension id from the generated header and an optional cause code from the generated body.
 * Both exist by then, because encode calls the check only after both packets have produced their
 * output.
 */
package ericsson.services.mms.gtp.quota.requests;

import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.services.mapevent.MapEvent;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;
import ericsson.services.mms.gtp.quota.packets.QMPHeaderPacket;
import ericsson.services.mms.gtp.quota.packets.QMPServiceAuthPacket;

import java.util.logging.Logger;

public class QMPServiceAuthRequest extends QMPBaseRequest {

    protected int getHeaderLength() {
        return QMPConstants.QMPTotalHeader_Length;
    }

    protected void validateRequest() throws QMPValidationException {

    }

    /**
     * The extension id must equal the authorization response value. A missing cause element
     * passes, but a present one must appear in ServiceAuthResponseCauseCodes, which is checked by
     * a linear scan. A value that cannot be read as an int becomes a QMPValidationException, so
     * encode throws.
     */
    protected void validateResponse() throws QMPValidationException {
        try {
        	// element 35 is the extension id, element 17 the cause code
        	int extensionId = header.getOutgoingElementbyCode(QMPConstants.QMPExtensionID_Code).getIntValue();
        	if (extensionId != QMPConstants.QMPAuthorizationResponseExtensionId)
        		throw new QMPValidationException("Received Extension ID  " + extensionId + " in Service Authorization Response is invalid ");
        	if(request.getOutgoingElementbyCode(QMPConstants.QMPCause_Code) != null){
        		int causeCode = request.getOutgoingElementbyCode(QMPConstants.QMPCause_Code).getIntValue();
        		boolean isvalid = false;
        		for (int i : QMPConstants.ServiceAuthResponseCauseCodes) {
					if(i == causeCode)
						isvalid = true;
				}
        		if(isvalid == false)
        			throw new QMPValidationException("Illegal Cause Code received while Sending Service Authorization Response : "+causeCode);
        	}
        } catch (IllegalTypeFormatException e) {
            throw new QMPValidationException("Could not decode properly some parameters while sending Service Authorization response. ");
        }
    }

    public QMPServiceAuthRequest(Logger logger) {
        super("QMPServiceAuthRequest",logger);
        header = new QMPHeaderPacket();
        request = new QMPServiceAuthPacket();
    }

    /**
     * Each call builds a fresh instance that shares only the logger, so parsed state belongs to
     * one message.
     */
    public QMPBaseRequest getInstance(MapEvent event) throws QMPValidationException {
        QMPServiceAuthRequest request = new QMPServiceAuthRequest(myLogger);
        request.prepareInstance(event);
        return request;
    }

    public QMPBaseRequest getInstance(byte[] input) throws QMPValidationException {
        QMPServiceAuthRequest request = new QMPServiceAuthRequest(myLogger);
        request.prepareInstance(input);
        return request;
    }

	/**
	 * Responses are split with the response header size rather than the request one.
	 */
	@Override
	protected int getResponseHeaderLength() {
		return QMPConstants.QMPTotalHeaderResponse_Length;
	}
    
}
