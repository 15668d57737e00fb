/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Areturn (not Oracle's code):
* returns from the method, as ASM's ARETURN.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;

/**
* Returns from the method.
*/
public class Areturn
        extends Op
    {
    public Areturn()
        {
        }

    void assemble(CodeAttribute code)
        {
        code.add(new InsnNode(Opcodes.ARETURN));
        }
    }
