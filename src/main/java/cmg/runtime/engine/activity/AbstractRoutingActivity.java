package cmg.runtime.engine.activity;

import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.processing.RoutingResultHolder;
import cmg.runtime.engine.transaction.Transaction;
import cmg.services.ActivityImpl;

import java.rmi.RemoteException;

/**
 * Activity base-class for activities defining the next route taken by a
 * transaction.
 * 
 * The next activity of the transaction is the route that
 * <code>localProcess</code> sets in the passed holder.
 * 
 * 
 */
public abstract class AbstractRoutingActivity extends ActivityImpl {

	/**
	 * Default constructor.
	 * 
	 * @throws RemoteException
	 */
	public AbstractRoutingActivity() throws RemoteException {
		super();
	}

	/**
	 * Calls localProcess and then sets the route it chose as the next activity
	 * of the transaction.
	 * 
	 * @see ProcessingResults
	 */
	@Override
	public final ProcessingResults process(Transaction aTransaction) {
		ProcessingResults results;
		// A fresh holder is used per call, so a route chosen for an earlier transaction cannot
		// carry over.
		RoutingResultHolder holder = new RoutingResultHolder();

		results = localProcess(aTransaction, holder);
		// Whatever the holder contains becomes the next activity, even if localProcess set nothing
		// or failed. route is not called here.
		aTransaction.setNextActivity(holder.getRoute());

		return results;
	}

	/**
	 * Its actually the same method like <code>localProcess</code> from other
	 * activity classes. The difference lies within the second parameter. The
	 * Route can be set by the invoked class.
	 * 
	 * @param aTransaction
	 *          The transaction to process.
	 * @param aRoute
	 *          the route that should be used
	 * @return the return status
	 */
	protected abstract ProcessingResults localProcess(Transaction aTransaction,
			RoutingResultHolder aRoute);

}
