package cmg.logging.records;

import cmg.runtime.engine.transaction.MasterTransaction;
import cmg.runtime.engine.transaction.state.TransactionState;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Log record of a master transaction that has ended. Its level is INFO when the transaction
 * finished and WARNING when it failed, was rejected or was discarded.
 */
public class TransactionRecord extends LogRecord {

	private static final long serialVersionUID = -7369716880911575329L;

	/** Not serialized: the transaction is only formatted in the VM that ran it. */
	private final transient MasterTransaction masterTransaction;

	/**
	 * @param masterTransaction
	 *          the master transaction, ended
	 */
	public TransactionRecord(MasterTransaction masterTransaction) {
		super(masterTransaction.getState() == TransactionState.finished ? Level.INFO : Level.WARNING,
				"Transaction " + masterTransaction.getId() + " " + masterTransaction.getState());
		this.masterTransaction = masterTransaction;
	}

	public MasterTransaction getMasterTransaction() {
		return masterTransaction;
	}
}
