/*
 * Runs timed tasks on one shared high-priority worker thread that exists only while tasks are
 * planned. The static methods change the plan under the class lock and interrupt the worker so it
 * re-reads it. The worker prunes and sorts the plan, sleeps until the first task is due, runs it
 * and repeats, until the plan is empty.
 */
package cmg.services;

import cmg.logging.LoggerFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Logger;

/** Provides scheduling by specifying a time, without
  * taking into account the possibility of a changed system clock.
  * If the system clock is changed (e.g. summertime), tasks will not
  * be executed properly.
  */

public class CriticalScheduler implements Runnable
{
    private static final String LOGGER_NAMESPACE= "module.Services.Critical Scheduler";
    private static Logger myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
    
    /**
     * Null when no worker runs, so add knows whether it must start a new one.
     */
    static Thread thread;
    /**
     * Guarded by the class lock; after schedule() its first entry is the task to run next.
     */
    static LinkedList<SchedulableTask> planning = new LinkedList<SchedulableTask>();

    public void run()
    {
        while (true)
        {
            schedule();
            // Checking the plan and clearing thread under the class lock, the same lock the static
            // synchronized methods use, lets a concurrent add always see either a live worker or null.
            SchedulableTask nextTask;
            synchronized (getClass())
            {
                if (planning.size() == 0)
                {
                    thread = null;
                    return;
                }
                nextTask = planning.getFirst();
            }
            long stime = nextTask.getNextPlannedExecTime();
            // For example, a task planned at 5000 ms with the clock at 4200 ms waits 800 ms; a gap
            // of zero or less runs the task at once.
            long tgap = (stime - System.currentTimeMillis());
            if (tgap > 0)
            {
                try
                {
                    synchronized (this)
                    {
                        wait(tgap);
                    }
                }
                catch (InterruptedException ie)
                {
                    // A wake-up from add, remove or removeAll lands here, and continuing re-runs
                    // schedule() against the changed plan; an interrupt during execute makes the
                    // next wait return at once.
                    continue;
                }
            }
            try
            {
                nextTask.execute();
                // Lets schedule() drop the task next round if it has not moved its planned time
                // forward.
                nextTask.lastExecTime = stime;
            }
            catch (Throwable t)
            {
                // ThreadDeath is passed on so the thread can still be stopped; any other failure
                // only drops this task.
                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;
				myLogger.severe("Error while executing task "+nextTask +" : "+ t);
                synchronized (getClass())
                {
                    planning.remove(nextTask);
                }
            }
        }
    }

    public static synchronized void add(SchedulableTask task)
    {
        planning.add(task);
        if (thread == null)
        {
            thread = new Thread(new CriticalScheduler(),
                "Core Scheduler");
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
        else
            thread.interrupt();
    }

    public static synchronized void remove(SchedulableTask task)
    {
        planning.remove(task);
        if (thread != null)
            thread.interrupt();
    }

    public static synchronized void removeAll()
    {
        planning.clear();
        if (thread != null)
            thread.interrupt();
    }

    private static synchronized void schedule()
    {
        Iterator<SchedulableTask> iter = planning.iterator();
        LinkedList<SchedulableTask> toRemove = new LinkedList<SchedulableTask>();
        while (iter.hasNext())
        {
            SchedulableTask task = iter.next();
            // A planned time of 0, or one equal to the time last run, ends the task.
            if (task.getNextPlannedExecTime() == 0)
                toRemove.add(task);
            if (task.getNextPlannedExecTime() == task.lastExecTime)
                toRemove.add(task);
        }
        planning.removeAll(toRemove);
        Collections.sort(planning);
    }
}
