package cmg.runtime.engine.activity;

import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.transaction.Transaction;
import cmg.services.ActivityImpl;

import java.rmi.RemoteException;

/**
 * Activity base-class for non-initiating request-distribution activities. A
 * DistributorActivity is used to branch the control flow to other activities.
 * After returning from localProcess the transaction is always routed,
 * regardless of the returned state.
 * 
 * 
 */
public abstract class AbstractDistributorActivity extends ActivityImpl {

  /**
   * Default constructor.
   * 
   * @throws RemoteException
   */
  public AbstractDistributorActivity() throws RemoteException {
    super();
  }

  /**
   * Calls localProcess and then forwards the transaction to the next activity.
   * 
   * @see ProcessingResults
   */
  @Override
  public final ProcessingResults process(Transaction aTransaction) {
    ProcessingResults results;

    // The result is only passed back. Routing happens even when localProcess returns FAILURE.
    results = localProcess(aTransaction);
    route(aTransaction);

    return results;
  }

  /**
   * The local processing method. Its result is returned by
   * <code>process</code>; the transaction is routed afterwards in any case.
   * 
   * @param aTransaction
   *          the transaction to process
   * @return the return code
   */
  protected abstract ProcessingResults localProcess(Transaction aTransaction);

}
