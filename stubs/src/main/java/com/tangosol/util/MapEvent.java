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
    public MapEvent(Map map, Object oKey, Object oValueNew)
        {
        super(map);
        m_oKey      = oKey;
        m_oValueNew = oValueNew;
        }

    public Object getKey()
        {
        return m_oKey;
        }

    public Object getNewValue()
        {
        return m_oValueNew;
        }

    public static final int ENTRY_INSERTED = 1;
    public static final int ENTRY_UPDATED  = 2;
    public static final int ENTRY_DELETED  = 3;

    private final Object m_oKey;
    private final Object m_oValueNew;
    }
