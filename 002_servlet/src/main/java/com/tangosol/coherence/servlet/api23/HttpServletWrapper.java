package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.util.Base;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
* This class is the "wrapper" or front-end to the Servlet that a client wants
* to embed into an application for Coherence *web session clustering.
* Servlet containers bootstrap and communicate with the server by communicating
* with this proxy Servlet, which in turn defers the operations to the actual
* (wrapped) Servlet instance after it has ensured that the clustered session
* support is operating correctly.
*/
public class HttpServletWrapper
        extends HttpServlet
    {
    // ----- Servlet interface ----------------------------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public void init(ServletConfig cfg)
            throws ServletException
        {
        // The container must supply a config; the wrapped class name and servlet context are both
        // read from it.
        Base.azzert(cfg != null);

        // verify specification of the wrapped servlet class
        String sClass = cfg.getInitParameter("coherence-servlet-class");
        // A blank or whitespace-only name is rejected like a missing one. Otherwise the trimmed
        // value is loaded, so " a.B " loads "a.B".
        if (sClass == null || (sClass = sClass.trim()).length() == 0)
            {
            throw new ServletException(SessionHelper.PRODUCT_BANNER +
                ": Servlet initialization could not proceed because the wrapped"
                + " servlet class name was not available");
            }

        // initialize the Coherence SessionHelper
        SessionHelper helper =
                SessionHelperManager.ensureSessionHelper(cfg.getServletContext());
        // Set before any later step can throw. After a failed init, destroy still calls
        // servletDestroyed even though servletInitialized never ran.
        m_helper = helper;
        cfg = helper.wrapServletConfig(cfg);
        // This wrapper's own getServletConfig() and init parameters see the wrapped config,
        // filtered the same way as the wrapped servlet's.
        super.init(cfg);  // defer to HttpServlet

        // construct the wrapped servlet
        HttpServlet servlet;
        try
            {
            // Needs a public no-argument constructor and must extend HttpServlet. A wrong type
            // fails the cast inside this try and is reported like a missing class.
            servlet = (HttpServlet) Class.forName(sClass).newInstance();
            }
        catch (Exception e)
            {
            throw new ServletException(SessionHelper.PRODUCT_BANNER +
                ": Servlet initialization encountered an exception while" +
                " initializing the wrapped servlet class: " + sClass, e);
            }
        // Assigned before the wrapped servlet's init. If that init throws, destroy still calls
        // destroy on the servlet.
        m_servlet = servlet;
        servlet.init(cfg);  // defer to servlet

        // Reached only after the wrapped servlet initialised without error.
        helper.servletInitialized();
        }

    /**
    * {@inheritDoc}
    */
    @Override
    public void service(ServletRequest req, ServletResponse res)
            throws ServletException, IOException
        {
        // Every request goes through the helper with the wrapped servlet. Before init the helper
        // is null and this fails.
        getSessionHelper().service(getServlet(), req, res);
        }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getServletInfo()
        {
        HttpServlet servlet = getServlet();
        String      sInfo;

        // Null before init, or when the wrapped class could not be loaded.
        if (servlet == null)
            {
            sInfo = "Coherence HttpServletWrapper (uninitialized)";
            }
        else
            {
            sInfo = servlet.getServletInfo();
            }

        // The product banner is appended in both cases.
        return sInfo + " (clustered by " +
                SessionHelper.PRODUCT_BANNER + ")";
        }

    /**
    * {@inheritDoc}
    */
    @Override
    public void destroy()
        {
        // destroy the wrapped servlet
        HttpServlet servlet = getServlet();
        // Order: wrapped servlet first, then this servlet's own destroy, then the helper last.
        if (servlet != null)
            {
            servlet.destroy();
            }
        super.destroy();

        // destroy the SessionHelper
        SessionHelper helper = getSessionHelper();
        if (helper != null)
            {
            helper.servletDestroyed();
            }
        }

    // ----- debugging ------------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "HttpServletWrapper (2.3)\n" +
            Base.indentString(getDescription(), "  ");
        }

    /**
    * Provide a human readable portion of the description of the
    * HttpServletWrapper.
    *
    * @return a description of the HttpServletWrapper
    */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();

        sb.append("SessionHelper").append(getSessionHelper() == null
                ? "==null"
                : "!=null")
          .append("\nServlet=").append(Base.indentString(
                String.valueOf(getServlet()), "  ", false))
          .append("\nServletConfig=").append(Base.indentString(
                String.valueOf(getServletConfig()), "  ", false));

        return sb.toString();
        }

    // ----- helpers --------------------------------------------------------

    /**
    * Return the wrapped Servlet.
    *
    * @return the wrapped Servlet
    */
    protected HttpServlet getServlet()
        {
        return m_servlet;
        }

    /**
    * Return the SessionHelper responsible for this HttpServletWrapper.
    *
    * @return the SessionHelper
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper responsible for this HttpServletWrapper.
    */
    private SessionHelper m_helper;

    /**
    * The wrapped Servlet.
    */
    private HttpServlet m_servlet;
    }
