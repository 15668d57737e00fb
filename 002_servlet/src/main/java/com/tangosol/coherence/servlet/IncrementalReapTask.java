package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* This class implements a reaper that can reap sessions incrementally, so as to
* make session timeouts more predictable.
*/
public class IncrementalReapTask
        extends AbstractReapTask
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a ReapTask
    *
    * @param sessionHelper            the SessionHelper
    * @param statistics               the SessionReaperStatistics object for
    *                                  recording stats from this reaper.
    * @param iterIds                  the iterator to use to obtain ids
    * @param cEstimatedSessions       estimate of session count
    */
    public IncrementalReapTask(SessionHelper sessionHelper,
            SessionReaperStatistics statistics, Iterator iterIds,
            int cEstimatedSessions)
        {
        // Chunk size and chunk period are fixed once here from the daemon cycle and the session
        // estimate; later chunks reuse them.
        super(sessionHelper, statistics, iterIds);

        // base chunking calculations on estimated session count

        int cMillisWindow = (int) getSessionHelper().getDaemonCycleMillis();
            // cMillisWindow - the duration (in millis) available after the end
            //                 of the previous reap task before the start of
            //                 the next reap task.

        int cMillisPer   = 10;
            // cMillisPer  - assumed time (in millis) needed for processing
            //               one session.

        int cMillisPause = 1000;
            // cMillisPause - pause (in millis) between two chunks.

        int cMinChunk = 10;
            // cMinChunk - the minimum number of sessions considered at a
            //             time.

        int cMaxChunk    = 250;
            // cMaxChunk - the maximum number of sessions considered at a
            //             time.

        cEstimatedSessions = Math.max(cEstimatedSessions, cMaxChunk);
            // assume at least one full chunk of sessions

        int cMinPeriodMillis = cMaxChunk * cMillisPer + cMillisPause;
            // cMinPeriodMillis - minimum duration cycle sleep between 
            //                    reaping chunk of sessions

        int cMaxTotalMillis = (int)
            (((double) cEstimatedSessions / cMaxChunk) * cMinPeriodMillis);
            // cMaxTotalMillis - maximum total time (in millis) needed
            //                   for the whole reaping process, if
            //                   cEstimatedSessions are to be
            //                   considered.

        if (cMaxTotalMillis > cMillisWindow)
            {
            // reaping with maximum chunks does not fit in the window;
            // use the maximum chunk size and the minimum period
            m_cChunkSessions = cMaxChunk;
            // Example with 100000 sessions and a 300000 ms window: 400 chunks times 3500 ms is
            // 1400000 ms, which exceeds the window, so chunks hold 250 sessions every 3500 ms. An
            // estimate too large for an int saturates at Integer.MAX_VALUE in the cast and also
            // lands here.
            m_cChunkMillis   = cMinPeriodMillis;
            }
        else
            {
            // reaping with maximum chunks fits in the window;
            // scale the chunk size down by the window utilization
            double dflUtilization = (double) cMaxTotalMillis / cMillisWindow;
            // Example with 10000 sessions and a 300000 ms window: total 140000 ms, utilization
            // about 0.467, giving chunks of 116 sessions every 3500 ms.
            m_cChunkSessions = (int) (dflUtilization * cMaxChunk);
            if (m_cChunkSessions < cMinChunk)
                {
                // use the minimum chunk size and spread the chunks evenly
                // over the window
                m_cChunkSessions = cMinChunk;

                // The estimate is at least 250, so cPeriods is at least 25 and the division below
                // cannot be by zero. Example with 250 sessions and a 300000 ms window: chunk size
                // 2 is raised to 10, giving 25 periods of 12000 ms each.
                int cPeriods = cEstimatedSessions / cMinChunk;
                m_cChunkMillis = cMillisWindow/cPeriods;
                }
            else
                {
                // the scaled chunk size lies between the two extreme cases
                m_cChunkMillis = cMinPeriodMillis;
                }
            }
        }


    // ----- AbstractReapTask methods ---------------------------------------

    /**
    * Scan the Collection, removing expired Sessions.
    */
    @Override
    protected void reap()
        {
        try
            {
            // iterate over all session ids

            Iterator iter = getSessionIdIterator();

            // only check a few ids this time around

            int cRemaining = getSessionChunkCount();
            if (LOGGER.isLoggable(Level.FINE))
                {
                LOGGER.log(Level.FINE, "Start reaping ("+cRemaining+" in this chunk).");
                }
            // Every chunk pulls from the one id iterator given to the constructor, so a later
            // chunk continues where this one stopped.
            while (iter.hasNext())
                {
                String sId = (String) iter.next();
                try
                    {
                    // check the session
                    checkAndInvalidate(sId);
                    }
                catch (RuntimeException e)
                    {
                    // a failure on one session must not stop the reaping
                    // of the others
                    SessionHelper.logEventException(e, "reap()", true);
                    }

                // verify if chunk processing is complete

                if (--cRemaining <= 0)
                    {
                    // Returning without done() leaves the task unfinished, so scheduleNextCycle
                    // books another chunk. Sessions that failed to check still count against the
                    // chunk.
                    return;
                    }
                }

            // the collection has been completely processed

            // Save the number of invalidations performed this round for
            // next iteration's estimate
            getDaemon().setEstimatedReaperSessionCount(
                getNrOfInvalidatedSessions());
            // The invalidation count is saved as the next estimate only when the iterator is
            // exhausted, not when the reap ends on concurrent modification.
            done();
            }
        catch (ConcurrentModificationException e)
            {
            // the underlying session collection may be modified
            // concurrently; end this reap
            done();
            }
        catch (NoSuchElementException e)
            {
            // the iterator may run out of elements when concurrently
            // modified; end this reap
            done();
            }
        catch (RuntimeException e)
            {
            // Marking the task done before rethrowing makes scheduleNextCycle fall back to the
            // regular schedule rather than another chunk.
            done();
            throw e;
            }
        catch (Error e)
            {
            done();
            throw e;
            }
        }

    /**
    * Schedule the next cycle for this thread, or end processing if this
    * was the last cycle.
    */
    @Override
    protected void scheduleNextCycle()
        {
        if (isDone())
            {
            // the whole collection has been checked, so use the
            // regular reaper scheduling
            super.scheduleNextCycle();
            }
        else
            {
            // schedule the next chunk a chunk period after the start of
            // this one, but not sooner than the minimum pause from now
            long ldtStop = Base.getSafeTimeMillis();
            // Example: a chunk started at T with a 3500 ms period finishing at T+3000 runs next at
            // T+4000; finishing at T+500 it runs next at T+3500.
            long cMillisChunk = getSessionChunkMillis();
            long ldtNext = Math.max(mStartTime + cMillisChunk,
                                    ldtStop + 1000 /* allow for min pause */);

            // The same task instance is rescheduled, so the iterator position and chunk sizes
            // carry over.
            getDaemon().scheduleTask(this, ldtNext);
            }
        }


    // ----- IncrementalReapTask methods ------------------------------------

    /**
    * Get the count of sessions to be considered in this chunk
    *
    * @return the count of sessions to be considered in this chunk
    */
    public int getSessionChunkCount()
        {
        return m_cChunkSessions;
        }

    /**
    * Get the time (in millis) to wait until the start time of the next reap
    * chunk.
    *
    * @return the time (in millis) between the starts of two chunks
    */
    public int getSessionChunkMillis()
        {
        return m_cChunkMillis;
        }


    // ----- data members ---------------------------------------------------

    /**
     * Chunk Millis.
     */
    private int m_cChunkMillis;

    /**
     * Chunk Sessions.
     */
    private int m_cChunkSessions;

    /**
    * The Logger to use
    */
    private static final Logger LOGGER = Logger.getLogger(IncrementalReapTask
            .class.getName());
    }
