// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.meta.TableMetaData (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource.meta;

/**
 * What the data source knows of one table.
 */
public class TableMetaData {
    private final TableName tableName;

    public TableMetaData(TableName tableName) {
        this.tableName = tableName;
    }

    public TableName getTableName() {
        return tableName;
    }
}
