package cmg.services;

/**
 * Event that is sent when one or more events have been acknowledged.
 */

public class EventAcknowledgedEvent extends Event
{
    private static final long serialVersionUID = 7201735769737119143L;
        
    /**
     * Keeps the caller's array itself.
     */
    private String[] ackEventId;
    
    public String[] getAckEventId()
    {
        return ackEventId;
    }
    
    public EventAcknowledgedEvent(String[] ackEventId)
    {
        this.ackEventId = ackEventId;
    }
    
    /**
     * This event only carries the acknowledged ids to monitors, so it is kept out of storage.
     */
    protected boolean shallBeSaved()
    {
        // These events should not be saved
        return false;
    }
}
