package com.tangosol.coherence.servlet;

import com.tangosol.io.Serializer;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.Listeners;
import com.tangosol.util.SegmentedHashMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The base of the session collections: it keeps the session models in the
 * Coherence caches and controls which requests may use a session at a time.
 * <p>
 * A session in use on this node ("owned") is held in the owned-session cache
 * with a reference count; the last exit flushes it to the cluster. With
 * member locking, a node must also hold the session's claim in the ownership
 * cache, so only one node uses a session at a time; with thread locking, only
 * one thread.
 */
public abstract class AbstractHttpSessionCollection
        extends Base
        implements CoherenceHttpSessionCollection
    {
    // ----- configuration --------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void configure(XmlElement xml, SessionHelper helper)
        {
        HttpSessionCollectionConfiguration config =
                new ConfigurationImpl.XmlElementBuilder(helper.getConfigurableCacheFactory())
                        .setXmlElement(xml).build();
        m_helper = helper;
        m_config = config;

        m_cacheCluster         = helper.getCache(config.getSessionCacheName());
        m_cacheLocal           = helper.getCache(config.getLocalSessionCacheName());
        m_cacheLocalAttributes = helper.getCache(config.getLocalAttributesCacheName());
        m_cacheOwned           = helper.getCache(CACHENAME_OWNED);
        m_cacheSticky          = helper.getCache(CACHENAME_STICKY);
        m_cacheOwnership       = helper.getCache(CACHENAME_OWNERSHIP);

        m_generator = (HttpSessionIdGenerator) instantiate(config.getSessionIdGeneratorClassName());
        m_delegator = (CacheDelegator) instantiate(config.getCacheDelegatorClassName());

        String sDist = config.getDistControllerClassName();
        if (sDist != null && sDist.length() > 0)
            {
            m_controllerDist = (SessionDistributionController) instantiate(sDist);
            m_controllerDist.init(this);
            }
        String sScope = config.getScopeControllerClassName();
        if (sScope != null && sScope.length() > 0)
            {
            m_controllerScope = (AttributeScopeController) instantiate(sScope);
            m_controllerScope.init(config.getApplicationName());
            }

        m_filterExpiry = new SessionExpiryFilter();

        synchronized (SessionHelper.class)
            {
            List list = SessionHelper.s_collections;
            if (list == null)
                {
                SessionHelper.s_collections = list = new CopyOnWriteArrayList();
                }
            list.add(this);
            }
        }

    /**
     * @return the configuration of this collection
     */
    public HttpSessionCollectionConfiguration getHttpSessionCollectionConfiguration()
        {
        return m_config;
        }

    // ----- model creation -------------------------------------------------

    /**
     * Instantiate a session model of this collection's kind.
     *
     * @param session  the wrapping session
     * @param sId      the session id
     *
     * @return a new model
     */
    protected abstract AbstractHttpSessionModel instantiateModel(HttpSession session, String sId);

    /**
     * {@inheritDoc}
     */
    public HttpSessionModel create(HttpSession session)
        {
        return create(session, generateSessionId());
        }

    /**
     * Create a session model with the given id; the model is entered by the
     * calling request.
     */
    public HttpSessionModel create(HttpSession session, String sId)
        {
        synchronized (this)
            {
            if (isMemberLockingEnforced())
                {
                claim(sId, false);
                }
            AbstractHttpSessionModel model = instantiateModel(session, sId);
            model.enter();
            model.addEnteredThread();
            putBlind(m_cacheOwned, sId, model);
            return model;
            }
        }

    /**
     * Tell the session listeners that the session was created.
     */
    public void postCreate(HttpSession session)
        {
        HttpSessionEvent evt = null;
        for (HttpSessionListener listener : m_listSessionListeners)
            {
            if (evt == null)
                {
                evt = new HttpSessionEvent(session);
                }
            try
                {
                listener.sessionCreated(evt);
                }
            catch (RuntimeException e)
                {
                SessionHelper.logEventException(e, "sessionCreated(" + session.getId() + ')', !isStrict());
                if (isStrict())
                    {
                    throw e;
                    }
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public boolean isExistent(String sId)
        {
        return sId != null
            && (m_cacheOwned.containsKey(sId) || getCacheDelegator().containsKey(sId, this));
        }

    /**
     * Destroy the session: unbind its attributes, tell the session listeners
     * (in reverse order), delete the model and discard it.
     */
    public void destroy(String sId)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) get(sId);
        if (model == null)
            {
            return;
            }
        HttpSession session = model.getHttpSession();
        if (session == null)
            {
            // the binding events need the HttpSession
            session = m_helper.getFactory().instantiateHttpSession(this, sId);
            model.setHttpSession(session);
            }
        try
            {
            model.unbind();
            }
        finally
            {
            try
                {
                HttpSessionEvent evt = new HttpSessionEvent(session);
                for (int i = m_listSessionListeners.size() - 1; i >= 0; --i)
                    {
                    try
                        {
                        m_listSessionListeners.get(i).sessionDestroyed(evt);
                        }
                    catch (RuntimeException e)
                        {
                        SessionHelper.logEventException(e, "sessionDestroyed(" + sId + ')', true);
                        }
                    }
                }
            finally
                {
                synchronized (this)
                    {
                    getCacheDelegator().deleteModel(this, model);
                    deleteModelFromLocalCaches(sId);
                    if (isMemberLockingEnforced())
                        {
                        release(sId);
                        }
                    onModelDestroyed(getCurrentTime() - model.getCreationTime());
                    model.discard();
                    notifyAll();
                    }
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public Serializer getSerializer()
        {
        return m_serializer;
        }

    /**
     * {@inheritDoc}
     */
    public void setSerializer(Serializer serializer)
        {
        m_serializer = serializer;
        }

    // ----- access control -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean enter(String sId, boolean fWait)
        {
        return enter(sId, fWait, false);
        }

    /**
     * Enter the session for the calling thread, waiting (at most the lock
     * timeout) for another node or, with thread locking, another thread to
     * release it.
     *
     * @param fForce  true to take over another node's claim on the session
     *
     * @return true if entered; false if the session does not exist or could
     *         not be entered in time
     */
    public boolean enter(String sId, boolean fWait, boolean fForce)
        {
        if (sId == null)
            {
            return false;
            }
        Thread thread = Thread.currentThread();
        long   ldtEnd = getCurrentTime() + (fWait ? getLockTimeoutMillis() : 0L);
        synchronized (this)
            {
            while (true)
                {
                AbstractHttpSessionModel model = (AbstractHttpSessionModel) m_cacheOwned.get(sId);
                if (model != null && model.getReferenceCount() > 0)
                    {
                    Thread threadOwner = model.getThreadOwner();
                    if (!isThreadLockingEnforced() || threadOwner == null || threadOwner == thread)
                        {
                        model.enter();
                        model.addEnteredThread();
                        return true;
                        }
                    }
                else if (!isMemberLockingEnforced() || claim(sId, fForce))
                    {
                    model = getCacheDelegator().getModel(sId, this);
                    if (model == null)
                        {
                        if (isMemberLockingEnforced())
                            {
                            release(sId);
                            }
                        return false;
                        }
                    model.setCollection(this);
                    model.enter();
                    model.addEnteredThread();
                    putBlind(m_cacheOwned, sId, model);
                    return true;
                    }

                long cRemain = ldtEnd - getCurrentTime();
                if (cRemain <= 0L)
                    {
                    if (fWait && m_config.logThreadsHoldingLock())
                        {
                        new LogThreadsHoldingLockAgent(sId).run();
                        }
                    return false;
                    }
                try
                    {
                    // another node's claim is polled; a local release notifies
                    wait(Math.min(cRemain, 10L));
                    }
                catch (InterruptedException e)
                    {
                    Thread.currentThread().interrupt();
                    return false;
                    }
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public boolean isOwned(String sId)
        {
        AbstractHttpSessionModel model = sId == null ? null
                : (AbstractHttpSessionModel) m_cacheOwned.get(sId);
        return model != null && model.getReferenceCount() > 0;
        }

    /**
     * {@inheritDoc}
     */
    public void exit(String sId, boolean fKeep)
        {
        exit(sId, fKeep, false);
        }

    /**
     * Exit the session. The last exit flushes the model (if fKeep) and gives
     * up this node's ownership.
     *
     * @param fLast  true to drop every reference at once
     *
     * @throws IllegalStateException if the session is not owned here
     */
    public void exit(String sId, boolean fKeep, boolean fLast)
        {
        synchronized (this)
            {
            AbstractHttpSessionModel model = sId == null ? null
                    : (AbstractHttpSessionModel) m_cacheOwned.get(sId);
            if (model == null || model.getReferenceCount() <= 0)
                {
                throw new IllegalStateException("session is not owned (id=" + sId + ')');
                }
            try
                {
                if (model.getReferenceCount() == 1 || fLast)
                    {
                    try
                        {
                        if (fKeep && model.isUsable())
                            {
                            getCacheDelegator().flush(this, model);
                            }
                        }
                    finally
                        {
                        String sIdNow = model.getId();
                        while (model.getReferenceCount() > 0)
                            {
                            model.exit();
                            }
                        removeBlind(m_cacheOwned, sIdNow);
                        if (isMemberLockingEnforced())
                            {
                            if (isOwnershipSticky())
                                {
                                idle(sIdNow);
                                }
                            else
                                {
                                release(sIdNow);
                                }
                            }
                        }
                    }
                else
                    {
                    model.exit();
                    }
                }
            finally
                {
                if (model.getEnteredThreads() != null)
                    {
                    model.removeEnteredThread();
                    }
                notifyAll();
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public void activate(String sId, HttpSession session)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) get(sId);
        if (model != null)
            {
            model.activate(session);
            }
        }

    /**
     * {@inheritDoc}
     */
    public boolean isActive(String sId)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) m_cacheOwned.get(sId);
        return model != null && model.isActive();
        }

    /**
     * {@inheritDoc}
     */
    public void passivate(String sId)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) m_cacheOwned.get(sId);
        if (model != null)
            {
            model.passivate();
            }
        }

    /**
     * With thread locking, make the calling thread the session's owner.
     *
     * @return true iff the ownership changed (and must be released)
     */
    public boolean obtainThreadOwnership(String sId)
        {
        if (!isThreadLockingEnforced())
            {
            return false;
            }
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) m_cacheOwned.get(sId);
        if (model != null && model.getThreadOwner() == Thread.currentThread())
            {
            return false;
            }
        return enter(sId, true);
        }

    /**
     * Release what {@link #obtainThreadOwnership} obtained.
     *
     * @return true iff the ownership was released
     */
    public boolean releaseThreadOwnership(String sId)
        {
        if (!isThreadLockingEnforced() || !isOwned(sId))
            {
            return false;
            }
        exit(sId, false);
        return true;
        }

    /**
     * @return true iff the session is owned here but no live thread holds it
     */
    public boolean isStuck(String sId)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) m_cacheOwned.get(sId);
        if (model == null || model.getReferenceCount() == 0)
            {
            return false;
            }
        Set<Thread> setThreads = model.getEnteredThreads();
        if (setThreads == null || setThreads.isEmpty())
            {
            return false;
            }
        synchronized (setThreads)
            {
            for (Thread thread : setThreads)
                {
                if (thread.isAlive())
                    {
                    return false;
                    }
                }
            }
        return true;
        }

    /**
     * Release a session that is stuck (or any owned session, if forced).
     *
     * @return true iff the session was released
     */
    public boolean releaseStuckSession(String sId, boolean fForce)
        {
        if (isOwned(sId) && (fForce || isStuck(sId)))
            {
            exit(sId, true, true);
            return true;
            }
        return false;
        }

    /**
     * Record the state of a lock, for diagnostics.
     */
    public void recordMapLocksState(String sKey, String sState)
        {
        m_mapLocksState.put(sKey, sState);
        }

    /**
     * Forget the state of a lock.
     */
    public void removeMapLocksState(String sKey)
        {
        m_mapLocksState.remove(sKey);
        }

    /**
     * Move the model to its new id (after a change of session id).
     */
    public void remapSessionId(AbstractHttpSessionModel model)
        {
        synchronized (this)
            {
            String sIdOld = model.getId();
            String sIdNew = model.getNewId();
            if (sIdNew == null || sIdNew.equals(sIdOld))
                {
                return;
                }
            HttpSession session = model.getHttpSession();
            getCacheDelegator().deleteModel(this, model);
            removeBlind(m_cacheOwned, sIdOld);
            removeBlind(m_mapActive, sIdOld);
            Object oLocal = m_cacheLocalAttributes.remove(sIdOld);
            if (isMemberLockingEnforced())
                {
                release(sIdOld);
                claim(sIdNew, true);
                }
            if (model instanceof SplitHttpSessionModel)
                {
                ((SplitHttpSessionModel) model).remapExternalAttributes(sIdNew);
                }
            model.setId(sIdNew);
            putBlind(m_cacheOwned, sIdNew, model);
            if (session != null)
                {
                model.setHttpSession(session);
                }
            if (oLocal != null)
                {
                m_cacheLocalAttributes.put(sIdNew, oLocal);
                }
            }
        }

    // ----- session maintenance --------------------------------------------

    /**
     * {@inheritDoc}
     */
    public Set<String> deleteExpiredSessions()
        {
        Set<String> setIds = getCacheDelegator().deleteExpiredSessions(this);
        forgetAll(setIds);
        return setIds;
        }

    /**
     * {@inheritDoc}
     */
    public Set<String> deleteExpiredLocalSessions()
        {
        Set<String> setIds = getCacheDelegator().deleteExpiredLocalSessions(this);
        forgetAll(setIds);
        return setIds;
        }

    /**
     * {@inheritDoc}
     */
    public Iterator iterateIds()
        {
        Set<Object> setIds = new HashSet<Object>(m_cacheLocal.keySet());
        setIds.addAll(m_cacheCluster.keySet());
        return setIds.iterator();
        }

    /**
     * {@inheritDoc}
     */
    public Iterator iteratePotentiallyExpiredIds()
        {
        return getCacheDelegator().getIteratorForPotentiallyExpiredIds(this);
        }

    /**
     * {@inheritDoc}
     */
    public Iterator iteratePotentiallyExpiredLocalIds()
        {
        return getCacheDelegator().getIteratorForPotentiallyExpiredLocalIds(this);
        }

    /**
     * Return the model: the one owned here, else the stored one.
     */
    public HttpSessionModel get(String sId)
        {
        if (sId == null)
            {
            return null;
            }
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) m_cacheOwned.get(sId);
        if (model == null)
            {
            model = getCacheDelegator().getModel(sId, this);
            if (model != null)
                {
                model.setCollection(this);
                }
            }
        return model;
        }

    /**
     * @return the ids of the sessions kept in the local session cache
     */
    public Set<String> getLocalSessionIds()
        {
        return m_cacheLocal.keySet();
        }

    /**
     * @return a snapshot of {@link #getLocalSessionIds()}
     */
    public Set<String> getLocalSessonIdsSnapshot()
        {
        return new HashSet<String>(m_cacheLocal.keySet());
        }

    /**
     * Forget a session on this node: its local model, local attributes,
     * ownership and active HttpSession.
     */
    public void deleteModelFromLocalCaches(String sId)
        {
        removeBlind(m_cacheLocal, sId);
        removeBlind(m_cacheLocalAttributes, sId);
        removeBlind(m_cacheOwned, sId);
        removeBlind(m_cacheSticky, sId);
        removeBlind(m_mapActive, sId);
        }

    // ----- listeners ------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void addHttpSessionListener(HttpSessionListener l)
        {
        m_listSessionListeners.add(l);
        }

    /**
     * {@inheritDoc}
     */
    public void removeHttpSessionListener(HttpSessionListener l)
        {
        m_listSessionListeners.remove(l);
        }

    /**
     * {@inheritDoc}
     */
    public void addHttpSessionAttributeListener(HttpSessionAttributeListener l)
        {
        m_listenersAttribute.add(l);
        }

    /**
     * {@inheritDoc}
     */
    public void removeHttpSessionAttributeListener(HttpSessionAttributeListener l)
        {
        Listeners listeners = new Listeners();
        for (EventListener listener : m_listenersAttribute.listeners())
            {
            if (listener != l)
                {
                listeners.add(listener);
                }
            }
        m_listenersAttribute = listeners;
        }

    /**
     * @return the HttpSessionAttributeListeners
     */
    public Listeners getHttpSessionAttributeListeners()
        {
        return m_listenersAttribute;
        }

    /**
     * Release the caches of this collection.
     */
    public void shutdown()
        {
        List list = SessionHelper.s_collections;
        if (list != null)
            {
            list.remove(this);
            }
        releaseCache(m_cacheCluster);
        releaseCache(m_cacheLocal);
        releaseCache(m_cacheLocalAttributes);
        releaseCache(m_cacheOwned);
        releaseCache(m_cacheSticky);
        releaseCache(m_cacheOwnership);
        }

    // ----- caches ---------------------------------------------------------

    /**
     * @return the clustered session cache
     */
    public NamedCache getClusterCache()
        {
        return m_cacheCluster;
        }

    /**
     * @return the local session cache (models that are not distributed)
     */
    public NamedCache getLocalCache()
        {
        return m_cacheLocal;
        }

    /**
     * @return the cache of the local attribute maps, by session id
     */
    public NamedCache getLocalAttributesCache()
        {
        return m_cacheLocalAttributes;
        }

    /**
     * @return the cache of the models owned (in use) on this node
     */
    public NamedCache getOwnedCache()
        {
        return m_cacheOwned;
        }

    /**
     * @return the cache of the sessions this node keeps claimed between
     *         requests (sticky ownership)
     */
    public NamedCache getStickyCache()
        {
        return m_cacheSticky;
        }

    /**
     * @return the HttpSession objects of the active models, by session id
     */
    public Map getActiveCache()
        {
        return m_mapActive;
        }

    /**
     * @return the map of the local attributes of the session
     */
    public Map ensureLocalAttributesCache(String sId)
        {
        NamedCache cache = m_cacheLocalAttributes;
        synchronized (cache)
            {
            Map map = (Map) cache.get(sId);
            if (map == null)
                {
                map = new SegmentedHashMap();
                cache.put(sId, map);
                }
            return map;
            }
        }

    /**
     * Release a cache of this collection.
     */
    public void releaseCache(NamedCache cache)
        {
        if (cache != null)
            {
            CacheFactory.releaseCache(cache);
            }
        }

    /**
     * Remove every session from the clustered session cache.
     */
    public void clearClusterCache()
        {
        m_cacheCluster.clear();
        }

    /**
     * Remove a key without returning its value.
     */
    public static void removeBlind(Map map, Object oKey)
        {
        map.remove(oKey);
        }

    /**
     * Put a value without returning the previous one.
     */
    public static void putBlind(Map map, Object oKey, Object oValue)
        {
        map.put(oKey, oValue);
        }

    /**
     * Remove keys without returning their values.
     */
    public static void removeAllBlind(Map map, Collection colKeys)
        {
        for (Object oKey : colKeys)
            {
            map.remove(oKey);
            }
        }

    // ----- settings -------------------------------------------------------

    /**
     * @return the current time, in milliseconds
     */
    public long getCurrentTime()
        {
        return getSafeTimeMillis();
        }

    /**
     * @return the session timeout, in seconds
     */
    public int getDefaultMaxInactiveInterval()
        {
        return m_config.getMaxInactiveSeconds();
        }

    /**
     * @return the length of the generated session ids
     */
    public int getSessionIdLength()
        {
        return m_config.getSessionIdLength();
        }

    /**
     * @return a session id that is not in use
     */
    public String generateSessionId()
        {
        String sId;
        do
            {
            sId = m_generator.generateSessionId(getSessionIdLength());
            }
        while (isExistent(sId));
        return sId;
        }

    public CacheDelegator getCacheDelegator()
        {
        return m_delegator;
        }

    public SessionDistributionController getDistributionController()
        {
        return m_controllerDist;
        }

    public AttributeScopeController getScopeController()
        {
        return m_controllerScope;
        }

    /**
     * @return the filter that accepts the cache entries of expired sessions
     */
    public Filter getSessionExpiryFilter()
        {
        return m_filterExpiry;
        }

    public boolean isStrict()
        {
        return m_config.isStrict();
        }

    public boolean isSessionLockingEnforced()
        {
        return m_config.isSessionLockingEnforced();
        }

    public boolean isMemberLockingEnforced()
        {
        return m_config.isMemberLockingEnforced();
        }

    public boolean isAppLockingEnforced()
        {
        return m_config.isAppLockingEnforced();
        }

    public boolean isThreadLockingEnforced()
        {
        return m_config.isThreadLockingEnforced();
        }

    public boolean isOwnershipSticky()
        {
        return m_config.isOwnershipSticky();
        }

    public boolean isAllowLocalAttributes()
        {
        return m_config.isAllowLocalAttributes();
        }

    public boolean isEnableSuspectAttributes()
        {
        return m_config.isEnableSuspectAttributes();
        }

    public boolean isEnableAttributeListenerOptimization()
        {
        return m_config.isEnableAttributeListenerOptimization();
        }

    public boolean isEnabledSessionAccessDebugLogging()
        {
        return m_config.isEnableSessionAccessDebugLogging();
        }

    public String getSessionAccessDebugLoggingFilter()
        {
        return m_config.getSessionAccessDebugLoggingFilter();
        }

    public boolean logInvalidationExceptions()
        {
        return m_config.isLogInvalidationExceptions();
        }

    // ----- statistics -----------------------------------------------------

    /**
     * Record that a model of the given size was written.
     */
    public void onModelUpdate(int cb)
        {
        synchronized (m_mapLocksState)
            {
            if (m_cModelUpdates == 0 || cb < m_cbModelMin)
                {
                m_cbModelMin = cb;
                }
            if (cb > m_cbModelMax)
                {
                m_cbModelMax = cb;
                }
            m_cbModelTotal += cb;
            m_cModelUpdates++;
            }
        }

    public int getModelUpdates()
        {
        return m_cModelUpdates;
        }

    public int getMinModelSize()
        {
        return m_cbModelMin;
        }

    public int getMaxModelSize()
        {
        return m_cbModelMax;
        }

    public int getAverageModelSize()
        {
        int c = m_cModelUpdates;
        return c == 0 ? 0 : (int) (m_cbModelTotal / c);
        }

    /**
     * @return the average lifetime of the destroyed sessions, in seconds
     */
    public int getAverageModelLifetime()
        {
        int c = m_cModelsDestroyed;
        return c == 0 ? 0 : (int) (m_cMillisLifetimeTotal / c / 1000L);
        }

    /**
     * Reset the statistics.
     */
    public void resetStatistics()
        {
        synchronized (m_mapLocksState)
            {
            m_cModelUpdates        = 0;
            m_cbModelMin           = 0;
            m_cbModelMax           = 0;
            m_cbModelTotal         = 0L;
            m_cModelsDestroyed     = 0;
            m_cMillisLifetimeTotal = 0L;
            }
        }

    // ----- Object methods -------------------------------------------------

    /**
     * @return a description of this collection
     */
    protected String getDescription()
        {
        return "Configuration=" + indentString(String.valueOf(m_config), "  ", false)
               + "\nClusterCache=" + SessionHelper.formatCacheName(m_cacheCluster)
               + "\nOwnedSessions=" + (m_cacheOwned == null ? 0 : m_cacheOwned.size())
               + "\nSessionListeners=" + m_listSessionListeners.size()
               + "\nLocksState=" + m_mapLocksState;
        }

    // ----- internal -------------------------------------------------------

    /**
     * @return the time to wait for a session, in milliseconds
     */
    protected long getLockTimeoutMillis()
        {
        int cSeconds = m_config.getLockTimeout();
        return cSeconds == Integer.MAX_VALUE ? Long.MAX_VALUE / 2 : cSeconds * 1000L;
        }

    /**
     * Claim the session for this node in the ownership cache.
     *
     * @param fForce  true to take the claim from another node
     *
     * @return true iff this node holds the claim
     */
    protected boolean claim(String sId, boolean fForce)
        {
        boolean fClaimed = Boolean.TRUE.equals(
                m_cacheOwnership.invoke(sId, new ClaimProcessor(m_sMember, fForce)));
        if (fClaimed)
            {
            removeBlind(m_cacheSticky, sId);
            }
        return fClaimed;
        }

    /**
     * Keep the claim while the session is not in use (sticky ownership);
     * another node may take it over.
     */
    protected void idle(String sId)
        {
        m_cacheOwnership.invoke(sId, new ClaimProcessor(m_sMember + IDLE, true));
        putBlind(m_cacheSticky, sId, m_sMember);
        }

    /**
     * Give up this node's claim on the session.
     */
    protected void release(String sId)
        {
        m_cacheOwnership.invoke(sId, new ReleaseProcessor(m_sMember));
        removeBlind(m_cacheSticky, sId);
        }

    /**
     * Forget sessions deleted from the caches.
     */
    protected void forgetAll(Set<String> setIds)
        {
        if (setIds != null)
            {
            for (String sId : setIds)
                {
                deleteModelFromLocalCaches(sId);
                }
            }
        }

    /**
     * Record the lifetime of a destroyed session.
     */
    protected void onModelDestroyed(long cMillis)
        {
        synchronized (m_mapLocksState)
            {
            m_cModelsDestroyed++;
            m_cMillisLifetimeTotal += cMillis;
            }
        }

    /**
     * Instantiate a configured class.
     */
    protected Object instantiate(String sClass)
        {
        try
            {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class       clz;
            try
                {
                clz = Class.forName(sClass, true, loader == null ? getClass().getClassLoader() : loader);
                }
            catch (ClassNotFoundException e)
                {
                clz = Class.forName(sClass);
                }
            return clz.getDeclaredConstructor().newInstance();
            }
        catch (Exception e)
            {
            throw ensureRuntimeException(e);
            }
        }

    // ----- inner class: SessionExpiryFilter -------------------------------

    /**
     * Accepts the cache entries whose session model has expired.
     */
    public static class SessionExpiryFilter
            implements Filter, Serializable
        {
        /**
         * {@inheritDoc}
         */
        public boolean evaluate(Object o)
            {
            Object oValue = o instanceof Map.Entry ? ((Map.Entry) o).getValue() : o;
            return oValue instanceof AbstractHttpSessionModel
                && ((AbstractHttpSessionModel) oValue).isExpiredInternal(getSafeTimeMillis());
            }
        }

    // ----- inner class: ClaimProcessor ------------------------------------

    /**
     * Claims an ownership entry for a node: it succeeds (Boolean.TRUE) when
     * the entry is free, idle, already the node's, or forced.
     */
    protected static class ClaimProcessor
            implements InvocableMap.EntryProcessor
        {
        protected ClaimProcessor(String sMember, boolean fForce)
            {
            m_sMember = sMember;
            m_fForce  = fForce;
            }

        /**
         * {@inheritDoc}
         */
        public Object process(InvocableMap.Entry entry)
            {
            String sOwner = (String) entry.getValue();
            if (sOwner == null || m_fForce || sOwner.endsWith(IDLE)
                    || sOwner.equals(m_sMember))
                {
                entry.setValue(m_sMember);
                return Boolean.TRUE;
                }
            return null;
            }

        private final String  m_sMember;
        private final boolean m_fForce;
        }

    // ----- inner class: ReleaseProcessor ----------------------------------

    /**
     * Removes an ownership entry held by the node.
     */
    protected static class ReleaseProcessor
            implements InvocableMap.EntryProcessor
        {
        protected ReleaseProcessor(String sMember)
            {
            m_sMember = sMember;
            }

        /**
         * {@inheritDoc}
         */
        public Object process(InvocableMap.Entry entry)
            {
            String sOwner = (String) entry.getValue();
            if (sOwner != null && (sOwner.equals(m_sMember) || sOwner.equals(m_sMember + IDLE)))
                {
                entry.remove(false);
                return Boolean.TRUE;
                }
            return null;
            }

        private final String m_sMember;
        }

    // ----- inner class: GlobalScopeController -----------------------------

    /**
     * An AttributeScopeController that shares every attribute between all
     * web applications: names are used as they are.
     */
    public static class GlobalScopeController
            implements AttributeScopeController
        {
        /**
         * {@inheritDoc}
         */
        public void init(String sAppName)
            {
            }

        /**
         * {@inheritDoc}
         */
        public String qualifyAttributeName(String sName)
            {
            return sName;
            }

        /**
         * {@inheritDoc}
         */
        public String extractAttributeName(String sName)
            {
            return sName;
            }
        }

    // ----- inner class: DistributedController -----------------------------

    /**
     * A SessionDistributionController that distributes every session and
     * every attribute at once.
     */
    public static class DistributedController
            implements SessionDistributionController
        {
        /**
         * {@inheritDoc}
         */
        public void init(HttpSessionCollection collection)
            {
            }

        /**
         * {@inheritDoc}
         */
        public boolean isSessionDistributed(HttpSessionModel model)
            {
            return true;
            }

        /**
         * {@inheritDoc}
         */
        public boolean isSessionAttributeDistributed(HttpSessionModel model, String sAttr)
            {
            return true;
            }
        }

    // ----- inner class: HybridController ----------------------------------

    /**
     * A SessionDistributionController that distributes every session, but
     * keeps the attributes that cannot be serialized local to this node.
     */
    public static class HybridController
            extends DistributedController
        {
        /**
         * {@inheritDoc}
         */
        public boolean isSessionAttributeDistributed(HttpSessionModel model, String sAttr)
            {
            return model.getAttribute(sAttr) instanceof Serializable;
            }
        }

    // ----- constants ------------------------------------------------------

    /**
     * The local cache of the models owned (in use) on this node.
     */
    public static final String CACHENAME_OWNED = "local-owned-session-storage";

    /**
     * The local cache of the sessions kept claimed between requests.
     */
    public static final String CACHENAME_STICKY = "local-sticky-session-storage";

    /**
     * The clustered cache of the nodes' claims on sessions (member locking).
     */
    public static final String CACHENAME_OWNERSHIP = "session-ownership";

    /**
     * The suffix of an idle (sticky) claim.
     */
    private static final String IDLE = "|idle";

    // ----- data members ---------------------------------------------------

    private SessionHelper                      m_helper;
    private HttpSessionCollectionConfiguration m_config;
    private NamedCache                         m_cacheCluster;
    private NamedCache                         m_cacheLocal;
    private NamedCache                         m_cacheLocalAttributes;
    private NamedCache                         m_cacheOwned;
    private NamedCache                         m_cacheSticky;
    private NamedCache                         m_cacheOwnership;
    private final Map                          m_mapActive = new ConcurrentHashMap();
    private final Map<String, String>          m_mapLocksState = new ConcurrentHashMap<String, String>();
    private HttpSessionIdGenerator             m_generator;
    private CacheDelegator                     m_delegator;
    private SessionDistributionController      m_controllerDist;
    private AttributeScopeController           m_controllerScope;
    private Filter                             m_filterExpiry;
    private Serializer                         m_serializer;
    private final List<HttpSessionListener>    m_listSessionListeners = new CopyOnWriteArrayList<HttpSessionListener>();
    private volatile Listeners                 m_listenersAttribute = new Listeners();

    /**
     * This node's identity in the ownership cache.
     */
    private final String m_sMember = UUID.randomUUID().toString();

    private int  m_cModelUpdates;
    private int  m_cbModelMin;
    private int  m_cbModelMax;
    private long m_cbModelTotal;
    private int  m_cModelsDestroyed;
    private long m_cMillisLifetimeTotal;
    }
