/*
 * Stand-in for Oracle Coherence's com.tangosol.util.filter.EqualsFilter (not
 * available from any registry), written for this project.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.KeyExtractor;

import java.io.Serializable;
import java.util.Map;


/**
* Accepts an object (or a cache entry's value; a KeyExtractor works on its key)
* whose extracted value equals the given one (stand-in).
*/
public class EqualsFilter
        implements Filter, Serializable
    {
    public EqualsFilter(ValueExtractor extractor, Object oValue)
        {
        m_extractor = extractor;
        m_oValue    = oValue;
        }

    public boolean evaluate(Object o)
        {
        return Base.equals(extract(m_extractor, o), m_oValue);
        }

    static Object extract(ValueExtractor extractor, Object o)
        {
        Object oTarget = o instanceof Map.Entry && !(extractor instanceof KeyExtractor)
                ? ((Map.Entry) o).getValue() : o;
        return extractor.extract(oTarget);
        }

    private final ValueExtractor m_extractor;
    private final Object         m_oValue;
    }
