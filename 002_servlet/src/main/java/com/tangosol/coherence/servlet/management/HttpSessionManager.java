/*
 * Publishes, as a management bean, figures about one SessionHelper: its session collection, the
 * caches behind that collection, and the session reaper. It also offers two operations, resetting
 * statistics and clearing stored configuration. Each collection getter asks the helper for its
 * current HttpSessionCollection on every call and uses it only if it is an
 * AbstractHttpSessionCollection or a SplitHttpSessionCollection. Otherwise, counts and sizes come
 * back as -1 and names as null. Reaper figures are read directly from the SessionReaperStatistics
 * passed to the constructor, and reaper times of zero or less are reported as null dates.
 */
package com.tangosol.coherence.servlet.management;

import com.tangosol.coherence.servlet.AbstractHttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperFactory;
import com.tangosol.coherence.servlet.SessionReaperStatistics;
import com.tangosol.coherence.servlet.SplitHttpSessionCollection;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Base;

import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

/**
* The HttpSessionManager class is a custom MBean that allows a user to
* retrieve stats and other information about a particular
* <tt>SessionHelper</tt> object.
*/
public class HttpSessionManager
        extends Base
        implements HttpSessionManagerMBean
    {
    // ----- fields ---------------------------------------------------

    /**
     * The backing data structure for this HttpSessionManager.
     */
    private SessionHelper                   m_helper;

    /**
     * Session reaper statistics.
     */
    private SessionReaperStatistics         m_reaperStatistics;

    // ----- constructors ---------------------------------------------

    /**
    * Construct a new HttpSessionManager for the specified SessionHelper.
    *
    * @param helper            the representative SessionHelper object
    * @param reaperStatistics  the session reaper statistics
    */
    public HttpSessionManager(SessionHelper helper, SessionReaperStatistics reaperStatistics)
        {
        // Only the helper is checked here, because every collection and context getter reaches
        // through it; the reaper getters, getLastReapCycle, getNextReapCycle and resetStatistics
        // dereference the statistics object directly, so they need it non-null.
        azzert(helper != null, "SessionHelper cannot be null.");

        m_helper            = helper;
        m_reaperStatistics  = reaperStatistics;
        }

    // ----- HttpSessionManagerMBean methods --------------------------

    /**
     * {@inheritDoc}
     */
    public long getAverageReapQueueWaitDuration()
        {
        // Reaper figures are passed through unchanged from the shared statistics object, so their
        // units and averaging are whatever that object keeps.
        return m_reaperStatistics.getAverageReapQueueWaitDuration();
        }

    /**
     * {@inheritDoc}
     */
    public long getAverageReapDuration()
        {
        return m_reaperStatistics.getAverageReapDuration();
        }

    /**
     * {@inheritDoc}
     */
    public long getAverageReapedSessions()
        {
        return m_reaperStatistics.getAverageReapedSessions();
        }

    /**
    * {@inheritDoc}
    */
    public String getCollectionClassName()
        {
        HttpSessionCollection coll = getAbstractHttpSessionCollection();
        // Reports the runtime class only when the collection is an AbstractHttpSessionCollection;
        // a null collection or any other HttpSessionCollection type both yield null.
        return (coll == null ? null : coll.getClass().getName());
        }

    /**
    * {@inheritDoc}
    */
    public String getFactoryClassName()
        {
        SessionHelperFactory factory = getSessionFactory();
        // The factory is obtained from the helper each time, so null here means the helper
        // currently returns no factory.
        return (factory == null ? null :
                factory.getClass().getName());
        }

    /**
     * {@inheritDoc}
     */
    public long getLastReapDuration()
        {
        return m_reaperStatistics.getLastReapDuration();
        }

    /**
     * {@inheritDoc}
     */
    public long getLastReapQueueWaitDuration()
        {
        return m_reaperStatistics.getLastReapQueueWaitDuration();
        }

    /**
     * {@inheritDoc}
     */
    public Date getLastReapCycle()
        {
        // A last-reap time of zero or negative is reported as null instead of a Date near the
        // epoch.
        return createDateOrNull(m_reaperStatistics.getLastReapTime());
        }

    /**
    * {@inheritDoc}
    */
    public String getLocalAttributeCacheName()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getLocalAttributesCache();
            if (cache != null)
                {
                return cache.getCacheName();
                }
            }
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public int getLocalAttributeCount()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getLocalAttributesCache();
            if (cache != null)
                {
                // Sums the sizes of the per-session attribute maps held as values in the local
                // attributes cache; for example, two values holding 3 and 4 entries give 7, and
                // null values add nothing.
                int cAttr = 0;
                try
                    {
                    // If the cache changes during iteration and a ConcurrentModificationException
                    // escapes, the loop stops and the partial sum gathered so far is returned, so
                    // the figure is a snapshot that may undercount.
                    for (Iterator iter = cache.values().iterator(); iter.hasNext(); )
                        {
                        Map mapAttr = (Map) iter.next();
                        if (mapAttr != null)
                            {
                            cAttr += mapAttr.size();
                            }
                        }
                    }
                catch (ConcurrentModificationException e)
                    {
                    // Ignore
                    }
                return cAttr;
                }
            }
        // -1 marks a missing collection or missing attributes cache, keeping it distinct from an
        // empty cache, which returns 0.
        return -1;
        }

    /**
    * {@inheritDoc}
    */
    public String getLocalSessionCacheName()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getLocalCache();
            if (cache != null)
                {
                return cache.getCacheName();
                }
            }
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public int getLocalSessionCount()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getLocalCache();
            if (cache != null)
                {
                // Counts entries in the local session cache, not entries in the cluster-wide
                // session cache.
                return cache.size();
                }
            }
        return -1;
        }

    /**
     * {@inheritDoc}
     */
    public long getMaxReapDuration()
        {
        return m_reaperStatistics.getMaxReapDuration();
        }

    /**
     * {@inheritDoc}
     */
    public long getMaxReapQueueWaitDuration()
        {
        return m_reaperStatistics.getMaxReapQueueWaitDuration();
        }

    /**
     * {@inheritDoc}
     */
    public long getMaxReapedSessions()
        {
        return m_reaperStatistics.getMaxReapedSessions();
        }

    /**
     * {@inheritDoc}
     */
    public Date getNextReapCycle()
        {
        return createDateOrNull(m_reaperStatistics.getNextReapTime());
        }

    /**
    * {@inheritDoc}
    */
    public int getOverflowAverageSize()
        {
        SplitHttpSessionCollection coll = getSplitHttpSessionCollection();
        // Every overflow figure needs a SplitHttpSessionCollection; any other collection type
        // gives -1 (or null for the cache name), even when the collection is an
        // AbstractHttpSessionCollection.
        return coll == null ? -1 : coll.getAverageExternalAttributeSize();
        }

    /**
    * {@inheritDoc}
    */
    public String getOverflowCacheName()
        {
        SplitHttpSessionCollection coll = getSplitHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getExternalAttributeCache();
            if (cache != null)
                {
                return cache.getCacheName();
                }
            }
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public int getOverflowMaxSize()
        {
        SplitHttpSessionCollection coll = getSplitHttpSessionCollection();
        return coll == null ? -1 : coll.getMaxExternalAttributeSize();
        }

    /**
    * {@inheritDoc}
    */
    public int getOverflowThreshold()
        {
        SplitHttpSessionCollection coll = getSplitHttpSessionCollection();
        // The threshold reported is the collection's minimum external attribute size.
        return coll == null ? -1 : coll.getMinExternalAttributeSize();
        }

    /**
    * {@inheritDoc}
    */
    public int getOverflowUpdates()
        {
        SplitHttpSessionCollection coll = getSplitHttpSessionCollection();
        return coll == null ? -1 : coll.getExternalAttributeUpdates();
        }

    /**
     * {@inheritDoc}
     */
    public long getReapedSessions()
        {
        return m_reaperStatistics.getReapedSessions();
        }

    /**
     * {@inheritDoc}
     */
    public long getReapedSessionsTotal()
        {
        return m_reaperStatistics.getTotalReapedSessions();
        }

    /**
    * {@inheritDoc}
    */
    public int getSessionAverageLifetime()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        // Lifetime, size and update figures come straight from the collection's own statistics,
        // which resetStatistics clears.
        return coll == null ? -1 : coll.getAverageModelLifetime();
        }

    /**
    * {@inheritDoc}
    */
    public int getSessionAverageSize()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        return coll == null ? -1 : coll.getAverageModelSize();
        }

    /**
    * {@inheritDoc}
    */
    public String getSessionCacheName()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            NamedCache cache = coll.getClusterCache();
            if (cache != null)
                {
                return cache.getCacheName();
                }
            }
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public int getSessionIdLength()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        // Returns -1 when no suitable collection is present, so a caller cannot mistake it for a
        // real id length.
        return coll == null ? -1 : coll.getSessionIdLength();
        }

    /**
    * {@inheritDoc}
    */
    public int getSessionMaxSize()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        return coll == null ? -1 : coll.getMaxModelSize();
        }

    /**
    * {@inheritDoc}
    */
    public int getSessionMinSize()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        return coll == null ? -1 : coll.getMinModelSize();
        }

    /**
    * {@inheritDoc}
    */
    public int getSessionStickyCount()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            // The sticky count is the number of entries in the collection's sticky cache; -1 means
            // there is no such cache.
            NamedCache cache = coll.getStickyCache();
            if (cache != null)
                {
                return cache.size();
                }
            }
        return -1;
        }

    /**
    * {@inheritDoc}
    */
    public int getSessionTimeout()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        // The timeout is the collection's default max inactive interval, so sessions given their
        // own interval are not reflected here.
        return coll == null ? -1 : coll.getDefaultMaxInactiveInterval();
        }

    /**
    * {@inheritDoc}
    */
    public int getSessionUpdates()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        return coll == null ? -1 : coll.getModelUpdates();
        }

    /**
    * {@inheritDoc}
    */
    public String getServletContextCacheName()
        {
        // Unlike the collection getters, this one needs no collection-type check because the
        // ServletContext attribute cache is taken from the helper itself.
        NamedCache cache = getSessionHelper().getServletContextAttributeCache();
        return cache == null ? null : cache.getCacheName();
        }

    /**
    * {@inheritDoc}
    */
    public String getServletContextName()
        {
        // getServletContextName can itself return null, so a null result does not prove the
        // context is absent.
        ServletContext ctx = getSessionHelper().getServletContext();
        return ctx == null ? null : ctx.getServletContextName();
        }

    /**
    * {@inheritDoc}
    */
    public void resetStatistics()
        {
        AbstractHttpSessionCollection coll = getAbstractHttpSessionCollection();
        if (coll != null)
            {
            // Collection statistics are reset only when the collection is an
            // AbstractHttpSessionCollection, while reaper statistics are reset on every call.
            coll.resetStatistics();
            }
        m_reaperStatistics.resetStatistics();
        }

    /**
    * {@inheritDoc}
    */
    public void clearStoredConfiguration()
        {
        // Delegates to the helper, which owns the stored configuration; this bean holds none of
        // its own.
        m_helper.clearStoredConfiguration();
        }

    // ----- helpers --------------------------------------------------

    /**
    * Return the underlying SessionHelper.
    *
    * @return the underlying SessionHelper
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Return the underlying SessionHelperFactory.
    *
    * @return the underlying SessionHelperFactory
    */
    protected SessionHelperFactory getSessionFactory()
        {
        // The factory is read through getSessionHelper, so a subclass overriding that method also
        // changes the source of the factory.
        return getSessionHelper().getFactory();
        }

    /**
    * Return the underlying AbstractHttpSessionCollection.
    *
    * @return the underlying AbstractHttpSessionCollection (or null)
    */
    protected AbstractHttpSessionCollection getAbstractHttpSessionCollection()
        {
        HttpSessionCollection coll = getSessionHelper().getHttpSessionCollection();
        // instanceof is false for null, so a helper with no collection yields null here; every
        // caller null-checks the result before use.
        return coll instanceof AbstractHttpSessionCollection ?
                (AbstractHttpSessionCollection) coll : null;
        }

    /**
    * Return the underlying SplitHttpSessionCollection.
    *
    * @return the underlying SplitHttpSessionCollection (or null)
    */
    protected SplitHttpSessionCollection getSplitHttpSessionCollection()
        {
        HttpSessionCollection coll = getSessionHelper().getHttpSessionCollection();
        // Same pattern as the abstract lookup, but it narrows to the split type used by the
        // overflow getters.
        return coll instanceof SplitHttpSessionCollection ?
                (SplitHttpSessionCollection) coll : null;
        }


    // ----- Object override methods  ---------------------------------

    /**
    * Provides a human readable description of this object.
    *
    * @return a String description
    */
    public String toString()
        {
        // The context is appended through its own toString, so the output shows the object rather
        // than its name; the label text is kept exactly as written.
        return new StringBuilder("HttpSessionManager(")
            .append("ServetContext=").append(getSessionHelper().getServletContext())
            .append(")").toString();
        }

    /**
     * If the long value is greater than 0, create and return a Date based on
     * the long value. Return null if 0 or negative.
     *
     * @param d  the long value to use to create Date
     *
     * @return a Date
     */
    private Date createDateOrNull( long d )
        {
        // Example: 0 or -5 gives null, and 1000 gives a Date one second after the epoch.
        return (d <= 0) ? null : new Date(d);
        }

    }
