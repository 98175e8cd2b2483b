/*
 * Runs the event jobs against one manager VM that all the tests share. startManager seeds two
 * extra users, a five-day event history and empty event files dated in the past, then starts the
 * VM; stopManager closes the session and the VM. Most tests register Collector monitors, which
 * gather the events they are handed under their own lock, and wait up to 20 s for a matching one.
 * Other tests read saved events back over a time window and check open files, acknowledgement
 * rights, log event retention, saved-class constructors and the deletion of old files.
 */
package cmg.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cmg.services.config.GeneralManagerProfile;
import cmg.services.config.NodeConfiguration;
import cmg.services.events.ConfigurationListChanged;
import cmg.services.events.JobStateChanged;
import cmg.services.events.LockEvent;
import cmg.services.events.LogEvent;
import cmg.services.events.NodeListChanged;
import cmg.services.events.ResourceLock;
import cmg.services.events.UserAction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event jobs against one manager started as the README starts it.
 */
public class EventsTest {
	/**
	 * The shared manager VM; it stays null when its construction throws, which stopManager checks
	 * before closing it.
	 */
	private static ManagerProcess manager;
	/**
	 * Wall-clock time taken just before the manager starts;
	 * eventFilesOlderThanTheHistoryAreDeleted waits up to a minute from it.
	 */
	private static long started;
	/**
	 * Pattern of the day part of the saved event and statistics file names, as the tests build
	 * them.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("dd MMM yyyy");

	/** Discards the resource locks; the manager loads it from the class path it shares with the tests. */
	public static class NoResourceLocks implements EventFilter {
		private static final long serialVersionUID = 1L;

		/**
		 * True discards the event, so only ResourceLock events are dropped and a monitor sees
		 * everything else.
		 */
		public boolean shallBeDiscarded(Event event) {
			return event instanceof ResourceLock;
		}
	}

	/**
	 * A monitor that stores every event it is handed and lets a test wait for one; the events list
	 * is guarded by the instance's lock, so tests read or clear it inside synchronized (monitor).
	 */
	static class Collector extends EventMonitorImpl {
		private static final long serialVersionUID = 1L;
		final List<Event> events = new ArrayList<>();

		Collector() throws RemoteException {
			super(0);
		}

		public synchronized void handle(Event event) {
			events.add(event);
			// Wakes any await blocked in wait so that it rescans the list with the new event.
			notifyAll();
		}

		/**
		 * Answers the first stored event, oldest first, that is of the type and passes the test.
		 * Events that came before the call count, so they are found at once. The deadline is fixed
		 * once, so wakeups for unrelated events only shorten the remaining wait.
		 */
		synchronized <T extends Event> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			while (true) {
				for (Event e : events)
					if (type.isInstance(e) && test.test(type.cast(e))) return type.cast(e);
				long left = end - System.currentTimeMillis();
				// The check on left <= 0 also keeps wait from receiving 0, which would wait
				// without limit.
				if (left <= 0) throw new AssertionError("no " + type.getSimpleName() + " in " + events);
				wait(left);
			}
		}
	}

	/**
	 * The day that many days before now, e.g. day(7) names last week's files; the L suffix makes
	 * the product a long so large counts cannot overflow int.
	 */
	private static String day(int daysAgo) {
		return DAY.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
	}

	@BeforeClass
	public static void startManager() throws Exception {
		manager = new ManagerProcess();
		manager.seedUser("enduser", "enduser", User.ENDUSER_RIGHTS);
		manager.seedUser("operator", "operator", User.OPERATOR_RIGHTS);
		// A history of 5 days: of the files made below, the 7-day-old ones are expected to go and
		// the 3-day-old one to stay.
		Files.writeString(new File(manager.dir, "etc/MANAGER.settings.ini").toPath(), "[GeneralManagerProfile]\nhistory=5\n");
		File events = new File(manager.dir, "var/events");
		events.mkdirs();
		// Empty files stand for days saved before the manager started, for
		// eventFilesOlderThanTheHistoryAreDeleted.
		for (String name : new String[] { day(7) + ".events", day(7) + ".stats", day(3) + ".events" })
			new File(events, name).createNewFile();
		started = System.currentTimeMillis();
		manager.start();
	}

	@AfterClass
	public static void stopManager() {
		Services.closeSession();
		if (manager != null) manager.close();
	}

	@Test
	public void globalMonitorGetsManagerEventsThroughItsFilterUntilUnregistered() throws Exception {
		// This first session is opened before the monitor exists; the second openSession below
		// raises the UserAction the monitor must see.
		Services.openSession("admin", "admin");
		Collector monitor = new Collector();
		// true registers the monitor with the event manager rather than in this VM only;
		// NoResourceLocks keeps out the ResourceLock that lockResource raises.
		Services.register(monitor, new NoResourceLocks(), true);
		ServerProcess server = new ServerProcess();
		try {
			Services.openSession("admin", "admin");
			ConfigManager configs = Services.getConfigManager();
			assertTrue(configs.lockResource("res1"));
			assertTrue(configs.lock("cfg1"));
			// Unregistering the locked configuration raises the "Deleted cfg1"
			// ConfigurationListChanged awaited below, and starting the server brings the
			// NodeListChanged.
			configs.unregister("cfg1");
			server.start();

			monitor.await(UserAction.class, e -> e.getMessage().startsWith("Session " + Services.getLocalVMId() + " opened"));
			assertEquals("cfg1", monitor.await(LockEvent.class, LockEvent::wasLock).getConfigName());
			monitor.await(ConfigurationListChanged.class, e -> e.getMessage().equals("Deleted cfg1") && !e.isNew());
			monitor.await(NodeListChanged.class, NodeListChanged::isNew);
			// The list is read and cleared under the monitor's lock so handle cannot add to it
			// while it is checked.
			synchronized (monitor) {
				assertFalse(monitor.events.toString(), monitor.events.stream().anyMatch(e -> e instanceof ResourceLock));
				monitor.events.clear();
			}

			Services.unregister(monitor, true);
			assertFalse(Services.isRegistered(monitor));
			assertTrue(configs.unlock("cfg1"));
			// Gives the event of the unlock above time to arrive, so an empty list shows that the
			// unregistered monitor no longer gets events.
			Thread.sleep(2500);
			synchronized (monitor) {
				assertEquals(List.of(), monitor.events);
			}
		} finally {
			server.close();
		}
	}

	@Test
	public void localMonitorGetsEventsRaisedInItsOwnVm() throws Exception {
		User admin = Services.openSession("admin", "admin");
		Collector monitor = new Collector(), global = new Collector();
		// false registers in this VM only; the global monitor below sees the same raise through
		// the event manager.
		Services.register(monitor, new NoResourceLocks(), false);
		Services.register(global, new NoResourceLocks(), true);
		try {
			Services.raise(new UserAction(admin, "raised in the client"));
			UserAction e = monitor.await(UserAction.class, a -> "raised in the client".equals(a.getMessage()));
			// An event raised in this VM carries this VM's id as its source.
			assertEquals(Services.getLocalVMId(), e.getSource());
			// The event manager does not send it back to the VM that raised it, so it comes once.
			Thread.sleep(2500);
			synchronized (global) {
				assertEquals(1, global.events.stream().filter(a -> "raised in the client".equals(a.getMessage())).count());
			}
		} finally {
			Services.unregister(monitor, false);
			Services.unregister(global, true);
		}
	}

	@Test
	public void savedEventsReadBackWithTheirClassesAndFields() throws Exception {
		// start and stop bracket the raises, so getEvents reads back just this window.
		Calendar start = Calendar.getInstance();
		Services.openSession("admin", "admin");
		ConfigManager configs = Services.getConfigManager();
		assertTrue(configs.lockResource("res3"));
		assertTrue(configs.lock("cfg3"));
		configs.unregister("cfg3");
		Calendar stop = Calendar.getInstance();

		List<Event> read = Arrays.asList(Event.getEvents(start, stop));
		// The first ConfigurationListChanged in the window must be the deletion of cfg3, with its
		// message, configuration, node, user and time restored.
		Event created = read.stream().filter(e -> e instanceof ConfigurationListChanged).findFirst().orElse(null);
		assertNotNull(read.toString(), created);
		assertEquals("Deleted cfg3", created.getMessage());
		assertEquals("cfg3", created.getConfigName());
		assertEquals("localhost.manager", created.getOriginatingNode());
		assertEquals("admin", created.getUser().getName());
		assertTrue(!created.getTime().before(start) && !created.getTime().after(stop));
		assertTrue(read.toString(), read.stream().anyMatch(e -> e instanceof UserAction
				&& e.getMessage().startsWith("Session " + Services.getLocalVMId() + " opened")));
		// The monitor filter plays no part in saving, so the ResourceLock is read back, while no
		// LockEvent is expected among the saved events.
		assertTrue(read.toString(), read.stream().anyMatch(e -> e instanceof ResourceLock));
		assertFalse(read.toString(), read.stream().anyMatch(e -> e instanceof LockEvent));
	}

	@Test
	public void messageWithACarriageReturnIsReadBackAsOneEvent() throws Exception {
		Calendar start = Calendar.getInstance();
		User admin = Services.openSession("admin", "admin");
		// Raised with a carriage return, the message is expected back with a newline; reading
		// polls every 200 ms for up to 20 s until the saved event shows up.
		Services.raise(new UserAction(admin, "first\rsecond"));
		long end = System.currentTimeMillis() + 20000;
		while (Arrays.stream(Event.getEvents(start, Calendar.getInstance())).noneMatch(e -> "first\nsecond".equals(e.getMessage()))) {
			assertTrue("not read back", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Test
	public void readingSavedEventsAndStatisticsLeavesNoFileOpen() throws Exception {
		Services.openSession("admin", "admin");
		// Five days back reaches the 3-day-old file made at startup but not the 7-day-old ones, so
		// each of the ten rounds reads several day files.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -5);
		for (int i = 0; i < 10; i++) {
			Event.getEvents(start, Calendar.getInstance());
			Event.getAudit(start, Calendar.getInstance(), null, null);
		}
		// openFiles lists /proc/<pid>/fd, so where there is no /proc the list is empty and the
		// check passes.
		List<String> open = new ArrayList<>(Launcher.openFiles(manager.process()));
		open.removeIf(f -> !f.contains("/var/events/"));
		assertTrue(open.toString(), open.size() <= 2); // today's event and statistics files, open for writing
	}

	/** A log event from the configured level on is kept and handed to a monitor registered after it. */
	@Test
	public void logEventsFromTheConfiguredLevelOnAreKeptForLaterMonitors() throws Exception {
		Services.openSession("admin", "admin");
		SystemComponent mgr = Services.getManager();
		NodeConfiguration settings = mgr.getSystemSettings();
		// Moving the event log level to error makes the ERROR_PRI LogEvent below one that is kept;
		// finally sets the level back to disaster.
		settings.getProfile(GeneralManagerProfile.class).eventLogLevel.setValueAsString("error");
		mgr.setSystemSettings(settings);
		mgr.notifyUpdate();
		try {
			Collector first = new Collector();
			Services.register(first, new NoResourceLocks(), true);
			Services.raise(new LogEvent(Event.ERROR_PRI, "kept error", null));
			first.await(LogEvent.class, e -> "kept error".equals(e.getMessage()));
			Collector later = new Collector();
			Services.register(later, new NoResourceLocks(), true);
			// later registers only after the raise, so finding the event shows that it was kept
			// and handed over on registration.
			later.await(LogEvent.class, e -> "kept error".equals(e.getMessage()));
			Services.unregister(first, true);
			Services.unregister(later, true);
		} finally {
			settings.getProfile(GeneralManagerProfile.class).eventLogLevel.setValueAsString("disaster");
			mgr.setSystemSettings(settings);
			mgr.notifyUpdate();
		}
	}

	@Test
	public void everyJobStateHasItsOwnMessage() {
		Set<String> messages = new HashSet<>();
		// States 1 to 9 must give 9 distinct messages; any duplicate shrinks the set below 9.
		for (int state = 1; state <= 9; state++)
			messages.add(new JobStateChanged(state, "cfg").getMessage());
		assertEquals(messages.toString(), 9, messages.size());
	}

	/** EventManagerImpl reads a saved event back through its class's public (Date) constructor. */
	@Test
	public void everySavedEventClassHasTheConstructorItIsReadBackWith() throws Exception {
		// The class path root that Event was loaded from; every .class file under it is checked.
		Path classes = Path.of(Event.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> unreadable = new ArrayList<>();
		int saved = 0;
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
				// Turns a relative path such as cmg/services/X.class into the binary name
				// cmg.services.X.
				String name = classes.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
				// false loads a class without initializing it, so no static code runs for the
				// classes that are skipped.
				Class<?> c = Class.forName(name, false, getClass().getClassLoader());
				if (!Event.class.isAssignableFrom(c) || java.lang.reflect.Modifier.isAbstract(c.getModifiers())) continue;
				// Builds an instance without running any of the class's own constructors, so
				// classes with no no-argument constructor can still be asked isStatistic and
				// shallBeSaved.
				Event blank = (Event) sun.reflect.ReflectionFactory.getReflectionFactory()
						.newConstructorForSerialization(c, Object.class.getDeclaredConstructor()).newInstance();
				// Only events that are saved and are not statistics need the Date constructor.
				if (blank.isStatistic() || !blank.shallBeSaved()) continue;
				saved++;
				try {
					c.getConstructor(Date.class);
				} catch (NoSuchMethodException e) {
					unreadable.add(name);
				}
			}
		}
		// Guards against a walk that found almost nothing, which would let the check below pass
		// vacuously.
		assertTrue(saved > 5);
		assertEquals(List.of(), unreadable);
	}

	@Test
	public void acknowledgeNeedsAnEndUserAndIsBroadcast() throws Exception {
		// enduser's first session is opened before the monitor exists; the UserAction of the
		// second one, opened after registration, is what the await finds.
		Services.openSession("enduser", "enduser");
		Collector monitor = new Collector();
		Services.register(monitor, new NoResourceLocks(), true);
		try {
			Services.openSession("enduser", "enduser");
			String[] ids = { monitor.await(UserAction.class, e -> e.getUser() != null && e.getUser().getName().equals("enduser")).getId() };
			// Acknowledging as enduser must broadcast an EventAcknowledgedEvent that names the
			// same ids and user.
			Services.acknowledge(ids);
			EventAcknowledgedEvent ack = monitor.await(EventAcknowledgedEvent.class, e -> true);
			assertArrayEquals(ids, ack.getAckEventId());
			assertEquals("enduser", ack.getUser().getName());

			Services.openSession("operator", "operator");
			// An operator session is expected to be refused with a PermissionException, even when
			// calling the event manager directly.
			assertThrows(PermissionException.class, () -> Services.getEventManager().acknowledge(ids));
		} finally {
			Services.unregister(monitor, true);
		}
	}

	@Test
	public void eventFilesOlderThanTheHistoryAreDeleted() throws Exception {
		File events = new File(manager.dir, "var/events");
		File old = new File(events, day(7) + ".events");
		// Waits up to a minute from the manager's start, polling every 500 ms, for the 7-day-old
		// file to be removed.
		while (old.exists() && System.currentTimeMillis() < started + 60000)
			Thread.sleep(500);
		assertFalse(old.exists());
		assertFalse(new File(events, day(7) + ".stats").exists());
		assertTrue(new File(events, day(3) + ".events").exists());
		// Today's file is expected once the manager has saved the events of the earlier tests.
		assertTrue(new File(events, day(0) + ".events").exists());
	}
}
