/*
* Stand-in for Coherence's com.tangosol.dev.assembler.FieldConstant (not Oracle's code):
* a reference to a field (class, name, descriptor), made by
* ClassFile.getFieldConstant.
*/
package com.tangosol.dev.assembler;

/**
* A reference to a field of a class.
*/
public class FieldConstant
    {
    FieldConstant(String sClass, String sName, String sType)
        {
        m_sClass = sClass;
        m_sName  = sName;
        m_sType  = sType;
        }

    final String m_sClass;
    final String m_sName;
    final String m_sType;
    }
