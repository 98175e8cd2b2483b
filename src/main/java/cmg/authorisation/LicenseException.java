package cmg.authorisation;

/**
 * Thrown when a licence file can not be accepted or a licensed service may not be used.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 3712207413839906207L;

	public LicenseException(String message) {
		super(message);
	}
}
