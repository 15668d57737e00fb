/*
 * Stand-in for Oracle Coherence's com.tangosol.util.processor.AbstractProcessor (not
 * available from any registry), written for this project.
 */
package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.tangosol.util.LiteMap;


/**
* Base of entry processors (stand-in).
*/
public abstract class AbstractProcessor
        implements InvocableMap.EntryProcessor
    {
    /**
    * Process each entry of the set.
    *
    * @return the results by key
    */
    public Map processAll(Set setEntries)
        {
        Map mapResult = new LiteMap();
        for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) iter.next();
            mapResult.put(entry.getKey(), process(entry));
            }
        return mapResult;
        }
    }
