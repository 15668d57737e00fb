package com.tangosol.coherence.servlet.commonj;

/**
* Defines an interface that provides methods for submitting work for
* execution in a thread.  The caller has no control over the thread that the
* work runs on.
*/
public interface WorkManager
    {
    /**
     * The Work must be scheduled immediately or rejected.
     */
    public static final long IMMEDIATE = 0;

    /**
     * The Work might not start for an indefinite amount of time.
     */
    public static final long INDEFINITE = Long.MAX_VALUE;

    /**
     * Accepts a unit of work for execution.
     *
     * @param work the Work to execute
     *
     * @return a WorkItem that represents the scheduled Work
     *
     * @throws WorkException if work was rejected
     * @throws IllegalArgumentException
     */
    public WorkItem schedule(Work work)
            throws WorkException, IllegalArgumentException;

    /**
     * Accepts a unit of work for execution with a listener specified for that
     * specific unit of work.
     *
     * A WorkItem is returned that represents the scheduled work.
     *
     * @param work the Work to schedule
     * @param aListener the WorkListener instance to receive events on the Work's work.
     *
     * @return a WorkItem that represents the scheduled Work
     *
     * @throws WorkException if work was rejected
     * @throws IllegalArgumentException
     */
    public WorkItem schedule(Work work, WorkListener aListener)
            throws WorkException, IllegalArgumentException;

    /**
     * Notifies the WorkManager that it should stop accepting
     * work and that all pending work should be completed within the
     * specified time limit.
     *
     * @param timeout a timeout in msec
     *
     * @return true if the pending work was completed within the
     *         specified time limit, otherwise false
     */
    public boolean shutdown(long timeout);
    }
