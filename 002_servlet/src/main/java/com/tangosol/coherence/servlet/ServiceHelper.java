package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Enters the session of a request when its service starts (or when the
 * application asks for the session) and exits it when the service ends.
 */
public abstract class ServiceHelper
        extends Base
    {
    /**
     * @param helper  the SessionHelper of the web application
     */
    public ServiceHelper(SessionHelper helper)
        {
        m_helper = helper;
        }

    /**
     * Called when the service of the request starts.
     */
    public abstract void enterSession(HttpServletRequest req);

    /**
     * Called when the application asks the request for its session.
     */
    public abstract void onGetSession(HttpServletRequest req);

    /**
     * Called when the service of the request ends: exit the session that was
     * entered, and the session the request created, if any.
     */
    public void exitSession(HttpServletRequest req)
        {
        SessionHelper  helper    = getSessionHelper();
        ServletRequest reqRaw    = helper.unwrapServletRequest(req);
        String         sIdEnter  = (String) reqRaw.getAttribute(REQ_ATTR_ENTERED);
        reqRaw.removeAttribute(REQ_ATTR_ENTERED);

        HttpSession session  = helper.getHttpSession(req);
        String      sIdOther = session == null ? null : session.getId();
        try
            {
            if (sIdOther != null && !sIdOther.equals(sIdEnter)
                    && helper.getHttpSessionCollection().isOwned(sIdOther))
                {
                // the session was created by this request
                helper.exitSession(sIdOther, true);
                }
            }
        finally
            {
            if (sIdEnter != null)
                {
                try
                    {
                    helper.exitSession(sIdEnter, false);
                    }
                catch (IllegalStateException e)
                    {
                    // the session was invalidated by the request
                    }
                }
            }
        }

    /**
     * Enter the requested session, if it exists, and remember it in the
     * request.
     */
    protected void enterRequestedSession(HttpServletRequest req)
        {
        SessionHelper  helper = getSessionHelper();
        ServletRequest reqRaw = helper.unwrapServletRequest(req);
        String         sId    = req.getRequestedSessionId();
        if (sId != null && reqRaw.getAttribute(REQ_ATTR_ENTERED) == null
                && helper.getHttpSessionCollection().isExistent(sId)
                && helper.getHttpSessionCollection().enter(sId, true))
            {
            reqRaw.setAttribute(REQ_ATTR_ENTERED, sId);
            HttpSessionModel model = helper.getHttpSessionCollection().get(sId);
            if (model != null)
                {
                model.touch();
                }
            }
        }

    /**
     * @return the SessionHelper
     */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
     * The request attribute holding the id of the session entered for the
     * request.
     */
    protected static final String REQ_ATTR_ENTERED = "coherence-entered-session";

    private final SessionHelper m_helper;
    }
