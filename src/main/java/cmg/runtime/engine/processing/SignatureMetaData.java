package cmg.runtime.engine.processing;

import java.io.Serializable;

/**
 * Describes one kind of request (its signature). Its counter name is the middle part of the
 * per-activity request counters, "activity.counterName.counter".
 */
public class SignatureMetaData implements Serializable {

	private static final long serialVersionUID = 4650286283377416361L;

	private final String counterName;

	/**
	 * @param counterName
	 *          the name that counters of this signature use
	 */
	public SignatureMetaData(String counterName) {
		this.counterName = counterName;
	}

	public String getCounterName() {
		return counterName;
	}

	public String toString() {
		return counterName;
	}
}
