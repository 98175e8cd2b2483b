package cmg.services;

import cmg.authorisation.LicenseException;
import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.transaction.Transaction;
import cmg.services.compiler.CompilerService;
import cmg.services.config.ActivityProfile;
import cmg.services.config.BaseSystem;
import cmg.services.mapevent.EventFactory;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * 
 * Remote interface of an activity. 
 *
 */
public interface Activity extends Remote {

	/**
	 * Initializes the activity. 
	 * 
	 * @throws RemoteException
	 * @throws LicenseException
	 * @throws Exception
	 */
	void initialize() throws RemoteException, LicenseException, Exception;

	/**
	 * Ends the activity. Callers should treat it as no longer alive afterwards, and it may be
	 * called again by its own licence check.
	 */
	void cleanup() throws RemoteException;

	String getName() throws RemoteException;

	Node getNode() throws RemoteException;

	ActivityProfile getProfile() throws RemoteException;

	/**
	 * Call this before initialize. The implementation reads the out connections and the licence
	 * key item from this system.
	 */
	public void setSystem(BaseSystem sys) throws RemoteException;

	public BaseSystem getSystem() throws RemoteException;

	/**
	 * Stores the configuration name, which belongsTo returns unchanged.
	 */
	public void assignTo(String configuration) throws RemoteException;

	public String belongsTo() throws RemoteException;

	/**
	 * Returns the event factory of the configuration.
	 */
	public EventFactory getEventFactory() throws RemoteException;

	/**
	 * Returns the compiler service of the configuration. 
	 */
	public CompilerService getCompilerService() throws RemoteException;

	/**
	 * Processes a single transaction, and reports results. 
	 * 
	 * @param transaction
	 */
	public ProcessingResults process(Transaction transaction)
			throws RemoteException;
}
