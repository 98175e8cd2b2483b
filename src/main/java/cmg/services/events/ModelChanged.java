/*
 * Event with no data of its own, signalling that a model changed.
 */
package cmg.services.events;

import cmg.services.Event;

import java.util.Date;

public class ModelChanged extends Event 
{
	private static final long serialVersionUID = 5570590915822588284L;

	public ModelChanged(Date time)
	{
		super(time);
	}		
	
	public ModelChanged()
	{
	}
}
