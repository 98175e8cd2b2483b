/*
 * Supplies one small activity per runtime base class for tests to wire into models. Init turns the
 * lines of a .go file in the var folder into requests, and the other activities resume, route,
 * delay or suspend the resulting transactions. Proc reports what the event factory shares through
 * Said events, which reach a test's monitor. Sync and Async set timing: Sync uses one thread and
 * takes 300 ms per transaction, and Async suspends transactions, resuming them later or failing
 * according to the system name.
 */
package cmg.services;

import cmg.runtime.congestion.controller.CongestionException;
import cmg.runtime.engine.activity.AbstractAsynchronousActivity;
import cmg.runtime.engine.activity.AbstractDistributorActivity;
import cmg.runtime.engine.activity.AbstractInitialActivity;
import cmg.runtime.engine.activity.AbstractProcessingActivity;
import cmg.runtime.engine.activity.AbstractRoutingActivity;
import cmg.runtime.engine.activity.AbstractSynchronousActivity;
import cmg.runtime.engine.activity.ActivitySetupException;
import cmg.runtime.engine.activity.ControllableActivity;
import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.processing.Request;
import cmg.runtime.engine.processing.RoutingResultHolder;
import cmg.runtime.engine.processing.SignatureMetaData;
import cmg.runtime.engine.transaction.Transaction;
import cmg.runtime.engine.transaction.TransactionInitiator;
import cmg.services.mapevent.MapEvent;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;

/** Test add-ons of every activity base class, one model type each (see TransactionFlowTest). */
public final class FlowActivities {
	private FlowActivities() {}

	/**
	 * Restores the interrupt flag instead of throwing, so a caller's loop can still notice the
	 * interrupt.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** An event an activity raises; the event manager hands it to the test's monitor. */
	public static class Said extends Event {
		private static final long serialVersionUID = 1L;

		/**
		 * Sets the inherited message field directly; tests match on that text.
		 */
		Said(String text) {
			message = text;
		}
	}

	/**
	 * A request whose signature is one line of the .go file and whose initiator is the Init that
	 * read it; it has no session id.
	 */
	static class Req implements Request {
		private final SignatureMetaData signature;
		private final TransactionInitiator initiator;

		Req(String signature, TransactionInitiator initiator) {
			this.signature = new SignatureMetaData(signature);
			this.initiator = initiator;
		}

		public SignatureMetaData getSignatureMetaData() {
			return signature;
		}

		public TransactionInitiator getInitiator() {
			return initiator;
		}

		public String getRequestSessionID() {
			return null;
		}
	}

	/**
	 * Once var/&lt;configuration&gt;.&lt;system&gt;.go appears, makes one request per line of it (the
	 * line is the signature) and deletes it. Its engine refuses the requests of signature "refused".
	 */
	public static class Init extends AbstractInitialActivity implements ControllableActivity {
		/**
		 * volatile because deactivate clears it from another thread, and the poll loop ends once
		 * it no longer sees its own thread here.
		 */
		private volatile Thread poller;

		public Init() throws RemoteException {
			super();
		}

		public String getIdentifier() {
			return getName();
		}

		protected void localInitialize() {
			// The inspector runs for each request; throwing CongestionException rejects it, and
			// the catch around createTransaction below prints the refusal.
			getRuntimeEngine().addInspector(request -> {
				if (request.getSignatureMetaData().getCounterName().equals("refused"))
					throw new CongestionException("refused");
			});
		}

		protected void localCleanup() {
		}

		protected ProcessingResults localProcess(Transaction transaction) {
			return ProcessingResults.RESUME;
		}

		public void activate() {
			// For configuration cfg and system sysA the file is var/cfg.sysA.go.
			File go = new File(Services.getVarPath(), belongsTo() + "." + getSystem().getName() + ".go");
			poller = new Thread(() -> {
				// Each activate starts a new thread and replaces poller, so an older thread sees
				// it is no longer current and stops.
				while (poller == Thread.currentThread()) {
					try {
						if (go.exists()) {
							// Each line is one signature, and a refused line does not stop the
							// lines after it.
							for (String signature : Files.readAllLines(go.toPath())) {
								try {
									createTransaction(new Req(signature, this));
								} catch (CongestionException e) {
									System.out.println(getName() + " refused " + signature);
								}
							}
							// Deleted once every line has been tried, so a later file gives new
							// requests; if reading fails the file stays, the exception is printed
							// and the next poll 50 ms later tries again.
							go.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					sleep(50);
				}
			});
			poller.setDaemon(true);
			poller.start();
		}

		public void deactivate() {
			poller = null;
		}
	}

	/**
	 * Counts "store.count" up in a new event of the event factory and raises a Said event that
	 * tells the count and what a second new event holds.
	 */
	public static class Proc extends AbstractProcessingActivity {
		public Proc() throws RemoteException {
			super();
		}

		protected void localInitialize() {
		}

		protected void localCleanup() {
		}

		protected ProcessingResults localProcess(Transaction transaction) {
			// Counts store.count up in one new event and checks a second new event for both keys.
			// With nothing carried between new events the message is "count=1 shared=false
			// local=true/false"; tests check what the factory carries.
			MapEvent event = getEventFactory().createEvent();
			Integer count = (Integer) event.get("store.count");
			event.put("store.count", count == null ? 1 : count + 1);
			event.put("local", "x");
			MapEvent other = getEventFactory().createEvent();
			Services.raise(new Said("count=" + event.get("store.count") + " shared=" + other.containsKey("store.count")
					+ " local=" + event.containsKey("local") + "/" + other.containsKey("local")));
			return ProcessingResults.RESUME;
		}
	}

	public static class Dist extends AbstractDistributorActivity {
		public Dist() throws RemoteException {
			super();
		}

		protected void localInitialize() {
		}

		protected void localCleanup() {
		}

		protected ProcessingResults localProcess(Transaction transaction) {
			return ProcessingResults.RESUME;
		}
	}

	/** Routes to its first out connection. */
	public static class Route extends AbstractRoutingActivity {
		public Route() throws RemoteException {
			super();
		}

		protected void localInitialize() {
		}

		protected void localCleanup() {
		}

		protected ProcessingResults localProcess(Transaction transaction, RoutingResultHolder route) {
			// Reads index 0, so it throws when the activity has no out connection.
			route.setRoute(getConnections()[0].getActivity());
			return ProcessingResults.RESUME;
		}
	}

	/** One pool thread; each transaction takes 300 ms. */
	public static class Sync extends AbstractSynchronousActivity {
		public Sync() throws RemoteException {
			super();
		}

		protected void localInitialize() throws ActivitySetupException {
			// initialize(1) gives one pool thread, so transactions wait their turn and take 300 ms
			// each.
			initialize(1);
		}

		protected void localCleanup() {
		}

		protected ProcessingResults localProcess(Transaction transaction) {
			sleep(300);
			return ProcessingResults.RESUME;
		}
	}

	/**
	 * Resumes each transaction 100 ms later, except in a system named "hold*", which never does, and
	 * "boom*", which throws.
	 */
	public static class Async extends AbstractAsynchronousActivity {
		public Async() throws RemoteException {
			super();
		}

		protected void localInitialize() {
		}

		protected void localCleanup() {
		}

		protected ProcessingResults localProcess(Transaction transaction) {
			// boom systems throw before suspending; hold systems suspend with no resume, so their
			// transactions stay suspended.
			if (getSystem().getName().startsWith("boom")) throw new IllegalStateException("boom");
			if (!getSystem().getName().startsWith("hold")) {
				// Keeps the id rather than the transaction and looks it up again when resuming 100
				// ms later on its own thread.
				String id = transaction.getFQId();
				new Thread(() -> {
					sleep(100);
					resumeTransaction(getTransaction(id));
				}).start();
			}
			// SUSPEND in every case that does not throw; the resume, if any, comes from the thread
			// above.
			return ProcessingResults.SUSPEND;
		}
	}
}
