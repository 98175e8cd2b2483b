package cmg.services.database;

import cmg.mgmt.alarm.Alarm;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * The connection of the manager to its database. It is handed out by the DBManager; the JDBC
 * connection itself stays in the VM that opened it and is opened again where needed.
 */
public class DBConnection implements Serializable {

	private static final long serialVersionUID = -3327906232117622104L;

	private String url;
	private int port;
	private String sid;
	private String user;
	private String pwd;

	private transient Connection connection;

	public DBConnection() throws SQLException {
	}

	/**
	 * Sets where the database is and how to log in; takes effect at the next connect.
	 * @param url host of the database server
	 * @param port port of the database server
	 * @param sid name of the database
	 */
	public void setConfigs(String url, int port, String sid, String user, String pwd) {
		this.url = url;
		this.port = port;
		this.sid = sid;
		this.user = user;
		this.pwd = pwd;
	}

	/**
	 * Opens the JDBC connection with the current settings.
	 */
	public void connect() {
		throw new UnsupportedOperationException("not yet: JDBC connection to the database " + sid + " on " + url + ":" + port);
	}

	/**
	 * @return true if the connection is open and the database answers
	 */
	public boolean databaseIsUp() {
		try {
			return connection != null && connection.isValid(5);
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Stores an alarm in the online alarm log of the database.
	 */
	public void insertInOnlineAlarmLog(long eventTime, int severity, int alarmId, int state, int notificationType,
			int probableCause, int specificProblem, String text) {
		throw new UnsupportedOperationException("not yet: online alarm log in the database");
	}

	/**
	 * @return the alarms of the online alarm log of the database
	 */
	public List<Alarm> getFromOnlineAlarmLog() {
		throw new UnsupportedOperationException("not yet: online alarm log in the database");
	}
}
