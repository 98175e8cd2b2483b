package cmg.services.config.nsbroker;

/**
 * Holds the parameters of one name space.
 */
public interface NameSpaceHandler {

	boolean containsKey(Object key);

	Object get(Object key);

	Object put(Object key, Object value);

	/**
	 * @return the name of the name space
	 */
	String getNameSpace();
}
