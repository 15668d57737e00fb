package oracle.sysman.da.remote;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.da.DaHome;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The Oracle database jobs: the Sql collector over JDBC (the OracleDriver stand-in
 * hands jdbc:oracle:thin URLs to this H2 TCP server) and the Sqlplus collector
 * through the sqlplus stand-in script of a made-up Oracle home.
 */
public class DatabaseJobTest {
    private static Server server;
    private static Connection keep;
    private static int port;

    @BeforeClass
    public static void startDatabase() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
        keep = DriverManager.getConnection("jdbc:h2:mem:ORCL;MODE=Oracle;DB_CLOSE_DELAY=-1", "system", "manager");
        keep.createStatement().execute("create table items(id int primary key, name varchar(20))");
        keep.createStatement().execute("insert into items values (1, 'pen'), (2, 'ink')");
    }

    @AfterClass
    public static void stopDatabase() throws Exception {
        keep.close();
        server.stop();
    }

    @Test
    public void sqlRowsComeBackAndAreSavedAndABadStatementGivesItsError() throws Exception {
        DaHome home = new DaHome();
        String jdbc = "sql jdbc=manager:system:127.0.0.1:" + port + ":ORCL\n";
        String menu = Remote.menu(home, "sql", "Sql", jdbc + "select id, name from items order by id",
            "Sql", jdbc + "select nothing from nowhere");
        List<String> out = Remote.runMenu(home, null, menu, 2);
        assertTrue(out.get(0), out.get(0).contains("1     pen") && out.get(0).contains("2     ink"));
        // the output is saved under output/spool (XHTML) and the run is logged with that file
        File[] saved = home.file("output/spool").listFiles((d, n) -> n.startsWith("sql_c1_") && n.endsWith(".html"));
        assertTrue(saved.length == 1);
        String page = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("ID     NAME\n1     pen\n2     ink"));
        String log = home.read("output/log/da_collection.log");
        assertTrue(log, log.contains("sql, FILE=" + saved[0].getPath() + ", c1"));
        assertTrue(out.get(1), out.get(1).contains("Table \"NOWHERE\" not found"));
    }

    @Test
    public void sqlplusVersionAndAScript() throws Exception {
        DaHome home = new DaHome();
        File oh = Files.createTempDirectory("oh").toFile();
        String h2 = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Remote.script(new File(oh, "bin"), "sqlplus");
        new File(oh, "lib").mkdirs();
        String menu = Remote.menu(home, "sqlplus", "Sqlplus", "version",
            "Sqlplus", "connect system/manager@ORCL\nselect name from items order by id;",
            "Sqlplus", "connect system/wrong@ORCL\nselect name from items;");
        Map<String, String> env = new HashMap<String, String>();
        env.put("ORACLE_HOME", oh.getPath());
        env.put("JAVA", Remote.jdkTool("java"));
        env.put("H2_JAR", h2);
        env.put("H2_PORT", String.valueOf(port));
        List<String> out = Remote.runMenu(home, env, menu, 3);
        assertTrue(out.get(0), out.get(0).contains("19.0.0.0.0"));
        assertTrue(out.get(1), out.get(1).contains("pen\nink\n(2 rows"));
        assertTrue(out.get(2), out.get(2).contains("Wrong user name or password"));
    }

    @Test
    public void sqlplusManagedPasswordWithAService() throws Exception {
        DaHome home = new DaHome();
        File oh = Files.createTempDirectory("oh").toFile();
        String h2 = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Remote.script(new File(oh, "bin"), "sqlplus");
        new File(oh, "lib").mkdirs();
        Remote.write(home.file("output/config/user.properties"), "DA.system.SQLPLUS_PASSWORD=manager\n");
        String menu = Remote.menu(home, "sqlplus", "Sqlplus", "connect system/DA_REQUIRED_PASSWORD@ORCL\nselect name from items order by id;");
        Map<String, String> env = new HashMap<String, String>();
        env.put("ORACLE_HOME", oh.getPath());
        env.put("JAVA", Remote.jdkTool("java"));
        env.put("H2_JAR", h2);
        env.put("H2_PORT", String.valueOf(port));
        env.put("SCROLLABLE_UI", "false");
        List<String> out = Remote.runMenu(home, env, menu, 1);
        assertTrue(out.get(0), out.get(0).contains("pen\nink\n(2 rows"));
    }

    @Test
    public void sqlHtmlOutputEscapesTheValues() throws Exception {
        DaHome home = new DaHome();
        String menu = Remote.menu(home, "sql", "Sql", "sql jdbc=manager:system:127.0.0.1:" + port + ":ORCL output_format=html\n"
            + "select 'a < b & c' as name from dual");
        List<String> out = Remote.runMenu(home, null, menu, 1);
        assertTrue(out.get(0), out.get(0).contains("<TD>a &lt; b &amp; c</TD>"));
    }

    @Test
    public void sqlXmlOutputIsWellFormedWithMarkupAndAClob() throws Exception {
        DaHome home = new DaHome();
        String menu = Remote.menu(home, "sql", "Sql", "sql jdbc=manager:system:127.0.0.1:" + port + ":ORCL output_format=xml\n"
            + "select 'a < b & c' as name, cast('x <y> & z' as clob) as body from dual");
        String out = Remote.runMenu(home, null, menu, 1).get(0);
        String xml = out.substring(out.lastIndexOf("<?xml"), out.lastIndexOf("</ROWS>") + 7);
        Element row = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getElementsByTagName("ROW").item(0);
        assertTrue(xml, row.getElementsByTagName("NAME").item(0).getTextContent().equals("a < b & c"));
        assertTrue(xml, row.getElementsByTagName("BODY").item(0).getTextContent().equals("x <y> & z"));
    }

    @Test
    public void sqlOnAnUnreachableDatabaseReportsTheConnectionFailed() throws Exception {
        DaHome home = new DaHome();
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String menu = Remote.menu(home, "sql", "Sql", "sql jdbc=manager:system:127.0.0.1:" + closed + ":ORCL\n"
            + "select id, name from items order by id");
        List<String> out = Remote.runMenu(home, null, menu, 1);
        assertTrue(out.get(0), out.get(0).contains("DA_SQL-00009:  The database connection failed."));
    }

    @Test
    public void sqlWithTheInternalConnectionTypeConnectsToTheSid() throws Exception {
        DaHome home = new DaHome();
        String menu = Remote.menu(home, "sql", "Sql", "sql jdbc=manager:system:127.0.0.1:" + port
            + ":ORCL db_connection_type=internal output_format=html\nselect 1 + 1 as two from dual");
        List<String> out = Remote.runMenu(home, null, menu, 1);
        assertTrue(out.get(0), out.get(0).contains("<TD>2</TD>"));
    }

    @Test
    public void sqlHtmlAndXmlOutputGoOnAfterANullClob() throws Exception {
        DaHome home = new DaHome();
        keep.createStatement().execute("create table notes(id int primary key, body clob)");
        keep.createStatement().execute("insert into notes values (1, null), (2, 'end')");
        String jdbc = "sql jdbc=manager:system:127.0.0.1:" + port + ":ORCL output_format=";
        String menu = Remote.menu(home, "sql", "Sql", jdbc + "html\nselect body from notes order by id",
            "Sql", jdbc + "xml\nselect body from notes order by id");
        List<String> out = Remote.runMenu(home, null, menu, 2);
        assertTrue(out.get(0), out.get(0).contains("<TD><SMALL>end</SMALL></TD>"));
        assertTrue(out.get(1), out.get(1).contains("<BODY>end</BODY>"));
    }
}
