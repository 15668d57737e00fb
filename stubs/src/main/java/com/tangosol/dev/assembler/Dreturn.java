/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Dreturn (not Oracle's code):
* returns from the method, as ASM's DRETURN.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;

/**
* Returns from the method.
*/
public class Dreturn
        extends Op
    {
    public Dreturn()
        {
        }

    void assemble(CodeAttribute code)
        {
        code.add(new InsnNode(Opcodes.DRETURN));
        }
    }
