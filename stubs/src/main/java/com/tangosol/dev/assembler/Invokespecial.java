/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Invokespecial (not Oracle's code):
* a method call, as ASM's INVOKESPECIAL.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodInsnNode;

/**
* Calls a method.
*/
public class Invokespecial
        extends Op
    {
    public Invokespecial(MethodConstant constant)
        {
        m_constant = constant;
        }

    void assemble(CodeAttribute code)
        {
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, m_constant.m_sClass,
                m_constant.m_sName, m_constant.m_sType, false));
        }

    private final MethodConstant m_constant;
    }
