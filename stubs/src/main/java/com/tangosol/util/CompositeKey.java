/*
 * Stand-in for Oracle Coherence's com.tangosol.util.CompositeKey (not available from
 * any registry), written for this project.
 */
package com.tangosol.util;

import java.io.Serializable;


/**
* A key made of a primary and a secondary part (stand-in).
*/
public class CompositeKey
        implements Serializable
    {
    public CompositeKey(Object oPrimary, Object oSecondary)
        {
        m_oPrimary   = oPrimary;
        m_oSecondary = oSecondary;
        }

    public boolean equals(Object o)
        {
        if (!(o instanceof CompositeKey))
            {
            return false;
            }
        CompositeKey that = (CompositeKey) o;
        return Base.equals(m_oPrimary, that.m_oPrimary)
            && Base.equals(m_oSecondary, that.m_oSecondary);
        }

    public int hashCode()
        {
        return (m_oPrimary == null ? 0 : m_oPrimary.hashCode()) * 31
             + (m_oSecondary == null ? 0 : m_oSecondary.hashCode());
        }

    public String toString()
        {
        return m_oPrimary + ":" + m_oSecondary;
        }

    private final Object m_oPrimary;
    private final Object m_oSecondary;
    }
