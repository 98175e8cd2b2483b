package cmg.services.config;

/**
 * Thrown when the connections between the systems of a configuration are wrong, for example an
 * out connection to a system the configuration does not hold.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 6168093526395452541L;

	public ConnectionException(String message) {
		super(message);
	}
}
