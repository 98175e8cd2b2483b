package cmg.services.mapevent;

import cmg.services.config.nsbroker.NameSpaceBroker;
import cmg.services.flowevent.FlowEvent;

import java.util.Map;

/**
 * Map event interface.
 * <p/>
 * The map type of interface provides a set of methods operating on the map interpretation of the event.
 * Great care needs to be taken to avoid duplicated parameter sources. In case the event should reference other
 * parameter containers that are declared in the name space broker, the name space broker must be set prior
 * to the actual operation on the data set.
 *
 */
public interface MapEvent extends FlowEvent, Map, Cloneable {
	/**
	 * Returns the parameter container of this event.
	 *
	 * @return The parameter container (a map object).
	 */
	Map getParameterContainer();

	/**
	 * Sets the parameter container for this event. This method will set only the base map event parameer container.
	 *
	 * @param container        The parameter container.
	 */
	void setParameterContainer(Map container);

	/**
	 * Adds parameters to this event. The parameters will be copied to the event.
	 *
	 * @param parameters A map with the parameters to be copied.
	 * @return true if copied, false in case of an error.
	 */
	boolean addParameters(Map parameters);

	/**
	 * Adds a parameter to the event. Existing values will be overwritten.
	 *
	 * @param parameterId The parameter identification number.
	 * @param parameter   The parameter value to be copied.
	 * @return true if copied, false in case of an error.
	 * @see #addParameter(java.lang.String, java.lang.Object)
	 */
	boolean addParameter(int parameterId, Object parameter);

	/**
	 * Copies a parameter to the event. Existing values will be overwritten.
	 *
	 * @param parameterId The porameter identification number as String. The source name space will be determined
	 *                    from that via the broker.
	 * @param parameter   The parameter value to be copied.
	 * @return true if copied, false in case of an error.
	 * @see #addParameter(int, java.lang.Object)
	 */
	boolean addParameter(String parameterId, Object parameter);

	/**
	 * Retrieves a parameter value from this event via String identifier.
	 *
	 * @param parameterId The parameter identification as String. The source name space will be determined i
	 *                    from that via the broker.
	 * @return The object representing the parameter value or null if it is not present.
	 */
	Object getParameter(String parameterId);

	/**
	 * Retrieves a parameter value from this event via integer identifier.
	 *
	 * @param parameterId The parameter identification.
	 * @return The object representing the parameter value or null if it is not present.
	 */
	Object getParameter(int parameterId);

	/**
	 * Removes a parameter from the event.
	 * If the name space handler contains the parameter key, removing will only take place in the local name space.
	 *
	 * @param parameter The key of the parameter to be removed.
	 */
	void removeParameter(String parameter);

	/**
	 * Sets the name space broker to be used for accessing this event.
	 *
	 * @param nsBroker The handle ot the name space broker.
	 */
	void setNameSpaceBroker(NameSpaceBroker nsBroker);
}
