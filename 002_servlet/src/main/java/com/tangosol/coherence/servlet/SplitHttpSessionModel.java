package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.RemoveEntryProcessor;
import com.tangosol.util.Binary;
import com.tangosol.util.LiteMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.KeyAssociatedFilter;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
* SplitHttpSessionModel represents a single HttpSession that is managed by the
* SplitHttpSessionCollection.<p>
*
* The unique identifier, SessionId, is simply the key that this model is
* stored on within the ClusterCache, and specifies this HttpSession uniquely
* within the HttpSessionCollection.<p>
*
* Attributes whose serialized size exceeds the collection's threshold are
* stored in a separate external attribute cache.<p>
*
* @see TraditionalHttpSessionCollection
* @see TraditionalHttpSessionModel
*/
public class SplitHttpSessionModel
        extends TraditionalHttpSessionModel
    {
    // ----- constructors ----------------------------------------------------

    /**
    * Construct a new HttpSessionModel object.
    */
    public SplitHttpSessionModel()
        {
        super();
        }

    /**
    * Construct a HttpSessionModel object for the specified wrapper and
    * session ID.
    *
    * @param hsc      the collection
    * @param session  the wrapping session (never null)
    * @param sId      the session ID (never null)
    */
    public SplitHttpSessionModel(SplitHttpSessionCollection hsc, HttpSession session, String sId)
        {
        super(hsc, session, sId);
        }


    // ----- Object methods --------------------------------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public String toString()
        {
        return "SplitHttpSessionModel\n" + indentString(getDescription(), "  ");
        }


    // ----- HttpSessionModel methods ----------------------------------------

    /**
    * Unbind any bindings and remove the external attributes of this
    * session.
    */
    protected void unbind()
        {
        try
            {
            // The finally block removes the external attributes even if unbinding throws.
            super.unbind();
            }
        finally
            {
            removeExternalAttributes();
            }
        }

    /**
    * Persist any updates that have been made to the session, followed by
    * the pending external attributes.
    */
    protected void flush()
        {
        try
            {
            // The session entry is written first and the pending external attributes second; if
            // super.flush() throws, the batch is not written here.
            super.flush();

            flushExternalAttributes();
            }
        catch (ConcurrentModificationException e)
            {
            // if the session itself is no longer in the cluster cache,
            // remove its external attributes
            if (!getSplitHttpSessionCollection().getClusterCache().containsKey(getId()))
                {
                removeExternalAttributes();
                }
            throw e;
            }
        }

    /**
    * Set the collection that manages this HttpSessionModel.
    *
    * @param hsc  the session collection
    */
    protected void setCollection(AbstractHttpSessionCollection hsc)
        {
        // The threshold is captured when the collection is set; a null collection leaves the
        // previous value in place.
        if (hsc != null)
            {
            // cache the collection's externalization threshold
            m_cbSplit = ((SplitHttpSessionCollection) hsc).getMinExternalAttributeSize();
            }
        super.setCollection(hsc);
        }


    // ----- SessionModel methods --------------------------------------------

    /**
    * Obtain the session's collection as a SplitHttpSessionCollection.
    *
    * @return  the session's collection
    */
    protected SplitHttpSessionCollection getSplitHttpSessionCollection()
        {
        return (SplitHttpSessionCollection) getCollection();
        }


    // ----- access to the external cache ------------------------------------

    /**
    * Remove any external attributes for this session.
    */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void removeExternalAttributes()
        {
        // The pending batch is cleared first, so a later flush cannot write back entries that are
        // being deleted.
        m_ExternalBinaryAttributes.clear();

        String              sId       = getId();
        NamedCache          cache     = getSplitHttpSessionCollection().getExternalAttributeCache();
        // KeyAssociatedFilter confines the query to the location of sId, and EqualsFilter then
        // selects the composite keys whose primary key is sId.
        KeyAssociatedFilter filterAll = new KeyAssociatedFilter(
                new EqualsFilter(SESSION_ID_EXTRACTOR, sId), sId);

        cache.invokeAll(filterAll, new RemoveEntryProcessor
            (SessionHelper.isSyntheticSessionRemoveRequired()));
        }

    /**
    * Write pending external attributes to the cache.
    */
    @SuppressWarnings("unchecked")
    private void flushExternalAttributes()
        {
        if (!m_ExternalBinaryAttributes.isEmpty())
            {
            NamedCache cache = getSplitHttpSessionCollection().getExternalAttributeCache();
            try
                {
                // The whole batch goes out in one putAll call.
                cache.putAll(m_ExternalBinaryAttributes);
                }
            finally
                {
                // The batch is cleared even when putAll fails, so a failed write is not retried by
                // the next flush.
                m_ExternalBinaryAttributes.clear();
                }
            }
        }

    /**
    * Store the external attribute as a batch update. It will be logically
    * part of the next HttpSessionModel.flush(). However, it will not be 
    * accessible until after the flush is complete.
    *
    * @param oKey      the external key to store
    * @param binValue  the external value to store
    */
    @SuppressWarnings("unchecked")
    protected void setExternalBinary(Object oKey, Binary binValue)
        {
        // The entry stays pending until the next flush, and a second put for the same key replaces
        // the queued value.
        m_ExternalBinaryAttributes.put(oKey, binValue);
        }

    /**
    * Remove the specified external attribute, both from the pending batch
    * and from the external cache.
    *
    * @param oKey  the external key to remove
    */
    protected void removeExternalAttribute(Object oKey)
        {
        // account for a very unlikely but possible scenario where the
        // attribute is in use by this server below the split threshold, but
        // has previously been externalized by another server
        m_ExternalBinaryAttributes.remove(oKey);
        // This cache removal happens at once rather than at the next flush.
        AbstractHttpSessionCollection.removeBlind(getExternalCache(), oKey);
        }

    /**
    * Return the size above which attributes will be externalized.
    *
    * @return the attribute externalization size
    */
    public int getMinExternalAttributeSize()
        {
        return m_cbSplit;
        }

    /**
    * @return the external attribute cache
    */
    protected NamedCache getExternalCache()
        {
        return getSplitHttpSessionCollection().getExternalAttributeCache();
        }

    /**
    * Remap the external attributes to reflect a change of SessionId.
    *
    * @param sIdNew  the new SessionId.
    */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void remapExternalAttributes(String sIdNew)
        {
        NamedCache cacheExternal = getSplitHttpSessionCollection().getExternalAttributeCache();
        Iterator   iter          = getAttributeMap().values().iterator();
        while (iter.hasNext())
            {
            SplittableHolder holder = (SplittableHolder) iter.next();
            if (holder.isExternal())
                {
                Object oKey      = holder.getExternalKey();
                // The value is read before the old entry is removed below, because reading it
                // afterwards would return null.
                Binary binValue  = holder.getExternalBinary();

                // remove the existing entry
                cacheExternal.remove(oKey);

                // assign a new key associated with the new session id
                Object oKeyNew = holder.assignExternalKey(sIdNew);

                // store the entry back into the cache
                cacheExternal.put(oKeyNew, binValue);
                }
            }
        }

    /**
    * Instantiate an attribute holder.
    *
    * @return  the instantiated attribute holder
    */
    protected AttributeHolder instantiateAttributeHolder()
        {
        // Both factory methods create SplittableHolder, which remapExternalAttributes() relies on
        // when it casts every attribute holder.
        return new SplittableHolder(this);
        }

    /**
    * Instantiate an attribute holder with the specified values.
    *
    * @param sName  the attribute name
    * @param oValue the attribute value
    *
    * @return  the instantiated attribute holder
    */
    protected AttributeHolder instantiateAttributeHolder(String sName, Object oValue)
        {
        return new SplittableHolder(sName, oValue, this);
        }


    // ----- constants and data fields ---------------------------------------

    /**
    * An extractor for use with CompositeKey.
    */
    static public ValueExtractor SESSION_ID_EXTRACTOR =
            new KeyExtractor("getPrimaryKey");

    /**
    * The overflow threshold.
    */
    private transient int m_cbSplit;

    /**
    * The batched external attribute collection.
    */
    private transient Map m_ExternalBinaryAttributes = new LiteMap();
    }
