package cmg.services;

import cmg.services.config.ActivityTesterConfiguration;
import cmg.services.config.Configuration;
import cmg.services.config.ConnectionException;
import cmg.services.events.ResourceLock;
import cmg.services.remotefs.FileServer;
import cmg.services.trace.Trace;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.transform.stream.StreamSource;

/** 
 * ConfigManager is the directory manager for saved configurations.
 * Users of this interface can load configurations, save configurations,
 * retrieve an array of available configurations and so on.
 * 
 * @see Configuration
 */
public interface ConfigManager extends Remote {
	
	/** The extension all config files are appended with of it is not provided */
	String FILE_EXTENSION = ".cfg";
	
	/**
	 * Loads a configuration from permanent storage.
	 * @param name identifier for the configuration. Used for generating a file name.
	 * @return a Configuration object.
	 * @throws java.io.IOException Thrown if the file the way it appeared isn't valid.
	 * @throws ServiceNotAvailableException Thrown if the configuration manager service is not running.
	 */
	Configuration getConfiguration(String name) 
	throws RemoteException, IOException, ServiceNotAvailableException, ConnectionException;

	/**
	 * Registers a configuration, that is, writes it to permanent storage on this server.
	 * The operation will be rejected if the name of the configuration is not one that has
	 * previously been locked by same VM from which the method is called.
	 * A configuration file needs to be locked in order for it to be changed.
	 * @see lock
	 * @param config the configuration to save.
	 * @exception java.rmi.RemoteException only used in case of remote execution.
	 * @exception IllegalStateException Thrown if the name is not locked.
	 * @exception IOException Thrown if there is something wrong with the saving mechanism.
	 * @exception PermissionException Thrown if the user does not have sufficient permission
	 */
	public void register(Configuration config) 
	throws RemoteException, IllegalStateException, IOException, PermissionException;
		
	/**
	 * Unregisters a configuration. For optimal results, the configuration should be stopped first.
	 * The operation will be rejected if the name of the configuration is not one that has
	 * previously been locked by same VM from which the method is called.
	 * A configuration file needs to be locked in order for it to be changed.
	 * @see lock
	 * @param name The name of the configuration to unregister.
	 * @return true if the configuration was found and deleted, false otherwise.
	 * @exception java.rmi.RemoteException only used in case of remote execution.
	 * @exception IllegalStateException Thrown if the call is made from an unexpected location.
	 * @exception PermissionException Thrown if the user does not have sufficient permission
	 */
	boolean unregister(String name) 
	throws java.lang.IllegalStateException, RemoteException, PermissionException;

	/**
	 * Locks a specific configuration, so that only one user at a time is allowed to edit
	 * that configuration.
	 * @param name the name of the configuration to lock.
	 * @return true if the configuration was locked successfully.
	 */
	boolean lock(String name) throws RemoteException;
	
	/**
	 * Unlocks a configuration, so that other users will be able to under take
	 * actions regarding that configuration.
	 * @param name the name of the configuration to unlock.
	 * @return true if the configuration was previously locked.
	 */
	boolean unlock(String name) throws RemoteException;

	/**
	 * Checks whether a configuration is locked or not by another user.
	 * @param name the name of the configuration to check with the lock status .
	 * @return true if the configuration was previously locked.
	 */
	boolean isLocked(String name) throws RemoteException;

	/**
	 * Assigns a specific job to a user. A job is a configuration that is permitted to be started,
	 * stopped etc... such a configuration is locked automatically.
	 * @param name the name of the job to lock.
	 * @return true if the job was locked successfully.
	 */
	boolean assign(String name) throws RemoteException;
	
	/**
	 * Unassigns a configuration, so that other users will be able to under take
	 * actions regarding that job.
	 * @param name the name of the job to unlock.
	 * @return true if the job was previously locked.
	 */
	boolean unassign(String name) throws RemoteException;

	/**
	 * Checks whether a job is assigned or not by another user.
	 * @param name the name of the job to check with the lock status .
	 * @return true if the job was previously locked.
	 * @deprecated use isLocked(String) instead.
	 */
	boolean isAssigned(String name) throws RemoteException;
		
	/**
	 * Returns an array of Strings of all the available saved configurations on this server.
	 * @return the array of configurations files names.
	 */
	String[] getConfigurations() throws RemoteException;
	
	/**
	 * Returns an array of all the available saved configurations on this server.
	 * @return the array of configurations.
	 */
	Configuration[] getConfigurationsArray() throws RemoteException;
	
	/** Returns the file system view on this ConfigManager's server */
	RemoteFileSystemView getFileSystemView() throws RemoteException;
	
	/** Returns the file server on this ConfigMangager's server */
	FileServer getFileServer() throws RemoteException;
	
	/**
	 * Retrieves the location of the configurations directory as a human readable string
	 * @throws java.rmi.RemoteException
	 * @return path to the configurations directory
	 */
	String getConfigDirectory()	throws RemoteException;
	
	/**
	 * Retrieves the value of the specified system property from the remote server
	 * @param propertyName the name of the property to return a value of
	 * @return the value of the property, or null if the property is not set on the server
	 * @throws java.rmi.RemoteException
	 */
	String getSystemProperty(String propertyName) throws RemoteException;	
	
	/**
	 * Saves the current (possibly edited) configuration in memory to a physical location on the server
	 * @param config the configuration to save
	 * @throws java.rmi.RemoteException
	 */
	void saveConfig(Configuration config) throws RemoteException;
	
	
	/**
	 * locks a shared resource, so that only one user at a time is allowed to edit
	 * that resource. The resource is a node or Physical Channel Group 
	 * @param resourceIdentifier the name of the resource to lock.
	 * @return true if the resource was locked successfully.
	 */
	boolean lockResource(String resourceIdentifier) throws RemoteException;
	
	
	/**
	 * Unlocks a shared resource, so that other users will be able to edit
	 * that resource.
	 * @param resourceName the name of the resource to unlock.
	 * @return true if the resource was previously locked.
	 */
	boolean unlockResource(String resourceName) throws RemoteException;

	
	/**
	 * Gets the Resource lock, mainly the client info
	 * @param resourceName the name of the resource .
	 * @return null if there is no lock.
	 */
	ResourceLock getResourceLock(String resourceName) throws RemoteException;
	
	/**
	 * Updates the system during runtime. The configuration will be saved
	 * if the update is approved. 
	 * @param config the new configuration file to save, the old one will be overwritten.
	 * @exception java.rmi.RemoteException only used in case of remote execution.
	 * @exception IllegalStateException Thrown if the name is not locked.
	 * @exception PermissionException Thrown if the user does not have sufficient permission
	 */
	void runtimeUpdate(Configuration config) 
	throws RemoteException, IllegalStateException, PermissionException;
	
	/**
	 * Gets a trace for a running configuration.
	 * @param nodeName the name of the node associated with the running configuration.
	 * @param configurationName the name of the running configuration.
	 * @param filter a XSLT filter which may be used to filter out or filter in specific events to the log.
	 */
	Trace getTrace(String nodeName, String configurationName, StreamSource filter) throws RemoteException;	
	
	/**
	 * Executes an Activity Tester Configuration.
	 * @param nodeName the name of the node associated with the running configuration.
	 * @param configurationName the name of the running configuration.
	 * @param activityTesterConfiguration the Activity Tester Configuration to execute
	 */
	void executeActivityTester(String nodeName, String configurationName, ActivityTesterConfiguration activityTesterConfiguration) throws RemoteException;	
}
