/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Getfield (not Oracle's code):
* an instance field access, as ASM's GETFIELD.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;

/**
* Accesses an instance field.
*/
public class Getfield
        extends Op
    {
    public Getfield(FieldConstant constant)
        {
        m_constant = constant;
        }

    void assemble(CodeAttribute code)
        {
        code.add(new FieldInsnNode(Opcodes.GETFIELD, m_constant.m_sClass,
                m_constant.m_sName, m_constant.m_sType));
        }

    private final FieldConstant m_constant;
    }
