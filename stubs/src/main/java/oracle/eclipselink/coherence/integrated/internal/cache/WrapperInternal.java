// Stand-in for TopLink Grid's oracle.eclipselink.coherence.integrated.internal.cache.WrapperInternal
// (not served by any registry): written from our callers only.
package oracle.eclipselink.coherence.integrated.internal.cache;

import java.util.HashMap;
import java.util.Map;

import oracle.eclipselink.coherence.integrated.cache.Wrapper;

/**
 * A wrapper with its maps open to change: the entity, the primary keys of
 * referenced entities by attribute name, and the foreign keys by attribute name.
 */
public class WrapperInternal extends Wrapper {
    private final Object entity;
    private final Map<String, Object[]> primaryKeys = new HashMap<String, Object[]>();
    private final Map<String, Object[]> foreignKeys = new HashMap<String, Object[]>();

    public WrapperInternal(Object entity) {
        this.entity = entity;
    }

    public Object unwrap() {
        return entity;
    }

    public Map<String, Object[]> getPrimaryKeys() {
        return primaryKeys;
    }

    public Map<String, Object[]> getForeignKeys() {
        return foreignKeys;
    }

    @Override
    public Object[] getPrimaryKeyValuesFor(String attributeName) {
        return primaryKeys.get(attributeName);
    }

    @Override
    public Object[] getForeignKeyValuesFor(String attributeName) {
        return foreignKeys.get(attributeName);
    }

    public void setPrimaryKeyValuesFor(String attributeName, Object[] keys) {
        primaryKeys.put(attributeName, keys);
    }

    public void setForeignKeyValuesFor(String attributeName, Object[] foreignKey) {
        foreignKeys.put(attributeName, foreignKey);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Wrapper[").append(entity);
        for (Map.Entry<String, Object[]> entry : primaryKeys.entrySet()) {
            sb.append(", ").append(entry.getKey()).append(" pk=").append(java.util.Arrays.deepToString(entry.getValue()));
        }
        for (Map.Entry<String, Object[]> entry : foreignKeys.entrySet()) {
            sb.append(", ").append(entry.getKey()).append(" fk=").append(java.util.Arrays.deepToString(entry.getValue()));
        }
        return sb.append(']').toString();
    }
}
