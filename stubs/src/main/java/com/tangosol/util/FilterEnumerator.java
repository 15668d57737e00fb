/*
 * Stand-in for Oracle Coherence's com.tangosol.util.FilterEnumerator (not available
 * from any registry), written for this project.
 */
package com.tangosol.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;


/**
* Enumerates the elements of an Enumeration that a Filter accepts (stand-in).
*/
public class FilterEnumerator
        implements Enumeration
    {
    public FilterEnumerator(Enumeration enmr, Filter filter)
        {
        m_enmr   = enmr;
        m_filter = filter;
        }

    public boolean hasMoreElements()
        {
        while (!m_fNext && m_enmr.hasMoreElements())
            {
            Object o = m_enmr.nextElement();
            if (m_filter.evaluate(o))
                {
                m_oNext = o;
                m_fNext = true;
                }
            }
        return m_fNext;
        }

    public Object nextElement()
        {
        if (!hasMoreElements())
            {
            throw new NoSuchElementException();
            }
        m_fNext = false;
        Object o = m_oNext;
        m_oNext = null;
        return o;
        }

    private final Enumeration m_enmr;
    private final Filter      m_filter;
    private boolean           m_fNext;
    private Object            m_oNext;
    }
