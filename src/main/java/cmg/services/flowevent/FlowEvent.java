package cmg.services.flowevent;

import java.io.Serializable;

/**
 * Top level flow event.
 * <p/>
 * A flow event holds information exchanged between flow processors.
 * The interface of an event is a mapping. This abstraction provides flexible generic concepts of reading, assembling,
 * distributing and transferring data. Those operations are the most important ones for rule developers in the context
 * of composite algorithm rules.
 * <p/>
 * The interface is split into separate interfaces each of them combining a well defined subset of functionality of the
 * map interface. The top level interface defines common properties of events independent of the type of event.
 * <p/>
 * The actual map based implementation of functionality is contained in MapEvent.
 *
 * @see MapEvent
 */
public interface FlowEvent extends Serializable, Cloneable {
    /**
     * Sets the owner of this flow. May be left empty.
     *
     * @param value A String containing the owner.
     * @see #getOwner
     */
    public void setOwner(String value);

    /**
     * Returns the owner of this flow. May be left empty.
     *
     * @return A String containing the owner.
     * @see #setOwner
     */
    public String getOwner();

    /**
     * Sets the sender identification of this flow. May be left empty.
     *
     * @param value A String containing the sender.
     * @see #getSender
     */
    public void setSender(String value);

    /**
     * Gets the sender identification of this flow. May be left empty.
     *
     * @return A String containing the sender.
     * @see #setSender
     */
    public String getSender();


    /**
     * Returns Object, so callers cast to the event type. In MapEventImpl the clone gets its own
     * copy of the parameter map, while the stored values stay shared between original and clone.
     */
    public Object clone();

    void setData(byte[] bits);

    byte[] getData();
}
