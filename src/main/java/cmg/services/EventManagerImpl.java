/*
 * Accepts events from remote callers, appends them to day-named files, keeps high-priority log
 * events in memory until acknowledged, and forwards events to registered monitors. Each
 * register(Event...) call first writes the batch to the ".events" or ".stats" file through
 * secureEvent, then handleEvent queues every event in toSend and may retain it in
 * persistentEvents. A scheduled SendEventsTask drains toSend about once a second and filters a
 * copy for each monitor onto that monitor's queue. A dedicated EventSender thread per monitor then
 * delivers it. getEvents and getAudit read the files back by time range, and EventFileDeleter
 * removes old files hourly.
 */
package cmg.services;

import cmg.logging.LoggerFactory;
import cmg.services.config.GeneralManagerProfile;
import cmg.services.events.ActivityAudit;
import cmg.services.events.JobAuditEvent;
import cmg.services.events.LogEvent;
import cmg.services.security.SecureRemoteObject;
import cmg.util.queue.UnboundedBlockingQueue;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EventManagerImpl extends SecureRemoteObject implements EventManager {
	/**
	 * handleEvent evicts only when the size is already above this value, before adding, so the map
	 * can still hold one more entry than this limit.
	 */
	private static final int MAX_NOF_PERSISTENT_EVENTS = 2000;
	
	/**
	 * Log events of priority less than this value are not kept
	 * as persistent events.
	 */
	private int minPriorityForEventPersistency = Event.DISASTER_PRI;
	
	/**
	 * Keeps track of persistent events awaiting acknowledgement.
	 * Indexed by event identity (see {@link Event#getId getId()}).
	 */
	private final Map<String, Event> persistentEvents = new HashMap<String, Event>();
	
	/**
	 * Keeps track of registered event monitors.
	 */
	private final Map<String, EventMonitorInfo> eventMonitorsInfo = new HashMap<String, EventMonitorInfo>();
	
	/**
	 * List of events to be matched against eventFilters.
	 */
	private final List<Event> toSend = new LinkedList<Event>();
	
	/**
	 * register(monitor, ...) refuses to run until the constructor sets this.
	 */
	private boolean ready = false;
	/**
	 * These streams append to the file for the day they were opened. secureEvent replaces them
	 * through wrapEventsFile and wrapStatisticsFile when the day changes.
	 */
	private BufferedOutputStream eventsOut;
	private BufferedOutputStream statisticsOut;
	/**
	 * Day of month (1 to 31) of the currently open file. Only this number is compared, not the
	 * full date, to detect a rollover.
	 */
	private int currentDayEvents;
	private int currentDayStatistics;
	
	/**
	 * Separates fields inside one record. getEvents and getAudit split lines on the same character
	 * through fieldSeparatorAsString.
	 */
	private static final byte[] fieldSeparator = { (byte)'#' };
	/**
	 * Ends every record, so each record is one line for BufferedReader.readLine when the files are
	 * read back.
	 */
	private static final byte[] eventSeparator =
		System.getProperty("line.separator", "\n").getBytes();
	
	public static final String fieldSeparatorAsString =
		new String(fieldSeparator);

	/**
	 * Kept in a field so notifyUpdate can change its history length after scheduling.
	 */
	private EventFileDeleter eventDeleter;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own. The same pattern names the
	 * files and parses them back: parse(String) reads the leading date and ignores the trailing
	 * ".events" or ".stats".
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat =
		ThreadLocal.withInitial(() -> new SimpleDateFormat("dd MMM yyyy"));
	                              
    /**
     * The static LOGGER_NAMESPACE is initialized at class initialization, before this instance
     * field, so its later position in the source does not matter.
     */
    private Logger myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
    private static final String LOGGER_NAMESPACE = "module.Event Management.Event Manager";

	/**
	 * REQUIRES: getVarPath() is available.
	 */
	public EventManagerImpl()
	throws RemoteException, ServiceNotAvailableException {
		super();
        myLogger.info("EventManager created...");
		// Exports this object on the event manager's port before any files are touched.
		SecureRemoteObject.exportObject(this, PortHandler.getEventManager());

		// Make sure event path is accessible.
		File eventPath = new File(getEventPath());
		
		if (eventPath.exists()) {
			// An existing but unwritable directory aborts construction. A missing one is created,
			// but mkdir makes only the final directory level.
			if (!eventPath.canWrite()) {
				throw new ServiceNotAvailableException("Unable to write to " +
					eventPath);
			}
		} else {
			eventPath.mkdir();
		}
		
		// The send task is scheduled before the files are opened; it only reads toSend and the
		// monitor map.
		Scheduler.add(new SendEventsTask());
		
		// Starts with two days of history until notifyUpdate supplies the configured value.
		eventDeleter = new EventFileDeleter(2); // 2 days
		Scheduler.add(eventDeleter);
		
		ready = true;

		// Open event and statistics files for writing
		try {
			// The day number is recorded together with opening the file so secureEvent can detect
			// the next rollover. Append mode lets a restart on the same day continue the existing
			// file.
			currentDayEvents = Calendar.getInstance().get(Calendar.DATE);
			eventsOut = new BufferedOutputStream(
					new FileOutputStream(getEventPath() + dateFormat.get().format(Calendar.getInstance().getTime()) + ".events", true));
        
			currentDayStatistics = currentDayEvents;
			statisticsOut = new BufferedOutputStream(
					new FileOutputStream(getEventPath() + dateFormat.get().format(Calendar.getInstance().getTime()) + ".stats", true));
		} catch (IOException e) {
			// Failing to open either file makes construction fail. Only the message of the
			// IOException is kept.
			throw new ServiceNotAvailableException(e.getMessage());
		}
        
        // Failure to register with the service registry is only logged; the object stays
        // constructed.
        try {
        	Services.getRegistry().register(this, Services.getLocalVM());
        } catch (RemoteException re) { 
            myLogger.severe("Couldn't register the event manager: " + re);
        } catch (IllegalStateException ise) {
            myLogger.severe("Couldn't register the event manager: " + ise);
	        }
	}
	
	/**
	 * Monitors are keyed by their toString() value, so a monitor with an equal string replaces the
	 * earlier entry. Each registration gets its own queue and sender thread.
	 */
	public void register(EventMonitor monitor, EventFilter filter, String vmId) {
		if(!ready)
			throw new IllegalStateException("Registry initialization not complete.");
		
		String monitorId = monitor.toString();
		
		// Create an event queue for the relationship between EventManager and
		// EventSender
		UnboundedBlockingQueue<Event[]> queue = new UnboundedBlockingQueue<Event[]>();
		Thread sendThread = new Thread (new EventSender(monitor, queue));
		
		EventMonitorInfo info = new EventMonitorInfo(queue, filter, vmId);
		
		synchronized (eventMonitorsInfo) {
			eventMonitorsInfo.put(monitorId, info);
		}
		
		// The thread starts only after the entry is in the map. Its run loop stops as soon as
		// isRegistered returns false, so starting it earlier could end it at once.
		sendThread.start();
		
		// A new monitor receives a snapshot of every unacknowledged persistent event. This
		// snapshot is posted directly, bypassing its filter and vmId check.
		synchronized (persistentEvents) {
			Event[] eventsArray = new Event[persistentEvents.size()];
			persistentEvents.values().toArray(eventsArray);
			postEvents(info, eventsArray);
		}
	}

	/**
	 * Only removes the map entry. The monitor's EventSender stops after its current poll, which
	 * can wait up to MAX_POLL_TIME seconds.
	 */
	public void unregister(EventMonitor monitor) {
		synchronized (eventMonitorsInfo) {
			eventMonitorsInfo.remove(monitor.toString());
		}
	}
	
	/**
	 * The whole batch is written to disk in one secureEvent call, and only then is each event
	 * queued for delivery.
	 */
	public void register(Event[] events) {
		secureEvent(events);
		
		for (int i = 0; i < events.length; i++) {
			handleEvent(events[i]);
		}
	}
	
	public void register(Event event) {
		Event[] e = new Event[1];
		e[0] = event;
		secureEvent(e);
		handleEvent(event);
	}
	
	public boolean isRegistered(EventMonitor monitor){
		if (eventMonitorsInfo != null) {
			synchronized (eventMonitorsInfo) {
				return eventMonitorsInfo.containsKey(monitor.toString());
			}
		}
		
		return false;
	}
	
	/**
	 * REQUIRES: event != null.
	 */
	private void handleEvent(Event event) {
		synchronized (toSend) {
			toSend.add(event);
		}
		
		if (event instanceof LogEvent) {
			LogEvent logEvent = (LogEvent)event;
			if (logEvent.getPriority() >= minPriorityForEventPersistency) {
				logEvent.setPersistent(true);
	            
				// Evicts the event with the earliest time. It then registers an acknowledgement
				// for its id, so monitors learn it is gone; that event is itself written and
				// queued through register(Event).
				if (persistentEvents.size() > MAX_NOF_PERSISTENT_EVENTS) {
					String id; 
					synchronized (persistentEvents) {
						id = getOldestEvent();
						persistentEvents.remove(id);
					}
					String[] tmp = new String[1];
					tmp[0] = id;
					register(new EventAcknowledgedEvent(tmp));
				}
				
				synchronized (persistentEvents) {
					persistentEvents.put(event.getId(), event);
				}
			}
		}
	}
	
	/**
	 * Synchronized on this, so file writes and day rollovers never interleave. Records are built
	 * in memory and each stream gets one write and flush. An exception from any event stops the
	 * loop before either write, so that whole batch is not stored.
	 */
	private synchronized void secureEvent(Event[] events) {
		int currentDay = Calendar.getInstance().get(Calendar.DATE);
		
		// Rollover is checked before writing, so the first batch of a new day already lands in the
		// new day's file.
		if (currentDay != currentDayEvents)
			wrapEventsFile();
		
		if (currentDay != currentDayStatistics)
			wrapStatisticsFile();
 
		ByteArrayOutputStream eOut = new ByteArrayOutputStream();
		ByteArrayOutputStream sOut = new ByteArrayOutputStream();
		
		try {
			for (Event e : events) {
				// A statistic event is cast to JobAuditEvent; any other statistic type throws here
				// and loses the batch as described above.
				if (e.isStatistic())
					this.writeStatistics((JobAuditEvent)e, sOut);
				else if(e.shallBeSaved())
					this.writeEvents(e, eOut);
			}
			
			if (eOut.size() != 0) {
				eventsOut.write(eOut.toByteArray());
				eventsOut.flush();
			}
			
			if (sOut.size() != 0) {
				statisticsOut.write(sOut.toByteArray());
				statisticsOut.flush();
			}
			eOut.close();
			sOut.close();
		} catch (Exception e) {
			myLogger.severe("Couldn't secure events: " + e);
		}
	}
	
	/**
	 * Record layout: time in ms, event class name, UTC offset, priority, node, config name, system
	 * name, user@host, and message. getEvents uses the class name to rebuild the event.
	 */
	private void writeEvents(Event e, ByteArrayOutputStream out)
	throws Exception {
		// FORMAT: {time-in-mSec}#{fully-qualified-class-name}#
		out.write(Long.toString(e.getTime().getTime().getTime()).getBytes());
		out.write(fieldSeparator);
		out.write(e.getClass().getName().getBytes());
		out.write(fieldSeparator);
		
		// {utc-offset-in-hours}" | ({utc-offset-in-hours}":"{utc-offset-minutes})
		int gmtOffset = e.getTime().getTimeZone().getRawOffset();
		// getRawOffset excludes daylight saving. Example: 19800000 ms gives hour 5 and remainder
		// 1800000, so the field is "5:30". A negative offset such as -12600000 gives "-3:-30"
		// because both quotient and remainder keep the sign.
		int hour = gmtOffset / 3600000;
		int minute = gmtOffset % 3600000;
		
		if (minute == 0)
			out.write(Integer.toString(hour).getBytes());
		else {
			minute = minute / 60000;
			out.write((Integer.toString(hour) + ':' +
					Integer.toString(minute)).getBytes());
		}
		out.write(fieldSeparator);
		
		out.write(Integer.toString(e.getPriority()).getBytes());
		out.write(fieldSeparator);
		out.write(e.getOriginatingNode().getBytes());
		out.write(fieldSeparator);
		
		// Null config or system names leave an empty field, but the separator is always written,
		// so the field positions stay fixed.
		if (e.configName != null)
			out.write(e.configName.getBytes());
		out.write(fieldSeparator);
		if (e.getSystemName() != null)
			out.write(e.getSystemName().getBytes());
		out.write(fieldSeparator);
		
		// {userName}"@"{address} | ""
		User u = e.getUser();
		out.write((u == null) ? "".getBytes() :
				(u.getName() + '@' + u.getHost()).getBytes());
		out.write(fieldSeparator);
		
		// {message}
		// Line breaks (\n, \r\n or \r) in the message are replaced by '|'.
		String message = e.getMessage();
		if (message != null) {
			// CRLF and lone CR are first normalized to LF, so every line break is a single
			// character. Example: "a\r\nb" becomes "a\nb" and then "a|b". A null message leaves
			// the last field empty.
			message = message.replace("\r\n", "\n").replace('\r', '\n');
			int index = message.indexOf('\n');
			if (index != -1) {
				StringBuffer sb = new StringBuffer(message);
				while (index != -1) {
					// Arguments are evaluated left to right: start is the old index, and end is
					// one past it. This replaces exactly that character, and the search resumes
					// after it. Since one character replaces one character, indices in message and
					// sb stay aligned.
					sb.replace(index++, index, "|");
					index = message.indexOf('\n', index);
				}
				out.write(sb.toString().getBytes());
			} else
				out.write(message.getBytes());
		}
		out.write(eventSeparator);
	}
	
	/**
	 * Writes nothing for an event without audits. The third field holds the config name, which
	 * getAudit reads back as the job name.
	 */
	private void writeStatistics(JobAuditEvent e, ByteArrayOutputStream out)
	throws Exception {
		// FORMAT: {time-in-mSec}#{NodeName}#{jobName}#{{utc-offset-in-hours}" |
		//				({utc-offset-in-hours}":"{utc-offset-minutes})}
		ActivityAudit stats[] = e.getAudit();

		if (stats == null || stats.length == 0)
			return;
		
		out.write(Long.toString(e.getTime().getTime().getTime()).getBytes());
		out.write(fieldSeparator);
		out.write(e.getOriginatingNode().getBytes());
		out.write(fieldSeparator);
		out.write(e.getConfigName().getBytes());
		out.write(fieldSeparator);
		
		int gmtOffset = e.getTime().getTimeZone().getRawOffset();
		int hour = gmtOffset / 3600000;
		int minute = gmtOffset % 3600000;
		
		if (minute == 0)
			out.write(Integer.toString(hour).getBytes());
		else {
			minute = minute / 60000;
			out.write((Integer.toString(hour) + ':' +
					Integer.toString(minute)).getBytes());
		}
		out.write(fieldSeparator);
		
		// {activity audit}*
		for (ActivityAudit stat : stats) {
            out.write(JobAuditEvent.systemStartSeparator);
            String name = stat.getActivityName();
            // Drops everything up to the first '/'. With no '/', indexOf gives -1, so the whole
            // name is written.
            out.write(name.substring(name.indexOf('/') + 1).getBytes());
            out.write(JobAuditEvent.systemFieldSeparator);
            out.write(Long.toString(stat.getLoad()).getBytes());
            out.write(JobAuditEvent.systemFieldSeparator);
            out.write(Long.toString(stat.getAccumulated()).getBytes());
            out.write(JobAuditEvent.systemFieldSeparator);
            out.write(Long.toString(stat.getSentOutCounter()).getBytes());
            out.write(JobAuditEvent.systemFieldSeparator);
            out.write(Long.toString(stat.getFilteredOutCounter()).getBytes());
            out.write(JobAuditEvent.systemFieldSeparator);
            out.write(Long.toString(stat.getErrorCounter()).getBytes());
			out.write(JobAuditEvent.systemEndSeparator);
		}
		out.write(eventSeparator);
	}

	/**
	 * Level names are matched case-insensitively. Any other value leaves the previous threshold in
	 * place.
	 */
	public void notifyUpdate(GeneralManagerProfile config) {
		eventDeleter.setHistory(config.history.getIntValue());
        
		String logLevel = config.eventLogLevel.getValueAsString();
		if (logLevel.equalsIgnoreCase("warning"))
			minPriorityForEventPersistency = Event.WARNING_PRI;
		if (logLevel.equalsIgnoreCase("error"))
			minPriorityForEventPersistency = Event.ERROR_PRI;
		if (logLevel.equalsIgnoreCase("disaster"))
			minPriorityForEventPersistency = Event.DISASTER_PRI;
		if (logLevel.equalsIgnoreCase("none"))
			minPriorityForEventPersistency = 5;
	}
	
	/**
	 * Files are preselected by the day in their name, then each line is checked against the exact
	 * inclusive millisecond range.
	 */
	public Event[] getEvents(Calendar start, Calendar stop) {
		long startTime = start.getTime().getTime();
		long stopTime = stop.getTime().getTime();
		
		List<Event> results = new Vector<Event>();
		File eventDir = new File(getEventPath());
		// Each file is read line by line; an unreadable file is skipped, and a read error ends
		// that file.
		File[] files = eventDir.listFiles(new LocalFilenameFilter(startTime, stopTime, ".events"));
		
		for (File file : files) {
			BufferedReader in;
			
			try {
				in = new BufferedReader(new FileReader(file), 65520);
			} catch (Exception e) {
				continue; // File can't be read.
			}
			
			for (;;) {
				String line;
				
				try {
					line = in.readLine();
				} catch (Exception e) {
					break;
				}
				
				if (line == null)
					break; // End of file.
				
				// Extract the time.
				int index = line.indexOf(fieldSeparatorAsString);
				long eventTime = Long.parseLong(line.substring(0, index));
				
				if (eventTime < startTime || eventTime > stopTime)
					continue; // Outside time boundaries.
				
				try {
					index += fieldSeparatorAsString.length();
					// Trace: for "123#a.B#rest", index becomes 4 and index2 is 7, so className is
					// "a.B", and parse receives the text after index2 + 1, starting with the
					// offset field.
					int index2 = line.indexOf(fieldSeparatorAsString, index + 1);
					String className = line.substring(index, index2);
					
					// The event class must have a public constructor taking a Date, which receives
					// the recorded time.
					Class clazz = Class.forName(className);
					
					Class[] paramsClasses = new Class[1];
					paramsClasses[0] = Date.class;
					
					Constructor constr = clazz.getConstructor(paramsClasses);
					Object[] params = new Object[1];
					params[0] = new Date(eventTime);
					
					index2 += fieldSeparatorAsString.length();
					Event e = (Event)constr.newInstance(params);
					
					// A failed parse of a single record is logged only at FINER. Failures to load
					// or construct the class are logged as warnings; both skip just that line.
					try {
						e.parse(line.substring(index2));
						results.add(e);
					} catch (Exception ex) {
						if(myLogger.isLoggable(Level.FINER))
                            myLogger.finer("Can't fetch event from persistent storage. File " +
								file.getName() + " may be damaged: " + ex);
					}
				} catch (Exception e) {
					myLogger.warning("Can't fetch event from persistent storage. File " +
						file.getName() + " may be damaged: " + e);
				}
			}
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		
		Event[] events = new Event[results.size()];
		results.toArray(events);
		return events;
	}
	
	/**
	 * A null start or stop leaves that side unbounded (0 or Long.MAX_VALUE). A null node or job
	 * array disables that filter, and names must match exactly after trimming.
	 */
	public JobAuditEvent[] getAudit(Calendar start, Calendar stop, String node,
			String[] job) {
		long startTime = 0;
		if (start != null)
			startTime = start.getTime().getTime();
		long stopTime = Long.MAX_VALUE;
		if (stop != null)
			stopTime = stop.getTime().getTime();
		
		List<JobAuditEvent> results = new Vector<JobAuditEvent>();
		File eventDir = new File(getEventPath());
		File[] files = eventDir.listFiles(new LocalFilenameFilter(startTime, stopTime, ".stats"));
		
		for (File file : files) {
			BufferedReader in;
			
			try {
				in = new BufferedReader(new FileReader(file), 65520);
			} catch (Exception e) {
				continue; // File can't be read.
			}
			
			for (;;) {
				String line;
				
				try {
					line = in.readLine();
				} catch (Exception e) {
					break;
				}
				
				if (line == null)
					break; // End of file.
				
				// Extract the time.
				int index = line.indexOf(fieldSeparatorAsString);
				long eventTime = Long.parseLong(line.substring(0, index));
				
				if (eventTime < startTime || eventTime > stopTime)
					continue; // Outside time boundaries.
				
				index += fieldSeparatorAsString.length();
				int index2 = line.indexOf(fieldSeparatorAsString, index + 1);
				String nodeName = line.substring(index, index2).trim();
				if (node != null) {
					if (nodeName.compareTo(node) != 0)
						continue;
				}
				// The third field, written by writeStatistics as the config name, becomes the job
				// name passed to the constructor.
				index = index2 + fieldSeparatorAsString.length();
				index2 = line.indexOf(fieldSeparatorAsString, index + 1);
				String jobName = line.substring(index, index2).trim();
				if (job != null) {
					boolean found = false;
					for(String aJob : job) {
						if (jobName.compareTo(aJob) == 0) {
							found = true;
							break;
						}
					}
					if(!found)
						continue;
				}
				
				try {
					index = index2 + fieldSeparatorAsString.length();
					Class clazz = JobAuditEvent.class;
					Class[] paramsClasses = new Class[2];
					paramsClasses[0] = Date.class;
					paramsClasses[1] = String.class;
					Constructor constr = clazz.getConstructor(paramsClasses);
					Object[] params = new Object[2];
					params[0] = new Date(eventTime);
					params[1] = jobName;
					
					JobAuditEvent e = (JobAuditEvent)constr.newInstance(params);
					// The remainder, starting at the offset field and including the activity
					// audits, is handed to JobAuditEvent.parse. The node comes from the second
					// field.
					e.parse(line.substring(index));
					e.setNode(nodeName);
					results.add(e);
				} catch (Exception e) {
					e.printStackTrace();
					myLogger.warning("Can't fetch event from persistent storage. File " +
							file.getName() + " may be damaged: " + e);
				}
			}
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		
		JobAuditEvent[] events = new JobAuditEvent[results.size()];
		results.toArray(events);
		return events;
	}
	
	/**
	 * If reopening fails, the previous day number is restored, so the next secureEvent sees a
	 * changed day and tries again.
	 */
	private void wrapEventsFile() {
		int prevDay = currentDayEvents;
		
		try {
			eventsOut.close();
			currentDayEvents = Calendar.getInstance().get(Calendar.DATE);
			eventsOut = new BufferedOutputStream(
				new FileOutputStream(getEventPath() +
				dateFormat.get().format(Calendar.getInstance().getTime()) + ".events", true));
		} catch (Exception e) {
            myLogger.warning("Couldn't wrap to new event file: " + e);
            currentDayEvents = prevDay;
		}
	}
	
	private void wrapStatisticsFile() {
		int prevDay = currentDayStatistics;
		
		try {
			statisticsOut.close();
			currentDayStatistics = Calendar.getInstance().get(Calendar.DATE);
			statisticsOut = new BufferedOutputStream(
				new FileOutputStream(getEventPath() +
				dateFormat.get().format(Calendar.getInstance().getTime()) + ".stats", true));
		} catch (Exception e) {
            myLogger.warning("Couldn't wrap to new statistics file: " + e);
            currentDayStatistics = prevDay;
		}
	}
	
	/**
	 * Linear scan keeping the earliest time; on equal times the first seen wins. Returns null for
	 * an empty map. Callers hold the persistentEvents lock.
	 */
	private String getOldestEvent() {
		Event oldest = null;
		
		for (Iterator iter = persistentEvents.values().iterator(); iter.hasNext(); ) {
			if (oldest == null)
				oldest = (Event)iter.next();
			else {
				Event next = (Event)iter.next();
				
				if (oldest.getTime().after(next.getTime()))
					oldest = next;
			}
		}
		
		if (oldest != null)
			return oldest.getId();
		else
			return null;
	}
	
	/**
	 * The permission check throws before anything changes. Unknown ids are ignored, but all given
	 * ids are still broadcast, and the broadcast is also written to disk through register(Event).
	 */
	public void acknowledge(String[] id) throws PermissionException {
		User.permissionForCallingUser(User.PERMISSION_EVENT_ACKNOWLEDGE);
		
		synchronized (persistentEvents) {
			for(String anId : id) {
				persistentEvents.remove(anId);
			}
		}
		
		register(new EventAcknowledgedEvent(id));
	}
	
	/**
	 * (Doesn't lock)
	 */
	protected String getEventPath() {
		// Ends with a separator so callers can append a file name directly.
		return Services.getVarPath() + File.separator + "events" + File.separator;
	}
	
	/**
	 * Put events on EventSender queue
	 */
	protected void postEvents(EventMonitorInfo info, Event[] events) {
		try {
			// The queue is unbounded; if the put is interrupted, the events are logged and dropped
			// for this monitor.
			info.queue.put(events);
		} catch (InterruptedException ie) {
			myLogger.severe("EventManager got an exception in postEvents()." + ie);
		}
	}
	
	/**
	 * Sends events to interested monitors in the background.
	 */
	class SendEventsTask extends SchedulableTask {
		/**
		 * The first run happens five seconds after creation; each later run is planned one second
		 * after the previous one.
		 */
		private long execTime = System.currentTimeMillis() + 5000;
		public SendEventsTask() {
			super();
		}
		
		public void execute() {
			
			// The lock order is the monitor map, then toSend. No other method here nests these two
			// locks the other way.
			synchronized (eventMonitorsInfo) {
				Event[] eventsRef = null;
				
				synchronized (toSend) {
					eventsRef = new Event[toSend.size()];
					toSend.toArray(eventsRef);
					toSend.clear();
				}
				
				for (String monId : eventMonitorsInfo.keySet()) {
					EventMonitorInfo info = eventMonitorsInfo.get(monId);
					
					if (info != null) {
						// Each monitor gets its own copy because discarded entries are set to null
						// per monitor. Arrays reaching a monitor can therefore contain null slots.
						Event[] events = new Event[eventsRef.length];
						System.arraycopy(eventsRef, 0, events, 0, events.length);
						boolean atLeastOneInteresting = false;
						int i;
						for (i = 0; i < events.length; i++) {
							if (info.filter.shallBeDiscarded(events[i]))
								events[i] = null;
							else if (info.getVmId().equals(events[i].getSource())) {
								events[i] = null;
							} else 
								atLeastOneInteresting = true;
						}
						// Nothing is posted when every entry was discarded.
						if (atLeastOneInteresting)
							postEvents(info,  events);
					}
				}
				
				execTime = System.currentTimeMillis() + 1000;
			}
		}
		
		public long getNextPlannedExecTime() {
			return execTime;
		}
	}
	
	/**
	 * Deletes ".events" and ".stats" files whose date in the name is older than the history. The
	 * first pass runs 30 seconds after creation, then hourly.
	 */
	class EventFileDeleter extends SchedulableTask {
		private long execTime;
		private long history;
		
		public EventFileDeleter(int daysOfHistory) {
			this.setHistory(daysOfHistory);
			this.execTime = System.currentTimeMillis() + 30000L;
		}
		
		protected void setHistory(int days) {
			// The long literal makes the product long; for example 2 days gives 172800000 ms.
			history = days * 3600000L * 24L;
		}
		
		public void execute() {
			File eventDir = new File(getEventPath());
			File[] files = eventDir.listFiles();
			
			for (File file : files) {
				String fileName = file.getName();
				
				if (fileName.endsWith(".events") || fileName.endsWith(".stats")) {
					try {
						// Parsing the name gives local midnight of the file's day. With two days
						// of history, a file is deleted on the first pass planned after midnight
						// two days later. Names that do not parse are kept.
						long time = dateFormat.get().parse(fileName).getTime();
						
						// Compares against the planned run time stored in execTime, not the
						// current clock.
						if (time + history < execTime) {
							if(myLogger.isLoggable(Level.FINER))
								                            myLogger.finer("Deleting old event history file " + fileName);
							file.delete();
						}
					} catch (ParseException pe) {
						continue;
					}
				}
			}
			
			this.execTime = System.currentTimeMillis() + 3600000L;
		}
		
		public long getNextPlannedExecTime() {
			return execTime;
		}
	}

    /**
     * Takes events from the queue and delivers them to the monitor.
     */
    class EventSender implements Runnable {
    
	/**
	 * Queue and monitor are owned by this sender and cleared when its loop ends.
	 */
	private UnboundedBlockingQueue<Event[]> queue;
	private EventMonitor monitor;
	private int retries = 0;
	/**
	 * With one allowed retry, the first failure sleeps RETRY_DELAY and resends the same array. A
	 * second consecutive failure unregisters the monitor, which ends the loop.
	 */
	private static final int MAX_RETRIES = 1;
	private long RETRY_DELAY = 2000;
	private static final int MAX_POLL_TIME = 300; // seconds
    
	public EventSender (EventMonitor monitor, UnboundedBlockingQueue<Event[]> queue) {
	    this.monitor = monitor;
	    this.queue = queue;
		Long retryDelay = null;
		try {
			// Long.parseLong throws NumberFormatException for a missing (null) or malformed
			// property, so the default of 2000 ms is kept.
			retryDelay = Long.parseLong(System.getProperty("cmg.system.EventSender.RETRY_DELAY"));
		} catch (NumberFormatException e) { }
	    if (retryDelay != null) {
	    	RETRY_DELAY = retryDelay;
	    }
	}
	
	public void run() {
	    Event[] toHandle = null;
	    long delay = 0;
	    
	    while (isRegistered(this.monitor)) {
		boolean ok = true;
		
		try {
		    synchronized (this) {
			Thread.sleep(delay);
		    }
		    // A failed array stays in toHandle and is resent, not replaced. The poll returns null
		    // after MAX_POLL_TIME seconds, so the registration check runs at least that often.
		    if (toHandle == null)
			toHandle = queue.poll(MAX_POLL_TIME, TimeUnit.SECONDS);
			
			if (toHandle != null) {
				this.monitor.handle(toHandle);
				toHandle = null;
			}
		}  catch (InterruptedException ie) {
			if(myLogger.isLoggable(Level.FINER))
		    	myLogger.finer("EventSender: Error while trying to sending an event to " + this.monitor.toString() + ": " +
		    			exceptionMessage(ie));
		    ok = false;
		} catch (RemoteException re) {
			if(myLogger.isLoggable(Level.FINER))
		    	myLogger.finer("EventSender: Error while trying to sending an event to " + this.monitor.toString() + ": " +
		    			exceptionMessage(re));
		    ok = false;
		} catch (RuntimeException re) {
			if(myLogger.isLoggable(Level.FINER))
		    	myLogger.finer("EventSender: Error while trying to sending an event to " + this.monitor.toString() + ": " +
		    			exceptionMessage(re));
		    ok = false;
		}
		
		if (!ok) {
		    // Retry, but not forever and give up
		    this.retries++;
		    if (retries > MAX_RETRIES) {
				myLogger.warning("EventSender: Too many retries - unregistering monitor " +
						this.monitor.toString());
				unregister(this.monitor);
		    } else {
				if(myLogger.isLoggable(Level.FINER))
			    	myLogger.finer("EventSender: Retrying in " + (RETRY_DELAY / 1000) + " seconds...");
				delay = RETRY_DELAY; // will put thread to sleep
		    }
		} else {
		    // Reset retries
		    delay = 0;
		    retries = 0;
		}
	    }
	    this.monitor = null;
	    this.queue = null;
	}
    }	

    /**
	 * Converts Exception to String
	 */
	private String exceptionMessage(Exception e) {
		StringBuffer errorMessage = new StringBuffer();
		errorMessage.append("### Error ###\n");
		errorMessage.append("Exception: ");
		errorMessage.append(e.getMessage());
		errorMessage.append(" at\n");
		StackTraceElement[] elements = e.getStackTrace();
		for (int i = elements.length; i > 0; i--) {
			StackTraceElement element = elements[i - 1];
			errorMessage.append(element.getClassName());
			errorMessage.append(" ");
			errorMessage.append(element.getMethodName());
			if (element.getLineNumber() > -1) {
				errorMessage.append(" line ");
				errorMessage.append(element.getLineNumber());
			}
			errorMessage.append("\n");
		}
		return errorMessage.toString();
	}


    /**
     * Keep track of information about an event monitor.
     */
    protected class EventMonitorInfo {
	private EventFilter filter;
	private UnboundedBlockingQueue<Event[]> queue;
	private String vmId;
	
	private EventMonitorInfo(UnboundedBlockingQueue<Event[]> queue, EventFilter filter, String vmId) {
	    this.vmId = vmId;
	    this.filter = filter;
	    this.queue = queue;
	}
	
	private String getVmId() {
	    return this.vmId;
	}
    }
    
    
    /**
     * Accepts a file when its day, from local midnight to one millisecond before the next
     * midnight, overlaps the inclusive start to stop range.
     */
    class LocalFilenameFilter implements FilenameFilter {
	private long startTime; private long stopTime; private String suffix;
	LocalFilenameFilter(long start, long stop, String fileSuffix) {
	    startTime = start; stopTime = stop; suffix = fileSuffix;
	}
	
	public boolean accept(File dir, String name) {
	    if (!name.endsWith(suffix))
		return false;
	    
	    try {
		long time = dateFormat.get().parse(name).getTime();
		
		// Example: a file starting at midnight T with startTime T+10h ends at T+86399999, which is
		// not before startTime, so the file is accepted.
		if (time > stopTime || time + 86400000L - 1 < startTime)
		    return false;
		else
		    return true;
	    } catch (ParseException pe) {
		return false;
	    }
	}
    }
}
