package cmg.runtime.engine.activity;

/**
 * Exception signalling that an activity could not be set up.
 * 
 * 
 */
public class ActivitySetupException extends Exception {

  /**
   * A fixed value keeps serialized forms compatible across builds.
   */
  private static final long serialVersionUID = -5834942186473013076L;

  /**
   * Creates a new exception object with a message.
   * 
   * @param msg
   *          The message for this exception.
   */
  public ActivitySetupException(String msg) {
    super(msg);
  }

  /**
   * Creates a new exception object with a message and a cause.
   * 
   * @param msg
   *          The message for this exception.
   * @param cause
   *          The cause for this exception.
   */
  public ActivitySetupException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /**
   * Creates a new exception object with a cause.
   * 
   * @param cause
   *          The cause for this exception.
   */
  public ActivitySetupException(Throwable cause) {
    // The message is taken from the cause's string form.
    super(cause);
  }
}
