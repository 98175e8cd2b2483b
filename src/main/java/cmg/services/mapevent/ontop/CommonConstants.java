package cmg.services.mapevent.ontop;

import cmg.services.mapevent.MapEvent;

/**
 * Common constants used for ensuring consistency of syntax between different parts of the platform.
 * Implementing classes may ignore these constants or use them for the aims stated.
 *
 */
public interface CommonConstants extends MapEvent {
	/** Common action for checkinmg for balance / credit. */
	public static final String ACTION_CHECK = "check";

	/** Common action for debiting. */
	public static final String ACTION_DEBIT = "charge";

	/** Common action for crediting. */
	public static final String ACTION_CREDIT = "refund";

	/** Common action for rating. */
	public static final String ACTION_RATE = "rate";

	/** Common action for reserving some units. */
	public static final String ACTION_RESERVE = "reserve";

	/** Common action for calling. */
	public static final String ACTION_EVENT = "event";
}
