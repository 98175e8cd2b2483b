package cmg.services;

import cmg.services.config.IllegalConfigurationException;
import cmg.services.config.NodeConfiguration;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;

/**
 * The fundamental component of the node.
 */
public interface SystemComponent extends Remote {

	/**
	 * Terminates the component.
	 */
	void terminate(boolean force) throws RemoteException, PermissionException;

	/**
	 * Remote methods here declare RemoteException because the component is reached over RMI.
	 */
	public String getComponentName() throws RemoteException;


	public NodeConfiguration getSystemSettings() throws RemoteException;

	/**
	 * Sets the system settings of this component.
	 * 
	 * @param cdata The new settings.
	 */
	public void setSystemSettings(NodeConfiguration cdata) throws RemoteException;


	/**
	 * Returns the run-time properties of this component.
	 * 
	 * @return The run-time properties.
	 * @throws RemoteException
	 */
	public Properties getRunTimeProperties() throws RemoteException;

	/**
	 * Unlike the other methods, this one may throw any exception.
	 */
	public void notifyUpdate() throws Exception;

	/**
	 * Invalid settings are reported as IllegalConfigurationException.
	 */
	public void validateSystemSettings() throws IllegalConfigurationException, RemoteException;
	
	public void generateNotification(Map<String,String> prop) throws RemoteException;
}
