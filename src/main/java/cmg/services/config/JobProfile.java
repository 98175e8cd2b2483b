package cmg.services.config;

/**
 * Settings of the runtime engine of a configuration.
 */
public class JobProfile extends Profile {

	private static final long serialVersionUID = 4411873386101938342L;

	/**
	 * Seconds a transaction may take before it is discarded.
	 */
	public Property transactionTimeout = new Property(this, "Transaction timeout (s)", "60", true);

	/**
	 * Number of threads processing the transactions of the configuration.
	 */
	public Property processingThreadPoolSize = new Property(this, "Processing threads", "10", true);
}
