/*
* Part of the stand-in for Coherence's com.tangosol.dev.assembler (not Oracle's
* code): the common part of the stand-in's Avar, Ivar, Lvar, Fvar and Dvar: a
* declaration takes the next free local slot(s) of the current scope.
*/
package com.tangosol.dev.assembler;

/**
* A local variable declaration.
*/
abstract class Var
        extends Op
    {
    Var(String sName, int cWidth)
        {
        m_sName  = sName;
        m_cWidth = cWidth;
        }

    void assemble(CodeAttribute code)
        {
        m_iSlot = code.allocate(m_cWidth);
        }

    /**
    * @return the slot of the variable (known once the declaration is added)
    */
    int getSlot()
        {
        if (m_iSlot < 0)
            {
            throw new IllegalStateException("variable " + m_sName + " is not declared");
            }
        return m_iSlot;
        }

    final String m_sName;
    final int    m_cWidth;
    int          m_iSlot = -1;
    }
