package cmg.runtime.congestion.event;

import cmg.services.Event;

import java.util.Date;

/**
 * Reports the level of a congestion trigger: the congestion level that the network element behind
 * a system of a configuration puts in force.
 */
public class TriggerLevelUpdateEvent extends Event {

	private static final long serialVersionUID = 6395452120713284522L;

	private int level;

	/**
	 * The form the event manager reads stored events back with.
	 */
	public TriggerLevelUpdateEvent(Date time) {
		super(time);
	}

	/**
	 * @param configuration
	 *          the configuration
	 * @param system
	 *          the system whose network element the trigger watches
	 * @param level
	 *          the level of the trigger, 0 when it is not in force
	 */
	public TriggerLevelUpdateEvent(String configuration, String system, int level) {
		super();
		this.configName = configuration;
		this.system = system;
		this.level = level;
		this.message = "Trigger level of " + configuration + "/" + system + ": " + level;
		this.priority = (level > 0 ? WARNING_PRI : INFO_PRI);
	}

	/**
	 * @return the level of the trigger, 0 when it is not in force
	 */
	public int getLevel() {
		return level;
	}

	public String toString() {
		return "<TriggerLevelUpdateEvent> " + message;
	}
}
