package cmg.services.config;

/**
 * Thrown when a value can not be given to a property of a profile.
 */
public class SetPropertyValueException extends Exception {

	private static final long serialVersionUID = -4436980165716937447L;

	public SetPropertyValueException(String message) {
		super(message);
	}
}
