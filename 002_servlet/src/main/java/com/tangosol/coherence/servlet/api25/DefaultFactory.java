package com.tangosol.coherence.servlet.api25;

import javax.servlet.ServletContext;

/**
* Factory for the Coherence*Web classes that correspond to the Servlet API
* level 2.5 specification.
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api24.DefaultFactory
    {
    /**
     * Create a new DefaultFactory instance.
     */
    public DefaultFactory()
        {
        super();
        }

// ------------------------------------------------------------------------
// Factory interface
// ------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public ServletContext instantiateServletContext()
        {
        // This override makes the factory hand out the 2.5 wrapper, which adds getContextPath. It
        // is built around the factory's helper and the underlying context.
        return new ServletContextWrapper(getSessionHelper(), getServletContext());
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
        // The level tag sets this factory apart from the 2.4 parent when factories are described.
        return "DefaultFactory (2.5)\n" +
               indentString(getDescription(), "  ");
        }
    }
