/*
 * Runs submitted Work on an ExecutorService, wrapping each in a WorkItemImpl that tracks its
 * status and notifies an optional WorkListener. schedule hands the item to the executor and marks
 * it accepted; the item's own run marks it started and then completed. shutdown stops the executor
 * and waits a bounded time for it to finish.
 */
package com.tangosol.coherence.servlet.commonj.impl;

import com.tangosol.coherence.servlet.commonj.Work;
import com.tangosol.coherence.servlet.commonj.WorkEvent;
import com.tangosol.coherence.servlet.commonj.WorkException;
import com.tangosol.coherence.servlet.commonj.WorkItem;
import com.tangosol.coherence.servlet.commonj.WorkListener;
import com.tangosol.coherence.servlet.commonj.WorkManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
* WorkManager implementation backed by an ExecutorService.
*/
public class WorkManagerImpl
        implements WorkManager
    {
    private static final int DEFAULT_NR_OF_THREADS = 10;

    private final ExecutorService mExecutor;

    public WorkManagerImpl()
        {
        this(DEFAULT_NR_OF_THREADS, DEFAULT_NR_OF_THREADS);
        }

    public WorkManagerImpl(int minThreads,
                           int maxThreads)
        {
        this(minThreads, maxThreads, Integer.MAX_VALUE);
        }

    public WorkManagerImpl(int minThreads,
                           int maxThreads,
                           int maxQueueSize)
        {
        // Threads above minThreads idle out after 10 seconds. A ThreadPoolExecutor adds threads
        // past its core size only when the queue is full, so the default queue bound of
        // Integer.MAX_VALUE keeps the pool at minThreads. When a bounded queue fills and the pool
        // is at maxThreads, the caller-runs policy makes the submitting thread run the item
        // itself.
        this(new ThreadPoolExecutor(minThreads, maxThreads,
                                    10, TimeUnit.SECONDS,
                                    new LinkedBlockingQueue<Runnable>(maxQueueSize),
                                    new ThreadPoolExecutor.CallerRunsPolicy()));
        }

    public WorkManagerImpl(ExecutorService executor)
        {
        this.mExecutor = executor;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkItem schedule(Work work)
            throws WorkException, IllegalArgumentException
        {
        return schedule(work, (WorkListener) null);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkItem schedule(Work work, WorkListener aListener)
            throws WorkException, IllegalArgumentException
        {
        WorkItemImpl item = new WorkItemImpl(work, aListener);

        try
            {
            // hold the item's lock so the work cannot report "started"
            // before it has been marked as accepted
            synchronized (item)
                {
                mExecutor.execute(item);
                // If the item already ran inline under this reentrant lock, it went accepted,
                // started and completed, so this call finds the status set and does nothing.
                item.setStatus(WorkEvent.WORK_ACCEPTED);
                }
            }
        catch (Exception t)
            {
            // The listener is told of the rejection only if the item's status is still unset.
            item.setStatus(WorkEvent.WORK_REJECTED);
            throw new WorkException("Failed to schedule work.", t);
            }

        return item;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shutdown(long timeout)
        {
        mExecutor.shutdown();

        try
            {
            // Returns true only if every task ends within timeout milliseconds; an interrupt falls
            // through to false.
            return mExecutor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            }
        catch (InterruptedException e)
            {
            // return false
            }

        return false;
        }

    }
