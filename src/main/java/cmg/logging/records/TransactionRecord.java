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
	private final transient MasterTransaction mTransaction;

	/**
	 * @param mTransaction
	 *          the master transaction, ended
	 */
	public TransactionRecord(MasterTransaction mTransaction) {
		super(mTransaction.getState() == TransactionState.finished ? Level.INFO : Level.WARNING,
				"Transaction " + mTransaction.getId() + " " + mTransaction.getState());
		this.mTransaction = mTransaction;
	}

	public MasterTransaction getMTransaction() {
		return mTransaction;
	}
}
