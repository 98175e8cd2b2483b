/*
 * Moves logger levels between the live java.util.logging loggers and the text fields of a
 * LoggerProfile, always as "name,LEVEL;" entries. setLogChanges applies pending changes and clears
 * them, and updateTreeString writes a filtered, sorted list to treeString. saveLoggers writes the
 * current levels to savedString, which LoggerFactory.restoreLogLevels reapplies. reloadLoggers
 * reopens the server log files whose changedLoggers flag is true.
 */
package cmg.logging;

import cmg.logging.profiles.LoggerProfile;
import cmg.logging.profiles.ServerLogFileProfile;

import java.text.Collator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggerManager {
	
	public static void setLogChanges(LoggerProfile profile){
		
		String changedString = profile.changedString.getValueAsString();
		// Entries are parsed as in restoreLogLevels, so "module.Db,FINER;trace,WARNING;" sets two
		// levels, while "x" or "a,b,c" is skipped; the string is cleared afterwards, so each
		// change is applied once.
		if(changedString.length()>0) {
			StringTokenizer tok = new StringTokenizer(changedString,";");
			while(tok.hasMoreTokens()) {
				String eachChange = tok.nextElement().toString();
				StringTokenizer tok2 = new StringTokenizer(eachChange,",");
				if(tok2.countTokens() == 2) {
					String loggername = tok2.nextToken();
					String level  = tok2.nextToken();
					Logger logger = Logger.getLogger(loggername);
					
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
			profile.changedString.setTextValue("");
		}
	}

	/**
	 * Names starting with the module prefix are always listed. Names starting with the business,
	 * transaction or trace prefix are listed only when configNames is non-null, and then they are
	 * filtered by their second and third dot-separated parts.
	 */
	public static void updateTreeString(LoggerProfile profile, Map<String,Set> configNames){
		
		LogManager manager = LogManager.getLogManager();
		Enumeration names = manager.getLoggerNames();
		// The Collator sorts names for the current locale; keys and values of a TreeMap iterate in
		// the same order, which the pairing loop below relies on.
		TreeMap<String,Level> treeMap = new TreeMap<String,Level>(Collator.getInstance());

		while(names.hasMoreElements()) {
			String loggerName = (String)names.nextElement();
			Logger logger = manager.getLogger(loggerName);
			// A name may outlive its logger, which LogManager holds weakly: null then.
			if (logger == null)
				continue;
			boolean add = false;
			if(logger.getName().startsWith(NameSpaces.MODULE_PREFIX))
				add = true;
			else if (logger.getName().startsWith(NameSpaces.BUSINESS_PREFIX) ||
					logger.getName().startsWith(NameSpaces.TRANSACTION_PREFIX) ||
					logger.getName().startsWith(NameSpaces.TRACE_PREFIX) ) {
					if (configNames != null) {
						StringTokenizer stizer = new StringTokenizer(logger.getName(),".");
						try {
							//add loggers if the prefix is in the configuration data
							String nameSpace = stizer.nextToken(); //first token is the namespace
							String jobName = stizer.nextToken();
							// For example, with configNames {jobA=[s1]}: "business.jobA.s1" is
							// added, "business.jobA.s2" is not, "transaction.jobB" is not, and
							// "business.jobA" or "trace" is added by the catch.
							if (nameSpace.equals(NameSpaces.BUSINESS_PREFIX) && configNames.containsKey(jobName))
								add = configNames.get(jobName).contains(stizer.nextToken());
							else
								add = configNames.containsKey(jobName);
						}
						catch(NoSuchElementException e) {
							//names with too few parts are always added
							add = true;
						}
					}
				}
			if (add) {
				treeMap.put(logger.getName(), logger.getLevel());
			}
		}

		Iterator keys = treeMap.keySet().iterator();
		Iterator vals = treeMap.values().iterator();

		StringBuffer treeBuf = new StringBuffer();
		while (keys.hasNext()) {
			treeBuf.append(keys.next()).append(',');
			// Level.toString gives the level's name; a logger with no level of its own is written
			// as "null".
			treeBuf.append(vals.next()).append(';');
		}
		profile.treeString.setTextValue(treeBuf.toString());

		
	}
	/**
	 * Replaces savedString with every live business, module and transaction logger, without trace
	 * loggers, for example "module,SEVERE;business,INFO;", in the order LogManager enumerates
	 * them.
	 */
	public static void saveLoggers(LoggerProfile profile){
		
		LogManager manager = LogManager.getLogManager();
		Enumeration names = manager.getLoggerNames();
		
		StringBuffer strBuff = new StringBuffer();
		while(names.hasMoreElements()) {
			String loggername = (String)names.nextElement();
			Logger logger = manager.getLogger(loggername);
			if (logger == null)
				continue;
			if(logger.getName().startsWith(NameSpaces.BUSINESS_PREFIX) ||
					logger.getName().startsWith(NameSpaces.MODULE_PREFIX) ||
					logger.getName().startsWith(NameSpaces.TRANSACTION_PREFIX)) {
				strBuff.append(logger.getName());
				strBuff.append(',');
				strBuff.append(logger.getLevel());
				strBuff.append(';');
			}
		}
		profile.savedString.setTextValue(strBuff.toString());
	}

	/**
	 * Each load method resets its flag to false as it runs, so a second call reopens nothing until
	 * a flag is set true again.
	 */
	public static void reloadLoggers(ServerLogFileProfile profile) {
		Set<String> namespaces = profile.changedLoggers.keySet();
		for (String namespace : namespaces) {
			boolean reload = profile.changedLoggers.get(namespace);
			if(NameSpaces.BUSINESS_PREFIX.equals(namespace) && reload)
				LoggerFactory.getLoggerFactory().loadBusinessLogger(profile);
			else if(NameSpaces.MODULE_PREFIX.equals(namespace) && reload)
				LoggerFactory.getLoggerFactory().loadModuleLogger(profile);
			else if(NameSpaces.TRANSACTION_PREFIX.equals(namespace) && reload)
				LoggerFactory.getLoggerFactory().loadTransactionLogger(profile);
		}
	}
	
}
