package cmg.runtime.engine.transaction;

import cmg.runtime.engine.processing.Request;
import cmg.runtime.engine.transaction.state.TransactionState;
import cmg.services.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The handling of one admitted request. It holds the transactions that carry the request
 * through the configuration, and is complete when all of them have ended; its TransactionHandler
 * then logs it.
 */
public class MasterTransaction {

	private static final List<TraceEntry> NO_TRACE = Collections.emptyList();

	private final TransactionHandler handler;

	private final String id;

	private final TransactionInitiator initiator;

	private final Request request;

	private final long startTime;

	private final List<Transaction> transactions = new ArrayList<Transaction>();

	/** Transactions that have not ended. */
	private int alive;

	/** Transactions that ended failed. */
	private int failed;

	/** Transactions that ended discarded. */
	private int discarded;

	private boolean rejected;

	private boolean complete;

	private TransactionState outcome;

	private String descriptionText;

	/**
	 * @param handler
	 *          the handler that owns the transaction
	 * @param id
	 *          the id of the transaction
	 * @param initiator
	 *          who created it
	 * @param request
	 *          the request it handles
	 */
	MasterTransaction(TransactionHandler handler, String id, TransactionInitiator initiator,
			Request request) {
		this.handler = handler;
		this.id = id;
		this.initiator = initiator;
		this.request = request;
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Marks the request as refused at admission and ends the transactions it has.
	 */
	public void reject() {
		List<Transaction> toEnd;
		synchronized (this) {
			if (complete || rejected) {
				return;
			}
			rejected = true;
			descriptionText = "Rejected at admission";
			toEnd = new ArrayList<Transaction>(transactions);
		}
		for (Transaction transaction : toEnd) {
			transaction.terminate(TransactionState.rejected, "Rejected at admission");
		}
		completeIfIdle();
	}

	/**
	 * @return a new transaction of this master, not yet routed
	 */
	public Transaction createTransaction() {
		return addTransaction(TransactionState.created, null, NO_TRACE);
	}

	public Request getRequest() {
		return request;
	}

	public String getId() {
		return id;
	}

	public TransactionHandler getHandler() {
		return handler;
	}

	/**
	 * @return how the transaction ended, or null while it runs
	 */
	public synchronized String getDescriptionText() {
		return descriptionText;
	}

	/**
	 * @return created before the first transaction, processing while transactions run; at the end
	 *         rejected, failed (a transaction failed), discarded (one was discarded) or finished
	 */
	public synchronized TransactionState getState() {
		if (complete) {
			return outcome;
		}
		if (rejected) {
			return TransactionState.rejected;
		}
		return transactions.isEmpty() ? TransactionState.created : TransactionState.processing;
	}

	/**
	 * @return a copy of the list of transactions, in creation order
	 */
	public synchronized List<Transaction> getTransactions() {
		return new ArrayList<Transaction>(transactions);
	}

	/**
	 * @return the creation time, in ms
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Adds a transaction. Once the master is complete the new transaction is born discarded.
	 */
	Transaction addTransaction(TransactionState state, Activity currentActivity,
			List<TraceEntry> trace) {
		synchronized (this) {
			if (!complete && !rejected) {
				Transaction transaction = new Transaction(this, transactions.size() + 1, state,
						currentActivity, trace);
				transactions.add(transaction);
				alive++;
				return transaction;
			}
		}
		return new Transaction(this, 0, TransactionState.discarded, currentActivity, trace);
	}

	/**
	 * Called by a transaction of this master when it ends.
	 * 
	 * @param finalState
	 *          the state it ended in
	 */
	void transactionEnded(TransactionState finalState) {
		synchronized (this) {
			alive--;
			if (finalState == TransactionState.failed) {
				failed++;
			} else if (finalState == TransactionState.discarded) {
				discarded++;
			}
		}
		completeIfIdle();
	}

	/**
	 * Ends all running transactions as discarded.
	 * 
	 * @param reason
	 *          why, for the description
	 */
	void discard(String reason) {
		List<Transaction> toEnd;
		synchronized (this) {
			if (complete) {
				return;
			}
			if (descriptionText == null) {
				descriptionText = reason;
			}
			toEnd = new ArrayList<Transaction>(transactions);
			if (toEnd.isEmpty()) {
				// Nothing will end, so the master completes here.
				outcome = rejected ? TransactionState.rejected : TransactionState.discarded;
				complete = true;
			}
		}
		if (toEnd.isEmpty()) {
			handler.masterEnded(this);
			return;
		}
		for (Transaction transaction : toEnd) {
			transaction.terminate(TransactionState.discarded, reason);
		}
	}

	/**
	 * @return true if the activity created this transaction
	 */
	boolean isInitiatedBy(Activity activity) {
		if (activity == null) {
			return false;
		}
		return activity == initiator || activity.equals(initiator);
	}

	/**
	 * Completes the master when it has transactions (or was rejected) and none is running. No
	 * transaction lock is taken while the master is locked (transactions lock themselves first).
	 */
	private void completeIfIdle() {
		synchronized (this) {
			if (complete || alive > 0 || (transactions.isEmpty() && !rejected)) {
				return;
			}
			complete = true;
			outcome = rejected ? TransactionState.rejected : TransactionState.finished;
			if (!rejected) {
				if (failed > 0) {
					outcome = TransactionState.failed;
				} else if (discarded > 0) {
					outcome = TransactionState.discarded;
				}
				if (descriptionText == null) {
					descriptionText = transactions.size() + " transaction(s), " + failed
							+ " failed, " + discarded + " discarded";
				}
			}
		}
		handler.masterEnded(this);
	}

	public String toString() {
		return "MasterTransaction " + id + " " + getState();
	}
}
