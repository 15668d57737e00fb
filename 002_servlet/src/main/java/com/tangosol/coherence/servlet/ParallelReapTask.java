package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.commonj.Work;
import com.tangosol.coherence.servlet.commonj.WorkEvent;
import com.tangosol.coherence.servlet.commonj.WorkListener;
import com.tangosol.coherence.servlet.commonj.WorkManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A reap task that checks the sessions in batches on the threads of a
 * commonj WorkManager, and waits for the batches to finish.
 */
public class ParallelReapTask
        extends AbstractReapTask
    {
    /**
     * @param sessionHelper  the SessionHelper
     * @param daemon         the reaper daemon
     * @param iterIds        the ids of the sessions to check
     * @param workManager    the WorkManager that runs the batches
     */
    public ParallelReapTask(SessionHelper sessionHelper, SessionHelper.SessionReaperDaemon daemon,
            Iterator<String> iterIds, WorkManager workManager)
        {
        super(sessionHelper, daemon, iterIds);
        m_workManager = workManager;
        }

    /**
     * Send the ids in batches to the WorkManager and wait for all of them.
     */
    protected void reap()
        {
        long     ldtQueued = getSafeTimeMillis();
        long[]   aldtFirst = {0L};
        int[]    acPending = {0};
        Iterator iter      = getSessionIdIterator();
        try
            {
            while (iter.hasNext())
                {
                final List<String> listIds = new ArrayList<String>(BATCH_SIZE);
                while (iter.hasNext() && listIds.size() < BATCH_SIZE)
                    {
                    listIds.add((String) iter.next());
                    }
                synchronized (acPending)
                    {
                    acPending[0]++;
                    }
                m_workManager.schedule(new Work()
                    {
                    public void run()
                        {
                        synchronized (acPending)
                            {
                            if (aldtFirst[0] == 0L)
                                {
                                aldtFirst[0] = getSafeTimeMillis();
                                }
                            }
                        SessionHelper.setIsReaperThread(true);
                        try
                            {
                            for (String sId : listIds)
                                {
                                try
                                    {
                                    checkAndInvalidate(sId);
                                    }
                                catch (RuntimeException e)
                                    {
                                    SessionHelper.logEventException(e, "reap()", true);
                                    }
                                }
                            }
                        finally
                            {
                            SessionHelper.unsetIsReaperThread();
                            }
                        }

                    public boolean isDaemon()
                        {
                        return false;
                        }
                    },
                    new WorkListener()
                    {
                    public void workAccepted(WorkEvent we)
                        {
                        }

                    public void workRejected(WorkEvent we)
                        {
                        finished();
                        }

                    public void workStarted(WorkEvent we)
                        {
                        }

                    public void workCompleted(WorkEvent we)
                        {
                        finished();
                        }

                    private void finished()
                        {
                        synchronized (acPending)
                            {
                            acPending[0]--;
                            acPending.notifyAll();
                            }
                        }
                    });
                }

            synchronized (acPending)
                {
                while (acPending[0] > 0)
                    {
                    acPending.wait();
                    }
                }
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            }
        catch (Exception e)
            {
            SessionHelper.logEventException(ensureRuntimeException(e), "reap()", true);
            }
        finally
            {
            synchronized (acPending)
                {
                getDaemon().setLastReapQueueWaitDuration(
                        aldtFirst[0] == 0L ? 0L : aldtFirst[0] - ldtQueued);
                }
            done();
            }
        }

    /**
     * The number of ids in one batch.
     */
    private static final int BATCH_SIZE = 100;

    private final WorkManager m_workManager;
    }
