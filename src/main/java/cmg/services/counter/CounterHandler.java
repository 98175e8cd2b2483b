package cmg.services.counter;

import cmg.services.performance.MeterStatisticsHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

/**
 * Holds the counters and meters of a VM. Counters are created once per owner and name; tasks
 * registered with monitorMe refresh their counters each time the counters are read.
 */
public class CounterHandler {

	private static final Logger LOGGER = Logger.getLogger("module.Runtime Processing.Counter Handler");

	private static CounterHandler instance;

	/** Counters by key, in creation order. */
	private final Map<String, Counter> counters = new LinkedHashMap<String, Counter>();

	/** Meters by owner, activity name and meter name. */
	private final Map<String, Map<String, Map<String, MeterStatisticsHolder>>> meters = new HashMap<String, Map<String, Map<String, MeterStatisticsHolder>>>();

	private final Set<CounterUpdaterTask> updaters = new CopyOnWriteArraySet<CounterUpdaterTask>();

	private CounterHandler() {
	}

	public static synchronized CounterHandler getInstance() {
		if (instance == null) {
			instance = new CounterHandler();
		}
		return instance;
	}

	/**
	 * Creates a counter with value 0, or returns the counter that already exists for the owner and
	 * name (with its value).
	 * 
	 * @param owner
	 *          the configuration or component the counter belongs to
	 * @param name
	 *          the name of the counter
	 * @param valueType
	 *          the Number class the value is kept as
	 * @param scope
	 *          the scope of the counter
	 * @param type
	 *          the type bits of the counter (bit 1: throughput)
	 * @param persistent
	 *          the persistence flag of the counter
	 * @return the counter
	 */
	public synchronized Counter createCounter(String owner, String name, Class<?> valueType,
			int scope, int type, boolean persistent) {
		Counter counter = new Counter(owner, name, valueType, scope, type, persistent);
		Counter existing = counters.get(counter.getKey());
		if (existing != null) {
			return existing;
		}
		counters.put(counter.getKey(), counter);
		return counter;
	}

	/**
	 * Returns the meter of an activity, created empty on first use.
	 * 
	 * @param owner
	 *          the configuration
	 * @param activityName
	 *          the activity
	 * @param meterName
	 *          the meter
	 * @return the meter
	 */
	public synchronized MeterStatisticsHolder getMeter(String owner, String activityName,
			String meterName) {
		Map<String, Map<String, MeterStatisticsHolder>> byActivity = meters.get(owner);
		if (byActivity == null) {
			byActivity = new HashMap<String, Map<String, MeterStatisticsHolder>>();
			meters.put(owner, byActivity);
		}
		Map<String, MeterStatisticsHolder> byName = byActivity.get(activityName);
		if (byName == null) {
			byName = new HashMap<String, MeterStatisticsHolder>();
			byActivity.put(activityName, byName);
		}
		MeterStatisticsHolder meter = byName.get(meterName);
		if (meter == null) {
			meter = new MeterStatisticsHolder();
			byName.put(meterName, meter);
		}
		return meter;
	}

	/**
	 * Has the task refresh its counters whenever the counters are read.
	 */
	public void monitorMe(CounterUpdaterTask task) {
		updaters.add(task);
	}

	public void stopMonitorMe(CounterUpdaterTask task) {
		updaters.remove(task);
	}

	/**
	 * Refreshes the monitored counters and returns all counters.
	 * 
	 * @return the counters, in creation order
	 */
	public List<Counter> getCounters() {
		for (CounterUpdaterTask task : updaters) {
			try {
				task.updateCounters();
			} catch (RuntimeException e) {
				LOGGER.warning("Could not update counters of " + task + ": " + e);
			}
		}
		synchronized (this) {
			return new ArrayList<Counter>(counters.values());
		}
	}

	/**
	 * @param owner
	 *          the configuration
	 * @return the meters of the owner by activity name and meter name; empty if it has none
	 */
	public synchronized Map<String, Map<String, MeterStatisticsHolder>> getMetersByOwner(String owner) {
		Map<String, Map<String, MeterStatisticsHolder>> result = new HashMap<String, Map<String, MeterStatisticsHolder>>();
		Map<String, Map<String, MeterStatisticsHolder>> byActivity = meters.get(owner);
		if (byActivity != null) {
			for (Map.Entry<String, Map<String, MeterStatisticsHolder>> entry : byActivity.entrySet()) {
				result.put(entry.getKey(), new HashMap<String, MeterStatisticsHolder>(entry.getValue()));
			}
		}
		return result;
	}

	/**
	 * Removes every counter.
	 */
	public synchronized void removeAllCounters() {
		counters.clear();
	}

	/**
	 * Adds a counter read from a node (the manager collects them), replacing the one with the same
	 * component, host, owner and name.
	 */
	public synchronized void insertManagerSpecificCounter(Counter counter) {
		counters.put(counter.getKey(), counter);
	}
}
