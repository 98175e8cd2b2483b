package cmg.runtime.engine.transaction;

import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.transaction.state.TransactionState;
import cmg.services.Activity;
import cmg.services.counter.CounterHandler;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * One path of a master transaction through the activities of a configuration. A transaction
 * waits in the run queue of its TransactionHandler, is processed by its next activity on a
 * ThreadHandler worker, may be suspended and resumed in between, and ends when no next activity
 * is left, when it fails, or when it is rejected or discarded. Splitting makes a sibling in the
 * same master transaction that takes another route.
 * <p>
 * Setting a next activity does not queue a transaction; enqueue (or resume, or the return of the
 * activity that processes it) does. A next activity of null ends a suspended transaction at once;
 * while an activity processes the transaction, it ends when the activity returns.
 */
public class Transaction {

	private final MasterTransaction master;

	private final int seqNo;

	private final long startTime;

	private TransactionState state;

	private TransactionState lastState;

	private long lastTransitionTimeStamp;

	private long stateDeltaTime;

	private long endTime;

	private Activity currentActivity;

	private Activity nextActivity;

	private long snapshotTime;

	private String descriptionText;

	private final List<TraceEntry> trace;

	/**
	 * @param master
	 *          the master transaction
	 * @param seqNo
	 *          the number of the transaction within its master
	 * @param state
	 *          the state to start in
	 * @param currentActivity
	 *          the current activity, or null
	 * @param trace
	 *          the trace so far, copied
	 */
	Transaction(MasterTransaction master, int seqNo, TransactionState state,
			Activity currentActivity, List<TraceEntry> trace) {
		this.master = master;
		this.seqNo = seqNo;
		this.state = state;
		this.currentActivity = currentActivity;
		this.trace = new ArrayList<TraceEntry>(trace);
		startTime = System.currentTimeMillis();
		lastTransitionTimeStamp = startTime;
		if (state.isFinal()) {
			endTime = startTime;
		}
	}

	/**
	 * Marks the transaction as waiting for an activity to resume it.
	 */
	public synchronized void suspend() {
		if (!state.isFinal()) {
			transition(TransactionState.suspended);
			count("suspended");
		}
	}

	/**
	 * Puts a suspended transaction back on the run queue, or finishes it when it has no next
	 * activity. A transaction in any other state is left as it is. Each call counts as a
	 * resumption, also when routing it to no next activity has already finished it.
	 */
	public synchronized void resume() {
		if (state == TransactionState.suspended) {
			queueOrFinish();
		}
		count("resumed");
	}

	/**
	 * Puts the transaction on the run queue, or finishes it when it has no next activity.
	 */
	public synchronized void enqueue() {
		if (!state.isFinal() && state != TransactionState.queued) {
			queueOrFinish();
		}
	}

	/**
	 * Ends the transaction as failed.
	 */
	public synchronized void fail() {
		if (!state.isFinal()) {
			descriptionText = "Failed " + where();
			end(TransactionState.failed);
		}
	}

	/**
	 * @return true once the transaction has ended
	 */
	public synchronized boolean isFinished() {
		return state.isFinal();
	}

	/**
	 * @return the id of the master transaction and the number of this one, "masterId.seqNo"
	 */
	public String getFQId() {
		return master.getId() + "." + seqNo;
	}

	/**
	 * @return the time an activity last took a snapshot of the transaction, in ms
	 */
	public synchronized long getSnapshotTime() {
		return snapshotTime;
	}

	/**
	 * @param time
	 *          the time of the snapshot, in ms
	 */
	public synchronized void setSnapshotTime(long time) {
		snapshotTime = time;
	}

	/**
	 * @return the time of the last change of state, in ms
	 */
	public synchronized long getLastTransitionTimeStamp() {
		return lastTransitionTimeStamp;
	}

	/**
	 * @param activity
	 *          an activity
	 * @return true if the activity initiated the master transaction
	 */
	public boolean isInitiator(Activity activity) {
		return master.isInitiatedBy(activity);
	}

	/**
	 * @return the activity that processes or last processed the transaction
	 */
	public synchronized Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Sets where the transaction goes next; see the class comment for when that ends it.
	 * 
	 * @param activity
	 *          the next activity, or null to end the transaction
	 */
	public synchronized void setNextActivity(Activity activity) {
		if (state.isFinal()) {
			return;
		}
		nextActivity = activity;
		if (activity == null && state == TransactionState.suspended) {
			queueOrFinish();
		}
	}

	/**
	 * Makes a sibling in the same master transaction, with the same state, current activity and
	 * trace, and no next activity.
	 * 
	 * @return the new transaction
	 */
	public synchronized Transaction split() {
		return master.addTransaction(state, currentActivity, trace);
	}

	/**
	 * Adds a trace entry for the activity in the current state.
	 * 
	 * @param activity
	 *          the activity the transaction reached
	 */
	public synchronized void pushTrace(Activity activity) {
		trace.add(new TraceEntry(activity, System.currentTimeMillis(), null, state));
	}

	/**
	 * Called by the worker that took the transaction from the run queue: the next activity becomes
	 * the current one and the transaction is processing.
	 * 
	 * @return the activity to run, or null if the transaction has ended (a transaction without a
	 *         next activity is finished here)
	 */
	public synchronized Activity beginProcessing() {
		if (state.isFinal()) {
			return null;
		}
		if (nextActivity == null) {
			finish();
			return null;
		}
		currentActivity = nextActivity;
		nextActivity = null;
		transition(TransactionState.processing);
		pushTrace(currentActivity);
		return currentActivity;
	}

	/**
	 * Called by the worker when the current activity returns: FAILURE fails the transaction,
	 * SUSPEND leaves it to whoever resumes it, anything else queues it for its next activity or
	 * finishes it.
	 * 
	 * @param result
	 *          what the activity returned
	 */
	public void endProcessing(ProcessingResults result) {
		// After SUSPEND another thread may already own the transaction, so it is not touched.
		if (result == ProcessingResults.SUSPEND) {
			return;
		}
		synchronized (this) {
			if (state != TransactionState.processing) {
				return;
			}
			if (result == ProcessingResults.FAILURE) {
				fail();
			} else {
				queueOrFinish();
			}
		}
	}

	public int getSeqNo() {
		return seqNo;
	}

	/**
	 * @return the state before the current one, or null
	 */
	public synchronized TransactionState getLastState() {
		return lastState;
	}

	/**
	 * @return the time spent in the state before the current one, in ms
	 */
	public synchronized long getStateDeltaTime() {
		return stateDeltaTime;
	}

	public synchronized TransactionState getState() {
		return state;
	}

	/**
	 * @return the time from creation to the end, or to now while the transaction runs, in ms
	 */
	public synchronized long getTotalTime() {
		return (state.isFinal() ? endTime : System.currentTimeMillis()) - startTime;
	}

	/**
	 * @return how the transaction ended, or null while it runs
	 */
	public synchronized String getDescriptionText() {
		return descriptionText;
	}

	/**
	 * @return a copy of the trace
	 */
	public synchronized List<TraceEntry> getTrace() {
		return new ArrayList<TraceEntry>(trace);
	}

	/**
	 * Ends the transaction with the given state (rejected or discarded).
	 */
	synchronized void terminate(TransactionState finalState, String reason) {
		if (!state.isFinal()) {
			descriptionText = reason;
			end(finalState);
		}
	}

	private void queueOrFinish() {
		if (nextActivity == null) {
			finish();
		} else {
			transition(TransactionState.queued);
			master.getHandler().getQueue().offer(this);
		}
	}

	private void finish() {
		descriptionText = "Finished " + where();
		end(TransactionState.finished);
	}

	private void end(TransactionState finalState) {
		transition(finalState);
		endTime = lastTransitionTimeStamp;
		nextActivity = null;
		master.transactionEnded(finalState);
	}

	private void transition(TransactionState newState) {
		long now = System.currentTimeMillis();
		lastState = state;
		stateDeltaTime = now - lastTransitionTimeStamp;
		lastTransitionTimeStamp = now;
		state = newState;
	}

	/**
	 * Adds one to the counter "<system>.<event>" that the current activity created when it was
	 * initialised.
	 */
	private void count(String event) {
		try {
			CounterHandler.getInstance().createCounter(currentActivity.belongsTo(),
					currentActivity.getSystem().getName() + '.' + event, Long.class, 1, 4, false).increment();
		} catch (RemoteException e) {
			// a local call
		}
	}

	/**
	 * @return "in" and the name of the current activity, or "before any activity"
	 */
	private String where() {
		if (currentActivity == null) {
			return "before any activity";
		}
		try {
			return "in " + currentActivity.getName();
		} catch (RemoteException e) {
			return "in " + currentActivity;
		}
	}

	public String toString() {
		return "Transaction " + getFQId() + " " + getState();
	}
}
