package oracle.sysman.da.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.da.DaHome;

import org.junit.Test;

/**
 * The local collectors (OS, File, Java, System) run from DaCli's prompt and
 * from the commands of menus/host.xml.
 */
public class CollectorsTest {
    static final Map<String, String> NO_PAGING = Collections.singletonMap("SCROLLABLE_UI", "false");

    @Test
    public void collectorsAtThePrompt() throws Exception {
        DaHome home = new DaHome();
        home.run(null, "oracle.sysman.da.discover.DaDiscovery", "-discover_menu");
        DaHome.Run da = home.start(NO_PAGING, "oracle.sysman.da.cli.DaCli");
        da.waitFor("DA> ");

        da.send("os echo made-by-os");
        String out = da.waitFor("DA> ");
        assertTrue(out, out.contains("\nmade-by-os"));
        assertTrue(out, out.contains("Saving output to: " + home.file("output/spool").getPath()));

        da.send("file get_file file=config/da.properties contains=collector.java");
        out = da.waitFor("DA> ");
        assertTrue(out, out.contains("collector.java=oracle.sysman.da.apps.JavaApplicationImpl"));
        assertFalse(out, out.contains("collector.os="));

        da.send("java da_class=oracle.sysman.da.plugin.java.JavaDaImplDemo match_property=java.vm.name");
        out = da.waitFor("DA> ");
        assertTrue(out, out.contains("java.vm.name=" + System.getProperty("java.vm.name")));

        da.send("java class=org.h2.tools.Shell -help");
        out = da.waitFor("DA> ");
        assertTrue(out, out.contains("Usage: java org.h2.tools.Shell"));

        da.send("system show_da_version");
        assertTrue(da.waitFor("DA> ").contains("Enterprise Manager Diagnostic Assistant Version: "));
        da.send("system disk_usage");
        assertTrue(da.waitFor("DA> ").contains("DA Output Usage: "));
        da.send("system search=commands menus=host.xml java_.*");
        assertTrue(da.waitFor("DA> ").contains("1] Command: java_vm_properties, Tool_Type: Java"));
        da.send("system package_collected_files session");
        assertTrue(da.waitFor("DA> ").contains("Da packaged "));
        assertEquals(1, home.file("output/sr_uploads").list().length);

        // each collector's help, version, summary, validate
        da.send("os help");
        assertTrue(da.waitFor("DA> ").contains("Os Application Interface"));
        da.send("file help");
        assertTrue(da.waitFor("DA> ").contains("get_files_by_date [zipfilename="));
        da.send("java help");
        assertTrue(da.waitFor("DA> ").contains("-da_class=java.package.pathToClass"));
        da.send("os version");
        assertTrue(da.waitFor("DA> ").contains(uname("-v")));
        da.send("file summary");
        assertTrue(da.waitFor("DA> ").contains("Currently the DA_OUTPUT has used"));
        da.send("os validate");
        assertTrue(da.waitFor("DA> ").contains("\ntrue"));
        da.send("java version");
        assertTrue(da.waitFor("DA> ").contains("\n" + System.getProperty("java.version")));
        da.send("java validate");
        out = da.waitFor("DA> ");
        assertTrue(out, out.contains("\nfalse") && out.contains("DA_JAVA-00003"));

        // a missing required argument, a class that is not there
        da.send("file get_files_by_date lastDays=1");
        assertTrue(da.waitFor("DA> ").contains("DA_FILE-00012"));
        da.send("java da_class=no.such.Plugin");
        assertTrue(da.waitFor("DA> ").contains("DA_JAVA-00003"));

        da.send("E");
        da.end();
    }

    @Test
    public void collectorsAsMenuCommands() throws Exception {
        DaHome home = new DaHome();
        home.run(null, "oracle.sysman.da.discover.DaDiscovery", "-discover_menu");
        DaHome.Run da = home.start(NO_PAGING, "oracle.sysman.da.cli.DaCli", "-menu", "menus/host.xml");
        da.waitFor("Make Selection");
        String[] expected = {
            "1", uname("-a"),
            "2", "collector.file=oracle.sysman.da.apps.FileApplicationImpl",
            "3", "java.vm.version=",
            "4", "Enterprise Manager Diagnostic Assistant Version:",
            "5", "DA Output Usage:",
            "7", "2] Command: os_menus_table, Tool_Type: OS",
            "6", "Da packaged ",
        };
        for (int i = 0; i < expected.length; i += 2) {
            da.send(expected[i]);
            String out = da.waitFor("Please hit return to continue");
            assertTrue(out, out.contains(expected[i + 1]));
            da.send("");
            da.waitFor("Make Selection");
        }
        da.send("Q");
        da.end();
        String[] zips = home.file("output/sr_uploads").list();
        assertTrue(zips != null && zips.length == 1 && zips[0].endsWith(".zip"));
        assertTrue(new File(home.file("output/spool"), "host_os_uname_" + sessionKey(zips[0]) + ".html").isFile());
    }

    @Test
    public void osCommandsGetTheDiscoveredDatabaseHome() throws Exception {
        DaHome home = new DaHome();
        Map<String, String> env = new HashMap<String, String>(NO_PAGING);
        env.put("PRODUCT_FAMILY_LIST", "0,3");
        env.put("DATABASE_ORACLE_DATABASE_ORACLE_HOME", "/made/up/db_home");
        DaHome.Run da = home.start(env, "oracle.sysman.da.cli.DaCli");
        da.waitFor("DA> ");
        da.send("os echo home=$ORACLE_HOME");
        String out = da.waitFor("DA> ");
        assertTrue(out, out.contains("\nhome=/made/up/db_home"));
        da.send("E");
        da.end();
    }

    static String uname(String opt) throws Exception {
        Process p = new ProcessBuilder("uname", opt).start();
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    /** The session key of a package da_KEY.zip. */
    static String sessionKey(String zip) {
        return zip.substring(3, zip.length() - 4);
    }
}
