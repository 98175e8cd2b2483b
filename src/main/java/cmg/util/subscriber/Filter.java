package cmg.util.subscriber;

import java.io.Serializable;

/**
 * Decides which notifications a Subscriber gets.
 */
public interface Filter extends Serializable {

	/**
	 * @return true if the notification shall be passed on
	 */
	boolean match(Object notification);
}
