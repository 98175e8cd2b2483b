package cmg.services;

import cmg.services.config.GeneralManagerProfile;
import cmg.services.events.JobAuditEvent;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This version of the EventManager queues registered events and
 * periodically delivers them to the registered monitors from a
 * scheduled task. All registered monitors are handled in
 * the same thread and blocking may occur if monitors take a long
 * time to acknowledge events.
 * Only useful to monitors running in the same VM.
 */
public final class LocalEventManagerImpl implements EventManager {

	/**
	 * Keyed by monitor.toString(). Registering again with the same string replaces the earlier
	 * monitor and filter.
	 */
	private Map<String, LocalEventMonitorInfo> eventMonitorsInfo = new HashMap<String, LocalEventMonitorInfo>();		//Monitor ids and infos
	private List<Event> toSend = new LinkedList<Event>();
	private boolean ready = false;
	private static final byte[] fieldSeparator = new byte[]{(byte) '#'};
	public static final String fieldSeparatorAsString = new String(fieldSeparator);
	private static LocalEventManagerImpl ourInstance;

	/**
	 * The delivery task is scheduled once, here. getInstance keeps a single instance per VM.
	 */
	private LocalEventManagerImpl() throws ServiceNotAvailableException {	
		Scheduler.add(new SendEventsTask());
        ready = true;
	}

	public static synchronized LocalEventManagerImpl getInstance() throws ServiceNotAvailableException {
		if (ourInstance == null) {
			ourInstance = new LocalEventManagerImpl();
		}
		return ourInstance;
	}


	/**
	 * vmId is not used by this manager.
	 */
	public void register(EventMonitor monitor, EventFilter filter, String vmId) {
		if (!ready) {
			throw new IllegalStateException("Registry initialisation not complete");
		}
		String monitorId = monitor.toString();
		synchronized (eventMonitorsInfo) {
			eventMonitorsInfo.put(monitorId, new LocalEventMonitorInfo(monitor, filter));
		}
	}

	/** Unregisters an Event Monitor. */
	public void unregister(EventMonitor monitor) {
		synchronized (eventMonitorsInfo) {
			eventMonitorsInfo.remove(monitor.toString());
		}
	}

	/** Registers Events for management. */
	public void register(Event[] events) {
		for (int i = 0; i < events.length; i++) {
			handleEvent(events[i]);
		}
	}

	/** Registers an Event for management. */
	public void register(Event event) {
		handleEvent(event);
	}

	/** Indicates whether the monitor is registered or not. */
	public boolean isRegistered(EventMonitor monitor) {
		if (eventMonitorsInfo != null) {
			synchronized (eventMonitorsInfo) {
				return eventMonitorsInfo.containsKey(monitor.toString());
			}
		} else {
			return false;
		}
	}
	
	private void handleEvent(Event event) {
		synchronized (toSend) {
			toSend.add(event);
		}
	}

	

	public void notifyUpdate(GeneralManagerProfile config) {
	}

	public Event[] getEvents(Calendar time1, Calendar time2) {
		List<Event> results = new Vector<Event>();
		Event[] events = new Event[results.size()];
		results.toArray(events);
		return events;
	}

	public JobAuditEvent[] getAudit(Calendar time1, Calendar time2, String configName, String[] jobIdFilter) {
		List<JobAuditEvent> results = new Vector<JobAuditEvent>();
		JobAuditEvent[] events = new JobAuditEvent[results.size()];
		results.toArray(events);
		return events;
	}

	/**
	 * The caller needs permission level 2. The acknowledgement is then delivered to monitors as an
	 * ordinary event.
	 */
	public void acknowledge(String[] id) throws PermissionException {
		User.permissionForCallingUser(User.PERMISSION_EVENT_ACKNOWLEDGE);
		register(new EventAcknowledgedEvent(id));
	}

	protected String getEventPath() {
		return Services.getVarPath() + File.separator + "events" + File.separator;
	}

	protected class LocalEventMonitorInfo {
		private EventMonitor monitor;
		private EventFilter filter;

		private LocalEventMonitorInfo(EventMonitor mon, EventFilter filter) {
			this.monitor = mon;
			this.filter = filter;
		}
	}

	/** Task that takes all the events stored in temporary event store and delivers
	 * them to all the registered event monitors.
	 */
	class SendEventsTask extends SchedulableTask {

		private long execTime;

		public SendEventsTask() {
			// First delivery about 5 s after creation. After that, each run plans the next one 1 s
			// later.
			execTime = (System.currentTimeMillis() + (5 * 1000));
		}

		public void execute() {

			List<Object> toRemove = new LinkedList<Object>();
			// Lock order is eventMonitorsInfo, then toSend. handleEvent takes only toSend, so the
			// order never inverts. Register and unregister block while monitors are handling
			// events.
			synchronized (eventMonitorsInfo) {
				
				Event[] eventsRef;

				// Snapshot and clear, so events registered during delivery wait for the next run.
				synchronized (toSend) {
					eventsRef = new Event[toSend.size()];
					toSend.toArray(eventsRef);
					toSend.clear();
				}
				
				//For Every Event Monitor, extract just the Events that match their filter. Then, send those filtered events.
				Iterator iter = eventMonitorsInfo.keySet().iterator();
				while (iter.hasNext()) {
					Object monId = iter.next();
					LocalEventMonitorInfo info = eventMonitorsInfo.get(monId);
					if (info != null) {
						
						//Clone "eventsRef"
						Event [] events = new Event[ eventsRef.length ];
						// Each monitor gets its own copy because filtering writes nulls into the
						// array.
						System.arraycopy(eventsRef, 0, events, 0, events.length);
						
						//Filter the Events (by marking those Events that are to be discarded)
						boolean atLeastOneInteresting = false;
						for (int i=0; i < events.length ; i++) {
							// Every registered monitor needs a non-null filter; it is used here
							// without a check.
							if ( info.filter.shallBeDiscarded( events[i] ) )
								events[i] = null;
							else
								atLeastOneInteresting = true;
						}
						
						//Deliver filtered Event array to Monitor
						if ( atLeastOneInteresting ) {
							// A monitor gets no call when all events were filtered out.
							try {
								info.monitor.handle(events);
							}
							catch (Exception e) { //On a failed delivery, remove the Monitor.
								// Failed monitors are collected and removed after the loop, since
								// the key set is being iterated.
								if (!toRemove.contains(monId))
									toRemove.add(monId);
							}
						}
					}
				}
				eventMonitorsInfo.keySet().removeAll(toRemove);
				
				// Planned from the end of this run, so a slow monitor delays the next batch.
				execTime = System.currentTimeMillis() + (1 * 1000);
			}
		}

		@Override
		public long getNextPlannedExecTime() {
			return execTime;
		}
	}

}
