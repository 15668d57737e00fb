package oracle.sysman.da.cli;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.da.DaHome;

import org.junit.Test;

/**
 * DaCli -start_menus and -collect in a DA_HOME the discovery has seen: the
 * targets come from output/config/daenv.sh (which da.sh sources), the menus
 * from config/target_menus.ini and the custom menus.
 */
public class StartMenusTest {

    /** The discovery, and the environment da.sh makes of its daenv.sh. */
    static Map<String, String> discovered(DaHome home) throws Exception {
        home.run(null, "oracle.sysman.da.discover.DaDiscovery", "-discover_menu");
        Map<String, String> env = new HashMap<String, String>(CollectorsTest.NO_PAGING);
        Matcher m = Pattern.compile("(?m)^(\\w+_TARGETS)=\"(.*)\"$").matcher(home.read("output/config/daenv.sh"));
        while (m.find()) {
            env.put(m.group(1), m.group(2));
        }
        assertTrue(env.toString(), "host".equals(env.get("NO_PRODUCT_TARGETS")));
        return env;
    }

    @Test
    public void startMenusAndCollect() throws Exception {
        DaHome home = new DaHome();
        Map<String, String> env = discovered(home);

        DaHome.Run da = home.start(env, "oracle.sysman.da.cli.DaCli", "-start_menus");
        String out = da.waitFor("Make Selection");
        assertTrue(out, out.contains("1\u001b[0m Host Diagnostics"));
        assertTrue(out, out.contains("2\u001b[0m Demo Menu"));
        da.send("H");
        assertTrue(da.waitFor("Please hit return").contains("Diagnostic Assistant - Menu of Menus"));
        da.send("");
        da.waitFor("Make Selection");
        da.send("2");
        assertTrue(da.waitFor("Make Selection").contains("Demo Menu"));
        da.send("Q");
        da.waitFor("Make Selection");
        da.send("Q");
        da.end();

        da = home.start(env, "oracle.sysman.da.cli.DaCli", "-collect");
        assertTrue(da.waitFor("Make Selection").contains("Host Diagnostics [2]"));
        da.send("1");
        out = da.waitFor("Make Selection");
        assertTrue(out, out.contains("Host [host]") && out.contains("DA [da]"));
        da.send("1");
        out = da.waitFor("Make Selection");
        assertTrue(out, out.contains("Operating system [host.os]") && out.contains("DA settings [host.da]"));
        da.send("2");
        out = da.waitFor("Make Selection");
        assertTrue(out, out.contains("DA settings file (file_da_properties)") && out.contains("DA version (sys_da_version)"));
        da.send("c");
        out = da.waitFor("Make Selection");
        assertTrue(out, out.contains("Running 2 commands for category: host.da"));
        assertTrue(out, out.contains("saved to: " + home.file("output/spool/host_file_da_properties_").getPath()));
        assertTrue(out, out.contains("saved to: " + home.file("output/spool/host_sys_da_version_").getPath()));
        da.send("b");
        da.waitFor("Make Selection");
        da.send("E");
        da.waitFor("Make Selection");
        da.send("Q");
        da.end();
    }
}
