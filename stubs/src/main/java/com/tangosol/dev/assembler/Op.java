/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Op (not Oracle's code):
* the base of the instructions added to a CodeAttribute; each one appends
* its ASM instruction (org.ow2.asm) to the method being built.
*/
package com.tangosol.dev.assembler;

/**
* An instruction (or pseudo-instruction) of a method's code.
*/
public abstract class Op
    {
    protected Op()
        {
        }

    /**
    * Append this op to the code being built.
    *
    * @param code  the code attribute
    */
    abstract void assemble(CodeAttribute code);
    }
