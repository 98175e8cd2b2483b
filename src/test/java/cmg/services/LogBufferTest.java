/*
 * Exercises BufferHandler, which queues records for another handler, under load and at close. A
 * manager VM logging from eight concurrent clients must write every record and release its lock
 * file on exit. close must return while producers still publish, and records the filter rejects
 * must be dropped. A failing old handler must stop neither the new one nor close, and publishing
 * after close must not block. Two further tests check that the system and business formatters fill
 * in message parameters and that a business log started in a separate VM still writes after
 * garbage collection.
 */
package cmg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cmg.logging.LoggerFactory;
import cmg.logging.formatters.BusinessLogFormatter;
import cmg.logging.formatters.ModuleLogFormatter;
import cmg.logging.handlers.BufferHandler;
import cmg.logging.profiles.LoggerProfile;
import cmg.logging.profiles.ServerLogFileProfile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Records from many threads through the asynchronous BufferHandler, its filter, its close at exit and
 * with a failing handler, and the formatters of the system and business logs.
 */
public class LogBufferTest {

	@Test
	public void managerLogsEveryCallOfManyClientsAndExits() throws Exception {
		ManagerProcess manager = new ManagerProcess();
		try {
			// One unlimited file, and the manager's getClass logs one FINER record a call.
			Files.writeString(new File(manager.dir, "etc/MANAGER.settings.ini").toPath(),
					"[LoggerProfile]\nsavedString=module.Online Module,FINER;\n"
							+ "[ManagerLogFileProfile]\nmoduleSize=0\nmoduleNumber=1\n");
			manager.start();
			Services.openSession("admin", "admin");
			Registry registry = Services.getRegistry();
			List<Thread> clients = new ArrayList<>();
			List<Exception> failures = Collections.synchronizedList(new ArrayList<>());
			// 8 threads times 250 calls gives 2000 getClass calls, each expected to log one
			// Loading cmg.services.Version record.
			for (int t = 0; t < 8; t++) {
				Thread client = new Thread(() -> {
					try {
						for (int i = 0; i < 250; i++)
							registry.getClass("cmg.services.Version");
					} catch (Exception e) {
						failures.add(e);
					}
				});
				clients.add(client);
				client.start();
			}
			for (Thread client : clients)
				client.join();
			assertEquals("[]", failures.toString());

			// destroy, not destroyForcibly, asks the VM to end, so the test expects it to write
			// every buffered record and drop its lock file on the way out.
			manager.process().destroy();
			assertTrue("manager did not exit", manager.process().waitFor(20, TimeUnit.SECONDS));
			String log = Files.readString(new File(manager.dir, "var/log/MANAGER.System.0.log").toPath());
			// Splitting on the message with limit -1 gives one more part than there are
			// occurrences, hence the minus one.
			assertEquals(2000, log.split("Loading cmg.services.Version", -1).length - 1);
			assertFalse(new File(manager.dir, "var/log/MANAGER.System.0.log.lck").exists());
		} finally {
			manager.close();
		}
	}

	@Test
	public void closeWhileThreadsStillLogReturns() throws Exception {
		// A hundred rounds, because the hang being checked depends on timing.
		for (int round = 0; round < 100; round++) {
			Handler discard = new Handler() {
				public void publish(LogRecord record) {}
				public void flush() {}
				public void close() {}
			};
			BufferHandler buffer = new BufferHandler(discard, 50);
			AtomicBoolean stop = new AtomicBoolean();
			List<Thread> producers = new ArrayList<>();
			for (int t = 0; t < 8; t++) {
				Thread producer = new Thread(() -> {
					while (!stop.get())
						buffer.publish(new LogRecord(Level.INFO, "x"));
				});
				producer.setDaemon(true);
				producer.start();
				producers.add(producer);
			}
			// A short pause so that producers are publishing when close begins.
			Thread.sleep(1);
			Thread closer = new Thread(buffer::close);
			closer.setDaemon(true);
			closer.start();
			closer.join(5000);
			// Producers are stopped only after the join, so close runs against live publishing;
			// the daemon flags keep a hung thread from holding the test VM.
			stop.set(true);
			for (Thread producer : producers)
				producer.interrupt(); // one still waiting for room in the queue
			assertFalse("close hangs in round " + round, closer.isAlive());
		}
	}

	@Test
	public void recordsTheFilterRejectsAreNotPublished() throws Exception {
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		BufferHandler buffer = new BufferHandler(collector(got), 50);
		// Only WARNING passes, so none of the three INFO records may reach the collector.
		buffer.setFilter(r -> r.getLevel() == Level.WARNING);
		for (int i = 0; i < 3; i++) {
			buffer.publish(new LogRecord(Level.INFO, "rejected"));
			buffer.publish(new LogRecord(Level.WARNING, "kept"));
		}
		closeWithin(buffer);
		assertEquals("[kept, kept, kept]", got.toString());
	}

	@Test
	public void aHandlerThatFailsToCloseStopsNeitherLoggingNorClose() throws Exception {
		Handler failing = new Handler() {
			public void publish(LogRecord record) {}
			public void flush() {}
			public void close() { throw new IllegalStateException("close failed"); }
		};
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		BufferHandler buffer = new BufferHandler(failing, 50);
		// The failing close of the old handler surfaces here and is ignored; the new handler must
		// still receive records.
		try {
			buffer.updateHandler(collector(got));
		} catch (IllegalStateException e) {
			// from the old handler
		}
		buffer.publish(new LogRecord(Level.INFO, "after update"));
		closeWithin(buffer);
		assertEquals("[after update]", got.toString());
		// A buffer whose only handler fails to close must still finish close within 5 s.
		closeWithin(new BufferHandler(failing, 50));
	}

	@Test
	public void publishAfterAnUpdateOfAClosedBufferReturns() throws Exception {
		BufferHandler buffer = new BufferHandler(collector(new ArrayList<>()), 50);
		closeWithin(buffer);
		// After close, an update of the handler must still leave publish returning: 100 publishes
		// must finish within 5 s.
		buffer.updateHandler(collector(new ArrayList<>()));
		Thread producer = new Thread(() -> {
			for (int i = 0; i < 100; i++)
				buffer.publish(new LogRecord(Level.INFO, "x"));
		});
		producer.setDaemon(true);
		producer.start();
		producer.join(5000);
		assertFalse("publish blocks", producer.isAlive());
	}

	@Test
	public void systemAndBusinessLogsFillInTheParametersOfAMessage() {
		LogRecord record = new LogRecord(Level.INFO, "{0} of {1} done");
		record.setParameters(new Object[] { 3, "sysA" });
		// The message {0} of {1} done with parameters 3 and sysA must end each formatted line as "
		// - 3 of sysA done".
		for (Formatter formatter : new Formatter[] { new ModuleLogFormatter(), new BusinessLogFormatter() })
			assertTrue(formatter.format(record).endsWith(" - 3 of sysA done\n"));
	}

	/**
	 * A handler that keeps only the raw messages, in the order they are published.
	 */
	private static Handler collector(List<String> messages) {
		return new Handler() {
			public void publish(LogRecord record) { messages.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
	}

	/**
	 * close runs on a daemon thread, so a hang fails the test after 5 s instead of blocking the
	 * run.
	 */
	private static void closeWithin(BufferHandler buffer) throws Exception {
		Thread closer = new Thread(buffer::close);
		closer.setDaemon(true);
		closer.start();
		closer.join(5000);
		assertFalse("close hangs", closer.isAlive());
	}

	@Test
	public void businessLogKeepsItsRecordsAfterGarbageCollection() throws Exception {
		File dir = Files.createTempDirectory("probe").toFile();
		// Probe runs in its own VM in a temporary folder; run answers the exit code first, so a
		// leading "0\n" means it exited normally.
		String out = Launcher.run(dir, Probe.class.getName(), "-Dcmg.component.name=PROBE");
		assertTrue(out, out.startsWith("0\n"));
		// The business log is expected under the component name given above.
		String log = Files.readString(new File(dir, "var/log/PROBE.Business.0.log").toPath());
		assertTrue(out + log, log.contains("after collection"));
	}

	/** Sets up a server's logs, lets the VM collect garbage, then logs through an activity's logger. */
	public static class Probe {
		public static void main(String[] args) throws Exception {
			// Setting up the logs comes first and the collections next, so the record below shows
			// that the business log still writes after them.
			LoggerFactory.getLoggerFactory().setLoggerProfile(new LoggerProfile());
			LoggerFactory.getLoggerFactory().setupServerLogs(new ServerLogFileProfile());
			for (int i = 0; i < 5; i++) {
				System.gc();
				Thread.sleep(50);
			}
			Logger activity = LoggerFactory.createLogger("business.cfg.sysA");
			activity.setLevel(Level.INFO);
			activity.info("after collection");
			// An explicit exit code 0 is what the test checks at the start of the output.
			System.exit(0);
		}
	}
}
