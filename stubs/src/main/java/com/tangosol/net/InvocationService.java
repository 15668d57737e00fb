/*
 * Stand-in for Oracle Coherence's com.tangosol.net.InvocationService (not available
 * from any registry), written for this project.
 */
package com.tangosol.net;


/**
* A service that runs Invocables on the members of the cluster; the in-memory
* stand-in runs them in the calling thread (stand-in).
*/
public interface InvocationService
        extends Service
    {
    public void setContextClassLoader(ClassLoader loader);
    }
