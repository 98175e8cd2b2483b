package cmg.runtime.engine.processing;

import cmg.logging.LoggerFactory;
import cmg.runtime.engine.activity.NamedThreadFactory;
import cmg.runtime.engine.transaction.Transaction;
import cmg.services.Activity;
import cmg.services.ActivityImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The worker pool of a runtime engine. Each worker takes a transaction from the run queue, runs
 * its next activity on it and acts on the result: FAILURE fails the transaction, SUSPEND leaves
 * it to the activity, anything else queues it for its next activity or finishes it. While an
 * activity runs, ActivityImpl.getCurrent() answers that activity.
 */
public class ThreadHandler {

	/** How long a worker waits for a transaction before it checks whether to stop, in ms. */
	private static final long POLL_INTERVAL = 500;

	/** How long shutDown waits for running activities, in seconds. */
	private static final long SHUTDOWN_WAIT = 10;

	private final BlockingQueue<Transaction> myQueue;

	private String myEngineId;

	private int myPoolSize = 1;

	private ExecutorService myWorkers;

	private volatile boolean myRunning;

	private Logger myLogger = LoggerFactory.createLogger("module.Runtime Processing.Thread Handler");

	/**
	 * @param queue
	 *          the run queue of the engine
	 */
	public ThreadHandler(BlockingQueue<Transaction> queue) {
		myQueue = queue;
	}

	/**
	 * @param engineId
	 *          the id of the engine, used in the worker names
	 * @param poolSize
	 *          the number of workers, at least 1 is used
	 */
	public void initialize(String engineId, int poolSize) {
		myEngineId = engineId;
		myPoolSize = Math.max(1, poolSize);
	}

	/**
	 * Starts the workers.
	 */
	public synchronized void startup() {
		if (myWorkers != null) {
			return;
		}
		myRunning = true;
		myWorkers = Executors.newFixedThreadPool(myPoolSize, new NamedThreadFactory(myEngineId
				+ "-Engine"));
		for (int i = 0; i < myPoolSize; i++) {
			myWorkers.execute(new Worker());
		}
	}

	/**
	 * Stops the workers. Activities that are running are given some seconds to return.
	 */
	public synchronized void shutDown() {
		myRunning = false;
		if (myWorkers == null) {
			return;
		}
		myWorkers.shutdown();
		try {
			if (!myWorkers.awaitTermination(SHUTDOWN_WAIT, TimeUnit.SECONDS)) {
				myWorkers.shutdownNow();
			}
		} catch (InterruptedException e) {
			myWorkers.shutdownNow();
			Thread.currentThread().interrupt();
		}
		myWorkers = null;
	}

	/**
	 * Runs the next activity of a transaction.
	 */
	private void process(Transaction transaction) {
		Activity activity = transaction.beginProcessing();
		if (activity == null) {
			return;
		}
		ActivityImpl.setCurrent(activity);
		try {
			ProcessingResults result = activity.process(transaction);
			transaction.endProcessing(result);
		} catch (Throwable e) {
			myLogger.severe("Processing error in " + transaction + ": " + e);
			transaction.fail();
		} finally {
			ActivityImpl.setCurrent(null);
		}
	}

	private class Worker implements Runnable {

		public void run() {
			while (myRunning) {
				Transaction transaction;
				try {
					transaction = myQueue.poll(POLL_INTERVAL, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					return;
				}
				if (transaction != null) {
					process(transaction);
				}
			}
		}
	}
}
