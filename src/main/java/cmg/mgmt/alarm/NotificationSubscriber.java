/*
 * Forwards Notification objects from a Subscriber to an AlarmHandler; any other object is ignored.
 */
package cmg.mgmt.alarm;

import cmg.mgmt.notification.Notification;
import cmg.util.subscriber.Subscriber;

/**
 * Passes every notification it is given to the alarm handler.
 */
public class NotificationSubscriber extends Subscriber {

	private static final long serialVersionUID = 7480339151384006154L;

	/**
	 * Transient, so a deserialized copy has a null handler, and its doNotify then passes nothing
	 * on.
	 */
	private transient AlarmHandler handler;

	public NotificationSubscriber(AlarmHandler handler) {
		this.handler = handler;
	}

	public void doNotify(Object theNotification) {
		if (handler != null && theNotification instanceof Notification) {
			handler.handleNotification((Notification) theNotification);
		}
	}
}
