package oracle.toplink.goldengate.coherence.internal;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.AggregateCollectionMapping;
import org.eclipse.persistence.mappings.DatabaseMapping;

/**
 * Table info for the collection table of an aggregate collection mapping
 * (an element collection of embeddables). Each row is one element; an
 * element that is removed or changed is found in the cached collection by
 * the values of its attributes.
 */
public class AggregateCollectionTableInfo extends CollectionTableInfo {

    public AggregateCollectionTableInfo(DatabaseTable table, ClassDescriptor entityDescriptor, AggregateCollectionMapping aggregateCollectionMapping, ForeignKey foreignKeyToEntityPrimaryKey) {
        super(table, entityDescriptor, aggregateCollectionMapping, foreignKeyToEntityPrimaryKey);
    }

    public AggregateCollectionMapping getAggregateCollectionMapping() {
        return (AggregateCollectionMapping)elementCollectionMapping;
    }

    @Override
    public boolean isAggregateCollectionTableInfo() {
        return true;
    }

    /** A new element holding the row's values. */
    @Override
    protected Object getValue(AbstractRecord row, AbstractSession session) {
        ClassDescriptor referenceDescriptor = getAggregateCollectionMapping().getReferenceDescriptor();
        Object element = referenceDescriptor.getObjectBuilder().buildNewInstance();
        EntityOperation extractor = EntityOperation.update(this, null);
        for (DatabaseMapping mapping : referenceDescriptor.getMappings()) {
            if (!mapping.isForeignReferenceMapping()) {
                mapping.setAttributeValueInObject(element, extractor.extractNonReferenceAttributeValue(mapping, row, session, true));
            }
        }
        return element;
    }

    /** The element's attribute values, by which it is found in the cached collection. */
    protected EntityChangeSet getAttributes(AbstractRecord row, AbstractSession session) {
        EntityChangeSet attributes = new EntityChangeSet();
        EntityOperation extractor = EntityOperation.update(this, null);
        for (DatabaseMapping mapping : getAggregateCollectionMapping().getReferenceDescriptor().getMappings()) {
            if (!mapping.isForeignReferenceMapping()) {
                attributes.addAttribute(mapping.getAttributeAccessor(), extractor.extractNonReferenceAttributeValue(mapping, row, session, true));
            }
        }
        return attributes;
    }

    @Override
    protected void removeReference(EntityOperation operation, AbstractRecord row, AbstractSession session) {
        if (elementCollectionMapping.getContainerPolicy().isMapPolicy()) {
            super.removeReference(operation, row, session);
        } else {
            operation.addCommand(key, EntityChangeSet.Command.REMOVE_AT_ATTRIBUTES, getAttributes(row, session));
        }
    }

    @Override
    protected EntityOperation createUpdateOperation(AbstractRecord oldRow, AbstractRecord newRow, Object entityPrimaryKey, AbstractSession session) {
        if (elementCollectionMapping.getContainerPolicy().isMapPolicy()) {
            return super.createUpdateOperation(oldRow, newRow, entityPrimaryKey, session);
        }
        if (entityPrimaryKey == null) {
            throw new IllegalStateException(oldRow + "\n" + newRow + " both don't not contain primary key");
        }
        EntityOperation entityOperation = EntityOperation.update(this, entityPrimaryKey);
        entityOperation.addCommand(key, EntityChangeSet.Command.UPDATE_AT_ATTRIBUTES,
                new Object[] {getAttributes(oldRow, session), getAttributes(newRow, session)});
        return entityOperation;
    }
}
