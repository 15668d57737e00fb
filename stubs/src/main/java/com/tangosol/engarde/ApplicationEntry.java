/*
* Stand-in for Coherence's com.tangosol.engarde.ApplicationEntry (not Oracle's
* code): only the members Coherence*Web's WebPluginInstaller calls.
*/
package com.tangosol.engarde;

/**
* An entry (file) of an application archive.
*/
public interface ApplicationEntry
    {
    /**
    * @return the entry's name, '/'-separated
    */
    public String getName();

    /**
    * Set the uncompressed size of the entry's data.
    *
    * @param lSize  the size in bytes
    */
    public void setSize(long lSize);
    }
