/*
 * Handles GTP data transfer requests whose protocol payload is delegated to a GTPPayLoadHandler.
 * An incoming request, from raw bytes or from a MapEvent, is split into a header object, a data
 * packet object and a payload; its three length fields are cross-checked for raw input or filled
 * in for a MapEvent. encode asks the handler for the payload reply, builds the response header and
 * data packet with the cause and sequence number, sets the header length, validates the result and
 * concatenates the parts. decodeReceiverResponse parses a peer's response into a name-to-value
 * map, and getOutputPacket reassembles the outgoing packet from the state set by encode or
 * decodeReceiverResponse.
 */
package cmg.protocols.gtp.requests;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPPayLoadHandler;
import cmg.protocols.gtp.GTPPayLoadValidationException;
import cmg.protocols.gtp.GTPUtil;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.protocols.gtp.gtpattributes.GTPElement;
import cmg.protocols.gtp.packets.GTPDataPacket;
import cmg.protocols.gtp.packets.GTPHeaderPacket;
import cmg.protocols.gtp.packets.GTPPacketBase;
import cmg.services.mapevent.MapEvent;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class GTPDataTransferRequest represents the Data Transfer Packet Requests of GTP
 *  1. It Parsing and Encoding Rules for a Request Packet of this type. 
 *  2. Has the Header and Packet, which defines the Format.
 *  3. Stores the Incoming Request Details, Validates the Parameters and populates the 
 *     output parameters based on the incoming request from peer
 *  
 */

public class GTPDataTransferRequest extends AbstractGTPRequest implements GTPDataRequest {
	
	/**
	 * Header and data packet objects. Each holds the incoming elements after prepareInstance and
	 * the outgoing elements after encode or decodeReceiverResponse; prepareInstance replaces them
	 * with the objects returned by getInstance.
	 */
	private GTPPacketBase header;
	private GTPPacketBase request;
	/**
	 * Set only by prepareInstance, while getInputPacket, validateRequest, encode and decode all
	 * read it, so those calls need a prior prepareInstance.
	 */
	private GTPPayLoad payload = null;
	/**
	 * Supplied by the caller and passed on to every instance that getInstance creates.
	 */
	private GTPPayLoadHandler handler;
	

	/**
	 * Instantiates a new gTP data transfer request.
	 *
	 * @param handler - the handler of the Payload 
	 * @param logger for logging
	 */
	public GTPDataTransferRequest(GTPPayLoadHandler handler,Logger logger)
	{
		super("GTPDataTransferRequest", logger);
		header=new GTPHeaderPacket();
		request=new GTPDataPacket();
		this.handler = handler;
	}
	
	
	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#prepareInstance(byte[])
	 */
	public void prepareInstance(byte[] input) throws GTPValidationException
	{
		try
		{
			// Input is laid out as a fixed-length header, a fixed-length data packet and a payload
			// taking all remaining bytes; src_start advances across the three slices while
			// dest_start stays zero.
			byte[] headerarray=new byte[getHeaderLength()];
			int src_start=0;
			int dest_start=0;
			GTPUtil.moveBytestoArray(input,headerarray,src_start,dest_start,headerarray.length);
			header=header.getInstance(headerarray);
			if(myLogger.isLoggable(Level.FINER))
			{
				myLogger.finer("Received Header Input Parameters");
				printList("Received Header Input Parameters",header.getIncomingRequest());		
			}
			src_start+=headerarray.length;
			
			byte[] packetarray=new byte[getDataPacketonlyLength()];
			GTPUtil.moveBytestoArray(input,packetarray,src_start,dest_start,packetarray.length);
			request=request.getInstance(packetarray);
			if(myLogger.isLoggable(Level.FINER))
			{
				myLogger.finer("Received Request Input Parameters");
				printList("Received Request Input Parameters",request.getIncomingRequest());		
			}
			src_start+=packetarray.length;
			
			// Everything after the header and packet, possibly zero bytes, is handed to the
			// handler as the payload.
			byte[] payLoadArray=new byte[input.length-src_start];
			GTPUtil.moveBytestoArray(input,payLoadArray,src_start,dest_start,payLoadArray.length);
			payload = handler.getProtocolPayload(payLoadArray);

			// Validation runs only after all three parts are decoded, because it compares the
			// length fields against the actual packet and payload sizes.
			validateRequest();
		}
		catch(IllegalTypeFormatException ex)
		{
			throw new GTPValidationException("Exception received while decoding Parameters" + ex.getMessage());
		}
		catch(GTPValidationException ex)
		{
			throw ex;
		}
		catch (GTPPayLoadValidationException ex) {
			
			// Keeps the payload's error type when it has one, so the caller can report it.
			if(ex.getErrorType()!=null)
			{
				throw new GTPValidationException(ex.getMessage(),ex.getErrorType());
			}
			throw new GTPValidationException(ex.getMessage());
		}
		
		
	
	}
	
	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#getHeaderBytes()
	 */
	public byte[] getHeaderBytes()
	{
		return header.getInputData();
	}

	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#getHeaderPacket()
	 */
	
	public GTPPacketBase getHeaderPacket()
	{
		return header;
	}
	
	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#getPacketProtocolBytes()
	 */
	public byte[] getPacketProtocolBytes()
	{
		return request.getInputData();
	}
	
	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#getProtocolPacket()
	 */
	public GTPPacketBase getProtocolPacket()
	{
		return request;
	}
	
	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#getPacketPayload()
	 */
	public GTPPayLoad getPacketPayload()
	{
		return payload;
	}
	
	/**
	 * Gets the header length.
	 *
	 * @return the header length
	 */
	private int getHeaderLength()
	{
		return GTPConstants.GTPHeader_Length;
	}
	
	/**
	 * Gets the data packetonly length.
	 *
	 * @return the data packetonly length
	 */
	private int getDataPacketonlyLength()
	{
		return GTPConstants.GTPPacketTransferRequest_Length;
	}

	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#getInputPacket()
	 */
	public byte[] getInputPacket()
	{
		// Rebuilds the whole request from the stored inputs in wire order; after
		// prepareInstance(MapEvent), this includes the length fields filled in there.
		int totalLength = 0;
		byte tempHeader[] = header.getInputData();
		totalLength+=tempHeader.length;
		byte tempPacket[] = request.getInputData();
		totalLength+=tempPacket.length;
		byte tempPayload[] = payload.getInputPacket();
		totalLength+=tempPayload.length;
		
		
		ByteBuffer bf = ByteBuffer.allocate(totalLength);
		bf.put(tempHeader);
		bf.put(tempPacket);
		bf.put(tempPayload);
		return bf.array();
		
	}

	
	

	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.AbstractGTPRequest#validateRequest()
	 */
	protected void validateRequest() throws GTPValidationException
	{
		try
		{
		// Worked rule: if the packet input plus the payload total 111 bytes, the header length
		// must be 111, the packet transfer length 106 and the second length 101.
		int firstLength = header.getIncomingElementbyName("GTPHeaderLength").getIntValue();
		int secondLength = request.getIncomingElementbyName("GTPPacketTransferLength").getIntValue();
		int thirdLength = request.getIncomingElementbyName("GTPPacketTransferRecordSecondLength").getIntValue();

		
		int shouldbeFirstlength = request.getInputData().length + payload.getInputPacket().length;
		if(firstLength != shouldbeFirstlength)
		{
			throw new GTPValidationException("Header Length field and the total packet Length are not equal !!","Invalid Message Format");
		}
		// The transfer length must be five less than the header length, and the record length six
		// less than that.
		int shouldbeSecondlength = shouldbeFirstlength - 5;
		if(secondLength != shouldbeSecondlength)
		{
			throw new GTPValidationException("GTP Packet First Length field does not match the length from Number of Records field !!","Invalid Message Format");
		}
		int shouldbeThirdlength = shouldbeSecondlength - 6;
		
		if(thirdLength != shouldbeThirdlength)
		{
			throw new GTPValidationException("GTP Packet Second Length field does not match the length from data record Type Field !!","Invalid Message Format");
		}
		}
		catch (Exception e)
		{
			// Any exception in the block, including the mismatches thrown above and a missing
			// element, is replaced by one generic exception whose error attribute is Invalid
			// Message Format, so the specific message is not passed on.
			GTPValidationException g =new GTPValidationException("Cannot validate the length parameters of GTP data request :"+getName());
			g.setErrorAttribute("Invalid Message Format");
			throw g;
			
			
		}
	}

	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.AbstractGTPRequest#validateResponse()
	 */
	protected void validateResponse() throws GTPValidationException
	{
		try
		{
		// Checks the encoded header length against the encoded packet plus any payload output,
		// counting a null payload output as zero bytes; the response packet's own length field is
		// checked against a fixed value.
		int firstLength = header.getOutgoingElementbyName("GTPHeaderLength").getIntValue();
		int payloadLength = 0;
		if(payload.getOutputPacket()!=null)
			payloadLength = payload.getOutputPacket().length;
		int shouldbeFirstLength = request.getOutput().length + payloadLength;
		if(firstLength != shouldbeFirstLength)
		{
			throw new GTPValidationException(
					"Incorrect header length field found in the response packet. Scrapping response!!");
		}
		int secondLength = request.getOutgoingElementbyName("GTPPacketTransferResponseLength").getIntValue();
		int shouldbeSecondLength = GTPConstants.GTPPacketTransferResponselength_Value;
		if(secondLength != shouldbeSecondLength)
		{
			throw new GTPValidationException("GTP Packet First Length field does not match the length from Number of Records field. Scrapping Response !!");
		}
		}
		catch (Exception ex)
		{
			// Wraps every failure, keeping the original message inside the new one.
			throw new GTPValidationException(
					"Error found while encoding response due to message validation failure at "+ex.getMessage() +". Sending message as translated");
		}
		
		
	}

	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#decode()
	 */
	public MapEvent decode() throws GTPValidationException {
		MapEvent event = null;
		try {
			
			// Delegates payload decoding to the handler and turns its exception into a
			// GTPValidationException with the same error type.
			event = handler.decode(payload);
			
		} catch (GTPPayLoadValidationException ex) {
			throw new GTPValidationException(ex.getMessage(), ex.getErrorType());
			
		}
		return event;
	}

	
	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#encode(cmg.services.mapevent.MapEvent)
	 */
	public byte[] encode(MapEvent m) throws GTPValidationException
	{
		int responseheaderLength = 0;
		byte [] response = null,responseGTPHeader,gtpResponsepacket;
		try
		{
		
			// The payload reply is encoded first, because its length is needed for the data packet
			// and for the header length field.
			byte [] payloadResponse = handler.encode(payload, m);
			responseGTPHeader = generateGTPResponseHeader();
			if(myLogger.isLoggable(Level.FINER)){
				myLogger.finer("Received Response Header Output Parameters");
				printList("Received Response Header Output Parameters",header.getOutgoingRequest());
			}
			
			//Generating the response Data
			String causeValue = (String)m.getParameter("GTP_CAUSE");
			String requestRespondedIE = (String)m.getParameter("GTP_ACK");
			int length = 0;
			if(payloadResponse!=null)
			{
				responseheaderLength+= payloadResponse.length;
				length = payloadResponse.length;
			}
			byte [] packetData = generateGTPDataPacket(causeValue, requestRespondedIE,length);
			
			gtpResponsepacket = request.getOutputData(packetData);
			request.setOutput(gtpResponsepacket);
			if(myLogger.isLoggable(Level.FINER)){
				myLogger.finer("Received Response GTPDataTransfer Output Parameters");
				printList("Received Response GTPDataTransfer Output Parameters",request.getOutgoingRequest());
			}
			
			responseheaderLength += gtpResponsepacket.length;
			// put length in response Header
			responseGTPHeader[2] = (byte)(responseheaderLength/256);
			responseGTPHeader[3] = (byte)(responseheaderLength%256);
			responseGTPHeader = header.getOutputData(responseGTPHeader);
			header.setOutput(responseGTPHeader);

			// Validation runs after both outputs are stored with setOutput, since it reads the
			// outgoing elements and request.getOutput().
			validateResponse();
			
			// Concatenates header, data packet and payload, in that order, into a buffer sized
			// exactly for the three.
			response = new byte[length+responseGTPHeader.length+gtpResponsepacket.length];
			int destination_loc = 0;
			
			//putting everything into one packet
			GTPUtil.moveBytestoArray(responseGTPHeader,response,0,destination_loc, responseGTPHeader.length);
			destination_loc+=responseGTPHeader.length;
			GTPUtil.moveBytestoArray(gtpResponsepacket, response, 0, destination_loc, gtpResponsepacket.length);
			destination_loc += gtpResponsepacket.length;
			GTPUtil.moveBytestoArray(payloadResponse, response, 0, destination_loc, length);
			
			
			
			return response;
		}
		catch(IllegalTypeFormatException ex)
		{
			throw new GTPValidationException("Exception received while Encoding Response Parameters"+ ex.getMessage());
		}
		catch (GTPValidationException ex) {
			throw ex;
		}
		catch (GTPPayLoadValidationException e) 
		{
			throw new GTPValidationException("Encountered error while encoding response :" +e.getMessage());
		}
		
		
	}


	/**
	 * Generate gtp response header.
	 *
	 * @return byte array containining the Header Output value
	 */
	private byte[] generateGTPResponseHeader() {
		// Copies the received header so every field except the message type carries over; encode
		// overwrites the length bytes later.
		byte [] headeroutput = new byte[getHeaderLength()];
		byte [] input = header.getInputData();
		for(int i=0;i<getHeaderLength();i++)
			headeroutput[i] = input[i];
		headeroutput[1] = (byte)GTPConstants.GTPHeaderMessageType_DataTransferResponse;
		
		return headeroutput;
	}

	
	/**
	 * Generate gtp data packet.
	 *
	 * @param causeValue - The Cause Value (must be one of the known cause codes)
	 * @param requestRespondedIE - The type of request responded 
	 * @param payloadlength - the payload length
	 * @return the output byte array for the packet
	 * @throws GTPValidationException - the exception to be thrown if the Cause Value is illegal
	 */
	private byte [] generateGTPDataPacket(String causeValue, String requestRespondedIE,int payloadlength) throws GTPValidationException {
		
		// Layout: byte 0 is the cause element type, byte 1 the cause, byte 2 the request-responded
		// type, bytes 3-4 are copied from GTPDataResponseNumberLength_Value, and bytes 5-6 hold
		// the request's sequence number.
		byte packetData[] = new byte[GTPConstants.GTPPacketDataTransferResponse_Length];
		packetData[0] = GTPConstants.GTPPacketTransferResponseCauseIE_Value;
		// cause value
		if (null != causeValue) {
			boolean unknown=true;
			// The cause string must parse to one of GTPCauseCode_Values, otherwise encoding fails
			// with Invalid Message Format; duplicates in the list make no difference.
			for(int causeCode:GTPConstants.GTPCauseCode_Values)
			{
				if(causeCode==Integer.parseInt(causeValue))
				{
					unknown=false;
				}
				
			}
			
			if(unknown)
			{
				throw new GTPValidationException("Illegal Cause Code :"+causeValue,"Invalid Message Format");
			}
			
			packetData[1] = (byte)Integer.parseInt(causeValue);
		}

		else
		{
			packetData[1] = (byte)GTPConstants.GTPCauseValue_Successful;
		}
		// type of the request responded
		if (null != requestRespondedIE) {
			// A given value is parsed as a decimal number and truncated to its low byte by the
			// cast.
			packetData[2] = (byte)Integer.parseInt(requestRespondedIE);
		}
		else
		{
			packetData[2] = (byte)GTPConstants.GTPPacketTransferResponseRequestResponded_Value;
		}
		
		// Takes the first two bytes of the incoming sequence number element, which ties the
		// response to the request it answers.
		byte [] sequenceNumber = header.getIncomingElementbyName("GTPHeaderSequenceNumber").getBytes();		
		GTPUtil.moveBytestoArray(GTPConstants.GTPDataResponseNumberLength_Value,packetData,0,3,2);
		packetData[5]=sequenceNumber[0];
		packetData[6]=sequenceNumber[1];
	
		
		return  packetData;
	}


	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#decodeReceiverResponse(byte[])
	 */
	public Map<String,String> 
	decodeReceiverResponse(byte[] response) throws GTPValidationException
	{
		byte headerResponse[];
		byte packetResponse[];
		byte payLoadArray[];
		try
		{
		
		//retrieving header response
		int srcStart=0;
		int destStart=0;
		// Header and response data packet have fixed lengths; the remaining bytes are read as
		// payload only when the cause is successful.
		headerResponse=new byte[getHeaderLength()];
		GTPUtil.moveBytestoArray(response,headerResponse,srcStart,destStart,headerResponse.length);
		header.prepareOutput(headerResponse);
		srcStart+=headerResponse.length;
		
		packetResponse=new byte[GTPConstants.GTPPacketDataTransferResponse_Length];
		GTPUtil.moveBytestoArray(response,packetResponse,srcStart,destStart,packetResponse.length);
		request.prepareOutput(packetResponse);
		srcStart+=packetResponse.length;
		
		// Header elements are added first, then packet elements, then the handler's payload
		// entries; when a name repeats, the later put wins.
		Map <String,String> outputMap = new HashMap<String,String>();
		for(GTPElement element : header.getOutgoingRequest())
		{
			outputMap.put(element.getAttribute().getName(), String.valueOf(element.getIntValue()));					
		}
		for(GTPElement element : request.getOutgoingRequest())
		{
			outputMap.put(element.getAttribute().getName(), String.valueOf(element.getIntValue()));					
		}
		
		//check the cause value
		int cause = request.getOutgoingElementbyName("GTPPacketTransferResponseCauseValue").getIntValue();
		if(cause== GTPConstants.GTPCauseValue_Successful)
		{
			// retrieving payload response
			
		
			payLoadArray=new byte[response.length-srcStart];
			GTPUtil.moveBytestoArray(response,payLoadArray,srcStart,destStart,payLoadArray.length);
			Map payloadMap = handler.decodeReceiverResponse(payload,payLoadArray);
			
			outputMap.putAll(payloadMap);
			
		}
		return outputMap;
		}
		catch (Exception ex) {
			// Every failure is logged and rethrown carrying only the original message.
			myLogger.warning("Exception received while decoding"+ex);
			throw new GTPValidationException(ex.getMessage());
		}
	}


	
	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#prepareInstance(cmg.services.mapevent.MapEvent)
	 */
	public void prepareInstance(MapEvent event) throws GTPValidationException
	{
		try {
			// Each part is built from the event in turn; the first failure is logged and rethrown,
			// and the later parts are left unbuilt.
			header = header.getInstance(event);
		} catch (GTPValidationException ex) {
			myLogger.warning("Exception received while creating GTP header from request Map");
			throw ex;
		}
		try {

			request = request.getInstance(event);
		} catch (GTPValidationException ex) {
			myLogger
					.warning("Exception received while creating GTP header from request Map");
			throw ex;
		}

		try {

			payload = handler.getProtocolPayload(event);

		} catch (GTPPayLoadValidationException e) {
			myLogger.warning("Exception received while creating GTP PayLoad request from request Map");
			throw new GTPValidationException(e.getMessage());
		}	

		
		
		// extract the payload data from request and add the header length,  packet transfer length & packet transfer length 2 to payload length
		
				
		int payloadlength = payload.getInputPacket().length;
		
		// Length fields are filled from the payload size outward, big-endian: a 100-byte payload
		// gives bytes 9-10 = 0,100, packet bytes 3-4 = 0,106 and header bytes 2-3 = 0,111, the
		// same relations validateRequest checks.
		byte [] requestdata = request.getInputData();
		requestdata[9] = (byte)(payloadlength/256);
		requestdata[10] = (byte)(payloadlength%256);
		payloadlength +=6; 
		requestdata[3] = (byte)(payloadlength/256);
		requestdata[4] = (byte)(payloadlength%256);
		// The arrays are stored back with setInput, so getInputPacket and later reads see the
		// filled-in lengths.
		request.setInput(requestdata);
		
		payloadlength +=5; 
		
		byte [] headerdata = header.getInputData();
		headerdata[2] = (byte)(payloadlength/256);
		headerdata[3] = (byte)(payloadlength%256);		
		header.setInput(headerdata);
		
		
		
	}
	
	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#getInstance(cmg.services.mapevent.MapEvent)
	 */
	
	public GTPRequest getInstance(MapEvent input)
			throws GTPValidationException {
		// Creates a fresh instance with the same handler and logger, leaving this one unchanged.
		GTPDataTransferRequest request = new GTPDataTransferRequest(handler,myLogger);
		request.prepareInstance(input);
		return request;
	}


	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#getInstance(byte[])
	 */
	
	public GTPRequest getInstance(byte[] input) throws GTPValidationException {
		GTPDataTransferRequest request = new GTPDataTransferRequest(handler,myLogger);
		request.prepareInstance(input);
		return request;
	}


	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#getRequestMap()
	 */

	
	public Map<String, String> getRequestMap() {
		// Flattens the incoming header, the packet and the decoded payload into one map of names
		// to values, with later entries overriding earlier ones.
		Map <String,String> outputMap = new HashMap<String,String>();
		
		try
		{
		for(GTPElement element : header.getIncomingRequest())
		{
			outputMap.put(element.getAttribute().getName(), String.valueOf(element.getIntValue()));					
		}
		for(GTPElement element : request.getIncomingRequest())
		{
			outputMap.put(element.getAttribute().getName(), String.valueOf(element.getIntValue()));					
		}
		outputMap.putAll(handler.decode(payload));
		}
		catch (Exception e) {
			// whatever was collected so far is returned
		}
		return outputMap;
	}
	
	/**
	 * Gets the errored output packet.
	 *
	 * @param input -the byte array received from request
	 * @param causeCode - the cause Code
	 * @return the errored output packet
	 */
	public static byte [] getErroredOutputPacket(byte[] input,int causeCode)
	{
		// Builds a failure reply from the raw request and a cause code alone, parsing nothing;
		// only the first header-length bytes of input are read.
		byte [] commonHeader = new byte[GTPConstants.GTPHeader_Length];
		GTPUtil.moveBytestoArray(input,commonHeader,0,0,GTPConstants.GTPHeader_Length);
		commonHeader[1] = (byte)GTPConstants.GTPHeaderMessageType_DataTransferResponse;
		byte restResponse[] = new byte[GTPConstants.GTPPacketDataTransferResponse_Length];
		restResponse[1]=(byte)causeCode;
		// Length bytes 2-3 are set to the response data packet length, since no payload follows.
		commonHeader[2] = 0;
		commonHeader[3] = GTPConstants.GTPPacketDataTransferResponse_Length;
		restResponse[0] = GTPConstants.GTPPacketTransferResponseCauseIE_Value;
		
		restResponse[2] = (byte)GTPConstants.GTPPacketTransferResponseRequestResponded_Value;
		GTPUtil.moveBytestoArray(GTPConstants.GTPDataResponseNumberLength_Value,restResponse,0,3,GTPConstants.GTPDataResponseNumberLength_Value.length);
		// copy the sequence number of the request
		GTPUtil.moveBytestoArray(commonHeader,restResponse,4,5,2);
		ByteBuffer response = ByteBuffer.allocate(commonHeader.length+restResponse.length);
		response.put(commonHeader);
		response.put(restResponse);
		return response.array();
	}


	
	/* (non-Javadoc)
	 * @see cmg.protocols.gtp.requests.GTPDataRequest#getOutputPacket()
	 */
	public byte[] getOutputPacket()
	{
		// Payload output is appended only when the outgoing cause is successful and the payload
		// produced output; otherwise the packet is just the header plus the data packet.
		int payloadlength = 0;
		byte payLoadOutput[] = null;
		try {
			int cause = request.getOutgoingElementbyName("GTPPacketTransferResponseCauseValue").getIntValue();
			if(cause == GTPConstants.GTPCauseValue_Successful)
			{
				payLoadOutput = payload.getOutputPacket();
				if(payLoadOutput!=null)
					payloadlength = payload.getOutputPacket().length;
			}
			
		} catch (IllegalTypeFormatException e) {
			// If the cause element cannot be read, the stack trace is printed and the payload is
			// left out.
			e.printStackTrace();
		}

		ByteBuffer bf = ByteBuffer.allocate(header.getOutput().length + request.getOutput().length + payloadlength);
		bf.put(header.getOutput());
		bf.put(request.getOutput());
		if(payLoadOutput!=null)
			bf.put(payload.getOutputPacket());
		
		return bf.array();
	
	}


}
