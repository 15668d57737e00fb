package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Enters the requested session only when the application asks for it
 * (coherence-session-lazy-access).
 */
public class ServiceHelperLazy
        extends ServiceHelper
    {
    public ServiceHelperLazy(SessionHelper helper)
        {
        super(helper);
        }

    /**
     * {@inheritDoc}
     */
    public void enterSession(HttpServletRequest req)
        {
        // entered on the first getSession
        }

    /**
     * {@inheritDoc}
     */
    public void onGetSession(HttpServletRequest req)
        {
        enterRequestedSession(req);
        }
    }
