package oracle.toplink.goldengate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.goldengate.datasource.TxOpMode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The handler reading entities from the database (H2 in memory) behind the persistence unit.
 */
public class RefreshAndUpsertTest extends HotCacheTestSupport {

    /** Runs statements in the source database; the tables are the ones EclipseLink made. */
    static void sql(String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1", "sa", "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.executeUpdate(sql);
            }
        }
    }

    @Test
    public void refreshReloadsAStaleEntityAndEvictsOneGoneFromTheDatabase() throws SQLException {
        start(TxOpMode.op, "Refresh", "refresh");
        sql("DELETE FROM EMPLOYEE_PHONE", "DELETE FROM EMPLOYEE", "DELETE FROM DEPARTMENT",
            "INSERT INTO DEPARTMENT (ID, NAME) VALUES (10, 'R&D')",
            "INSERT INTO EMPLOYEE (ID, VERSION, NAME, STREET, CITY, DEPT_ID) VALUES (1, 3, 'Annie', '9 New Rd', 'Capital City', 10)");
        commit(insertEmployee(1, 1, "Ann"), insertEmployee(2, 1, "Bob"));

        commit(updateEmployee(1, 1, 2, 3, "Anna", "Annie"));
        assertEquals("Employee[1 v3 Annie, 9 New Rd, Capital City, []]", cached(1).toString());

        commit(updateEmployee(2, 2, 2, 3, "Rob", "Robert"));
        assertNull(cached(2));
    }

    @Test
    public void upsertReadsAnEntityMissingFromTheCache() throws SQLException {
        start("hr-upsert", TxOpMode.op, "Refresh", "upsert");
        sql("DELETE FROM EMPLOYEE_PHONE", "DELETE FROM EMPLOYEE",
            "INSERT INTO EMPLOYEE (ID, VERSION, NAME, STREET, CITY) VALUES (5, 2, 'Eve', '5 Elm St', 'Springfield')",
            "INSERT INTO EMPLOYEE_PHONE (EMPLOYEE_ID, PHONE_TYPE, PHONE_NUMBER) VALUES (5, 'work', '555-0155')");
        commit(updateEmployee(5, 5, 1, 2, "Eve", "Eve"));
        assertEquals("Employee[5 v2 Eve, 5 Elm St, Springfield, [work:555-0155]]", cached(5).toString());
    }
}
