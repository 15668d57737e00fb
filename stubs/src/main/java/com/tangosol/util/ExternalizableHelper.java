/*
 * Stand-in for Oracle Coherence's com.tangosol.util.ExternalizableHelper (not
 * available from any registry), written for this project over java.io.
 */
package com.tangosol.util;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.WrapperDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;


/**
* Serialization helpers (stand-in).
*/
public class ExternalizableHelper
        extends Base
    {
    // ----- primitives -----------------------------------------------------

    public static int readInt(DataInput in)
            throws IOException
        {
        return in.readInt();
        }

    public static void writeInt(DataOutput out, int n)
            throws IOException
        {
        out.writeInt(n);
        }

    /**
    * Read a String written by {@link #writeUTF(DataOutput, String)}; may be
    * null.
    */
    public static String readUTF(DataInput in)
            throws IOException
        {
        int cb = in.readInt();
        if (cb < 0)
            {
            return null;
            }
        byte[] ab = new byte[cb];
        in.readFully(ab);
        return new String(ab, StandardCharsets.UTF_8);
        }

    public static void writeUTF(DataOutput out, String s)
            throws IOException
        {
        if (s == null)
            {
            out.writeInt(-1);
            return;
            }
        byte[] ab = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(ab.length);
        out.write(ab);
        }

    /**
    * Read all the bytes left in the stream, to its end.
    */
    public static byte[] read(DataInput in)
            throws IOException
        {
        if (in instanceof InputStream)
            {
            return ((InputStream) in).readAllBytes();
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
            {
            while (true)
                {
                out.write(in.readByte());
                }
            }
        catch (EOFException e)
            {
            // end of the stream
            }
        return out.toByteArray();
        }

    // ----- objects --------------------------------------------------------

    /**
    * Write an object in its Binary form (see toBinary), preceded by the
    * length of that form.
    */
    public static void writeObject(DataOutput out, Object o)
            throws IOException
        {
        byte[] ab = toBinary(o).toByteArray();
        out.writeInt(ab.length);
        out.write(ab);
        }

    /**
    * Read an object that writeObject wrote.
    */
    public static Object readObject(DataInput in)
            throws IOException
        {
        byte[] ab = new byte[in.readInt()];
        in.readFully(ab);
        return fromBinary(new Binary(ab), null);
        }

    // ----- object streams -------------------------------------------------

    public static ObjectOutput getObjectOutput(DataOutput out)
            throws IOException
        {
        return new ObjectOutputStream(toOutputStream(out));
        }

    /**
    * @param loader  the loader for the classes read, or null for the context
    *                class loader
    */
    public static ObjectInput getNewObjectInput(DataInput in, ClassLoader loader)
            throws IOException
        {
        return new LoaderObjectInputStream(toInputStream(in), loader);
        }

    /**
    * @return true iff the object can be serialized
    */
    public static boolean isSerializable(Object o)
        {
        try
            {
            toBinary(o);
            return true;
            }
        catch (RuntimeException e)
            {
            return false;
            }
        }

    // ----- Binary form ----------------------------------------------------

    /**
    * Serialize an object: an ExternalizableLite writes itself, a Binary is
    * kept as it is, anything else goes through Java serialization.
    */
    public static Binary toBinary(Object o)
        {
        try
            {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream      out = new DataOutputStream(buf);
            if (o == null)
                {
                out.writeByte(FMT_NULL);
                }
            else if (o instanceof Binary)
                {
                out.writeByte(FMT_BINARY);
                out.write(((Binary) o).toByteArray());
                }
            else if (o instanceof ExternalizableLite)
                {
                out.writeByte(FMT_EXT_LITE);
                writeUTF(out, o.getClass().getName());
                ((ExternalizableLite) o).writeExternal(out);
                }
            else
                {
                out.writeByte(FMT_SERIAL);
                ObjectOutputStream outObj = new ObjectOutputStream(out);
                outObj.writeObject(o);
                outObj.close();
                }
            out.flush();
            return new Binary(buf.toByteArray());
            }
        catch (IOException e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
    * Deserialize what {@link #toBinary(Object)} wrote.
    *
    * @param loader  the loader for the classes read, or null for the context
    *                class loader
    */
    public static Object fromBinary(Binary bin, ClassLoader loader)
        {
        try
            {
            DataInputStream in = bin.getBufferInput();
            switch (in.readByte())
                {
                case FMT_NULL:
                    return null;

                case FMT_BINARY:
                    return new Binary(in.readAllBytes());

                case FMT_EXT_LITE:
                    {
                    Class clz = loadClass(readUTF(in), loader);
                    Constructor ctor = clz.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    ExternalizableLite o = (ExternalizableLite) ctor.newInstance();
                    o.readExternal(in);
                    return o;
                    }

                default:
                    try (ObjectInputStream inObj = new LoaderObjectInputStream(in, loader))
                        {
                        return inObj.readObject();
                        }
                }
            }
        catch (Exception e)
            {
            throw ensureRuntimeException(e);
            }
        }

    // ----- internal -------------------------------------------------------

    static Class loadClass(String sClass, ClassLoader loader)
            throws ClassNotFoundException
        {
        ClassLoader[] aLoader = {loader, Thread.currentThread().getContextClassLoader(),
                                 ExternalizableHelper.class.getClassLoader()};
        ClassNotFoundException eFirst = null;
        for (ClassLoader l : aLoader)
            {
            if (l != null)
                {
                try
                    {
                    return Class.forName(sClass, false, l);
                    }
                catch (ClassNotFoundException e)
                    {
                    eFirst = eFirst == null ? e : eFirst;
                    }
                }
            }
        throw eFirst == null ? new ClassNotFoundException(sClass) : eFirst;
        }

    private static OutputStream toOutputStream(DataOutput out)
        {
        return out instanceof OutputStream ? (OutputStream) out : new WrapperDataOutputStream(out);
        }

    private static InputStream toInputStream(DataInput in)
        {
        return in instanceof InputStream ? (InputStream) in : new InputStream()
            {
            public int read()
                    throws IOException
                {
                try
                    {
                    return in.readUnsignedByte();
                    }
                catch (EOFException e)
                    {
                    return -1;
                    }
                }
            };
        }

    /**
    * An ObjectInputStream that resolves classes through a given loader first.
    */
    private static class LoaderObjectInputStream
            extends ObjectInputStream
        {
        LoaderObjectInputStream(InputStream in, ClassLoader loader)
                throws IOException
            {
            super(in);
            m_loader = loader;
            }

        protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
            try
                {
                return loadClass(desc.getName(), m_loader);
                }
            catch (ClassNotFoundException e)
                {
                return super.resolveClass(desc);
                }
            }

        private final ClassLoader m_loader;
        }

    private static final int FMT_NULL     = 0;
    private static final int FMT_BINARY   = 1;
    private static final int FMT_EXT_LITE = 2;
    private static final int FMT_SERIAL   = 3;
    }
