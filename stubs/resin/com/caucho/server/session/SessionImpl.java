package com.caucho.server.session;

import java.util.HashMap;
import java.util.Map;

/**
* Stand-in container session class: a small class of the name the Resin
* patch names, made by the WebPluginInstaller runs and tests (no container
* code). It is final, has a final method and only a private no-arg
* constructor, as the patch expects of a class it has to make extendable.
*/
public final class SessionImpl
    {
    private SessionImpl()
        {
        this(null);
        }

    public SessionImpl(String sId)
        {
        m_sId = sId;
        }

    public String getId()
        {
        return m_sId;
        }

    public final Object getAttribute(String sName)
        {
        return m_map.get(sName);
        }

    public synchronized void setAttribute(String sName, Object oValue)
        {
        m_map.put(sName, oValue);
        }

    public void access(long ldtNow)
        {
        m_ldtAccessed = ldtNow;
        }

    public long getLastAccessedTime()
        {
        return m_ldtAccessed;
        }

    public void setMaxInactiveInterval(int cSeconds)
        {
        m_cMaxInactive = cSeconds;
        }

    public int getMaxInactiveInterval()
        {
        return m_cMaxInactive;
        }

    int getAttributeCount()
        {
        return m_map.size();
        }

    private final String m_sId;
    private final Map<String, Object> m_map = new HashMap<String, Object>();
    private long m_ldtAccessed;
    private int m_cMaxInactive = 1800;
    }
