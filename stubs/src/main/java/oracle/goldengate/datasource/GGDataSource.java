// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.GGDataSource (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource;

/**
 * The data source that hands change records to its handlers.
 */
public interface GGDataSource {

    /** What a handler reports back for each call. */
    enum Status {
        OK
    }
}
