package cmg.runtime.engine.processing;

/**
 * Result of an activity's processing of a transaction. The ThreadHandler fails the transaction
 * on FAILURE, leaves it to whoever resumes it on SUSPEND, and otherwise passes it to its next
 * activity, or finishes it when there is none.
 */
public enum ProcessingResults {
	/** The transaction waits; an activity resumes or fails it later. */
	SUSPEND,
	/** The transaction goes on to its next activity. */
	RESUME,
	/** The transaction has failed. */
	FAILURE
}
