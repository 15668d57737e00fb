/*
 * Stand-in for Oracle Coherence's com.tangosol.util.filter.PresentFilter (not
 * available from any registry), written for this project.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;

import java.io.Serializable;


/**
* Accepts the cache entries that are present (stand-in).
*/
public class PresentFilter
        implements Filter, Serializable
    {
    public boolean evaluate(Object o)
        {
        return o instanceof InvocableMap.Entry ? ((InvocableMap.Entry) o).isPresent() : o != null;
        }

    public static final PresentFilter INSTANCE = new PresentFilter();
    }
