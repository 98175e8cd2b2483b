package cmg.services;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote view of one node in the manager. Every call goes over RMI and can fail with
 * RemoteException even when the node is healthy, so callers handle it on each call.
 */
public interface Node extends Remote {

	/**
	 * Method to check to be sure that the Node is in the manager and in a
	 * consistent state.
	 * 
	 * @throws java.rmi.RemoteException
	 * @throws cmg.services.ServiceNotAvailableException
	 * @throws java.lang.Exception
	 */
	public void initialize() throws RemoteException,
			ServiceNotAvailableException, Exception;

	/**
	 * get Node host name
	 * 
	 * @return the host name
	 */
	public String getHost() throws RemoteException;

	/**
	 * get my name
	 * 
	 * @return the name
	 */
	public String getName() throws RemoteException;

	/**
	 * getting my SystemComponent
	 * 
	 * @return my SystemComponent
	 */
	public SystemComponent getSystemComponent() throws RemoteException;

	/**
	 * get the name of my component
	 * 
	 * @return the name
	 */
	public String getComponentName() throws RemoteException;

	/**
	 * Indicates whether throughput meters are enabled.
	 * 
	 * @return true - for throughput meters enabled
	 */
	public boolean isThroughputMetersEnabled() throws RemoteException;

}
