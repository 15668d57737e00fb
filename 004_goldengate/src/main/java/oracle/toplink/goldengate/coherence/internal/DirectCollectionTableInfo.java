/*
 * Supplies element values for a direct collection table, where each row holds one plain value in
 * the mapping's direct field. Values are read from that field and passed through a converter
 * chosen in initialize, and the table accepts no added mappings.
 */
package oracle.toplink.goldengate.coherence.internal;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.DirectCollectionMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.mappings.converters.TypeConversionConverter;

/**
 * Table info for the collection table of a direct collection mapping.
 */
public class DirectCollectionTableInfo extends CollectionTableInfo {

    DatabaseField directField;

    Converter converter;

    public DirectCollectionTableInfo(DatabaseTable table, ClassDescriptor entityDescriptor, DirectCollectionMapping directCollectionMapping, ForeignKey foreignKeyToEntityPrimaryKey) {
        super(table, entityDescriptor, directCollectionMapping, foreignKeyToEntityPrimaryKey);
        // directField is fixed at construction from the mapping and is used by every later step.
        directField = getDirectCollectionMapping().getDirectField();
    }

    public DirectCollectionMapping getDirectCollectionMapping() {
        return (DirectCollectionMapping)elementCollectionMapping;
    }

    @Override
    public boolean isDirectCollectionTableInfo() {
        return true;
    }

    @Override
    public void addMapping(DatabaseMapping mapping) {
        // Rows of this table are read only through directField, so any attempt to add a mapping
        // throws IllegalStateException.
        throw new IllegalStateException("Cannot add " + mapping + " to " + toString());
    }

    @Override
    public void initialize() {
        super.initialize();
        converter = getDirectCollectionMapping().getValueConverter();
        // Fallback when the mapping has no converter: a non-String field type gets a
        // TypeConversionConverter targeting that type. A null type or String leaves converter
        // null, so getValue returns the raw row value.
        if (converter == null) {
            if (directField.getType() != null && ! directField.getType().equals(String.class)) {
                converter = new TypeConversionConverter(getDirectCollectionMapping());
                ((TypeConversionConverter)converter).setObjectClass(directField.getType());
            }
        }
    }

    @Override
    public void initializeFieldsByNames() {
        super.initializeFieldsByNames();
        // Registers the direct field under its name alongside whatever the superclass put in
        // fieldsByName.
        fieldsByName.put(directField.getName(), directField);
    }

    @Override
    protected Object getValue(AbstractRecord row, AbstractSession session) {
        Object value = row.get(directField);
        // Without a converter the database value is returned as read; for example, a String column
        // value passes through unchanged.
        if (converter != null) {
            value = converter.convertDataValueToObjectValue(value, session);
        }
        return value;
    }

    @Override
    public String toStringEntityDescriptor() {
        // Appends the data type only when the field has one.
        return super.toStringEntityDescriptor() + "\nDirectField " + directField.toString() + (directField.getType() != null ? ("; Data type " + directField.getType().toString()) : "");
    }

}
