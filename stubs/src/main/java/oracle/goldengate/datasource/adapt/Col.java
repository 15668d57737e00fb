// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.adapt.Col (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsColumn;

/**
 * One column of an operation, with its before and after value.
 */
public class Col {
    private final String name;
    private final DsColumn before;
    private final DsColumn after;

    Col(String name, DsColumn before, DsColumn after) {
        this.name = name;
        this.before = before;
        this.after = after;
    }

    /** True if the record carries neither a before nor an after value. */
    public boolean isMissing() {
        return before.isMissing() && after.isMissing();
    }

    public String getName() {
        return name;
    }

    /** The column's name in the source database. */
    public String getOriginalName() {
        return name;
    }

    public DsColumn getBefore() {
        return before;
    }

    public DsColumn getAfter() {
        return after;
    }

    public String getBeforeValue() {
        return before.getValue();
    }

    public String getAfterValue() {
        return after.getValue();
    }

    @Override
    public String toString() {
        return name + "[before=" + before + ", after=" + after + "]";
    }
}
