/*
 * Receives events as an EventMonitorImpl on the port PortHandler gives for the alarm manager
 * monitor, and passes each one unchanged to the AlarmManagerImpl given at construction.
 */
package cmg.mgmt.alarm.event;

import cmg.services.AlarmManagerImpl;
import cmg.services.Event;
import cmg.services.EventMonitorImpl;
import cmg.services.PortHandler;

import java.rmi.RemoteException;

/**
 * Hands the events that AlarmManagerFilter lets through to the alarm manager.
 */
public class AlarmManagerMonitor extends EventMonitorImpl {

	private static final long serialVersionUID = -6619542070374383117L;

	private AlarmManagerImpl manager;

	public AlarmManagerMonitor(AlarmManagerImpl manager) throws RemoteException {
		super(PortHandler.getAlarmManagerMonitor());
		this.manager = manager;
	}

	public void handle(Event event) {
		manager.handleEvent(event);
	}
}
