package oracle.toplink.goldengate;

import com.tangosol.net.CacheFactory;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.TabularData;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.TxOpMode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The HotCache handler applying GoldenGate's change records to the cache "Employee".
 */
public class CoherenceAdapter1220Test extends HotCacheTestSupport {

    @Test
    public void operationModeAppliesInsertUpdateDeleteAndIgnoresUnknownTables() {
        start(TxOpMode.op, "Evict", "op");
        commit(insertEmployee(1, 1, "Ann"),
               op("INSERT", "HR.EMPLOYEE_PHONE", "EMPLOYEE_ID", null, 1, "PHONE_TYPE", null, "work", "PHONE_NUMBER", null, "555-0100"),
               op("INSERT", "HR.EMPLOYEE_PHONE", "EMPLOYEE_ID", null, 1, "PHONE_TYPE", null, "home", "PHONE_NUMBER", null, "555-0111"),
               op("INSERT", "HR.AUDIT_LOG", "ID", null, 7));
        assertEquals("Employee[1 v1 Ann, 1 Main St, Springfield, [work:555-0100, home:555-0111]]", cached(1).toString());
        assertEquals(1, cache.size());

        commit(updateEmployee(1, 1, 1, 2, "Ann", "Anna"),
               op("UPDATE", "HR.EMPLOYEE_PHONE", "EMPLOYEE_ID", 1, 1, "PHONE_TYPE", "work", "work", "PHONE_NUMBER", "555-0100", "555-0199"),
               op("DELETE", "HR.EMPLOYEE_PHONE", "EMPLOYEE_ID", 1, null, "PHONE_TYPE", "home", null, "PHONE_NUMBER", "555-0111", null));
        assertEquals("Employee[1 v2 Anna, 1 Main St, Springfield, [work:555-0199]]", cached(1).toString());

        commit(deleteEmployee(1, 2));
        assertTrue(cache.isEmpty());
    }

    @Test
    public void transactionModeAppliesTheOperationsAtCommit() {
        start(TxOpMode.tx, "Evict", "tx");
        commit(insertEmployee(1, 1, "Ann"), updateEmployee(1, 1, 1, 2, "Ann", "Anna"), insertEmployee(2, 1, "Bob"));
        assertEquals("Anna", cached(1).getName());
        assertEquals("Bob", cached(2).getName());
        commit(deleteEmployee(2, 1));
        assertFalse(cache.containsKey(2L));
    }

    @Test
    public void transactionModeRunsOperationsConcurrently() {
        System.setProperty("coherence.hotcache.concurrency", "4");
        start(TxOpMode.tx, "Evict", "tx4");
        // the insert of 1 finishes last
        cache.addMapListener((MapListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MapListener.class},
            (proxy, method, args) -> {
                if (method.getName().equals("entryInserted") && ((MapEvent) args[0]).getKey().equals(1L)) {
                    Thread.sleep(300L);
                }
                return null;
            }));
        DsOperation[] ops = {insertEmployee(1, 1, "Ann"), insertEmployee(2, 1, "Bob"), insertEmployee(3, 1, "Cy"), insertEmployee(4, 1, "Di")};
        commit(ops);
        CacheFactory.releaseCache(cache);
        assertSame(ops[3], handler.getCurrentOperation());    // the MBean's TrailFilePosition is its position
        commit(updateEmployee(1, 1, 1, 2, "Ann", "Anna"), updateEmployee(2, 2, 1, 2, "Bob", "Robert"), deleteEmployee(3, 1));
        assertEquals(3, cache.size());
        assertEquals("Anna", cached(1).getName());
        assertEquals("Robert", cached(2).getName());
        assertEquals("Di", cached(4).getName());
    }

    @Test
    public void staleUpdateIsHandledAsOnErrorSays() {
        for (String onError : new String[] {"Evict", "Ignore", "Fail"}) {
            start(TxOpMode.op, onError, "stale" + onError);
            commit(insertEmployee(1, 1, "Ann"));
            commit(updateEmployee(1, 1, 1, 2, "Ann", "Anna"));
            assertEquals(2, cached(1).getVersion());
            try {
                commit(updateEmployee(1, 1, 5, 6, "Ann", "Annie"));
                assertFalse(onError, onError.equals("Fail"));
            } catch (RuntimeException expected) {
                assertEquals("Fail", onError);
            }
            if (onError.equals("Evict")) {
                assertNull(cached(1));
            } else {
                assertEquals("Anna", cached(1).getName());
            }
            stop();
        }
    }

    @Test
    public void updateThatTheCacheAlreadyHoldsIsNoError() {
        start(TxOpMode.op, "Fail", "echo");
        commit(insertEmployee(1, 2, "Anna"));
        commit(updateEmployee(1, 1, 1, 2, "Ann", "Anna"));
        assertEquals(2, cached(1).getVersion());
    }

    @Test
    public void primaryKeyChangeMovesTheEntity() {
        start(TxOpMode.op, "Evict", "pk");
        commit(insertEmployee(3, 1, "Cy"));
        commit(updateEmployee(3, 30, 1, 2, "Cy", "Cyrus"));
        assertFalse(cache.containsKey(3L));
        assertEquals("Employee[30 v2 Cyrus, 1 Main St, Springfield, []]", cached(30).toString());
    }

    @Test
    public void statisticsFollowTheOperations() throws Exception {
        start(TxOpMode.op, "Evict", "stats");
        commit(insertEmployee(1, 1, "Ann"), updateEmployee(1, 1, 1, 2, "Ann", "Anna"));

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        Set<ObjectName> names = server.queryNames(new ObjectName("*:type=CoherenceAdapter,name=stats,*"), null);
        assertEquals(1, names.size());
        ObjectName name = names.iterator().next();
        assertEquals(2L, server.getAttribute(name, "NumberOfOperationsProcessed"));
        assertEquals(TRAIL, server.getAttribute(name, "TrailFileName"));
        assertEquals(handler.getCurrentOperation().getPosition(), server.getAttribute(name, "TrailFilePosition"));
        TabularData perCache = (TabularData) server.getAttribute(name, "PerCacheStatistics");
        String statistics = perCache.toString();
        assertTrue(statistics, statistics.contains("/Employee") && statistics.contains("INSERT") && statistics.contains("UPDATE"));
        assertTrue(java.util.Arrays.asList(handler.getCacheNames()).contains(cache.getCacheService().getInfo().getServiceName() + "/Employee"));

        server.invoke(name, "resetStatistics", null, null);
        assertEquals(0L, server.getAttribute(name, "NumberOfOperationsProcessed"));
        assertTrue(((TabularData) server.getAttribute(name, "PerCacheStatistics")).isEmpty());
    }
}
