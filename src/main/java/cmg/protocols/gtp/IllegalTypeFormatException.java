package cmg.protocols.gtp;

/**
 * Thrown when a field value can't be read or written in the type its attribute declares.
 */
public class IllegalTypeFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalTypeFormatException(String message) {
		super(message);
	}
}
