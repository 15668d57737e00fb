/*
 * Stand-in for Oracle Coherence's com.tangosol.io.pof.PofReader (not available from
 * any registry), written for this project.
 */
package com.tangosol.io.pof;

import java.io.IOException;


/**
* Reads the indexed properties of a POF value (stand-in).
*/
public interface PofReader
    {
    public Object readObject(int iProp)
            throws IOException;

    public int readInt(int iProp)
            throws IOException;

    public boolean readBoolean(int iProp)
            throws IOException;

    public String readString(int iProp)
            throws IOException;

    public Object[] readObjectArray(int iProp, Object[] ao)
            throws IOException;

    /**
    * @return a reader of the nested value of the property
    */
    public PofReader createNestedPofReader(int iProp)
            throws IOException;
    }
