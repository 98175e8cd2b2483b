package cmg.services;

import cmg.authorisation.LicenseException;
import cmg.services.config.ConnectionProfile;
import cmg.services.model.Model;
import cmg.services.performance.Performance;

import java.io.IOException;
import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;

/**
 * The interface <code>Registry</code> represent the functionality of the
 * system. It is used to register and to get the entities of the system.
 * 
 * 
 */
interface Registry extends Remote {
	/**
	 * Method to get the User Manager.
	 */
	public UserManager getUserManager() throws RemoteException;

	/**
	 * Method to get the Configuration Manager.
	 */
	public ConfigManager getConfigManager() throws RemoteException;

	/**
	 * Method to get the Event Manager.
	 */
	public EventManager getEventManager() throws RemoteException;

	/**
	 * Method to get the Alarm Manager.
	 */
	public AlarmManager getAlarmManager() throws RemoteException;

	/**
	 * Method to get the Database Manager.
	 */
	public DBManager getDbManager() throws RemoteException;

	/**
	 * Method to get the Performance Tool.
	 */
	public Performance getPerformanceTool() throws RemoteException;

	/**
	 * Filters the registered nodes by host address; getNodes() below takes no filter. Node extends
	 * Remote, so calls on the returned entries may themselves be remote and throw RemoteException.
	 */
	public Node[] getNodes(InetAddress ip) throws RemoteException;

	public Node getNode(String name) throws RemoteException;
	
	public Node[] getNodes() throws RemoteException;


	/**
	 * Overloads Object.getClass() by its String parameter only; a call with no argument gets the
	 * local object's runtime class, not bytes from the registry. Unknown names throw
	 * ClassNotFoundException.
	 */
	public byte[] getClass(String className) throws RemoteException,ClassNotFoundException;

	/**
	 * Returns an untyped value; the caller casts it to whatever type the given key holds.
	 */
	public Object getLicenceKeyItem(String key) throws RemoteException;
	
	public Model getModel() throws RemoteException;
	
	/**
	 * Register the UserManager
	 * 
	 * @param manager the UserManager
	 * @param hbt the VM the UserManager is running in  
	 * @throws java.rmi.RemoteException.
	 */
	public void register(UserManager manager, VM hbt) throws RemoteException, IllegalStateException;

	/**
	 * Register the ConfigManager
	 * 
	 * @param manager the ConfigManager
	 * @param hbt the VM the ConfigManager is running in  
	 * @throws java.rmi.RemoteException.
	 */
	public void register(ConfigManager manager, VM hbt) throws RemoteException, IllegalStateException;

	/**
	 * Register the EventManager
	 * 
	 * @param manager the EventManager
	 * @param hbt the VM the EventManager is running in  
	 * @throws java.rmi.RemoteException.
	 */
	public void register(EventManager manager, VM hbt) throws RemoteException, IllegalStateException;

	/**
	 * Register the AlarmManager
	 * 
	 * @param manager the AlarmManager
	 * @param hbt the VM the AlarmManager is running in  
	 * @throws java.rmi.RemoteException.
	 */
	public void register(AlarmManager manager, VM hbt) throws RemoteException,
			IllegalStateException;

	/**
	 * Register the DbManager
	 * 
	 * @param manager the DbManager
	 * @param hbt the VM the DbManager is running in  
	 * @throws java.rmi.RemoteException.
	 */
	public void register(DBManager manager, VM hbt) throws RemoteException,
			IllegalStateException;

	/**
	 * Register a Node in the server
	 * 
	 * @param node the Node
	 * @param hbt the VM the Node is running in  
	 * @param theStartTime the start time of the VM the Node where started in. 
	 * @throws java.rmi.RemoteException.
	 */
	public void register(Node node, VM hbt, Calendar theStartTime)
			throws RemoteException;

	/**
	 * Get the SystemComponent.
	 * 
	 * @return a SystemComponent
	 */
	public SystemComponent getSystemComponent() throws RemoteException;

	/**
	 * Indicates if the server is ready or not. In case the server is not
	 * started all the register methods should fail.
	 * 
	 * @return True is returned if the server is ready else false.
	 */
	public boolean isReady() throws RemoteException;

	
	/**
	 * Method for saving the current system settings. 
	 * @param filePath the path to store the info
	 * @param theConnectionProfile the ConnectionProfile to store
	 * @throws java.rmi.RemoteException.
	 */
	public void saveSystemSettings(String filePath,ConnectionProfile theConnectionProfile) throws IOException,RemoteException;
	
	/**
	 * Method to load a systemsettings file from a path.
	 * @param filePath the file
	 * @return the ConnectionProfile loaded from the disk
	 * @throws java.rmi.RemoteException.
	 */
	public ConnectionProfile loadSystemSettings(String filePath) throws IOException,RemoteException;	
	
	/**
	 * Method to load the current available addons icons.
	 * @return the icon path
	 * @throws java.rmi.RemoteException.
	 */
	public String getIcons() throws RemoteException;
	
	/**
	 * Method to load a icon from an URL onto a byte[].
	 * @return the content of the icon in a byte[]
	 * @throws java.rmi.RemoteException.
	 */
	public byte[] loadIcon(String anUrlString) throws IOException,RemoteException;
	
	/**
	 * Method to get the current groups of plug-in addons.
	 * @return the current groups 
	 * @throws java.rmi.RemoteException.
	 */
	public String getPaletteGroups() throws RemoteException;
	
	/**
	 * Method to add a new group.
	 * @param group the new group to add
	 * @throws java.rmi.RemoteException.
	 */
	public void addPaletteGroup(String group) throws RemoteException;
	
	/**
	 * Method to get the Connection colors.
	 * @return int[] with the codes
	 * @throws java.rmi.RemoteException.
	 */
	public int[] getConnectionColors()  throws RemoteException;

	/**
	 * Method to add a license.
	 * @param fileByte the file with the license
	 * @param key the key to the license
	 * @throws RemoteException, LicenseException, PermissionException
	 */
	public void addLicense(byte[] fileByte, String key) throws RemoteException, LicenseException, PermissionException;
	
	/**
	 * This methods checks if the systems is in sync with the time.
	 * @return	True if the system is the same time (or nearly same)
	 */
	public boolean isTimeInSync(Calendar current) throws RemoteException;
	
	/**
	 * This methods return the name of the server.
	 * @return	String with the name
	 */
	public String getName() throws RemoteException;
	
	/**
	 * Force the SystemComponent to update its counters. 
	 * @throws java.rmi.RemoteException
	 */
	public void updateCounterValues() throws RemoteException;
	
	/**
	 * This methods return the throughput license value.
	 * @return	int with the throughput license value
	 */
	public int getThroughputLicenseValue() throws RemoteException;
	
}
