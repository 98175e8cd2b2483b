package cmg.protocols.gtp;

/**
 * Constants required for GTP.
 * 
 * <BR>
 */
public class GTPConstants
{
    /**
     * length of Node alive No of IP address IE according to GTP Protocol.
     */
    public static final int GTPNodeAliveNodeAddressIE_Length = 1;
    /**
     * GTPEcho RecoveryIE Length.
     */
    public static final int GTPEchoRecoveryIE_Length = 1;
    /**
     * GTP Packet Transfer Command Length.
     */
    public static final int GTPPacketTransferCommand_Length = 1;
    /**
     * GTP Echo Recovery IE Value.
     */
    public static final int GTPEchoRecoveryIE_Value = 0x0E;
    /**
     * Packet Transfer Command Message Content.
     */
    public static final int GTPPacketTransferCommand_Value = 0x01;
    /**
     * Packet Command IE Content.
     */
    public static final int GTPPacketTransferCommandIE_Value = 0x7E;
    /**
     * GTP Packet Transfer Command IE Length.
     */
    public static final int GTPPacketTransferCommandIE_Length = 1;
    /**
     * GTP Packet Transfer Data Record IE Length.
     */
    public static final int GTPPacketTransferDataRecordIE_Length = 1;
    /**
     * Packet Transfer Length of Data.
     */
    public static final int GTPPacketTransferLength_Length = 2;
    /**
     * GTP Packet Transfer Number of Records Length.
     */
    public static final int GTPPacketTransferNumberofRecords_Length = 1;
    /**
     * GTP Packet Transfer Nunber of Records.
     */
    public static final int GTPPacketTransferNumberofRecords_Value = 0x01;
    /**
     * GTP Packet Transfer Record Format Value.
     */
    public static final int GTPPacketTransferRecordFormat_Value = 0x31;
    /**
     * GTP Packet Transfer Record Format Length.
     */
    public static final int GTPPacketTransferRecordFormat_Length = 1;
    /**
     * GTP Packet Transfer Record Format Version Length.
     */
    public static final int GTPPacketTransferRecordFormatVersion_length = 2;
    /**
     * Value of Records Version, fixed according to requirements.
     */
    public static final int GTPPacketTransferRecordFormatVersion_Value = 0x00;
    /**
     * Response Cause IE Length.
     */
    public static final int GTPPacketTransferResponseCauseIE_Length = 1;
    /**
     * Response Cause IE Value.
     */
    public static final int GTPPacketTransferResponseCauseIE_Value = 0x01;
    /**
     * Response Cause Length.
     */
    public static final int GTPPacketTransferResponseCauseValue_Length = 1;
    /**
     * Length of Response Request.
     */
    public static final int GTPPacketTransferResponseRequestResponded_Length = 1;
    /**
     * Length of Length of Response.
     */
    public static final int GTPPacketTransferResponselength_Length = 2;
    /**
     * Length of Response Length value.
     */
    public static final int GTPPacketTransferResponselength_Value = 0x02;
    /**
     * Length of Response Sequence.
     */
    public static final int GTPPacketTransferResponseSequence_Length = 2;
    /**
     * Length of Response request Private IE.
     */
    public static final int GTPPacketTransferResponsePrivateIE_Length = 1;
    /**
     * Response Request Reference Value.
     */
    public static final int GTPPacketTransferResponsePrivateIE_Value = 0xFF;
    /**
     * Response for Data Requested Value.
     */
    public static final int GTPPacketTransferResponseRequestResponded_Value = 0xFD;
    /**
     * GTP Packet Transfer Data Record IE Value.
     */
    public static final int GTPPacketTransferDataRecordIE_Value = 0xFC;
    /**
     * GTP Restart Counter length of Echo Message.
     */
    public static final int GTPEchoRestartCounter_Length = 1;
    /**
     * GTP Packet Transfer Minimum Value of Restart Counter.
     */
    public static final int GTPEchoRestartCounter_MinValue = 0;
    /**
     * Packet Transfer Maximum Value of Restart Counter.
     */
    public static final int GTPEchoRestartCounter_MaxValue = 255;
    /**
     * GTP Echo Response Length of Response.
     */
    public static final int GTPEchoResponse_Length = 2;
    /**
     * GTP Node Alive Node Address IE Value.
     */
    public static final int GTPNodeAliveNodeAddressIE_Value = 0xFB;
    /**
     * GTP Node Alive IP Address Length.
     */
    public static final int GTPNodeAliveIPAddress_Length = 4;
    /**
     * GTP Node Alive IP Length.
     */
    public static final int GTPNodeAliveIPLength_Length = 2;
    /**
     * GTP Node Alive IP Length Value.
     */
    public static final int GTPNodeAliveIPLength_Value = 4;
    /**
     * Byte value of first byte of GTP Header.
     */
    public static final int GTPHeader_FirstByte = 0x0f;
    /**
     * Length of First Byte in GTP Header.
     */
    public static final int GTPHeaderFirstByte_Length = 1;
    /**
     * Length of message type in GTP Header.
     */
    public static final int GTPHeaderMessageType_Length = 1;
    /**
     * Length of the length field in GTP Header.
     */
    public static final int GTPHeaderLength_Length = 2;
    /**
     * Length of sequence number in GTP Header.
     */
    public static final int GTPHeaderSequenceNumber_Length = 2;
    /**
     * Sequence Number allowed min value.
     */
    public static final int GTPHeaderSequenceNumber_MinValue = 0;
    /**
     * Maximum allowed value of sequence number.
     */
    public static final int GTPHeaderSequenceNumber_MaxValue = 65535;
    /**
     * Message Type of Echo Request.
     */
    public static final int GTPHeaderMessageType_EchoRequest = 0x1;
    /**
     * Message Type of Echo Response.
     */
    public static final int GTPHeaderMessageType_EchoResponse = 0x2;
    /**
     * Length of Echo Response.
     */
    public static final int GTPHeaderMessageType_EchoResponse_Length = 2;
    /**
     * GTP Header Message Type of Version not Supported.
     */
    public static final int GTPHeaderMessageType_VersionNotSupported = 0x3;
    /**
     * GTP Header Message type of Node Alive Request.
     */
    public static final int GTPHeaderMessageType_NodeAliveRequest = 0x4;
    /**
     * GTP Header Message Type of Node Alive Response.
     */
    public static final int GTPHeaderMessageType_NodeAliveResponse = 0x5;
    /**
     * GTP Header Message Type of Redirection Request.
     */
    public static final int GTPHeaderMessageType_RedirectionRequest = 0x6;
    /**
     * GTP Header Message Type of Redirection Response.
     */
    public static final int GTPHeaderMessageType_RedirectionResponse = 0x7;
    /**
     * Message type of data transfer request.
     */
    public static final int GTPHeaderMessageType_DataTransferRequest = 0xF0;
    /**
     * GTP Data Transfer Response Message Type.
     */
    public static final int GTPHeaderMessageType_DataTransferResponse = 0xF1;
    /**
     * GTP Error Data Transfer Length.
     */
    public static final int GTPHeaderMessageType_ErrorDataTransferlength = 10;
    /**
     * GTP Header Length.
     */
    public static final int GTPHeader_Length = 6;
    /**
     * GTP Cause IE Length.
     */
    public static final int GTPCauseIE_Length = 1;
    /**
     * GTP cause IE Value.
     */
    public static final int GTPCauseIE_Value = 0x1;
    /**
     * GTP Cause Value Length.
     */
    public static final int GTPCauseValue_Length = 1;
    /**
     * GTP Error ID Reference Values.
     */
    public static final int[] GTPCauseCode_Values =
    {
        0x80, 0xC1, 0xC6, 0xC7, 0xC8, 0xC9, 0xCA, 0xCB, 0xCC, 0xFC, 0xFD, 0xFF,
    };
    /**
     * Success CauseCode value.
     */
    public static final int GTPCauseValue_Successful = 0x80;
    /**
     * GTP Request Responded IE length.
     */
    public static final int GTPRequestRespondedIE_Length = 1;
    /**
     * GTP Request Responded IE value.
     */
    public static final int GTPRequestRespondedIE_Value = 0xFD;
    /**
     * GTP Data Response Number Length.
     */
    public static final int GTPDataResponseNumberLength_Length = 2;
    /**
     * GTP Data Response Number Length Value.
     */
    public static final byte[] GTPDataResponseNumberLength_Value =
                               {0x00, 0x02};
    /**
     * GTP Packet transfer Request Length.
     */
    public static final int GTPPacketTransferRequest_Length = 11;
    /**
     * These lengths count the bytes after the 6-byte header (GTPHeader_Length = 1 first byte + 1
     * message type + 2 length + 2 sequence number). GTPEchoResponse_Length 2 is likewise the
     * Recovery IE tag (1) plus the restart counter (1). GTPPacketDataTransferResponse_Length 7 is
     * the cause IE tag (1) + cause value (1) + Requests Responded IE tag (1) + length field (2) +
     * one sequence number (2). An Echo Request carries no IE, so its body is 0 bytes.
     */
    public static final int GTPEchoRequest_Length = 0;
    /**
     * 7 = Node Address IE tag (GTPNodeAliveNodeAddressIE_Length 1) + address length field
     * (GTPNodeAliveIPLength_Length 2) + IPv4 address (GTPNodeAliveIPAddress_Length 4). The sum
     * holds only for a 4-byte address, so change it together with those constants.
     */
    public static final int GTPNodeAliveRequest_Length = 7;
    /**
     * No IE follows the header in a Node Alive Response.
     */
    public static final int GTPNodeAliveResponse_Length = 0;
    public static final int GTPNodeAliveMessage_Length = 6;
    /**
     * GTP Packet Transfer Record Second Length.
     */
    public static final int GTPPacketTransferRecordSecondLength_Length = 2;
    /**
     * GTP Packet Data Transfer Response.
     */
    public static final int GTPPacketDataTransferResponse_Length = 7;
    /**
     * GTP Cause Code Description Invalid Message Format.
     */
    public static final String GTPCauseCode_InvalidMessageFormat_Desc =
                               "Invalid Message Format";
    /**
     * GTP Cause Code Value Invalid Message Format.
     */
    public static final int GTPCauseCode_InvalidMessageFormat_Val = 0xC1;
    /**
     * GTP Cause Code Description Request Not Fullfilled.
     */
    public static final String GTPCauseCode_RequestNotFullfilled_Desc =
                               "Request Not Fullfilled";
    /**
     * GTP Cause Code Value Request Not Fullfilled.
     */
    public static final int GTPCauseCode_RequestNotFullfilled_Val = 0xFF;
    /**
     * GTP Cause Code Description Version Not Supported.
     */
    public static final String GTPCauseCode_VersionNotSupported_Desc =
                               "Version Not Supported";
    /**
     * GTP Cause Code Description Format Version Not Supported.
     */
    public static final String GTPCauseCode_FormatVersionNotSupported_Desc =
                               " Data Format Version Not Supported";
    /**
     * GTP Cause Code Value Data Format Version Not Supported.
     */
    public static final int GTPCauseCode_FormatVersionNotSupported_Val = 0xC6;
    /**
     * GTP Cause Code Description Service Not Supported.
     */
    public static final String GTPCauseCode_ServiceNotSupported_Desc =
                               "Service Not Supported";
    /**
     * GTP Cause Code Value Service Not Supported.
     */
    public static final int GTPCauseCode_ServiceNotSupported_Val = 0xC8;
    /**
     * GTP Cause Code Description Mandatory IE Missing.
     */
    public static final String GTPCauseCode_MandatoryIEMissing_Desc =
                               "Mandatory IE Missing";
    /**
     * GTP Cause Code Value of Mandatory IE Missing.
     */
    public static final int GTPCauseCode_MandatoryIEMissing_Val = 0xCA;
    /**
     * GTP Cause Code Description Mandatory IE Incorrect.
     */
    public static final String GTPCauseCode_MandatoryIEIncorrect_Desc =
                               "Mandatory IE Incorrect";
    /**
     * GTP Cause Code Value Mandatory Ie incorrect.
     */
    public static final int GTPCauseCode_MandatoryIEIncorrect_Val = 0xC9;
    /**
     * A text value equal to its own name, unlike the numeric constants around it. Anything
     * compared with it must match its spelling and case exactly.
     */
    public static final String GTPHeaderSequenceNumber = "GTPHeaderSequenceNumber";
    /**
     * Value of default Byte
     */
    public final static int GTPDefaultByte = 0x00;
    
    /**
     * When the VERSION field in a GTP PDU of any type is different from zero,
     * then the GSN number 2 (the receiver) shall only inspect the first 8
     * octets (up to and including the SN). These octets will be interpreted
     * as unknown GTP version. It shall then send a Version Not Supported
     * message
     */
	public final static int GTPVersionNotSupportedMessageType = 0x03;
	
	/**
	 * Success
	 */
	public final static int GTPDataTransferSuccessfulResponse = 0x80;
	
    /**
     * Type class used for structure
     */
    public static enum Type {
        /**
         * These labels are what toString() returns. Int is the only constant whose label, "int",
         * differs from its constant name.
         */
        String( "String" ),
        Int( "int" ),
        Bytes( "Bytes" ),
        Undefined( "Undefined" );
        /**
         * String value for types
         */
        private String myName;

        /**
         * Constructor
         * 
         * @param name
         *            Name of type as String
         */
        private Type( final String name ) {
            myName = name;
        }

        /**
         * Returns the name of the type.
         * 
         * @see java.lang.Object#toString()
         */
        public String toString( ) {
            // This overrides Enum.toString(), so logging and concatenation show the label, while
            // name() and valueOf() still use the constant name. Type.valueOf("int") throws
            // IllegalArgumentException.
            return myName;
        }
    };
}
