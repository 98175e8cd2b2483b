/*
 * Keeps saved configurations as .cfg files in the reg directory under the etc path and serves them
 * remotely; the constructor exports this object, registers it with the registry and exports a file
 * system view and a file server beside it. In-memory tables track ownership: locks and
 * assignedJobs map a configuration name to the client host holding it, and sharedResourceLocks
 * maps a name to a ResourceLock. register and unregister need the caller's host to hold the
 * configuration lock, runtimeUpdate needs the shared resource lock, and unlockAll drops what a
 * host holds. Every file path comes from getConfigFile.
 */
package cmg.services;

import cmg.logging.LoggerFactory;
import cmg.mgmt.notification.NotificationId;
import cmg.services.config.ActivityTesterConfiguration;
import cmg.services.config.Configuration;
import cmg.services.config.ConnectionException;
import cmg.services.events.ConfigurationChanged;
import cmg.services.events.ConfigurationListChanged;
import cmg.services.events.LockEvent;
import cmg.services.events.ResourceLock;
import cmg.services.remotefs.FileServer;
import cmg.services.remotefs.FileServerImpl;
import cmg.services.security.SecureRemoteObject;
import cmg.services.trace.Trace;
import cmg.util.IniFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.xml.transform.stream.StreamSource;

/**
 * The configuration manager for all configurations in a .ini type of 
 * configurations, saved as .cfg files in the "reg" directory below the etc path.
 * 
 * <b>Uses interfaces : </b>
 * <ul>
 * <li>TrueConfigManager</li>
 * </ul>
 */
class ConfigManagerImpl extends SecureRemoteObject implements TrueConfigManager {
	
	/** Names of all locked configurations */
	private Dictionary<String, String> locks = new Hashtable<String, String>();

	/** Names of all shared resources locked configurations */
	private Map<String, ResourceLock> sharedResourceLocks = new HashMap<String, ResourceLock>();

	/** Names of all assigned jobs */
	private Dictionary<String, String> assignedJobs = new Hashtable<String, String>();
	
	private RemoteFileSystemView fileSystemView;
	private FileServer fileServer;
	/**
	 * LOGGER_NAMESPACE is a compile-time constant, so this field may use it although it is
	 * declared on the next line.
	 */
	private Logger myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
	private static final String LOGGER_NAMESPACE = "module.Configuration Management.Config Manager";	
	
	public ConfigManagerImpl() throws RemoteException, ServiceNotAvailableException {
		myLogger.info("ConfigManager created...");
		
		// Export this object
		SecureRemoteObject.exportObject(this, PortHandler.getConfigManager());
		
		// Register itself with registry
		Services.getRegistry().register(this, Services.getLocalVM());
		
		// Create and export a remote file system view
		fileSystemView = new RemoteFileSystemViewImpl(PortHandler.getRemoteFileBrowser(), myLogger);
		SecureRemoteObject.exportObject(fileSystemView, fileSystemView.getPort());
		
		// Create and export a remote file server
		fileServer = new FileServerImpl(PortHandler.getRemoteFileServer());
		SecureRemoteObject.exportObject(fileServer, fileServer.getPort());
		
		// The reg directory must be writable if it exists; otherwise mkdir creates it, and mkdir
		// makes only that last directory, so the etc path must already exist.
		File configPath = new File(getConfigPath());
		
		if (configPath.exists()) {
			if(! configPath.canWrite()) {
				throw new ServiceNotAvailableException("Unable to write to " + configPath);
			}						
		} else	{
			configPath.mkdir();
		}
		
		// Seeds locks from the configurations that nodes report; each such lock is keyed to the
		// node's host, so register and unregister for those names pass only for calls from that
		// host until the lock is released.
		updateLocks();
	}
	

	
		
	/**
	 * Walks every node from Services.getNodes, skips those that are not a ConfigurableNode, and
	 * locks each configuration in state 3 to its node's host; a name already locked is overwritten
	 * by the later node.
	 */
	private void updateLocks() throws ServiceNotAvailableException, RemoteException {
		Node[] nodes = Services.getNodes();
		
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof ConfigurableNode) {
				ConfigurableNode confNode = (ConfigurableNode) nodes[i];
				Configuration[] cfgs = confNode.getConfigurations();
				if(cfgs.length > 0) {
					for(int n = 0; n < cfgs.length ;n++) {							
						// Configurations in state 3 stay locked by their node's host
						if (cfgs[n].getState() == 3) {
							// A failure on one configuration, such as getHost failing or returning
							// null, which Hashtable rejects, is printed and the loop goes on.
							try {
								locks.put(cfgs[n].getName(),nodes[i].getHost());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}		
	}
	
	
	/**
	 * getConfigFile builds the path, so a name resolving outside the reg directory ends in
	 * IllegalArgumentException before any read.
	 */
	public Configuration getConfiguration(String name) 	throws IOException, ServiceNotAvailableException, ConnectionException {
		return Configuration.read(getConfigFile(name));
	}
	
	/**
	 * Saves only for the host holding the configuration lock; an absent lock, another host or a
	 * failure to read the caller's host all give IllegalStateException. Existence is checked
	 * before the save, since afterwards the file always exists. Example: with traffic locked by
	 * host A, a call from B fails; from A with reg/traffic.cfg missing it needs
	 * PERMISSION_JOB_CREATE and raises ConfigurationListChanged true, with the file present
	 * PERMISSION_JOB_UPDATE and ConfigurationChanged.
	 */
	public void register(Configuration config) throws java.lang.IllegalStateException, java.io.IOException, cmg.services.PermissionException {
		String lockingHost;
		lockingHost = locks.get(config.getName());
		if (lockingHost == null) {
			throw new IllegalStateException();
		} else {
			try	{
				if (! lockingHost.equals(getClientHost())) {
					throw new IllegalStateException();
				}
			} catch (Exception e) {
				throw new IllegalStateException();
			}
		}
		File configFile = new File(getConfigFile(config.getName()));
		boolean isNew = !configFile.exists();
		if ( isNew ) {
			User.permissionForCallingUser(User.PERMISSION_JOB_CREATE);									
		} else {
			User.permissionForCallingUser(User.PERMISSION_JOB_UPDATE);			
		}
		config.save(configFile.getPath());
		if(isNew) {
			Services.raise(new ConfigurationListChanged(config.getName(),true) );
			Services.notify(NotificationId.CONFIG_UPDATED,config.getName());
		} else {
			Services.raise(new ConfigurationChanged(config.getName()) );
			Services.notify(NotificationId.CONFIG_UPDATED,config.getName());
		}
	}

	/**
	 * Same flow as register, but ownership comes from sharedResourceLocks under the configuration
	 * name, so lockResource rather than lock must have been called from this host. A failed save
	 * is only logged: the caller gets no exception, and no event or notification is raised.
	 */
	public void runtimeUpdate(Configuration config) throws java.lang.IllegalStateException, cmg.services.PermissionException{
		ResourceLock lock;
		lock = sharedResourceLocks.get(config.getName());
		if (lock == null) {
			throw new IllegalStateException();
		} else {
			try	{
				if (! lock.getClientInfo().equals(getClientHost())) {
					throw new IllegalStateException();
				}
			} catch (Exception e) {
				throw new IllegalStateException();
			}
		}
		File configFile = new File(getConfigFile(config.getName()));
		boolean isNew = !configFile.exists();
		if ( isNew ) {
			User.permissionForCallingUser(User.PERMISSION_JOB_CREATE);									
		} else {
			User.permissionForCallingUser(User.PERMISSION_JOB_UPDATE);			
		}
		try {
			config.save(configFile.getPath());
			if(isNew) {
				Services.raise(new ConfigurationListChanged(config.getName(),true) );
				Services.notify(NotificationId.CONFIG_UPDATED,config.getName());
			} else {
				Services.raise(new ConfigurationChanged(config.getName()) );
				Services.notify(NotificationId.CONFIG_UPDATED,config.getName());
			}
		} catch(java.io.IOException e) {
			myLogger.severe("Could not save the configuration file : " + configFile .getPath() + " " + e.getMessage());
		}
	}
	
	
	/**
	 * Checks PERMISSION_JOB_DELETE before the lock, unlike register. The event and notification go
	 * out before the delete, and the result is File.delete's, false if the file was missing or not
	 * removed; the entry in locks stays either way.
	 */
	public boolean unregister(String name) throws java.lang.IllegalStateException, cmg.services.PermissionException {
		cmg.services.User.permissionForCallingUser(User.PERMISSION_JOB_DELETE);									
		String lockingHost;
		lockingHost = locks.get(name);
		if (lockingHost == null) {
			throw new IllegalStateException();
		} else {
			try	{
				if (! lockingHost.equals(getClientHost())) {
					throw new IllegalStateException();
				}
			} catch (Exception e) {
				throw new IllegalStateException();
			}
		}
		File configFile = new File(getConfigFile(name));
		Services.raise(new ConfigurationListChanged(name,false) );
		Services.notify(NotificationId.CONFIG_UPDATED,name);
		return configFile.delete();
	}
	
	/**
	 * A repeat call from the holding host returns true without a new event, another host gets
	 * false, and only a new lock raises LockEvent true. Any exception, such as failing to read the
	 * caller's host, yields false.
	 */
	public synchronized boolean lock(String name) {
		Object lockedBy;

		lockedBy = locks.get(name);
		try	{
			if (lockedBy != null) {
				/* already locked, check by which client */

				return lockedBy.equals(getClientHost());
			} else {
				locks.put(name,getClientHost());
				Services.raise(new LockEvent(name, true));
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	
	/**
	 * Same rule as lock, with ownership judged by comparing the lock's getClientInfo with the
	 * caller's host, the test runtimeUpdate, unlockResource and unlockAll also use. The new lock
	 * also carries the caller's VM id and port joined by a colon, and is itself raised as the
	 * event.
	 */
	public synchronized boolean lockResource(String resourceIdentifier) {
		ResourceLock lock;

		lock = sharedResourceLocks.get(resourceIdentifier);
		try	{
			if (lock != null) {
				/* already locked, check by which client */

				return lock.getClientInfo().equals(getClientHost());
			} else {
				ResourceLock newLock = new ResourceLock(resourceIdentifier, true,getClientHost(),
						getClientVMId() + ":" + getClientPort());
				sharedResourceLocks.put(resourceIdentifier, newLock);
				Services.raise(newLock);
				return true;
			}
		} catch (ServerNotActiveException e) {
		}
		return false;
	}
	
	/**
	 * Returns true only when a lock exists and the caller's host matches; the entry is then
	 * removed and a ResourceLock with false is raised. An absent lock, another host or an
	 * unreadable caller host give false.
	 */
	public synchronized boolean unlockResource(String name) {
		ResourceLock lock;

		lock = sharedResourceLocks.get(name);
		if (lock != null)
		{
			try
			{
				
				if (lock.getClientInfo().equals(getClientHost()))
				{
					sharedResourceLocks.remove(name);
					ResourceLock newLock = new ResourceLock(name, false,getClientHost(),
							getClientVMId() + ":" + getClientPort());
					Services.raise(newLock);
				}
				else
				{
					return false;
				}
			}
			catch (ServerNotActiveException e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}


	/**
	 * No host is compared, so a call from any client releases the lock; the result tells whether
	 * one existed, and only then is LockEvent false raised.
	 */
	public synchronized boolean unlock(String name) {
		boolean result = false;

		if (locks.get(name) != null) {
			result = true;
			Services.raise(new LockEvent(name, false));
		}
		locks.remove(name);
		return result;
	}
	
	public boolean isLocked(String name) throws RemoteException {
		
		// Null is answered here because Hashtable.get throws NullPointerException on a null key.
		if(name == null) {
			return false;
		}
		
		if (locks.get(name) != null) {
			return true;
		};
		return false;
	}

	public ResourceLock getResourceLock(String resourceName) throws RemoteException {
		return sharedResourceLocks.get(resourceName);
	}
	

	/**
	 * Applies the same per-host rule as lock, but only in assignedJobs, with no synchronization,
	 * no event and no entry in locks.
	 */
	public boolean assign(String name) {
		Object assignedBy;

		assignedBy = assignedJobs.get(name);
		try	{
			if (assignedBy != null) {
				/* already assigned */
				if(assignedBy.equals(getClientHost()))
					return true;
				else
					return false;
			} else {

				assignedJobs.put(name,getClientHost());
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Like unlock, removes the entry whichever host assigned the job.
	 */
	public boolean unassign(String name) {
		boolean result = false;
		
		if (assignedJobs.get(name) != null) {
			result = true;
			assignedJobs.remove(name);
		};
		return result;
	}
	 
	@Deprecated
	public boolean isAssigned(String name) {
		
		if (assignedJobs.get(name) != null) {
			return true;
		};
		return false;		
	}
		
	public String[] getConfigurations() throws RemoteException {
		String[] files, result;
		
		// Each name loses its last four characters, the .cfg suffix the filter ensures:
		// traffic.cfg becomes traffic.
		files = (new File(getConfigPath())).list(new LocalFilenameFilter());
		result = new String[files.length];
		for(int i=0; i<files.length; i++) {
			result[i] = files[i].substring(0,files[i].length()-4);
		}
		return result;
	}

	public Configuration[] getConfigurationsArray() throws RemoteException {
		File[] files = (new File(getConfigPath())).listFiles(new LocalFilenameFilter());
		List<Configuration> result = new Vector<Configuration>();		
		for(int i = 0; i < files.length; i++) {
			try {
				// A file that fails to parse is skipped silently, so the array can be shorter than
				// the directory listing.
				Configuration c = new Configuration(new IniFile(files[i].getAbsolutePath(),false));
				result.add(c);
			} catch (Exception e){
			}
		}
		Configuration[] configurations = new Configuration[result.size()];
		result.toArray(configurations);
		return configurations;
	}
	
	public RemoteFileSystemView getFileSystemView() throws RemoteException {
		return fileSystemView;
	}
	
	public FileServer getFileServer() throws RemoteException {
		return fileServer;
	}
	
	static String getConfigPath() {
		return Services.getEtcPath() + File.separator + "reg";
	}

	/**
	 * Matching is by case-sensitive suffix only, so a file named TRAFFIC.CFG is not listed.
	 */
	class LocalFilenameFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			if (name.endsWith(".cfg")) {
				return true;
			} else {
				return false;
			}
		};
	}
	
	/**
	 * Builds reg/<name>.cfg and rejects a name whose canonical path leaves the reg directory, or
	 * whose canonicalization fails. The separator appended to the base stops a sibling passing the
	 * prefix test: ../reg2/a gives etc/reg2/a.cfg, which starts with etc/reg but not etc/reg/. The
	 * path returned is the uncanonical one.
	 */
	private String getConfigFile(String name) {
		String path = getConfigPath() + File.separator + (name) + ".cfg";
		try {
			String basePath = new File(getConfigPath()).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!new File(path).getCanonicalPath().startsWith(basePath)) {
				throw new IllegalArgumentException("Invalid configuration name: " + name);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid configuration name: " + name);
		}
		return path;
	}

	public String getConfigDirectory() throws RemoteException
	{
		return getConfigPath();
	}

	/**
	 * Reads the property of the JVM running this manager, null if unset.
	 */
	public String getSystemProperty(String propertyName) throws RemoteException
	{
		return System.getProperty(propertyName);
	}

	
	/**
	 * Hosts match ignoring case. Configuration locks are removed with a LockEvent false each,
	 * shared resource locks are dropped through the iterator with no event, and job assignments
	 * are dropped quietly.
	 */
	public void unlockAll(String host) {
		Enumeration<String> enumerator;
		String key, lockedby;
		
		enumerator = locks.keys();
		while(enumerator.hasMoreElements()) {
			key = enumerator.nextElement();
			lockedby = locks.get(key);
			if (host.equalsIgnoreCase(lockedby)) {
				locks.remove(key);
				Services.raise(new LockEvent(key, false));
			}
		}

		// clear the shared resource lock all entries by host
		Iterator<ResourceLock> it = sharedResourceLocks.values().iterator();
		while (it.hasNext())
		{
			ResourceLock lockEntry = it.next();
			if (host.equalsIgnoreCase(lockEntry.getClientInfo()))
			{
				it.remove();
			}
		}
		
		enumerator = assignedJobs.keys();
		while(enumerator.hasMoreElements()) {
			key = enumerator.nextElement();
			lockedby = assignedJobs.get(key);
			if (host.equalsIgnoreCase(lockedby)) {
				assignedJobs.remove(key);
			}
		}
		
	}
	
	/**
	 * Writes without any lock or permission check and raises ConfigurationChanged even for a new
	 * file; a save IOException becomes a notification instead of an exception.
	 */
	public void saveConfig(Configuration config) throws RemoteException {
		try	{
		    config.save(getConfigFile(config.getName()));
			Services.raise(new ConfigurationChanged(config.getName()) );
		} catch (java.io.IOException e) {
			Services.notify(NotificationId.getNotificationId("PERS_CONT_PARAMETER_ERROR"), "Failed to save " + config.getName());
		}
	}

	/**
	 * Gets a trace for a running configuration.
	 * @param nodeName the name of the node associated with the running configuration.
	 * @param configurationName the name of the running configuration.
	 * @param filter a XSLT filter which may be used to filter out or filter in specific events to the log.
	 */
	public Trace getTrace(String nodeName, String configurationName, StreamSource filter) throws RemoteException 
	{
		try
		{
			// A node that is null or not a ConfigurableNode gives null; only
			// ServiceNotAvailableException becomes a RemoteException.
			Node node = Services.getNode(nodeName);
			if (node instanceof ConfigurableNode)
			{
				return ((ConfigurableNode) node).getTrace(configurationName, filter);
			}
		}
		catch (ServiceNotAvailableException e)
		{
			throw new RemoteException(e.getMessage());
		}
		return null;
	}	

    /**
     * Executes an Activity Tester Configuration.
     * @param nodeName the name of the node associated with the running configuration.
     * @param configurationName the name of the running configuration.
     * @param activityTesterConfiguration the Activity Tester Configuration to execute
     */
    public void executeActivityTester(String nodeName, String configurationName, ActivityTesterConfiguration activityTesterConfiguration) throws RemoteException {
        try {
            Node node = Services.getNode(nodeName);
            
            // Unlike getTrace, a node that is not a ConfigurableNode is an error, with its own
            // message when getNode returned null.
            if (node instanceof ConfigurableNode) {
                ConfigurableNode confnode = (ConfigurableNode) node;
                confnode.executeActivityTester(configurationName, activityTesterConfiguration);
            }
            else
            {
            	if (node != null)
            	{
                    throw new RemoteException (nodeName + " is not a valid server.");
            	}
            	else
            	{
                    throw new RemoteException ("The current configuration is not assigned to a server.");
            	}
            }
        } catch (ServiceNotAvailableException e) {
            throw new RemoteException(e.getMessage());
        }
    }	

}
