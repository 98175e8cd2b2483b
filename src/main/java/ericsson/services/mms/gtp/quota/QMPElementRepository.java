package ericsson.services.mms.gtp.quota;

import ericsson.services.mms.gtp.quota.qmpattributes.GTPPrimeIEType;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPAction;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPActionCode;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPAttribute;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPBaseAttribute;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPCause;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPElement;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPExtensionID;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPFlags;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPGroupedBaseAttribute;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPIPAddress;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPMessageType;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPQualifiedQuandronUnits;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPQuotaServerFlags;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPServiceList;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPServiceVerify;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPSessionType;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPUnits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The QMP attributes by name, with codes and lengths from QMPConstants. The table is built on the
 * first look-up (packet classes look their models up when they load), dropped by cleanup and built
 * again when next needed.
 * <p>
 * Grouped elements and their parts (map-event keys "parent_part"), in value order; every part
 * but the last has a fixed width, the last takes the remaining bytes:
 * UserIndex [IPAddress, UserID]; ExtendedUserIndex [Reserved, TableName];
 * TimeStamp [TimeStampFirstUsage, TimeStampLastUsage];
 * IntervalUsageTimeStamp and TariffSwitchIntervalUsageTimeStamp [TimeStampFirstBillable, TimeStampLastBillable];
 * IntervalUsageSeconds and TariffSwitchIntervalUsageSeconds [StartTime, Duration];
 * IntervalUsageIPBytes and TariffSwitchIntervalUsageIPBytes [DownloadedBytes, UploadedBytes];
 * QualifiedQuadrans [QualifiedQuandronUnits, Quadrans]; QualifiedUsage and TariffSwitchQualifiedUsage
 * [Units, Usage]; QualifiedQuotaRemaining [Units, RemainingQuota];
 * GrantedQuadrans [Units, Flags, Threshold, Quadrans]; ReauthorizationDelay [Delay, Action];
 * AuthorizationAction [ActionCode, ActionSpecificData]; ServiceList as QMPServiceList describes.
 * <p>
 * A remaining quota (RemainingQuota, and the part of QualifiedQuotaRemaining) is signed, since a
 * user may have used more than was granted; every other number is unsigned.
 */
public class QMPElementRepository {

	private static QMPElementRepository repository;

	private final Map<String, QMPAttribute> attributes = new HashMap<String, QMPAttribute>();

	private QMPElementRepository() {
	}

	/**
	 * @return the repository, built if needed
	 */
	public static synchronized QMPElementRepository instance() {
		if (repository == null) {
			repository = new QMPElementRepository();
			// set before filling: QMPServiceList looks its parts up while it is built
			try {
				repository.fill();
			} catch (RuntimeException e) {
				repository = null;
				throw e;
			}
		}
		return repository;
	}

	/**
	 * Drops the table; the next look-up builds it again.
	 */
	public static synchronized void cleanup() {
		repository = null;
	}

	/**
	 * @param name the attribute name (also its map-event key)
	 * @return the attribute, or null if there is none of that name
	 */
	public static synchronized QMPAttribute getAttribute(String name) {
		return instance().attributes.get(name);
	}

	private void add(QMPAttribute attribute) {
		attributes.put(attribute.getName(), attribute);
	}

	private void fill() {
		// header
		add(new QMPMessageType());
		add(new Field("Length", QMPConstants.QMPHeaderMessage_LengthCode, QMPConstants.Type.Int, QMPConstants.QMPLength_Length));
		add(new GTPPrimeIEType());
		add(new QMPExtensionID());

		// simple elements
		add(new Field("SessionID", QMPConstants.QMPSessionID_Code, QMPConstants.Type.Long, QMPConstants.QMPSessionID_Length));
		add(new Field("ServiceID", QMPConstants.QMPServiceID_Code, QMPConstants.Type.String, QMPConstants.QMPServiceID_Length));
		add(new Field("Quadrans", QMPConstants.QMPQuadrons_Code, QMPConstants.Type.Long, QMPConstants.QMPQuadrons_Length));
		add(new Field("BillingPlanID", QMPConstants.QMPBillingPlanID_Code, QMPConstants.Type.String, QMPConstants.QMPBillingPlanID_Length));
		add(new Field("ConnectServiceID", QMPConstants.QMPConnectServiceID_Code, QMPConstants.Type.String, QMPConstants.QMPConnectServiceID_Length));
		add(new Field("TimeOut", QMPConstants.QMPTimeOut_Code, QMPConstants.Type.Long, QMPConstants.QMPTimeOut_Length));
		add(new Field("TariffSwitchTime", QMPConstants.QMPTariffSwitchTime_Code, QMPConstants.Type.Long, QMPConstants.QMPTariffSwitchTime_Length));
		add(new Field("RemainingQuota", QMPConstants.QMPRemainingQuota_Code, QMPConstants.Type.SignedLong, QMPConstants.QMPRemainingQuota_Length));
		add(new Field("Usage", QMPConstants.QMPUsageTLV_Code, QMPConstants.Type.Long, QMPConstants.QMPUsageTLV_Length));
		add(new Field("ServiceStartTimeStamp", QMPConstants.QMPServiceStartTimeStamp_Code, QMPConstants.Type.Long, QMPConstants.QMPServiceStartTimeStamp_Length));
		add(new QMPCause());
		add(new QMPSessionType());
		add(new QMPServiceVerify());
		add(new QMPQuotaServerFlags());

		// parts of the service list, then the list itself
		add(new Field("ServiceListIDCount", QMPConstants.QMPServiceListIDCount_Code, QMPConstants.Type.Int, QMPConstants.QMPServiceListIDCount_Length));
		add(new Field("ServiceListLength", QMPConstants.QMPServiceListLength_Code, QMPConstants.Type.Int, QMPConstants.QMPServiceListLength_Length));
		add(new QMPServiceList());

		// grouped elements
		add(new Group("UserIndex", QMPConstants.QMPUserIndexTLV_Code, QMPConstants.QMPUserIndexTLV_Length,
				new QMPIPAddress(),
				part("UserID", QMPConstants.Type.String, QMPConstants.QMPUserID_Length)));
		add(new Group("ExtendedUserIndex", QMPConstants.QMPExtendedUserIndexTLV_Code, QMPConstants.QMPExtendedUserIndexTLV_Length,
				part("Reserved", QMPConstants.Type.Int, QMPConstants.QMPReserved_Length),
				part("TableName", QMPConstants.Type.String, QMPConstants.QMPTableName_Length)));
		add(new Group("TimeStamp", QMPConstants.QMPTimeStampTLV_Code, QMPConstants.QMPTimeStampTLV_Length,
				part("TimeStampFirstUsage", QMPConstants.Type.Long, QMPConstants.QMPTimeStampFirstUsage_Length),
				part("TimeStampLastUsage", QMPConstants.Type.Long, QMPConstants.QMPTimeStampLastUsage_Length)));
		add(new Group("IntervalUsageTimeStamp", QMPConstants.QMPIntervalUsageTimeStampTLV_Code, QMPConstants.QMPIntervalUsageTimeStampTLV_Length,
				billableParts()));
		add(new Group("TariffSwitchIntervalUsageTimeStamp", QMPConstants.QMPTariffSwitchIntervalUsageTimeStamp_Code,
				QMPConstants.QMPTariffSwitchIntervalUsageTimeStamp_Length, billableParts()));
		add(new Group("IntervalUsageSeconds", QMPConstants.QMPIntervalUsageSeconds_Code, QMPConstants.QMPIntervalUsageSeconds_Length,
				secondsParts()));
		add(new Group("TariffSwitchIntervalUsageSeconds", QMPConstants.QMPTariffSwitchIntervalUsageSeconds_Code,
				QMPConstants.QMPTariffSwitchIntervalUsageSeconds_Length, secondsParts()));
		add(new Group("IntervalUsageIPBytes", QMPConstants.QMPIntervalUsageIPBytesTLV_Code, QMPConstants.QMPIntervalUsageIPBytesTLV_Length,
				bytesParts()));
		add(new Group("TariffSwitchIntervalUsageIPBytes", QMPConstants.QMPTariffSwitchIntervalUsageIPBytes_Code,
				QMPConstants.QMPTariffSwitchIntervalUsageIPBytes_Length, bytesParts()));
		add(new Group("QualifiedQuadrans", QMPConstants.QMPQualifiedQuadrons_Code, QMPConstants.QMPQualifiedQuadrons_Length,
				new QMPQualifiedQuandronUnits(),
				part("Quadrans", QMPConstants.Type.Long, QMPConstants.QualifiedQuadransChild_Length)));
		add(new Group("QualifiedUsage", QMPConstants.QMPQualifiedUsage_Code, QMPConstants.QMPQualifiedUsage_Length,
				usageParts()));
		add(new Group("TariffSwitchQualifiedUsage", QMPConstants.QMPTariffSwitchQualifiedUsage_Code, QMPConstants.QMPTariffSwitchQualifiedUsage_Length,
				usageParts()));
		add(new Group("QualifiedQuotaRemaining", QMPConstants.QMPQualifiedQuotaRemaining_Code, QMPConstants.QMPQualifiedQuotaRemaining_Length,
				new QMPUnits(),
				part("RemainingQuota", QMPConstants.Type.SignedLong, QMPConstants.QualifiedQuadransChild_Length)));
		add(new Group("GrantedQuadrans", QMPConstants.QMPGrantedQuadrons_Code, QMPConstants.QMPGrantedQuadrons_Length,
				new QMPUnits(),
				new QMPFlags(),
				part("Threshold", QMPConstants.Type.Long, QMPConstants.QMPThreshold_Length),
				part("Quadrans", QMPConstants.Type.Long, QMPConstants.QualifiedQuadransChild_Length)));
		add(new Group("ReauthorizationDelay", QMPConstants.QMPReauthorizationDelay_Code, QMPConstants.QMPReauthorizationDelay_Length,
				part("Delay", QMPConstants.Type.Long, QMPConstants.QMPDelay_Length),
				new QMPAction()));
		add(new Group("AuthorizationAction", QMPConstants.QMPAuthorizationAction_Code, QMPConstants.QMPAuthorizationAction_Length,
				new QMPActionCode(),
				part("ActionSpecificData", QMPConstants.Type.String, QMPConstants.QMPActionSpecificData_Length)));
	}

	private static QMPAttribute part(String name, QMPConstants.Type type, int length) {
		return new Field(name, QMPConstants.QMPChildNodesCode_default, type, length);
	}

	private static QMPAttribute[] billableParts() {
		return new QMPAttribute[] {
				part("TimeStampFirstBillable", QMPConstants.Type.Long, QMPConstants.QMPTimeStampFirstBillable_Length),
				part("TimeStampLastBillable", QMPConstants.Type.Long, QMPConstants.QMPTimeStampLastBillable_Length) };
	}

	private static QMPAttribute[] secondsParts() {
		return new QMPAttribute[] {
				part("StartTime", QMPConstants.Type.Long, QMPConstants.QMPStartTime_Length),
				part("Duration", QMPConstants.Type.Long, QMPConstants.QMPDuration_Length) };
	}

	private static QMPAttribute[] usageParts() {
		return new QMPAttribute[] {
				new QMPUnits(),
				part("Usage", QMPConstants.Type.Long, QMPConstants.QualifiedQuadransChild_Length) };
	}

	private static QMPAttribute[] bytesParts() {
		return new QMPAttribute[] {
				part("DownloadedBytes", QMPConstants.Type.Long, QMPConstants.QMPDownloadedBytes_Length),
				part("UploadedBytes", QMPConstants.Type.Long, QMPConstants.QMPUploadedBytes_Length) };
	}

	/**
	 * An element checked for its length only.
	 */
	private static class Field extends QMPBaseAttribute {
		Field(String name, int code, QMPConstants.Type type, int maxLength) {
			super(name, code, type, maxLength, false);
		}
	}

	/**
	 * A grouped element made of the given parts, in value order.
	 */
	private static class Group extends QMPGroupedBaseAttribute {
		Group(String name, int code, int maxLength, QMPAttribute... parts) {
			super(name, code, maxLength);
			childAttributes = new ArrayList<QMPAttribute>(Arrays.asList(parts));
		}

		/**
		 * Also rejects a value too short for its fixed-width parts or longer than the maximum.
		 */
		public void validate(QMPElement element) throws QMPValidationException {
			int fixed = 0;
			for (int i = 0; i < childAttributes.size() - 1; i++) {
				fixed += childAttributes.get(i).getMaxLength();
			}
			int length = element.getBytes().length;
			if (length < fixed || length > getMaxLength()) {
				throw new QMPValidationException("Element " + getName() + " has an illegal length " + length,
						"Invalid Message Format");
			}
			super.validate(element);
		}
	}
}
