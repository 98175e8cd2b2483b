package cmg.runtime.congestion.trigger.communicationBased;

/**
 * Tells which activities have their communication monitored by congestion triggers.
 */
public class ComTriggerMonitoredActivities {

	private ComTriggerMonitoredActivities() {
	}

	/**
	 * No activity of the project is monitored yet.
	 * 
	 * @param activity
	 *          the activity class of a model type
	 * @return new monitor information for the activity, or null if it is not monitored
	 */
	public static ComTriggerMonitorInformation getTriggerInfo(Class<?> activity) {
		return null;
	}
}
