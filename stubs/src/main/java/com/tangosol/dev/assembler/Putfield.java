/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Putfield (not Oracle's code):
* an instance field access, as ASM's PUTFIELD.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;

/**
* Accesses an instance field.
*/
public class Putfield
        extends Op
    {
    public Putfield(FieldConstant constant)
        {
        m_constant = constant;
        }

    void assemble(CodeAttribute code)
        {
        code.add(new FieldInsnNode(Opcodes.PUTFIELD, m_constant.m_sClass,
                m_constant.m_sName, m_constant.m_sType));
        }

    private final FieldConstant m_constant;
    }
