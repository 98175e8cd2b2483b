/*
 * Exports a remote node object on a port, then, once initialize is called, builds its
 * configuration and registers it with the registry. It schedules periodic re-registration and
 * installs shutdown hooks. A permitted terminate call stops the node's work, clears the scheduler
 * and queues a task that exits the JVM. Hardware performance queries read comma-separated log
 * files whose names come from a profile under the etc performance directory, keep samples strictly
 * inside the requested time range, and fold them into fixed-length time buckets. Performance
 * failures go through sendNotification, which shares the performanceErrorSent latch across calls
 * so a run of errors raises a single notification.
 */
package cmg.services;

import cmg.logging.LoggerFactory;
import cmg.logging.LoggerManager;
import cmg.logging.profiles.LoggerProfile;
import cmg.mgmt.notification.NotificationId;
import cmg.services.config.IllegalConfigurationException;
import cmg.services.config.NodeConfiguration;
import cmg.services.config.Profile;
import cmg.services.events.UserAction;
import cmg.services.performance.PerformanceDataException;
import cmg.services.performance.PerformanceLog;
import cmg.services.security.SecureRemoteObject;
import cmg.util.ShutDownNotifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeImpl extends SecureRemoteObject implements Node, SystemComponent, Hardware {
	/**
	 * Points at the most recently constructed instance, because each constructor overwrites it
	 * before initialize runs.
	 */
	public static Node localNode;

	public String getHost() {
		return host;
	}

	public String getName() {
		return name;
	}

	/**
	 * @exception RemoteException
	 */
	public String getComponentName() throws RemoteException {
		// Returns the component name held by Services, not this node's own host.port name.
		return Services.getComponentName();
	}

	/**
	 * Short host name: the cmg.pkg.name system property if it is set and non-empty, otherwise the
	 * local host name, cut at the first dot.
	 */
	private String host;
	/**
	 * Built once in the constructor as host, a dot and the export port; for host "nodeA" and port
	 * 1099 it is "nodeA.1099".
	 */
	private String name;

	protected NodeConfiguration config;
	/**
	 * Latch shared by every sendNotification call: true after a performance error notification has
	 * gone out, reset only when the matching cease notification is sent.
	 */
	private boolean performanceErrorSent;
	/**
	 * Doubled single quotes are literal quote characters in SimpleDateFormat, so the parsed
	 * timestamp text must itself be wrapped in single quotes.
	 */
	private SimpleDateFormat hwDateFormat = new SimpleDateFormat("''yyyy/MM/dd-HH:mm:ss''");
	/**
	 * The four interval names are matched ignoring case, so "Hours" and "HOURS" both select hourly
	 * buckets.
	 */
	private static final String MINUTES_STRING = "minutes";
	private static final String HOURS_STRING = "hours";
	private static final String DAYS_STRING = "days";
	private static final String WEEKS_STRING = "weeks";
	/**
	 * Lets terminate run its shutdown steps once; it becomes true only after those steps have
	 * completed.
	 */
	private boolean isAlreadyCleanedUp;

	/**
	 * <code>EventManager</code> applied by this instance.
	 *
	 */
	public EventManager localEventManager;

	private static final String LOGGER_NAMESPACE = "module.Online Module";
	/**
	 * Created on the first getLogger call and reused afterwards.
	 */
	private Logger myLogger;

	public NodeImpl() throws RemoteException, UnknownHostException, ServiceNotAvailableException {
		// Uses the node port supplied by PortHandler.
		this(PortHandler.getNodePort());
	}

	/**
	 * Only exports the object and derives its names; the node is not registered or scheduled until
	 * initialize is called.
	 */
	public NodeImpl(int port) throws RemoteException, UnknownHostException, ServiceNotAvailableException {
		super();
		isAlreadyCleanedUp = false;
		// Makes this instance reachable for remote calls on the given port.
		SecureRemoteObject.exportObject(this, port);

		// The host name may be overridden by a system property
		localNode = this;
		// An empty property value counts as unset, so the local host name is used instead.
		host = System.getProperty("cmg.pkg.name");
		if (host == null || host.length() == 0)
			host = InetAddress.getLocalHost().getHostName();

		// Remove FQDN
		if (host.indexOf(".") != -1)
			host = host.substring(0, host.indexOf("."));

		name = host + "." + port;

		// Stored from the shared singleton, so every node in the VM uses the same local event
		// manager.
		localEventManager = LocalEventManagerImpl.getInstance();
	}

	/**
	 * Initialize *must* be called. This is not done by the constructor to allow
	 * access to the instance while initializing.
	 */
	public void initialize() throws RemoteException, ServiceNotAvailableException, Exception {

		// config is created first because updateTreeString, validateSystemSettings and
		// setSystemSettings' callers dereference it; calling those before initialize would throw
		// NullPointerException. The numeric argument differs only for AlarmServer instances.
		if (this instanceof AlarmServer) {
			config = new NodeConfiguration(Services.getModel(), 3, this);
		} else {
			config = new NodeConfiguration(Services.getModel(), 6, this);
		}

		// Runs before register so a subclass can prepare its state before the registry can reach
		// it.
		preRegistrationInitialisation();

		// A failure here throws ServiceNotAvailableException out of initialize. The watcher, pid
		// file, restart notification, shutdown hooks and re-registration task are then not set up.
		register();

		// The default activityWatcher returns null, in which case nothing is scheduled.
		SchedulableTask watcher = activityWatcher();
		if (watcher != null)
			Scheduler.add(watcher);

		Services.createPidFile();

		// Announces the restart under this node's host.port name.
		Services.notify(NotificationId.COMPONENT_RESTARTED, name);

		// Two separate shutdown hooks are added, this one and the NodeCleanup hook below; the JVM
		// starts registered hooks concurrently in no fixed order.
		Runtime.getRuntime().addShutdownHook(new ShutDownNotifier());

		setNodeCleanup();

		// First re-registration runs 30 seconds from now and then repeats every 30 seconds after
		// each attempt.
		Scheduler.add(new ReRegistrationTask(this, 30));
	}

	/**
	 * <code>getLogger</code> method for components extending NodeImpl that have
	 * not created their own loggers.
	 *
	 * @return a <code>Logger</code> as defined by the logger in
	 *         LOGGER_NAMESPACE
	 */
	protected Logger getLogger() {
		// Lazy creation; a subclass overriding this method makes the node's cleanup hook use its
		// logger instead.
		if (myLogger == null)
			myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);

		return myLogger;
	}

	/**
	 * Called before registration. Components that need to set up their logging
	 * or other state before registering must override this method; the default
	 * does nothing.
	 */
	public void preRegistrationInitialisation() throws Exception {

	}

	/**
	 * Default implementation only! May be overloaded by subclasses.
	 */
	protected SchedulableTask activityWatcher() {
		// Returning null tells initialize to schedule no watcher.
		return null;
	}

	private void setNodeCleanup() {
		// The hook receives the logger and node name now, so both must already be available; the
		// name is fixed in the constructor.
		NodeCleanup nodeCleanup = new NodeCleanup("NodeCleaupShutdownHook", getLogger());

		nodeCleanup.setNodeName(getName());
		Runtime.getRuntime().addShutdownHook(nodeCleanup);
	}

	/**
	 * Register this node with the registry.
	 *
	 * @throws ServiceNotAvailableException
	 *            Thrown in case register is not
	 *            accomplished
	 */
	public void register() throws ServiceNotAvailableException {
		try {
			// Registers this node together with the local VM and the current time.
			Services.getRegistry().register(this, Services.getLocalVM(), Calendar.getInstance());
		}
		// thrown if Manager is not available; the next try looks the (restarted) manager up again
		catch (Exception e) {
			Services.setRegistry(null);
			// The original exception is dropped; callers see only this message. The periodic
			// ReRegistrationTask catches it and tries again on its next run.
			throw new ServiceNotAvailableException("Manager can not be contacted");
		}
	}

	/**
	 * Shut down the node.
	 */
	public void terminate(boolean force) throws RemoteException, PermissionException {
		// Once the flag is set, later calls do nothing at all, not even the permission check.
		if (!isAlreadyCleanedUp) {
			// Throws PermissionException when the caller may not terminate nodes; the flag then
			// stays false, so a later permitted call can still shut down.
			User.permissionForCallingUser(User.PERMISSION_NODE_TERMINATE, true);
			if (getLogger().isLoggable(Level.FINER))
				getLogger().finer("Shutting down component on request");

			Services.raise(new UserAction(null, "Shutting down component", null));

			// A ConfigurableNode stops all its work and an AlarmServer stops; other nodes only get
			// the scheduler shutdown below.
			if (this instanceof ConfigurableNode) {
				((ConfigurableNode) this).stopAll(true);
			} else if (this instanceof AlarmServer) {
				((AlarmServer) this).stop();
			}

			// Clears every pending task, including the re-registration task and any activity
			// watcher, so the terminator added next is the only scheduled work left.
			Scheduler.removeAll();

			// Exit is deferred to the scheduler about 100 ms later, so terminate itself returns to
			// its caller before the JVM stops.
			Scheduler.add(new NodeTerminator());

			isAlreadyCleanedUp = true;
		}
	}

	public void notifyUpdate() throws Exception {
		// does nothing by default; subclasses may override
	}

	public void updateTreeString(Map<String,Set> configs) {
		// Takes the logger profile from the current configuration and lets LoggerManager update
		// the given configs from it.
		LoggerProfile profile = config.getProfile(LoggerProfile.class);
		LoggerManager.updateTreeString(profile, configs);
	}

	public NodeConfiguration getSystemSettings() throws RemoteException {
		return config;
	}

	public void setSystemSettings(NodeConfiguration config) throws RemoteException {
		// The new configuration replaces the old one before it is saved, so if save fails it stays
		// active in memory while the caller gets a RemoteException.
		this.config = config;
		// The user action is raised before saving and is therefore raised even when saving fails.
		Services.raise(new UserAction(null, "Changed system settings", null));
		try {
			config.save();
		} catch (Exception e) {
			throw new RemoteException("Couldn't save configuration on disk: " + e);
		}
	}

	/**
	 * Run time properties for the node: the system properties plus the current
	 * total and free memory.
	 * 
	 */
	public Properties getRunTimeProperties() throws RemoteException {
		// System.getProperties returns the JVM's live property set, so the two memory entries
		// below are written into the system properties themselves and refreshed on every call.
		Properties p = System.getProperties();
		Runtime runtime = Runtime.getRuntime();
		// Both memory values are in bytes, as Runtime reports them.
		p.setProperty("cmg.runtime.memory.total", Long.toString(runtime.totalMemory()));
		p.setProperty("cmg.runtime.memory.free", Long.toString(runtime.freeMemory()));
		return p;
	}

	/**
	 * Returns this node as a <code>SystemComponent</code>.
	 */
	public SystemComponent getSystemComponent() throws RemoteException {
		return this;
	}

	/**
	 * Validates the configuration by checking every profile.
	 * 
	 * @throws IllegalConfigurationException
	 */
	public void validateSystemSettings() throws IllegalConfigurationException, RemoteException {
		// Profiles are checked in order; the first exception stops the loop and is wrapped, so
		// later profiles are not checked.
		Profile[] p = config.getAllProfiles();
		try {
			for (int i = 0; i < p.length; i++)
				p[i].check();
		} catch (
				Exception e) {
			throw new IllegalConfigurationException(e);
		}
	}

	/**
	 * One-shot scheduled task that ends the process; its planned time never moves, so the
	 * scheduler sees it as due from 100 ms after creation.
	 */
	class NodeTerminator extends SchedulableTask {
		private long execTime;

		public NodeTerminator() {
			// Delay of 100 ms after construction.
			execTime = System.currentTimeMillis() + 100L;
		}

		public void execute() {
			Services.removePidFile();
			// The scheduler is stopped and the pid file removed before System.exit, which runs the
			// registered shutdown hooks and ends the process with status 10.
			Scheduler.stopRunningScheduler();

			System.exit(10);
		}

		public long getNextPlannedExecTime() {
			return execTime;
		}
	}
    /**
     * Reads samples for one log type selected by aTableName, keeps those strictly between
     * aStartDate and anEndDate, and groups them into buckets of anInterval length starting at
     * aStartDate. Returns long[2][n]: row 0 holds bucket indices 0..n-1, row 1 holds the average
     * per bucket when aColumnName is "process_me" and the bucket maximum otherwise. An unknown
     * table name sends a notification and returns null. Read or format failures send a
     * notification and throw PerformanceDataException.
     */
    public long[][] getHardwareStatistics(
            Date aStartDate,
            Date anEndDate,
            String aTableName,
            String aColumnName,
            String anInterval,
            boolean aOneColumnQuery,
            String process)
        throws RemoteException, PerformanceDataException {
        List<PerformanceLog> performanceLogList =
            new ArrayList<PerformanceLog>();
        String etcDirectory = Services.getEtcPath() + File.separator + "performance";
        String profileFilename =
            etcDirectory + File.separator + "hwSupervision.profile";        
        // The profile names the vm, io and process log files read below.
        cmg.hwsupervision.Profile theProfile = new cmg.hwsupervision.Profile(profileFilename);
        try {
            // A load failure only sends a notification; processing continues with whatever file
            // names the unloaded profile reports.
            theProfile.load();
        } catch (
            IOException exc) {
            sendNotification(
                NotificationId.INTCOM_PERFORMANCE,
                "Invalid format in the hardware performance profile file "
                    + profileFilename);
        }
        // Log files live in the var performance directory under the names given by the profile.
        String varDirectory = Services.getVarPath() + File.separator + "performance";
        String ioFilename =
            varDirectory + File.separator + theProfile.getIoFile();
        String vmFilename =
            varDirectory + File.separator + theProfile.getVmFile();
        String prFilename =
            varDirectory + File.separator + theProfile.getPrFile();
        String line = "";
        boolean endOfFile = false;
        if ("VmStatLogEntry".equals(aTableName)) {
            // Recalculating actual "in memory" memory:
            String[] vmStatRecord = createVMStatRecord();
            try (BufferedReader logFile = new BufferedReader(new FileReader(vmFilename))) {
                int firstColumnNumber = -1;
                int secondColumnNumber = -1;
                // A column name not in the record leaves firstColumnNumber at -1; the read loop
                // below then runs zero times and every sample has value 0.
                if (aOneColumnQuery) {
                    for (int i = 0; i < vmStatRecord.length; i++) {
                        if (aColumnName.equals(vmStatRecord[i])) {
                            firstColumnNumber = i;
                        }
                    }
                } else {
                    // Two-column mode ignores aColumnName and computes memory_swap minus
                    // memory_free, at record indices 4 and 5.
                    for (int i = 0; i < vmStatRecord.length; i++) {
                        if ("memory_swap".equals(vmStatRecord[i])) {
                            firstColumnNumber = i;
                        }
                        if ("memory_free"
                            .equals(vmStatRecord[i])) {
                            secondColumnNumber = i;
                        }
                    }
                }
                while (!endOfFile) {
                    line = logFile.readLine();
                    // An empty line is treated like end of file, so lines after a blank one are
                    // not read.
                    if (line == null || line.equals("")) {
                        endOfFile = true;
                    } else {
                        StringTokenizer st =
                            new StringTokenizer(line, ",");
                        // The first two fields are skipped; the third is the quoted timestamp.
                        st.nextToken();
                        st.nextToken();
                        long time =
                            hwDateFormat.parse(st.nextToken().trim()).getTime();
                        // Both bounds are exclusive: a sample stamped exactly at the start or end
                        // time is dropped.
                        if (aStartDate.getTime() < time
                            && anEndDate.getTime() > time) {
                            String firstValueToGet = "0";
                            String secondValueToGet = "0";
                            PerformanceLog performanceLog;
                            if (aOneColumnQuery) {
                                // Reads firstColumnNumber fields and keeps the last; for
                                // memory_free (index 5) it reads kthr_r, kthr_b, kthr_w,
                                // memory_swap, memory_free.
                                for (int i = 0; i < firstColumnNumber; i++) {
                                    firstValueToGet = st.nextToken();
                                }
                                performanceLog =
                                    new PerformanceLog(
                                        time,
                                        Long.parseLong(
                                            firstValueToGet.trim()));
                            } else {
                                // Reading stops at the later of the two columns, so fields beyond
                                // it are never tokenized.
                                int highestColumn;
                                if (firstColumnNumber > secondColumnNumber) {
                                    highestColumn =
                                        firstColumnNumber;
                                } else {
                                    highestColumn =
                                        secondColumnNumber;
                                }
                                String tempValue = "0";
                                // columns count from 1, as in the one-column query above
                                for (int i = 1; i <= highestColumn; i++) {
                                    tempValue = st.nextToken();
                                    if (i == firstColumnNumber) {
                                        firstValueToGet = tempValue;
                                    } else if (i == secondColumnNumber) {
                                        secondValueToGet = tempValue;
                                    }
                                }
                                long firstValue =
                                    Long.parseLong(firstValueToGet.trim());
                                long secondValue =
                                    Long.parseLong(secondValueToGet.trim());
                                // For memory_swap 2000 and memory_free 500 the stored value is
                                // 1500.
                                performanceLog =
                                    new PerformanceLog(time, firstValue - secondValue);
                            }
                            performanceLogList.add(performanceLog);
                        }
                    }
                }
            } catch (
                FileNotFoundException fe) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass. Every failure type sends one notification (suppressed if the latch is
                // already set) and always throws.
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Unable to find or open the hardware performance log file "
                        + vmFilename);
                throw new PerformanceDataException(
                    "Unable to find or open the hardware performance log file "
                        + vmFilename);
            } catch (
                IOException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Unable to read the hardware performance log file "
                        + vmFilename);
                throw new PerformanceDataException(
                    "Unable to read the hardware performance log file "
                        + vmFilename);
            } catch (
                IndexOutOfBoundsException e) {
                // Too few fields or a field that does not parse all count as an invalid format.
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + vmFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + vmFilename);
            } catch (
                NumberFormatException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + vmFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + vmFilename);
            } catch (
                ParseException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + vmFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + vmFilename);
            } catch (
                NoSuchElementException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + vmFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + vmFilename);
            }
        } else if ("IoStatLogEntry".equals(aTableName)) {
            // Only one value per Disk:
            String[] ioStatRecord = createIOStatRecord();
            try (BufferedReader logFile = new BufferedReader(new FileReader(ioFilename))) {
                // Each disk metric is a single column, so aOneColumnQuery is ignored here; d1_kps
                // at index 1 is the first field after the timestamp.
                int columnNumber = -1;
                for (int i = 0; i < ioStatRecord.length; i++) {
                    if (aColumnName.equals(ioStatRecord[i])) {
                        columnNumber = i;
                    }
                }
                while (!endOfFile) {
                    line = logFile.readLine();
                    if (line == null || line.equals("")) {
                        endOfFile = true;
                    } else {
                        StringTokenizer st =
                            new StringTokenizer(line, ",");
                        st.nextToken();
                        st.nextToken();
                        long time =
                            hwDateFormat.parse(st.nextToken().trim()).getTime();
                        if (aStartDate.getTime() < time
                            && anEndDate.getTime() > time) {
                            String valueToGet = "0";
                            // An unknown column name gives -1 here, so every sample gets the value
                            // 0.
                            for (int i = 0; i < columnNumber; i++) {
                                valueToGet = st.nextToken();
                            }
                            PerformanceLog performanceLog =
                                new PerformanceLog(
                                    time,
                                    Long.parseLong(valueToGet.trim()));
                            performanceLogList.add(performanceLog);
                        }
                    }
                }
            } catch (
                FileNotFoundException fe) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Unable to find or open the hardware performance log file "
                        + ioFilename);
                throw new PerformanceDataException(
                    "Unable to find or open the hardware performance log file "
                        + ioFilename);
            } catch (
                IOException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Unable to read the hardware performance log file "
                        + ioFilename);
                throw new PerformanceDataException(
                    "Unable to read the hardware performance log file "
                        + ioFilename);
            } catch (
                IndexOutOfBoundsException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + ioFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + ioFilename);
            } catch (
                NumberFormatException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + ioFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + ioFilename);
            } catch (
                ParseException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + ioFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + ioFilename);
            } catch (
                NoSuchElementException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + ioFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + ioFilename);
            }
        } else if ("PrStatLogEntry".equals(aTableName)) {
            String[] prStatRecord = createPRStatRecord();
            String chosenProcessName = process;
            // process must not be null; trimming it would throw NullPointerException.
            chosenProcessName = chosenProcessName.trim();
            try (BufferedReader logFile = new BufferedReader(new FileReader(prFilename))) {
                int firstColumnNumber = -1;
                int groupColumnNumber = -1;
                // p_group is index 2 and cpu_prc index 5 in the process record.
                if (aOneColumnQuery) {
                    for (int i = 0; i < prStatRecord.length; i++) {
                        if ("cpu_prc".equals(prStatRecord[i])) {
                            firstColumnNumber = i;
                        }
                        if ("p_group".equals(prStatRecord[i])) {
                            groupColumnNumber = i;
                        }
                    }
                } else {
                    for (int i = 0; i < prStatRecord.length; i++) {
                        if ("memory_swap"
                            .equals(prStatRecord[i])) {
                            firstColumnNumber = i;
                        }
                    }
                }
                while (!endOfFile) {
                    boolean addToPerformance = false;
                    line = logFile.readLine();
                    if (line == null || line.equals("")) {
                        endOfFile = true;
                    } else {
                        StringTokenizer st =
                            new StringTokenizer(line, ",");
                        // Three fields are skipped here, the timestamp included, because this
                        // first pass only looks for the process name.
                        st.nextToken();
                        st.nextToken();
                        st.nextToken();
                        boolean chosenProcess = false;
                        // Reads groupColumnNumber + 1 fields after the timestamp; the line matches
                        // if any of them equals the chosen name once single quotes are removed and
                        // whitespace trimmed, so "'proc'" matches "proc".
                        for (int i = 0; i <= groupColumnNumber; i++) {
                            String temp = st.nextToken();
                            if (temp.indexOf("'") != -1) {
                                temp = temp.replace("'", "");
                            }
                            if (temp.trim().equals(chosenProcessName)) {
                                chosenProcess = true;
                            }
                        }
                        if (chosenProcess) {
                            // The first pass consumed tokens, so the line is tokenized again from
                            // its start to reach the timestamp and the value columns.
                            st =
                                new StringTokenizer(line, ",");
                            st.nextToken();
                            st.nextToken();
                            long time =
                                hwDateFormat
                                    .parse(st.nextToken().trim())
                                    .getTime();
                            PerformanceLog performanceLog = null;
                            if (aStartDate.getTime() < time
                                && anEndDate.getTime() > time) {
                                String firstValueToGet = "0";
                                if (aOneColumnQuery) {
                                    // With cpu_prc at index 5 this reads five fields and keeps the
                                    // fifth, the CPU share.
                                    for (int i = 0; i < firstColumnNumber;
                                        i++)
                                        {
                                            firstValueToGet = st.nextToken();
                                        }
                                    // Decimal values are cut at the dot and kept only if the whole
                                    // part is above zero: "12.7" stores 12, "0.4" is dropped.
                                    // Values without a dot are stored as they are, including 0.
                                    if (firstValueToGet.indexOf(".") != -1) {
                                        firstValueToGet =
                                            firstValueToGet.substring(
                                                0,
                                                firstValueToGet.indexOf("."));
                                        if (Long.parseLong(
                                            firstValueToGet.trim())
                                            > 0) {
                                            performanceLog =
                                                new PerformanceLog(
                                                    time,
                                                    Long.parseLong(
                                                        firstValueToGet.trim()));
                                            addToPerformance = true;
                                        }
                                    } else {
                                        performanceLog =
                                            new PerformanceLog(
                                                time,
                                                Long.parseLong(
                                                    firstValueToGet.trim()));
                                        addToPerformance = true;
                                    }
                                }
                                // Only samples built above are added, so a null entry never
                                // reaches the list.
                                if (addToPerformance) {
                                    performanceLogList.add(performanceLog);
                                }
                            }
                        }
                    }
                }
            } catch (
                FileNotFoundException fe) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Unable to find or open the hardware performance log file "
                        + prFilename);
                throw new PerformanceDataException(
                    "Unable to find or open the hardware performance log file "
                        + prFilename);
            } catch (
                IOException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Unable to read the hardware performance log file "
                        + prFilename);
                throw new PerformanceDataException(
                    "Unable to read the hardware performance log file "
                        + prFilename);
            } catch (
                IndexOutOfBoundsException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + prFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + prFilename);
            } catch (
                NumberFormatException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + prFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + prFilename);
            } catch (
                ParseException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + prFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + prFilename);
            } catch (
                NoSuchElementException e) {
                sendNotification(
                    NotificationId.INTCOM_PERFORMANCE,
                    "Invalid format in the hardware performance log file "
                        + prFilename);
                throw new PerformanceDataException(
                    "Invalid format in the hardware performance log file "
                        + prFilename);
            }
        } else {
            sendNotification(
                NotificationId.INTCOM_PERFORMANCE,
                "Trying to fetch unknown type of hardware performance");
            return null;
        }
        // Keyed by sample time, so two samples with the same timestamp keep only the later one.
        Map<Date,Long> theMapOfNumbers = new Hashtable<Date,Long>();
        GregorianCalendar theEndCal = new GregorianCalendar();
        theEndCal.setTime(anEndDate);
        GregorianCalendar theStartCal = new GregorianCalendar();
        theStartCal.setTime(aStartDate);
        int numIntervals = 0;
        // Counts intervals until the start passes the end, a partial last interval included: from
        // 10:00 to 12:30 in hours it steps to 11, 12 and 13, giving 3 buckets.
        while (theStartCal.before(theEndCal)) {
            numIntervals++;
            if (anInterval.equalsIgnoreCase(MINUTES_STRING)) {
                theStartCal.add(Calendar.MINUTE, 1);
            } else if (anInterval.equalsIgnoreCase(HOURS_STRING)) {
                theStartCal.add(Calendar.HOUR, 1);
            } else if (anInterval.equalsIgnoreCase(DAYS_STRING)) {
                theStartCal.add(Calendar.DAY_OF_MONTH, 1);
            } else if (anInterval.equalsIgnoreCase(WEEKS_STRING)) {
                theStartCal.add(Calendar.DAY_OF_MONTH, 7);
            }
        }
        theStartCal.setTime(aStartDate);
        theEndCal.setTime(aStartDate);
        // Samples are already restricted to the requested range; this only moves them into the
        // time-keyed map.
        for (int i = 0; i < performanceLogList.size(); i++) {
            PerformanceLog performanceLog =
                performanceLogList.get(i);
            theMapOfNumbers.put(
                new Date(performanceLog.getTimestamp()),
                new Long(performanceLog.getAmount()));
        }
        int indexOfDates = 0;
        int indexOfNumbers = 0;
        theStartCal.setTime(aStartDate);
        theEndCal.setTime(aStartDate);
        long[][] theNumbers = new long[2][numIntervals];
        // Sorting the times ascending lets one pass through theDates fill the buckets in order
        // without going back.
        Date[] theDates = theMapOfNumbers.keySet().toArray(new Date[0]);
        Arrays.sort(theDates);
        boolean endReached = false;
        // Each pass covers the half-open bucket from theStartCal up to theEndCal, which is
        // advanced by one interval first.
        while (!endReached) {
            if (anInterval.equalsIgnoreCase(MINUTES_STRING)) {
                theEndCal.add(Calendar.MINUTE, 1);
            } else if (anInterval.equalsIgnoreCase(HOURS_STRING)) {
                theEndCal.add(Calendar.HOUR, 1);
            } else if (anInterval.equalsIgnoreCase(DAYS_STRING)) {
                theEndCal.add(Calendar.DAY_OF_MONTH, 1);
            } else if (anInterval.equalsIgnoreCase(WEEKS_STRING)) {
                theEndCal.add(Calendar.DAY_OF_MONTH, 7);
            }
            // temp starts at 0, so a bucket whose samples are all negative, or a bucket with no
            // samples, reports 0.
            long addedValues = 0;
            long temp = 0;
            int samples = 0;
            // For now, store the extreme:
            while (indexOfDates < theDates.length
                && !theDates[indexOfDates].before(theStartCal.getTime())
                && theDates[indexOfDates].getTime() < theEndCal.getTime().getTime()) {
                // For "process_me" values are summed for an average; for any other column only the
                // largest value is kept.
                if (aColumnName.equals("process_me")) { 
                    addedValues +=
                        theMapOfNumbers.get(theDates[indexOfDates]).longValue();
                    theNumbers[1][indexOfNumbers] = 0;
                } else {
                    if (theMapOfNumbers.get(theDates[indexOfDates]).longValue() > temp) {
                        temp =
                            theMapOfNumbers.get(theDates[indexOfDates]).longValue();
                    }
                }
                indexOfDates++;
                samples++;
            }
            // Integer division: samples 3, 7 and 5 give 15 / 3 = 5 for "process_me", and 7 as the
            // maximum otherwise.
            if (samples != 0 && aColumnName.equals("process_me")) {
                theNumbers[1][indexOfNumbers] = addedValues / samples;
            } else {
                theNumbers[1][indexOfNumbers] = temp;
            }
            // Row 0 carries the bucket's position, not a time value.
            theNumbers[0][indexOfNumbers] = indexOfNumbers;
            indexOfNumbers++;
            // The next bucket starts where this one ended, so buckets never overlap or leave gaps.
            theStartCal.setTime(theEndCal.getTime());
            // Stops when every bucket is filled or every sample is used; buckets not reached keep
            // Java's default 0 in both rows, except that row 0 then also holds 0 instead of the
            // index.
            if (indexOfNumbers >= theNumbers[0].length
                || indexOfDates >= theDates.length) {
                endReached = true;
            }
        }
        return theNumbers;
    }

	/**
	 * Column order of a vm log line: index 0 is the timestamp and each later index is that field's
	 * position after it, which the column lookups in getHardwareStatistics depend on.
	 */
	private static final String[] createVMStatRecord() {
		String[] vmStatRecord =
			new String[] {
				"time CHAR(23)",
				"kthr_r",
				"kthr_b",
				"kthr_w",
				"memory_swap",
				"memory_free",
				"page_si",
				"page_so",
				"page_pi",
				"page_po",
				"page_fr",
				"page_de",
				"page_sr",
				"faults_in",
				"faults_sy",
				"faults_cs",
				"cpu_us",
				"cpu_sy",
				"cpu_id" };
		return vmStatRecord;
	}

	/**
	 * Column order of an io log line: three metrics for each of four disks, positioned after the
	 * timestamp at index 0.
	 */
	private static final String[] createIOStatRecord() {
		String[] ioStatRecord =
			new String[] {
				"time CHAR(23)",
				"d1_kps",
				"d1_tps",
				"d1_serv",
				"d2_kps",
				"d2_tps",
				"d2_serv",
				"d3_kps",
				"d3_tps",
				"d3_serv",
				"d4_kps",
				"d4_tps",
				"d4_serv" };
		return ioStatRecord;
	}

	/**
	 * Column order of a process log line; p_group and cpu_prc positions are looked up by name when
	 * filtering by process.
	 */
	private String[] createPRStatRecord() {
		String[] prStatRecord =
			new String[] {
				"time CHAR(23)",
				"s_name",
				"p_group",
				"p_name",
				"p_id",
				"cpu_prc",
				"cpu_num" };
		return prStatRecord;
	}

	/**
	 * For performance errors, the first one is sent and the rest are suppressed until a cease
	 * resets the latch. A cease is sent only if an error was sent before. Every other id is always
	 * sent.
	 */
	private void sendNotification(int id, String text) {
		if (id == NotificationId.INTCOM_PERFORMANCE) {
			if (performanceErrorSent == false) {
				Services.notify(id, text);
				performanceErrorSent = true;
			}
		} else if (id == NotificationId.INTCOM_PERFORMANCE_CEASE) {
			if (performanceErrorSent == true) {
				Services.notify(id);
				performanceErrorSent = false;
			}
		} else {
			Services.notify(id, text);
		}
	}

	/**
	 * Periodically re-registers the node with the registry.
	 */
	private class ReRegistrationTask extends SchedulableTask {
		/**
		 * Node whose register method is called on each run.
		 */
		private NodeImpl myNode;
		/**
		 * Absolute time in milliseconds of the next planned run.
		 */
		private long myExecTime;
		/**
		 * Period in milliseconds.
		 */
		private int myPeriod;

		/**
		 * Scheduling a repeating task
		 * 
		 * @param period
		 *            period for repeats in seconds
		 */
		public ReRegistrationTask(NodeImpl node, int period) {
			myNode = node;
			// Seconds are turned into milliseconds: 30 becomes 30000.
			myPeriod = 1000 * period;
			// The first run is one full period away, since initialize has just registered the
			// node.
			myExecTime = System.currentTimeMillis() + myPeriod;

		}

		public void execute() {
			try {
				// A failed attempt is silently ignored and simply retried on the next period.
				myNode.register();
			}
			// thrown if Manager is not available
			catch (ServiceNotAvailableException e) {
			}
			// The next time is counted from the end of this attempt, so a slow registration pushes
			// later runs back.
			myExecTime = System.currentTimeMillis() + myPeriod;
		}

		public long getNextPlannedExecTime() {
			return myExecTime;
		}

	}

	public boolean isThroughputMetersEnabled() throws RemoteException {
		// Reported as enabled for every node.
		return true;
	}

    /**
     * Returns the lines of the server list file named by the profile, one entry per line as read.
     * Unlike getHardwareStatistics, a profile load failure here throws PerformanceDataException
     * after the notification.
     */
    public Vector<String> getServerList() throws RemoteException, PerformanceDataException {
        String etcDirectory =
            Services.getEtcPath() + File.separator + "performance";
        String profileFilename =
            etcDirectory + File.separator + "hwSupervision.profile";
        String varDirectory = Services.getVarPath() + File.separator + "performance";
        cmg.hwsupervision.Profile theProfile = new cmg.hwsupervision.Profile(profileFilename);
        try {
            theProfile.load();
        } catch (
            IOException exc) {
            sendNotification(
                NotificationId.INTCOM_PERFORMANCE,
                "Invalid format in the hardware performance profile file "
                    + profileFilename);
            throw new PerformanceDataException(
                "Invalid format in the hardware performance profile file "
                    + profileFilename);
        }
        String slFilename =
            varDirectory + File.separator + theProfile.getSlFile();
        String line = "";
        // Initial capacity 10, growing by 10 entries at a time.
        Vector<String> serverList = new Vector<String>(10, 10);
        boolean endOfFile = false;
        try (BufferedReader logFile = new BufferedReader(new FileReader(slFilename))) {
            while (!endOfFile) {
                line = logFile.readLine();
                // Reading stops at end of file or at the first empty line, whichever comes first.
                if (line == null || line.equals("")) {
                    endOfFile = true;
                } else {
                    serverList.add(line);
                }
            }
            // Returning from inside the try-with-resources still closes the reader.
            return serverList;
        } catch (
            FileNotFoundException fe) {
            sendNotification(
                NotificationId.INTCOM_PERFORMANCE,
                "Unable to find or open the performance log file " + slFilename);
            throw new PerformanceDataException(
                "Unable to find or open the performance log file " + slFilename);
        } catch (
            IOException e) {
            sendNotification(
                NotificationId.INTCOM_PERFORMANCE,
                "Unable to read the performance log file " + slFilename);
            throw new PerformanceDataException(
                "Unable to read the performance log file " + slFilename);
        } catch (
            IndexOutOfBoundsException e) {
            sendNotification(
                NotificationId.INTCOM_PERFORMANCE,
                "Invalid format in the performance log file " + slFilename);
            throw new PerformanceDataException(
                "Invalid format in the performance log file " + slFilename);
        } catch (
            NumberFormatException e) {
            sendNotification(
                NotificationId.INTCOM_PERFORMANCE,
                "Invalid format in the performance log file " + slFilename);
            throw new PerformanceDataException(
                "Invalid format in the performance log file " + slFilename);
        } catch (
            NoSuchElementException e) {
            sendNotification(
                NotificationId.INTCOM_PERFORMANCE,
                "Invalid format in the performance log file " + slFilename);
            throw new PerformanceDataException(
                "Invalid format in the performance log file " + slFilename);
        }
    }

    /**
     * For each entry, the key is passed through to Services.notify, and the value is looked up in
     * NotificationId to get both the numeric id and its description.
     */
    public void generateNotification(Map<String, String> notificationTable)
        throws RemoteException {
        Iterator<String> keys = notificationTable.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            // A null value throws NullPointerException and stops the loop, so entries after it are
            // not sent.
            String value = notificationTable.get(key).toString();
            Services.notify(
                key,
                NotificationId.getNotificationId(value),
                NotificationId.getNotificationInfo(value).getDescription());
        }
    }
}
