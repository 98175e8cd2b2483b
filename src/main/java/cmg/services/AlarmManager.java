/*
 * Declares the remote operations for reading the alarm log and the active alarms, fetching,
 * storing and removing alarm configurations keyed by integer id, and passing on alarm profile
 * updates; each call crosses RMI, so each can fail with RemoteException.
 */
package cmg.services;

import cmg.mgmt.alarm.Alarm;
import cmg.mgmt.alarm.AlarmConfigHolder;
import cmg.mgmt.alarm.AlarmConfigurationException;
import cmg.mgmt.alarm.AlarmProfile;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Interface for RMI-capable alarm manager
 */
public interface AlarmManager extends Remote {

	List<Alarm> getAlarmLog() throws RemoteException;

	List<Alarm> getActiveAlarmList() throws RemoteException, ServiceNotAvailableException;

	void notifyUpdate(AlarmProfile profile) throws RemoteException;

	List<Integer> getAlarmIdList() throws RemoteException;

	AlarmConfigHolder getAlarmConfig(Integer id) throws RemoteException;

	void setAlarmConfig(AlarmConfigHolder holder) throws RemoteException, AlarmConfigurationException;

	void removeAlarm(Integer id) throws RemoteException, AlarmConfigurationException;

	Object[] getNotificationsList() throws RemoteException;

}
