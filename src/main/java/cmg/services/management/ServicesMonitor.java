package cmg.services.management;

import cmg.services.Services;

/**
 * MBean over the services of a VM.
 */
public class ServicesMonitor implements ServicesMonitorMBean {

	public Integer getUnregisteredEvents() {
		return Services.getUnregisteredEvents();
	}

	public void clearUnregisteredEvents() {
		Services.clearUnregisteredEvents();
	}
}
