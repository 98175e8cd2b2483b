/*
 * Drives requests from an initiator through chains of FlowActivities systems on one running server
 * node and checks the outcome in three places: the XML records of the server's transaction log,
 * the node's counters and the events caught by a shared collector. Setup appends six activity
 * types to the manager's model, starts the manager, opens an admin session, starts the server and
 * registers the collector, and all tests then share these static objects. Each test calls run to
 * register and start a named configuration, fire to drop a request file for its initiator, and
 * then awaitLog, the counters or the collector to read the result. Since awaitLog filters records
 * by configuration name and each test uses names of its own, records in the one log file do not
 * mix between tests.
 */
package cmg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cmg.logging.profiles.LoggerProfile;
import cmg.services.config.NodeConfiguration;
import cmg.services.mapevent.MapEventImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Requests through the activities of configurations started on a server node (the add-ons of
 * FlowActivities), as the transaction log, the counters and the raised events show them.
 */
public class TransactionFlowTest {
	/**
	 * Shared by every test, set once in startManagerAndServer and released in stopAll.
	 */
	static ManagerProcess manager;
	static ServerProcess server;
	static ConfigurableNode node;
	static EventsTest.Collector events;

	@BeforeClass
	public static void startManagerAndServer() throws Exception {
		manager = new ManagerProcess();
		StringBuilder model = new StringBuilder();
		// Each pass writes one section such as "[Proc]" naming the nested class
		// FlowActivities$Proc as activity and Proc as licence, so the six types give six sections.
		for (String type : new String[] { "Proc", "Dist", "Route", "Sync", "Async", "Init" })
			model.append("\n[" + type + "]\nactivity=cmg.services.FlowActivities$" + type + "\nlicence=" + type + "\n");
		model.append("signatures=ping,refused\n"); // of the last type listed: Init
		// APPEND keeps the existing contents of etc/model.ini and adds the sections after them,
		// all before the manager is started.
		Files.writeString(new File(manager.dir, "etc/model.ini").toPath(), model, StandardOpenOption.APPEND);
		manager.start();
		Services.openSession("admin", "admin");
		server = new ServerProcess().start();
		node = ServerNodeTest.awaitNode();
		events = new EventsTest.Collector();
		Services.register(events, new EventsTest.NoResourceLocks(), true);
	}

	@AfterClass
	public static void stopAll() throws Exception {
		// Each step is guarded by a null check, so if setup failed part way the objects created so
		// far are still closed, in reverse order of creation.
		if (events != null) Services.unregister(events, true);
		if (server != null) server.close();
		if (manager != null) manager.close();
	}

	/**
	 * Registers, assigns and starts a configuration (systems "name:Type>out,out") and has its
	 * transaction log pass INFO through the node's LoggerProfile.
	 */
	static void run(String name, String job, String... systems) throws Exception {
		// The configuration text is the job lines followed by the systems, which is why callers'
		// job strings such as "job.transactionTimeout=1\n" end in a newline.
		ServerNodeTest.register(ServerNodeTest.configuration(name, job + ServerNodeTest.systems(systems)));
		node.setConfiguration(name);
		node.start(name);
		SystemComponent component = (SystemComponent) node;
		NodeConfiguration settings = component.getSystemSettings();
		// The pattern names this configuration's transaction category, e.g.
		// "transaction.flow,INFO;" for run("flow", ...); the changed settings are then written
		// back and announced with notifyUpdate.
		settings.getProfile(LoggerProfile.class).changedString.setTextValue("transaction." + name + ",INFO;");
		component.setSystemSettings(settings);
		component.notifyUpdate();
	}

	/** Has the initiator make one request per signature, and waits until it has made them. */
	static void fire(String conf, String system, String... signatures) throws Exception {
		// The request file is named <conf>.<system>.go in the server's var folder, e.g.
		// var/flow.init.go.
		File go = new File(server.dir, "var/" + conf + "." + system + ".go"), tmp = new File(go.getPath() + ".tmp");
		Files.writeString(tmp.toPath(), String.join("\n", signatures) + "\n");
		// Writing under a .tmp name and moving atomically means the .go file appears whole, never
		// with only part of the signature list.
		Files.move(tmp.toPath(), go.toPath(), StandardCopyOption.ATOMIC_MOVE);
		// The initiator counts as having taken the file once it is gone; the loop polls every 50
		// ms and fails after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (go.exists())
			if (System.currentTimeMillis() > end) throw new AssertionError("no initiator took " + go);
			else Thread.sleep(50);
	}

	/** Waits for n records of the configuration in the server's transaction log and parses them. */
	static List<Element> awaitLog(String conf, int n) throws Exception {
		File log = new File(server.dir, "var/log/SERVER1.Transaction.0.log");
		// DOTALL lets a record span several lines, and the reluctant .*? ends each match at the
		// nearest closing tag, so every match is one record.
		Pattern record = Pattern.compile("<TransactionLog>.*?</TransactionLog>", Pattern.DOTALL);
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			List<Element> found = new ArrayList<>();
			// A log not yet created counts as empty; the whole file is reread and the list rebuilt
			// on every pass, so records written since the last pass are picked up.
			Matcher m = record.matcher(log.exists() ? Files.readString(log.toPath()) : "");
			while (m.find()) {
				// Each record is parsed as a separate XML document; one that is not well-formed
				// makes parse throw and ends the wait.
				Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(m.group().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
				if (text(e, "configuration").equals(conf)) found.add(e);
			}
			// At least n, not exactly n: every record of the configuration found so far is
			// returned, in file order.
			if (found.size() >= n) return found;
			// Gives up after 15 s, polling every 200 ms.
			if (System.currentTimeMillis() > end) throw new AssertionError("no log of " + conf + " in " + log);
			Thread.sleep(200);
		}
	}

	static String text(Element e, String tag) {
		// Text of the first descendant with this tag; when there is none, item(0) is null and the
		// call throws NullPointerException.
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}

	static Element transaction(Element log, int i) {
		// The i-th transaction element in document order, or null when there are fewer than i + 1.
		return (Element) log.getElementsByTagName("transaction").item(i);
	}

	@Test
	public void requestRunsThroughEveryKindOfActivityAndFailsWithoutOutConnection() throws Exception {
		// init feeds proc, proc feeds dist, dist branches to route and sync, and route feeds
		// async; the two ends async and sync give the two transactions checked below.
		run("flow", "", "init:Init>proc", "proc:Proc>dist", "dist:Dist>route,sync", "route:Route>async", "async:Async",
				"sync:Sync");
		fire("flow", "init", "ping");
		Element log = awaitLog("flow", 1).get(0);
		assertEquals("finished", text(log, "state"));
		assertEquals(2, log.getElementsByTagName("transaction").getLength());
		assertEquals("Finished in flow/async", text(transaction(log, 0), "description"));
		// Five map events for the path init, proc, dist, route, async, and four below for init,
		// proc, dist, sync, matching the number of systems on each path.
		assertEquals(5, transaction(log, 0).getElementsByTagName("mapevent").getLength());
		assertEquals("Finished in flow/sync", text(transaction(log, 1), "description"));
		assertEquals(4, transaction(log, 1).getElementsByTagName("mapevent").getLength());
		for (String system : new String[] { "flow/async", "flow/sync" }) {
			assertEquals(1L, ServerNodeTest.counter(node, system + ".suspended"));
			assertEquals(1L, ServerNodeTest.counter(node, system + ".resumed"));
		}

		// A lone initiator with no out connection has nowhere to send the request, and the
		// transaction fails before reaching any activity.
		run("lone", "", "init:Init");
		fire("lone", "init", "ping");
		log = awaitLog("lone", 1).get(0);
		assertEquals("failed", text(log, "state"));
		assertEquals("Failed before any activity", text(transaction(log, 0), "description"));
	}

	@Test
	public void transactionLogShowsTheRequestAndATimedOutTransactionIsDiscardedAndCounted() throws Exception {
		// The timeout of 1 is read as one second, as the description below shows; hold is the only
		// system after init.
		run("slow", "job.transactionTimeout=1\n", "init:Init>hold", "hold:Async");
		fire("slow", "init", "ping");
		Element log = awaitLog("slow", 1).get(0);
		assertEquals("ping", text(log, "request"));
		assertEquals("slow/init", text(log, "initiator"));
		assertEquals("discarded", text(log, "state"));
		assertEquals("Transaction timeout of 1 s exceeded", text(transaction(log, 0), "description"));
		assertEquals(2, transaction(log, 0).getElementsByTagName("mapevent").getLength());
		// The discard counts once for the configuration, while hold still counts the request as
		// outstanding.
		assertEquals(1L, ServerNodeTest.counter(node, "slow/transactions.discarded"));
		assertEquals(1L, ServerNodeTest.counter(node, "slow/hold.outstanding"));
	}

	@Test
	public void transactionLogOfAConfigurationNamedWithAnAmpersandIsWellFormed() throws Exception {
		// A raw ampersand is not well-formed XML, so the record must carry it escaped for parse in
		// awaitLog to succeed; text() returns it unescaped as r&d.
		run("r&d", "", "init:Init>proc", "proc:Proc");
		fire("r&d", "init", "ping");
		Element log = awaitLog("r&d", 1).get(0);
		assertEquals("r&d/init", text(log, "initiator"));
		assertEquals("Finished in r&d/proc", text(transaction(log, 0), "description"));
	}

	@Test
	public void requestCountersPerSignatureRejectedQueuedAndOutstanding() throws Exception {
		run("count", "", "init:Init>sync", "sync:Sync");
		// Five requests: three ping, one refused and one other; ping and refused are the Init
		// signatures from the model, other is neither.
		fire("count", "init", "ping", "ping", "ping", "refused", "other");
		long end = System.currentTimeMillis() + 5000;
		// Polls every 30 ms for up to 5 s until sync reports all three pings queued, and only then
		// reads the counters.
		while (!Long.valueOf(3).equals(ServerNodeTest.counter(node, "count/sync.queued"))) {
			assertTrue("three never queued in sync", System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
		assertEquals(3L, ServerNodeTest.counter(node, "count/init.ping.received"));
		assertEquals(3L, ServerNodeTest.counter(node, "count/init.ping.accepted"));
		// refused is received and rejected but never accepted; other, being no signature, counts
		// only under requestsNotDefined, and transactions.rejected counts one.
		assertEquals(1L, ServerNodeTest.counter(node, "count/init.refused.received"));
		assertEquals(1L, ServerNodeTest.counter(node, "count/init.refused.rejected"));
		assertEquals(0L, ServerNodeTest.counter(node, "count/init.refused.accepted"));
		assertEquals(1L, ServerNodeTest.counter(node, "count/requestsNotDefined"));
		assertEquals(1L, ServerNodeTest.counter(node, "count/transactions.rejected"));
		assertEquals("rejected", text(awaitLog("count", 1).get(0), "state"));

		// boom is an Async end whose request fails; unlike hold in the timeout test, its
		// outstanding count is back at 0.
		run("boom", "", "init:Init>boom", "boom:Async");
		fire("boom", "init", "ping");
		assertEquals("Failed in boom/boom", text(transaction(awaitLog("boom", 1).get(0), 0), "description"));
		assertEquals(0L, ServerNodeTest.counter(node, "boom/boom.outstanding"));
	}

	@Test
	public void parametersOfANameSpaceGoToItsHandlerOthersStayInTheEvent() throws Exception {
		// Both configurations are started before either is fired; only params has a store system,
		// and its Said message reports shared=true where nostore reports shared=false.
		run("params", "", "init:Init>proc", "proc:Proc", "store:PersistentContainerSubManager");
		run("nostore", "", "init:Init>proc", "proc:Proc");
		fire("params", "init", "ping");
		fire("nostore", "init", "ping");
		assertEquals("count=1 shared=true local=true/false", events.await(FlowActivities.Said.class,
				e -> "params/proc".equals(e.getSystemName())).getMessage());
		assertEquals("count=1 shared=false local=true/false", events.await(FlowActivities.Said.class,
				e -> "nostore/proc".equals(e.getSystemName())).getMessage());
	}

	@Test
	public void eventWithASortedParameterMapClonesIntoAMapOfItsOwn() {
		// A bare event checks clone alone: after b is added to the copy, the copy still holds a
		// from the TreeMap and the original has not gained b.
		MapEventImpl event = new MapEventImpl(null);
		event.setParameterContainer(new TreeMap<>(Map.of("a", 1)));
		MapEventImpl copy = (MapEventImpl) event.clone();
		copy.put("b", 2);
		assertEquals(1, copy.get("a"));
		assertFalse(event.containsKey("b"));
	}

	@Test
	public void persistentContainerKeepsItsValuesOverAStopAndStart() throws Exception {
		run("keep", "", "init:Init>proc", "proc:Proc", "store:PersistentContainerSubManager");
		fire("keep", "init", "ping");
		// count=1 must appear before the stop; reaching count=2 after stop and start shows the
		// stored value outlived the restart.
		events.await(FlowActivities.Said.class, e -> "keep/proc".equals(e.getSystemName()) && e.getMessage().startsWith("count=1 "));
		node.stop("keep", false);
		node.start("keep");
		fire("keep", "init", "ping");
		events.await(FlowActivities.Said.class, e -> "keep/proc".equals(e.getSystemName()) && e.getMessage().startsWith("count=2 "));
	}
}
