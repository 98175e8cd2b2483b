package cmg.runtime.engine.activity;

import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.transaction.Transaction;

import java.rmi.RemoteException;

/**
 * Activity base-class for parameter handlers. Depending on
 * <code>isPersistentContainer</code> a transaction is either processed in
 * the thread-pool of the synchronous activity or directly in the calling
 * thread and routed afterwards.
 * 
 * 
 */
public abstract class AbstractParameterHandlerActivity extends
    AbstractSynchronousActivity {

  /**
   * Default constructor.
   * 
   * @throws RemoteException
   */
  public AbstractParameterHandlerActivity() throws RemoteException {
    super();
  }

  /**
   * When a persistent container is needed the transaction is processed like
   * in a synchronous activity. Otherwise localProcess is called directly and
   * the transaction is routed to the next activity.
   * 
   * @see ProcessingResults
   */
  @Override
  public final ProcessingResults process(Transaction transaction) {
    ProcessingResults results;

    // This is checked on every call, so the choice between the two paths can differ per
    // transaction.
    if (isPersistentContainer()) {
      // This path suspends the transaction and returns SUSPEND at once. Routing happens later in
      // the pool thread.
      results = super.process(transaction);
    } else {
      // This path runs in the caller's thread without suspending, and routes whatever the result
      // is.
      results = localProcess(transaction);
      route(transaction);
    }

    return results;
  }

  /**
   * When true is returned, the processing of parameter handle instances take
   * place in own thread. When false is returned the processing take place in
   * the thread which called the process-method.
   * 
   * @return true if a persistent container is needed for internal processing
   */
  protected abstract boolean isPersistentContainer();
}
