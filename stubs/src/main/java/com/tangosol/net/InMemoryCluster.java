/*
 * Part of the stand-in for Oracle Coherence's com.tangosol.net package (not
 * available from any registry), written for this project: the in-memory cluster
 * behind CacheFactory. Every ConfigurableCacheFactory is one member; distributed
 * caches are shared by all members in the JVM and keep their values serialized
 * (by value); "local-*" caches belong to one member and keep them by reference.
 */
package com.tangosol.net;

import com.tangosol.net.management.Registry;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueExtractor;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;


/**
* The in-memory cluster (stand-in internals).
*/
class InMemoryCluster
        implements Cluster, CacheFactoryBuilder
    {
    // ----- cluster --------------------------------------------------------

    static synchronized InMemoryCluster get()
        {
        if (s_cluster == null)
            {
            s_cluster = new InMemoryCluster();
            }
        return s_cluster;
        }

    static synchronized void shutdown()
        {
        InMemoryCluster cluster = s_cluster;
        if (cluster != null)
            {
            cluster.m_fRunning = false;
            s_cluster = null;
            }
        }

    public Registry getManagement()
        {
        return m_registry;
        }

    /**
    * The local member is the one CacheFactory.getCache works through; it is
    * made the first time it is asked for.
    */
    public synchronized Member getLocalMember()
        {
        if (m_memberLocal == null)
            {
            m_memberLocal = new MemberFactory(this, m_cMembers.incrementAndGet());
            }
        return m_memberLocal;
        }

    /**
    * Every call gives a new factory: a new member of the cluster.
    */
    public ConfigurableCacheFactory getConfigurableCacheFactory(String sConfigURI, ClassLoader loader)
        {
        int nId = m_cMembers.incrementAndGet();
        m_registry.ensureNodeId(nId);
        return new MemberFactory(this, nId);
        }

    public void release(ConfigurableCacheFactory factory)
        {
        if (factory instanceof MemberFactory)
            {
            ((MemberFactory) factory).release();
            }
        }

    synchronized Storage ensureDistributed(String sName)
        {
        return m_mapStorage.computeIfAbsent(sName, s -> new Storage(s, true));
        }


    // ----- member ---------------------------------------------------------

    /**
    * One member: its factory, its local caches and its services.
    */
    static class MemberFactory
            implements ConfigurableCacheFactory, Member
        {
        MemberFactory(InMemoryCluster cluster, int nId)
            {
            m_cluster = cluster;
            m_nId     = nId;
            }

        public synchronized NamedCache ensureCache(String sCacheName, ClassLoader loader)
            {
            CacheHandle handle = m_mapHandle.get(sCacheName);
            if (handle == null || handle.m_fReleased || handle.m_service.isStale())
                {
                Storage storage = sCacheName.startsWith("local-")
                        ? new Storage(sCacheName, false)
                        : m_cluster.ensureDistributed(sCacheName);
                if (handle != null && !storage.m_fByValue && !handle.m_service.isStale())
                    {
                    // a released local cache keeps its data for this member
                    storage = handle.m_storage;
                    }
                handle = new CacheHandle(storage, new CacheServiceImpl(m_cluster, storage.m_fByValue), loader);
                m_mapHandle.put(sCacheName, handle);
                }
            return handle;
            }

        public synchronized Service ensureService(String sServiceName)
            {
            return m_mapService.computeIfAbsent(sServiceName, s -> new InvocationServiceImpl(m_cluster));
            }

        synchronized void release()
            {
            for (CacheHandle handle : m_mapHandle.values())
                {
                handle.release();
                }
            m_mapHandle.clear();
            m_mapService.clear();
            }

        public String getMemberName()
            {
            return "member" + m_nId;
            }

        public String toString()
            {
            return "Member(Id=" + m_nId + ')';
            }

        private final InMemoryCluster                    m_cluster;
        private final int                                m_nId;
        private final Map<String, CacheHandle>           m_mapHandle  = new HashMap<>();
        private final Map<String, InvocationServiceImpl> m_mapService = new HashMap<>();
        }


    // ----- services -------------------------------------------------------

    static class CacheServiceImpl
            implements DistributedCacheService, ServiceInfo
        {
        CacheServiceImpl(InMemoryCluster cluster, boolean fDistributed)
            {
            m_cluster      = cluster;
            m_fDistributed = fDistributed;
            }

        public ServiceInfo getInfo()
            {
            return this;
            }

        public String getServiceType()
            {
            return m_fDistributed ? TYPE_DISTRIBUTED : TYPE_LOCAL;
            }

        /**
        * The service of the distributed caches is "DistributedCache", that
        * of a member's local caches "LocalCache".
        */
        public String getServiceName()
            {
            return getServiceType();
            }

        public boolean isRunning()
            {
            return m_cluster.m_fRunning;
            }

        public boolean isLocalStorageEnabled()
            {
            return true;
            }

        boolean isStale()
            {
            return !m_cluster.m_fRunning;
            }

        private final InMemoryCluster m_cluster;
        private final boolean         m_fDistributed;
        }

    static class InvocationServiceImpl
            implements InvocationService, ServiceInfo
        {
        InvocationServiceImpl(InMemoryCluster cluster)
            {
            m_cluster = cluster;
            }

        public ServiceInfo getInfo()
            {
            return this;
            }

        public String getServiceType()
            {
            return "Invocation";
            }

        public String getServiceName()
            {
            return getServiceType();
            }

        public boolean isRunning()
            {
            return m_cluster.m_fRunning;
            }

        /**
        * Invocables run in this JVM, not deserialized: the loader is not needed.
        */
        public void setContextClassLoader(ClassLoader loader)
            {
            }

        private final InMemoryCluster m_cluster;
        }


    // ----- storage --------------------------------------------------------

    /**
    * The data of one cache, its listeners and its locks.
    */
    static class Storage
        {
        Storage(String sName, boolean fByValue)
            {
            m_sName    = sName;
            m_fByValue = fByValue;
            }

        final String                  m_sName;
        final boolean                 m_fByValue;
        final Map<Object, Object>     m_map       = new LinkedHashMap<>();
        final List<Registration>      m_listListener = new ArrayList<>();
        final Map<Object, LockHolder> m_mapLock   = new HashMap<>();
        }

    static class Registration
        {
        Registration(CacheHandle handle, MapListener listener)
            {
            m_handle   = handle;
            m_listener = listener;
            }

        final CacheHandle m_handle;
        final MapListener m_listener;
        }

    static class LockHolder
        {
        Thread m_thread;
        int    m_cHold;
        }

    /**
    * A change to dispatch to the listeners once the storage is unlocked.
    */
    static class Change
        {
        Change(int nId, Object oKey, Object oNew)
            {
            m_nId  = nId;
            m_oKey = oKey;
            m_oNew = oNew;
            }

        final int    m_nId;
        final Object m_oKey;
        final Object m_oNew;
        }


    // ----- cache handle ---------------------------------------------------

    /**
    * A member's handle to a cache.
    */
    static class CacheHandle
            extends AbstractMap
            implements NamedCache
        {
        CacheHandle(Storage storage, CacheServiceImpl service, ClassLoader loader)
            {
            m_storage = storage;
            m_service = service;
            m_loader  = loader;
            }

        // ----- NamedCache ---------------------------------------------

        public String getCacheName()
            {
            return m_storage.m_sName;
            }

        public CacheService getCacheService()
            {
            return m_service;
            }

        public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
            {
            // an index only speeds up queries; the filters are evaluated on
            // every entry anyway
            }

        public void addMapListener(MapListener listener)
            {
            synchronized (m_storage)
                {
                m_storage.m_listListener.add(new Registration(this, listener));
                }
            }

        public boolean lock(Object oKey)
            {
            return lock(oKey, 0L);
            }

        public boolean lock(Object oKey, long cWait)
            {
            Storage storage = m_storage;
            Thread  thread  = Thread.currentThread();
            long    ldtEnd  = cWait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + cWait;
            synchronized (storage)
                {
                while (true)
                    {
                    LockHolder holder = storage.m_mapLock.get(oKey);
                    if (holder == null)
                        {
                        holder = new LockHolder();
                        holder.m_thread = thread;
                        storage.m_mapLock.put(oKey, holder);
                        }
                    if (holder.m_thread == thread)
                        {
                        holder.m_cHold++;
                        return true;
                        }
                    long cRemain = ldtEnd - System.currentTimeMillis();
                    if (cRemain <= 0)
                        {
                        return false;
                        }
                    try
                        {
                        storage.wait(cRemain);
                        }
                    catch (InterruptedException e)
                        {
                        Thread.currentThread().interrupt();
                        return false;
                        }
                    }
                }
            }

        public boolean unlock(Object oKey)
            {
            Storage storage = m_storage;
            synchronized (storage)
                {
                LockHolder holder = storage.m_mapLock.get(oKey);
                if (holder == null || holder.m_thread != Thread.currentThread())
                    {
                    return false;
                    }
                if (--holder.m_cHold == 0)
                    {
                    storage.m_mapLock.remove(oKey);
                    storage.notifyAll();
                    }
                return true;
                }
            }

        // ----- InvocableMap -------------------------------------------

        public Object invoke(Object oKey, EntryProcessor processor)
            {
            List<Change> listChange = new ArrayList<>();
            Object       oResult;
            synchronized (m_storage)
                {
                oResult = process(oKey, processor, listChange);
                }
            dispatch(listChange);
            return oResult;
            }

        public Map invokeAll(Collection collKeys, EntryProcessor processor)
            {
            Map          mapResult  = new LinkedHashMap();
            List<Change> listChange = new ArrayList<>();
            synchronized (m_storage)
                {
                for (Object oKey : new ArrayList(collKeys))
                    {
                    Object oResult = process(oKey, processor, listChange);
                    if (oResult != null)
                        {
                        mapResult.put(oKey, oResult);
                        }
                    }
                }
            dispatch(listChange);
            return mapResult;
            }

        /**
        * Run the processor on every entry the filter accepts; null results
        * are left out of the returned map.
        */
        public Map invokeAll(Filter filter, EntryProcessor processor)
            {
            Map          mapResult  = new LinkedHashMap();
            List<Change> listChange = new ArrayList<>();
            synchronized (m_storage)
                {
                for (Object oKey : new ArrayList<>(m_storage.m_map.keySet()))
                    {
                    if (filter == null || filter.evaluate(new EntryImpl(oKey)))
                        {
                        Object oResult = process(oKey, processor, listChange);
                        if (oResult != null)
                            {
                            mapResult.put(oKey, oResult);
                            }
                        }
                    }
                }
            dispatch(listChange);
            return mapResult;
            }

        private Object process(Object oKey, EntryProcessor processor, List<Change> listChange)
            {
            EntryImpl entry   = new EntryImpl(oKey);
            Object    oResult = processor.process(entry);
            if (entry.m_fRemoved)
                {
                if (m_storage.m_map.containsKey(oKey))
                    {
                    m_storage.m_map.remove(oKey);
                    listChange.add(new Change(MapEvent.ENTRY_DELETED, oKey, null));
                    }
                }
            else if (entry.m_fSet)
                {
                boolean fPresent = m_storage.m_map.containsKey(oKey);
                Object  oNew     = toInternal(entry.m_oValue);
                m_storage.m_map.put(oKey, oNew);
                listChange.add(new Change(fPresent ? MapEvent.ENTRY_UPDATED : MapEvent.ENTRY_INSERTED,
                                          oKey, oNew));
                }
            return oResult;
            }

        // ----- Map ----------------------------------------------------

        public int size()
            {
            synchronized (m_storage)
                {
                return m_storage.m_map.size();
                }
            }

        public boolean containsKey(Object oKey)
            {
            synchronized (m_storage)
                {
                return m_storage.m_map.containsKey(oKey);
                }
            }

        public Object get(Object oKey)
            {
            Object oInternal;
            synchronized (m_storage)
                {
                oInternal = m_storage.m_map.get(oKey);
                }
            return fromInternal(oInternal);
            }

        public Object put(Object oKey, Object oValue)
            {
            Object oNew = toInternal(oValue);
            Object oOld;
            boolean fPresent;
            synchronized (m_storage)
                {
                fPresent = m_storage.m_map.containsKey(oKey);
                oOld     = m_storage.m_map.put(oKey, oNew);
                }
            dispatch(List.of(new Change(fPresent ? MapEvent.ENTRY_UPDATED : MapEvent.ENTRY_INSERTED,
                                        oKey, oNew)));
            return fromInternal(oOld);
            }

        public void putAll(Map map)
            {
            for (Object o : map.entrySet())
                {
                Map.Entry entry = (Map.Entry) o;
                put(entry.getKey(), entry.getValue());
                }
            }

        public Object remove(Object oKey)
            {
            Object  oOld;
            boolean fPresent;
            synchronized (m_storage)
                {
                fPresent = m_storage.m_map.containsKey(oKey);
                oOld     = m_storage.m_map.remove(oKey);
                }
            if (fPresent)
                {
                dispatch(List.of(new Change(MapEvent.ENTRY_DELETED, oKey, null)));
                }
            return fromInternal(oOld);
            }

        public void clear()
            {
            for (Object oKey : keySnapshot())
                {
                remove(oKey);
                }
            }

        public Set entrySet()
            {
            return new AbstractSet()
                {
                public int size()
                    {
                    return CacheHandle.this.size();
                    }

                public Iterator iterator()
                    {
                    Iterator iterKey = keySnapshot().iterator();
                    return new Iterator()
                        {
                        public boolean hasNext()
                            {
                            return iterKey.hasNext();
                            }

                        public Object next()
                            {
                            if (!iterKey.hasNext())
                                {
                                throw new NoSuchElementException();
                                }
                            m_oKey = iterKey.next();
                            return new SimpleEntry(m_oKey, CacheHandle.this.get(m_oKey))
                                {
                                public Object setValue(Object oValue)
                                    {
                                    super.setValue(oValue);
                                    return CacheHandle.this.put(getKey(), oValue);
                                    }
                                };
                            }

                        public void remove()
                            {
                            CacheHandle.this.remove(m_oKey);
                            }

                        private Object m_oKey;
                        };
                    }
                };
            }

        // ----- internal -----------------------------------------------

        void release()
            {
            m_fReleased = true;
            synchronized (m_storage)
                {
                m_storage.m_listListener.removeIf(reg -> reg.m_handle == this);
                }
            }

        private List keySnapshot()
            {
            synchronized (m_storage)
                {
                return new ArrayList(m_storage.m_map.keySet());
                }
            }

        private Object toInternal(Object oValue)
            {
            return m_storage.m_fByValue ? ExternalizableHelper.toBinary(oValue) : oValue;
            }

        private Object fromInternal(Object oInternal)
            {
            return m_storage.m_fByValue && oInternal != null
                    ? ExternalizableHelper.fromBinary((Binary) oInternal, m_loader)
                    : oInternal;
            }

        private void dispatch(List<Change> listChange)
            {
            if (listChange.isEmpty())
                {
                return;
                }
            List<Registration> listReg;
            synchronized (m_storage)
                {
                listReg = new ArrayList<>(m_storage.m_listListener);
                }
            for (Change change : listChange)
                {
                for (Registration reg : listReg)
                    {
                    CacheHandle handle = reg.m_handle;
                    MapEvent    evt    = new MapEvent(handle, change.m_oKey,
                            handle.fromInternal(change.m_oNew));
                    switch (change.m_nId)
                        {
                        case MapEvent.ENTRY_INSERTED:
                            reg.m_listener.entryInserted(evt);
                            break;
                        case MapEvent.ENTRY_UPDATED:
                            reg.m_listener.entryUpdated(evt);
                            break;
                        default:
                            reg.m_listener.entryDeleted(evt);
                            break;
                        }
                    }
                }
            }

        /**
        * The entry an EntryProcessor or a Filter works on; changes are
        * committed when the processor returns.
        */
        class EntryImpl
                implements InvocableMap.Entry, BinaryEntry
            {
            EntryImpl(Object oKey)
                {
                m_oKey = oKey;
                }

            public Object getKey()
                {
                return m_oKey;
                }

            public Object getValue()
                {
                if (m_fRemoved)
                    {
                    return null;
                    }
                if (!m_fSet)
                    {
                    m_oValue = fromInternal(m_storage.m_map.get(m_oKey));
                    m_fSet   = false;
                    }
                return m_oValue;
                }

            public Object setValue(Object oValue)
                {
                Object oOld = getValue();
                m_oValue   = oValue;
                m_fSet     = true;
                m_fRemoved = false;
                return oOld;
                }

            public boolean isPresent()
                {
                return !m_fRemoved && (m_fSet || m_storage.m_map.containsKey(m_oKey));
                }

            public void setValue(Object oValue, boolean fSynthetic)
                {
                setValue(oValue);
                }

            public Object getOriginalValue()
                {
                return fromInternal(m_storage.m_map.get(m_oKey));
                }

            public void remove(boolean fSynthetic)
                {
                m_fRemoved = true;
                m_fSet     = false;
                m_oValue   = null;
                }

            private final Object m_oKey;
            private Object       m_oValue;
            private boolean      m_fSet;
            private boolean      m_fRemoved;
            }

        final Storage          m_storage;
        final CacheServiceImpl m_service;
        final ClassLoader      m_loader;
        volatile boolean       m_fReleased;
        }


    // ----- data members ---------------------------------------------------

    private static InMemoryCluster s_cluster;

    private final Map<String, Storage> m_mapStorage = new HashMap<>();
    private final AtomicInteger        m_cMembers   = new AtomicInteger();
    private final Registry             m_registry   = new Registry();
    private volatile boolean           m_fRunning   = true;
    private MemberFactory              m_memberLocal;
    }
