/*
 * Runs one manager with all six services in a temporary folder and drives its jobs from this VM as
 * an RMI client. The jobs cover start-up output and notifications, login and sessions, user
 * rights, saved settings, termination, the registry's services and the context file. The manager
 * lives in a static field, and tests that need a restart call restart, which ends it, starts it
 * again in the same folder and logs in as admin. Users, settings and files that one test leaves
 * behind are therefore seen by later tests. While the class starts, a UDP socket on the alarm port
 * collects notification ids for the start test.
 */
package cmg.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.authorisation.LicenceKeyItem;
import cmg.authorisation.LicenseException;
import cmg.logging.profiles.LoggerProfile;
import cmg.logging.profiles.ManagerLogFileProfile;
import cmg.mgmt.alarm.AlarmProfile;
import cmg.mgmt.notification.NotificationId;
import cmg.services.config.BaseSystem;
import cmg.services.config.ConnectionProfile;
import cmg.services.config.GeneralManagerProfile;
import cmg.services.config.IllegalConfigurationException;
import cmg.services.config.NodeConfiguration;
import cmg.services.config.Profile;
import cmg.services.config.Property;
import cmg.services.database.DatabaseProfile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of a manager started as the README starts it, run from this VM as a client over RMI.
 * One manager serves the class; the tests that need a restart restart it in the same folder.
 */
public class ManagerTest {
	/**
	 * Shared by all tests and started again in place by each restart.
	 */
	private static ManagerProcess manager;
	/**
	 * Filled only while startManager runs, then read by the start test.
	 */
	private static final List<Integer> notifications = new ArrayList<Integer>();

	@BeforeClass
	public static void startManager() throws Exception {
		// no alarm server runs: this socket only records the notifications the manager sends
		try (DatagramSocket alarmPort = new DatagramSocket(Launcher.port("alarm.port.dutp"),
				InetAddress.getLoopbackAddress())) {
			// The manager starts while the socket is bound, so the notifications it sends at start
			// reach this socket.
			manager = new ManagerProcess().start();
			// Each receive waits at most 3 s; the loop ends when INTCOM_DB_ERROR has been seen, or
			// when 3 s pass with no packet.
			alarmPort.setSoTimeout(3000);
			try {
				while (!notifications.contains(NotificationId.INTCOM_DB_ERROR)) {
					DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
					alarmPort.receive(p);
					// Only as much of the buffer as the packet filled is read.
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
					in.readByte();
					in.readLong();
					// The leading byte and long are skipped to reach the int id, which is all that
					// is kept.
					notifications.add(in.readInt());
				}
			} catch (SocketTimeoutException e) {
				// asserted by the test of the start
			}
		}
	}

	@AfterClass
	public static void stopManager() {
		if (manager != null) manager.close();
	}

	private static void login(String name, String password) throws Exception {
		// openSession answers the user of the new session, so a refused or wrong login fails here
		// on the name.
		assertEquals(name, Services.openSession(name, password).getName());
	}

	/** Ends the manager (unless it ended already) and starts it again in the same folder. */
	private static String restart() throws Exception {
		manager.close();
		// The output is read as growing across starts in the same folder, so its length before the
		// start marks where the new run's text begins.
		int from = manager.output().length();
		manager.start();
		// A new admin session is opened after every start, so callers can go on with admin rights.
		login("admin", "admin");
		return manager.output().substring(from);
	}

	@Test
	public void startsAllSixServicesWithoutAlarmServerOrDatabase() throws Exception {
		String out = manager.output();
		for (String service : ManagerProcess.ALL)
			assertTrue(out, out.contains(service + " service successfully started"));
		assertFalse(out, out.contains("first time"));
		// Both ids must be among those collected in startManager, while no alarm server and no
		// database run.
		assertTrue(notifications.toString(), notifications.contains(NotificationId.COMPONENT_RESTARTED));
		assertTrue(notifications.toString(), notifications.contains(NotificationId.INTCOM_DB_ERROR));
		assertTrue(new File(manager.dir, "var/pid/localhost.manager.pid").exists());

		// an alarm host that does not resolve loses the notifications, not the start or a login
		manager.close();
		// copyOf pads the service list to seven with a null slot, which the -D argument then
		// fills; start takes it along with the service names.
		String[] unknownAlarmHost = Arrays.copyOf(ManagerProcess.ALL, 7);
		unknownAlarmHost[6] = "-Dalarm.host=nohost.invalid";
		manager.start(unknownAlarmHost);
		login("admin", "admin");
		// restart brings the manager back with the plain arguments for the tests that follow.
		restart();
	}

	@Test
	public void logInAnswersUserAndRefusesWrongPassword() throws Exception {
		User user = Services.openSession("admin", "admin");
		assertEquals("admin", user.getName());
		assertEquals(User.SUPER_RIGHTS, user.getRights());
		// A wrong password and an unknown name are both refused with the same exception.
		for (String[] wrong : new String[][] { { "admin", "nimda" }, { "nobody", "admin" } }) {
			try {
				Services.openSession(wrong[0], wrong[1]);
				fail(wrong[0]);
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
		String opened = "Session " + Services.getLocalVMId() + " opened";
		// The open is written to the event files, which are polled for up to 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!events().contains(opened)) {
			assertTrue(events(), System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		// a session closed and opened again is served by this VM, so closing it frees the port again
		Services.closeSession();
		awaitFreeClientPort();
		login("admin", "admin");
		Services.closeSession();
		awaitFreeClientPort();
		login("admin", "admin");
	}

	private static void awaitFreeClientPort() throws Exception {
		// Tries to bind the heartbeat port on loopback every 100 ms; a BindException means the
		// port is still held, and after 50 tries, about 5 s, the test fails.
		for (int i = 0;; i++) {
			try {
				new ServerSocket(Launcher.port("gui.port.heartbeat"), 50, InetAddress.getLoopbackAddress()).close();
				return;
			} catch (java.net.BindException e) {
				assertTrue("client port still taken", i < 50);
				Thread.sleep(100);
			}
		}
	}

	private static String events() throws Exception {
		StringBuilder all = new StringBuilder();
		// listFiles gives null while var/events does not exist, which counts as no events.
		File[] files = new File(manager.dir, "var/events").listFiles();
		for (File f : files == null ? new File[0] : files)
			if (f.getName().endsWith(".events")) all.append(Files.readString(f.toPath()));
		return all.toString();
	}

	@Test
	public void superUserManagesUsersAndLowerRightsAreRefused() throws Exception {
		login("admin", "admin");
		// Creating a name that already exists is refused, whatever the rights and password given.
		User.create("op", "op-pw", User.OPERATOR_RIGHTS);
		assertEquals(User.OPERATOR_RIGHTS, rightsOf("op"));
		try {
			User.create("op", "other", User.INFO_RIGHTS);
			fail("created twice");
		} catch (IllegalArgumentException e) {
			// already there
		}
		// getRightsAsString shows ALL_RIGHTS as "Super", and the user holding them may delete its
		// own entry.
		User.create("all", "all-pw", User.ALL_RIGHTS);
		assertEquals(User.ALL_RIGHTS, rightsOf("all"));
		assertEquals("Super", User.getRightsAsString(User.ALL_RIGHTS));
		login("all", "all-pw");
		User.delete("all"); // SUPER rights
		login("admin", "admin");
		// the rights are part of the stored password, so new rights take a new password
		User.changeRights("op", User.ADMIN_RIGHTS);
		User.setPassword("op", "op-pw2");
		assertEquals(User.ADMIN_RIGHTS, rightsOf("op"));

		// changePassword acts on the logged-in user and checks the old password first.
		login("op", "op-pw2");
		try {
			User.changePassword("wrong", "x-pw");
			fail("wrong old password taken");
		} catch (IllegalArgumentException e) {
			// refused
		}
		User.changePassword("op-pw2", "op-pw3");
		login("op", "op-pw3");
		// Each of the four calls must throw PermissionException for a user with ADMIN_RIGHTS; a
		// call that went through would leave the count below 4.
		int refused = 0;
		try { User.create("x", "x-pw", User.INFO_RIGHTS); } catch (PermissionException e) { refused++; }
		try { User.delete("admin"); } catch (PermissionException e) { refused++; }
		try { User.setPassword("admin", "x-pw"); } catch (PermissionException e) { refused++; }
		try { User.changeRights("admin", User.INFO_RIGHTS); } catch (PermissionException e) { refused++; }
		assertEquals(4, refused);

		login("admin", "admin");
		User.delete("op");
		assertEquals(-1, rightsOf("op"));
		assertEquals(User.SUPER_RIGHTS, rightsOf("admin"));
	}

	/**
	 * Answers the rights of the named user from User.list, or -1 when the name is not listed.
	 */
	private static int rightsOf(String name) throws Exception {
		for (User u : User.list())
			if (u.getName().equals(name)) return u.getRights();
		return -1;
	}

	@Test
	public void managerSettingsAreSavedAndReadBackAfterRestart() throws Exception {
		login("admin", "admin");
		SystemComponent mgr = Services.getManager();
		NodeConfiguration settings = mgr.getSystemSettings();
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Profile p : settings.getAllProfiles()) classes.add(p.getClass());
		// The profiles must come back in this order, so the order is part of what is checked.
		assertEquals(Arrays.asList(LoggerProfile.class, ManagerLogFileProfile.class, GeneralManagerProfile.class,
				AlarmProfile.class, DatabaseProfile.class), classes);
		assertEquals(30, settings.getProfile(GeneralManagerProfile.class).history.getIntValue());
		assertEquals(1000, settings.getProfile(AlarmProfile.class).notificationQueueSize.getIntValue());
		mgr.validateSystemSettings();

		// setSystemSettings takes -1 without complaint; only validateSystemSettings refuses it.
		settings.getProfile(GeneralManagerProfile.class).history.setValueAsString("-1");
		mgr.setSystemSettings(settings);
		try {
			mgr.validateSystemSettings();
			fail("negative history accepted");
		} catch (IllegalConfigurationException e) {
			// refused
		}
		// Valid values are set again before the restart, so the manager holds values it can read
		// back.
		settings.getProfile(GeneralManagerProfile.class).history.setValueAsString("45");
		settings.getProfile(DatabaseProfile.class).dbUser.setValueAsString("cmg");
		mgr.setSystemSettings(settings);
		// The runtime properties report the component name and a positive total memory.
		Properties p = mgr.getRunTimeProperties();
		assertEquals("MANAGER", p.getProperty("cmg.component.name"));
		assertTrue(Long.parseLong(p.getProperty("cmg.runtime.memory.total")) > 0);

		restart();
		settings = Services.getManager().getSystemSettings();
		assertEquals(45, settings.getProfile(GeneralManagerProfile.class).history.getIntValue());
		assertEquals("cmg", settings.getProfile(DatabaseProfile.class).dbUser.getValueAsString());
		// The log file size was never changed, so it reads back as 10485760, that is 10 × 1024 ×
		// 1024 bytes.
		assertEquals("10485760", settings.getProfile(ManagerLogFileProfile.class).moduleSize.getValueAsString());
	}

	@Test
	public void databasePortThatIsNoNumberLeavesTheDatabaseManagerStarting() throws Exception {
		login("admin", "admin");
		NodeConfiguration settings = Services.getManager().getSystemSettings();
		DatabaseProfile db = settings.getProfile(DatabaseProfile.class);
		// A port of "5432x" is no number, yet the restart still returns once every service
		// reports, DB_MGR included, and the database is not started.
		db.dbUrl.setValueAsString("127.0.0.1");
		db.dbPort.setValueAsString("5432x");
		Services.getManager().setSystemSettings(settings);
		restart(); // waits for each service, DB_MGR too
		assertFalse(Services.getDBManager().databaseIsStarted());
		// The empty URL and port 0 are saved back, so later restarts in this folder again start
		// with no database.
		db.dbUrl.setValueAsString("");
		db.dbPort.setValueAsString("0");
		Services.getManager().setSystemSettings(settings);
	}

	@Test
	public void terminateNeedsAdminThenEndsWithStatusTen() throws Exception {
		login("admin", "admin");
		User.create("oper", "oper-pw", User.OPERATOR_RIGHTS);
		login("oper", "oper-pw");
		try {
			Services.getManager().terminate(false);
			fail("terminated by an operator");
		} catch (PermissionException e) {
			// refused
		}
		login("admin", "admin");
		User.delete("oper");
		File pid = new File(manager.dir, "var/pid/localhost.manager.pid");
		assertTrue(pid.exists());
		// terminate(false) ends the manager's VM with exit status 10, and the pid file is gone
		// once it has exited; restart then brings it back for later tests.
		Services.getManager().terminate(false);
		assertEquals(10, manager.process().waitFor());
		assertFalse(pid.exists());
		restart();
	}

	@Test
	public void registryServesNodesIconsPalettesSettingsClassesAndLicences() throws Exception {
		login("admin", "admin");
		// No server node runs in this class, so the node list is empty.
		assertEquals(0, Services.getNodes().length);
		assertEquals("localhost.manager", Services.getManagerName());
		assertTrue(Services.isTimeInSync());
		// A time one minute ahead of this VM's clock counts as out of sync.
		Calendar late = Calendar.getInstance();
		late.add(Calendar.MINUTE, 1);
		assertFalse(Services.isTimeInSync(late));

		// A 2×2 GIF dropped into etc/reg is listed after Default and loads with its width of 2.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "gif", new File(manager.dir, "etc/reg/node.gif"));
		assertEquals("Default,node.gif", Services.getIcons());
		assertEquals(2, Services.loadIcon("node.gif").getIconWidth());
		try {
			// A name that leads out of etc/reg is refused with an IOException.
			Services.loadIcon("../users.ini");
			fail("read outside etc/reg");
		} catch (java.io.IOException e) {
			// refused
		}
		assertEquals("Front-End,Back-End,Processing", Services.getPaletteGroups());
		Services.addPaletteGroup("Billing");
		assertEquals("Front-End,Back-End,Processing,Billing", Services.getPaletteGroups());
		assertEquals(2, Services.getConnectionColors().length);

		LinkProfile link = new LinkProfile(null);
		link.peer.setValueAsString("smsc-1");
		// The profile is stored as etc/reg/sms.sys and loads back with its peer; an unknown name
		// loads as null.
		Services.saveSystemSettings("sms", link);
		assertTrue(new File(manager.dir, "etc/reg/sms.sys").exists());
		assertEquals("smsc-1", ((LinkProfile) Services.loadSystemSettings("sms")).peer.getValueAsString());
		assertNull(Services.loadSystemSettings("nosuch"));

		// The registry serves bytes equal to the compiled file under target/classes, and the
		// manager keeps no User.class file open afterwards.
		byte[] bytes = Services.getRegistry().getClass(User.class.getName());
		assertArrayEquals(Files.readAllBytes(new File("target/classes/cmg/services/User.class").toPath()), bytes);
		for (String file : Launcher.openFiles(manager.process()))
			assertFalse(file, file.endsWith("User.class"));
		try {
			Services.getRegistry().getClass("cmg.NoSuchClass");
			fail();
		} catch (ClassNotFoundException e) {
			// not there
		}
		assertNotNull(Services.getPerformanceTool());

		// Only the PersistentContainer service is listed, with no key item and a throughput value
		// of 0.
		LicenceKeyItem[] licences = Services.getLicences();
		assertEquals(1, licences.length);
		assertEquals("PersistentContainer", licences[0].getServiceName());
		assertNull(Services.getLicenceKeyItem("PersistentContainer"));
		assertEquals(0, Services.getThroughputLicenseValue());
		try {
			// Arbitrary bytes are refused as a licence, and no licence file is written for the
			// manager.
			Services.addLicense("any licence".getBytes(), "cmg.lic");
			fail("licence accepted");
		} catch (LicenseException e) {
			// no licence can be verified
		}
		assertFalse(new File(manager.dir, "etc/localhost.manager.lic").exists());
	}

	/** Settings of a system as an add-on keeps them. */
	public static class LinkProfile extends ConnectionProfile {
		private static final long serialVersionUID = 1L;
		/**
		 * A property named Peer with an empty default, which the registry test sets and reads back
		 * through a save and a load.
		 */
		public Property peer = new Property(this, "Peer", "", true);

		public LinkProfile(BaseSystem owner) {
			super(owner);
		}
	}

	@Test
	public void restartRestoresContextFile() throws Exception {
		// The context file exists from the class's start.
		File context = new File(manager.dir, "var/MANAGER.manager.dat");
		assertTrue(context.exists());
		String out = restart();
		assertFalse(out, out.contains("stored context")); // the message of a failed restore
		assertTrue(context.exists());
		// After the restart the file is still there, and no .bak copy is left beside it.
		assertFalse(new File(manager.dir, "var/MANAGER.manager.dat.bak").exists());
	}
}
