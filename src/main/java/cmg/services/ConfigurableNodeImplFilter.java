/*
 * Event filter that keeps NodeListChanged events and discards every other event type.
 */
package cmg.services;

import cmg.services.events.NodeListChanged;

class ConfigurableNodeImplFilter implements EventFilter {
	
	private static final long serialVersionUID = -5694843775990770781L;

	public boolean shallBeDiscarded(Event evt) {
		if (evt instanceof NodeListChanged) {
			return false;
		} else {
			return true;
		}
	}
	
}
