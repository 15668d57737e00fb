/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Return (not Oracle's code):
* returns from the method, as ASM's RETURN.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;

/**
* Returns from the method.
*/
public class Return
        extends Op
    {
    public Return()
        {
        }

    void assemble(CodeAttribute code)
        {
        code.add(new InsnNode(Opcodes.RETURN));
        }
    }
