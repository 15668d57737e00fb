package com.tangosol.coherence.servlet;

import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.RemoveEntryProcessor;
import com.tangosol.net.internal.SessionLocalHelper;
import com.tangosol.util.InvocableMap;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The default {@link CacheDelegator}: a local (not yet distributed) model is
 * kept in the collection's local session cache, a distributed one in the
 * clustered session cache.
 */
public class DefaultCacheDelegator
        implements CacheDelegator
    {
    /**
     * {@inheritDoc}
     */
    public void deleteModel(AbstractHttpSessionCollection col, AbstractHttpSessionModel model)
        {
        String sId = model.getId();
        AbstractHttpSessionCollection.removeBlind(col.getLocalCache(), sId);
        AbstractHttpSessionCollection.removeBlind(col.getClusterCache(), sId);
        }

    /**
     * {@inheritDoc}
     */
    public boolean containsKey(String sId, AbstractHttpSessionCollection col)
        {
        return col.getLocalCache().containsKey(sId) || col.getClusterCache().containsKey(sId);
        }

    /**
     * {@inheritDoc}
     */
    public void optimisticModelUpdate(AbstractHttpSessionModel model)
        {
        if (model.isLocal())
            {
            putModel(model);
            return;
            }

        NamedCache cache   = model.getCollection().getClusterCache();
        Object     oResult = cache.invoke(model.getId(), new VersionedPut(model));
        if (!Boolean.TRUE.equals(oResult))
            {
            throw new ConcurrentModificationException("session " + model.getId()
                    + " was modified by another request since it was read");
            }
        }

    /**
     * {@inheritDoc}
     */
    public Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection col)
        {
        Set<Object> setIds = new LinkedHashSet<Object>(col.getLocalCache().keySet());
        setIds.addAll(col.getClusterCache().keySet());
        return setIds.iterator();
        }

    /**
     * {@inheritDoc}
     */
    public Iterator getIteratorForPotentiallyExpiredLocalIds(AbstractHttpSessionCollection col)
        {
        Set<Object> setIds = new LinkedHashSet<Object>(col.getLocalCache().keySet());
        for (Iterator iter = SessionLocalHelper.getLocalKeysIterator(col.getClusterCache()); iter.hasNext(); )
            {
            setIds.add(iter.next());
            }
        return setIds.iterator();
        }

    /**
     * {@inheritDoc}
     */
    public AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection col, boolean fLite)
        {
        try
            {
            AbstractHttpSessionModel model = (AbstractHttpSessionModel) col.getLocalCache().get(sId);
            if (model == null)
                {
                model = (AbstractHttpSessionModel) col.getClusterCache().get(sId);
                }
            if (model != null && model.getCollection() == null)
                {
                model.setCollection(col);
                }
            return model;
            }
        catch (ClassCastException e)
            {
            return null;
            }
        }

    /**
     * {@inheritDoc}
     */
    public AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection col)
        {
        return getModel(sId, col, false);
        }

    /**
     * {@inheritDoc}
     */
    public void putModel(AbstractHttpSessionModel model)
        {
        String                        sId        = model.getId();
        AbstractHttpSessionCollection collection = model.getCollection();
        if (model.isLocal())
            {
            AbstractHttpSessionCollection.putBlind(collection.getLocalCache(), sId, model);
            }
        else
            {
            model.setVersion(model.getVersion() + 1);
            AbstractHttpSessionCollection.putBlind(collection.getClusterCache(), sId, model);
            }
        }

    /**
     * {@inheritDoc}
     */
    public void updateModelTimestamp(AbstractHttpSessionModel model)
        {
        putModel(model);
        }

    /**
     * {@inheritDoc}
     */
    public Set<String> deleteExpiredSessions(AbstractHttpSessionCollection col)
        {
        Map map = col.getClusterCache().invokeAll(col.getSessionExpiryFilter(),
                new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired()));
        Set<String> setIds = new LinkedHashSet<String>(map.keySet());
        setIds.addAll(col.getLocalCache().invokeAll(col.getSessionExpiryFilter(),
                new RemoveEntryProcessor(SessionHelper.isSyntheticSessionRemoveRequired())).keySet());
        return setIds;
        }

    /**
     * {@inheritDoc}
     */
    public Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection col)
        {
        return deleteExpiredSessions(col);
        }

    /**
     * {@inheritDoc}
     */
    public void flush(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model)
        {
        if (model.getNewId() != null)
            {
            // a new id was assigned since the last flush
            collection.remapSessionId(model);
            }
        model.flush();
        }

    // ----- inner class: VersionedPut --------------------------------------

    /**
     * Puts a model unless the stored one has another version than the
     * model was read with; the result is Boolean.TRUE when it was put.
     */
    protected static class VersionedPut
            implements InvocableMap.EntryProcessor
        {
        /**
         * @param model  the model to store
         */
        protected VersionedPut(AbstractHttpSessionModel model)
            {
            m_model = model;
            }

        /**
         * {@inheritDoc}
         */
        public Object process(InvocableMap.Entry entry)
            {
            AbstractHttpSessionModel model    = m_model;
            int                      nVersion = model.getVersion();
            AbstractHttpSessionModel current  = (AbstractHttpSessionModel) entry.getValue();
            if (current == null ? nVersion != 0 : current.getVersion() != nVersion)
                {
                // deleted or stored by another request since it was read
                return null;
                }
            model.setVersion(nVersion + 1);
            entry.setValue(model);
            return Boolean.TRUE;
            }

        /**
         * The model to store.
         */
        private final AbstractHttpSessionModel m_model;
        }
    }
