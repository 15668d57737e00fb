// Stand-in for Oracle JDBC's oracle.sql.STRUCT (not served by any registry): written from our callers only.
package oracle.sql;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Map;

/**
 * A value of a database object type: its SQL type name and its attribute values.
 */
public class STRUCT implements Struct {
    private final String sqlTypeName;
    private final Object[] attributes;

    public STRUCT(String sqlTypeName, Object[] attributes) {
        this.sqlTypeName = sqlTypeName;
        this.attributes = attributes.clone();
    }

    @Override
    public String getSQLTypeName() {
        return sqlTypeName;
    }

    @Override
    public Object[] getAttributes() {
        return attributes.clone();
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
        return getAttributes();
    }

    @Override
    public String toString() {
        return sqlTypeName + Arrays.deepToString(attributes);
    }
}
