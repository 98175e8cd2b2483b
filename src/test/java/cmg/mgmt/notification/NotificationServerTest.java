/*
 * Tests that the notification server can be initialized twice on one UDP port, that a notification
 * sent by NotificationSender reaches a subscriber with its id, component, source and text intact,
 * and that terminate frees the port.
 */
package cmg.mgmt.notification;

import static org.junit.Assert.assertEquals;

import cmg.util.subscriber.Subscriber;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class NotificationServerTest {

	@Test
	public void initializeAgainKeepsTheBoundPortAndTerminateReleasesIt() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		System.setProperty("alarm.host", "127.0.0.1");
		int port;
		// Binding port 0 lets the system choose a free port; the probe is closed so the server can
		// bind it.
		try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
			port = probe.getLocalPort();
		}
		NotificationServer server = NotificationServer.instance();
		server.initialize(port, 10);
		server.initialize(port, 10); // Start constructs the alarm server again when it retries
		final List<Notification> received = new CopyOnWriteArrayList<Notification>();
		server.subscribe(new Subscriber() {
			public void doNotify(Object notification) {
				received.add((Notification) notification);
			}
		});
		server.start();
		try {
			new NotificationSender("sender", "127.0.0.1", port, 10).send("source", 7, "text");
			// Delivery is asynchronous, so the test polls every 20 ms for up to 10 seconds.
			long end = System.currentTimeMillis() + 10000;
			while (received.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(1, received.size());
			Notification notification = received.get(0);
			assertEquals(7, notification.getId());
			assertEquals("sender/source/text", notification.getComponent() + "/"
					+ notification.getSource() + "/" + notification.getText());
		} finally {
			server.terminate();
		}
		// This bind throws if terminate left the port bound.
		new DatagramSocket(port, loopback).close(); // released
	}
}
