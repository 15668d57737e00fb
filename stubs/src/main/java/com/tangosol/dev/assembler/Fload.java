/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Fload (not Oracle's code):
* pushes a local variable, as ASM's FLOAD.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.VarInsnNode;

/**
* Pushes the value of a local variable.
*/
public class Fload
        extends Op
    {
    public Fload(Fvar var)
        {
        m_var = var;
        }

    void assemble(CodeAttribute code)
        {
        code.add(new VarInsnNode(Opcodes.FLOAD, m_var.getSlot()));
        }

    private final Fvar m_var;
    }
