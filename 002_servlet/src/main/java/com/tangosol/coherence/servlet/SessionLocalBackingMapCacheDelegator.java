/*
 * Routes a session collection's model storage calls to its cluster cache. Reads, writes and local
 * key iteration go through SessionLocalHelper, while delete and containment checks call the
 * NamedCache directly. Expired sessions are removed by running a RemoveEntryProcessor over every
 * entry matching the collection's expiry filter, and the removed keys are returned. Optimistic and
 * timestamp updates both reduce to putModel, and flush writes only when the model's reference
 * count is exactly 1.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.RemoveEntryProcessor;
import com.tangosol.net.internal.SessionLocalHelper;
import com.tangosol.util.Filter;

import java.util.Iterator;
import java.util.Set;

/**
* Delegator of cache interactions to local cached data.
*/
public class SessionLocalBackingMapCacheDelegator
        implements CacheDelegator
    {
    /**
    * {@inheritDoc}
    */
    public void deleteModel(AbstractHttpSessionCollection hsc, AbstractHttpSessionModel model)
        {
        hsc.getClusterCache().remove(model.getId());
        }

    /**
    * {@inheritDoc}
    */
    public boolean containsKey(String sId, AbstractHttpSessionCollection hsc)
        {
        return hsc.getClusterCache().containsKey(sId);
        }

    /**
    * {@inheritDoc}
    */
    public void optimisticModelUpdate(AbstractHttpSessionModel model)
        {
        // No concurrent-change check is made here; this is the same unconditional put as putModel.
        putModel(model);
        }

    /**
    * {@inheritDoc}
    */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection hsc)
        {
        return SessionLocalHelper.getLocalKeysIterator(hsc.getClusterCache());
        }

    /**
    * {@inheritDoc}
    */
    public AbstractHttpSessionModel getModel(
            String sId, AbstractHttpSessionCollection hsc, boolean fLite)
        {
        try
            {
            // The fLite flag is ignored, so callers asking for a lite model get the same full
            // lookup.
            return (AbstractHttpSessionModel) SessionLocalHelper.get(hsc.getClusterCache(), sId);
            }
        catch (ClassCastException cce)
            {
            // A cached value that is not an AbstractHttpSessionModel is treated like a missing
            // entry and yields null.
            return null;
            }
        }

    /**
    * {@inheritDoc}
    */
    public AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection hsc)
        {
        return getModel(sId, hsc, /*fLite*/ false);
        }

    /**
    * {@inheritDoc}
    */
    public void putModel(AbstractHttpSessionModel model)
        {
        SessionLocalHelper.put(model.getCollection().getClusterCache(), model.getId(), model);
        }

    /**
    * {@inheritDoc}
    */
    public void updateModelTimestamp(AbstractHttpSessionModel model)
        {
        // Even a timestamp-only change rewrites the whole model through putModel.
        putModel(model);
        }

    /**
    * {@inheritDoc}
    */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Iterator getIteratorForPotentiallyExpiredLocalIds(AbstractHttpSessionCollection hsc)
        {
        // Returns the same local key iterator as getIteratorForPotentiallyExpiredIds.
        return SessionLocalHelper.getLocalKeysIterator(hsc.getClusterCache());
        }

    /**
    * {@inheritDoc}
    */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Set<String> deleteExpiredSessions(AbstractHttpSessionCollection hsc)
        {
        NamedCache    cacheCluster = hsc.getClusterCache();
        Filter        filter       = hsc.getSessionExpiryFilter();

        // The keys of the invokeAll result map are the ids of the sessions matched by the expiry
        // filter.
        return cacheCluster.invokeAll(filter, new RemoveEntryProcessor
            (SessionHelper.isSyntheticSessionRemoveRequired())).keySet();
        }

    /**
    * {@inheritDoc}
    */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection hsc)
        {
        NamedCache    cacheCluster = hsc.getClusterCache();
        Filter        filter       = hsc.getSessionExpiryFilter();

        // Same filter and processor as deleteExpiredSessions, so both methods remove the same set
        // of entries.
        return cacheCluster.invokeAll(filter, new RemoveEntryProcessor
            (SessionHelper.isSyntheticSessionRemoveRequired())).keySet();
        }

    /**
    * {@inheritDoc}
    */
    public void flush(AbstractHttpSessionCollection hsc, AbstractHttpSessionModel model)
        {
        String sId = model.getId();
        
        // With a reference count of 0 or 2, for example, nothing is remapped or written.
        if (model.getReferenceCount() == 1)
            {
            // if the id has changed, we will need to remap the session id
            String sIdNew = model.getNewId();
            if (sIdNew != null)
                {
                // Runs before model.flush(), so the flush follows the id change.
                hsc.remapSessionId(model);
                }
            
            model.flush();
            }
        }
    }
