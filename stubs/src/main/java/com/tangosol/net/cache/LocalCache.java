/*
 * Stand-in for Oracle Coherence's com.tangosol.net.cache.LocalCache (not available
 * from any registry), written for this project.
 */
package com.tangosol.net.cache;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;


/**
* A thread-safe map holding at most the given number of entries; the least
* recently used entry is evicted first (stand-in).
*/
public class LocalCache
        extends AbstractMap
    {
    public LocalCache(int cUnits)
        {
        m_map = new LinkedHashMap(16, 0.75f, true)
            {
            protected boolean removeEldestEntry(Map.Entry eldest)
                {
                return size() > cUnits;
                }
            };
        }

    public synchronized int size()
        {
        return m_map.size();
        }

    public synchronized Object get(Object oKey)
        {
        return m_map.get(oKey);
        }

    public synchronized boolean containsKey(Object oKey)
        {
        return m_map.containsKey(oKey);
        }

    public synchronized Object put(Object oKey, Object oValue)
        {
        return m_map.put(oKey, oValue);
        }

    public synchronized Object remove(Object oKey)
        {
        return m_map.remove(oKey);
        }

    public synchronized Set entrySet()
        {
        return new LinkedHashMap(m_map).entrySet();
        }

    private final LinkedHashMap m_map;
    }
