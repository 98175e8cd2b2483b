package cmg.mgmt.alarm.event;

import cmg.mgmt.alarm.Alarm;
import cmg.services.Event;

/**
 * Raised by the alarm handler each time an alarm is raised, acknowledged or ceased.
 * The alarm manager keeps the alarm history (Alarm.log), so the event itself is not saved.
 */
public class AlarmEvent extends Event {

	private static final long serialVersionUID = -1573329460153286226L;

	private final Alarm alarm;

	public AlarmEvent(Alarm alarm) {
		this.alarm = alarm;
		message = "Alarm " + alarm.getAlarmId() + " " + stateName(alarm.getState()) + " for "
				+ alarm.getSource();
	}

	public Alarm getAlarm() {
		return alarm;
	}

	private static String stateName(int state) {
		switch (state) {
		case Alarm.STATE_RAISED:
			return "raised";
		case Alarm.STATE_CEASED:
			return "ceased";
		case Alarm.STATE_ACKNOWLEDGED:
			return "acknowledged";
		default:
			return "state " + state;
		}
	}

	protected boolean shallBeSaved() {
		return false;
	}
}
