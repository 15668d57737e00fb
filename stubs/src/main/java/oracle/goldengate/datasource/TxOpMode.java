// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.TxOpMode (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource;

/**
 * Whether a handler is given each operation as it is read ({@link #op}) or
 * the operations of a transaction at its commit ({@link #tx}).
 */
public enum TxOpMode {
    op,
    tx;

    public boolean isTransactionMode() {
        return this == tx;
    }
}
