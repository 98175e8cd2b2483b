package cmg.container;

import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.transaction.Transaction;
import cmg.services.ActivityImpl;
import cmg.services.config.BaseSystem;
import cmg.services.config.nsbroker.NameSpaceHandler;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that holds a parameter container behind a name space: the name of its system. Map
 * events reach it through the name space broker of the configuration. Its node initialises it
 * after all other activities of the configuration.
 * <p>
 * The parameters live as long as the activity, across stops and starts of the configuration;
 * they are kept in memory, not on disk.
 */
public class PersistentContainerSubManager extends ActivityImpl implements NameSpaceHandler {

	private final Map<Object, Object> container = Collections.synchronizedMap(new HashMap<Object, Object>());

	/**
	 * Creates and exports the activity.
	 */
	public PersistentContainerSubManager() throws RemoteException {
		super();
	}

	@Override
	protected void localInitialize() {
		// Nothing to do, the container is ready
	}

	@Override
	protected void localCleanup() {
		// The parameters are kept for the next start
	}

	/**
	 * The container takes no part in the flow; a transaction that reaches it is routed on.
	 */
	@Override
	public ProcessingResults process(Transaction transaction) {
		route(transaction);
		return ProcessingResults.RESUME;
	}

	public boolean containsKey(Object key) {
		return container.containsKey(key);
	}

	public Object get(Object key) {
		return container.get(key);
	}

	public Object put(Object key, Object value) {
		return container.put(key, value);
	}

	/**
	 * @return the name of the activity's system, or null before the system is set
	 */
	public String getNameSpace() {
		BaseSystem system = getSystem();
		return system == null ? null : system.getName();
	}
}
