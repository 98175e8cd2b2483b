/*
 * Builds events that all share the name space broker taken from the configuration at construction.
 * Through that broker, keys it maps to a name space are read and written there rather than in the
 * event's own map. Every event gets the one static logger.
 */
package cmg.services.mapevent;

import cmg.logging.LoggerFactory;
import cmg.services.config.Configuration;
import cmg.services.config.nsbroker.NameSpaceBroker;
import cmg.services.mapevent.ontop.ChargingRequestEvent;
import cmg.services.mapevent.ontop.ChargingRequestEventImpl;
import cmg.services.mapevent.ontop.ChargingResponseEvent;
import cmg.services.mapevent.ontop.ChargingResponseEventImpl;

import java.util.logging.Logger;

/**
 * Factory for creating event objects.
 * 
 */
public class MapEventFactory implements EventFactory {
	private NameSpaceBroker nsBroker;
	private static Logger myLogger = LoggerFactory.createLogger("business.Runtime Processing.MapEvent Access");

	/**
	 * Constructor for factory.
	 * 
	 * @param theConf The calling configuration object.
	 */
	public MapEventFactory(Configuration theConf) {
		nsBroker = theConf.getNameSpaceBroker();
	}

	public MapEvent createEvent() {
		return new MapEventImpl(nsBroker, myLogger);
	}

	public ChargingRequestEvent createChargingRequestEvent() {
		ChargingRequestEvent ev = new ChargingRequestEventImpl(myLogger);
		ev.setNameSpaceBroker(nsBroker);
		return ev;
	}

	public ChargingResponseEvent createChargingResponseEvent() {
		ChargingResponseEvent ev = new ChargingResponseEventImpl(myLogger);
		ev.setNameSpaceBroker(nsBroker);
		return ev;
	}

	/**
	 * Builds an event with no broker, so every key stays in the event's own map; it needs no
	 * factory instance or configuration.
	 */
	public static MapEvent createMapEvent() {
		return new MapEventImpl(null, myLogger);
	}
}
