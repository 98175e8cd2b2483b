package cmg.runtime.engine.activity;

import cmg.logging.LoggerFactory;
import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.transaction.Transaction;
import cmg.services.ActivityImpl;
import cmg.services.counter.Counter;
import cmg.services.counter.CounterHandler;
import cmg.services.counter.CounterUpdaterTask;
import cmg.services.performance.MeterStatisticsHolder;

import java.rmi.RemoteException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Synchronous Activity.
 * 
 * 
 */
public abstract class AbstractSynchronousActivity extends ActivityImpl
    implements CounterUpdaterTask {

  /**
   * 20 is used only until initialize(int) replaces it. The pool exists only after initialize.
   */
  private int myPoolSize = 20;

  private ExecutorService myThreadPool;

  private MeterStatisticsHolder myQueueTime;

  private MeterStatisticsHolder myExternalTime;

  /**
   * Incremented when a command is created and decremented when it starts to run. The value is the
   * number of transactions waiting in the pool queue.
   */
  private AtomicInteger myQueuedTransactions = new AtomicInteger(0);
  
  private Counter queueCounter;

  private static final String LOGGER_NAMESPACE = "module.Runtime Processing.Runtime Engine";

  private Logger myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);

  /**
   * Default constructor.
   * 
   * @throws RemoteException
   */
  public AbstractSynchronousActivity() throws RemoteException {
    super();
  }

  /**
   * Initializing this activity. Following counters are created:
   * <ul>
   * <li><em>'activityName'</em>.suspended</li>
   * <li><em>'activityName'</em>.resumed</li>
   * <li><em>'activityName'</em>.queued</li>
   * </ul>
   * <br>
   * Creates the thread-pool used by the activity and creates meters for the
   * queue time and the external time.
   * 
   * @param poolSize
   *          the pool size to use
   */
  protected void initialize(int poolSize) {
    CounterHandler counterHandler = CounterHandler.getInstance();

    /* Create a meter for time that is spent waiting in the queue. */
    myQueueTime = counterHandler.getMeter(getRuntimeEngine()
        .getTransactionHandler().getId(), getName(), "Activity Queue Time");
    /* Create a meter for time that is spent outside the server. */
    myExternalTime = counterHandler.getMeter(getRuntimeEngine()
        .getTransactionHandler().getId(), getName(), "External Time");

    myPoolSize = poolSize;
    // At most poolSize localProcess calls run at the same time. Further transactions wait in the
    // pool's unbounded queue.
    myThreadPool = Executors.newFixedThreadPool(myPoolSize,
        new NamedThreadFactory(getName() + "-FixedPool"));

    /* Create counts for transaction suspended/resumed events. */
    counterHandler.createCounter(belongsTo(), getSystem().getName() + '.'
        + "suspended", Long.class, 1, 4, false);
    counterHandler.createCounter(belongsTo(), getSystem().getName() + '.'
        + "resumed", Long.class, 1, 4, false);
    queueCounter = counterHandler.createCounter(belongsTo(), getSystem().getName() + '.'
        + "queued", Long.class, 1, 4, false);
    counterHandler.monitorMe(this);
  }

  @Override
  public void cleanup() {
    CounterHandler.getInstance().stopMonitorMe(this);
    try {
      super.cleanup();
    } catch (RemoteException e) {
      // ignore exception and continue cleanup
    }
    // The pool is null if initialize never ran. shutdown still lets queued commands run.
    if (myThreadPool!=null) {
      myThreadPool.shutdown();
      
    }
  }

  /**
   * The received transaction is suspended and then handed to the thread-pool.
   * SUSPEND is returned immediately.
   * 
   * @see ProcessingResults
   */
  @Override
  public ProcessingResults process(Transaction transaction) {
    transaction.suspend();

    myThreadPool.execute(new ExecutorCommand(transaction));

    return ProcessingResults.SUSPEND;
  }

  /**
   * The local processing method. It is called from the thread-pool once for
   * each transaction.<br>
   * FAILURE fails the transaction.<br>
   * Otherwise the transaction is routed and resumed, unless the current
   * activity is the initiator of the transaction.
   * 
   * @param transaction
   *          The transaction to process.
   * @return the status of the processing
   */
  protected abstract ProcessingResults localProcess(Transaction transaction);

  private class ExecutorCommand implements Runnable {

    private Transaction myTransaction;

    /**
     * Creates a new transaction handler.
     * 
     * @param aTransaction
     *          The transaction to handle.
     */
    public ExecutorCommand(Transaction aTransaction) {
      myQueuedTransactions.incrementAndGet();
      myTransaction = aTransaction;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
      myQueuedTransactions.decrementAndGet();
      // A transaction that finished while waiting in the queue is skipped.
      if (!myTransaction.isFinished()) {
        try {
          long startTime = System.currentTimeMillis();
          ProcessingResults result = localProcess(myTransaction);
          long endTime = System.currentTimeMillis();
          // If the transaction finished during localProcess, it is neither timed nor routed.
          if (!myTransaction.isFinished()) {
            // Example: last transition at 500, start at 520, end at 600, gives a queue time of 20
            // and an external time of 80.
            myExternalTime.addTime(endTime - startTime);
            myQueueTime.addTime(startTime
                - myTransaction.getLastTransitionTimeStamp());
            if (result == ProcessingResults.FAILURE) {
              myTransaction.fail();
              return;
            }
            // When this activity is the initiator, the next activity is cleared and the
            // transaction is not resumed.
            if (myTransaction.isInitiator(myTransaction.getCurrentActivity())){
              myTransaction.setNextActivity(null);
              return;
            } else {
              route(myTransaction);
              myTransaction.resume();
            }
          }
        } catch (Exception e) {
          myTransaction.fail();
          myLogger.severe("Processing Error in " + getSystem().getName() + ": "
              + e);
        }
      }
    }
  }

  public void updateCounters() {
    queueCounter.setValue(myQueuedTransactions.get());
  }
}
