/*
 * Stand-in for Oracle Coherence's com.tangosol.io.pof.PortableObject (not available
 * from any registry), written for this project.
 */
package com.tangosol.io.pof;

import java.io.IOException;


/**
* An object that reads and writes its state in the Portable Object Format
* (stand-in). The in-memory cluster does not use POF; classes implement it
* for the clusters that do.
*/
public interface PortableObject
    {
    public void readExternal(PofReader in)
            throws IOException;

    public void writeExternal(PofWriter out)
            throws IOException;
    }
