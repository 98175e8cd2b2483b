package cmg.services.counter;

import cmg.services.Event;

/**
 * Raised by a server node every few seconds to mark that its runtime statistics are current.
 * It is not stored.
 */
public class RuntimeStatisticsEvent extends Event {

	private static final long serialVersionUID = 1468532790211839764L;

	/**
	 * @param nodeName
	 *          the name of the node
	 */
	public RuntimeStatisticsEvent(String nodeName) {
		super();
		this.node = nodeName;
	}

	protected boolean shallBeSaved() {
		return false;
	}

	public String toString() {
		return "<RuntimeStatisticsEvent> " + node;
	}
}
