/*
 * Applies one entity change to the entity's Coherence cache by invoking an entry processor under
 * the entity's primary key. A caller builds an operation with a static factory, fills its change
 * set through addAttribute, addForeignKey and addCommand, may attach version data through
 * setVersionAccessorAndVersion, and then calls execute. execute picks insert, update, evict or
 * refresh by type, runs the matching processor against the NamedCache taken from the root
 * descriptor's EntityInfo, and times the call into the statistics. The result is recorded in the
 * TableOperation. Any mapping whose value cannot be extracted marks the operation incomplete, and
 * execute then skips the cache call.
 */
package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.filter.PresentFilter;
import com.tangosol.util.processor.ExtractorProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.eclipselink.coherence.integrated.internal.cache.CoherenceCacheHelper;
import oracle.toplink.goldengate.internal.OnError;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.VersionLockingPolicy;
import org.eclipse.persistence.indirection.IndirectCollection;
import org.eclipse.persistence.internal.descriptors.OptimisticLockingPolicy;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.helper.InvalidObject;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.AggregateObjectMapping;
import org.eclipse.persistence.mappings.AttributeAccessor;
import org.eclipse.persistence.mappings.CollectionMapping;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.ObjectReferenceMapping;
import org.eclipse.persistence.mappings.foundation.AbstractDirectMapping;
import org.eclipse.persistence.mappings.foundation.AbstractTransformationMapping;
import org.eclipse.persistence.sessions.DatabaseRecord;

/**
 * Represents an insert, update, evict or refresh operation on an entity in its Coherence cache.
 * Results of execution are added to the {@link TableOperation}.
 */
public class EntityOperation {

    /**
     * The factories below pass in the change set, so insert and update get a fresh EntityChangeSet
     * while evict and refresh get null; toString and isEmpty depend on that split.
     */
    EntityOperation(EntityOperationType type, ClassDescriptor entityDescriptor, Object primaryKey, EntityChangeSet change) {
        this.type = type;
        this.primaryKey = primaryKey;
        this.change = change;
        this.descriptor = entityDescriptor;
    }

    /**
     * Takes the descriptor from tableInfo; the ClassDescriptor overloads below build the same
     * operations from a descriptor passed directly.
     */
    public static EntityOperation evict(TableInfo tableInfo, Object primaryKey) {
        return new EntityOperation(EntityOperationType.EVICT, tableInfo.getEntityDescriptor(), primaryKey, null);
    }

    public static EntityOperation insert(TableInfo tableInfo, Object primaryKey) {
        return new EntityOperation(EntityOperationType.INSERT, tableInfo.getEntityDescriptor(), primaryKey, new EntityChangeSet());
    }

    public static EntityOperation update(TableInfo tableInfo, Object primaryKey) {
        return new EntityOperation(EntityOperationType.UPDATE, tableInfo.getEntityDescriptor(), primaryKey, new EntityChangeSet());
    }

    public static EntityOperation evict(ClassDescriptor entityDescriptor, Object primaryKey) {
        return new EntityOperation(EntityOperationType.EVICT, entityDescriptor, primaryKey, null);
    }

    /**
     * Lets the caller turn off the bidirectional-reference lookup for this eviction only; the
     * other factories leave the flag at its default of true, and only executeEvict reads it.
     */
    public static EntityOperation evict(ClassDescriptor entityDescriptor, Object primaryKey, boolean shouldUseBidirectonalReferences) {
        EntityOperation entityOperation = new EntityOperation(EntityOperationType.EVICT, entityDescriptor, primaryKey, null);
        entityOperation.useBidirectonalReferences = shouldUseBidirectonalReferences;
        return entityOperation;
    }

    public static EntityOperation insert(ClassDescriptor entityDescriptor, Object primaryKey) {
        return new EntityOperation(EntityOperationType.INSERT, entityDescriptor, primaryKey, new EntityChangeSet());
    }

    public static EntityOperation update(ClassDescriptor entityDescriptor, Object primaryKey) {
        return new EntityOperation(EntityOperationType.UPDATE, entityDescriptor, primaryKey, new EntityChangeSet());
    }

    /**
     * A refresh carries the entity or wrapper to write; it is handed to RefreshProcessor at
     * execution and printed by toString in place of a change set.
     */
    public static EntityOperation refresh(ClassDescriptor entityDescriptor, Object primaryKey, Object entityOrWrapper) {
        EntityOperation entityOperation = new EntityOperation(EntityOperationType.REFRESH, entityDescriptor, primaryKey, null);
        entityOperation.entityOrWrapper = entityOrWrapper;
        return entityOperation;
    }

    /**
     * The descriptor also decides the cache through getEntityInfo and the mappings
     * createEntityOrWrapper walks, so replacing it changes both.
     */
    public void setDescriptor(ClassDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public EntityOperationType getType() {
        return type;
    }

    public boolean isInsert() {
        return type == EntityOperationType.INSERT;
    }

    public boolean isUpdate() {
        return type == EntityOperationType.UPDATE;
    }

    public boolean isEvict() {
        return type == EntityOperationType.EVICT;
    }

    public boolean isRefresh() {
        return type == EntityOperationType.REFRESH;
    }

    public ClassDescriptor getDescriptor() {
        return descriptor;
    }

    public EntityInfo getEntityInfo() {
        // Reads the property from the root descriptor, so every subclass in an inheritance tree
        // resolves to the same EntityInfo and therefore the same cache.
        return (EntityInfo)descriptor.getRootDescriptor().getProperty("EntityInfo");
    }

    public boolean usesVersion() {
        // Version handling is keyed on the accessor alone; oldVersion may still be null when only
        // setVersionAccessor(row, session) was called.
        return versionAccessor != null;
    }

    public AttributeAccessor getVersionAccessor() {
        return versionAccessor;
    }

    public Object getOldVersion() { return oldVersion; }

    public boolean hasIncompleteAttributes() {
        // A non-null set, even an empty one handed to setIncompleteAttributes, makes execute skip
        // the cache call.
        return incompleteAttributes != null;
    }

    protected void setVersionAccessor(AttributeAccessor versionAccessor) {
        this.versionAccessor = versionAccessor;
    }

    protected void setOldVersion(Object oldVersion) {
        this.oldVersion = oldVersion;
    }

    public boolean shouldUseBidirectonalReferences() {
        return useBidirectonalReferences;
    }

    public void setUseBidirectonalReferences(boolean useBidirectonalReferences) {
        this.useBidirectonalReferences = useBidirectonalReferences;
    }

    public void setBidirectionalReferences(Collection<String> bidirectionalReferences) {
        // The execute paths overwrite this field whenever they load references from EntityInfo, so
        // a value set here only reaches a processor on paths that do not load them.
        this.bidirectionalReferences = bidirectionalReferences;
    }

    public Object getEntityOrWrapper() {
        return entityOrWrapper;
    }

    @Override
    public String toString() {
        // Example output: EntityOperation[UPDATE cacheName = <name>; pk = 7; uses version:
        // oldVersion = 3], then the change set on a new line if it is not empty. entityOrWrapper
        // is printed only when there is no change set.
        StringBuilder builder = new StringBuilder();
        builder.append("EntityOperation[").append(type).append(" cacheName = ").append(CoherenceCacheHelper.getCacheName(descriptor)).
            append("; pk = ").append(primaryKey).
            append(usesVersion() ? "; uses version" + (oldVersion != null ? ": oldVersion = " + oldVersion : "") : "").
            append(']');
        if (change != null) {
            if (!change.isEmpty()) {
                builder.append('\n');
                builder.append(change.toString());
            }
        } else if (entityOrWrapper != null) {
            builder.append('\n');
            builder.append(CoherenceAdapterHelper.toString(entityOrWrapper));
        }
        if (bidirectionalReferences != null) {
            builder.append("\nBidirectional references:\n");
            builder.append(bidirectionalReferences.toString());
        }
        if (incompleteAttributes != null) {
            builder.append("\nIncomplete non references:");
            for (DatabaseMapping mapping : incompleteAttributes) {
                builder.append("\n\t").append(TableInfo.getFullAttributeName(mapping));
            }
        }
        return builder.toString();
    }

    public EntityOperationResult execute(AbstractSession session, OnError onError, TableOperation tableOperation, boolean shouldEnableTopLinkGridClient, boolean fsyn,
                                         boolean honorRedundantInsert, CoherenceAdapterStatistics statistics) {
        // Shorthand that translates primary keys, with fsyn and honorRedundantInsert supplied
        // directly.
        return execute(session, onError, tableOperation, true, shouldEnableTopLinkGridClient, fsyn, honorRedundantInsert, statistics);
    }

    public EntityOperationResult execute(AbstractSession session, OnError onError, TableOperation tableOperation, boolean shouldEnableTopLinkGridClient,
                                         HotCacheConfiguration hotCacheConfiguration, CoherenceAdapterStatistics statistics) {
        // Shorthand that translates primary keys and reads fsyn and honorRedundantInsert from the
        // configuration.
        return execute(session, onError, tableOperation, true, shouldEnableTopLinkGridClient, hotCacheConfiguration, statistics);
    }

    public EntityOperationResult execute(AbstractSession session, OnError onError, TableOperation tableOperation, boolean shouldTranslatePks,
                                         boolean shouldEnableTopLinkGridClient, HotCacheConfiguration hotCacheConfiguration, CoherenceAdapterStatistics statistics) {
        // fsyn and honorRedundantInsert are looked up for this particular operation, so different
        // entities can run with different settings.
        return execute(session, onError, tableOperation, shouldTranslatePks, shouldEnableTopLinkGridClient, hotCacheConfiguration.getSyntheticPropertyValue(this),
                       hotCacheConfiguration.getHRIPropertyValue(this), statistics);
    }

    /**
     * Executes this EntityOperation unless it has incomplete attributes.
     * The result is returned and also added to {@code tableOperation}.
     */
    public EntityOperationResult execute(AbstractSession session, OnError onError, TableOperation tableOperation, boolean shouldTranslatePks, boolean shouldEnableTopLinkGridClient, boolean fsyn,
                                         boolean honorRedundantInsert, CoherenceAdapterStatistics statistics) {
        // The result starts marked failed, attempted and execute-failed. It is returned in that
        // state if the switch yields null or a RuntimeException is caught.
        EntityOperationResult processorResult = new EntityOperationResult();
        processorResult.setHasFailed(true);
        processorResult.setHasExecuteAttempted(true);
        processorResult.setHasExecuteFailed(true);
        try {
            // An operation with incomplete attributes is reported as failed but not attempted, and
            // the finally block still records it in tableOperation.
            if (hasIncompleteAttributes()) {
                CacheFactory.log(String.valueOf(this), CacheFactory.LOG_DEBUG);
                processorResult.setHasFailed(true);
                processorResult.setHasExecuteAttempted(false);
                processorResult.setHasExecuteFailed(false);
                return processorResult;
            }
            Object result = null;
            switch (type) {
                case INSERT:
                    result = executeInsert(session, onError, shouldTranslatePks, shouldEnableTopLinkGridClient, fsyn, honorRedundantInsert, statistics);
                    break;
                case UPDATE:
                    result = executeUpdate(onError, fsyn, statistics);
                    break;
                case EVICT:
                    // When the table operation changed a primary key, the eviction runs with fsyn
                    // forced to false whatever the caller passed.
                    result = executeEvict(tableOperation.isPriKeyUpdated ? false : fsyn, statistics);
                    break;
                case REFRESH:
                    result = executeRefresh(fsyn, statistics);
                    break;
            }
            if (result != null) {
                // A processor may return a bare Integer, which is wrapped by the int constructor.
                // Any other non-null value is cast, and a ClassCastException lands in the catch
                // below as a failed result.
                if (result instanceof Integer) {
                    processorResult = new EntityOperationResult(((Integer)result).intValue());
                } else {
                    processorResult = (EntityOperationResult)result;
                }
                // Any non-null result counts as attempted and not execute-failed; whether it
                // failed is left to the value the processor produced.
                processorResult.setHasExecuteAttempted(true);
                processorResult.setHasExecuteFailed(false);
            }
            return processorResult;
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught. The failed defaults stay, and the exception is
            // stored on the result for the caller to inspect.
            processorResult.setException(ex);
            return processorResult;
        } finally {
            // The finally block runs on every exit, including the early return for incomplete
            // attributes and the catch, so each call adds exactly one operation and result to
            // tableOperation.
            tableOperation.addOperationAndResult(this, processorResult);
            // At debug level every result is logged. Otherwise, at warn level, a table operation
            // whose only failure is this one is logged whole. With more failures, or an earlier
            // failure while this one succeeded, just this operation and its result are logged.
            if (CacheFactory.isLogEnabled(CacheFactory.LOG_DEBUG)) {
                CacheFactory.log(String.valueOf(processorResult), CacheFactory.LOG_DEBUG);
            } else if (CacheFactory.isLogEnabled(CacheFactory.LOG_WARN) && tableOperation.hasFailures()) {
                if (tableOperation.getNumberOfFailures() == 1 && processorResult.hasFailed()) {
                    CacheFactory.log("EntityOperation has failed in the following TableOperation:", CacheFactory.LOG_WARN);
                    CacheFactory.log(String.valueOf(tableOperation), CacheFactory.LOG_WARN);
                } else {
                    CacheFactory.log(String.valueOf(this), CacheFactory.LOG_WARN);
                    CacheFactory.log(String.valueOf(processorResult), CacheFactory.LOG_WARN);
                }
            }
        }
    }

    protected Object executeRefresh(boolean fsyn, CoherenceAdapterStatistics statistics) {
        EntityInfo entityInfo = getEntityInfo();
        NamedCache cache = entityInfo.getCache();
        
        // A refresh loads the references regardless of onError or useBidirectonalReferences, and
        // keeps them in the field so toString shows them.
        bidirectionalReferences = entityInfo.getBidirectionalReferences();

        CacheFactory.log(String.valueOf(this), CacheFactory.LOG_DEBUG);
        // The timer brackets only the invoke, so the statistic measures the cache round trip and
        // not the logging above.
        long startTime = System.nanoTime();
        Object result = cache.invoke(primaryKey,
                                     new RefreshProcessor(entityOrWrapper, bidirectionalReferences, fsyn) );
        long executionTime = System.nanoTime() - startTime;
        if (statistics != null) {
            statistics.addExecutionTimeObservation(cache,
                                                   CoherenceAdapterStatistics.OPERATION_TYPE.REFRESH.name(),
                                                   executionTime);
        }
        return result;
    }

    protected Object executeUpdate(OnError onError, boolean fsyn, CoherenceAdapterStatistics statistics) {
        EntityInfo entityInfo = getEntityInfo();
        NamedCache cache = entityInfo.getCache();
        EntityOperationResult processorResult = new EntityOperationResult();
        processorResult.setHasFailed(true);
        processorResult.setHasExecuteAttempted(true);
        processorResult.setHasExecuteFailed(true);
        // An update with nothing to change makes no cache call and is reported as not failed and
        // not attempted.
        if (change.isEmpty()) {
            CacheFactory.log(String.valueOf(this), CacheFactory.LOG_DEBUG);
            processorResult.setHasFailed(false);
            processorResult.setHasExecuteAttempted(false);
            processorResult.setHasExecuteFailed(false);
            return processorResult;
        }

        // References are loaded only for the Evict and Refresh error policies. Otherwise the
        // processors get whatever the field already holds, which is null unless
        // setBidirectionalReferences or an earlier run set it.
        if (onError == OnError.Evict || onError == OnError.Refresh) {
            bidirectionalReferences = entityInfo.getBidirectionalReferences();
        }
        CacheFactory.log(String.valueOf(this), CacheFactory.LOG_DEBUG);
        // With a version accessor, the version-aware processor receives the old version and the
        // version attribute's name together with the change set.
        if (versionAccessor != null) {
            long startTime = System.nanoTime();
            Object result = cache.invoke(primaryKey,
                                         new UpdateVersionProcessor(oldVersion, versionAccessor.getAttributeName(), change, onError, bidirectionalReferences, fsyn) );
            long executionTime = System.nanoTime() - startTime;
            if (statistics != null) {
                statistics.addExecutionTimeObservation(cache,
                                                       CoherenceAdapterStatistics.OPERATION_TYPE.UPDATE.name(),
                                                       executionTime);
            }
            return result;
        } else if (primaryKey != null) {
            long startTime = System.nanoTime();
            Object result = cache.invoke(primaryKey,
                                         new UpdateProcessor(change, onError, bidirectionalReferences, fsyn) );
            long executionTime = System.nanoTime() - startTime;
            if (statistics != null) {
                statistics.addExecutionTimeObservation(cache,
                                                       CoherenceAdapterStatistics.OPERATION_TYPE.UPDATE.name(),
                                                       executionTime);
            }
            return result;
        } else {
            // No primary key: apply the update to the entries present in the cache.
            long startTime = System.nanoTime();
            // invokeAll with PresentFilter runs the processor on every entry present in the cache,
            // and passes null for bidirectional references.
            Map resultMap = cache.invokeAll(PresentFilter.INSTANCE,
                                         new UpdateProcessor(change, onError, null, fsyn) );
            long executionTime = System.nanoTime() - startTime;
            if (statistics != null) {
                statistics.addExecutionTimeObservation(cache,
                                                       CoherenceAdapterStatistics.OPERATION_TYPE.UPDATE.name(),
                                                       executionTime);
            }
            if (!resultMap.isEmpty()) {
                // Only the first entry of the result map is kept, and which entry that is depends
                // on the map's iteration order. Its key is stored as this operation's primaryKey,
                // so later logging and toString show that key.
                Map.Entry entry = (Map.Entry)resultMap.entrySet().iterator().next();  // use the first entry
                primaryKey = entry.getKey();
                CacheFactory.log("EntityOperation has executed on pk = " + primaryKey, CacheFactory.LOG_DEBUG);
                return entry.getValue();
            } else {
                // No present entries means nothing was updated, and the update is reported as not
                // failed and not attempted.
                processorResult.setHasFailed(false);
                processorResult.setHasExecuteAttempted(false);
                processorResult.setHasExecuteFailed(false);
                return processorResult;
            }
        }
    }

    protected Object executeInsert(AbstractSession session, OnError onError, boolean shouldTranslatePks, boolean shouldEnableTopLinkGridClient, HotCacheConfiguration hotCacheConfiguration, CoherenceAdapterStatistics statistics) {
        // Resolves fsyn and honorRedundantInsert for this operation from the configuration and
        // delegates to the boolean overload.
        return executeInsert(session, onError, shouldTranslatePks, shouldEnableTopLinkGridClient, hotCacheConfiguration.getSyntheticPropertyValue(this),
                             hotCacheConfiguration.getHRIPropertyValue(this), statistics);
    }

    protected Object executeInsert(AbstractSession session, OnError onError, boolean shouldTranslatePks, boolean shouldEnableTopLinkGridClient, boolean fsyn,
                                   boolean honorRedundantInsert, CoherenceAdapterStatistics statistics) {
        EntityInfo entityInfo = getEntityInfo();
        NamedCache cache = entityInfo.getCache();

        // The entity is built from the change set at execution time and stored in entityOrWrapper,
        // replacing any earlier value.
        entityOrWrapper = createEntityOrWrapper(session, shouldEnableTopLinkGridClient, shouldTranslatePks);
        if (versionAccessor == null) {
            CacheFactory.log(String.valueOf(this), CacheFactory.LOG_DEBUG);
            long startTime = System.nanoTime();
            Object result = cache.invoke(primaryKey,
                                         new InsertProcessor(entityOrWrapper, onError, fsyn, honorRedundantInsert) );
            long executionTime = System.nanoTime() - startTime;
            // The result is normalised only to choose the statistic; the raw processor result is
            // what gets returned. Example: if the processor reports the object was already cached
            // and honorRedundantInsert is true, the time is recorded as REDUNDANT_INSERT. With
            // honorRedundantInsert false, the same time counts as INSERT.
            EntityOperationResult entityOperationResult = ensureEntityOperationResult(result);
            CoherenceAdapterStatistics.OPERATION_TYPE operationType = entityOperationResult.wasObjectInCache() && honorRedundantInsert ?
                    CoherenceAdapterStatistics.OPERATION_TYPE.REDUNDANT_INSERT :
                    CoherenceAdapterStatistics.OPERATION_TYPE.INSERT;
            if (statistics != null) {
                statistics.addExecutionTimeObservation(cache,
                                                       operationType.name(),
                                                       executionTime);
            }
            return result;
        } else {
            // As in executeUpdate, references are loaded only for the Evict and Refresh error
            // policies before the version-aware insert.
            if (onError == OnError.Evict || onError == OnError.Refresh) {
                bidirectionalReferences = entityInfo.getBidirectionalReferences();
            }
            CacheFactory.log(String.valueOf(this), CacheFactory.LOG_DEBUG);
            long startTime = System.nanoTime();
            Object result = cache.invoke(primaryKey,
                                         new InsertVersionProcessor(versionAccessor, entityOrWrapper, onError, bidirectionalReferences, fsyn, honorRedundantInsert) );
            long executionTime = System.nanoTime() - startTime;
            EntityOperationResult entityOperationResult = ensureEntityOperationResult(result);
            CoherenceAdapterStatistics.OPERATION_TYPE operationType = entityOperationResult.wasObjectInCache() && honorRedundantInsert ?
                    CoherenceAdapterStatistics.OPERATION_TYPE.REDUNDANT_INSERT :
                    CoherenceAdapterStatistics.OPERATION_TYPE.INSERT;
            if (statistics != null) {
                statistics.addExecutionTimeObservation(cache,
                                                       operationType.name(),
                                                       executionTime);
            }
            return result;
        }
    }

    protected Object executeEvict(boolean fsyn, CoherenceAdapterStatistics statistics) {
        EntityInfo entityInfo = getEntityInfo();
        NamedCache cache = entityInfo.getCache();

        // Eviction loads references according to useBidirectonalReferences rather than onError.
        // The flag is true unless the three-argument evict factory or setUseBidirectonalReferences
        // cleared it.
        if (useBidirectonalReferences) {
            bidirectionalReferences = entityInfo.getBidirectionalReferences();
        }
        CacheFactory.log(String.valueOf(this), CacheFactory.LOG_DEBUG);

        if (versionAccessor == null) {
            long startTime = System.nanoTime();
            Object result = cache.invoke(primaryKey,new EvictProcessor(bidirectionalReferences, fsyn));
            long executionTime = System.nanoTime() - startTime;
            if (statistics != null) {
                statistics.addExecutionTimeObservation(cache,
                                                       CoherenceAdapterStatistics.OPERATION_TYPE.EVICT.name(),
                                                       executionTime);
            }
            return result;
        } else {
            long startTime = System.nanoTime();
            // The version-aware eviction gets the old version and the accessor; the branch above
            // evicts by key with only the references and fsyn.
            Object result = cache.invoke(primaryKey,new EvictVersionProcessor(oldVersion, versionAccessor, bidirectionalReferences, fsyn));
            long executionTime = System.nanoTime() - startTime;
            if (statistics != null) {
                statistics.addExecutionTimeObservation(cache,
                                                       CoherenceAdapterStatistics.OPERATION_TYPE.EVICT.name(),
                                                       executionTime);
            }
            return result;
        }
    }

    /**
     * Converts a processor result to an {@code EntityOperationResult}; a null result yields a failed one.
     */
    private EntityOperationResult ensureEntityOperationResult(Object result) {
        // This failed result is the one returned for a null processor result.
        EntityOperationResult entityOperationResult = new EntityOperationResult();
        entityOperationResult.setHasFailed(true);
        entityOperationResult.setHasExecuteAttempted(true);
        entityOperationResult.setHasExecuteFailed(true);
        // Example: Integer 2 becomes new EntityOperationResult(2), and an EntityOperationResult
        // passes through unchanged. Any other type throws ClassCastException.
        return result == null ? entityOperationResult :
               result instanceof Integer ? new EntityOperationResult(((Integer)result).intValue()) :
                    (EntityOperationResult)result;
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    /** Creates an entity or a wrapper around TopLink Grid entity depending on if TopLink Grid is enabled. */
    public Object createEntityOrWrapper(AbstractSession session, boolean shouldUseTopLinkGrid, boolean shouldTranslatePks) {
        // A blank instance is built from the current descriptor, and the change set is merged into
        // it with TRUE.
        Object entity = descriptor.getObjectBuilder().buildNewInstance();
        change.merge(entity, Boolean.TRUE);
        // Element collections still null after the merge are filled with empty containers before
        // any wrapping happens.
        initializeElementCollections(descriptor, entity);
        if (shouldUseTopLinkGrid) {
            // With the grid enabled, the entity is decomposed and wrapped using the session and
            // shouldTranslatePks; without it, the plain entity is returned.
            Object entityOrWrapper = CoherenceCacheHelper.decomposeAndWrapEntity(entity, descriptor, session, shouldTranslatePks, true);
            // The wrapper entity may have additional attributes.
            change.merge(entityOrWrapper, Boolean.FALSE);
            return entityOrWrapper;
        } else {
            return entity;
        }
    }

    protected Object executeExtract() {
        EntityInfo entityInfo = getEntityInfo();
        NamedCache cache = entityInfo.getCache();
        // IdentityExtractor returns the whole cached value; executeExtractAndAddPriAttrs treats a
        // null result as a cache miss.
        return cache.invoke(primaryKey, new ExtractorProcessor(IdentityExtractor.INSTANCE) );
    }

    /**
     * Applies the change set to {@code updateEntity} and inserts it into the cache under {@code newPriKey}.
     */
    protected Object updateAndInsertEntity(AbstractSession session, Object updateEntity, Object newPriKey, OnError onError, boolean shouldTranslatePks,
                                              boolean shouldEnableTopLinkGridClient, boolean fsyn, boolean honorRedundantInsert, CoherenceAdapterStatistics statistics) {
        EntityInfo entityInfo = getEntityInfo();
        NamedCache cache = entityInfo.getCache();
        // The change set is applied in place to the existing entity before it is inserted under
        // the new key. The entry under the old key is not touched here.
        getChangeSet().update(updateEntity);
        // Uses the same processor choice as executeInsert, but keys the call by newPriKey and
        // times it as PK_CHANGE.
        if (versionAccessor == null) {
            long startTime = System.nanoTime();
            Object result = cache.invoke(newPriKey,
                                         new InsertProcessor(updateEntity, onError, fsyn, honorRedundantInsert) );
            long executionTime = System.nanoTime() - startTime;
            if (statistics != null) {
                statistics.addExecutionTimeObservation(cache,
                                                       CoherenceAdapterStatistics.OPERATION_TYPE.PK_CHANGE.name(),
                                                       executionTime);
            }
            return result;
        } else {
            if (onError == OnError.Evict || onError == OnError.Refresh) {
                bidirectionalReferences = entityInfo.getBidirectionalReferences();
            }
            long startTime = System.nanoTime();
            Object result = cache.invoke(newPriKey,
                                         new InsertVersionProcessor(versionAccessor, updateEntity, onError, bidirectionalReferences, fsyn, honorRedundantInsert) );
            long executionTime = System.nanoTime() - startTime;
            if (statistics != null) {
                statistics.addExecutionTimeObservation(cache,
                                                       CoherenceAdapterStatistics.OPERATION_TYPE.PK_CHANGE.name(),
                                                       executionTime);
            }
            return result;
        }
    }

    /**
     * Extracts the cached entity and, if found, adds the primary key attributes from {@code newRecord} to the change set.
     * Returns null if the entity is not in the cache.
     */
    protected Object executeExtractAndAddPriAttrs(AbstractSession session, List<DatabaseMapping> mappings, AbstractRecord newRecord) {
        // On a cache miss the method returns null before touching the change set.
        Object exRec = executeExtract();
        if( null == exRec) {
            return null;
        }
        if (mappings != null) {
            // add the new primary key attributes
            for (DatabaseMapping mapping : mappings) {
                // Only primary-key mappings are added, with forInsert false, so a key field
                // missing from newRecord is skipped rather than read as null.
                if (mapping.isPrimaryKeyMapping()) {
                    addAttribute(mapping, newRecord, session, false);
                }
            }
        }
        return exRec;
    }

    /** Inserts or updates the entity entityToInsert assuming its priKey is priKey. See {@link InsertProcessor} and {@link InsertVersionProcessor} for details. */
    protected Object executeInsertEntityForPriKey(Object entityToInsert, OnError onError, Object priKey, HotCacheConfiguration hotCacheConfiguration, CoherenceAdapterStatistics statistics) {
        // Resolves fsyn and honorRedundantInsert for this operation from the configuration and
        // delegates to the boolean overload.
        return executeInsertEntityForPriKey(entityToInsert, onError, priKey, hotCacheConfiguration.getSyntheticPropertyValue(this), hotCacheConfiguration.getHRIPropertyValue(this), statistics);
    }

    /** Inserts or updates the entity entityToInsert assuming its priKey is priKey. See {@link InsertProcessor} and {@link InsertVersionProcessor} for details. */
    protected Object executeInsertEntityForPriKey(Object entityToInsert, OnError onError, Object priKey, boolean fSyn, boolean honorRedundantInsert, CoherenceAdapterStatistics statistics) {
        EntityInfo entityInfo = getEntityInfo();
        NamedCache cache = entityInfo.getCache();

        // Same processor choice as executeInsert, but the entity is given by the caller, keyed by
        // priKey and timed as UPSERT.
        if (versionAccessor == null) {
            CacheFactory.log(String.valueOf(this), CacheFactory.LOG_DEBUG);
            long startTime = System.nanoTime();
            Object result = cache.invoke(priKey,
                                         new InsertProcessor(entityToInsert, onError, fSyn, honorRedundantInsert) );
            long executionTime = System.nanoTime() - startTime;
            if (statistics != null) {
                statistics.addExecutionTimeObservation(cache,
                                                       CoherenceAdapterStatistics.OPERATION_TYPE.UPSERT.name(),
                                                       executionTime);
            }
            return result;
        } else {
            if (onError == OnError.Evict || onError == OnError.Refresh) {
                bidirectionalReferences = entityInfo.getBidirectionalReferences();
            }
            CacheFactory.log(String.valueOf(this), CacheFactory.LOG_DEBUG);
            long startTime = System.nanoTime();
            Object result = cache.invoke(priKey,
                                         new InsertVersionProcessor(versionAccessor, entityToInsert, onError, bidirectionalReferences, fSyn, honorRedundantInsert) );
            long executionTime = System.nanoTime() - startTime;
            if (statistics != null) {
                statistics.addExecutionTimeObservation(cache,
                                                       CoherenceAdapterStatistics.OPERATION_TYPE.UPSERT.name(),
                                                       executionTime);
            }
            return result;
        }
    }

    /**
     * Initializes the null element collections of an object, including those in nested aggregates.
     * @param descriptor of an object
     * @param object to initialize
     * @return true if any mapping was initialized
     */
    protected boolean initializeElementCollections(ClassDescriptor descriptor, Object object) {
        boolean hasInitializedAMapping = false;
        Object aggregate;
        // Only this descriptor's mappings are visited, plus aggregates reached by recursion;
        // mappings of other kinds are left as they are.
        for (DatabaseMapping mapping : descriptor.getMappings()) {
            if (mapping.isElementCollectionMapping()) {
                // Element-collection maps that the helper identifies as keyed by an entity are
                // skipped and keep a null value.
                if (!CoherenceCacheHelper.isElementCollectionMapWithEntityKey(mapping)) {
                    Object elementCollection = mapping.getAttributeValueFromObject(object);
                     // Only null values are replaced, so a collection already set by the
                     // change-set merge is kept.
                     if (elementCollection == null) {
                         initializeCollection((CollectionMapping)mapping, object);
                         hasInitializedAMapping = true;
                     }
                 }
            } else if (mapping.isAggregateObjectMapping()) {
                aggregate = mapping.getAttributeValueFromObject(object);
                if (aggregate != null) {
                    // Recursion uses the aggregate's reference descriptor. A null aggregate is not
                    // created, and |= keeps the flag true once any level has initialized
                    // something.
                    hasInitializedAMapping |= initializeElementCollections(mapping.getReferenceDescriptor(), aggregate);
                }
            }
        }
        return hasInitializedAMapping;
    }

    protected void initializeCollection(CollectionMapping mapping, Object object) {
        // The container comes from the mapping's container policy. An IndirectCollection is
        // unwrapped to its delegate so the plain collection is what gets stored.
        Object container = mapping.getContainerPolicy().containerInstance();
        if (container instanceof IndirectCollection) {
            container = ((IndirectCollection)container).getDelegateObject();
        }
        mapping.setRealAttributeValueInObject(object, container);
    }

     /**
     * Adds a command to the change set.
     *
     * @param key of the command.
     * @param command see Command for descriptions.
     * @param reference a new reference that can be of various types depending on the command.
     */
    public void addCommand(Object key, EntityChangeSet.Command command, Object reference) {
        change.addCommand(key, command, reference);
    }

    /**
     * Adds a command with an empty reference to the change set.
     *
     * @param key of the command.
     * @param command see Command for descriptions.
     */
    public void addCommand(Object key, EntityChangeSet.Command command) {
        // Passes an empty Object array as the reference.
        change.addCommand(key, command, new Object[0]);
    }

    /**
     * Extracts the mapping's attribute value from {@code row} and adds it to the change set.
     * Values that can't be extracted are recorded as incomplete attributes; attributes absent from the row are ignored.
     */
    public void addAttribute(DatabaseMapping mapping, AbstractRecord row, AbstractSession session, boolean forInsert) {
        // forInsert is passed as hasAllFields, so for an insert every field is read even if the
        // row lacks it, and NOT_IN_ROW never comes back.
        Object attributeValue = extractNonReferenceAttributeValue(mapping, row, session, forInsert);
        if (NOT_IN_ROW.equals(attributeValue)) {
            // nothing to do - partial row does not have the attribute
        } else if (InvalidObject.instance.equals(attributeValue)) {
            if (incompleteAttributes == null) {
                // The set is created lazily, so it stays null until the first failed extraction,
                // which is what hasIncompleteAttributes tests.
                incompleteAttributes = new HashSet<DatabaseMapping>();
            }
            // The mapping is recorded and the change set is left untouched. A mapping added twice
            // is kept once because the collection is a HashSet.
            incompleteAttributes.add(mapping);
        } else {
            change.addAttribute(mapping.getAttributeAccessor(), attributeValue);
        }
    }

    /**
     * Returns the attribute value of a direct, aggregate or transformation mapping extracted from {@code row}.
     * @return {@code NOT_IN_ROW} if none of the mapping's fields are in {@code row};
     *         {@code InvalidObject.instance} if {@code mapping} is not supported or its value can't be extracted;
     *         an {@code IncompleteAggregateAccessor} for an aggregate with only part of its fields in {@code row}.
     */
    protected Object extractNonReferenceAttributeValue(DatabaseMapping mapping, AbstractRecord row, AbstractSession session, boolean hasAllFields) {
        // Mappings are checked in the order direct, aggregate, transformation. Any other kind logs
        // a warning and is reported as InvalidObject.instance, which addAttribute records as
        // incomplete.
        if (mapping.isAbstractDirectMapping()) {
            return extractDirectMappingAttributeValue((AbstractDirectMapping)mapping, row, session, hasAllFields);
        } else if (mapping.isAggregateObjectMapping()) {
            return extractAggregateValue((AggregateObjectMapping)mapping, row, session, hasAllFields);
        } else if (mapping.isTransformationMapping()) {
            return extractTransformationMappingAttributeValue((AbstractTransformationMapping)mapping, row, session, hasAllFields);
        } else  {
            CacheFactory.log(mapping.toString() + ": ignoring unsupported mapping.", CacheFactory.LOG_WARN);
            return InvalidObject.instance;
        }
    }

    /** Extracts the mapping attribute value if the field is in {@code row}, otherwise returns {@code NOT_IN_ROW}. */
    protected Object extractDirectMappingAttributeValue(AbstractDirectMapping mapping, AbstractRecord row, AbstractSession session, boolean hasAllFields) {
        DatabaseField field = mapping.getField();
        // Example: with hasAllFields false, a row holding the field with a null value reads null
        // and converts it, while a row lacking the field yields NOT_IN_ROW.
        if (hasAllFields || row.containsKey(field)) {
            Object fieldValue = row.get(field);
            return mapping.getObjectValue(fieldValue, session);
        } else {
            return NOT_IN_ROW;
        }
    }

    /**
     * Invokes the attribute transformer if all the mapping's fields are in {@code row};
     * otherwise returns {@code NOT_IN_ROW} if none are, or {@code InvalidObject.instance}.
     */
    protected Object extractTransformationMappingAttributeValue(AbstractTransformationMapping mapping, AbstractRecord row, AbstractSession session, boolean hasAllFields) {
        int nMappedFieldsInRow = 0;
        // Example: a mapping over three fields with two present in the row leaves
        // nMappedFieldsInRow at 2 and hasAllFields false. When hasAllFields arrives as true, the
        // count stays 0 but the first branch below is taken.
        if (!hasAllFields) {
            for (DatabaseField field : mapping.getFields()) {
                if (row.getFields().contains(field)) {
                    nMappedFieldsInRow++;
                }
            }
            hasAllFields = nMappedFieldsInRow == mapping.getFields().size();
        }
        if (hasAllFields) {
            // The transformer receives the whole row and a fresh instance of the owning
            // descriptor's class.
            return mapping.invokeAttributeTransformer(row, mapping.getDescriptor().getObjectBuilder().buildNewInstance(), session);
        } else if (nMappedFieldsInRow == 0) {
            return NOT_IN_ROW;
        } else {
            // The missing fields are the mapping's fields minus the row's fields, logged so the
            // warning names exactly what was absent.
            List<DatabaseField> missingFields = new ArrayList<DatabaseField>(mapping.getFields());
            missingFields.removeAll(row.getFields());
            CacheFactory.log(mapping.toString() + ": " + missingFields + " are not available, ignoring the mapping.", CacheFactory.LOG_WARN);
            return InvalidObject.instance;
        }
    }

    protected Object extractAggregateValue(AggregateObjectMapping mapping, AbstractRecord row, AbstractSession session, boolean hasAllFields) {
        IncompleteAggregateAccessor incompleteAggregateAccessor = null;
        Vector<DatabaseField> fields = mapping.getFields();
        // Example: an aggregate mapped to fields A, B and C. A row with A and C gives a count of 2
        // and an IncompleteAggregateAccessor. A row with none of them returns NOT_IN_ROW, and a
        // row with all three is treated as complete.
        if (!hasAllFields) {
            int nMappedFieldsInRow = 0;
            for (DatabaseField field : fields) {
                if (row.getFields().contains(field)) {
                    nMappedFieldsInRow++;
                }
            }
            if (nMappedFieldsInRow == fields.size()) {
                hasAllFields = true;
            } else if (nMappedFieldsInRow == 0) {
                return NOT_IN_ROW;
            } else {
                incompleteAggregateAccessor = new IncompleteAggregateAccessor();
                incompleteAggregateAccessor.setIsNullable(mapping.isNullAllowed());
            }
        }
        boolean hasNonNulls = true;
        // For a nullable aggregate the row is scanned for any non-null field. Only a complete row
        // with every field null turns the aggregate into null. A partial all-null row continues
        // with no instance, so the accessor can still record which nested values were present.
        if (mapping.isNullAllowed()) {
            hasNonNulls = false;
            for (DatabaseField field : fields) {
                if (row.get(field) != null) {
                    hasNonNulls = true;
                    break;
                }
            }
            if (!hasNonNulls && hasAllFields) {
                return null;
            }
        }
        ClassDescriptor referenceDescriptor = mapping.getReferenceDescriptor();
        if (referenceDescriptor.hasInheritance()) {
            if (!hasAllFields) {
                return InvalidObject.instance; // can't find out the exact subclass type without all discriminator fields
            }
            // The discriminator fields in the row decide the subclass, and its descriptor replaces
            // the reference descriptor for the nested mappings below.
            Class aggregateClass = referenceDescriptor.getInheritancePolicy().classFromRow(row, session);
            referenceDescriptor = mapping.getReferenceDescriptor(aggregateClass, session);
        }
        Object attributeValue = null;
        Object nestedAttributeValue;
        if (hasNonNulls) {
            // An instance is built only when some field is non-null, so attributeValue stays null
            // for a partial all-null row.
            attributeValue = referenceDescriptor.getObjectBuilder().buildNewInstance();
        }
        for (DatabaseMapping nestedMapping : referenceDescriptor.getMappings()) {
            if (!nestedMapping.isForeignReferenceMapping()) {
                nestedAttributeValue = extractNonReferenceAttributeValue(nestedMapping, row, session, hasAllFields);
                // A single nested value that cannot be extracted makes the whole aggregate
                // invalid.
                if (nestedAttributeValue == InvalidObject.instance) {
                    return InvalidObject.instance;
                } else if (nestedAttributeValue == NOT_IN_ROW) {
                    if (attributeValue != null) {
                        // The nested value is read from an empty record with hasAllFields true, so
                        // the built instance gets the mapping's value for a null field.
                        nestedAttributeValue = extractNonReferenceAttributeValue(nestedMapping, new DatabaseRecord(), session, true); // use default values
                        nestedMapping.setAttributeValueInObject(attributeValue, nestedAttributeValue);
                    }
                    // A nested NOT_IN_ROW can only come back when hasAllFields is false, and in
                    // that case the accessor was created above. It records the attribute as absent
                    // so the absent attribute is kept distinct from a null value.
                    incompleteAggregateAccessor.addNestedValue(nestedMapping.getAttributeAccessor(), NOT_IN_ROW);
                } else {
                    if (attributeValue != null) {
                        // A nested partial aggregate contributes its built value to this instance,
                        // while the nested accessor itself is what gets recorded in this accessor.
                        if (nestedAttributeValue instanceof IncompleteAggregateAccessor) {
                            nestedMapping.setAttributeValueInObject(attributeValue, ((IncompleteAggregateAccessor)nestedAttributeValue).getValue());
                        } else {
                            nestedMapping.setAttributeValueInObject(attributeValue, nestedAttributeValue);
                        }
                    }
                    if (incompleteAggregateAccessor != null) {
                        incompleteAggregateAccessor.addNestedValue(nestedMapping.getAttributeAccessor(), nestedAttributeValue);
                    }
                }
            } else {
                // Only object references inside a nullable, partial aggregate are tracked; every
                // other reference mapping is skipped.
                if (nestedMapping.isObjectReferenceMapping() && mapping.isNullAllowed() && !hasAllFields) {
                    int nNestedMappedFieldsInRow = 0;
                    boolean nestedHasNonNulls = false;
                    for (DatabaseField field : nestedMapping.getFields()) {
                        if (row.getFields().contains(field)) {
                            nNestedMappedFieldsInRow++;
                            if (row.get(field) != null) {
                                nestedHasNonNulls = true;
                                break;
                            }
                        }
                    }
                    Object nestedObjectReference = null;
                    // The reference is recorded as NOT_IN_ROW when none of its foreign-key fields
                    // are present, TRUE when a present field is non-null, and null when the
                    // present fields are all null. The loop stops at the first non-null field.
                    if (nNestedMappedFieldsInRow == 0) {  // all foreign key fields are missing
                        nestedObjectReference = NOT_IN_ROW;
                    } else if (nestedHasNonNulls) {
                        nestedObjectReference = Boolean.TRUE;
                    }
                    incompleteAggregateAccessor.addNestedObjectReference(nestedMapping.getAttributeName(), nestedObjectReference);
                }
            }
        }
        // The accessor is returned only if it recorded something. It carries the built value so
        // the parent aggregate can fetch it through getValue.
        if (incompleteAggregateAccessor != null && !incompleteAggregateAccessor.isEmpty()) {
            incompleteAggregateAccessor.setValue(attributeValue);
            return incompleteAggregateAccessor;
        }
        return attributeValue;
    }

    public void addForeignKey(ObjectReferenceMapping mapping, Object[] fk) {
        // Foreign keys are keyed by the full attribute name from TableInfo, the same name toString
        // prints for incomplete attributes. removeForeignKey must be given the same mapping to
        // reach the same entry.
        change.addForeignKey(TableInfo.getFullAttributeName(mapping), fk);
    }

    public void removeForeignKey(ObjectReferenceMapping mapping) {
        change.removeForeignKey(TableInfo.getFullAttributeName(mapping));
    }
    
    /**
     * Sets the version attribute accessor and the old version value from {@code row}
     * if the descriptor uses a {@code VersionLockingPolicy} and {@code row} has a non-null version field.
     */
    public void setVersionAccessorAndVersion(AbstractRecord row, AbstractSession session) {
        setVersionAccessorAndVersion(row, session, true);
    }
    
    public void setVersionAccessor(AbstractRecord row, AbstractSession session) {
        // Sets only the accessor, leaving oldVersion unchanged; execute then chooses the
        // version-aware processors with whatever oldVersion holds.
        setVersionAccessorAndVersion(row, session, false);
    }
    
    private void setVersionAccessorAndVersion(AbstractRecord row, AbstractSession session, boolean setVersion) {
        OptimisticLockingPolicy optimisticLockingPolicy = descriptor.getOptimisticLockingPolicy();
        if (optimisticLockingPolicy != null) {
            if (optimisticLockingPolicy instanceof VersionLockingPolicy) {
                VersionLockingPolicy policy = (VersionLockingPolicy)optimisticLockingPolicy;
                // When the row's version field is null, nothing is set, and the operation proceeds
                // with the processors that do not use a version.
                Object fieldValue = row.get(policy.getWriteLockField());
                if (fieldValue != null) {
                    AbstractDirectMapping versionMapping = policy.getVersionMapping();
                    setVersionAccessor(versionMapping.getAttributeAccessor());
                    if (setVersion) {
                        // The raw field value is converted by the version mapping into the
                        // attribute's type before it is stored as oldVersion.
                        setOldVersion(versionMapping.getObjectValue(fieldValue, session));
                    }
                }
            } else {
                // Any other optimistic locking policy is logged and ignored, so the version-aware
                // processors are not used for this descriptor.
                CacheFactory.log("Ignoring non version OptimisticLockingPolicy on " + descriptor, CacheFactory.LOG_WARN);
            }
        }
    }

    public boolean isEmpty() {
        // Only an update with an empty change set counts as empty. The && keeps evict and refresh,
        // whose change is null, from reading it.
        return type == EntityOperationType.UPDATE && change.isEmpty();
    }

    public void setChangeSet(EntityChangeSet change) {
        this.change = change;
    }

    public EntityChangeSet getChangeSet() {
        return change;
    }

    Set<DatabaseMapping> getIncompleteAttributes() {
        return incompleteAttributes;
    }

    void setIncompleteAttributes(Set<DatabaseMapping> incompleteAttributes) {
        this.incompleteAttributes = incompleteAttributes;
    }

    /**
     * A sentinel instance that extraction returns for an attribute absent from the row. Callers
     * compare against it with equals in addAttribute and with == in extractAggregateValue.
     */
    static final Object NOT_IN_ROW = new EvictProcessor(); // marker for attributes absent from a row

    private EntityOperationType type;
    private ClassDescriptor descriptor;
    /**
     * May be null for an update, which then runs on every present entry and adopts the first
     * result entry's key.
     */
    private Object primaryKey;
    /** Is null for EVICT and REFRESH */
    private EntityChangeSet change;
    /** null if there is no version */
    private AttributeAccessor versionAccessor;
    /**
     * Set only through setVersionAccessorAndVersion(row, session) or setOldVersion, so it can
     * remain null while versionAccessor is set.
     */
    private Object oldVersion;
    // Set at execution time.
    private Collection<String> bidirectionalReferences;
    /**
     * Defaults to true and is read only by executeEvict.
     */
    private boolean useBidirectonalReferences = true;
    /**
     * Mappings whose values could not be extracted; an operation that has any is not executed.
     */
    private Set<DatabaseMapping> incompleteAttributes;
    /** The entity or wrapper inserted into or refreshed in the cache. */
    private Object entityOrWrapper;
}
