/*
 * Stand-in for Oracle Coherence's com.tangosol.util.Filter (not available from any
 * registry), written for this project.
 */
package com.tangosol.util;


/**
* A predicate (stand-in). Filters handed to a cache's invokeAll are evaluated
* on the cache's InvocableMap.Entry objects.
*/
public interface Filter
    {
    public boolean evaluate(Object o);
    }
