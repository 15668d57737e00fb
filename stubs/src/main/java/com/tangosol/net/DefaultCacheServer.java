/*
 * Stand-in for Oracle Coherence's com.tangosol.net.DefaultCacheServer (not available
 * from any registry), written for this project: only its container context.
 */
package com.tangosol.net;

import com.tangosol.application.ContainerAdapter;
import com.tangosol.application.ContainerContext;

import java.util.HashMap;
import java.util.Map;


/**
* The cache server (stand-in).
*/
public class DefaultCacheServer
    {
    /**
    * The context of one tenant (domain partition) of a container's
    * application (stand-in); the calling thread's context is kept in a
    * thread local, and CacheFactory.getCache gives the context's caches.
    */
    public static class SimpleContext
            implements ContainerContext
        {
        public SimpleContext(String sDomainPartition, ContainerAdapter adapter)
            {
            m_sDomainPartition = sDomainPartition;
            m_adapter          = adapter;
            }

        public void setCurrentThreadContext()
            {
            s_tloContext.set(this);
            }

        public void resetCurrentThreadContext()
            {
            s_tloContext.remove();
            }

        /**
        * @return the calling thread's context, or null
        */
        static SimpleContext getCurrentThreadContext()
            {
            return s_tloContext.get();
            }

        /**
        * The cache of the name that belongs to this tenant of the application:
        * its data is apart from every other tenant's and from the caches
        * outside any container; its service is named after the application's
        * scope.
        */
        synchronized NamedCache ensureCache(String sName)
            {
            if (!m_adapter.isActive())
                {
                throw new IllegalStateException("The application " + m_adapter.getApplicationName()
                        + " is not active");
                }
            NamedCache cache = m_mapCache.get(sName);
            if (cache == null)
                {
                InMemoryCluster cluster = InMemoryCluster.get();
                String          sScope  = m_adapter.getApplicationName();
                InMemoryCluster.Storage storage = cluster.ensureDistributed(
                        m_sDomainPartition + '/' + sScope + '/' + sName);
                InMemoryCluster.CacheServiceImpl service = new InMemoryCluster.CacheServiceImpl(cluster, true)
                    {
                    public String getServiceName()
                        {
                        return sScope + ':' + super.getServiceName();
                        }
                    };
                cache = new InMemoryCluster.CacheHandle(storage, service, null)
                    {
                    public String getCacheName()
                        {
                        return sName;
                        }
                    };
                m_mapCache.put(sName, cache);
                }
            return cache;
            }

        public String toString()
            {
            return "SimpleContext{domainPartition=" + m_sDomainPartition + '}';
            }

        private static final ThreadLocal<SimpleContext> s_tloContext = new ThreadLocal<>();

        private final String                  m_sDomainPartition;
        private final ContainerAdapter        m_adapter;
        private final Map<String, NamedCache> m_mapCache = new HashMap<>();
        }
    }
