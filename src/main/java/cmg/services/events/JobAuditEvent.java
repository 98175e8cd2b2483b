/*
 * Carries per-activity counters for a job as an array of ActivityAudit. parse fills that array
 * from a text line of marker-delimited entries, getMessage writes the same counters back in that
 * entry layout after a "Statistics: " prefix, and getAudit looks entries up by name. The array
 * constructor or parse must run before the lookups, since the time-only constructor leaves the
 * array unset.
 */
package cmg.services.events;

import cmg.services.Event;
import cmg.services.EventManagerImpl;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class JobAuditEvent extends Event
{
	private static final long serialVersionUID = 6948423955783738416L;
	private ActivityAudit[] audit;
	/**
	 * These single-byte markers open an entry, close it and split its fields; parse and getMessage
	 * both use only the first byte of each.
	 */
	public static final byte[] systemStartSeparator = { 0x3c };
	public static final byte[] systemEndSeparator = { 0x3e };
	public static final byte[] systemFieldSeparator = { 0x3a };
	
	public ActivityAudit[] getAudit() { return (audit); }
	
	/**
	 * Linear scan returning the first entry whose name equals activityName exactly, or null when
	 * none does.
	 */
	public ActivityAudit getAudit(String activityName)
	{
		for (int i=0; i<audit.length; i++)
			if (activityName.compareTo(audit[i].getActivityName()) == 0)
				return (audit[i]);
		
		return (null);
	}
	
	public JobAuditEvent(ActivityAudit[] audit, String configName)
	{
		this.configName = configName;
		this.audit = audit;
	}
	
	public JobAuditEvent(Date time, String configName)
	{
		super(time);
		this.configName = configName; 
	}
	
	protected boolean isStatistic()
	{
		return (true);
	}
	
	public String toString()
	{
		return (new String("<JobAuditEvent> " + getOriginatingNode()));
	}
	
	/**
	 * Expects the text up to the first event field separator to be an hours offset appended to
	 * GMT+, then any number of entries, each holding name, load, total, sent, filtered and errors
	 * in that order. Fields come in a different order from the counter slots, e.g. load 7, total
	 * 100, sent 90, filtered 8, errors 2 become counters [100, 90, 8, 2, 7]. A missing separator
	 * makes substring throw, and a non-numeric field throws NumberFormatException.
	 */
	public void parse(String line) throws Exception
	{
		int startIndex = 0;
		int endIndex = line.indexOf(EventManagerImpl.fieldSeparatorAsString);
		TimeZone tz = TimeZone.getTimeZone("GMT+" + line.substring(startIndex, endIndex));

		time.setTimeZone(tz);

		Vector<ActivityAudit> v = new Vector<ActivityAudit>();
		int systemFieldSeparatorInt = systemFieldSeparator[0];
		
		for (;;)
		{
			final int COUNTERS_MAX = 5;
			long[] counters = new long[COUNTERS_MAX];
			
			// The search resumes from the previous entry's error field, so each pass finds the
			// next entry's opening marker.
			startIndex = line.indexOf(systemStartSeparator[0], startIndex);
			
			if (startIndex == -1) // no more entries
				break;
			
			startIndex++;
			endIndex = line.indexOf(systemFieldSeparatorInt, startIndex);
			String activityName = line.substring(startIndex, endIndex);
			
			final int LOAD_INDEX = 4; 
			startIndex = endIndex + 1;
			endIndex = line.indexOf(systemFieldSeparatorInt, startIndex);
			// Load is read with Integer.parseInt, so unlike the other counters it must fit in an
			// int.
			counters[LOAD_INDEX] = Integer.parseInt(line.substring(startIndex, endIndex));
			
			final int ACC_INDEX = 0; 
			startIndex = endIndex + 1;
			endIndex = line.indexOf(systemFieldSeparatorInt, startIndex);
			counters[ACC_INDEX] = Long.parseLong(line.substring(startIndex, endIndex));
			
			final int OUT_INDEX = 1;
			startIndex = endIndex + 1;
			endIndex = line.indexOf(systemFieldSeparatorInt, startIndex);
			counters[OUT_INDEX] = Long.parseLong(line.substring(startIndex, endIndex));
			
			final int FILTERED_OUT_INDEX = 2;
			startIndex = endIndex + 1;
			endIndex = line.indexOf(systemFieldSeparatorInt, startIndex);
			counters[FILTERED_OUT_INDEX] = Long.parseLong(line.substring(startIndex, endIndex));
			
			final int ERROR_INDEX = 3;
			startIndex = endIndex + 1;
			endIndex = line.indexOf(systemEndSeparator[0], startIndex);
			counters[ERROR_INDEX] = Long.parseLong(line.substring(startIndex, endIndex));

			ActivityAudit activity = new ActivityAudit(activityName, counters);
			v.addElement(activity);
		}
		
		// Replaces any earlier array; a line with no entries yields an empty array.
		audit = new ActivityAudit[v.size()];
		v.toArray(audit);
	}
	
	/**
	 * Returns an empty string when there are no counters or when the writer fails.
	 */
	public String getMessage()
	{
		ActivityAudit[] stats = getAudit();
		
		if ((stats == null) || (stats.length == 0))
			return (new String(""));
		
		CharArrayWriter out = new CharArrayWriter();
		
		try
		{
			out.write("Statistics: ");
		
			for (int i=0; i<stats.length; i++)
			{
				out.write(systemStartSeparator[0]);
				
				String activityName = stats[i].getActivityName();
				// Drops everything up to the first slash; a name without one is kept whole, e.g.
				// "cfg/act" gives "act".
				out.write(activityName.substring(activityName.indexOf('/') + 1));
		    	out.write(systemFieldSeparator[0]);
		    	
		    	out.write(Long.toString(stats[i].getLoad()));
		    	out.write(systemFieldSeparator[0]);
		    	
		    	out.write(Long.toString(stats[i].getAccumulated()));
		    	out.write(systemFieldSeparator[0]);
		    	
		    	out.write(Long.toString(stats[i].getSentOutCounter()));
		    	out.write(systemFieldSeparator[0]);
		    	
		    	out.write(Long.toString(stats[i].getFilteredOutCounter()));
		    	out.write(systemFieldSeparator[0]);
		    	
		    	out.write(Long.toString(stats[i].getErrorCounter()));
		    	
		    	out.write(systemEndSeparator[0]);
			}
			
			String message = out.toString();
			out.close();
			return (message);
		} 
		catch (IOException e)
		{
		}
			
		return (new String(""));
	}

}
