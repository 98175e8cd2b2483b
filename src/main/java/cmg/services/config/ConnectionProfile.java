package cmg.services.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a system: the systems it passes its transactions to (its out connections)
 * and, in subclasses, Property fields of its own. Saved as system settings, only the Property
 * fields are kept.
 */
public class ConnectionProfile extends Profile {

	private static final long serialVersionUID = -8733302662426747101L;

	/**
	 * The system these settings belong to; null for saved system settings.
	 */
	private final BaseSystem owner;

	/**
	 * Names of the systems of the same configuration this one connects to, in order.
	 */
	private final List<String> outConnections = new ArrayList<String>();

	/**
	 * @param owner the system, or null for settings not tied to a system
	 */
	public ConnectionProfile(BaseSystem owner) {
		this.owner = owner;
	}

	/**
	 * @return the systems this one connects to, in order; none when not tied to a system
	 */
	public BaseSystem[] getOutConnections() {
		List<BaseSystem> result = new ArrayList<BaseSystem>();
		if (owner != null && owner.getConfig() != null) {
			for (String name : outConnections) {
				BaseSystem system = owner.getConfig().getSystems().get(name);
				if (system != null) {
					result.add(system);
				}
			}
		}
		return result.toArray(new BaseSystem[result.size()]);
	}

	List<String> getOutConnectionNames() {
		return outConnections;
	}
}
