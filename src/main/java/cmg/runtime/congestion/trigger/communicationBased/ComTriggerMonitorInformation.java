package cmg.runtime.congestion.trigger.communicationBased;

import java.io.Serializable;

/**
 * Describes a system whose communication a congestion trigger monitors.
 */
public class ComTriggerMonitorInformation implements Serializable {

	private static final long serialVersionUID = -1617434526393567519L;

	private String name;

	private String configurationName;

	/**
	 * @param name
	 *          the name of the monitored system
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param configurationName
	 *          the configuration the system belongs to
	 */
	public void setConfigurationName(String configurationName) {
		this.configurationName = configurationName;
	}

	public String toString() {
		return configurationName + "/" + name;
	}
}
