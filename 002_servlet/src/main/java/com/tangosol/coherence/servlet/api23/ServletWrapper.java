package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.util.Base;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
* Wraps any javax.servlet.Servlet implementation in order to provide non-intrusive
* injection of the SessionHelper into the servlet. Every Servlet wrapped by this
* class will be "clustered" to ensure that future Session operations can take
* advantage of the underlying GridClient fabric.
*
*
*/
public class ServletWrapper
        extends Base
        implements Servlet
    {
    // ----- interface javax.servlet.Servlet ------------------------

    /**
    * @see javax.servlet.Servlet
    */
    public void init(ServletConfig cfg)
            throws ServletException
        {
        // A null config fails here, before any helper or servlet setup.
        azzert (cfg != null);


        // establish the wrapped Servlet
        String sClass = cfg.getInitParameter("coherence-servlet-class");
        // A blank or whitespace-only class name is rejected; the trimmed name is the one loaded.
        if (sClass == null || (sClass = sClass.trim()).length() == 0)
            {
            // the servlet class was not configured
            throw new ServletException(SessionHelper.PRODUCT_BANNER + ": Servlet initialization could not " +
                "proceed because the wrapped servlet class name was not available");
            }

        SessionHelper      helper;
        // The helper is obtained for the servlet context before the wrapped servlet exists. The
        // wrapped servlet receives the helper's config, not the container's.
        helper = m_helper  = SessionHelperManager.ensureSessionHelper(cfg.getServletContext());
        m_cfg              = helper.wrapServletConfig(cfg);

        // activate the wrapped servlet
        Servlet servlet;

        try
            {
            // Any Throwable, including linkage errors or a missing no-arg constructor, is rethrown
            // as a ServletException that names the class.
            servlet = (Servlet) Class.forName(sClass).newInstance();
            }
        catch (Throwable e)
            {
            // servlet class cannot be instantiated
            throw new ServletException(SessionHelper.PRODUCT_BANNER +
                ": Servlet initialization encountered an exception while initializing the wrapped servlet class: " +
                    sClass, e);
            }

        // set and initialize the wrapped servlet
        m_servlet = servlet;
        // The helper is told the servlet is initialized only after the wrapped init returns; if
        // that init throws, servletInitialized is never called.
        servlet.init(m_cfg);

        // finally; notify SessionHelper that it is time to activate
        helper.servletInitialized();
        }

    /**
    * @see javax.servlet.Servlet
    */
    public ServletConfig getServletConfig()
        {
        return m_cfg;
        }

    /**
    * @see javax.servlet.Servlet
    */
    public void service(ServletRequest req, ServletResponse res)
            throws ServletException, IOException
        {
        Servlet servlet = getServlet();

        // A null servlet means init failed or never ran before the class was instantiated.
        if (servlet == null)
            {
            // init has not completed successfully
            throw new ServletException(SessionHelper.PRODUCT_BANNER + ": Servlet execution could not " +
                "proceed because the servlet has not been initialized yet");
            }

        // Requests pass through the helper rather than going to the wrapped servlet directly.
        getSessionHelper().service(servlet, req, res);
        }

    /**
    * @see javax.servlet.Servlet
    */
    public String getServletInfo()
        {
        Servlet servlet = getServlet();
        String  sInfo;

        if (servlet == null)
            {
            sInfo = "Coherence ServletWrapper (uninitialized)";
            }
        else
            {
            sInfo = servlet.getServletInfo();
            }

        // The banner suffix is appended in both the initialized and uninitialized cases.
        return sInfo + " (clustered by " + SessionHelper.PRODUCT_BANNER + ")";
        }

    /**
    * @see javax.servlet.Servlet
    */
    public void destroy()
        {
        // The wrapped servlet is destroyed before the helper is notified. The null checks let
        // destroy run after a partial or failed init.
        Servlet servlet = getServlet();
        if (servlet != null)
            {
            servlet.destroy();
            }

        SessionHelper helper = getSessionHelper();
        if (helper != null)
            {
            helper.servletDestroyed();
            }
        }

    // ----- Object interface ---------------------------------------

    public String toString()
        {
        return "ServletWrapper (2.3)\n" + indentString(getDescription(), "  ");
        }

    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();
        // The description is shared by the SingleThreadModel subclasses through toString.
        sb.append("SessionHelper").append(getSessionHelper() == null ? "==null" : "!=null")
          .append("\nServlet=")            .append(indentString(String.valueOf(getServlet()), "  ", false))
          .append("\nServletConfig=")      .append(indentString(String.valueOf(getServletConfig()), "  ", false))
          ;
        return sb.toString();
        }

    // ----- ServletWrapper interface -------------------------------

    /**
    * Obtain a reference to the wrapped servlet.
    */
    protected Servlet getServlet()
        {
        return m_servlet;
        }

    /**
    * Obtain a reference to the helper that wraps this servlet.
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    // ----- fields -------------------------------------------------

    /**
    * SessionHelper for the wrapped Servlet
    */
    private SessionHelper m_helper;

    /**
    * ServletConfig for the wrapped Servlet
    */
    private ServletConfig m_cfg;

    /**
    * Servlet wrapped by coherence-servlet
    */
    private Servlet m_servlet;
    }
