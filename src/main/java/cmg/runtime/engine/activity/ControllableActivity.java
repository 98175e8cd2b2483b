package cmg.runtime.engine.activity;

/**
 * An activity that is activated after all activities of its configuration are initialised, and
 * deactivated before they are cleaned up.
 */
public interface ControllableActivity {

	/**
	 * Starts taking work, e.g. opens the activity's listeners.
	 */
	void activate() throws Exception;

	/**
	 * Stops taking work.
	 */
	void deactivate() throws Exception;
}
