// Stand-in for Oracle GoldenGate's commit timestamp of an operation (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource;

import java.util.Date;

/**
 * The time a change was committed in the source database.
 */
public class DsTimestamp {
    private final Date date;

    public DsTimestamp(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
