/*
 * Turns a log record into an event, taking configName and system from the thread name.
 */
package cmg.services.events;

import cmg.services.Event;

import java.util.Date;

/**
 * Non-persistent log message event.
 */
public class LogEvent extends Event
{
	private static final long serialVersionUID = 1099640942526939801L;

	public LogEvent(Date time)
	{
		super(time);
	}
	
	public LogEvent(int priority, String msg, String thread)
	{
		int index;
		
		this.priority = priority;
		this.message = msg;
		persistent = false;
		
		// A name like "cfg/sys" gives configName cfg and system sys; a name without a slash
		// becomes the system alone; a null name or one starting with RMI gives "System core".
		if ((thread != null) && !thread.startsWith("RMI"))
		{
			if ((index = thread.indexOf('/')) == -1)
				system = thread;
			else
			{
				system = thread.substring(index+1);
				configName = thread.substring(0, index);
			}
		}
		else
			system = "System core";	
	}
	
	/**
	 * Appends the given text to source after a space, so repeated calls build a space-separated
	 * list.
	 */
	public void updateSource(String source)
	{
		this.source += " ";
		this.source += source;
	}
}
