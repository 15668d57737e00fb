/*
 * Describes a foreign key as a map from source database fields to target fields, and copies values
 * from a row keyed by the source fields into a new row keyed by the target fields. Equality and
 * hashing use only that map, so two keys with the same field pairs are interchangeable in sets and
 * maps.
 */
package oracle.toplink.goldengate.coherence.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.sessions.DatabaseRecord;

public class ForeignKey {

    /**
     * Keeps the given map itself rather than a copy, so later changes to that map change this key
     * and its hash.
     */
    public ForeignKey(Map<DatabaseField,DatabaseField> sourceToTarget) {
        this.sourceToTarget = sourceToTarget;
    }

    /**
     * Pairs fields by index, so target needs at least as many entries as source; a repeated source
     * field keeps the last target paired with it.
     */
    public ForeignKey(List<DatabaseField> source, List<DatabaseField> target) {
        this.sourceToTarget = new HashMap<DatabaseField, DatabaseField>(source.size(), 1);
        for(int i=0;i<source.size();i++) {
            this.sourceToTarget.put(source.get(i), target.get(i));
        }
    }

    public int hashCode() {
        return sourceToTarget.hashCode();
    }

    /**
     * Uses the table of whichever source field the map iterates first, which assumes all source
     * fields share one table; on an empty map, next() throws.
     */
    public DatabaseTable getSourceTable() {
        return sourceToTarget.keySet().iterator().next().getTable();
    }

    public DatabaseTable getTargetTable() {
        return sourceToTarget.values().iterator().next().getTable();
    }

    public Set<DatabaseField> getSourceFields() {
        return sourceToTarget.keySet();
    }

    public Collection<DatabaseField> getTargetFields() {
        return sourceToTarget.values();
    }

    public DatabaseRecord translateRow(AbstractRecord rowIn) {
        return translateRow(rowIn, false);
    }
    
    /**
     * Scans rowIn once and returns as soon as every source field has been copied. It returns null
     * when a matched value is null and shouldKeepNulls is false, or when some source field never
     * appears. Example: with {ORDER.CUST_ID -> CUSTOMER.ID}, the row (ORDER.ID=1, ORDER.CUST_ID=7)
     * yields {CUSTOMER.ID=7} at the second field.
     */
    public DatabaseRecord translateRow(AbstractRecord rowIn, boolean shouldKeepNulls) {
        int size = sourceToTarget.size();
        DatabaseRecord rowOut = new DatabaseRecord(size);
        int rowInSize = rowIn.size();
        int rowOutSize = 0;
        for (int i = 0; i < rowInSize; i++) {
            DatabaseField fieldIn = rowIn.getFields().get(i);
            DatabaseField fieldOut = sourceToTarget.get(fieldIn);
            if(fieldOut != null) {
                Object value = rowIn.getValues().get(i);
                if(value == null && !shouldKeepNulls) {
                    return null;
                }
                rowOut.put(fieldOut, value);
                rowOutSize++;
                if(rowOutSize == size) {
                    return rowOut;
                }
            }
        }
        if(rowOutSize < size) {
            return null;
        }
        return rowOut;
    }

    public boolean equals(Object other) {
        if (!(other instanceof ForeignKey)){
            return false;
        }
        return equals((ForeignKey)other);
    }

    public boolean equals(ForeignKey other) {
        if(this == other) {
            return true;
        }
        return sourceToTarget.equals(other.sourceToTarget);
    }

    /**
     * Returns the union of source and target fields, with capacity set to twice the pair count.
     */
    Set<DatabaseField> getAllFields() {
        HashSet<DatabaseField> allFields = new HashSet(sourceToTarget.size() * 2);
        Iterator<Map.Entry<DatabaseField,DatabaseField>> it = sourceToTarget.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<DatabaseField,DatabaseField> entry = it.next();
            allFields.add(entry.getKey());
            allFields.add(entry.getValue());
        }
        return allFields;
    }

    public String toString() {
        String out = "ForeignKey[";
        Iterator<Map.Entry<DatabaseField,DatabaseField>> it = sourceToTarget.entrySet().iterator();
        boolean isFirst = true;
        while(it.hasNext()) {
            Map.Entry<DatabaseField,DatabaseField> entry = it.next();
            if(isFirst) {
                isFirst = false;
            } else {
                out += ", ";
            }
            out += entry.getKey() + " -> " + entry.getValue();
        }
        out += "]";
        return out;
    }

    /**
     * An empty default map that both constructors replace.
     */
    Map<DatabaseField, DatabaseField> sourceToTarget = new HashMap<DatabaseField, DatabaseField>(1, 1);
}
