package ericsson.services.mms.gtp.quota;

/**
 * Thrown when a QMP message or one of its elements fails validation. The error attribute, when set,
 * names the GTP' cause that the failure maps to (for example "Invalid Message Format").
 */
public class QMPValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorAttribute;

	public QMPValidationException(String message) {
		this(message, null);
	}

	public QMPValidationException(String message, String errorAttribute) {
		super(message);
		this.errorAttribute = errorAttribute;
	}

	/**
	 * @return the cause description, or null if none was given
	 */
	public String getErrorAttribute() {
		return errorAttribute;
	}
}
