package cmg.runtime.engine.transaction.state;

/**
 * States of a transaction. A transaction starts as created, is queued for and processed by its
 * activities, may be suspended in between, and ends as finished, failed, rejected or discarded.
 */
public enum TransactionState {
	/** Created, no activity has run yet. */
	created,
	/** Waiting in the run queue. */
	queued,
	/** An activity is processing it. */
	processing,
	/** Waiting for an activity to resume it. */
	suspended,
	/** Ended normally. */
	finished,
	/** Ended by a failure. */
	failed,
	/** Refused at admission. */
	rejected,
	/** Ended by the transaction timeout or a shutdown. */
	discarded;

	/**
	 * @return true for the states a transaction ends in
	 */
	public boolean isFinal() {
		return this == finished || this == failed || this == rejected || this == discarded;
	}
}
