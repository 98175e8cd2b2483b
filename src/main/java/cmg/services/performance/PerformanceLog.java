package cmg.services.performance;

/**
 * One value of a hardware statistic and the time it was taken.
 */
public class PerformanceLog {

	private final long timestamp;
	private final long amount;

	/**
	 * @param timestamp milliseconds since 1970.
	 */
	public PerformanceLog(long timestamp, long amount) {
		this.timestamp = timestamp;
		this.amount = amount;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getAmount() {
		return amount;
	}
}
