package cmg.services.events;

import java.util.Date;

public class ActivityListChanged extends ListChanged
{
	private static final long serialVersionUID = -7305672530109128027L;

	public ActivityListChanged(Date time)
	{
		super(time);
	}	
	
	/**
	 * configurationName is stored as configName and systemName as system; the added flag picks
	 * the message in ListChanged.
	 */
	public ActivityListChanged(String activityName, boolean added, String configurationName, String systemName)
	{
		super(added, activityName);
		configName = configurationName;
		system = systemName;
	}

	/**
	 * Should not be saved to disk.
	 */
	protected boolean shallBeSaved()
	{
		return (false);
	}
	
	public String toString()
	{
		return (new String("<ActivityListChanged> " + 
			this.getChangedItem()));
	}
}
