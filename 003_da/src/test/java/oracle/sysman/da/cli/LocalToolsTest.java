package oracle.sysman.da.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import oracle.sysman.da.DaHome;
import oracle.sysman.da.utils.ZipUtils;

import org.junit.Assume;
import org.junit.Test;

/**
 * The stand-alone local tools: FileCli, EmBatchCli (-zip and -s), AdrCli -help, RdaCli -rda_help; the OS zip of ZipUtils.
 */
public class LocalToolsTest {

    @Test
    public void fileCli() throws Exception {
        DaHome home = new DaHome();
        String main = "oracle.sysman.da.cli.FileCli";
        String out = home.run(null, main, "-get_file", "file=config/da.properties", "contains=collector.sql");
        assertTrue(out, out.contains("collector.sqlplus=oracle.sysman.da.apps.SqlplusApplicationImpl"));
        assertTrue(out, !out.contains("collector.os="));
        out = home.run(null, main, "-get_dir", "path=menus", "match=.*\\.xsl");
        assertTrue(out, out.contains("output.xsl") && out.contains("xhtml_out.xsl") && !out.contains("host.xml"));
        out = home.run(null, main, "-xpath", "match=//category/@id", "file=menus/host.xml");
        assertTrue(out, out.contains("host\nhost.os\nhost.da\nda"));
        Files.write(home.file("az.txt").toPath(), "abcdefghijklmnopqrstuvwxyz".getBytes());
        out = home.run(null, main, "-od", "file=az.txt", "format=h");
        assertTrue(out, out.contains("Raw File View: az.txt format: h") && out.contains(" 7a "));
        out = home.run(null, main, "-od", "file=az.txt", "format=d");
        assertTrue(out, out.contains(" 122 "));

        home.run(null, "oracle.sysman.da.discover.DaDiscovery", "-discover_menu");   // makes output/spool, as da.sh does
        File logs = Files.createTempDirectory("logs").toFile();
        Files.write(new File(logs, "a.log").toPath(), "line\n".getBytes());
        new File(logs, "a.log").setLastModified(System.currentTimeMillis() - 60000);
        out = home.run(null, main, "-get_files_by_date", "path=\"" + logs + "\"", "lastDays=1");
        assertTrue(out, out.contains("Files Added 1."));
        out = home.run(null, main, "-get_files_by_date", "lastDays=1");
        assertTrue(out, out.contains("DA_FILE-00012"));

        File csv = new File(logs, "menus.csv");
        out = home.run(null, main, "-extract_file", "file=config/target_menus.ini", "save_output_to=" + csv, "output_format=csv",
            "regex_extraction=(\\w+)\\.xml\\|(\\w+)\\|.*", "fields=menu,target", "row_filter_type=or", "field_filter_regexes=.*,.*");
        assertTrue(out, out.contains("DA_FILE_COLLECTED=" + csv));
        assertEquals("menu, target\nhost, host\n", new String(Files.readAllBytes(csv.toPath())));
    }

    @Test
    public void extractFileWithoutARowFilter() throws Exception {
        DaHome home = new DaHome();
        File csv = new File(Files.createTempDirectory("logs").toFile(), "menus.csv");
        String out = home.run(null, "oracle.sysman.da.cli.FileCli", "-extract_file", "file=config/target_menus.ini", "save_output_to=" + csv,
            "output_format=csv", "regex_extraction=(\\w+)\\.xml\\|(\\w+)\\|.*", "fields=menu,target", "field_filter_regexes=.*,.*");
        assertTrue(out, out.contains("DA_FILE_COLLECTED=" + csv));
        assertEquals("menu, target\nhost, host\n", new String(Files.readAllBytes(csv.toPath())));
    }

    @Test
    public void emBatchAdrAndRdaHelp() throws Exception {
        DaHome home = new DaHome();
        String main = "oracle.sysman.da.cli.EmBatchCli";
        File zip = new File(Files.createTempDirectory("zip").toFile(), "menus.zip");
        String out = home.run(null, main, "-zip", "-zip_from", "menus", "-zip_to", zip.getPath());
        assertTrue(out, out.contains("ZIP_FILE=" + zip));
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("menus/host.xml") != null);
        }

        DaHome.Run run = home.start(null, main, "-s");
        run.send("MODE=validate");
        run.send("COLLECTION_XML=host.xml");
        run.send("COMMAND=os_uname");
        run.send("");
        assertTrue(run.end().contains("ACTION: validate FILE: host.xml COMMAND:os_uname\nRESULTS: true"));
        run = home.start(null, main, "-s");
        run.send("INPUT.MODE=execute\nINPUT.COLLECTION_XML=host.xml\nINPUT.COMMAND=file_da_properties\n");
        out = run.end();
        assertTrue(out, out.contains("ACTION: execute") && out.contains("collector.java=oracle.sysman.da.apps.JavaApplicationImpl"));
        run = home.start(null, main, "-s", "-z");
        run.send("MODE=package\nCOLLECTION_XML=host.xml\nCATEGORY_ID=host.os\n");
        out = run.end();
        assertTrue(out, out.contains("Generated DA Package: da_host_host.os_"));
        run = home.start(null, main, "-s");
        run.send("MODE=package\n");
        assertTrue(run.end().contains("DA_ERROR|DA_SWB-00007|"));

        Map<String, String> adr = new HashMap<String, String>();
        adr.put("ADR_BASE", home.dir.getPath());
        adr.put("ADR_HOME", "diag/rdbms/orcl/orcl");
        out = home.run(adr, "oracle.sysman.da.cli.AdrCli", "-help");
        assertTrue(out, out.contains("ADR Application Interface \n\nUsage: da.sh -adrCommand") && out.contains("ips_create <incident ID>"));
        out = home.run(null, "oracle.sysman.da.cli.RdaCli", "-rda_help");
        assertTrue(out, out.contains("RDA Command Line Interface") && out.contains("-rda_run_profile <profile>"));
    }

    @Test
    public void osZipDirectoryZipsTheNamedFile() throws Exception {
        Assume.assumeTrue(new File("/bin/zip").canExecute() || new File("/usr/bin/zip").canExecute());
        File dir = Files.createTempDirectory("oszip").toFile();
        Files.write(new File(dir, "a.txt").toPath(), "a\n".getBytes());
        File zip = new File(dir, "a.zip");
        assertTrue(new ZipUtils().OsZipDirectory(zip.getPath(), dir.getPath(), "a.txt"));
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("a.txt") != null);
        }
    }
}
