/*
 * Stand-in for Oracle Coherence's com.tangosol.io.Serializer (not available from any
 * registry), written for this project.
 */
package com.tangosol.io;


/**
* Marks the serializer a session collection uses (stand-in); Coherence*Web only
* asks it for its class loader through ClassLoaderAware.
*/
public interface Serializer
    {
    }
