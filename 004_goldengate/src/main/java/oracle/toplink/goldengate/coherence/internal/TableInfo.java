/*
 * Resolves the column names of one database table to mapped DatabaseField objects and builds
 * DatabaseRecords from parallel lists of column names and values. Subclasses turn those rows into
 * entity operations through delete, insert and update. Foreign keys and map key fields must be
 * registered before initialize. initialize builds fieldsByName first and only then derives
 * preconverters from it, so fields added later through addFieldsForMapping get no preconverter
 * unless initializePreconverters runs again. Lookups by name are cached in the same map
 * afterwards, and unknown names are stored under the NOT_MAPPED sentinel so each one is warned
 * about only once.
 */
package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.net.CacheFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.ConversionManager;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.internal.helper.Helper;
import org.eclipse.persistence.internal.queries.MappedKeyMapContainerPolicy;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.AttributeAccessor;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.ForeignReferenceMapping;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.DatabaseRecord;

public abstract class TableInfo {
    /**
     * TableInfo for given table.
     */
    public TableInfo(DatabaseTable table) {
        this.table = table;
    }

    /**
     * Delete corresponding table record(s), return resultant list of operations or empty list if no further operations.
     */
    public abstract List<EntityOperation> delete(AbstractRecord row, AbstractSession referenceSession);

    /**
     * Insert corresponding table record(s), return resultant list of operations or empty list if no further operations.
     */
    public abstract List<EntityOperation> insert(AbstractRecord row, AbstractSession referenceSession);

    /**
     * Update corresponding table record(s), return resultant list of operations or empty list if no further operations.
     */
    public abstract List<EntityOperation> update(AbstractRecord oldRow, AbstractRecord row, AbstractSession referenceSession);

    DatabaseTable getTable() {
        return table;
    }

    /**
     * A later call with an equal ForeignKey replaces the earlier info. Keys must be registered
     * before initializeFieldsByNames, or their source fields cannot be resolved by name.
     */
    public void addForeignKeyInfo(ForeignKey foreignKey, ForeignKeyInfo fkInfo) {
        foreignKeyInfos.put(foreignKey, fkInfo);
    }

    public Map<ForeignKey, ForeignKeyInfo> getForeignKeyInfos() {
        return foreignKeyInfos;
    }

    /**
     * May stay null; initializeFieldsByNames and toStringMapKeys both treat null as having no map
     * keys.
     */
    public void setMapKeyFields(Set<DatabaseField> mapKeyFields) {
        this.mapKeyFields = mapKeyFields;
    }

    /**
     * Rebuilds the map from scratch, which drops any names cached by earlier lookups. Foreign key
     * source fields go in first and map key fields after, so a map key field replaces a foreign
     * key field with the same name.
     */
    public void initializeFieldsByNames() {
        fieldsByName = new HashMap<>(1, 1f);

        for(ForeignKey foreignKey : foreignKeyInfos.keySet()) {
            for (DatabaseField field : foreignKey.getSourceFields()) {
                fieldsByName.put(field.getName(), field);
            }
        }

        if(mapKeyFields != null) {
            for(DatabaseField field : mapKeyFields) {
                fieldsByName.put(field.getName(), field);
            }
        }
    }

    /**
     * Registers the mapping's single field when it has one, and otherwise every field it lists.
     * fieldsByName must already exist, so this may only run after initializeFieldsByNames.
     */
    public void addFieldsForMapping(DatabaseMapping mapping) {
        if(mapping.getField() != null) {
            fieldsByName.put(mapping.getField().getName(), mapping.getField());
        } else {
            for (DatabaseField field : mapping.getFields()) {
                fieldsByName.put(field.getName(), field);
            }
        }
    }

    /**
     * Only fields present in fieldsByName at this moment get a preconverter, so this must run
     * after all fields are registered.
     */
    public void initializePreconverters() {
        // initialize pre-converters for the mapped fields whose type requires one
        for(DatabaseField field : fieldsByName.values()) {
            // The sentinel marks names that resolved to no field, so there is nothing to convert.
            if(field == NOT_MAPPED) {
                continue;
            }
            Preconverter preconverter = Preconverter.getPreconverter(field.getType());
            if(preconverter != null) {
                // Created lazily, so null means no field needs preconversion; the record builders
                // test for that before scanning.
                if(preconverters == null) {
                    preconverters = new HashMap<>(1, 1.0f);
                }
                preconverters.put(field, preconverter);
            }
        }
    }

    public void initialize() {
        initializeFieldsByNames();
        initializePreconverters();
    }

    /**
     * Returns a copy without the unmapped markers, so changes to the result do not reach the
     * cached lookups.
     */
    public Map<String, DatabaseField> getFieldsByNameMap() {
        Map<String, DatabaseField> map = new HashMap<>(fieldsByName);
        map.values().removeAll(Collections.singleton(NOT_MAPPED));
        return map;
    }

    /**
     * Falls back to matching each stored name in upper case against the given name. For example, a
     * stored "empId" answers a request for "EMPID", and "EMPID" is then cached. A request for
     * "empid" matches nothing and is marked NOT_MAPPED.
     */
    public DatabaseField getFieldForName(String fieldName) {
        DatabaseField field = fieldsByName.get(fieldName);
        if(field == null) {
            // try upper case
            for(DatabaseField currentField : fieldsByName.values()) {
                if (currentField != NOT_MAPPED && currentField.getName().toUpperCase().equals(fieldName)) {
                    // The cache is updated by swapping in a copy, so the map object read so far is
                    // left unchanged.
                    Map<String, DatabaseField> newFieldsByName = new HashMap<>(fieldsByName);
                    newFieldsByName.put(fieldName, currentField);
                    fieldsByName = newFieldsByName;
                    return currentField;
                }
            }
            // mark field as unmapped
            Map<String, DatabaseField> newFieldsByName = new HashMap<>(fieldsByName);
            newFieldsByName.put(fieldName, NOT_MAPPED);
            fieldsByName = newFieldsByName;
            CacheFactory.log("TableInfo(" + table + "): field " + fieldName + " is not found. Ignoring the field.", CacheFactory.LOG_WARN);
            return null;
        } else {
            return field == NOT_MAPPED ? null : field;
        }
    }

    /**
     * Defaults for tables not tied to an entity; subclasses override these.
     */
    public ClassDescriptor getEntityDescriptor() { return null; }

    public Object getEntityPrimaryKey(AbstractRecord row, AbstractSession session) { return null; }

    public boolean isEntityTableInfo() { return false;}

    public boolean isRelationTableInfo() { return false;}

    public boolean isCollectionTableInfo() { return false;}

    public boolean isAggregateCollectionTableInfo() { return false;}

    public boolean isDirectCollectionTableInfo() { return false;}

    /**
     * Returns String identifying the TableInfo: class and table.
     */
    public String toStringClassAndTable() {
        return Helper.getShortClassName(this) + "(" + table + "):";
    }

    public String toStringSourceForeignKeys() {
        // Empty when there are no foreign keys. Otherwise it is a header line followed by one
        // tab-indented line per key and its info.
        String info = "";
        if(! foreignKeyInfos.isEmpty()) {
            info = info + "\nForeignKeys:";
            for (Map.Entry<ForeignKey, ForeignKeyInfo> entry : foreignKeyInfos.entrySet()) {
                info = info + "\n\t" + entry.getKey().toString() + " " + entry.getValue().toString();
            }
        }
        return info;
    }

    public String toStringMapKeys() {
        String info = "";
        if(mapKeyFields != null && ! mapKeyFields.isEmpty()) {
            info = info + "\nMapKeys:";
            for (DatabaseField mapKeyField : mapKeyFields) {
                info = info + "\n\t" + mapKeyField.toString();
            }
        }
        return info;
    }

    public String toString() {
        return toStringClassAndTable() + toStringMapKeys() + toStringSourceForeignKeys();
    }

    /**
     * Returns String identifying the mapping: mapping class and full attribute name.
     */
    public String toStringMapping(DatabaseMapping mapping) {
        if(mapping != null) {
            return Helper.getShortClassName(mapping) + "[" + getFullAttributeName(mapping) + "]";
        } else {
            return "null";
        }
    }

    /**
     * fields and values are parallel lists. A name that does not resolve is skipped along with its
     * value, so positions stay aligned. For example, fields [A, B, C] with B unknown give
     * fieldList [A, C] and values [vA, vC].
     */
    public DatabaseRecord createDatabaseRecord(List<String> fields, List values) {
        // Create a record using DatabaseFields and passed values.
        int n = fields.size();
        Vector<DatabaseField> fieldList = new Vector<DatabaseField>(n);
        Vector<Object> valuesList = new Vector<Object>(n);

        for(int i=0; i<n; i++) {
            DatabaseField field = getFieldForName(fields.get(i));
            if(field != null) {
                fieldList.add(field);
                valuesList.add(values.get(i));
            }
        }

        // Returning null lets callers tell "no mapped column" apart from an empty row.
        if (fieldList.isEmpty()) {
            // not mapped
            return null;
        }

        // preconvert record values if necessary
        if(preconverters != null) {
            Iterator<Map.Entry<DatabaseField, Preconverter>> it = preconverters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<DatabaseField, Preconverter> entry = it.next();
                // indexOf finds the field's position by equals; a preconverted field that is
                // absent from this record is skipped.
                int index = fieldList.indexOf(entry.getKey());
                if (index >= 0) {
                    Object value = valuesList.get(index);
                    // Only String values are converted; null or values of another type pass
                    // through unchanged.
                    if (value != null && value instanceof String) {
                        valuesList.set(index, entry.getValue().convert((String)value));
                    }
                }
            }
        }
        DatabaseRecord row = new DatabaseRecord(fieldList, valuesList);
        return row;
    }

    /**
     * To support before and after values
     */
    public DatabaseRecord[] createDatabaseRecords(List<String> fields, List oldValues, List newValues) {
        // Create a record using DatabaseFields and passed values.
        int n = fields.size();
        Vector<DatabaseField> fieldList = new Vector<DatabaseField>(n);
        Vector<Object> oldValuesList = new Vector<Object>(n);
        Vector<Object> newValuesList = new Vector<Object>(n);

        for(int i=0; i<n; i++) {
            DatabaseField field = getFieldForName(fields.get(i));
            if(field != null) {
                fieldList.add(field);
                oldValuesList.add(oldValues.get(i));
                newValuesList.add(newValues.get(i));
            }
        }

        if (fieldList.isEmpty()) {
            // not mapped
            return null;
        }

        // preconvert record values if necessary
        if(preconverters != null) {
            Iterator<Map.Entry<DatabaseField, Preconverter>> it = preconverters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<DatabaseField, Preconverter> entry = it.next();
                int index = fieldList.indexOf(entry.getKey());
                if (index >= 0) {
                    Object oldValue = oldValuesList.get(index);
                    // Before and after values are converted independently, since either may be
                    // null or already non-String.
                    if (oldValue != null && oldValue instanceof String) {
                        oldValuesList.set(index, entry.getValue().convert((String)oldValue));
                    }
                    Object newValue = newValuesList.get(index);
                    if (newValue != null && newValue instanceof String) {
                        newValuesList.set(index, entry.getValue().convert((String)newValue));
                    }
                }
            }
        }
        DatabaseRecord oldRow = new DatabaseRecord(fieldList, oldValuesList);
        DatabaseRecord newRow = new DatabaseRecord(fieldList, newValuesList);
        return new DatabaseRecord[]{oldRow, newRow};
    }

    /**
     * Convenience method.
     * Decomposes and converts the DatabaseRecord into arrays of names of given databaseFields and the values retrieved from the record.
     */
    static public Object[] decomposeAndConvertDatabaseRecord(AbstractRecord record, Collection<DatabaseField> keyFields, AbstractSession session) {
        Object[] row = new Object[2];
        String[] fields = new String[keyFields.size()];
        Vector<Object> values = new Vector<Object>();
        ConversionManager conversionManager = session.getPlatform().getConversionManager();
        int index = 0;
        for(DatabaseField keyField : keyFields) {
            fields[index] = keyField.getQualifiedName();
            Object value = record.get(keyField);
            if(keyField.getType() != null) {
                value = conversionManager.convertObject(value, keyField.getType());
            }
            values.add(value);
            index ++;
        }
        row[0] = fields;
        row[1] = values;
        return row;
    }

    /**
     * Builds the map key for a row in one of two ways. With a map key foreign key, the row is
     * translated through it and the target table's info extracts the entity primary key. Otherwise
     * the mapping's key mapping builds the key straight from the row.
     */
    protected Object getMappedKey(ForeignReferenceMapping mapping, ForeignKey mapKeyForeignKey, AbstractRecord row, AbstractSession referenceSession) {
        // mapKeyFields based on ForeignKey->TableInfo
        if(mapKeyForeignKey != null) {
            AbstractRecord translatedRow = mapKeyForeignKey.translateRow(row);

            // The foreign key must have been registered through addForeignKeyInfo, otherwise
            // fkInfo is null here.
            ForeignKeyInfo fkInfo = foreignKeyInfos.get(mapKeyForeignKey);
            return fkInfo.targetTableInfo.getEntityPrimaryKey(translatedRow, referenceSession);
        } else {
            // a query is created only for key mappings that are not direct mappings
            ReadObjectQuery query = null;
            // Direct key mappings read the value from the row alone; other key mappings are given
            // a query bound to the reference session.
            if(! mapping.isAbstractDirectMapping()) {
                query = new ReadObjectQuery();
                query.setSession(referenceSession);
            }
            // Requires the mapping's container policy to be a MappedKeyMapContainerPolicy, or the
            // cast fails.
            return ((MappedKeyMapContainerPolicy) mapping.getContainerPolicy()).getKeyMapping().createMapComponentFromRow(row, query, null, referenceSession, false);
        }
    }

    /**
     * Prefixes the attribute with the names in the descriptor's accessor tree, joined by dots. For
     * example, a tree [address, location] with attribute "city" gives "address.location.city".
     */
    public static String getFullAttributeName(DatabaseMapping mapping) {
        if(mapping.getDescriptor().getAccessorTree() != null) {
            String aggregatePath = "";
            for(AttributeAccessor accessor :  mapping.getDescriptor().getAccessorTree()) {
                aggregatePath += accessor.getAttributeName() + '.';
            }
            return aggregatePath + mapping.getAttributeName();
        } else {
            return mapping.getAttributeName();
        }
    }

    /**
     * Shared sentinel stored in fieldsByName for names that resolved to no field; code compares it
     * by identity.
     */
    public static  DatabaseField NOT_MAPPED = new DatabaseField();
    DatabaseTable table; 
    HashMap<ForeignKey, ForeignKeyInfo> foreignKeyInfos = new HashMap<>(1, 1f);
    /**
     * Null means no map keys.
     */
    Set<DatabaseField> mapKeyFields;
    /**
     * Null until initializeFieldsByNames; afterwards it also caches the results of
     * getFieldForName.
     */
    Map<String, DatabaseField> fieldsByName;
    /**
     * Null when no field needs preconversion.
     */
    Map<DatabaseField, Preconverter> preconverters;
}
