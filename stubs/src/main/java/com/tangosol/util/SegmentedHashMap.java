/*
 * Stand-in for Oracle Coherence's com.tangosol.util.SegmentedHashMap (not available
 * from any registry), written for this project.
 */
package com.tangosol.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;


/**
* A thread-safe hash map (stand-in, backed by ConcurrentHashMap; null values are
* not kept).
*/
public class SegmentedHashMap
        extends AbstractMap
    {
    public SegmentedHashMap()
        {
        }

    public int size()
        {
        return m_map.size();
        }

    public boolean containsKey(Object oKey)
        {
        return oKey != null && m_map.containsKey(oKey);
        }

    public Object get(Object oKey)
        {
        return oKey == null ? null : m_map.get(oKey);
        }

    public Object put(Object oKey, Object oValue)
        {
        return oValue == null ? m_map.remove(oKey) : m_map.put(oKey, oValue);
        }

    public Object remove(Object oKey)
        {
        return oKey == null ? null : m_map.remove(oKey);
        }

    public void clear()
        {
        m_map.clear();
        }

    public Set entrySet()
        {
        return m_map.entrySet();
        }

    private final Map<Object, Object> m_map = new ConcurrentHashMap<>();
    }
