/*
 * Stand-in for Oracle Coherence's com.tangosol.io.pof.PortableException (not
 * available from any registry), written for this project.
 */
package com.tangosol.io.pof;


/**
* An exception that can travel between cluster members (stand-in).
*/
public class PortableException
        extends RuntimeException
    {
    public PortableException()
        {
        super();
        }

    public PortableException(Throwable e)
        {
        super(e);
        }
    }
