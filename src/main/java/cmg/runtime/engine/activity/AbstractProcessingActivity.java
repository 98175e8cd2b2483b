package cmg.runtime.engine.activity;

import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.transaction.Transaction;
import cmg.services.ActivityImpl;

import java.rmi.RemoteException;

/**
 * Activity base-class for non-initiating non-request-distribution
 * activities. A ProcessingActivity is used to model request processing.
 * 
 * After returning from <code>localProcess</code> the transaction is always
 * forwarded to the next activity, regardless of the returned state.
 * 
 * 
 */
public abstract class AbstractProcessingActivity extends ActivityImpl {

  /**
   * Default constructor.
   * 
   * @throws RemoteException
   */
  public AbstractProcessingActivity() throws RemoteException {
    super();
  }

  /**
   * Calls localProcess and then handles the transaction to the next activity.
   * 
   * @see ProcessingResults
   */
  @Override
  public final ProcessingResults process(Transaction aTransaction) {
    ProcessingResults results;

    // The transaction is always routed next, even on FAILURE. The result is only returned to the
    // caller.
    results = localProcess(aTransaction);
    route(aTransaction);

    return results;
  }

  /**
   * The local processing method. It is called once for each transaction; its
   * result is returned by <code>process</code>.
   * 
   * @param aTransaction
   *          the transaction to process
   * @return the return code
   */
  protected abstract ProcessingResults localProcess(Transaction aTransaction);

}
