/*
 * Stand-in for Oracle Coherence's com.tangosol.io.ClassLoaderAware (not available
 * from any registry), written for this project.
 */
package com.tangosol.io;


/**
* An object that knows the ClassLoader it uses (stand-in).
*/
public interface ClassLoaderAware
    {
    public ClassLoader getContextClassLoader();
    }
