/*
 * Tests the database manager and the database alarm log against a PostgreSQL server, skipping the
 * whole class when CMG_TEST_DB_PORT is unset. Setup drops the alarm log table and writes the
 * manager's database settings and a four-line alarm configuration. It then starts the manager and
 * an alarm server and waits until alarm 7 appears in the alarm log. Tests change the manager's
 * settings at run time through getSystemSettings, setSystemSettings and notifyUpdate. They check
 * the effects through Services and direct JDBC queries.
 */
package cmg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import cmg.mgmt.alarm.Alarm;
import cmg.mgmt.alarm.AlarmProfile;
import cmg.mgmt.notification.NotificationId;
import cmg.services.config.NodeConfiguration;
import cmg.services.database.DatabaseProfile;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database manager and the alarm log in the database, against the PostgreSQL server on
 * 127.0.0.1 whose port CMG_TEST_DB_PORT names (database, user and password cmg; .ci/postgres).
 * Alarm 12 stands for INTCOM_DB_ERROR, alarm 7 for LOW_MEMORY (etc/alarm/AlarmConfig.ini).
 */
public class DatabaseTest {
	private static final String PORT = System.getenv("CMG_TEST_DB_PORT");
	private static ManagerProcess manager;
	private static ServerProcess alarmServer;
	private static SystemComponent settings;

	@BeforeClass
	public static void start() throws Exception {
		// Without the variable every test of the class is skipped instead of failing.
		assumeTrue("CMG_TEST_DB_PORT names no database server", PORT != null);
		try (Connection c = jdbc()) {
			// Dropping the table first lets the connect test show that the manager created it.
			c.createStatement().execute("DROP TABLE IF EXISTS online_alarm_log");
		}
		manager = new ManagerProcess();
		Files.writeString(new File(manager.dir, "etc/MANAGER.settings.ini").toPath(), "[DatabaseProfile]\n"
				+ "dbUrl=127.0.0.1\ndbPort=" + PORT + "\ndbSid=cmg\ndbUser=cmg\ndbPwd=cmg\n"
				+ "[GeneralManagerProfile]\nperformanceToolUseDatabase=true\n");
		new File(manager.dir, "etc/alarm").mkdirs();
		// Each line binds a notification id to alarm 12 or 7, with a raise line followed by a
		// cease line per alarm.
		Files.writeString(new File(manager.dir, "etc/alarm/AlarmConfig.ini").toPath(),
				"112,12,2,1,1,2,3,Database error\n113,12,2,2,1,2,3,Database error\n"
						+ "410,7,3,1,1,2,3,Memory low\n411,7,3,2,1,2,3,Memory low\n");
		manager.start();
		alarmServer = new ServerProcess("ALARM_SERVER").start();
		Services.openSession("admin", "admin");
		settings = Services.getManager();
		// the alarm server has the definitions once LOW_MEMORY raises alarm 7 (logged to file)
		waitFor(() -> {
			// Sent again on every poll, since a notification that arrives before the alarm server
			// has its definitions raises nothing.
			Services.notify(NotificationId.getNotificationId("LOW_MEMORY"), "test");
			for (Alarm a : Services.getAlarmManager().getAlarmLog())
				if (a.getAlarmId() == 7)
					return true;
			return false;
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		if (alarmServer != null)
			alarmServer.close();
		if (manager != null)
			manager.close();
	}

	private static Connection jdbc() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + PORT + "/cmg", "cmg", "cmg");
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 300 ms and fails the test once 30 s have passed.
		for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(300))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	private static boolean active(int alarmId) throws Exception {
		for (Alarm a : Services.getAlarmManager().getActiveAlarmList())
			if (a.getAlarmId() == alarmId)
				return true;
		return false;
	}

	private static void setDbPort(String port) throws Exception {
		// Reads the manager's settings, changes the port, stores them and tells the manager to
		// apply them.
		NodeConfiguration c = settings.getSystemSettings();
		c.getProfile(DatabaseProfile.class).dbPort.setValueAsString(port);
		settings.setSystemSettings(c);
		settings.notifyUpdate();
	}

	@Test
	public void connectsAtStartAndHandsOutAWorkingConnection() throws Exception {
		try (Connection c = jdbc()) {
			ResultSet r = c.createStatement().executeQuery("SELECT to_regclass('online_alarm_log')");
			r.next();
			assertNotNull("DB_MGR made its table when it connected", r.getString(1));
		}
		assertTrue(Services.getDBManager().databaseIsStarted());
		assertTrue(Services.getDBManager().getDbConnection().databaseIsUp());
	}

	@Test
	public void wrongSettingsSendDbErrorAndNewSettingsReconnect() throws Exception {
		String closed;
		// Binds port 0 and closes it, leaving a port number where nothing listens, so connecting
		// there fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = Integer.toString(s.getLocalPort());
		}
		setDbPort(closed);
		// The failed reconnect raises alarm 12 and leaves the database stopped; restoring the port
		// ceases it.
		waitFor(() -> active(12));
		assertFalse(Services.getDBManager().databaseIsStarted());
		setDbPort(PORT);
		waitFor(() -> !active(12));
		assertTrue(Services.getDBManager().databaseIsStarted());
	}

	@Test
	public void alarmLogToDatabase() throws Exception {
		NodeConfiguration c = settings.getSystemSettings();
		// the alarm manager makes the property one users may not change
		c.getProfile(AlarmProfile.class).loggingDestination.setTextValue(AlarmProfile.TO_DATABASE);
		settings.setSystemSettings(c);
		settings.notifyUpdate();
		// The cease for alarm 7 is the first alarm change after the switch, so it is what the
		// database log must hold.
		Services.notify(NotificationId.getNotificationId("LOW_MEMORY_CEASE"), "");
		waitFor(() -> {
			List<Alarm> log = Services.getAlarmManager().getAlarmLog();
			return !log.isEmpty() && log.get(log.size() - 1).getAlarmId() == 7;
		});
		List<Alarm> log = Services.getAlarmManager().getAlarmLog();
		Alarm ceased = log.get(log.size() - 1);
		assertEquals(Alarm.STATE_CEASED, ceased.getState());
		assertEquals("Memory low: test", ceased.getAdditionalText());
		// the raise went to the file before the switch, so the log read back is the database's
		for (Alarm a : log)
			assertFalse(a.getAlarmId() == 7 && a.getState() == Alarm.STATE_RAISED);
		try (Connection db = jdbc()) {
			ResultSet r = db.createStatement().executeQuery(
					"SELECT state, severity FROM online_alarm_log WHERE alarm_id = 7");
			// Exactly one row for alarm 7: the ceased one, with severity 3 as in its definition
			// line.
			assertTrue(r.next());
			assertEquals(Alarm.STATE_CEASED, r.getInt(1));
			assertEquals(3, r.getInt(2));
			assertFalse(r.next());
		}
	}
}
