package cmg.services;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Virtual machine, i.e. a Registry or client that can register objects or listen to event.
 *
 */

interface VM extends Remote {

	/**
	 * Component types
	 */
	public static final int CLIENT 			= 1;
	public static final int REGISTRY 		= 2;
	public static final int SERVER 			= 3;
	public static final int MANAGER 		= 5;
	public static final int ALARMSERVER	     = 7;
	
	public void check () throws RemoteException;

	public Event[] getEvents() throws RemoteException;

	public String getId() throws RemoteException;

	public String getHost() throws RemoteException;

	public String getComponentType() throws RemoteException;

	public void setRegistry( Registry registry) throws RemoteException;

	public int getPort() throws RemoteException;

	public String getComponentName() throws RemoteException;
}
