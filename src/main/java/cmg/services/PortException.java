package cmg.services;

/**
 * This Exception should be fired if there is a problem about
 * ports.
 * 
 */
public class PortException extends CMGException {
  
	public PortException(String aMessage) {
		super(aMessage);
	}

	/**
	 * Keeps only the text of anException, not the exception itself.
	 */
	public PortException(Exception anException) {
		super(anException.toString());
	}
}
