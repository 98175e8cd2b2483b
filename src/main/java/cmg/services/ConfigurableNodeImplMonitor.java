/*
 * Event monitor built on the port from PortHandler.getConfigurableNodeImplMonitor, holding a
 * ConfigurableNodeImpl; its handle method has an empty body.
 */
package cmg.services;

import java.rmi.RemoteException;

class ConfigurableNodeImplMonitor extends EventMonitorImpl {
	
	private static final long serialVersionUID = 4811984524023475279L;
	ConfigurableNodeImpl node;
	
	public ConfigurableNodeImplMonitor(ConfigurableNodeImpl node) throws RemoteException {
		super(PortHandler.getConfigurableNodeImplMonitor());
		this.node = node;
	}
	
	public void handle(Event event) {
	}
}
