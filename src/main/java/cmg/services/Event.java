package cmg.services;

import cmg.services.events.JobAuditEvent;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UID;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base of all events. It is serialized to monitors, and its time is held in a fixed-offset GMT
 * zone rather than the local zone.
 */
public abstract class Event implements Serializable {

    public static final int INFO_PRI = 1;
    public static final int WARNING_PRI = 2;
    public static final int ERROR_PRI = 3;
    public static final int DISASTER_PRI = 4;

    protected String source;
    protected String node;
    private String id;
    protected Calendar time;
    protected String system;
    protected User user;
    protected String message;
    protected String configName;

    protected boolean persistent = false;
    protected int priority = INFO_PRI;

    public int getPriority() {
        return priority;
    }

    protected boolean isStatistic() {
        return false;
    }

    /** Tells whether the event shall be saved. Default is true.
     */
    protected boolean shallBeSaved() {
        return true;
    }

    public void setPersistent(boolean v) {
        persistent = v;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public String getSystemName() {
        return system;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns a new Calendar with the same instant and zone, so callers cannot change the stored
     * time.
     */
    public Calendar getTime() {
        //fix problem related to calendar switching the timezone with
        //the new summertime/wintertime (for example go from GMT to SWE).
        //create a calendar, copy current time and timezone
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time.getTime());
        calendar.setTimeZone(time.getTimeZone());
        return calendar;
    }

    public String getSource() {
        return source;
    }

    public String getConfigName() {
        return configName;
    }

    public User getUser() {
        return user;
    }

    public String getMessage() {
        return message;
    }

    public String getOriginatingNode() {
        return node;
    }

    protected Event() {

        time = Calendar.getInstance();

        // Builds a fixed zone from the local offset, adding an hour while daylight time is in
        // effect. Raw offset +1h in summer gives "GMT+2". An offset of 5:30 gives hour 5,
        // remainder 1800000 ms → 30, so "GMT+5:30".
        String newTimeZoneId = "GMT";
        int gmtOffset = time.getTimeZone().getRawOffset();
        int hour = gmtOffset / 3600000; //60*60*1000
        if (time.getTimeZone().useDaylightTime()) {
            if (time.getTimeZone().inDaylightTime(time.getTime())) {
                hour = hour + 1;
            }
        }

        //add GMT offset from the local time zone
        if (hour >= 0) {
            newTimeZoneId += "+";
        }
        int minute = gmtOffset % 3600000; //60*60*1000
        if (minute == 0) {
            newTimeZoneId += Integer.toString(hour);
        } else {
            minute = Math.abs(minute / 60000); //60*1000
            newTimeZoneId = newTimeZoneId + Integer.toString(hour) + ':' + Integer.toString(minute);
        }
        time.setTimeZone(TimeZone.getTimeZone(newTimeZoneId));
        // Host plus a UID keeps ids distinct across machines.
        id = VMImpl.local.getHost() + ":" + new UID();
        source = VMImpl.local.getId();
        // If the lookup fails, node and system stay null. A failed user lookup leaves user null.
        try {
            Node localNode = Services.getLocalNode();
            if (localNode != null) {
                node = localNode.getName();
            } else {
                node = Services.getLocalVMId();
            }
            Activity activity = ActivityImpl.getCurrent();
            if (activity != null) {
                system = activity.getName();
            }
        } catch (RemoteException e) {
        }
        try {
            user = User.getClientUserWithPort();
        } catch (Throwable t) {
        }

    }

    /**
     * Only the time is set here, in the default zone. All other fields stay null until parse or a
     * setter fills them.
     */
    public Event(Date time) {
        this.time = Calendar.getInstance();
        this.time.setTime(time);
    }

    /**
     * Line layout: zone offset, priority, node, config name, system, user, then the message, split
     * by the event manager's field separator. Every field before the message must end with a
     * separator, or indexOf gives -1 and substring throws. Only the zone is taken from the first
     * field; the instant must already be set.
     */
    public void parse(String line) throws Exception {
        int index1 = 0;

        int index2 = line.indexOf(EventManagerImpl.fieldSeparatorAsString); //time
        //GMTOFFSET + HH:MM
        String timeZoneOffset = line.substring(index1, index2);
        // "2" becomes "GMT+2", "-5" becomes "GMT-5".
        if (!timeZoneOffset.startsWith("-")) {
            timeZoneOffset = "GMT+" + timeZoneOffset;
        } else {
            timeZoneOffset = "GMT" + timeZoneOffset;
        }
        TimeZone tz = TimeZone.getTimeZone(timeZoneOffset);
        time.setTimeZone(tz);

        index1 = index2 + 1;
        index2 = line.indexOf(EventManagerImpl.fieldSeparatorAsString, index1);
        // Parsed events are never persistent.
        persistent = false;
        priority = Integer.parseInt(line.substring(index1, index2)); //priority

        index1 = index2 + 1;
        index2 = line.indexOf(EventManagerImpl.fieldSeparatorAsString, index1); //node
        this.node = line.substring(index1, index2);

        index1 = index2 + 1;
        index2 = line.indexOf(EventManagerImpl.fieldSeparatorAsString, index1); //config name
        this.configName = line.substring(index1, index2);

        index1 = index2 + 1;
        index2 = line.indexOf(EventManagerImpl.fieldSeparatorAsString, index1); //system name
        system = line.substring(index1, index2);

        index1 = index2 + 1;
        index2 = line.indexOf(EventManagerImpl.fieldSeparatorAsString, index1); //user
        String usr = line.substring(index1, index2);
        // An empty user field leaves user unchanged. "name@host" is split at the first '@'.
        if (usr.length() != 0) {
            int index = usr.indexOf('@');
            if (index == -1) {
                user = new User(usr, "");
            } else {
                user = new User(usr.substring(0, index), usr.substring(index + 1));
            }
        }

        String msg = line.substring(index2 + 1);
        // Each '|' becomes a newline. The replacement has the same length, so positions in msg
        // stay valid in sb: "a|b" gives "a\nb".
        int index = msg.indexOf('|');
        if (index != -1) {
            //we have line breaks as separate event fields in this event
            StringBuffer sb = new StringBuffer(msg);
            while (index != -1) {
                sb.replace(index++, index, "\n");
                index = msg.indexOf('|', index);
            }
            message = sb.toString();
        } else {
            message = msg;
        }
    }

    /**
     * Get an array of event records between the requested dates.
     * @param start Earliest date to get events for.
     * @param stop Latest date to get events for.
     * @return An array of events.
     * @throws ServiceNotAvailableException is the Event Manager is
     * not available.
     */
    public static Event[] getEvents(Calendar start, Calendar stop) throws ServiceNotAvailableException {
        // A RemoteException is reported as ServiceNotAvailableException carrying its text.
        try {
            return Services.getEventManager().getEvents(start, stop);
        } catch (RemoteException re) {
            throw new ServiceNotAvailableException(re + "");
        }
    }

    /**
     * Get an array of job audit event records between the requested dates.
     * @param start Earliest date to get events for.
     * @param stop Latest date to get events for.
     * @param configName config specification name
     * @param jobIdFilter additional filter like job Id
     * @return An array of job audit events.
     * @throws ServiceNotAvailableException is the Event Manager is
     * not available.
     */
    public static JobAuditEvent[] getAudit(Calendar start, Calendar stop, String configName, String jobIdFilter[]) throws ServiceNotAvailableException {
        try {
            return Services.getEventManager().getAudit(start, stop, configName, jobIdFilter);
        } catch (RemoteException re) {
            throw new ServiceNotAvailableException(re + "");
        }
    }

    public void setNode(String node) {
        this.node = node;
    }
}
