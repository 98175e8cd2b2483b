package cmg.protocols.gtp.packets;

import cmg.protocols.gtp.GTPUtil;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.gtpattributes.GTPAttribute;
import cmg.protocols.gtp.gtpattributes.GTPElement;
import cmg.services.mapevent.MapEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Class GTPPacketBase represents basic GTP packet
 * contains underlying incoming and outgoing data list
 */

public abstract class GTPPacketBase{
	
	/** GTP Request model */
	private List<GTPAttribute> requestModel = getRequestAttributeModel();
	/** GTP Response model */
	private List<GTPAttribute> responseModel = getResponseAttributeModel();
	
	/** physical List containing list of request attributes in incoming request */
	protected List<GTPElement> incomingRequest = new ArrayList<GTPElement>();
	
	/** physical List containing list of request attributes in outgoing response */
	protected List<GTPElement> outgoingRequest = new ArrayList<GTPElement>();
	
	//mappings
	/** Map containing names of GTP Request attributes mapped to its position starting from 0. */
	protected Map<String, Integer> incomingNameMapping = new HashMap<String, Integer>();
	
	/** Map containing names of GTP Response attributes mapped to its position starting from 0. */
	protected Map<String, Integer> outgoingNameMapping = new HashMap<String, Integer>();
	
	/**
	 * input holds the parsed or rebuilt request bytes. output holds the raw response bytes after
	 * prepareOutput, and the re-encoded bytes after generateOutput.
	 */
	protected byte[] input,output;
	
	/**
	 * Validates the incoming elements.
	 * 
	 * @throws GTPValidationException the gTP validation exception 
	 */
	protected void validateIncoming() throws GTPValidationException
	{
		Iterator<GTPElement> attriter = incomingRequest.iterator();
		while(attriter.hasNext())
		{
			GTPElement element=attriter.next();
			// Each element is checked by its own attribute, and the first failure stops the loop.
			element.getAttribute().validate(element);
		}
	}
	
	/**
     * Validates the outgoing elements.
     * @throws GTPValidationException
     */
    public void validateOutgoing() throws GTPValidationException
    {
        Iterator<GTPElement> attriter = outgoingRequest.iterator();
        while(attriter.hasNext())
        {
        	GTPElement element=attriter.next();
        	try{
        		element.getAttribute().validate(element);
        	}
            catch(GTPValidationException e)
            {
            	// A new exception is thrown with the same message. The error attribute is set only
            	// when the failing element is mandatory.
            	GTPValidationException ex=new GTPValidationException(e.getMessage());
            	if(element.isMandatory()){
            		ex.setErrorAttribute("Mandatory IE Incorrect");
            	}
                throw ex;
            }

        }
    }
	/**
	 * Instantiates a new GTP packet base.
	 */
	public GTPPacketBase() {
		super();		
	}
	
	/**
	 * Instantiates a new GTP packet base with the Bytes to be parsed.
	 * 
	 * @param input the input of Packet bytes
	 * @throws GTPValidationException the gTP validation exception 
	 */
	protected GTPPacketBase(byte[] input) throws GTPValidationException 
	{
		this();
		this.input = input;
	}
	
	/**
	 * Gets the GTP Request Model.
	 * 
	 * @return the request model
	 */
	public List<GTPAttribute> getRequestModel() 
	{
		return requestModel;
	}
	
	/**
	 * Gets the GTP Response Model.
	 * 
	 * @return the response model
	 */
	public List<GTPAttribute> getResponseModel() 
	{
		return responseModel;
	}
	
	/**
	 * Returns the list of incoming request attributes
	 *  
	 * @return incomingRequest
	 */
	public List<GTPElement> getIncomingRequest() 
	{
		return incomingRequest;
	}
	
	/**
	 * set the list of incoming request attributes
	 * 	 
	 * @param incomingRequest
	 */
	public void setIncomingRequest(List<GTPElement> incomingRequest) 
	{
		this.incomingRequest = incomingRequest;
	}
	
	/**
	 * Returns the list of Outgoing response attributes
	 *  
	 * @return outgoingRequest
	 */
	public List<GTPElement> getOutgoingRequest()
	{
		return outgoingRequest;
	}
	
	/**
	 * set the list of Outgoing response attributes
	 * 	 
	 * @param outgoingRequest
	 */
	public void setOutgoingRequest(List<GTPElement> outgoingRequest)
	{
		this.outgoingRequest = outgoingRequest;
	}
	
	private void generateOutput(){
		int byteCapacity = 0;
						
		//calculating the memory required
		for(GTPElement element : outgoingRequest){
			byteCapacity += element.getSize();
		}
		// The buffer is sized to the sum of getSize(). If an element's getBytes() is longer than
		// its size, put throws BufferOverflowException.
		ByteBuffer bf = ByteBuffer.allocate(byteCapacity);

		for(GTPElement element : outgoingRequest){
			bf.put(element.getBytes());
		}
		output = bf.array();
	}
	
	/**
	 * Returns the Input Data
	 * 
	 * @return input Data
	 */
	public byte [] getInputData()
	{		
		return input;
	}
	
	/**
     * set the output data as by passing the parser
     * 
     * @return ouput Data
     */
    public byte [] getOutputData(byte[] tempOutput) throws GTPValidationException
    {       
    	// The steps run in order: parse, validate, re-encode. If validation fails, output keeps
    	// the raw tempOutput set by prepareOutput. On success it is replaced by the rebuilt bytes.
    	prepareOutput(tempOutput);
    	validateOutgoing();
        generateOutput();
        return output;
    }
    
    /**
     * set the output data
     */
    public void prepareOutput(byte[] tempOutput) throws GTPValidationException
    {       
    	// Elements are appended to the current outgoing list. Name positions count from 0, so this
    	// expects the list to start empty.
    	generateOutGoingRequestList(tempOutput, getOutgoingRequest());
        output = tempOutput;
    }
    
	/**
	 * Generate the List of Requested Input Elements from Raw GTP HE
	 * 
	 * @param input the input data of bytes 
	 * @param List of Request Elements to be filled as per Definition
	 * 
	 */
	public void generateIncomingRequestList(byte[] input, List<GTPElement> reqlist){
		int index = 0;
		int pos_ctr =0;
		int pos = 0;
		Iterator<GTPAttribute> attListIter = requestModel.iterator();
		while(attListIter.hasNext()){
			GTPAttribute attr = attListIter.next();
			// The layout is fixed-width: each attribute takes exactly getMaxLength() bytes, in
			// model order. For example, lengths 1, 2, 2 start at offsets 0, 1, 3.
			byte[] packetAttribute = new byte[attr.getMaxLength()];
			GTPUtil.moveBytestoArray(input, packetAttribute, pos_ctr, index, packetAttribute.length);
			pos_ctr += packetAttribute.length;
			GTPElement gtpElement = new GTPElement(attr, packetAttribute, true);
			reqlist.add(gtpElement);
			// The position is the element's index among those added by this call. It matches the
			// list index only if reqlist started empty.
			incomingNameMapping.put(attr.getName(), new Integer(pos));
			pos++;
		}
	}
	
	/**
     * Generate the List of Outgoing Elements from Raw GTP HE
     * 
     * @param input the input data of bytes 
     * 
     */
    public void generateOutGoingRequestList(byte[] input, List<GTPElement> reqlist){
        int index = 0;
        int pos_ctr =0;
        int pos=0;
        Iterator<GTPAttribute> attListIter = responseModel.iterator();
        while(attListIter.hasNext()){
            GTPAttribute attr = attListIter.next();
            byte[] packetAttribute = new byte[attr.getMaxLength()];
            GTPUtil.moveBytestoArray(input, packetAttribute, pos_ctr, index, packetAttribute.length);
            pos_ctr += packetAttribute.length;
            reqlist.add(new GTPElement(attr, packetAttribute, true));
            outgoingNameMapping.put(attr.getName(), new Integer(pos));
            pos++;
        }
    }
    
    /**
     * Returns the GTPELement corresponding to the name of the attribute from Request
     * 
     * @param elementName
     * @return GTPElement
     */
    public GTPElement getIncomingElementbyName(String elementName){
    	Integer pos  = incomingNameMapping.get(elementName);
    	
    	// An unknown name gives null.
    	if(pos != null){    		
    		return getIncomingRequest().get(pos);
    	}
    	
    	return null;
    }
    
    /**
     * Returns the GTPElement corresponding to the name of the attribute from Output Response
     * 
     * @param elementName
     * @return GTPElement
     */
    public GTPElement getOutgoingElementbyName(String elementName){
        Integer pos  = outgoingNameMapping.get(elementName);
        
        if(pos != null){            
            return getOutgoingRequest().get(pos);
        }
        
        return null;
    }	
	
	/**
	 * Returns the instance with Input data parsed
	 * 
	 * @param input the input data of bytes 
	 * @return GTPPacketBase
	 * @throws gtpValidationException
	 */
	public abstract  GTPPacketBase getInstance(byte[]input) throws GTPValidationException;
	
	/**
	 * This is called from a field initializer while the base class is being constructed, before
	 * subclass fields are assigned. Implementations must not rely on their own instance state.
	 */
	public abstract List<GTPAttribute> getRequestAttributeModel();
	
	public abstract List<GTPAttribute> getResponseAttributeModel();
	
	public GTPPacketBase getInstance(MapEvent m) throws GTPValidationException{
		int pos = 0;
		int totallength = 0;
		Iterator<GTPAttribute> attListIter =  requestModel.iterator();
		while(attListIter.hasNext()){
			GTPAttribute attr = attListIter.next();
			GTPElement current = null;
			try{
				// An attribute whose element cannot be built from the map is left out. Positions
				// and the rebuilt input then cover only the elements that were built.
				current = attr.constructElement(m);
			}
			catch(GTPValidationException ex){
				continue;
			}
			totallength += current.getSize();
			incomingRequest.add(current);
			incomingNameMapping.put(attr.getName(), new Integer(pos));
			pos++;
		}
		// input becomes the present elements laid end to end. Its length is the sum of their
		// sizes, not the full model length.
		ByteBuffer bf = ByteBuffer.allocate(totallength);

		Iterator <GTPElement>iter = incomingRequest.iterator();
		while(iter.hasNext()){
			GTPElement element = iter.next();
			bf.put(element.getBytes());
		}
		input = bf.array();
		return this;
	}
	
	public byte[] getOutput() {
		return output;
	}

	/**
	 * @param input
	 * @throws GTPValidationException
	 */
	protected void prepareInstance(byte[] input) throws GTPValidationException {
		this.input = input;
		// input is stored before parsing, so it stays set even if validation then throws.
		generateIncomingRequestList(input,getIncomingRequest());
		validateIncoming();
	}
	
	public void setInput(byte[] inputdata){
		this.input = inputdata;
	}
	
   public void setOutput(byte[] outputdata) {
        this.output = outputdata;
    }

}
