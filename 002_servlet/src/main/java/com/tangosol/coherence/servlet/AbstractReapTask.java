package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import java.util.Iterator;

/**
 * A task of the session reaper: it checks the sessions of an id iterator,
 * invalidates the expired ones and, once all are checked, records the
 * statistics and schedules the next reap cycle.
 */
public abstract class AbstractReapTask
        extends Base
        implements Runnable
    {
    /**
     * @param sessionHelper  the SessionHelper
     * @param statistics     the reaper statistics (the reaper daemon)
     * @param iterIds        the ids of the sessions to check
     */
    public AbstractReapTask(SessionHelper sessionHelper, SessionReaperStatistics statistics, Iterator iterIds)
        {
        m_helper     = sessionHelper;
        m_statistics = statistics;
        m_iterIds    = iterIds;
        }

    /**
     * Run one step of the reap on the reaper thread.
     */
    public void run()
        {
        mStartTime = getSafeTimeMillis();
        if (m_ldtReapStart == 0L)
            {
            m_ldtReapStart = mStartTime;
            }
        SessionHelper.setIsReaperThread(true);
        try
            {
            reap();
            }
        finally
            {
            SessionHelper.unsetIsReaperThread();
            scheduleNextCycle();
            }
        }

    /**
     * Check (some of) the sessions; call {@link #done()} once all are checked.
     */
    protected abstract void reap();

    /**
     * Once the reap is done, record the statistics and schedule the next
     * reap cycle; otherwise run this task again.
     */
    protected void scheduleNextCycle()
        {
        SessionHelper.SessionReaperDaemon daemon = getDaemon();
        long ldtNow = getSafeTimeMillis();
        if (isDone())
            {
            long ldtNext = ldtNow + getSessionHelper().getDaemonCycleMillis();
            m_statistics.setReapedSessions(getNrOfInvalidatedSessions());
            m_statistics.setLastReapDuration(ldtNow - m_ldtReapStart);
            m_statistics.setLastReapTime(ldtNow);
            m_statistics.setNextReapTime(ldtNext);
            daemon.scheduleTask(daemon.instantiateStartReapingTask(), ldtNext);
            }
        else
            {
            daemon.scheduleTask(this, ldtNow + 1L);
            }
        }

    /**
     * @return the SessionHelper
     */
    public SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
     * @return the reaper daemon
     */
    public SessionHelper.SessionReaperDaemon getDaemon()
        {
        return (SessionHelper.SessionReaperDaemon) m_statistics;
        }

    /**
     * @return the ids of the sessions to check
     */
    public Iterator getSessionIdIterator()
        {
        return m_iterIds;
        }

    /**
     * Invalidate the session if it has expired; a session in use elsewhere
     * is left for a later cycle.
     *
     * @return true iff the session was invalidated
     */
    protected boolean checkAndInvalidate(String sId)
        {
        HttpSessionCollection collection = getSessionHelper().getHttpSessionCollection();
        if (!collection.enter(sId, false))
            {
            return false;
            }
        boolean fDestroyed = false;
        try
            {
            HttpSessionModel model = collection.get(sId);
            if (model != null && model.isExpired())
                {
                collection.destroy(sId);
                fDestroyed = true;
                synchronized (this)
                    {
                    m_cInvalidated++;
                    }
                }
            }
        finally
            {
            if (!fDestroyed && collection.isOwned(sId))
                {
                collection.exit(sId, false);
                }
            }
        return fDestroyed;
        }

    /**
     * @return the number of sessions invalidated by this reap
     */
    public synchronized int getNrOfInvalidatedSessions()
        {
        return m_cInvalidated;
        }

    /**
     * Mark the reap as done.
     */
    protected void done()
        {
        m_fDone = true;
        }

    /**
     * @return true once the reap is done
     */
    public boolean isDone()
        {
        return m_fDone;
        }

    /**
     * The time the current step started.
     */
    protected long mStartTime;

    private final SessionHelper           m_helper;
    private final SessionReaperStatistics m_statistics;
    private final Iterator                m_iterIds;
    private long                          m_ldtReapStart;
    private int                           m_cInvalidated;
    private volatile boolean              m_fDone;
    }
