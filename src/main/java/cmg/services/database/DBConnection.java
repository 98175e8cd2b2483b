package cmg.services.database;

import cmg.mgmt.alarm.Alarm;
import cmg.mgmt.notification.NotificationId;
import cmg.services.Services;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection of the manager to its database. It is handed out by the DBManager; the JDBC
 * connection itself stays in the VM that opened it and is opened again where needed.
 * The database is a PostgreSQL one (jdbc:postgresql://url:port/sid); connect creates the table
 * of OnlineAlarmLog.sql where they are missing. A failure sends INTCOM_DB_ERROR once, and the
 * next connect that works sends the cease.
 */
public class DBConnection implements Serializable {

	private static final long serialVersionUID = -3327906232117622104L;

	private String url;
	private int port;
	private String sid;
	private String user;
	private String pwd;

	private transient Connection connection;
	private transient boolean errorSent;

	private static final String SCHEMA = "OnlineAlarmLog.sql";
	private static final String COLUMNS = "event_time, severity, alarm_id, state, notification_type, "
			+ "probable_cause, specific_problem, additional_text";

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
	public synchronized void connect() {
		close();
		try {
			connection = DriverManager.getConnection("jdbc:postgresql://" + url + ":" + port + "/" + sid, user, pwd);
			InputStream in = DBConnection.class.getResourceAsStream(SCHEMA);
			String schema;
			try {
				schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
			Statement statement = connection.createStatement();
			try {
				statement.execute(schema);
			} finally {
				statement.close();
			}
			if (errorSent) {
				Services.notify(NotificationId.INTCOM_DB_ERROR_CEASE);
				errorSent = false;
			}
		} catch (SQLException e) {
			close();
			error("Unable to connect to the database " + sid + " on " + url + ":" + port + ": " + e.getMessage());
		} catch (IOException e) {
			close();
			error("Unable to read " + SCHEMA + ": " + e.getMessage());
		}
	}

	/**
	 * Opens the connection where none is open in this VM and the settings are given (a copy
	 * handed out over RMI opens its own).
	 */
	private void connectIfClosed() {
		if (connection == null && url != null) {
			connect();
		}
	}

	private void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// it is dropped anyway
			}
			connection = null;
		}
	}

	private void error(String text) {
		if (!errorSent) {
			Services.notify(NotificationId.INTCOM_DB_ERROR, text);
			errorSent = true;
		}
	}

	/**
	 * @return true if the connection is open and the database answers
	 */
	public synchronized boolean databaseIsUp() {
		connectIfClosed();
		try {
			return connection != null && connection.isValid(5);
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Stores an alarm in the online alarm log of the database.
	 */
	public synchronized void insertInOnlineAlarmLog(long eventTime, int severity, int alarmId, int state, int notificationType,
			int probableCause, int specificProblem, String text) {
		connectIfClosed();
		if (connection == null) {
			return;
		}
		try {
			PreparedStatement statement = connection.prepareStatement("INSERT INTO online_alarm_log (" + COLUMNS
					+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			try {
				statement.setLong(1, eventTime);
				statement.setInt(2, severity);
				statement.setInt(3, alarmId);
				statement.setInt(4, state);
				statement.setInt(5, notificationType);
				statement.setInt(6, probableCause);
				statement.setInt(7, specificProblem);
				statement.setString(8, text);
				statement.executeUpdate();
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			close();
			error("Unable to store an alarm in the online alarm log: " + e.getMessage());
		}
	}

	/**
	 * @return the alarms of the online alarm log of the database, oldest first
	 */
	public synchronized List<Alarm> getFromOnlineAlarmLog() {
		List<Alarm> alarms = new ArrayList<Alarm>();
		connectIfClosed();
		if (connection == null) {
			return alarms;
		}
		try {
			PreparedStatement statement = connection.prepareStatement("SELECT " + COLUMNS
					+ " FROM online_alarm_log ORDER BY event_time");
			try {
				ResultSet rows = statement.executeQuery();
				while (rows.next()) {
					// as AlarmManagerImpl reads them from the alarm log file
					alarms.add(new Alarm(rows.getLong(1), rows.getInt(3), -1, "", rows.getInt(2), rows.getInt(4),
							rows.getInt(5), rows.getInt(6), rows.getInt(7), 0, rows.getString(8)));
				}
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			close();
			error("Unable to read the online alarm log: " + e.getMessage());
		}
		return alarms;
	}
}
