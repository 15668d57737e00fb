package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.HttpRequestContext;
import com.tangosol.coherence.servlet.RequestContext;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.util.Base;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
* Basic implementation of the JspServlet class.
*/
public class JspServlet
        extends GenericServlet
        implements Servlet, HttpJspPage
    {
    /**
    * Final "init", allows for no-argument subclass initialization
    * implementations.
    *
    * @param cfg  ServletConfig
    *
    * @throws javax.servlet.ServletException
    */
    public final void init(ServletConfig cfg)
            throws ServletException
        {
        // A null config fails this assertion before any helper lookup happens.
        Base.azzert(cfg != null);

        SessionHelper helper = SessionHelperManager.ensureSessionHelper(
                cfg.getServletContext());

        // wrap the config
        cfg = helper.wrapServletConfig(cfg);

        // The wrapped config, not the container's original, goes to super.init and is kept in
        // m_cfg. GenericServlet's parameter lookups and getServletConfig both see the wrapper.
        super.init(cfg);
        m_helper = helper;
        m_cfg    = cfg;

        // Both hooks run after the helper and config are set, so they can rely on getSessionHelper
        // and getServletConfig. jspInit runs before _jspInit.
        jspInit();
        _jspInit();
        }

    /**
    * Allow for additional access to the servlet's configuration/deployment
    * data (init-params, servlet-mappings, etc).
    *
    * @return the ServletConfig used to initialize this servlet
    */
    public final ServletConfig getServletConfig()
        {
        return m_cfg;
        }

    /**
    * Final service, allowing servlet subclasses to provide an authoritative
    * implementation for request handling, regardless of transport model.
    *
    * @param req  servlet request
    * @param res  servlet response
    *
    * @throws javax.servlet.ServletException
    * @throws java.io.IOException
    */
    public final void service(ServletRequest req, ServletResponse res)
            throws ServletException, IOException
        {
        SessionHelper          helper = getSessionHelper();
        // preService must be paired with postService. postService runs in finally even when
        // _jspService throws.
        RequestContext         ctx    = helper.preService(req, res);

        try
            {
            // The cast assumes an HTTP request context. A ClassCastException here is still
            // followed by postService.
            HttpRequestContext httpctx = (HttpRequestContext) ctx;

            _jspService(
                    httpctx.getHttpServletRequest(),
                    httpctx.getHttpServletResponse());
            }
        finally
            {
            helper.postService(ctx);
            }
        }

    // ---- GenericServlet methods --------------------------------------

    public String getServletInfo()
        {
        return "JspServlet (2.3): Clustered by " + SessionHelper.PRODUCT_BANNER;
        }

    /**
     * destroy is final, so subclasses cannot skip jspDestroy. Subclasses should override
     * jspDestroy instead.
     */
    public final void destroy()
        {
        jspDestroy();
        }

    // ---- HttpJspPage interface ---------------------------------------

    public void jspInit()
        {
        }

    public void _jspInit()
        {
        }

    public void jspDestroy()
        {
        }

    public void _jspService(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
        {
        }

    /**
    * Return a human-readable description of this component.
    *
    * @return a String description of this component
    */
    public String toString()
        {
        return "JspServlet (2.3)\n"
                + Base.indentString(getDescription(), "  ");
        }

    /**
    * Get the internal description.
    *
    * @return a description
    */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();
        sb.append("SessionHelper")
            .append(getSessionHelper() == null ? "==null" : "!=null")
            .append("\nServletConfig=")
            .append(Base.indentString(
                String.valueOf(getServletConfig()), "  ", false));
        return sb.toString();
        }

    // ---- inner methods -----------------------------------------------

    /**
    * Return the SessionHelper.
    *
    * @return SessionHelper reference
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
     * The context comes from the helper rather than from the container config.
     */
    public ServletContext getServletContext()
        {
        return getSessionHelper().getServletContext();
        }

    // ---- data members ------------------------------------------------

    private SessionHelper m_helper;
    private ServletConfig m_cfg;
    }
