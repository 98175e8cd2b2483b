package cmg.services.counter;

/**
 * Something that refreshes the values of its counters when they are read.
 */
public interface CounterUpdaterTask {

	/**
	 * Sets the current values of the task's counters.
	 */
	void updateCounters();
}
