/*
* Stand-in for Coherence's com.tangosol.dev.assembler.ClassFile (not Oracle's
* code): a class file read, changed and written through ASM (org.ow2.asm,
* asm-tree); only the members Coherence*Web's WebPluginInstaller calls.
*/
package com.tangosol.dev.assembler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
* A Java class file.
*/
public class ClassFile
    {
    /**
    * Read a class file.
    *
    * @param ab  the bytes of the class file
    */
    public ClassFile(byte[] ab)
        {
        ClassNode node = new ClassNode();
        new ClassReader(ab).accept(node, 0);
        m_node = node;
        for (MethodNode method : node.methods)
            {
            m_listMethod.add(new Method(method));
            }
        }

    /**
    * Create an empty class.
    *
    * @param sName       the class name ('.' or '/' separated)
    * @param sSuper      the super class name ('.' or '/' separated)
    * @param fInterface  true for an interface
    */
    public ClassFile(String sName, String sSuper, boolean fInterface)
        {
        ClassNode node = new ClassNode();
        node.version   = Opcodes.V1_6;
        node.access    = fInterface ? Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT
                                    : Opcodes.ACC_SUPER;
        node.name      = sName.replace('.', '/');
        node.superName = sSuper.replace('.', '/');
        m_node = node;
        }

    // ----- class ----------------------------------------------------------

    public boolean isFinal()
        {
        return (m_node.access & Opcodes.ACC_FINAL) != 0;
        }

    public void setFinal(boolean fFinal)
        {
        m_node.access = fFinal ? m_node.access | Opcodes.ACC_FINAL
                               : m_node.access & ~Opcodes.ACC_FINAL;
        }

    public void setPublic()
        {
        m_node.access |= Opcodes.ACC_PUBLIC;
        }

    /**
    * @return the super class name, '/' separated
    */
    public String getSuper()
        {
        return m_node.superName;
        }

    // ----- methods --------------------------------------------------------

    /**
    * @param sName  the method name
    * @param sType  the method descriptor
    *
    * @return the method, or null if the class has no such method
    */
    public Method getMethod(String sName, String sType)
        {
        for (Method method : m_listMethod)
            {
            if (method.getName().equals(sName) && method.getType().equals(sType))
                {
                return method;
                }
            }
        return null;
        }

    /**
    * Add a method with package access and (so far) no code.
    *
    * @param sName  the method name
    * @param sType  the method descriptor
    *
    * @return the new method
    */
    public Method addMethod(String sName, String sType)
        {
        MethodNode node = new MethodNode(0, sName, sType, null, null);
        m_node.methods.add(node);
        Method method = new Method(node);
        m_listMethod.add(method);
        return method;
        }

    /**
    * @return an Enumeration of the class's Method objects
    */
    public Enumeration getMethods()
        {
        return Collections.enumeration(new ArrayList<Method>(m_listMethod));
        }

    /**
    * @param sSig  the method name followed by its descriptor
    *
    * @return a reference to that method of this class
    */
    public MethodConstant getMethodConstant(String sSig)
        {
        int of = sSig.indexOf('(');
        return new MethodConstant(m_node.name, sSig.substring(0, of), sSig.substring(of));
        }

    // ----- fields ---------------------------------------------------------

    /**
    * Add a field with package access.
    *
    * @param sName  the field name
    * @param sType  the field descriptor
    *
    * @return the new field
    */
    public Field addField(String sName, String sType)
        {
        FieldNode node = new FieldNode(0, sName, sType, null, null);
        m_node.fields.add(node);
        return new Field(node);
        }

    /**
    * @param sName  the name of a field of this class
    *
    * @return a reference to that field
    */
    public FieldConstant getFieldConstant(String sName)
        {
        for (FieldNode field : m_node.fields)
            {
            if (field.name.equals(sName))
                {
                return new FieldConstant(m_node.name, field.name, field.desc);
                }
            }
        throw new IllegalArgumentException("no field " + sName + " in " + m_node.name);
        }

    // ----- output ---------------------------------------------------------

    /**
    * @return the bytes of the class file; the stack and locals sizes are
    *         computed, stack map frames read are kept as they are
    */
    public byte[] getBytes()
        {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        m_node.accept(writer);
        return writer.toByteArray();
        }

    // ----- data members ---------------------------------------------------

    private final ClassNode m_node;

    private final List<Method> m_listMethod = new ArrayList<Method>();
    }
