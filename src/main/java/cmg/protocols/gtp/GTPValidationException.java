package cmg.protocols.gtp;

/**
 * Thrown when a GTP' packet or one of its fields fails validation. The error attribute, when set,
 * names the GTP' cause that the failure maps to (for example "Mandatory IE Incorrect").
 */
public class GTPValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errorAttribute;

	public GTPValidationException(String message) {
		super(message);
	}

	public GTPValidationException(String message, String errorAttribute) {
		super(message);
		this.errorAttribute = errorAttribute;
	}

	/**
	 * @return the cause description, or null if none was given
	 */
	public String getErrorAttribute() {
		return errorAttribute;
	}

	public void setErrorAttribute(String errorAttribute) {
		this.errorAttribute = errorAttribute;
	}
}
