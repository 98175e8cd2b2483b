/*
 * Checks disk usage per configured mount directory on a schedule, sends alarm notifications and
 * stops all configurations when a volume gets too full. On the first run after construction or
 * after updateProfile, execute loads the mount-directory rules from the DiskWatcherProfile matrix
 * through loadRules. Each run gets the output of one native disk command through getUsageBuffer
 * and pulls each volume's used percentage out of it with getPercentageUsageDiskInfo. The used
 * percentage is compared with that volume's warning and stop levels. The warning and error lists
 * remember which paths are already alarmed, so notifications go out once per state change.
 */
package cmg.services;

import cmg.logging.LoggerFactory;
import cmg.mgmt.notification.NotificationId;
import cmg.services.config.DiskWatcherProfile;
import cmg.services.config.NodeConfiguration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WatchDiskTask extends SchedulableTask {

	/**
	 * The constructor picks one of these commands by the os.name property; Windows and
	 * unrecognised systems both get the df -k command.
	 */
	private static final String SOLARIS_DISK_COMMAND = "df -k";
	private static final String HPUX_DISK_COMMAND = "bdf";
	private static final String WINDOWS_DISK_COMMAND = "df -k";

	private String     nativeCommand;

	/**
	 * %D% is replaced by the mount directory, quoted so that it matches literally. The first line
	 * with a percentage followed later on the same line, after white space, by the directory at the
	 * line's end wins, e.g. "... 200 80% /export" for /export gives 80, but "... 90% /export/home"
	 * is not /export.
	 */
	private static final String SOLARIS_EXPRESSION   = "\\s*(\\d+)%.*\\s%D%$";
	private static final String HPUX_EXPRESSION      = "\\s*(\\d+)%.*\\s%D%$";
	private static final String WINDOWS_EXPRESSION   = "\\s*(\\d+)%.*\\s%D%$";

	private String nativeExpression;

	/**
	 * Milliseconds between runs: 15 s.
	 */
	private static final int WATCH_PERIOD = 15 * 1000;
	
	/**
	 * Column indexes into each row of the profile matrix read by loadRules: mount directory, then
	 * warning level, then stop level.
	 */
	private static final int MOUNT_DIR_COLUMN  = 0;
	private static final int WARNING_LEVEL_COLUMN      = 1;
	private static final int STOP_LEVEL_COLUMN   = 2;


	/**
	 * Time in milliseconds at which the scheduler should next run execute; it is set to now plus
	 * the period at construction and at the end of each completed run.
	 */
	private long execTime;

	/**
	 * Rebuilt from scratch by loadRules; execute walks it in row order.
	 */
	private List<VolumeDataHolder> volumes = new ArrayList<VolumeDataHolder>();

	/**
	 * Cleared by updateProfile so that the next execute reloads the rules.
	 */
	private boolean profileInitialized = false;

	/**
	 * Paths currently in the warning state; a path is added only if absent, so each appears at
	 * most once, and an empty list means no warning is active.
	 */
	private List<String> theWarnings = new ArrayList<String>();	
	/**
	 * Paths currently in the error state, kept the same way as the warnings.
	 */
	private List<String> theErrors = new ArrayList<String>();	

	private ConfigurableNode myNode;

	private NodeConfiguration myConfig;

	/**
	 * One validated rule row: a mount path with its warning and stop percentages.
	 */
	private class VolumeDataHolder {
		private String myPath;
		private int myWarningLevel;
		private int myStopLevel;
		public VolumeDataHolder(String path, int warningLevel, int stopLevel) {
			myPath = path;
			myWarningLevel = warningLevel;
			myStopLevel = stopLevel;
		}
		public String getPath() {
			return myPath;
		}
		public int getWarningLevel() {
			return myWarningLevel;
		}
		public int getStopLevel() {
			return myStopLevel;
		}
	}

	public WatchDiskTask(ConfigurableNode node, NodeConfiguration config) {

		myNode = node;
		myConfig = config;

		execTime = System.currentTimeMillis() + WATCH_PERIOD;

		// The hp-ux test runs first, so "HP-UX" lowercased picks bdf before the unix and sunos
		// tests are tried.
		String os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("hp-ux") > -1)
		{
			nativeCommand = HPUX_DISK_COMMAND;
			nativeExpression = HPUX_EXPRESSION;
		} else if (os.indexOf("unix") > -1 || os.indexOf("sunos") > -1){
			nativeCommand = SOLARIS_DISK_COMMAND;
			nativeExpression = SOLARIS_EXPRESSION;
		} else if (os.indexOf("windows") > -1){
			nativeCommand = WINDOWS_DISK_COMMAND;
			nativeExpression = WINDOWS_EXPRESSION;
		} else {
			nativeCommand = WINDOWS_DISK_COMMAND;
			nativeExpression = WINDOWS_EXPRESSION;
		}


		myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
	}
	
	
	@Override
	public final void execute() {

		try {
			
			if(!profileInitialized){
				// A failure here, including a bad rule row, is caught below and leaves
				// profileInitialized false, so loading is tried again on the next run.
				DiskWatcherProfile diskWatcherProfile = myConfig.getProfile(DiskWatcherProfile.class);
				loadRules(diskWatcherProfile.diskWatcherProperties.getMatrixValue());
				profileInitialized = true;
			}

		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("Cannot check disk usage, Error: ").append(e.toString()).append('\n');
			for(StackTraceElement st : e.getStackTrace()){
				sb.append("  at ").append(st.toString()).append('\n');
			}
			myLogger.severe(sb.toString());
			return;
		}

		// The command runs once per pass, and its output is shared by all volumes; on an I/O error
		// the buffer is empty, so every volume is reported as not found.
		StringBuffer usageBuffer = getUsageBuffer(nativeCommand);
		

		for (VolumeDataHolder volumeData : volumes) {

			String volumePath = volumeData.getPath();

			int usedDiskSpace = -1;
			try {
				usedDiskSpace = getPercentageUsageDiskInfo(usageBuffer, volumePath);
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("Cannot get information about disk usage for mount directory ").append(volumePath);
				sb.append("\nCheck manually disk usage on your system. ").append(e.toString()).append('\n');
				for(StackTraceElement st : e.getStackTrace()){
					sb.append("  at ").append(st.toString()).append('\n');
				}
				myLogger.severe(sb.toString());
				continue;
			}

			// -1 is returned when no line of the command output ends with this path.
			if(usedDiskSpace==-1){
				myLogger.warning(new StringBuilder("Mount directory ").append(volumePath).append(" not found").toString());
				continue;
			} else if(usedDiskSpace==-2){
				myLogger.warning(new StringBuilder("IO operation interrupted when checking mount directory ").append(volumePath).toString());
				continue;
			}

			// Example with warning 80 and stop 90: 75 is normal, 85 is a warning and 92 is an
			// error. A CEASE notification is sent only when the last path leaves its list, so one
			// clear covers all volumes.
			if(usedDiskSpace<volumeData.getWarningLevel() && usedDiskSpace<volumeData.getStopLevel()){
				//Normal conditions
				if(theWarnings.contains(volumePath)){
					theWarnings.remove(volumePath);
					if(theWarnings.size()==0) {
						Services.notify(NotificationId.getNotificationId("DISK_SIZE_CEASE"));
					}
					if(myLogger.isLoggable(myLogLevel)){
						myLogger.log(myLogLevel, new StringBuilder("Free disk space ").append(100-usedDiskSpace).append("% on volume ").append(volumePath).append(", low-disc warning cleared.").toString());
					}
				}
				if(theErrors.contains(volumePath)){
					theErrors.remove(volumePath);
					if(theErrors.size()==0) {
						Services.notify(NotificationId.getNotificationId("DISK_FULL_CEASE"));
					}
					if(myLogger.isLoggable(myLogLevel)){
						myLogger.log(myLogLevel, new StringBuilder("Free disk space ").append(100-usedDiskSpace).append("% on volume ").append(volumePath).append(", disk-full alarm cleared.").toString());
					}
				}
			} else if(usedDiskSpace>=volumeData.getWarningLevel() && usedDiskSpace<volumeData.getStopLevel()){
				//Warning conditions
				if(!theWarnings.contains(volumePath)){
					// The warning notification reports the free share, 100 minus used, e.g. used
					// 85 gives "15% available on /export".
					Services.notify(NotificationId.getNotificationId("DISK_SIZE_WARNING"), new StringBuilder(String.valueOf(100-usedDiskSpace)).append("% available on ").append(volumePath).toString());
					theWarnings.add(volumePath);
					myLogger.warning(new StringBuilder("Only ").append(100-usedDiskSpace).append("% disk space left on volume ").append(volumePath).toString());
				}
				if(theErrors.contains(volumePath)){
					theErrors.remove(volumePath);
					if(theErrors.size()==0) {
						Services.notify(NotificationId.getNotificationId("DISK_FULL_CEASE"));
					}
					if(myLogger.isLoggable(myLogLevel)){
						myLogger.log(myLogLevel, new StringBuilder("Free disk space ").append(100-usedDiskSpace).append("% on volume ").append(volumePath).append(", disk-full alarm cleared.").toString());
					}
				}
			} else if (usedDiskSpace>=volumeData.getStopLevel()){
				//Error conditions
				if(!theErrors.contains(volumePath)){
					// DISK_FULL goes out only for the first volume to enter the error list; later
					// volumes are only logged until the list empties and DISK_FULL_CEASE is sent.
					if(theErrors.size()==0) {
						Services.notify(NotificationId.getNotificationId("DISK_FULL"), new StringBuilder(String.valueOf(100-usedDiskSpace)).append("% available on ").append(volumePath).toString());
					}
					theErrors.add(volumePath);
					myLogger.warning(new StringBuilder("Free disk space only ").append(100-usedDiskSpace).append("% on volume ").append(volumePath).append(", all configurations will be stopped now.").toString());
				}
				try {
					// stopAll is called on every pass while the volume stays at or above its stop
					// level, not only when it first enters the error state.
					myNode.stopAll(false);
				} catch (Exception e) {
					StringBuilder sb = new StringBuilder();
					sb.append("Cannot stop configurations, ").append(e.toString()).append('\n');
					for(StackTraceElement st : e.getStackTrace()){
						sb.append("  at ").append(st.toString()).append('\n');
					}
					myLogger.severe(sb.toString());
				}
			}
		}

		// Reached only after all volumes are checked; the early return on a profile error skips
		// it.
		execTime = System.currentTimeMillis() + WATCH_PERIOD;

	}


	@Override
	public long getNextPlannedExecTime() {
		return execTime;
	}


	/**
	 * Validates each row and fills the volume list. A row with all three cells null is skipped. A
	 * mount directory without both levels, levels without a mount directory, or a non-numeric
	 * level throws with the 1-based row number. Because the list is cleared first, a throw leaves
	 * only the rows before the bad one loaded. E.g. {"/export", " 80 ", "90"} becomes /export with
	 * levels 80 and 90 after trimming.
	 */
	private void loadRules(Object[][] ruleText) throws Exception
	{
		volumes.clear();
		String volume;
		String warning;
		String stop;
		
		for(int i=0; i<ruleText.length; i++)
		{
			volume = (String)ruleText[i][MOUNT_DIR_COLUMN];
			warning = (String)ruleText[i][WARNING_LEVEL_COLUMN];
			stop = (String)ruleText[i][STOP_LEVEL_COLUMN];
			if( (volume == null && warning == null && stop == null) ){
				//ignore empty rows
			}else if(volume == null && (warning != null || stop != null)){
				throw new Exception(new StringBuilder("Syntax error on row ").append(i+1).append(": Mount directory must be specifed if Warning/Stop Level values entered.").toString());
			}else if(volume != null && (warning == null || stop == null)) {
				throw new Exception(new StringBuilder("Syntax error on row ").append(i+1).append(": Both Warning- and Stop Level must be specified if Mount Dir value enetered").toString());
			}else{
				try{
                    int warningLevel = Integer.parseInt(warning.trim());
                    int stopLevel = Integer.parseInt(stop.trim());
                    volumes.add(new VolumeDataHolder(volume, warningLevel, stopLevel));
                }catch(NumberFormatException e){
                	throw new Exception(new StringBuilder("Syntax error on row ").append(i+1).append(": Warning and Stop Level must be numeric values. ").append(e).toString());
                }
			}
		}
		
	}

	private int getPercentageUsageDiskInfo(StringBuffer buffer, String volume)
	{

		try{

			// Quoting the path keeps regex characters in it from being read as pattern syntax.
			String expression = nativeExpression.replace("%D%", Pattern.quote(volume));
			// MULTILINE lets $ match at each line end of the whole output, so find scans line by
			// line and returns the first match.
			Matcher mountMatcher = Pattern.compile(expression, Pattern.MULTILINE).matcher(buffer);
			if(mountMatcher.find() && mountMatcher.groupCount()==1) {
				// Group 1 holds only digits, so parsing fails only on a number too large for int,
				// which then falls through to -1.
				return Integer.parseInt(mountMatcher.group(1));
			}
		}
		catch(NumberFormatException e){  }
		return -1;
	}


	private static final int BUFFER_BLOCK_SIZE = 4096;
	/**
	 * Static and synchronized, so only one disk command runs at a time across all instances.
	 * Standard output is read in 4096-char blocks until end of stream, then standard error is read
	 * and thrown away.
	 */
	private static synchronized StringBuffer getUsageBuffer(String cmd)
	{
		char[] ubuf = new char[BUFFER_BLOCK_SIZE];
        StringBuffer buffer = new StringBuffer();

        try
        {
            Process proc = Runtime.getRuntime().exec(cmd);
            Reader reader = new InputStreamReader(proc.getInputStream());
            int bytes = 0;
            do
            {
                bytes = reader.read(ubuf);
                if(bytes>0)
                {
                	buffer.append(ubuf, 0, bytes);
                }
            }while(bytes != -1);
            reader = new InputStreamReader(proc.getErrorStream());
            while(reader.read() != -1);
        }catch(IOException e){
        	//On I/O error return an empty buffer
        	buffer.delete(0, buffer.length());
        }
        return buffer;
	}

	private static final String LOGGER_NAMESPACE = "module.Services.Disk Watcher";
	private Logger myLogger;
	/**
	 * Level for routine messages, such as cleared alarms; warnings and severe errors use their own
	 * levels.
	 */
	private Level myLogLevel = Level.FINER;
	
	/**
	 * Only swaps the configuration and flags a reload; the warning and error lists are kept, so
	 * alarms for paths still in the new rules carry over.
	 */
	public void updateProfile(NodeConfiguration config) {
		myConfig = config;
		profileInitialized=false;
		
	}

}
