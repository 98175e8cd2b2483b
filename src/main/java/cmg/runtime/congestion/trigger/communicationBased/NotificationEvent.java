package cmg.runtime.congestion.trigger.communicationBased;

import cmg.services.Event;

import java.util.Date;

/**
 * Event raised with a notification from a named source, so that communication triggers see it.
 */
public class NotificationEvent extends Event {

	private static final long serialVersionUID = -8302517733530611212L;

	private int notificationId;

	/**
	 * The form the event manager reads stored events back with.
	 */
	public NotificationEvent(Date time) {
		super(time);
	}

	/**
	 * @param source
	 *          the source of the notification
	 * @param id
	 *          the notification id
	 * @param message
	 *          the notification text
	 */
	public NotificationEvent(String source, int id, String message) {
		super();
		this.source = source;
		this.notificationId = id;
		this.message = message;
	}

	/**
	 * @return the notification id
	 */
	public int getNotificationId() {
		return notificationId;
	}

	public String toString() {
		return "<NotificationEvent> " + notificationId + " " + source + ": " + message;
	}
}
