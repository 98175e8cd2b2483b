package cmg.runtime.congestion.controller;

import cmg.logging.LoggerFactory;
import cmg.mgmt.notification.NotificationId;
import cmg.runtime.congestion.event.CongestionLevelChangeEvent;
import cmg.runtime.congestion.event.TriggerLevelUpdateEvent;
import cmg.runtime.congestion.model.CongestionModelWrapper;
import cmg.runtime.congestion.trigger.communicationBased.NotificationEvent;
import cmg.runtime.engine.processing.Request;
import cmg.services.Event;
import cmg.services.EventFilter;
import cmg.services.EventMonitor;
import cmg.services.ServiceNotAvailableException;
import cmg.services.Services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Congestion control of one configuration. It inspects the requests the runtime engine admits
 * and reports the congestion levels and triggers in force.
 * <p>
 * Its triggers are communication based: a system reports its network element down with the
 * notification CONFIG_SYSTEM_FAILED from source "&lt;configuration&gt;.&lt;system&gt;" and up again with
 * CONFIG_SYSTEM_FAILED_CEASE (Services.notify raises them as NotificationEvents, which the controller
 * watches while it runs). While a system is down, its trigger in the congestion model is in force
 * at the trigger's level; the congestion level of the configuration is the highest level in
 * force, 0 when none is, and the model tells what share of the requests that level rejects.
 * Every change of a trigger level or of the congestion level is raised as an event.
 */
public class TrafficController implements RequestInspector {

	private final String configurationName;

	private CongestionModelWrapper model = new CongestionModelWrapper(null);

	/** Systems whose network element is down. */
	private final Set<String> downSystems = new HashSet<String>();

	/** The latest update of each trigger, by system. */
	private final Map<String, TriggerLevelUpdateEvent> triggerStates = new TreeMap<String, TriggerLevelUpdateEvent>();

	/** The latest congestion state. */
	private CongestionLevelChangeEvent currentState;

	/** Requests inspected since the congestion level last changed. */
	private long requests;

	private final NotificationMonitor monitor = new NotificationMonitor();

	private Logger logger = LoggerFactory.createLogger("module.Runtime Processing.Traffic Controller");

	/**
	 * @param configurationName
	 *          the configuration whose requests the controller inspects
	 */
	public TrafficController(String configurationName) {
		this.configurationName = configurationName;
	}

	/**
	 * Starts watching the notifications of the configuration's systems.
	 */
	public void startup() {
		try {
			Services.register(monitor, new SourceFilter(configurationName + "."), false);
		} catch (ServiceNotAvailableException e) {
			logger.warning("Congestion triggers of " + configurationName + " not watched: " + e.getMessage());
		}
	}

	/**
	 * Stops watching the notifications.
	 */
	public void shutDown() {
		try {
			Services.unregister(monitor, false);
		} catch (ServiceNotAvailableException e) {
			logger.warning("Congestion triggers of " + configurationName + " still watched: " + e.getMessage());
		}
	}

	/**
	 * Takes the congestion model of the context as the one in force; the systems found down stay
	 * down.
	 */
	public synchronized void reload(TTConfigurationContext context) throws Exception {
		model = new CongestionModelWrapper(context.getCongestionModel());
		update();
	}

	/**
	 * Rejects the share of the requests that the congestion level in force asks for, spread
	 * evenly: of every 100 requests at a level, as many as its percent.
	 */
	public synchronized void controlAccess(Request request) throws CongestionException {
		int share = model.getRejectShare(currentState.getLevel());
		requests++;
		if (requests * share / 100 > (requests - 1) * share / 100) {
			throw new CongestionException("Congestion level " + currentState.getLevel() + " of "
					+ configurationName + " rejects " + share + "% of the requests");
		}
	}

	/**
	 * @return the latest congestion state, one change event
	 */
	public synchronized List<CongestionLevelChangeEvent> getCurrentState() {
		List<CongestionLevelChangeEvent> state = new ArrayList<CongestionLevelChangeEvent>();
		state.add(currentState);
		return state;
	}

	/**
	 * @return the triggers in force, the latest update event of each
	 */
	public synchronized List<TriggerLevelUpdateEvent> getActiveTriggersState() {
		List<TriggerLevelUpdateEvent> active = new ArrayList<TriggerLevelUpdateEvent>();
		for (TriggerLevelUpdateEvent update : triggerStates.values()) {
			if (update.getLevel() > 0) {
				active.add(update);
			}
		}
		return active;
	}

	private synchronized void handle(NotificationEvent event) {
		String system = event.getSource().substring(configurationName.length() + 1);
		if (event.getNotificationId() == NotificationId.CONFIG_SYSTEM_FAILED) {
			downSystems.add(system);
		} else if (event.getNotificationId() == NotificationId.CONFIG_SYSTEM_FAILED_CEASE) {
			downSystems.remove(system);
		} else {
			return;
		}
		update();
	}

	/**
	 * Sets each trigger's level and the congestion level from the model and the systems down,
	 * raising an event for each change. The first state is set without an event.
	 */
	private void update() {
		Set<String> systems = new HashSet<String>(downSystems);
		systems.addAll(triggerStates.keySet());
		int level = 0;
		for (String system : systems) {
			int triggerLevel = (downSystems.contains(system) ? model.getTriggerLevel(system) : 0);
			TriggerLevelUpdateEvent last = triggerStates.get(system);
			if (last == null ? triggerLevel > 0 : last.getLevel() != triggerLevel) {
				TriggerLevelUpdateEvent update = new TriggerLevelUpdateEvent(configurationName, system, triggerLevel);
				triggerStates.put(system, update);
				Services.raise(update);
			}
			level = Math.max(level, triggerLevel);
		}
		if (currentState == null || currentState.getLevel() != level) {
			boolean first = (currentState == null);
			currentState = new CongestionLevelChangeEvent(configurationName, level);
			requests = 0;
			if (!first) {
				logger.info(currentState.getMessage());
				Services.raise(currentState);
			}
		}
	}

	/** Hands the notification events of the configuration's systems to the controller. */
	private class NotificationMonitor implements EventMonitor {

		public void handle(Event[] events) {
			for (Event event : events) {
				if (event != null) {
					handle(event);
				}
			}
		}

		public void handle(Event event) {
			TrafficController.this.handle((NotificationEvent) event);
		}
	}

	/** Keeps the notification events whose source starts with a prefix. */
	private static class SourceFilter implements EventFilter {

		private static final long serialVersionUID = 1L;

		private final String prefix;

		SourceFilter(String prefix) {
			this.prefix = prefix;
		}

		public boolean shallBeDiscarded(Event event) {
			return !(event instanceof NotificationEvent && event.getSource() != null
					&& event.getSource().startsWith(prefix));
		}
	}
}
