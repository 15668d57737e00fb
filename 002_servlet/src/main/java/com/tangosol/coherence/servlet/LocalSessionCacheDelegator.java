package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.RemoveEntryProcessor;
import com.tangosol.util.Filter;
import com.tangosol.util.processor.ConditionalProcessor;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* Delegator that performs operations against the local and cluster session
* caches.
*/
public class LocalSessionCacheDelegator extends DefaultCacheDelegator
    {
    // ----- DefaultCacheDelegator methods ----------------------------------

    /**
    * Remove a model from the local and the cluster cache.
    *
    * @param col    the collection to which this model belongs to
    * @param model  the model to delete
    */
    @Override
    public void deleteModel(AbstractHttpSessionCollection col,
            AbstractHttpSessionModel model)
        {
        String sId = model.getId();
        // Both caches are cleared whether or not the model is local, since putModel always writes
        // the local cache.
        AbstractHttpSessionCollection.removeBlind(col.getLocalCache(), sId);
        AbstractHttpSessionCollection.removeBlind(col.getClusterCache(), sId);
        }

    /**
    * Put a model to the cache.
    *
    * @param model  the dirty model
    */
    @Override
    public void optimisticModelUpdate(AbstractHttpSessionModel model)
        {
        // Optimistic updates take the same path as a full put.
        putModel(model);
        }

    /**
    * Put a model to the local cache and, unless it is local, to the
    * cluster cache.
    *
    * @param model  the dirty model
    */
    @Override
    public void putModel(AbstractHttpSessionModel model)
        {
        String sId = model.getId();

        AbstractHttpSessionCollection collection = model.getCollection();
        AbstractHttpSessionCollection.putBlind(collection.getLocalCache(), sId, model);
        // Local models are kept only in the local cache; only non-local models reach the cluster
        // cache.
        if (!model.isLocal())
            {
            AbstractHttpSessionCollection.putBlind(collection.getClusterCache(), sId, model);
            }
        }

    /**
     * Return an {@link Iterator} over the local session ids.
     */
    @Override
    public Iterator getIteratorForPotentiallyExpiredLocalIds(AbstractHttpSessionCollection col)
        {
        Set<String> setLocalIds = col.getLocalSessionIds();
        return setLocalIds.iterator();
        }

    /**
    * Delete all expired sessions.
    *
    * @return the set of deleted session identifiers
    */
    @Override
    public Set<String> deleteExpiredSessions(AbstractHttpSessionCollection col)
        {
        NamedCache cacheCluster = col.getClusterCache();
        Filter     filter       = col.getSessionExpiryFilter();

        // Expiry is evaluated over the whole cluster cache; the removed keys are then dropped from
        // the local cache as well.
        Map map = cacheCluster.invokeAll(filter, new RemoveEntryProcessor(
                SessionHelper.isSyntheticSessionRemoveRequired()));
        if (map == null)
            {
            // A null result passes through unchanged; per the collection contract, null means
            // reaping is not supported.
            return null;
            }

        AbstractHttpSessionCollection.removeAllBlind(col.getLocalCache(), map.keySet());

        return map.keySet();
        }

    /**
    * Delete all expired local sessions.
    *
    * @return set with ids of deleted sessions (No snapshot isolation)
    */
    @Override
    public Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection col)
        {
        Set<String> setSessionId = col.getLocalSessonIdsSnapshot();

        NamedCache cacheCluster = col.getClusterCache();
        Filter     filter       = col.getSessionExpiryFilter();

        // Only the snapshot of local ids is tested, each entry passing through the expiry filter,
        // instead of scanning the whole cluster cache.
        Map mapResult = cacheCluster.invokeAll(setSessionId,
                new ConditionalProcessor(filter, new RemoveEntryProcessor(
                        SessionHelper.isSyntheticSessionRemoveRequired())));
        if (mapResult == null)
            {
            return null;
            }

        AbstractHttpSessionCollection.removeAllBlind(col.getLocalCache(), mapResult.keySet());

        return mapResult.keySet();
        }

    @Override
    public void flush(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model)
        {
        model.getId();

        // The remap is done before model.flush(), so the flush sees the model under its new id.
        if (model.getNewId() != null)
            {
            // if since the last flush a new id was generated we need to
            // re-map our model to the new id
            collection.remapSessionId(model);
            }

        model.flush();
        }
    }
