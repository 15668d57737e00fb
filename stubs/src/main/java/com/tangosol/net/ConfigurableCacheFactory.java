/*
 * Stand-in for Oracle Coherence's com.tangosol.net.ConfigurableCacheFactory (not
 * available from any registry), written for this project.
 */
package com.tangosol.net;


/**
* Gives the caches and services of one cluster member (stand-in). Caches whose
* names start with "local-" belong to this member and keep their values by
* reference; all other caches are the cluster's distributed caches, shared by
* every member in the JVM and keeping their values serialized.
*/
public interface ConfigurableCacheFactory
    {
    public NamedCache ensureCache(String sCacheName, ClassLoader loader);

    public Service ensureService(String sServiceName);
    }
