/*
 * Remote contract for alarm server nodes: start and stop them, acknowledge or cease an alarm by id
 * for a user, and list active alarms.
 */
package cmg.services;

import cmg.mgmt.alarm.Alarm;

import java.rmi.RemoteException;
import java.util.List;

public interface AlarmServer extends Node{

	public void start() throws RemoteException, PermissionException;

	public void stop() throws RemoteException, PermissionException;

	 public void acknowledgeAlarm(int alarmId, String user) throws RemoteException;
	
	 public void ceaseAlarm(int alarmId, String user) throws RemoteException;
	 
	 public List<Alarm> getActiveAlarmList() throws RemoteException;

}
