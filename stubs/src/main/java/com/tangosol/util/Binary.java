/*
 * Stand-in for Oracle Coherence's com.tangosol.util.Binary (not available from any
 * registry): an immutable byte sequence, written for this project.
 */
package com.tangosol.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;


/**
* An immutable sequence of bytes (stand-in).
*/
public class Binary
    {
    public Binary(byte[] ab)
        {
        m_ab = ab.clone();
        }

    public int length()
        {
        return m_ab.length;
        }

    /**
    * @return a stream reading this Binary from its start
    */
    public DataInputStream getBufferInput()
        {
        return new DataInputStream(new ByteArrayInputStream(m_ab));
        }

    /**
    * @return a copy of the bytes
    */
    public byte[] toByteArray()
        {
        return m_ab.clone();
        }

    public boolean equals(Object o)
        {
        return o instanceof Binary && Arrays.equals(m_ab, ((Binary) o).m_ab);
        }

    public int hashCode()
        {
        return Arrays.hashCode(m_ab);
        }

    public String toString()
        {
        return "Binary(length=" + m_ab.length + ')';
        }

    private final byte[] m_ab;
    }
