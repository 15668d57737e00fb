/*
 * Adds three things to the table info: the entity descriptor its rows belong to, an optional
 * foreign key mapping this table's columns onto the entity's primary key, and the mappings whose
 * columns live in this table. Mappings must be added before initialization, because
 * initializeFieldsByNames reads them to make their columns resolvable by name. getEntityPrimaryKey
 * combines the foreign key and the descriptor to turn a row into the key form used by the cache
 * helper.
 */
package oracle.toplink.goldengate.coherence.internal;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipselink.coherence.integrated.internal.cache.CoherenceCacheHelper;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.ObjectReferenceMapping;

public abstract class TableInfoWithDescriptor extends TableInfo {
    protected ClassDescriptor entityDescriptor;
    /**
     * Optional. When set, its source fields are resolvable by name, and rows are translated
     * through it before the primary key is extracted.
     */
    protected ForeignKey foreignKeyToEntityPrimaryKey;
    /**
     * Null until the first addMapping call.
     */
    protected List<DatabaseMapping> mappings;

    /**
     * TableInfo for given table associated with entityDescriptor.
     */
    public TableInfoWithDescriptor(DatabaseTable table, ClassDescriptor entityDescriptor) {
        super(table);
        this.entityDescriptor = entityDescriptor;
    }

    /**
     * TableInfo for given table associated with entityDescriptor and foreignKeyToEntityPrimaryKey.
     */
    public TableInfoWithDescriptor(DatabaseTable table, ClassDescriptor entityDescriptor, ForeignKey foreignKeyToEntityPrimaryKey) {
        this(table, entityDescriptor);
        this.foreignKeyToEntityPrimaryKey = foreignKeyToEntityPrimaryKey;
    }

    public ClassDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    public ForeignKey getForeignKeyToEntityPrimaryKey() { return foreignKeyToEntityPrimaryKey; }

    public void addMapping(DatabaseMapping mapping) {
        if(mappings == null) {
            mappings = new ArrayList();
        }
        mappings.add(mapping);
    }

    /**
     * Runs the base registration first, then adds the primary-key foreign key's source fields. It
     * also adds the columns of each mapping that is cacheable or is an object reference holding
     * the foreign key. Columns of other mappings stay unresolvable and are marked NOT_MAPPED when
     * looked up.
     */
    public void initializeFieldsByNames(){
        super.initializeFieldsByNames();

        if(foreignKeyToEntityPrimaryKey != null) {
            for(DatabaseField field : foreignKeyToEntityPrimaryKey.getSourceFields()) {
                fieldsByName.put(field.getName(), field);
            }
        }
        if(mappings != null) {
            for (DatabaseMapping mapping : mappings) {
                if (mapping.isCacheable() || (mapping.isObjectReferenceMapping() && ((ObjectReferenceMapping) mapping).isForeignKeyRelationship())) {
                    addFieldsForMapping(mapping);
                }
            }
        }
    }

    public EntityInfo getEntityInfo() {
        // Reads the info stored as a property on the root descriptor, so every descriptor in one
        // inheritance tree gets the same object.
        return (EntityInfo)entityDescriptor.getRootDescriptor().getProperty("EntityInfo");
    }

    /**
     * Returns null for a null row or when no primary key can be extracted. With a foreign key set,
     * the row is first translated onto the entity's key columns; if translation yields null, the
     * original row is used. The helper takes and returns an array, hence the one-element wrap and
     * the [0].
     */
    public Object getEntityPrimaryKey(AbstractRecord row, AbstractSession session) {
        if(row == null) {
            return null;
        }
        if(foreignKeyToEntityPrimaryKey != null) {
            AbstractRecord newRow = foreignKeyToEntityPrimaryKey.translateRow(row);
            if(newRow != null) {
                row = newRow;
            }
        }
        Object pk = entityDescriptor.getObjectBuilder().extractPrimaryKeyFromRow(row, session);
        if (pk != null) {
            // Translate the primary key pk if necessary.
            return CoherenceCacheHelper.translateToCoherencePKs(new Object[]{pk}, entityDescriptor, session)[0];
        } else {
            return null;
        }
    }

    public String toStringEntityDescriptor() {
        String info = "\nEntity Descriptor " + entityDescriptor.toString();
        EntityInfo entityInfo = getEntityInfo();
        // Requires an EntityInfo on the root descriptor, since toStringCache is called on it
        // directly.
        String cacheInfo = entityInfo.toStringCache();
        if(cacheInfo.length() > 0) {
            info = info + '\n' + cacheInfo;
        }
        if(mappings != null && ! mappings.isEmpty()) {
            info = info + "\nMappings:";
            for (DatabaseMapping mapping : mappings) {
                String mappingInfo = "\n";
                // A PK prefix marks primary key mappings. A single-field mapping prints the field
                // alone, and a multi-field mapping prints the whole list.
                if (mapping.isPrimaryKeyMapping()) {
                    mappingInfo += "PK ";
                }
                List<DatabaseField> mappingFields = new ArrayList<>();
                if (mapping.getField() != null) {
                    mappingInfo = mappingInfo + "\t" + mapping.getField();
                    mappingFields.add(mapping.getField());
                } else {
                    if (mapping.getFields().size() == 1) {
                        mappingInfo = mappingInfo + "\t" + mapping.getFields().get(0);
                    } else {
                        mappingInfo = mappingInfo + "\t" + mapping.getFields();
                    }
                    mappingFields.addAll(mapping.getFields());
                }

                mappingInfo = mappingInfo + "\t" + toStringMapping(mapping);
                info = info + mappingInfo;
            }
        }
        return info;
    }

    public String toStringForeignKeyToEntityPrimaryKey() {
        if(foreignKeyToEntityPrimaryKey != null) {
            return "\nPK " + foreignKeyToEntityPrimaryKey.toString();
        } else {
            return "";
        }
    }

    public String toString() {
        // Same as the base layout, with the descriptor, its mappings and the primary-key foreign
        // key inserted after the class and table.
        return toStringClassAndTable() + toStringEntityDescriptor() + toStringForeignKeyToEntityPrimaryKey() + toStringMapKeys() + toStringSourceForeignKeys();
    }
}
