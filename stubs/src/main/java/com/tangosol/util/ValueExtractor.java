/*
 * Stand-in for Oracle Coherence's com.tangosol.util.ValueExtractor (not available
 * from any registry), written for this project.
 */
package com.tangosol.util;


/**
* Extracts a value from an object (stand-in).
*/
public interface ValueExtractor
    {
    public Object extract(Object oTarget);
    }
