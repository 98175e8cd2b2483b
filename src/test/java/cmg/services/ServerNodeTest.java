/*
 * Starts a manager with the Probe type in its model plus one server node VM, then drives the
 * node's configuration jobs through its stub: assign, start, pause, resume, stop, update and
 * remove, and the states, locks, counters, alarms and compiled code that follow. Static helpers
 * build configuration files from short system specs, register them under the config manager's
 * lock, find the node and read counters; RuntimeControlTest and ServerRestartTest reuse them.
 * Tests share the one node, so each uses its own configuration name.
 */
package cmg.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.logging.profiles.ServerLogFileProfile;
import cmg.mgmt.notification.NotificationId;
import cmg.services.config.Configuration;
import cmg.services.config.IllegalConfigurationException;
import cmg.services.config.NodeConfiguration;
import cmg.services.config.Property;
import cmg.services.counter.Counter;
import cmg.util.IniFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The configuration jobs of a server node, over RMI from a logged-in client. */
public class ServerNodeTest {
	static ManagerProcess manager;
	static ServerProcess server;
	static ConfigurableNode node;

	/** The model entry of the test add-on ProbeActivity. */
	static void addProbeType(ManagerProcess m) throws Exception {
		// Every caller runs this before manager.start.
		Files.writeString(new File(m.dir, "etc/model.ini").toPath(),
				"\n[Probe]\nactivity=cmg.services.ProbeActivity\nlicence=Probe\n",
				java.nio.file.StandardOpenOption.APPEND);
	}

	/** The sections of systems "name[:type][>out,out]", of type Probe when none is given. */
	static String systems(String... systems) {
		StringBuilder ini = new StringBuilder();
		for (String s : systems) {
			// For "a1>a2" parts is [a1, a2] and typed is [a1, Probe]; for
			// "store:PersistentContainerSubManager" typed is [store,
			// PersistentContainerSubManager, Probe] and the appended default is ignored.
			String[] parts = s.split(">");
			String[] typed = (parts[0] + ":Probe").split(":");
			ini.append("\n[system.").append(typed[0]).append("]\ntype=").append(typed[1]).append("\n");
			if (parts.length > 1) ini.append("out=").append(parts[1]).append("\n");
		}
		return ini.toString();
	}

	/** A configuration read from a file: the lines given follow its name in the [configuration] section. */
	static Configuration configuration(String name, String lines) throws Exception {
		// Each call writes its own temp file, so registering a name again with new lines reads
		// fresh content.
		File file = File.createTempFile(name, ".cfg");
		Files.writeString(file.toPath(), "[configuration]\nname=" + name + "\n" + lines);
		// The file is parsed here, so a bad congestion model already fails in this call with an
		// IOException.
		return new Configuration(new IniFile(file.getPath(), false));
	}

	/** Registers a configuration through the config manager. */
	static void register(Configuration c) throws Exception {
		ConfigManager cm = Services.getConfigManager();
		// register needs the name's lock; the assert fails the test when it cannot be taken.
		assertTrue(cm.lock(c.getName()));
		cm.register(c);
		cm.unlock(c.getName());
	}

	static void register(String name, String... systems) throws Exception {
		register(configuration(name, systems(systems)));
	}

	/** Waits until the manager lists the node and answers it as a ConfigurableNode. */
	static ConfigurableNode awaitNode() throws Exception {
		// Sixty seconds covers the node VM's start and its registration with the manager.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			for (Node n : Services.getNodes()) {
				try {
					if (n.getName().equals(ServerProcess.nodeName())) return (ConfigurableNode) n;
				} catch (java.rmi.RemoteException stale) {
					// a node of a VM that has gone, until the manager drops it
				}
			}
			Thread.sleep(300);
		}
		throw new AssertionError("node not registered: " + ServerProcess.nodeName());
	}

	static Number counter(ConfigurableNode node, String key) throws Exception {
		// Counters print as key=value, so adding "=" picks only the exact key and not longer keys
		// that start with it; null means none matched.
		for (Counter c : node.getCounters())
			if (c.toString().startsWith(key + "=")) return c.getValue();
		return null;
	}

	@BeforeClass
	public static void startManagerAndServer() throws Exception {
		manager = new ManagerProcess();
		addProbeType(manager);
		manager.start();
		Services.openSession("admin", "admin");
		server = new ServerProcess().start();
		node = awaitNode();
	}

	@AfterClass
	public static void stopAll() {
		if (server != null) server.close();
		if (manager != null) manager.close();
	}

	@Test
	public void serverRegistersWritesPidFileAndHeartbeat() throws Exception {
		assertTrue(new File(server.dir, "var/pid/localhost.server.pid").exists());
		assertTrue(new File(server.dir, "var/log/SERVER1.System.0.log").exists());
		File heartbeat = new File(server.dir, "var/" + ServerProcess.nodeName() + ".heartbeat");
		assertTrue(Files.readString(heartbeat.toPath()).startsWith(ServerProcess.nodeName() + ",RUNNING,"));
	}

	@Test
	public void setConfigurationMakesOneActivityPerSystemAndRefusesUnknownOrTwice() throws Exception {
		register("assign", "a1>a2", "a2");
		node.setConfiguration("assign");
		// 2 is the state these tests read for a configuration assigned but not started.
		assertEquals(2, node.getState("assign"));
		String[] names = node.getActivityNames("assign");
		Arrays.sort(names);
		assertArrayEquals(new String[] { "a1", "a2" }, names);
		try {
			node.setConfiguration("assign");
			fail("assigned twice");
		} catch (IllegalConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already assigned"));
		}
		try {
			node.setConfiguration("nosuch");
			fail("unknown configuration assigned");
		} catch (IllegalConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("doesn't exist"));
		}
	}

	@Test
	public void failedInitializeLeavesStateFourAndCanBeStartedAgain() throws Exception {
		register("fails", "f1>f2", "f2");
		node.setConfiguration("fails");
		// Only f2 is flagged, so f1 initializes, f2 fails and the whole start is refused.
		File failFlag = new File(server.dir, "var/fail.f2");
		assertTrue(failFlag.createNewFile());
		// Binding the alarm port on loopback lets the test read the node's notification datagrams;
		// the timeout makes receive fail instead of hanging.
		try (DatagramSocket alarms = new DatagramSocket(Launcher.port("alarm.port.dutp"), InetAddress.getLoopbackAddress())) {
			alarms.setSoTimeout(10000);
			assertStartRefused("fails", "Failed to start activity: f2");
			awaitNotification(alarms, NotificationId.CONFIG_SYSTEM_FAILED, "fails.f2");
			assertTrue(failFlag.delete());
			// a start refused by the saved system settings ends the same way
			SystemComponent c = node.getSystemComponent();
			NodeConfiguration settings = c.getSystemSettings();
			Property number = settings.getProfile(ServerLogFileProfile.class).moduleNumber;
			String files = number.getValueAsString();
			// A module number of 0 in the saved log file settings makes the next start fail with a
			// message about at least one file.
			number.setValueAsString("0");
			c.setSystemSettings(settings);
			assertStartRefused("fails", "at least one file");
			number.setValueAsString(files);
			c.setSystemSettings(settings);
			node.start("fails");
			assertEquals(3, node.getState("fails"));
			assertTrue(Services.getConfigManager().isLocked("fails"));
			// After the successful start f1's counter reads 1, and a cease notification for f2
			// follows the earlier failure.
			assertEquals(1L, counter(node, "fails/f1.active"));
			awaitNotification(alarms, NotificationId.CONFIG_SYSTEM_FAILED_CEASE, "fails.f2");
		}
		node.stop("fails", false);
	}

	@Test
	public void engineThatCannotBeSetUpLeavesStateFourAndCanBeRemoved() throws Exception {
		// 60s is not a number, so start throws NumberFormatException itself, not
		// IllegalConfigurationException.
		register(configuration("engine", "job.transactionTimeout=60s\n" + systems("e1")));
		node.setConfiguration("engine");
		try {
			node.start("engine");
			fail("started with a transaction timeout that is no number");
		} catch (NumberFormatException e) {
			// refused
		}
		assertEquals(4, node.getState("engine"));
		// Even this failure releases the lock, so the configuration can be removed.
		assertFalse(Services.getConfigManager().isLocked("engine"));
		node.removeConfiguration("engine", true);
	}

	/** A refused start: the exception names the cause, the configuration is in state 4 and unlocked. */
	static void assertStartRefused(String configuration, String cause) throws Exception {
		try {
			node.start(configuration);
			fail("started although: " + cause);
		} catch (IllegalConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(cause));
		}
		assertEquals(4, node.getState(configuration));
		assertFalse(Services.getConfigManager().isLocked(configuration));
	}

	/** Reads notification datagrams (as Notification.toBytes writes them) until one has the id and source. */
	static void awaitNotification(DatagramSocket socket, int id, String source) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
		// Non-matching notifications are skipped; the socket timeout ends the wait with an
		// exception if none matches.
		while (true) {
			socket.receive(packet);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
			// Fields are read in order: a byte, a long, the int id, one string skipped, then the
			// source string; a short packet ends in EOFException.
			in.readByte();
			in.readLong();
			int got = in.readInt();
			in.readUTF();
			if (got == id && in.readUTF().equals(source)) return;
		}
	}

	@Test
	public void startCompilesTheConfigurationsJavaCodeAndRefusesCodeThatDoesNotCompile() throws Exception {
		register("code", "j1");
		node.setConfiguration("code");
		// Java sources under classes/<configuration>/ are compiled at start, and the class file
		// lands in classes/p/.
		File source = new File(server.dir, "classes/code/p/Hello.java");
		source.getParentFile().mkdirs();
		Files.writeString(source.toPath(), "package p; class Hello { int x = ; }");
		try {
			node.start("code");
			fail("started with code that does not compile");
		} catch (IllegalConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("compiler problems"));
		}
		assertEquals(4, node.getState("code"));
		Files.writeString(source.toPath(), "package p; class Hello { int x = 1; }");
		node.start("code");
		assertTrue(new File(server.dir, "classes/p/Hello.class").exists());
		node.stop("code", false);
	}

	@Test
	public void stateRulesRefuseStartTwicePauseWhenStoppedAndRemoveWhenRunning() throws Exception {
		register("rules", "r1");
		node.setConfiguration("rules");
		try {
			node.pause("rules");
			fail("paused while not running");
		} catch (IllegalStateException e) {
		}
		node.start("rules");
		try {
			node.start("rules");
			fail("started twice");
		} catch (IllegalStateException e) {
		}
		try {
			node.removeConfiguration("rules", true);
			fail("removed while running");
		} catch (IllegalStateException e) {
		}
		// Each refused step throws IllegalStateException and leaves the configuration running.
		assertEquals(3, node.getState("rules"));
		node.stop("rules", false);
	}

	@Test
	public void countersAndMetersOfEngineAndActivities() throws Exception {
		register("count", "c1", "store:PersistentContainerSubManager");
		node.setConfiguration("count");
		node.start("count");
		assertEquals(3, node.getConfiguration("count").getState());
		assertTrue(Arrays.stream(node.getConfigurations()).anyMatch(c -> c.getName().equals("count")));
		assertEquals(0L, counter(node, "count/transactions.rejected"));
		assertEquals(0L, counter(node, "count/c1.queued"));
		// Meters are keyed first by owner, here configuration/system, then by meter name.
		Map<String, Map<String, cmg.services.performance.MeterStatisticsHolder>> meters = node.getMetersByOwner("count");
		assertTrue(meters.toString(), meters.get("count/c1").containsKey("External Time"));
		Services.updateCounterValues();
		node.stop("count", false);
	}

	@Test
	public void pauseResumeStopStopAllAndRemove() throws Exception {
		register("life", "l1");
		node.setConfiguration("life");
		node.start("life");
		node.pause("life");
		// 8 is the state read while paused; resume brings it back to 3.
		assertEquals(8, node.getState("life"));
		node.resume("life");
		assertEquals(3, node.getState("life"));
		node.stop("life", false);
		assertEquals(2, node.getState("life"));
		// Stopping runs deactivate, which sets the Probe counter back to 0.
		assertEquals(0L, counter(node, "life/l1.active"));
		assertFalse(Services.getConfigManager().isLocked("life"));
		node.start("life");
		// stopAll also stops this configuration, back to state 2.
		node.stopAll(false);
		assertEquals(2, node.getState("life"));
		node.removeConfiguration("life", true);
		try {
			node.getState("life");
			fail("still assigned");
		} catch (IllegalConfigurationException e) {
		}
		assertFalse(Services.getConfigManager().isAssigned("life"));
	}

	@Test
	public void updateConfigurationRecreatesActivitiesFromTheRegisteredOne() throws Exception {
		register("upd", "u1");
		node.setConfiguration("upd");
		// Registering upd again replaces the registered configuration; the node keeps its own copy
		// until updateConfiguration.
		register("upd", "u1>u2", "u2");
		node.updateConfiguration("upd", false, true);
		String[] names = node.getActivityNames("upd");
		Arrays.sort(names);
		assertArrayEquals(new String[] { "u1", "u2" }, names);
		assertEquals(2, node.getState("upd"));
		assertFalse(Services.getConfigManager().isLocked("upd"));
	}
}
