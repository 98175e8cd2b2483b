/*
 * Event reporting a job's new state code together with its configuration, using the state's name
 * as the message.
 */
package cmg.services.events;

import cmg.services.Event;

import java.util.Date;

public class JobStateChanged extends Event
{
	private static final long serialVersionUID = -3842271950979262933L;
	private int newState;
	
	public int getState()
	{
		return (newState);
	}
	
	public JobStateChanged(Date time)
	{
		super(time);
	}
	
	/**
	 * Codes 1 to 9 map to named states, e.g. 3 gives STARTED; any other code gives UNKNOWN, while
	 * newState still keeps the raw number for getState and toString.
	 */
	public JobStateChanged(int state, String configName)
	{
		switch(state)
		{
			case 1:
				message = "UNASSIGNED";
				break;
			case 2:
				message = "ASSIGNED";
				break;
			case 3:
				message = "STARTED";
				break;
			case 4:
				message = "FAILED";
				break;
			case 5:
				message = "STARTING";
				break;
			case 6:
				message = "STOPPING";
				break;
			case 7:
				message = "PAUSING";
				break;
			case 8:
				message = "PAUSED";
				break;
			case 9:
				message = "RESUMING";
				break;
			default:
				message = "UNKNOWN";
				break;
		}

		this.configName = configName;
		newState = state;
	}
	
	public String toString()
	{
		return (new String("<JobStateChanged> " + getOriginatingNode() + 
			"," + newState));
	}
}
