package cmg.services.counter;

import java.io.Serializable;

/**
 * A named value that a component of a node counts. Counters travel to the manager, which marks
 * them with the component and host they come from.
 */
public class Counter implements Serializable {

	private static final long serialVersionUID = -3712398120364766529L;

	private final String owner;

	private final String name;

	private final Class<?> valueType;

	private final int scope;

	private final int type;

	private final boolean persistent;

	private Number value;

	private String componentId;

	private String nodeId;

	/**
	 * @param owner
	 *          the configuration or component the counter belongs to
	 * @param name
	 *          the name of the counter
	 * @param valueType
	 *          the Number class the value is kept as
	 * @param scope
	 *          the scope given by the creator
	 * @param type
	 *          the type bits; bit 1 marks a throughput counter
	 * @param persistent
	 *          the persistence flag given by the creator
	 */
	Counter(String owner, String name, Class<?> valueType, int scope, int type, boolean persistent) {
		this.owner = owner;
		this.name = name;
		this.valueType = valueType;
		this.scope = scope;
		this.type = type;
		this.persistent = persistent;
		this.value = convert(0);
	}

	/**
	 * Sets the value; it is stored as a copy of the given number in the counter's value type.
	 * 
	 * @param newValue
	 *          the value, null counts as 0
	 */
	public synchronized void setValue(Number newValue) {
		value = convert(newValue == null ? 0 : newValue);
	}

	public synchronized Number getValue() {
		return value;
	}

	/**
	 * Adds 1 to the value.
	 */
	public synchronized void increment() {
		value = convert(value.longValue() + 1);
	}

	public int getType() {
		return type;
	}

	/**
	 * @param componentId
	 *          the name of the component the counter was read from
	 */
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	/**
	 * @param nodeId
	 *          the host the counter was read from
	 */
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * @return the key of the counter within one counter handler
	 */
	String getKey() {
		StringBuilder key = new StringBuilder();
		if (componentId != null) {
			key.append(componentId).append('@').append(nodeId).append(':');
		}
		return key.append(owner).append('/').append(name).toString();
	}

	private Number convert(Number number) {
		if (valueType == Long.class) {
			return Long.valueOf(number.longValue());
		} else if (valueType == Integer.class) {
			return Integer.valueOf(number.intValue());
		} else if (valueType == Double.class) {
			return Double.valueOf(number.doubleValue());
		} else if (valueType == Float.class) {
			return Float.valueOf(number.floatValue());
		}
		return Long.valueOf(number.longValue());
	}

	public String toString() {
		return getKey() + "=" + getValue();
	}
}
