package cmg.mgmt.alarm;

import cmg.services.config.Profile;
import cmg.services.config.Property;

/**
 * Alarm settings of the manager.
 */
public class AlarmProfile extends Profile {

	private static final long serialVersionUID = 4021365379846325418L;

	/** Value of loggingDestination for an alarm log kept in a file. */
	public static final String TO_FILE = "Alarmlog to file";
	/** Value of loggingDestination for an alarm log kept in the database. */
	public static final String TO_DATABASE = "Alarmlog to database";

	/**
	 * Largest size of the alarm log, in kilobytes (1024 bytes).
	 */
	public Property alarmLogSize = new Property(this, "Alarm log size (KB)", "1000", true);

	/**
	 * Where the alarm history is kept: TO_FILE or TO_DATABASE.
	 */
	public Property loggingDestination = new Property(this, "Alarm log destination", TO_FILE, true);

	/**
	 * The alarm implementation the alarm handlers are told of.
	 */
	public Property alarmImplementation = new Property(this, "Alarm implementation", "default", true);

	/**
	 * Number of notifications that may wait to be sent in each component.
	 */
	public Property notificationQueueSize = new Property(this, "Notification queue size", "1000", true);

	@Override
	public void check() throws Exception {
		if (alarmLogSize.getIntValue() <= 0) {
			throw new Exception("The alarm log size must be positive");
		}
		String destination = loggingDestination.getValueAsString();
		if (!TO_FILE.equals(destination) && !TO_DATABASE.equals(destination)) {
			throw new Exception("The alarm log destination must be '" + TO_FILE + "' or '"
					+ TO_DATABASE + "'");
		}
		if (notificationQueueSize.getIntValue() <= 0) {
			throw new Exception("The notification queue size must be positive");
		}
	}
}
