// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.meta.DsMetaData (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource.meta;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The metadata of the tables a data source has seen.
 */
public class DsMetaData {
    private final ConcurrentMap<TableName, TableMetaData> tables = new ConcurrentHashMap<TableName, TableMetaData>();

    /** The metadata of a table, recorded the first time the table is asked for. */
    public TableMetaData getTableMetaData(TableName tableName) {
        return tables.computeIfAbsent(tableName, TableMetaData::new);
    }
}
