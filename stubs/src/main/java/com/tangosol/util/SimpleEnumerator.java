/*
 * Stand-in for Oracle Coherence's com.tangosol.util.SimpleEnumerator (not available
 * from any registry), written for this project.
 */
package com.tangosol.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;


/**
* Enumerates (and iterates) a snapshot of an array or a collection (stand-in).
*/
public class SimpleEnumerator
        implements Enumeration, Iterator
    {
    public SimpleEnumerator(Object[] ao)
        {
        m_ao = ao;
        }

    public SimpleEnumerator(Collection coll)
        {
        this(coll.toArray());
        }

    public boolean hasMoreElements()
        {
        return m_i < m_ao.length;
        }

    public Object nextElement()
        {
        if (m_i >= m_ao.length)
            {
            throw new NoSuchElementException();
            }
        return m_ao[m_i++];
        }

    public boolean hasNext()
        {
        return hasMoreElements();
        }

    public Object next()
        {
        return nextElement();
        }

    private final Object[] m_ao;
    private int            m_i;
    }
