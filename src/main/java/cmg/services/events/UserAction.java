/*
 * Event recording an action performed by a user, with the action text as the message and an
 * optional configuration.
 */
package cmg.services.events;

import cmg.services.Event;
import cmg.services.User;

import java.util.Date;

public class UserAction extends Event
{
	private static final long serialVersionUID = 1598282171645108487L;

	public UserAction(Date time)
	{
		super(time);
	}	
	
	public UserAction(User user, String action)
	{
		this(user, action, null);
	}	
	
	public UserAction(User user, String action, String configName)
	{
		this.configName = configName;
		
		// A null user leaves the inherited user field as Event set it, and toString later reads
		// that user's name and host.
		if (user != null)
			this.user = user;
	
		message = action;
	}
	
	public String toString()
	{
		return (new String("<UserAction> " + 
			getOriginatingNode() + ", " + 
			user.getName() + '@' + user.getHost() +
			": " + message));
	}
}
