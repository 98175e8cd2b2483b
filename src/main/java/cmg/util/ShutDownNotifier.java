package cmg.util;

import cmg.mgmt.notification.NotificationId;
import cmg.mgmt.notification.NotificationSender;
import cmg.services.Services;

/**
 * Shutdown hook that sends the "component stopping" notification (COMPONENT_STOPPED) and gives it
 * a moment to leave before the VM ends.
 */
public class ShutDownNotifier extends Thread {

	/** How long the hook waits for the notification to be sent, in milliseconds. */
	private static final long SEND_TIMEOUT = 1000;

	public ShutDownNotifier() {
		super("ShutDownNotifier");
	}

	public void run() {
		NotificationSender sender = Services.getNotificationSender();
		if (sender != null) {
			String name = Services.getComponentName();
			if (name == null) {
				name = Services.getLocalVMId();
			}
			sender.send(NotificationId.COMPONENT_STOPPED, name);
			sender.flush(SEND_TIMEOUT);
		}
	}
}
