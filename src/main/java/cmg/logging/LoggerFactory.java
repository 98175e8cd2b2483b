/*
 * Hands out java.util.logging loggers, keeps a strong reference to each, gives each without a
 * level SEVERE, and records each in the logger profile's saved string as "name,LEVEL;". Loggers
 * created before a profile is set are queued and recorded when setLoggerProfile runs. The setup
 * methods create the log directory, attach rolling file handlers wrapped in BufferHandler to the
 * fixed namespace loggers, and then reapply the saved levels. All state is static and shared, and
 * setLoggerProfile must run before any setup method, because restoreLogLevels reads the profile.
 */
package cmg.logging;

import cmg.logging.formatters.BusinessLogFormatter;
import cmg.logging.formatters.ModuleLogFormatter;
import cmg.logging.formatters.TransactionFormatter;
import cmg.logging.handlers.BufferHandler;
import cmg.logging.handlers.TraceHandler;
import cmg.logging.profiles.AlarmLogFileProfile;
import cmg.logging.profiles.LoggerProfile;
import cmg.logging.profiles.ManagerLogFileProfile;
import cmg.logging.profiles.ServerLogFileProfile;
import cmg.services.Services;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerFactory {
	private static final String LOGGER_NAMESPACE = "module.Logging.Logger Factory";

	/**
	 * Every logger handed out. LogManager holds loggers weakly, so one that nobody else keeps
	 * (such as "business", which holds the business log's handler) would be collected, and with it
	 * its level and handlers. Set before myLogger, which is created during class initialisation.
	 */
	private static final Set<Logger> createdLoggers = Collections.synchronizedSet(new HashSet<Logger>());
	
	/**
	 * Created during class initialisation while loggerProfile is still null, so it goes into
	 * queuedLoggers and reaches the saved string only when setLoggerProfile runs.
	 */
	public static Logger myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
	
	/**
	 * Set through setLoggerProfile; updateDefinedLoggers and restoreLogLevels both read its
	 * savedString, so it must be set before they run.
	 */
	private static LoggerProfile loggerProfile;

	/** The size and number of files each log file pattern was last opened with. */
	private static final Map<String, int[]> openedFiles = new HashMap<String, int[]>();

	private static LoggerFactory instance;
	
	/**
	 * Holds loggers created while loggerProfile is null; setLoggerProfile records them and then
	 * drops the list.
	 */
	private static List<Logger> queuedLoggers;

	private LoggerFactory () {}

	/**
	 * Creates the single instance lazily; synchronized so that two first calls made at once cannot
	 * create two instances.
	 */
	public static synchronized LoggerFactory getLoggerFactory () {
		if (instance == null)
			instance = new LoggerFactory();
		return instance;
	}

	/**
	 * Refuses copies, so the instance from getLoggerFactory stays the only one.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException(); 
	}

	public static Logger createLogger (String identifier) {

		Logger logger = Logger.getLogger(identifier);
		createdLoggers.add(logger);
		// Logger.getLogger returns the existing logger for a known name, so only a logger that has
		// no level yet gets SEVERE; a level that restoreLogLevels already set is kept.
		if(logger.getLevel() == null)
			logger.setLevel(Level.SEVERE);
		if(loggerProfile != null)
			updateDefinedLoggers(logger);
		else {
			//loggerProfile not set, store loggers in a temp template
			if(queuedLoggers == null)
				queuedLoggers = new Vector<Logger>();
			queuedLoggers.add(logger);
		}
		return logger;
	}

	private static void updateDefinedLoggers(Logger logger) {

		//Check if logger already added, if so then do nothing
		String savedString = loggerProfile.savedString.getValueAsString();
		// Appends only if "name," is not found. For example, with "module,INFO;" saved, logger
		// "module" is found and its saved INFO stays, while a new "module.Db" appends
		// "module.Db,SEVERE;".
		int startIndex = savedString.indexOf(logger.getName() + ',');
		if (startIndex == -1) {
			loggerProfile.savedString.setTextValue
			(savedString + logger.getName() + "," + logger.getLevel().getName() + ";");
		}
	}
	
	/**
	 * Though an instance method, this sets the shared static profile. Queued loggers are recorded
	 * in its savedString in creation order, and the queue is then discarded, so createLogger
	 * records later loggers at once.
	 */
	public void setLoggerProfile(LoggerProfile loggerProfile) {
		this.loggerProfile = loggerProfile;
		if(queuedLoggers != null) {
			Iterator<Logger> iter = queuedLoggers.iterator();
			while (iter.hasNext()) {
				Logger log = iter.next();
				updateDefinedLoggers(log);
			}
			queuedLoggers.clear();
			queuedLoggers = null;
		}
	}
	
	/**
	 * File handlers are attached first; restoreLogLevels then overrides the SEVERE default that
	 * createLogger gave each logger with its saved level.
	 */
	public void setupServerLogs(ServerLogFileProfile profile) {
		prepareServerFiles(profile);
		restoreLogLevels();
	}

	public void setupAlarmServerLogs(AlarmLogFileProfile profile) {
		prepareAlarmServerFiles(profile);
		restoreLogLevels();
	}
	public void setupManagerLogs(ManagerLogFileProfile profile) {
		prepareManagerFiles(profile);
		restoreLogLevels();
	}
	
	private void prepareServerFiles(ServerLogFileProfile profile) {
		String directory = getLogDirectory();
		File dir = new File(directory);
		if (!dir.exists()) {
			dir.mkdir();
		}

		loadTransactionLogger(profile);
		loadModuleLogger(profile);
		loadBusinessLogger(profile);

		// Create trace logger so we can pick up trace messages and store them
		Logger traceLog = LoggerFactory.createLogger(NameSpaces.TRACE_PREFIX);
		createTraceHandler(traceLog, new TransactionFormatter());

	}
	
	/**
	 * Can run again while the server is running, through reloadLoggers. createLogger returns the
	 * same logger, createFileHandler swaps in a file with the profile's current size and count,
	 * and the flag is reset to false so the log is not reopened until it is marked again.
	 */
	public void loadTransactionLogger(ServerLogFileProfile profile){
		String transactionLogFullFilename = getTransactionLogFileName();
		int transactionLogFileSize = profile.transactionSize.getIntValue();
		int transactionLogFileNumber = profile.transactionNumber.getIntValue();
		
		Logger transactionLog = LoggerFactory.createLogger(NameSpaces.TRANSACTION_PREFIX);
		createFileHandler(transactionLogFullFilename, transactionLogFileSize, transactionLogFileNumber, transactionLog,
				new TransactionFormatter());
		profile.changedLoggers.put(NameSpaces.TRANSACTION_PREFIX, false);
	}

	/**
	 * Same steps as loadTransactionLogger, for the System file pattern with ModuleLogFormatter.
	 */
	public void loadModuleLogger(ServerLogFileProfile profile){
		String moduleLogFullFilename = getModuleLogFileName();
		int moduleLogFileSize = profile.moduleSize.getIntValue();
		int moduleLogFileNumber = profile.moduleNumber.getIntValue();

		Logger moduleLog = LoggerFactory.createLogger(NameSpaces.MODULE_PREFIX);
		createFileHandler(moduleLogFullFilename, moduleLogFileSize, moduleLogFileNumber, moduleLog,
				new ModuleLogFormatter());
		profile.changedLoggers.put(NameSpaces.MODULE_PREFIX, false);
	}
	
	/**
	 * Same steps as loadTransactionLogger, for the Business file pattern with
	 * BusinessLogFormatter.
	 */
	public void loadBusinessLogger(ServerLogFileProfile profile) {
		String businessLogFullFilename = getBusinessLogFileName();
		int businessLogFileSize = profile.businessSize.getIntValue();
		int businessLogFileNumber = profile.businessNumber.getIntValue();

		Logger businessLog = LoggerFactory.createLogger(NameSpaces.BUSINESS_PREFIX);
		createFileHandler(businessLogFullFilename, businessLogFileSize, businessLogFileNumber, businessLog,
				new BusinessLogFormatter());
		profile.changedLoggers.put(NameSpaces.BUSINESS_PREFIX, false);
	}
	
	/**
	 * Sets up only the module log, and leaves the profile's changedLoggers untouched.
	 */
	private void prepareManagerFiles(ManagerLogFileProfile profile) {
		String directory = getLogDirectory();
		String moduleLogFullFilename = getModuleLogFileName();
		int moduleLogFileSize = profile.moduleSize.getIntValue();
		int moduleLogFileNumber = profile.moduleNumber.getIntValue();
		File dir = new File(directory);
		if (!dir.exists()) {
			dir.mkdir();
		}
		Logger moduleLog = LoggerFactory.createLogger(NameSpaces.MODULE_PREFIX);
		createFileHandler(moduleLogFullFilename, moduleLogFileSize, moduleLogFileNumber, moduleLog,
				new ModuleLogFormatter());
	}

	
	/**
	 * Same steps as prepareManagerFiles, with sizes read from the alarm profile.
	 */
	private void prepareAlarmServerFiles(AlarmLogFileProfile profile) {
		String directory = getLogDirectory();
		String moduleLogFullFilename = getModuleLogFileName();
		int moduleLogFileSize = profile.moduleSize.getIntValue();
		int moduleLogFileNumber = profile.moduleNumber.getIntValue();
		File dir = new File(directory);
		if (!dir.exists()) {
			dir.mkdir();
		}
		Logger moduleLog = LoggerFactory.createLogger(NameSpaces.MODULE_PREFIX);
		createFileHandler(moduleLogFullFilename, moduleLogFileSize, moduleLogFileNumber, moduleLog,
				new ModuleLogFormatter());
	}

	

	/**
	 * Adds a BufferHandler only when the logger has none, and otherwise swaps the handler inside
	 * the existing one. The FileHandler appends to existing files and rotates across numberOfFiles
	 * files of up to fileSize bytes each, with %g in the pattern becoming the generation number 0,
	 * 1 and so on.
	 */
	private static void createFileHandler(String fileNamePattern, int fileSize, int numberOfFiles, Logger logger,
			Formatter formatter) {
		BufferHandler bufferHandler = null;
		Handler[] handlers = logger.getHandlers();
		// Search for existing Buffer Handler
		for (Handler handler : handlers) {
			if (handler instanceof BufferHandler) {
				bufferHandler = (BufferHandler) handler;
				break;
			}
		}
		// The current handler lets go of its files first; while it holds them, a new FileHandler
		// on the same pattern writes to a suffixed name instead (".0.log.1").
		if (bufferHandler != null && bufferHandler.getHandler() != null) {
			bufferHandler.getHandler().close();
		}
		FileHandler fileHandler = null;
		try {
			myLogger.finer("Creating FileHandler for " + logger.getName());			
			fileHandler = new FileHandler(fileNamePattern, fileSize, numberOfFiles, true);
			myLogger.finer("FileHandler created for " + logger.getName() + ". File=" + fileNamePattern);						
			fileHandler.setFormatter(formatter);
			// Recorded only after success, so the fallback below reopens the last settings that
			// worked.
			openedFiles.put(fileNamePattern, new int[] { fileSize, numberOfFiles });
		} catch (IllegalArgumentException e) {
			// Refused before any file is opened: the log is opened again as it was.
			int[] opened = openedFiles.get(fileNamePattern);
			// For example, a count of 0 after an earlier 3 files of 1000000 bytes makes
			// FileHandler refuse; the retry finds the same BufferHandler and reopens with 1000000
			// and 3, and the caller still gets the exception. With no earlier success there is
			// nothing to restore.
			if (opened != null) {
				createFileHandler(fileNamePattern, opened[0], opened[1], logger, formatter);
			}
			throw e;
		} catch (IOException e) {
			myLogger.severe("Problem when creating FileHandler for " + logger.getName());
		}
		if (bufferHandler != null) {
			bufferHandler.updateHandler(fileHandler);
		} else {
			// On first setup the file handler is wrapped in a new BufferHandler; turning off
			// parent handlers keeps these records from also reaching the handlers of parent
			// loggers.
			logger.addHandler(new BufferHandler(fileHandler, 5000));
			logger.setUseParentHandlers(false);
		}
	}
	
	/**
	 * Follows the same pattern as createFileHandler, but with a TraceHandler and no files, and the
	 * new BufferHandler gets a different constructor argument.
	 */
	private static void createTraceHandler(Logger logger, Formatter formatter) {
		BufferHandler bufferHandler = null;
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			if (handler instanceof BufferHandler) {
				bufferHandler = (BufferHandler) handler;
				break;
			}
		}
		TraceHandler traceHandler = null;
		myLogger.finer("Creating TraceHandler for " + logger.getName());					
		traceHandler = new TraceHandler();
		myLogger.finer("TraceHandler created for " + logger.getName());							
		traceHandler.setFormatter(formatter);
		if (bufferHandler != null) {
			bufferHandler.updateHandler(traceHandler);
		} else {
			logger.addHandler(new BufferHandler(traceHandler, 10000));
			logger.setUseParentHandlers(false);
		}
	}

	private static String getLogDirectory() {
		return Services.getVarPath() + File.separator + "log";
	}

	private static String getModuleLogFileName() {
		// For example, var path /opt/app and component srv give /opt/app/log/srv.System.%g.log, so
		// the files are srv.System.0.log, srv.System.1.log and so on.
		return getLogDirectory() + File.separator + Services.getComponentName() + ".System." + "%g.log";
	}

	private static String getTransactionLogFileName() {
		return getLogDirectory() + File.separator + Services.getComponentName() + ".Transaction." + "%g.log";
	}

	private static String getBusinessLogFileName() {
		return getLogDirectory() + File.separator + Services.getComponentName() + ".Business." + "%g.log";
	}
	
	//Restore the logger levels stored in the saved string of the profile
	public static void restoreLogLevels(){
		// Reads the static profile, so setLoggerProfile must have run first; an empty saved string
		// leaves every level as it is.
		String savedString = loggerProfile.savedString.getValueAsString();

		if(savedString.length() > 0) {
			StringTokenizer tok = new StringTokenizer(savedString,";");

			while(tok.hasMoreTokens()) {
				String entry = tok.nextElement().toString();

				StringTokenizer tok2 = new StringTokenizer(entry,",");
				// Entries without exactly two comma-separated parts are skipped. Level names must
				// match FINEST, FINER, INFO, OFF, SEVERE or WARNING exactly; any other text, such
				// as FINE or the "null" that saveLoggers writes for a logger with no level of its
				// own, leaves the level unchanged.
				if(tok2.countTokens() == 2) {
					String loggername = tok2.nextToken();
					String level  = tok2.nextToken();
					Logger logger = Logger.getLogger(loggername);
					// Kept, so a level restored for a logger that is only asked for later (such as
					// a configuration's) is still there when createLogger hands it out.
					createdLoggers.add(logger);
					if(level.equals(Level.FINEST.getName()))
						logger.setLevel(Level.FINEST);
					if(level.equals(Level.FINER.getName()))
						logger.setLevel(Level.FINER);
					else if(level.equals(Level.INFO.getName()))
						logger.setLevel(Level.INFO);
					else if(level.equals(Level.OFF.getName()))
						logger.setLevel(Level.OFF);
					else if(level.equals(Level.SEVERE.getName()))
						logger.setLevel(Level.SEVERE);
					else if(level.equals(Level.WARNING.getName()))
						logger.setLevel(Level.WARNING);
				}
			}
		}
	}


}
