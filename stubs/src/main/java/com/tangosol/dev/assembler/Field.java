/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Field (not Oracle's
* code): a field of a ClassFile, over an ASM FieldNode.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldNode;

/**
* A field of a class.
*/
public class Field
    {
    Field(FieldNode node)
        {
        m_node = node;
        }

    /**
    * Make the field protected.
    */
    public void setProtected()
        {
        m_node.access = (m_node.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE))
                | Opcodes.ACC_PROTECTED;
        }

    final FieldNode m_node;
    }
