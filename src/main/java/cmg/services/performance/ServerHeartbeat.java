package cmg.services.performance;

import cmg.logging.LoggerFactory;
import cmg.services.Services;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports that a server lives: while the thread runs it writes, every ten seconds, one line
 * <code>name,state,yyyy-MM-dd HH:mm:ss</code> to var/&lt;name&gt;.heartbeat, until finish().
 * An instance in the stopping state writes its line once and ends; made a shutdown hook, it
 * records that the server stopped.
 */
public class ServerHeartbeat extends Thread {

	private static final String LOGGER_NAMESPACE = "module.Performance";

	/** Milliseconds between two reports. */
	private static final long INTERVAL = 10000;

	private static final String STARTING = "STARTING";
	private static final String RUNNING = "RUNNING";
	private static final String STOPPING = "STOPPING";

	private volatile String serverName = "";
	private volatile String state = STARTING;
	private volatile boolean finished = false;
	private final Logger myLogger;

	public ServerHeartbeat(String threadName) {
		super(threadName);
		setDaemon(true);
		myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setStarting() {
		setState(STARTING);
	}

	public void setRunning() {
		setState(RUNNING);
	}

	public void setStopping() {
		setState(STOPPING);
	}

	/**
	 * Ends the reports; the last line written stays.
	 */
	public void finish() {
		finished = true;
		interrupt();
	}

	private void setState(String newState) {
		state = newState;
		if (isAlive()) {
			// report the change at once
			interrupt();
		}
	}

	public void run() {
		while (!finished) {
			report();
			if (state == STOPPING) {
				return;
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				// a state change or finish
			}
		}
	}

	private void report() {
		String line = serverName + "," + state + ","
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		File file = new File(Services.getVarPath(), serverName + ".heartbeat");
		try {
			Writer out = new FileWriter(file, false);
			try {
				out.write(line + System.lineSeparator());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			if (myLogger.isLoggable(Level.FINE)) {
				myLogger.fine("Unable to write " + file + ": " + e.getMessage());
			}
		}
	}
}
