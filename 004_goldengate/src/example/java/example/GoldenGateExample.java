package example;

import com.tangosol.net.CacheFactory;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.goldengate.datasource.DsColumn;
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
 * transactions of change records of the persistence unit's tables, printing
 * the caches after each, and prints the handler's status report and what its
 * MBean shows.
 *
 * With {@code toplink.goldengate.on-error=Refresh} the handler reads the
 * database (H2 in memory): then every change is made there first, as in the
 * source database GoldenGate captures from, and some changes are made there
 * without GoldenGate handing them on (missed changes).
 *
 * Arguments: [op|tx] - the handler's mode (default op).
 */
public class GoldenGateExample {
    private static final String TRAIL = "./dirdat/hr000000000";
    private static long rba;
    private static Connection database;

    public static void main(String[] args) throws Exception {
        setDefault("toplink.goldengate.persistence-unit", "hr");
        setDefault("toplink.goldengate.on-error", "Evict");

        CoherenceAdapter1220 handler = new CoherenceAdapter1220();
        handler.setName("hotcache");
        handler.setMode(args.length > 0 ? TxOpMode.valueOf(args[0]) : TxOpMode.op);
        handler.init(new DsConfiguration(), new DsMetaData());
        if ("Refresh".equalsIgnoreCase(System.getProperty("toplink.goldengate.on-error"))) {
            database = DriverManager.getConnection("jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1", "sa", "");
        }
        System.out.println("mode=" + handler.getMode() + " persistence-unit=" + System.getProperty("toplink.goldengate.persistence-unit")
            + " on-error=" + System.getProperty("toplink.goldengate.on-error")
            + " concurrency=" + System.getProperty("coherence.hotcache.concurrency", "1")
            + " toplinkgrid-client=" + System.getProperty("toplink.goldengate.enable-toplinkgrid-client", "false")
            + " tenant=" + System.getProperty("coherence.hotcache.tenantid"));
        System.out.println("caches: " + Arrays.toString(handler.getCacheNames()));

        commit(handler, "departments 10 and 20, project 100, a row of an unmapped table",
            insert("HR.DEPARTMENT", "ID", "10", "NAME", "R&D"),
            insert("HR.DEPARTMENT", "ID", "20", "NAME", "Sales"),
            insert("HR.PROJECT", "ID", "100", "NAME", "Apollo"),
            insert("HR.AUDIT_LOG", "ID", "7", "TEXT", "not mapped"));

        commit(handler, "employees 1, 2 (department 10) and 3",
            insert("HR.EMPLOYEE", "ID", "1", "VERSION", "1", "NAME", "Ann", "STREET", "1 Main St", "CITY", "Springfield", "DEPT_ID", "10"),
            insert("HR.EMPLOYEE", "ID", "2", "VERSION", "1", "NAME", "Bob", "STREET", "2 Elm St", "CITY", "Shelbyville", "DEPT_ID", "10"),
            insert("HR.EMPLOYEE", "ID", "3", "VERSION", "1", "NAME", "Cy", "STREET", "3 Oak St", "CITY", "Ogdenville"));

        commit(handler, "update 1 at version 1, a phone of 1, 1 joins project 100",
            op("UPDATE", "HR.EMPLOYEE", "ID", "1", "1", "VERSION", "1", "2", "NAME", "Ann", "Anna",
               "STREET", "1 Main St", "1 Main St", "CITY", "Springfield", "Springfield", "DEPT_ID", "10", "10"),
            insert("HR.EMPLOYEE_PHONE", "EMPLOYEE_ID", "1", "PHONE_TYPE", "work", "PHONE_NUMBER", "555-0100"),
            insert("HR.EMPLOYEE_PROJECT", "EMPLOYEE_ID", "1", "PROJECT_ID", "100"));

        missed(op("UPDATE", "HR.EMPLOYEE", "ID", "2", "2", "VERSION", "1", "2", "NAME", "Bob", "Rob"));
        commit(handler, "a new phone number of 1; 2 moves to department 20 at version 2 (cached: 1, an update was missed)",
            op("UPDATE", "HR.EMPLOYEE_PHONE", "EMPLOYEE_ID", "1", "1", "PHONE_TYPE", "work", "work",
               "PHONE_NUMBER", "555-0100", "555-0199"),
            op("UPDATE", "HR.EMPLOYEE", "ID", "2", "2", "VERSION", "2", "3", "NAME", "Rob", "Robert",
               "STREET", "2 Elm St", "2 Elm St", "CITY", "Shelbyville", "Shelbyville", "DEPT_ID", "10", "20"));

        commit(handler, "primary key of 3 changes to 30",
            op("UPDATE", "HR.EMPLOYEE", "ID", "3", "30", "VERSION", "1", "2", "NAME", "Cy", "Cy",
               "STREET", "3 Oak St", "3 Oak St", "CITY", "Ogdenville", "Ogdenville"));

        missed(insert("HR.EMPLOYEE", "ID", "4", "VERSION", "1", "NAME", "Di", "STREET", "4 Pine St", "CITY", "Springfield"));
        commit(handler, "delete 30; update 4, whose insert was missed; 1 leaves project 100",
            op("DELETE", "HR.EMPLOYEE", "ID", "30", null, "VERSION", "2", null),
            op("UPDATE", "HR.EMPLOYEE", "ID", "4", "4", "VERSION", "1", "2", "NAME", "Di", "Diana"),
            op("DELETE", "HR.EMPLOYEE_PROJECT", "EMPLOYEE_ID", "1", null, "PROJECT_ID", "100", null));

        commit(handler, "offices at a 2-D point, a 3-D point without SRID, a polygon",
            insert("HR.OFFICE", "ID", "1", "NAME", "HQ", "LOCATION", geometry("2001", "8307",
                attr("X", "-122.4") + attr("Y", "37.8") + attr("Z", null), null, null)),
            insert("HR.OFFICE", "ID", "2", "NAME", "Lab", "LOCATION", geometry("3001", null,
                attr("X", "1.5") + attr("Y", "2.5") + attr("Z", "3.5"), null, null)),
            insert("HR.OFFICE", "ID", "3", "NAME", "Yard", "LOCATION", geometry("2003", null, null,
                "<item>1</item><item>1003</item><item>1</item>",
                "<item>0</item><item>0</item><item>4</item><item>0</item><item>4</item><item>3</item><item>0</item><item>0</item>")));

        System.out.print(handler.reportStatus());
        printMBean();
        handler.destroy();
    }

    private static void setDefault(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }

    /** GoldenGate's calls for one transaction: begin, each operation, commit; then the caches. */
    private static void commit(CoherenceAdapter1220 handler, String title, DsOperation... operations) throws SQLException {
        DsEvent event = new DsEvent();
        DsTransaction transaction = new DsTransaction();
        for (DsOperation operation : operations) {
            missed(operation);
        }
        handler.transactionBegin(event, transaction);
        for (DsOperation operation : operations) {
            transaction.addOperation(operation);
            handler.operationAdded(event, transaction, operation);
        }
        handler.transactionCommit(event, transaction);
        System.out.println(title + ":");
        for (String cacheName : new String[] {"Employee", "Department", "Project", "Office"}) {
            Map<Object, Object> cached = new TreeMap<Object, Object>(CacheFactory.getCache(cacheName));
            for (Object value : cached.values()) {
                System.out.println("  " + value);
            }
        }
    }

    /** A change made in the source database (if the handler reads it) that GoldenGate does not hand on. */
    private static void missed(DsOperation operation) throws SQLException {
        if (database == null || operation.getTableName().getShortName().equals("AUDIT_LOG")) {
            return;
        }
        String table = operation.getTableName().getShortName();
        List<String> set = new ArrayList<String>();
        List<String> where = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        List<Object> keys = new ArrayList<Object>();
        for (Map.Entry<String, DsColumn[]> column : operation.getColumns().entrySet()) {
            if (!column.getValue()[1].isMissing()) {
                set.add(column.getKey());
                values.add(column.getValue()[1].getValue());
            }
            if (!column.getValue()[0].isMissing() && !column.getValue()[0].isValueNull()) {
                where.add(column.getKey() + " = ?");
                keys.add(column.getValue()[0].getValue());
            }
        }
        String sql;
        if (operation.getSqlType().equals("INSERT")) {
            sql = "INSERT INTO " + table + " (" + String.join(", ", set) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(set.size(), "?")) + ")";
        } else if (operation.getSqlType().equals("UPDATE")) {
            sql = "UPDATE " + table + " SET " + String.join(" = ?, ", set) + " = ? WHERE " + String.join(" AND ", where);
            values.addAll(keys);
        } else {
            sql = "DELETE FROM " + table + " WHERE " + String.join(" AND ", where);
            values = keys;
        }
        try (PreparedStatement statement = database.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            statement.executeUpdate();
        }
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

    /** An SDO_GEOMETRY value in GoldenGate's XML form. */
    private static String geometry(String gtype, String srid, String point, String elemInfo, String ordinates) {
        return "<col>" + attr("SDO_GTYPE", gtype) + attr("SDO_SRID", srid) + attr("SDO_POINT", point)
            + attr("SDO_ELEM_INFO", elemInfo) + attr("SDO_ORDINATES", ordinates) + "</col>";
    }

    private static String attr(String name, String value) {
        return value == null ? "<attr name=\"" + name + "\" null=\"y\"/>" : "<attr name=\"" + name + "\">" + value + "</attr>";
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
