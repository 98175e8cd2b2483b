package cmg.services;

/**
 * Base of the checked exceptions of the platform services. Besides a message it can carry a
 * numeric code (for example 1 when the software version differs from the manager's).
 */
public class CMGException extends Exception {

	private static final long serialVersionUID = -2954727432655297521L;

	private int code;

	public CMGException() {
		super();
	}

	public CMGException(String message) {
		super(message);
	}

	/**
	 * Wraps a code without a message.
	 * @param code the exception number
	 */
	public CMGException(int code) {
		super();
		this.code = code;
	}

	/**
	 * @return the exception number, 0 when none was given
	 */
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
