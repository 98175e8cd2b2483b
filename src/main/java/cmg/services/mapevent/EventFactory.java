/*
 * Declares how plain map events and charging request and response events are created, so callers
 * get events without naming implementation classes.
 */
package cmg.services.mapevent;

import cmg.services.mapevent.ontop.ChargingRequestEvent;
import cmg.services.mapevent.ontop.ChargingResponseEvent;

/**
 * Factory interface for creating events.
 * 
 */
public interface EventFactory {

	public MapEvent createEvent();

	public ChargingRequestEvent createChargingRequestEvent();

	public ChargingResponseEvent createChargingResponseEvent();
}
