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
	 * scope is stored as configName and nodeid as system; the added flag picks the message in
	 * ListChanged.
	 */
	public ActivityListChanged(String id, boolean added, String scope, String nodeid)
	{
		super(added, id);
		configName = scope;
		system = nodeid;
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
