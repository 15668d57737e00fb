/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Freturn (not Oracle's code):
* returns from the method, as ASM's FRETURN.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;

/**
* Returns from the method.
*/
public class Freturn
        extends Op
    {
    public Freturn()
        {
        }

    void assemble(CodeAttribute code)
        {
        code.add(new InsnNode(Opcodes.FRETURN));
        }
    }
