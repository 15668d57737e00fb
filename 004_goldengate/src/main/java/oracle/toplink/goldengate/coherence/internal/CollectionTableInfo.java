/*
 * Turns insert, update and delete row changes in an element collection table into update
 * operations on the owning entity, which is found by the entity primary key in each row. Each
 * change becomes add or remove commands on a key that names the collection attribute. The command
 * is chosen by the mapping's container policy, and the element value comes from the subclass
 * through getValue. initialize must run before any row is processed, because it sets key and
 * mapKeyForeignKey. When the mapping is not cacheable, each row method returns an empty list.
 */
package oracle.toplink.goldengate.coherence.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.AttributeAccessor;
import org.eclipse.persistence.mappings.ForeignReferenceMapping;

public abstract class CollectionTableInfo extends TableInfoWithDescriptor {

    /**
     * Mapping for the element collection.
     */
    ForeignReferenceMapping elementCollectionMapping;

    /**
     * Foreign key for the map key, taken from the foreign key info of the
     * foreign key to the entity primary key; null if there is none.
     */

    ForeignKey mapKeyForeignKey;

    /**
     * Fixed in the constructor from whether the mapping's container policy is a map policy.
     */
    boolean isMap;

    /**
     * Command target set by initialize. It is the full attribute name when a map key foreign key
     * exists; otherwise it is the array of attribute accessors from the descriptor's accessor tree
     * down to the collection attribute.
     */
    Object key;

    /**
     * Number of fields in fieldsByName once initialize finishes.
     */
    int nFields;

    public CollectionTableInfo(DatabaseTable table, ClassDescriptor entityDescriptor, ForeignReferenceMapping elementCollectionMapping, ForeignKey foreignKeyToEntityPrimaryKey) {
        super(table, entityDescriptor, foreignKeyToEntityPrimaryKey);
        this.elementCollectionMapping = elementCollectionMapping;
        isMap = elementCollectionMapping.getContainerPolicy().isMapPolicy();
    }

    protected abstract Object getValue(AbstractRecord row, AbstractSession session);

    @Override
    public boolean isCollectionTableInfo() {
        return true;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Assumes foreignKeyInfos has an entry for foreignKeyToEntityPrimaryKey; without one this
        // line throws NullPointerException.
        mapKeyForeignKey = foreignKeyInfos.get(foreignKeyToEntityPrimaryKey).mapKeyForeignKey;
        if (mapKeyForeignKey != null) {
            key = getFullAttributeName(elementCollectionMapping);
        } else {
            List<AttributeAccessor> accessorTree = elementCollectionMapping.getDescriptor().getAccessorTree();
            AttributeAccessor accessor = elementCollectionMapping.getAttributeAccessor();
            AttributeAccessor[] accessorArray;
            // With no accessor tree the path is just the mapping's own accessor. With a tree of
            // two accessors a and b, the array becomes [a, b, accessor] of length 3, always with
            // the mapping's accessor last.
            if (accessorTree == null || accessorTree.isEmpty()) {
                accessorArray = new AttributeAccessor[]{accessor};
            } else {
                accessorArray = new AttributeAccessor[accessorTree.size() + 1];
                for (int i = 0;i < accessorTree.size();i++) {
                    accessorArray[i] = accessorTree.get(i);
                }
                accessorArray[accessorTree.size()] = accessor;
            }
            key = accessorArray;
        }
        nFields = fieldsByName.values().size();
    }

    @Override
    public List<EntityOperation> delete(AbstractRecord row, AbstractSession session) {
        List<EntityOperation> entityOperations = new ArrayList<>();
        // A deleted row becomes an update of its owner that carries a remove command, not a
        // removal of the entity.
        if (elementCollectionMapping.isCacheable()) {
            Object entityPrimaryKey = getEntityPrimaryKey(row, session);
            EntityOperation entityOperation = createRemoveOperation(row, entityPrimaryKey, session);
            entityOperations.add(entityOperation);
        }
        return entityOperations;
    }

    @Override
    public List<EntityOperation> insert(AbstractRecord row, AbstractSession session) {
        List<EntityOperation> entityOperations = new ArrayList<>();
        if (elementCollectionMapping.isCacheable()) {
            Object entityPrimaryKey = getEntityPrimaryKey(row, session);
            // An inserted row without the owner's primary key is rejected with
            // IllegalStateException rather than ignored.
            if (entityPrimaryKey == null) {
                throw new IllegalStateException(row + " does not contain primary key");
            }
            if (entityPrimaryKey != null) {
                EntityOperation entityOperation = EntityOperation.update(this, entityPrimaryKey);
                addReference(entityOperation, row, session);
                entityOperations.add(entityOperation);
            }
        }
        return entityOperations;
    }

    @Override
    public List<EntityOperation> update(AbstractRecord oldRow, AbstractRecord newRow, AbstractSession session) {
        List<EntityOperation> entityOperations = new ArrayList<>();
        if (elementCollectionMapping.isCacheable()) {
            Object oldEntityPrimaryKey = getEntityPrimaryKey(oldRow, session);
            Object newEntityPrimaryKey = getEntityPrimaryKey(newRow, session);
            // Both keys null counts as the same owner, and createUpdateOperation then throws;
            // equal non-null keys are the same owner. An old key of null with a new key set yields
            // only an add, and an old key set with a new key of null yields only a remove.
            boolean sameEntity = false;
            if (oldEntityPrimaryKey != null) {
                sameEntity = oldEntityPrimaryKey.equals(newEntityPrimaryKey);
            } else if (newEntityPrimaryKey == null) {
                sameEntity = true;
            }
            // Same owner: a single operation removes the old element and adds the new one.
            if (sameEntity) {
                EntityOperation entityOperation = createUpdateOperation(oldRow, newRow, oldEntityPrimaryKey, session);
                entityOperations.add(entityOperation);
            }else {
                if (oldEntityPrimaryKey != null) {
                    EntityOperation entityOperation = createRemoveOperation(oldRow, oldEntityPrimaryKey, session);
                    entityOperations.add(entityOperation);
                }
                if (newEntityPrimaryKey != null) {
                    EntityOperation entityOperation = createAddOperation(newRow, newEntityPrimaryKey, session);
                    entityOperations.add(entityOperation);
                }
            }
        }
        return entityOperations;
    }

    protected void addReference(EntityOperation operation, AbstractRecord row, AbstractSession session) {
        // Mapped-key maps receive the key and the value as a two-element array [mappedKey, value];
        // other maps add by value only, and plain collections use ADD.
        if (elementCollectionMapping.getContainerPolicy().isMappedKeyMapPolicy()) {
            operation.addCommand(key, EntityChangeSet.Command.ADD_MAP_ENTRY, new Object[]{getMappedKey(elementCollectionMapping, mapKeyForeignKey, row, session), getValue(row, session)});
        } else if (elementCollectionMapping.getContainerPolicy().isMapPolicy()) {
            operation.addCommand(key, EntityChangeSet.Command.ADD_MAP_VALUE, getValue(row, session));
        } else {
            operation.addCommand(key, EntityChangeSet.Command.ADD, getValue(row, session));
        }
    }

    protected void removeReference(EntityOperation operation, AbstractRecord row, AbstractSession session) {
        // Removal from a mapped-key map needs only the mapped key; other maps and plain
        // collections remove by the value from getValue.
        if (elementCollectionMapping.getContainerPolicy().isMappedKeyMapPolicy()) {
            operation.addCommand(key, EntityChangeSet.Command.REMOVE_MAP_KEY, getMappedKey(elementCollectionMapping, mapKeyForeignKey, row, session));
        } else if (elementCollectionMapping.getContainerPolicy().isMapPolicy()) {
            operation.addCommand(key, EntityChangeSet.Command.REMOVE_MAP_VALUE, getValue(row, session));
        } else {
            operation.addCommand(key, EntityChangeSet.Command.REMOVE, getValue(row, session));
        }
    }

    @Override
    public String toStringEntityDescriptor() {
        return super.toStringEntityDescriptor() + "\nElement Collection " + toStringMapping(elementCollectionMapping);
    }

    protected EntityOperation createUpdateOperation(AbstractRecord oldRow, AbstractRecord newRow, Object entityPrimaryKey, AbstractSession session) {
        if (entityPrimaryKey == null) {
            throw new IllegalStateException(oldRow + "\n" + newRow + " both don't not contain primary key");
        }
        EntityOperation entityOperation = EntityOperation.update(this, entityPrimaryKey);
        // The old row's reference is removed before the new row's is added, and both commands are
        // recorded on the same operation.
        removeReference(entityOperation, oldRow, session);
        addReference(entityOperation, newRow, session);
        return entityOperation;
    }

    protected EntityOperation createRemoveOperation(AbstractRecord row, Object entityPrimaryKey, AbstractSession session) {
        // Collection changes are updates of the owning entity, so even a removal is an update
        // operation that carries a remove command.
        EntityOperation entityOperation = EntityOperation.update(this, entityPrimaryKey);
        removeReference(entityOperation, row, session);
        return entityOperation;
    }

    protected EntityOperation createAddOperation(AbstractRecord row, Object entityPrimaryKey, AbstractSession session) {
        EntityOperation entityOperation = EntityOperation.update(this, entityPrimaryKey);
        addReference(entityOperation, row, session);
        return entityOperation;
    }

}
