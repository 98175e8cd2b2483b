package cmg.services;

import java.rmi.RemoteException;

/**
 * Config manager with the additional unlockAll operation.
 */
public interface TrueConfigManager extends ConfigManager {

	/**
	 * Unlocks everything for the given id.
	 * @throws RemoteException
	 */
	void unlockAll(String uid) throws RemoteException ;

	
}
