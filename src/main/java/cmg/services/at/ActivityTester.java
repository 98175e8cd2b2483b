package cmg.services.at;

import cmg.services.Activity;
import cmg.services.ConfigurableNodeImpl;
import cmg.services.config.ActivityTesterConfiguration;

import java.rmi.RemoteException;

/**
 * Runs the activity tester on the activities of a configuration.
 */
public class ActivityTester {

	private ActivityTester() {
	}

	/**
	 * @param node
	 *          the node the activities run on
	 * @param configurationName
	 *          the configuration
	 * @param activities
	 *          the activities of the configuration
	 * @param configuration
	 *          what to test
	 */
	public static void execute(ConfigurableNodeImpl node, String configurationName,
			Activity[] activities, ActivityTesterConfiguration configuration) throws RemoteException {
		throw new UnsupportedOperationException(
				"Activity tester not yet: running test cases against the activities of a configuration");
	}
}
