package ericsson.services.mms.gtp.quota.packets;

import ericsson.services.mms.gtp.quota.qmpattributes.QMPAttribute;

import java.util.HashMap;
import java.util.Map;

/**
 * Quota return message: the client gives back the quota it has not used. It has no reply, so
 * the response models are empty.
 * Its request and response attribute models are built once, at class load, and shared by every
 * instance.
 */
public class QMPQuotaReturnPacket extends QMPPacketBase
{
	/**
	 * Keyed by attribute code; the mandatory maps hold only true entries.
	 */
	protected static Map<Integer, QMPAttribute> requestAttributeModel;
	protected static Map<Integer, Boolean>		requestMandatoryModel;
	protected static Map<Integer, QMPAttribute> responseAttributeModel;
	protected static Map<Integer, Boolean>		responseMandatoryModel;

	static
	{
		init();
	}

	/**
	 * Builds four new maps. Calling it again swaps the shared models for every existing packet.
	 */
	protected static void init()
	{
		requestAttributeModel	= new HashMap<Integer,QMPAttribute>();
		responseAttributeModel	= new HashMap<Integer,QMPAttribute>();
		requestMandatoryModel	= new HashMap<Integer,Boolean>();
		responseMandatoryModel	= new HashMap<Integer,Boolean>();

		// request attributes, then the mandatory ones
		putAttributes(requestAttributeModel, "UserIndex", "SessionID", "ServiceID",
				"RemainingQuota", "QualifiedQuotaRemaining", "Cause", "ExtendedUserIndex");
		putMandatory(requestMandatoryModel, "UserIndex", "SessionID", "ServiceID");

		// no response
	}

	public QMPQuotaReturnPacket()
	{
		super();
	}

	@Override
	public Map<Integer, QMPAttribute> getRequestAttributeModel()
	{
		return requestAttributeModel;
	}

	@Override
	public Map<Integer, Boolean> getRequestMandatoryModel()
	{
		return requestMandatoryModel;
	}

	@Override
	public Map<Integer, QMPAttribute> getResponseAttributeModel()
	{
		return responseAttributeModel;
	}

	@Override
	public Map<Integer, Boolean> getResponseMandatoryModel()
	{
		return responseMandatoryModel;
	}
}
