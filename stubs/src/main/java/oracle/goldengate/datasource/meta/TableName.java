// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.meta.TableName (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource.meta;

/**
 * A table's qualified name as the trail gives it (e.g. {@code HR.EMPLOYEE}).
 */
public class TableName {
    private final String fullName;

    public TableName(String fullName) {
        this.fullName = fullName;
    }

    /** The name without its schema qualifier. */
    public String getShortName() {
        return fullName.substring(fullName.lastIndexOf('.') + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TableName && ((TableName) o).fullName.equalsIgnoreCase(fullName);
    }

    @Override
    public int hashCode() {
        return fullName.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return fullName;
    }
}
