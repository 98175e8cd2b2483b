package cmg.services.config;

import java.io.Serializable;

/**
 * What the activity tester is to run against a configuration: a number of test transactions
 * sent to one system of the configuration.
 */
public class ActivityTesterConfiguration implements Serializable {

	private static final long serialVersionUID = -7021960414862437263L;

	private final String system;

	private final int transactions;

	/**
	 * @param system
	 *          the system whose activity gets the test transactions first
	 * @param transactions
	 *          how many test transactions to send
	 */
	public ActivityTesterConfiguration(String system, int transactions) {
		this.system = system;
		this.transactions = transactions;
	}

	public String getSystem() {
		return system;
	}

	public int getTransactions() {
		return transactions;
	}
}
