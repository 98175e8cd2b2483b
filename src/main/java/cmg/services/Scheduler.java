package cmg.services;

import cmg.logging.LoggerFactory;
import cmg.util.queue.UnboundedBlockingQueue;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class Scheduler implements Runnable {
	private static Scheduler scheduler;

	public final static String LOGGER_NAMESPACE = "module.Services.Scheduler";
	private static Logger myLogger = LoggerFactory
			.createLogger(LOGGER_NAMESPACE);
	private static Thread schedThread = null;
	private static final LinkedList<TaskRunner> planning = new LinkedList<TaskRunner>();
	private static volatile boolean mayRun = true;
	private static ThreadPoolExecutor execPool;

	/**
	 * The ThreadPoolExecutor runs the given tasks, the Scheduler is responsible
	 * for knowing the correct order of agenda.
	 */
	public Scheduler() {
		int CORE_POOL_SIZE = 4;
		int MAX_POOL_SIZE = 20;
		int KEEP_ALIVE_TIME = 5;
		BlockingQueue<Runnable> executeQueue = new UnboundedBlockingQueue<Runnable>();
		execPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
				KEEP_ALIVE_TIME, TimeUnit.SECONDS, executeQueue);
	}

	public void run() {
		TaskRunner toRun;
		long stime;
		long tgap;
		while (mayRun) {
			toRun = getNextPlannedTask();
			if (toRun == null) {
				break; // stopped while the plan was empty
			}
			stime = toRun.task.getNextPlannedExecTime();
			tgap = stime - System.currentTimeMillis();
			if (tgap > 0) {
				try {
					synchronized (planning) {
						planning.wait(tgap);
					}
				} catch (InterruptedException ie) {
					continue;
				}
			}
			if (remove(toRun)) {
				execPool.execute(toRun);
			}
		}
		execPool.shutdown();
	}

	/**
	 * Method which adds a SchedulableTask
	 * 
	 * @param task
	 *            to add to the schedule
	 */
	public static void add(SchedulableTask task) {
		add(task, false);
	}

	/**
	 * Method which adds a SchedulableTask
	 * 
	 * @param task
	 *            to add to the schedule
	 */
	public static synchronized void add(SchedulableTask task, boolean isManager) {
		if (schedThread == null) {
			scheduler = new Scheduler();
			schedThread = new Thread(scheduler, "Scheduler");
			schedThread.setPriority(Thread.NORM_PRIORITY);
			schedThread.start();
		}
		scheduler.createRunner(task);
	}

	private void createRunner(SchedulableTask task) {
		schedule(new TaskRunner(task));
	}

	private static TaskRunner getNextPlannedTask() {
		synchronized (planning) {
			while (planning.isEmpty() && mayRun) {
				try {
					planning.wait();
				} catch (InterruptedException e) {
				}
			}
			return planning.peekFirst();
		}
	}

	public static void remove(SchedulableTask task) {
		synchronized (planning) {
			for (Iterator<TaskRunner> i = planning.iterator(); i.hasNext();) {
				if (i.next().task == task) {
					i.remove();
				}
			}
		}
	}

	private boolean remove(TaskRunner task) {
		boolean success = false;
		synchronized (planning) {
			success = planning.remove(task);
		}
		return success;
	}

	/**
	 * Note: does not shut down the thread.
	 */
	public static synchronized void removeAll() {
		synchronized (planning) {
			planning.clear();
		}
	}

	/**
	 * Shuts down the scheduler thread, which then shuts down the pool
	 */
	public static synchronized void stopRunningScheduler() {
		mayRun = false;
		if (schedThread != null) {
			schedThread.interrupt();
		}
	}

	private static void schedule(TaskRunner task) {
		synchronized (planning) {
			if (!planning.contains(task)) {
				planning.add(task);
				Collections.sort(planning);
				if (planning.getFirst() == task) {
					schedThread.interrupt();
				}
			}
		}
	}

	/**
	 * Inner class implementing Runnable as well, to take care of runs on the
	 * ExecutorService. Actually performs the double function of both task AND
	 * task runner; its compareTo method is a reflection of that of the
	 * managed task instance.
	 * 
	 * 
	 */
	private class TaskRunner implements Runnable, Comparable {

		public SchedulableTask task;

		public TaskRunner(SchedulableTask task) {
			this.task = task;
		}

		@Override
		public synchronized void run() {
			task.lastExecTime = System.currentTimeMillis();
			try {
				task.execute();
			} catch (Exception e) {
				myLogger.warning("TaskRunner got an exception: "
						+ e.toString());
				return;
			}
			if (task.getNextPlannedExecTime() != 0
					&& task.getNextPlannedExecTime() != task.lastExecTime) {
				schedule(this);
			}
		}

		@Override
		public int compareTo(Object object) {
			return task.compareTo(((TaskRunner) object).task);
		}
	}
}
