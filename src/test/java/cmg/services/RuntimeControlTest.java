/*
 * Starts a manager and one server node in separate VMs, then checks through the node and config
 * manager stubs how a congestion trigger moves the level and rejects transactions, how the trace
 * gathers finished transactions and filters them with XSLT, and what the activity tester reports.
 * Setup appends a Link type to the model before the manager starts and registers the event
 * collector before the node starts. All tests share the one node, so each uses its own
 * configuration name and stops it at the end.
 */
package cmg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cmg.runtime.congestion.event.CongestionLevelChangeEvent;
import cmg.runtime.congestion.event.TriggerLevelUpdateEvent;
import cmg.services.config.ActivityTesterConfiguration;
import cmg.logging.profiles.LoggerProfile;
import cmg.services.config.NodeConfiguration;
import cmg.services.config.IllegalConfigurationException;
import cmg.services.events.LogEvent;
import cmg.services.trace.TraceFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Congestion control, trace and the activity tester of a server node, over RMI from a logged-in client. */
public class RuntimeControlTest {
	static ManagerProcess manager;
	static ServerProcess server;
	static ConfigurableNode node;
	static ConfigManager configs;
	/**
	 * Filled with the events that Watched lets through; tests block on it with await, by event
	 * type and predicate.
	 */
	static EventsTest.Collector events;

	/** Keeps the events the tests wait for; the manager loads it from the class path it shares with the tests. */
	public static class Watched implements EventFilter {
		private static final long serialVersionUID = 1L;

		public boolean shallBeDiscarded(Event e) {
			// Returning true drops an event, so only these three kinds reach the collector.
			return !(e instanceof LogEvent || e instanceof CongestionLevelChangeEvent || e instanceof TriggerLevelUpdateEvent);
		}
	}

	@BeforeClass
	public static void startManagerAndServer() throws Exception {
		manager = new ManagerProcess();
		ServerNodeTest.addProbeType(manager);
		// The congestion test's system.link needs this Link type, and it is appended before
		// manager.start.
		Files.writeString(new File(manager.dir, "etc/model.ini").toPath(),
				"\n[Link]\nactivity=cmg.services.LinkActivity\nlicence=Link\n", StandardOpenOption.APPEND);
		manager.start();
		Services.openSession("admin", "admin");
		configs = Services.getConfigManager();
		events = new EventsTest.Collector();
		// Registered before the node VM starts, so the collector is in place for every event the
		// tests await.
		Services.register(events, new Watched(), true);
		server = new ServerProcess().start();
		node = ServerNodeTest.awaitNode();
	}

	@AfterClass
	public static void stopAll() {
		if (server != null) server.close();
		if (manager != null) manager.close();
	}

	/**
	 * Registers, assigns and starts in that order; the node refuses a second assignment of a name,
	 * hence one name per test.
	 */
	static void registerAndStart(String name, String subjects) throws Exception {
		ServerNodeTest.register(ServerNodeTest.configuration(name, subjects));
		node.setConfiguration(name);
		node.start(name);
	}

	/**
	 * Runs the given number of transactions into one system of a configuration on this node; an
	 * unknown system, a count of 0 or a stopped configuration are refused with exceptions.
	 */
	static void test(String configuration, String system, int transactions) throws Exception {
		configs.executeActivityTester(ServerProcess.nodeName(), configuration,
				new ActivityTesterConfiguration(system, transactions));
	}

	@Test
	public void congestionTriggerRejectsRequestsAndANewModelIsTakenWhileRunning() throws Exception {
		String systems = "[system.link]\ntype=Link\n\n[system.store]\ntype=PersistentContainerSubManager\n\n";
		registerAndStart("cong", systems + "[congestion]\nlevel.1=100\ntrigger.link=1\n");
		assertEquals("[cong/link]", Arrays.toString(Services.getComTriggerMonitors(configs.getConfiguration("cong"))));
		assertEquals(0, node.getCurrentCongestionState("cong").get(0).getLevel());
		assertTrue(node.getActiveTriggerLevels("cong").isEmpty());
		assertThrows(IllegalConfigurationException.class, () -> node.getCurrentCongestionState("nosuch"));
		assertThrows(IllegalConfigurationException.class, () -> node.getActiveTriggerLevels("nosuch"));

		File down = new File(server.dir, "var/down.link");
		assertTrue(down.createNewFile());
		test("cong", "link", 1); // admitted; the link reports its network element down
		// Both events are awaited, as the trigger update and the level change arrive separately;
		// reading the node before them could still show level 0.
		events.await(TriggerLevelUpdateEvent.class, e -> "cong".equals(e.getConfigName()) && e.getLevel() == 1);
		events.await(CongestionLevelChangeEvent.class, e -> "cong".equals(e.getConfigName()) && e.getLevel() == 1);
		List<TriggerLevelUpdateEvent> active = node.getActiveTriggerLevels("cong");
		assertEquals("link", active.get(0).getSystemName());
		assertEquals(1, node.getCurrentCongestionState("cong").get(0).getLevel());
		// With level 1 active both transactions are rejected, so the counter reads 2, the first
		// transaction having been admitted.
		test("cong", "link", 2);
		assertEquals(2L, ServerNodeTest.counter(node, "cong/transactions.rejected"));
		events.await(LogEvent.class, e -> e.getMessage().endsWith("cong/link: 2 transaction(s), 0 finished, 0 failed, 2 rejected, 0 discarded"));

		// The node holds the configuration's lock while it runs: save under a resource lock.
		assertTrue(configs.lockResource("cong"));
		// Level 1 now takes 0; the rejected counter staying at 2 after two more transactions shows
		// the updated model is in force.
		configs.runtimeUpdate(ServerNodeTest.configuration("cong", systems + "[congestion]\nlevel.1=0\ntrigger.link=1\n"));
		configs.unlockResource("cong");
		node.updateConfiguration("cong", true, false);
		test("cong", "link", 2);
		assertEquals(2L, ServerNodeTest.counter(node, "cong/transactions.rejected"));
		// Removing the flag leaves the shared server folder as the other tests expect it.
		assertTrue(down.delete());
		node.stop("cong", false);
	}

	@Test
	public void traceHoldsTheConfigurationsTransactionsFilteredByAnXslt() throws Exception {
		SystemComponent server = node.getSystemComponent();
		NodeConfiguration settings = server.getSystemSettings(); // the trace logger is off (SEVERE) until set
		settings.getProfile(LoggerProfile.class).changedString.setValueAsString("trace,INFO;");
		server.setSystemSettings(settings);
		// The settings are saved and then announced, so the trace logger takes INFO before the
		// configuration below runs.
		server.notifyUpdate();
		registerAndStart("traced", "[system.a]\ntype=Probe\nout=b\n\n[system.b]\ntype=Probe\n");
		test("traced", "a", 2);
		// Turns the trace document into the number of TransactionLog records whose state is
		// finished, so the poll ends once both transactions are in.
		String count = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'>"
				+ "<xsl:value-of select=\"count(root/TransactionLog[state='finished'])\"/></xsl:template></xsl:stylesheet>";
		long end = System.currentTimeMillis() + 10000; // records reach the trace through an asynchronous handler
		while (!configs.getTrace(ServerProcess.nodeName(), "traced", new TraceFilter(count)).toString().equals("2")) {
			assertTrue("trace incomplete", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		String whole = configs.getTrace(ServerProcess.nodeName(), "traced", null).toString();
		assertTrue(whole, whole.startsWith("<?xml") && whole.contains("<initiator>ActivityTester</initiator>")
				&& whole.contains("Finished in traced/b"));
		assertThrows(IllegalArgumentException.class,
				() -> node.getTrace("traced", new TraceFilter("<not-a-stylesheet/>")));
		node.stop("traced", false);
	}

	@Test
	public void activityTesterRunsTransactionsThroughTheConfigurationAndReportsTheResult() throws Exception {
		// t1 hands its transactions to t2 through out=, so all three finish inside the
		// configuration.
		registerAndStart("tested", "[system.t1]\ntype=Probe\nout=t2\n\n[system.t2]\ntype=Probe\n");
		test("tested", "t1", 3);
		events.await(LogEvent.class, e -> "tested".equals(e.getConfigName()) && e.getPriority() == Event.INFO_PRI
				&& e.getMessage().equals("Activity test of tested/t1: 3 transaction(s), 3 finished, 0 failed, 0 rejected, 0 discarded"));
		assertThrows(IllegalArgumentException.class, () -> test("tested", "nosuch", 1));
		assertThrows(IllegalArgumentException.class, () -> test("tested", "t1", 0));
		node.stop("tested", false);
		// Once stopped the configuration can no longer be tested.
		assertThrows(IllegalStateException.class, () -> test("tested", "t1", 1));
	}

	@Test
	public void congestionModelRefusesUndefinedLevelsAndSharesOutOfRange() throws Exception {
		String system = "[system.s]\ntype=Probe\n\n";
		// Each model is wrong in one way: a trigger for an undefined level 2, level 1 at 101, a
		// level numbered 0, and limit=3; each must fail as the file is read.
		for (String model : new String[] { "trigger.s=2\nlevel.1=50\n", "level.1=101\n", "level.0=10\n", "limit=3\n" }) {
			IOException e = assertThrows(IOException.class, () -> ServerNodeTest.configuration("bad", system + "[congestion]\n" + model));
			// Matching "ongestion" accepts the word with either case of its first letter.
			assertTrue(e.getMessage(), e.getMessage().contains("ongestion model"));
		}
	}
}
