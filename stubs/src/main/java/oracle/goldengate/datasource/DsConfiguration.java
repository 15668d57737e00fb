// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.DsConfiguration (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource;

/**
 * The configuration a data source hands to its handlers at {@code init}.
 */
public class DsConfiguration {
}
