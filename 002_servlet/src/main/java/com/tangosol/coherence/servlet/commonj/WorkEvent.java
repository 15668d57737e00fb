package com.tangosol.coherence.servlet.commonj;

/**
* Defines the event causing the call to workAccepted, WorkStarted,
* WorkCompleted or WorkRejected for a Work.
*/
public interface WorkEvent
    {
    /**
     * Returns the exception
     *
     * @return the exception
     */
    public WorkException getException();

    /**
     * Returns the type
     *
     * @return an int describing the type
     */
    public int getType();

    /**
     * Returns the WorkItem
     *
     * @return the WorkItem
     */
    public WorkItem getWorkItem();

    /**
     * Work was accepted by <code>WorkManager</code>.
     */
    public static final int WORK_ACCEPTED = 1;

    /**
     * Work was completed by <code>WorkManager</code>.
     */
    public static final int WORK_COMPLETED = 2;

    /**
     * Work was rejected by <code>WorkManager</code>.
     */
    public static final int WORK_REJECTED = 3;

    /**
     * Work was started by <code>WorkManager</code>.
     */
    public static final int WORK_STARTED = 4;
    }
