/*
 * Stand-in for Oracle Coherence's com.tangosol.util.BinaryEntry (not available from
 * any registry), written for this project.
 */
package com.tangosol.util;


/**
* An entry handed to an EntryProcessor by the cache that holds it (stand-in).
*/
public interface BinaryEntry
        extends InvocableMap.Entry
    {
    /**
    * @return the value the entry held before the processor ran (a copy, for
    *         a cache that keeps its values serialized), or null
    */
    public Object getOriginalValue();
    }
