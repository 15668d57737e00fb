/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Lreturn (not Oracle's code):
* returns from the method, as ASM's LRETURN.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;

/**
* Returns from the method.
*/
public class Lreturn
        extends Op
    {
    public Lreturn()
        {
        }

    void assemble(CodeAttribute code)
        {
        code.add(new InsnNode(Opcodes.LRETURN));
        }
    }
