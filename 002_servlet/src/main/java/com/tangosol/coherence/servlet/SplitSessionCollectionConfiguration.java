package com.tangosol.coherence.servlet;

/**
* Configuration for a SplitHttpSessionCollection object.
*/
public interface SplitSessionCollectionConfiguration
        extends HttpSessionCollectionConfiguration
    {
    /**
    * Return the size threshold when attributes are placed into the external
    * cache.
    *
    * @return the minimum serialized size (in bytes) of an attribute to be 
    *         placed in the <b>external cache</b>
    */
    public int getOverflowThreshold();
    
    /**
    * The overflow cache that is to be used 
    * 
    * @return the cache name to be used to store large attributes
    */
    public String getOverflowCacheName();
    }
