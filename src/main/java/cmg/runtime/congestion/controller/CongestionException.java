package cmg.runtime.congestion.controller;

/**
 * Thrown when congestion control refuses a request.
 */
public class CongestionException extends Exception {

	private static final long serialVersionUID = -2279361416405932145L;

	/**
	 * @param message
	 *          why the request was refused
	 */
	public CongestionException(String message) {
		super(message);
	}
}
