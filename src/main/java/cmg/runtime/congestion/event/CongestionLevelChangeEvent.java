package cmg.runtime.congestion.event;

import cmg.services.Event;

import java.util.Date;

/**
 * Reports a change of the congestion level of a configuration.
 */
public class CongestionLevelChangeEvent extends Event {

	private static final long serialVersionUID = -4133592931758214035L;

	private int level;

	/**
	 * The form the event manager reads stored events back with.
	 */
	public CongestionLevelChangeEvent(Date time) {
		super(time);
	}

	/**
	 * @param configuration
	 *          the configuration
	 * @param level
	 *          its congestion level, 0 when it is not congested
	 */
	public CongestionLevelChangeEvent(String configuration, int level) {
		super();
		this.configName = configuration;
		this.level = level;
		this.message = "Congestion level of " + configuration + ": " + level;
		this.priority = (level > 0 ? WARNING_PRI : INFO_PRI);
	}

	/**
	 * @return the congestion level, 0 when the configuration is not congested
	 */
	public int getLevel() {
		return level;
	}

	public String toString() {
		return "<CongestionLevelChangeEvent> " + message;
	}
}
