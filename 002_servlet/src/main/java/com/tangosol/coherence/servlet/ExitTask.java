package com.tangosol.coherence.servlet;

import com.tangosol.net.Invocable;
import com.tangosol.net.InvocationService;

/**
* An {@link com.tangosol.net.Invocable} that is to forcefully release a lock on
* a session.
*/
public class ExitTask
        implements Invocable
    {

    // ----- constructors --------------------------------------------------

    /**
     * Construct an ExitTask.
     *
     * @param sId         the session id to release
     * @param collection  the collection to be affected
     */
    public ExitTask(String sId, AbstractHttpSessionCollection collection)
        {
        m_sId         = sId;
        m_collection  = collection;
        }


    // ----- Invocable interface -------------------------------------------

    /**
    * Initialize the Invocable.
    */
    @Override
    public void init(InvocationService service)
        {
        // Any call to init fails with UnsupportedOperationException.
        throw new UnsupportedOperationException();
        }

    /**
     * Set the collection on which the lock is to be forcefully released.
     *
     * @param collection   the collection
     */
    public void setCollection(AbstractHttpSessionCollection collection)
        {
        // run uses whichever collection was set last, so a non-null collection must be in place
        // before run.
        m_collection = collection;
        }

    /**
    * Return the result of the invocation.
    *
    * @return  the result of the release attempt as a Boolean
    */
    @Override
    public Object getResult()
        {
        // Returns false until run has completed; the value is boxed to Boolean, which ExitObserver
        // requires before treating a true result as done.
        return m_fResult;
        }

    /**
    * Run the task.
    */
    @Override
    public void run()
        {
        // The boolean outcome of the release attempt becomes this task's result for the observer.
        m_fResult = m_collection.releaseStuckSession(m_sId, false);
        }

    // ----- data members --------------------------------------------------

    /**
    * The result indicating if the release was successful.
    */
    private boolean m_fResult;

    /**
    * The collection on which to forcefully release the lock on.
    */
    private AbstractHttpSessionCollection m_collection;

    /* The session id to forcefully release the lock on
    */
    private String m_sId;
    }
