package com.tangosol.coherence.servlet.commonj;

import java.util.EventListener;

/**
* Listens to events that describe the execution of work that has been
* submitted to the <code>WorkManager</code>.
*/
public interface WorkListener
        extends EventListener
    {
    /**
     * The workAccepted() method is invoked when the work has been accepted,
     * but has not yet started.
     *
     * @param evt the event
     */
    void workAccepted(WorkEvent evt);

    /**
     * The workCompleted() method is invoked when the execution of the work
     * completes. If execution of the work completes with an exception, then
     * the Exception parameter of the WorkEvent object of type WorkEvent
     * .WORK_COMPLETED, returned by the getException method, is non-null.
     * If the completion with success, then the Exception parameter of the
     * WorkEvent object of type WorkEvent.WORK_COMPLETED, returned by the
     * getException method, is null.
     *
     * @param evt the event
     */
    void workCompleted(WorkEvent evt);

    /**
     * The workRejected() method is called to indicate that the work has been
     * rejected.
     *
     * @param evt the event
     */
    void workRejected(WorkEvent evt);

    /**
     * The workStarted() method is called to indicate that the work has started
     * executing.
     *
     * @param evt the event
     */
    void workStarted(WorkEvent evt);
    }
