package cmg.runtime.congestion.model;

import cmg.util.IniFile;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * The congestion model of a configuration, kept with the configuration. It is stored in the
 * configuration's file under the subject "congestion":
 * <pre>
 * [congestion]
 * level.&lt;n&gt;=&lt;percent of the new requests rejected at congestion level n&gt;   (n = 1, 2, ...)
 * trigger.&lt;system&gt;=&lt;congestion level in force while the system's network element is down&gt;
 * </pre>
 * A trigger names a system of the configuration and a level that the model defines.
 */
public class CongestionModelWrapper implements Serializable {

	private static final long serialVersionUID = 3023580405567326186L;

	private static final String SUBJECT = "congestion";
	private static final String LEVEL_PREFIX = "level.";
	private static final String TRIGGER_PREFIX = "trigger.";

	/** Percent of the requests rejected, by congestion level. */
	private final Map<Integer, Integer> rejectShares = new TreeMap<Integer, Integer>();

	/** Congestion level of each trigger, by system name. */
	private final Map<String, Integer> triggers = new TreeMap<String, Integer>();

	/**
	 * Makes a copy of a model.
	 * 
	 * @param model
	 *          the model to copy, or null for an empty model
	 */
	public CongestionModelWrapper(CongestionModelWrapper model) {
		if (model != null) {
			rejectShares.putAll(model.rejectShares);
			triggers.putAll(model.triggers);
		}
	}

	/**
	 * Reads the model from the "congestion" subject of a configuration file, in place of what it
	 * held; no subject gives an empty model.
	 * 
	 * @throws IOException
	 *           if a level or a share is not a number in its range, or a trigger names a level the
	 *           model does not define
	 */
	public void load(IniFile file) throws IOException {
		rejectShares.clear();
		triggers.clear();
		String[] keys = file.getVariables(SUBJECT);
		for (int i = 0; i < keys.length; i++) {
			String value = file.getValue(SUBJECT, keys[i]);
			if (keys[i].startsWith(LEVEL_PREFIX)) {
				int level = number(keys[i], keys[i].substring(LEVEL_PREFIX.length()), 1, Integer.MAX_VALUE);
				rejectShares.put(level, number(keys[i], value, 0, 100));
			} else if (keys[i].startsWith(TRIGGER_PREFIX)) {
				triggers.put(keys[i].substring(TRIGGER_PREFIX.length()), number(keys[i], value, 1, Integer.MAX_VALUE));
			} else {
				throw new IOException("Unknown key in the congestion model: " + keys[i]);
			}
		}
		for (Map.Entry<String, Integer> trigger : triggers.entrySet()) {
			if (!rejectShares.containsKey(trigger.getValue())) {
				throw new IOException("Trigger " + trigger.getKey() + " of the congestion model names level "
						+ trigger.getValue() + ", which the model does not define");
			}
		}
	}

	private static int number(String key, String text, int min, int max) throws IOException {
		try {
			int value = Integer.parseInt(text == null ? "" : text.trim());
			if (value >= min && value <= max) {
				return value;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IOException("Congestion model: " + key + " needs a number from " + min
				+ (max == Integer.MAX_VALUE ? " up" : " to " + max) + ", not " + text);
	}

	/**
	 * Writes the model to the "congestion" subject of a configuration file; an empty model writes
	 * nothing.
	 */
	public void save(IniFile file) {
		for (Map.Entry<Integer, Integer> level : rejectShares.entrySet()) {
			file.setValue(SUBJECT, LEVEL_PREFIX + level.getKey(), level.getValue().toString());
		}
		for (Map.Entry<String, Integer> trigger : triggers.entrySet()) {
			file.setValue(SUBJECT, TRIGGER_PREFIX + trigger.getKey(), trigger.getValue().toString());
		}
	}

	/**
	 * @return the percent of the requests rejected at the level; none at level 0
	 */
	public int getRejectShare(int level) {
		Integer share = rejectShares.get(level);
		return share == null ? 0 : share.intValue();
	}

	/**
	 * @param system
	 *          a system of the configuration
	 * @return the congestion level the system's trigger puts in force, 0 if it has no trigger
	 */
	public int getTriggerLevel(String system) {
		Integer level = triggers.get(system);
		return level == null ? 0 : level.intValue();
	}
}
