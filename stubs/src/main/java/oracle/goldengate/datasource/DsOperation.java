// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.DsOperation (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.goldengate.datasource.meta.TableName;

/**
 * One change record read from a trail: the table, the kind of change
 * (INSERT, UPDATE, DELETE), the before and after value of each column,
 * the commit time, the time it was read, its position in the trail and
 * the trail's environment values.
 */
public class DsOperation {
    private final TableName tableName;
    private final String sqlType;
    private final DsTimestamp timestamp;
    private final Date readTime;
    private final String position;
    private final Map<String, DsColumn[]> columns = new LinkedHashMap<String, DsColumn[]>();
    private final Map<String, String> env = new HashMap<String, String>();

    /**
     * @param tableName        the qualified table name, e.g. {@code HR.EMPLOYEE}
     * @param sqlType          INSERT, UPDATE or DELETE
     * @param commitTime       when the change was committed in the source database
     * @param position         the position of the record in the trail
     * @param nameBeforeAfter  per column its name, before value and after value;
     *                         a null value is SQL NULL, {@link DsColumn#MISSING} (or any
     *                         {@link DsColumn}) may be given instead of a string
     */
    public DsOperation(String tableName, String sqlType, Date commitTime, String position, Object... nameBeforeAfter) {
        if (nameBeforeAfter.length % 3 != 0) {
            throw new IllegalArgumentException("columns come as name, before, after triples");
        }
        this.tableName = new TableName(tableName);
        this.sqlType = sqlType;
        this.timestamp = new DsTimestamp(commitTime);
        this.readTime = new Date();
        this.position = position;
        boolean hasBefore = !"INSERT".equals(sqlType);
        boolean hasAfter = !"DELETE".equals(sqlType);
        for (int i = 0; i < nameBeforeAfter.length; i += 3) {
            columns.put((String) nameBeforeAfter[i], new DsColumn[] {
                hasBefore ? toColumn(nameBeforeAfter[i + 1]) : DsColumn.MISSING,
                hasAfter ? toColumn(nameBeforeAfter[i + 2]) : DsColumn.MISSING});
        }
    }

    private static DsColumn toColumn(Object value) {
        if (value instanceof DsColumn) {
            return (DsColumn) value;
        }
        if (value instanceof byte[]) {
            return new DsColumn((byte[]) value);
        }
        return new DsColumn(value == null ? null : value.toString());
    }

    public TableName getTableName() {
        return tableName;
    }

    public String getSqlType() {
        return sqlType;
    }

    /** The columns in their order: name to {before, after}. */
    public Map<String, DsColumn[]> getColumns() {
        return Collections.unmodifiableMap(columns);
    }

    public DsTimestamp getTimestamp() {
        return timestamp;
    }

    public Date getReadTime() {
        return readTime;
    }

    public String getPosition() {
        return position;
    }

    /** Sets a value of the trail's environment, e.g. ("GGFILEHEADER", "FILENAME"). */
    public void setEnv(String group, String name, String value) {
        env.put(group + '.' + name, value);
    }

    public String getEnv(String group, String name) {
        return env.get(group + '.' + name);
    }

    @Override
    public String toString() {
        return sqlType + " " + tableName + " @" + position;
    }
}
