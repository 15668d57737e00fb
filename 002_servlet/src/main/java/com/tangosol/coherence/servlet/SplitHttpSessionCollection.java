package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.RemoveEntryProcessor;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.filter.InFilter;

import java.util.Set;

import javax.servlet.http.HttpSession;

/**
* SplitHttpSessionCollection holds session models which have split
* information:  part is kept inside the session cache, and part is
* outside in a separate cache.<p>
*
* The implication of this separation is that two store operations are needed
* (one to the session cache and one to the overflow cache), as well as
* two get operations.<p>
*
* @see TraditionalHttpSessionCollection
*/
public class SplitHttpSessionCollection
        extends TraditionalHttpSessionCollection
    {
    // ----- constants -----

    /**
    * Context init parameter naming the overflow cache.
    */
    public static final String CTX_INIT_CACHENAME_OVERFLOW = "coherence-session-overflow-cachename";

    /**
    * Context init parameter for the serialized size in bytes above which
    * external cache storage is employed.
    */
    public static final String CTX_INIT_ATTR_OVERFLOW_THRESHOLD = "coherence-attribute-overflow-threshold";

    /**
     * Cache name to be used for the overflow cache.
     */
    public static final String CACHENAME_OVERFLOW = "session-overflow";

    /**
    * The default value for CTX_INIT_ATTR_OVERFLOW_THRESHOLD.
    */
    public static final int CTX_INIT_ATTR_OVERFLOW_THRESHOLD_DEFAULT = 1024;


    // ----- AbstractHttpSessionCollection methods ---------------------------

    /**
    * {@inheritDoc}
    */
    public void shutdown()
        {
        super.shutdown();

        // The external cache is released only after super.shutdown() has returned.
        releaseCache(getExternalAttributeCache());
        }


    // ----- SplitHttpSessionCollection methods ------------------------------

    /**
    * Initialize the SessionCollection.
    *
    * @param xml  the XmlElement that configures this collection
    */
    public void configure(XmlElement xml, SessionHelper sessionHelper)
        {
        super.configure(xml, sessionHelper);
        // This cast requires the collection to have been configured with a
        // SplitSessionCollectionConfiguration; any other configuration fails here with a
        // ClassCastException.
        SplitSessionCollectionConfiguration m_configuration = (SplitSessionCollectionConfiguration) this.getHttpSessionCollectionConfiguration(); 

        // add an index on the primary key of the composite key, so that all
        // external attributes of a particular session can easily be located
        m_cbMinExternalSize = m_configuration.getOverflowThreshold();
        // The cache is kept both in the field and in a local variable, so the index below is added
        // to the same cache that getExternalAttributeCache() returns.
        NamedCache cache = m_cacheExternal = sessionHelper.getCache(m_configuration.getOverflowCacheName());
        // The index is ordered, and a null comparator means natural ordering; the InFilter and
        // EqualsFilter on the session id rely on this extractor.
        cache.addIndex(SplitHttpSessionModel.SESSION_ID_EXTRACTOR, true, null);
        }

    /**
    * Return the size threshold when attributes are placed into the external
    * cache.
    *
    * @return the minimum serialized size (in bytes) of an attribute to be 
    *         placed in the <b>external cache</b>
    */
    public int getMinExternalAttributeSize()
        {
        return m_cbMinExternalSize;
        }

    /**
    * Return the cache that will hold the large attributes for this collection.
    *
    * @return the cache used to hold the large attributes
    */
    public NamedCache getExternalAttributeCache()
        {
        return m_cacheExternal;
        }

    // ----- Object methods --------------------------------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public String toString()
        {
        return "SplitHttpSessionCollection\n" + indentString(getDescription(), "  ");
        }


    // ----- session model management methods --------------------------------

    /**
    * Instantiate a session model.
    *
    * @param session  the wrapping session (never null)
    * @param sId      the session ID (never null)
    *
    * @return the framework-level session model; never null
    */
    protected AbstractHttpSessionModel instantiateModel(HttpSession session, String sId)
        {
        // Creating a SplitHttpSessionModel is what makes this collection's attributes use
        // SplittableHolder.
        return new SplitHttpSessionModel(this, session, sId);
        }


    // ----- statistics methods ----------------------------------------------

    /**
    * Return the average size of an attribute placed in the external cache.
    *
    * @return the average size of the binary attribute that was placed in
    *         the <b>external cache</b>
    */
    public int getAverageExternalAttributeSize()
        {
        int cUpdates = m_cExternalAttributeUpdates;
        // Division by zero is avoided before the first update. For example, totals of 3000 bytes
        // over 2 updates give 1500, and any fraction is truncated by the long division.
        return cUpdates == 0 ? 0 :
            (int) (m_cbExternalAttributeTotalSize / cUpdates);
        }

    /**
    * Return the maximum size of an attribute placed in the external cache.
    *
    * @return the maximum size of the binary attribute that was placed in
    *         the <b>external cache</b>
    */
    public int getMaxExternalAttributeSize()
        {
        int cUpdates = m_cExternalAttributeUpdates;
        // The result is 0 until an attribute has been externalized since the last reset.
        return cUpdates == 0 ? 0 : m_cbExternalAttributeMaxSize;
        }

    /**
    * Return the number of updates of attributes placed in the external cache.
    *
    * @return the number of updates (or inserts) of the session attributes
    *         into the <b>external cache</b> since the last statistics reset
    */
    public int getExternalAttributeUpdates()
        {
        return m_cExternalAttributeUpdates;
        }

    /**
    * {@inheritDoc}
    */
    @Override
    public void resetStatistics()
        {
        super.resetStatistics();
        // These fields are cleared after the parent's statistics, so the external counters start
        // again from zero.
        m_cExternalAttributeUpdates     = 0;
        m_cbExternalAttributeMaxSize    = 0;
        m_cbExternalAttributeTotalSize  = 0L;
        }

    /**
    * Notify the statistics that an attribute was externalized with the
    * specified size.
    *
    * @param cb  the size of the external attribute
    */
    protected void onExternalAttributeUpdate(int cb)
        {
        if (cb > m_cbExternalAttributeMaxSize)
            {
            m_cbExternalAttributeMaxSize = cb;
            }
        // The total is a long, so summing many large attribute sizes does not overflow the int
        // range.
        m_cbExternalAttributeTotalSize += cb;
        m_cExternalAttributeUpdates++;
        }


    // ----- cache management methods ----------------------------------------

    /**
    * {@inheritDoc}
    *
    * <p>
    * In addition to the functionality of the parent implementation,
    * this deletes the externalized attributes of the expired sessions.
    * </p>
    */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Set<String> deleteExpiredSessions()
        {
        // The parent removes the expired sessions from the cluster cache; their ids drive the
        // cleanup of external entries below.
        Set<String> result = super.deleteExpiredSessions();

        // A null result means there is no id set to clean up, so null is passed back unchanged.
        if (result == null)
            {
            return null;
            }

        // Every external entry whose composite key has one of the removed session ids as its
        // primary key is deleted, using the index added in configure().
        getExternalAttributeCache().invokeAll(
                new InFilter(SplitHttpSessionModel.SESSION_ID_EXTRACTOR, result),
                new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired()));

        return result;
        }

    /**
    * {@inheritDoc}
    *
    * <p>
    * In addition to the functionality of the parent implementation,
    * this deletes the externalized attributes of the expired sessions.
    * </p>
    */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Set<String> deleteExpiredLocalSessions()
        {
        // This is the local variant of the same cleanup: external entries follow the sessions the
        // parent removed.
        Set<String> result = super.deleteExpiredLocalSessions();

        if (result == null)
            {
            return null;
            }

        getExternalAttributeCache().invokeAll(
                new InFilter(SplitHttpSessionModel.SESSION_ID_EXTRACTOR, result),
                new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired()));

        return result;
        }


    // ----- data fields -----------------------------------------------------

    /**
    * Cache in which large attributes are stored.
    *
    * @see #getExternalAttributeCache()
    */
    private NamedCache m_cacheExternal;

    /**
    * Serialized size in bytes above which external cache storage is employed.
    *
    * @see #getMinExternalAttributeSize() 
    */
    private int m_cbMinExternalSize = CTX_INIT_ATTR_OVERFLOW_THRESHOLD_DEFAULT;

    // statistics

    /**
    * Number of externalized attributes updated.
    */
    private int m_cExternalAttributeUpdates;

    /**
    * Maximum size of any externalized attribute, in bytes.
    */
    private int m_cbExternalAttributeMaxSize;

    /**
    * Total size of updated externalized attributes, in bytes.
    */
    private long m_cbExternalAttributeTotalSize;
    }
