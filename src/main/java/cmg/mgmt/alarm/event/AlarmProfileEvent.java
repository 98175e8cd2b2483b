package cmg.mgmt.alarm.event;

import cmg.services.Event;

/**
 * Carries the alarm settings from the alarm manager to the alarm handlers, on a handler's start
 * and on each update of the alarm profile. Internal, so not saved.
 */
public class AlarmProfileEvent extends Event {

	private static final long serialVersionUID = 8836079207130364533L;

	private final String alarmImplementation;
	private final boolean isUpdate;

	/**
	 * @param alarmImplementation the alarm implementation setting of the alarm profile.
	 * @param isUpdate true when the profile was changed, false when sent to a starting handler.
	 */
	public AlarmProfileEvent(String alarmImplementation, boolean isUpdate) {
		this.alarmImplementation = alarmImplementation;
		this.isUpdate = isUpdate;
		message = "Alarm implementation " + alarmImplementation;
	}

	public String getAlarmImplementation() {
		return alarmImplementation;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	protected boolean shallBeSaved() {
		return false;
	}
}
