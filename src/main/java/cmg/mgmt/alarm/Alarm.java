package cmg.mgmt.alarm;

import java.io.Serializable;

/**
 * An alarm. The same class serves as an alarm definition (a line of etc/alarm/AlarmConfig.ini:
 * which notification raises or ceases which alarm, with its severity and texts), as an active
 * alarm held by the alarm handler, and as an entry of the alarm log.
 */
public class Alarm implements Serializable {

	private static final long serialVersionUID = 6184312733917207427L;

	/** Raise flag of a definition whose notification raises the alarm (2 ceases it). */
	public static final int RAISE = 1;

	/** State of an alarm that is raised and not acknowledged. */
	public static final int STATE_RAISED = 1;
	/** State of an alarm that is no longer active. */
	public static final int STATE_CEASED = 2;
	/** State of a raised alarm that a user has acknowledged. */
	public static final int STATE_ACKNOWLEDGED = 3;

	private final long eventTime;
	private final int alarmId;
	private final int notificationId;
	private final String source;
	private final int severity;
	private final int state;
	private final int notificationType;
	private final int probableCause;
	private final int specificProblem;
	private final int raiseAlarm;
	private final String additionalText;

	/**
	 * An alarm definition.
	 * @param raiseFlag RAISE, or 2 when the notification ceases the alarm.
	 */
	public Alarm(int alarmId, int notificationId, int severity, int raiseFlag,
			int notificationType, int probableCause, int specificProblem, String additionalText) {
		this(0, alarmId, notificationId, "", severity, 0, notificationType, probableCause,
				specificProblem, raiseFlag, additionalText);
	}

	/**
	 * @param eventTime when the alarm changed, in milliseconds since 1970.
	 * @param notificationId the notification that changed it, -1 when none.
	 * @param source what the alarm is about (the source of the notification).
	 * @param state STATE_RAISED, STATE_CEASED or STATE_ACKNOWLEDGED.
	 * @param raiseFlag RAISE or 2 for a definition, 0 otherwise.
	 */
	public Alarm(long eventTime, int alarmId, int notificationId, String source, int severity,
			int state, int notificationType, int probableCause, int specificProblem,
			int raiseFlag, String additionalText) {
		this.eventTime = eventTime;
		this.alarmId = alarmId;
		this.notificationId = notificationId;
		this.source = source;
		this.severity = severity;
		this.state = state;
		this.notificationType = notificationType;
		this.probableCause = probableCause;
		this.specificProblem = specificProblem;
		this.raiseAlarm = raiseFlag;
		this.additionalText = additionalText;
	}

	/**
	 * A definition like the template, bound to another notification with another raise flag.
	 */
	public Alarm(Alarm template, int notificationId, int raiseFlag) {
		this(template.eventTime, template.alarmId, notificationId, template.source,
				template.severity, template.state, template.notificationType,
				template.probableCause, template.specificProblem, raiseFlag,
				template.additionalText);
	}

	public long getEventTime() {
		return eventTime;
	}

	public int getAlarmId() {
		return alarmId;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public String getSource() {
		return source;
	}

	public int getSeverity() {
		return severity;
	}

	public int getState() {
		return state;
	}

	public int getNotificationType() {
		return notificationType;
	}

	public int getProbableCause() {
		return probableCause;
	}

	public int getSpecificProblem() {
		return specificProblem;
	}

	/**
	 * @return RAISE or 2 for a definition.
	 */
	public int getRaiseAlarm() {
		return raiseAlarm;
	}

	public String getAdditionalText() {
		return additionalText;
	}
}
