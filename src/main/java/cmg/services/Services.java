/*
 * Gives the program static, lazily built access to the manager's remote Registry, found over RMI,
 * and to the local VM, event, notification and directory services that sit on it. Most remote
 * getters first call getRegistry, which looks the stub up once and caches it until openSession
 * clears it or setRegistry replaces it; RemoteExceptions become ServiceNotAvailableException.
 * Events go through raise, which registers them locally and remotely and keeps them in unregEvents
 * when no remote manager takes them. The four directory paths are fixed once at class load, from
 * system properties or ./etc-style defaults.
 */
package cmg.services;

import cmg.authorisation.LicenceKeyItem;
import cmg.authorisation.LicenseException;
import cmg.component.jmx.Agent;
import cmg.logging.LoggerFactory;
import cmg.mgmt.alarm.AlarmProfile;
import cmg.mgmt.notification.NotificationSender;
import cmg.runtime.congestion.trigger.TriggerManager;
import cmg.runtime.congestion.trigger.communicationBased.ComTriggerMonitorInformation;
import cmg.runtime.congestion.trigger.communicationBased.ComTriggerMonitoredActivities;
import cmg.runtime.congestion.trigger.communicationBased.NotificationEvent;
import cmg.runtime.engine.RuntimeEngineFactory;
import cmg.services.config.BaseSystem;
import cmg.services.config.Configuration;
import cmg.services.config.ConnectionProfile;
import cmg.services.management.ServicesMonitor;
import cmg.services.model.Model;
import cmg.services.performance.Performance;
import cmg.services.security.CMGSecurityManager;
import cmg.util.Directory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

/**
 * Static access point to the services provided by the manager over RMI,
 * such as the event, alarm, database and performance managers, and to the
 * local etc, var, opt and tmp paths.
 */
public final class Services {

    /**
     * Private so the class is only used through its static members.
     */
    private Services() {
    }


    /**
     * Cached remote stub shared by every getter; null means the next getRegistry call does a new
     * naming lookup.
     */
    static Registry registry;

    /**
     * Refreshed on each getEventManager call and read directly by raise, so it stays null until
     * the first call of that getter.
     */
    private static EventManager eventManager;
    private static AlarmManager alarmManager;
    private static DBManager dbManager;
    private static Performance performanceTool;
    private static NotificationSender myNotificationSender;
    private static TriggerManager triggerManager;

    /**
     * Created on the first getClassLoader call and reused afterwards.
     */
    private static ClassLoader classLoader;

    private static CMGSecurityManager securityManager = new CMGSecurityManager();
    private static String etcPath;
    private static String varPath;
    private static String optPath;
    private static String tmpPath;

    /**
     * Events that neither the local-plus-remote path nor the fallback remote call in raise
     * accepted; every access locks on VMImpl.class.
     */
    static List<Event> unregEvents = new LinkedList<>();

    private static RuntimeEngineFactory myRuntimeEngineFactory;
    private static final String LOGGER_NAMESPACE = "module.Online Module";
    private static Logger myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);


    /**
     * Set by the latest successful openSession and left unchanged when a session closes.
     */
    static User user = null;

    static {
        // Each path comes from its cmg.path.* property or defaults to a folder under the working
        // directory, then is made absolute below; a working directory of /srv/app gives
        // /srv/app/./etc, which the patch shortens to /srv/app/etc.
        etcPath = System.getProperty("cmg.path.etc");
        if (etcPath == null)
            etcPath = new StringBuilder(".").append(File.separator).append(
                    "etc").toString();
        varPath = System.getProperty("cmg.path.var");
        if (varPath == null)
            varPath = new StringBuilder(".").append(File.separator).append(
                    "var").toString();
        optPath = System.getProperty("cmg.path.opt");
        if (optPath == null)
            optPath = new StringBuilder(".").append(File.separator).append(
                    "opt").toString();
        tmpPath = System.getProperty("cmg.path.tmp");
        if (tmpPath == null)
            tmpPath = new StringBuilder(".").append(File.separator).append(
                    "tmp").toString();

        // Strip the "./" segment that remains in the absolute paths
        etcPath = patchUglyJavaBug(new File(etcPath).getAbsolutePath());
        // Each path is fixed here at class load, so later changes to the system properties have no
        // effect.
        optPath = patchUglyJavaBug(new File(optPath).getAbsolutePath());
        varPath = patchUglyJavaBug(new File(varPath).getAbsolutePath());
        tmpPath = patchUglyJavaBug(new File(tmpPath).getAbsolutePath());
    }

    /**
     * Returns an empty string instead of null when the local VM object can't be created, so
     * callers can join it into file names.
     */
    public static String getLocalVMId() {
        VMImpl vm = getLocalVM();
        if (vm == null)
            return "";
        return vm.getId();
    }

    /**
     * Creates the local VM on first use and swallows any construction failure, so callers must
     * handle a null result.
     */
    public static VMImpl getLocalVM() {
        try {
            if (VMImpl.local == null) {
                VMImpl.local = new VMImpl(false);
            }
        } catch (Exception e) {
        }
        return VMImpl.local;
    }

    /**
     * The user manager is reached through getRegistry, so a failed lookup also ends here as
     * ServiceNotAvailableException.
     */
    public static int getRights(String VMId) throws ServiceNotAvailableException {
        try {
            return getUserManager().getRights(VMId);
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException();
        }
    }

    /**
     * Forces the unexport even while calls are in progress. Any failure is ignored. The next
     * openSession creates a new local VM object.
     */
    public static void closeSession() {
        try {
            if (VMImpl.local != null)
                UnicastRemoteObject.unexportObject(VMImpl.local, true);
        } catch (Exception e) {
        }
        // Cleared even when the unexport failed, so getLocalVM builds a new object next time.
        VMImpl.local = null;
    }

    public static User openSession(String userName, char[] password) throws ServiceNotAvailableException, IllegalArgumentException, PortException {
        return openSession(userName, new String(password));
    }

    public static User openSession(String userName, String password) throws ServiceNotAvailableException, IllegalArgumentException, PortException {

        // Dropping the cached stub makes this session do a fresh lookup, in case the manager host
        // or port changed since the last one.
        registry = null;

        // A null here means VMImpl construction threw, and that is reported as the GUI VM port
        // being taken.
        VMImpl thisVM = getLocalVM();
        if (thisVM == null) {
            throw new PortException("Port " + PortHandler.getGuiVmPort() + " is already in use.");
        }
        try {
            // The local VM is passed so the manager can reach this process; the user name is then
            // published as the cmg.user system property.
            user = getUserManager().openSession(userName, password, getLocalVM());
            System.setProperty("cmg.user", user.getName());
            return user;
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException(e.getMessage());
        } catch (ServerNotActiveException e) {
            throw new ServiceNotAvailableException();
        }
    }

    /**
     * Also wraps the RemoteException from getRegistry().getUserManager(), while failures inside
     * getRegistry come through unchanged.
     */
    static UserManager getUserManager() throws ServiceNotAvailableException {
        try {
            return getRegistry().getUserManager();
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException();
        }
    }

    /**
     * getRegistry is called only for its side effect of filling the registry field, which the next
     * line reads directly.
     */
    static EventManager getEventManager() throws ServiceNotAvailableException {
        getRegistry();
        try {
            eventManager = registry.getEventManager();
            return eventManager;
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException();
        }
    }

    /**
     * Unlike the remote getters this needs no registry, so it works while the manager is down.
     */
    static EventManager getLocalEventManager()
            throws ServiceNotAvailableException {
        return LocalEventManagerImpl.getInstance();
    }

    public static AlarmManager getAlarmManager()
            throws ServiceNotAvailableException {
        getRegistry();
        try {
            alarmManager = registry.getAlarmManager();
            return alarmManager;
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException();
        }
    }

    public static DBManager getDBManager()
            throws ServiceNotAvailableException {
        getRegistry();
        try {
            dbManager = registry.getDbManager();
            return dbManager;
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException();
        }
    }

    public static Performance getPerformanceTool()
            throws ServiceNotAvailableException {
        getRegistry();
        try {
            performanceTool = registry.getPerformanceTool();
            return performanceTool;
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException();
        }
    }

    public static ConfigManager getConfigManager()
            throws ServiceNotAvailableException {
        try {
            return getRegistry().getConfigManager();
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException(e.getMessage());
        }
    }

    /**
     * Built only once it succeeds; after an unknown host the field stays null, so the next call
     * tries again and notify calls are skipped until then.
     */
    public static NotificationSender getNotificationSender() {
        if (myNotificationSender == null) {
            String theHost = System.getProperty("alarm.host", "localhost");
            int thePort = PortHandler.getAlarmServerDutp();
            try {
                int queueSize;
                try {
                    // Reading the queue size needs the manager, so any failure, including an
                    // unreachable manager, falls back to 1000 entries.
                    AlarmProfile profile = getManager().getSystemSettings().getProfile(
                            AlarmProfile.class);
                    queueSize = profile.notificationQueueSize.getIntValue();
                } catch (Exception e) {
                    queueSize = 1000;
                }
                myNotificationSender = new NotificationSender(
                        getComponentName(), theHost, thePort, queueSize);
            } catch (UnknownHostException e) {
                myLogger.severe(new StringBuilder("Unable to locate ")
                        .append("notification server. Unknown host: ").append(
                                theHost).toString());
            }
        }
        return myNotificationSender;
    }

    public static void notify(int theId) {
        notify(theId, "");
    }

    /**
     * Sends only over the notification channel; unlike the three-argument form it raises no event.
     */
    public static void notify(int theId, String theMessage) {
        NotificationSender sender = getNotificationSender();
        if (sender != null)
            sender.send(theId, theMessage);
    }

    public static void notify(String source, int theId, String theMessage) {
        // The event is raised before the send, so it reaches the event managers even when no
        // sender could be built.
        raise(new NotificationEvent(source, theId, theMessage));
        NotificationSender sender = getNotificationSender();
        if (sender != null)
            sender.send(source, theId, theMessage);
    }

    public static Node getNode(String name) throws ServiceNotAvailableException {
        try {
            return getRegistry().getNode(name);
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException(e.getMessage());
        }
    }

    public static LicenceKeyItem getLicenceKeyItem(String name)
            throws ServiceNotAvailableException {
        try {
            return (LicenceKeyItem) getRegistry().getLicenceKeyItem(name);
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException(e.getMessage());
        }
    }

    public static Node[] getNodes() throws ServiceNotAvailableException {
        try {
            return getRegistry().getNodes();
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException();
        }
    }

    public static Node[] getNodes(String host)
            throws ServiceNotAvailableException, UnknownHostException {
        try {
            return getRegistry().getNodes(InetAddress.getByName(host));
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException();
        }
    }

    /**
     * Returns whatever NodeImpl has set as its local node, with no lookup through the registry.
     */
    public static Node getLocalNode() {
        return NodeImpl.localNode;
    }

    public static ClassLoader getClassLoader() {
        if (classLoader == null)
            classLoader = new CMGClassLoader();
        return classLoader;
    }

    public static Model getModel() throws ServiceNotAvailableException {
        try {
            return getRegistry().getModel();
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException(e.getMessage());
        }
    }

    /**
     * Returns null, not an empty array, when the manager has no model.
     */
    public static LicenceKeyItem[] getLicences()
            throws ServiceNotAvailableException {
        try {
            Model m = getRegistry().getModel();
            if (m == null) {
                return null;
            }
            return m.getLicences();
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException(e.getMessage());
        }
    }

    public static void register(EventMonitor monitor, EventFilter filter,
                                boolean global) throws ServiceNotAvailableException {
        try {
            // A remote registration carries the local VM id; the local one below always uses an
            // empty id.
            if (global) {
                EventManager mgr = getRegistry().getEventManager();
                // When the registry gives no event manager, getEventManager asks the same registry
                // again and also refreshes the cached field.
                if (mgr != null) {
                    mgr.register(monitor, filter, getLocalVMId());
                } else {
                    mgr = getEventManager();
                    mgr.register(monitor, filter, getLocalVMId());
                }
            }
            // Reached only after any global registration succeeded, since a RemoteException there
            // skips the local step.
            getLocalEventManager().register(monitor, filter, "");
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException(e.getMessage());
        }
    }

    public static void unregister(EventMonitor monitor, boolean global)
            throws ServiceNotAvailableException {
        try {
            // Local removal runs first, so it holds even when the remote unregister then fails.
            getLocalEventManager().unregister(monitor);
            if (global) {
                getEventManager().unregister(monitor);
            }
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException(e.getMessage());
        }
    }

    /**
     * Asks only the remote manager; monitors registered with global set to false are not seen
     * here.
     */
    public static boolean isRegistered(EventMonitor monitor)
            throws ServiceNotAvailableException {
        try {
            return getEventManager().isRegistered(monitor);
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException(e.getMessage());
        }
    }

    public static CMGSecurityManager getSecurityManager() {
        return securityManager;
    }

    /**
     * Passes on every exception unchanged, including ServiceNotAvailableException from the lookup.
     */
    public static SystemComponent getManager() throws Exception {
        return getRegistry().getSystemComponent();
    }

    /**
     * The MBean registration runs on every attempt made while registry is null; a failed lookup
     * leaves the field null, so each later call retries.
     */
    static Registry getRegistry() throws ServiceNotAvailableException {
        if (registry == null) {
            // Register the monitoring MBean for the services
            Agent.registerComponentMonitoring(
                    "Core:type=Services,name=Services", new ServicesMonitor());
            try {
                // With cmg.manager.host unset and a manager port of 1099 the URL is
                // //localhost:1099/CMGManager.
                StringBuffer url = new StringBuffer("//").append(System
                        .getProperty("cmg.manager.host", "localhost"));
                url.append(":").append(PortHandler.getManager());
                url.append("/").append("CMGManager");
                registry = (Registry) Naming.lookup(url.toString());
            } catch (UnmarshalException ice) {
                // Code 1 lets callers tell a version mismatch, seen as an unmarshal failure, apart
                // from a manager that is simply unreachable.
                ServiceNotAvailableException snae = new ServiceNotAvailableException(
                        "The current software version differs from the software version used by the manager. Please check the version of all installed components");
                snae.setCode(1);
                throw snae;
            } catch (Exception e) {
                // Wraps any other lookup failure, such as a missing binding or refused connection,
                // and keeps its message.
                throw new ServiceNotAvailableException(e.getMessage());
            }
        }
        return registry;
    }

    /**
     * Replaces the cached stub without a lookup; null forces a new lookup on the next getRegistry
     * call.
     */
    public static void setRegistry(Registry theRegistry) {
        registry = theRegistry;
    }

    /**
     * The directory is checked on every call, but a failed check is only logged and the path is
     * still returned; the other three path getters work the same way.
     */
    public static String getEtcPath() {
        try {
            Directory.validate(etcPath, true);
        } catch (IOException e) {
            myLogger.severe(new StringBuilder("ETC validation failed : ").append(e).toString());
        }
        return etcPath;
    }

    public static String getVarPath() {
        try {
            Directory.validate(varPath, true);
        } catch (IOException e) {
            myLogger.severe(new StringBuilder("VAR validation failed : ").append(e).toString());
        }
        return varPath;
    }

    public static String getOptPath() {
        try {
            Directory.validate(optPath, true);
        } catch (IOException e) {
            myLogger.severe(new StringBuilder("OPT validation failed : ").append(e).toString());
        }
        return optPath;
    }

    public static String getTmpPath() {
        try {
            Directory.validate(tmpPath, true);
        } catch (IOException e) {
            myLogger.severe(new StringBuilder("TMP validation failed : ").append(e).toString());
        }
        return tmpPath;
    }

    /**
     * Never throws: local registration comes first, then the cached remote manager; any Throwable
     * from either leads to a remote retry through getEventManager.
     */
    public static void raise(Event event) {
        try {
            getLocalEventManager().register(event);
            // While no getEventManager call has filled eventManager, this throws and sends the
            // event down the fallback path.
            eventManager.register(event);
        } catch (Throwable e) {
            try {
                getEventManager().register(event);
            } catch (Throwable t) {
                // The VMImpl.class lock is shared with getUnregisteredEvents and
                // clearUnregisteredEvents.
                synchronized(VMImpl.class) {
                    unregEvents.add(event);
                }
            }
        }
    }

    /**
     * Any failure, including an unreachable manager, is ignored, so the caller can't tell if the
     * ids were acknowledged.
     */
    public static void acknowledge(String[] id) {
        try {
            getEventManager().acknowledge(id);
        } catch (Exception e) {
        }
    }

    // creates the pid file in var/pid
    protected static void createPidFile() {
        try {
            // The file is named after the local VM id under var/pid; if that id is empty the name
            // is just .pid.
            File pid = new File(getVarPath() + File.separator + "pid"
                    + File.separator + getLocalVMId() + ".pid");

            // validate that directory exists, will be created otherwise
            Directory.validate(pid.getParentFile().getAbsolutePath(), true);

            // remove old pid file
            if (pid.exists()) {
                pid.delete();
            }

            // create empty pid file
            pid.createNewFile();
        } catch (Exception e) {
            myLogger.severe(new StringBuilder("Couldn't create pid file: ").append(e).toString());
        }
    }

    // removes the pid file from var/pid
    protected static void removePidFile() {
        try {
            File pid = new File(getVarPath() + File.separator + "pid"
                    + File.separator + getLocalVMId() + ".pid");
            // An already missing file is logged as severe, the same as a failed delete.
            if (!pid.exists()) {
                throw new Exception("Pid file "
                        + pid.getName()
                        + " couldn't be removed since it was already removed by someone");
            }
            // remove pid file
            pid.delete();
        } catch (Exception e) {
            myLogger.severe(new StringBuilder("Couldn't remove pid file: ")
                    .append(e).toString());
        }
    }

    /**
     * Any failure yields an empty string instead of an exception.
     */
    public static String getIcons() {
        try {
            return getRegistry().getIcons();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Every failure, not only RemoteException, ends in ServiceNotAvailableException.
     */
    public static int[] getConnectionColors() throws ServiceNotAvailableException {
        try {
            return getRegistry().getConnectionColors();
        } catch (Exception e) {
        }
        throw new ServiceNotAvailableException(
                "Can't load connection colors from the manager");
    }

    /**
     * Reads the registry field directly, so it needs an earlier lookup or setRegistry; any
     * failure, a null registry included, ends in ServiceNotAvailableException.
     */
    public static ConnectionProfile getConnectionProfile(String name) throws ServiceNotAvailableException {
        try {
            return registry.loadSystemSettings(name);
        } catch (Exception e) {
        }
        throw new ServiceNotAvailableException(
                "Can't load connection colors from the manager");
    }

    /**
     * Also reads the registry field directly, so a lookup through getRegistry or setRegistry must
     * have happened first.
     */
    public static ImageIcon loadIcon(String name) throws IOException, ServiceNotAvailableException {
        try {
            byte[] buf = registry.loadIcon(name);
            return new ImageIcon(buf);
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException(e.getMessage());
        }
    }

    /**
     * Falls back to the single group name Default on any failure, including a null registry.
     */
    public static String getPaletteGroups() {
        try {
            return registry.getPaletteGroups();
        } catch (Exception e) {
        }
        return "Default";
    }

    public static void addPaletteGroup(String name) throws ServiceNotAvailableException {
        try {
            registry.addPaletteGroup(name);
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException(e.getMessage());
        }
    }

    /**
     * Removes only the first separator-dot-separator match: for /srv/app/./etc the match is at 8,
     * and joining substring(0,8) with substring(10) gives /srv/app/etc.
     */
    private static final String patchUglyJavaBug(String path) {
        int index = path.indexOf(File.separator + "." + File.separator);
        if (index == -1)
            return path;
        // Skipping the separator and the dot keeps the second separator, so the two parts join
        // with exactly one.
        return path.substring(0, index)
                + path.substring(index + File.separator.length() + 1);
    }

    public static void saveSystemSettings(String systemName, ConnectionProfile profile) throws Exception {
        getRegistry().saveSystemSettings(systemName, profile);
    }

    public static ConnectionProfile loadSystemSettings(String systemName) throws Exception {
        return getRegistry().loadSystemSettings(systemName);
    }


    public static void addLicense(byte[] fileData, String fileName) throws LicenseException, PermissionException, ServiceNotAvailableException {
        try {
            getRegistry().addLicense(fileData, fileName);
        } catch (RemoteException re) {
            throw new ServiceNotAvailableException();
        }
    }

    public static boolean isTimeInSync(Calendar clientTime) throws ServiceNotAvailableException {
        try {
            return getRegistry().isTimeInSync(clientTime);
        } catch (RemoteException re) {
            throw new ServiceNotAvailableException();
        }
    }

    /**
     * Uses the current local time as the client time.
     */
    public static boolean isTimeInSync() throws ServiceNotAvailableException {
        return isTimeInSync(Calendar.getInstance());
    }

    public static String getManagerName() throws ServiceNotAvailableException {
        try {
            return getRegistry().getName();
        } catch (RemoteException re) {
            throw new ServiceNotAvailableException();
        }
    }

    public static void updateCounterValues() throws ServiceNotAvailableException {
        try {
            getRegistry().updateCounterValues();
        } catch (RemoteException re) {
            throw new ServiceNotAvailableException();
        }
    }

    public static String getComponentName() {
        return System.getProperty("cmg.component.name");
    }

    /**
     * Returns an empty string when the node is unknown or the manager can't be reached.
     */
    public static String getNodeComponentName(String nodeName) {
        String componentName = "";
        try {
            Node node = Services.getNode(nodeName);
            if (node != null)
                componentName = node.getComponentName();
        } catch (ServiceNotAvailableException | RemoteException e) {
        }
        return componentName;
    }

    /**
     * Same pattern as getEventManager: getRegistry fills the field, which the next lines then
     * read.
     */
    public static int getThroughputLicenseValue()
            throws ServiceNotAvailableException {
        getRegistry();
        try {
            int throughputValue = registry.getThroughputLicenseValue();
            return throughputValue;
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException();
        }
    }

    /**
     * Null until setTriggerManager is called; this class never builds one itself.
     */
    public static TriggerManager getTriggerManager() {
        return triggerManager;
    }

    public static void setTriggerManager(TriggerManager triggerManagerService) {
        triggerManager = triggerManagerService;
    }

    public static void saveConfig(Configuration config) throws ServiceNotAvailableException {
        try {
            getConfigManager().saveConfig(config);
        } catch (RemoteException re) {
            throw new ServiceNotAvailableException();
        }
    }

    /**
     * Created on first use and reused afterwards.
     */
    public static RuntimeEngineFactory getRuntimeEngineFactory() {
        if (myRuntimeEngineFactory == null) {
            myRuntimeEngineFactory = new RuntimeEngineFactory();
        }
        return myRuntimeEngineFactory;
    }

    /**
     * Systems whose activity class has no trigger info are skipped, so the array can be shorter
     * than the system list or empty.
     */
    public static ComTriggerMonitorInformation[] getComTriggerMonitors(Configuration configuration) {
        List<ComTriggerMonitorInformation> selection = new ArrayList<ComTriggerMonitorInformation>();
        BaseSystem[] systems = configuration.getAllSystems();
        for (int i = 0; i < systems.length; i++) {
            // Each returned info is labelled with its system and configuration names before it is
            // collected.
            ComTriggerMonitorInformation info = ComTriggerMonitoredActivities.getTriggerInfo(systems[i].getType().getActivityClass());
            if (info != null) {
                info.setName(systems[i].getName());
                info.setConfigurationName(configuration.getName());
                selection.add(info);
            }
        }
        return selection.toArray(new ComTriggerMonitorInformation[selection.size()]);
    }

    /**
     * The size is read under the same lock that raise holds while adding.
     */
    public static Integer getUnregisteredEvents() {
        Integer integer;
        synchronized (VMImpl.class) {
            integer = unregEvents.size();
        }
        return integer;
    }

    /**
     * Drops the kept events without sending them to any manager.
     */
    public static void clearUnregisteredEvents() {
        synchronized(VMImpl.class) {
            unregEvents.clear();
        }
    }
}
