/*
 * Stand-in for Oracle Coherence's com.tangosol.io.ExternalizableLite (not available
 * from any registry), written for this project.
 */
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;


/**
* An object that writes and reads its own state (stand-in). A class that
* implements it needs a no-argument constructor.
*/
public interface ExternalizableLite
        extends Serializable
    {
    public void readExternal(DataInput in)
            throws IOException;

    public void writeExternal(DataOutput out)
            throws IOException;
    }
