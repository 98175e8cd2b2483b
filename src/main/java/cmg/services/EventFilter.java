package cmg.services;

import java.io.Serializable;

/**
 * A filter is serialized when passed to a remote manager, so all of its state must be
 * serializable.
 */
public interface EventFilter extends Serializable
{
    /** Return false if this Event Filter does NOT
      * filter the Event, i.e. the Event
      * is of interest. Return true if the Event
      * is of no interest and should be discarded.
      * @param event The Event to inspect
      * @return True if the Event is to be discarded
      * (not of interest), false otherwise.
      */
    public boolean shallBeDiscarded(Event event);
}
