/*
 * Event reporting an update to a named configuration: the naming constructor builds an "Updated
 * <name>" message, and the string form adds the acting user's name.
 */
package cmg.services.events;

import cmg.services.Event;

import java.util.Date;

public class ConfigurationChanged extends Event 
{
	private static final long serialVersionUID = -2437290606843127054L;

	public ConfigurationChanged(Date time)
	{
		super(time);
	}	
	
	public ConfigurationChanged(String configuration)
	{
		configName = configuration;
		message = "Updated " + configuration;
	}
	
	public String toString()
	{
		return (new String("<ConfigurationChanged> " + configName + " +user=" + user.getName()));
	}
}
