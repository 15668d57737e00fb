/*
 * Turns row changes on a relation table into update operations on the entities that each row
 * links. For each foreign key that is not a map key, the row is translated into the referenced
 * entity's primary key. For each side whose back mapping from target to source exists and is
 * cacheable, an update operation is emitted that adds or removes the other side's key in that
 * mapping. An update is handled as a delete of the old row followed by an insert of the new one.
 */
package oracle.toplink.goldengate.coherence.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.ForeignReferenceMapping;

/**
 * Corresponds to a relation table.
 */
public class RelationTableInfo extends TableInfo {
	public RelationTableInfo(DatabaseTable table) {
		super(table);
	}

	@Override
	public boolean isRelationTableInfo() {
		return true;
	}

	@Override
	public List<EntityOperation> delete(AbstractRecord row,
			AbstractSession session) {
		List<EntityOperation> entityOperations = new ArrayList<EntityOperation>();
		int i = 0;
		// One slot per linked side, filled in the map's iteration order, skipping map-key foreign
		// keys.
		ForeignKey[] foreignKeys = new ForeignKey[2];
		Object[] referenceEntityPrimaryKey = new Object[2];
		TableInfo[] referenceTableInfo = new TableInfo[2];
		for(Map.Entry<ForeignKey, ForeignKeyInfo> entry: foreignKeyInfos.entrySet()) {
			ForeignKeyInfo fkInfo = entry.getValue();
			if(!fkInfo.isMapKey) {
				foreignKeys[i] = entry.getKey();
				referenceTableInfo[i] = fkInfo.targetTableInfo;
				// Maps the relation row's columns onto the referenced table's key columns so that
				// table can build its entity primary key.
				AbstractRecord referencePkRow = foreignKeys[i].translateRow(row);
				referenceEntityPrimaryKey[i] = referenceTableInfo[i].getEntityPrimaryKey(referencePkRow, session);
				i++;
			}
		}
		for(i=0; i<2; i++) {
			// If no primary key could be built for a side, that side gets no operation.
			if(referenceEntityPrimaryKey[i] != null) {
				ForeignKeyInfo fkInfo = foreignKeyInfos.get(foreignKeys[i]);
				if(fkInfo.targetToSourceMapping != null) {
					if(fkInfo.targetToSourceMapping.isCacheable()) {
						EntityOperation referenceEntityOperation = EntityOperation.update(referenceTableInfo[i], referenceEntityPrimaryKey[i]);
						// 1 - i pairs each side with the other: for a row linking entity A (slot
						// 0) to entity B (slot 1), the update on A removes B's key and the update
						// on B removes A's key.
						removeReference(fkInfo.targetToSourceMapping, fkInfo.mapKeyForeignKey, referenceEntityOperation, referenceEntityPrimaryKey[1 - i], row, session);
						entityOperations.add(referenceEntityOperation);
					}
				}
			}
		}
		return entityOperations;
	}

	@Override
	public List<EntityOperation> insert(AbstractRecord row,
			AbstractSession session) {
		List<EntityOperation> entityOperations = new ArrayList<EntityOperation>();
		int i = 0;
		ForeignKey[] foreignKeys = new ForeignKey[2];
		Object[] referenceEntityPrimaryKey = new Object[2];
		TableInfo[] referenceTableInfo = new TableInfo[2];
		for(Map.Entry<ForeignKey, ForeignKeyInfo> entry: foreignKeyInfos.entrySet()) {
			ForeignKeyInfo fkInfo = entry.getValue();
			if(!fkInfo.isMapKey) {
				foreignKeys[i] = entry.getKey();
				referenceTableInfo[i] = fkInfo.targetTableInfo;
				AbstractRecord referencePkRow = foreignKeys[i].translateRow(row);
				referenceEntityPrimaryKey[i] = referenceTableInfo[i].getEntityPrimaryKey(referencePkRow, session);
				i++;
			}
		}
		for(i=0; i<2; i++) {
			if(referenceEntityPrimaryKey[i] != null) {
				ForeignKeyInfo fkInfo = foreignKeyInfos.get(foreignKeys[i]);
				if(fkInfo.targetToSourceMapping != null) {
					if(fkInfo.targetToSourceMapping.isCacheable()) {
						EntityOperation referenceEntityOperation = EntityOperation.update(referenceTableInfo[i], referenceEntityPrimaryKey[i]);
						// Same pairing as in delete, but the other side's key is added to the
						// mapping instead of removed.
						addReference(fkInfo.targetToSourceMapping, fkInfo.mapKeyForeignKey, referenceEntityOperation, referenceEntityPrimaryKey[1 - i], row, session);
						entityOperations.add(referenceEntityOperation);
					}
				}
			}
		}
		return entityOperations;
	}

	@Override
	public List<EntityOperation> update(AbstractRecord oldRow, AbstractRecord newRow,
			AbstractSession session) {
		List<EntityOperation> entityOperations = new ArrayList<EntityOperation>();
		// Delete commands come first so that the old link is removed before the new one is added.
		entityOperations.addAll(delete(oldRow, session));
		entityOperations.addAll(insert(newRow, session));
		return entityOperations;
	}

	/**
	 * Adds an reference to the source entity.
	 */
	protected void addReference(ForeignReferenceMapping mapping, ForeignKey mapKeyForeignKey, EntityOperation operation, Object referenceEntityPrimaryKey, AbstractRecord row, AbstractSession session) {
		// Picks the command by mapping shape: a map keyed by a mapped key gets ADD_MAP_ENTRY with
		// a [mapKey, primaryKey] pair, any other map gets ADD_MAP_VALUE, a plain collection gets
		// ADD, and a single-valued reference gets CLEAR_ADD, which replaces its current value.
		if(mapping.isCollectionMapping()) {
			if(mapping.getContainerPolicy().isMapPolicy()) {
				if(mapping.getContainerPolicy().isMappedKeyMapPolicy()) {
					Object[] referenceArray = new Object[]{getMappedKey(mapping, mapKeyForeignKey, row, session), referenceEntityPrimaryKey};
					operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.ADD_MAP_ENTRY, referenceArray);
				} else {
					operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.ADD_MAP_VALUE, referenceEntityPrimaryKey);
				}
			} else {
				operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.ADD, referenceEntityPrimaryKey);
			}
		} else {
			operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.CLEAR_ADD, referenceEntityPrimaryKey);
		}
	}

	/**
	 * Removes an reference to the source entity.
	 */
	protected void removeReference(ForeignReferenceMapping mapping, ForeignKey mapKeyForeignKey, EntityOperation operation, Object referenceEntityPrimaryKey, AbstractRecord row, AbstractSession session) {
		// A single-valued reference or a non-map collection removes by the referenced primary key.
		if((!mapping.isCollectionMapping()) || (!mapping.getContainerPolicy().isMapPolicy())) {
			operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.REMOVE, referenceEntityPrimaryKey);
		} else {
			if(mapping.getContainerPolicy().isMappedKeyMapPolicy()) {
				Object mapKey = getMappedKey(mapping, mapKeyForeignKey, row, session);
				// When the map key cannot be derived from the row, removal falls back to matching
				// the value by primary key.
				if(mapKey != null) {
					operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.REMOVE_MAP_KEY, mapKey);
				} else {
					operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.REMOVE_MAP_VALUE, referenceEntityPrimaryKey);
				}
			} else {
				operation.addCommand(getFullAttributeName(mapping), EntityChangeSet.Command.REMOVE_MAP_VALUE, referenceEntityPrimaryKey);
			}
		}
	}
}
