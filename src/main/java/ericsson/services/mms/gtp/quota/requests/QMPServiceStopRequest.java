/*
 * Service stop handler used for received packets: prepareInstance(byte[]) parses the header and
 * body, then validateRequest checks the incoming cause code. Outgoing use is turned off, since
 * encode and getOutputPacket return null and decodeReceiverResponse gives an empty map. Its
 * response header length of 0 is therefore never used for a split.
 */
package ericsson.services.mms.gtp.quota.requests;

import cmg.protocols.gtp.GTPPayLoadValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.services.mapevent.MapEvent;
import cmg.services.mapevent.MapEventFactory;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;
import ericsson.services.mms.gtp.quota.packets.QMPHeaderPacket;
import ericsson.services.mms.gtp.quota.packets.QMPServiceStopPacket;

import java.util.logging.Logger;

public class QMPServiceStopRequest extends QMPBaseRequest {

	@Override
	public byte[] encode(MapEvent event) throws GTPPayLoadValidationException {
		return null;
	}

    protected int getHeaderLength() {
        return QMPConstants.QMPTotalHeader_Length;
    }

    /**
     * Reads the cause from the incoming parsed body, not the outgoing one. When present it must be
     * one of QMPStopCauseCodes, and when absent the request passes. Because this runs at the end
     * of prepareInstance(byte[]), a bad cause makes getInstance(byte[]) throw instead of returning
     * a handler.
     */
    protected void validateRequest() throws QMPValidationException {
    	try {
    		// element 17 is the cause code
    		if(request.getIncomingElementbyCode(QMPConstants.QMPCause_Code) != null){
            	int causeCode = request.getIncomingElementbyCode(QMPConstants.QMPCause_Code).getIntValue();
            	boolean isvalid = false;
            	for (int i : QMPConstants.QMPStopCauseCodes) {
					if(i == causeCode)
						isvalid = true;
				}
            	if(isvalid == false)
            		throw new QMPValidationException("Received Cause Code "+causeCode+" for Stop Request is invalid ");
            }
    	}catch (IllegalTypeFormatException e) {
    		throw new QMPValidationException("Could not decode cause code for Stop request properly. ");
		}
    }

    protected void validateResponse() throws QMPValidationException {

    }

    public QMPServiceStopRequest(Logger logger) {
        super("QMPServiceStopRequest",logger);
        header = new QMPHeaderPacket();
        request = new QMPServiceStopPacket();
    }

    /**
     * Both factories return a new handler, but only the byte-based path runs validateRequest;
     * prepareInstance(MapEvent) never calls it.
     */
    public QMPBaseRequest getInstance(MapEvent event) throws QMPValidationException {
        QMPServiceStopRequest request = new QMPServiceStopRequest(myLogger);
        request.prepareInstance(event);
        return request;
    }

    public QMPBaseRequest getInstance(byte[] input) throws QMPValidationException {
        QMPServiceStopRequest request = new QMPServiceStopRequest(myLogger);
        request.prepareInstance(input);
        return request;
    }

	@Override
	public MapEvent decodeReceiverResponse(byte[] response)
			throws QMPValidationException {
		return MapEventFactory.createMapEvent();
	}

	@Override
	protected int getResponseHeaderLength() {
		return 0;
	}


	@Override
	public byte[] getOutputPacket() {
		return null;
	}


}
