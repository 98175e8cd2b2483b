/*
 * Exports an event monitor as a remote object on the given port and hands each non-null event of a
 * batch to the single-event handle.
 */
package cmg.services;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/*******************************************/
/* Abstract event monitor implementation */
/*******************************************/

public abstract class EventMonitorImpl extends UnicastRemoteObject
		implements EventMonitor
{       
    public EventMonitorImpl( int port ) throws RemoteException
    {
        super( port );
    }

	/** Do not override the following function */

	public void handle( Event event[])
	{
		for ( int n=0; n<event.length; n++)
		{
			try
			{  
				// A failure on one event is swallowed so the rest of the batch is still delivered.
				if( event[n]!=null) handle( event[n]);
			}catch( Exception x )
			{	
			}
		}
	}
}
