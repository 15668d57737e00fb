/*
 * Stand-in for Oracle Coherence's com.tangosol.net.NamedCache (not available from
 * any registry), written for this project.
 */
package com.tangosol.net;

import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueExtractor;

import java.util.Comparator;


/**
* A named cache of the in-memory cluster (stand-in).
*/
public interface NamedCache
        extends InvocableMap
    {
    public String getCacheName();

    public CacheService getCacheService();

    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator);

    /**
    * Listeners are called synchronously, in the thread that changed the cache.
    */
    public void addMapListener(MapListener listener);

    /**
    * Lock the key for the calling thread (reentrant), waiting at most cWait
    * milliseconds (-1: forever, 0: not at all).
    */
    public boolean lock(Object oKey, long cWait);

    public boolean lock(Object oKey);

    public boolean unlock(Object oKey);
    }
