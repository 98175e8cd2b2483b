/*
 * User profile handler. The base class parses requests without extra checks, and responses built
 * by encode must carry the expected extension id in their header. Unlike the authorization
 * handlers, it checks no cause code.
 */
package ericsson.services.mms.gtp.quota.requests;

import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.services.mapevent.MapEvent;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;
import ericsson.services.mms.gtp.quota.packets.QMPHeaderPacket;
import ericsson.services.mms.gtp.quota.packets.QMPUserProfilePacket;

import java.util.logging.Logger;

public class QMPUserProfileRequest extends QMPBaseRequest {

    protected int getHeaderLength() {
        return QMPConstants.QMPTotalHeader_Length;
    }

    protected void validateRequest() throws QMPValidationException {
    }

    /**
     * Reads the extension id from the outgoing header that encode has just generated. An
     * unreadable value becomes a QMPValidationException, so encode throws instead of returning
     * bytes.
     */
    protected void validateResponse() throws QMPValidationException {
    	try {
			// element 35 is the extension id; a user profile response must carry 33
			int extensionId = header.getOutgoingElementbyCode(QMPConstants.QMPExtensionID_Code).getIntValue();
			if(extensionId != 33)
				throw new QMPValidationException("Received Extension ID  "+extensionId+" in UserProfile Response is invalid ");
		} catch (IllegalTypeFormatException e) {
			throw new QMPValidationException("Could not decode Extension ID while sending UserProfile response. ");
		}
    }

    public QMPUserProfileRequest(Logger logger) {
        super("QMPUserProfileRequest",logger);
        header = new QMPHeaderPacket();
        request = new QMPUserProfilePacket(); 
    }

    /**
     * Each call makes a separate handler with the same logger, so parsed state stays with one
     * message.
     */
    public QMPBaseRequest getInstance(MapEvent event) throws QMPValidationException {
        QMPUserProfileRequest request = new QMPUserProfileRequest(myLogger);
        request.prepareInstance(event);
        return request;
    }

    public QMPBaseRequest getInstance(byte[] input) throws QMPValidationException {
        QMPUserProfileRequest request = new QMPUserProfileRequest(myLogger);
        request.prepareInstance(input);
        return request;
    }

	/**
	 * The response header size drives the header-then-body split in decodeReceiverResponse.
	 */
	@Override
	protected int getResponseHeaderLength() {
		return QMPConstants.QMPTotalHeaderResponse_Length;
	}


}
