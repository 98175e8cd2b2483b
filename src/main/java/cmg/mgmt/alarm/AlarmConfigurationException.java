package cmg.mgmt.alarm;

/**
 * Thrown when alarm definitions cannot be saved.
 */
public class AlarmConfigurationException extends Exception {

	private static final long serialVersionUID = 2794035911286513254L;

	public AlarmConfigurationException(String message) {
		super(message);
	}
}
