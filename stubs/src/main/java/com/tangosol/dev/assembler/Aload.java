/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Aload (not Oracle's code):
* pushes a local variable, as ASM's ALOAD.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.VarInsnNode;

/**
* Pushes the value of a local variable.
*/
public class Aload
        extends Op
    {
    public Aload(Avar var)
        {
        m_var = var;
        }

    void assemble(CodeAttribute code)
        {
        code.add(new VarInsnNode(Opcodes.ALOAD, m_var.getSlot()));
        }

    private final Avar m_var;
    }
