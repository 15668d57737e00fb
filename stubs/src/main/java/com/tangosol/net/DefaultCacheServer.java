/*
 * Stand-in for Oracle Coherence's com.tangosol.net.DefaultCacheServer (not available
 * from any registry), written for this project: only its container context.
 */
package com.tangosol.net;

import com.tangosol.application.ContainerAdapter;
import com.tangosol.application.ContainerContext;


/**
* The cache server (stand-in).
*/
public class DefaultCacheServer
    {
    /**
    * The context of one tenant (domain partition) of a container's
    * application (stand-in); the calling thread's context is kept in a
    * thread local.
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

        public String toString()
            {
            return "SimpleContext{domainPartition=" + m_sDomainPartition + '}';
            }

        private static final ThreadLocal<SimpleContext> s_tloContext = new ThreadLocal<>();

        private final String           m_sDomainPartition;
        private final ContainerAdapter m_adapter;
        }
    }
