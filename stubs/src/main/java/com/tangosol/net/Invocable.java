/*
 * Stand-in for Oracle Coherence's com.tangosol.net.Invocable (not available from any
 * registry), written for this project.
 */
package com.tangosol.net;

import java.io.Serializable;


/**
* A task run by an InvocationService (stand-in).
*/
public interface Invocable
        extends Runnable, Serializable
    {
    public void init(InvocationService service);

    public void run();

    public Object getResult();
    }
