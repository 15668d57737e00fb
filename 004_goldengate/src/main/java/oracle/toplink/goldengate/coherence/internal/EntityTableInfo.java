/*
 * Turns one table's row-level insert, update and delete records for a mapped entity into
 * EntityOperation objects that change cached entities and the back references between them. The
 * constructor decides whether the table is the entity's first table in insert order; only that
 * table creates or evicts the entity and handles its version, while secondary tables only update
 * it. addForeignKeyInfo sorts each registered foreign key into bidirectional or
 * unidirectional-back-reference bookkeeping, which the delete paths later read. The plain methods
 * return flat lists of operations, while the NEW variants return a three-slot array that separates
 * the main operation from the reference operations of bidirectional and unidirectional
 * relationships. Secondary-table deletes hand their reference operations to the shared EntityInfo,
 * and the first table's deleteNEW collects them under the same primary key.
 */
package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.net.CacheFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.eclipselink.coherence.integrated.internal.cache.CoherenceCacheHelper;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.ForeignReferenceMapping;
import org.eclipse.persistence.mappings.ObjectReferenceMapping;

/**
 * Extracts entity information from the TopLink's ClassDescriptor across multiple tables
 * Translates the information present in the AbstractRecord into attribute values keyed by mapping or field names
 */
public class EntityTableInfo extends TableInfoWithDescriptor {
    /**
     * True when the descriptor has a single table or this table is first in its multiple-table
     * insert order; only then do insert and delete create or evict the entity and read its
     * version.
     */
    boolean isFirstTable;
    /**
     * Stays null unless the descriptor uses inheritance and its class indicator column belongs to
     * this very table.
     */
    protected DatabaseField classIndicatorField;
    /**
     * Full attribute names of source-to-target mappings whose foreign key also has a
     * target-to-source mapping; created lazily, so null means no such reference has been
     * registered.
     */
    protected Set<String> bidirectionalReferences;
    /**
     * Set when a registered foreign key has a target-to-source mapping but no source-to-target
     * mapping, so only the target side holds the relationship.
     */
    protected boolean hasUnidirectionalBackReferences;
    /**
     * When true, any change to a collection-valued back reference on a target is sent as a single
     * RESET command instead of adding or removing one element.
     */
    protected boolean shouldResetTarget;

    /**
     * A table is treated as first either when the descriptor has only one table or when it sits at
     * index 0 of getMultipleTableInsertOrder; every other table gets a ForeignKey that maps its
     * own key columns back to the entity's primary key.
     */
    public EntityTableInfo(DatabaseTable table, ClassDescriptor entityDescriptor, boolean shouldResetTarget){
        super(table, entityDescriptor);
        this.shouldResetTarget = shouldResetTarget;
        // The indicator field is kept only when its table equals this table, so classFromRow in
        // insert can read the subclass from rows of this table.
        if (this.entityDescriptor.hasInheritance()) {
            DatabaseField field = entityDescriptor.getInheritancePolicy().getClassIndicatorField();
            if (field != null && table.equals(field.getTable())) {
                classIndicatorField = entityDescriptor.getInheritancePolicy().getClassIndicatorField();
            }
        }
        if (this.entityDescriptor.getTables().size() == 1 || this.entityDescriptor.getMultipleTableInsertOrder().indexOf(this.table) == 0) {
            isFirstTable = true;
        } else {
            // The descriptor's map for this table goes from entity primary-key field to
            // secondary-table field; it is inverted here. For example, if an entity key field ID
            // maps to a secondary column EMP_ID, the new map holds EMP_ID to ID.
            Map<DatabaseField,DatabaseField>entityPkFieldsToSecondaryTableFields = this.entityDescriptor.getAdditionalTablePrimaryKeyFields().get(this.table);
            Map<DatabaseField,DatabaseField>foreignKeyToEntityPrimaryKey = new HashMap<DatabaseField,DatabaseField>();
            for(Map.Entry<DatabaseField,DatabaseField> entry:entityPkFieldsToSecondaryTableFields.entrySet()){
                foreignKeyToEntityPrimaryKey.put(entry.getValue(),entry.getKey());
            }
            // Stored in the inherited field so this secondary table's rows can be read through the
            // entity's primary key; the first table leaves this field untouched.
            this.foreignKeyToEntityPrimaryKey = new ForeignKey(foreignKeyToEntityPrimaryKey);
        }
    }
    
    /**
     * Overridden to return true for every instance of this class.
     */
    @Override
    public boolean isEntityTableInfo() {
        return true;
    }

    public boolean isFirstTable() {
        return isFirstTable;
    }
 
    /**
     * After the base class registers the foreign key, it is classified: with both a
     * target-to-source and a source-to-target mapping it counts as bidirectional and the source
     * attribute's full name is recorded; with only a target-to-source mapping the unidirectional
     * flag is raised; with no target-to-source mapping neither is touched.
     */
    @Override
    public void addForeignKeyInfo(ForeignKey foreignKey, ForeignKeyInfo fkInfo){
        super.addForeignKeyInfo(foreignKey, fkInfo);
        if(fkInfo.targetToSourceMapping != null) {
            if (fkInfo.sourceToTargetMapping != null) {
                addBidirectionalReference(getFullAttributeName(fkInfo.sourceToTargetMapping));
            } else {
                hasUnidirectionalBackReferences = true;
            }
        }
    }

    /**
     * Runs the base initialization first, then adds the class indicator column so name lookups
     * through fieldsByName also find it.
     */
    @Override
    public void initializeFieldsByNames(){
        super.initializeFieldsByNames();
        if (classIndicatorField != null) {
            fieldsByName.put(classIndicatorField.getName(), classIndicatorField);
        }
    }
    
    public Set<String> getBidirectionalReferences() {
        return bidirectionalReferences;
    }
    
    /**
     * The set is created on first use; adding a name that is already present changes nothing.
     */
    public void addBidirectionalReference(String reference) {
        if (bidirectionalReferences == null) {
            bidirectionalReferences = new HashSet<String>();
        }
        bidirectionalReferences.add(reference);
    }
    
    /**
     * Relies on the set being created only by addBidirectionalReference, so any single
     * registration makes this true.
     */
    public boolean hasBidirectionalReferences() {
        return bidirectionalReferences != null;
    }
    
    public boolean hasUnidirectionalBackReferences() {
        return hasUnidirectionalBackReferences;
    }
    
    /**
     * Only the first table produces an eviction; a secondary-table row returns an empty list
     * because the entity is removed once, through its first table. A row without a resolvable
     * primary key is rejected with IllegalStateException.
     */
    @Override
    public List<EntityOperation> delete(AbstractRecord row, AbstractSession session) {
        List<EntityOperation> entityOperations = new ArrayList<EntityOperation>();
        if (isFirstTable) {
            Object entityPrimaryKey = getEntityPrimaryKey(row, session);
            if (entityPrimaryKey == null) {
                throw new IllegalStateException(row + " does not contain primary key");            
            }
            EntityOperation entityOperation = EntityOperation.evict(this, entityPrimaryKey);
            // Reads the version from the deleted row so the eviction can carry it.
            entityOperation.setVersionAccessorAndVersion(row, session);
            entityOperations.add(entityOperation);
        }
        return entityOperations;
    }

    public Object[] deleteNEW(AbstractRecord row, AbstractSession session, boolean shouldDeleteUnidirectionalReferences) {
        // The result array holds:
        // 0 - the EntityOperation which removes the current table entry from cache
        // 1 - Map<ForeignKey, EntityOperation[]> with the operations removing bidirectional references
        // 2 - Map<ForeignKey, EntityOperation[]> with the operations removing unidirectional references
        // Secondary tables return null and store their operations in the EntityInfo.
        Map<ForeignKey, EntityOperation> entityOperationsMap = new HashMap<ForeignKey, EntityOperation>();
        // The shared EntityInfo is the place where secondary-table deletes park their reference
        // operations for the first table to collect.
        EntityInfo entityInfo = getEntityInfo();
        if (isFirstTable) {
            Object entityPrimaryKey = getEntityPrimaryKey(row, session);
            if (entityPrimaryKey == null) {
                throw new IllegalStateException(row + " does not contain primary key");            
            }
            EntityOperation entityOperation = EntityOperation.evict(this, entityPrimaryKey);
            entityOperation.setVersionAccessorAndVersion(row, session);
            // The null key marks the entity's own eviction so the sorting loop below can put it
            // into slot 0, apart from the per-foreign-key operations.
            entityOperationsMap.put(null, entityOperation);

            // A row with more fields than the primary key carries foreign-key values as well, so
            // bidirectional references can be resolved; for example, a one-column key in a
            // four-field row gives 1 < 4. Unidirectional back references are handled only when the
            // caller asks for them, whatever the row size.
            if(((entityDescriptor.getPrimaryKeyFields().size() < row.size()) && hasBidirectionalReferences()) || (shouldDeleteUnidirectionalReferences && hasUnidirectionalBackReferences())) {
                entityOperationsMap.putAll(createRemoveReferenceOperations(row, session, entityPrimaryKey, shouldDeleteUnidirectionalReferences));
            }

            // Merges reference operations that earlier secondary-table deletes stored under the
            // same primary key; operations stored after this call are not collected by it.
            Map<ForeignKey, EntityOperation> secondaryTablesEntityOperationsMap = entityInfo.removeFromEntityOperationMaps(entityPrimaryKey);
            if (secondaryTablesEntityOperationsMap != null) {
                entityOperationsMap.putAll(secondaryTablesEntityOperationsMap);
            }

            Object[] result = new Object[3];
            for(Map.Entry<ForeignKey, EntityOperation> entry: entityOperationsMap.entrySet()) {
                if (entry.getKey() == null) {
                    result[0] = entry.getValue();
                } else {
                    // Looks the foreign key up in the EntityInfo rather than in this table's own
                    // map, because merged entries may come from secondary tables.
                    ForeignKeyInfo fkInfo = entityInfo.getForeignKeyInfos().get(entry.getKey());
                    EntityOperation[] entityOperationsArray = new EntityOperation[2];
                    // Slot 1 collects relationships that also have a source-to-target mapping,
                    // slot 2 those known only from the target side.
                    int resultIndex = (fkInfo.sourceToTargetMapping != null) ? 1 : 2;
                    Map<ForeignKey, EntityOperation[]> entityOperationsArrayMap = (Map<ForeignKey, EntityOperation[]>)result[resultIndex];
                    if (entityOperationsArrayMap == null) {
                        entityOperationsArrayMap = new HashMap<ForeignKey, EntityOperation[]>();
                        result[resultIndex] = entityOperationsArrayMap;
                    }
                    entityOperationsArrayMap.put(entry.getKey(), entityOperationsArray);
                    // Removal operations go into place 0 of each two-place array; place 1 is left
                    // null here.
                    entityOperationsArray[0] = entry.getValue();
                }
            }
            return result;
        } else {
            // Unlike the first-table branch, a secondary table gathers removal operations only
            // when its row holds more than the primary-key fields, for unidirectional back
            // references too.
            if((entityDescriptor.getPrimaryKeyFields().size() < row.size()) && ((entityDescriptor.getPrimaryKeyFields().size() < row.size() && hasBidirectionalReferences()) || (shouldDeleteUnidirectionalReferences && hasUnidirectionalBackReferences()))) {
                Object entityPrimaryKey = getEntityPrimaryKey(row, session);
                if (entityPrimaryKey == null) {
                    throw new IllegalStateException(row + " does not contain primary key");            
                }
                // Parked under the entity key; the first table's deleteNEW for the same key takes
                // them out and merges them into its result.
                entityInfo.addToEntityOperationMaps(entityPrimaryKey, createRemoveReferenceOperations(row, session, entityPrimaryKey, shouldDeleteUnidirectionalReferences));
            }
            return null;
        }
    }
    
    /**
     * For each foreign key whose target-to-source mapping is cacheable and whose values in the row
     * resolve to a target primary key, builds an update on that target that adds this entity to
     * its back reference. The result is keyed by foreign key; keys that do not resolve are left
     * out.
     */
    public Map<ForeignKey, EntityOperation> createAddReferenceOperations(AbstractRecord row, AbstractSession session, Object entityPrimaryKey) {
        Map<ForeignKey, EntityOperation> entityOperationsMap = new HashMap<ForeignKey, EntityOperation>();
        for (Map.Entry<ForeignKey, ForeignKeyInfo> entry: foreignKeyInfos.entrySet()) {
            ForeignKeyInfo fkInfo = entry.getValue();
            // if targetToSourceMapping present and is cached
            if(fkInfo.targetToSourceMapping != null && fkInfo.targetToSourceMapping.isCacheable()) {               
                ForeignKey foreignKey = entry.getKey();
                AbstractRecord referencePkRow = foreignKey.translateRow(row);
                // if all foreign key fields present
                if (referencePkRow != null) {
                    Object referenceEntityPrimaryKey = fkInfo.targetTableInfo.getEntityPrimaryKey(referencePkRow, session);
                    if (referenceEntityPrimaryKey != null) {
                        EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, referenceEntityPrimaryKey);
                        addTargetReference(fkInfo.targetToSourceMapping, fkInfo.mapKeyForeignKey, referenceEntityOperation, entityPrimaryKey, row, session);
                        entityOperationsMap.put(foreignKey, referenceEntityOperation);
                    }                    
                }
            }
        }
        return entityOperationsMap;
    }

    /**
     * Builds the reverse of createAddReferenceOperations: updates on each resolvable target that
     * remove this entity from its back reference. When the row lacks the foreign-key fields and
     * unidirectional removal is requested, the target key is unknown, so the update is made with a
     * null primary key.
     */
    public Map<ForeignKey, EntityOperation> createRemoveReferenceOperations(AbstractRecord row, AbstractSession session, Object entityPrimaryKey, boolean shouldDeleteUnidirectionalReferences) {
        Map<ForeignKey, EntityOperation> entityOperationsMap = new HashMap<ForeignKey, EntityOperation>();
        for (Map.Entry<ForeignKey, ForeignKeyInfo> entry: foreignKeyInfos.entrySet()) {
            ForeignKeyInfo fkInfo = entry.getValue();
            // if targetToSourceMapping present and is cached
            if(fkInfo.targetToSourceMapping != null && fkInfo.targetToSourceMapping.isCacheable()) {               
                ForeignKey foreignKey = entry.getKey();
                AbstractRecord referencePkRow = foreignKey.translateRow(row);
                // if all foreign key fields present
                if (referencePkRow != null) {
                    Object referenceEntityPrimaryKey = fkInfo.targetTableInfo.getEntityPrimaryKey(referencePkRow, session);
                    if (referenceEntityPrimaryKey != null) {
                        EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, referenceEntityPrimaryKey);
                        removeTargetReference(fkInfo.targetToSourceMapping, referenceEntityOperation, entityPrimaryKey);
                        entityOperationsMap.put(foreignKey, referenceEntityOperation);
                    }
                } else {
                    if (shouldDeleteUnidirectionalReferences) {
                        // The target key cannot be read from the row here, so the operation names
                        // no particular target entity.
                        EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, null);
                        removeTargetReference(fkInfo.targetToSourceMapping, referenceEntityOperation, entityPrimaryKey);
                        entityOperationsMap.put(foreignKey, referenceEntityOperation);
                    }
                }
            }
        }
        return entityOperationsMap;
    }

    /**
     * Builds, after the entity is deleted, one update per foreign key with a target-to-source
     * mapping that removes this entity from the target's back reference. A row without a
     * resolvable primary key raises IllegalStateException.
     */
    public List<EntityOperation> updateReferencesAfterDelete(AbstractRecord row, AbstractSession session, Map<String, Object[]> pkMap) {
        List<EntityOperation> entityOperations = new ArrayList<EntityOperation>();
        Object entityPrimaryKey = getEntityPrimaryKey(row, session);
        if (entityPrimaryKey == null) {
            throw new IllegalStateException(row + " does not contain primary key");            
        }
        for (Map.Entry<ForeignKey, ForeignKeyInfo> entry: foreignKeyInfos.entrySet()) {
            ForeignKeyInfo fkInfo = entry.getValue();
            // if targetToSourceMapping present
            if(fkInfo.targetToSourceMapping != null) {
                ForeignKey foreignKey = entry.getKey();
                AbstractRecord referencePkRow = foreignKey.translateRow(row);
                // foreign key fields missing from the row: take the reference primary key from pkMap
                Object referenceEntityPrimaryKey = null;
                if (referencePkRow == null) {
                    if (pkMap != null  && fkInfo.sourceToTargetMapping != null) {
                        // pkMap is keyed by the full name of the source-to-target attribute and
                        // holds an array of candidate keys.
                        Object [] pkValueArray = pkMap.get(getFullAttributeName(fkInfo.sourceToTargetMapping));
                        if (pkValueArray != null && pkValueArray.length > 0) {
                            // The last element of the array is taken; for an array of length 3
                            // that is index 2.
                            referenceEntityPrimaryKey = pkValueArray[pkValueArray.length - 1];
                        }
                    }
                } else {
                    referenceEntityPrimaryKey = fkInfo.targetTableInfo.getEntityPrimaryKey(referencePkRow, session);
                }
                // skip source references whose target is unknown
                if (referenceEntityPrimaryKey != null || fkInfo.sourceToTargetMapping == null) {
                    EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, referenceEntityPrimaryKey);
                    removeTargetReference(fkInfo.targetToSourceMapping, referenceEntityOperation, entityPrimaryKey);
                    entityOperations.add(referenceEntityOperation);
                } 
            }
        }
        return entityOperations;
    }
    
    /**
     * The first table yields an INSERT whose descriptor is narrowed to the concrete subclass read
     * from the row; a secondary table yields an UPDATE on the same key, since the entity is
     * created through its first table. Each foreign key then sets the source reference and, when
     * the target is cached, adds an update to the target.
     */
    @Override
    public List<EntityOperation> insert(AbstractRecord row, AbstractSession session) {
        List<EntityOperation> entityOperations = new ArrayList<EntityOperation>();
        Object entityPrimaryKey = getEntityPrimaryKey(row, session);        
        if (entityPrimaryKey == null) {
            throw new IllegalStateException(row + " does not contain primary key");            
        }
        EntityOperation entityOperation;
        if (isFirstTable) {
            entityOperation = EntityOperation.insert(this, entityPrimaryKey);
            ClassDescriptor descriptor = entityDescriptor;
            if (descriptor.hasInheritance()) {
                Class classValue = descriptor.getInheritancePolicy().classFromRow(row, session);
                // With inheritance, the subclass descriptor picked from the class indicator value
                // replaces the root descriptor on the operation.
                descriptor = descriptor.getInheritancePolicy().getDescriptor(classValue);
            }
            entityOperation.setDescriptor(descriptor);
            entityOperation.setVersionAccessor(row, session);
        } else {
            entityOperation = EntityOperation.update(this, entityPrimaryKey);
        }
        if (mappings != null) {
            for (DatabaseMapping mapping : mappings) {
                entityOperation.addAttribute(mapping, row, session, true);
            }
        }
        entityOperations.add(entityOperation);
        // Each foreign key is checked against the new row; a key whose fields are all present but
        // do not resolve to a target primary key leaves the operation unchanged.
        for (Map.Entry<ForeignKey, ForeignKeyInfo> entry: foreignKeyInfos.entrySet()) {
            ForeignKey foreignKey = entry.getKey();
            ForeignKeyInfo fkInfo = entry.getValue();
            AbstractRecord referencePkRow = foreignKey.translateRow(row);
            // if all foreign key fields present
            Object referenceEntityPrimaryKey = null;
            if (referencePkRow != null) {
                referenceEntityPrimaryKey = fkInfo.targetTableInfo.getEntityPrimaryKey(referencePkRow, session);
                if (referenceEntityPrimaryKey != null) {
                    boolean isTargetToSourceMappingCachable = fkInfo.targetToSourceMapping != null && fkInfo.targetToSourceMapping.isCacheable();
                    // check whether the referenced object is in the cache
                    boolean isReferencedObjectCached = false;
                    // The cache is queried only when some mapping will use the answer, which
                    // avoids a lookup for foreign keys that have neither mapping.
                    if (fkInfo.sourceToTargetMapping != null || isTargetToSourceMappingCachable) {
                        isReferencedObjectCached = CoherenceCacheHelper.getNamedCache(fkInfo.targetTableInfo.getEntityDescriptor(), session).containsKey(referenceEntityPrimaryKey);
                    }
                    if (fkInfo.sourceToTargetMapping != null) {
                        if (isReferencedObjectCached) {
                            // For a secondary-table UPDATE, any foreign-key entry already held for
                            // this mapping is removed before the resolved reference is set.
                            if (entityOperation.getType() == EntityOperationType.UPDATE) {
                                entityOperation.removeForeignKey(fkInfo.sourceToTargetMapping);
                            }
                            addSourceReference(fkInfo.sourceToTargetMapping, entityOperation, referenceEntityPrimaryKey);
                        } else {
                            // When the target is not in the cache, the converted source-field
                            // values of the foreign key are stored on the operation instead of a
                            // target primary key.
                            Object[] fk = decomposeAndConvertDatabaseRecord(row, foreignKey.getSourceFields(), session);
                            entityOperation.addForeignKey(fkInfo.sourceToTargetMapping, fk);
                        }
                    } 
                    // The target is updated only if it is already cached and its back-reference
                    // mapping is cacheable.
                    if (isReferencedObjectCached && isTargetToSourceMappingCachable) {
                        EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, referenceEntityPrimaryKey);
                        addTargetReference(fkInfo.targetToSourceMapping, fkInfo.mapKeyForeignKey, referenceEntityOperation, entityPrimaryKey, row, session);
                        entityOperations.add(referenceEntityOperation);                        
                    }
                }
            } else{
                if(fkInfo.sourceToTargetMapping != null) {
                    // to verify that the field for the mapping was explicitly set to null
                    addEmptySourceReference(fkInfo.sourceToTargetMapping, entityOperation);
                }
            }
        }
        return entityOperations;
    }

    /**
     * Follows insert, but the target update is built whenever the back-reference mapping is
     * cacheable, without checking whether the target is cached, and it is filed in slot 1 or 2
     * instead of the flat list.
     */
    public Object[] insertNEW(AbstractRecord row, AbstractSession session) {
        // The result array holds:
        // 0 - the main entityOperation
        // 1 - map of ForeignKey to an EntityOperation array for bidirectional references
        // 2 - map of ForeignKey to an EntityOperation array for unidirectional references
        // The second place of each array holds the operation adding the reference to the target.
        Object[] result = new Object[3];
        Object entityPrimaryKey = getEntityPrimaryKey(row, session);
        if (entityPrimaryKey == null) {
            throw new IllegalStateException(row + " does not contain primary key");            
        }
        EntityOperation entityOperation;
        if (isFirstTable) {
            entityOperation = EntityOperation.insert(this, entityPrimaryKey);
            ClassDescriptor descriptor = entityDescriptor;
            if (descriptor.hasInheritance()) {
                Class classValue = descriptor.getInheritancePolicy().classFromRow(row, session);
                descriptor = descriptor.getInheritancePolicy().getDescriptor(classValue);
            }
            entityOperation.setDescriptor(descriptor);
            entityOperation.setVersionAccessor(row, session);
        } else {
            entityOperation = EntityOperation.update(this, entityPrimaryKey);
        }
        if (mappings != null) {
            for (DatabaseMapping mapping : mappings) {
                entityOperation.addAttribute(mapping, row, session, true);
            }
        }
        result[0] = entityOperation;
        for (Map.Entry<ForeignKey, ForeignKeyInfo> entry: foreignKeyInfos.entrySet()) {
            ForeignKey foreignKey = entry.getKey();
            ForeignKeyInfo fkInfo = entry.getValue();
            AbstractRecord referencePkRow = foreignKey.translateRow(row);
            // if all foreign key fields present
            Object referenceEntityPrimaryKey = null;
            if (referencePkRow != null) {
                referenceEntityPrimaryKey = fkInfo.targetTableInfo.getEntityPrimaryKey(referencePkRow, session);
                if (referenceEntityPrimaryKey != null) {
                    boolean isTargetToSourceMappingCachable = fkInfo.targetToSourceMapping != null && fkInfo.targetToSourceMapping.isCacheable();
                    // check whether the referenced object is in the cache
                    boolean isReferencedObjectCached = false;
                    if (fkInfo.sourceToTargetMapping != null || isTargetToSourceMappingCachable) {
                        // The result is used only for the source reference here; the target update
                        // below does not depend on it.
                        isReferencedObjectCached = CoherenceCacheHelper.getNamedCache(fkInfo.targetTableInfo.getEntityDescriptor(), session).containsKey(referenceEntityPrimaryKey);
                    }
                    if (fkInfo.sourceToTargetMapping != null) {
                        if (isReferencedObjectCached) {
                            if (entityOperation.getType() == EntityOperationType.UPDATE) {
                                entityOperation.removeForeignKey(fkInfo.sourceToTargetMapping);
                            }
                            addSourceReference(fkInfo.sourceToTargetMapping, entityOperation, referenceEntityPrimaryKey);
                        } else {
                            Object[] fk = decomposeAndConvertDatabaseRecord(row, foreignKey.getSourceFields(), session);
                            entityOperation.addForeignKey(fkInfo.sourceToTargetMapping, fk);
                        }
                    } 
                    if (isTargetToSourceMappingCachable) {
                        EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, referenceEntityPrimaryKey);
                        addTargetReference(fkInfo.targetToSourceMapping, fkInfo.mapKeyForeignKey, referenceEntityOperation, entityPrimaryKey, row, session);
                        EntityOperation[] entityOperationsArray = new EntityOperation[2];
                        // Slot 1 for relationships that also have a source-to-target mapping, slot
                        // 2 for those known only from the target side.
                        int resultIndex = (fkInfo.sourceToTargetMapping != null) ? 1 : 2;
                        Map<ForeignKey, EntityOperation[]> entityOperationsArrayMap = (Map<ForeignKey, EntityOperation[]>)result[resultIndex];
                        if (entityOperationsArrayMap == null) {
                            entityOperationsArrayMap = new HashMap<ForeignKey, EntityOperation[]>();
                            result[resultIndex] = entityOperationsArrayMap;
                        }
                        entityOperationsArrayMap.put(foreignKey, entityOperationsArray);
                        // Add operations go into place 1 of the array, matching the layout
                        // described above, so place 0 stays null.
                        entityOperationsArray[1] = referenceEntityOperation;
                    }
                }
            } else{
                if(fkInfo.sourceToTargetMapping != null) {
                    // to verify that the field for the mapping was explicitly set to null
                    addEmptySourceReference(fkInfo.sourceToTargetMapping, entityOperation);
                }
            }
        }
        return result;
    }


    /**
     * The key comes from the old row, or from the new row if the old one lacks it; both missing
     * raises IllegalStateException. The first loop removes this entity from every old target's
     * back reference and the second adds it to every new target, even when the reference did not
     * change: an old and new foreign key of 7 removes from target 7 and then adds to it again if 7
     * is cached.
     */
    @Override
    public List<EntityOperation> update(AbstractRecord oldRow, AbstractRecord newRow, AbstractSession session) {
        List<EntityOperation> entityOperations = new ArrayList<EntityOperation>();
        Object entityPrimaryKey = getEntityPrimaryKey(oldRow, session);
        if (entityPrimaryKey == null) {
            entityPrimaryKey = getEntityPrimaryKey(newRow, session);
            if (entityPrimaryKey == null) {
                throw new IllegalStateException(oldRow + "\n" + newRow + " both don't not contain primary key");            
            }
        }
        
        EntityOperation entityOperation = EntityOperation.update(this, entityPrimaryKey);
        if (isFirstTable) {
            //versioned entity
            entityOperation.setVersionAccessorAndVersion(oldRow, session);
        }
        if (mappings != null) {
            for (DatabaseMapping mapping : mappings) {
                // Primary-key mappings are skipped because an update keeps the entity's key.
                if (!(mapping.isPrimaryKeyMapping())) { // primary key attributes are not updated
                    entityOperation.addAttribute(mapping, newRow, session, false);
                }
            }
        }
        entityOperations.add(entityOperation);
        
        for (Map.Entry<ForeignKey, ForeignKeyInfo> entry: foreignKeyInfos.entrySet()) {
            ForeignKeyInfo fkInfo = entry.getValue();
            if(fkInfo.targetToSourceMapping != null && fkInfo.targetToSourceMapping.isCacheable()) { // if targetToSourceMapping present and is cached               
                ForeignKey foreignKey = entry.getKey();
                AbstractRecord referencePkOldRow = foreignKey.translateRow(oldRow);
                // if all foreign key fields present
                if (referencePkOldRow != null) {
                    Object oldReferenceEntityPrimaryKey = fkInfo.targetTableInfo.getEntityPrimaryKey(referencePkOldRow, session);
                    if (oldReferenceEntityPrimaryKey != null) {
                        EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, oldReferenceEntityPrimaryKey);
                        removeTargetReference(fkInfo.targetToSourceMapping, referenceEntityOperation, entityPrimaryKey);                        
                        entityOperations.add(referenceEntityOperation);
                    }
                }
            }
        }
        
        for (Map.Entry<ForeignKey, ForeignKeyInfo> entry: foreignKeyInfos.entrySet()) {
            ForeignKey foreignKey = entry.getKey();
            ForeignKeyInfo fkInfo = entry.getValue();
            AbstractRecord referencePkNewRow = foreignKey.translateRow(newRow);
            // if all foreign key fields present
            if (referencePkNewRow != null) {
                Object newReferenceEntityPrimaryKey = fkInfo.targetTableInfo.getEntityPrimaryKey(referencePkNewRow, session);
                if (newReferenceEntityPrimaryKey != null) {
                    boolean isTargetToSourceMappingCacheable = fkInfo.targetToSourceMapping != null && fkInfo.targetToSourceMapping.isCacheable();
                    boolean isReferencedObjectCached = false;
                    if (fkInfo.sourceToTargetMapping != null || isTargetToSourceMappingCacheable) {
                        isReferencedObjectCached = CoherenceCacheHelper.getNamedCache(fkInfo.targetTableInfo.getEntityDescriptor(), session).containsKey(newReferenceEntityPrimaryKey);
                    }
                    if (fkInfo.sourceToTargetMapping != null) {
                        if (isReferencedObjectCached) {
                            // The operation here is always an UPDATE, so any stored foreign key
                            // for the mapping is dropped unconditionally before the resolved
                            // reference is set.
                            entityOperation.removeForeignKey(fkInfo.sourceToTargetMapping);
                            addSourceReference(fkInfo.sourceToTargetMapping, entityOperation, newReferenceEntityPrimaryKey);
                        } else {
                            Object[] fk = decomposeAndConvertDatabaseRecord(newRow, foreignKey.getSourceFields(), session);
                            entityOperation.addForeignKey(fkInfo.sourceToTargetMapping, fk);
                        }
                    }
                    
                    if (isReferencedObjectCached && isTargetToSourceMappingCacheable) {
                        EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, newReferenceEntityPrimaryKey);
                        addTargetReference(fkInfo.targetToSourceMapping, fkInfo.mapKeyForeignKey, referenceEntityOperation, entityPrimaryKey, newRow, session);
                        entityOperations.add(referenceEntityOperation);
                    }
                }
            } else{
                // The new row lacks the foreign-key fields; if the old row had them and they
                // resolve, the old reference is removed from the source attribute.
                AbstractRecord referencePkOldRow = foreignKey.translateRow(oldRow);
                
                if (referencePkOldRow != null && fkInfo.sourceToTargetMapping != null) {
                    Object oldReferenceEntityPrimaryKey = fkInfo.targetTableInfo.getEntityPrimaryKey(referencePkOldRow, session);
                    if (oldReferenceEntityPrimaryKey != null) {
                        removeSourceReference(fkInfo.sourceToTargetMapping, entityOperation, oldReferenceEntityPrimaryKey);
                    }
                }
            }
        }
        return entityOperations;
    }

    /**
     * Resolves the target key from both rows for each foreign key and acts only when they differ;
     * two nulls or two equal keys count as unchanged. For old 7 and new 9, target 7 loses this
     * entity in place 0 and target 9 gains it in place 1; for old 7 and new null, target 7 loses
     * it and the source reference to 7 is removed.
     */
    Object[] updateNEW(AbstractRecord oldRow, AbstractRecord newRow, AbstractSession session) {
        // result[0] holds the main entityOperation; result[1] and result[2] map ForeignKey to an array
        // whose first place removes the old reference and second place adds the new reference
        Object[] result = new Object[3];
        Object entityPrimaryKey = getEntityPrimaryKey(oldRow, session);
        if (entityPrimaryKey == null) {
            entityPrimaryKey = getEntityPrimaryKey(newRow, session);
            if (entityPrimaryKey == null) {
                throw new IllegalStateException(oldRow + "\n" + newRow + " both don't not contain primary key");            
            }
        }
        
        EntityOperation entityOperation = EntityOperation.update(this, entityPrimaryKey);
        if (isFirstTable) {
            //versioned entity
            entityOperation.setVersionAccessorAndVersion(oldRow, session);
        }
        if (mappings != null) {
            for (DatabaseMapping mapping : mappings) {
                if (!(mapping.isPrimaryKeyMapping())) { // primary key attributes are not updated
                    entityOperation.addAttribute(mapping, newRow, session, false);
                }
            }
        }
        result[0] = entityOperation;
        for (Map.Entry<ForeignKey, ForeignKeyInfo> entry: foreignKeyInfos.entrySet()) {
            ForeignKey foreignKey = entry.getKey();
            ForeignKeyInfo fkInfo = entry.getValue();
            AbstractRecord referencePkOldRow = foreignKey.translateRow(oldRow);
            Object oldReferenceEntityPrimaryKey = null;
            if (referencePkOldRow != null) {
                oldReferenceEntityPrimaryKey = fkInfo.targetTableInfo.getEntityPrimaryKey(referencePkOldRow, session);
            }
            AbstractRecord referencePkNewRow = foreignKey.translateRow(newRow);
            Object newReferenceEntityPrimaryKey = null;
            if (referencePkNewRow != null) {
                newReferenceEntityPrimaryKey = fkInfo.targetTableInfo.getEntityPrimaryKey(referencePkNewRow, session);
            }
            // if references are different
            if (! ((oldReferenceEntityPrimaryKey == null && newReferenceEntityPrimaryKey == null) ||
                   (oldReferenceEntityPrimaryKey != null && newReferenceEntityPrimaryKey != null && oldReferenceEntityPrimaryKey.equals(newReferenceEntityPrimaryKey)))) {
                boolean isTargetToSourceMappingCacheable = fkInfo.targetToSourceMapping != null && fkInfo.targetToSourceMapping.isCacheable();
                EntityOperation [] entityOperationsArray = null;
                // The two-place array exists only for cacheable back-reference mappings, and every
                // write into it below is guarded by the same flag.
                if (isTargetToSourceMappingCacheable) {
                    entityOperationsArray = new EntityOperation[2];
                    int resultIndex = (fkInfo.sourceToTargetMapping != null) ? 1 : 2;
                    Map<ForeignKey, EntityOperation[]> entityOperationsArrayMap = (Map<ForeignKey, EntityOperation[]>)result[resultIndex];
                    if (entityOperationsArrayMap == null) {
                        entityOperationsArrayMap = new HashMap<ForeignKey, EntityOperation[]>();
                        result[resultIndex] = entityOperationsArrayMap;
                    }
                    entityOperationsArrayMap.put(foreignKey, entityOperationsArray);
                }
                // Place 0 holds the removal from the old target and stays null when there was no
                // old reference.
                if (isTargetToSourceMappingCacheable && oldReferenceEntityPrimaryKey != null) {                
                    EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, oldReferenceEntityPrimaryKey);
                    removeTargetReference(fkInfo.targetToSourceMapping, referenceEntityOperation, entityPrimaryKey);
                    entityOperationsArray[0] = referenceEntityOperation;
                }
                if (newReferenceEntityPrimaryKey != null) {
                    boolean isNewReferencedObjectCached = false;
                    if (fkInfo.sourceToTargetMapping != null || isTargetToSourceMappingCacheable) {
                        isNewReferencedObjectCached = CoherenceCacheHelper.getNamedCache(fkInfo.targetTableInfo.getEntityDescriptor(), session).containsKey(newReferenceEntityPrimaryKey);
                    }
                    if (fkInfo.sourceToTargetMapping != null) {
                        if (isNewReferencedObjectCached) {
                            entityOperation.removeForeignKey(fkInfo.sourceToTargetMapping);
                            addSourceReference(fkInfo.sourceToTargetMapping, entityOperation, newReferenceEntityPrimaryKey);
                        } else {
                            Object[] fk = decomposeAndConvertDatabaseRecord(newRow, foreignKey.getSourceFields(), session);
                            entityOperation.addForeignKey(fkInfo.sourceToTargetMapping, fk);
                        }
                    }
                    // Unlike update, the new target is updated whether or not it is in the cache.
                    if (isTargetToSourceMappingCacheable) {
                        EntityOperation referenceEntityOperation = EntityOperation.update(fkInfo.targetTableInfo, newReferenceEntityPrimaryKey);
                        addTargetReference(fkInfo.targetToSourceMapping, fkInfo.mapKeyForeignKey, referenceEntityOperation, entityPrimaryKey, newRow, session);
                        entityOperationsArray[1] = referenceEntityOperation;
                    }
                } else {
                    // Without a new target, the source attribute loses its old reference, if there
                    // was one.
                    if (fkInfo.sourceToTargetMapping != null && oldReferenceEntityPrimaryKey != null) {                
                        removeSourceReference(fkInfo.sourceToTargetMapping, entityOperation, oldReferenceEntityPrimaryKey);
                    }
                }
            }
        }
        return result;
    }
 
 
    /**
     * Sends ADD with no value so the attribute is recorded as present while holding no reference.
     */
    protected void addEmptySourceReference(ObjectReferenceMapping mapping, EntityOperation operation) {
        operation.addCommand(getFullAttributeName(mapping),  EntityChangeSet.Command.ADD);
    }   
    
    /**
     * Convenience form for callers without a row: no map-key foreign key, row or session is passed
     * on.
     */
    protected void addTargetReference(ForeignReferenceMapping mapping, EntityOperation operation, Object referenceEntityPrimaryKey) {
        addTargetReference(mapping, null, operation, referenceEntityPrimaryKey, null, null);
    }   
        
    /**
     * Picks the command by mapping shape: RESET for any collection when shouldResetTarget is set;
     * ADD_MAP_ENTRY with a pair of the mapped key read from the row and the source key for keyed
     * maps; ADD_MAP_VALUE for other maps; ADD for other collections; CLEAR_ADD, which replaces the
     * value, for single-valued mappings.
     */
    protected void addTargetReference(ForeignReferenceMapping mapping, ForeignKey mapKeyForeignKey, EntityOperation operation, Object referenceEntityPrimaryKey, AbstractRecord row, AbstractSession session) {
        if (mapping.isCollectionMapping()) {
            if (shouldResetTarget) {
                operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.RESET);
            } else{
                if (mapping.getContainerPolicy().isMapPolicy()) {
                    if (mapping.getContainerPolicy().isMappedKeyMapPolicy()) {
                        Object[] referenceArray = new Object[]{getMappedKey(mapping, mapKeyForeignKey, row, session), referenceEntityPrimaryKey};
                        operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.ADD_MAP_ENTRY, referenceArray);
                    } else{
                        operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.ADD_MAP_VALUE, referenceEntityPrimaryKey);
                    }
                } else{
                    operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.ADD, referenceEntityPrimaryKey);
                }
            }
        } else{
            operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.CLEAR_ADD, referenceEntityPrimaryKey);
        }
    }   
    
    /**
     * CLEAR_ADD replaces whatever reference the attribute held with the given target key.
     */
    protected void addSourceReference(ObjectReferenceMapping mapping, EntityOperation operation, Object referenceEntityPrimaryKey) {
        operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.CLEAR_ADD, referenceEntityPrimaryKey);
    }
    
    protected void removeSourceReference(ObjectReferenceMapping mapping, EntityOperation operation, Object referenceEntityPrimaryKey) {
        operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.REMOVE, referenceEntityPrimaryKey);
    }

    /**
     * Mirrors addTargetReference, but map containers are changed through REMOVE_MAP_VALUE, which
     * takes only the value, so no map key has to be rebuilt from a row.
     */
    protected void removeTargetReference(ForeignReferenceMapping mapping, EntityOperation operation, Object referenceEntityPrimaryKey) {
        if (mapping.isCollectionMapping()) {
            if (shouldResetTarget) {
                operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.RESET);
            } else{
                if (mapping.getContainerPolicy().isMapPolicy()) {
                    operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.REMOVE_MAP_VALUE, referenceEntityPrimaryKey);
                } else{
                    operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.REMOVE, referenceEntityPrimaryKey);
                }
            }
        } else{
            operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.REMOVE, referenceEntityPrimaryKey);
        }
    }   
    
    /**
     * Returns null when no bidirectional reference is registered. Only foreign keys that have both
     * mappings are used; each is looked up by the plain attribute name, and a matching foreign-key
     * array is removed from the caller's map, turned into a record, translated and resolved to the
     * target primary key. The loop stops early once the caller's map is empty.
     */
    public Map<String, Object> translateObjectReferenceForeignKeysToPrimaryKeys(Map<String, Object[]> objectReferenceForeignKeys, AbstractSession session) {
        if (bidirectionalReferences == null) {
            return null;
        }
        HashMap<String,Object> primaryKeys = new HashMap<String, Object>(bidirectionalReferences.size());
        for(Map.Entry<ForeignKey, ForeignKeyInfo> entry:foreignKeyInfos.entrySet()){
            ForeignKeyInfo foreignKeyInfo = entry.getValue();
            if (foreignKeyInfo.sourceToTargetMapping == null || foreignKeyInfo.targetToSourceMapping == null) {
            	continue;
            }
            String attributeName = foreignKeyInfo.sourceToTargetMapping.getAttributeName();
            Object[] fk = objectReferenceForeignKeys.remove(attributeName);
            if (fk != null) {
                AbstractRecord translatedRow = (entry.getKey()).translateRow(CoherenceCacheHelper.composeDatabaseRecord(fk));
                Object pk = foreignKeyInfo.targetTableInfo.getEntityPrimaryKey(translatedRow, session);
                // A foreign key that translates to no primary key raises IllegalStateException
                // rather than leaving a null in the result.
                if (pk == null) {
                	throw new IllegalStateException(CoherenceCacheHelper.composeDatabaseRecord(fk) + "has translated to null primary key");
                }
                primaryKeys.put(attributeName,pk);    
                if (objectReferenceForeignKeys.isEmpty()) {
                	break;
                }
            }
        }
        return primaryKeys;
    }
    
    /**
     * <p>
     * Checks whether a given operation involves a change to the primary key of a persistent object
     * </p>
     * 
     */
    public boolean isPriKeyUpdated(AbstractRecord oldRow, AbstractRecord newRow, EntityOperation entityOperation, AbstractSession session)
    {
        // Compares each primary-key mapping's value in the two rows and returns true at the first
        // mismatch; a null on either side also counts as a change, so two null values give true.
        // Without mappings, or when every key value matches, the answer is false.
        if (mappings != null) {
            for (DatabaseMapping mapping : mappings) {
                if ((mapping.isPrimaryKeyMapping())) {
                    Object oNewRowObj = entityOperation.extractNonReferenceAttributeValue(mapping,newRow, session, false);
                    Object oOldRowObj = entityOperation.extractNonReferenceAttributeValue(mapping,oldRow, session, false);
                    if (null == oNewRowObj || null==oOldRowObj || ! oNewRowObj.equals(oOldRowObj)) {
                        // The difference is logged only when the cache log is enabled at level 5,
                        // and only for the first mismatching mapping.
                        if (CacheFactory.isLogEnabled(5)) {
                            CacheFactory.log("Encounterd UPDATE to PriKey (listing the first difference only): New =>(" + ((null == oNewRowObj) ? null : oNewRowObj) + 
                                    "), Old =>(" + ((null == oOldRowObj) ? null : oOldRowObj) + ")", 5);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
   /**
    * Extends the base description with the first-table flag, the class indicator field and each
    * bidirectional reference name, each on its own line.
    */
   @Override
   public String toStringEntityDescriptor() {
        String info = super.toStringEntityDescriptor();
        if (isFirstTable) {
            info += "\nFirst table in insertion order";
        }
        if (classIndicatorField != null) {
            info += "\nClassIndicatorField " + classIndicatorField.toString();        
        }
        // append bidirectionalReferences
        if (bidirectionalReferences != null) {
            info += "\nBidirectional references:";
            for (String attributeName: bidirectionalReferences) {
                info += "\n\t" + attributeName; 
            }
        }
        return info;
    }

}
