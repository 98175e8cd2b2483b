package cmg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.mgmt.alarm.Alarm;
import cmg.mgmt.alarm.AlarmConfigHolder;
import cmg.mgmt.alarm.AlarmConfigurationException;
import cmg.mgmt.alarm.AlarmProfile;
import cmg.mgmt.notification.NotificationId;
import cmg.services.config.IllegalConfigurationException;
import cmg.services.config.NodeConfiguration;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The alarm jobs against one manager and one alarm server, both started as the README starts
 * them. The tests run in name order: the last one terminates the alarm server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlarmServerTest {
	private static final int DISK_FULL = NotificationId.getNotificationId("DISK_FULL");
	/**
	 * The alarm id that DISK_FULL raises in the configuration the manager starts with, as job3 and
	 * job4 assert.
	 */
	private static final int DISK_FULL_ALARM = 13;

	private static ManagerProcess manager;
	private static ServerProcess alarm;
	/**
	 * Found among the manager's nodes at setup; stays null if no AlarmServer node is listed, which
	 * job1 reports.
	 */
	private static AlarmServer alarmServer;
	private static AlarmManager alarmManager;

	@BeforeClass
	public static void startManagerAndAlarmServer() throws Exception {
		manager = new ManagerProcess();
		ServerNodeTest.addProbeType(manager);
		manager.start();
		alarm = new ServerProcess("ALARM_SERVER").start();
		Services.openSession("admin", "admin");
		alarmManager = Services.getAlarmManager();
		for (Node node : Services.getNodes())
			if (node instanceof AlarmServer) alarmServer = (AlarmServer) node;
	}

	@AfterClass
	public static void stop() throws Exception {
		// Closes the alarm server before the manager; each is null-checked because a failed setup
		// may leave it unset.
		if (alarm != null) alarm.close();
		if (manager != null) manager.close();
	}

	@Test
	public void job1_alarmServerSetsUpLogsBindsPortAndRegisters() throws Exception {
		assertTrue("the manager lists the alarm server", alarmServer != null);
		assertTrue(new File(alarm.dir, "var/log/ALARM_SERVER.System.0.log").exists());
		assertTrue(new File(alarm.dir, "var/pid").list().length > 0);
		// portFree reports false while the alarm server holds the notification port.
		assertTrue("notification port bound", !portFree());
		// its own start notification came back through the port it receives on
		waitFor(() -> notificationLog().contains(",1,COMPONENT_RESTARTED,ALARM_SERVER,"));
		// the handler got the alarm definitions from the alarm manager
		waitFor(() -> {
			// The notification is resent on every poll, because one sent before the handler has
			// its definitions raises nothing.
			Services.notify("probe.j1", NotificationId.getNotificationId("LOW_MEMORY"), "");
			return active("probe.j1") != null;
		});
		alarmServer.ceaseAlarm(14, "probe.j1");
	}

	@Test
	public void job2_notificationsOfEveryComponentReachTheNotificationLog() throws Exception {
		waitFor(() -> notificationLog().contains(",302,USER_LOGGED_IN,MANAGER,MANAGER,User admin logged in"));
		// a datagram that is no notification is dropped, the next one still arrives
		try (DatagramSocket socket = new DatagramSocket()) {
			// The junk datagram goes straight to the alarm server's notification port, bypassing
			// Services.notify.
			byte[] junk = "junk".getBytes();
			socket.send(new DatagramPacket(junk, junk.length, InetAddress.getLoopbackAddress(),
					Launcher.port("alarm.port.dutp")));
		}
		Services.notify("client.j2", NotificationId.USER_UPDATED, "line one\nline two");
		// The logged text has the newline replaced by a space.
		waitFor(() -> notificationLog().contains(",303,USER_UPDATED,,client.j2,line one line two"));
		((SystemComponent) alarmServer).generateNotification(Collections.singletonMap("gen.j2", "USER_ADDED"));
		// A notification generated inside the alarm server is logged with ALARM_SERVER as
		// component and the map key as source.
		waitFor(() -> notificationLog().contains(",300,USER_ADDED,ALARM_SERVER,gen.j2,User added"));
	}

	@Test
	public void job3_activeAlarmIsAcknowledgedCeasedAndLogged() throws Exception {
		Services.notify("disk.j3", DISK_FULL, "99%");
		Services.notify("disk.j3", DISK_FULL, "100%"); // active already: not raised again
		Services.notify("disk.j3b", DISK_FULL, ""); // another source: another alarm
		waitFor(() -> active("disk.j3b") != null);
		Alarm alarm = active("disk.j3");
		assertEquals(DISK_FULL_ALARM, alarm.getAlarmId());
		assertEquals(Alarm.STATE_RAISED, alarm.getState());
		// The text keeps the first notification's 99%, so the repeated raise changed nothing.
		assertEquals("Disk full: 99%", alarm.getAdditionalText());

		alarmServer.acknowledgeAlarm(DISK_FULL_ALARM, "disk.j3");
		// Acknowledging only changes the state; the alarm stays active until the cease
		// notification arrives.
		assertEquals(Alarm.STATE_ACKNOWLEDGED, active("disk.j3").getState());
		Services.notify("disk.j3", DISK_FULL + 1, ""); // DISK_FULL_CEASE
		waitFor(() -> active("disk.j3") == null);
		alarmServer.ceaseAlarm(DISK_FULL_ALARM, "disk.j3b");
		assertNull(active("disk.j3b"));
		alarmServer.ceaseAlarm(DISK_FULL_ALARM, "disk.j3b"); // not active: nothing happens

		// Two raises, one acknowledgement and two ceases make the five entries; only their sorted
		// states are compared.
		waitFor(() -> states(DISK_FULL_ALARM).size() >= 5);
		List<Integer> states = states(DISK_FULL_ALARM); // the two sources' changes may interleave
		Collections.sort(states);
		assertEquals(Arrays.asList(1, 1, 2, 2, 3), states);
		// Alarm.log is written in the manager's directory, not the alarm server's.
		assertTrue(read(new File(manager.dir, "var/log/Alarm.log")).contains(",1,13,1,0,0,0,Disk full: 99%"));
	}

	@Test
	public void job4_alarmDefinitionsOverRmi() throws Exception {
		assertTrue(Arrays.asList(alarmManager.getNotificationsList())
				.contains(NotificationId.getNotificationInfo(NotificationId.USER_DELETED)));
		// 16 definitions exist in the starting configuration before this test adds any.
		assertEquals(16, alarmManager.getAlarmIdList().size());
		AlarmConfigHolder diskFull = alarmManager.getAlarmConfig(DISK_FULL_ALARM);
		assertEquals(NotificationId.getNotificationInfo(DISK_FULL), diskFull.getRaiseList().get(0));
		assertEquals(NotificationId.getNotificationInfo(DISK_FULL + 1), diskFull.getCeaseList().get(0));
		assertEquals(1, diskFull.getAlarmInfo().getSeverity());

		// Binds USER_DELETED, id 301 in the file line below, as raise and USER_ADDED, id 300, as
		// cease for alarm 50.
		setAlarm(50, NotificationId.USER_DELETED, NotificationId.USER_ADDED, "User gone");
		File file = new File(manager.dir, "etc/alarm/AlarmConfig.ini");
		// The file gets one line for the raise and then one for the cease, each starting with the
		// notification id followed by the alarm id.
		assertTrue(read(file).contains("301,50,3,1,0,0,0,User gone\n300,50,3,2,0,0,0,User gone\n"));
		waitFor(() -> { // the handler has the new definition at once
			Services.notify("user.j4", NotificationId.USER_DELETED, "");
			return active("user.j4") != null;
		});
		Services.notify("user.j4", NotificationId.USER_ADDED, "");
		waitFor(() -> active("user.j4") == null);

		try { // DISK_FULL is bound to alarm 13 already
			setAlarm(51, DISK_FULL, NotificationId.USER_UPDATED, "Twice");
			fail("a notification bound to two alarms was accepted");
		} catch (AlarmConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already bound to alarm 13"));
		}
		alarmManager.removeAlarm(50);
		assertFalse(alarmManager.getAlarmIdList().contains(50));
		// Removing 50 drops both its lines, and the refused alarm 51 was never written.
		assertFalse(read(file).contains(",50,"));
		assertFalse(read(file).contains(",51,"));
	}

	/**
	 * Sorts after job4_ because '_' precedes 'b', so alarm 50 from job4 is already removed when
	 * this runs.
	 */
	@Test
	public void job4b_definitionsAreNotSavedOverAFileWithAMalformedLine() throws Exception {
		File file = new File(manager.dir, "etc/alarm/AlarmConfig.ini");
		String original = read(file);
		// Puts a malformed line after the first definition; both changes below must then fail
		// rather than rewrite the file from the lines read before it.
		String damaged = original.replaceFirst("\n", "\nnot a definition\n");
		Files.writeString(file.toPath(), damaged);
		try {
			try {
				setAlarm(52, NotificationId.USER_UPDATED, NotificationId.USER_ADDED, "Damaged");
				fail("saved over a file read only up to its malformed line");
			} catch (AlarmConfigurationException expected) {
			}
			try {
				alarmManager.removeAlarm(1);
				fail("saved over a file read only up to its malformed line");
			} catch (AlarmConfigurationException expected) {
			}
			// The two refused calls must leave the damaged text exactly as written.
			assertEquals(damaged, read(file));
		} finally {
			// Restored whatever happened, so later tests read the full definitions.
			Files.writeString(file.toPath(), original);
		}
	}

	@Test
	public void job5_changedAlarmProfileSetsTheAlarmLogSize() throws Exception {
		SystemComponent settings = Services.getManager();
		NodeConfiguration config = settings.getSystemSettings();
		// The change is made on a settings object and takes effect only after setSystemSettings
		// and notifyUpdate.
		config.getProfile(AlarmProfile.class).alarmLogSize.setValueAsString("1");
		settings.setSystemSettings(config);
		settings.notifyUpdate();
		File log = new File(manager.dir, "var/log/Alarm.log");
		// Each poll raises and ceases DISK_FULL again, so Alarm.log keeps growing until it rolls
		// over into Alarm.log.1.
		waitFor(() -> {
			Services.notify("disk.j5", DISK_FULL, "");
			Services.notify("disk.j5", DISK_FULL + 1, "");
			return new File(manager.dir, "var/log/Alarm.log.1").exists();
		});
		// With the size set to 1, the current log must be at most 1024 bytes after rolling over.
		assertTrue(log.length() <= 1024);
	}

	@Test
	public void job6_stopAndStartOverRmi() throws Exception {
		alarmServer.stop();
		// Stop releases the notification port before it returns, as this check runs without
		// waiting.
		assertTrue("notification port closed", portFree());
		alarmServer.start();
		alarmServer.start(); // started already: subscribes nothing more
		assertFalse(portFree());
		// the handler registered again: a new definition reaches it (well before the node's
		// re-registration, every 30 s, would register it)
		setAlarm(60, NotificationId.USER_UPDATED, NotificationId.USER_ADDED, "Restarted");
		waitFor(20000, () -> {
			Services.notify("user.j6", NotificationId.USER_UPDATED, "");
			return active("user.j6") != null;
		});
		alarmManager.removeAlarm(60);
		Services.notify("once.j6", NotificationId.USER_DELETED, "");
		waitFor(() -> notificationLog().contains(",once.j6,"));
		// Counts occurrences by splitting with limit -1, which keeps a trailing empty piece: text
		// ending in ",once.j6," gives two pieces and a count of 1, while a second subscription
		// from the double start would log it twice.
		assertEquals(1, notificationLog().split(",once.j6,", -1).length - 1);
	}

	@Test
	public void job7_configurationRaisesAndCeasesItsSystemAlarm() throws Exception {
		// A separate server node, started here and closed by the try, alongside the shared alarm
		// server.
		try (ServerProcess server = new ServerProcess().start()) {
			ConfigurableNode node = ServerNodeTest.awaitNode();
			ServerNodeTest.register("conf7", "sys1");
			node.setConfiguration("conf7");
			// The flag file in the server's var directory makes system sys1 fail to start;
			// deleting it lets the next start succeed.
			File failFlag = new File(server.dir, "var/fail.sys1");
			assertTrue(failFlag.createNewFile());
			try {
				node.start("conf7");
				fail("started with a failing activity");
			} catch (IllegalConfigurationException expected) {
			}
			waitFor(() -> active("conf7.sys1") != null);
			// The failure raises alarm 16 with the source written as configuration name, a dot and
			// system name.
			assertEquals(16, active("conf7.sys1").getAlarmId());
			assertTrue(failFlag.delete());
			node.start("conf7");
			waitFor(() -> active("conf7.sys1") == null);
		}
	}

	@Test
	public void job8_terminateEndsTheAlarmServer() throws Exception {
		((SystemComponent) alarmServer).terminate(false);
		// terminate(false) must end the alarm server process within 30 s with exit code 10 and
		// release its port.
		assertTrue(alarm.process().waitFor(30, TimeUnit.SECONDS));
		assertEquals(10, alarm.process().exitValue());
		assertTrue(portFree());
	}

	/**
	 * Builds a definition with one raise and one cease notification and the given text, and sends
	 * it over RMI; the manager writes it to AlarmConfig.ini or refuses it with
	 * AlarmConfigurationException.
	 */
	private static void setAlarm(int id, int raise, int cease, String text) throws Exception {
		AlarmConfigHolder holder = new AlarmConfigHolder(id);
		holder.addRaiseNotification(NotificationId.getNotificationInfo(raise));
		holder.addCeaseNotification(NotificationId.getNotificationInfo(cease));
		holder.setAlarmInfo(new Alarm(id, 0, 3, Alarm.RAISE, 0, 0, 0, text));
		alarmManager.setAlarmConfig(holder);
	}

	/**
	 * Returns the first active alarm from the source, or null; the tests give each alarm its own
	 * source, so the first match is the only one.
	 */
	private static Alarm active(String source) throws Exception {
		for (Alarm alarm : alarmManager.getActiveAlarmList())
			if (alarm.getSource().equals(source)) return alarm;
		return null;
	}

	/**
	 * Collects the state of every alarm-log entry with the given id, in log order.
	 */
	private static List<Integer> states(int alarmId) throws Exception {
		List<Integer> states = new ArrayList<>();
		for (Alarm alarm : alarmManager.getAlarmLog())
			if (alarm.getAlarmId() == alarmId) states.add(alarm.getState());
		return states;
	}

	private static boolean portFree() {
		try (DatagramSocket socket = new DatagramSocket(Launcher.port("alarm.port.dutp"),
				InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (SocketException e) {
			return false;
		} catch (java.net.UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An empty string stands in for a log not created yet, so the contains checks just keep
	 * polling.
	 */
	private static String notificationLog() throws Exception {
		File log = new File(alarm.dir, "var/log/Notification.log");
		return log.exists() ? read(log) : "";
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(30000, condition);
	}

	/**
	 * Polls every 100 ms; on timeout the error carries the alarm server's output to show why.
	 */
	private static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; alarm server said:\n" + alarm.output());
			Thread.sleep(100);
		}
	}
}
