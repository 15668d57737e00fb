/*
 * Stand-in for Oracle Coherence's com.tangosol.util.MapEvent (not available from
 * any registry), written for this project.
 */
package com.tangosol.util;

import java.util.EventObject;
import java.util.Map;


/**
* An event of an observable map (stand-in).
*/
public class MapEvent
        extends EventObject
    {
    public MapEvent(Map map, int nId, Object oKey, Object oValueOld, Object oValueNew)
        {
        super(map);
        m_nId       = nId;
        m_oKey      = oKey;
        m_oValueOld = oValueOld;
        m_oValueNew = oValueNew;
        }

    public int getId()
        {
        return m_nId;
        }

    public Object getKey()
        {
        return m_oKey;
        }

    public Object getOldValue()
        {
        return m_oValueOld;
        }

    public Object getNewValue()
        {
        return m_oValueNew;
        }

    public String toString()
        {
        return "MapEvent{id=" + m_nId + ", key=" + m_oKey + '}';
        }

    public static final int ENTRY_INSERTED = 1;
    public static final int ENTRY_UPDATED  = 2;
    public static final int ENTRY_DELETED  = 3;

    private final int    m_nId;
    private final Object m_oKey;
    private final Object m_oValueOld;
    private final Object m_oValueNew;
    }
