/*
 * Stand-in for Oracle Coherence's com.tangosol.net.CacheFactory (not available from
 * any registry), written for this project: the entry point to one in-memory
 * cluster per JVM (see InMemoryCluster).
 */
package com.tangosol.net;

import com.tangosol.util.Base;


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

    /**
    * @return the named cache: the tenant's cache if the calling thread works
    *         in a container context (DefaultCacheServer.SimpleContext),
    *         else the cache through the cluster's local member
    */
    public static NamedCache getCache(String sName)
        {
        DefaultCacheServer.SimpleContext context = DefaultCacheServer.SimpleContext.getCurrentThreadContext();
        return context != null ? context.ensureCache(sName)
                : ((ConfigurableCacheFactory) getCluster().getLocalMember()).ensureCache(sName, null);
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

    // ----- logging --------------------------------------------------------

    /**
    * @return true iff messages of the level are logged: levels up to the
    *         system property coherence.log.level (default 3, info)
    */
    public static boolean isLogEnabled(int nLevel)
        {
        return nLevel <= Integer.getInteger("coherence.log.level", LOG_INFO);
        }

    /**
    * Log a message of a level (1 error, 2 warning, 3 info, 4 and up debug)
    * to stderr, if that level is enabled.
    */
    public static void log(String sMessage, int nLevel)
        {
        if (isLogEnabled(nLevel))
            {
            String sLevel = nLevel <= LOG_ERR ? "Error" : nLevel == LOG_WARN ? "Warning"
                    : nLevel == LOG_INFO ? "Info" : "D" + nLevel;
            System.err.println(Base.formatDateTime(System.currentTimeMillis())
                    + " Coherence <" + sLevel + ">: " + sMessage);
            }
        }

    public static void log(Throwable e)
        {
        Base.log(e);
        }

    public static final int LOG_ERR   = 1;
    public static final int LOG_WARN  = 2;
    public static final int LOG_INFO  = 3;
    public static final int LOG_DEBUG = 5;

    public static final String PRODUCT = "Oracle Coherence (stand-in)";

    public static final String VERSION = "12.2.1.4.0";

    /**
    * The stand-in is the Standard Edition, which Coherence*Web does not
    * accept.
    */
    private static volatile String s_sEdition = "SE";
    }
