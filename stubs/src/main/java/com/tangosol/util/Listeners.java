/*
 * Stand-in for Oracle Coherence's com.tangosol.util.Listeners (not available from
 * any registry), written for this project.
 */
package com.tangosol.util;

import java.util.EventListener;


/**
* A thread-safe, copy-on-write list of EventListeners (stand-in).
*/
public class Listeners
    {
    public Listeners()
        {
        }

    public synchronized void add(EventListener listener)
        {
        EventListener[] aOld = m_aListener;
        for (EventListener l : aOld)
            {
            if (l == listener)
                {
                return;
                }
            }
        EventListener[] aNew = new EventListener[aOld.length + 1];
        System.arraycopy(aOld, 0, aNew, 0, aOld.length);
        aNew[aOld.length] = listener;
        m_aListener = aNew;
        }

    public boolean isEmpty()
        {
        return m_aListener.length == 0;
        }

    public EventListener[] listeners()
        {
        return m_aListener;
        }

    private volatile EventListener[] m_aListener = new EventListener[0];
    }
