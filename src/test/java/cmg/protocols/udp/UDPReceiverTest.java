/*
 * Drives UDPReceiver, AAARequestListener and AAAUDPReceiver against real sockets on the loopback
 * address, sending datagrams from a peer socket and reading what reaches each receiver's queue.
 * The UDPReceiver tests step through initialise, start, pause, resume, suspend, stop and abort in
 * that order. After each step they check whether a datagram gets queued and whether the socket is
 * open. Each test stops its receivers in finally or at its end so the ports are released.
 */
package cmg.protocols.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.logging.LoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Job 4: datagrams received on loopback ports as an add-on receives and answers them. */
public class UDPReceiverTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/**
	 * Binds port 0 so the system picks an unused port, then releases it when the try closes so the
	 * code under test can bind the same number.
	 */
	private static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) {
			return s.getLocalPort();
		}
	}

	private static void send(DatagramSocket from, int port, String text) throws Exception {
		from.send(new DatagramPacket(text.getBytes(), text.length(), LOOPBACK, port));
	}

	/**
	 * Waits up to the given time for a queued packet and decodes only its first getLength() bytes;
	 * null means nothing arrived in time.
	 */
	private static String next(BlockingQueue<DatagramPacket> queue, long millis) throws Exception {
		DatagramPacket p = queue.poll(millis, TimeUnit.MILLISECONDS);
		return p == null ? null : new String(p.getData(), 0, p.getLength());
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about five seconds), then asserts, so a condition that
	 * never holds fails the test.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void receiverFollowsItsStatesAndRepliesFromItsSocket() throws Exception {
		int port = freePort();
		// Set before initialise and cleared in finally so the property doesn't carry over into
		// other tests.
		System.setProperty("online.vip", "127.0.0.1");
		UDPReceiver receiver = new UDPReceiver(port);
		try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
			receiver.initialise();
			receiver.start();
			peer.setSoTimeout(5000);
			send(peer, port, "one");
			DatagramPacket in = receiver.take();
			assertEquals("one", new String(in.getData(), 0, in.getLength()));
			// Sending through the receiver's own socket makes the answer come from the listening
			// port, which the last assertion of this block checks.
			new UDPSender(receiver.getSocket()).sendPacket(in.getAddress(), in.getPort(), "ack".getBytes());
			DatagramPacket answer = new DatagramPacket(new byte[16], 16);
			peer.receive(answer);
			assertEquals("ack", new String(answer.getData(), 0, answer.getLength()));
			assertEquals(port, answer.getPort());

			receiver.pause();
			Thread.sleep(1000); // receive gives up every 100 ms; then the receiving thread sees the pause
			send(peer, port, "two");
			// 'two' is not queued while paused but arrives after resume, so it waits in the
			// still-bound socket meanwhile.
			assertNull(next(receiver.getQueue(), 300));
			receiver.resume();
			assertEquals("two", next(receiver.getQueue(), 5000));

			DatagramSocket before = receiver.getSocket();
			receiver.suspend();
			// Suspend closes the socket and the receiver replaces it; 'three', sent while
			// suspended, still arrives after resume, so the replacement listens on the same port.
			waitFor(() -> receiver.getSocket() != before);
			assertTrue(before.isClosed());
			send(peer, port, "three");
			assertNull(next(receiver.getQueue(), 300));
			receiver.resume();
			assertEquals("three", next(receiver.getQueue(), 5000));

			send(peer, port, "four");
			waitFor(() -> receiver.getQueueSize() == 1);
			receiver.stop();
			waitFor(() -> receiver.getSocket().isClosed());
			// Stop drops the queued 'four' as well as closing the socket.
			assertEquals(0, receiver.getQueueSize());
		} finally {
			System.clearProperty("online.vip");
			// Stops only when a failed assertion left the socket open, since the test body stops
			// it itself.
			if (!receiver.getSocket().isClosed()) receiver.stop();
		}
	}

	@Test
	public void abortEndsTheReceivingThreadAndReleasesThePort() throws Exception {
		System.setProperty("online.vip", "127.0.0.1");
		UDPReceiver receiver = new UDPReceiver(freePort());
		try {
			receiver.initialise();
		} finally {
			System.clearProperty("online.vip");
		}
		// Must not throw even though no receiving thread exists yet; the stop after abort checks
		// the same once the thread has ended.
		receiver.stop(); // before start
		receiver.start();
		receiver.abort();
		waitFor(() -> receiver.getSocket().isClosed());
		receiver.stop(); // after the thread has ended

		AAARequestListener listener = new AAARequestListener(freePort(), new LinkedBlockingQueue<DatagramPacket>(),
				LoggerFactory.createLogger("module.UDP test"));
		listener.initialise();
		listener.start();
		listener.abort();
		waitFor(() -> listener.getSocket().isClosed());
	}

	@Test
	public void aaaReceiverOnOnePortServesBothWithItsBufferSize() throws Exception {
		int port = freePort();
		// Access and accounting ports are the same number, so one socket serves both; the
		// 3000-byte datagram must reach the queue with all its bytes.
		AAAUDPReceiver receiver = new AAAUDPReceiver(port, port, 100, 4096, 10, LoggerFactory.createLogger("module.UDP test"));
		try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
			receiver.initialise();
			assertEquals(port, receiver.getAccessSocket().getLocalPort());
			char[] big = new char[3000];
			Arrays.fill(big, 'x');
			send(peer, port, new String(big));
			assertEquals(3000, next(receiver.getQueue(), 5000).length());
		} finally {
			receiver.stop();
		}
	}

	@Test
	public void aaaReceiverServesBothPortsIntoOneQueue() throws Exception {
		int access = freePort(), accounting = freePort();
		AAAUDPReceiver receiver = new AAAUDPReceiver(access, accounting, LoggerFactory.createLogger("module.UDP test"));
		try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
			receiver.initialise();
			send(peer, access, "access-request");
			send(peer, accounting, "accounting-request");
			// A set is compared because the two sockets may queue their datagrams in either order.
			Set<String> got = new HashSet<String>();
			got.add(next(receiver.getQueue(), 5000));
			got.add(next(receiver.getQueue(), 5000));
			assertTrue(got.toString(), got.contains("access-request") && got.contains("accounting-request"));
		} finally {
			receiver.stop();
		}
		// Both sockets must end up closed after stop; the check polls rather than asserting at
		// once.
		waitFor(() -> receiver.getAccessSocket().isClosed() && receiver.getAccountingSocket().isClosed());
	}

	@Test
	public void aaaReceiverWithABusyPortFailsAndLeavesNothingRunning() throws Exception {
		int access = freePort();
		try (DatagramSocket held = new DatagramSocket(0, LOOPBACK)) {
			// The accounting port is held by another socket, so initialise must throw; the stop
			// inside the try runs only if initialise wrongly succeeded.
			AAAUDPReceiver receiver = new AAAUDPReceiver(access, held.getLocalPort(), LoggerFactory.createLogger("module.UDP test"));
			try {
				receiver.initialise();
				receiver.stop();
				fail("a busy accounting port was accepted");
			} catch (Exception e) {
				assertEquals("Port number " + held.getLocalPort() + " is already in use", e.getMessage());
			}
			// After the failed initialise the access socket must be closed too, so nothing keeps
			// its port.
			waitFor(() -> receiver.getAccessSocket().isClosed());
		}
	}
}
