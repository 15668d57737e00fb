/*
* Stand-in for Coherence's com.tangosol.dev.assembler.MethodConstant (not Oracle's code):
* a reference to a method (class, name, descriptor);
* class names are taken in either '.' or '/' form.
*/
package com.tangosol.dev.assembler;

/**
* A reference to a method of a class.
*/
public class MethodConstant
    {
    /**
    * @param sClass  the class name ('.' or '/' separated)
    * @param sName   the method name
    * @param sType   the method descriptor
    */
    public MethodConstant(String sClass, String sName, String sType)
        {
        m_sClass = sClass.replace('.', '/');
        m_sName  = sName;
        m_sType  = sType;
        }

    final String m_sClass;
    final String m_sName;
    final String m_sType;
    }
