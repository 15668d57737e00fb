package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.util.Binary;
import com.tangosol.util.CompositeKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* Split variant of OptimizedHolder.<p>
*
* This variant saves space by storing the binary value in the external
* cache when the binary data is over a certain size.<p>
*
* @see OptimizedHolder
*/
public class SplittableHolder
        extends OptimizedHolder
    {
    // ----- constructors ----------------------------------------------------

    /**
    * Construct an SplittableHolder object.
    */
    public SplittableHolder()
        {
        super();
        }

    /**
    * Construct an SplittableHolder object.
    *
    * @param session  the wrapping HttpSessionModel
    */
    public SplittableHolder(SplitHttpSessionModel session)
        {
        super(session);
        }

    /**
    * Construct an SplittableHolder object that represents a specific
    * attribute binding.
    *
    * @param sName     the attribute name
    * @param oValue    the attribute value
    * @param session   the wrapping HttpSessionModel
    */
    public SplittableHolder(String sName, Object oValue, SplitHttpSessionModel session)
        {
        super(sName, oValue, session);
        }



    // ----- AttributeHolder interface ---------------------------------------

    /**
    * {@inheritDoc}
    */
    public Object getValue()
        {
        // Once the value has been obtained, the internal binary of an externalized attribute may
        // be dropped.
        Object oValue = super.getValue();

        // save space, if allowed
        maybeSaveSpace();

        return oValue;
        }

    /**
    * {@inheritDoc}
    */
    public void onBound(AttributeHolder holderOrig)
        {
        super.onBound(holderOrig);

        // The external flag is carried over from the replaced holder, so flush() compares against
        // the previous storage state and can remove a stale external entry.
        if (holderOrig instanceof SplittableHolder)
            {
            setExternal(((SplittableHolder) holderOrig).isExternal());
            }
        }

    /**
    * {@inheritDoc}
    */
    public void onUnbound(boolean fReplaced, boolean fAll)
        {
        super.onUnbound(fReplaced, fAll);

        // A replaced holder leaves its external entry alone, because the new holder inherits the
        // external flag in onBound().
        if (!fReplaced && isExternal())
            {
            if (fAll)
                {
                // unbound due to overall deletion; mark it as internal because
                // the external key/value is deleted as a whole
                setExternal(false);
                }
            else
                {
                removeExternalBinary();
                }
            }
        }


    // ----- AbstractHolder methods ------------------------------------------

    /**
    * {@inheritDoc}
    */
    protected void flush() throws IOException
        {
        // update the value if necessary
        boolean fExternalOld = isExternal();
        // The state is captured before super.flush(), because serialization there can reset the
        // external flag and the binary.
        Binary  binValueOld  = getInternalBinary();
        super.flush();

        // store the new attribute
        boolean fExternalNew = isExternal();
        Binary  binValueNew  = getInternalBinary();

        if (fExternalNew)
            {
            // The external cache is written only when the attribute has just become external or
            // its bytes changed, so an unchanged value is not queued again.
            if (!fExternalOld || !equals(binValueOld, binValueNew))
                {
                // the value has changed; update the external cache
                setExternalBinary(binValueNew);
                }
            }
        else if (fExternalOld)
            {
            // no longer external data; remove the external cache entry
            removeExternalBinary();
            }
        }


    // ----- ExternalizableLite interface ------------------------------------

    /**
    * {@inheritDoc}
    */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        // save space, if allowed
        super.writeExternal(out);
        // The internal copy is dropped only after the serialized form has been written.
        maybeSaveSpace();
        }


    // ----- SessionHolder interface -----------------------------------------

    /**
    * {@inheritDoc}
    */
    protected Binary ensureInternalBinary()
        {
        Binary binValue = getInternalBinary();
        // An externalized value is fetched lazily from the external cache and kept as the internal
        // binary.
        if (binValue == null)
            {
            // A null binary on an internal holder breaks the invariant, and an
            // IllegalStateException names the attribute and the session id.
            if (!isExternal())
                {
                // should never happen
                String sName = getModel().extractAttributeName(getName());
                throw new IllegalStateException("missing binary value for attribute \"" + sName + "\" of session id \"" + getModel().getId() + "\"");
                }

            binValue = getExternalBinary();
            // This branch is reached when the external entry is missing from the cache.
            if (binValue == null)
                {
                // should never happen
                String sName = getModel().extractAttributeName(getName());
                throw new IllegalStateException("missing external value for attribute \"" + sName + "\" of session id \"" + getModel().getId() + "\"");
                }
            setInternalBinary(binValue);
            }

        return binValue;
        }

    /**
    * Return true iff this holder is stored in the external attribute cache.
    *
    * @return  true iff the object is stored externally
    */
    protected boolean isExternal()
        {
        return m_fExternal;
        }

    /**
    * Specify whether this holder is stored in the external attribute cache.
    *
    * @param   fExternal  true iff the object is stored externally
    */
    protected void setExternal(boolean fExternal)
        {
        m_fExternal = fExternal;
        }

    /**
    * Determine if external storage is desired for this holder.
    *
    * @param binValue  the internal value
    *
    * @return true iff the holder would prefer to use external storage
    */
    protected boolean isExternalDesirable(Binary binValue)
        {
        if (isActivationListener())
            {
            // keep the activation listeners in-line, so they are always
            // deserialized when fetched
            return false;
            }

        // The comparison is strict: with the default threshold of 1024, a 1024-byte binary stays
        // inline and a 1025-byte binary goes external.
        return binValue.length() >
            ((SplitHttpSessionModel) getModel()).getMinExternalAttributeSize();
        }

    /**
    * Get the external key for this holder.
    *
    * @return the external key
    */
    protected Object getExternalKey()
        {
        Object oKey = m_oKey;
        // m_oKey is transient, so after deserialization the key is rebuilt from the model's
        // current session id.
        if (oKey == null)
            {
            oKey = assignExternalKey(getModel().getId());
            }
        return oKey;
        }

    /**
    * Assign the external key for this holder.
    *
    * @param sId  the session id to use to pin the key location
    *
    * @return  the newly assigned key; never null
    */
    protected Object assignExternalKey(String sId)
        {
        // The session id is the primary key of the CompositeKey, which is what
        // SESSION_ID_EXTRACTOR reads for the index and the filters.
        m_oKey = new CompositeKey(sId, getName());
        return m_oKey;
        }

    /**
    * Obtain the external attribute data from the cache.
    *
    * @return the binary external attribute data
    */
    protected Binary getExternalBinary()
        {
        Binary binValue = null;
        if (isExternal())
            {
            SplitHttpSessionModel model       = (SplitHttpSessionModel) getModel();
            NamedCache            cacheExternal = model.getExternalCache();

            // The result is null when the holder is internal or when the cache holds no entry for
            // the key.
            binValue = (Binary) cacheExternal.get(getExternalKey());
            }

        return binValue;
        }

    /**
    * Set the external attribute data within the cache.
    *
    * @param binValue  the binary external attribute data
    */
    protected void setExternalBinary(Binary binValue)
        {
        SplitHttpSessionModel model = (SplitHttpSessionModel) getModel();
        // The value is only queued in the model's batch and is written by the model's next flush;
        // the statistics below count it when it is queued, even if that write later fails.
        model.setExternalBinary(getExternalKey(), binValue);
        setExternal(true);

        // record statistics about the update
        SplitHttpSessionCollection hsc = (SplitHttpSessionCollection)
            model.getCollection();
        hsc.onExternalAttributeUpdate(binValue.length());
        }

    /**
    * Remove the external attribute data from the cache.
    */
    protected void removeExternalBinary()
        {
        SplitHttpSessionModel model = (SplitHttpSessionModel) getModel();
        // The removal reaches the external cache at once, not at the next flush.
        model.removeExternalAttribute(getExternalKey());
        setExternal(false);
        }

    /**
    * Release the internal binary if the value is stored externally and
    * suspect attributes are not enabled.
    */
    private void maybeSaveSpace()
        {
        // With suspect attributes enabled, the internal binary is always kept.
        if (!isEnableSuspectAttributes() && isExternal())
            {
            // the value is held in the external cache, so drop the
            // internal copy
            setInternalBinary(null);
            }
        }


    // ----- SessionHolder methods -------------------------------------------

    /**
    * Ensure that internal binary state is available for serialization.
    *
    * @throws IOException  if an IO error occurs; such as a failure to
    *         serialize the bound value
    */
    protected void prepareWrite() throws IOException
        {
        Object oValue = getInternalValue();
        if (oValue != null)
            {
            // The value is serialized only when no binary exists yet or the value is suspect.
            if (getInternalBinary() == null || isSuspect())
                {
                try
                    {
                    super.prepareWrite();
                    }
                catch (Exception e)
                    {
                    // On failure the holder is marked internal before rethrowing; exceptions that
                    // are not IOException are wrapped as runtime exceptions.
                    setExternal(false);
                    if (e instanceof IOException)
                        {
                        throw (IOException) e;
                        }
                    else
                        {
                        throw ensureRuntimeException(e);
                        }
                    }
                // Storage is decided again after each fresh serialization, so a value that changes
                // size can move between inline and external.
                setExternal(isExternalDesirable(getInternalBinary()));
                }
            }
        }

    /**
    * Read the internal binary state from the Binary stream.
    *
    * @param in  a DataInput stream to read from.
    *
    * @return the internal binary value
    *
    * @throws IOException
    */
    protected Binary readBinary(DataInput in)
            throws IOException
        {
        Binary binValue  = null;
        // The layout must match writeBinary(): true is followed by the inline bytes, and false
        // carries no bytes and returns null, leaving ensureInternalBinary() to fetch the value
        // from the external cache.
        boolean fInternal = in.readBoolean();
        setExternal(!fInternal);
        if (fInternal)
            {
            binValue = super.readBinary(in);
            }
        return binValue;
        }

    /**
    * Write the internal binary state to the given stream.
    *
    * @param out  a DataOutput stream to write to.
    *
    * @throws IOException
    */
    protected void writeBinary(DataOutput out)
            throws IOException
        {
        // write the boolean to indicate whether we stored the value
        // externally or internally
        boolean fInternal = !isExternal();
        // Only a boolean is written for an external attribute; its bytes live under the external
        // key.
        out.writeBoolean(fInternal);

        // if we stored the attribute internally, write the value out
        if (fInternal)
            {
            super.writeBinary(out);
            }
        }


    // ----- data members ----------------------------------------------------

    /**
    * The "external" flag. If true, the value for this holder is
    * currently stored in the external cache.
    */
    private transient boolean m_fExternal;

    /**
    * The CompositeKey used to store the data in the external attribute
    * cache. This field is not serialized, so may be null.
    */
    private transient Object m_oKey;
    }
