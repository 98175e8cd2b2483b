/*
 * Runs the manager's central RMI registry. It creates a java.rmi registry on the manager port,
 * binds itself under WELL_KNOWN_NAME, and holds one user, config, event, alarm and database
 * manager plus the named server nodes that other VMs register with it. Each registration passes
 * through monitor, which records the caller's VM in vmInfo, and then through storeContext, which
 * serialises nodes, managers and vmInfo to a .dat file that the constructor reads back in the same
 * order after a restart. Scheduled tasks poll registered VMs every second and clear whatever a
 * dead VM had registered, reread the licence file at each midnight and, when the licence sets a
 * throughput limit, compare hourly counter totals against it. It also serves class bytes, icons,
 * palette groups and saved connection profiles from the configuration directory and the class
 * path.
 */
package cmg.services;

import cmg.authorisation.LicenceKeyItem;
import cmg.authorisation.LicenceKeyMethods;
import cmg.authorisation.LicenseException;
import cmg.authorisation.UpdateClass;
import cmg.logging.LoggerFactory;
import cmg.logging.LoggerManager;
import cmg.logging.profiles.LoggerProfile;
import cmg.logging.profiles.ManagerLogFileProfile;
import cmg.mgmt.alarm.AlarmProfile;
import cmg.mgmt.notification.NotificationId;
import cmg.services.config.BaseSystem;
import cmg.services.config.Colour;
import cmg.services.config.ConnectionProfile;
import cmg.services.config.GeneralManagerProfile;
import cmg.services.config.IllegalConfigurationException;
import cmg.services.config.NodeConfiguration;
import cmg.services.config.Profile;
import cmg.services.config.SetPropertyValueException;
import cmg.services.counter.Counter;
import cmg.services.counter.CounterHandler;
import cmg.services.database.DatabaseProfile;
import cmg.services.events.NodeListChanged;
import cmg.services.events.UserAction;
import cmg.services.model.Model;
import cmg.services.performance.Performance;
import cmg.services.performance.PerformanceImpl;
import cmg.services.security.SecureRemoteObject;
import cmg.util.Directory;
import cmg.util.IniFile;
import cmg.util.ShutDownNotifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ServerNotActiveException;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

class RegistryImpl
        extends SecureRemoteObject
        implements Registry, SystemComponent {

	/**
	 * Suffixes for the persisted context: the live file, the file written before a swap, and the
	 * copy kept while a swap is in progress.
	 */
	private static final String EXTENSION_DAT = ".dat";	
	private static final String EXTENSION_TMP = ".tmp";	
	private static final String EXTENSION_BAK = ".bak";

    /**
     * Palette groups are kept as value-less variables of the PALETTE section in the "palette" ini
     * file under the config path.
     */
    private IniFile palettes;
    
    /**
     * Icon names cached by loadIcons; "Default" is always first after a reload.
     */
    private List<String> icons = new LinkedList<String>();
    /**
     * Static, so the time of the last icon scan is shared by every instance in the VM.
     */
    private static long iconLoadTime = 0;

    /** Warning period for license expiry */
    private static final int LKEY_WARNING_PERIOD = 7 * 24 * 60 * 60 * 1000;
    /**
     * One hour in milliseconds; ThroughputReader reschedules itself by this much after each run.
     */
    private static final int THROUGHPUT_READ_PERIOD = 60 * 60 * 1000;

    public static final String WELL_KNOWN_NAME = "CMGManager";

    /** Manager instance's stored context */
    private Map<String, ClientVMInfo> vmInfo = new HashMap<String, ClientVMInfo>();
    private java.rmi.registry.Registry registry;
    /**
     * Keyed by node name. Every read or write of the map from a register or lookup method
     * synchronises on the map itself.
     */
    private HashMap<String, Node> nodes = new HashMap<String, Node>();
    private UserManager userManager;
    private ConfigManager configManager;
    private EventManager eventManager;
    private AlarmManager alarmManager;
    private DBManager dbManager;
    
    private Performance performanceTool;
    private LicenceKeyMethods lkey;
    private Model model = null;
    /**
     * The licence is read from <etc path>/<local VM id>.lic at startup and again by LkeyReader.
     */
    private File licenseFile = new File(Services.getEtcPath()
            + File.separator + Services.getLocalVMId() + ".lic");
    private NodeConfiguration config;
    private boolean ready = false;
    
    /** Allowed throughput value */
    private int allowedThroughputValue;
    private ThroughputReader throughputReader;
    
    /**
     *  This indicates whether we require an LKEY or not
     */
    private static boolean lkeyEnabled = true;

    private Logger myLogger = LoggerFactory
            .createLogger(LOGGER_NAMESPACE);

    private static String LOGGER_NAMESPACE = "module.Online Module";

    /**
     * Startup order matters: palettes are loaded, the RMI registry is created and this object is
     * bound, licence tasks are scheduled, the stored context is restored and checked, and only
     * then is ready set so register calls are accepted.
     */
    RegistryImpl() throws RemoteException {
        int port;

        // Both branches open the same path. When the file is absent, three default groups are
        // written so the palette is never empty on first start.
        try {
            Directory.validate(ConfigManagerImpl.getConfigPath(),true);
            File f = new File(ConfigManagerImpl.getConfigPath()+File.separator + "palette");
            if ( f.exists() ) {
               palettes = new IniFile(ConfigManagerImpl.getConfigPath()+File.separator + "palette", true);
            } else {
               palettes = new IniFile(ConfigManagerImpl.getConfigPath()+File.separator + "palette", true);
               palettes.setValue("PALETTE","Front-End",null);
               palettes.setValue("PALETTE","Back-End",null);
               palettes.setValue("PALETTE","Processing",null);
               palettes.saveFile();
            }
        } catch ( Throwable t ) {
            throw new RemoteException("Couldn't load palette: " + t );
        }

        // Published to Services before the RMI export, so code in this VM can reach the registry
        // first.
        Services.setRegistry(this);
        port = PortHandler.getManager();
        // the registry shares its port with this object, so it takes the same socket factories
        registry = LocateRegistry.createRegistry(port,
                SecureRemoteObject.getClientSocketFactory(),
                SecureRemoteObject.getServerSocketFactory());
        // Exported on the same port as the java.rmi registry created just above.
        SecureRemoteObject.exportObject(this, port);
        registry.rebind(WELL_KNOWN_NAME, this);

        // Missing history and archive directories are created if possible; a failure is only
        // logged and startup goes on.
        String history = Services.getEtcPath() + File.separator + "history";
        try {
            Directory.validate(history, true);
        } catch (IOException e) {
            myLogger.severe("Failed to validate history : " + e);
        }

        String archive = Services.getEtcPath() + File.separator + "archive";
        try {
            Directory.validate(archive, true);
        } catch (IOException e) {
            myLogger.severe("Failed to validate archive : " + e);
        }

        // Without a readable licence file lkey stays null, and getLicenceKeyItem then returns null
        // for every service.
        if (lkeyEnabled) {
            if (licenseFile.exists() && licenseFile.canRead()) {
                try {
                    lkey = new LicenceKeyMethods(licenseFile.getAbsolutePath());
                    checkLkey();
                    Scheduler.add(new LkeyReader(), true);
                    
                    // A positive value starts the hourly throughput check. A later licence change
                    // is picked up by LkeyReader.
                    allowedThroughputValue = lkey.getThroughputValue();
                    if (allowedThroughputValue > 0) {
                        throughputReader = new ThroughputReader();
                        Scheduler.add(throughputReader, true);
                    }                    
                } catch (LicenseException le) {
                    myLogger.warning(le.getMessage());
                }
            } else {
                myLogger.warning("There are no services available. No license key exist");
            }
        }

        // Re-establish stored context
        try {
            // When the .dat file is missing but a .bak exists, which happens when a swap stopped
            // midway, the backup is renamed back into place. If that rename fails, the backup is
            // read where it is.
            ObjectInputStream is = null;
            File contextFile = getContextFile();
            
            if ( contextFile.exists() ) {
            	is = new ObjectInputStream(new FileInputStream(contextFile));
            } else {
            	File backupFile = new File(contextFile.getAbsolutePath()+EXTENSION_BAK);
            	if (backupFile.exists() ) {
            		if ( backupFile.renameTo(contextFile)) {
            			is = new ObjectInputStream(new FileInputStream(contextFile));
            		} else {
            			is = new ObjectInputStream(new FileInputStream(backupFile));
            		}
            	}
            }
            
            // Reads must follow the exact order in which storeContext writes: nodes, user, config,
            // event, alarm and DB managers, then vmInfo. A mismatch throws a ClassCastException,
            // which the generic catch below logs.
            if (is != null) {
                nodes = (HashMap) is.readObject();
                userManager = (UserManager) is.readObject();
                configManager = (ConfigManager) is.readObject();
                eventManager = (EventManager) is.readObject();
                alarmManager = (AlarmManager) is.readObject();
                dbManager = (DBManager) is.readObject();
                vmInfo = (Map<String, ClientVMInfo>) is.readObject();
                is.close();
            }
        } catch (InvalidClassException ice) {
            // A serialised class that no longer matches the running code loses the whole stored
            // context, and the fields keep their initial values.
            myLogger.severe("Manager core software has been updated. Unable to "
                    +"recover from stored context. Please check all server"
                    +" connections.");
        } catch (Exception e) {
            myLogger.severe("Unable to recover from stored context : " + e);
        }

        // Ensure consistent system state. Verify that all object references
        // are still valid and that all known nodes have got one
        checkClientsConnection();
        // Drops restored nodes whose VM is no longer listed in vmInfo, after the client check
        // above has removed dead VMs.
        checkNodes();

        // Starts the one-second liveness poll of registered VMs; see WatchVMTask.
        Scheduler.add(new WatchVMTask(), true);

        ready = true;


        // Any failure here is rethrown as a RemoteException, so the constructor fails even though
        // the object is already bound and ready is set.
        initConfiguration();

        /* Create pid file */
        Services.createPidFile();

        Services.notify(NotificationId.COMPONENT_RESTARTED, getName());

        /* Create shutdown thread to send notification */
        Runtime.getRuntime().addShutdownHook(new ShutDownNotifier());

        // Adds a second shutdown hook next to the ShutDownNotifier.
        this.setNodeCleanup();
        
        performanceTool = new PerformanceImpl();
    }

    /**
     * Builds NodeConfiguration from the model, hands the logger profiles to the logging factory,
     * and then pushes all profiles to the registered managers through notifyUpdate.
     */
    private void initConfiguration() throws RemoteException {

        try {
            config = new NodeConfiguration(getModel(), 5, this);

            LoggerFactory logFactory = LoggerFactory.getLoggerFactory();

            logFactory.setLoggerProfile(config.getProfile(LoggerProfile.class));
            logFactory.setupManagerLogs(config.getProfile(ManagerLogFileProfile.class));

            notifyUpdate();
        } catch (Exception e) {
            throw new RemoteException("Error creating configuration: " + e);
        }
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public AlarmManager getAlarmManager() {
        return alarmManager;
    }

    public DBManager getDbManager() {
        return dbManager;
    }

    public Performance getPerformanceTool() {
    	return performanceTool;
    }

    /**
     * Compares resolved addresses rather than host strings, so a node registered by name matches a
     * query by its IP. Nodes whose host cannot be resolved are skipped silently.
     */
    public Node[] getNodes(InetAddress host) {
        List<Node> found = new Vector<Node>();
        InetAddress nodeHost;

        synchronized (nodes) {
            for (Node node : nodes.values()) {
                try {
                    nodeHost = InetAddress.getByName(node.getHost());
                    if (nodeHost.equals(host)) {
                        found.add(node);
                    }
                } catch (Exception e) {}
            }
            // The array is a snapshot taken under the lock; later changes to nodes do not show in
            // it.
            Node[] result = new Node[found.size()];
            found.toArray(result);
            return result;
        }
    }

    public Node getNode(String name) {
        synchronized (nodes) {
            return nodes.get(name);
        }
    }

    /**
     * Returns an empty array, never null, when no node is registered.
     */
    public Node[] getNodes() {
        synchronized (nodes) {
            if (nodes.size() == 0) {
                return new Node[0];
            }
            Node[] result = new Node[nodes.size()];
            nodes.values().toArray(result);
            return result;
        }
    }

    /**
     * Searches each class-path entry in order, splitting on both ':' and ';'. Jar entries and
     * directory files are tried with the dotted name turned into a path. For example "a.b.C"
     * becomes "a/b/C.class" inside a jar. The bytes of the first match are returned.
     */
    public byte[] getClass(String name) throws ClassNotFoundException {
        if (myLogger.isLoggable(Level.FINER)) {
            myLogger.finer("Loading " + name);
        }

        try {
            StringTokenizer cpTkzr = new StringTokenizer(System
                    .getProperty("java.class.path"), ":;");

            while (cpTkzr.hasMoreTokens()) {
                String path = cpTkzr.nextToken();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream is = null;
                JarFile jar = null;

                // A jar without the entry is closed at once and the loop goes on to the next
                // class-path element.
                if (path.endsWith(".jar") || path.endsWith(".JAR")) {
                    jar = new JarFile(path);
                    JarEntry entry = jar.getJarEntry(
                            name.replace('.', '/') + ".class" );

                    if (entry != null) {
                        is = jar.getInputStream(entry);
                    } else {
                        jar.close();
                    }
                } else {
                    path = path + File.separator
                            + name.replace('.', File.separatorChar)
                            + ".class";

                    File classFile = new File(path);
                    if (classFile.exists()) {
                        is = new FileInputStream(classFile);
                    }
                }

                // Both the stream and the jar are closed in finally, even when reading throws.
                if (is != null) {
                    try {
                        byte[] buffer = new byte[1024];
                        while (is.available() > 0) {
                            int nofchar = is.read(buffer);
                            if ( nofchar > 0 ) {
                                baos.write(buffer, 0, nofchar);
                            }
                        }
                        return baos.toByteArray();
                    } finally {
                        is.close();
                        if (jar != null) {
                            jar.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            if ( name.indexOf("RB") < 0 ) {
                if ( name.indexOf("BeanInfo") < 0 ) {
                    myLogger.warning("Cannot find " + name + " in ["
                             + System.getProperty("java.class.path")
                             + "]");
                } else {
                   if (myLogger.isLoggable(Level.FINER)) {
                       myLogger.finer("Cannot find " + name + " in ["
                           + System.getProperty("java.class.path")
                           + "]. Using tomcat defaults.");
                   }
                }
            }
            throw new ClassNotFoundException(e.getMessage());
        }

        // Reached only when no class-path element holds the class.
        throw new ClassNotFoundException("Cannot find " + name);
    }

    /**
     * Loaded lazily from the etc path. A failed load is logged and returns null, and the next call
     * tries again because model stays null.
     */
    public Model getModel() {
        if (model == null) {
            try {
                model = Model.read(Services.getEtcPath());
            } catch (Exception e) {
                myLogger.severe("Could not load model from "
                        + Services.getEtcPath() + " : " + e);
            }
        }
        return model;
    }

    /**
     * Each manager register method follows the same pattern: reject calls before startup
     * completes, reject a second registration of the same kind, raise that manager's cease
     * notification, record the caller's VM, then persist the context.
     */
    public void register(UserManager manager, VM vm)
            throws RemoteException, IllegalStateException {

        if (!ready) {
            throw new IllegalStateException("Registry initialisation not "
                                            + "complete");
        }

        // A manager stays registered until notifyClientVMFailure clears the field after its VM
        // stops answering.
        if (userManager != null) {
            throw new IllegalStateException();
        }
        Services.notify(NotificationId.INTCOM_USERMGR_CEASE);

        monitor(manager, vm);
        this.userManager = manager;
        storeContext();
    }

    public void register(ConfigManager manager, VM vm)
            throws RemoteException, IllegalStateException {

        if (!ready) {
            throw new IllegalStateException("Registry initialisation not "
                                            + "complete");
        }

        if (configManager != null) {
            throw new IllegalStateException();
        }
        Services.notify(NotificationId.INTCOM_CONFIGMGR_CEASE);

        monitor(manager, vm);
        this.configManager = manager;
        storeContext();
    }

    public void register(EventManager manager, VM vm)
            throws RemoteException, IllegalStateException {

        if (!ready) {
            throw new IllegalStateException("Registry initialisation not "
                                            + "complete");
        }

        if (eventManager != null) {
            throw new IllegalStateException();
        }
        Services.notify(NotificationId.INTCOM_EVENTMGR_CEASE);

        monitor(manager, vm);
        this.eventManager = manager;
        storeContext();
                
        /* Notify newly registered EventManager*/
        manager.notifyUpdate(config.getProfile(GeneralManagerProfile.class));

        Iterator iter = vmInfo.keySet().iterator();

        while (iter.hasNext()) {
            String vmId = (String) iter.next();
            ClientVMInfo info = vmInfo.get(vmId);

            try {
                info.vm.setRegistry(this);
                Event[] toAdd = info.vm.getEvents();
                eventManager.register(toAdd);
            } catch (RemoteException e) {
                if (myLogger.isLoggable(Level.FINER)) {
                    myLogger.finer("Unable to connect to recovered VM "
                            + vmId);
                }
            }
        }
    }

    public void register(AlarmManager manager, VM vm)
            throws RemoteException, IllegalStateException {

        if (!ready) {
            throw new IllegalStateException("Registry initialisation not "
                                            + "complete");
        }

        if (alarmManager != null) {
            throw new IllegalStateException();
        }
        Services.notify(NotificationId.INTCOM_ALARMMGR_CEASE);

        monitor(manager, vm);
        this.alarmManager = manager;
        storeContext();
    }

   /**
    * Used to register an instance of DBManager to this registry.
    * 
    * @param manager an instance of DBManager
    * @param vm
    */
    public void register(DBManager manager, VM vm)
            throws RemoteException, IllegalStateException {

        // Unlike the other manager registrations, no cease notification is raised for the database
        // manager.
        if (!ready) {
            throw new IllegalStateException("Registry initialisation not "
                                            + "complete");
        }

        if (dbManager != null) {
            throw new IllegalStateException();
        }

        monitor(manager, vm);
        this.dbManager = manager;
        storeContext();
    }

    /**
     * Nodes need an event manager as well as a finished startup, because each registration sends a
     * NodeListChanged event.
     */
    public void register(Node node, VM vm, Calendar time)
            throws RemoteException {

        if (!ready || (eventManager == null)) {
            throw new IllegalStateException("Registry initialisation not "
                                            + "complete");
        }

        // A clock difference of 10 seconds or more only logs a warning; the node is still
        // registered.
        if (!isTimeInSync(time)) {
            myLogger.warning("Node " + node.getName()
                             + " has not synchronized time with the manager."
                             + " Adjust system clock on that node");
        }

        synchronized (nodes) {
            String nodeName = node.getName();

            // A second registration under a name already in use is silently ignored, and the first
            // node object stays.
            if (!nodes.containsKey(nodeName)) {
                Services.notify(node.getComponentName(),
                        NotificationId.INTCOM_NODE_CEASE, nodeName);
                // The node name string, not the node object, is linked to the VM. checkNodes and
                // notifyClientVMFailure rely on this.
                monitor(nodeName, vm);
                nodes.put(nodeName, node);

                if (myLogger.isLoggable(Level.FINER)) {
                    myLogger.finer(nodeName + " successfully registered");
                }
                storeContext();
                this.eventManager.register(new NodeListChanged(nodeName,
                        true));
            }
        }
    }

    public NodeConfiguration getSystemSettings() throws RemoteException {
        return config;
    }

    /**
     * The new configuration replaces the old one before it is saved, so a save failure leaves it
     * active in memory but not on disk.
     */
    public void setSystemSettings(NodeConfiguration config)
            throws RemoteException {
        this.config = config;
        Services.raise(new UserAction(null, "Changed system settings",
                null));
        try {
            config.save();
        } catch (Exception e) {
            throw new RemoteException("Couldn't save configuration on disk: "
                    + e);
        }
    }

    /**
     * System.getProperties returns the VM's live properties, so the two memory entries set here
     * are kept in the JVM's system properties.
     */
    public Properties getRunTimeProperties() throws RemoteException {
        Properties p = System.getProperties();
        Runtime runtime = Runtime.getRuntime();

        p.setProperty("cmg.runtime.memory.total", Long.toString(runtime
                .totalMemory()));
        p.setProperty("cmg.runtime.memory.free", Long
                .toString(runtime.freeMemory()));
        return p;
    }

    /**
     * After the permission check every scheduled task is dropped, including the VM watch and
     * licence tasks. The only task left is the terminator, which exits about one second later.
     */
    public void terminate(boolean immediatley)
            throws PermissionException {

        User.permissionForCallingUser(User.PERMISSION_NODE_TERMINATE);

        if (myLogger.isLoggable(Level.FINER)) {
            myLogger.finer("Shutting down manager by request");
        }
        Scheduler.removeAll();

        if (myLogger.isLoggable(Level.FINER)) {
            myLogger.finer("Terminating");
        }
        Scheduler.add(new NodeTerminator(), true);

    }

    public SystemComponent getSystemComponent() throws RemoteException {
        return this;
    }

    /**
     * Stops at the first profile whose check throws and wraps that exception.
     */
    public void validateSystemSettings()
            throws IllegalConfigurationException, RemoteException {
        Profile[] p = config.getAllProfiles();

        try {
            for (int i = 0; i < p.length; i++) {
                p[i].check();
            }
        } catch (Exception e) {
            throw new IllegalConfigurationException(e);
        }
    }

    /**
     * Index 0 is a green RGB value and index 1 a red one, both with channel value 250.
     */
    public int[] getConnectionColors() {
        int[] colors = new int[2];
        colors[0] = new Colour(0, 250, 0).getRGB();
        colors[1] = new Colour(250, 0, 0).getRGB();
        return colors;
    }

    /**
     * The logger profile is always applied. Each manager profile goes only to a manager that is
     * currently registered, so a null manager field is skipped.
     */
    public void notifyUpdate() throws Exception {
        LoggerProfile profile = config.getProfile(LoggerProfile.class);
        LoggerManager.setLogChanges(profile);
        LoggerManager.saveLoggers(profile);
        LoggerManager.updateTreeString(profile, null);
        if (eventManager != null) {
            eventManager.notifyUpdate(config.getProfile(GeneralManagerProfile.class));
        }
        if (alarmManager != null) {
            alarmManager.notifyUpdate(config.getProfile(AlarmProfile.class));
        }
        if (dbManager != null) {
            dbManager.notifyUpdate(config.getProfile(DatabaseProfile.class));
        }
    }

    /**
     * Scheduled one second after construction; it removes the pid file and exits the JVM with
     * status 10.
     */
    class NodeTerminator extends SchedulableTask {

        long execTime;
        boolean shouldIStart = false;

        public NodeTerminator() {
            this.execTime = System.currentTimeMillis() + 1000; // One second
                                                                // from NOW
        }

        public void execute() {
            Services.removePidFile();
            System.exit(10);
        }

        public long getNextPlannedExecTime() {
            return execTime;
        }

    }

    /**
     * Runs first five seconds after creation and then one second after each run ends.
     */
    class WatchVMTask extends SchedulableTask {

        private long execTime;

        public WatchVMTask() {
            this.execTime = System.currentTimeMillis() + 5000;
        }

        @Override
        public void execute() {
            checkClientsConnection();
            this.execTime = System.currentTimeMillis() + 1000;
        }

        @Override
        public long getNextPlannedExecTime() { return execTime; }
    }

    /**
     * Failed VM ids are collected and removed only after the loop, because removing them during
     * iteration would break the iterator. A concurrent change by another thread cancels this
     * round, and the next watch run retries.
     */
    private void checkClientsConnection() {
        Iterator iter;

        try {
            iter = vmInfo.keySet().iterator();
            List<String> toRemove = new LinkedList<String>();

            while (iter.hasNext()) {
                String vmId = (String) iter.next();
                ClientVMInfo info = vmInfo.get(vmId);

                try {
                    // N.B. Do not "check" our self, kind of deadlock
                    if (!vmId.equals(Services.getLocalVMId())) {
                        info.vm.check();
                    }
                } catch (RemoteException e) {
                    // Clears what the VM had registered before its entry is removed from vmInfo on
                    // the line after the loop.
                    notifyClientVMFailure(vmId);
                    toRemove.add(vmId);
                }
            }
            vmInfo.keySet().removeAll(toRemove);

        } catch (ConcurrentModificationException e) {
        }
    }

    /**
     * VMs running in this process, which are VMImpl instances, are not tracked. Otherwise an id
     * and port pair such as "abc" and 4000 gives the key "abc.4000", and every object registered
     * from that VM is appended to the same entry.
     */
    void monitor (Object object, VM vm) throws RemoteException {
        if (vm instanceof VMImpl) {
            return;
        }
        String vmId = vm.getId()
                + "." + vm.getPort();
        String componentName = vm.getComponentName();
        ClientVMInfo info;
        String ipAdress;

        // getClientHost only works inside an incoming RMI call; any other caller is recorded as
        // "Unknown IP".
        try {
            ipAdress = getClientHost();
        } catch (ServerNotActiveException e) {
            ipAdress = "Unknown IP";
        }

        info = vmInfo.get(vmId);
        if (info == null) {
            info = new ClientVMInfo(vm, ipAdress, componentName);
            vmInfo.put(vmId, info);
        }
        info.relObjects.addElement(object);
    }

    /**
     * Expects vmId to be present in vmInfo. Each manager that VM registered is cleared and its
     * notification raised. Each node name it registered is removed from nodes with a
     * NodeListChanged event, and config locks held from the VM's address are released. The context
     * is stored once at the end.
     */
    void notifyClientVMFailure (String vmId) {
        ClientVMInfo info = vmInfo.get(vmId);

        Iterator iter = info.relObjects.iterator();
        Object object;
        String ipAdress = info.ipAdress;

        myLogger.warning("Connection to " + vmId + " lost");

        while (iter.hasNext()) {
            object = iter.next();

            if (object instanceof ConfigManager) {
                Services.notify(NotificationId.INTCOM_CONFIGMGR);
                configManager = null;
            } else if (object instanceof UserManager) {
                Services.notify(NotificationId.INTCOM_USERMGR);
                userManager = null;
            } else if (object instanceof EventManager) {
                Services.notify(NotificationId.INTCOM_EVENTMGR);
                eventManager = null;
            } else if (object instanceof AlarmManager) {
                Services.notify(NotificationId.INTCOM_ALARMMGR);
                alarmManager = null;
            } else if (object instanceof DBManager) {
                dbManager = null;
            } else if (object instanceof String) {
                // The VM's component name is used when it is known; otherwise the node name is
                // used in its place.
                Services.notify(((info.componentName==null)?(String)object:info.componentName),
                        NotificationId.INTCOM_NODE, (String) object);
                // The cast and the unlock are both inside the try, so a config manager of another
                // type leaves its locks alone without an error.
                try {
                    if (configManager != null)
                        ((TrueConfigManager)configManager)
                            .unlockAll(ipAdress);
                } catch (Exception e) {}

                synchronized (nodes) {
                    nodes.remove(object);
                }

                try {
                    if (eventManager != null) {
                        this.eventManager.register(new NodeListChanged(
                                (String) object, false));
                    }
                } catch (RemoteException re) {
                    myLogger.severe("Couldn't send event about lost node "
                            + vmId);
                }
            }
        }
        storeContext();
    }

    /**
     * Keeps a node only if its name appears among the related objects of some VM in vmInfo. Node
     * names are stored there as strings by register(Node...), so the string key of nodes is
     * compared directly.
     */
    void checkNodes() {
        Iterator nodeIter = nodes.keySet().iterator();
        while (nodeIter.hasNext()) {
            Object thisNode = nodeIter.next();
            boolean nodeFound = false;
            Iterator vmInfoIter = vmInfo.keySet().iterator();
            while (vmInfoIter.hasNext()) {
                String vmId = (String) vmInfoIter.next();
                ClientVMInfo info = vmInfo.get(vmId);
                Iterator realObjIter = info.relObjects.iterator();
                while (realObjIter.hasNext()) {
                    Object object = realObjIter.next();
                    if (object.equals(thisNode)) {
                        nodeFound = true;
                    }
                }
            }
            if (!nodeFound)
                synchronized(nodes) {
                    // The removal goes through the iterator, which is the only way to remove from
                    // the map during this loop.
                    nodeIter.remove();
                }
        }
        storeContext();
    }
    
    /**
     * Returns 
     *          LicenseKeyItem if we have LKEY enabled.
     *          null if not, or if service does not exists in the LKEY.
     */
    public final Object getLicenceKeyItem(String name) {
      if (lkey == null) {
         return null;
      } else {
         return lkey.existService(name);
      }
    }

    /**
     * The first run is at the next local midnight and each run moves the target on by one day, so
     * the licence file is reread once a day.
     */
    class LkeyReader extends SchedulableTask {
        private GregorianCalendar gc;

        public LkeyReader() {
            gc = new GregorianCalendar();
            gc.set(Calendar.HOUR_OF_DAY, 0);
            gc.set(Calendar.MINUTE, 0);
            gc.set(Calendar.SECOND, 0);
            gc.add(Calendar.DAY_OF_MONTH, 1);
        }

        public void execute() {
            LicenceKeyMethods lkey_transition = null;
            if (licenseFile.exists() && licenseFile.canRead()) {
                try {
                    lkey_transition =
                        new LicenceKeyMethods(licenseFile.getAbsolutePath());
                } catch (LicenseException le) {
                    myLogger.severe(le.getMessage());
                }
            } else {
                myLogger.warning("There are no services available. No license key exist");
            }
            // The current licence is replaced only when the file parses. A missing or broken file
            // keeps the previous lkey and throughput limit.
            if ( lkey_transition != null ) {
                lkey = lkey_transition;
                checkLkey();
                int oldThroughputValue = allowedThroughputValue;
                allowedThroughputValue = lkey.getThroughputValue();
                // The reader is started or stopped only when the limit crosses zero. For example,
                // going from 0 to 500 adds a reader, and going from 500 to 0 removes it. Going
                // from 500 to 800 keeps the running reader, which reads the new limit from the
                // field.
                if (allowedThroughputValue > 0 && oldThroughputValue == 0) {
                    throughputReader = new ThroughputReader();
                    Scheduler.add(throughputReader, true);
                } else if (allowedThroughputValue == 0 && oldThroughputValue > 0) {
                    Scheduler.remove(throughputReader);
                }
            }
            gc.add(Calendar.DAY_OF_MONTH, 1);
        }
        
        public long getNextPlannedExecTime() {
            return gc.getTimeInMillis();
        }
    }

    /**
     * For each service in the licence, the expiry time is compared with now. For example, with
     * expiry at T, a check three days before T gives "about to expire", and a check at or after T
     * gives "expired". Services that existService does not return are skipped.
     */
    private final void checkLkey() {
        long now = System.currentTimeMillis();
        String[] allSvcKeys = lkey.getServiceNames();
        for (int i = 0; i < allSvcKeys.length; i++) {
            LicenceKeyItem svcKey = lkey.existService(allSvcKeys[i]);
            if ( svcKey != null ) {
                long aLicenseTime = svcKey.getWhenReached().getTime();
                if (now >= aLicenseTime) {
                    myLogger.warning("License key item ["+svcKey.getServiceName()+ "] expired, please get a new license key");
                    Services.notify(NotificationId.LICENSE_EXPIRED);
                } else if (now >= aLicenseTime - LKEY_WARNING_PERIOD) {
                    myLogger.warning("License key item ["+svcKey.getServiceName()+ "] about to expire, please get a new license key");
                    Services.notify(NotificationId.LICENSE_ABOUT_TO_EXPIRE);
                }
            }
        }
    }

    /**
     * The first check runs one hour after creation, and each later one runs an hour after the
     * previous one ends.
     */
    class ThroughputReader extends SchedulableTask {
        private long execTime;
        private long lastNumberOfThroughputs = 0;

        public ThroughputReader() {
            this.execTime = System.currentTimeMillis() + THROUGHPUT_READ_PERIOD;
        }

        public void execute() {
            checkThroughput();
            this.execTime = System.currentTimeMillis() + THROUGHPUT_READ_PERIOD;
        }
        
        public long getNextPlannedExecTime() {
            return execTime;
        }

        /**
         * Adds up the values of counters whose type has bit 1 set across all ConfigurableNode
         * instances. It then divides the rise since the previous run by 3600 seconds. For example,
         * totals of 360,000 and then 720,000 give 100 requests per second. On the first run the
         * previous total is 0, so the whole total counts.
         */
        public void checkThroughput() {
            long totalNumberOfThroughputs = 0;
            long throughtputValue = 0;
            long interval = 60 * 60;     // interval for counting average value. 
                                         // It is number of seconds in one hour.
                                         // this value is updated every hour
            Iterator iter = nodes.values().iterator();

            while (iter.hasNext()) {
                Node serverNode = (Node) iter.next();
                // A node that fails to answer is left out of this hour's total, which also lowers
                // the next hour's difference.
                try {
                    if (serverNode instanceof ConfigurableNode) {
                        List<Counter> counters = ((ConfigurableNode) serverNode)
                                .getCounters();
                        for (Counter counter : counters) {
                            if ((counter.getType() & 1) != 0) {
                                totalNumberOfThroughputs += counter.getValue()
                                        .longValue();
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // interval is the constant 3600, so this guard always takes the division branch.
            if ( interval != 0 ) {
               throughtputValue = 
                 (totalNumberOfThroughputs - lastNumberOfThroughputs) / interval;
            } else {
               throughtputValue = 0;
            }
            if ( throughtputValue > allowedThroughputValue ) {
               myLogger.warning ("The throughput is over the licensed value. "
                             +"Actual throughput="+throughtputValue
                             +" requests/second. Licensed throughput="
                             + allowedThroughputValue  + " requests/second.");
               Services.notify(NotificationId.LICENSE_THROUGHPUT_EXCEEDED);
            } 
            // Stored even when no warning is raised, so each run measures only the last interval.
            lastNumberOfThroughputs = totalNumberOfThroughputs;
        }
    }
    
    /**
     * Rebuilds the counter handler's manager-specific counters from scratch. Each counter is
     * tagged with its node's name as component id and its host as node id. A node that fails is
     * logged and skipped, so the others still get reported.
     */
    public void updateCounterValues() throws RemoteException  {
        CounterHandler counterHandler = CounterHandler.getInstance();
        counterHandler.removeAllCounters();
        Iterator<Node> iter = nodes.values().iterator();

        while (iter.hasNext()) {
            Node serverNode = iter.next();
            try {
                if (serverNode instanceof ConfigurableNode) {
                    List<Counter> counters = ((ConfigurableNode) serverNode)
                            .getCounters();
                    for (Counter counter : counters) {
                        counter.setComponentId(serverNode.getName());
                        counter.setNodeId(serverNode.getHost());
                        counterHandler.insertManagerSpecificCounter(counter);
                    }
                }
            } catch (RemoteException e) {
                PerformanceImpl.myLogger.severe("Problem to retrieve performance counters from server: " + serverNode.getName());
            }
        }
    }


	/**
	 * Lives in the var path as <component name>.<component type>.dat; the .tmp and .bak siblings
	 * are derived from this name.
	 */
	private final File getContextFile() {
		return new File(Services.getVarPath() + File.separator
				+ Services.getComponentName() + '.'
				+ Services.getLocalVM().getComponentType() + EXTENSION_DAT);
	}

    @SuppressWarnings("unchecked")
	private final void storeContext() {
        try {
            
        	File contextFile = getContextFile();
        	File tempFile = new File(contextFile.getAbsolutePath()+EXTENSION_TMP);
        	tempFile.deleteOnExit();

        	ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(tempFile));
            
            // Nodes are filtered on a clone so that the live map keeps its local entries.
            HashMap nodesClone = (HashMap)nodes.clone();
            Iterator iter = nodes.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                if (nodes.get(key) instanceof NodeImpl)
                    nodesClone.remove(key);
            }            
            os.writeObject(nodesClone);
            
            if (!(userManager instanceof UserManagerImpl)) {
               os.writeObject(userManager);
            } else {
               os.writeObject(null);
            } 
            if (!(configManager instanceof ConfigManagerImpl)) {
               os.writeObject(configManager);
            } else {
               os.writeObject(null);
            } 
            if ( !(eventManager instanceof EventManagerImpl) ) {
            	os.writeObject(eventManager);
            } else {
            	os.writeObject(null);
            }
            if ( !(alarmManager instanceof AlarmManagerImpl) ) {
            	os.writeObject(alarmManager);
            } else {
            	os.writeObject(null);
            }
            if ( !(dbManager instanceof DBManagerImpl) ) {
            	os.writeObject(dbManager);
            } else {
            	os.writeObject(null);
            }
            // vmInfo must stay the last object; the constructor reads it seventh.
            os.writeObject(vmInfo);
            
            os.close();
            
            boolean tmpFlag = false;
            
            try {
            	tmpFlag = swapFiles(tempFile, contextFile);
            } catch ( Exception e ) {
            	myLogger.severe("Exception while swapping file : " + e);
            }
            
            if ( ! tmpFlag ) {
            	myLogger.severe("Unable to store context to file: " + contextFile.getAbsolutePath());
            }
            
            

        } catch (IOException e) {
            myLogger.severe("Unable to store context to a temporary file. : "
                            + e );
        }
    }

	/**
	 * Moves the current file to .bak, then renames the temp file into place and deletes the
	 * backup. If that last rename fails, an exception is thrown and the .bak remains, which the
	 * constructor falls back to when no .dat exists. It returns true whenever it does not throw.
	 */
	private final static boolean swapFiles(File tempFile, File contextFile) throws Exception {
		
		File backupFile = new File(contextFile.getAbsolutePath()+".bak");
		
		if ( contextFile.exists() ) {
			backupFile.delete();
			contextFile.renameTo(backupFile);
		}
		
		if ( tempFile.renameTo(contextFile) ) {
			backupFile.delete();
		} else {
			throw new Exception("Could not rename file '"+tempFile.getAbsolutePath()+"' to file '"+contextFile.getAbsolutePath()+"'");
		}
		
		return true;
	
	}

    
    public boolean isReady()
            throws RemoteException {
        return ready;
    }

    /**
     * Writes <config path>/<systemName>.sys after confirming that the path stays inside the config
     * directory. The old file is deleted first so that keys the new profile no longer writes do
     * not survive. The profile class name is stored so loadSystemSettings can rebuild it.
     */
    public void saveSystemSettings(String systemName,
                                   ConnectionProfile profile)
            throws IOException {
        String filePath = ConfigManagerImpl.getConfigPath()
                +File.separator+systemName+".sys";
        checkInConfigPath(filePath);
        File file = new File(filePath);

        if (file.exists())
            file.delete();

        IniFile iniFile = new IniFile(filePath);
        iniFile.setValue(systemName,"class",profile.getClass().getName());
        profile.save(systemName, iniFile, "");
        iniFile.saveFile();
    }

    /**
     * Returns null for a missing file. The profile class is built through its public constructor
     * that takes a BaseSystem, called with null, and then filled from the ini section named after
     * the system. A property that fails to load is only logged, and the partly loaded profile is
     * still returned.
     */
    public ConnectionProfile loadSystemSettings(String systemName)
            throws IOException {
        String filePath = ConfigManagerImpl.getConfigPath()
            +File.separator+systemName+".sys";
        checkInConfigPath(filePath);

        File file = new File(filePath);

        if (!file.exists())
            return null;

        if (!file.canRead())
            throw new IOException("File not found or unreadable");

        IniFile iniFile = new IniFile(filePath);
        String className = iniFile.getValue(systemName, "class");

        if ((className == null) || (className.length() == 0))
            throw new IOException("Couldn't load system settings because " +
                                  "no class name is specified in file "
                                  +filePath);

        ConnectionProfile profile;
        try {
            Class c = Services.getClassLoader().loadClass(className);
            Class[] paramsClasses = new Class[1];
            paramsClasses[0] = BaseSystem.class;
            Constructor constr = c.getConstructor(paramsClasses);
            Object[] params = new Object[1];
            params[0] = null;
            profile = (ConnectionProfile)constr.newInstance(params);
        } catch (Throwable t) {
            throw new IOException ("Couldn't load system settings: "+t);
        }

        try {
            profile.load(systemName, iniFile, "");
        } catch (SetPropertyValueException e) {
            myLogger.severe("Unable to load profile: "+e.getMessage());
        }

        return profile;
    }

    /**
     * Returns the cached names joined by commas, for example "Default,a.gif,b.gif".
     */
    public String getIcons() {
        loadIcons();
        StringBuffer tmp = new StringBuffer(30);
        for (Iterator<String> iter = icons.listIterator(); iter.hasNext(); ) {
           tmp.append(iter.next()); 
           if (iter.hasNext()) {
              tmp.append(",");
           }
        }
        return tmp.toString();
    }

    /**
     * Rescans only when the config directory was modified after the last scan. Adding or removing
     * a file updates the directory's modification time and triggers a reload. Only names ending in
     * lower-case ".gif" are listed.
     */
    public void loadIcons() {
       File dir = new File(ConfigManagerImpl.getConfigPath());
       if ( iconLoadTime > dir.lastModified() ) {
          return;
       }
       String[] files = dir.list();
       icons.clear();
       icons.add("Default");
       for ( int i = 0; i < files.length; i++ ) {
            if ( files[i].endsWith(".gif") ) {
               icons.add(files[i]);
            }
       }
       iconLoadTime = System.currentTimeMillis();
    }

    /**
     * The path is checked to stay inside the config directory. The buffer is sized from the file
     * length, so a missing file gives a length of 0 before the stream open fails with an
     * IOException.
     */
    public byte[] loadIcon(String name) throws IOException, RemoteException {
       String filePath = ConfigManagerImpl.getConfigPath()+File.separator+name;
       checkInConfigPath(filePath);
       File f = new File(filePath);
       int len = (int)f.length();
       byte[] buf = new byte[len];
       FileInputStream in = new FileInputStream(f);
       in.read(buf,0,len);
       in.close();
       return buf;
    }

    /**
     * Both paths are made canonical, so ".." parts and symbolic links are resolved before
     * comparing. For example, with config path /c, the name "../x" resolves to /x, whose only
     * parent / is not /c, so the method throws. The config directory itself does not count, only
     * files inside it or below it.
     */
    private static void checkInConfigPath(String filePath) throws IOException {
        File base = new File(ConfigManagerImpl.getConfigPath()
                + File.separator).getCanonicalFile();
        File f = new File(filePath).getCanonicalFile();
        for (File p = f.getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(base)) {
                return;
            }
        }
        throw new IOException("File is outside the configuration directory: "
                + filePath);
    }

    /**
     * Lists the PALETTE variables joined by commas, with no trailing comma.
     */
    public String getPaletteGroups() {
        StringBuffer tmp = new StringBuffer(30);
        String[] list = palettes.getVariables("PALETTE");
        for ( int i = 0; i < list.length; i++) {
           tmp.append(list[i]);
           if (i < (list.length - 1)) {
              tmp.append(",");
           } 
        }
        return tmp.toString();
    }

    /**
     * Any failure while setting or saving the group is wrapped as a RemoteException.
     */
    public void addPaletteGroup(String name) throws RemoteException {
        try {
            palettes.setValue("PALETTE", name, null);
            palettes.saveFile();
        } catch ( Throwable t ) {
            throw new RemoteException("Couldn't save palette: " + t );
        }
    }

    /**
     * The permission check runs before the licence data is applied. The new licence takes effect
     * in memory only when LkeyReader next reads the file.
     */
    public void addLicense(byte[] fileData, String fileName)
            throws LicenseException, PermissionException {
        User.permissionForCallingUser(4);
        UpdateClass fuckinBadClassName = new UpdateClass(fileData, myLogger);
        int r = fuckinBadClassName.executeUpdate();
        if (myLogger.isLoggable(Level.FINER)) {
            myLogger.finer("Update of license key returns " + r);
        }
        Services.raise(new UserAction(null,
              "License updated with local file " + fileName));
    }
    
    public void generateNotification(Map<String, String> notificationTable) throws RemoteException {
    
    }

    /**
     * True when the two clocks differ by less than 10,000 ms in either direction. For example, a
     * 9,999 ms gap passes and a 10,000 ms gap fails.
     */
    public boolean isTimeInSync(Calendar clientTime) {
      long nowAsRaw = Calendar.getInstance().getTime().getTime();
			long nodeTimeAsRaw = clientTime.getTime().getTime();
      if (Math.max(nowAsRaw, nodeTimeAsRaw) - Math.min(nowAsRaw, nodeTimeAsRaw)
          < 10000) {
          return true;
			}
      return false;
    }
    
    public String getName() {
    	return Services.getLocalVMId();
	}
    
    public String getComponentName() throws RemoteException {
    	return "REGISTRY";
    }

    /**
     * Get the value of the allowed throughput from the license
     * 
     * @return Allowed throughput value.
     */
    public int getThroughputLicenseValue() {
        return allowedThroughputValue;
    }
    
    /**
     * Registers a shutdown hook that runs NodeCleanup for this registry's VM id.
     */
    private void setNodeCleanup() {
      NodeCleanup nodeCleanup =
        new NodeCleanup("RegistryCleanupShutdownHook", myLogger);
      nodeCleanup.setNodeName(this.getName());
      Runtime.getRuntime().addShutdownHook(nodeCleanup);
    }
}
