/*
 * Stand-in for Oracle Coherence's com.tangosol.net.Cluster (not available from any
 * registry), written for this project.
 */
package com.tangosol.net;

import com.tangosol.net.management.Registry;


/**
* The cluster (stand-in): one in-memory cluster per JVM.
*/
public interface Cluster
    {
    public Registry getManagement();

    /**
    * @return the member that CacheFactory.getCache works through
    */
    public Member getLocalMember();
    }
