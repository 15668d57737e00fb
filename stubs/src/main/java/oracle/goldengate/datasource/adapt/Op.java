// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.adapt.Op (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource.adapt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * An operation seen through its table's metadata: the table, the kind of
 * change and its columns.
 */
public class Op implements Iterable<Col> {
    private final DsOperation operation;
    private final TableMetaData tableMetaData;
    private final List<Col> cols = new ArrayList<Col>();

    public Op(DsOperation operation, TableMetaData tableMetaData, DsConfiguration config) {
        this.operation = operation;
        this.tableMetaData = tableMetaData;
        for (Map.Entry<String, DsColumn[]> column : operation.getColumns().entrySet()) {
            cols.add(new Col(column.getKey(), column.getValue()[0], column.getValue()[1]));
        }
    }

    public TableName getTableName() {
        return tableMetaData != null ? tableMetaData.getTableName() : operation.getTableName();
    }

    /** INSERT, UPDATE or DELETE. */
    public String getSqlType() {
        return operation.getSqlType();
    }

    public int getNumColumns() {
        return cols.size();
    }

    @Override
    public Iterator<Col> iterator() {
        return cols.iterator();
    }
}
