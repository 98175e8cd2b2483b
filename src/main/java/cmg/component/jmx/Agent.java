package cmg.component.jmx;

import java.lang.management.ManagementFactory;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers MBeans with the platform MBean server.
 */
public class Agent {

	private static final Logger LOGGER = Logger.getLogger("module.Management.JMX Agent");

	private Agent() {
	}

	/**
	 * Registers an MBean under a name. An MBean already registered under that name is replaced. A
	 * failure is logged, not thrown.
	 * 
	 * @param objectName
	 *          the JMX object name
	 * @param mbean
	 *          the MBean
	 */
	public static synchronized void registerComponentMonitoring(String objectName, Object mbean) {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName(objectName);
			if (server.isRegistered(name)) {
				server.unregisterMBean(name);
			}
			server.registerMBean(mbean, name);
		} catch (JMException e) {
			LOGGER.warning("Could not register MBean " + objectName + ": " + e);
		}
	}
}
