package cmg.services;

/**
 * This exception indicates that there are no services currently available
 * to handle the requested function. The service might be unreachable due to 
 * network problems or because of other operative errors. It might also be
 * that there just have not been any services with the requested functionality
 * and endpoint-specification registered.
 * 
 * 
 * 
 */
public class ServiceNotAvailableException extends CMGException {

	/**
	 * Use this to wrap a String-message 
	 * @param messages
	 */
	public ServiceNotAvailableException(String messages) {
		super(messages);
	}

	/**
	 * Use this to wrap an exception number
	 * @param exceptionNumber to be wrapped
	 */
	public ServiceNotAvailableException(int exceptionNumber) {
		super(exceptionNumber);
	}
	
	public ServiceNotAvailableException() {
		super();
	}

	/**
	 * System-generated serial ID
	 */
	private static final long serialVersionUID = 6919008686818033713L;

}
