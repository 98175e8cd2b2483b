package cmg.services;

import cmg.logging.LoggerFactory;
import cmg.logging.LoggerManager;
import cmg.logging.profiles.AlarmLogFileProfile;
import cmg.logging.profiles.LoggerProfile;
import cmg.mgmt.alarm.Alarm;
import cmg.mgmt.alarm.AlarmHandler;
import cmg.mgmt.alarm.NotificationSubscriber;
import cmg.mgmt.notification.NotificationLog;
import cmg.mgmt.notification.NotificationServer;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The alarm server <br>
 * 
 * <b>Uses interfaces : </b>
 * <ul>
 * <li>AlarmServer</li>
 * </ul>
 */
public class AlarmServerImpl extends NodeImpl implements AlarmServer { 
	
	/** The alarm handler */
	private AlarmHandler myAlarmHandler = new AlarmHandler();
	/** True from start() to stop(): the notification server runs with this server's subscribers. */
	private boolean started = false;
	private static final String LOGGER_NAMESPACE = "module.Online Module";
	
	public AlarmServerImpl() throws ServiceNotAvailableException, Exception {
		super(PortHandler.getAlarmServerRmi());
	}
	
	public void preRegistrationInitialisation() throws Exception {
		super.preRegistrationInitialisation();
		LoggerFactory logFactory = LoggerFactory.getLoggerFactory();
		LoggerProfile profile = config.getProfile(LoggerProfile.class);
		logFactory.setLoggerProfile(profile);
		logFactory.setupAlarmServerLogs(config.getProfile(AlarmLogFileProfile.class));
		NotificationServer.instance().initialize(PortHandler.getAlarmServerDutp(), 20000);
		getAlarmHandler().initialize();
		getLogger().info("All loggers initiated");
		LoggerManager.updateTreeString(profile, null);
	}
	
	public synchronized void start() throws RemoteException, PermissionException {
		getLogger().finer("Starting alarm server by request");
		if (started) {
			return;
		}
		// stop() terminated the handler: it registers again (a failure is retried by the
		// re-registration of the node)
		try {
			getAlarmHandler().register();
		} catch (ServiceNotAvailableException e) {
			getLogger().warning("Alarm handler not registered: " + e.getMessage());
		}
		NotificationServer.instance().subscribe(new NotificationSubscriber(getAlarmHandler()));
		NotificationServer.instance().subscribe(new NotificationLog());
		NotificationServer.instance().start();
		started = true;
	}
	
	public void notifyUpdate()throws Exception {
		LoggerProfile profile = config.getProfile(LoggerProfile.class);
		LoggerManager.setLogChanges(profile);
		LoggerManager.saveLoggers(profile);
		LoggerManager.updateTreeString(profile, null);
		// setSystemSettings saved the file before the changes were applied; the saved levels
		// are written now, so they are restored at the next start.
		config.save();
	}
	
	public synchronized void stop() throws RemoteException, PermissionException {
		getLogger().finer("Stopping alarm server by request");
		NotificationServer.instance().terminate();
		getAlarmHandler().terminate();
		started = false;
	}
	
	
	/**
	 * @return a List<Alarm> with current active alarms.
	 */
	public List<Alarm> getActiveAlarmList() throws RemoteException {
		return getAlarmHandler().getActiveAlarmList();
	}
	
	public void acknowledgeAlarm(int theAlarmId, String theSource) throws RemoteException {
		String user;
		if (cmg.services.Services.user != null) {
			user = cmg.services.Services.user.getName();
		} else {
			user = "Indeterminate";
		}
		getAlarmHandler().acknowledge(theAlarmId, theSource, user, cmg.services.Services.getLocalVMId());
	}
	
	public void ceaseAlarm(int theAlarmId, String theSource) throws RemoteException {
		String user;
		if (cmg.services.Services.user != null) {
			user = cmg.services.Services.user.getName();
		} else {
			user = "Indeterminate";
		}
		getAlarmHandler().cease(theAlarmId, theSource, user, cmg.services.Services.getLocalVMId());
	}
	
	/**
	 * @return the one alarm handler of this alarm server.
	 */
	public AlarmHandler getAlarmHandler() {
		return myAlarmHandler;
	}
	
	/**
	 * Registers this node and then its alarm handler.
	 */
	public void register() throws ServiceNotAvailableException {
		super.register();
		getAlarmHandler().register();
	}

}
