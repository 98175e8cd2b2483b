/*
 * List-change event for configurations; after ListChanged sets its Added/Removed text, the naming
 * constructor overwrites the message with Created or Deleted and records the name as configName.
 */
package cmg.services.events;

import java.util.Date;

public class ConfigurationListChanged extends ListChanged
{
	private static final long serialVersionUID = 527567220545056558L;

	public ConfigurationListChanged(Date time)
	{
		super(time);
	}	
	
	public ConfigurationListChanged(String name, boolean added)
	{
		super(added, name);
		
		if (added)
			message = "Created " + name;
		else
			message = "Deleted " + name;
		
		configName = name;
	}
}
