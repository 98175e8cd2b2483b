/*
 * Event recording that a configuration was locked or unlocked; it is not saved to disk, and its
 * string form names the node, the user and host, the configuration and the lock flag.
 */
package cmg.services.events;

import cmg.services.Event;

import java.util.Date;

public class LockEvent extends Event 
{
	private static final long serialVersionUID = -5661391008072617576L;
	
	private boolean locked;
	
	public boolean wasLock()
	{
		return (locked);
	}

	public LockEvent(Date time)
	{
		super(time);
	}
	
	public LockEvent(String configName, boolean locked)
	{
		this.configName = configName;
		this.locked = locked;
	}
	
	/**
	 * Reads the user's name and host, so user must be set before this is called.
	 */
	public String toString()
	{
		return (new String("<LockEvent> " + 
			getOriginatingNode() + ", " + 
			user.getName() + '@' + user.getHost() +
			": " + configName + ": " + locked));
	}

	/**
	 * Should not be saved to disk.
	 */
	protected boolean shallBeSaved()
	{
		return (false);
	}
}
