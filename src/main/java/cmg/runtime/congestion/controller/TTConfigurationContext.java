package cmg.runtime.congestion.controller;

import cmg.component.ConfigurationContext;
import cmg.runtime.congestion.model.CongestionModelWrapper;

/**
 * What the traffic controller is (re)loaded with: the congestion model of the configuration.
 */
public class TTConfigurationContext implements ConfigurationContext {

	private final CongestionModelWrapper model;

	/**
	 * @param model
	 *          the congestion model, or null for none
	 */
	public TTConfigurationContext(CongestionModelWrapper model) {
		this.model = model;
	}

	/**
	 * @return the congestion model, or null
	 */
	public CongestionModelWrapper getCongestionModel() {
		return model;
	}
}
