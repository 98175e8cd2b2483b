/*
 * Checks the queue, publish-subscribe and compression helpers through the calls an add-on makes.
 * The queue tests use BoundedBlockingQueue and UnboundedBlockingQueue only through BlockingQueue,
 * with helper threads whose liveness or state shows whether a put or take is still waiting. The
 * subscriber test sends four notifications through one Messenger to Collector subscribers with
 * different filter lists and compares what each recorded. The compression test round-trips byte
 * arrays, files, streams and objects through Compress and checks each comes back equal.
 */
package cmg.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cmg.util.datamanager.Compress;
import cmg.util.queue.BoundedBlockingQueue;
import cmg.util.queue.UnboundedBlockingQueue;
import cmg.util.subscriber.Filter;
import cmg.util.subscriber.Messenger;
import cmg.util.subscriber.Subscriber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.Test;

/** Job 5: queues, publish-subscribe and compression used as an add-on uses them. */
public class UtilLibrariesTest {

	@Test
	public void boundedQueueRefusesOrBlocksWhenFullAndUnboundedNever() throws Exception {
		// Capacity 2: a and b fill it, after which offer fails at once and the timed offer fails
		// after 100 ms.
		final BlockingQueue<String> bounded = new BoundedBlockingQueue<String>(2);
		assertTrue(bounded.offer("a") && bounded.offer("b"));
		assertFalse(bounded.offer("c"));
		assertFalse(bounded.offer("c", 100, TimeUnit.MILLISECONDS));
		assertEquals(0, bounded.remainingCapacity());
		// put on the full queue must wait; the putter still being alive after 300 ms shows it
		// does.
		Thread putter = new Thread(() -> {
			try {
				bounded.put("c");
			} catch (InterruptedException e) {
			}
		});
		putter.start();
		putter.join(300);
		assertTrue("put did not wait for room", putter.isAlive());
		// Taking a frees one place, so the waiting put adds c and the thread ends.
		assertEquals("a", bounded.take());
		putter.join(5000);
		assertFalse(putter.isAlive());
		List<String> drained = new ArrayList<String>();
		// First in, first out: b, then the c the putter added.
		assertEquals(2, bounded.drainTo(drained));
		assertEquals(Arrays.asList("b", "c"), drained);
		assertNull(bounded.poll(100, TimeUnit.MILLISECONDS));

		final BlockingQueue<Integer> unbounded = new UnboundedBlockingQueue<Integer>();
		for (int i = 0; i < 1000; i++) unbounded.put(i);
		assertEquals(1000, unbounded.size());
		assertEquals(Integer.valueOf(0), unbounded.take());
		// After take returned 0, a drain limited to 3 moves 1, 2 and 3, so poll gives 4.
		assertEquals(3, unbounded.drainTo(new ArrayList<Integer>(), 3));
		assertEquals(Integer.valueOf(4), unbounded.poll());
		unbounded.clear();
		// take waits on the empty queue until this thread offers 7 about 200 ms later.
		new Thread(() -> {
			try {
				Thread.sleep(200);
				unbounded.offer(7);
			} catch (InterruptedException e) {
			}
		}).start();
		assertEquals(Integer.valueOf(7), unbounded.take());
	}

	/**
	 * The timeout ends the test if a queue leaves a thread waiting for good.
	 */
	@Test(timeout = 20000)
	public void queuesKeepTheirCapacityTimeoutsAndIteratorsUnderConcurrentUse() throws Exception {
		final BlockingQueue<String> bounded = new BoundedBlockingQueue<String>(1);
		final BlockingQueue<String> unbounded = new UnboundedBlockingQueue<String>();
		// a zero or sub-millisecond timeout does not wait
		assertNull(bounded.poll(0, TimeUnit.MILLISECONDS));
		assertNull(bounded.poll(500, TimeUnit.MICROSECONDS));
		assertNull(unbounded.poll(0, TimeUnit.MILLISECONDS));
		assertNull(unbounded.poll(500, TimeUnit.MICROSECONDS));
		bounded.offer("a");
		// Capacity 1 and holding a, so a zero or sub-millisecond offer timeout fails at once.
		assertFalse(bounded.offer("b", 0, TimeUnit.MILLISECONDS));
		assertFalse(bounded.offer("b", 500, TimeUnit.MICROSECONDS));

		// a put that found room while an offer takes it waits instead of going past the capacity
		final Thread putter = new Thread(() -> {
			try {
				bounded.put("b");
			} catch (InterruptedException e) {
			}
		});
		// drainTo takes a and then calls add on this list; inside add the putter is started and
		// spun on until it is BLOCKED on a monitor lock, and only then does offer take the one
		// free place.
		bounded.drainTo(new ArrayList<String>() {
			public boolean add(String taken) {
				putter.start();
				while (putter.getState() != Thread.State.BLOCKED) Thread.yield();
				bounded.offer("c");
				return super.add(taken);
			}
		}, 1);
		putter.join(500);
		// Only c is in the queue: the put did not add b past capacity 1.
		assertEquals(1, bounded.size());
		// The put is still waiting, so it is interrupted to end the thread.
		putter.interrupt();
		putter.join();

		// a drain wakes every put waiting for room
		final BlockingQueue<String> two = new BoundedBlockingQueue<String>(2);
		two.put("a");
		two.put("b");
		List<Thread> putters = new ArrayList<Thread>();
		for (final String e : new String[] {"c", "d"}) {
			Thread t = new Thread(() -> {
				try {
					two.put(e);
				} catch (InterruptedException ie) {
				}
			});
			t.start();
			putters.add(t);
		}
		// Both puts must be WAITING for room before the drain starts.
		for (Thread t : putters) while (t.getState() != Thread.State.WAITING) Thread.yield();
		// Draining a and b frees two places, one for each waiting put, and both threads must end
		// within 2 s.
		assertEquals(2, two.drainTo(new ArrayList<String>()));
		for (Thread t : putters) {
			t.join(2000);
			assertFalse("a put went on waiting after the drain", t.isAlive());
		}

		// an iterator walks on while other threads change the queue; its remove takes from the queue
		for (final BlockingQueue<String> queue : Arrays.asList(two, unbounded)) {
			queue.clear();
			queue.offer("x");
			queue.offer("y");
			Iterator<String> it = queue.iterator();
			assertEquals("x", it.next());
			// Another thread polls x, the head, while the iterator is open; next must still return
			// y.
			Thread other = new Thread(() -> queue.poll());
			other.start();
			other.join();
			assertEquals("y", it.next());
			// remove takes y, the element next last returned, out of the queue itself.
			it.remove();
			assertFalse(queue.contains("y"));
		}
	}

	/**
	 * Subscriber that records each notification it is given, in arrival order.
	 */
	static class Collector extends Subscriber {
		final List<Object> got = new ArrayList<Object>();

		Collector(Filter filter) {
			super(filter);
		}

		public void doNotify(Object notification) {
			got.add(notification);
		}
	}

	@Test
	public void subscribersGetWhatTheirFiltersMatch() {
		Messenger messenger = new Messenger();
		// A null filter lets every notification through.
		Collector all = new Collector(null);
		Collector numbers = new Collector(n -> n instanceof Integer);
		Collector bigNumbers = new Collector(n -> n instanceof Integer);
		// every filter is asked, even after one has refused
		bigNumbers.getFilterList().add((Filter) n -> !(n instanceof Integer) || (Integer) n > 10);
		// Worked through: "text" fails bigNumbers' first filter though it passes the second, 5
		// passes the first but not n > 10, and only 50 and 60 pass both, so a notification needs
		// every filter in the list to match.
		messenger.subscribe(all);
		messenger.subscribe(numbers);
		messenger.subscribe(bigNumbers);
		messenger.notifySubscribers("text");
		messenger.notifySubscribers(5);
		messenger.notifySubscribers(50);
		// numbers is unsubscribed before 60, so its list ends at 50.
		messenger.unsubscribe(numbers);
		messenger.notifySubscribers(60);
		assertEquals(Arrays.<Object>asList("text", 5, 50, 60), all.got);
		assertEquals(Arrays.<Object>asList(5, 50), numbers.got);
		assertEquals(Arrays.<Object>asList(50, 60), bigNumbers.got);
	}

	@Test
	public void compressedFilesBytesStreamsAndObjectsComeBackWhole() throws Exception {
		byte[] random = new byte[5000];
		new Random(1).nextBytes(random);
		// Short text, 5000 random bytes that hardly compress, 20000 zeros, and 22000000 zeros as a
		// large input.
		for (byte[] data : new byte[][] {"hello".getBytes(), random, new byte[20000], new byte[22000000]}) {
			byte[] packed = Compress.compressBytes(data, Deflater.BEST_SPEED, Deflater.DEFAULT_STRATEGY, true);
			assertArrayEquals(data, Compress.unCompressBytes(packed, true));
			// The second round passes its own Deflater and Inflater, both built with nowrap true,
			// so both sides use raw deflate data without a header.
			Deflater deflater = new Deflater(Deflater.BEST_SPEED, true);
			deflater.finish();
			assertArrayEquals(data, Compress.unCompressBytes(new Inflater(true), Compress.compressBytes(deflater, data)));
		}

		File dir = Files.createTempDirectory("compress").toFile();
		File text = new File(dir, "a.txt");
		Files.write(text.toPath(), random);
		// gzipFile leaves the compressed data under the name a.txt, so it is renamed to a.txt.gz
		// before ungzipFile restores a.txt; with true, the .gz file is gone afterwards.
		Compress.gzipFile(text.getPath());
		File gz = new File(dir, "a.txt.gz");
		assertTrue(text.renameTo(gz));
		Compress.ungzipFile(gz.getPath(), true);
		assertArrayEquals(random, Files.readAllBytes(text.toPath()));
		assertFalse(gz.exists());
		Compress.zipFile(text.getPath());
		File zip = new File(dir, "a.zip");
		assertTrue(text.renameTo(zip));
		Compress.unzipFile(zip.getPath(), false);
		assertArrayEquals(random, Files.readAllBytes(text.toPath()));
		// Deletes whatever files remain in the folder, then the folder.
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
		// a zip file named without its folder unpacks into the working folder
		File local = new File("compress-test.txt");
		File localZip = new File("compress-test.zip");
		try {
			Files.write(local.toPath(), random);
			// Only bare names are passed, so both files live in the working folder; finally
			// deletes them even if an assertion fails.
			Compress.zipFile(local.getName());
			assertTrue(local.renameTo(localZip));
			Compress.unzipFile(localZip.getName(), true);
			assertArrayEquals(random, Files.readAllBytes(local.toPath()));
		} finally {
			local.delete();
			localZip.delete();
		}

		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		DataOutputStream out = Compress.compressStream(new DataOutputStream(sink));
		out.writeUTF("stream");
		out.writeLong(42L);
		// Closing writes out all compressed data to sink before it is read back.
		out.close();
		DataInputStream in = Compress.unCompressStream(new DataInputStream(new ByteArrayInputStream(sink.toByteArray())));
		assertEquals("stream", in.readUTF());
		assertEquals(42L, in.readLong());

		Vector<String> v = new Vector<String>(Arrays.asList("x", "y"));
		sink = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(sink);
		Compress.writeObject(oos, v);
		oos.close();
		assertEquals(v, Compress.readObject(new ObjectInputStream(new ByteArrayInputStream(sink.toByteArray()))));
		assertEquals(v, Compress.unZipObject(Compress.zipObject(v)));
		assertEquals(v, Compress.unSerializeObject(Compress.serializeObject(v)));
		// A plain Object is not Serializable, and zipObject returns null for it rather than
		// throwing.
		assertNull(Compress.zipObject(new Object()));
	}
}
