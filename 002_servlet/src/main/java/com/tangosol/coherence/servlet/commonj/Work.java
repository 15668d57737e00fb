package com.tangosol.coherence.servlet.commonj;

/**
* Defines a unit of work that can be scheduled with a WorkManager.
*/
public interface Work
        extends Runnable
    {
    /**
     * Return true if the Work is a long running (daemon) process.
     *
     * @return True if the Work is long running (daemon)
     */
    public boolean isDaemon();
    }
