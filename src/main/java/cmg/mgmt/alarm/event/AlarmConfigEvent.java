package cmg.mgmt.alarm.event;

import cmg.mgmt.alarm.Alarm;
import cmg.services.Event;

import java.util.List;

/**
 * Carries every alarm definition (etc/alarm/AlarmConfig.ini) from the alarm manager to the alarm
 * handlers. Internal, so not saved.
 */
public class AlarmConfigEvent extends Event {

	private static final long serialVersionUID = -3902714532207040172L;

	private final List<Alarm> alarms;

	public AlarmConfigEvent(List<Alarm> alarms) {
		this.alarms = alarms;
		message = "Alarm definitions: " + alarms.size();
	}

	/**
	 * @return every alarm definition.
	 */
	public List<Alarm> getAlarms() {
		return alarms;
	}

	protected boolean shallBeSaved() {
		return false;
	}
}
