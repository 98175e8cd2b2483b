/*
 * Holds one activity's counters as a serializable value; the caller builds the counts array and
 * each getter reads a fixed slot, so the array needs at least five entries.
 */
package cmg.services.events;

import java.io.Serializable;

public final class ActivityAudit implements Serializable
{
	private static final long serialVersionUID = -1219546322710358689L;
	long m_counters[]; // 0=Total received, 1=Sent out, 2=Filtered out, 3=Errors, 4=load. 
	String m_activityName;
	
	public String getActivityName() { return (m_activityName); }
	public long getLoad() { return (m_counters[4]);	}
	public long getAccumulated() { return (m_counters[0]);	}
	public long getErrorCounter() { return (m_counters[3]);	}
	public long getFilteredOutCounter() { return (m_counters[2]);	}
	public long getSentOutCounter() { return (m_counters[1]);	}
	
	public ActivityAudit(String activityName, long counters[])
	{
		m_activityName = activityName;
		// The caller's array is kept, not copied, so later writes to it show through the getters.
		m_counters = counters;
	}
}
