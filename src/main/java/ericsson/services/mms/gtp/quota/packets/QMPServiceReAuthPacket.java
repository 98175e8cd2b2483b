package ericsson.services.mms.gtp.quota.packets;

import ericsson.services.mms.gtp.quota.QMPElementRepository;
import ericsson.services.mms.gtp.quota.QMPValidationException;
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
		put(requestAttributeModel, "UserIndex");
		put(requestAttributeModel, "SessionID");
		put(requestAttributeModel, "ServiceID");
		put(requestAttributeModel, "Quadrans");
		put(requestAttributeModel, "QualifiedQuadrans");
		put(requestAttributeModel, "TimeStamp");
		put(requestAttributeModel, "Usage");
		put(requestAttributeModel, "QualifiedUsage");
		put(requestAttributeModel, "IntervalUsageIPBytes");
		put(requestAttributeModel, "IntervalUsageSeconds");
		put(requestAttributeModel, "IntervalUsageTimeStamp");
		put(requestAttributeModel, "TariffSwitchQualifiedUsage");
		put(requestAttributeModel, "TariffSwitchIntervalUsageIPBytes");
		put(requestAttributeModel, "TariffSwitchIntervalUsageSeconds");
		put(requestAttributeModel, "TariffSwitchIntervalUsageTimeStamp");
		put(requestAttributeModel, "SessionType");
		put(requestAttributeModel, "BillingPlanID");
		put(requestAttributeModel, "ExtendedUserIndex");
		put(requestAttributeModel, "Cause");
		requestMandatoryModel.put(QMPElementRepository.getAttribute("UserIndex").getCode(), true);
		requestMandatoryModel.put(QMPElementRepository.getAttribute("SessionID").getCode(), true);
		requestMandatoryModel.put(QMPElementRepository.getAttribute("ServiceID").getCode(), true);

		// response attributes, then the mandatory ones
		put(responseAttributeModel, "UserIndex");
		put(responseAttributeModel, "SessionID");
		put(responseAttributeModel, "ServiceID");
		put(responseAttributeModel, "Quadrans");
		put(responseAttributeModel, "Cause");
		put(responseAttributeModel, "ServiceList");
		put(responseAttributeModel, "TimeOut");
		put(responseAttributeModel, "AuthorizationAction");
		put(responseAttributeModel, "ServiceVerify");
		put(responseAttributeModel, "ExtendedUserIndex");
		put(responseAttributeModel, "TariffSwitchTime");
		put(responseAttributeModel, "GrantedQuadrans");
		put(responseAttributeModel, "ReauthorizationDelay");
		responseMandatoryModel.put(QMPElementRepository.getAttribute("UserIndex").getCode(), true);
		responseMandatoryModel.put(QMPElementRepository.getAttribute("SessionID").getCode(), true);
		responseMandatoryModel.put(QMPElementRepository.getAttribute("ServiceID").getCode(), true);
		responseMandatoryModel.put(QMPElementRepository.getAttribute("Quadrans").getCode(), true);
	}

	private static void put(Map<Integer, QMPAttribute> model, String name)
	{
		QMPAttribute attribute = QMPElementRepository.getAttribute(name);
		model.put(attribute.getCode(), attribute);
	}

	public QMPServiceReAuthPacket()
	{
		super();
	}

	/**
	 * Only stores the bytes; parsing happens in prepareInstance(byte[]).
	 */
	public QMPServiceReAuthPacket(byte[] input) throws QMPValidationException
	{
		super(input);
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
