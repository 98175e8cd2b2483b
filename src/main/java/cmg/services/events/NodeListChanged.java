/*
 * List-change event for nodes; the Added or Removed message and the item name come straight from
 * ListChanged, and toString shows the node name.
 */
package cmg.services.events;

import java.util.Date;

public class NodeListChanged extends ListChanged
{
	private static final long serialVersionUID = 1359926060931843822L;

	public NodeListChanged(Date time)
	{
		super(time);
	}	
	
	public NodeListChanged(String nodeName, boolean added)
	{
		super(added, nodeName);
	}
	
	public String toString()
	{
		return (new String("<NodeListChanged> " + 
			this.getChangedItem()));
	}
}
