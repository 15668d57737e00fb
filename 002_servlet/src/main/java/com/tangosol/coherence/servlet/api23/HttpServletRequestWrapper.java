package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionModel;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;
import com.tangosol.util.FilterEnumerator;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* Servlet API-version specific implementation of the wrapped
* HttpServletRequest, for the Servlet 2.3+ API.
*
* There is a "test" request attribute that can be invoked:
* <ul>
* <li>"coherence-test" - if this attribute is referenced, then a String will
*     be returned that is the name of the attribute</li>
* </ul>
*/
public class HttpServletRequestWrapper
        extends javax.servlet.http.HttpServletRequestWrapper
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an HttpServletRequest for the given SessionHelper.
    * 
    * @param helper      the SessionHelper that is wrapping this object
    * @param req         the wrapped HttpServletRequest
    * @param res         the wrapped HttpServletResponse
    * @param sSessionId  the requested session id
    * @param fCookie     true if the requested session id came from a cookie
    * @param fUrl        true if the requested session id came from the URL
    */
    public HttpServletRequestWrapper(SessionHelper helper,
            HttpServletRequest req, HttpServletResponse res,
            String sSessionId, boolean fCookie, boolean fUrl)
        {
        // The container's request becomes getRequest(); every call not overridden here delegates
        // to it.
        super(req);

        // The requested id and its cookie/URL origin are fixed at construction, not read from the
        // container.
        m_helper      = helper;
        m_res         = res;
        m_sSessionId  = sSessionId;
        m_fCookie     = fCookie;
        m_fUrl        = fUrl;
        }

    // ----- ServletRequest interface ---------------------------------------

    /**
    * {@inheritDoc}
    */
    public Object getAttribute(String sName)
        {
        // A null name throws here. "coherence-test" always returns the name itself, even if the
        // wrapped request holds an attribute of that name.
        if (sName.equals("coherence-test"))
            {
            // Coherence* test support
            return sName;
            }

        // delegate to the wrapped request
        return getRequest().getAttribute(sName); 
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getAttributeNames()
        {
        // Names rejected by SessionHelper.NAME_FILTER are left out of the enumeration only;
        // getAttribute above still returns them when asked by name.
        return new FilterEnumerator(
            getHttpServletRequest().getAttributeNames(), SessionHelper.NAME_FILTER);
        }

    // ----- HttpServletRequest interface -----------------------------------

    /**
    * {@inheritDoc}
    */
    public String getRequestedSessionId()
        {
        // The id given to the constructor, not the container's requested id.
        return m_sSessionId;
        }

    /**
    * {@inheritDoc}
    */
    public HttpSession getSession()
        {
        // The no-argument form always creates a session when none exists.
        return getSession(true);
        }

    /**
    * {@inheritDoc}
    */
    public HttpSession getSession(boolean fCreate)
        {
        // Whether a cookie is written follows the helper's configuration, not the caller.
        return getSession(fCreate, getSessionHelper().isSessionIdCookieEnabled());
        }

    /**
    * Return the current session associated with this request, or if the
    * request does not have a session, creates one.
    *
    * @param fCreate  true if a session should be created if it does not exist
    *                 already for this request
    * @param fCookie  true to encode the session id into a cookie
    *
    * @return the session for this request, or null if the requested session
    *         does not exist and fCreate is false
    */
    public HttpSession getSession(boolean fCreate, boolean fCookie)
        {
        // The container's underlying request, not this wrapper. The helper caches the current
        // session on it.
        HttpServletRequest  req     = getHttpServletRequest();
        HttpServletResponse res     = getHttpServletResponse();
        SessionHelper helper  = getSessionHelper();
        boolean             fNew    = false;
        boolean             fInvalid = false;

        // ask the container for its own session (without creating one);
        // any failure is ignored
        try
            {
            // The result is discarded. A container that throws here does not stop the lookup.
            getHttpServletRequest().getSession(false);
            }
        catch (RuntimeException e)
            {
            }

        // notify the SessionHelper
        helper.onGetHttpSession(this);

        // retrieve the session
        HttpSession session = helper.getHttpSession(req);
        // A session the helper cached on this request by an earlier call.
        if (session != null)
            {
            HttpSessionCollection collection = helper.getHttpSessionCollection();
            String sId = session.getId();
            // A cached session whose id no longer exists in the collection is treated as invalid.
            if (collection.isExistent(sId))
                {
                // An existing session not owned here is re-entered with ownership and touched. The
                // cached object is then replaced by the one ensureHttpSession returns for that id.
                if (!collection.isOwned(sId))
                    {
                    // re-own the session
                    collection.enter(sId, true);

                    // touch the model
                    HttpSessionModel model = collection.get(sId);
                    if (model != null)
                        {
                        model.touch();
                        }

                    session = helper.ensureHttpSession(sId);
                    helper.setHttpSession(req, session);
                    }
                }
            else
                {
                // flag the fact that the one that we had was invalid
                fInvalid = true;
                // fInvalid stops the fallback by requested id below, so this call does not revive
                // a session through that id.
                session  = null;

                // remove it so that we don't need to continually do all of
                // the above checks
                helper.setHttpSession(req, session);

                // invalidate the container-supplied HttpSession as well
                try
                    {
                    // Any failure while invalidating the container's session is ignored, so the
                    // clustered lookup continues.
                    HttpSession sessionExt = getHttpServletRequest().getSession(false);
                    if (sessionExt != null)
                        {
                        sessionExt.invalidate();
                        }
                    }
                catch (RuntimeException e)
                    {
                    // ignored
                    }
                }
            }

        // Fallback for the first call in a request, when nothing is cached yet.
        if (session == null && !fInvalid)
            {
            // attempt to retrieve once by the requested session id, but only
            // if the current session was not found to be invalid
            String sId = getRequestedSessionId();
            if (helper.getHttpSessionCollection().isExistent(sId))
                {
                session = helper.ensureHttpSession(sId);
                helper.setHttpSession(req, session);
                }
            }

        // Runs even after an invalid session was found, so fCreate still yields a fresh session in
        // that case.
        if (session == null && fCreate)
            {
            // create the session
            if (fCookie)
                {
                // Without fCookie, a session is created even when the response is null or
                // committed.
                if (res == null)
                    {
                    // can not create a session, because we will not be able
                    // to return a cookie back to the client
                    throw new IllegalStateException(
                        "Failed to create a new session because the response"
                        + " object is not yet available");
                    }
                else if (res.isCommitted() && helper.isStrict())
                    {
                    // can not create a session, because the cookie can no
                    // longer be sent once the response has been committed
                    throw new IllegalStateException(
                        "Failed to create a new session because the response"
                        + " was already committed");
                    }
                }

            session = helper.createHttpSession();

            // Cached on the request, so later calls in the same request find it at the first
            // lookup.
            helper.setHttpSession(req, session);
            fNew = true;
            }

        // Runs for existing sessions too; fNew tells encodeCookie whether the session was created
        // by this call.
        if (fCookie && session != null)
            {
            // ensure that the appropriate cookie is set if it needs to be
            helper.encodeCookie(this, res, session.getId(), fNew);
            }

        return session;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isRequestedSessionIdFromCookie()
        {
        return m_fCookie;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isRequestedSessionIdFromURL()
        {
        return m_fUrl;
        }

    /**
    * Alias (pre-dated spec) version of isRequestedSessionIdFromURL().
    */
    public boolean isRequestedSessionIdFromUrl()
        {
        return isRequestedSessionIdFromURL();
        }

    /**
    * {@inheritDoc}
    */
    public boolean isRequestedSessionIdValid()
        {
        // Checks the requested id, not the session currently cached on the request.
        return getSessionHelper().getHttpSessionCollection()
            .isExistent(getRequestedSessionId());
        }

    /**
    * Update the container's current session's session id.
    *
    * @return the new session id
    */
    public String changeSessionId()
        {
        // getSession(false) never creates a session. With no session this returns null and changes
        // nothing.
        HttpSession session = getSession(false);
        if (session != null)
            {
            return getSessionHelper().updateSessionId(session.getId(), null);
            }

        return null;
        }

    // ----- debugging ------------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "HttpServletRequestWrapper (2.3)\n" +
            Base.indentString(getDescription(), "  ");
        }

    /**
    * Provide a human readable portion of the description of the
    * HttpServletRequestWrapper.
    *
    * @return a description of the HttpServletRequestWrapper
    */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();

        sb.append("HttpServletRequest=").append(Base.indentString(
            String.valueOf(getHttpServletRequest()), "  ", false));

        return sb.toString();
        }
    
    // ----- helpers --------------------------------------------------------

    /**
    * Return the SessionHelper controlling this HttpServletRequest.
    *
    * @return the SessionHelper
    */
    public SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Return the wrapped HttpServletRequest.
    *
    * @return the wrapped HttpServletRequest
    */
    public HttpServletRequest getHttpServletRequest()
        {
        return (HttpServletRequest) getRequest();
        }

    /**
    * Return the corresponding HttpServletResponse for this HttpServletRequest.
    *
    * @return the HttpServletResponse
    */
    public HttpServletResponse getHttpServletResponse()
        {
        return m_res;
        }

    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper controlling this HttpServletRequest.
    */
    private SessionHelper m_helper;

    /**
    * The corresponding HttpServletResponse for this HttpServletRequest.
    */
    private HttpServletResponse m_res;

    /**
    * The session id for the current request (if there was one).
    */
    private String m_sSessionId;

    /**
    * Stores whether or not the requested session id (if it was present) was
    * requested via cookie.
    */
    private boolean m_fCookie;

    /**
    * Stores whether or not the requested session id (if it was present) was
    * requested via the URL (missing cookie).
    */
    private boolean m_fUrl;
    }
