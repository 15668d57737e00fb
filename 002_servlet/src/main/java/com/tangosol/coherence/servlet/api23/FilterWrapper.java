package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.util.Base;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
* A "wrapper" class for Servlet Filters.
*
* A FilterWrapper implements the Servlet 2.3+ Filter interface, and acts as a
* wrapper for the Filter it is configured to wrap.
*/
public class FilterWrapper
        extends Base
        implements Filter
    {
    // ----- Filter interface -----------------------------------------------

    /**
    * {@inheritDoc}
    */
    public void init(FilterConfig cfg)
            throws ServletException
        {
        // The container must supply a config; the wrapped class name and servlet context are both
        // read from it.
        azzert(cfg != null);

        // verify specification of the wrapped filter class
        String sClass = cfg.getInitParameter("coherence-filter-class");
        // A blank or whitespace-only name is rejected like a missing one. Otherwise the trimmed
        // value is loaded, so " a.B " loads "a.B".
        if (sClass == null || (sClass = sClass.trim()).length() == 0)
            {
            throw new ServletException(SessionHelper.PRODUCT_BANNER +
                ": Filter initialization could not proceed because the wrapped"
                + " filter class name was not available");
            }

        // initialize the Coherence SessionHelper
        SessionHelper helper =
                SessionHelperManager.ensureSessionHelper(cfg.getServletContext());
        // From here on the wrapped config replaces the container's. Both the wrapped filter and
        // m_cfg see only the parameters SessionHelper.NAME_FILTER lets through.
        cfg = helper.wrapFilterConfig(cfg);

        // construct the wrapped filter
        Filter filter;
        try
            {
            // Needs a public no-argument constructor. A class that is not a Filter fails the cast
            // inside this try and is reported the same way as a missing class.
            filter = (Filter) Class.forName(sClass).newInstance();
            }
        catch (Exception e)
            {
            throw new ServletException(SessionHelper.PRODUCT_BANNER +
                ": Filter initialization encountered an exception while" +
                " initializing the wrapped filter class: " + sClass, e);
            }
        // If the wrapped filter's init throws, no field is assigned and filterInitialized is never
        // called, so destroy skips both the filter and the helper.
        filter.init(cfg);  // defer to filter

        // Fields are assigned only after the wrapped filter has initialised successfully.
        m_helper    = helper;
        m_cfg       = cfg;
        m_filter    = filter;
        // Called last, only on a fully successful init; destroy pairs it with filterDestroyed.
        helper.filterInitialized();
        }

    /**
    * {@inheritDoc}
    */
    public void doFilter(ServletRequest req, ServletResponse res,
            FilterChain chain)
            throws ServletException, IOException
        {
        // Every request goes through the helper, which gets the wrapped filter and the chain.
        // Before a successful init both are null and this fails.
        getSessionHelper().filter(getFilter(), req, res, chain);
        }

    /**
    * {@inheritDoc}
    */
    public void destroy()
        {
        // destroy the wrapped filter
        Filter filter = getFilter();
        // Null after a failed or missing init. The wrapped filter is destroyed before the helper
        // is told.
        if (filter != null)
            {
            filter.destroy();
            }

        // destroy the SessionHelper
        SessionHelper helper = getSessionHelper();
        if (helper != null)
            {
            helper.filterDestroyed();
            }
        }

    // ----- debugging ------------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "FilterWrapper (2.3)\n" +
            Base.indentString(getDescription(), "  ");
        }

    /**
    * Provide a human readable portion of the description of the FilterWrapper.
    *
    * @return a description of the FilterWrapper
    */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();

        sb.append("SessionHelper").append(getSessionHelper() == null
                ? "==null"
                : "!=null")
          .append("\nFilter=").append(Base.indentString(
                String.valueOf(getFilter()), "  ", false))
          .append("\nFilterConfig=").append(Base.indentString(
                String.valueOf(getFilterConfig()), "  ", false));

        return sb.toString();
        }

    // ----- helpers --------------------------------------------------------

    /**
    * Return the FilterConfig that was provided when this FilterWrapper was
    * initialized.
    *
    * @return the FilterConfig
    */
    protected FilterConfig getFilterConfig()
        {
        return m_cfg;
        }

    /**
    * Return the wrapped Filter.
    *
    * @return the wrapped Filter
    */
    protected Filter getFilter()
        {
        return m_filter;
        }

    /**
    * Return the SessionHelper responsible for this FilterWrapper.
    *
    * @return the SessionHelper
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }
    
    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper responsible for this FilterWrapper.
    */
    private SessionHelper m_helper;

    /**
    * The FilterConfig that was provided when this FilterWrapper was
    * initialized.
    */
    private FilterConfig m_cfg;

    /**
    * The wrapped Filter.
    */
    private Filter m_filter;
    }
