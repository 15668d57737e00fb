/*
 * Stand-in for Oracle Coherence's com.tangosol.net.CacheFactory (not available from
 * any registry), written for this project: the entry point to one in-memory
 * cluster per JVM (see InMemoryCluster).
 */
package com.tangosol.net;


/**
* Static access to the in-memory cluster (stand-in).
*/
public abstract class CacheFactory
    {
    /**
    * @return the cluster, started if it is not running
    */
    public static Cluster ensureCluster()
        {
        return InMemoryCluster.get();
        }

    public static Cluster getCluster()
        {
        return InMemoryCluster.get();
        }

    public static CacheFactoryBuilder getCacheFactoryBuilder()
        {
        return InMemoryCluster.get();
        }

    /**
    * Release the caller's handle to a cache (its listeners); the data stays in
    * the cluster.
    */
    public static void releaseCache(NamedCache cache)
        {
        if (cache instanceof InMemoryCluster.CacheHandle)
            {
            ((InMemoryCluster.CacheHandle) cache).release();
            }
        }

    /**
    * Stop the cluster: every distributed cache and member is dropped.
    */
    public static void shutdown()
        {
        InMemoryCluster.shutdown();
        }

    /**
    * @return the product edition this installation is licensed for
    */
    public static String getEdition()
        {
        return s_sEdition;
        }

    /**
    * Set the edition the stand-in answers. Only a test's own call may use it;
    * nothing in the product, its settings or its starts calls it.
    */
    public static void setEdition(String sEdition)
        {
        s_sEdition = sEdition;
        }

    public static final String PRODUCT = "Oracle Coherence (stand-in)";

    public static final String VERSION = "12.2.1.4.0";

    /**
    * The stand-in is the Standard Edition, which Coherence*Web does not
    * accept.
    */
    private static volatile String s_sEdition = "SE";
    }
