/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Method (not Oracle's
* code): a method of a ClassFile, over an ASM MethodNode.
*/
package com.tangosol.dev.assembler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

/**
* A method of a class.
*/
public class Method
    {
    Method(MethodNode node)
        {
        m_node = node;
        }

    /**
    * @return the method name
    */
    public String getName()
        {
        return m_node.name;
        }

    /**
    * @return the method descriptor, e.g. "(ILjava/lang/String;)V"
    */
    public String getType()
        {
        return m_node.desc;
        }

    /**
    * @return the descriptors of the return type and then of each parameter
    */
    public String[] getTypes()
        {
        Type[]   atypeParam = Type.getArgumentTypes(m_node.desc);
        String[] asType     = new String[atypeParam.length + 1];
        asType[0] = Type.getReturnType(m_node.desc).getDescriptor();
        for (int i = 0; i < atypeParam.length; ++i)
            {
            asType[i + 1] = atypeParam[i].getDescriptor();
            }
        return asType;
        }

    /**
    * @return the access flags of the class file format
    */
    public int getAccess()
        {
        return m_node.access & ACCESS_MASK;
        }

    /**
    * @param nAccess  the access flags of the class file format
    */
    public void setAccess(int nAccess)
        {
        m_node.access = (m_node.access & ~ACCESS_MASK) | (nAccess & ACCESS_MASK);
        }

    public boolean isFinal()
        {
        return (m_node.access & Opcodes.ACC_FINAL) != 0;
        }

    /**
    * @return true if the method has package access (neither public,
    *         protected nor private)
    */
    public boolean isPackage()
        {
        return (m_node.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED
                | Opcodes.ACC_PRIVATE)) == 0;
        }

    public boolean isPrivate()
        {
        return (m_node.access & Opcodes.ACC_PRIVATE) != 0;
        }

    public boolean isStatic()
        {
        return (m_node.access & Opcodes.ACC_STATIC) != 0;
        }

    public void setFinal(boolean fFinal)
        {
        m_node.access = fFinal ? m_node.access | Opcodes.ACC_FINAL
                               : m_node.access & ~Opcodes.ACC_FINAL;
        }

    public void setProtected()
        {
        setVisibility(Opcodes.ACC_PROTECTED);
        }

    public void setPublic()
        {
        setVisibility(Opcodes.ACC_PUBLIC);
        }

    /**
    * @return the code of the method, to which ops are added
    */
    public CodeAttribute getCode()
        {
        CodeAttribute code = m_code;
        if (code == null)
            {
            m_code = code = new CodeAttribute(m_node);
            }
        return code;
        }

    private void setVisibility(int nFlag)
        {
        m_node.access = (m_node.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED
                | Opcodes.ACC_PRIVATE)) | nFlag;
        }

    /**
    * The flags of the class file format (ASM keeps its own above them).
    */
    private static final int ACCESS_MASK = 0xFFFF;

    final MethodNode m_node;

    private CodeAttribute m_code;
    }
