/*
 * Stand-in for Oracle Coherence's com.tangosol.net.DistributedCacheService (not
 * available from any registry), written for this project.
 */
package com.tangosol.net;


/**
* A partitioned cache service (stand-in).
*/
public interface DistributedCacheService
        extends CacheService
    {
    public boolean isLocalStorageEnabled();
    }
