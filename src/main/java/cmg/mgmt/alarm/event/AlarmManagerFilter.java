package cmg.mgmt.alarm.event;

import cmg.services.Event;
import cmg.services.EventFilter;

/**
 * Lets through to the alarm manager only AlarmEvent and AlarmHandlerStartEvent.
 */
public class AlarmManagerFilter implements EventFilter {

	private static final long serialVersionUID = 2204486016617045871L;

	public boolean shallBeDiscarded(Event event) {
		if (event instanceof AlarmEvent || event instanceof AlarmHandlerStartEvent) {
			return false;
		} else {
			return true;
		}
	}
}
