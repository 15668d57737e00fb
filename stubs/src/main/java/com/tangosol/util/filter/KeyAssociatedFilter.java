/*
 * Stand-in for Oracle Coherence's com.tangosol.util.filter.KeyAssociatedFilter (not
 * available from any registry), written for this project.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.io.Serializable;


/**
* A filter restricted to the partition of a host key (stand-in). The in-memory
* cluster has one partition, so the wrapped filter decides alone.
*/
public class KeyAssociatedFilter
        implements Filter, Serializable
    {
    public KeyAssociatedFilter(Filter filter, Object oHostKey)
        {
        m_filter = filter;
        }

    public boolean evaluate(Object o)
        {
        return m_filter.evaluate(o);
        }

    private final Filter m_filter;
    }
