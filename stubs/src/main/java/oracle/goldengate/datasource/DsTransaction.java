// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.DsTransaction (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The operations of one source transaction, in trail order.
 */
public class DsTransaction {
    private final List<DsOperation> operations = new ArrayList<DsOperation>();

    public void addOperation(DsOperation operation) {
        operations.add(operation);
    }

    public List<DsOperation> getOperations() {
        return Collections.unmodifiableList(operations);
    }

    /** The last operation added, or null if there is none. */
    public DsOperation getLastOperation() {
        return operations.isEmpty() ? null : operations.get(operations.size() - 1);
    }
}
