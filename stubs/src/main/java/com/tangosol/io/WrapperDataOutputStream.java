/*
 * Stand-in for Oracle Coherence's com.tangosol.io.WrapperDataOutputStream (not
 * available from any registry), written for this project.
 */
package com.tangosol.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;


/**
* A DataOutputStream over any DataOutput that counts the bytes written
* (stand-in).
*/
public class WrapperDataOutputStream
        extends DataOutputStream
    {
    public WrapperDataOutputStream(DataOutput out)
        {
        super(new OutputStream()
            {
            public void write(int b)
                    throws IOException
                {
                out.write(b);
                }

            public void write(byte[] ab, int of, int cb)
                    throws IOException
                {
                out.write(ab, of, cb);
                }
            });
        }

    public long getBytesWritten()
        {
        return size();
        }
    }
