/*
 * Gathers the per-table information for one entity descriptor, including inherited tables, and
 * turns changes in the entity's bidirectional object references into update operations on the
 * referenced tables. The constructor merges foreign-key infos and back-reference flags from the
 * supplied table infos. The createReferenceOperations overloads then walk those foreign keys,
 * match them by attribute name against reference primary keys, and register or unregister each
 * reference with the source table info. An optional per-primary-key store holds operations when
 * more than one table carries back references, and the Coherence cache with its loader type is
 * kept for callers.
 */
package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.net.NamedCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.eclipselink.coherence.integrated.internal.cache.WrapperInternal;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.internal.sessions.AbstractSession;

public class EntityInfo {

    private ClassDescriptor entityDescriptor;
    private NamedCache cache;
    /**
     * Resolved in the constructor only when a cache is given; stays null otherwise.
     */
    private CacheLoaderType cacheType;
    /**
     * Keyed by every table of the descriptor, in descriptor table order; the LinkedHashMap keeps
     * that order for translateObjectReferenceForeignKeysToPrimaryKeys.
     */
    private Map<DatabaseTable, EntityTableInfo> tableInfos;
    /**
     * Union of the foreign keys of all tables, in insertion order; the reference-operation methods
     * walk this map.
     */
    private HashMap<ForeignKey, ForeignKeyInfo> foreignKeyInfos;
    /**
     * Null until some table has bidirectional references, so null doubles as the "none" flag read
     * by hasBidirectionalReferences.
     */
    private Set<String> bidirectionalReferences;
    private boolean hasUnidirectionalBackReferences;
    /**
     * Created only when more than one table has back references; otherwise null, and
     * addToEntityOperationMaps must not be called.
     */
    private Map<Object, Map<ForeignKey, EntityOperation>> entityOperationMaps;

    public EntityInfo(ClassDescriptor entityDescriptor, Map<DatabaseTable, TableInfo> allTableInfos, NamedCache cache) {
        this.entityDescriptor = entityDescriptor;
        this.cache = cache;
        if (this.cache != null) {
            // the cache reports the ordinal of its loader type
            this.cacheType = CacheLoaderType.values()[(Integer) cache.invoke(null, CacheLoaderTypeProcessor.INSTANCE)];
        }
        List<DatabaseTable> tables = this.entityDescriptor.getTables();
        // With inheritance, all tables of the inheritance policy replace the descriptor's own
        // list.
        if (this.entityDescriptor.hasInheritance()) {
            tables = this.entityDescriptor.getInheritancePolicy().getAllTables();
        }
        tableInfos = new LinkedHashMap<>(tables.size());
        // Insertion-ordered so the reference walks follow table order; a foreign key present in
        // two tables keeps its first position but takes the later table's info.
        this.foreignKeyInfos = new LinkedHashMap<>(1, 1);
        int numTablesWithBackReferences = 0;
        for (DatabaseTable table : tables) {
            // Every table must have an entry in allTableInfos; a missing one yields null and the
            // next line fails with a NullPointerException.
            EntityTableInfo tableInfo = (EntityTableInfo) allTableInfos.get(table);
            tableInfos.put(table, tableInfo);
            foreignKeyInfos.putAll(tableInfo.getForeignKeyInfos());
            // Counts each table with either kind of back reference once, even if it has both.
            if ((tableInfo.hasBidirectionalReferences()) || (tableInfo.hasUnidirectionalBackReferences())) {
                numTablesWithBackReferences++;
                if (tableInfo.hasBidirectionalReferences()) {
                    if (this.bidirectionalReferences == null) {
                        this.bidirectionalReferences = new HashSet<>();
                    }
                    this.bidirectionalReferences.addAll(tableInfo.getBidirectionalReferences());
                }
                if (tableInfo.hasUnidirectionalBackReferences()) {
                    this.hasUnidirectionalBackReferences = true;
                }
            }
        }
        // Example: tables A and B both with back references give a count of 2 and create the
        // store; a single such table leaves it null.
        if (numTablesWithBackReferences > 1) {
            this.entityOperationMaps = new HashMap<>();
        }
    }

    /**
     * Returns the field itself, so changes made through it affect this object.
     */
    public Map<DatabaseTable, EntityTableInfo> getTableInfos() {
        return this.tableInfos;
    }

    /**
     * Null when no table has bidirectional references.
     */
    public Set<String> getBidirectionalReferences() {
        return this.bidirectionalReferences;
    }

    public boolean hasBidirectionalReferences() {
        return this.bidirectionalReferences != null;
    }

    public boolean hasUnidirectionalBackReferences() {
        return this.hasUnidirectionalBackReferences;
    }

    /**
     * Merges the given operations into those already stored for this primary key, creating the
     * entry on first use; an operation for the same foreign key replaces the earlier one. Empty
     * input leaves the store untouched, so no empty entry appears. Needs entityOperationMaps to
     * exist.
     */
    public void addToEntityOperationMaps(Object entityPrimaryKey, Map<ForeignKey, EntityOperation> entityOperationsMap) {
        if (!entityOperationsMap.isEmpty()) {
            Map<ForeignKey, EntityOperation> cachedEntityOperationsMap = this.entityOperationMaps.get(entityPrimaryKey);
            if (cachedEntityOperationsMap == null) {
                cachedEntityOperationsMap = new HashMap<>();
                this.entityOperationMaps.put(entityPrimaryKey, cachedEntityOperationsMap);
            }
            cachedEntityOperationsMap.putAll(entityOperationsMap);
        }
    }

    /**
     * Takes out and returns the stored operations for the key, or null when there are none or no
     * store was created.
     */
    public Map<ForeignKey, EntityOperation> removeFromEntityOperationMaps(Object entityPrimaryKey) {
        if (this.entityOperationMaps != null) {
            return this.entityOperationMaps.remove(entityPrimaryKey);
        }
        return null;
    }

    /**
     * Builds one update operation per bidirectional reference found in objectReferencePrimaryKeys,
     * keyed by foreign key, and adds or removes it as a target reference on the source table info
     * depending on shouldAdd. Names left over after all foreign keys are walked raise
     * IllegalStateException.
     */
    public Map<ForeignKey, EntityOperation> createReferenceOperations(Map<String, Object> objectReferencePrimaryKeys, Object entityPrimaryKey, boolean shouldAdd, boolean shouldAddEmptyOperationsForNulls) {
        HashMap<String, Object> copyObjectReferencePrimaryKeys;
        // Seeds every bidirectional attribute name with null so that each one is consumed below;
        // this requires bidirectionalReferences to be non-null. Given keys overwrite the nulls.
        if (shouldAddEmptyOperationsForNulls) {
            copyObjectReferencePrimaryKeys = new HashMap<>(this.bidirectionalReferences.size());
            for (String attributeName : this.bidirectionalReferences) {
                copyObjectReferencePrimaryKeys.put(attributeName, null);
            }
            if (objectReferencePrimaryKeys != null) {
                copyObjectReferencePrimaryKeys.putAll(objectReferencePrimaryKeys);
            }
        } else {
            // Without seeding, the map must be non-null; copying keeps the caller's map intact
            // while entries are removed.
            copyObjectReferencePrimaryKeys = new HashMap<>(objectReferencePrimaryKeys);
        }
        Map<ForeignKey, EntityOperation> entityOperationsMap = new HashMap<>();
        Iterator<Map.Entry<ForeignKey, ForeignKeyInfo>> it = this.foreignKeyInfos.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ForeignKey, ForeignKeyInfo> entry = it.next();
            ForeignKeyInfo fkInfo = entry.getValue();
            // Only foreign keys mapped in both directions count as bidirectional references.
            if ((fkInfo.sourceToTargetMapping != null) && (fkInfo.targetToSourceMapping != null)) {
                String attributeName = fkInfo.sourceToTargetMapping.getAttributeName();
                // Removing marks the name as matched; a null result means either no key or a null
                // key for this attribute.
                Object targetReferencePk = copyObjectReferencePrimaryKeys.remove(attributeName);
                if (targetReferencePk != null) {
                    EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, targetReferencePk);
                    EntityTableInfo tableInfo = this.tableInfos.get(fkInfo.sourceTableInfo);
                    if (shouldAdd) {
                        ((EntityTableInfo) fkInfo.sourceTableInfo).addTargetReference(fkInfo.targetToSourceMapping, referenceEntityOperation, entityPrimaryKey);
                    } else {
                        ((EntityTableInfo) fkInfo.sourceTableInfo).removeTargetReference(fkInfo.targetToSourceMapping, referenceEntityOperation, entityPrimaryKey);
                    }
                    entityOperationsMap.put(entry.getKey(), referenceEntityOperation);
                    // All names are matched, so the remaining foreign keys need not be walked.
                    if (copyObjectReferencePrimaryKeys.isEmpty()) {
                        return entityOperationsMap;
                    }
                } else if ((!shouldAdd) && (shouldAddEmptyOperationsForNulls)) {
                    EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, null);
                    entityOperationsMap.put(entry.getKey(), referenceEntityOperation);
                }
            }
        }
        // Reached with an empty copy when a name was consumed by a null key, since only non-null
        // matches return early.
        if (copyObjectReferencePrimaryKeys.isEmpty()) {
            return entityOperationsMap;
        }
        throw new IllegalStateException(copyObjectReferencePrimaryKeys.keySet() + " are not found among bidirectional ObjectReferenceMappings for " + this.entityDescriptor);
    }

    /**
     * Compares old and new reference keys attribute by attribute and returns, per changed foreign
     * key, a two-slot array. Slot 0 holds the update for the target that lost the reference, and
     * slot 1 holds the one that gained it. Unchanged references produce no entry.
     */
    public Map<ForeignKey, EntityOperation[]> createReferenceOperations(Map<String, Object> oldObjectReferencePrimaryKeys, Map<String, Object> newObjectReferencePrimaryKeys, Object entityPrimaryKey) {
        Map<ForeignKey, EntityOperation[]> entityOperationsArrayMap = new HashMap<>();

        HashMap<String, Object> copyOldObjectReferencePrimaryKeys = new HashMap<>(oldObjectReferencePrimaryKeys);
        HashMap<String, Object> copyNewObjectReferencePrimaryKeys = new HashMap<>(newObjectReferencePrimaryKeys);

        Iterator<Map.Entry<ForeignKey, ForeignKeyInfo>> it = this.foreignKeyInfos.entrySet().iterator();
        // Stops as soon as every name in both copies has been matched, even if foreign keys
        // remain.
        while ((it.hasNext()) && ((!copyOldObjectReferencePrimaryKeys.isEmpty()) || (!copyNewObjectReferencePrimaryKeys.isEmpty()))) {
            Map.Entry<ForeignKey, ForeignKeyInfo> entry = it.next();
            ForeignKeyInfo fkInfo = entry.getValue();
            if ((fkInfo.sourceToTargetMapping != null) && (fkInfo.targetToSourceMapping != null)) {
                String attributeName = fkInfo.sourceToTargetMapping.getAttributeName();
                Object oldTargetReferencePk = copyOldObjectReferencePrimaryKeys.remove(attributeName);
                Object newTargetReferencePk = copyNewObjectReferencePrimaryKeys.remove(attributeName);
                boolean shouldRemoveOld = false;
                boolean shouldAddNew = false;
                // Example: old 1 and new 2 give remove and add; old 1 and new null give only
                // remove; old null and new 2 give only add; equal keys give neither.
                if (oldTargetReferencePk != null) {
                    if (newTargetReferencePk != null) {
                        if (!oldTargetReferencePk.equals(newTargetReferencePk)) {
                            shouldRemoveOld = true;
                            shouldAddNew = true;
                        }
                    } else {
                        shouldRemoveOld = true;
                    }
                } else if (newTargetReferencePk != null) {
                    shouldAddNew = true;
                }
                if ((shouldRemoveOld) || (shouldAddNew)) {
                    EntityOperation[] entityOperationsArray = new EntityOperation[2];
                    entityOperationsArrayMap.put(entry.getKey(), entityOperationsArray);
                    // Removal is called before addition on the source table info.
                    if (shouldRemoveOld) {
                        EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, oldTargetReferencePk);
                        // The source table of the foreign key selects which table info holds the
                        // reference.
                        EntityTableInfo tableInfo = this.tableInfos.get(entry.getKey().getSourceTable());
                        tableInfo.removeTargetReference(fkInfo.targetToSourceMapping, referenceEntityOperation, entityPrimaryKey);
                        entityOperationsArray[0] = referenceEntityOperation;
                    }
                    if (shouldAddNew) {
                        EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, newTargetReferencePk);
                        EntityTableInfo tableInfo = this.tableInfos.get(entry.getKey().getSourceTable());
                        tableInfo.addTargetReference(fkInfo.targetToSourceMapping, referenceEntityOperation, entityPrimaryKey);
                        entityOperationsArray[1] = referenceEntityOperation;
                    }
                }
            }
        }
        if ((copyOldObjectReferencePrimaryKeys.isEmpty()) && (copyNewObjectReferencePrimaryKeys.isEmpty())) {
            return entityOperationsArrayMap;
        }
        // Reports names from both maps that matched no bidirectional foreign key.
        HashSet<String> notFound = new HashSet<>();
        notFound.addAll(copyOldObjectReferencePrimaryKeys.keySet());
        notFound.addAll(copyNewObjectReferencePrimaryKeys.keySet());
        throw new IllegalStateException(notFound + " are not found among bidirectional ObjectReferenceMappings for " + this.entityDescriptor);
    }

    /**
     * Derives reference keys from the old and new states, then picks the add-only, remove-only or
     * diff path; results use the same two-slot array layout as the two-map overload. Returns null
     * when both states are the same reference, including both null, or when neither yields keys.
     */
    public Map<ForeignKey, EntityOperation[]> createReferenceOperations(Object oldState, Object newState, Object entityPrimaryKey, AbstractSession session) {
        if (oldState == newState) {
            return null;
        }
        EntityOperationResult oldResult = null;
        Map<String, Object> oldObjectReferencePrimaryKeys = null;
        // An EntityOperationResult is used as is; a WrapperInternal is wrapped in a new result
        // limited to the bidirectional attribute names; any other type leaves the keys null.
        if ((oldState instanceof EntityOperationResult)) {
            oldResult = (EntityOperationResult) oldState;
        } else if ((oldState instanceof WrapperInternal)) {
            oldResult = new EntityOperationResult();
            oldResult.setObjectReferenceKeys((WrapperInternal) oldState, this.bidirectionalReferences);
        }
        if (oldResult != null) {
            oldObjectReferencePrimaryKeys = oldResult.getAllObjectReferencePrimaryKeys(this.entityDescriptor, session);
        }
        EntityOperationResult newResult = null;
        Map<String, Object> newObjectReferencePrimaryKeys = null;
        if ((newState instanceof EntityOperationResult)) {
            newResult = (EntityOperationResult) newState;
        } else if ((newState instanceof WrapperInternal)) {
            newResult = new EntityOperationResult();
            newResult.setObjectReferenceKeys((WrapperInternal) newState, this.bidirectionalReferences);
        }
        if (newResult != null) {
            newObjectReferencePrimaryKeys = newResult.getAllObjectReferencePrimaryKeys(this.entityDescriptor, session);
        }
        // With no old keys, every new reference is added and placed in slot 1, with slot 0 empty.
        if (oldObjectReferencePrimaryKeys == null) {
            if (newObjectReferencePrimaryKeys == null) {
                return null;
            }
            Map<ForeignKey, EntityOperation> entityOperationsMap = createReferenceOperations(newObjectReferencePrimaryKeys, entityPrimaryKey, true, false);
            Map<ForeignKey, EntityOperation[]> entityOperationsArrayMap = new HashMap<>(entityOperationsMap.size());
            for (Map.Entry<ForeignKey, EntityOperation> entry : entityOperationsMap.entrySet()) {
                entityOperationsArrayMap.put(entry.getKey(), new EntityOperation[]{null, entry.getValue()});
            }
            return entityOperationsArrayMap;
        }
        // With no new keys, every old reference is removed and placed in slot 0, with slot 1
        // empty.
        if (newObjectReferencePrimaryKeys == null) {
            Map<ForeignKey, EntityOperation> entityOperationsMap = createReferenceOperations(oldObjectReferencePrimaryKeys, entityPrimaryKey, false, false);
            Map<ForeignKey, EntityOperation[]> entityOperationsArrayMap = new HashMap<>(entityOperationsMap.size());
            for (Map.Entry<ForeignKey, EntityOperation> entry : entityOperationsMap.entrySet()) {
                entityOperationsArrayMap.put(entry.getKey(), new EntityOperation[]{entry.getValue(), null});
            }
            return entityOperationsArrayMap;
        }
        return createReferenceOperations(oldObjectReferencePrimaryKeys, newObjectReferencePrimaryKeys, entityPrimaryKey);
    }

    /**
     * Turns attribute foreign-key values into referenced primary keys by asking each table info in
     * table order. Null input returns null; empty input returns an empty map.
     */
    public Map<String, Object> translateObjectReferenceForeignKeysToPrimaryKeys(Map<String, Object[]> objectReferenceForeignKeys, AbstractSession session) {
        if (objectReferenceForeignKeys != null) {
            Map<String, Object> primaryKeys = new HashMap<>(objectReferenceForeignKeys.size());
            if (!objectReferenceForeignKeys.isEmpty()) {
                // Each table info receives this working copy rather than the caller's map, and the
                // loop stops as soon as the copy is empty.
                Map<String, Object[]> copyObjectReferenceForeignKeys = new LinkedHashMap<>(objectReferenceForeignKeys);
                for (Iterator iterator = this.tableInfos.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<DatabaseTable, EntityTableInfo> entry = (Map.Entry) iterator.next();
                    EntityTableInfo tableInfo = entry.getValue();
                    Map<String, Object> fromTablePrimaryKeys = tableInfo.translateObjectReferenceForeignKeysToPrimaryKeys(copyObjectReferenceForeignKeys, session);
                    if (fromTablePrimaryKeys != null) {
                        // A name translated by a later table replaces an earlier result.
                        primaryKeys.putAll(fromTablePrimaryKeys);
                    }
                    if (copyObjectReferenceForeignKeys.isEmpty()) {
                        break;
                    }
                }
            }
            return primaryKeys;
        }
        return null;
    }

    public Map<ForeignKey, ForeignKeyInfo> getForeignKeyInfos() {
        return this.foreignKeyInfos;
    }

    public NamedCache getCache() {
        return this.cache;
    }

    public CacheLoaderType getCacheType() {
        return this.cacheType;
    }

    /**
     * Returns an empty string when no cache was given.
     */
    public String toStringCache() {
        if (this.cache != null) {
            return "cacheName = " + this.cache.getCacheName() + "; cacheType = " + this.cacheType;
        }
        return "";
    }
}
