package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperFactory;
import com.tangosol.util.Base;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
* Default implementation of the SessionHelperFactory interface for the Servlet
* 2.3+ API.
*/
public class DefaultFactory
        extends Base
        implements SessionHelperFactory
    {
    // ----- SessionHelperFactory interface ---------------------------------

    /**
    * {@inheritDoc}
    */
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        // The servlet context is required because every wrapper this factory builds is handed it
        // or the helper made from it.
        azzert(ctx != null);
        // One factory serves exactly one SessionHelper. A second call fails here rather than
        // replacing the context and helper that earlier wrappers were built against.
        azzert(getServletContext() == null && getSessionHelper() == null);

        // The helper is built before the fields are set. While the SessionHelper constructor runs,
        // getServletContext() and getSessionHelper() on this factory still return null.
        SessionHelper helper = new SessionHelper(this, ctx);

        setServletContext(ctx);
        setSessionHelper(helper);

        return helper;
        }

    /**
    * {@inheritDoc}
    */
    public ServletContext instantiateServletContext()
        {
        // Only meaningful after instantiateSessionHelper. Before that, both the helper and the
        // context passed here are null.
        return new ServletContextWrapper(
            getSessionHelper(), getServletContext());
        }

    /**
    * {@inheritDoc}
    */
    public HttpSessionContext instantiateHttpSessionContext()
        {
        // The strict flag is the inverse of the helper's setting. With the session context
        // disabled, the context lists no ids and returns no sessions.
        return new HttpSessionContextImpl(getSessionHelper(),
            !getSessionHelper().isSessionContextEnabled());
        }

    /**
    * {@inheritDoc}
    */
    public FilterConfig instantiateFilterConfig(FilterConfig cfg)
        {
        // The helper passed to every wrapper is the one registered above, so all wrappers from
        // this factory share it.
        return new FilterConfigWrapper(getSessionHelper(), cfg);
        }

    /**
    * {@inheritDoc}
    */
    public ServletConfig instantiateServletConfig(ServletConfig cfg)
        {
        return new ServletConfigWrapper(getSessionHelper(), cfg);
        }

    /**
    * {@inheritDoc}
    */
    public HttpServletRequest instantiateHttpServletRequest(
            HttpServletRequest req, HttpServletResponse res,
            String sSessionId, boolean fCookie, boolean fUrl)
        {
        return new HttpServletRequestWrapper(getSessionHelper(),
            req, res, sSessionId, fCookie, fUrl);
        }

    /**
    * {@inheritDoc}
    */
    public HttpServletResponse instantiateHttpServletResponse(
            HttpServletRequest req, HttpServletResponse res)
        {
        return new HttpServletResponseWrapper(getSessionHelper(), req, res);
        }

    /**
    * {@inheritDoc}
    */
    public HttpSession instantiateHttpSession(HttpSessionCollection collection)
        {
        return new HttpSessionImpl(getSessionHelper(), collection);
        }

    /**
    * {@inheritDoc}
    */
    public HttpSession instantiateHttpSession(HttpSessionCollection collection,
            String sId)
        {
        return new HttpSessionImpl(getSessionHelper(), collection, sId);
        }

    // ----- debugging ------------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "DefaultFactory (2.3)\n" +
            Base.indentString(getDescription(), "  ");
        }

    /**
    * Provide a human readable portion of the description of the
    * DefaultFactory.
    *
    * @return a description of the DefaultFactory
    */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();

        // Reports only whether the context and helper are set, not their contents.
        sb.append("ServletContext").append(getServletContext() == null
                ? "==null"
                : "!=null")
          .append("\nSessionHelper").append(getSessionHelper() == null
                ? "==null"
                : "!=null");

        return sb.toString();
        }

    // ----- helpers --------------------------------------------------------

    /**
    * Return the SessionHelper this factory was created for.
    *
    * @return a SessionHelper or null if there was none
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Register a SessionHelper that this factory was created for.
    *
    * @param helper  the SessionHelper to register
    */
    protected void setSessionHelper(SessionHelper helper)
        {
        m_helper = helper;
        }

    /**
    * Return the ServletContext this factory is running in.
    *
    * @return the ServletContext
    */
    protected ServletContext getServletContext()
        {
        return m_ctx;
        }

    /**
    * Register the ServletContext that this factory is running in.
    *
    * @param ctx  the ServletContext
    */
    protected void setServletContext(ServletContext ctx)
        {
        m_ctx = ctx;
        }

    // ----- data members ---------------------------------------------------

    /**
    * The ServletContext this factory is running in.
    */
    private ServletContext m_ctx;

    /**
    * The SessionHelper this factory is running for.
    */
    private SessionHelper m_helper;
    }
