/*
 * Stand-in for Oracle Coherence's com.tangosol.net.CacheFactoryBuilder (not
 * available from any registry), written for this project.
 */
package com.tangosol.net;


/**
* Builds ConfigurableCacheFactory instances (stand-in).
*/
public interface CacheFactoryBuilder
    {
    public ConfigurableCacheFactory getConfigurableCacheFactory(String sConfigURI, ClassLoader loader);

    public void release(ConfigurableCacheFactory factory);
    }
