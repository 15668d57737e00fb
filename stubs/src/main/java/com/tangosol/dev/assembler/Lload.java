/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Lload (not Oracle's code):
* pushes a local variable, as ASM's LLOAD.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.VarInsnNode;

/**
* Pushes the value of a local variable.
*/
public class Lload
        extends Op
    {
    public Lload(Lvar var)
        {
        m_var = var;
        }

    void assemble(CodeAttribute code)
        {
        code.add(new VarInsnNode(Opcodes.LLOAD, m_var.getSlot()));
        }

    private final Lvar m_var;
    }
