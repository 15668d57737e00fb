/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Ireturn (not Oracle's code):
* returns from the method, as ASM's IRETURN.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;

/**
* Returns from the method.
*/
public class Ireturn
        extends Op
    {
    public Ireturn()
        {
        }

    void assemble(CodeAttribute code)
        {
        code.add(new InsnNode(Opcodes.IRETURN));
        }
    }
