package cmg.runtime.engine.transaction;

/**
 * Something that creates transactions, normally an initial activity.
 */
public interface TransactionInitiator {

	/**
	 * @return the name the transaction log shows for this initiator
	 */
	String getIdentifier();
}
