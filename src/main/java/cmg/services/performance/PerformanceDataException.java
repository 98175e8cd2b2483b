package cmg.services.performance;

/**
 * Thrown when hardware statistics cannot be read.
 */
public class PerformanceDataException extends Exception {

	private static final long serialVersionUID = -5520187346066170394L;

	public PerformanceDataException(String message) {
		super(message);
	}
}
