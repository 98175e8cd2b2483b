package cmg.component;

import java.util.logging.Logger;

/**
 * A component of a node, started and stopped by the component loader. Manageable components are
 * registered as MBeans under their management name.
 * 
 * @param <T>
 *          what the component is reloaded with
 */
public interface Component<T extends ConfigurationContext> {

	void initialise() throws Exception;

	void startup();

	void shutDown();

	void reload(T configurationContext) throws Exception;

	/**
	 * @return the JMX object name of the component
	 */
	String getComponentMBN();

	/**
	 * @return the fully qualified name of the component
	 */
	String getFQName();

	Logger getLogger();

	/**
	 * @return true if the component is registered as an MBean
	 */
	boolean isManageble();
}
