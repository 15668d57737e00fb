/*
 * Stand-in for Oracle Coherence's com.tangosol.util.ChainedMap (not available from
 * any registry), written for this project.
 */
package com.tangosol.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;


/**
* A view of two maps as one: a key is looked up in the first map, then in the
* second; new entries go to the second map (stand-in).
*/
public class ChainedMap
        extends AbstractMap
    {
    public ChainedMap(Map mapFirst, Map mapSecond)
        {
        m_mapFirst  = mapFirst;
        m_mapSecond = mapSecond;
        }

    public int size()
        {
        return m_mapFirst.size() + m_mapSecond.size();
        }

    public boolean containsKey(Object oKey)
        {
        return m_mapFirst.containsKey(oKey) || m_mapSecond.containsKey(oKey);
        }

    public Object get(Object oKey)
        {
        return m_mapFirst.containsKey(oKey) ? m_mapFirst.get(oKey) : m_mapSecond.get(oKey);
        }

    public Object put(Object oKey, Object oValue)
        {
        return m_mapFirst.containsKey(oKey)
                ? m_mapFirst.put(oKey, oValue) : m_mapSecond.put(oKey, oValue);
        }

    public Object remove(Object oKey)
        {
        return m_mapFirst.containsKey(oKey)
                ? m_mapFirst.remove(oKey) : m_mapSecond.remove(oKey);
        }

    public Set entrySet()
        {
        return new AbstractSet()
            {
            public int size()
                {
                return ChainedMap.this.size();
                }

            public Iterator iterator()
                {
                return new Iterator()
                    {
                    public boolean hasNext()
                        {
                        if (m_iter.hasNext())
                            {
                            return true;
                            }
                        if (!m_fSecond)
                            {
                            m_fSecond = true;
                            m_iter    = m_mapSecond.entrySet().iterator();
                            m_iterRemove = null;
                            return m_iter.hasNext();
                            }
                        return false;
                        }

                    public Object next()
                        {
                        if (!hasNext())
                            {
                            throw new NoSuchElementException();
                            }
                        m_iterRemove = m_iter;
                        return m_iter.next();
                        }

                    public void remove()
                        {
                        if (m_iterRemove == null)
                            {
                            throw new IllegalStateException();
                            }
                        m_iterRemove.remove();
                        m_iterRemove = null;
                        }

                    private boolean  m_fSecond;
                    private Iterator m_iter = m_mapFirst.entrySet().iterator();
                    private Iterator m_iterRemove;
                    };
                }
            };
        }

    protected Map m_mapFirst;

    protected Map m_mapSecond;
    }
