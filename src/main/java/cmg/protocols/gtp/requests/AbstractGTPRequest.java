package cmg.protocols.gtp.requests;

import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.protocols.gtp.gtpattributes.GTPElement;
import cmg.services.mapevent.MapEvent;
import cmg.services.mapevent.MapEventFactory;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * The Class AbstractGTPRequest represents root of all request handlers.
 */
public abstract class AbstractGTPRequest implements GTPRequest{
	
	/** The name of the request. */
	protected final String requestName;
	
	/**logging mechanism*/
	protected Logger myLogger;
	
	/**
	 * Instantiates a new abstract gtp request.
	 * 
	 * @param requestName the request name 
	 * @param _logger the logger 
	 */
	public AbstractGTPRequest(String requestName, Logger _logger){
		this.requestName = requestName;
		myLogger =_logger;
	}
	
	public String getName() {
		return requestName;
	}
	
	/**
	 * Creates the Instance of the Specific GTP Requests
	 * @param input the input bytes
	 * @return the instance of specific GTP Request
	 * @throws GTPValidationException  did not pass the GTP Validation
	 */
	public abstract GTPRequest getInstance(byte[]input)throws GTPValidationException;
	
	/**
	 * Validate Incoming Response and throws exception if parameters are not valid
	 * @throws GTPValidationException
	 */
	protected abstract void validateResponse() throws GTPValidationException, IllegalTypeFormatException;

	/**
	 * Validate Incoming Request and throws exception if parameters are not valid
	 * @throws GTPValidationException
	 */
	protected abstract void validateRequest() throws GTPValidationException, IllegalTypeFormatException;
	
	/**
	 * Prints the attibute name and values
	 * @param A message string
	 * @param List GTP Elements
	 */
	protected void printList(String message, List<GTPElement> list) throws IllegalTypeFormatException{
		// Values are logged as integers. An element that cannot be read as an integer throws
		// IllegalTypeFormatException before anything is logged.
		Iterator<GTPElement> it = list.iterator();
		MapEvent map = MapEventFactory.createMapEvent(); 
		while(it.hasNext()){
    		GTPElement temp = it.next();
    		map.put(temp.getAttribute().getName(),temp.getIntValue());    		
    	}
		// The map is built even when FINER logging is off. Callers here check isLoggable first.
		myLogger.finer(message + map.toString());	
	}
}
