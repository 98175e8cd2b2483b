package cmg.services;

/**
 * This Exception should be fired if there is an problem about permission to do
 * something.
 * 
 */
public class PermissionException extends CMGException {

	private static final long serialVersionUID = 1686520868889075448L;

	public PermissionException(String message) {
		super(message);
	}

	/**
	 * Only e.toString() is passed on; the original exception is not kept as the cause.
	 */
	public PermissionException(Exception e) {
		super(e.toString());
	}
}
