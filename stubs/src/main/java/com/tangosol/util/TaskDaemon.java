/*
 * Stand-in for Oracle Coherence's com.tangosol.util.TaskDaemon (not available from
 * any registry), written for this project.
 */
package com.tangosol.util;

import java.util.ArrayList;
import java.util.List;


/**
* A daemon thread that runs Runnable tasks at their scheduled times
* (stand-in). Its monitor is the daemon object itself.
*/
public class TaskDaemon
        extends Daemon
    {
    public TaskDaemon(String sName)
        {
        this(sName, Thread.NORM_PRIORITY, false);
        }

    public TaskDaemon(String sName, int nPriority, boolean fStart)
        {
        super(sName, nPriority, fStart);
        }

    /**
    * Run the task on the daemon thread at (or after) the given time, in
    * {@link Base#getSafeTimeMillis()} terms.
    */
    public synchronized void scheduleTask(Runnable task, long ldt)
        {
        int i = 0;
        for (int c = m_listTask.size(); i < c && m_listTask.get(i).m_ldt <= ldt; i++)
            {
            }
        m_listTask.add(i, new Scheduled(task, ldt));
        notifyAll();
        }

    /**
    * Run the task on the daemon thread as soon as possible.
    */
    public void executeTask(Runnable task)
        {
        scheduleTask(task, 0L);
        }

    /**
    * Stop the daemon; with fFinish, the tasks already queued are run first,
    * without waiting for their scheduled times.
    */
    public synchronized void stop(boolean fFinish)
        {
        m_fFinish = fFinish;
        stop();
        }

    public void run()
        {
        while (true)
            {
            Runnable task;
            synchronized (this)
                {
                while (true)
                    {
                    if (isStopping())
                        {
                        if (!m_fFinish || m_listTask.isEmpty())
                            {
                            return;
                            }
                        task = m_listTask.remove(0).m_task;
                        break;
                        }
                    long ldtNow = getSafeTimeMillis();
                    if (!m_listTask.isEmpty() && m_listTask.get(0).m_ldt <= ldtNow)
                        {
                        task = m_listTask.remove(0).m_task;
                        break;
                        }
                    long cWait = m_listTask.isEmpty() ? 0L : m_listTask.get(0).m_ldt - ldtNow;
                    try
                        {
                        wait(cWait);
                        }
                    catch (InterruptedException e)
                        {
                        return;
                        }
                    }
                }
            try
                {
                task.run();
                }
            catch (Throwable e)
                {
                onException(e, task);
                }
            }
        }

    /**
    * Called when a task throws.
    */
    protected void onException(Throwable e, Runnable task)
        {
        err("TaskDaemon " + getThread().getName() + ": task " + task + " failed:");
        err(e);
        }

    private static class Scheduled
        {
        Scheduled(Runnable task, long ldt)
            {
            m_task = task;
            m_ldt  = ldt;
            }

        final Runnable m_task;
        final long     m_ldt;
        }

    private final List<Scheduled> m_listTask = new ArrayList<>();
    private boolean               m_fFinish;
    }
