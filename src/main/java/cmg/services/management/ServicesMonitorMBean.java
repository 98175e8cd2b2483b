package cmg.services.management;

/**
 * Management interface of the services of a VM.
 */
public interface ServicesMonitorMBean {

	/**
	 * @return the number of events waiting because no event manager was reachable
	 */
	Integer getUnregisteredEvents();

	/**
	 * Drops the events waiting for an event manager.
	 */
	void clearUnregisteredEvents();
}
