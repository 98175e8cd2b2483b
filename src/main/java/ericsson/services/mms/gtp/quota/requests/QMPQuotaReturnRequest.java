/*
 * Quota return handler whose received packets are split and decoded by the base class with no
 * extra request or response checks. Its outgoing side is switched off: encode and getOutputPacket
 * return null, and decodeReceiverResponse returns an empty map without reading the response.
 */
package ericsson.services.mms.gtp.quota.requests;

import cmg.protocols.gtp.GTPPayLoadValidationException;
import cmg.services.mapevent.MapEvent;
import cmg.services.mapevent.MapEventFactory;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;
import ericsson.services.mms.gtp.quota.packets.QMPHeaderPacket;
import ericsson.services.mms.gtp.quota.packets.QMPQuotaReturnPacket;

import java.util.logging.Logger;

public class QMPQuotaReturnRequest extends QMPBaseRequest {

    protected int getHeaderLength() {
        return QMPConstants.QMPTotalHeader_Length;
    }

    protected void validateRequest() throws QMPValidationException {

    }

    protected void validateResponse() throws QMPValidationException {

    }

    public QMPQuotaReturnRequest(Logger logger) {
        super("QMPQuotaReturnRequest",logger);
        header = new QMPHeaderPacket();
        request = new QMPQuotaReturnPacket(); 
    }

    /**
     * Each getInstance builds a fresh handler that carries this one's logger and fills it, so the
     * prototype's own packets are left untouched.
     */
    public QMPBaseRequest getInstance(MapEvent event) throws QMPValidationException {
        QMPQuotaReturnRequest request = new QMPQuotaReturnRequest(myLogger);
        request.prepareInstance(event);
        return request;
    }

    public QMPBaseRequest getInstance(byte[] input) throws QMPValidationException {
        QMPQuotaReturnRequest request = new QMPQuotaReturnRequest(myLogger);
        request.prepareInstance(input);
        return request;
    }

	@Override
	public MapEvent decodeReceiverResponse(byte[] response)
			throws QMPValidationException {
		return MapEventFactory.createMapEvent();
	}

	/**
	 * A zero header length matches decodeReceiverResponse, which here never parses a response.
	 */
	@Override
	protected int getResponseHeaderLength() {
		return 0;
	}

	@Override
	public byte[] getOutputPacket() {
		return null;
	}

	@Override
	public byte[] encode(MapEvent event)
			throws GTPPayLoadValidationException {
		return null;
	}
    
}
