package com.tangosol.coherence.servlet.commonj;

/**
* Thrown when a unit of work fails or cannot be scheduled.
*/
public class WorkException
        extends Exception
    {
    /**
     * A fixed serial version keeps serialized instances readable while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public WorkException(String string, Throwable t)
        {
        super(string, t);
        }

    public WorkException(String s)
        {
        super(s);
        }
    }
