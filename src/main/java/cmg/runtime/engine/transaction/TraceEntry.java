package cmg.runtime.engine.transaction;

import cmg.runtime.engine.transaction.state.TransactionState;
import cmg.services.Activity;
import cmg.services.mapevent.MapEvent;

/**
 * One step in the path of a transaction: the activity it reached, when, in which state and with
 * which event.
 */
public class TraceEntry {

	private final Activity owner;

	private final long timestamp;

	private final MapEvent event;

	private final TransactionState state;

	/**
	 * @param owner
	 *          the activity
	 * @param timestamp
	 *          the time in ms
	 * @param event
	 *          the event the transaction carried, or null
	 * @param state
	 *          the state of the transaction at that time
	 */
	public TraceEntry(Activity owner, long timestamp, MapEvent event, TransactionState state) {
		this.owner = owner;
		this.timestamp = timestamp;
		this.event = event;
		this.state = state;
	}

	public Activity getOwner() {
		return owner;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public MapEvent getEvent() {
		return event;
	}

	public TransactionState getState() {
		return state;
	}
}
