/*
 * Stand-in for Oracle Coherence's com.tangosol.io.pof.PofWriter (not available from
 * any registry), written for this project.
 */
package com.tangosol.io.pof;

import java.io.IOException;


/**
* Writes the indexed properties of a POF value (stand-in).
*/
public interface PofWriter
    {
    public void writeObject(int iProp, Object o)
            throws IOException;

    public void writeInt(int iProp, int n)
            throws IOException;

    public void writeBoolean(int iProp, boolean f)
            throws IOException;

    public void writeString(int iProp, String s)
            throws IOException;

    public void writeObjectArray(int iProp, Object[] ao)
            throws IOException;

    /**
    * @return a writer of a nested value as the property
    */
    public PofWriter createNestedPofWriter(int iProp)
            throws IOException;
    }
