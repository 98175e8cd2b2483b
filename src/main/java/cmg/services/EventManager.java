package cmg.services;

import cmg.services.config.GeneralManagerProfile;
import cmg.services.events.JobAuditEvent;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;

/**
 * Remote interface, so every method can fail with RemoteException. acknowledge may also refuse the
 * caller with PermissionException.
 */
public interface EventManager extends Remote {
    /**
     * Includes the leading dot, so append it directly to a base name.
     */
    public final static String FILE_EXTENSION = ".event";

    /** Registers an Event Monitor. */
    public void register(EventMonitor monitor, EventFilter filter, String host) throws RemoteException;

    /** Unregisters an Event Monitor. */
    public void unregister(EventMonitor monitor) throws RemoteException;

    /** Registers an Event for management. */
    public void register(Event event) throws RemoteException;

    /** Registers an array of Events. */
    public void register(Event[] event) throws RemoteException;

    /** Indicates whether the monitor is registered or not. */
    public boolean isRegistered(EventMonitor monitor) throws RemoteException;

    /** Tells the Event Manager that one or more event have
     * been acknowledged.
     *
     * @param id An array the unique identifiers of the event.
     * @throws RemoteException In case of an underlying error.
     */
    public void acknowledge(String[] id) throws RemoteException, PermissionException;

    /** Tells the module that its configuration may have been updated. 
      * @param config The configuration
      * @exception RemoteException In case of an underlying communication error.
      */
    public void notifyUpdate(GeneralManagerProfile config) throws RemoteException;

    /**
     * Get an array of event records between the requested dates.
     * @param time1 Earliest date to get events for.
     * @param time2 Latest date to get events for.
     * @return An array of events.
     * @throws RemoteException In case of an underlying communication error.
     */
    public Event[] getEvents(Calendar time1, Calendar time2) throws RemoteException;

    /**
     * Get an array of job audit event records between the requested dates.
     * @param time1 Earliest date to get events for.
     * @param time2 Latest date to get events for.
     * @param configName config specification name
     * @param jobIdFilters additional filters like job Id
     * @return An array of job audit events.
     * @throws RemoteException In case of an underlying communication error.
     */
    public JobAuditEvent[] getAudit(Calendar time1, Calendar time2, String configName, String[] jobIdFilters) throws RemoteException;
}
