/*
* Stand-in for Coherence's com.tangosol.engarde.ApplicationWriter (not
* Oracle's code): only the members Coherence*Web's WebPluginInstaller calls.
*/
package com.tangosol.engarde;

import java.io.IOException;

/**
* Writes the entries of an application archive.
*/
public interface ApplicationWriter
    {
    /**
    * Start writing an entry named as the given one; its data follows
    * through writeEntryData and ends with closeEntry.
    *
    * @param entry  an entry (of any reader or writer)
    *
    * @return the entry being written
    *
    * @throws IOException an I/O exception occurred
    */
    public ApplicationEntry createEntry(ApplicationEntry entry)
            throws IOException;

    /**
    * Make an entry of the given name without starting it; it is written by
    * passing it to createEntry(ApplicationEntry).
    *
    * @param sName  the entry name
    *
    * @return the new entry
    */
    public ApplicationEntry createEntry(String sName);

    /**
    * Write data of the current entry.
    *
    * @param ab   the bytes
    * @param of   the offset of the first byte
    * @param cb   the count of bytes
    *
    * @throws IOException an I/O exception occurred
    */
    public void writeEntryData(byte[] ab, int of, int cb)
            throws IOException;

    /**
    * End the current entry.
    *
    * @throws IOException an I/O exception occurred
    */
    public void closeEntry()
            throws IOException;

    /**
    * Finish and close the archive.
    */
    public void close();
    }
