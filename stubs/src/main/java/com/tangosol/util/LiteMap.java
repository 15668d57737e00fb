/*
 * Stand-in for Oracle Coherence's com.tangosol.util.LiteMap (not available from any
 * registry), written for this project.
 */
package com.tangosol.util;

import java.util.HashMap;


/**
* A small map (stand-in, backed by HashMap).
*/
public class LiteMap
        extends HashMap
    {
    public LiteMap()
        {
        super(4);
        }
    }
