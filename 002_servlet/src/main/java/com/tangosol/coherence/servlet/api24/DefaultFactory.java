package com.tangosol.coherence.servlet.api24;

/**
* Factory for the Coherence*Web classes that correspond to the Servlet API
* level 2.4 specification.
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api23.DefaultFactory
    {
    /**
     * Create a new DefaultFactory instance.
     */
    public DefaultFactory()
        {
        super();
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
        // The level tag sets this factory apart from its 2.3 parent in diagnostics. The inherited
        // description is indented two spaces beneath it.
        return "DefaultFactory (2.4)\n" +
               indentString(getDescription(), "  ");
        }
    }
