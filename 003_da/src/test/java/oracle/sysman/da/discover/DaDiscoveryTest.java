package oracle.sysman.da.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.da.DaHome;

import org.junit.Test;

/**
 * DaDiscovery, the program that writes output/config/daenv.sh, run in a DA_HOME.
 */
public class DaDiscoveryTest {
    private static final String MAIN = "oracle.sysman.da.discover.DaDiscovery";

    /** A made-up database Oracle home (bin/oracle) with its oraInst.loc and inventory. */
    private static Map<String, String> madeUpOracleHome() throws Exception {
        File oh = Files.createTempDirectory("oh").toFile();
        File inv = Files.createTempDirectory("oinv").toFile();
        new File(oh, "bin").mkdirs();
        Files.write(new File(oh, "bin/oracle").toPath(), "#!/bin/sh\n".getBytes());
        Files.write(new File(oh, "oraInst.loc").toPath(), ("inventory_loc=" + inv + "\n").getBytes());
        new File(inv, "ContentsXML").mkdirs();
        Files.write(new File(inv, "ContentsXML/inventory.xml").toPath(),
            ("<INVENTORY><HOME_LIST><HOME NAME=\"db1\" LOC=\"" + oh + "\" TYPE=\"O\" IDX=\"1\"/></HOME_LIST></INVENTORY>").getBytes());
        Map<String, String> env = new HashMap<String, String>();
        env.put("ORACLE_HOME", oh.getPath());
        env.put("ORACLE_SID", "orcl");
        return env;
    }

    @Test
    public void listProductFamiliesAndShowEnv() throws Exception {
        DaHome home = new DaHome();
        String families = home.run(null, MAIN, "-list_product_families");
        assertTrue(families, families.contains("3, Database, oracle.sysman.da.discover.DiscoverDatabaseImpl"));
        assertTrue(families, families.contains("29, E-Business Suite, oracle.sysman.da.discover.DiscoverEbusinessImpl"));

        Map<String, String> env = new HashMap<String, String>();
        env.put("JAVA_HOME", "made-up-jdk");
        String shown = home.run(env, MAIN, "-show_env");
        assertTrue(shown, shown.contains("JAVA_HOME=made-up-jdk"));
        assertTrue(shown, shown.contains("DA_OUTPUT="));
    }

    @Test
    public void discoverMenuWritesDaEnvWithTheTargetsFound() throws Exception {
        DaHome home = new DaHome();
        Map<String, String> env = madeUpOracleHome();
        String out = home.run(env, MAIN, "-discover_menu");
        File daenv = home.file("output/config/daenv.sh");
        assertTrue(out, out.contains(daenv.getPath()));
        String text = home.read("output/config/daenv.sh");
        assertTrue(text, text.contains("DATABASE_TARGETS=\"oracle_listener,oracle_home,oracle_database\""));
        assertTrue(text, text.contains("DATABASE_ORACLE_DATABASE_ORACLE_HOME=\"" + env.get("ORACLE_HOME") + "\""));
        assertTrue(text, text.contains("NO_PRODUCT_TARGETS=\"host\""));
        assertTrue(text, text.contains("PRODUCT_FAMILY_LIST=\"0,2,3\""));

        // a second run keeps the file it finds; -force_discover makes it anew, here without a database
        Files.write(daenv.toPath(), "# kept\n".getBytes());
        assertTrue(home.run(env, MAIN, "-discover_menu").contains(daenv.getPath()));
        assertEquals("# kept\n", home.read("output/config/daenv.sh"));
        String forced = home.run(null, MAIN, "-discover_menu", "-force_discover");
        assertTrue(forced, forced.contains("Updated Discovery file: " + daenv.getPath()));
        assertFalse(home.read("output/config/daenv.sh").contains("DATABASE_TARGETS"));
    }

    @Test
    public void discoverMenuWritesDaEnvWithoutALibDirectory() throws Exception {
        DaHome home = new DaHome();
        Files.delete(home.file("lib/dacore.jar").toPath());
        Files.delete(home.file("lib").toPath());
        String out = home.run(null, MAIN, "-discover_menu");
        assertTrue(out, out.contains(home.file("output/config/daenv.sh").getPath()));
    }

    @Test
    public void discoverMenuFindsTheMiddlewareHomeOfMwHome() throws Exception {
        DaHome home = new DaHome();
        File mw = Files.createTempDirectory("mw").toFile();
        Files.write(new File(mw, "registry.xml").toPath(), "<registry/>\n".getBytes());
        Map<String, String> env = new HashMap<String, String>();
        env.put("MW_HOME", mw.getPath());
        home.run(env, MAIN, "-discover_menu");
        String text = home.read("output/config/daenv.sh");
        assertTrue(text, text.contains("APPLICATION_SERVER_WEBLOGIC_J2EESERVER_MW_HOME=\"" + mw.getPath() + "\""));
        assertTrue(text, text.contains("APPLICATION_SERVER_TARGETS=\"weblogic_j2eeserver\""));
    }

    @Test
    public void discoverMenuGivesNoVersionForAComponentMissingFromTheInventory() throws Exception {
        DaHome home = new DaHome();
        File mw = Files.createTempDirectory("mw").toFile();
        Files.write(new File(mw, "registry.xml").toPath(), "<registry/>\n".getBytes());
        new File(mw, "wlserver_10.3").mkdirs();
        new File(mw, "Oracle_SOA1").mkdirs();
        new File(mw, "Oracle_WC1/inventory/Components21/oracle.webcenter.suite/11.1.1.7.0").mkdirs();
        Map<String, String> env = new HashMap<String, String>();
        env.put("MW_HOME", mw.getPath());
        home.run(env, MAIN, "-discover_menu");
        String text = home.read("output/config/daenv.sh");
        assertTrue(text, text.contains("SOA_ORACLE_HOME=\"" + new File(mw, "Oracle_SOA1") + "\""));
        assertFalse(text, text.contains("SOA_VERSION="));
        assertTrue(text, text.contains("WC_VERSION=\"11.1.1.7.0\""));
    }
}
