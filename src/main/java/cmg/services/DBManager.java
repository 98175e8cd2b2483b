package cmg.services;

import cmg.services.database.DBConnection;
import cmg.services.database.DatabaseProfile;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Keeps information about the database and provides
  * to other modules up-to-date database connections.
  */
public interface DBManager extends Remote
{
    /** Returns a possibly new database connection. Clients must
      * always check the validity of the connection and not
      * assume this function always returns a functioning
      * connection. Multiple calls will not
      * result in multiple connections.
      */
    public DBConnection getDbConnection() throws RemoteException;

    /** Indicates to the module that the database configuration
      * has been updated by the Systems Manager. The DBManager
      * will check to see if actually any change has been made
      * that requires the connection to be reset. If it has,
      * a new connection to the database is created.
      * @param config Contains database information that
      * has been updated (may be null, in which case nothing
      * changes but the database connection is still 
      * re-established)
      */
    public void notifyUpdate(DatabaseProfile config) throws 
            RemoteException;

    /** Checks if the database is running or not.
      * @return true if running, otherwise false.
      */
    public boolean databaseIsStarted() throws RemoteException;
}
