package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;
import com.tangosol.util.FilterEnumerator;
import com.tangosol.util.NullImplementation;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
* ServletConfig wrapper to filter all parameters pertaining to 
* Coherence*Web.
*/
public class ServletConfigWrapper
        extends Base
        implements ServletConfig
    {
    /**
    * Constructor.
    *
    * @param helper  SessionHelper
    * @param cfg     ServletConfig
    */
    public ServletConfigWrapper(SessionHelper helper, ServletConfig cfg)
        {
        m_helper = helper;
        m_cfg    = cfg;
        }

    // ---- javax.servlet.ServletConfig methods -------------------------

    public String getServletName()
        {
        return getServletConfig().getServletName();
        }

    public ServletContext getServletContext()
        {
        // The context comes from the helper, not from the wrapped config.
        return getSessionHelper().getServletContext();
        }

    public String getInitParameter(String sName)
        {
        // A name rejected by NAME_FILTER reads as null, exactly as if it were unset, even when the
        // wrapped config holds a value for it.
        return SessionHelper.NAME_FILTER.evaluate(sName)
                ? getServletConfig().getInitParameter(sName) : null;
        }

    public Enumeration getInitParameterNames()
        {
        Enumeration enmr = getServletConfig().getInitParameterNames();
    
        // A null enumeration from the wrapped config becomes an empty one. Otherwise names pass
        // through the same NAME_FILTER as getInitParameter, so the two views always agree.
        return enmr == null ? NullImplementation.getEnumeration() :
                new FilterEnumerator(enmr, SessionHelper.NAME_FILTER);
        }

    // ---- java.lang.Object methods ------------------------------------

    /**
    * Return a human-readable description of this component.
    *
    * @return a String description of this component
    */
    public String toString()
        {
        return "ServletConfigWrapper (2.3)\n" + indentString(getDescription(),
                "  ");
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
            .append(indentString(String.valueOf(getServletConfig()), "  ",
                false));
        return sb.toString();
        }

    // ---- bean style accessors ----------------------------------------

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
    * Return the wrapped ServletConfig.
    *
    * @return ServletConfig reference
    */
    protected ServletConfig getServletConfig()
        {
        return m_cfg;
        }

    // ---- data members ------------------------------------------------

    // the wrapped config
    private ServletConfig m_cfg;

    // sessionhelper holding coherence*web collection
    private SessionHelper m_helper;
    }
