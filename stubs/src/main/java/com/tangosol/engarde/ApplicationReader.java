/*
* Stand-in for Coherence's com.tangosol.engarde.ApplicationReader (not
* Oracle's code): only the members Coherence*Web's WebPluginInstaller calls.
*/
package com.tangosol.engarde;

import java.io.IOException;
import java.io.InputStream;

import java.util.Enumeration;

/**
* Reads the entries of an application archive.
*/
public interface ApplicationReader
    {
    /**
    * @return an Enumeration of the archive's ApplicationEntry objects
    */
    public Enumeration entries();

    /**
    * @param sName  an entry name
    *
    * @return the entry of that name, or null if there is none
    */
    public ApplicationEntry getEntry(String sName);

    /**
    * @param entry  an entry of this reader
    *
    * @return a stream of the entry's data
    *
    * @throws IOException an I/O exception occurred
    */
    public InputStream getInputStream(ApplicationEntry entry)
            throws IOException;

    /**
    * Release the archive.
    */
    public void close();
    }
