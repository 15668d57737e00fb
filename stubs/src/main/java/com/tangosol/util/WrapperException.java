/*
 * Stand-in for Oracle Coherence's com.tangosol.util.WrapperException (not available
 * from any registry), written for this project.
 */
package com.tangosol.util;


/**
* A RuntimeException that wraps a checked exception (stand-in).
*/
public class WrapperException
        extends RuntimeException
    {
    public WrapperException(Throwable e)
        {
        super(e == null ? null : e.toString(), e);
        }
    }
