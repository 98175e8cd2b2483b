package cmg.runtime.congestion.trigger.communicationBased;

import cmg.runtime.engine.activity.AbstractAsynchronousActivity;
import cmg.runtime.engine.activity.AbstractSynchronousActivity;

/**
 * Tells which activities have their communication monitored by congestion triggers: the
 * synchronous and asynchronous activities, whose work waits on a network element outside the
 * server (their "External Time" meter).
 */
public class ComTriggerMonitoredActivities {

	private ComTriggerMonitoredActivities() {
	}

	/**
	 * @param activity
	 *          the activity class of a model type
	 * @return new monitor information for the activity, or null if it is not monitored
	 */
	public static ComTriggerMonitorInformation getTriggerInfo(Class<?> activity) {
		if (AbstractSynchronousActivity.class.isAssignableFrom(activity)
				|| AbstractAsynchronousActivity.class.isAssignableFrom(activity)) {
			return new ComTriggerMonitorInformation();
		}
		return null;
	}
}
