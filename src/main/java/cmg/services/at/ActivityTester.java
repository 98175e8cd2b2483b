package cmg.services.at;

import cmg.runtime.congestion.controller.CongestionException;
import cmg.runtime.engine.processing.Request;
import cmg.runtime.engine.processing.SignatureMetaData;
import cmg.runtime.engine.transaction.MasterTransaction;
import cmg.runtime.engine.transaction.Transaction;
import cmg.runtime.engine.transaction.TransactionInitiator;
import cmg.runtime.engine.transaction.state.TransactionState;
import cmg.services.Activity;
import cmg.services.ConfigurableNodeImpl;
import cmg.services.Event;
import cmg.services.Services;
import cmg.services.config.ActivityTesterConfiguration;
import cmg.services.config.Configuration;
import cmg.services.config.IllegalConfigurationException;
import cmg.services.events.LogEvent;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the activity tester on the activities of a configuration: the test transactions that the
 * ActivityTesterConfiguration asks for are admitted by the configuration's runtime engine (through
 * its congestion control) as requests of the initiator "ActivityTester", sent to the activity of
 * the named system and passed on from there as the configuration routes them. When all have
 * ended, the result (how many finished, failed, were rejected or discarded) is raised as a
 * LogEvent of that system; the transactions themselves are in the configuration's transaction
 * log and trace.
 */
public class ActivityTester {

	private static final TestRequest REQUEST = new TestRequest();

	private ActivityTester() {
	}

	/**
	 * @param node
	 *          the node the activities run on
	 * @param configurationName
	 *          the configuration
	 * @param activities
	 *          the activities of the configuration
	 * @param configuration
	 *          what to test
	 * @throws IllegalArgumentException
	 *           if the node has no such configuration, the configuration no such system, or the
	 *           test asks for no transaction
	 * @throws IllegalStateException
	 *           if the configuration is not running
	 */
	public static void execute(ConfigurableNodeImpl node, String configurationName,
			Activity[] activities, ActivityTesterConfiguration configuration) throws RemoteException {
		Configuration conf;
		try {
			conf = node.getConfiguration(configurationName);
		} catch (IllegalConfigurationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		if (conf.getState() != 3) {
			throw new IllegalStateException("The configuration " + configurationName + " is not running");
		}
		if (configuration.getTransactions() < 1) {
			throw new IllegalArgumentException("An activity test needs at least one transaction");
		}
		Activity target = null;
		for (int i = 0; i < activities.length; i++) {
			if (activities[i].getSystem().getName().equals(configuration.getSystem())) {
				target = activities[i];
			}
		}
		if (target == null) {
			throw new IllegalArgumentException("The configuration " + configurationName + " has no system "
					+ configuration.getSystem());
		}

		Map<TransactionState, Integer> outcomes = new EnumMap<TransactionState, Integer>(TransactionState.class);
		List<MasterTransaction> admitted = new ArrayList<MasterTransaction>();
		for (int i = 0; i < configuration.getTransactions(); i++) {
			try {
				MasterTransaction master = conf.getRuntimeEngine().createTransaction(REQUEST, REQUEST);
				admitted.add(master);
				Transaction transaction = master.createTransaction();
				transaction.setNextActivity(target);
				transaction.enqueue();
			} catch (CongestionException e) {
				count(outcomes, TransactionState.rejected);
			}
		}
		// The transaction timeout of the engine ends every transaction that does not end by itself.
		for (MasterTransaction master : admitted) {
			while (!master.getState().isFinal()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException("Activity test interrupted");
				}
			}
			count(outcomes, master.getState());
		}

		String result = "Activity test of " + configurationName + "/" + configuration.getSystem() + ": "
				+ configuration.getTransactions() + " transaction(s), " + outcomes.getOrDefault(TransactionState.finished, 0)
				+ " finished, " + outcomes.getOrDefault(TransactionState.failed, 0) + " failed, "
				+ outcomes.getOrDefault(TransactionState.rejected, 0) + " rejected, "
				+ outcomes.getOrDefault(TransactionState.discarded, 0) + " discarded";
		boolean passed = outcomes.getOrDefault(TransactionState.finished, 0) == configuration.getTransactions();
		Services.raise(new LogEvent(passed ? Event.INFO_PRI : Event.WARNING_PRI, result,
				configurationName + "/" + configuration.getSystem()));
	}

	private static void count(Map<TransactionState, Integer> outcomes, TransactionState state) {
		outcomes.put(state, outcomes.getOrDefault(state, 0) + 1);
	}

	/** The request of every test transaction; the tester is also its initiator. */
	private static final class TestRequest implements Request, TransactionInitiator {

		private static final String NAME = "ActivityTester";

		private static final SignatureMetaData SIGNATURE = new SignatureMetaData(NAME);

		public SignatureMetaData getSignatureMetaData() {
			return SIGNATURE;
		}

		public TransactionInitiator getInitiator() {
			return this;
		}

		public String getRequestSessionID() {
			return null;
		}

		public String getIdentifier() {
			return NAME;
		}
	}
}
