package cmg.mgmt.alarm;

import cmg.logging.LoggerFactory;
import cmg.mgmt.alarm.event.AlarmConfigEvent;
import cmg.mgmt.alarm.event.AlarmEvent;
import cmg.mgmt.alarm.event.AlarmHandlerStartEvent;
import cmg.mgmt.alarm.event.AlarmProfileEvent;
import cmg.mgmt.notification.Notification;
import cmg.services.Event;
import cmg.services.EventFilter;
import cmg.services.EventMonitorImpl;
import cmg.services.PortHandler;
import cmg.services.ServiceNotAvailableException;
import cmg.services.Services;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The alarm server's alarm handler. It maps notifications to alarms by the alarm definitions it
 * gets from the alarm manager (AlarmConfigEvent): a notification bound to an alarm with the raise
 * flag raises that alarm for the notification's source, one bound with the cease flag ceases it.
 * Active alarms are kept by (alarm id, source); each change raises an AlarmEvent, from which the
 * alarm manager keeps the alarm history.
 */
public class AlarmHandler {

	private static final String LOGGER_NAMESPACE = "module.Alarm Management.Alarm Handler";

	private Logger myLogger;

	/** The alarm definitions by notification id. */
	private Map<Integer, List<Alarm>> definitions = new HashMap<Integer, List<Alarm>>();

	/** The active alarms by alarm id and source, in the order they were raised. */
	private final Map<String, Alarm> activeAlarms = new LinkedHashMap<String, Alarm>();

	private HandlerMonitor monitor;

	public AlarmHandler() {
	}

	/**
	 * Prepares the handler. May be called again.
	 */
	public void initialize() {
		getLogger().info("Alarm handler initialized");
	}

	/**
	 * Registers the handler's event monitor with the event managers, unless it is registered
	 * already, and then asks the alarm manager for the alarm definitions and settings by raising an
	 * AlarmHandlerStartEvent. Called again on every re-registration of the alarm server, so a
	 * restarted manager gets the monitor back.
	 * @throws ServiceNotAvailableException when the manager cannot be reached.
	 */
	public void register() throws ServiceNotAvailableException {
		HandlerMonitor theMonitor;
		synchronized (this) {
			if (monitor == null) {
				try {
					monitor = new HandlerMonitor(this);
				} catch (RemoteException e) {
					throw new ServiceNotAvailableException(
							"Unable to create the alarm handler monitor: " + e.getMessage());
				}
			}
			theMonitor = monitor;
		}
		try {
			if (Services.isRegistered(theMonitor)) {
				return;
			}
		} catch (RuntimeException e) {
			// no event manager registered yet
			throw new ServiceNotAvailableException("Event manager not available");
		}
		Services.register(theMonitor, new HandlerFilter(), true);
		getLogger().info("Alarm handler registered");
		Services.raise(new AlarmHandlerStartEvent());
	}

	/**
	 * Unregisters and unexports the event monitor. Active alarms are kept; register() brings the
	 * monitor back.
	 */
	public void terminate() {
		HandlerMonitor theMonitor;
		synchronized (this) {
			theMonitor = monitor;
			monitor = null;
		}
		if (theMonitor == null) {
			return;
		}
		try {
			Services.unregister(theMonitor, true);
		} catch (ServiceNotAvailableException e) {
			getLogger().fine("Unable to unregister the alarm handler monitor: " + e.getMessage());
		} catch (RuntimeException e) {
			getLogger().fine("Unable to unregister the alarm handler monitor: " + e);
		}
		try {
			UnicastRemoteObject.unexportObject(theMonitor, true);
		} catch (NoSuchObjectException e) {
		}
	}

	/**
	 * @return a copy of the active alarms, in the order they were raised.
	 */
	public synchronized List<Alarm> getActiveAlarmList() {
		return new ArrayList<Alarm>(activeAlarms.values());
	}

	/**
	 * Marks the active alarm as acknowledged. Nothing happens when there is no such alarm or it is
	 * acknowledged already.
	 */
	public void acknowledge(int alarmId, String source, String user, String vmId) {
		Alarm acknowledged;
		synchronized (this) {
			String key = key(alarmId, source);
			Alarm alarm = activeAlarms.get(key);
			if (alarm == null || alarm.getState() == Alarm.STATE_ACKNOWLEDGED) {
				return;
			}
			acknowledged = changed(alarm, Alarm.STATE_ACKNOWLEDGED, System.currentTimeMillis(),
					alarm.getAdditionalText() + " (acknowledged by " + user + ")");
			activeAlarms.put(key, acknowledged);
		}
		getLogger().info("Alarm " + alarmId + " for " + source + " acknowledged by " + user
				+ " (" + vmId + ")");
		Services.raise(new AlarmEvent(acknowledged));
	}

	/**
	 * Ceases the active alarm by hand. Nothing happens when there is no such alarm.
	 */
	public void cease(int alarmId, String source, String user, String vmId) {
		Alarm ceased;
		synchronized (this) {
			Alarm alarm = activeAlarms.remove(key(alarmId, source));
			if (alarm == null) {
				return;
			}
			ceased = changed(alarm, Alarm.STATE_CEASED, System.currentTimeMillis(),
					alarm.getAdditionalText() + " (ceased by " + user + ")");
		}
		getLogger().info("Alarm " + alarmId + " for " + source + " ceased by " + user + " ("
				+ vmId + ")");
		Services.raise(new AlarmEvent(ceased));
	}

	/**
	 * Raises or ceases the alarms that the definitions bind to this notification.
	 * An alarm active already is not raised again; ceasing an alarm that is not active does
	 * nothing.
	 */
	void handleNotification(Notification notification) {
		List<Alarm> bound;
		synchronized (this) {
			bound = definitions.get(Integer.valueOf(notification.getId()));
		}
		if (bound == null) {
			return;
		}
		String source = notification.getSource();
		for (Alarm definition : bound) {
			Alarm changed = null;
			synchronized (this) {
				String key = key(definition.getAlarmId(), source);
				if (definition.getRaiseAlarm() == Alarm.RAISE) {
					if (!activeAlarms.containsKey(key)) {
						String text = definition.getAdditionalText();
						if (notification.getText().length() != 0) {
							text = text + ": " + notification.getText();
						}
						changed = new Alarm(notification.getTime(), definition.getAlarmId(),
								notification.getId(), source, definition.getSeverity(),
								Alarm.STATE_RAISED, definition.getNotificationType(),
								definition.getProbableCause(), definition.getSpecificProblem(),
								0, oneLine(text));
						activeAlarms.put(key, changed);
					}
				} else {
					Alarm alarm = activeAlarms.remove(key);
					if (alarm != null) {
						changed = new Alarm(notification.getTime(), alarm.getAlarmId(),
								notification.getId(), source, alarm.getSeverity(),
								Alarm.STATE_CEASED, alarm.getNotificationType(),
								alarm.getProbableCause(), alarm.getSpecificProblem(), 0,
								alarm.getAdditionalText());
					}
				}
			}
			if (changed != null) {
				Services.raise(new AlarmEvent(changed));
			}
		}
	}

	private void handleEvent(Event event) {
		if (event instanceof AlarmConfigEvent) {
			Map<Integer, List<Alarm>> byNotification = new HashMap<Integer, List<Alarm>>();
			List<Alarm> alarms = ((AlarmConfigEvent) event).getAlarms();
			for (Alarm definition : alarms) {
				Integer notificationId = Integer.valueOf(definition.getNotificationId());
				List<Alarm> bound = byNotification.get(notificationId);
				if (bound == null) {
					bound = new ArrayList<Alarm>();
					byNotification.put(notificationId, bound);
				}
				bound.add(definition);
			}
			synchronized (this) {
				definitions = byNotification;
			}
			getLogger().info("Got " + alarms.size() + " alarm definitions");
		} else if (event instanceof AlarmProfileEvent) {
			// the handler has one implementation; the setting is only reported
			AlarmProfileEvent profileEvent = (AlarmProfileEvent) event;
			getLogger().info("Alarm implementation " + profileEvent.getAlarmImplementation()
					+ (profileEvent.isUpdate() ? " (updated)" : ""));
		}
	}

	private static String key(int alarmId, String source) {
		return alarmId + ":" + source;
	}

	private static Alarm changed(Alarm alarm, int state, long time, String text) {
		return new Alarm(time, alarm.getAlarmId(), alarm.getNotificationId(), alarm.getSource(),
				alarm.getSeverity(), state, alarm.getNotificationType(), alarm.getProbableCause(),
				alarm.getSpecificProblem(), alarm.getRaiseAlarm(), oneLine(text));
	}

	/** Alarm texts end up as one line of the alarm log. */
	private static String oneLine(String text) {
		return text == null ? "" : text.replace('\r', ' ').replace('\n', ' ');
	}

	private synchronized Logger getLogger() {
		if (myLogger == null) {
			myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
		}
		return myLogger;
	}

	/**
	 * Receives the alarm definitions and settings from the alarm manager.
	 */
	private static class HandlerMonitor extends EventMonitorImpl {

		private static final long serialVersionUID = -2040526373520317338L;

		private final transient AlarmHandler handler;

		HandlerMonitor(AlarmHandler handler) throws RemoteException {
			super(PortHandler.getAlarmHandlerMonitor());
			this.handler = handler;
		}

		public void handle(Event event) {
			try {
				handler.handleEvent(event);
			} catch (RuntimeException e) {
				handler.getLogger().log(Level.WARNING, "Unable to handle " + event, e);
			}
		}
	}

	/**
	 * Lets through to the alarm handler only AlarmConfigEvent and AlarmProfileEvent.
	 */
	private static class HandlerFilter implements EventFilter {

		private static final long serialVersionUID = 1826015475651893702L;

		public boolean shallBeDiscarded(Event event) {
			if (event instanceof AlarmConfigEvent || event instanceof AlarmProfileEvent) {
				return false;
			} else {
				return true;
			}
		}
	}
}
