package ericsson.services.mms.gtp.quota.packets;

import ericsson.services.mms.gtp.quota.qmpattributes.QMPAttribute;

import java.util.HashMap;
import java.util.Map;

/**
 * Service reauthorization message: the client reports the usage so far and asks for more quota;
 * the reply is laid out like the service authorization reply.
 * Its request and response attribute models are built once, at class load, and shared by every
 * instance.
 */
public class QMPServiceReAuthPacket extends QMPPacketBase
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
		putAttributes(requestAttributeModel, "UserIndex", "SessionID", "ServiceID", "Quadrans",
				"QualifiedQuadrans", "TimeStamp", "Usage", "QualifiedUsage", "IntervalUsageIPBytes",
				"IntervalUsageSeconds", "IntervalUsageTimeStamp", "TariffSwitchQualifiedUsage",
				"TariffSwitchIntervalUsageIPBytes", "TariffSwitchIntervalUsageSeconds",
				"TariffSwitchIntervalUsageTimeStamp", "SessionType", "BillingPlanID",
				"ExtendedUserIndex", "Cause");
		putMandatory(requestMandatoryModel, "UserIndex", "SessionID", "ServiceID");

		// response attributes, then the mandatory ones
		putAttributes(responseAttributeModel, "UserIndex", "SessionID", "ServiceID", "Quadrans",
				"Cause", "ServiceList", "TimeOut", "AuthorizationAction", "ServiceVerify",
				"ExtendedUserIndex", "TariffSwitchTime", "GrantedQuadrans", "ReauthorizationDelay");
		putMandatory(responseMandatoryModel, "UserIndex", "SessionID", "ServiceID", "Quadrans");
	}

	public QMPServiceReAuthPacket()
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
