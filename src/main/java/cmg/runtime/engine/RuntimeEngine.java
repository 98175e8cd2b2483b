package cmg.runtime.engine;

import cmg.logging.LoggerFactory;
import cmg.runtime.congestion.controller.CongestionException;
import cmg.runtime.congestion.controller.ControllableActivities;
import cmg.runtime.congestion.controller.RequestInspector;
import cmg.runtime.engine.processing.Request;
import cmg.runtime.engine.processing.SignatureMetaData;
import cmg.runtime.engine.processing.ThreadHandler;
import cmg.runtime.engine.processing.UnmanagedRequest;
import cmg.runtime.engine.transaction.MasterTransaction;
import cmg.runtime.engine.transaction.ProcessingCounterNames;
import cmg.runtime.engine.transaction.TransactionHandler;
import cmg.runtime.engine.transaction.TransactionInitiator;
import cmg.services.ActivityImpl;
import cmg.services.ServiceNotAvailableException;
import cmg.services.Services;
import cmg.services.config.BaseSystem;
import cmg.services.config.Configuration;
import cmg.services.config.ConnectionException;
import cmg.services.config.JobProfile;
import cmg.services.counter.Counter;
import cmg.services.counter.CounterHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The RuntimeEngine manages the processing of message transaction within the
 * runtime resource in cooperation with the TransactionHandler and the
 * ThreadHandler.
 * 
 * 
 */
public class RuntimeEngine {

  private String myID;

  private TransactionHandler myTransactionHandler = new TransactionHandler();

  private ThreadHandler myThreadHandler;

  private JobProfile myProfile;

  private List<RequestInspector> requestInspectors = new ArrayList<RequestInspector>();

  private Logger logger;

  private static CounterHandler counterHandler = CounterHandler.getInstance();

  /** The request counters made by createCounters, by name ("activity.signature.counter"). */
  private Map<String, Counter> requestCounters = new ConcurrentHashMap<String, Counter>();

  private Counter requestsNotDefined;
  
  /**
   * One shared placeholder request for every transaction created without a request, across all
   * engines.
   */
  private static final UnmanagedRequest DUMMY_REQUEST = new UnmanagedRequest();

  /**
   * Creates a new RuntimeEngine with a JobProfile
   * 
   * 
   * @param name
   *          the id of the engine
   * @param aProfile
   *          the profile containing the runtime resource settings
   */
  public RuntimeEngine(String name, JobProfile aProfile) {
    myID = name;

    myProfile = aProfile;

    // The transaction handler is initialised in the constructor, so aProfile must not be null and
    // its transactionTimeout must be readable here.
    myTransactionHandler.initialize(myID, myProfile.transactionTimeout
        .getIntValue());

    logger = LoggerFactory
        .createLogger("module.Runtime Processing.Runtime Engine");
  }

  /**
   * Starts the RuntimeEngine. Starts the TransactionHandler and the
   * ThreadHandler and creates the counters.
   * 
   */
  public void startup() {
    getTransactionHandler().startup();

    getThreadHandler().startup();

    createCounters();

    logger.finer("RuntimeEngine started");
  }

  /**
   * Shutdown the RuntimeEngine.
   * 
   */
  public void shutDown() {
    // Shutdown runs in the reverse order of startup. The thread handler reads from the transaction
    // handler's queue, so it is stopped first.
    getThreadHandler().shutDown();

    getTransactionHandler().shutDown();

    logger.finer("RuntimeEngine terminated");
  }

  /**
   * Adds a request Inspector to the RuntimeEngine.
   * 
   * @param inspector
   *          The inspector to add.
   */
  public void addInspector(RequestInspector inspector) {
    requestInspectors.add(inspector);
  }

  /**
   * @return the TransactionHandler for this RuntimeEngine.
   */
  public TransactionHandler getTransactionHandler() {
    return myTransactionHandler;
  }

  /**
   * @param activity the TransactionInitiater
   * @param request the request
   * 
   * @return Creates a new MasterTransaction initiated by a TransactionInitiater and
   *         containing the passed request.
   */
  public MasterTransaction createTransaction(TransactionInitiator activity, Request request)
      throws CongestionException {

    // The transaction exists before any inspector runs, so a request that is refused still
    // produces a transaction, which is then rejected.
    MasterTransaction transaction = myTransactionHandler.createTransaction(
        activity, request);
    String signature = getSignatureName(activity, request);
    countRequest(signature, "received");
    // Inspectors run in the order they were added. The first CongestionException ends the loop,
    // and the remaining inspectors are not asked.
    for (RequestInspector inspector : requestInspectors) {
      try {
        inspector.controlAccess(request);
      } catch (CongestionException e) {
        // The transaction is marked rejected before the exception reaches the caller.
        countRequest(signature, "rejected");
        transaction.reject();
        throw e;
      }
    }
    countRequest(signature, "accepted");

    return transaction;
  }
  
  /**
   * No inspector is consulted on this path, so it never throws CongestionException.
   */
  public MasterTransaction createTransaction(TransactionInitiator activity) {
    return myTransactionHandler.createTransaction(
        activity, DUMMY_REQUEST);
  }

  /**
   * @return the ThreadHandler for this RuntimeEngine.
   */
  public ThreadHandler getThreadHandler() {
    // The handler is created on first use. Because startup and shutDown both go through this
    // getter, calling shutDown first still creates and initialises one.
    if (myThreadHandler == null) {
      myThreadHandler = new ThreadHandler(getTransactionHandler().getQueue());
      myThreadHandler.initialize(myID, myProfile.processingThreadPoolSize
          .getIntValue());
    }
    return myThreadHandler;
  }
  
  
  /**
   * The three fixed counters are always created. The per-activity counters depend on the
   * configuration, and a failure there is only logged, leaving the fixed counters in place.
   */
  private void createCounters() {
    requestsNotDefined = counterHandler.createCounter(myID, "requestsNotDefined", Long.class,
        4, 18, false);
    counterHandler.createCounter(myID, "transactions.rejected", Long.class,
        4, 18, false);
    counterHandler.createCounter(myID, "transactions.discarded", Long.class,
        4, 18, false);

    try {
      Configuration configuration = Services.getConfigManager()
          .getConfiguration(myID);
      BaseSystem[] systems = configuration.getAllSystems();
      for (int i = 0; i < systems.length; i++) {
        String activityName = systems[i].getName();
        String activityType = systems[i].getType().getName();

        SignatureMetaData[] supportedSignatures = ControllableActivities
            .getSupportedSignatures(activityType);
        // Null means the activity type has no controllable signatures, so no counters are created
        // for it.
        if (supportedSignatures != null) {
          // One counter per activity, signature and request counter name
          for (SignatureMetaData metadata : supportedSignatures) {
            for (String counterName : ProcessingCounterNames.ALL_REQUST_COUNTERS) {
              // Example: activity "A", signature counter name "S" and request counter "C" give the
              // name "A.S.C".
              StringBuffer counter = new StringBuffer();
              counter.append(activityName);
              counter.append(".");
              counter.append(metadata.getCounterName());
              counter.append(".");
              counter.append(counterName);
              addCounter(counter.toString());
            }

          }
        }
      }
    } catch (ServiceNotAvailableException e) {
      logger
          .warning(new StringBuilder()
              .append("Error while creating counter, <ServiceNotAvailableException>:")
              .append(e.getMessage()).toString());
    } catch (ConnectionException e) {
      logger.warning(new StringBuilder()
          .append("Error while creating counter, <ConnectionException>:")
          .append(e.getMessage()).toString());
    } catch (IOException e) {
      logger.warning(new StringBuilder()
          .append("Error while creating counter, <IOException>:").append(
              e.getMessage()).toString());
    }

  }

  private void addCounter(String counterName) {
    requestCounters.put(counterName, CounterHandler.getInstance().createCounter(myID, counterName, Long.class,
        4, 2, false));
  }

  /**
   * @return "system.signature" of the initiating activity and the request
   */
  private static String getSignatureName(TransactionInitiator activity, Request request) {
    String system = activity instanceof ActivityImpl ? ((ActivityImpl) activity).getSystem().getName()
        : activity.getIdentifier();
    return system + "." + request.getSignatureMetaData().getCounterName();
  }

  /**
   * Counts the request on its counter "system.signature.counterName"; a request whose signature
   * has no counters (its activity type does not take it) is counted once, as requestsNotDefined.
   */
  private void countRequest(String signature, String counterName) {
    Counter counter = requestCounters.get(signature + "." + counterName);
    if (counter == null && counterName.equals("received")) {
      counter = requestsNotDefined;
    }
    if (counter != null) {
      counter.increment();
    }
  }

}
