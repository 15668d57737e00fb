// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.DsEvent (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource;

/**
 * An event of the data source (transaction begin, operation added, commit).
 */
public class DsEvent {
}
