/*
 * Runs one server node through restarts in a fixed order: the a_, b_, c_ prefixes set the
 * sequence, and each test leaves the processes as the next expects. Setup registers two
 * configurations before the node starts; the first test starts one, assigns the other, restarts
 * the node and waits until both states return, the second restarts the manager without its context
 * file, and the third terminates the node.
 */
package cmg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A server node across restarts: its own (context file), the manager's, and its end by terminate. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerRestartTest {
	static ManagerProcess manager;
	static ServerProcess server;

	@BeforeClass
	public static void startManagerAndServer() throws Exception {
		manager = new ManagerProcess();
		ServerNodeTest.addProbeType(manager);
		manager.start();
		Services.openSession("admin", "admin");
		ServerNodeTest.register("kept", "k1");
		ServerNodeTest.register("idle", "i1");
		server = new ServerProcess().start();
	}

	@AfterClass
	public static void stopAll() {
		if (server != null) server.close();
		if (manager != null) manager.close();
	}

	@Test
	public void a_restartedServerStartsAndAssignsAgainFromItsContextFile() throws Exception {
		ConfigurableNode node = ServerNodeTest.awaitNode();
		node.setConfiguration("kept");
		node.start("kept");
		node.setConfiguration("idle");
		// the node writes its context file at a change of state once its JobStarter has run
		File context = new File(server.dir, "var/SERVER1.server.dat");
		long end = System.currentTimeMillis() + 20000;
		// Pause and resume are changes of state, so each round gives the node another chance to
		// write the file.
		while (!context.exists()) {
			assertTrue("no context file", System.currentTimeMillis() < end);
			Thread.sleep(200);
			node.pause("kept");
			node.resume("kept");
		}
		server.close();
		// start reuses the same folder, so the restarted node finds its context file there.
		server.start();
		node = ServerNodeTest.awaitNode();
		end = System.currentTimeMillis() + 20000;
		// The loop ends on success or after twenty seconds; the asserts then show which state is
		// wrong.
		while (!(inState(node, "kept", 3) && inState(node, "idle", 2)) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertEquals(3, node.getState("kept"));
		assertEquals(2, node.getState("idle"));
	}

	/** The node restarts its configurations in its own time (JobStarter). */
	static boolean inState(ConfigurableNode node, String name, int state) throws Exception {
		for (cmg.services.config.Configuration c : node.getConfigurations())
			if (c.getName().equals(name) && c.getState() == state) return true;
		return false;
	}

	@Test
	public void b_serverIsListedAgainAfterManagerRestart() throws Exception {
		manager.close();
		// without its context file the manager learns of the node only when the node registers again
		assertTrue(new File(manager.dir, "var/MANAGER.manager.dat").delete());
		manager.start();
		Services.openSession("admin", "admin");
		// kept still reads 3, so restarting the manager did not stop the node's configuration.
		assertEquals(3, ServerNodeTest.awaitNode().getState("kept"));
	}

	@Test
	public void c_terminateStopsAllAndEndsTheVmWithTen() throws Exception {
		ServerNodeTest.awaitNode().getSystemComponent().terminate(false);
		assertTrue(server.process().waitFor(30, TimeUnit.SECONDS));
		// Exit value 10 and a STOPPING heartbeat mark the end by terminate, and the kept
		// configuration's lock is released.
		assertEquals(10, server.process().exitValue());
		assertFalse(Services.getConfigManager().isLocked("kept"));
		File heartbeat = new File(server.dir, "var/" + ServerProcess.nodeName() + ".heartbeat");
		assertTrue(Files.readString(heartbeat.toPath()).contains(",STOPPING,"));
	}
}
