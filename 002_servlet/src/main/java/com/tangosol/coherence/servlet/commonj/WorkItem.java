package com.tangosol.coherence.servlet.commonj;

/**
* Object representing the work scheduled via a WorkManager.
*/
public interface WorkItem
    {
    /**
     * Returns the result object.
     *
     * @return The result of the work. The Work instance is returned as the
     * result. Note that this exposes the results of the work to the caller.
     *
     * @throws WorkException if the work fails.
     */
    public Work getResult() throws WorkException;

    /**
     * Returns the status of the work.
     *
     * @return an int representing the current status of the work item, one of
     *         {@link WorkEvent#WORK_REJECTED},
     *         {@link WorkEvent#WORK_ACCEPTED},
     *         {@link WorkEvent#WORK_STARTED},
     *         {@link WorkEvent#WORK_COMPLETED}
     */
    public int getStatus();
    }
