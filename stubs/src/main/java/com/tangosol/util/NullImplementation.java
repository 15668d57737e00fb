/*
 * Stand-in for Oracle Coherence's com.tangosol.util.NullImplementation (not
 * available from any registry), written for this project.
 */
package com.tangosol.util;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;


/**
* Empty and discarding implementations (stand-in).
*/
public class NullImplementation
    {
    public static Enumeration getEnumeration()
        {
        return Collections.emptyEnumeration();
        }

    /**
    * @return a DataOutput that discards what is written to it
    */
    public static DataOutput getDataOutput()
        {
        return new DataOutputStream(OutputStream.nullOutputStream());
        }
    }
