package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;
import com.tangosol.util.FilterEnumerator;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
* Servlet API-version specific implementation of the wrapped FilterConfig,
* for the Servlet 2.3+ API.
*/
public class FilterConfigWrapper
        extends Base
        implements FilterConfig
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a FilterConfig for the given SessionHelper.
    * 
    * @param helper  the SessionHelper that is wrapping this object
    * @param cfg     the wrapped FilterConfig
    */
    public FilterConfigWrapper(SessionHelper helper, FilterConfig cfg)
        {
        // Neither argument is checked. A null config fails with a NullPointerException on the
        // first name or parameter lookup.
        m_helper = helper;
        m_cfg    = cfg;
        }

    // ----- FilterConfig interface -----------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getFilterName()
        {
        // The filter name is passed through unchanged; only init parameters are filtered.
        return getFilterConfig().getFilterName();
        }

    /**
    * {@inheritDoc}
    */
    public ServletContext getServletContext()
        {
        // The context comes from the helper, not the wrapped config. The filter therefore sees
        // whatever ServletContext the helper exposes instead of the container's own.
        return getSessionHelper().getServletContext();
        }

    /**
    * {@inheritDoc}
    */
    public String getInitParameter(String sName)
        {
        // the SessionHelper-specific parameters are removed from enumeration
        // AND cannot be retrieved via this method (from this FilterConfig)
        return SessionHelper.NAME_FILTER.evaluate(sName)
                ? getFilterConfig().getInitParameter(sName)
                : null;
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getInitParameterNames()
        {
        // the SessionHelper-specific parameters are removed from enumeration
        return new FilterEnumerator(
                getFilterConfig().getInitParameterNames(),
                SessionHelper.NAME_FILTER);
        }

    // ----- debugging ------------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "FilterConfigWrapper (2.3)\n" +
            Base.indentString(getDescription(), "  ");
        }

    /**
    * Provide a human readable portion of the description of the
    * FilterConfigWrapper.
    *
    * @return a description of the FilterConfigWrapper
    */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();

        // Reports whether the helper is set, plus the wrapped config's own toString, indented
        // beneath.
        sb.append("SessionHelper").append(getSessionHelper() == null
                ? "==null"
                : "!=null")
          .append("\nFilterConfig=").append(Base.indentString(
                String.valueOf(getFilterConfig()), "  ", false));

        return sb.toString();
        }

    // ------ helpers -------------------------------------------------------

    /**
    * Return the SessionHelper controlling this FilterConfig.
    *
    * @return the SessionHelper
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Return the wrapped FilterConfig.
    *
    * @return the wrapped FilterConfig
    */
    protected FilterConfig getFilterConfig()
        {
        return m_cfg;
        }

    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper controlling this FilterConfig.
    */
    private SessionHelper m_helper;

    /**
    * The wrapped FilterConfig.
    */
    private FilterConfig m_cfg;
    }
