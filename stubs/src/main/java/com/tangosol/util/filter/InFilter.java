/*
 * Stand-in for Oracle Coherence's com.tangosol.util.filter.InFilter (not available
 * from any registry), written for this project.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.ValueExtractor;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;


/**
* Accepts an object (or a cache entry) whose extracted value is in the given
* set (stand-in).
*/
public class InFilter
        implements Filter, Serializable
    {
    public InFilter(ValueExtractor extractor, Set setValues)
        {
        m_extractor = extractor;
        m_setValues = new HashSet(setValues);
        }

    public boolean evaluate(Object o)
        {
        return m_setValues.contains(EqualsFilter.extract(m_extractor, o));
        }

    private final ValueExtractor m_extractor;
    private final Set            m_setValues;
    }
