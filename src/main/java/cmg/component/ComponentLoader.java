package cmg.component;

import cmg.component.jmx.Agent;
import cmg.services.Services;

import java.util.ArrayList;
import java.util.List;

/**
 * Initialises and starts the components of a node, and registers the manageable ones with the
 * JMX agent. The node's only component is the runtime engine factory that Services holds.
 */
public class ComponentLoader {

	private List<Component<?>> components = new ArrayList<Component<?>>();

	/**
	 * Collects the components and initialises them.
	 */
	public void initialise() throws Exception {
		components.clear();
		components.add(Services.getRuntimeEngineFactory());
		for (Component<?> component : components) {
			component.initialise();
		}
	}

	/**
	 * Starts the components in the order they were initialised.
	 */
	public void startup() throws Exception {
		for (Component<?> component : components) {
			component.startup();
			if (component.isManageble()) {
				Agent.registerComponentMonitoring(component.getComponentMBN(), component);
			}
			component.getLogger().finer(component.getFQName() + " started");
		}
	}
}
