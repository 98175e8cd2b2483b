package cmg.protocols.gtp.requests;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPUtil;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.protocols.gtp.gtpattributes.GTPElement;
import cmg.protocols.gtp.packets.GTPPacketBase;
import cmg.services.mapevent.MapEvent;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class AbstractGTPSignallingRequest provides abstract implementation for 
 * all GTP Requests in 'Signalling' (Management) Group
 */
public abstract class AbstractGTPSignallingRequest extends AbstractGTPRequest implements GTPSignallingRequest {
	
	/** GTP Header Request */
	protected GTPPacketBase header;
	
	/** Request Specific Packet */
	protected GTPPacketBase packet;
	
	/**
	 * Instantiates a new abstract gtp signalling request.
	 * 
	 * @param String the Signalling Request Name
	 * @param _logger the logger 
	 */
	public AbstractGTPSignallingRequest(String requestName, Logger _logger){
		super(requestName, _logger);
	}	
	
	/**
	 * Encode the response after processing GTP Request
	 * 
	 * @param Map the input data
	 * @return Encoded byte array for the input data
	 * @throws GTPValidationException
	 */
	public byte[] encodeResponse(Map<String, Object> map) throws GTPValidationException{
		
		byte[] headerData = null;
        byte[] packetData = null;
        try{
        	// The header is encoded before the packet. If the header fails, the packet is never
        	// encoded.
        	headerData = header.getOutputData(getResponseHeader(map));
        	if(myLogger.isLoggable(Level.FINER)){
	        	myLogger.finer("Received OutPut Header Parameters");
	        	printList("Received OutPut Header Parameters", header.getOutgoingRequest());
        	}
        	
        }
        catch( GTPValidationException e){
        	// Validation errors pass through unchanged. Only IllegalTypeFormatException, which
        	// printList can throw, is wrapped.
        	throw e;
        }
        catch(IllegalTypeFormatException e){
        	throw new GTPValidationException("Exception while decoding GTP Header in Response"+ e.getMessage());
        }   		
        
        try{
        	packetData = packet.getOutputData(getResponsePacket(map));
        	// This runs after the packet's outgoing elements are built, so validateResponse can
        	// read them.
        	validateResponse(); 
        	if(myLogger.isLoggable(Level.FINER)){
        		printList("Received OutPut Packet Parameters", packet.getOutgoingRequest());
            }
        }
        catch(GTPValidationException e){
        	myLogger.severe("Exception while encoding GTP Signalling Packet in Response " + e.getMessage()); 
        	throw e;
        }
        catch(IllegalTypeFormatException e){
        	myLogger.severe("Exception while encoding GTP Signalling Packet in Response " + e.getMessage());
        	throw new GTPValidationException(e.getMessage());
        }
           
        // The result is the header bytes followed by the packet bytes. For example, 8 + 12 gives a
        // 20-byte array.
        ByteBuffer bf = ByteBuffer.allocate(headerData.length + packetData.length);
        bf.put(headerData);
        bf.put(packetData);
        
        byte[] totalPacket = bf.array();
        
		return totalPacket;
	}
	
	/**
	 * protected method for prepare instance
	 * @param input
	 * @return GTPRequest
	 * @throws GTPValidationException
	 */
	protected GTPRequest prepareInstance(byte[] input) throws GTPValidationException{
		try{
			//for header
	        byte[] headerarray = new byte[getHeaderLength()];
	        int src_start = 0;
	        int dest_start = 0;
	
	        GTPUtil.moveBytestoArray(input, headerarray, src_start, dest_start, headerarray.length);
	        // header and packet must already hold template instances. getInstance replaces each
	        // one with the parsed instance.
	        header = header.getInstance(headerarray);
	       	
	        if(myLogger.isLoggable(Level.FINER)){
		        myLogger.finer("Received Header Input Parameters");
		        printList("Received Header Input Parameters", header.getIncomingRequest());
	        }
	         
	        //for packet
	        src_start +=headerarray.length; 
	        byte[] packetArray = new byte[getRequestPacketLength()];
	        GTPUtil.moveBytestoArray(input, packetArray, src_start, dest_start, packetArray.length);
	        packet = packet.getInstance(packetArray);       
	        
	        if(myLogger.isLoggable(Level.FINER)){
		        myLogger.finer("Received Packet Input Parameters");
		        printList("Received Packet Input Parameters", packet.getIncomingRequest());
	        }
	        // Request-level checks run only after both parts have parsed and passed attribute
	        // validation.
	        validateRequest();		
		}
		catch(GTPValidationException ex){
			throw ex;
		}	
        catch(IllegalTypeFormatException e){
        	throw new GTPValidationException("Error while decoding GTP Signalling Data" + e.getMessage());
        }
		return this;
	}

	/**
	 * Returns the GTP Protocol specific packet bytes
	 * 
	 * @return the packet protocol bytes
	 */
	public byte[] getPacketProtocolBytes(){
		return packet.getInputData();
	}
	
	/**
	 * Returns the Packet GTP Header
	 * 
	 * @return the header GTPPacketByte
	 */
	public GTPPacketBase getHeaderPacket(){
		return header;
	}
	
	/**
	 * Returns the Header Bytes from GTP Packet
	 * 
	 * @return the header bytes
	 */	
	public byte[] getHeaderBytes(){
		return header.getInputData();
	}

	/**
	 * Gets the input packet Bytes.
	 * 
	 * @return the input packet
	 */
	public byte[] getInputPacket() {
		ByteBuffer bf = ByteBuffer.allocate(getHeaderBytes().length + getPacketProtocolBytes().length);
		bf.put(getHeaderBytes());
		bf.put(getPacketProtocolBytes());
		return bf.array();
	}	
	
	/**
	 * Gets the GTP Packet Protocol .
	 * 
	 * @return the GTPPacketBase
	 */
	public GTPPacketBase getProtocolPacket(){
		return packet;
	}
	
	/**
	 * Gets the header length.
	 * 
	 * @return Integer the length of the header in bytes
	 */
	protected abstract int getHeaderLength();
	
	/**
	 * Gets the length of Request Packet.
	 * 
	 * @return Integer the length of the Packet in bytes
	 */
	protected abstract int getRequestPacketLength();
	
	/**
	 * Gets the response packet length.
	 * 
	 * @return the response packet length
	 */
	protected abstract int getResponsePacketLength();	
	
	/**
	 * Get Header Bytes from Output MAP
	 * @param Map the Output Map
	 * @return byte[] Header Array
	 */
	protected abstract byte[] getResponseHeader(Map<String, Object> map);
	
	/**
	 * Get Protocol Packet Bytes from Output MAP
	 * 
	 * @param Map the Output Map
	 * @return byte[] Protocol Packet Array
	 */
	protected abstract byte[] getResponsePacket(Map<String, Object> map);
	
	/**
	 * Prepare instance when Map is input
	 * 
	 * @param MapEvents
	 * @throws GTPValidationException
	 */
	public void prepareInstance(MapEvent m) throws GTPValidationException{
		try{
			// If building the header fails, packet keeps its previous instance.
			header = header.getInstance(m);
		}catch(GTPValidationException ex){
			myLogger.warning("Exception received while creating GTP header from request Map");
			throw ex;
		}
		
		try{
			packet = packet.getInstance(m);			
		}catch(GTPValidationException ex){
			myLogger.warning("Exception received while creating GTP header from request Map");
			throw ex;
		}		
	}

	/**
	 * Decodes the receivedResponse as byte array and prepares output as Map containing attribute name as key
	 * and value as String
	 * @param response
	 * @return Map containing incoming Response attributes mapped to their name as which will be defined in Output list
	 * @throws GTPValidationException
	 */
	public Map<String, String> decodeReceiverResponse(byte[] response) throws GTPValidationException{
		try{
			int srcStart = 0;
	        int destStart = 0;
	        
			// The response uses the same split, but the packet length comes from
			// getResponsePacketLength().
			byte[] headerResponse = new byte[getHeaderLength()];
	        GTPUtil.moveBytestoArray(response, headerResponse, srcStart, destStart, headerResponse.length);
	        
	        // getOutputData parses, validates and re-encodes. The map below reads the outgoing
	        // elements this fills in.
	        header.getOutputData(headerResponse);
	        
	        srcStart += headerResponse.length;
	        byte[] packetResponse = new byte[getResponsePacketLength()];
	        GTPUtil.moveBytestoArray(response, packetResponse, srcStart, destStart, packetResponse.length);
	        
	        packet.getOutputData(packetResponse);
	        
	        Map<String, String> outputMap  = new HashMap<String, String>();
	        
	        Iterator<GTPElement> elementIterator = header.getOutgoingRequest().iterator();
	        while(elementIterator.hasNext())
	        {
	        	GTPElement element = elementIterator.next();
	            outputMap.put(element.getAttribute().getName(), String.valueOf(element.getIntValue()));
	        }
	        
	        // Packet entries are added after header entries, so a packet attribute with the same
	        // name overwrites the header value.
	        elementIterator = packet.getOutgoingRequest().iterator();

	        while(elementIterator.hasNext())
            {
                GTPElement element =  elementIterator.next();
                outputMap.put(element.getAttribute().getName(), String.valueOf(element.getIntValue()));
            }
            return outputMap;
		}
		catch(Exception ex){
			myLogger.warning("Exception received while decoding" + ex);
			throw new GTPValidationException(ex.getMessage());
		}
	}
	
	/**
	 * Returns the Output Packet Bytes
	 * 
	 * @return output data
	 */
	public byte[] getOutputPacket(){
		// header and packet must both have output set first, for example by encodeResponse or
		// decodeReceiverResponse.
		ByteBuffer bf = ByteBuffer.allocate(header.getOutput().length + packet.getOutput().length);
		bf.put(header.getOutput());
		bf.put(packet.getOutput());		
		return bf.array();
	}
	
	

	/**
	 * Any exception stops the loop quietly. The caller gets whatever entries were collected up to
	 * that point, possibly none.
	 */
	public Map<String, String> getRequestMap(){
		Map<String, String> outputMap  = new HashMap<String, String>();
		try{
			Iterator<GTPElement> elementIterator = header.getIncomingRequest().iterator();
			while(elementIterator.hasNext())
			{
				GTPElement element = elementIterator.next();
				outputMap.put(element.getAttribute().getName(), String.valueOf(element.getIntValue()));
			}
			
			elementIterator = packet.getIncomingRequest().iterator();
	
			while(elementIterator.hasNext())
			{
				GTPElement element =  elementIterator.next();
				outputMap.put(element.getAttribute().getName(), String.valueOf(element.getIntValue()));
			}
			return outputMap;
		}
		catch(Exception e){
			
		}
		return outputMap;
	}
	
	public static byte[] getSignallingVersionError(byte[] data){
		byte[] commonHeader = new byte[GTPConstants.GTPHeader_Length];
		commonHeader[0] = GTPConstants.GTPHeader_FirstByte;
		// The first four bytes are fixed. Only bytes 4 and 5 are copied from data, into the same
		// positions.
		commonHeader[1] = GTPConstants.GTPHeaderMessageType_VersionNotSupported;
		commonHeader[2] = 0;
		commonHeader[3] = 0;
		GTPUtil.moveBytestoArray(data, commonHeader, 4, 4, 2);
		return commonHeader;
	}
}
