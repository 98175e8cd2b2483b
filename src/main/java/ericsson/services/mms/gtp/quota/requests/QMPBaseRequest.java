/*
 * Base class for QMP message handlers that pair a header packet with a body packet and convert
 * between raw bytes and MapEvent parameter maps. Subclass constructors supply both packets.
 * prepareInstance(byte[]) splits received bytes using the body length the header carries, then
 * runs validateRequest. encode builds outgoing bytes, patches the body length into the header,
 * runs validateResponse and joins the parts. decode and decodeReceiverResponse turn parsed packets
 * back into maps, with decodeList doing the element-to-string conversion they and the logging
 * share.
 */
package ericsson.services.mms.gtp.quota.requests;

import cmg.protocols.gtp.GTPPayLoadValidationException;
import cmg.protocols.gtp.GTPUtil;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.protocols.gtp.requests.GTPPayLoad;
import cmg.services.mapevent.MapEvent;
import cmg.services.mapevent.MapEventFactory;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;
import ericsson.services.mms.gtp.quota.packets.QMPPacketBase;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPElement;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPGroupedBaseAttribute;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class  QMPBaseRequest implements GTPPayLoad {
	
	private String			requestName;
	protected Logger myLogger;
	/**
	 * The base class never assigns these. Every subclass constructor must set both before any
	 * parse or encode method runs, because all the state those methods read lives inside the two
	 * packets.
	 */
	protected QMPPacketBase header;
	protected QMPPacketBase request;
	
	public QMPBaseRequest(String name,Logger logger){
		this.requestName = name;
		myLogger = logger;
	}
	
	/**
	 * Merges the header's parameters and then the body's into one new map, so a prepareInstance
	 * call must have filled both packets first. Any failure becomes a
	 * GTPPayLoadValidationException, and a QMPValidationException keeps its error attribute when
	 * it has one.
	 */
	public MapEvent decode()throws GTPPayLoadValidationException{
		MapEvent event = MapEventFactory.createMapEvent();
		try{
		event.addParameters(header.getIncomingEvent());
		if(myLogger.isLoggable(Level.FINER)){
			myLogger.finer("Received QMP Header Input Parameters");
			myLogger.finer(header.getIncomingEvent().toString());
		}
		event.addParameters(request.getIncomingEvent());
		if(myLogger.isLoggable(Level.FINER)){
			myLogger.finer("Received QMP Request Parameters");
			myLogger.finer(request.getIncomingEvent().toString());
		}
		return event;
		}catch(Exception ex){
			myLogger.severe("Encountered a severe error in QMP Packet decoding :"+ex.getMessage());
			if(ex instanceof QMPValidationException){
				QMPValidationException qmpEx = (QMPValidationException)ex;
				if(qmpEx.getErrorAttribute() != null){
					throw new GTPPayLoadValidationException(qmpEx.getMessage(),qmpEx.getErrorAttribute());
				}
				throw new GTPPayLoadValidationException(qmpEx.getMessage());
			}
			throw new GTPPayLoadValidationException(ex.getMessage());
		}
		
	}
	
	/**
	 * Header and body bytes are generated from the same map. validateResponse runs only after both
	 * exist, so subclass checks can read either packet's outgoing elements. A failed check ends
	 * the call before any bytes are returned.
	 */
	public byte[] encode(MapEvent event)throws  GTPPayLoadValidationException{
		try {
			byte[] headerbytes = header.generateOutgoingBytes(event);
			if(myLogger.isLoggable(Level.FINER)){
				myLogger.finer("QMP Header response Parameters");
				printList("QMP Header response Parameters", header.getOutgoingRequest());
			}
			byte[] packetBytes = request.generateOutgoingBytes(event);
			if(myLogger.isLoggable(Level.FINER)){
				myLogger.finer("QMP Header response Parameters");
				printList("QMP Header response Parameters", request.getOutgoingRequest());
			}
			// The body length is stored high byte first at offsets 1 and 2: a 300-byte body gives
			// 1 (300/256) and 44 (300%256).
			headerbytes[1] = (byte)(packetBytes.length/256);
			headerbytes[2] = (byte)(packetBytes.length%256);
			validateResponse();
			ByteBuffer bf = ByteBuffer.allocate(headerbytes.length+packetBytes.length);
			bf.put(headerbytes);
			bf.put(packetBytes);
			return bf.array();
		} catch (QMPValidationException e) {
			throw new GTPPayLoadValidationException(e.getMessage());
		}
	}
	
	/**
	 * The fixed-size header comes first, and its length element says how many of the following
	 * bytes form the body. Bytes after header plus body are ignored. validateRequest runs last, so
	 * subclass checks see both filled packets.
	 */
	public void prepareInstance(byte[] input) throws QMPValidationException {
		byte[] headerarray = new byte[getHeaderLength()];
		int src_start = 0;
		int dest_start = 0;
		// A short packet is rejected here with a QMPValidationException before the copy is
		// attempted.
		if (input.length < headerarray.length) {
			throw new QMPValidationException("Received QMP packet is shorter than the QMP header");
		}
		GTPUtil.moveBytestoArray(input, headerarray, src_start, dest_start, headerarray.length);
		header.prepareInstance(headerarray);
		if(myLogger.isLoggable(Level.FINER)){
			myLogger.finer("QMP Header Input Parameters");
			printList("QMP Header Input Parameters", header.getIncomingRequest());
		}
		int packetLength = 0;
		try{
			// header element 61183 carries the length of the protocol packet
			packetLength = header.getIncomingElementbyCode(QMPConstants.QMPHeaderMessage_LengthCode).getIntValue();
		}catch(IllegalTypeFormatException e){
			throw new QMPValidationException(e.getMessage());
		}
		src_start += headerarray.length;
		// The declared length must fit in the bytes left after the header. If the header were 12
		// bytes and the input 40, lengths 0 to 28 pass and 29 is rejected.
		if (packetLength < 0 || packetLength > input.length - src_start) {
			throw new QMPValidationException("QMP packet length " + packetLength + " does not match the received data");
		}
		byte[] packetArray = new byte[packetLength];
		GTPUtil.moveBytestoArray(input, packetArray, src_start, dest_start, packetArray.length);
		request.prepareInstance(packetArray);
		if(myLogger.isLoggable(Level.FINER)){
			myLogger.finer("QMP Request Input Parameters");
			printList("QMP Request Input Parameters", request.getIncomingRequest());
		}
		validateRequest();
	}
	
	public byte[] getInputHeaderBytes() {
		return header.getInput();
	}
	
	public byte[] getInputProtocolBytes() {
		return request.getInput();
	}

	public byte[] getInputPacket() {
		// Joins header then body in a buffer sized to exactly both; getOutputPacket does the same
		// with the output bytes.
		ByteBuffer bf =  ByteBuffer.allocate(getInputHeaderBytes().length + getInputProtocolBytes().length);
		bf.put(getInputHeaderBytes());
		bf.put(getInputProtocolBytes());
		byte[] totalPacket = bf.array();
		return totalPacket;
	}

	public String getName() {
		return requestName;
	}

	public byte[] getOutputHeaderBytes() {
		return header.getOutput();
	}

	public byte[] getOutputPacket() {
		ByteBuffer bf =  ByteBuffer.allocate(getOutputHeaderBytes().length + getOutputProtocolBytes().length);
		bf.put(getOutputHeaderBytes());
		bf.put(getOutputProtocolBytes());
		byte[] totalPacket = bf.array();
		return totalPacket;
	}

	public byte[] getOutputProtocolBytes() {
		return request.getOutput();
	}

	protected abstract void validateResponse()throws QMPValidationException;

	protected abstract void validateRequest()throws QMPValidationException;

	/**
	 * Number of header bytes prepareInstance(byte[]) cuts from the front; getResponseHeaderLength
	 * plays the same role for decodeReceiverResponse.
	 */
	protected abstract int getHeaderLength();

protected abstract int getResponseHeaderLength();

	/**
	 * Callers wrap this in an isLoggable(FINER) check, so the list is decoded only when FINER
	 * logging is on.
	 */
	protected void printList(String message,List<QMPElement> list){
		MapEvent map = decodeList(list);
		myLogger.finer(message+map.toString());
	}

	/**
	 * Builds the header and then the body from one map. The body's input length is then written
	 * high byte first into header offsets 2 and 3, and the patched array is stored back with
	 * setInput. A 300-byte body gives 1 and 44.
	 */
	public void prepareInstance(MapEvent event) throws QMPValidationException {
		try {
			header.prepareInstance(event);	
		} catch (QMPValidationException ex) {
			myLogger.warning("Exception received while creating GTP header from request Map");
			throw new QMPValidationException(ex.getMessage());
		}
		try {
			request.prepareInstance(event);	
		} catch (QMPValidationException ex) {
			myLogger.warning("Exception received while creating GTP header from request Map");
			throw new QMPValidationException(ex.getMessage());
		}
		byte[] headerBytes = header.getInput();
		int requestLength = request.getInput().length;
		headerBytes[2] = (byte) (requestLength/256); 
		headerBytes[3] = (byte) (requestLength%256);
		header.setInput(headerBytes);
	}
	
	public abstract QMPBaseRequest getInstance(MapEvent event) throws QMPValidationException;
	
	public abstract QMPBaseRequest getInstance(byte[] input) throws QMPValidationException;

	/**
	 * Converts each element by its attribute type: numeric types through String.valueOf, Bytes
	 * through GTPUtil.constructStringFromUnknownType, and anything else through getStringValue.
	 * Grouped attributes are expanded into several parameters by their own parseElement.
	 */
	public MapEvent decodeList(List<QMPElement> list) {
		MapEvent map = MapEventFactory.createMapEvent();		
		for(QMPElement currentElement : list){
			// An element whose value cannot be read as its type throws IllegalTypeFormatException
			// and adds no entry, and the loop continues with the next element.
			try{				
				if(currentElement.getAttribute().isGrouped() == false){
					if ( currentElement.getAttribute().getType() == QMPConstants.Type.Int){
						map.addParameter(currentElement.getAttribute().getName(),String.valueOf(currentElement.getIntValue()));
					}
					else if ( currentElement.getAttribute().getType() == QMPConstants.Type.Bytes){
						String result = GTPUtil.constructStringFromUnknownType(currentElement);
						map.addParameter(currentElement.getAttribute().getName() ,result);
					}	
					else if ( currentElement.getAttribute().getType() == QMPConstants.Type.Long){					
						map.addParameter(currentElement.getAttribute().getName(),String.valueOf( currentElement.getLongValue()));
					}
					else if ( currentElement.getAttribute().getType() == QMPConstants.Type.SignedInt){
					 map.addParameter(currentElement.getAttribute().getName(),String.valueOf(currentElement.getSignedIntValue()));	
					}
					else if ( currentElement.getAttribute().getType() == QMPConstants.Type.SignedLong){
					 map.addParameter(currentElement.getAttribute().getName(),String.valueOf(currentElement.getSignedLongValue()));
					}
					else{
						map.addParameter(currentElement.getAttribute().getName(),currentElement.getStringValue());
					}
				} else {
					QMPGroupedBaseAttribute groupedAttr = (QMPGroupedBaseAttribute)currentElement.getAttribute();
					try {
						map.addParameters(groupedAttr.parseElement(currentElement));
					} catch (QMPValidationException e) {
						e.printStackTrace();
					}
				}				
			}catch(IllegalTypeFormatException illegal){
			}
		}
		return map;
	}

	/**
	 * Uses the same header-then-body split as prepareInstance(byte[]), but with
	 * getResponseHeaderLength, the packets' outgoing-side parsing and no validation hook. The map
	 * holds the header's parameters followed by the body's.
	 */
	public MapEvent decodeReceiverResponse(byte[] response)throws QMPValidationException {
		byte[] headerarray = new byte[getResponseHeaderLength()];
		MapEvent event = MapEventFactory.createMapEvent();
		int src_start = 0;
		int dest_start = 0;
		if (response.length < headerarray.length) {
			throw new QMPValidationException("Received QMP response is shorter than the QMP header");
		}
		GTPUtil.moveBytestoArray(response, headerarray, src_start, dest_start, headerarray.length);
		header.generateOutputfromBytes(headerarray);
		event.putAll(decodeList(header.getOutgoingRequest()));
		if(myLogger.isLoggable(Level.FINER)){
			myLogger.finer("QMP Header Output Parameters");
			printList("QMP Header Input Parameters", header.getOutgoingRequest());
		}
		int packetLength = 0;
		try{
			// header element 61183 carries the length of the protocol packet
			packetLength = header.getOutgoingElementbyCode(QMPConstants.QMPHeaderMessage_LengthCode).getIntValue();
		}catch(IllegalTypeFormatException e){
			throw new QMPValidationException(e.getMessage());
		}
		src_start += headerarray.length;
		if (packetLength < 0 || packetLength > response.length - src_start) {
			throw new QMPValidationException("QMP packet length " + packetLength + " does not match the received data");
		}
		byte[] packetArray = new byte[packetLength];
		GTPUtil.moveBytestoArray(response, packetArray, src_start, dest_start, packetArray.length);
		request.generateOutputfromBytes(packetArray);
		event.putAll(decodeList(request.getOutgoingRequest()));
		if(myLogger.isLoggable(Level.FINER)){
			myLogger.finer("QMP Request Input Parameters");
			printList("QMP Request Input Parameters", request.getIncomingRequest());
		}
		return event;
	}

}
