package oracle.sysman.da.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import oracle.sysman.da.DaHome;

import org.junit.Test;

/**
 * DaSystemCli's batch runs of one menu command: -run (with -z, packaging),
 * -exec_da, and its usage.
 */
public class DaSystemCliTest {
    private static final String MAIN = "oracle.sysman.da.cli.DaSystemCli";

    @Test
    public void runExecDaAndUsage() throws Exception {
        DaHome home = new DaHome();
        assertTrue(home.run(null, MAIN).contains("Usage: java DaSystemCli [-?|-help|-v]"));

        home.run(null, "oracle.sysman.da.discover.DaDiscovery", "-discover_menu");
        String out = home.run(null, MAIN, "-run", "host.xml", "os_uname", "-z");
        assertTrue(out, out.contains(CollectorsTest.uname("-a")));
        assertTrue(out, out.contains("Da packaged "));
        File[] zips = home.file("output/sr_uploads").listFiles();
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName(), zips[0].getName().startsWith("da_host_os_uname_"));
        List<String> names = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (java.util.zip.ZipEntry e : Collections.list(zip.entries())) {
                names.add(e.getName());
            }
        }
        assertTrue(names.toString(), names.toString().contains("spool/host_os_uname_"));

        out = home.run(null, MAIN, "-exec_da", "menu_file=host.xml", "command=file_da_properties");
        assertTrue(out, out.contains("collector.java=oracle.sysman.da.apps.JavaApplicationImpl"));

        out = home.run(null, MAIN, "-run", "host.xml", "no_such_command");
        assertTrue(out, out.contains("ERROR: Running command in menu."));
        assertTrue(out, out.contains("no_such_command"));
    }
}
