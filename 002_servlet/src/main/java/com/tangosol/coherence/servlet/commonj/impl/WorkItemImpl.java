package com.tangosol.coherence.servlet.commonj.impl;

import com.tangosol.coherence.servlet.commonj.Work;
import com.tangosol.coherence.servlet.commonj.WorkEvent;
import com.tangosol.coherence.servlet.commonj.WorkException;
import com.tangosol.coherence.servlet.commonj.WorkItem;
import com.tangosol.coherence.servlet.commonj.WorkListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
* An item of work submitted to a WorkManager via a schedule call.
*
* @see com.tangosol.coherence.servlet.commonj.WorkManager#schedule
*/
public class WorkItemImpl
        implements WorkItem, Runnable
    {
    private final Work mWork;

    /**
     * -1 means no status has been reached yet. It matches none of the WorkEvent constants 1 to 4,
     * and every transition in setStatus starts from it.
     */
    private int mStatus = -1;

    private final WorkListener mListener;

    private WorkException mWorkException;

    private static final Logger LOGGER = Logger.getLogger(WorkItemImpl.class.getName());

    public WorkItemImpl(Work work, WorkListener listener)
        {
        this.mWork = work;
        this.mListener = listener;
        }

    /**
     * Returns the result object.
     *
     * @return The result of the work. The Work instance is returned as the
     * result. Note that this exposes the results of the work to the caller.
     *
     * @throws WorkException if the work fails.
     */
    @Override
    public Work getResult()
            throws WorkException
        {
        // Before the work has finished, no exception is recorded yet. The Work is then returned
        // even though it may not have run.
        if (this.mWorkException != null)
            {
            throw this.mWorkException;
            }
        return this.mWork;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStatus()
        {
        return this.mStatus;
        }

    /**
     * Set the work status. Status changes are progressive: moving to a later
     * status first passes through any earlier status not yet reached, so the
     * WorkListener is notified of each of them in order.
     *
     * @param status the new status value
     */
    synchronized void setStatus(int status)
        {
        // Requests that point backward are ignored, such as ACCEPTED after STARTED. Moving forward
        // from -1, COMPLETED fires accepted, started and completed in that order.
        switch (status)
            {
            case WorkEvent.WORK_REJECTED:
                // Rejection is possible only from the initial state. No case leaves REJECTED, so a
                // rejected item never reports later events.
                if (mStatus == -1)
                    {
                    setRejected();
                    }

                break;
            case WorkEvent.WORK_STARTED:
                if (mStatus == -1)
                    {
                    setAccepted();
                    }

                if (mStatus == WorkEvent.WORK_ACCEPTED)
                    {
                    setStarted();
                    }

                break;
            case WorkEvent.WORK_ACCEPTED:
                if (mStatus == -1)
                    {
                    setAccepted();
                    }

                break;
            case WorkEvent.WORK_COMPLETED:
                if (mStatus == -1)
                    {
                    setAccepted();
                    }

                if (mStatus == WorkEvent.WORK_ACCEPTED)
                    {
                    setStarted();
                    }

                // Completion is reported only after started, so each event fires at most once per
                // item.
                if (mStatus == WorkEvent.WORK_STARTED)
                    {
                    setCompleted();
                    }

                break;
            }
        }

    /**
     * Mark the work as accepted and notify the listener.
     */
    private void setAccepted()
        {
        // The status is set before notifying. A listener calling getStatus therefore sees the same
        // value as the event type.
        this.mStatus = WorkEvent.WORK_ACCEPTED;

        if (this.mListener != null)
            {
            try
                {
                this.mListener.workAccepted(new WorkEventImpl(null, mStatus, this));
                }
            catch (RuntimeException re)
                {
                // proceed.  Catch a runtime exception from the listener so that the thread doesn't die.
                LOGGER.log(Level.SEVERE, "Work listener threw RuntimeException.", re);
                }
            }
        }

    /**
     * Mark the work as rejected and notify the listener.
     */
    private void setRejected()
        {
        this.mStatus = WorkEvent.WORK_REJECTED;

        if (this.mListener != null)
            {
            try
                {
                this.mListener.workRejected(new WorkEventImpl(null, mStatus, this));
                }
            catch (RuntimeException re)
                {
                // proceed.  Catch a runtime exception from the listener so that
                // the thread doesn't die.
                LOGGER.log(Level.SEVERE, "Work listener threw RuntimeException.", re);
                }
            }
        }

    /**
     * Mark the work as started and notify the listener.
     */
    private void setStarted()
        {
        this.mStatus = WorkEvent.WORK_STARTED;

        if (this.mListener != null)
            {
            try
                {
                this.mListener.workStarted(new WorkEventImpl(null, mStatus, this));
                }
            catch (RuntimeException re)
                {
                // proceed.  Catch a runtime exception from the listener so
                // that the thread doesn't die.
                LOGGER.log(Level.SEVERE, "Work listener threw RuntimeException.", re);
                }
            }
        }

    /**
     * Mark the work as completed and notify the listener.
     */
    private void setCompleted()
        {
        this.mStatus = WorkEvent.WORK_COMPLETED;

        if (this.mListener != null)
            {
            try
                {
                // This is the only event that carries an exception. run records mWorkException
                // before its finally block calls this.
                this.mListener.workCompleted(new WorkEventImpl(mWorkException, mStatus, this));
                }
            catch (RuntimeException re)
                {
                // proceed.  Catch a runtime exception from the listener so
                // that the thread doesn't die.
                LOGGER.log(Level.SEVERE, "Work listener threw RuntimeException.", re);
                }
            }
        }

    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException always
     */
    public int compareTo(Object o)
        {
        // compareTo belongs to no interface implemented here, and it always throws.
        throw new UnsupportedOperationException(
                "compareTo has not been implemented.");
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
        {
        try
            {
            // run the work object.
            setStatus(WorkEvent.WORK_STARTED);
            // If execute ran this on the scheduling thread, it already holds the item's lock.
            // Since the lock is reentrant, the status reaches STARTED here without waiting.
            mWork.run();
            }
        catch (Throwable e)
            {
            // Errors are caught as well. The failure is kept for getResult and the completion
            // event, and it is not rethrown to the executor thread.
            this.mWorkException = new WorkException("Work Failed.", e);
            }
        finally
            {
            // Completion is reported whether the work finished normally or threw.
            setStatus(WorkEvent.WORK_COMPLETED);
            }
        }
    }
