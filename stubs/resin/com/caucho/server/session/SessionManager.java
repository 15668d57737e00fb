package com.caucho.server.session;

/**
* Stand-in container session manager: a small class of the name the Resin
* patch names, made by the WebPluginInstaller runs and tests (no container
* code). It is final and has no no-arg constructor.
*/
public final class SessionManager
    {
    public SessionManager(String sName)
        {
        m_sName = sName;
        }

    public SessionImpl createSession(String sId)
        {
        return new SessionImpl(sId);
        }

    public final String getName()
        {
        return m_sName;
        }

    private final String m_sName;
    }
