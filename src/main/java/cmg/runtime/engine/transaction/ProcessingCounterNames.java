package cmg.runtime.engine.transaction;

/**
 * Names of the request counters that the runtime engine creates per controllable activity and
 * signature, as "activity.signature.name".
 */
public class ProcessingCounterNames {

	/**
	 * Every request counter name: requests received, accepted and rejected.
	 */
	public static final String[] ALL_REQUST_COUNTERS = { "received", "accepted", "rejected" };

	private ProcessingCounterNames() {
	}
}
