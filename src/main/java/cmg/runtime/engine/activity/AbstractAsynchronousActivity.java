package cmg.runtime.engine.activity;

import cmg.authorisation.LicenseException;
import cmg.logging.LoggerFactory;
import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.transaction.Transaction;
import cmg.services.ActivityImpl;
import cmg.services.counter.Counter;
import cmg.services.counter.CounterHandler;
import cmg.services.counter.CounterUpdaterTask;
import cmg.services.performance.MeterStatisticsHolder;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Activity base-class for activities that are processing requests
 * asynchronously. Asynchronous activities use a thread-pool for asynchronous
 * processing of requests. A received transaction is suspended and handed to
 * the thread-pool. Depending on the result of <code>localProcess</code> the
 * transaction is then resumed, failed or stays suspended until it is resumed
 * by <code>resumeTransaction</code>.
 * 
 * 
 */
public abstract class AbstractAsynchronousActivity extends ActivityImpl
    implements CounterUpdaterTask {

  /**
   * Keyed by FQ-ID. Entries are added in process and removed on resume or failure, from pool
   * threads and from callers of resumeTransaction, so a concurrent map is used. Its size feeds the
   * outstanding counter.
   */
  private Map<String, Transaction> outstandingTransactions = new ConcurrentHashMap<String, Transaction>();

  private MeterStatisticsHolder processingTime;

  private MeterStatisticsHolder externalTime;

  private ExecutorService myThreadPool;

  private Counter outstandingCounter;

  private static final String LOGGER_NAMESPACE = "module.Runtime Processing.Runtime Engine";

  private Logger myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);

  /**
   * Default constructor.
   * 
   * @throws RemoteException
   */
  public AbstractAsynchronousActivity() throws RemoteException {
    super();
  }

  /**
   * Initializing this activity. Following counters are created:
   * <ul>
   * <li><em>'activityName'</em>.suspended</li>
   * <li><em>'activityName'</em>.resumed</li>
   * <li><em>'activityName'</em>.outstanding</li>
   * </ul>
   * <br>
   * Creates the thread-pool used by the activity and creates meters for the
   * processing time and the external time.
   */
  @Override
  public void initialize() throws RemoteException, LicenseException, Exception {
    super.initialize();
    CounterHandler counterHandler = CounterHandler.getInstance();
    /* Create a meter for time that is spent in processing. */
    this.processingTime = counterHandler.getMeter(getRuntimeEngine()
        .getTransactionHandler().getId(), getName(), "Activity Time");
    /* Create a meter for time that is spent outside the server. */
    this.externalTime = counterHandler.getMeter(getRuntimeEngine()
        .getTransactionHandler().getId(), getName(), "External Time");

    // A cached pool starts as many threads as there are concurrent localProcess calls. There is no
    // fixed upper limit.
    myThreadPool = Executors.newCachedThreadPool(new NamedThreadFactory(
        getName() + "-CachedPool"));
    /* Create counts for transaction suspended/resumed events. */
    counterHandler.createCounter(belongsTo(), getSystem().getName() + '.'
        + "suspended", Long.class, 1, 4, false);
    counterHandler.createCounter(belongsTo(), getSystem().getName() + '.'
        + "resumed", Long.class, 1, 4, false);

    outstandingCounter = counterHandler.createCounter(belongsTo(),
        getSystem().getName() + '.' + "outstanding", Long.class,
        1, 4, false);
    // This registers the activity for periodic updateCounters calls; cleanup undoes it.
    counterHandler.monitorMe(this);

  }

  @Override
  public void cleanup() {
    // Monitoring stops first, so updateCounters is no longer called during cleanup.
    CounterHandler.getInstance().stopMonitorMe(this);
    try {
      super.cleanup();
    } catch (RemoteException e) {
      // ignore exception and continue cleanup
    }
    // The pool is null if initialize never ran; initialize creates a new one. shutdown still lets
    // running commands finish.
    if (myThreadPool != null) {
      myThreadPool.shutdown();
    }
  }

  /**
   * The received transaction is first suspended, recorded as outstanding and
   * then handed to the thread-pool. The method then returns immediately with
   * SUSPEND. The thread-pool calls localProcess. When localProcess returns
   * RESUME the transaction is routed and resumed, when it returns FAILURE the
   * transaction fails. Otherwise the transaction stays suspended.
   * 
   * @param transaction
   *          the <code>Transaction</code> to process
   * @see ProcessingResults
   */
  @Override
  public final ProcessingResults process(Transaction transaction) {
    // The transaction is suspended and recorded before it is handed over, so resumeTransaction can
    // find it as soon as the pool thread starts.
    transaction.suspend();
    outstandingTransactions.put(transaction.getFQId(), transaction);

    myThreadPool.execute(new ExecutorCommand(transaction));
    return ProcessingResults.SUSPEND;
  }

  /**
   * The local processing method. It is called from the thread-pool. RESUME
   * routes and resumes the transaction, FAILURE fails it. Any other result
   * leaves the transaction suspended until <code>resumeTransaction</code> is
   * called.
   * 
   * @param transaction
   *          the transaction to process
   * @return the return code
   */
  protected abstract ProcessingResults localProcess(Transaction transaction);

  /**
   * Returns the transaction represented by the FQ-ID. The FQ-ID must have
   * already been recorded.
   * 
   * @param transactionFQId
   *          the FQ-ID of the transaction
   * @return returns the transaction or null if none could be found
   */
  protected Transaction getTransaction(String transactionFQId) {
    return outstandingTransactions.get(transactionFQId);
  }

  /**
   * Resumes the transaction represented by the object.
   * 
   * @param transaction
   *          the transaction to resumed
   */
  protected void resumeTransaction(Transaction transaction) {
    if (transaction != null) {
      // The time is read before taking the lock, so time spent waiting for the lock counts as
      // external time.
      long time = System.currentTimeMillis();
      synchronized (transaction) {
        // The entry is removed even when the transaction is already finished, so it does not stay
        // counted as outstanding.
        outstandingTransactions.remove(transaction.getFQId());
        if (transaction.isFinished()) {
          return;
        }
        // External time runs from the snapshot set in run to now. Example: snapshot 1000, resume
        // at 1250, adds 250 ms.
        externalTime.addTime(time - transaction.getSnapshotTime());

        route(transaction);

        transaction.resume();
      }
    }
  }

  /**
   * Same as resumeTransaction but without external time. It is used when localProcess itself
   * returns RESUME.
   */
  private void resumeNonexternalTransaction(Transaction transaction) {
    synchronized (transaction) {
      outstandingTransactions.remove(transaction.getFQId());
      if (transaction.isFinished()) {
        return;
      }
      route(transaction);

      transaction.resume();
    }
  }

  private void failTransaction(Transaction transaction) {
    synchronized (transaction) {
      outstandingTransactions.remove(transaction.getFQId());
      transaction.fail();
    }
  }

  private class ExecutorCommand implements Runnable {

    private Transaction myTransaction;

    /**
     * Creates the asynchronous transaction handler.
     * 
     * @param aTransaction
     *          the transaction to handle
     */
    public ExecutorCommand(Transaction aTransaction) {
      myTransaction = aTransaction;
    }

    /**
     * Processes the transaction. It is called from the thread-pool. It calls
     * <code>localProcess</code> and accepts the following processing states
     * as request results:
     * <ul>
     * <li>RESUME</li>
     * <li>FAILURE</li>
     * <li>Any other state then will record the time spent and continues</li>
     * </ul>
     */
    public void run() {
      long startTime = System.currentTimeMillis();
      // The lock is held across localProcess. A concurrent resumeTransaction therefore waits until
      // the snapshot time is set. The lock is re-entrant, so the nested resume and fail calls do
      // not block.
      synchronized (myTransaction) {

        try {
          ProcessingResults result = localProcess(myTransaction);

          if (result.equals(ProcessingResults.RESUME)) {
            resumeNonexternalTransaction(myTransaction);
          } else if (result.equals(ProcessingResults.FAILURE)) {
            failTransaction(myTransaction);
          } else {
            // The snapshot marks where the external wait begins. Example: start 100, snapshot 140,
            // adds 40 ms of processing time.
            long snapTime = System.currentTimeMillis();
            myTransaction.setSnapshotTime(snapTime);
            processingTime.addTime(snapTime - startTime);
          }

        } catch (Exception e) {
          // Any exception fails the transaction. This includes a null result, which causes a
          // NullPointerException on equals.
          failTransaction(myTransaction);
          myLogger.severe("Processing Error in " + getSystem().getName() + ": "
              + e);
        }
      }

    }
  }
  
  public void updateCounters() {
    // The counter shows how many transactions are still recorded as outstanding.
    outstandingCounter.setValue(outstandingTransactions.size());
  }
}
