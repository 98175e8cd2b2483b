/*
 * Declares the remote user-management operations that User's static helpers reach through
 * Services, either via the registry or directly. Each call can fail with RemoteException, which
 * User wraps as ServiceNotAvailableException.
 */
package cmg.services;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;

interface UserManager extends Remote {
	User openSession(String name, String password, VM vm)
			throws RemoteException, IllegalArgumentException,
			ServerNotActiveException;

	int getRights(String name) throws RemoteException;

	/**
	 * rights takes a User level constant; User.create with a String level maps names like Admin to
	 * these numbers before calling.
	 */
	void createUser(String name, String password, int rights)
			throws RemoteException, IllegalArgumentException,
			PermissionException, IOException;

	void changePassword(String oldPwd, String newPwd) throws RemoteException,
			IllegalArgumentException, ServiceNotAvailableException;

	void changeRights(String userName, int newRights) throws RemoteException,
			IllegalArgumentException, ServiceNotAvailableException,
			PermissionException;

	void setPassword(String userName, String password) throws RemoteException,
			IllegalArgumentException, ServiceNotAvailableException,
			PermissionException;

	void deleteUser(String name) throws RemoteException,
			IllegalArgumentException, PermissionException, IOException;

	/**
	 * User passes a bare VM id from getClientUser, or "vmId:port" from getClientUserWithPort.
	 */
	User getUser(String theVMId) throws RemoteException;

	User[] listUsers() throws RemoteException;
}
