package cmg.mgmt.alarm.event;

import cmg.services.Event;

/**
 * Raised by an alarm handler when it has registered; the alarm manager answers with an
 * AlarmConfigEvent and an AlarmProfileEvent. Internal, so not saved.
 */
public class AlarmHandlerStartEvent extends Event {

	private static final long serialVersionUID = 5412760300713925391L;

	public AlarmHandlerStartEvent() {
		message = "Alarm handler started";
	}

	protected boolean shallBeSaved() {
		return false;
	}
}
