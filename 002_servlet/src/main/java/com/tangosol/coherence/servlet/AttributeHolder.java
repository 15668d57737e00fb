package com.tangosol.coherence.servlet;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Holds one session attribute: its name, its value and what the session
 * model needs to know about the value.
 */
public class AttributeHolder
        extends Base
        implements ExternalizableLite
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct an empty AttributeHolder (for deserialization).
     */
    public AttributeHolder()
        {
        }

    /**
     * Construct an AttributeHolder that will be read for the given model.
     *
     * @param model  the owning session model
     */
    public AttributeHolder(AbstractHttpSessionModel model)
        {
        m_model = model;
        }

    /**
     * Construct an AttributeHolder for an attribute binding. A value that
     * cannot be serialized is local to this node when the collection allows
     * local attributes.
     *
     * @param sName   the attribute name
     * @param oValue  the attribute value
     * @param model   the owning session model
     */
    public AttributeHolder(String sName, Object oValue, AbstractHttpSessionModel model)
        {
        m_model               = model;
        m_sName               = sName;
        m_oValue              = oValue;
        m_fActivationListener = oValue instanceof HttpSessionActivationListener;
        m_fBindingListener    = oValue instanceof HttpSessionBindingListener;

        AbstractHttpSessionCollection collection = model == null ? null : model.getCollection();
        m_fLocal = collection != null && collection.isAllowLocalAttributes()
                && !(oValue instanceof Serializable);
        }

    // ----- accessors ------------------------------------------------------

    /**
     * @return the attribute name
     */
    public String getName()
        {
        return m_sName;
        }

    /**
     * Return the attribute value. A value that may be changed in place
     * becomes "suspect": it may have changed without a setAttribute.
     *
     * @return the attribute value
     */
    public Object getValue()
        {
        Object oValue = getInternalValue();
        if (oValue != null && !AbstractHttpSessionModel.isImmutable(oValue))
            {
            m_fSuspect = true;
            }
        return oValue;
        }

    /**
     * @return the value as currently held, without any side effect
     */
    public Object getInternalValue()
        {
        return m_oValue;
        }

    /**
     * @return the owning session model
     */
    public AbstractHttpSessionModel getModel()
        {
        return m_model;
        }

    /**
     * @return true iff the value is an HttpSessionActivationListener
     */
    public boolean isActivationListener()
        {
        return m_fActivationListener;
        }

    /**
     * @return true iff the value is an HttpSessionBindingListener
     */
    public boolean isBindingListener()
        {
        return m_fBindingListener;
        }

    /**
     * @return true iff the attribute is kept on this node only
     */
    public boolean isLocal()
        {
        return m_fLocal;
        }

    /**
     * @param fLocal  true to keep the attribute on this node only
     */
    public void setLocal(boolean fLocal)
        {
        m_fLocal = fLocal;
        }

    /**
     * @return true iff the value was handed out and may have been changed in
     *         place since it was last serialized
     */
    public boolean isSuspect()
        {
        return m_fSuspect;
        }

    // ----- binding --------------------------------------------------------

    /**
     * Called when this holder is bound to the session.
     *
     * @param holderOrig  the holder it replaces, or null
     */
    public void onBound(AttributeHolder holderOrig)
        {
        m_fBound = true;
        }

    /**
     * Called when this holder is unbound from the session.
     *
     * @param fReplaced  true if another holder replaces it
     * @param fAll       true if all attributes of the session are unbound
     */
    public void onUnbound(boolean fReplaced, boolean fAll)
        {
        m_fBound = false;
        }

    // ----- persistence ----------------------------------------------------

    /**
     * Make the holder ready for the session model to be stored. An attribute
     * that was set while its session was still local moves to the
     * distributed attributes once the session is distributed, unless the
     * attribute itself is local.
     *
     * @throws IOException if the value cannot be serialized
     */
    protected void flush()
            throws IOException
        {
        AbstractHttpSessionModel model = m_model;
        if (isLocal())
            {
            return;
            }
        if (model != null && !model.isLocal() && model.getCollection() != null
                && model.getCollection().isAllowLocalAttributes())
            {
            Map mapLocal = model.getLocalAttributeMap();
            if (mapLocal.get(m_sName) == this)
                {
                mapLocal.remove(m_sName);
                model.getActualAttributeMap().put(m_sName, this);
                }
            }
        prepareWrite();
        }

    /**
     * Serialize the value ahead of writeExternal.
     *
     * @throws IOException if the value cannot be serialized
     */
    protected void prepareWrite()
            throws IOException
        {
        if (m_abValue == null || m_fSuspect)
            {
            m_abValue  = serialize(m_oValue);
            m_fSuspect = false;
            }
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        readHeader(in);
        byte[] ab = new byte[in.readInt()];
        in.readFully(ab);
        m_abValue = ab;
        m_oValue  = deserialize(ab);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        writeHeader(out);
        prepareWrite();
        out.writeInt(m_abValue.length);
        out.write(m_abValue);
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Read the name and the flags.
     */
    protected void readHeader(DataInput in)
            throws IOException
        {
        m_sName = ExternalizableHelper.readUTF(in);
        int nFlags = in.readByte();
        m_fActivationListener = (nFlags & FLAG_ACTIVATION) != 0;
        m_fBindingListener    = (nFlags & FLAG_BINDING) != 0;
        }

    /**
     * Write the name and the flags.
     */
    protected void writeHeader(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeUTF(out, m_sName);
        out.writeByte((m_fActivationListener ? FLAG_ACTIVATION : 0)
                | (m_fBindingListener ? FLAG_BINDING : 0));
        }

    /**
     * Serialize a value with Java serialization.
     *
     * @throws IOException if the value cannot be serialized
     */
    protected static byte[] serialize(Object oValue)
            throws IOException
        {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream    out = new ObjectOutputStream(buf);
        out.writeObject(oValue);
        out.close();
        return buf.toByteArray();
        }

    /**
     * Deserialize a value with the context class loader (that of the web
     * application).
     *
     * @throws IOException if the value cannot be deserialized
     */
    protected static Object deserialize(byte[] ab)
            throws IOException
        {
        try (ObjectInput in = ExternalizableHelper.getNewObjectInput(
                new DataInputStream(new ByteArrayInputStream(ab)), null))
            {
            return in.readObject();
            }
        catch (ClassNotFoundException e)
            {
            throw new IOException(e);
            }
        }

    // ----- Object methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return getClass().getSimpleName() + "{Name=" + m_sName + ", Local=" + m_fLocal
               + ", Suspect=" + m_fSuspect + ", Bound=" + m_fBound + '}';
        }

    // ----- data members ---------------------------------------------------

    private static final int FLAG_ACTIVATION = 1;

    private static final int FLAG_BINDING    = 2;

    /**
     * The owning model.
     */
    private transient AbstractHttpSessionModel m_model;

    /**
     * The attribute name.
     */
    private String m_sName;

    /**
     * The attribute value (may be null until deserialized).
     */
    protected transient Object m_oValue;

    /**
     * The serialized value, once known.
     */
    private transient byte[] m_abValue;

    private boolean m_fActivationListener;

    private boolean m_fBindingListener;

    private transient boolean m_fLocal;

    private transient boolean m_fSuspect;

    private transient boolean m_fBound;
    }
