package cmg.services.config.nsbroker;

/**
 * Finds the name space that holds a parameter key.
 */
public interface NameSpaceBroker {

	/**
	 * @param key
	 *          the parameter key
	 * @return the handler of the key's name space, or null if the key belongs to no name space
	 */
	NameSpaceHandler locateNameSpace(String key);
}
