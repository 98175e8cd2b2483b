/*
 * Starts a manager, a server (SERVER1) and an alarm server, each in its own temporary folder and
 * each given a settings file before it starts. Through an RMI session it then checks the log files
 * the three write, a level change on the server, and changes to the server's number of log files.
 * The processes and the session live in static fields that startRoles sets once and stopRoles
 * ends. A change one test makes therefore stays for the tests after it, such as the server's file
 * count raised to 3 or the level saved for cfgLog. Every wait is a polling loop with a fixed time
 * limit.
 */
package cmg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.logging.profiles.LoggerProfile;
import cmg.logging.profiles.ServerLogFileProfile;
import cmg.services.config.NodeConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log files and log levels of a manager, a server and an alarm server, each started as the README
 * starts it, with a settings file that gives small logs (100 bytes, 2 files) and FINER levels.
 */
public class LoggingTest {
	/**
	 * Saved level entries as written to savedString, each "logger,LEVEL;" with the logger name
	 * kept as it stands, spaces included; the level test expects the first entry back in the tree
	 * string.
	 */
	private static final String LEVELS = "module.Online Module,FINER;module.Communication.UDP,FINER;";
	private static ManagerProcess manager;
	private static ServerProcess server, alarm;

	@BeforeClass
	public static void startRoles() throws Exception {
		// Each configuration holds one system, sysA, and the level test expects the tree to list
		// business.cfgLog.sysA once cfgLog is assigned; the three are written before the manager
		// starts and are assigned by the level and file-count tests.
		manager = new ManagerProcess();
		settings(manager.dir, "MANAGER", "ManagerLogFileProfile");
		for (String cfg : new String[] { "cfgLog", "cfgKept", "cfgReload" })
			write(new File(manager.dir, "etc/reg/" + cfg + ".cfg"),
					"[configuration]\nname=" + cfg + "\n[system.sysA]\ntype=PersistentContainerSubManager\n");
		manager.start();
		server = new ServerProcess();
		// Each settings file goes into the role's folder before that role starts, so every role
		// runs with the 100-byte, 2-file profile.
		settings(server.dir, "SERVER1", "ServerLogFileProfile");
		alarm = new ServerProcess("ALARM_SERVER");
		settings(alarm.dir, "ALARM_SERVER", "AlarmLogFileProfile");
		server.start();
		alarm.start();
		// The session opened here is the one Services.getNodes and the node calls in the tests run
		// under.
		Services.openSession("admin", "admin");
	}

	@AfterClass
	public static void stopRoles() throws Exception {
		// Either field can still be null when startRoles failed partway; the servers are ended
		// before the manager they registered with.
		for (ServerProcess p : new ServerProcess[] { server, alarm })
			if (p != null)
				p.close();
		if (manager != null)
			manager.close();
	}

	@Test
	public void eachRoleWritesItsLogsSizedAndRotatedByItsProfile() throws Exception {
		File[] logs = { new File(manager.dir, "var/log/MANAGER.System."), new File(server.dir, "var/log/SERVER1.System."),
				new File(alarm.dir, "var/log/ALARM_SERVER.System.") };
		for (File log : logs) {
			// Each record passes 100 bytes, so each rotation leaves one record in file 1.
			String rotated = await(new File(log.getPath() + "1.log"), "Time:");
			// A split with limit -1 keeps trailing empty pieces, so the piece count minus one is
			// the number of "Time:" markers: "x Time: y" splits into 2 pieces, one record.
			assertEquals(log + ": " + rotated, 1, rotated.split("Time:", -1).length - 1);
			assertTrue(new File(log.getPath() + "0.log").exists());
			if (log.getPath().contains("SERVER1"))
				continue; // job 3 raises the server's number of files
			// With moduleNumber 2 only files 0 and 1 may exist for the manager and the alarm
			// server.
			assertFalse(log.getPath(), new File(log.getPath() + "2.log").exists());
		}
		assertTrue(new File(server.dir, "var/log/SERVER1.Business.0.log").exists());
		assertTrue(new File(server.dir, "var/log/SERVER1.Transaction.0.log").exists());
	}

	@Test
	public void levelChangeAppliesIsSavedShowsInTreeAndSurvivesRestart() throws Exception {
		ConfigurableNode node = (ConfigurableNode) node("SERVER1");
		node.setConfiguration("cfgLog");
		SystemComponent c = node.getSystemComponent();
		NodeConfiguration settings = c.getSystemSettings();
		LoggerProfile profile = settings.getProfile(LoggerProfile.class);
		String tree = profile.treeString.getValueAsString();
		assertTrue(tree, tree.contains("transaction.cfgLog,SEVERE;") && tree.contains("business.cfgLog.sysA,SEVERE;")
				&& tree.contains("module.Online Module,FINER;"));

		// A change is written to changedString; after setSystemSettings and notifyUpdate it must
		// be merged into the tree and saved strings, and changedString must be emptied.
		profile.changedString.setValueAsString("business.cfgLog.sysA,FINER;");
		c.setSystemSettings(settings);
		c.notifyUpdate();
		profile = c.getSystemSettings().getProfile(LoggerProfile.class);
		assertTrue(profile.treeString.getValueAsString().contains("business.cfgLog.sysA,FINER;"));
		assertTrue(profile.savedString.getValueAsString().contains("business.cfgLog.sysA,FINER;"));
		assertEquals("", profile.changedString.getValueAsString());

		// the node writes its context file at a change of state once its JobStarter has run
		File context = new File(server.dir, "var/SERVER1.server.dat");
		// The stop is the loop's update step, so each pass starts and then stops the node before
		// the file is checked again; the test gives up after 20 s.
		for (long end = System.currentTimeMillis() + 20000; !context.exists(); node.stop("cfgLog", false)) {
			assertTrue("no context file", System.currentTimeMillis() < end);
			Thread.sleep(200);
			node.start("cfgLog");
		}
		// The count taken before the close lets the next loop see the ended node leave the
		// manager's list; if it never leaves, that loop just ends after 30 s without failing.
		int nodes = Services.getNodes().length;
		server.close();
		assertFalse(server.process().isAlive());
		// The manager lets go of the ended node before the new one registers under the same name.
		long end = System.currentTimeMillis() + 30000;
		while (Services.getNodes().length == nodes && System.currentTimeMillis() < end)
			Thread.sleep(200);
		server.start();
		// The server assigns its configuration again a second after it starts.
		end = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(500);
			// The node is looked up again on each pass, since the old reference belongs to the
			// ended process.
			tree = node("SERVER1").getSystemComponent().getSystemSettings().getProfile(LoggerProfile.class).treeString
					.getValueAsString();
		} while (!tree.contains("business.cfgLog.sysA") && System.currentTimeMillis() < end);
		// Seeing FINER after the restart shows that the saved change outlived the process.
		assertTrue(tree, tree.contains("business.cfgLog.sysA,FINER;"));
	}

	@Test
	public void refusedNumberOfFilesKeepsTheServerLogAndAChangedOneReloadsItOnItsOwnName() throws Exception {
		ConfigurableNode node = (ConfigurableNode) node("SERVER1");
		SystemComponent c = node.getSystemComponent();
		NodeConfiguration settings = c.getSystemSettings();
		ServerLogFileProfile files = settings.getProfile(ServerLogFileProfile.class);
		// Zero files is set through the profile, and the refusal comes from notifyUpdate, not from
		// setSystemSettings.
		files.moduleNumber.setValueAsString("0");
		c.setSystemSettings(settings);
		try {
			c.notifyUpdate();
			fail("0 files accepted");
		} catch (IllegalArgumentException e) {
			// FileHandler refuses it
		}
		// Deleting file 1 and waiting for it to come back shows that the log opened before the
		// refused change still writes and rotates.
		File rotated = new File(server.dir, "var/log/SERVER1.System.1.log");
		assertTrue(rotated.delete());
		node.setConfiguration("cfgKept"); // logs a record, which the log still open rotates into file 1
		await(rotated, "Time:");

		// Three files are accepted, so the next rotation must reach file 2.
		files.moduleNumber.setValueAsString("3");
		c.setSystemSettings(settings);
		c.notifyUpdate();
		node.setConfiguration("cfgReload"); // logs a record, which rotates into a third file
		await(new File(server.dir, "var/log/SERVER1.System.2.log"), "Time:");
		String[] names = new File(server.dir, "var/log").list();
		// java.util.logging.FileHandler appends ".1" to a name whose files another handler still
		// locks, so no such name may appear after the reload.
		assertFalse(Arrays.toString(names), Arrays.toString(names).contains(".log.1"));
	}

	/**
	 * Returns the first registered node whose component name matches; a node whose call fails with
	 * RemoteException is skipped, and no match fails the test with an AssertionError.
	 */
	private static Node node(String component) throws Exception {
		for (Node n : Services.getNodes())
			try {
				if (component.equals(n.getSystemComponent().getComponentName()))
					return n;
			} catch (java.rmi.RemoteException e) {
				// a node that ended and is not yet unregistered
			}
		throw new AssertionError(component + " is not registered");
	}

	/**
	 * Polls every 200 ms for up to 15 s until the file exists and holds the text, but asserts only
	 * that the file exists, so callers check the text themselves; it returns the content read
	 * last.
	 */
	private static String await(File file, String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!(file.exists() && Files.readString(file.toPath()).contains(text)) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue(file + " has no " + text, file.exists());
		return Files.readString(file.toPath());
	}

	/**
	 * Writes the role's INI settings: a LoggerProfile section with LEVELS as savedString, and the
	 * given log-file profile section with moduleSize 100 and moduleNumber 2.
	 */
	private static void settings(File dir, String component, String logProfile) throws Exception {
		write(new File(dir, "etc/" + component + ".settings.ini"), "[LoggerProfile]\nsavedString=" + LEVELS + "\n["
				+ logProfile + "]\nmoduleSize=100\nmoduleNumber=2\n");
	}

	private static void write(File file, String text) throws Exception {
		// Parent folders are created first, since etc or etc/reg may not yet exist;
		// Files.writeString replaces any earlier content.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}
}
