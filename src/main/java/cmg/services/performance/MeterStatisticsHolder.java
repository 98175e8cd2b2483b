package cmg.services.performance;

import java.io.Serializable;

/**
 * Statistics of a measured time: number of samples, total, minimum and maximum in ms.
 */
public class MeterStatisticsHolder implements Serializable {

	private static final long serialVersionUID = 2215316624016547946L;

	private long count;

	private long total;

	private long min = Long.MAX_VALUE;

	private long max = Long.MIN_VALUE;

	/**
	 * Adds one sample.
	 * 
	 * @param ms
	 *          the time in ms
	 */
	public synchronized void addTime(long ms) {
		count++;
		total += ms;
		if (ms < min) {
			min = ms;
		}
		if (ms > max) {
			max = ms;
		}
	}

	public synchronized String toString() {
		if (count == 0) {
			return "count=0";
		}
		return "count=" + count + " avg=" + (total / count) + " min=" + min + " max=" + max;
	}
}
