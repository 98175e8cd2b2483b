package cmg.runtime.congestion.model;

import java.io.Serializable;

/**
 * The congestion model of a configuration, kept with the configuration. The congestion levels and
 * triggers it will hold come with the congestion control; for now it is empty.
 */
public class CongestionModelWrapper implements Serializable {

	private static final long serialVersionUID = 3023580405567326186L;

	/**
	 * Makes a copy of a model.
	 * 
	 * @param model
	 *          the model to copy, or null for an empty model
	 */
	public CongestionModelWrapper(CongestionModelWrapper model) {
	}
}
