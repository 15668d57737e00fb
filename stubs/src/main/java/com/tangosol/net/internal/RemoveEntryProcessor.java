/*
 * Stand-in for Oracle Coherence's com.tangosol.net.internal.RemoveEntryProcessor
 * (not available from any registry), written for this project.
 */
package com.tangosol.net.internal;

import com.tangosol.util.InvocableMap;


/**
* Removes the entry it runs on (stand-in).
*/
public class RemoveEntryProcessor
        implements InvocableMap.EntryProcessor
    {
    /**
    * @param fSynthetic  true to remove the entry as a synthetic (internal)
    *                    change
    */
    public RemoveEntryProcessor(boolean fSynthetic)
        {
        m_fSynthetic = fSynthetic;
        }

    /**
    * @return Boolean.TRUE if an entry was removed, otherwise null
    */
    public Object process(InvocableMap.Entry entry)
        {
        if (entry.isPresent())
            {
            entry.remove(m_fSynthetic);
            return Boolean.TRUE;
            }
        return null;
        }

    private final boolean m_fSynthetic;
    }
