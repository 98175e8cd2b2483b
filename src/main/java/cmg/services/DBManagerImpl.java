package cmg.services;

import cmg.mgmt.alarm.AlarmProfile;
import cmg.mgmt.notification.NotificationId;
import cmg.services.config.GeneralManagerProfile;
import cmg.services.database.DBConnection;
import cmg.services.database.DatabaseProfile;
import cmg.services.security.SecureRemoteObject;

import java.rmi.RemoteException;
import java.sql.SQLException;

/** Implementation of the Database Manager.
  * @see cmg.services.DBManager
  */
public class DBManagerImpl extends SecureRemoteObject
        implements cmg.services.DBManager
{
    /**
     * Placeholder password value; loginDataIsGiven treats it like an empty password.
     */
    private static final String UNREADABLE_PWD = "UnableToReadPwd";
    private DBConnection dbConnection;
    private String dbUser = "", dbPwd = "", dbUrl = "", dbSid = "";
    private int dbPort;
    private boolean dbMgrErrorSent, dbGeneralErrorSent;
    
    public DBManagerImpl() throws java.rmi.RemoteException,
                       ServiceNotAvailableException
    {
        super();
		// Exported on the fixed database manager port. A registry that is not ready yet, signalled
		// by IllegalStateException, does not stop construction.
		exportObject(this,PortHandler.getDatabaseManager());
		try
		{
			Services.getRegistry().register(this,Services.getLocalVM());
		}
        catch (IllegalStateException ise)
		{}
		//Create the database connection object
        try
        {
            dbConnection = new DBConnection();
        }
        catch (SQLException sqle)
        {}
        //Get login data from ServicesManager
        getLoginData();
        //Configure the database connection
        if (loginDataIsGiven())
        {
            // sendNotification forwards the cease only when an error was sent earlier.
            sendNotification(NotificationId.INTCOM_DB_ERROR_CEASE,"");
            // The settings are always handed to the connection, but it is opened only when alarms
            // or statistics need the database.
            connectToDatabase(logToDB());
        }
        else
        {
            sendNotification(NotificationId.INTCOM_DB_ERROR,"One or more Database settings are missing");
        } 
    }

    /** Returns the DBConnection.
     * @return The connection to the database
     */
    public DBConnection getDbConnection() throws java.rmi.RemoteException
    {
        return dbConnection;
    }

    /** Helper method that checks if the login data is given */
    private boolean loginDataIsGiven()
    {
        // All five settings are required. A port of 0 counts as missing.
        boolean returnValue = true;
        if (dbUrl.equals(""))
            returnValue = false;
        else
            if (dbSid.equals(""))
                returnValue = false;
            else
                if (dbUser.equals(""))
                    returnValue = false;
                else
                    if (dbPwd.equals("")||dbPwd.equals(UNREADABLE_PWD))
                        returnValue = false;
                    else
                        if (dbPort == 0)
                            returnValue = false;
        return returnValue;
    }

    /** Requests the login data from ServicesManager */
    private void getLoginData()
    {
		try
		{
	        // Any failure reading the profile leaves the current settings as they were.
	        DatabaseProfile dbConfiguration=Services.getManager().getSystemSettings().getProfile(DatabaseProfile.class);
	        if (dbConfiguration != null)
	        {
	            dbUser = dbConfiguration.dbUser.getValueAsString();
                dbUrl = dbConfiguration.dbUrl.getValueAsString();
                dbPort = dbConfiguration.dbPort.getIntValue();
                dbSid = dbConfiguration.dbSid.getValueAsString();
                dbPwd = dbConfiguration.dbPwd.getValueAsString();
	        }
		}
		catch (Exception e)
		{}
	}

    /** Notifies the module that the database configuration
      * may have been updated. The DBManager will check to see if
      * actually any change has been made that requires the connection to
      * be reset. If it has, a new connection to the database is created. 
      * @param config Contains database information that
      * has been updated (may be null, in which case nothing
      * changes but the database connection is still 
      * re-established) */
    public void notifyUpdate(DatabaseProfile config) throws 
                        java.rmi.RemoteException
    {
        // A difference in any one setting marks the configuration as changed. The new values are
        // stored even when nothing differs.
        boolean configUpdated = false;
        if (config != null)
        {
            String newDbUser = config.dbUser.getValueAsString();
            String newDbPwd  = config.dbPwd.getValueAsString();
            String newDbUrl  = config.dbUrl.getValueAsString();
            String newDbSid  = config.dbSid.getValueAsString();
            int newDbPort    = config.dbPort.getIntValue();
            // Evaluate the config parameters
            if (!dbUrl.equals(newDbUrl))
            {
				configUpdated = true;
            }
            else if (!dbPwd.equals(newDbPwd))
            {
				configUpdated = true;
            }
            else if (!dbSid.equals(newDbSid))
            {
				configUpdated = true;
            }
            else if (!dbUser.equals(newDbUser))
            {
				configUpdated = true;
            }
            else if (newDbPort != dbPort)
            {
                configUpdated = true;
            }
            dbUrl = newDbUrl;
            dbSid = newDbSid;
            dbUser = newDbUser;
            dbPort = newDbPort;
            dbPwd = newDbPwd;
        }
        // Reconnect on a change, when the database is down but still needed, or always when config
        // is null.
        if (configUpdated||((!databaseIsStarted())&&logToDB())||
                                                (config == null))
        {
            connectToDatabase(true);
        }
    }

    /** Passes the current configuration to the database connection
      * and connects it if requested */
    private void connectToDatabase(boolean establishConnection)
    {
        //Configure the DBConnection 
        dbConnection.setConfigs(dbUrl,dbPort,dbSid,dbUser,dbPwd);
        if (establishConnection)
            dbConnection.connect();
    }

    /** Returns true if the database is up and running */
    public boolean databaseIsStarted() throws java.rmi.RemoteException
    {
        return dbConnection.databaseIsUp();
    }

    /** Helper method that sends a notification if such a notification
     * has not been sent already */
    private void sendNotification(int id, String text)
    {
        // The error is sent at most once until a cease clears the flag, and a cease is sent only
        // while an error is outstanding.
        if (id == NotificationId.INTCOM_DB_ERROR)
        {
            if (!dbGeneralErrorSent)
            {
                Services.notify(id,text);
                dbGeneralErrorSent = true;
            }
        }
        else 
            if (id == NotificationId.INTCOM_DB_ERROR_CEASE)
            {
                if (dbGeneralErrorSent)
                {
                    Services.notify(id);
                    dbGeneralErrorSent = false;
                }
            }
            else
                //Any other notification: Notify directly
                Services.notify(id,text);
    }

    /**
     * Defaults to true. Only alarms logged to file with statistics kept off the database make the
     * connection unnecessary. Any failure reading the profiles keeps the default.
     */
    private boolean logToDB()
    {
        boolean dbConnectionRequired = true;
        try
        {
			//Get the alarm and performance profiles from the system settings
            AlarmProfile alarmProfile = Services.getManager().getSystemSettings().getProfile(AlarmProfile.class);
            GeneralManagerProfile performanceProfile =
                Services.getManager()
                    .getSystemSettings()
                    .getProfile(GeneralManagerProfile.class);
            boolean statisticsNeedDB = performanceProfile.performanceToolUseDatabase.getBooleanValue();
            
            // No DB connection needed when alarms are logged to file only and statistics don't use the DB
            if ( alarmProfile.loggingDestination.getValueAsString().compareTo(AlarmProfile.TO_FILE) == 0 && !statisticsNeedDB)
            {
                dbConnectionRequired = false;
            }
        }
        catch (Exception e)
        {
        }
        
        return dbConnectionRequired;
    }        
}
