package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;

/**
 * Verifies that the configuration of this node is compatible with the one
 * the first node stored in the management cache.
 */
public class ConfigurationConsistencyVerifier
    {
    /**
     * @param cache  the management cache holding the stored configuration
     */
    public ConfigurationConsistencyVerifier(NamedCache cache)
        {
        m_cache = cache;
        }

    /**
     * Store the configuration if none is stored yet, then check it against
     * the stored one.
     *
     * @throws IllegalStateException with the incompatibilities found
     */
    public void checkConfigConsistency(ValidatingConfiguration configuration)
        {
        NamedCache cache = m_cache;
        Object     oStored;
        cache.lock(CFG_KEY_CONFIGURATION, -1L);
        try
            {
            oStored = cache.get(CFG_KEY_CONFIGURATION);
            if (oStored == null)
                {
                cache.put(CFG_KEY_CONFIGURATION, configuration);
                oStored = configuration;
                }
            }
        finally
            {
            cache.unlock(CFG_KEY_CONFIGURATION);
            }

        String sMessage = configuration.checkCompatible((ValidatingConfiguration) oStored);
        if (sMessage != null)
            {
            throw new IllegalStateException(sMessage);
            }
        }

    /**
     * Remove the stored configuration.
     */
    public void clearStoredConfiguration()
        {
        m_cache.remove(CFG_KEY_CONFIGURATION);
        }

    /**
     * The key of the stored configuration.
     */
    public static final String CFG_KEY_CONFIGURATION = "configuration";

    /**
     * The management cache.
     */
    private final NamedCache m_cache;
    }
