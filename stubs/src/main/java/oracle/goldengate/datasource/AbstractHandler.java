// Stand-in for Oracle GoldenGate's oracle.goldengate.datasource.AbstractHandler (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * Base of a GoldenGate Java adapter handler. The data source calls
 * {@link #init}, then per transaction {@link #transactionBegin},
 * {@link #operationAdded} for each operation and {@link #transactionCommit},
 * and at the end {@link #destroy}. The handler keeps its mode, name,
 * configuration, metadata and the current transaction.
 */
public abstract class AbstractHandler {
    private TxOpMode mode;
    private String name;
    private DsConfiguration config;
    private DsMetaData metaData;
    private DsTransaction currentTx;

    protected AbstractHandler(TxOpMode mode) {
        this.mode = mode;
        this.name = getClass().getSimpleName();
    }

    public TxOpMode getMode() {
        return mode;
    }

    public void setMode(TxOpMode mode) {
        this.mode = mode;
    }

    public boolean isOperationMode() {
        return !mode.isTransactionMode();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DsConfiguration getConfig() {
        return config;
    }

    public DsMetaData getMetaData() {
        return metaData;
    }

    /** The transaction begun last; it stays current after its commit until the next begins. */
    public DsTransaction getCurrentTx() {
        return currentTx;
    }

    public void init(DsConfiguration config, DsMetaData metaData) {
        this.config = config;
        this.metaData = metaData;
    }

    public GGDataSource.Status transactionBegin(DsEvent event, DsTransaction transaction) {
        currentTx = transaction;
        return GGDataSource.Status.OK;
    }

    public GGDataSource.Status operationAdded(DsEvent event, DsTransaction transaction, DsOperation operation) {
        currentTx = transaction;
        return GGDataSource.Status.OK;
    }

    public GGDataSource.Status transactionCommit(DsEvent event, DsTransaction transaction) {
        currentTx = transaction;
        return GGDataSource.Status.OK;
    }

    public void destroy() {
        currentTx = null;
    }
}
