/*
 * Stand-in for Oracle Coherence's com.tangosol.io.ByteArrayWriteBuffer (not
 * available from any registry), written for this project.
 */
package com.tangosol.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;


/**
* A growing byte buffer that is written through a DataOutput (stand-in).
*/
public class ByteArrayWriteBuffer
    {
    public ByteArrayWriteBuffer(int cbInitial)
        {
        m_out = new Buffer(cbInitial);
        }

    public DataOutputStream getBufferOutput()
        {
        return new DataOutputStream(m_out);
        }

    /**
    * @return the buffer's bytes; only the first {@link #length()} are valid
    */
    public byte[] getRawByteArray()
        {
        return m_out.raw();
        }

    public int length()
        {
        return m_out.size();
        }

    private static class Buffer
            extends ByteArrayOutputStream
        {
        Buffer(int cb)
            {
            super(cb);
            }

        synchronized byte[] raw()
            {
            return buf;
            }
        }

    private final Buffer m_out;
    }
