package example;

import com.tangosol.net.CacheFactory;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.toplink.goldengate.CoherenceAdapter1220;

/**
 * Plays GoldenGate's part for the HotCache handler: starts it as GoldenGate
 * would with the handler's settings as system properties, hands it a few
 * transactions of change records of the tables EMPLOYEE and EMPLOYEE_PHONE
 * (persistence unit "hr"), printing the cache "Employee" after each, and
 * prints the handler's status report.
 *
 * Arguments: [op|tx] - the handler's mode (default op).
 */
public class GoldenGateExample {
    private static final String TRAIL = "./dirdat/hr000000000";
    private static long rba;

    public static void main(String[] args) throws Exception {
        setDefault("toplink.goldengate.persistence-unit", "hr");
        setDefault("toplink.goldengate.on-error", "Evict");

        CoherenceAdapter1220 handler = new CoherenceAdapter1220();
        handler.setName("hotcache");
        handler.setMode(args.length > 0 ? TxOpMode.valueOf(args[0]) : TxOpMode.op);
        handler.init(new DsConfiguration(), new DsMetaData());
        System.out.println("mode=" + handler.getMode() + " on-error=" + System.getProperty("toplink.goldengate.on-error")
            + " concurrency=" + System.getProperty("coherence.hotcache.concurrency", "1"));

        commit(handler, "insert 1, 2, 3 and a row of an unmapped table",
            insert("HR.EMPLOYEE", "ID", "1", "VERSION", "1", "NAME", "Ann", "STREET", "1 Main St", "CITY", "Springfield"),
            insert("HR.EMPLOYEE", "ID", "2", "VERSION", "1", "NAME", "Bob", "STREET", "2 Elm St", "CITY", "Shelbyville"),
            insert("HR.EMPLOYEE", "ID", "3", "VERSION", "1", "NAME", "Cy", "STREET", "3 Oak St", "CITY", "Ogdenville"),
            insert("HR.AUDIT_LOG", "ID", "7", "TEXT", "not mapped"));

        commit(handler, "update 1 at version 1, add a phone of 1",
            op("UPDATE", "HR.EMPLOYEE", "ID", "1", "1", "VERSION", "1", "2", "NAME", "Ann", "Anna",
               "STREET", "1 Main St", "1 Main St", "CITY", "Springfield", "Springfield"),
            insert("HR.EMPLOYEE_PHONE", "EMPLOYEE_ID", "1", "PHONE_TYPE", "work", "PHONE_NUMBER", "555-0100"));

        commit(handler, "change the phone number of 1, stale update of 2 at version 5 (cached: 1)",
            op("UPDATE", "HR.EMPLOYEE_PHONE", "EMPLOYEE_ID", "1", "1", "PHONE_TYPE", "work", "work",
               "PHONE_NUMBER", "555-0100", "555-0199"),
            op("UPDATE", "HR.EMPLOYEE", "ID", "2", "2", "VERSION", "5", "6", "NAME", "Bob", "Robert",
               "STREET", "2 Elm St", "2 Elm St", "CITY", "Shelbyville", "Shelbyville"));

        commit(handler, "primary key of 3 changes to 30",
            op("UPDATE", "HR.EMPLOYEE", "ID", "3", "30", "VERSION", "1", "2", "NAME", "Cy", "Cy",
               "STREET", "3 Oak St", "3 Oak St", "CITY", "Ogdenville", "Ogdenville"));

        commit(handler, "delete 30",
            op("DELETE", "HR.EMPLOYEE", "ID", "30", null, "VERSION", "2", null, "NAME", "Cy", null,
               "STREET", "3 Oak St", null, "CITY", "Ogdenville", null));

        System.out.print(handler.reportStatus());
        printMBean();
        handler.destroy();
    }

    /** What a management console sees of the handler. */
    private static void printMBean() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName name : server.queryNames(new ObjectName("*:type=CoherenceAdapter,*"), null)) {
            System.out.println(name + ": NumberOfOperationsProcessed=" + server.getAttribute(name, "NumberOfOperationsProcessed")
                + " TrailFileName=" + server.getAttribute(name, "TrailFileName")
                + " TrailFilePosition=" + server.getAttribute(name, "TrailFilePosition"));
        }
    }

    private static void setDefault(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }

    /** GoldenGate's calls for one transaction: begin, each operation, commit. */
    private static void commit(CoherenceAdapter1220 handler, String title, DsOperation... operations) {
        DsEvent event = new DsEvent();
        DsTransaction transaction = new DsTransaction();
        handler.transactionBegin(event, transaction);
        for (DsOperation operation : operations) {
            transaction.addOperation(operation);
            handler.operationAdded(event, transaction, operation);
        }
        handler.transactionCommit(event, transaction);
        Map<Object, Object> cached = new TreeMap<Object, Object>(CacheFactory.getCache("Employee"));
        System.out.println(title + ":");
        for (Object employee : cached.values()) {
            System.out.println("  " + employee);
        }
    }

    /** An INSERT record: column name, value pairs. */
    private static DsOperation insert(String table, String... nameValue) {
        Object[] columns = new Object[nameValue.length / 2 * 3];
        for (int i = 0, j = 0; i < nameValue.length; i += 2) {
            columns[j++] = nameValue[i];
            columns[j++] = null;
            columns[j++] = nameValue[i + 1];
        }
        return op("INSERT", table, columns);
    }

    /** A record: column name, before, after triples. */
    private static DsOperation op(String sqlType, String table, Object... nameBeforeAfter) {
        rba += 100;
        DsOperation operation = new DsOperation(table, sqlType, new Date(System.currentTimeMillis() - 5),
            String.format("%010d%010d", 0, rba), nameBeforeAfter);
        operation.setEnv("GGFILEHEADER", "FILENAME", TRAIL);
        return operation;
    }
}
