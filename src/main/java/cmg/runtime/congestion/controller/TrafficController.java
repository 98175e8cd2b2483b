package cmg.runtime.congestion.controller;

import cmg.runtime.congestion.event.CongestionLevelChangeEvent;
import cmg.runtime.congestion.event.TriggerLevelUpdateEvent;
import cmg.runtime.congestion.model.CongestionModelWrapper;
import cmg.runtime.engine.processing.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Congestion control of one configuration. It inspects the requests the runtime engine admits
 * and reports the congestion levels and triggers in force.
 * <p>
 * The congestion model holds no levels or triggers yet, so the controller admits every request
 * and no level or trigger is ever in force.
 */
public class TrafficController implements RequestInspector {

	private CongestionModelWrapper model;

	public void startup() {
		// Nothing to do
	}

	public void shutDown() {
		// Nothing to do
	}

	/**
	 * Takes the congestion model of the context as the one in force.
	 */
	public void reload(TTConfigurationContext context) throws Exception {
		model = context.getCongestionModel();
	}

	/**
	 * Admits every request: the model defines no congestion level that could refuse one.
	 */
	public void controlAccess(Request request) throws CongestionException {
	}

	/**
	 * @return the congestion levels in force, one change event each (none, see the class comment)
	 */
	public List<CongestionLevelChangeEvent> getCurrentState() {
		return new ArrayList<CongestionLevelChangeEvent>();
	}

	/**
	 * @return the triggers in force, one update event each (none, see the class comment)
	 */
	public List<TriggerLevelUpdateEvent> getActiveTriggersState() {
		return new ArrayList<TriggerLevelUpdateEvent>();
	}
}
