package com.tangosol.coherence.servlet;

import com.tangosol.util.Binary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An {@link AttributeHolder} that keeps its value serialized: the value is
 * deserialized only when it is read, and serialized again only when it was
 * replaced or may have been changed in place ("suspect").
 */
public class OptimizedHolder
        extends AttributeHolder
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct an empty OptimizedHolder (for deserialization).
     */
    public OptimizedHolder()
        {
        super();
        }

    /**
     * Construct an OptimizedHolder that will be read for the given model.
     *
     * @param model  the owning session model
     */
    public OptimizedHolder(AbstractHttpSessionModel model)
        {
        super(model);
        }

    /**
     * Construct an OptimizedHolder for an attribute binding.
     *
     * @param sName   the attribute name
     * @param oValue  the attribute value
     * @param model   the owning session model
     */
    public OptimizedHolder(String sName, Object oValue, AbstractHttpSessionModel model)
        {
        super(sName, oValue, model);
        }

    // ----- AttributeHolder methods ----------------------------------------

    /**
     * Return the value, deserializing it on first use. A value that may be
     * changed in place becomes suspect when suspect attributes are enabled.
     *
     * @return the attribute value
     */
    public Object getValue()
        {
        Object oValue = m_oValue;
        if (oValue == null)
            {
            Binary binValue = ensureInternalBinary();
            try
                {
                m_oValue = oValue = deserialize(binValue.toByteArray());
                }
            catch (IOException e)
                {
                throw ensureRuntimeException(e);
                }
            }
        if (isEnableSuspectAttributes() && !AbstractHttpSessionModel.isImmutable(oValue))
            {
            m_fSuspect = true;
            }
        return oValue;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isSuspect()
        {
        return m_fSuspect;
        }

    /**
     * Serialize the value unless the serialized form is still current.
     *
     * @throws IOException if the value cannot be serialized
     */
    protected void prepareWrite()
            throws IOException
        {
        Object oValue = m_oValue;
        if (oValue != null && (m_binValue == null || m_fSuspect))
            {
            m_binValue = new Binary(serialize(oValue));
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
        m_oValue   = null;
        m_binValue = readBinary(in);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        writeHeader(out);
        prepareWrite();
        writeBinary(out);
        }

    // ----- OptimizedHolder methods ----------------------------------------

    /**
     * @return the serialized value, or null if not serialized yet
     */
    protected Binary getInternalBinary()
        {
        return m_binValue;
        }

    /**
     * @param binValue  the serialized value
     */
    protected void setInternalBinary(Binary binValue)
        {
        m_binValue = binValue;
        }

    /**
     * @return the serialized value, serializing the value if needed
     */
    protected Binary ensureInternalBinary()
        {
        if (m_binValue == null)
            {
            try
                {
                prepareWrite();
                }
            catch (IOException e)
                {
                throw ensureRuntimeException(e);
                }
            }
        return m_binValue;
        }

    /**
     * @return true iff the collection detects values changed in place
     */
    protected boolean isEnableSuspectAttributes()
        {
        AbstractHttpSessionModel      model      = getModel();
        AbstractHttpSessionCollection collection = model == null ? null : model.getCollection();
        return collection == null || collection.isEnableSuspectAttributes();
        }

    /**
     * Read the serialized value.
     */
    protected Binary readBinary(DataInput in)
            throws IOException
        {
        byte[] ab = new byte[in.readInt()];
        in.readFully(ab);
        return new Binary(ab);
        }

    /**
     * Write the serialized value.
     */
    protected void writeBinary(DataOutput out)
            throws IOException
        {
        byte[] ab = ensureInternalBinary().toByteArray();
        out.writeInt(ab.length);
        out.write(ab);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The serialized value.
     */
    private transient Binary m_binValue;

    /**
     * True if the value was handed out and may have changed in place.
     */
    private transient boolean m_fSuspect;
    }
