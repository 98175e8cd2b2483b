/*
 * Keeps one static table of notifications, filled once by the static initializer through add,
 * which stores each entry in two maps: byId, sorted by id, and byName. The public lookups and the
 * listing only read these maps, and add is private and called only from the initializer, so the
 * table cannot change after class initialization. Ids are grouped by hundreds: components from 1,
 * internal communication from 100, licence from 200, users from 300, and name-only entries from
 * 400.
 */
package cmg.mgmt.notification;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The one table of every notification: id, name and description.
 * The ids are stored in etc/alarm/AlarmConfig.ini, so a number once given never changes;
 * new notifications take new numbers.
 */
public final class NotificationId {

	// components and configurations
	public static final int COMPONENT_RESTARTED = 1;
	public static final int COMPONENT_STOPPED = 2;
	public static final int CONFIG_UPDATED = 3;
	public static final int CONFIG_SYSTEM_FAILED = 4;
	public static final int CONFIG_SYSTEM_FAILED_CEASE = 5;

	// internal communication; each problem has a cease twin at id + 1
	public static final int INTCOM_ALARMMGR = 100;
	/**
	 * With the twin rule the problems sit on even ids and their ceases on odd ones, from 100 to
	 * 121, so the next pair would take 122 and 123.
	 */
	public static final int INTCOM_ALARMMGR_CEASE = 101;
	public static final int INTCOM_ALARMMGR_CONFIG = 102;
	public static final int INTCOM_ALARMMGR_CONFIG_CEASE = 103;
	public static final int INTCOM_ALARMMGR_LOG = 104;
	public static final int INTCOM_ALARMMGR_LOG_CEASE = 105;
	public static final int INTCOM_ALARMMGR_RMI = 106;
	public static final int INTCOM_ALARMMGR_RMI_CEASE = 107;
	public static final int INTCOM_ALARM_PROFILE = 108;
	public static final int INTCOM_ALARM_PROFILE_CEASE = 109;
	public static final int INTCOM_CONFIGMGR = 110;
	public static final int INTCOM_CONFIGMGR_CEASE = 111;
	public static final int INTCOM_DB_ERROR = 112;
	public static final int INTCOM_DB_ERROR_CEASE = 113;
	public static final int INTCOM_EVENTMGR = 114;
	public static final int INTCOM_EVENTMGR_CEASE = 115;
	public static final int INTCOM_NODE = 116;
	public static final int INTCOM_NODE_CEASE = 117;
	public static final int INTCOM_PERFORMANCE = 118;
	public static final int INTCOM_PERFORMANCE_CEASE = 119;
	public static final int INTCOM_USERMGR = 120;
	public static final int INTCOM_USERMGR_CEASE = 121;

	// licence
	public static final int LICENSE_ABOUT_TO_EXPIRE = 200;
	/**
	 * The licence and user groups have no cease entries.
	 */
	public static final int LICENSE_EXPIRED = 201;
	public static final int LICENSE_THROUGHPUT_EXCEEDED = 202;

	// users
	public static final int USER_ADDED = 300;
	public static final int USER_DELETED = 301;
	public static final int USER_LOGGED_IN = 302;
	public static final int USER_UPDATED = 303;

	/** By id, in id order. */
	private static final Map<Integer, NotificationInfo> byId = new TreeMap<Integer, NotificationInfo>();
	/**
	 * A HashMap, so its order is not defined; listings go through byId instead.
	 */
	private static final Map<String, NotificationInfo> byName = new HashMap<String, NotificationInfo>();

	static {
		// Runs once when the class is initialized; if add throws on a repeat, initialization fails
		// and the class cannot be used.
		add(COMPONENT_RESTARTED, "COMPONENT_RESTARTED", "Component restarted");
		add(COMPONENT_STOPPED, "COMPONENT_STOPPED", "Component stopping");
		add(CONFIG_UPDATED, "CONFIG_UPDATED", "Configuration updated");
		add(CONFIG_SYSTEM_FAILED, "CONFIG_SYSTEM_FAILED", "System of a configuration failed to start");
		add(CONFIG_SYSTEM_FAILED_CEASE, "CONFIG_SYSTEM_FAILED_CEASE", "System of a configuration started");

		add(INTCOM_ALARMMGR, "INTCOM_ALARMMGR", "Alarm Manager not reachable");
		add(INTCOM_ALARMMGR_CEASE, "INTCOM_ALARMMGR_CEASE", "Alarm Manager registered");
		add(INTCOM_ALARMMGR_CONFIG, "INTCOM_ALARMMGR_CONFIG", "Alarm configuration file not usable");
		add(INTCOM_ALARMMGR_CONFIG_CEASE, "INTCOM_ALARMMGR_CONFIG_CEASE", "Alarm configuration file read");
		add(INTCOM_ALARMMGR_LOG, "INTCOM_ALARMMGR_LOG", "Alarm log not usable");
		add(INTCOM_ALARMMGR_LOG_CEASE, "INTCOM_ALARMMGR_LOG_CEASE", "Alarm log usable again");
		add(INTCOM_ALARMMGR_RMI, "INTCOM_ALARMMGR_RMI", "Alarm Manager RMI registration failed");
		add(INTCOM_ALARMMGR_RMI_CEASE, "INTCOM_ALARMMGR_RMI_CEASE", "Alarm Manager RMI registration done");
		add(INTCOM_ALARM_PROFILE, "INTCOM_ALARM_PROFILE", "Alarm profile not available");
		add(INTCOM_ALARM_PROFILE_CEASE, "INTCOM_ALARM_PROFILE_CEASE", "Alarm profile available");
		add(INTCOM_CONFIGMGR, "INTCOM_CONFIGMGR", "Configuration Manager not reachable");
		add(INTCOM_CONFIGMGR_CEASE, "INTCOM_CONFIGMGR_CEASE", "Configuration Manager registered");
		add(INTCOM_DB_ERROR, "INTCOM_DB_ERROR", "Database error");
		add(INTCOM_DB_ERROR_CEASE, "INTCOM_DB_ERROR_CEASE", "Database available");
		add(INTCOM_EVENTMGR, "INTCOM_EVENTMGR", "Event Manager not reachable");
		add(INTCOM_EVENTMGR_CEASE, "INTCOM_EVENTMGR_CEASE", "Event Manager registered");
		add(INTCOM_NODE, "INTCOM_NODE", "Node not reachable");
		add(INTCOM_NODE_CEASE, "INTCOM_NODE_CEASE", "Node registered");
		add(INTCOM_PERFORMANCE, "INTCOM_PERFORMANCE", "Hardware performance data not usable");
		add(INTCOM_PERFORMANCE_CEASE, "INTCOM_PERFORMANCE_CEASE", "Hardware performance data usable");
		add(INTCOM_USERMGR, "INTCOM_USERMGR", "User Manager not reachable");
		add(INTCOM_USERMGR_CEASE, "INTCOM_USERMGR_CEASE", "User Manager registered");

		add(LICENSE_ABOUT_TO_EXPIRE, "LICENSE_ABOUT_TO_EXPIRE", "Licence about to expire");
		add(LICENSE_EXPIRED, "LICENSE_EXPIRED", "Licence expired");
		add(LICENSE_THROUGHPUT_EXCEEDED, "LICENSE_THROUGHPUT_EXCEEDED", "Licensed throughput exceeded");

		add(USER_ADDED, "USER_ADDED", "User added");
		add(USER_DELETED, "USER_DELETED", "User deleted");
		add(USER_LOGGED_IN, "USER_LOGGED_IN", "User logged in");
		add(USER_UPDATED, "USER_UPDATED", "User updated");

		// looked up by name only
		add(400, "DISK_SIZE_WARNING", "Disk space low");
		// The entries from 400 up have no constant, so callers pass the name; e.g.
		// getNotificationId("DISK_FULL") returns 402.
		add(401, "DISK_SIZE_CEASE", "Disk space no longer low");
		add(402, "DISK_FULL", "Disk full");
		add(403, "DISK_FULL_CEASE", "Disk no longer full");
		add(410, "LOW_MEMORY", "Memory low");
		add(411, "LOW_MEMORY_CEASE", "Memory no longer low");
		add(412, "OUT_OF_MEMORY", "Out of memory");
		add(413, "OUT_OF_MEMORY_CEASE", "Memory available again");
		add(500, "PERS_CONT_PARAMETER_ERROR", "Persistent container parameter error");
	}

	/**
	 * No instances; every member is static.
	 */
	private NotificationId() {
	}

	/**
	 * Builds the entry and indexes it under both keys; it is called only from the static
	 * initializer.
	 */
	private static void add(int id, String name, String description) {
		NotificationInfo info = new NotificationInfo(id, name, description);
		// Map.put returns the entry a key held before, so a non-null result marks a repeat;
		// through ||, a repeated id throws before byName is written, while a repeated name leaves
		// the new entry in byId.
		if (byId.put(Integer.valueOf(id), info) != null || byName.put(name, info) != null) {
			throw new IllegalStateException("Notification " + id + " " + name + " defined twice");
		}
	}

	/**
	 * @return the id of the named notification, or -1 when the name is unknown.
	 */
	public static int getNotificationId(String name) {
		// No entry is added under a null name, so a null name also gives -1, as does any name not
		// added above.
		NotificationInfo info = byName.get(name);
		return info == null ? -1 : info.getId();
	}

	/**
	 * @return the named notification, or null when the name is unknown.
	 */
	public static NotificationInfo getNotificationInfo(String name) {
		// Returns the shared table entry itself; NotificationInfo's fields are final, so callers
		// cannot change it.
		return byName.get(name);
	}

	/**
	 * @return the notification with this id, or null when the id is unknown.
	 */
	public static NotificationInfo getNotificationInfo(int id) {
		// Ids between the groups have no entry; e.g. 6 or 122 gives null.
		return byId.get(Integer.valueOf(id));
	}

	/**
	 * @return every notification, in id order (unmodifiable).
	 */
	public static Collection<NotificationInfo> getNotifications() {
		// A read-only view over the TreeMap values, so it lists 1, 2, 3, 4, 5, 100, 101 and on up
		// to 500; it reflects byId, which does not change after initialization.
		return Collections.unmodifiableCollection(byId.values());
	}
}
