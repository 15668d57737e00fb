/*
 * Holds one captured table change: its type, the table info, and the column names with before and
 * after values. It also collects the entity operations derived from that change with their results
 * and counts failures. A single list interleaves indices of recorded operations with warning
 * messages in arrival order, so toString can replay them as a debugging log.
 */
package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.net.CacheFactory;

import java.util.ArrayList;
import java.util.List;

public class TableOperation {
    public TableInfo tableInfo;
    public TableOperationType operationType;
    public List<String> fields;
    public List<Object> beforeValues;
    public List<Object> afterValues;
    /**
     * Raised by addOperationAndResult for each failed result.
     */
    protected int numberOfFailures;

    public String toStringShort() {
        StringBuilder builder = new StringBuilder();
        builder.append("TableOperation[");
        builder.append(operationType);
        builder.append(" on ");
        builder.append(tableInfo.getTable().getName());
        builder.append(testingHook == null ? "" : testingHook);
        builder.append(']');
        return builder.toString();
    }

    /**
     * Operations and results are appended in step, so index i pairs them. The index also goes into
     * list, so toString prints the pair at this point in the log.
     */
    public void addOperationAndResult(EntityOperation entityOperation, EntityOperationResult result) {
        if(entityOperations == null) {
            entityOperations = new ArrayList<EntityOperation>();
            results = new ArrayList<EntityOperationResult>();
        }
        entityOperations.add(entityOperation);
        results.add(result);
        if(result.hasFailed()) {
            this.numberOfFailures ++;
        }

        if(list == null) {
            list = new ArrayList();
        }
        list.add(entityOperations.size() - 1);
    }

    public void warn(String message) {
        // When warn-level logging is on, the message goes straight to the cache log. Otherwise it
        // is kept in list and shows up in toString.
        if(CacheFactory.isLogEnabled(CacheFactory.LOG_WARN)) {
            CacheFactory.log(message, CacheFactory.LOG_WARN);
        } else {
            // store warning for later debugging
            if(list == null) {
                list = new ArrayList();
            }
            list.add(message);
        }
    }

    public boolean hasFailures() {
        return numberOfFailures > 0;
    }

    public int getNumberOfFailures() {
        return numberOfFailures;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TableOperation[");
        builder.append(operationType);
        builder.append(" on ");
        builder.append(tableInfo.getTable().getName());
        builder.append(testingHook == null ? "" : " " + testingHook);
        builder.append(']');
        builder.append("\n   fields:       => " + fields);
        if(beforeValues != null) {
            builder.append("\n   record: before=> " + beforeValues);
        }
        if(afterValues != null) {
            builder.append("\n   record:  after=> " + afterValues);
        }
        if(list != null) {
            for(Object obj : list) {
                // Integer entries are indices into entityOperations and results; anything else is
                // a stored warning message.
                if(obj instanceof Integer) {
                    int i = (Integer)obj;
                    builder.append('\n').append(entityOperations.get(i));
                    builder.append('\n').append(results.get(i));
                } else {
                    builder.append('\n').append(obj);
                }
            }
        }
        return builder.toString();
    }

    protected boolean isPriKeyUpdated = false;
    public boolean hasThrownException;
    protected List<EntityOperation> entityOperations;
    protected List<EntityOperationResult> results;
    /**
     * Mixed log of Integer indices from addOperationAndResult and String messages from warn; null
     * until the first entry.
     */
    protected List list;
    public CoherenceAdapterHelper.TestingHook testingHook;
}
