/*
 * Runs as an RMI-exported alarm manager. It writes incoming alarm events to a log, which is a file
 * unless notifyUpdate selects the database, and it reads that log back. It also maintains
 * AlarmConfig.ini, which binds notification ids to alarm definitions. The constructor reads the
 * alarm profile, opens the log handler, exports and registers the object, and then connects an
 * event monitor that feeds handleEvent. Every configuration edit reads the file, checks
 * configsComplete, changes the list, saves it through saveConfigs with a .bak rotation, and raises
 * an AlarmConfigEvent built from a fresh read. Status problems go through sendNotification, whose
 * per-category flags keep a raise from repeating until it is ceased.
 */
package cmg.services;

import cmg.logging.LoggerFactory;
import cmg.mgmt.alarm.Alarm;
import cmg.mgmt.alarm.AlarmConfigHolder;
import cmg.mgmt.alarm.AlarmConfigurationException;
import cmg.mgmt.alarm.AlarmProfile;
import cmg.mgmt.alarm.event.AlarmConfigEvent;
import cmg.mgmt.alarm.event.AlarmEvent;
import cmg.mgmt.alarm.event.AlarmHandlerStartEvent;
import cmg.mgmt.alarm.event.AlarmManagerFilter;
import cmg.mgmt.alarm.event.AlarmManagerMonitor;
import cmg.mgmt.alarm.event.AlarmProfileEvent;
import cmg.mgmt.notification.NotificationId;
import cmg.mgmt.notification.NotificationInfo;
import cmg.services.config.Property;
import cmg.services.database.DBConnection;
import cmg.services.security.SecureRemoteObject;
import cmg.util.LoggingHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

public class AlarmManagerImpl extends SecureRemoteObject implements
		AlarmManager {

	private AlarmManagerMonitor alarmManagerMonitor;
	private EventFilter alarmManagerFilter;
	private LoggingHandler myLoggingHandler;
	/**
	 * SimpleDateFormat is not thread-safe, and handleEvent and getAlarmLog can run on different
	 * threads, so each thread gets its own formatter. This pattern is the first field that
	 * handleEvent writes and getAlarmLog parses in Alarm.log, so changing it makes older log lines
	 * unreadable.
	 */
	private ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));
	/**
	 * The configuration lives in an alarm subdirectory of the etc path; the constructor checks or
	 * creates this directory, and myFilename points at AlarmConfig.ini inside it.
	 */
	private String directory = Services.getEtcPath() + File.separator + "alarm";
	private String myFilename = directory + File.separator
			+ "AlarmConfig.ini";
	// notification flags
	private boolean profileNotificationRaised = false;
	private boolean logNotificationRaised = false;
	private boolean configNotificationRaised = false;
	private boolean rmiNotificationRaised = false;
	// to choose between database and file
	private boolean useDatabase = false;
	// false after a read of the config file that stopped at an unreadable line
	private boolean configsComplete = false;
	private Logger myLogger;
	private static final String LOGGER_NAMESPACE = "module.Alarm Management.Alarm Manager";

	/**
	 * Order matters here: the profile is read first so alarmLogSize is known before the log
	 * handler opens, and connectMonitor runs last, so handleEvent finds myLoggingHandler already
	 * set or left null.
	 */
	public AlarmManagerImpl() throws RemoteException,
			ServiceNotAvailableException {

		myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
		myLogger.info("AlarmManager created...");

		String logFilter = getClass().getName() + ":4";

		// Alarm logs
		int alarmLogSize = 1000000;
		// alarmLogSize stays at 1000000 when the profile cannot be read; otherwise the profile
		// value is multiplied by 1024, so a stored 1000 becomes 1024000.
		try {
			AlarmProfile alarmConfiguration = Services
					.getManager().getSystemSettings().getProfile(
							AlarmProfile.class);

			if (alarmConfiguration != null) {
				alarmLogSize = 1024 * alarmConfiguration.alarmLogSize
						.getIntValue();

				// A stored database destination is rewritten as file and the system settings are
				// saved, so the persisted profile no longer selects the database at the next
				// start.
				if (alarmConfiguration.loggingDestination.getValueAsString()
						.equals(AlarmProfile.TO_DATABASE)) {
					// switch the stored setting back to file
					alarmConfiguration.loggingDestination
							.setValueAsString(AlarmProfile.TO_FILE);
					Services.getManager().getSystemSettings().save();
				}

				// logging is always forced to file
				alarmConfiguration.loggingDestination = new Property(
						alarmConfiguration, AlarmProfile.TO_FILE,
						AlarmProfile.TO_FILE, false);

				// A successful read ceases a previously raised profile notification; if none was
				// raised, sendNotification sends nothing.
				sendNotification(
						NotificationId.INTCOM_ALARM_PROFILE_CEASE,
						"Got the Alarm Log profile");
			} else {
				sendNotification(NotificationId.INTCOM_ALARM_PROFILE,
						"Unable to get the Alarm Log profile");
			}
		} catch (Exception e) {
			// Any exception from the settings lookup is reported the same way as a null profile,
			// and construction continues with the default log size.
			sendNotification(NotificationId.INTCOM_ALARM_PROFILE,
					"Unable to get the Alarm Log profile");
		}

		// useDatabase is still false at this point, so construction always tries to open
		// Alarm.log. If that fails, myLoggingHandler stays null and handleEvent then writes
		// file-bound alarms nowhere.
		if (!useDatabase) {
			try {
				myLoggingHandler = new LoggingHandler("Alarm.log", logFilter,
						alarmLogSize, true);
				sendNotification(
						NotificationId.INTCOM_ALARMMGR_LOG_CEASE,
						"Opened the file Alarm.log in the log directory");
			} catch (IOException e) {
				sendNotification(
						NotificationId.INTCOM_ALARMMGR_LOG,
						"Unable to open or create the file Alarm.log in the log directory");
			}
		}

		SecureRemoteObject.exportObject(this, PortHandler.getAlarmManager());

		File alarmPath = new File(directory + File.separator);

		// An existing directory that cannot be written aborts construction, since saveConfigs
		// needs to write AlarmConfig.ini and its backup there; a missing directory is created
		// instead.
		if (alarmPath.exists()) {
			if (!alarmPath.canWrite()) {
				throw new ServiceNotAvailableException("Unable to write to "
						+ alarmPath);
			}
		} else {
			alarmPath.mkdir();
		}

		// Failing to register is not fatal: it raises an RMI notification and construction goes on
		// to connect the monitor.
		try {
			Services.getRegistry().register(this, Services.getLocalVM());
			sendNotification(NotificationId.INTCOM_ALARMMGR_RMI_CEASE,
					"Registered the Alarm Manager");
		} catch (IllegalStateException ise) {
			sendNotification(NotificationId.INTCOM_ALARMMGR_RMI,
					"Unable to register the Alarm Manager");
		}
		connectMonitor();
	}

	/**
	 * Both checked exceptions raise the same RMI notification, and the monitor and filter fields
	 * keep whatever was assigned before the failure.
	 */
	private void connectMonitor() {
		try {
			this.alarmManagerMonitor = new AlarmManagerMonitor(this);
			this.alarmManagerFilter = new AlarmManagerFilter();
			Services.register(this.alarmManagerMonitor, this.alarmManagerFilter,
					true);
		} catch (RemoteException e) {
			sendNotification(NotificationId.INTCOM_ALARMMGR_RMI,
					"Unable to register a RMI monitor for the Alarm Manager");
		} catch (ServiceNotAvailableException e) {
			sendNotification(NotificationId.INTCOM_ALARMMGR_RMI,
					"Unable to register a RMI monitor for the Alarm Manager");
		}
	}

	/**
	 * Dispatch uses exact class equality, so subclasses of AlarmEvent or AlarmHandlerStartEvent
	 * are ignored, as are all other event types.
	 */
	public void handleEvent(Event event) {
		if (event.getClass() == AlarmEvent.class) {
			AlarmEvent alarmEvent = (AlarmEvent) event;
			Alarm alarm = alarmEvent.getAlarm();
			// Only notifyUpdate turns useDatabase on. Database failures, including a
			// NullPointerException from the lookup chain, raise a log notification instead of
			// propagating to the caller.
			if (useDatabase) {
				try {
					DBConnection dbConnection = Services.getDBManager()
							.getDbConnection();
					dbConnection.insertInOnlineAlarmLog(alarm.getEventTime(),
							alarm.getSeverity(), alarm.getAlarmId(), alarm
									.getState(), alarm.getNotificationType(),
							alarm.getProbableCause(), alarm
									.getSpecificProblem(), alarm
									.getAdditionalText());
					sendNotification(
							NotificationId.INTCOM_ALARMMGR_LOG_CEASE,
							"Saved an Alarm to the database failed");
				} catch (ServiceNotAvailableException e) {

					sendNotification(
							NotificationId.INTCOM_ALARMMGR_LOG,
							"Unable to reach the database. Saving an Alarm to the database failed");
				} catch (RemoteException e) {

					sendNotification(
							NotificationId.INTCOM_ALARMMGR_LOG,
							"Unable to reach the database. Saving an Alarm to the database failed");
				} catch (NullPointerException e) {

					sendNotification(
							NotificationId.INTCOM_ALARMMGR_LOG,
							"Unable to reach the database. Saving an Alarm to the database failed");
				}
			} else {
				// The CSV field order is date, severity, alarmId, state, notificationType,
				// probableCause, specificProblem, additionalText, and getAlarmLog parses exactly
				// this order, so the two must change together. For example, severity 2, alarmId 17
				// and state 1 give a line starting with the timestamp followed by 2,17,1.
				if (myLoggingHandler != null) {
					StringBuffer logBuf = new StringBuffer(dateFormat.get()
							.format(new Date(alarm.getEventTime())));
					logBuf.append(",");
					logBuf.append(alarm.getSeverity());
					logBuf.append(",");
					logBuf.append(alarm.getAlarmId());
					logBuf.append(",");
					logBuf.append(alarm.getState());
					logBuf.append(",");
					logBuf.append(alarm.getNotificationType());
					logBuf.append(",");
					logBuf.append(alarm.getProbableCause());
					logBuf.append(",");
					logBuf.append(alarm.getSpecificProblem());
					logBuf.append(",");
					logBuf.append(alarm.getAdditionalText());
					myLoggingHandler.insertInSpecificLog(this.getClass()
							.getName(), logBuf.toString());
				}
			}
		} else if (event.getClass() == AlarmHandlerStartEvent.class) {
			// On handler start, the current definitions are pushed first through
			// updateAlarmConfig. Then the profile's implementation value is raised as an
			// AlarmProfileEvent with false as its second argument, whereas notifyUpdate passes
			// true.
			updateAlarmConfig();
			try {
				AlarmProfile alarmConfiguration = Services
						.getManager().getSystemSettings().getProfile(
								AlarmProfile.class);

				if (alarmConfiguration != null) {
					String alarmVersion = alarmConfiguration.alarmImplementation
							.getValueAsString();
					Services.raise(new AlarmProfileEvent(alarmVersion, false));
					sendNotification(
							NotificationId.INTCOM_ALARM_PROFILE_CEASE,
							"Sent the settings to the Alarm Server");
				} else {
					sendNotification(NotificationId.INTCOM_ALARM_PROFILE,
							"Unable to send the settings to the Alarm Server");
				}
			} catch (Exception e) {
				sendNotification(NotificationId.INTCOM_ALARM_PROFILE,
						"Unable to send the settings to the Alarm Server");
			}
		}
	}

	/**
	 * Nothing is cached: each AlarmConfigEvent carries the file's contents as read at that moment.
	 */
	private void updateAlarmConfig() {
		Services.raise(new AlarmConfigEvent(getConfigs()));
	}

	private List<Alarm> getConfigs() {
		return readConfigFile(this.myFilename);
	}

	/**
	 * Reads config lines of the form
	 * notificationId,alarmId,severity,raiseCeaseFlag,notificationType,probableCause,specificProblem,additionalText.
	 * Reading stops at the first empty line, so any lines after a blank line are ignored. On a
	 * parse or read error, the alarms parsed so far are returned and configsComplete is false, so
	 * that setAlarmConfig and removeAlarm do not save them over the file.
	 */
	private synchronized List<Alarm> readConfigFile(String AFileName) {
		List<Alarm> configs = new ArrayList<Alarm>();
		boolean endOfFile = false;
		// The flag is reset before reading, so a caller sees true only if this particular read
		// finished or found no file.
		configsComplete = false;

		try {
			BufferedReader configFile = new BufferedReader(new FileReader(
					AFileName));

			while (!endOfFile) {
				String s = configFile.readLine();
				if ((s != null) && (!s.equals(""))) {

					// Seven integer fields are cut off comma by comma, and the rest of the line
					// becomes additionalText, which may itself contain commas. For example,
					// 101,5,2,1,3,4,6,Disk full, retry gives notificationId 101, alarmId 5,
					// severity 2, raise/cease flag 1, notificationType 3, probableCause 4,
					// specificProblem 6 and text "Disk full, retry". A missing comma makes indexOf
					// return -1, and substring then throws IndexOutOfBoundsException.
					int index = s.indexOf(',');
					int notificationId = Integer.parseInt(s
							.substring(0, index));
					int lastIndex = index + 1;
					index = s.indexOf(',', lastIndex);
					int alarmId = Integer.parseInt(s.substring(lastIndex,
							index));
					lastIndex = index + 1;
					index = s.indexOf(',', lastIndex);
					int severity = Integer.parseInt(s.substring(lastIndex,
							index));
					lastIndex = index + 1;
					index = s.indexOf(',', lastIndex);
					int raiseCeaseFlag = Integer.parseInt(s.substring(
							lastIndex, index));
					lastIndex = index + 1;
					index = s.indexOf(',', lastIndex);
					int notificationType = Integer.parseInt(s.substring(
							lastIndex, index));
					lastIndex = index + 1;
					index = s.indexOf(',', lastIndex);
					int probableCause = Integer.parseInt(s.substring(lastIndex,
							index));
					lastIndex = index + 1;
					index = s.indexOf(',', lastIndex);
					int specificProblem = Integer.parseInt(s.substring(
							lastIndex, index));
					index++;
					String additionalText = s.substring(index);

					// The Alarm constructor takes alarmId before notificationId, the reverse of
					// the file order; saveConfigs writes notificationId first again.
					Alarm alarm = new Alarm(alarmId, notificationId, severity,
							raiseCeaseFlag, notificationType, probableCause,
							specificProblem, additionalText);

					configs.add(alarm);
				} else {
					endOfFile = true;
				}
			}

			configFile.close();
			configsComplete = true;
			sendNotification(NotificationId.INTCOM_ALARMMGR_CONFIG_CEASE,
					"Opened the config file " + AFileName);
			return configs;
		} catch (FileNotFoundException e) {
			// A missing file counts as complete, so the first setAlarmConfig can proceed with an
			// empty list and create the file.
			configsComplete = true;
			sendNotification(NotificationId.INTCOM_ALARMMGR_CONFIG,
					"Unable to find or open the config file " + AFileName);
		} catch (IOException e) {
			sendNotification(NotificationId.INTCOM_ALARMMGR_CONFIG,
					"Unable to read the config file " + AFileName);
		} catch (IndexOutOfBoundsException e) {
			sendNotification(NotificationId.INTCOM_ALARMMGR_CONFIG,
					"Invalid format in the config file " + AFileName);
		} catch (NumberFormatException e) {
			sendNotification(NotificationId.INTCOM_ALARMMGR_CONFIG,
					"Invalid format in the config file " + AFileName);
		}

		// This is reached only after an exception and returns the alarms parsed before the
		// failure.
		return configs;
	}

	private static synchronized void saveConfigs(List<Alarm> configs,
			String AFilename) throws AlarmConfigurationException {

		File configFile = new File(AFilename);

		// The current file is moved to AFilename.bak before writing, and an old backup is deleted
		// first because File.renameTo may fail when the target exists. Either failure throws
		// before anything is written, leaving the current file untouched.
		if (configFile.exists()) {
			File backup = new File(AFilename + ".bak");
			if (backup.exists() && !backup.delete()) {
				throw new AlarmConfigurationException(
						"Failed to remove backup file, '" + AFilename
								+ ".bak'. Configuration has not been saved.");
			}

			if (!configFile.renameTo(backup)) {
				throw new AlarmConfigurationException(
						"Failed to create backup file, '" + AFilename
								+ ".bak'. Configuration has not been saved.");
			} else {
				configFile = new File(AFilename);
			}
		}

		try {
			// Append mode has no effect on old content because the previous file was renamed away,
			// so writing starts on a new file. Each line uses the field order readConfigFile
			// expects, with getRaiseAlarm in the fourth position.
			FileOutputStream fos = new FileOutputStream(configFile, true);
			PrintWriter printWriter = new PrintWriter(fos, true);
			Iterator<Alarm> iterator = configs.iterator();

			while (iterator.hasNext()) {
				Alarm alarm = iterator.next();

				String line = alarm.getNotificationId() + "," + alarm.getAlarmId()
						+ "," + alarm.getSeverity() + ","
						+ alarm.getRaiseAlarm() + ","
						+ alarm.getNotificationType()
						+ "," + alarm.getProbableCause() + ","
						+ alarm.getSpecificProblem() + ","
						+ alarm.getAdditionalText();
				printWriter.println(line);
			}

			fos.close();
			printWriter.close();
		} catch (FileNotFoundException e) {
			throw new AlarmConfigurationException(
					"Failed to create configuration file, '" + AFilename
							+ "'. Configuration has not been saved.");
		} catch (IOException ioe) {
			throw new AlarmConfigurationException(
					"Failed to write configuration file, '" + AFilename
							+ "'. Configuration has not been saved.");
		}

	}

	/**
	 * In database mode the rows come from getFromOnlineAlarmLog; otherwise Alarm.log under the var
	 * path's log directory is parsed in the field order handleEvent writes. Any failure returns
	 * the alarms read so far, or an empty list in database mode.
	 */
	public List<Alarm> getAlarmLog() throws RemoteException {
		List<Alarm> alarmLog = new ArrayList<Alarm>();
		if (useDatabase) {
			try {
				DBConnection dbConnection = Services.getDBManager()
						.getDbConnection();
				alarmLog = dbConnection.getFromOnlineAlarmLog();
				sendNotification(
						NotificationId.INTCOM_ALARMMGR_LOG_CEASE,
						"Registered a RMI monitor for the Alarm Manager");
			} catch (ServiceNotAvailableException e) {

				sendNotification(NotificationId.INTCOM_ALARMMGR_LOG,
						"Unable to register a RMI monitor for the Alarm Manager");
			} catch (RemoteException e) {

				sendNotification(NotificationId.INTCOM_ALARMMGR_LOG,
						"Unable to register a RMI monitor for the Alarm Manager");
			} catch (NullPointerException e) {

				sendNotification(NotificationId.INTCOM_ALARMMGR_LOG,
						"Unable to register a RMI monitor for the Alarm Manager");
			}
		} else {

			String filename = Services.getVarPath() + File.separator + "log"
					+ File.separator + "Alarm.log";

			boolean endOfFile = false;

			try {
				BufferedReader configFile = new BufferedReader(new FileReader(
						filename));

				while (!endOfFile) {
					String s = configFile.readLine();
					// Unlike readConfigFile, a blank line does not end the read. indexOf returns
					// -1 and substring(0, -1) throws, so the read ends and is reported as an
					// invalid format.
					if (s == null) {
						endOfFile = true;
					} else {
						int index = s.indexOf(',');

						String dateString = s.substring(0, index);
						long timestamp = dateFormat.get().parse(dateString).getTime();

						int lastIndex = index + 1;
						index = s.indexOf(',', lastIndex);
						int severity = Integer.parseInt(s.substring(lastIndex,
								index));

						lastIndex = index + 1;
						index = s.indexOf(',', lastIndex);
						int alarmId = Integer.parseInt(s.substring(lastIndex,
								index));

						lastIndex = index + 1;
						index = s.indexOf(',', lastIndex);
						int state = Integer.parseInt(s.substring(lastIndex,
								index));

						lastIndex = index + 1;
						index = s.indexOf(',', lastIndex);
						int notificationType = Integer.parseInt(s.substring(
								lastIndex, index));

						lastIndex = index + 1;
						index = s.indexOf(',', lastIndex);
						int probableCause = Integer.parseInt(s.substring(
								lastIndex, index));

						lastIndex = index + 1;
						index = s.indexOf(',', lastIndex);
						int specificProblem = Integer.parseInt(s.substring(
								lastIndex, index));

						index++;
						String additionalText = s.substring(index);

						// The constructor receives -1, an empty string and 0 for the arguments
						// that are not taken from the log line.
						Alarm alarm = new Alarm(timestamp, alarmId, -1, "",
								severity, state, notificationType,
								probableCause, specificProblem, 0,
								additionalText);

						alarmLog.add(alarm);
					}

				}
				configFile.close();
				sendNotification(NotificationId.INTCOM_ALARMMGR_LOG_CEASE,
						"Opened the alarm log file " + filename);
				return alarmLog;
			} catch (FileNotFoundException e) {

				sendNotification(NotificationId.INTCOM_ALARMMGR_LOG,
						"Unable to find or open the alarm log file " + filename);
			} catch (IOException e) {

				sendNotification(NotificationId.INTCOM_ALARMMGR_LOG,
						"Unable to read the alarm log file " + filename);
			} catch (IndexOutOfBoundsException e) {

				sendNotification(NotificationId.INTCOM_ALARMMGR_LOG,
						"Invalid format in the alarm log file " + filename);
			} catch (NumberFormatException e) {

				sendNotification(NotificationId.INTCOM_ALARMMGR_LOG,
						"Invalid format in the alarm log file " + filename);
			} catch (ParseException e) {

				sendNotification(NotificationId.INTCOM_ALARMMGR_LOG,
						"Invalid format in the alarm log file " + filename);
			}

		}
		return alarmLog;
	}

	/*
	 * #############################################################################################
	 * ############ ## ## API for Alarm connection and profile management
	 */

	/**
	 * Notifies the <code>AlarmManager</code> about the update of the Alarm
	 * profile
	 */
	public void notifyUpdate(AlarmProfile config) throws RemoteException {
		// raise modifications for handlers to find
		String alarmVersion = config.alarmImplementation.getValueAsString();
		Services
				.raise(new cmg.mgmt.alarm.event.AlarmProfileEvent(alarmVersion,
						true));

		// set log size in the file handler if using a file
		if (myLoggingHandler != null) {
			// set new log size
			myLoggingHandler.setAlarmLogSize(config.alarmLogSize.getIntValue());
		}

		// set flag to indicate wether the database or file is used
		if (config.loggingDestination.getValueAsString().equals(
				AlarmProfile.TO_DATABASE)) {
			// From here on, handleEvent and getAlarmLog use the database. Any destination value
			// other than TO_DATABASE, not only TO_FILE, selects the file.
			useDatabase = true;
		} else {
			useDatabase = false;
		}

	}

	/*
	 * #############################################################################################
	 * ############ ## ## API for Alarm Config Client(s)
	 */

	/**
	 * Returns the list of alarms that are defined by manager administrator
	 * present in the configuration file.
	 */
	public java.util.List<Integer> getAlarmIdList() throws RemoteException {
		// Each call re-reads the configuration file. Ids are deduplicated and sorted ascending, so
		// entries with alarm ids 7, 3, 7 give [3, 7]; a read error yields only the ids parsed
		// before it.
		List<Alarm> configList = getConfigs();
		List<Integer> alarmList = new ArrayList<Integer>();

		if (configList != null) {
			for (int i = 0; i < configList.size(); i++) {
				Integer id = Integer.valueOf((configList.get(i)).getAlarmId());
				if (!alarmList.contains(id)) {
					alarmList.add(id);
				}

				Collections.sort(alarmList);
			}

		}

		return alarmList;
	}

	/**
	 * Returns the alarm definition for the alarm definition for the alarm with
	 * the specified identity, from the configuration file
	 * @throws RemoteException
	 */
	public AlarmConfigHolder getAlarmConfig(Integer theAlarmId)
			throws RemoteException {
		// A null id is replaced by -1, so only definitions whose alarmId is -1 match.
		if(theAlarmId == null){
			theAlarmId = Integer.valueOf(-1);
		}
		List<Alarm> configs = getConfigs();
		AlarmConfigHolder aConfig = new AlarmConfigHolder(theAlarmId);

		int alarmId = theAlarmId.intValue();

		if (configs != null) {
			for (int i = 0; i < configs.size(); i++) {
				Alarm aAlarm = (configs.get(i));

				// A matching entry adds its notification to the raise list when its flag equals
				// Alarm.RAISE and to the cease list otherwise. Notification ids unknown to
				// NotificationId are left out of both lists. setAlarmInfo runs for every match, so
				// the holder ends up with the last matching entry's details.
				if (aAlarm.getAlarmId() == alarmId) {
					NotificationInfo info = NotificationId
							.getNotificationInfo(aAlarm.getNotificationId());
					if (info != null) {
						if (aAlarm.getRaiseAlarm() == Alarm.RAISE) {
							aConfig.addRaiseNotification(info);
						} else {
							aConfig.addCeaseNotification(info);
						}
					}
					aConfig.setAlarmInfo(aAlarm);

				}
			}
		}

		return aConfig;
	}

	/**
	 * Allows to set the alarm definition for the alarm with the specified
	 * identity
	 * @throws RemoteException, AlarmConfigurationException
	 */
	public void setAlarmConfig(AlarmConfigHolder theAlarm)
			throws RemoteException, AlarmConfigurationException {

		// The whole list is written back, so a partial read would drop every definition after the
		// bad line; the configsComplete check stops the save in that case.
		List<Alarm> configs = getConfigs();
		if (!configsComplete) {
			throw new AlarmConfigurationException(
					"Failed to read configuration file, '" + myFilename
							+ "'. Configuration has not been saved.");
		}

		// The first pass drops every existing entry of this alarm. Before anything is saved, it
		// also rejects the change if a notification in the holder is already bound to a different
		// alarm.
		for(Iterator configIterator = configs.iterator(); configIterator.hasNext(); ) {
			Alarm alarm = (Alarm) configIterator.next();
			Integer notificationId = Integer.valueOf(alarm.getNotificationId());
			// the raise and cease lists of the holder hold NotificationInfo objects
			NotificationInfo info = NotificationId.getNotificationInfo(alarm.getNotificationId());

			if (alarm.getAlarmId() == theAlarm.getId().intValue()) {
				configIterator.remove();
			} else if (theAlarm.getRaiseList().contains(info) 
					|| theAlarm.getCeaseList().contains(info)) {
				throw new AlarmConfigurationException("Notification "
						+ notificationId + " already bound to alarm "
						+ alarm.getAlarmId() + ".");
			}
		}

		// The first pass has already removed this alarm's entries and rejected any other alarm's
		// use, so the index search only finds entries added earlier in these loops. A notification
		// listed in both raise and cease therefore ends up as a single cease entry, because the
		// cease loop removes the raise entry added first.
		for(Iterator raiseIterator = theAlarm.getRaiseList().iterator(); raiseIterator.hasNext(); ) {
			Integer notification = Integer	.valueOf(((NotificationInfo) raiseIterator.next()).getId());
			int index = -1;
			for (int i = 0; i < configs.size(); i++)
				if (configs.get(i).getNotificationId() == notification.intValue()) index = i;
			if (index > -1) {
				configs.remove(index);
			}
			configs.add(new Alarm(theAlarm.getAlarmInfo(), notification.intValue(), Alarm.RAISE));
		}

		for(Iterator ceaseIterator = theAlarm.getCeaseList().iterator(); ceaseIterator.hasNext(); ) {
			Integer notification = Integer.valueOf(((NotificationInfo) ceaseIterator
							.next()).getId());
			int index = -1;
			for (int i = 0; i < configs.size(); i++)
				if (configs.get(i).getNotificationId() == notification.intValue()) index = i;
			if (index > -1) {
				configs.remove(index);
			}
			configs.add(new Alarm(theAlarm.getAlarmInfo(), notification
					.intValue(), 2));
		}
		
		// saveConfigs throws before the event is raised if the file cannot be written, so
		// listeners hear only of saved changes, and they receive the list re-read from disk.
		AlarmManagerImpl.saveConfigs(configs, myFilename);
		Services.raise(new AlarmConfigEvent(getConfigs()));

	}

	/**
	 * Allows to remove the alarm definition for the alarm with the specified
	 * identity
	 * @throws RemoteException, AlarmConfigurationException
	 */
	public void removeAlarm(Integer theAlarmId) throws RemoteException,
			AlarmConfigurationException {

		// This uses the same guard as setAlarmConfig. Every entry with the id is removed, and if
		// none match, the file is still rewritten with the same content and the previous version
		// becomes the .bak.
		List<Alarm> configs = getConfigs();
		if (!configsComplete) {
			throw new AlarmConfigurationException(
					"Failed to read configuration file, '" + myFilename
							+ "'. Configuration has not been saved.");
		}
		ListIterator iterator = configs.listIterator();

		while (iterator.hasNext()) {
			if (((Alarm) iterator.next()).getAlarmId() == theAlarmId
					.intValue()) {
				iterator.remove();
			}
		}

		AlarmManagerImpl.saveConfigs(configs, myFilename);
		Services.raise(new AlarmConfigEvent(getConfigs()));
	}

	/*
	 * #############################################################################################
	 * ############ ## ## API for Alarm Server(s)
	 */

	public List<Alarm> getActiveAlarmList() throws RemoteException,
			ServiceNotAvailableException {
		// Only nodes implementing AlarmServer are queried, and a null node array gives an empty
		// list. A RemoteException from any server propagates, and the alarms already collected are
		// discarded.
		List<Alarm> list = new ArrayList<Alarm>();
		Node[] nodes = Services.getNodes();

		for (int i = 0; nodes != null && i < nodes.length; i++) {
			if (nodes[i] instanceof AlarmServer) {
				list.addAll(((AlarmServer) nodes[i]).getActiveAlarmList());
			}
		}

		return list;
	}

	 /**
	  * Each of the four categories (profile, log, config, RMI) has a latch. A raise is sent only
	  * while its flag is clear and then sets it; a cease is sent only while the flag is set,
	  * clears it and carries no text. Repeated failures therefore produce one raise, and a success
	  * with nothing raised sends nothing. Any other id goes straight to Services.notify.
	  */
	 private void sendNotification(int id, String text) {
        if(id == NotificationId.INTCOM_ALARMMGR_LOG) {
            if(!logNotificationRaised) {
                Services.notify(id, text);
                logNotificationRaised = true;
            }
        } else if(id == NotificationId.INTCOM_ALARMMGR_LOG_CEASE) {
            if(logNotificationRaised) {
                Services.notify(id);
                logNotificationRaised = false;
            }
        } else if(id == NotificationId.INTCOM_ALARMMGR_CONFIG) {
            if(!configNotificationRaised) {
                Services.notify(id, text);
                configNotificationRaised = true;
            }
        } else if(id == NotificationId.INTCOM_ALARMMGR_CONFIG_CEASE) {
            if(configNotificationRaised) {
                Services.notify(id);
                configNotificationRaised = false;
            }
        } else if(id == NotificationId.INTCOM_ALARM_PROFILE) {
            if(!profileNotificationRaised) {
                Services.notify(id, text);
                profileNotificationRaised = true;
            }
        } else if(id == NotificationId.INTCOM_ALARM_PROFILE_CEASE) {
            if(profileNotificationRaised) {
                Services.notify(id);
                profileNotificationRaised = false;
            }
        } else if(id == NotificationId.INTCOM_ALARMMGR_RMI) {
            if(!rmiNotificationRaised) {
                Services.notify(id, text);
                rmiNotificationRaised = true;
            }
        } else if(id == NotificationId.INTCOM_ALARMMGR_RMI_CEASE) {
            if(rmiNotificationRaised) {
                Services.notify(id);
                rmiNotificationRaised = false;
            }
        } else {
        	 Services.notify(id, text);
        }
    }
	
	public Object[] getNotificationsList() throws RemoteException{
		// complete list of all known notifications
		return NotificationId.getNotifications().toArray();
	}

}
