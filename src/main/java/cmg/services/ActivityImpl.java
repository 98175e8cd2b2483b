package cmg.services;

import cmg.authorisation.LicenceKeyItem;
import cmg.authorisation.LicenseException;
import cmg.logging.LoggerFactory;
import cmg.logging.NameSpaces;
import cmg.runtime.congestion.controller.CongestionException;
import cmg.runtime.engine.RuntimeEngine;
import cmg.runtime.engine.activity.ActivitySetupException;
import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.processing.Request;
import cmg.runtime.engine.transaction.MasterTransaction;
import cmg.runtime.engine.transaction.Transaction;
import cmg.runtime.engine.transaction.TransactionInitiator;
import cmg.services.compiler.CompilerService;
import cmg.services.config.ActivityProfile;
import cmg.services.config.BaseSystem;
import cmg.services.flowevent.FlowEvent;
import cmg.services.mapevent.EventFactory;
import cmg.services.security.SecureRemoteObject;

import java.rmi.RemoteException;
import java.util.logging.Logger;

/**
 * Default implementation of activity. Further activities should subclass this
 * class to define their behavior.
 * 
 * 
 */
public abstract class ActivityImpl extends SecureRemoteObject implements
		Activity {

	/*
	 * The node this activity lives on
	 */
	private Node node;

	/*
	 * Profile of the activity.
	 */
	private ActivityProfile profile;

	/*
	 * Reference to the licence key item in which this activity is counted as a
	 * service.
	 */
	private LicenceKeyItem lkey;

	/*
	 * Thread wide static variable to identify the current activity.
	 */

	static ThreadLocal<Activity> localActivity = new ThreadLocal<Activity>();

	/*
	 * Name of the activity.
	 */
	private String myName;
	private BaseSystem sys;

	private Logger myLogger;

	/**
	 * Defines if an activity is initialized and alive.
	 */
	private boolean isAlive = true;

	private BaseSystem[] outSystems;

	private String configuration;

	// watches the expiry of the licence key item
	LkeyWatcher lkeyWatcher;

	/**
	 * Initializes the activity. Subclasses implement their own setup in
	 * {@link #localInitialize()}.
	 * 
	 * @see cmg.services.Activity#initialize()
	 */
	public void initialize() throws RemoteException, LicenseException,
			Exception {

		// setSystem must have run before this, because sys and the licence key item come from it.
		// The logger name is built from getName, so the name must be set first.
		myLogger = getLogger();

		isAlive = true;

		outSystems = sys.getSettings().getOutConnections();

		myLogger.finer("Initializing of + " + getName());

		localInitialize();

		myLogger.finer(getName() + " has been initialized successfully.");

		// check license strategy for this service; the service name comes from the system's type,
		// since lkey is null again after an initialize that found no item (a start after a stop)
		lkey = Services.getLicenceKeyItem(sys.getType().getLicenceKeyItem().getServiceName());
		// This check runs only after localInitialize, so the subclass setup has already happened
		// when the exception is thrown.
		if (lkey != null
				&& lkey.getWhenReached().getTime() < System.currentTimeMillis()) {
			throw new LicenseException("Cannot start " + getName()
					+ " because license key item ["
					+ lkey.getServiceName() + "] has expired");
		}

		// Only items of service type "D" get a watcher that keeps checking expiry while the
		// activity runs.
		if (lkey != null && lkey.getServiceType().equals("D")) {
			lkeyWatcher = new LkeyWatcher();
			Scheduler.add(lkeyWatcher);
		}
	}

	/**
	 * The watcher is taken out of the Scheduler before the subclass cleanup, so it does not fire
	 * again on a stopped activity.
	 */
	public void cleanup() throws RemoteException {
		if (lkeyWatcher != null) {
			Scheduler.remove(lkeyWatcher);
			lkeyWatcher = null;
		}

		localCleanup();
		isAlive = false;
	}

	protected abstract void localInitialize() throws ActivitySetupException;

	protected abstract void localCleanup();

	public String getName() {
		return myName;
	}

	public void setName(String name) {
		this.myName = name;
	}

	public RuntimeEngine getRuntimeEngine() {
		return this.getSystem().getConfig().getRuntimeEngine();
	}

	public String getAlarmSourceName() {
		return this.belongsTo() + "." + this.getSystem().getName();
	}

	public void setSystem(BaseSystem sys) {
		this.sys = sys;
		lkey = sys.getType().getLicenceKeyItem();
	}

	public void assignTo(String configuration) {
		this.configuration = configuration;
	}

	public String belongsTo() {
		return this.configuration;
	}

	public BaseSystem getSystem() {
		return this.sys;
	}

	/**
	 * Creates an activity and exports the activity so that it is reachable.
	 * 
	 */
	public ActivityImpl() throws java.rmi.RemoteException {
		// The object is exported before setSystem and initialize. Remote calls can therefore reach
		// it while sys and the out connections are still unset.
		SecureRemoteObject.exportObject(this);
		node = Services.getLocalNode();
	}

	/**
	 * Returns true if the activity is no longer alive, i.e. has been cleaned up.
	 */
	public final boolean shallStopExecute() {
		// isAlive starts true, so this is false even before initialize. It turns true only after
		// cleanup.
		return !isAlive;
	}

	/**
	 * Returns the current activity.
	 * 
	 * @return current activity.
	 */
	public static final Activity getCurrent() {
		if (localActivity == null) {
			return null;
		}

		return localActivity.get();

	}

	/**
	 * Sets the activity that the calling thread runs, or clears it with null. The runtime
	 * engine's ThreadHandler sets it around each call of process.
	 * 
	 * @param activity
	 *          the activity, or null
	 */
	public static final void setCurrent(Activity activity) {
		localActivity.set(activity);
	}

	/**
	 * Sets the activity profile.
	 * 
	 * @param profile
	 */
	void setProfile(ActivityProfile profile) {
		this.profile = profile;
	}

	/**
	 * Returns the activity profile.
	 */
	public final ActivityProfile getProfile() {
		return profile;
	}

	@Deprecated
	public FlowEvent getNextEvent() {
		// not supported, always null
		return null;
	}

	/**
	 * Returns the reference to node that this activity resides on.
	 */
	public Node getNode() {
		return node;
	}

	/**
	 * Checks license key item strategy. Runs as a schedulable task in the
	 * {@link Scheduler}.
	 */
	class LkeyWatcher extends SchedulableTask {

		/**
		 * 1000*60*60*24*7 = 604,800,000 ms. This still fits in an int, so the constant expression
		 * does not overflow.
		 */
		private static final long WEEK_PERIOD_IN_MS = 1000 * 60 * 60 * 24 * 7;

		long execTime;

		/**
		 * For example, a licence ending on day 30 is first checked on day 23.
		 */
		public LkeyWatcher() {
			// first execution is one week before the licence end date
			execTime = lkey.getWhenReached().getTime() - WEEK_PERIOD_IN_MS;
			myLogger.info("License key item [" + lkey.getServiceName() + "] will be checked after " + lkey.getWhenReached());
		}

		/**
		 * Executes the end of license period decision after a certain time.
		 */
		public synchronized void execute() {
			String serviceName = lkey.getServiceName();
			// If the refresh fails, the previous item is kept and the schedule goes on from it.
			try {
				// refresh the licence key item
				lkey = Services.getLicenceKeyItem(serviceName);
			} catch (Exception e) {
				// ignored, keep the previous item
			}

			// A missing item stops the activity at once. execTime is left as it was.
			if (lkey == null) {
				// LKE was deleted stop now
				myLogger.info("License key item [" + serviceName
						+ "] not found, activity [" + getName() + " stopped");
				try {
					cleanup();
				} catch (Exception e) {
					myLogger.severe("error when stopping [" + getName() + "] " + e);
				}
				return;
			}

			long now = System.currentTimeMillis();

			// Once the item has expired, any reached value other than "0" stops the activity. A
			// value of "0" only logs, and then checks again a week later.
			if (now >= lkey.getWhenReached().getTime()) {
				// license expired
				if (!lkey.getReached().equals("0")) {
					// D:stop
					myLogger.info("License key item ["
							+ lkey.getServiceName()
							+ "] expired, activity [" + getName()
							+ " stopped");
					try {
						cleanup();
					} catch (Exception e) {
						myLogger.severe("error when stopping ["
								+ getName() + "] " + e);
					}
				} else {
					myLogger.info("License key item [" + lkey.getServiceName()
							+ "] expired, please get a new license key");
					execTime = now + WEEK_PERIOD_IN_MS;
				}
			} else {
				// in license
				if (now >= lkey.getWhenReached().getTime() - WEEK_PERIOD_IN_MS) {
					// one week left
					myLogger.info("License key item [" + lkey.getServiceName()
							+ "] will expire on " + lkey.getWhenReached());
					// In the last week the next check is set 5 minutes (300,000 ms) after the
					// expiry, so that it lands in the expired branch.
					execTime = lkey.getWhenReached().getTime() + 5 * 60 * 1000;
				} else {
					// If more than a week is left, for example after a renewal, the check goes
					// back to one week before the new end date.
					execTime = lkey.getWhenReached().getTime()
							- WEEK_PERIOD_IN_MS;
				}
			}
		}

		public long getNextPlannedExecTime() {
			return execTime;
		}
	}

	public EventFactory getEventFactory() {
		return this.getSystem().getConfig().getEventFactory();
	}

	public CompilerService getCompilerService() {
		return this.getSystem().getConfig().getCompilerService();
	}

	public Logger getLogger() {
	    // Slashes in the name become dots. For example, "a/b" gives BUSINESS_PREFIX + ".a.b".
	    return LoggerFactory.createLogger(NameSpaces.BUSINESS_PREFIX + "." + getName().replace('/','.'));
	}

	public abstract ProcessingResults process(Transaction transaction);

	protected void route(Transaction transaction) {
		// The transaction ends here when this activity initiated it or when there are no out
		// connections.
		if (transaction.isInitiator(this) || outSystems.length == 0) {
			// consume the transaction
			transaction.setNextActivity(null);
			return;
		}

		// split all transactions but one after this activity
		for (int i = 1; i < outSystems.length; i++) {
			Transaction newTransaction = transaction.split();
			newTransaction.setNextActivity(outSystems[i].getActivity());
			newTransaction.enqueue();
		}

		// give the first activity to the original transaction 
		transaction.setNextActivity(outSystems[0].getActivity());
	}

	protected MasterTransaction createTransaction(
			TransactionInitiator initiator, Request request)
			throws CongestionException {
		MasterTransaction mt = getRuntimeEngine().createTransaction(initiator,
				request);
		initialRoute(mt);
		return mt;
	}

	protected void initialRoute(MasterTransaction mt) {
		// outSystems is only set in initialize, so routing needs an initialized activity.
		BaseSystem[] firstActivities = getConnections();
		Transaction tr = mt.createTransaction();
		tr.pushTrace(this);

		// Without any successor, the new transaction is failed as soon as it is created.
		if (firstActivities.length > 0) {
			// update MT structure
			for (int i = 1; i < firstActivities.length; i++) {
				Transaction newTransaction = tr.split();
				// assign the next activity to the split transaction
				newTransaction.setNextActivity(firstActivities[i].getActivity());
				newTransaction.enqueue();
			}
			tr.setNextActivity(firstActivities[0].getActivity());
			tr.enqueue();
		} else {
			// no successors - fail the transaction
			tr.fail();
		}

	}

	/**
	 * Returns a set of connections from the current activity.
	 */
	public BaseSystem[] getConnections() {
		return outSystems;
	}

	public Activity getActivity() {
		return this;
	}

	public String getShortName() {
		try {
			return getActivity().getSystem().getName();
		} catch (RemoteException e) {
			// A remote failure here yields an empty name instead of an exception.
			return "";
		}
	}
}
