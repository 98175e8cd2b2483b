/*
 * Handles the GTP Echo Request. An instance acts as a prototype: its getInstance methods build a
 * fresh EchoRequest from raw bytes or a MapEvent through the inherited prepareInstance. The header
 * and echo packet objects created in the constructor hold the parsed incoming elements, which
 * validateRequest checks for message type, length and sequence-number range. The reply is built
 * from two pieces: getResponseHeader rewrites a copy of the received header, and getResponsePacket
 * emits the recovery element with the restart counter taken from the response map.
 * validateResponse then checks the outgoing header and packet elements before sending.
 */
package cmg.protocols.gtp.requests;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.protocols.gtp.gtpattributes.GTPEchoIE;
import cmg.protocols.gtp.gtpattributes.GTPEchoRestartCounter;
import cmg.protocols.gtp.gtpattributes.GTPElement;
import cmg.protocols.gtp.gtpattributes.GTPHeaderLength;
import cmg.protocols.gtp.gtpattributes.GTPHeaderMessageType;
import cmg.protocols.gtp.gtpattributes.GTPHeaderSequenceNumber;
import cmg.protocols.gtp.packets.GTPEchoPacket;
import cmg.protocols.gtp.packets.GTPHeaderPacket;
import cmg.services.mapevent.MapEvent;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * The Class EchoRequest represents a Echo Request Packet of GTP
 *  1. It Parsing and Encoding Rules for a Request Packet of this type. 
 *  2. Has the Header and Packet, which defines the Format.
 *  3. Stores the Incoming Request Details, Validates the Parameters and populates the 
 *     output parameters based on the incoming request from peer
 *  
 */

public class EchoRequest extends AbstractGTPSignallingRequest
{
	
	
	/**
	 * Type value written as the first byte of the echo response element, and required of the
	 * outgoing GTPEchoIE element in validateResponse.
	 */
	private final int GTPRecoveryIE_Value=14;
	
	
	/**
	 * Instantiates a new gTP Echo request.
	 *
	 * @param logger for logging
	 */
	public EchoRequest(Logger logger)
	{
		super("EchoRequest",logger);
		// The header and packet fields are inherited and must be set here, because validation and
		// response building read their incoming and outgoing element lists.
		header=new GTPHeaderPacket();
		packet=new GTPEchoPacket();

	}
	
	

	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.AbstractGTPRequest#getHeaderLength()
	 */
	
	protected int getHeaderLength()
	{
		return GTPConstants.GTPHeader_Length;
	}
	

	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.AbstractGTPRequest#getRequestPacketLength()
	 */
	
	protected int getRequestPacketLength()
	{
		return GTPConstants.GTPEchoRequest_Length;
	}

	
	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.AbstractGTPRequest#getResponseHeader(java.util.Map)
	 */
	protected byte[] getResponseHeader(Map<String, Object> response_map)
	{
		// Starts from a byte-for-byte copy of the received header, so every field not overwritten
		// below is echoed back unchanged.
		byte temp_header[]=new byte[getHeaderBytes().length];
		
		for(int i=0;i<getHeaderBytes().length;i++)
			temp_header[i]=getHeaderBytes()[i];
		// Byte 1 holds the message type and byte 3 the low byte of the length; byte 2, the high
		// length byte, keeps the value copied from the request.
		temp_header[1]=GTPConstants.GTPHeaderMessageType_EchoResponse;
		
		temp_header[3]=GTPConstants.GTPEchoResponse_Length;
		return temp_header;

	}

	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.AbstractGTPRequest#getResponsePacket(java.util.Map)
	 */

	protected byte[] getResponsePacket(Map<String, Object> response)
	{
		    // The response body is exactly two bytes: the recovery element type, then the restart
		    // counter.
		    byte temp_echo[]=new byte[2];
		    temp_echo[0]=(byte)GTPRecoveryIE_Value;
		    // The caller must put an Integer under "RestartCounter"; byteValue keeps only the low
		    // eight bits, so 300 is sent as 44.
		    Integer counter=(Integer)response.get("RestartCounter");
		    temp_echo[1]=counter.byteValue();
		    
		    return temp_echo;
		
	}

	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.AbstractGTPRequest#validateRequest()
	 */
	protected void validateRequest() throws GTPValidationException, IllegalTypeFormatException
	{
		// Only the message type, length and sequence-number elements are checked, and other header
		// elements pass uninspected; the first mismatch aborts with a GTPValidationException
		// naming the attribute.
		List<GTPElement> incomingEchoList=header.getIncomingRequest();
		
		for(GTPElement currentElement:incomingEchoList)
		{
			if(currentElement.getAttribute() instanceof GTPHeaderMessageType)
			{
				if(currentElement.getIntValue()!=GTPConstants.GTPHeaderMessageType_EchoRequest)
					throw new GTPValidationException(currentElement.getAttribute().getName() +" contains unexpected value");
			}
			else if(currentElement.getAttribute() instanceof GTPHeaderLength)
			{
				if(currentElement.getIntValue()!=GTPConstants.GTPEchoRequest_Length)
					throw new GTPValidationException(currentElement.getAttribute().getName() +" contains unexpected value");				
			}
			else if(currentElement.getAttribute() instanceof GTPHeaderSequenceNumber)
			{
				if(currentElement.getIntValue() < GTPConstants.GTPHeaderSequenceNumber_MinValue || currentElement.getIntValue() > GTPConstants.GTPHeaderSequenceNumber_MaxValue)
					throw new GTPValidationException(currentElement.getAttribute().getName() +" contains unexpected value");
			}
		}
		
		if(myLogger.isLoggable(Level.FINER))
			myLogger.finer("Received Echo Request Validated Successfully ");
		
	}

	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.AbstractGTPRequest#validateResponse()
	 */
	protected void validateResponse() throws GTPValidationException, IllegalTypeFormatException
	{
		// Reads the outgoing lists, so this must run after the response header and packet have
		// been encoded into the header and packet objects.
		List<GTPElement> outgoingEchoList_header=header.getOutgoingRequest();
		List<GTPElement> outgoingEchoList_packet=packet.getOutgoingRequest();
		
		for(GTPElement currentElement:outgoingEchoList_header)
		{
			if(currentElement.getAttribute() instanceof GTPHeaderMessageType)
			{
				if(currentElement.getIntValue()!=GTPConstants.GTPHeaderMessageType_EchoResponse)
					throw new GTPValidationException(currentElement.getAttribute().getName() +"contains unexpected value");
			}
			else if(currentElement.getAttribute() instanceof GTPHeaderLength)
			{
				if(currentElement.getIntValue()!=getResponsePacketLength())
					throw new GTPValidationException(currentElement.getAttribute().getName() +"contains unexpected value");				
			}
			else if(currentElement.getAttribute() instanceof GTPHeaderSequenceNumber)
			{
				if(currentElement.getIntValue() < GTPConstants.GTPHeaderSequenceNumber_MinValue || currentElement.getIntValue() > GTPConstants.GTPHeaderSequenceNumber_MaxValue)
				{
					if(currentElement.getIntValue()!=header.getIncomingElementbyName("GTPHeaderSequenceNumber").getIntValue())
						throw new GTPValidationException(currentElement.getAttribute().getName() +"contains unexpected value");
				}
			}
			
		}
		
		// The packet must carry the recovery element type and a restart counter inside the
		// configured range.
		for(GTPElement currentElement:outgoingEchoList_packet)
		{
			if(currentElement.getAttribute() instanceof GTPEchoIE)
			{
				if(currentElement.getIntValue()!=GTPRecoveryIE_Value)
					throw new GTPValidationException(currentElement.getAttribute().getName() +"contains unexpected value");				
			}
			else if(currentElement.getAttribute() instanceof GTPEchoRestartCounter)
			{
				if(currentElement.getIntValue()< GTPConstants.GTPEchoRestartCounter_MinValue || currentElement.getIntValue() > GTPConstants.GTPEchoRestartCounter_MaxValue )
					throw new GTPValidationException(currentElement.getAttribute().getName() +"contains unexpected value");
			}
			
		}
		
		if(myLogger.isLoggable(Level.FINER))
			myLogger.finer("Echo Response Validated Successfully before Sending");
	}

	@Override
	protected int getResponsePacketLength() {
		
		return GTPConstants.GTPEchoResponse_Length;
	}

	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.AbstractGTPSignallingRequest#getInstance(byte[])
	 */
	public GTPRequest getInstance(byte[] input) throws GTPValidationException
	{
		// Builds a new instance that shares this logger, leaving the prototype's own parsed state
		// untouched.
		EchoRequest request=new EchoRequest(myLogger);
		request.prepareInstance(input);
		return request;
	}
	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.AbstractGTPSignallingRequest#getInstance(cmg.services.mapevent.MapEvent)
	 */
	public GTPRequest getInstance(MapEvent input) throws GTPValidationException
	{
		EchoRequest request=new EchoRequest(myLogger);
		request.prepareInstance(input);
		return request;
	}

	
}
