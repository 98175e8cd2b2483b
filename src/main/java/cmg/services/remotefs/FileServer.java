package cmg.services.remotefs;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The manager's server of remote files.
 */
public interface FileServer extends Remote {

	/**
	 * @return the port on which the file server is exported
	 */
	int getPort() throws RemoteException;
}
