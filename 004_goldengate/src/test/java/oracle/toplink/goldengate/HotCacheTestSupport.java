package oracle.toplink.goldengate;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.util.Date;

import hr.Employee;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.toplink.goldengate.coherence.internal.SchemaProjectLoader;

import org.junit.After;

/**
 * Plays GoldenGate for the handler in tests: starts it on the persistence
 * unit "hr" with the given settings and hands it transactions.
 */
public abstract class HotCacheTestSupport {
    protected static final String TRAIL = "./dirdat/hr000000000";

    protected CoherenceAdapter1220 handler;
    protected SchemaProjectLoader loader;
    protected NamedCache cache;
    private long rba;

    protected void start(TxOpMode mode, String onError, String name) {
        start("hr", mode, onError, name);
    }

    protected void start(String persistenceUnit, TxOpMode mode, String onError, String name) {
        System.setProperty("toplink.goldengate.persistence-unit", persistenceUnit);
        System.setProperty("toplink.goldengate.on-error", onError);
        loader = new SchemaProjectLoader(false);
        handler = new CoherenceAdapter1220(loader);
        handler.setName(name);
        handler.setMode(mode);
        handler.init(new DsConfiguration(), new DsMetaData());
        cache = CacheFactory.getCache("Employee");
        cache.clear();
    }

    @After
    public void stop() {
        if (handler != null) {
            handler.destroy();
            loader.getProject().getEntityManagerFactory().close();
            handler = null;
        }
        if (cache != null) {
            cache.clear();
        }
        System.clearProperty("toplink.goldengate.on-error");
        System.clearProperty("coherence.hotcache.concurrency");
        System.clearProperty("eclipselink.target-database");
    }

    /** GoldenGate's calls for one transaction. */
    protected void commit(DsOperation... operations) {
        DsEvent event = new DsEvent();
        DsTransaction transaction = new DsTransaction();
        handler.transactionBegin(event, transaction);
        for (DsOperation operation : operations) {
            transaction.addOperation(operation);
            handler.operationAdded(event, transaction, operation);
        }
        handler.transactionCommit(event, transaction);
    }

    /** A record: column name, before, after triples. */
    protected DsOperation op(String sqlType, String table, Object... nameBeforeAfter) {
        rba += 100;
        DsOperation operation = new DsOperation(table, sqlType, new Date(), String.valueOf(rba), nameBeforeAfter);
        operation.setEnv("GGFILEHEADER", "FILENAME", TRAIL);
        return operation;
    }

    protected DsOperation insertEmployee(long id, int version, String name) {
        return op("INSERT", "HR.EMPLOYEE", "ID", null, id, "VERSION", null, version, "NAME", null, name,
                  "STREET", null, "1 Main St", "CITY", null, "Springfield");
    }

    protected DsOperation updateEmployee(long id, long newId, int version, int newVersion, String name, String newName) {
        return op("UPDATE", "HR.EMPLOYEE", "ID", id, newId, "VERSION", version, newVersion, "NAME", name, newName,
                  "STREET", "1 Main St", "1 Main St", "CITY", "Springfield", "Springfield");
    }

    protected DsOperation deleteEmployee(long id, int version) {
        return op("DELETE", "HR.EMPLOYEE", "ID", id, null, "VERSION", version, null);
    }

    protected Employee cached(long id) {
        return (Employee) cache.get(id);
    }
}
