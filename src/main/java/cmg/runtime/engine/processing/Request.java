package cmg.runtime.engine.processing;

import cmg.runtime.engine.transaction.TransactionInitiator;

/**
 * A request admitted into the runtime engine. Each master transaction holds the request it was
 * created for; the transaction log shows its signature, initiator and session.
 */
public interface Request {

	/**
	 * @return the signature of the request, never null
	 */
	SignatureMetaData getSignatureMetaData();

	/**
	 * @return the initiator that received the request, never null
	 */
	TransactionInitiator getInitiator();

	/**
	 * @return the id of the session the request belongs to, or null if it has none
	 */
	String getRequestSessionID();
}
