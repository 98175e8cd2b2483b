package cmg.services;

import cmg.component.ComponentLoader;
import cmg.container.PersistentContainerSubManager;
import cmg.logging.LoggerFactory;
import cmg.logging.LoggerManager;
import cmg.logging.NameSpaces;
import cmg.logging.profiles.LoggerProfile;
import cmg.logging.profiles.ServerLogFileProfile;
import cmg.runtime.congestion.controller.TTConfigurationContext;
import cmg.runtime.congestion.event.CongestionLevelChangeEvent;
import cmg.runtime.congestion.event.TriggerLevelUpdateEvent;
import cmg.runtime.congestion.model.CongestionModelWrapper;
import cmg.runtime.engine.activity.ControllableActivity;
import cmg.services.at.ActivityTester;
import cmg.services.compiler.java.CompilerException;
import cmg.services.compiler.java.InvalidInstanceException;
import cmg.services.config.ActivityTesterConfiguration;
import cmg.services.config.BaseSystem;
import cmg.services.config.Configuration;
import cmg.services.config.ConnectionException;
import cmg.services.config.IllegalConfigurationException;
import cmg.services.counter.Counter;
import cmg.services.counter.CounterHandler;
import cmg.services.counter.RuntimeStatisticsEvent;
import cmg.services.events.ActivityListChanged;
import cmg.services.performance.MeterStatisticsHolder;
import cmg.services.performance.ServerHeartbeat;
import cmg.services.trace.Trace;
import cmg.services.trace.TraceEngine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.stream.StreamSource;

/**
 * A node that can be assigned configurations. It creates, starts, stops and
 * removes the activities of the configurations assigned to it.
 */
public final class ConfigurableNodeImpl extends NodeImpl implements ConfigurableNode {
    /** Active activities on this node */
    private Map<String, ActivityImpl> activities = new HashMap<String, ActivityImpl>();
    /** Heartbeat monitor */
    private ServerHeartbeat heartbeater;
    
    /** Current loaded configurations */
    public static Map<String, Configuration> configurations;
    /** Set to true when the startup sequence for the configurable node is completed */
    boolean initialised = false;
    /** Disk monitoring task, only created on Unix-like systems */
    private WatchDiskTask watchDiskTask = null;

    private static final String EXTENSION_DAT = ".dat";
    private final String CONFIGURATION_STRING = "Configuration ";

    private Object synchObject = new Object();
    private int monitoringPeriod = 5;//seconds

    public final int getState(String configuration) throws IllegalConfigurationException {
        // Get the configuration
        Configuration conf = configurations.get(configuration);
        // Does the configuration exist?
        if (conf == null) {
            throw new IllegalConfigurationException(CONFIGURATION_STRING + configuration + "is unknown");
        } else {
            return conf.getState();
        }
    }

    /**
     * Start the heart beat thread
     */
    private void startHeartbeat() {
        // Two heartbeat objects are made. This first one is never started here; it is registered
        // as a JVM shutdown hook in the stopping state, so it runs only when the JVM exits. Only
        // the second, started one stays in the field, so stopAll finishes that one and not the
        // hook.
        heartbeater = new ServerHeartbeat("ISP-ServerHeartBeat/ShutdownHook");
        heartbeater.setServerName(this.getName());
        heartbeater.setStopping();
        Runtime.getRuntime().addShutdownHook(heartbeater);

        heartbeater = new ServerHeartbeat("ISP-ServerHeartBeat");
        heartbeater.setServerName(this.getName());
        heartbeater.setStarting();
        heartbeater.start();

        heartbeater.setRunning();
    }

    /**
     * Instantiate a node
     * @throws RemoteException
     * @throws ServiceNotAvailableException
     * @throws UnknownHostException
     * @throws Exception
     */
    public ConfigurableNodeImpl()
            throws RemoteException, ServiceNotAvailableException, UnknownHostException, Exception {
        super(PortHandler.getServerPort());
        // configurations is static, so constructing another node replaces the map that every
        // instance reads.
        configurations = new HashMap<String, Configuration>();

        CounterHandler.getInstance();//Instantiate the CounterHandler singleton instance
    }

    @Override
    public void initialize() throws RemoteException, ServiceNotAvailableException, Exception {
        super.initialize();

        startHeartbeat();

        CriticalScheduler.add(new JobStarter());
        CriticalScheduler.add(new WatchMemoryTask(this));

        // A disk monitor is created only when the lower-cased os.name contains "unix", "hp-ux" or
        // "sunos". Any other name leaves watchDiskTask null, which notifyUpdate checks.
        String OS = System.getProperty("os.name").toLowerCase();
        //Start the monitoring of disk space
        if (OS.indexOf("unix") > -1 || OS.indexOf("hp-ux") > -1 || OS.indexOf("sunos") > -1) {
            watchDiskTask = new WatchDiskTask(this, config);
            CriticalScheduler.add(watchDiskTask);
        }

        updateTreeString(getConfigNames());
    }

    /**
     * Sets up the loggers and starts the component loader.
     */
    @Override
    public void preRegistrationInitialisation() throws Exception {
        // Setup the loggers
        LoggerFactory logFactory = LoggerFactory.getLoggerFactory();
        // Logger profiles are applied before the component loader is initialised and started.
        logFactory.setLoggerProfile(config.getProfile(LoggerProfile.class));
        logFactory.setupServerLogs(config.getProfile(ServerLogFileProfile.class));

        getLogger().info("All loggers initiated");

        ComponentLoader loader = new ComponentLoader();

        loader.initialise();
        loader.startup();
    }

    /**
     * Updates a configuration on the node, the configuration must be assigned to the node to be able to update.
     * Activities are recreated unless only a runtime update is requested.
     * @param config the configuration
     * @throws RemoteException
     * @throws IllegalConfigurationException If the configuration isn't assigned to the node or it is unknown
     * @throws PermissionException
     */
    public final synchronized void updateConfiguration(String config, boolean runtimeUpdate, boolean tryToLock)
            throws RemoteException, IllegalConfigurationException, ServiceNotAvailableException, PermissionException {
        User.permissionForCallingUser(User.PERMISSION_JOB_UPDATE);
        // Do we have a valid configuration name
        if (config == null) {
            throw new NullPointerException();
        }

        //Get the local configuration
        Configuration conf = configurations.get(config);
        // Do we recognise the configuration?
        if (conf == null) {
            throw new IllegalConfigurationException(CONFIGURATION_STRING + config + " is not assigned to this node");
        }
        // A full update rereads the configuration, replaces all its activities and its map entry,
        // and leaves the state at 2. A runtime update keeps the existing Configuration object and
        // activities. It only swaps the congestion model and reloads the traffic controller.
        if (!runtimeUpdate) {
            //Get a new configuration from config file
            try {
                conf = Services.getConfigManager().getConfiguration(config);
            } catch (Exception ioe) {
                throw new ServiceNotAvailableException(
                        "Can't read " + CONFIGURATION_STRING.toLowerCase() + config + ": " + ioe);
            }

            // The configuration could not be found
            if (conf == null) {
                throw new IllegalConfigurationException(
                        CONFIGURATION_STRING + config + " doesn't exist");
            }

            // With tryToLock set, the lock is held while activities are recreated and released
            // before the state change. Without it, no lock is taken.
            if (tryToLock) {
                // Lock the configuration
                if (!Services.getConfigManager().lock(config)) {
                    throw new ServiceNotAvailableException(
                            "Could not lock " + CONFIGURATION_STRING.toLowerCase() + config);
                }
            }

            // Remove all old activities
            removeActivities(config);

            BaseSystem[] systems = conf.getAllSystems();
            for (int i = 0; i < systems.length; i++) {
                try {
                    // Create all activities
                    createActivity(systems[i]);
                } catch (Exception e) {
                    if (e.getMessage() == null) {
                        getLogger().severe("Could not create " + systems[i].getName() + ": " + e);

                    } else {
                        getLogger().severe("Could not create " + systems[i].getName() + ": " + e.getMessage());
                    }
                }
            }

            //Replace the configuration with the new one from the persistent storage
            configurations.remove(config);
            // The new object is in the map before setState, so the context file reflects it.
            configurations.put(config, conf);

            if (tryToLock) {
                Services.getConfigManager().unlock(config);
            }

            setState(conf, 2, false);
        } else {
            // Failures of a runtime update are printed to the error stream only, and the method
            // continues normally.
            try {
                //Get a new CongestionModel from the persistent storage 
                Configuration updatedConf = Services.getConfigManager().getConfiguration(config);
                //Set it for the conf
                conf.setCongstionModel(new CongestionModelWrapper(updatedConf.getCongestionModel()));
                //Reset controller
                conf.getTrafficController().reload(new TTConfigurationContext(conf.getCongestionModel()));
            } catch (ConnectionException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create a business log for all activities
        Activity[] activities = getActivities(config);
        for (int i = 0; i < activities.length; i++) {
            // Activity names have the form "config/system", so "cfg/sysA" gets the logger
            // BUSINESS_PREFIX + ".cfg.sysA".
            LoggerFactory.createLogger(NameSpaces.BUSINESS_PREFIX
                    + "."
                    + activities[i].getName().replace('/', '.'));
        }
        updateTreeString(getConfigNames());
    }

    /**
     * Each entry is keyed by the configuration's own name, which setConfiguration made equal to
     * the map key, and maps to its system names. It is passed to updateTreeString after each
     * change to the set.
     */
    private Map<String, Set> getConfigNames() {
        Map<String, Set> names = new HashMap<String, Set>();
        for (String key : configurations.keySet()) {
            Configuration conf = configurations.get(key);
            names.put(conf.getName(), conf.getSystems().keySet());
        }
        return names;
    }

    /**
     * Sets a configuration on the node.
     *
     * @param config    the configuration
     * @throws RemoteException
     * @throws IllegalConfigurationException    if the node already has the configuration or it is invalid
     * @throws PermissionException
     *          If the user don't have the correct permissions for the operation
     */
    public final synchronized void setConfiguration(String config)
            throws RemoteException, IllegalConfigurationException, ServiceNotAvailableException, PermissionException {
        User.permissionForCallingUser(User.PERMISSION_JOB_ASSIGN, true);

        // Do we have a valid configuration name
        if (config == null) {
            throw new IllegalConfigurationException(
                    "Cannot load " + CONFIGURATION_STRING.toLowerCase().trim() + ". " + CONFIGURATION_STRING + "name is null.");
        }

        // Is the configuration assigned?
        Configuration conf = configurations.get(config);
        if (conf != null) {
            throw new IllegalConfigurationException(CONFIGURATION_STRING + config + " is already assigned to this node");
        }

        try {
            // Read the configuration from config file
            conf = Services.getConfigManager().getConfiguration(config);
        } catch (Exception ioe) {
            // Something went wrong while reading the conf
            throw new ServiceNotAvailableException(
                    "Can't read " + CONFIGURATION_STRING.toLowerCase() + config + ": " + ioe);
        }

        // Check that the configuration exists and is consistent with its name
        if (conf == null) {
            throw new IllegalConfigurationException(
                    CONFIGURATION_STRING + config + " doesn't exist");
        } else if (conf.getName() == null) {
            throw new IllegalConfigurationException(
                    CONFIGURATION_STRING + config + " is invalid. Could not get the " + CONFIGURATION_STRING.toLowerCase() + "name.");
        } else if (conf.getName().compareTo(config) != 0) {
            // The name stored inside the configuration must equal the requested name exactly.
            // Other code finds it by conf.getName(), for example removeConfiguration and
            // getConfigNames.
            throw new IllegalConfigurationException(
                    CONFIGURATION_STRING + config + " is invalid. Storage file might have been renamed from " +
                    conf.getName());
        }

        /*
         * Assign the configuration
         */
        if (!Services.getConfigManager().assign(config)) {
            throw new ServiceNotAvailableException(
                    CONFIGURATION_STRING + config + " is already assigned to another node");
        }

        // Add the configuration to the active list
        configurations.put(config, conf);

        // The claim through assign() is made before the configuration enters the map. Activity
        // creation failures are only logged, so the configuration stays assigned with fewer
        // activities.
        BaseSystem[] systems = conf.getAllSystems();
        for (int i = 0; i < systems.length; i++) {
            try {
                // Create all activities
                createActivity(systems[i]);
            } catch (Exception e) {
                if (e.getMessage() == null) {
                    getLogger().severe("Could not create " + systems[i].getName() + ": " + e);

                } else {
                    getLogger().severe("Could not create " + systems[i].getName() + ": " + e.getMessage());
                }
            }
        }

        // The map entry is added before setState, so the new configuration is written to the
        // context file with state 2.
        setState(conf, 2, false);

        //Create a transaction log for the configuration
        LoggerFactory.createLogger(NameSpaces.TRANSACTION_PREFIX + '.' + config);
        // Create a business log for all activities
        Activity[] activities = getActivities(config);
        for (int i = 0; i < activities.length; i++) {
            LoggerFactory.createLogger(NameSpaces.BUSINESS_PREFIX
                    + "."
                    + activities[i].getName().replace('/', '.'));
        }
        updateTreeString(getConfigNames());
    }

    /**
     * Removes a configuration from the node
     * @param config the configuration
     * @throws PermissionException
     */
    public final void removeConfiguration(String config) throws IllegalConfigurationException, IOException,
            PermissionException {
        removeConfiguration(config, false);
    }

    /**
     * Removes a configuration from the node
     * @param config the configuration
     * @param force true if the configuration should be removed even if it has unprocessed data
     * @throws PermissionException
     */
    public final synchronized void removeConfiguration(String config, boolean force)
            throws IllegalConfigurationException, IOException, PermissionException {
        User.permissionForCallingUser(User.PERMISSION_JOB_REMOVE, true);
        // Do we have a valid configuration name
        if (config == null) {
            throw new NullPointerException();
        }

        Configuration conf = configurations.get(config);
        // Do we recognise the configuration?
        if (conf == null) {
            throw new IllegalConfigurationException(CONFIGURATION_STRING + config + " is unknown");
        }

        // Check if the configuration is running
        int state = conf.getState();
        // States 5, 3, 7, 8 and 9 are the ones set by start, pause and resume, so a configuration
        // can be removed only while it is not started.
        if (state == 5) {
            throw new IllegalStateException("Starting in progress");
        } else if (state == 3 || state == 8
                || state == 7
                || state == 9) {
            throw new IllegalStateException("Configuration already started");
        }

        Services.getRuntimeEngineFactory().removeEngine(conf.getRuntimeEngine());
        if (!force && jobHasUnprocessedData(config)) {
            throw new IOException("Configuration " + config + " contains undistributed data");
        }

        try {
            // Failures inside this block are only logged. The method then returns normally, and
            // the configuration may still be in the map.
            forceStop(conf.getName());

            conf.ceaseAll();

            // Remove all old activities for local activities
            removeActivities(config);

            // Remove it from configurations
            configurations.remove(conf.getName());
            // The map entry was removed just above and before setState, so the context file
            // written next no longer lists this configuration.
            Services.getConfigManager().unassign(config);

            // Change state
            setState(conf, 1, false);
            updateTreeString(getConfigNames());
        } catch (Exception e) {
            getLogger().severe("Could not remove " + CONFIGURATION_STRING.toLowerCase() + conf.getName());
        }
    }

    // Always reports unprocessed data, so only a forced removal succeeds
    private boolean jobHasUnprocessedData(String config) {
        return true;
    }

    // Removes all activities belonging to the given configuration
    private final void removeActivities(String configuration) {
        // This loop works on a copied array, so removing map entries inside it is allowed. Only
        // activities whose node is a ConfigurableNodeImpl are removed, through that node. They are
        // unlinked and announced but not cleaned up here. An error for one activity does not stop
        // the rest.
        Activity[] allActivities = getActivities();
        for (int i = 0; i < allActivities.length; i++) {
            try {
                // Is it the correct configuration
                if (configuration.compareTo(allActivities[i].belongsTo()) == 0) {
                    // Is it local or remote
                    if (allActivities[i].getNode() instanceof ConfigurableNodeImpl) {
                        ((ConfigurableNodeImpl) (allActivities[i].getNode())).removeActivity(allActivities[i].getName());
                    }
                }
            } catch (Exception e) {
                // Activity couldn't be reached
            }
        }

    }

    /**
     * Get the specified configuration
     * @param configuration
     * @return
     * @throws IllegalConfigurationException
     */
    public final Configuration getConfiguration(String configuration) throws IllegalConfigurationException {
        Configuration conf = configurations.get(configuration);
        if (conf == null) {
            throw new IllegalConfigurationException(CONFIGURATION_STRING + configuration + " is unknown");
        } else {
            return conf;
        }
    }

    /**
     * Get a list of all configurations assigned to the node
     * @return
     */
    public final Configuration[] getConfigurations() {
        // The returned array is a snapshot; later changes to the map do not affect it.
        Configuration[] conf = new Configuration[configurations.size()];
        configurations.values().toArray(conf);
        return conf;
    }

    /**
     * Start a configuration
     * @throws RemoteException
     * @throws ServiceNotAvailableException
     * @throws IllegalConfigurationException    if the node doesn't contain the configuration
     * @throws PermissionException
     */
    public final synchronized void start(String configuration)
            throws RemoteException, ServiceNotAvailableException, IllegalConfigurationException, PermissionException {
        User.permissionForCallingUser(User.PERMISSION_JOB_START, true);
        Configuration conf = configurations.get(configuration);
        if (conf == null) {
            throw new IllegalConfigurationException(new StringBuilder(CONFIGURATION_STRING).append(configuration)
                    .append(" is unknown").toString());
        } else {
            int state = conf.getState();
            if (state == 5) {
                throw new IllegalStateException("Starting already in progress");
            } else if (getLogger().isLoggable(Level.FINER)) {
                getLogger().finer("Starting " + CONFIGURATION_STRING.toLowerCase() + "containing "
                        + conf.getAllSystems().length + " systems");
            }


            // The method is already synchronized on this, so this block only re-enters the same
            // monitor.
            synchronized (this) {
                // Only state 2 (after assignment or stop) or 4 (after a failed start) can be
                // started, so a failed start can be retried. The config manager lock is taken
                // before the state becomes 5. Every failure path below sets state 4 and unlocks
                // before throwing. After a successful start the lock stays held until stop
                // releases it.
                if (state == 2 || state == 4) {
                    if (!Services.getConfigManager().lock(conf.getName())) {
                        throw new ServiceNotAvailableException("Could not lock " + CONFIGURATION_STRING.toLowerCase() + conf.getName());
                    }
                    setState(conf, 5, false);

                    try {
                        // Configure the namespace bridge
                        conf.setupNSBroker();
                        // Create the engine
                        conf.setupEngine();

                        //Instantiate the CompilerService
                        conf.setupCompilerService();

                        //Start the top task handlers and the controller
                        conf.getRuntimeEngine().startup();
                        // The engine and traffic controller are started before any activity is
                        // initialised. Every failure path below shuts both down again.
                        conf.getTrafficController().startup();

                        //Make sure the system settings are valid
                        validateSystemSettings();
                    } catch (IllegalConfigurationException | RuntimeException e) {
                        setState(conf, 4, false);
                        Services.getConfigManager().unlock(conf.getName());
                        // an engine setup that failed may have left no engine or controller
                        if (conf.getRuntimeEngine() != null) {
                            conf.getRuntimeEngine().shutDown();
                        }
                        if (conf.getTrafficController() != null) {
                            conf.getTrafficController().shutDown();
                        }
                        throw e;
                    }

                    // Get all activities
                    Activity[] configActivities = getActivities(configuration);

                    List<Activity> persistentContainerList = new Vector<Activity>();
                    List<Activity> activityList = new Vector<Activity>();

                    //Sort the activities in normal activities and persistent containers
                    for (int i = 0; i < configActivities.length; i++) {
                        // This is an exact class comparison, so only PersistentContainerSubManager
                        // itself goes to the container list. A subclass is treated as a normal
                        // activity. Containers are initialised only after all normal activities.
                        if (configActivities[i].getClass() == PersistentContainerSubManager.class) {
                            persistentContainerList.add(configActivities[i]);
                        } else {
                            activityList.add(configActivities[i]);
                        }
                    }

                    //Start normal activities first
                    Activity[] containers = new Activity[persistentContainerList.size()];
                    Activity[] normalActivities = new Activity[activityList.size()];
                    persistentContainerList.toArray(containers);
                    activityList.toArray(normalActivities);

                    // Try to initialize all activities first
                    for (int i = 0; i < normalActivities.length; i++) {
                        try {
                            normalActivities[i].initialize();
                            // A successful initialise clears any alarm raised earlier for the
                            // system; a failure raises one below.
                            conf.cease(normalActivities[i].getSystem());
                        } catch (Exception e) {
                            // On the first failing activity, the ones already initialised are
                            // cleaned up in reverse order; the failing one itself is not. The
                            // exception then names that activity.
                            conf.raise(normalActivities[i].getSystem(),
                                       "Failed to initialize: "
                                       + normalActivities[i].getSystem());
                            if (e.getMessage() == null) {
                                getLogger().severe("Could not start "
                                        + normalActivities[i].getName()
                                        + ": "
                                        + e);
                            } else {
                                getLogger().severe("Could not start "
                                        + normalActivities[i].getName()
                                        + ": "
                                        + e.getMessage());
                            }

                            //Try to cleanup the rest of the activities
                            for (int y = i - 1; y >= 0; y--) {
                                try {
                                    normalActivities[y].cleanup();
                                } catch (Exception e2) {
                                    getLogger().severe("Error trying to stop activity "
                                            + normalActivities[y].getSystem().getName() + ": " + e2);
                                }
                            }

                            setState(conf, 4, false);
                            Services.getConfigManager().unlock(conf.getName());
                            // Stop the top task handlers and the controller
                            conf.getRuntimeEngine().shutDown();
                            conf.getTrafficController().shutDown();
                            throw new IllegalConfigurationException(
                                    CONFIGURATION_STRING + configuration + " failed to instantiate. Failed to start activity: " + (normalActivities[i].getSystem().getName()) + ". " + e,
                                    normalActivities[i].getName());
                        }
                    }

                    //Initialise all persistentContainers
                    for (int i = 0; i < containers.length; i++) {
                        try {
                            containers[i].initialize();
                        } catch (Exception e) {
                            if (e.getMessage() == null) {
                                getLogger().severe("Could not start "
                                        + containers[i].getName()
                                        + ": "
                                        + e);
                            } else {
                                getLogger().severe("Could not start "
                                        + containers[i].getName()
                                        + ": "
                                        + e.getMessage());
                            }
                            // Every normal activity is cleaned up, since all of them were
                            // initialised before the containers. The earlier containers follow in
                            // reverse order.
                            for (int y = 0; y < normalActivities.length; y++) {
                                try {
                                    normalActivities[y].cleanup();
                                } catch (Exception e2) {
                                    getLogger().severe("Error trying to stop activity "
                                            + normalActivities[y].getSystem().getName() + ": " + e2);
                                }
                            }

                            //Try to cleanup the rest of the persistentContainers
                            for (int y = i - 1; y >= 0; y--) {
                                try {
                                    containers[y].cleanup();
                                } catch (Exception e2) {
                                    getLogger().severe("Error trying to stop activity "
                                            + containers[y].getSystem().getName() + ": " + e2);
                                }
                            }

                            setState(conf, 4, false);
                            Services.getConfigManager().unlock(conf.getName());
                            // Stop the top task handlers and the controller
                            conf.getRuntimeEngine().shutDown();
                            conf.getTrafficController().shutDown();
                            throw new IllegalConfigurationException(
                                    CONFIGURATION_STRING + configuration + " failed to instansiate. Failed to start activity: " + (containers[i].getSystem().getName()) + ". " + e,
                                    containers[i].getName());
                        }
                    }

                    // Activate all activities
                    for (int i = 0; i < normalActivities.length; i++) {
                        try {
                            if (normalActivities[i] instanceof ControllableActivity) {
                                ((ControllableActivity) normalActivities[i]).activate();
                            }
                        } catch (Exception e) {
                            // On an activation failure, the earlier activities are deactivated in
                            // reverse order. Then every activity and every container is cleaned
                            // up, since all of them were initialised.
                            conf.raise(normalActivities[i].getSystem(),
                                       "Failed to activate: "
                                       + normalActivities[i].getSystem());
                            // One of the componements in the configuration failed to start.
                            // Clean up all running components in the configuration
                            if (e.getMessage() == null) {
                                getLogger().severe("Could not start "
                                        + normalActivities[i].getName()
                                        + ": "
                                        + e);
                            } else {
                                getLogger().severe("Could not start "
                                        + normalActivities[i].getName()
                                        + ": "
                                        + e.getMessage());
                            }
                            for (int y = i - 1; y >= 0; y--) {
                                try {
                                    if (normalActivities[y] instanceof ControllableActivity) {
                                        ((ControllableActivity) normalActivities[y]).deactivate();
                                    }
                                } catch (Exception e2) {
                                    getLogger().severe("Error trying to deactivate activity "
                                            + normalActivities[y].getSystem().getName() + ": " + e2);
                                }
                            }
                            for (int y = 0; y < normalActivities.length; y++) {
                                try {
                                    normalActivities[y].cleanup();
                                } catch (Exception e2) {
                                    getLogger().severe("Error trying to stop activity "
                                            + normalActivities[y].getSystem().getName() + ": " + e2);
                                }
                            }

                            for (int y = 0; y < containers.length; y++) {
                                try {
                                    containers[y].cleanup();
                                } catch (Exception e2) {
                                    getLogger().severe("Error trying to stop activity "
                                            + containers[y].getSystem().getName() + ": " + e2);
                                }
                            }

                            setState(conf, 4, false);
                            Services.getConfigManager().unlock(conf.getName());
                            // Stop the top task handlers and the controller
                            conf.getRuntimeEngine().shutDown();
                            conf.getTrafficController().shutDown();
                            throw new IllegalConfigurationException(
                                    CONFIGURATION_STRING + configuration + " failed to instansiate. Failed to activate activity: " + (normalActivities[i].getSystem().getName()) + ". " + e,
                                    normalActivities[i].getName());
                        }
                    }

                    //Compile all java code in the configuration and verfiy that no compiler errors exists
                    try {
                        // Compilation runs only after every activity is active. A
                        // CompilerException deactivates and cleans up everything and leaves state
                        // 4, as the other failure paths do.
                        conf.getCompilerService().compileAll();
                    } catch (CompilerException e) {

                        //There are validation errors, clean up and stop
                        // Deactivate all activities
                        for (int i = 0; i < normalActivities.length; i++) {
                            try {
                                if (normalActivities[i] instanceof ControllableActivity) {
                                    ((ControllableActivity) normalActivities[i]).deactivate();
                                }
                            } catch (Exception e2) {
                                getLogger().severe("Error trying to deactivate activity "
                                        + normalActivities[i].getSystem().getName() + ": " + e2);
                            }

                        }

                        //Try to cleanup the rest of the activities
                        for (int y = 0; y < normalActivities.length; y++) {
                            try {
                                normalActivities[y].cleanup();
                            } catch (Exception e2) {
                                getLogger().severe("Error trying to stop activity "
                                        + normalActivities[y].getSystem().getName() + ": " + e2);
                            }
                        }

                        //Try to cleanup the rest of the persistentContainers
                        for (int y = 0; y < containers.length; y++) {
                            try {
                                containers[y].cleanup();
                            } catch (Exception e2) {
                                getLogger().severe("Error trying to stop activity "
                                        + containers[y].getSystem().getName() + ": " + e2);
                            }
                        }

                        setState(conf, 4, false);
                        Services.getConfigManager().unlock(conf.getName());
                        // Stop the top task handlers and the controller
                        conf.getRuntimeEngine().shutDown();
                        conf.getTrafficController().shutDown();

                        // InvalidInstanceException passes its validation message into the thrown
                        // exception; any other CompilerException gets a generic message.
                        if (e instanceof InvalidInstanceException) {
                            throw new IllegalConfigurationException(CONFIGURATION_STRING + configuration
                                    + " failed to start. " + "The validation of the compiled java code failed: " + e.getMessage());
                        }
                        throw new IllegalConfigurationException(CONFIGURATION_STRING + configuration
                                + " failed to start. " + "There are compiler problems with the java code in the configuration.");
                    }

                    // All alarms are cleared just before the state becomes 3.
                    conf.ceaseAll();

                    // Mark its as running
                    setState(conf, 3, false);

                } else {
                    throw new IllegalStateException("The " + CONFIGURATION_STRING.toLowerCase().trim() + " is already started.");
                }
            }
        }
    }

    // Force a stop of an configuration without checking for queue status etc
    private final void forceStop(String configuration) {
        // Get all activities
        Activity[] allActivities = getActivities();
        // Each matching activity is deactivated before it is cleaned up, in the same order stop
        // uses.
        for (int i = 0; i < allActivities.length; i++) {
            try {
                // Is it the correct activity
                if (configuration.compareTo(allActivities[i].belongsTo()) == 0) {
                    if (allActivities[i] instanceof ControllableActivity) {
                        ((ControllableActivity) allActivities[i]).deactivate();
                    }
                    allActivities[i].cleanup();
                }
            } catch (Exception e) {
                // Failures while stopping are ignored
            }
        }
    }

    /**
     * Stop the activity/configuration
     * @param configuration
     * @throws RemoteException
     * @throws IllegalConfigurationException
     * @throws PermissionException
     */
    public final synchronized void stop(String configuration, boolean isServerTermination)
            throws RemoteException, IllegalConfigurationException, PermissionException {
        User.permissionForCallingUser(User.PERMISSION_JOB_STOP, true);

        // Get the configuration data
        Configuration conf = configurations.get(configuration);
        if (conf == null) {
            throw new IllegalConfigurationException(CONFIGURATION_STRING + configuration + " is unknown");
        }

        // Get all activities
        Activity[] configActivities = getActivities(configuration);
        // Cease all activities for the configuarion
        for (int i = 0; i < configActivities.length; i++) {
            try {
                // Is the activity controllable
                if (configActivities[i] instanceof ControllableActivity) {
                    ((ControllableActivity) configActivities[i]).deactivate();
                }
            } catch (Exception e) {
                getLogger().severe("Error trying to deactivate activity "
                        + configActivities[i].getSystem().getName() + ". " + e);
            }
        }

        //Stop listeners for the top task handlers
        conf.getRuntimeEngine().shutDown();

        // Are we in the correct state?
        int state = conf.getState();
        // Only 3 and 8, the states start and pause end in, count as running here. The deactivation
        // and runtime engine shutdown above take place before this check.
        if (state == 3 || state == 8) {
            //Shut down the traffic controller
            conf.getTrafficController().shutDown();
        } else {
            throw new IllegalStateException("Configuration is not running");
        }

        // Change state
        setState(conf, 6, isServerTermination);

        // Cleanup all activites
        for (int i = 0; i < configActivities.length; i++) {
            // The state is 6 during this cleanup and becomes 2 afterwards, the state start accepts
            // again. With isServerTermination true, neither change is written to the context file.
            try {
                configActivities[i].cleanup();
            } catch (Exception e) {
                getLogger().severe("Error trying to stop activity " + configActivities[i].getSystem().getName() + ": " + e);
            }
        }

        // Change state
        setState(conf, 2, isServerTermination);

        // Unlock the configuration
        try {
            // This releases the lock taken by start. A failed unlock is only logged, and stop
            // still returns normally.
            Services.getConfigManager().unlock(conf.getName());
        } catch (ServiceNotAvailableException snae) {
            getLogger().severe(
                    "Couldn't unlock " + CONFIGURATION_STRING.toLowerCase().trim() + ": " + conf.getName() + " : " + snae);
        }
    }

    /**
     * Stops all configurations on the node
     * @param isServerTermination
     * @exception PermissionException
     */
    public final void stopAll(boolean isServerTermination) throws PermissionException {
        User.permissionForCallingUser(User.PERMISSION_JOB_STOP, true);

        //Stop the heartbeat
        heartbeater.finish();

        Iterator<String> iter = configurations.keySet().iterator();
        while (iter.hasNext()) {
            try {
                // Every Throwable from one stop is swallowed so the remaining configurations are
                // still tried. stop never changes the map, so this iterator stays valid.
                stop(iter.next(), isServerTermination);
            } catch (Throwable t) {}
        }
    }

    /**
     * Pause a configuration
     * @param configuration
     * @throws RemoteException
     * @throws ServiceNotAvailableException
     * @throws IllegalStateException
     * @throws PermissionException
     */
    public final synchronized void pause(String configuration)
            throws RemoteException, ServiceNotAvailableException, IllegalConfigurationException,
            PermissionException {
        User.permissionForCallingUser(User.PERMISSION_JOB_PAUSE);
        // Get the specified configuration
        Configuration conf = configurations.get(configuration);
        if (conf == null) {
            throw new IllegalConfigurationException(CONFIGURATION_STRING + configuration + " is unknown");
        } else if (conf.getState() != 3) {
            throw new IllegalStateException("Configuration is not running");
        }

        // pause goes through 7 before 8, and resume goes through 9 before 3. Once initialised,
        // each setState rewrites the context file, so the file ends with the final state.
        setState(conf, 7, false);

        // Change state
        setState(conf, 8, false);
    }

    /**
     * Restart a paused configuration.<br>
     * @param configuration
     * @throws RemoteException
     * @throws ServiceNotAvailableException
     * @throws IllegalConfigurationException
     * @throws PermissionException
     */
    public final synchronized void resume(String configuration)
            throws RemoteException, ServiceNotAvailableException, IllegalConfigurationException, PermissionException {
        User.permissionForCallingUser(User.PERMISSION_JOB_RESUME);
        // Get the specified configuration
        Configuration conf = configurations.get(configuration);
        if (conf == null) {
            throw new IllegalConfigurationException(CONFIGURATION_STRING + configuration + " is unknown");
        } else {
            // Check that its in the right state
            if (conf.getState() != 8) {
                throw new IllegalStateException("Configuration is not paused");
            }

            setState(conf, 9, false);

            // Change state
            setState(conf, 3, false);
        }
    }

    // Sets the state of the specified configuration
    private final void setState(Configuration conf, int state, boolean isServerTermination) {

        conf.setState(state);

        // Store the status of all configurations in a file if isServerTermination is set to false
        if (initialised && !isServerTermination) {
            try {
                // The context file is rewritten from scratch with one record for every loaded
                // configuration: a length byte, the name written as one byte per char, then the
                // state byte. A name "cfgA" in state 3 gives 1 + 4 + 1 = 6 bytes. JobStarter reads
                // this exact layout back, so both sides must change together.
                DataOutputStream os =
                        new DataOutputStream(new FileOutputStream(getContextFile()));
                // Get all configurations
                Iterator<Configuration> iter = configurations.values().iterator();
                while (iter.hasNext()) {
                    Configuration c = iter.next();
                    os.writeByte((byte) c.getName().length());
                    os.writeBytes(c.getName());
                    os.writeByte((byte) c.getState());
                }
                os.close();
            } catch (Exception e) {
                getLogger().severe("Could not store server state in file "
                        + getContextFile().getName());
            }
        }

        if (getLogger().isLoggable(Level.FINER)) {
            getLogger().finer(CONFIGURATION_STRING + conf.getName() + " now in state " + state);
        }
    }

    // Return the file used to manage context data
    protected final File getContextFile() {
        // The path is the var path, then "<component name>.<component type>.dat". For example,
        // component "node1" of type "T" gives node1.T.dat in that directory.
        return new File(Services.getVarPath()
                + File.separator
                + Services.getComponentName()
                + '.'
                + Services.getLocalVM().getComponentType()
                + EXTENSION_DAT);
    }

    // Retrieve all activities running on the node
    private Activity[] getActivities() {
        Activity[] result = new Activity[activities.size()];
        activities.values().toArray(result);
        return result;
    }

    // Create and add an activitiy
    private Activity createActivity(BaseSystem sys) throws RemoteException, ClassNotFoundException {

        // Creation is serialised on synchObject. This lock is separate from the activities lock
        // that guards the map.
        synchronized (synchObject) {
            // Create the activity
            try {
                sys.createActivity();
            } catch (Exception e) {
                // Any failure of sys.createActivity is rethrown as ClassNotFoundException carrying
                // the original text.
                throw new ClassNotFoundException(e.toString());
            }
            ActivityImpl activity = (ActivityImpl) sys.getActivity();
            // Is the associated system set?
            if (activity.getSystem() == null) {
                activity.setSystem(sys);
            }
            // Set the associated configuration
            if (activity.belongsTo() == null) {
                activity.assignTo(sys.getConfig().getName());
            }

            try {
                // Construct a name
                String activityName = sys.getConfig().getName() + '/' + sys.getName();

                //Set the activity's name before it's put in the activity list
                activity.setName(activityName);
                // An existing activity with the same name and configuration is cleaned up and
                // removed first. Observers therefore get its removal event before the add event.
                ActivityImpl oldActy = activities.get(activityName);
                if (oldActy != null && oldActy.belongsTo().compareTo(activity.belongsTo()) == 0) {
                    try {
                        oldActy.cleanup();
                        removeActivity(activityName);
                    } catch (Exception e) {
                    }
                }

                // Save the activity to a list
                synchronized (activities) {
                    // Map writes happen under the activities lock, which getActivities(String) and
                    // the watcher task also hold.
                    activities.put(activityName, activity);
                }
                activity.setProfile(sys.getMainProfile());

                // Notify observers
                Services.raise(new ActivityListChanged(activityName,
                                                       true,
                                                       sys.getConfig().getName(),
                                                       sys.getName()));
                return activity;
            } catch (Exception e) {
                // Failures after creation return null instead of throwing. Both callers ignore the
                // return value.
                return null;
            }
        }
    }

    // Removes the specified activity
    private void removeActivity(String name) throws ServiceNotAvailableException {
        ActivityImpl activity = null;
        // Remove the activity from the list
        synchronized (activities) {
            activity = activities.remove(name);
        }
        // Notify observers
        if (activity != null) {
            Services.raise(new ActivityListChanged(name,
                                                   false,
                                                   activity.getSystem().getConfig().getName(),
                                                   activity.getSystem().getName()));
        }
    }

    // Retrieve a list of activities belonging to the specified configuration
    private Activity[] getActivities(String configuration) {
        // Get all activities that matches the configuration name
        List<ActivityImpl> activityList = new Vector<ActivityImpl>();

        synchronized (activities) {
            Iterator<ActivityImpl> iter = activities.values().iterator();
            while (iter.hasNext()) {
                ActivityImpl activity = iter.next();

                //Check if the activity shall be included in the list or not;
                if (configuration.compareTo(activity.belongsTo()) == 0) {
                    // Save the activity
                    activityList.add(activity);
                }
            }
        }
        Activity[] result = new Activity[activityList.size()];
        activityList.toArray(result);
        return result;
    }

    public String[] getActivityNames(String configuration) throws RemoteException {
        // Get all activities
        Activity[] activities = getActivities(configuration);

        String[] names = new String[activities.length];
        for (int i = 0; i < activities.length; i++) {
            // These are system names, not the "config/system" keys that getActivity expects.
            names[i] = activities[i].getSystem().getName();
        }
        return names;
    }

    public List<Counter> getCounters() throws RemoteException {
        return CounterHandler.getInstance().getCounters();
    }

    public Map<String, Map<String, MeterStatisticsHolder>> getMetersByOwner(String owner) throws RemoteException {
        return CounterHandler.getInstance().getMetersByOwner(owner);
    }

    @Override
    protected SchedulableTask activityWatcher() {
        return new WatchActivitiesTask();
    }

    @Override
    public void notifyUpdate() throws Exception {
        if (watchDiskTask != null) {
            watchDiskTask.updateProfile(config);
        }
        // The disk task gets the new profile first; the logger settings are then applied and
        // saved, and the server logs are reloaded last.
        LoggerProfile profile = config.getProfile(LoggerProfile.class);
        LoggerManager.setLogChanges(profile);
        LoggerManager.saveLoggers(profile);
        LoggerManager.updateTreeString(profile, getConfigNames());
        ServerLogFileProfile serverLogFileProfile = config.getProfile(ServerLogFileProfile.class);
        LoggerManager.reloadLoggers(serverLogFileProfile);
        // setSystemSettings saved the file before the changes were applied; the saved levels
        // are written now, so they are restored at the next start.
        config.save();
    }

    final class JobStarter extends SchedulableTask {
        /**
         * The task runs once, one second after creation; execute removes it from the scheduler
         * when done.
         */
        long execTime = System.currentTimeMillis() + 1000;

        public JobStarter() {
        }

        @Override
        public void execute() {
            // Get the context file
            File f = getContextFile();
            // Does a context file exist?
            if (f.exists()) {
                try {
                    // Create a buffer large enough to hold the file
                    int length = (int) f.length();
                    byte[] data = new byte[length];
                    // Load the file contents into the buffer
                    FileInputStream inf = new FileInputStream(f);
                    inf.read(data, 0, length);
                    inf.close();
                    // Extract information about the configurations from the context file
                    DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
                    // Records are read only while more than three bytes remain in the buffer.
                    while (is.available() > 3) {
                        try {
                            // Each record is a length byte, that many name bytes and a state byte,
                            // matching what setState writes. The length variable is reused below
                            // to hold the state byte.
                            byte len = is.readByte();
                            byte[] tmp = new byte[len];
                            is.read(tmp, 0, len);
                            // The stored state of the configuration
                            length = is.readByte();
                            String configuration = new String(tmp);

                            // Assign the configuration to this node and start it
                            setConfiguration(configuration);
                            // Only a stored state of 3, the state a successful start ends in, is
                            // started again. Any other stored state leaves the configuration
                            // assigned but not started.
                            if (length == 3) {
                                // Try to start the configuration
                                try {
                                    start(configuration);
                                } catch (Exception e) {
                                    // Log an error on failing to start the configuration
                                    ConfigurableNodeImpl.this.getLogger().severe("Cannot start using "
                                            + CONFIGURATION_STRING.toLowerCase() + configuration + " : " + e);
                                }
                            }
                        } catch (IOException ioe) {
                            // Stop reading the stored state
                            ConfigurableNodeImpl.this.getLogger().severe("Cannot load or use stored "
                                    + CONFIGURATION_STRING.toLowerCase().trim() + ": " + ioe.getMessage());
                            break;
                        } catch (Exception e) {
                            // Don't exit if cannot load one configuration
                            ConfigurableNodeImpl.this.getLogger().severe("Cannot load or use stored "
                                    + CONFIGURATION_STRING.toLowerCase().trim() + ": " + e.getMessage());
                        }
                    }
                    is.close();
                } catch (IOException ioe) {
                    // There was a problem loading the file itself
                    ConfigurableNodeImpl.this.getLogger().severe("Couldn't auto start " + CONFIGURATION_STRING.toLowerCase().trim()
                            + ": " + ioe.getMessage());
                }
            }

            // Indicate that it is ok to store data
            initialised = true;

            // Remove the running instance of this task
            CriticalScheduler.remove(this);
        }

        @Override
        public long getNextPlannedExecTime() {
            return execTime;
        }
    }

    final class WatchActivitiesTask extends SchedulableTask {
        private long execTime = System.currentTimeMillis() + 5000;

        public WatchActivitiesTask() {
        }

        @Override
        public void execute() {
            // Update statistics
            RuntimeStatisticsEvent cStats = new RuntimeStatisticsEvent(ConfigurableNodeImpl.this.getName());
            // A statistics event is raised on every run, before the reachability check.
            Services.raise(cStats);
            synchronized (activities) {
                // Check the reachability of all local activities
                Iterator<String> iter = activities.keySet().iterator();
                List<String> toRemove = new LinkedList<String>();
                while (iter.hasNext()) {
                    String actyId = iter.next();
                    ActivityImpl acty = activities.get(actyId);
                    if (acty != null) {
                        // Activities on another node are skipped
                        Node node = acty.getNode();
                        try {
                            // Activities whose node has a different name (compared
                            // case-insensitively) are left to that node. A null node, or a failure
                            // while getting a name, marks the activity as unreachable.
                            if (node != null && !node.getName().equalsIgnoreCase(Services.getLocalNode().getName())) {
                                continue;
                            }
                        }
                        catch (Exception e) {
                            node = null;
                        }

                        if (node == null) {
                            ConfigurableNodeImpl.this.getLogger().severe("Node unreachable for activity " + acty.getName());
                            try {
                                acty.cleanup();
                            } catch (RemoteException re) {}
                            toRemove.add(actyId);
                        }
                    }
                }

                // Removal waits until the iteration ends, so the key set is not changed while it
                // is being iterated. Unlike removeActivity, no ActivityListChanged event is raised
                // here.
                activities.keySet().removeAll(toRemove);
            }
            // The next run is monitoringPeriod seconds later: 5 * 1000 = 5000 ms. The first run
            // comes 5000 ms after creation.
            execTime = System.currentTimeMillis() + monitoringPeriod * 1000;
        }

        @Override
        public long getNextPlannedExecTime() {
            return execTime;
        }
    }

    /**
     * Task that periodically logs a message on every log level
     *
     */
    final class LoggerTask extends SchedulableTask {
        private static final String LOGGER_NAMESPACE = "module.Services.Log producer";

        private Logger ltLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);

        /**
         * PERIOD is in milliseconds: one round of messages every 10 seconds, the first 10 seconds
         * after creation.
         */
        private static final int PERIOD = 10000;

        long execTime = System.currentTimeMillis() + PERIOD;

        public LoggerTask() {
            ltLogger.finer("LoggerTask created. The task will be executed every" + PERIOD);
        }

        @Override
        public final void execute() {
            // One message is logged per java.util.logging level, so the output shows which levels
            // the current logger setup lets through.
            ltLogger.config("Logging with level " + Level.CONFIG.getName());
            ltLogger.info("Logging with level " + Level.INFO.getName());
            ltLogger.severe("Logging with level " + Level.SEVERE.getName());
            ltLogger.warning("Logging with level " + Level.WARNING.getName());
            ltLogger.fine("Logging with level " + Level.FINE.getName());
            ltLogger.finer("Logging with level " + Level.FINER.getName());
            ltLogger.finest("Logging with level " + Level.FINEST.getName());
            execTime = System.currentTimeMillis() + PERIOD;
        }

        @Override
        public long getNextPlannedExecTime() {
            return execTime;
        }
    }

    /**
     * @exception RemoteException
     */
    public Trace getTrace(String configurationName, StreamSource filter) throws RemoteException {
        return TraceEngine.getTrace(configurationName, filter);

    }

    /**
     * @exception RemoteException
     * @exception IllegalConfigurationException
     */
    public List<CongestionLevelChangeEvent> getCurrentCongestionState(String configuration) throws RemoteException,
            IllegalConfigurationException {
        Configuration conf = configurations.get(configuration);
        // A configuration without a traffic controller is reported the same way as an unknown one.
        if (conf == null || conf.getTrafficController() == null) {
            throw new IllegalConfigurationException(CONFIGURATION_STRING + configuration + " is unknown");
        }

        return conf.getTrafficController().getCurrentState();
    }

    /**
     * @exception RemoteException
     * @exception IllegalConfigurationException
     */
    public List<TriggerLevelUpdateEvent> getActiveTriggerLevels(String configuration) throws RemoteException,
            IllegalConfigurationException {
        Configuration conf = configurations.get(configuration);
        if (conf == null || conf.getTrafficController() == null) {
            throw new IllegalConfigurationException(CONFIGURATION_STRING + configuration + " is unknown");
        }

        return conf.getTrafficController().getActiveTriggersState();
    }

    /**
     * @exception RemoteException
     */
    public void executeActivityTester(String configurationName,
            ActivityTesterConfiguration activityTesterConfiguration)
            throws RemoteException {
        ActivityTester.execute(this, configurationName, getActivities(configurationName), activityTesterConfiguration);
    }

    public Activity getActivity(String activityName) {
        // The lookup uses the full "config/system" name.
        return activities.get(activityName);
    }

    public void handleEvent(Event event) {
        
    }
    
}
