package cmg.runtime.engine.processing;

import cmg.runtime.engine.transaction.TransactionInitiator;

/**
 * The request of a transaction that was created without one. It has a fixed signature and
 * initiator, both named "Unmanaged", and no session.
 */
public class UnmanagedRequest implements Request {

	private static final String NAME = "Unmanaged";

	private static final SignatureMetaData SIGNATURE = new SignatureMetaData(NAME);

	private static final TransactionInitiator INITIATOR = new TransactionInitiator() {
		public String getIdentifier() {
			return NAME;
		}
	};

	public SignatureMetaData getSignatureMetaData() {
		return SIGNATURE;
	}

	public TransactionInitiator getInitiator() {
		return INITIATOR;
	}

	public String getRequestSessionID() {
		return null;
	}
}
