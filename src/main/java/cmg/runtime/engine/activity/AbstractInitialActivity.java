package cmg.runtime.engine.activity;

import cmg.runtime.congestion.controller.CongestionException;
import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.processing.Request;
import cmg.runtime.engine.transaction.MasterTransaction;
import cmg.runtime.engine.transaction.Transaction;
import cmg.runtime.engine.transaction.TransactionInitiator;
import cmg.services.ActivityImpl;

import java.rmi.RemoteException;

/**
 * Activity base-class for transaction initiating activities. Such an activity
 * creates new transactions for incoming requests. After returning from
 * localProcess the transaction is always routed, regardless of the returned
 * state.
 * 
 * 
 */
public abstract class AbstractInitialActivity extends ActivityImpl implements
    TransactionInitiator {

  /**
   * Default constructor.
   * 
   * @throws RemoteException
   */
  public AbstractInitialActivity() throws RemoteException {
    super();
  }

  /**
   * Calls localProcess and then handles the transaction to the next activity.
   * 
   * @see ProcessingResults
   */
  @Override
  public ProcessingResults process(Transaction aTransaction) {
    // Unlike the other base classes, this process method is not final, so subclasses may replace
    // it, including the routing after localProcess.
    ProcessingResults results;

    results = localProcess(aTransaction);
    // The transaction is routed whatever localProcess returned.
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

  /**
   * Creates a new transaction based on the submitted request with this
   * activity as initiator.
   * 
   * @param request
   *          the request to use
   * @return the transaction
   * @throws CongestionException
   *           if the request is rejected
   */
  protected MasterTransaction createTransaction(Request request) throws CongestionException {
    // This activity is passed as the initiator. The declared CongestionException is not caught
    // here and reaches the caller.
    return super.createTransaction(this, request);
  }

}
