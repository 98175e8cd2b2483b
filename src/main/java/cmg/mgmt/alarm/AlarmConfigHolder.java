package cmg.mgmt.alarm;

import cmg.mgmt.notification.NotificationInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The definition of one alarm as the alarm configuration clients edit it: the alarm id, the
 * notifications that raise it, those that cease it, and the alarm's data.
 */
public class AlarmConfigHolder implements Serializable {

	private static final long serialVersionUID = -7360949134052812385L;

	private final Integer id;
	private final List<NotificationInfo> raiseList = new ArrayList<NotificationInfo>();
	private final List<NotificationInfo> ceaseList = new ArrayList<NotificationInfo>();
	private Alarm alarmInfo;

	public AlarmConfigHolder(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void addRaiseNotification(NotificationInfo info) {
		raiseList.add(info);
	}

	public void addCeaseNotification(NotificationInfo info) {
		ceaseList.add(info);
	}

	/**
	 * @return the live list of NotificationInfo that raise the alarm.
	 */
	public List<NotificationInfo> getRaiseList() {
		return raiseList;
	}

	/**
	 * @return the live list of NotificationInfo that cease the alarm.
	 */
	public List<NotificationInfo> getCeaseList() {
		return ceaseList;
	}

	public void setAlarmInfo(Alarm alarm) {
		alarmInfo = alarm;
	}

	/**
	 * @return the alarm's data (severity, type, cause, problem, text), null until set.
	 */
	public Alarm getAlarmInfo() {
		return alarmInfo;
	}
}
