/*
 * Holds only public static final values and one nested enum for QMP payloads: TLV codes with their
 * fixed byte lengths, header field lengths, message description strings, arrays of allowed values,
 * and a Type tag with a printable name. QMPPayloadHandler reads TLV_Message_Type_Length from here
 * to check incoming bytes. Several codes are defined twice under different names with equal
 * values, such as 46, 54, 73, 78 and 79. Editing one of these names leaves its twin unchanged
 * unless both are edited. Most entries come in pairs, a Code followed by the byte Length of its
 * value.
 */
package ericsson.services.mms.gtp.quota;

public class QMPConstants {

	/**
	 * QMPPayloadHandler rejects a null byte message, or one shorter than this, before it reads the
	 * first two bytes as a big-endian message type.
	 */
	public static final int TLV_Message_Type_Length = 2;
	public static final int TLV_Length = 2;
	public static final int QMPUsageTLV_Code = 19;
	public static final int QMPUsageTLV_Length = 8;

	// User Index IE constants.
	public static final int QMPUserIndexTLV_Code = 20;
	/**
	 * 68 equals QMPUserID_Length 64 plus QMPIPAddress_Length 4.
	 */
	public static final int QMPUserIndexTLV_Length = 68;

	// End of User Index IE constants.

	public static final int QMPIPAddress_Length = 4;

	// QMP Message Description.
	public static final String QMPServiceAuth_Request = "QMPServiceAuthorization Request";
	public static final String QMPServiceReAuth_Request = "QMPServiceReAuthorization Request";
	public static final String QMPServiceStop_Request = "QMPServiceStop Request";
	public static final String QMPUserProfile_Request = "QMPUserProfile Request";
	public static final String QMPQuotaReturn_Request = "QMPQuotaReturn Request";

	// End of QMP Message Description.

	// QMP Action Code values.
	public static final int[] ActionCodes = { 0, 1, 2, 3, 4 };

	// Session Type values.
	public static final int[] SessionTypes = { 1, 2 };

	// QMP Cause code values.
	public static final int[] CauseCodes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
			11, 12, 13, 14, 15 };

	// QMP - Service Auth Response Cause Codes.
	public static final int[] ServiceAuthResponseCauseCodes = { 0, 1, 2, 3, 4 };

	// QMP Stop Cause codes.
	public static final int[] QMPStopCauseCodes = { 0, 5, 6, 7, 8, 9 };

	public static final int[] Units = { 1, 2, 3, 4 };

	public static final int[] Flags = { 1, 2 };

	public static final int[] Action = { 1, 2, 3 };

	/**
	 * 35 here equals QMPExtensionID_Code and QMPAuthorizationResponseExtensionId, 44 equals
	 * QMPExtendedUserIndexTLV_Code, 47 equals QMPReauthorizationDelay_Code and 48 equals
	 * QMPRadiusTLVType.
	 */
	public static final int[] ExtensionID_Set = { 33, 40, 35, 44, 48, 47 };

	/**
	 * Contains each message type that QMPPayloadHandler registers in setLogger: its keys 0x20,
	 * 0x22, 0x24, 0x25 and 0x26 are 32, 34, 36, 37 and 38 in this list.
	 */
	public static final int[] MessageType_Set = { 32, 33, 34, 35, 36, 37,
			38, 39, 40, 41, 42, 45 };

	public static final int QMPUserID_Length = 64;

	/**
	 * Same code and length as QMPQualifiedQuadrons_Code and QMPQualifiedQuadrons_Length further
	 * down.
	 */
	public static final int QMPQualifiedQuadronsTLV_Code = 46;
	public static final int QMPQualifiedQuadronsTLV_Length = 9;

	/**
	 * Same code and length as QMPQualifiedUsage_Code and QMPQualifiedUsage_Length further down.
	 */
	public static final int QMPQualifiedUsageTLV_Code = 73;
	public static final int QMPQualifiedUsageTLV_Length = 9;

	/**
	 * Same code and length as QMPQualifiedQuotaRemaining_Code and QMPQualifiedQuotaRemaining_Length.
	 */
	public static final int QMPQualifiedQuotaRemainingTLV_Code = 54;
	public static final int QMPQualifiedQuotaRemainingTLV_Length = 9;

	public static final int QMPServiceStartTimeStamp_Code = 66;
	public static final int QMPServiceStartTimeStamp_Length = 4;

	public static final int QMPIntervalUsageIPBytesTLV_Code = 74;
	/**
	 * 16 equals QMPDownloadedBytes_Length plus QMPUploadedBytes_Length, 8 bytes each.
	 */
	public static final int QMPIntervalUsageIPBytesTLV_Length = 16;

	/**
	 * Same 79 and 16 as QMPTariffSwitchIntervalUsageIPBytes_Code and its Length further down.
	 */
	public static final int QMPTarrifSwitchIntervalUsageIPBytesTLV_Code = 79;
	public static final int QMPTarrifSwitchIntervalUsageIPBytesTLV_Length = 16;

	public static final int QMPIntervalUsageTimeStampTLV_Code = 76;
	public static final int QMPIntervalUsageTimeStampTLV_Length = 8;

	public static final int QMPDownloadedBytes_Length = 8;
	public static final int QMPUploadedBytes_Length = 8;

	public static final int QMPUnits_Length = 1;

	public static final int QMPTimeStampTLV_Code = 6;
	/**
	 * 8 equals QMPTimeStampFirstUsage_Length plus QMPTimeStampLastUsage_Length, 4 bytes each.
	 */
	public static final int QMPTimeStampTLV_Length = 8;

	public static final int QMPTimeStampFirstUsage_Length = 4;
	public static final int QMPTimeStampLastUsage_Length = 4;
	public static final int QMPStartTime_Length = 4;
	public static final int QMPDuration_Length = 4;

	public static final int QMPExtendedUserIndexTLV_Code = 44;
	public static final int QMPExtendedUserIndexTLV_Length = 17;

	public static final int QMPReserved_Length = 2;

	public static final int QualifiedQuadransChild_Length = 8;

	public static final int QMPTableName_Length = 15;

	// QMP TLV Codes.
	public static final int QMPBillingPlanID_Code = 16;
	public static final int QMPBillingPlanID_Length = 64;

	public static final int QMPConnectServiceID_Code = 43;
	public static final int QMPConnectServiceID_Length = 16;

	public static final int QMPAuthorizationAction_Code = 51;
	public static final int QMPAuthorizationAction_Length = 16;

	public static final int QMPActionCode_Length = 1;
	public static final int QMPActionSpecificData_Length = 9;

	public static final int QMPSessionID_Code = 22;
	public static final int QMPSessionID_Length = 8;

	public static final int QMPServiceID_Code = 21;
	public static final int QMPServiceID_Length = 16;

	public static final int QMPQuadrons_Code = 18;
	public static final int QMPQuadrons_Length = 4;

	public static final int QMPQualifiedQuadrons_Code = 46;
	/**
	 * 9 equals QMPQualifiedQuandronUnits_Length 1 plus QualifiedQuadransChild_Length 8.
	 */
	public static final int QMPQualifiedQuadrons_Length = 9;

	public static final int QMPQualifiedQuandronUnits_Length = 1;

	public static final int QMPSessionType_Code = 55;
	public static final int QMPSessionType_Length = 1;

	public static final int QMPCause_Code = 17;
	public static final int QMPCause_Length = 1;

	public static final int QMPServiceList_Code = 25;
	public static final int QMPServiceList_Length = 0;

	public static final int QMPTimeOut_Code = 23;
	public static final int QMPTimeOut_Length = 4;

	public static final int QMPServiceVerify_Code = 64;
	public static final int QMPServiceVerify_Length = 1;

	public static final int QMPTariffSwitchTime_Code = 77;
	public static final int QMPTariffSwitchTime_Length = 4;

	public static final int QMPGrantedQuadrons_Code = 45;
	public static final int QMPGrantedQuadrons_Length = 14;

	public static final int QMPFlags_Length = 1;

	public static final int QMPThreshold_Length = 4;

	public static final int QMPReauthorizationDelay_Code = 47;
	/**
	 * 5 equals QMPAction_Length 1 plus QMPDelay_Length 4.
	 */
	public static final int QMPReauthorizationDelay_Length = 5;

	public static final int QMPDelay_Length = 4;

	public static final int QMPAction_Length = 1;

	public static final int QMPQualifiedQuotaRemaining_Code = 54;
	public static final int QMPQualifiedQuotaRemaining_Length = 9;

	public static final int QMPQualifiedUsage_Code = 73;
	public static final int QMPQualifiedUsage_Length = 9;

	public static final int QMPRemainingQuota_Code = 24;
	public static final int QMPRemainingQuota_Length = 8;

	public static final int QMPQuotaServerFlags_Code = 68;
	public static final int QMPQuotaServerFlags_Length = 4;

	public static final int QMPTariffSwitchQualifiedUsage_Code = 78;
	/**
	 * Same 78 and 9 as QMPTarrifSwitchQualifiedUsageTLV_Code and its Length further down.
	 */
	public static final int QMPTariffSwitchQualifiedUsage_Length = 9;

	public static final int QMPTariffSwitchIntervalUsageIPBytes_Code = 79;
	public static final int QMPTariffSwitchIntervalUsageIPBytes_Length = 16;

	public static final int QMPTariffSwitchIntervalUsageSeconds_Code = 80;
	public static final int QMPTariffSwitchIntervalUsageSeconds_Length = 8;

	public static final int QMPTariffSwitchIntervalUsageTimeStamp_Code = 81;
	public static final int QMPTariffSwitchIntervalUsageTimeStamp_Length = 8;

	public static final int QMPTimeStampFirstBillable_Length = 4;

	public static final int QMPTimeStampLastBillable_Length = 4;

	// End of QMP TLV Codes.

	public static final int QMPChildNodesCode_default = 0;

	// GTP Prime Header IE constants.
	public static final int QMPHeaderMessage_Code = 65518;
	public static final int QMPHeaderMessage_LengthCode = 61183;
	public static final int GTPPrimeIEType_code = 61438;
	public static final int QMPServiceListLength_Code = 65263;
	public static final int QMPServiceListLength_Length = 2;
	public static final int QMPServiceListIDCount_Code = 3823;
	public static final int QMPServiceListIDCount_Length = 2;
	public static final int GTPPrimeIEType_Length = 1;
	/**
	 * 255 is the largest unsigned value that fits in the single byte given by
	 * GTPPrimeIEType_Length.
	 */
	public static final int GTPPrimeIEType_Value = 255;

	/**
	 * Names how a value is represented. toString returns the text given to the constructor, so Int
	 * prints as the lowercase "int", while every other constant prints exactly as its own name.
	 */
	public static enum Type {
		String("String"),
		Int("int"),
		Bytes("Bytes"),
		Long("Long"),
		SignedInt("SignedInt"),
		SignedLong("SignedLong"),
		Undefined("Undefined");
		private String myName;
		Type(String type) {myName = type;}
		public String toString() {return myName;}
	}

	// End of Prime Header Message IE constants.
	public static final int QMPIntervalUsageSeconds_Code = 75;
	public static final int QMPIntervalUsageSeconds_Length = 8;

    public static final int QMPTarrifSwitchQualifiedUsageTLV_Code = 78;
    public static final int QMPTarrifSwitchQualifiedUsageTLV_Length = 9;
    
    // Message header field lengths.
    public static final int QMPMessageType_Length = 2;
    public static final int QMPLength_Length = 2;
    public static final int QMPExtensionID_Length = 2;
    /**
     * Same 35 as QMPAuthorizationResponseExtensionId, and one of the entries of ExtensionID_Set.
     */
    public static final int QMPExtensionID_Code = 35;
    /**
     * 4 equals QMPMessageType_Length plus QMPLength_Length, 2 bytes each; the response form is one
     * byte longer.
     */
    public static final int QMPTotalHeader_Length = 4;
    public static final int QMPTotalHeaderResponse_Length = 5;
     
    public static final int QMPAuthorizationResponseExtensionId = 35;
    
    public static final int QMPRadiusTLVType = 48;
}
