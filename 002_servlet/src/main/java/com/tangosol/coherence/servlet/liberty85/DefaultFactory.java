package com.tangosol.coherence.servlet.liberty85;

import com.tangosol.coherence.servlet.SessionHelper;

import javax.servlet.ServletContext;

/**
* Default SessionHelperFactory that creates SessionHelper objects for a particular
* ServletContext.
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api25.DefaultFactory
    {
    // ----- SessionHelperFactory interface ---------------------------

    /**
    * Return the existing ServletContext instance.
    *
    * @return a ServletContext object
    */
    public ServletContext instantiateServletContext()
        {
        return getServletContext();
        }

    /**
    * {@inheritDoc}
    */
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        // A factory creates at most one helper; a second call fails this assertion.
        azzert(ctx != null);
        azzert(getServletContext() == null && getSessionHelper() == null);

        SessionHelper sessionHelper = new CookieHelper(this, ctx);

        // Context and helper are stored only after the helper is constructed, so a constructor
        // that throws leaves both unset.
        setServletContext(ctx);
        setSessionHelper(sessionHelper);

        return sessionHelper;
        }

    // ----- Object interface -----------------------------------------

    /**
    * Returns a human-readable description of this DefaultFactory object.
    *
    * @return a String description
    */
    public String toString()
        {
        return "DefaultFactory (Liberty 8.5)\n"
                + indentString(getDescription(), "  ");
        }
    }
