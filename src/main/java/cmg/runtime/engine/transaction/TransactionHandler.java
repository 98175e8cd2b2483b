package cmg.runtime.engine.transaction;

import cmg.logging.LoggerFactory;
import cmg.logging.NameSpaces;
import cmg.logging.records.TransactionRecord;
import cmg.runtime.engine.activity.NamedThreadFactory;
import cmg.runtime.engine.processing.Request;
import cmg.runtime.engine.transaction.state.TransactionState;
import cmg.services.counter.Counter;
import cmg.services.counter.CounterHandler;
import cmg.util.queue.UnboundedBlockingQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Creates and tracks the master transactions of one runtime engine (one configuration). It owns
 * the run queue that the ThreadHandler takes transactions from, discards the transactions of a
 * master transaction that runs longer than the transaction timeout, and logs every master
 * transaction when it ends, as a TransactionRecord to the loggers "transaction.&lt;configuration&gt;"
 * and "trace".
 */
public class TransactionHandler {

	private String myId;

	/** In seconds; 0 or less means no timeout. */
	private int myTransactionTimeout;

	/** Prefix that keeps master ids unique across engines of the same configuration. */
	private String myIdPrefix;

	private final AtomicLong myNextId = new AtomicLong();

	private final BlockingQueue<Transaction> myQueue = new UnboundedBlockingQueue<Transaction>();

	/** Master transactions that have not ended, by id. */
	private final Map<String, MasterTransaction> myOpenTransactions = new ConcurrentHashMap<String, MasterTransaction>();

	private ScheduledExecutorService myTimeoutWatcher;

	private Counter myRejectedCounter;

	private Counter myDiscardedCounter;

	private Logger myLogger = LoggerFactory.createLogger("module.Runtime Processing.Transaction Handler");

	private Logger myTransactionLogger;

	private Logger myTraceLogger;

	/**
	 * @param id
	 *          the id of the engine, the configuration name
	 * @param transactionTimeout
	 *          the longest time a master transaction may run, in seconds; 0 or less for no limit
	 */
	public void initialize(String id, int transactionTimeout) {
		myId = id;
		myTransactionTimeout = transactionTimeout;
		myIdPrefix = Long.toString(System.currentTimeMillis(), 36) + "-";
		myTransactionLogger = LoggerFactory.createLogger(NameSpaces.TRANSACTION_PREFIX + "." + id);
		myTraceLogger = LoggerFactory.createLogger(NameSpaces.TRACE_PREFIX);
	}

	/**
	 * Creates the rejected and discarded counters and starts watching the timeout.
	 */
	public synchronized void startup() {
		CounterHandler counterHandler = CounterHandler.getInstance();
		// Same arguments as RuntimeEngine.createCounters, which then gets these counters back.
		myRejectedCounter = counterHandler.createCounter(myId, "transactions.rejected", Long.class,
				4, 18, false);
		myDiscardedCounter = counterHandler.createCounter(myId, "transactions.discarded",
				Long.class, 4, 18, false);
		if (myTransactionTimeout > 0 && myTimeoutWatcher == null) {
			ScheduledThreadPoolExecutor watcher = new ScheduledThreadPoolExecutor(1,
					new NamedThreadFactory(myId + "-TransactionTimeout"));
			watcher.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					discardTimedOut();
				}
			}, 1, 1, TimeUnit.SECONDS);
			myTimeoutWatcher = watcher;
		}
	}

	/**
	 * Stops watching the timeout, discards the master transactions still running and empties the
	 * run queue.
	 */
	public void shutDown() {
		synchronized (this) {
			if (myTimeoutWatcher != null) {
				myTimeoutWatcher.shutdownNow();
				myTimeoutWatcher = null;
			}
		}
		for (MasterTransaction master : new ArrayList<MasterTransaction>(myOpenTransactions.values())) {
			master.discard("Runtime engine shut down");
		}
		myQueue.clear();
	}

	/**
	 * @return the run queue of the engine
	 */
	public BlockingQueue<Transaction> getQueue() {
		return myQueue;
	}

	/**
	 * @param initiator
	 *          who creates the transaction
	 * @param request
	 *          the request it handles
	 * @return a new master transaction without transactions
	 */
	public MasterTransaction createTransaction(TransactionInitiator initiator, Request request) {
		MasterTransaction master = new MasterTransaction(this, myIdPrefix
				+ myNextId.incrementAndGet(), initiator, request);
		myOpenTransactions.put(master.getId(), master);
		return master;
	}

	/**
	 * @return the id of the engine, the configuration name
	 */
	public String getId() {
		return myId;
	}

	/**
	 * Called once by a master transaction when it ends: counts and logs it.
	 */
	void masterEnded(MasterTransaction master) {
		myOpenTransactions.remove(master.getId());
		TransactionState state = master.getState();
		// The counters count on from their value, which outlives the engine of an earlier start.
		if (state == TransactionState.rejected) {
			myRejectedCounter.increment();
		} else if (state == TransactionState.discarded) {
			myDiscardedCounter.increment();
		}
		try {
			publish(myTransactionLogger, master);
			publish(myTraceLogger, master);
		} catch (RuntimeException e) {
			myLogger.warning("Could not log transaction " + master.getId() + ": " + e);
		}
	}

	private void publish(Logger logger, MasterTransaction master) {
		TransactionRecord record = new TransactionRecord(master);
		record.setLoggerName(logger.getName());
		logger.log(record);
	}

	/**
	 * Discards the master transactions that have run longer than the timeout.
	 */
	private void discardTimedOut() {
		long limit = System.currentTimeMillis() - myTransactionTimeout * 1000L;
		List<MasterTransaction> expired = new ArrayList<MasterTransaction>();
		for (MasterTransaction master : myOpenTransactions.values()) {
			if (master.getStartTime() < limit) {
				expired.add(master);
			}
		}
		for (MasterTransaction master : expired) {
			try {
				master.discard("Transaction timeout of " + myTransactionTimeout + " s exceeded");
			} catch (RuntimeException e) {
				myLogger.warning("Could not discard transaction " + master.getId() + ": " + e);
			}
		}
	}
}
