package cmg.services;

/**
 * The generic task descriptor for {@link cmg.services.Scheduler}. To use the
 * scheduler, you create your specific kind of scheduled task by extending this
 * class. The abstract method execute() defines the task to be done. The method
 * getNextPlannedExecTime(), also abstract, defines when the next execution is
 * due. Return value 0 means that no more executions will be scheduled.
 * 
 * Those methods typically do not take any parameters. If the actual task
 * requires parameters for execution, let the constructor perform initialization
 * of the task-specific object.
 * 
 * This class implements the Comparable interface to facilitate correct
 * placement in the Scheduler's queue.
 * 
 * 
 * @see cmg.services.Scheduler
 * 
 * 
 */
public abstract class SchedulableTask implements Comparable {

	/**
	 * This method will be invoked by the Scheduler to execute the task. The
	 * implementation must not take a very long time as this might block prompt
	 * execution of other tasks.
	 * 
	 */
	public abstract void execute();

	/**
	 * 
	 * @return specifies the absolute time (in ms since Jan 1. 1970) when this
	 *         task should be executed next.
	 * 
	 * 
	 * @see java.util.Date#getTime()
	 */
	public abstract long getNextPlannedExecTime();

	/*
	 * Orders tasks by their next planned execution time.
	 */
	public int compareTo(Object object) {
		if (object instanceof SchedulableTask) {
			long tgap = this.getNextPlannedExecTime()
					- ((SchedulableTask) object).getNextPlannedExecTime();
			if (tgap > 0) {
				return 1;
			} else if (tgap == 0) {
				return 0;
			}
		}
		return -1;
	}

	long lastExecTime;
}
