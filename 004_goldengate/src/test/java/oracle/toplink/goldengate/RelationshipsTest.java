package oracle.toplink.goldengate;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.util.Arrays;

import oracle.eclipselink.coherence.integrated.internal.cache.WrapperInternal;
import oracle.goldengate.datasource.TxOpMode;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * With the TopLink Grid client, relationships are kept as keys in wrappers,
 * and a change on one side updates the entities on the other.
 */
public class RelationshipsTest extends HotCacheTestSupport {

    @After
    public void clearGrid() {
        System.clearProperty("toplink.goldengate.enable-toplinkgrid-client");
        CacheFactory.getCache("Department").clear();
        CacheFactory.getCache("Project").clear();
    }

    private static String keys(NamedCache cache, Object key, String attribute) {
        WrapperInternal wrapper = (WrapperInternal) cache.get(key);
        Object[] keys = wrapper.getPrimaryKeyValuesFor(attribute);
        if (keys == null && wrapper.getForeignKeyValuesFor(attribute) != null) {
            return "fk" + Arrays.deepToString(wrapper.getForeignKeyValuesFor(attribute));
        }
        return keys == null ? "null" : Arrays.toString(keys);
    }


    @Test
    public void referencesFollowForeignKeysAndJoinTableRows() {
        System.setProperty("toplink.goldengate.enable-toplinkgrid-client", "true");
        start(TxOpMode.op, "Evict", "grid");
        NamedCache departments = CacheFactory.getCache("Department");
        NamedCache projects = CacheFactory.getCache("Project");

        commit(op("INSERT", "HR.DEPARTMENT", "ID", null, 10, "NAME", null, "R&D"),
               op("INSERT", "HR.DEPARTMENT", "ID", null, 20, "NAME", null, "Sales"),
               op("INSERT", "HR.PROJECT", "ID", null, 100, "NAME", null, "Apollo"),
               op("INSERT", "HR.EMPLOYEE", "ID", null, 1, "VERSION", null, 1, "NAME", null, "Ann", "DEPT_ID", null, 10),
               op("INSERT", "HR.EMPLOYEE", "ID", null, 2, "VERSION", null, 1, "NAME", null, "Bob", "DEPT_ID", null, 10),
               op("INSERT", "HR.EMPLOYEE_PROJECT", "EMPLOYEE_ID", null, 1, "PROJECT_ID", null, 100));
        assertEquals("[10]", keys(cache, 1L, "department"));
        assertEquals("[1, 2]", keys(departments, 10L, "employees"));
        assertEquals("[100]", keys(cache, 1L, "projects"));
        assertEquals("[1]", keys(projects, 100L, "members"));

        commit(op("UPDATE", "HR.EMPLOYEE", "ID", 2, 2, "VERSION", 1, 2, "NAME", "Bob", "Bob", "DEPT_ID", 10, 20),
               op("DELETE", "HR.EMPLOYEE_PROJECT", "EMPLOYEE_ID", 1, null, "PROJECT_ID", 100, null));
        assertEquals("[20]", keys(cache, 2L, "department"));
        assertEquals("[1]", keys(departments, 10L, "employees"));
        assertEquals("[2]", keys(departments, 20L, "employees"));
        assertEquals("[]", keys(cache, 1L, "projects"));
        assertEquals("[]", keys(projects, 100L, "members"));

        // a department not cached yet: the employee keeps the foreign key, its removal still finds the department
        commit(op("INSERT", "HR.EMPLOYEE", "ID", null, 3, "VERSION", null, 1, "NAME", null, "Cy", "DEPT_ID", null, 30));
        assertEquals("fk[[EMPLOYEE.DEPT_ID], [30]]", keys(cache, 3L, "department"));
        commit(op("INSERT", "HR.DEPARTMENT", "ID", null, 30, "NAME", null, "Ops"),
               op("UPDATE", "HR.DEPARTMENT", "ID", 30, 30, "NAME", "Ops", "Operations"));
        commit(deleteEmployee(3, 1));
        assertEquals(2, cache.size());
    }
}
