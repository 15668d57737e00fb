package com.tangosol.coherence.servlet.api25;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;

import javax.servlet.ServletContext;

/**
* A ServletContext wrapper for the Servlet API 2.5.
*/
public class ServletContextWrapper
        extends com.tangosol.coherence.servlet.api23.ServletContextWrapper
    {
    /**
     * Create a new <tt>ServletContextWrapper</tt> instance.
     *
     * @param helper  the {@link SessionHelper}
     * @param ctx  the wrapped ServletContext
     */
    public ServletContextWrapper(SessionHelper helper, ServletContext ctx)
        {
        super(helper, ctx);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContextPath()
        {
        // getContextPath first appears in the Servlet 2.5 ServletContext. It is passed straight to
        // the wrapped context without any session handling.
        return getServletContext().getContextPath();
        }

// ------------------------------------------------------------------------
// Object override
// ------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
        {
        // The level tag identifies the 2.5 wrapper. The inherited description is indented beneath
        // it.
        return "ServletContextWrapper (2.5)\n" +
               Base.indentString(getDescription(), "  ");
        }
    }
