package cmg.services;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * In the array form, entries may be null where the monitor's filter discarded the event.
 */
public interface EventMonitor extends Remote
{
	
    /** Deliver Events to the Monitor.
      * @param event An array of Events to deliver. */	
    public void handle(Event[] event) throws RemoteException;

    /** Deliver an Event to the Monitor.
      * @param event An Event to deliver. */
    public void handle(Event event) throws Exception;    
}
