package cmg.mgmt.notification;

import cmg.logging.LoggerFactory;
import cmg.protocols.udp.UDPSender;
import cmg.util.queue.BoundedBlockingQueue;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends notifications to the notification server, one UDP datagram per notification.
 * Sending never blocks and never fails the caller: notifications wait in a bounded queue that one
 * daemon thread drains, and a notification that finds the queue full, or that cannot be sent, is
 * dropped (and logged).
 */
public class NotificationSender {

	private static final String LOGGER_NAMESPACE = "module.Alarm Management.Notification";

	private final String componentName;
	private final InetAddress host;
	private final int port;
	private final BlockingQueue<Notification> queue;
	private final Logger myLogger;

	/** Opened by the sending thread on first use; null until then or after it failed. */
	private UDPSender udpSender;

	/** Notifications queued and not yet handed to the network. */
	private final AtomicInteger pending = new AtomicInteger();

	private final AtomicLong dropped = new AtomicLong();

	/**
	 * @param componentName the sending component; the source of notifications sent without one.
	 * @param host the host of the notification server.
	 * @param port the UDP port of the notification server.
	 * @param queueSize the number of notifications that may wait (at least 1).
	 * @throws UnknownHostException when the host is unknown.
	 */
	public NotificationSender(String componentName, String host, int port, int queueSize)
			throws UnknownHostException {
		this.myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
		this.componentName = componentName == null ? "" : componentName;
		this.host = InetAddress.getByName(host);
		this.port = port;
		this.queue = new BoundedBlockingQueue<Notification>(Math.max(1, queueSize));

		Thread thread = new Thread(new Runnable() {
			public void run() {
				drain();
			}
		}, "NotificationSender");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Sends a notification about the sending component itself.
	 */
	public void send(int id, String text) {
		send(componentName, id, text);
	}

	/**
	 * Sends a notification about the given source.
	 */
	public void send(String source, int id, String text) {
		Notification notification = new Notification(System.currentTimeMillis(), id,
				componentName, source, text);
		pending.incrementAndGet();
		if (!queue.offer(notification)) {
			pending.decrementAndGet();
			long count = dropped.incrementAndGet();
			// the first drop and every thousandth after it are logged
			if (count % 1000 == 1) {
				myLogger.warning("Notification queue full, dropped notification " + id + " ("
						+ count + " dropped so far)");
			}
		}
	}

	/**
	 * Waits until every queued notification has been handed to the network, or the time is up.
	 * Meant for shutdown, where the VM may end before the sending thread has run.
	 * @return true when nothing is left to send.
	 */
	public boolean flush(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (pending.get() > 0) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	private void drain() {
		while (true) {
			Notification notification;
			try {
				notification = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				sendNow(notification);
			} finally {
				pending.decrementAndGet();
			}
		}
	}

	private void sendNow(Notification notification) {
		try {
			if (udpSender == null) {
				udpSender = new UDPSender(new DatagramSocket());
			}
			udpSender.sendPacket(host, port, notification.toBytes());
		} catch (SocketException e) {
			myLogger.warning("Unable to open a socket for notifications, dropped notification "
					+ notification.getId() + ": " + e.getMessage());
		} catch (IOException e) {
			if (myLogger.isLoggable(Level.FINER)) {
				myLogger.finer("Unable to send notification " + notification.getId() + " to "
						+ host.getHostAddress() + ":" + port + ": " + e.getMessage());
			}
		} catch (RuntimeException e) {
			// the sending thread must outlive any one notification
			myLogger.warning("Dropped notification " + notification.getId() + ": " + e);
		}
	}
}
