/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Dload (not Oracle's code):
* pushes a local variable, as ASM's DLOAD.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.VarInsnNode;

/**
* Pushes the value of a local variable.
*/
public class Dload
        extends Op
    {
    public Dload(Dvar var)
        {
        m_var = var;
        }

    void assemble(CodeAttribute code)
        {
        code.add(new VarInsnNode(Opcodes.DLOAD, m_var.getSlot()));
        }

    private final Dvar m_var;
    }
