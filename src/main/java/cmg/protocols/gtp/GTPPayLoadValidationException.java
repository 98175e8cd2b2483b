package cmg.protocols.gtp;

/**
 * Thrown by a GTPPayLoadHandler when the payload carried in a GTP' data record fails. The error
 * type, when set, names the GTP' cause that the failure maps to (for example "Service Not Supported").
 */
public class GTPPayLoadValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorType;

	public GTPPayLoadValidationException(String message) {
		this(message, null);
	}

	public GTPPayLoadValidationException(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}

	/**
	 * @return the cause description, or null if none was given
	 */
	public String getErrorType() {
		return errorType;
	}
}
