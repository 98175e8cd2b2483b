/*
 * Exercises the configuration manager over RMI from one shared client session, against a manager
 * started with an extra operator user. Each test uses its own configuration names, so none depends
 * on another's result. Results are checked in three places: the .cfg files under etc/reg, events
 * gathered by a collector registered for every event, and notification datagrams. This class binds
 * the alarm notification port itself before the manager starts, to catch those datagrams.
 */
package cmg.services;

import static org.junit.Assert.*;

import cmg.mgmt.notification.NotificationId;
import cmg.services.config.BaseSystem;
import cmg.services.config.Configuration;
import cmg.services.config.ConnectionException;
import cmg.services.events.ConfigurationChanged;
import cmg.services.events.ConfigurationListChanged;
import cmg.services.events.LockEvent;
import cmg.services.events.ResourceLock;
import cmg.util.IniFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The configuration manager's jobs over RMI, from a client logged in to one shared manager. */
public class ConfigManagerTest {
	private static ManagerProcess manager;
	private static DatagramSocket notifications;
	private static ConfigManager cm;
	private static EventsTest.Collector events;

	/**
	 * Discards no event, so the collector receives every kind.
	 */
	static class All implements EventFilter {
		public boolean shallBeDiscarded(Event event) { return false; }
	}

	@BeforeClass
	public static void start() throws Exception {
		// Bound before the manager starts, so notifications sent to that port arrive here; no
		// alarm server runs in this class.
		notifications = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Launcher.port("alarm.port.dutp")));
		// Makes receive throw after 15 s instead of blocking forever when the expected
		// notification never comes.
		notifications.setSoTimeout(15000);
		manager = new ManagerProcess();
		// op has operator rights only, which changeNeedsLockAndEnduserRights uses to get a
		// refusal.
		manager.seedUser("op", "op", User.OPERATOR_RIGHTS);
		manager.start();
		Services.openSession("admin", "admin");
		events = new EventsTest.Collector();
		Services.register(events, new All(), true);
		cm = Services.getConfigManager();
	}

	@AfterClass
	public static void stop() {
		Services.closeSession();
		if (manager != null) manager.close();
		if (notifications != null) notifications.close();
	}

	/** A configuration read in the client from a file: systems "name:type[>out,out]". */
	private static Configuration config(String name, String... systems) throws Exception {
		return ServerNodeTest.configuration(name, ServerNodeTest.systems(systems));
	}

	/**
	 * Two systems of the same type, a connected out to b.
	 */
	private static Configuration pair(String name) throws Exception {
		return config(name, "a:PersistentContainerSubManager>b", "b:PersistentContainerSubManager");
	}

	/**
	 * Where the manager stores a registered configuration.
	 */
	private static File file(String name) {
		return new File(manager.dir, "etc/reg/" + name + ".cfg");
	}

	@Test
	public void lockAndRegisterWritesFileRaisesEventsAndNotifies() throws Exception {
		Configuration c = pair("job1");
		// The lock is taken before register, which changeNeedsLockAndEnduserRights shows is
		// required.
		assertTrue(cm.lock("job1"));
		cm.register(c);
		IniFile saved = new IniFile(file("job1").getPath(), false);
		assertEquals("job1", saved.getValue("configuration", "name"));
		// The saved file also carries the job settings, checked here as 60 and 10.
		assertEquals("60", saved.getValue("configuration", "job.transactionTimeout"));
		assertEquals("10", saved.getValue("configuration", "job.processingThreadPoolSize"));
		assertEquals("PersistentContainerSubManager", saved.getValue("system.a", "type"));
		assertEquals("b", saved.getValue("system.a", "out"));
		events.await(LockEvent.class, e -> "job1".equals(e.getConfigName()) && e.wasLock());
		events.await(ConfigurationListChanged.class, e -> e.isNew() && "job1".equals(e.getChangedItem()));
		byte[] buf = new byte[65535];
		// Reads notifications until the CONFIG_UPDATED one for job1 and skips any others; a
		// receive timeout ends the loop with an exception.
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			notifications.receive(p);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, p.getLength()));
			// Skips a byte and a long, reads the id, then skips two strings; a third string is
			// read only for CONFIG_UPDATED and must be the configuration name.
			in.readByte();
			in.readLong();
			int id = in.readInt();
			in.readUTF();
			in.readUTF();
			if (id == NotificationId.CONFIG_UPDATED && in.readUTF().equals("job1")) break;
		}
	}

	@Test
	public void listsAndReadsBackConfigurations() throws Exception {
		assertTrue(cm.lock("job2"));
		cm.register(pair("job2"));
		assertTrue(Arrays.asList(cm.getConfigurations()).contains("job2"));
		assertTrue(Arrays.stream(cm.getConfigurationsArray()).anyMatch(c -> "job2".equals(c.getName())));
		Configuration r = cm.getConfiguration("job2");
		assertEquals("job2", r.getName());
		// Systems come back in the order a, b.
		assertEquals(Arrays.asList("a", "b"), new ArrayList<>(r.getSystems().keySet()));
		BaseSystem a = r.getAllSystems()[0];
		assertEquals("a", a.getName());
		assertEquals("PersistentContainerSubManager", a.getType().getName());
		assertSame(r, a.getConfig());
		assertNotNull(a.getMainProfile());
		assertEquals(1, a.getSettings().getOutConnections().length);
		// The out connection resolves to the very object held under b in the same configuration.
		assertSame(r.getSystems().get("b"), a.getSettings().getOutConnections()[0]);
		assertEquals(0, r.getSystems().get("b").getSettings().getOutConnections().length);
	}

	@Test
	public void changeNeedsLockAndEnduserRights() throws Exception {
		assertTrue(cm.lock("job3"));
		cm.register(pair("job3"));
		// A second register while the lock is still held replaces the configuration, here adding a
		// third system c.
		cm.register(config("job3", "a:PersistentContainerSubManager>b,c", "b:PersistentContainerSubManager",
				"c:PersistentContainerSubManager"));
		assertEquals("b,c", new IniFile(file("job3").getPath(), false).getValue("system.a", "out"));
		events.await(ConfigurationChanged.class, e -> "job3".equals(e.getConfigName()));
		// Registering doesn't release the lock.
		assertTrue(cm.isLocked("job3"));
		assertTrue(cm.unlock("job3"));
		assertFalse(cm.isLocked("job3"));
		try {
			cm.register(pair("job3"));
			fail("registered without the lock");
		} catch (IllegalStateException expected) {
		}
		assertTrue(cm.lock("job3"));
		// op lacks ENDUSER rights; finally switches back so the rest of the class runs as admin.
		Services.openSession("op", "op");
		try {
			cm.register(pair("job3"));
			fail("registered without ENDUSER rights");
		} catch (PermissionException expected) {
		} finally {
			Services.openSession("admin", "admin");
		}
		// Still three systems, so neither refused register wrote the file.
		assertEquals(3, Configuration.read(file("job3").getPath()).getAllSystems().length);
	}

	@Test
	public void unregisterResourceLocksRuntimeUpdateAndSaveConfig() throws Exception {
		assertTrue(cm.lock("job4"));
		cm.register(pair("job4"));
		// Unregistering deletes the file and raises a list-changed event marked not new.
		assertTrue(cm.unregister("job4"));
		assertFalse(file("job4").exists());
		events.await(ConfigurationListChanged.class, e -> !e.isNew() && "job4".equals(e.getChangedItem()));

		assertNull(cm.getResourceLock("job4r"));
		assertTrue(cm.lockResource("job4r"));
		ResourceLock lock = cm.getResourceLock("job4r");
		assertTrue(lock.wasLock());
		assertEquals("job4r", lock.getResource());
		// runtimeUpdate is allowed only while the resource lock is held, and it writes the same
		// etc/reg file as register.
		cm.runtimeUpdate(pair("job4r"));
		assertEquals("b", new IniFile(file("job4r").getPath(), false).getValue("system.a", "out"));
		assertTrue(cm.unlockResource("job4r"));
		assertNull(cm.getResourceLock("job4r"));
		try {
			cm.runtimeUpdate(pair("job4r"));
			fail("updated without the resource lock");
		} catch (IllegalStateException expected) {
		}

		// saveConfig replaces the file with the one-system configuration, so a's out is empty and
		// system b is gone.
		Services.saveConfig(config("job4r", "a:PersistentContainerSubManager"));
		assertEquals("", new IniFile(file("job4r").getPath(), false).getValue("system.a", "out"));
		assertNull(new IniFile(file("job4r").getPath(), false).getValue("system.b", "type"));
	}

	@Test
	public void remoteFilesBrowseReadAndStore() throws Exception {
		RemoteFileSystemView view = cm.getFileSystemView();
		assertTrue(Arrays.asList(view.getRoots()).contains(new File("/")));
		File etc = new File(manager.dir, "etc");
		assertTrue(Arrays.asList(view.getFiles(etc, true)).contains(new File(etc, "model.ini")));
		assertEquals(manager.dir, view.getParentDirectory(etc));
		// The root has no parent and yields null.
		assertNull(view.getParentDirectory(new File("/")));
		File model = new File(etc, "model.ini");
		assertArrayEquals(Files.readAllBytes(model.toPath()), view.getFileContent(model.getPath()));
		File stored = new File(manager.dir, "stored.txt");
		view.storeFile("stored\n".getBytes(), stored.getPath());
		assertEquals("stored\n", Files.readString(stored.toPath()));
		try {
			// Storing into a missing directory fails in the manager and reaches the client as
			// RemoteException.
			view.storeFile("lost\n".getBytes(), new File(manager.dir, "nosuch/stored.txt").getPath());
			fail("stored into a missing folder");
		} catch (RemoteException expected) {
		}
		assertEquals(Launcher.port("manager.port.fileserver"), cm.getFileServer().getPort());
	}

	@Test
	public void configurationRulesOnReadAndName() throws Exception {
		try {
			// The type is checked while the file is read in the client, so nothing reaches the
			// manager.
			config("bad", "a:NoSuchType");
			fail("unknown type accepted");
		} catch (IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("NoSuchType"));
		}
		try {
			config("bad", "a:PersistentContainerSubManager>nosuch");
			fail("connection to an unknown system accepted");
		} catch (ConnectionException expected) {
		}
		assertNull(cm.getConfiguration("nosuch"));
		try {
			// A name that would leave etc/reg is refused outright, unlike an unknown name, which
			// yields null.
			cm.getConfiguration("../users");
			fail("a name outside etc/reg accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
