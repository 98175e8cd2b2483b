/*
 * Base for events saying an item was added to or removed from a list, keeping the direction and
 * the item name for subclasses.
 */
package cmg.services.events;

import cmg.services.Event;

import java.util.Date;

public abstract class ListChanged extends Event
{
	private boolean isNew;
	private String changedItemName;
	
	public boolean isNew()
	{
		return (isNew);
	}
	
	public String getChangedItem()
	{
		return (changedItemName);
	}
	
	public ListChanged(Date time)
	{
		super(time);
	}
	
	/**
	 * Sets "Added" or "Removed" plus the name as the message; subclasses may overwrite it
	 * afterwards.
	 */
	public ListChanged(boolean isNew, String itemName)
	{
		if (isNew)
			message = "Added " + itemName;
		else
			message = "Removed " + itemName;
		
		this.isNew = isNew;
		changedItemName = itemName;
	}	
}
