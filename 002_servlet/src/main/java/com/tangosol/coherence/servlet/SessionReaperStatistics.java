package com.tangosol.coherence.servlet;

/**
* Interface for maintaining session reaper task statistics.
*/
public interface SessionReaperStatistics {
    /**
     * The setter for when the wait duration ends for the reap task
     */
    public void setLastReapQueueWaitDuration(long duration);

    /**
     * The getter for when the wait duration ends for the reap task
     */
    public long getLastReapQueueWaitDuration();

    /**
     * The duration the last reap task took.
     */
    public void setLastReapDuration(long duration);

    /**
     * The duration the last reap task took.
     */
    public long getLastReapDuration();

    /**
     * The time of the next scheduled reaping.
     */
    public void setNextReapTime(long time);

    /**
     * The time of the next scheduled reaping.
     *
     * @return long value of next scheduled reaping, as a timestamp
     */
    public long getNextReapTime();

    /**
     * The time of the last session reap.
     *
     * @param time  the timestamp of the last session reap
     */
    public void setLastReapTime(long time);

    /**
     * The time of the last session reap.
     *
     * @return long timestamp of the last session reap.
     */
    public long getLastReapTime();

    /**
     * The number of sessions reaped.
     */
    public void setReapedSessions(long count);

    /**
     * The number of sessions reaped since the last reset.
     */
    public long getReapedSessions();

    /**
     * The total number of sessions reaped across all resets.
     */
    public long getTotalReapedSessions();

    /**
     * The average duration for all reap tasks
     */
    public long getAverageReapDuration();

    /**
     * The average amount of time between when a reap task is
     * scheduled and when it starts.
     *
     * @return  the average time it takes for a scheduled task to start
     */
    public long getAverageReapQueueWaitDuration();

    /**
     * The average number of sessions expired per reaping.
     *
     * @return long the average number of sessions expired.
     */
    public long getAverageReapedSessions();

    /**
     * The maximum number of sessions reaped.
     */
    public long getMaxReapedSessions();

    /**
     * The maximum duration of a reaped task
     */
    public long getMaxReapDuration();

    /**
     * The maximum duration to wait between the task is scheduled
     * and when it starts
     */
    public long getMaxReapQueueWaitDuration();

    /**
     * Reset the usage statistics.
     */
    public void resetStatistics();
}
