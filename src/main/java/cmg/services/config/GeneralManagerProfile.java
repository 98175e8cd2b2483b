package cmg.services.config;

/**
 * General settings of the manager.
 */
public class GeneralManagerProfile extends Profile {

	private static final long serialVersionUID = -3243306011418587123L;

	/**
	 * Days the saved events are kept.
	 */
	public Property history = new Property(this, "Event history (days)", "30", true);

	/**
	 * Lowest level of the log events that are kept until acknowledged: warning, error, disaster or none.
	 */
	public Property eventLogLevel = new Property(this, "Event log level", "disaster", true);

	/**
	 * True if the performance tool keeps its statistics in the database.
	 */
	public Property performanceToolUseDatabase = new Property(this, "Performance statistics in database", "false", true);

	@Override
	public void check() throws Exception {
		if (history.getIntValue() < 0) {
			throw new Exception("The event history can not be negative");
		}
	}
}
