/*
 * Stand-in for Oracle Coherence's com.tangosol.net.Service (not available from any
 * registry), written for this project.
 */
package com.tangosol.net;


/**
* A clustered service (stand-in).
*/
public interface Service
    {
    public ServiceInfo getInfo();

    public boolean isRunning();
    }
