package cmg.services.config;

/**
 * Thrown when a configuration, or the settings of a component, can not be used.
 */
public class IllegalConfigurationException extends Exception {

	private static final long serialVersionUID = -1650383339475779032L;

	public IllegalConfigurationException(String message) {
		super(message);
	}

	/**
	 * @param message the failure
	 * @param activityName the name ("configuration/system") of the activity that caused it; the
	 *        message names its system too, and the name is not kept
	 */
	public IllegalConfigurationException(String message, String activityName) {
		super(message);
	}

	/**
	 * Keeps the exception as the cause and its text as the message.
	 */
	public IllegalConfigurationException(Exception cause) {
		super(cause.toString(), cause);
	}
}
