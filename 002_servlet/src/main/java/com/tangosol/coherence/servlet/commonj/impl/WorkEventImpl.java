package com.tangosol.coherence.servlet.commonj.impl;

import com.tangosol.coherence.servlet.commonj.WorkEvent;
import com.tangosol.coherence.servlet.commonj.WorkException;
import com.tangosol.coherence.servlet.commonj.WorkItem;

/**
* Implementation of WorkEvent.
*
* @see WorkEvent
*/
public class WorkEventImpl
        implements WorkEvent
    {

    /**
     * Create a new WorkEventImpl.
     *
     * @param e     the exception, or null
     * @param type  the event type
     * @param work  the WorkItem the event relates to
     */
    public WorkEventImpl(WorkException e, int type, WorkItem work)
        {
        // WorkItemImpl passes a non-null exception only for a completion whose work threw. Because
        // all fields are final, an event never changes after it is created.
        mException = e;
        mType = type;
        mWork = work;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkException getException()
        {
        return this.mException;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType()
        {
        return this.mType;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkItem getWorkItem()
        {
        return this.mWork;
        }

    private final WorkException mException;

    private final int mType;

    private final WorkItem mWork;

    }
