package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Enters the requested session as soon as the service of the request starts.
 */
public class ServiceHelperDefault
        extends ServiceHelper
    {
    public ServiceHelperDefault(SessionHelper helper)
        {
        super(helper);
        }

    /**
     * {@inheritDoc}
     */
    public void enterSession(HttpServletRequest req)
        {
        enterRequestedSession(req);
        }

    /**
     * {@inheritDoc}
     */
    public void onGetSession(HttpServletRequest req)
        {
        // already entered
        }
    }
