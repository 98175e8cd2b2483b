package cmg.runtime.congestion.event;

import cmg.services.Event;

import java.util.Date;

/**
 * Reports the level of a congestion trigger.
 */
public class TriggerLevelUpdateEvent extends Event {

	private static final long serialVersionUID = 6395452120713284522L;

	/**
	 * The form the event manager reads stored events back with.
	 */
	public TriggerLevelUpdateEvent(Date time) {
		super(time);
	}
}
