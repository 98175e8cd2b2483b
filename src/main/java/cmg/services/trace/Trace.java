package cmg.services.trace;

import java.io.Serializable;

/**
 * The trace of a configuration: its latest transaction records as one XML document, or what a
 * filter made of it.
 */
public class Trace implements Serializable {

	private static final long serialVersionUID = 5208329521066931338L;

	private final String text;

	/**
	 * @param text
	 *          the trace document
	 */
	public Trace(String text) {
		this.text = text;
	}

	/**
	 * @return the trace document
	 */
	public String toString() {
		return text;
	}
}
