package cmg.runtime.congestion.event;

import cmg.services.Event;

import java.util.Date;

/**
 * Reports a change of the congestion level of a configuration.
 */
public class CongestionLevelChangeEvent extends Event {

	private static final long serialVersionUID = -4133592931758214035L;

	/**
	 * The form the event manager reads stored events back with.
	 */
	public CongestionLevelChangeEvent(Date time) {
		super(time);
	}
}
