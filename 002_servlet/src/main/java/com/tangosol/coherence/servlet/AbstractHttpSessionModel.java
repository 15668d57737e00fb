package com.tangosol.coherence.servlet;

import com.tangosol.coherence.config.Config;
import com.tangosol.coherence.servlet.api23.HttpSessionBindingEvent;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.WrapperDataOutputStream;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.ChainedMap;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Listeners;
import com.tangosol.util.SegmentedHashMap;
import com.tangosol.util.WrapperException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.BufferOverflowException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;

/**
 * AbstractHttpSessionModel represents a Session data object.
 */
public abstract class AbstractHttpSessionModel
        extends Base
        implements HttpSessionModel, Externalizable, ExternalizableLite
    {
    // ------ constructors -------------------------------------------

    /**
     * Default constructor needed for ExternalizableLite.
     */
    public AbstractHttpSessionModel()
        {
        }

    /**
     * Constructor creates a new session object.
     *
     * @param coll              session collection this object belongs to
     * @param session           a HttpSession object
     * @param sId               the session id as fetched by
     *                          HttpSession.getId()
     */
    public AbstractHttpSessionModel(AbstractHttpSessionCollection coll,
            HttpSession session, String sId)
        {
        long lNow = coll.getCurrentTime();
        m_sId                   = sId;
        m_fNew                  = true;
        m_fValid                = true;
        // A new model is marked modified so the first flush writes it.
        m_fModified             = true;
        // A model starts local only when a distribution controller exists; flush() later promotes
        // it to distributed.
        m_fLocal                = coll.getDistributionController() != null;
        m_ldtCreationTime       = lNow;
        m_ldtLastAccessedTime   = lNow;
        // A flush time of zero makes the first timestamp check treat the write as overdue.
        m_ldtLastFlushedTime    = 0L;
        m_cMaxInactiveSeconds   = coll.getDefaultMaxInactiveInterval();
        m_fAttributeListenerOptimization =
                coll.isEnableAttributeListenerOptimization();

        // Cache the isSessionAccessDebug flag since it is checked often
        setCollection(coll);
        // setHttpSession uses getCollection(), so the collection must be set first. That same call
        // also caches the debug flags read just below.
        setHttpSession(session);

        if (m_isSessionAccessDebugLoggingEnabled)
            {
            logDebugSessionAccess("Created", null, null);
            }
        }


    // ------ HttpSessionModel interface -----------------------------

    /**
     * {@inheritDoc}
     */
    public Object getAttribute(String sName)
        {
        checkActive();

        // Attributes are stored under qualified names.
        sName = qualifyAttributeName(sName);
        AttributeHolder holder =
                (AttributeHolder) getAttributeMap().get(sName);
        Object oValue = null;
        if (holder != null)
            {
            oValue = holder.getValue();
            }

        if (m_isSessionAccessDebugLoggingEnabled)
            {
            logDebugSessionAccess("Get Attribute", sName, oValue);
            }
        
        return oValue;
        }

    /**
     * {@inheritDoc}
     */
    public String[] getAttributeNameArray()
        {
        checkActive();

        // Passing the empty array makes toArray return a String[] of the right size.
        String[] asName = (String[]) getAttributeMap().keySet()
                .toArray(STRING_ARRAY);
        // The stored keys are qualified; callers get unqualified names, minus any the controller
        // filters out.
        asName = extractAttributeNames(asName);
        return asName;
        }

    /**
     * {@inheritDoc}
     */
    public long getCreationTime()
        {
        checkValid();

        return m_ldtCreationTime;
        }

    /**
     * {@inheritDoc}
     */
    public String getId()
        {
        return m_sId;
        }

    /**
     * Return the new session id.
     *
     * @return the new session string id
     */
    public String getNewId()
        {
        return m_sNewId;
        }

    /**
     * {@inheritDoc}
     */
    public long getLastAccessedTime()
        {
        checkValid();

        return m_ldtLastAccessedTime;
        }

    /**
     * {@inheritDoc}
     */
    public int getMaxInactiveInterval()
        {
        checkValid();

        return m_cMaxInactiveSeconds;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExpired()
        {
        checkValid();

        return isExpiredInternal(getCollection().getCurrentTime());
        }

    protected boolean isExpiredInternal(long lCurrentTime)
        {
        int cMaxSeconds = m_cMaxInactiveSeconds;
        if (cMaxSeconds < 0)
            {
            return false; // session expiration is disabled
            }

        long ldtAccessed = m_ldtLastAccessedTime;
        // Multiplying by 1000L widens to long before the product is formed, so large second counts
        // cannot overflow int. For example, last access at 1,000,000 ms with 1800 s gives an
        // expiry of 2,800,000 ms. The comparison is strict, so the session counts as expired only
        // after that instant, and an interval of zero expires as soon as the clock moves past the
        // last access.
        long ldtExpires  = ldtAccessed + cMaxSeconds * 1000L;
        return ldtExpires < lCurrentTime;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isNew()
        {
        checkValid();
        return m_fNew;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isUsable()
        {
        return m_collection != null;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isValid()
        {
        checkUsable();
        return m_fValid;
        }

    /**
     * {@inheritDoc}
     */
    public void removeAttribute(String sName)
        {
        AbstractHttpSessionCollection collection = getCollection();
        // Lock-state records are keyed by method name plus id. The string recorded here must match
        // the one removed in the finally block, and is removed only when release reports success.
        boolean fLocked = collection.obtainThreadOwnership(getId());
        try
            {
            if (fLocked)
                {
                collection.recordMapLocksState("AHSM.removeAttribute()->obtainThreadOwnership():" + m_sId,
                    "locked");
                }
            checkActive();

            sName = qualifyAttributeName(sName);
            AttributeHolder holder =
                    (AttributeHolder) getAttributeMap().remove(sName);
            if (holder != null)
                {
                try
                    {
                    // With debug logging on, a value that cannot be read is logged and then
                    // reported as null.
                    if (m_isSessionAccessDebugLoggingEnabled)
                        {
                        Object value = null;
                        try
                            {
                            value = holder.getValue();
                            }
                        catch (Exception e)
                            {
                            logDebugSessionAccess(
                                "While getting the attribute value, got exception: "
                                    + e.toString(),
                                sName,
                                value);
                            }
                        logDebugSessionAccess("Removed Attribute", sName, value);
                        }
                    unbind(holder, false);
                    }
                finally
                    {
                    // The model is marked modified even if an unbind listener throws, since the
                    // attribute is already gone.
                    setModified(true);
                    }
                }
            }
        finally
            {
            // Check we can release thread owner, if so then remove record.
            if (fLocked && collection.releaseThreadOwnership(getId()))
                {
                collection.removeMapLocksState(
                    "AHSM.removeAttribute()->obtainThreadOwnership():" + m_sId);
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public void sessionReturned()
        {
        AbstractHttpSessionCollection collection = getCollection();
        boolean fLocked = collection.obtainThreadOwnership(getId());
        try
            {
            if (fLocked)
                {
                collection.recordMapLocksState(
                    "AHSM.sessionReturned()->obtainThreadOwnership():" + m_sId,
                    "locked");
                }
            checkValid();

            // A user session object has been returned to a container; flush the
            // model to ensure that "last accessed time" is written to the cache
            // (even if no other user-data changes were made).
            setModified(true);
            // After the first return to the container, isNew() reports false.
            m_fNew = false;
            }
        finally
            {
            if (fLocked && collection.releaseThreadOwnership(getId()))
                {
                collection.removeMapLocksState(
                    "AHSM.sessionReturned()->obtainThreadOwnership():" + m_sId);
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public void setAttribute(String sName, Object oValue)
        {
        AbstractHttpSessionCollection collection = getCollection();
        boolean fLocked = collection.obtainThreadOwnership(getId());
        try
            {
            if (fLocked)
                {
                collection.recordMapLocksState(
                    "AHSM.setAttribute()->obtainThreadOwnership():" + m_sId,
                    "locked");
                }
            checkActive();

            // Null values are rejected; removal goes through removeAttribute.
            azzert(oValue != null);

            sName = qualifyAttributeName(sName);
            Map mapAttr = getAttributeMap();

            AttributeHolder holderOrig = (AttributeHolder) mapAttr.get(sName);
            AttributeHolder holderNew  = instantiateAttributeHolder(sName, oValue);

            // The replacement keeps the old attribute's local flag, so it stays in the same map.
            if (holderOrig != null)
                {
                // preserve the "local-ness" of the replaced attribute
                holderNew.setLocal(holderOrig.isLocal());

                if (m_isSessionAccessDebugLoggingEnabled)
                    {
                    logDebugSessionAccess("Update Attribute", sName, oValue);
                    }
                }
            else
                {
                if (m_isSessionAccessDebugLoggingEnabled)
                    {
                    logDebugSessionAccess("Set Attribute", sName, oValue);
                    }
                }

            // The new value is stored before listeners run, so they see it in the session.
            mapAttr.put(sName, holderNew);
            try
                {
                if (!skipListeners(holderOrig, holderNew))
                    {
                    bind(holderOrig, holderNew);
                    }
                }
            finally
                {
                // the destruction of the original value and the
                // creation of the new value should happen before
                // the attribute data access is allowed
                setModified(true);
                }
            }
        finally
            {
            if (fLocked && collection.releaseThreadOwnership(getId()))
                {
                collection.removeMapLocksState(
                    "AHSM.setAttribute()->obtainThreadOwnership():" + m_sId);
                }
            }
        }

    
    private boolean skipListeners(AttributeHolder holderOrig,
            AttributeHolder holderNew)
        {
        if (m_fAttributeListenerOptimization)
            {
            // With the optimization on, replacing a value with the same instance or an equal one
            // skips bind() entirely. That skips valueBound/valueUnbound and attributeReplaced, as
            // well as the holders' onBound/onUnbound and the activatable-flag update. An old value
            // of null only matches by identity, and the new value is never null.
            return (holderOrig != null)
                    && (holderOrig.getValue() == holderNew.getValue()
                            || (holderOrig.getValue() != null
                                    && holderOrig.getValue()
                                            .equals(holderNew.getValue())));
            }
        else
            {
            return false;
            }
        }

    /**
     * {@inheritDoc}
     */
    public void setMaxInactiveInterval(int cSeconds)
        {
        AbstractHttpSessionCollection collection = getCollection();
        boolean fLocked = collection.obtainThreadOwnership(getId());
        try
            {
            if (fLocked)
                {
                collection.recordMapLocksState(
                    "AHSM.setMaxInactiveInterval()->obtainThreadOwnership():"
                    + m_sId,
                    "locked");
                }
            checkValid();

            // No range check; a negative value disables expiry, as isExpiredInternal shows.
            m_cMaxInactiveSeconds = cSeconds;
            setModified(true);
            }
        finally
            {
            if (fLocked && collection.releaseThreadOwnership(getId()))
                {
                collection.removeMapLocksState(
                    "AHSM.setMaxInactiveInterval()->obtainThreadOwnership():"
                    + m_sId);
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public void touch()
        {
        AbstractHttpSessionCollection collection = getCollection();
        if (collection == null)
            {
            // Checked explicitly because taking ownership needs the collection before checkValid
            // could run.
            throw new IllegalStateException("session is not in a 'usable' state (id=" + m_sId + ')');
            }

        boolean fLocked = collection.obtainThreadOwnership(getId());
        try
            {
            if (fLocked)
                {
                collection.recordMapLocksState(
                    "AHSM.touch()->obtainThreadOwnership():" + m_sId,
                    "locked");
                }
            // Only the timestamp changes; the model is not marked modified, and
            // isLastAccessTimeFlushRequired decides whether a timestamp write happens.
            checkValid();

            // update the "last-accessed-time"
            setLastAccessedTime(collection.getCurrentTime());
            }
        finally
            {
            if (fLocked && collection.releaseThreadOwnership(getId()))
                {
                collection.removeMapLocksState(
                    "AHSM.touch()->obtainThreadOwnership():" + m_sId);
                }
            }
        }


    // ------ Object methods (and helpers) ---------------------------

    /**
     * The toString() implementation.
     *
     * @return a human-readable description of the object
     */
    @Override
    public String toString()
        {
        return "AbstractHttpSessionModel\n" + indentString(getDescription(), "  ");
        }


    // ------ internal methods (protected/package scope) -------------

    /**
     * Return the underlying collection.
     *
     * @return the collection that contains this model
     */
    protected AbstractHttpSessionCollection getCollection()
        {
        return m_collection;
        }

    /**
     * Set the collection.
     *
     * @param coll  the collection that contains this model
     */
    protected void setCollection(AbstractHttpSessionCollection coll)
        {
        // cache the isSessionAccessDebug flag for faster retrieval
        // during getAttribute, setAttribute, & removeAttribute calls
        if (coll != null)
            {
            m_isSessionAccessDebugLoggingEnabled = coll.isEnabledSessionAccessDebugLogging();
            m_sessionAccessDebugLoggingFilter = coll.getSessionAccessDebugLoggingFilter();
            }
        // When null is passed, the cached debug settings keep their previous values.
        m_collection = coll;
        }

    /**
     * Return the related instance of HttpSession if this user model
     * is in an "active" state.
     *
     * @return the related instance of HttpSession
     */
    protected HttpSession getHttpSession()
        {
        HttpSession session = m_session;
        if (session == null)
            {
            // The session is looked up lazily in the collection's active cache by id and cached.
            // Null means the model is passivated.
            m_session = session = (HttpSession) getCollection().getActiveCache().get(getId());
            }
        return session;
        }

    /**
     * Set the given session to be the active one.
     *
     * @param session   the instance of HttpSession or null
     */
    protected void setHttpSession(HttpSession session)
        {
        // Keeps the active cache and the cached field in step; null removes the entry.
        if (session == null)
            {
            getCollection().getActiveCache().remove(getId());
            }
        else
            {
            getCollection().getActiveCache().put(getId(), session);
            }
        m_session = session;
        }

    /**
     * Set the string id.
     *
     * @param sId  the session string id
     */
    protected void setId(String sId)
        {
        m_sId = sId;
        }

    /**
     * Set the new string id (invalidation and re-creation of a session
     * object for the same HttpSession).
     *
     * @param sNewId  the session string id
     */
    protected void setNewId(String sNewId)
        {
        m_sNewId = sNewId;
        }

    /**
     * Set this model to be "valid".
     *
     * @param fValid  pass true to mark this model as valid
     */
    protected void setValid(boolean fValid)
        {
        m_fValid = fValid;
        }

    /**
     * Return the version number, associated with this model.
     *
     * @return the version number
     */
    protected int getVersion()
        {
        return m_nVersion;
        }

    /**
     * Set the version number associated with this model.
     *
     * @param nVersion  the new version number
     */
    protected void setVersion(int nVersion)
        {
        // Version numbers are non-negative; negatives are rejected.
        if (nVersion < 0)
            {
            throw new IllegalArgumentException();
            }
        m_nVersion = nVersion;
        }

    /**
     * Return true if this model is marked as "local".
     *
     * @return if this model has local attributes
     */
    protected boolean isLocal()
        {
        return m_fLocal;
        }

    /**
     * Return the internal (cached) map of attributes.
     *
     * @return the map of session attributes
     */
    protected Map getAttributeMap()
        {
        Map map = m_mapAttributes;
        if (map == null)
            {
            // The chosen map is cached in m_mapAttributes until flush() promotes the model to
            // distributed or discard() clears it. Either resets the cache, so the next call
            // rebuilds it for the new mode.
            if (isLocal())
                {
                // everything is local until distributed
                map = getLocalAttributeMap();
                }
            else if (getCollection().isAllowLocalAttributes())
                {
                // combination of local and distributed attributes
                Map mapLocal = getLocalAttributeMap();
                Map mapActual = getActualAttributeMap();
                map = new ChainedMap(mapLocal, mapActual)
                    {
                    public Object put(Object oKey, Object oValue)
                        {
                        // Removing through the chained map first clears the key from both maps, so
                        // an attribute that switches between local and distributed never stays
                        // behind in the map it left.
                        Object oValueOld = this.remove(oKey);

                        AttributeHolder holder = (AttributeHolder) oValue;
                        // Placement follows the holder's own local flag. The first map is the
                        // local one and the second holds the distributed attributes.
                        Map map = holder.isLocal() ? m_mapFirst : m_mapSecond;
                        map.put(oKey, oValue);

                        return oValueOld;
                        }
                    };
                }
            else
                {
                // everything is distributed
                azzert(getCollection().getDistributionController() == null,
                        "distribution controller must enforce the local attributes support");

                // This mode is only reached when no distribution controller exists, because a
                // controller requires local-attribute support.
                map = getActualAttributeMap();
                }
            m_mapAttributes = map;
            }
        return map;
        }

    /**
     * Return the map of actual attributes.
     *
     * @return the map of session attributes
     */
    protected Map getActualAttributeMap()
        {
        return m_mapAttributesActual;
        }

    /**
     * Return the map of attributes that are known to be "local".
     *
     * @return the map of session attributes
     */
    protected Map getLocalAttributeMap()
        {
        Map map = m_mapAttributesLocal;
        if (map == null)
            {
            // Created lazily by the collection for this id, then cached for this model.
            m_mapAttributesLocal = map =
                getCollection().ensureLocalAttributesCache(getId());
            }
        return map;
        }

    /**
     * Return true if there is a HttpSession bound to this model and
     * which is in an "active" state.
     *
     * @return true if this model is "active"
     */
    protected boolean isActive()
        {
        return getHttpSession() != null;
        }

    /**
     * Determine if this model has any activatable attributes.
     *
     * @return true iff this object may hold activatable attributes
     */
    protected boolean isActivatableAttributes()
        {
        return m_fActivateAttributes;
        }

    /**
     * Mark this model as "having activatable attributes" based on the
     * realization of the given flag.
     *
     * @param fActivatable  pass true to mark this model as "having
     *        activatable attributes"
     */
    protected void setActivatableAttributes(boolean fActivatable)
        {
        m_fActivateAttributes = fActivatable;
        }

    /**
     * Simulate session activation by rebinding the model session
     * attributes to the given HttpSession.
     *
     * @param session  the new session object
     *
     * @see HttpSessionActivationListener#sessionDidActivate
     */
    protected void activate(HttpSession session)
        {
        if (isActive())
            {
            return;
            }

        // The session is attached before any listener runs, so sessionDidActivate sees an active
        // model. The session stays attached even if a strict-mode failure is rethrown below.
        setHttpSession(session);
        RuntimeException eUnhandled = null;

        // check all of the attributes
        Map mapAttributes = getAttributeMap();
        // The scan is skipped unless an activation listener was seen earlier.
        if (isActivatableAttributes() && !mapAttributes.isEmpty())
            {
            boolean fAnyListeners      = false;
            HttpSessionEvent evtActive = null;

            for (Iterator iter = mapAttributes.values().iterator();
                    iter.hasNext(); )
                {
                AttributeHolder holder = (AttributeHolder) iter.next();
                if (holder.isActivationListener())
                    {
                    Object oValue;
                    try
                        {
                        oValue = holder.getValue();
                        }
                    catch (WrapperException e)
                        {
                        // any deserialization issues are logged and propagated
                        boolean fStrict = getCollection().isStrict();
                        // Unreadable values are logged and skipped outside strict mode, and do not
                        // count as listeners. In strict mode the scan stops and the error is
                        // rethrown after the loop.
                        SessionHelper.logEventException(e, "sessionDidActivate(" + getId() + ')', !fStrict);
                        if (fStrict)
                            {
                            eUnhandled = e;
                            break;
                            }
                        continue;
                        }

                    fAnyListeners = true;

                    if (evtActive == null)
                        {
                        // One event instance is shared by every listener in this pass.
                        evtActive = new HttpSessionEvent(session);
                        }
                    try
                        {
                        ((HttpSessionActivationListener) oValue).sessionDidActivate(evtActive);
                        }
                    catch (EventDeathException e)
                        {
                        // ignore and continue with the next attribute
                        }
                    catch (RuntimeException e)
                        {
                        // HttpSessionActivationListener.sessionDidActivate has thrown an exception
                        boolean fStrict = getCollection().isStrict();
                        SessionHelper.logEventException(e, "sessionDidActivate(" + getId() + ')', !fStrict);
                        if (fStrict)
                            {
                            eUnhandled = e;
                            break;
                            }
                        }
                    }
                }
            // clean up the flag if no listeners found
            if (eUnhandled == null)
                {
                // After a clean scan the flag reflects whether any readable listener remains, so
                // later calls can skip the scan. After a failure it is left unchanged.
                setActivatableAttributes(fAnyListeners);
                }
            }

        if (eUnhandled != null)
            {
            throw eUnhandled;
            }
        }

    /**
     * Passivate the session by notifying the activation listeners among
     * the model session attributes and unbinding the HttpSession.
     *
     * @see HttpSessionActivationListener#sessionWillPassivate
     */
    protected void passivate()
        {
        if (!isActive())
            {
            return;
            }

        RuntimeException eUnhandled = null;

        // check all of the attributes
        Map mapAttributes = getAttributeMap();
        if (isActivatableAttributes() && !mapAttributes.isEmpty())
            {
            boolean fAnyListeners      = false;
            HttpSessionEvent evtPassive = null;

            for (Iterator iter = mapAttributes.values().iterator();
                    iter.hasNext(); )
                {
                AttributeHolder holder = (AttributeHolder) iter.next();
                if (holder.isActivationListener())
                    {
                    Object oValue;
                    try
                        {
                        oValue = holder.getValue();
                        }
                    catch (WrapperException e)
                        {
                        // any deserialization issues are logged and propagated
                        boolean fStrict = getCollection().isStrict();
                        SessionHelper.logEventException(e, "sessionWillPassivate(" + getId() + ')', !fStrict);
                        if (fStrict)
                            {
                            eUnhandled = e;
                            break;
                            }
                        continue;
                        }

                    fAnyListeners = true;

                    if (evtPassive == null)
                        {
                        // The event captures the session before it is detached below.
                        evtPassive = new HttpSessionEvent(getHttpSession());
                        }
                    try
                        {
                        ((HttpSessionActivationListener) oValue).sessionWillPassivate(evtPassive);
                        }
                    catch (EventDeathException e)
                        {
                        // ignore and continue with the next attribute
                        }
                    catch (RuntimeException e)
                        {
                        // HttpSessionActivationListener.sessionWillPassivate has thrown an exception
                        boolean fStrict = getCollection().isStrict();
                        SessionHelper.logEventException(e, "sessionWillPassivate(" + getId() + ')', !fStrict);
                        if (fStrict)
                            {
                            eUnhandled = e;
                            break;
                            }
                        }
                    }
                }
            // clean up the flag if no listeners found
            if (eUnhandled == null)
                {
                setActivatableAttributes(fAnyListeners);
                }
            }
        // The session is detached even when a strict-mode failure is about to be rethrown, so the
        // model always ends up passivated.
        setHttpSession(null);

        if (eUnhandled != null)
            {
            throw eUnhandled;
            }
        }

    /**
     * Called when the value is rebound.
     *
     * @param holderOld  the original holder or null if it is newly bound
     * @param holderNew  the new holder
     */
    protected void bind(AttributeHolder holderOld, AttributeHolder holderNew)
        {
        try
            {
            // Sets the flag whenever an activation listener is bound, so the next
            // activate/passivate scans the attributes again.
            if (holderNew.isActivationListener())
                {
                setActivatableAttributes(true);
                }

            Listeners listeners = getCollection().getHttpSessionAttributeListeners();
            boolean   fBindingOld   = holderOld != null
                ? holderOld.isBindingListener()
                : false;
            boolean   fBindingNew   = holderNew.isBindingListener();
            boolean   fListeners    = !listeners.isEmpty();

            if (fBindingOld || fBindingNew || fListeners)
                {
                String sName = extractAttributeName(holderNew.getName());
                HttpSessionBindingEvent evtOld = null;
                HttpSessionBindingEvent evtNew = null;
                RuntimeException eUnhandled = null;

                // check the original value
                boolean callListenerForOldValue = (fBindingOld || fListeners) && shallCallListener(holderOld);
                // In strict mode the old listener is always called. Otherwise it is called only
                // when the old value can be deserialized and is not null.
                if (fBindingOld && callListenerForOldValue)
                    {
                    evtOld = new HttpSessionBindingEvent(getHttpSession(), sName, holderOld);
                    Object oOld = evtOld.getValue();
                    if (oOld instanceof HttpSessionBindingListener)
                        {
                        try
                            {
                            ((HttpSessionBindingListener) oOld).valueUnbound(evtOld);
                            }
                        catch (EventDeathException e)
                            {
                            // ignore and continue with the new value
                            }
                        catch (RuntimeException e)
                            {
                            // HttpSessionBindingListener.valueUnbound has thrown an exception
                            boolean fStrict = getCollection().isStrict();
                            SessionHelper.logEventException(e,
                                "HttpSessionBindingListener.valueUnbound(" + getId() + ", " + sName + ')', !fStrict);
                            if (fStrict)
                                {
                                // In strict mode a failing valueUnbound aborts the rest of the
                                // notifications, but the finally block still updates both holders.
                                throw e;
                                }
                            }
                        }
                    }

                // check the new value
                if (fBindingNew)
                    {
                    evtNew = new HttpSessionBindingEvent(getHttpSession(), sName, holderNew);
                    Object oNew = evtNew.getValue();
                    if (oNew instanceof HttpSessionBindingListener)
                        {
                        try
                            {
                            ((HttpSessionBindingListener) oNew).valueBound(evtNew);
                            }
                        catch (EventDeathException e)
                            {
                            // EventDeathException from valueBound silently skips the general
                            // attribute listeners.
                            return;
                            }
                        catch (RuntimeException e)
                            {
                            // HttpSessionBindingListener.valueBound has thrown an exception
                            boolean fStrict = getCollection().isStrict();
                            SessionHelper.logEventException(e,
                                "HttpSessionBindingListener.valueBound(" + getId() + ", " + sName + ')', !fStrict);
                            if (fStrict)
                                {
                                throw e;
                                }
                            }
                        }
                    }

                // check the general listeners
                if (fListeners)
                    {
                    // When the old value is absent, or unreadable outside strict mode, the change
                    // is reported as attributeAdded rather than attributeReplaced.
                    boolean fAdded = holderOld == null ||
                        !callListenerForOldValue;
                    String sAction;
                    HttpSessionBindingEvent evt;
                    if (fAdded)
                        {
                        sAction = "attributeAdded";
                        // The binding event already built for the new value is reused when there
                        // is one.
                        evt     = (evtNew == null) ? new HttpSessionBindingEvent(getHttpSession(), sName, holderNew) : evtNew;
                        }
                    else
                        {
                        sAction = "attributeReplaced";
                        // The replaced event carries the old holder, so listeners see the previous
                        // value.
                        evt     = (evtOld == null) ? new HttpSessionBindingEvent(getHttpSession(), sName, holderOld) : evtOld;
                        }

                    EventListener[] alisteners = listeners.listeners();
                    int c = alisteners.length;
                    for (int i = 0; i < c; i++)
                        {
                        HttpSessionAttributeListener listener = (HttpSessionAttributeListener) alisteners[i];
                        try
                            {
                            if (fAdded)
                                {
                                listener.attributeAdded(evt);
                                }
                            else
                                {
                                listener.attributeReplaced(evt);
                                }
                            }
                        catch (EventDeathException e)
                            {
                            // EventDeathException stops the remaining listeners without reporting
                            // an error.
                            break;
                            }
                        catch (RuntimeException e)
                            {
                            // HttpSessionAttributeListener attribute event method has thrown an exception
                            boolean fStrict = getCollection().isStrict();
                            SessionHelper.logEventException(e,
                                "HttpSessionAttributeListener." + sAction + '(' +
                                getId() + ", " + sName + ')',
                                !fStrict);
                            if (fStrict)
                                {
                                eUnhandled = e;
                                break;
                                }
                            }
                        }
                    }

                // A strict-mode listener failure is rethrown only after the loop has been left.
                if (eUnhandled != null)
                    {
                    throw eUnhandled;
                    }
                }
            }
        finally
            {
            // The holder callbacks always run, even when a listener has thrown, so holder state
            // tracks the map regardless of listener errors.
            if (holderOld != null)
                {
                holderOld.onUnbound(true, false);
                }
            holderNew.onBound(holderOld);
            }
        }

    /**
     * Called when an attribute is unbound.
     *
     * @param holder  the bound value
     * @param fAll    if true then all attributes are being unbound
     */
    protected void unbind(AttributeHolder holder, boolean fAll)
        {
        try
            {
            Listeners listeners =
                    getCollection().getHttpSessionAttributeListeners();
            boolean fBinding = holder.isBindingListener();
            boolean fListeners = !listeners.isEmpty();
            if (fBinding || fListeners)
                {
                // Listeners are skipped entirely when the value is null or unreadable outside
                // strict mode.
                if (shallCallListener(holder))
                    {
                    String sName = extractAttributeName(holder.getName());
                    HttpSessionBindingEvent evt =
                            new HttpSessionBindingEvent(getHttpSession(),
                                    sName, holder);

                    RuntimeException eUnhandled = null;

                    if (fBinding)
                        {
                        Object oValue = evt.getValue();
                        if (oValue instanceof HttpSessionBindingListener)
                            {
                            try
                                {
                                ((HttpSessionBindingListener) oValue)
                                        .valueUnbound(evt);
                                }
                            catch (EventDeathException e)
                                {
                                // EventDeathException from valueUnbound skips the attribute
                                // listeners. onUnbound still runs through the finally block.
                                return;
                                }
                            catch (RuntimeException e)
                                {
                                // HttpSessionBindingListener.valueUnbound has thrown an exception
                                AbstractHttpSessionCollection collection = getCollection();
                                boolean fStrict = collection.isStrict();
                                // Failures here are logged only when the collection asks for
                                // invalidation exceptions, but in strict mode they are still
                                // rethrown.
                                if (collection.logInvalidationExceptions())
                                    {
                                    SessionHelper.logEventException(e, "HttpSessionBindingListener.valueUnbound(" + getId() + ", " + sName + ')', !fStrict);
                                    }
                                if (fStrict)
                                    {
                                    throw e;
                                    }
                                }
                            }
                        }

                    if (fListeners)
                        {
                        // Removal listeners are called in reverse registration order.
                        EventListener[] alisteners = listeners.listeners();
                        
                        // traverse the listeners in the reverse order
                        for (int i = alisteners.length-1; i >= 0; i--)
                            {
                            HttpSessionAttributeListener listener =
                                    (HttpSessionAttributeListener) alisteners[i];
                            try
                                {
                                listener.attributeRemoved(evt);
                                }
                            catch (EventDeathException e)
                                {
                                break;
                                }
                            catch (RuntimeException e)
                                {
                                AbstractHttpSessionCollection collection = getCollection();
                                boolean fStrict = collection.isStrict();
                                if (collection.logInvalidationExceptions())
                                    {
                                    // HttpSessionAttributeListener.attributeRemoved has thrown an exception
                                    SessionHelper.logEventException(e,
                                        "HttpSessionAttributeListener.attributeRemoved(" + getId() + ", " + sName + ')', !fStrict);
                                    }
                                if (fStrict)
                                    {
                                    eUnhandled = e;
                                    break;
                                    }
                                }
                            }
                        }

                    if (eUnhandled != null)
                        {
                        throw eUnhandled;
                        }
                    }
                }
            }
        finally
            {
            // The holder is always told it was unbound, with fAll passed through, whatever the
            // listeners did.
            holder.onUnbound(false, fAll);
            }
        }

    /**
     * Called to unbind the model instance from any allocated resources.
     */
    protected void unbind()
        {
        // loop since more attributes get added as a side effect
        // of unbinding the current ones
        RuntimeException eFirst  = null;
        Map mapAttr              = getAttributeMap();
        // Listeners may add attributes while others are being unbound, so the map is swept
        // repeatedly. The sweep is bounded at size + 1 passes; for example, 3 attributes allow at
        // most 4 passes, and attributes still present afterwards are left in the map.
        int cTries               = mapAttr.size() + 1;
        while (!mapAttr.isEmpty() && cTries-- > 0)
            {
            try
                {
                Iterator iter = mapAttr.entrySet().iterator();
                while (iter.hasNext())
                    {
                    Map.Entry entry      = (Map.Entry) iter.next();
                    AttributeHolder holder = (AttributeHolder) entry.getValue();
                    // Each holder is removed before its listeners run, so listeners reading the
                    // session no longer see it. A holder whose listener throws is not retried on
                    // the next pass.
                    iter.remove();
                    unbind(holder, true);
                    }
                }
            catch (ConcurrentModificationException e)
                {
                // lets try again
                }
            catch (RuntimeException e)
                {
                // do not let one failure to prevent removal of other
                // attributes
                if (eFirst == null)
                    {
                    // Only the first failure is kept. Later attributes are still unbound and that
                    // first failure is rethrown at the end.
                    eFirst = e;
                    }
                }
            }
        if (eFirst != null)
            {
            throw eFirst;
            }
        }

    protected void logAttributeSerializationFailure(AttributeHolder holder,
            Throwable e)
        {
        // Holders with a null internal value produce no log at all.
        Object o = holder.getInternalValue();
        if (o != null)
            {
            // we need to know which class has failed, so that we can report
            // it only once (this class might be serialized very often)
            Set setFailedSerClassNames = s_setFailedSerClassNames;
            // The set is static and shared by all models, so access to it is serialized.
            synchronized (setFailedSerClassNames)
                {
                String sClass = o.getClass().getName();
                // Each class is reported once per class loader. The name is recorded even when
                // WARNING is not loggable, so that class stays silent afterwards.
                if (setFailedSerClassNames.add(sClass))
                    {
                    if (LOGGER.isLoggable(Level.WARNING))
                        {
                        // this is the first serialization error for this
                        // attribute
                        String sName = extractAttributeName(holder.getName());
                        StringBuilder sb = new StringBuilder();
                        sb.append("Failed to serialize the ").append(sName)
                                .append(" attribute (of type \"").append(sClass);
                        if (LOGGER.isLoggable(Level.FINEST))
                            {
                            // The session id is included only at FINEST.
                            sb.append("\") for session ").append(getId());
                            }
                        // For a buffer overflow the value's toString() is skipped. Any failure
                        // from toString() is ignored so it cannot hide the original error.
                        if (!(e instanceof BufferOverflowException))
                            {
                            try
                                {
                                String sValue = holder.getValue().toString();
                                if (sValue != null)
                                    {
                                    sb.append("\nThe unserializable attribute value toString(): \"")
                                            .append(indentString(sValue, "    ", false))
                                            .append('"');
                                    }
                                }
                            catch (Throwable e1)
                                {
                                }
                            }
                        sb.append(".\nThe following exception occurred during its serialization: ")
                                .append(e).append('\n').append(getStackTrace(e))
                                .append("\n(Future serialization exceptions for this class will not be reported.)");
                        LOGGER.log(Level.WARNING, sb.toString());
                        }
                    }
                }
            }
        }

    /**
     * Invalidate this model.
     */
    protected void discard()
        {
        if (m_isSessionAccessDebugLoggingEnabled)
            {
            logDebugSessionAccess("Invalidated", null, null);
            }

        // The session is detached before the collection is cleared, because detaching uses the
        // collection's active cache. Afterwards every check fails as not usable.
        setHttpSession(null);
        setCollection(null);

        // Reference count and owner are reset together, so a discarded model reports no ownership.
        f_atomicRefs.set(0);

        m_threadOwner = null;

        // marking this model as stale
        m_mapAttributes      = null;
        // The local attribute map is dropped so a later lookup would ask the collection again.
        m_mapAttributesLocal = null;
        m_fValid             = false;
        }

    /**
     * Determine if this session model has been modified.
     *
     * @return true if this model has been modified
     */
    protected boolean isModified()
        {
        return m_fModified;
        }

    /**
     * Set the modified flag.
     *
     * @param fModified  the new value of the modified flag
     */
    protected void setModified(boolean fModified)
        {
        m_fModified = fModified;
        }

    /**
     * Set the "last-accessed-time" timestamp
     * (used to identify expired sessions).
     *
     * @param ldtLastAccessedTime  the "last-accessed-time" timestamp
     */
    protected void setLastAccessedTime(long ldtLastAccessedTime)
        {
        m_ldtLastAccessedTime = ldtLastAccessedTime;
        }

    /**
     * Return the "last-flushed-time" timestamp.
     *
     * @return the "last-flushed-time" timestamp
     */
    protected long getLastFlushedTime()
        {
        return m_ldtLastFlushedTime;
        }
    
    /**
     * Set the "last-flushed-time" timestamp.
     *
     * @param ldtLastFlushedTime the "last-flushed-time" timestamp
     */
    protected void setLastFlushedTime(long ldtLastFlushedTime)
        {
        m_ldtLastFlushedTime = ldtLastFlushedTime;
        }

    /**
     * Return true iff the last-access-time needs to be updated.
     *
     * @return true if the last-access-time needs to be updated and the session has not been explicitly modified
     */
    protected boolean isLastAccessTimeFlushRequired()
        {
        // The timestamp-only write becomes due once the time since the last flush exceeds max(10,
        // interval >>> 6) seconds, about 1/64 of the interval. For example, an interval of 1800 s
        // gives 1800 >>> 6 = 28 s, and 300 s gives 4, so the floor of 10 s applies. A negative
        // interval shifts unsigned into a very large value (-1 >>> 6 = 67108863 s), so such
        // sessions practically never need the write. The check only applies to unmodified models,
        // and getMaxInactiveInterval throws unless the model is valid.
        return !isModified()
                && getCollection().getCurrentTime() - getLastFlushedTime() > Math
                        .max(10, getMaxInactiveInterval() >>> 6) * 1000L;
        }

    /**
     * Return the Set of threads that are known to have access to this model.
     *
     * @return  the set of Threads
     */
    protected Set<Thread> getEnteredThreads()
        {
        return m_owningThreads;
        }

    /**
     * Add the current thread to the set of threads that have entered the
     * model.
     */
    protected void addEnteredThread()
        {
        // The set is created lazily and synchronized, so threads may add concurrently.
        if (m_owningThreads == null)
            {
            m_owningThreads = Collections.synchronizedSet(new HashSet<Thread>());
            }
        m_owningThreads.add(Thread.currentThread());
        }

    /**
     * Remove the current thread from the set of threads that have entered the
     * model.
     */
    protected void removeEnteredThread()
        {
        // Must follow addEnteredThread(), since the set is only created there.
        m_owningThreads.remove(Thread.currentThread());
        }

    /**
     * Return the Thread that has locked this model.
     *
     * @return the thread owner
     */
    protected Thread getThreadOwner()
        {
        return m_threadOwner;
        }

    /**
     * Attempt to obtain thread ownership of this model's id.
     *
     * @return the result of the collection's obtainThreadOwnership
     */
    protected boolean obtainThreadOwnership()
        {
        return getCollection().obtainThreadOwnership(getId());
        }

    /**
     * Release thread ownership of this model's id.
     *
     * @return true if thread ownership of this model's id was released
     */
    protected boolean releaseThreadOwnership()
        {
        // After discard() the collection is gone, so this logs with a stack trace and reports
        // false instead of failing.
        if (getCollection() == null)
            {
            LOGGER.log(Level.WARNING, "releaseThreadOwnership session = " + getId() + " was unable to releaseThreadOwnership.");
            LOGGER.log(Level.INFO, Base.getStackTrace());
            return false;
            }
        return getCollection().releaseThreadOwnership(getId());
        }

    /**
     * Check if the model is owned by the current thread.
     *
     * @return  true if the current thread is the thread owner
     */
    protected boolean isOwnedByThisThread()
        {
        // make up for the lack of release/set atomicity: there's sure no owner
        // if the reference counter is 0
        if (getReferenceCount() == 0)
            {
            // exit() decrements the count before clearing the owner, so for a moment the owner may
            // still be set at count zero. Checking the count first makes that window report no
            // ownership.
            return false;
            }

        // NOTE: ownership checking is always done against the current thread
        if (getCollection().isThreadLockingEnforced())
            {
            return m_threadOwner == Thread.currentThread();
            }
        // Without thread locking, any thread counts as owner while the count is non-zero.
        return true;
        }

    /**
     * Return the current reference count of this model.
     *
     * @return the current reference count
     */
    public int getReferenceCount()
        {
        return f_atomicRefs.get();
        }

    /**
     * Set the reference counter of this model to zero.
     */
    public void resetReferenceCount()
        {
        f_atomicRefs.set(0);
        }

    /**
     * Enter the model, incrementing the reference count.
     */
    protected void enter()
        {
        // With thread locking enforced, the first entrant becomes the owner and the count is set
        // to 1 rather than incremented. Re-entry is only allowed for that same thread.
        if (getCollection().isThreadLockingEnforced())
            {
            Thread threadCurrent = Thread.currentThread();
            if (m_threadOwner == null)
                {
                m_threadOwner = threadCurrent;
                f_atomicRefs.set(1);
                }
            else
                {
                azzert(m_threadOwner == threadCurrent);
                f_atomicRefs.incrementAndGet();
                }
            }
        else
            {
            f_atomicRefs.incrementAndGet();
            }
        }

    /**
     * Exit the model, decrementing the reference count.
     */
    protected void exit()
        {
        // The compare-and-set loop never takes the count below zero, so an extra exit() at zero
        // does nothing. Only the thread whose decrement moves the count from 1 to 0 clears the
        // owner.
        int cRefs = f_atomicRefs.get();
        while (cRefs > 0)
            {
            if (f_atomicRefs.compareAndSet(cRefs, cRefs - 1))
                {
                if (cRefs == 1)
                    {
                    // the last reference is gone; clear the owner
                    m_threadOwner = null;
                    }
                break;
                }

            cRefs = f_atomicRefs.get();
            }
        }

    /**
     * Called at the end of session request handling.
     */
    protected void flush()
        {
        AbstractHttpSessionCollection collection = getCollection();
        String sId = getId();
        boolean fLocal = isLocal();

        // check if the session has just become distributed
        if (fLocal)
            {
            HttpSessionCollection.SessionDistributionController
                    controller = collection.getDistributionController();
            azzert(controller != null,
                    "local sessions are unsupported without a session distribution controller");

            if (controller.isSessionDistributed(this))
                {
                // the session has just been distributed;
                // remove it from the local cache and mark the model as
                // distributed (i.e. non-local).
                AbstractHttpSessionCollection.removeBlind(collection.getLocalCache(), sId);

                // The cached attribute map was built for local mode. Clearing it makes the next
                // getAttributeMap() rebuild it as chained or distributed now that m_fLocal is
                // false.
                m_mapAttributes      = null;
                fLocal = m_fLocal = false;
                }
            }

        // passivate the session unless it is stuck in the memory
        if (!fLocal && !collection.isStuck(sId))
            {
            // Local sessions and sessions the collection reports as stuck stay active. All other
            // sessions give up their HttpSession at the end of the request.
            passivate();
            }

        // A timestamp-only write is chosen only when nothing was modified. Suspect attributes,
        // when enabled, count as a modification and force a full write instead.
        boolean fUpdateTimestampOnly = isLastAccessTimeFlushRequired();
        boolean isModified = (collection.isEnableSuspectAttributes()
            && isAnyAttributeSuspect()) || isModified();

        fUpdateTimestampOnly = fUpdateTimestampOnly && !isModified;

        // update the cache if modified or the timestamp is due
        if (fUpdateTimestampOnly || isModified)
            {
            flushAttributesAndPutModel(fLocal, fUpdateTimestampOnly);
            }

        // The re-created id is only exposed until the end of the request in which it was set.
        m_sNewId = null;
        }

    private boolean isAnyAttributeSuspect()
        {
        for (Iterator iter = getAttributeMap().values().iterator();
                iter.hasNext(); )
            {
            AttributeHolder holder = (AttributeHolder) iter.next();
            if (holder.isSuspect())
                {
                return true;
                }
            }
        return false;
        }

    private void flushAttributesAndPutModel(boolean fLocal,
            boolean fUpdateTimestampOnly)
        {
        AbstractHttpSessionCollection collection = getCollection();
        boolean fLogFlush = false;
        // An attribute whose flush throws is removed from the model without any log, so it is
        // neither written nor visible afterwards.
        Iterator iter = getAttributeMap().values().iterator();
        while (iter.hasNext())
            {
            try
                {
                AttributeHolder holder =
                    (AttributeHolder) iter.next();
                holder.flush();
                fLogFlush |= m_isSessionAccessDebugLoggingEnabled
                    && doLogAttribute(holder.getName());
                }
            catch (Exception e)
                {
                // failed to flush an attribute, remove it
                iter.remove();
                }
            }
        // The flush time is recorded before the cache write, so it advances even if the write
        // below fails.
        setLastFlushedTime(collection.getCurrentTime());
        if (fLogFlush)
            {
            LOGGER.log(Level.INFO, "Flushed recent set attribute(s) on session: "
                + getId() + " at " + getLastFlushedTime());
            }

        try
            {
            // Timestamp-only updates apply to distributed models. A distributed model without
            // application locking uses an optimistic update when session locking is enforced or
            // the modified-session optimization is off. Every other case, including all local
            // models, puts the whole model.
            if (fUpdateTimestampOnly && !fLocal)
                {
                collection.getCacheDelegator().updateModelTimestamp(this);
                }
            else if (!fLocal && !collection.isAppLockingEnforced()
                    && (collection.isSessionLockingEnforced()
                            || !m_optimizeModifiedSessionFlush))
                {
                collection.getCacheDelegator().optimisticModelUpdate(this);
                }
            else
                {
                collection.getCacheDelegator().putModel(this);
                }
            }
        finally
            {
            // The modified flag is cleared even if the cache write throws, so a failed write is
            // not repeated by the next flush unless the model changes again.
            setModified(false);
            }
        }

    // ----- ExternalizableLite interface ------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(ObjectInput in) throws IOException
        {
        // only ExternalizableLite serialization is supported
        throw new UnsupportedOperationException("only ExternalizableLite serialization is supported for session models");
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(ObjectOutput out) throws IOException
        {
        // only ExternalizableLite serialization is supported
        throw new UnsupportedOperationException("only ExternalizableLite serialization is supported for session models");
        }

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in) throws IOException
        {
        // Deserialization only fills a fresh instance; a non-null id marks an instance already in
        // use.
        if (m_sId != null)
            {
            // shouldn't be serialized in an active state
            throw new NotActiveException("deserialization cannot occur because session object is not in an initial state");
            }

        // check the version
        int nMagic = in.readInt();
        // The marker must match the value writeExternal writes first, or the stream is rejected.
        if (nMagic != MAGIC_V350)
            {
            throw new InvalidClassException("Session management version conflict; the Coherence*Web cluster must be upgraded to a consistent version.");
            }

        // The fields are read in exactly the order writeExternal writes them; a change on either
        // side must be mirrored on the other.
        m_ldtLastAccessedTime = in.readLong();
        m_nVersion            = in.readInt();
        m_ldtLastFlushedTime  = in.readLong();
        m_ldtCreationTime     = in.readLong();
        m_cMaxInactiveSeconds = in.readInt();
        m_fLocal              = in.readBoolean();
        m_fNew                = in.readBoolean();
        m_sId                 = ExternalizableHelper.readUTF(in);

        readAttributes(in);

        // m_fValid is transient, so a deserialized model is marked valid here.
        setValid(true);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out) throws IOException
        {
        if (m_sId == null)
            {
            // not a configured session instance
            throw new NotActiveException("serialization cannot occur because session object is not configured");
            }

        // The wrapper counts bytes so the serialized size can be reported to the collection
        // afterwards.
        WrapperDataOutputStream outWrapper = new WrapperDataOutputStream(out);

        // store the version
        outWrapper.writeInt(MAGIC_V350);

        outWrapper.writeLong(m_ldtLastAccessedTime);
        outWrapper.writeInt(m_nVersion);
        outWrapper.writeLong(m_ldtLastFlushedTime);
        outWrapper.writeLong(m_ldtCreationTime);
        outWrapper.writeInt(m_cMaxInactiveSeconds);
        outWrapper.writeBoolean(m_fLocal);
        outWrapper.writeBoolean(m_fNew);
        ExternalizableHelper.writeUTF(outWrapper, m_sId);

        writeAttributes(outWrapper);

        // A successful write means the cached copy matches, so the model is no longer modified.
        setModified(false);

        getCollection().onModelUpdate((int) outWrapper.getBytesWritten());
        }


    // ----- internal helpers -----------------------------------------

    protected void readAttributes(DataInput in) throws IOException
        {
        boolean fAnyListeners = false;
        // The count includes entries that failed to serialize. Each entry carries a leading flag,
        // and false entries have no data. For example, 3 counted with one failed write yields 2
        // attributes.
        int     cEntries      = ExternalizableHelper.readInt(in);

        if (cEntries > 0)
            {
            // Attributes are staged and then added to the distributed map directly, because
            // getAttributeMap() may return a chained map that would route by holder flag.
            Map mapAttributes = new HashMap();
            for (int i = 0; i < cEntries; i++)
                {
                // check an attribute value for validity
                if (in.readBoolean())
                    {
                    AttributeHolder holder = instantiateAttributeHolder();
                    holder.readExternal(in);

                    mapAttributes.put(holder.getName(), holder);
                    // track any possible listeners among the stored
                    // attributes, to avoid extra enumerations later
                    fAnyListeners |= holder.isActivationListener();
                    }
                }

            // do not use the getAttributeMap() here since it may return a
            // chained map
            getActualAttributeMap().putAll(mapAttributes);
            }
        // The flag is recomputed from the attributes read, and is false when there were none.
        setActivatableAttributes(fAnyListeners);
        }

    protected void writeAttributes(DataOutput out) throws IOException
        {
        // do not use getAttributeMap() here since it may return a chained map;
        // do not serialize locally cached attributes!

        // copy the values to synchronize against concurrent
        // changes of the map
        Object[] aoHolder = getActualAttributeMap().values().toArray();
        // The count is taken from a snapshot array, so it always matches the number of entries
        // written even if the map changes meanwhile. Local-only attributes are never written.
        int    cHolders = aoHolder.length;
        ExternalizableHelper.writeInt(out, cHolders);
        for (int i = 0; i < cHolders; i++)
            {
            AttributeHolder holder = (AttributeHolder) aoHolder[i];
            boolean fValid = true;
            try
                {
                // A failure before writing marks the entry invalid so the reader skips it, and the
                // session write continues.
                holder.prepareWrite();
                }
            catch (Exception e)
                {
                logAttributeSerializationFailure(holder, e);
                fValid = false;
                }
            out.writeBoolean(fValid);
            if (fValid)
                {
                try
                    {
                    holder.writeExternal(out);
                    }
                catch (IOException e)
                    {
                    logAttributeSerializationFailure(holder, e);
                    // A failure during the write itself leaves the stream partially written, so it
                    // is logged and propagated.
                    throw e;
                    }
                }
            }
        }

    protected String getDescription()
        {
        boolean fUsable = isUsable();
        boolean fLocked = false;

        AbstractHttpSessionCollection collection = getCollection();
        // Ownership is taken only when the collection exists.
        if (fUsable)
            {
            fLocked = collection.obtainThreadOwnership(getId());
            }
        try
            {
            if (fLocked)
                {
                collection.recordMapLocksState(
                    "AHSM.getDescription()->obtainThreadOwnership():" + m_sId,
                    "locked");
                }

            StringBuilder sb = new StringBuilder();
            sb.append("Collection is ").append(fUsable ? "usable" : "not usable")
                .append("\nHttpSession is ")
                .append((fUsable ?
                    (getHttpSession() == null ? "passivated" : "active") :
                    "not usable"))
                .append("\nId=").append(getId())
                .append("\nLocal=").append(isLocal())
                .append("\nVersion=").append(getVersion());
            if (fUsable)
                {
                sb.append("\nCreationTime=").append(formatDateTime(getCreationTime()))
                    .append("\nLastAccessedTime=").append(getLastAccessedTime())
                    .append("\nLastFlushedTime=").append(getLastFlushedTime())
                    .append("\nMaxInactiveInterval=").append(getMaxInactiveInterval())
                    .append("\nExpired=").append(isExpired())
                    .append("\nNew=").append(isNew())
                    .append("\nValid=").append(isValid())
                    .append("\nActivatable Attributes=").append(isActivatableAttributes());
                }
            // Attribute values are listed only when active, since getAttribute requires an active
            // model.
            if (fUsable && isActive())
                {
                sb.append("\nAttributes[]=");
                String[] asName = getAttributeNameArray();
                int c = asName.length;
                for (int i = 0; i < c; i++)
                    {
                    String sName = asName[i];
                    sb.append('\n')
                        .append(indentString(String.valueOf(sName), "  ", true))
                        .append('=')
                        .append(indentString(String.valueOf(getAttribute(sName)), "    ", false));
                    }
                }
            if (fUsable)
                {
                sb.append("\nModified=").append(isModified())
                    .append("\nThreadOwner=").append(m_threadOwner)
                    .append("\nReferenceCount=").append(f_atomicRefs.get())
                    .append("\nOwnedByThisThread=").append(isOwnedByThisThread());
                }

            return sb.toString();
            }
        finally
            {
            if (fLocked && collection.releaseThreadOwnership(getId()))
                {
                collection.removeMapLocksState(
                    "AHSM.getDescription()->obtainThreadOwnership():" + m_sId);
                }
            }
        }

    /**
     * Throw an exception iff this session model is not valid or is not
     * in an "active" state.
     *
     * @throws IllegalStateException if the model is not valid or not active
     */
    protected void checkActive()
        {
        checkValid();
        if (!isActive())
            {
            throw new IllegalStateException("session is not in a 'active' state (id=" + m_sId + ')');
            }
        }

    /**
     * Throw an exception iff the currently owning collection for this
     * session model is null or the model has been flagged as "not valid".
     *
     * @throws IllegalStateException if the collection is null or the model is marked as invalid
     */
    protected void checkValid()
        {
        // The states nest: active requires valid, and valid requires usable.
        checkUsable();
        if (!m_fValid)
            {
            throw new IllegalStateException("session is not in a 'valid' state (id=" + m_sId + ')');
            }
        }

    /**
     * Throw an exception iff the currently owning collection for this
     * session model is null.
     *
     * @throws IllegalStateException if the collection is null
     */
    protected void checkUsable()
        {
        if (m_collection == null)
            {
            throw new IllegalStateException("session is not in a 'usable' state (id=" + m_sId + ')');
            }
        }

    /**
     * Qualify the given attribute name using attribute naming strategy
     * specified for the corresponding collection.
     *
     * @param sAttribute  unqualified attribute name
     *
     * @return String fully qualified attribute name
     */
    protected String qualifyAttributeName(String sAttribute)
        {
        HttpSessionCollection.AttributeScopeController controller =
                getCollection().getScopeController();
        // Without a scope controller, names are used unchanged.
        return controller == null
               ? sAttribute
               : controller.qualifyAttributeName(sAttribute);
        }

    /**
     * Extract the unqualified attribute name using attribute naming strategy
     * specified for the corresponding collection.
     *
     * @param sAttribute  qualified attribute name
     *
     * @return String unqualified attribute name
     */
    protected String extractAttributeName(String sAttribute)
        {
        HttpSessionCollection.AttributeScopeController controller =
                getCollection().getScopeController();
        return controller == null
               ? sAttribute
               : controller.extractAttributeName(sAttribute);
        }

    /**
     * Extract the unqualified attribute names using attribute naming strategy
     * specified for the corresponding collection.
     *
     * @param asAttribute  array of qualified attribute names
     *
     * @return String[] unqualified attribute names
     *
     * @see #qualifyAttributeName
     */
    protected String[] extractAttributeNames(String[] asAttribute)
        {
        // A null or empty array is returned as given, and without a scope controller the names
        // come back unchanged.
        int cAttribute = asAttribute == null ? 0 : asAttribute.length;

        if (cAttribute > 0)
            {
            HttpSessionCollection.AttributeScopeController controller =
                    getCollection().getScopeController();

            if (controller != null)
                {
                int c = 0;
                for (int i = 0; i < cAttribute; i++)
                    {
                    // This compacts the array in place, overwriting the caller's array. Names the
                    // controller maps to null are dropped and the survivors slide left. For
                    // example, [a, b, c] where b maps to null becomes [a', c', ...], and the step
                    // below trims it to length 2.
                    if ((asAttribute[c] = controller.extractAttributeName(asAttribute[i])) != null)
                        {
                        c++;
                        }
                    }
                if (c < cAttribute)
                    {
                    // we need to trim the resulting array to the size
                    String[] as = new String[c];
                    System.arraycopy(asAttribute, 0, as, 0, c);
                    asAttribute = as;
                    }
                }
            }
        return asAttribute;
        }

    private boolean shallCallListener(AttributeHolder holderOld)
        {
        // if cluster is in strict mode, then always assume that
        // we should call the HttpSessionBindingListener.valueUnbound method
        if (getCollection().isStrict())
            {
            return true;
            }

        // check if the old value - if we can deserialize it - is null or not
        try
            {
            // A value that cannot be deserialized is treated as null, so no listener is called.
            return holderOld != null && holderOld.getValue() != null;
            }
        catch (WrapperException e)
            {
            // swallow the exception
            }
        return false;
        }

    /**
     * Instantiate a new AttributeHolder associated with this session model.
     *
     * @return a newly instantiated AttributeHolder
     */
    protected AttributeHolder instantiateAttributeHolder()
        {
        return new AttributeHolder(this);
        }

    /**
     * Instantiate a new AttributeHolder with the given name and value
     * and associated with this session model.
     *
     * @param sName  the value name
     * @param oValue  the value
     *
     * @return a newly instantiated, configured AttributeHolder
     */
    protected AttributeHolder instantiateAttributeHolder(String sName, Object oValue)
        {
        return new AttributeHolder(sName, oValue, this);
        }

    /**
     * Determine if the given object is "immutable", i.e. is unlikely that its
     * state would be modified in place.
     *
     * @param o  the object to check
     *
     * @return true if the given object is "immutable"
     */
    public static boolean isImmutable(Object o)
        {
        // Only these fixed JDK value types and Binary count. Other Number subclasses and all other
        // objects are treated as mutable.
        if (o instanceof Number)
            {
            return o     instanceof Byte
                || o     instanceof Short
                || o     instanceof Integer
                || o     instanceof Long
                || o     instanceof Float
                || o     instanceof Double
                || o     instanceof BigDecimal
                || o     instanceof BigInteger
                || false;
            }
        else
            {
            return o instanceof String
                || o instanceof Binary
                || o instanceof Boolean
                || o instanceof Character
                || false;
            }
        }

    /**
     * Log the session access with the specified event type.
     *
     * @param action  the action being logged
     * @param sName   the name of the attribute
     * @param oValue  the value of the attribute
     */
    private void logDebugSessionAccess(String action, String sName, Object oValue)
        {
        if (sName != null && doLogAttribute(sName))
            {
            LOGGER.log(Level.INFO, "SESSION " + action + ' ' + sName + '=' + oValue + " SessionId=" + getId());
            }
        }

    /**
     * Filter rule: entries are comma separated and trimmed, and a plain entry matches any name
     * that contains it. Without a "*" entry, only matching names are logged. With "*", the other
     * entries become exclusions and only non-matching names are logged. For example, "cart,user"
     * logs "cartItems", and "*,cart" logs every name except those containing "cart".
     */
    private boolean doLogAttribute(String sName)
        {
        String[] asAttributes = m_sessionAccessDebugLoggingFilter.split(",");

        boolean fInclude = false;
        boolean fMatch = false;
        // The scan can stop once both a "*" and a match have been seen, because the result is then
        // fixed at true.
        for (int i = 0, c = asAttributes.length; i < c && (!fMatch || !fInclude); i++)
            {
            String sAttributeFilter = asAttributes[i].trim();
            if ("*".equals(sAttributeFilter))
                {
                fInclude = true;
                }
            else if (!fMatch && sName.contains(sAttributeFilter))
                {
                fMatch = true;
                }
            }
        // Equal flags mean either "matched and no *" or "no match and *".
        return fMatch == fInclude;
        }


    // ------ constants ----------------------------------------------

    /**
     * An empty String array.
     */
    public String[] STRING_ARRAY = new String[0];

    /**
     * The "magic" number written at the start of the serialized session
     * model instance in order to discriminate between incoming serialized
     * objects in a mixed version cluster.
     */
    public static final int MAGIC_V350 = 1785231208;

    private static final Logger LOGGER =
            Logger.getLogger(AbstractHttpSessionModel.class.getName());


    // ------ data members -------------------------------------------

    /**
     * The owning collection.
     */
    private transient AbstractHttpSessionCollection m_collection;

    /**
     * The owning HttpSession.
     */
    private transient HttpSession m_session;

    /**
     * String identifier.
     */
    private String m_sId;

    /**
     * The string identifier of a re-created HttpSession for the same
     * HttpSession (after a previous invalidation).
     */
    private String m_sNewId;
    
    /**
     * Whether to optimize session attribute listeners.
     */
    private boolean m_fAttributeListenerOptimization;

    /**
     * "creation time" timestamp.
     */
    private long m_ldtCreationTime;

    /**
     * "last-accessed-time" timestamp.
     */
    private long m_ldtLastAccessedTime;

    /**
     * The "last-flushed-time" timestamp.
     */
    private long m_ldtLastFlushedTime;

    /**
     * "max-inactive-interval".
     */
    private int m_cMaxInactiveSeconds;

    /**
     * "isNew" flag.
     */
    private boolean m_fNew;

    /**
     * "isValid" flag.
     */
    private transient boolean m_fValid;

    /**
     * The version number based on which optimistic race condition
     * detection is performed.
     */
    private transient int m_nVersion;

    /**
     * True if the whole model is not distributed.
     */
    private boolean m_fLocal;

    /**
     * Reference counter for multiple/reentrant access
     */
    private final transient AtomicInteger f_atomicRefs = new AtomicInteger(0);

    /**
     * Lock owner thread. Present only if the reference count is > 0.
     */
    private transient Thread m_threadOwner;

    /**
     * Set of threads that have called into this model which may still be in
     * need of access when the ownership is released.
     */
    private transient Set<Thread> m_owningThreads;

    /**
     * True if some of the model data has been modified; false otherwise.
     */
    private transient boolean m_fModified;

    /**
     * Cache of the model's attributes.
     * This mapping is a cache of the m_mapAttributesActual and
     * m_mapAttributesLocal maps (see getAttributeMap()).
     */
    private transient Map m_mapAttributes;

    /**
     * The map of the model's distributed attributes.
     */
    private Map m_mapAttributesActual = new SegmentedHashMap();

    /**
     * The map of the model's local-only attributes.
     */
    private transient Map m_mapAttributesLocal;

    /**
     * Flag indicating if the session holds activatable attributes.
     */
    private boolean m_fActivateAttributes;

    /**
     * Guarded by synchronizing on the set itself in logAttributeSerializationFailure.
     */
    private static Set s_setFailedSerClassNames = new HashSet();

    /**
     * If true session access will be logged; false otherwise.
     */
    private boolean m_isSessionAccessDebugLoggingEnabled;

    /**
     * Attribute names to log session access for.  Applicable to when
     * m_isSessionAccessDebugLoggingEnabled is true.
     */
    private String m_sessionAccessDebugLoggingFilter;

    /**
     * True iff the modified session flush optimization is enabled.
     * When disabled (and neither application locking is enforced nor
     * the model is local), flush() uses the "optimisticModelUpdate"
     * call instead of putting the whole session model.
     */
    private boolean m_optimizeModifiedSessionFlush;

    /** 
     * Used to enable/disable the optimization of the 
     * {@link AbstractHttpSessionModel#flush()}
     */
    public static final String CTX_OPTIMIZE_MODIFIED_SESSIONS =
        "coherence.session.optimizeModifiedSessions";

    {
        // The instance initializer also runs for the no-argument constructor used by
        // deserialization, so every instance reads the setting.
        m_optimizeModifiedSessionFlush =
            Config.getBoolean(CTX_OPTIMIZE_MODIFIED_SESSIONS);
    }
    }
