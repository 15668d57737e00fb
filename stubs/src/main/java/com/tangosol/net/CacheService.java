/*
 * Stand-in for Oracle Coherence's com.tangosol.net.CacheService (not available from
 * any registry), written for this project.
 */
package com.tangosol.net;


/**
* The service that holds caches (stand-in).
*/
public interface CacheService
        extends Service
    {
    public static final String TYPE_DISTRIBUTED = "DistributedCache";

    public static final String TYPE_LOCAL = "LocalCache";
    }
