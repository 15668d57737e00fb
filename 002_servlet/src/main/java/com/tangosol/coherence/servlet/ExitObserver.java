package com.tangosol.coherence.servlet;

import com.tangosol.net.InvocationObserver;
import com.tangosol.net.Member;

/**
* An {@link InvocationObserver} for an {@link ExitTask} that forcefully
* releases a lock on a session.  The observer is marked done as soon as a
* member reports a successful release, or when the invocation has completed
* on all members; waiting threads are notified when the state changes.
*/
public class ExitObserver implements InvocationObserver
    {
    @Override
    public void memberCompleted(Member member, Object oResult)
        {
        // Only a Boolean true result ends the wait early; false or non-Boolean results from a
        // member leave the observer waiting for another member or for invocationCompleted.
        if (oResult instanceof Boolean && (Boolean) oResult)
            {
            setDone(true);
            }
        }

    // ----- unimplemented methods -----------------------------------------

    @Override
    public void memberFailed(Member member, Throwable eFailure)
        {
        }

    @Override
    public void memberLeft(Member member)
        {
        }

    @Override
    public void invocationCompleted()
        {
        // Completion on all members marks done whether or not any member released the lock, so
        // waiters never block past the invocation.
        setDone(true);
        }

    /**
     * Return true once the release has succeeded or the invocation has
     * completed.
     *
     * @return true if the observed invocation is done
     */
    public boolean isDone()
        {
        return m_fDone;
        }

    protected synchronized void setDone(boolean fDone)
        {
        // Waiting threads are notified only on an actual change of state, not on repeated calls
        // with the same value.
        if (m_fDone != fDone)
            {
            m_fDone = fDone;
            notifyAll();
            }
        }

    // ----- data members --------------------------------------------------

    /**
    * The flag indicating if the observed invocation is done.
    */
    private boolean m_fDone;
    }
