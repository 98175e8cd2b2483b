/*
 * Event recording a lock or unlock of a named resource, with client details given by the caller;
 * the four-argument constructor sets every field, while the time-only constructor leaves them
 * unset.
 */
package cmg.services.events;

import cmg.services.Event;

import java.util.Date;

public class ResourceLock extends Event 
{
	private static final long serialVersionUID = -5661391008072617576L;
	
	private boolean locked;	
	private String resource, clientInfo, clientId;
	
	public boolean wasLock()
	{
		return (locked);
	}

	public ResourceLock(Date time)
	{
		super(time);
	}

	public ResourceLock(String resource, boolean locked, String clientInfo, String clientId)
	{
		this.resource = resource;
		this.locked = locked;
		this.clientInfo = clientInfo;
		this.clientId = clientId;
	}
	
	public String getResource()
	{
		return (resource);
	}
	
	public String getClientInfo()
	{
		return (clientInfo);
	}

	/**
	 * Returns the clientId passed to the constructor.
	 */
	public String getLocalClientVMId()
	{
		return (clientId);
	}
}
