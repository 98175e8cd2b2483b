package cmg.mgmt.notification;

import cmg.logging.LoggerFactory;
import cmg.util.queue.BoundedBlockingQueue;
import cmg.util.subscriber.Messenger;
import cmg.util.subscriber.Subscriber;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives the notifications that NotificationSenders send (one UDP datagram each) and hands each
 * to every subscriber. One thread receives and decodes datagrams into a bounded queue (a datagram
 * that finds the queue full is dropped); a second thread hands them to the subscribers in order.
 * The socket is bound to the address of the system property alarm.host (default localhost), the
 * host the senders send to.
 */
public final class NotificationServer {

	private static final String LOGGER_NAMESPACE = "module.Alarm Management.Notification";

	/** Largest UDP payload. */
	private static final int MAX_DATAGRAM = 65535;

	private static NotificationServer ourInstance;

	private final Logger myLogger;

	private Messenger messenger = new Messenger();
	private DatagramSocket socket;
	private int port = -1;
	private BlockingQueue<Notification> queue;
	private Thread receiver;
	private Thread distributor;
	private boolean running = false;
	private long dropped = 0;

	private NotificationServer() {
		myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
	}

	public static synchronized NotificationServer instance() {
		if (ourInstance == null) {
			ourInstance = new NotificationServer();
		}
		return ourInstance;
	}

	/**
	 * Binds the UDP port. A second call for the port already bound keeps the socket; a call for
	 * another port closes the old socket and binds the new one.
	 * @param port the UDP port to receive on.
	 * @param queueSize the number of received notifications that may wait for the subscribers
	 *        (taken from the first call).
	 */
	public synchronized void initialize(int port, int queueSize) throws SocketException,
			UnknownHostException {
		if (queue == null) {
			queue = new BoundedBlockingQueue<Notification>(Math.max(1, queueSize));
		}
		if (socket != null && !socket.isClosed() && socket.getLocalPort() == port) {
			return;
		}
		if (socket != null) {
			socket.close();
		}
		this.port = port;
		bind();
		if (running) {
			startReceiver();
		}
	}

	private void bind() throws SocketException, UnknownHostException {
		InetAddress address = InetAddress.getByName(System.getProperty("alarm.host", "localhost"));
		socket = new DatagramSocket(new InetSocketAddress(address, port));
		myLogger.info("Notification server bound to " + address.getHostAddress() + ":" + port);
	}

	/**
	 * Adds a subscriber; every notification received after start() is handed to it.
	 */
	public void subscribe(Subscriber subscriber) {
		Messenger current;
		synchronized (this) {
			current = messenger;
		}
		current.subscribe(subscriber);
	}

	/**
	 * Starts receiving. After terminate() the port given to initialize is bound again.
	 * @throws IllegalStateException when initialize was never called or the port cannot be bound.
	 */
	public synchronized void start() {
		if (running) {
			return;
		}
		if (queue == null) {
			throw new IllegalStateException("Notification server not initialized");
		}
		if (socket == null || socket.isClosed()) {
			try {
				bind();
			} catch (IOException e) {
				throw new IllegalStateException("Unable to bind the notification port " + port
						+ ": " + e.getMessage());
			}
		}
		running = true;
		startReceiver();
		distributor = new Thread(new Runnable() {
			public void run() {
				distribute();
			}
		}, "NotificationServer-distributor");
		distributor.setDaemon(true);
		distributor.start();
	}

	private void startReceiver() {
		final DatagramSocket theSocket = socket;
		receiver = new Thread(new Runnable() {
			public void run() {
				receive(theSocket);
			}
		}, "NotificationServer-receiver");
		receiver.setDaemon(true);
		receiver.start();
	}

	/**
	 * Stops receiving, closes the socket, discards waiting notifications and drops the
	 * subscribers (start subscribes them again).
	 */
	public void terminate() {
		Thread theReceiver;
		synchronized (this) {
			running = false;
			if (socket != null) {
				socket.close();
				socket = null;
			}
			if (distributor != null) {
				distributor.interrupt();
				distributor = null;
			}
			theReceiver = receiver;
			receiver = null;
			if (queue != null) {
				queue.clear();
			}
			messenger = new Messenger();
		}
		// a closed socket frees its port only once the receiving thread has left receive()
		if (theReceiver != null) {
			try {
				theReceiver.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void receive(DatagramSocket theSocket) {
		byte[] buffer = new byte[MAX_DATAGRAM];
		while (!theSocket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				theSocket.receive(packet);
			} catch (IOException e) {
				// closed by terminate or initialize
				continue;
			}
			Notification notification;
			try {
				notification = Notification.fromBytes(packet.getData(), packet.getOffset(),
						packet.getLength());
			} catch (IOException e) {
				myLogger.warning("Discarded a datagram that is no notification, from "
						+ packet.getAddress().getHostAddress() + ":" + packet.getPort());
				continue;
			}
			if (myLogger.isLoggable(Level.FINER)) {
				myLogger.finer("Received notification " + notification.getId() + " from "
						+ notification.getComponent());
			}
			BlockingQueue<Notification> theQueue;
			synchronized (this) {
				theQueue = queue;
			}
			if (!theQueue.offer(notification)) {
				long count;
				synchronized (this) {
					count = ++dropped;
				}
				// the first drop and every thousandth after it are logged
				if (count % 1000 == 1) {
					myLogger.warning("Notification queue full, dropped notification "
							+ notification.getId() + " (" + count + " dropped so far)");
				}
			}
		}
	}

	private void distribute() {
		while (true) {
			Notification notification;
			Messenger current;
			BlockingQueue<Notification> theQueue;
			synchronized (this) {
				if (!running || Thread.currentThread() != distributor) {
					return;
				}
				theQueue = queue;
			}
			try {
				notification = theQueue.take();
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (!running) {
					return;
				}
				current = messenger;
			}
			try {
				current.notifySubscribers(notification);
			} catch (RuntimeException e) {
				myLogger.log(Level.WARNING, "A subscriber failed on notification "
						+ notification.getId(), e);
			}
		}
	}
}
