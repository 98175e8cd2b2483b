/*
 * Watches JVM heap use on a schedule and raises or clears LOW_MEMORY and OUT_OF_MEMORY
 * notifications. Each execute computes the share of the maximum heap still unused and sorts it
 * into bands: below 3 forces a garbage collection and, if still below 4, stops all configurations;
 * below 10 is low memory; anything else clears both alarms. Two flags ensure each alarm and its
 * cease notification are sent only once per state change. The scheduler reads
 * getNextPlannedExecTime, which comes sooner as free memory falls.
 */
package cmg.services;

import cmg.logging.LoggerFactory;
import cmg.mgmt.notification.NotificationId;

import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WatchMemoryTask extends SchedulableTask {
	
	private static final int WATCH_MEMORY_PERIOD = 15 * 1000;	
	/**
	 * Prints at most two decimals, e.g. 12.5 as "12.5" and 3.0 as "3".
	 */
	private static final DecimalFormat dformat = new DecimalFormat("#.##");
	
	/**
	 * Read once in the constructor; it is the divisor of every ratio.
	 */
	private long maxMemory = 0;
	private long execTime;
	/**
	 * Set when LOW_MEMORY is sent and cleared when LOW_MEMORY_CEASE is sent.
	 */
	private boolean isLowMemoryNotified = false;
	/**
	 * Set when OUT_OF_MEMORY is sent and cleared when OUT_OF_MEMORY_CEASE is sent.
	 */
	private boolean isOutOfMemoryNotified = false;
	
    private ConfigurableNode myNode;
	
    public WatchMemoryTask(ConfigurableNode node) {
        super();
		
        myNode = node; 
        // The first run comes one period (15 s) after construction. Later runs use the interval
        // computed at the end of execute.
        execTime = System.currentTimeMillis() + WATCH_MEMORY_PERIOD;
        
        maxMemory = Runtime.getRuntime().maxMemory();
        myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
        if(myLogger.isLoggable(myLogLevel)){
            myLogger.log(myLogLevel, new StringBuilder("Memory Watcher created. Maximum memory for JVM is set to: ").append(maxMemory).append(" bytes.").toString());
        }
    }

	@Override
	public final void execute() {
		
		//Here comes the alarm notification creation code
		Runtime runtime = Runtime.getRuntime();
		float free = runtime.freeMemory();
		float total = runtime.totalMemory();
		// Percent of the maximum heap not in use: heap not yet reserved plus free reserved heap.
		// E.g. max 1000 MB, total 900 MB, free 20 MB gives 100*(1000-900+20)/1000 = 12.
		float ratio = ((100*(maxMemory-total+free)) / maxMemory);
		
		if(ratio < 3) {
        	//Time for GC
        	if(myLogger.isLoggable(myLogLevel)){
				myLogger.log(myLogLevel, "Memory almost filled. Forcing garbage collection");
			}
			// The ratio is recomputed after collection, so the stop decision rests on the
			// post-collection value.
			System.gc();
			free = runtime.freeMemory();
			total = runtime.totalMemory();
			ratio = ((100*(maxMemory-total+free)) / maxMemory);
            if( ratio < 4) {
	            //  Ugly state, when GC couldn't free enough memory. Stop all configurations
				try {
					// Runs on every pass that stays below 4 after collection; only the
					// notification is held to once.
					myNode.stopAll(false);
				} catch (Exception e) {
					StringBuilder sb = new StringBuilder();
					sb.append("Cannot stop configurations, ").append(e.toString()).append('\n');
					for(StackTraceElement st : e.getStackTrace()){
						sb.append("  at ").append(st.toString()).append('\n');
					}
					myLogger.severe(sb.toString());
				}
	            if (!isOutOfMemoryNotified) {
		        	Services.notify(NotificationId.getNotificationId("OUT_OF_MEMORY"), 
		        			new StringBuilder("Free memory only ").append(dformat.format(ratio)).append("% of total memory, all configurations are stopped").toString());
		        	isOutOfMemoryNotified = true;
		        	myLogger.warning(new StringBuilder("Free memory only ").append(dformat.format(ratio)).append("% of total memory, all configurations are stopped").toString());
		        }
            }
		} else if (ratio < 10) {
	        // Band from 3 up to below 10.
	        if(myLogger.isLoggable(myLogLevel)){
				myLogger.finer(new StringBuilder("Only ").append(dformat.format(ratio)).append("% memory left").toString());
			}
	        //Low memory warning
	        if (!isLowMemoryNotified) {
	        	Services.notify(NotificationId.getNotificationId("LOW_MEMORY"), 
	        			new StringBuilder("Only ").append(dformat.format(ratio)).append("% memory left").toString());
	        	isLowMemoryNotified = true;
	        	myLogger.warning(new StringBuilder("Only ").append(dformat.format(ratio)).append("% memory left").toString());
	        }
	        //Remove previous fatal memory warning 
	        if (isOutOfMemoryNotified) {
	        	// A recovery from the stop band to this band clears the out-of-memory alarm but
	        	// keeps or raises the low-memory one.
	        	Services.notify(NotificationId.getNotificationId("OUT_OF_MEMORY_CEASE"));
	        	isOutOfMemoryNotified = false;
	        	if(myLogger.isLoggable(myLogLevel)){
					myLogger.log(myLogLevel, new StringBuilder(String.valueOf(dformat.format(ratio))).append("% memory left, out of memory alarm now cleared.").toString());
				}
	        }        
		} else {
			//Remove previous memory warnings
			//Remove low memory warning
			if (isLowMemoryNotified) {
	        	// At 10 or more, both alarms are cleared if set.
	        	Services.notify(NotificationId.getNotificationId("LOW_MEMORY_CEASE"));
	        	isLowMemoryNotified = false;
	        	if(myLogger.isLoggable(myLogLevel)){
					myLogger.log(myLogLevel, new StringBuilder(String.valueOf(dformat.format(ratio))).append("% memory left, low memory warning now cleared.").toString());
				}
	        }        
			//Remove fatal memory warning 
	        if (isOutOfMemoryNotified) {
	        	Services.notify(NotificationId.getNotificationId("OUT_OF_MEMORY_CEASE"));
	        	isOutOfMemoryNotified = false;
	        	if(myLogger.isLoggable(myLogLevel)){
					myLogger.log(myLogLevel, new StringBuilder(String.valueOf(dformat.format(ratio))).append("% memory left, out of memory alarm now cleared.").toString());
				}
	        } 
		}
		
		int next = WATCH_MEMORY_PERIOD;
		// Schedule next earlier if there is low memory
		if (ratio<15) {
			// Under 15 the interval follows the remaining percentage: 0.5 gives 1000 ms, 5.7 gives
			// 6000 ms, 14.9 gives 15000 ms. Otherwise it is the period, 15000 ms.
			next = 1000 + 1000*(int)ratio;
		}
		
		// The ratio used here is the one after collection when the first branch ran.
		execTime = System.currentTimeMillis() + next; 
	}

	
	@Override
	public long getNextPlannedExecTime() {
		return execTime;
	}
	
	private static final String LOGGER_NAMESPACE = "module.Services.Memory Watcher";
	private Logger myLogger;
	private Level myLogLevel = Level.FINER;
	
}
