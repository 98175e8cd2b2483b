package cmg.services.mapevent;

import cmg.services.config.nsbroker.NameSpaceBroker;
import cmg.services.config.nsbroker.NameSpaceHandler;
import cmg.services.flowevent.FlowEventImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Event for maps.
 * <p/>
 * This class is used to send information between components.
 * It can be extended as required.
 * <p/>
 * Normal usage:
 * <code>
 * MapEvent ev = null;
 * <p/>
 * ...
 * <p/>
 * ev = (MapEvent) data.receive();
 * ev.putAll(parameters);
 * data.send(ev);
 * <p/>
 * ...
 * <p/>
 * </code>
 *
 */

public class MapEventImpl extends FlowEventImpl implements MapEvent, Cloneable {
	private static final long serialVersionUID = 2319187350170133840L;
	private Map parameterContainer = new HashMap();
	/**
	 * Broker and logger are transient: after deserialization both are null, so every key goes to
	 * the local container until setNameSpaceBroker is called again, and no access is logged.
	 */
	private transient NameSpaceBroker nsBroker = null;
	private static final String NAMESPACE = "MapEvent";
	private transient Logger myLogger = null;

	public MapEventImpl(Logger logger) {
		myLogger = logger;
	}

	public MapEventImpl(NameSpaceBroker nsBroker, Logger logger) {
		this(logger);
		this.nsBroker = nsBroker;
	}

	public void setNameSpaceBroker(NameSpaceBroker nsBroker) {
		this.nsBroker = nsBroker;
	}

	/**
	 * set Map to container
	 *
	 * @param container
	 */
	public void setParameterContainer(Map container) {
		if (container == null) {
			parameterContainer = new HashMap();
		} else {
			// The given map is used as is, not copied, so later changes by the caller show up in
			// this event. A null argument installs a new empty map instead.
			parameterContainer = container;
		}
	}

	/**
	 * adds <code>Parameter</code> to container
	 *
	 * @param add <code>Parameter</code>
	 * @return success
	 */
	public boolean addParameters(Map add) {
		// Goes straight into the local container, bypassing broker routing and logging; always
		// returns true.
		putAll(add);
		return true;
	}

	public Map getParameterContainer() {
		return parameterContainer;
	}

	/**
	 * adds <code>Object</code> with the specified identifier to container
	 *
	 * @param id        String
	 * @param parameter Parameter
	 * @return success
	 */
	public boolean addParameter(String id, Object parameter) {
		this.put(id, parameter);
		return true;
	}

	/**
	 * adds <code>Object</code> with the specified identifier to container
	 *
	 * @param id        int
	 * @param parameter Parameter
	 * @return success
	 */
	public boolean addParameter(int id, Object parameter) {
		// Int ids become their decimal string, so addParameter(42, v) and addParameter("42", v)
		// write the same key "42".
		this.put(String.valueOf(id), parameter);
		return true;
	}

	public Object getParameter(int id) {
		return get(String.valueOf(id));
	}

	public Object getParameter(String id) {
		return get(id);
	}

	/**
	 * Return parameters as string.
	 *
	 * @return parameters as string
	 */
	public String toString() {
		// TreeMap needs mutually comparable keys: mixed key types throw ClassCastException and a
		// null key throws NullPointerException. Only the local container is listed, not name space
		// values.
		TreeMap sortedMap = new TreeMap(parameterContainer);
		StringBuffer strBuf = new StringBuffer("\n");
		Set entries = sortedMap.entrySet();
		// Both iterators walk the same sorted map, so the n-th value belongs to the n-th entry.
		Iterator valueIterator = sortedMap.values().iterator();

		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			Object object = valueIterator.next();
			if (object != null) {
				String value = object.toString();
				String dataType = object.getClass().getName();
				strBuf.append(iter.next().toString() + " [D=" + dataType + ", L=" + value.length() + "]\n");
			} else {
				strBuf.append(iter.next().toString() + "[D=null, L=0]\n");
			}
		}

		return strBuf.toString();
	}

	/**
	 * removes <code>Object</code> with the specified identifier from container
	 *
	 * @param parameter
	 */
	public void removeParameter(String parameter) {
		// Local container only, even for keys the broker routes to a name space.
		parameterContainer.remove(parameter);
	}

	/**
	 * Overrides default object clone method. Returns a clone of <code>this</code> MapEventImpl instance.
	 *
	 * @return A clone of this instance.
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		// Shallow copy of the container into a HashMap, whatever Map type setParameterContainer
		// installed: the clone can add or remove keys on its own, but values are shared.
		Object clone = super.clone();
		((MapEventImpl) clone).parameterContainer = new HashMap(parameterContainer);
		return clone;
	}

	/**
	 * Returns the number of key-value pairs stored in this map event.
	 *
	 * @return the number of key-value pairs stored in this map event.
	 */
	public int size() {
		// Like isEmpty, containsValue, keySet, values and entrySet, this sees only the local
		// container, never keys held in a name space.
		return parameterContainer.size();
	}

	/**
	 * Checks whether the map event is empty.
	 *
	 * @return whether the map event is empty.
	 */
	public boolean isEmpty() {
		return parameterContainer.isEmpty();
	}

	/**
	 * Checks whether the map event contains a value identified by key.
	 *
	 * @param key the identifier key.
	 * @return whether the map event contains a value identified by key.
	 */
	public boolean containsKey(Object key) {
		// With a broker set, a null key throws NullPointerException here. When a handler claims
		// the key, only the handler is asked and the local container is not consulted.
		if (nsBroker != null) {
			NameSpaceHandler nsHandler = nsBroker.locateNameSpace(key.toString());
			if (nsHandler != null) {
				return nsHandler.containsKey(key);
			}
		}
		return parameterContainer.containsKey(key);
	}

	/**
	 * Checks whether the map event contains the value specified.
	 *
	 * @param value the value to be checked for.
	 * @return whether the map event contains the value specified.
	 */
	public boolean containsValue(Object value) {
		return parameterContainer.containsValue(value);
	}

	/**
	 * Returns the value identified by parameter key.
	 * If the name space handler contains the parameter key, the retrieval will only take place in the name space.
	 *
	 * @param key the parameter identifier.
	 * @return the value identified by parameter key.
	 */
	public Object get(Object key) {
		if (nsBroker != null) {
			NameSpaceHandler nsHandler = nsBroker.locateNameSpace(key.toString());
			if (nsHandler != null) {
				// The extra containsKey and get run only to build the FINER log line.
				if (myLogger != null && myLogger.isLoggable(Level.FINER)) {
					if (!nsHandler.containsKey(key)) {
						logAccess("READ", nsHandler.getNameSpace(), key, "<MISSING>");
					} else {
						logAccess("READ", nsHandler.getNameSpace(), key, nsHandler.get(key));
					}
				}
				// The handler's answer is final, even when null; there is no fallback to the local
				// container.
				return nsHandler.get(key);
			}
		}
		if (myLogger != null && myLogger.isLoggable(Level.FINER)) {
			if (!parameterContainer.containsKey(key)) {
				logAccess("READ", NAMESPACE, key, "<MISSING>");
			} else {
				logAccess("READ", NAMESPACE, key, parameterContainer.get(key));
			}
		}
		return parameterContainer.get(key);
	}

	/**
	 * Adds a parameter key and value to the parameter list.
	 * If the name space handler contains the parameter key, putting will only take place in the name space.
	 *
	 * @param key   the parameter identifier.
	 * @param value the value to be added.
	 * @return the value previously associated with the parameter key.
	 */
	public Object put(Object key, Object value) {
		// Same routing as get: a claimed key is written only to its name space, and the handler's
		// previous value is returned.
		if (nsBroker != null) {
			NameSpaceHandler nsHandler = nsBroker.locateNameSpace(key.toString());
			if (nsHandler != null) {
				if (myLogger != null && myLogger.isLoggable(Level.FINER)) {
					logAccess("WRITE", nsHandler.getNameSpace(), key, value);
				}
				return nsHandler.put(key, value);
			}
		}
		if (myLogger != null && myLogger.isLoggable(Level.FINER)) {
			logAccess("WRITE", NAMESPACE, key, value);
		}
		return parameterContainer.put(key, value);
	}

	/**
	 * Logs the parameter access.
	 *
	 * @param accessOperation the type of access (READ or WRITE).
	 * @param nameSpace       the used name space identifier
	 * @param key             the parameter identifier.
	 * @param value           the value associated with the parameter.
	 */
	private void logAccess(String accessOperation, String nameSpace, Object key, Object value) {
		if (myLogger != null)
			myLogger.finer("NS:" + nameSpace + "@" + accessOperation +
					"(Parameter=" + key + " Value=" + value +
					")");
	}

	/**
	 * Removes the value identified by parameter key from the parameter list.
	 *
	 * @param key the parameter identifier.
	 * @return the value removed.
	 */
	public Object remove(Object key) {
		// Local container only; a key routed to a name space is not removed there.
		return parameterContainer.remove(key);
	}

	/**
	 * Puts all key-value pairs stored in the parameter.
	 *
	 * @param map the map.
	 */
	public void putAll(Map map) {
		// Local only, bypassing broker routing and logging.
		parameterContainer.putAll(map);
	}

	/**
	 * Removes all key-value pairs from this map event.
	 */
	public void clear() {
		parameterContainer.clear();
	}

	/**
	 * Returns the set of all keys identifying values stored in the parameter list.
	 *
	 * @return the set of all keys identifying values stored in the parameter list.
	 */
	public Set keySet() {
		// The returned view is backed by the container, so removing through it changes this event.
		return parameterContainer.keySet();
	}

	/**
	 * Returns the collection of all values stored in the parameter list
	 *
	 * @return the collection of all values stored in the parameter list
	 */
	public Collection values() {
		return parameterContainer.values();
	}

	/**
	 * Returns the set of all stored key-value pairs.
	 *
	 * @return the set of all stored key-value pairs.
	 */
	public Set entrySet() {
		return parameterContainer.entrySet();
	}
}
