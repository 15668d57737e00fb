/*
 * Stand-in for Oracle Coherence's com.tangosol.net.internal.SessionLocalHelper (not
 * available from any registry), written for this project. In the in-memory
 * cluster every entry is stored locally.
 */
package com.tangosol.net.internal;

import com.tangosol.net.NamedCache;

import java.util.ArrayList;
import java.util.Iterator;


/**
* Direct access to the locally stored entries of a cache (stand-in).
*/
public class SessionLocalHelper
    {
    public static Object get(NamedCache cache, Object oKey)
        {
        return cache.get(oKey);
        }

    public static void put(NamedCache cache, Object oKey, Object oValue)
        {
        cache.put(oKey, oValue);
        }

    /**
    * @return an iterator over a snapshot of the locally stored keys
    */
    public static Iterator getLocalKeysIterator(NamedCache cache)
        {
        return new ArrayList(cache.keySet()).iterator();
        }
    }
