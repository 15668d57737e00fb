/*
* Stand-in for Coherence's com.tangosol.dev.assembler.CodeAttribute (not
* Oracle's code): the code of a method, built op by op into an ASM MethodNode.
*/
package com.tangosol.dev.assembler;

import java.util.ArrayDeque;
import java.util.Deque;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
* The code of a method.
*/
public class CodeAttribute
    {
    CodeAttribute(MethodNode node)
        {
        m_node = node;
        }

    /**
    * Append an op to the code.
    *
    * @param op  the op
    */
    public void add(Op op)
        {
        op.assemble(this);
        }

    // ----- helpers of the ops ---------------------------------------------

    void add(AbstractInsnNode insn)
        {
        m_node.instructions.add(insn);
        }

    void begin()
        {
        m_stackScope.push(m_cSlots);
        }

    void end()
        {
        m_cSlots = m_stackScope.pop();
        }

    int allocate(int cWidth)
        {
        int iSlot = m_cSlots;
        m_cSlots += cWidth;
        return iSlot;
        }

    // ----- data members ---------------------------------------------------

    private final MethodNode m_node;

    private final Deque<Integer> m_stackScope = new ArrayDeque<Integer>();

    private int m_cSlots;
    }
