package cmg.services.compiler.java;

/**
 * Thrown when compiled Java code of a configuration fails its validation.
 */
public class InvalidInstanceException extends CompilerException {

	private static final long serialVersionUID = -6017326838542311412L;

	/**
	 * @param message
	 *          the validation problem
	 */
	public InvalidInstanceException(String message) {
		super(message);
	}
}
