/*
 * Stand-in for Oracle Coherence's com.tangosol.util.IteratorEnumerator (not
 * available from any registry), written for this project.
 */
package com.tangosol.util;

import java.util.Enumeration;
import java.util.Iterator;


/**
* An Enumeration over an Iterator (stand-in).
*/
public class IteratorEnumerator
        implements Enumeration
    {
    public IteratorEnumerator(Iterator iter)
        {
        m_iter = iter;
        }

    public boolean hasMoreElements()
        {
        return m_iter.hasNext();
        }

    public Object nextElement()
        {
        return m_iter.next();
        }

    private final Iterator m_iter;
    }
