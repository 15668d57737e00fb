/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Iload (not Oracle's code):
* pushes a local variable, as ASM's ILOAD.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.VarInsnNode;

/**
* Pushes the value of a local variable.
*/
public class Iload
        extends Op
    {
    public Iload(Ivar var)
        {
        m_var = var;
        }

    void assemble(CodeAttribute code)
        {
        code.add(new VarInsnNode(Opcodes.ILOAD, m_var.getSlot()));
        }

    private final Ivar m_var;
    }
