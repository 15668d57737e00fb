package oracle.sysman.da.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.da.DaHome;
import oracle.sysman.da.apps.aru.AruWebService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * ARU: the Aru collector, AruExecutor and AruWebService reach
 * https://updates.oracle.com/ARULink/XMLAPI, here the https stand-in on
 * 127.0.0.1:443 (the name is mapped by jdk.net.hosts.file, its certificate is
 * trusted by the JVMs the tests start).
 */
public class AruJobTest {
    private static final byte[] OPATCH = "PK opatch zip".getBytes(StandardCharsets.UTF_8);
    private static final byte[] EBS = "PK ebs linux zip".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SAMPLE = "PK sample zip".getBytes(StandardCharsets.UTF_8);
    private static File keystore;
    private static AruHost aru;

    @BeforeClass
    public static void startAru() throws Exception {
        keystore = AruHost.makeKeystore(Files.createTempDirectory("aru").toFile());
        aru = new AruHost(keystore, "127.0.0.1", 443)
            .account("scott@example.com", "tiger")
            .account("aru.tester@mail.example", "xxx")          // AruWebService main's account
            .account("dev.user@company.example", "devpw")       // AruExecutor main's account
            .patch(new AruHost.Patch(15760890, 6880880, 46, "80111000", "p6880880_111000_LINUX.zip", "OPatch 11.1.0.9.10", OPATCH))
            .patch(new AruHost.Patch(16000001, 13027498, 46, "1400", "p13027498_11i_LINUX.zip", "EBS fix for Linux", EBS))
            .patch(new AruHost.Patch(16000002, 13027498, 453, "1400", "p13027498_11i_SOLARIS.zip", "EBS fix for Solaris", EBS))
            .patch(new AruHost.Patch(8569521, 5325561, 46, "1400", "p5325561_11i_e.zip", "CHARGEBACKS ROUNDING", SAMPLE));
    }

    @AfterClass
    public static void stopAru() {
        aru.close();
    }

    private static Map<String, String> env() {
        Map<String, String> env = new HashMap<String, String>();
        env.put("JAVA_TOOL_OPTIONS", Remote.hostsOption());
        return env;
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void queryPatchesListsThePatchesAndDownloadPatchSavesTheFile() throws Exception {
        DaHome home = new DaHome();
        home.file("output/downloads").mkdirs();
        // the patch listing is longer than a screen page: show it whole
        Remote.write(home.file("output/config/user.properties"), "DA.page_screen_lines=500\n");
        String login = " mos_user=scott@example.com mos_pass=tiger";
        String menu = Remote.menu(home, "aru", "Aru", "bug_details bug=13027498" + login,
            "Aru", "download_patch_release bug=6880880 platform=46 release_id=80111000" + login,
            "Aru", "bug_details bug=1" + login);
        List<String> out = Remote.choose(home.start(env(), Trusting.class.getName(), keystore.getPath(), Remote.DACLI, "-menu", menu),
            "1", "2", "3");
        assertTrue(out.get(0), out.get(0).contains("abstract: EBS fix for Linux") && out.get(0).contains("abstract: EBS fix for Solaris"));
        assertTrue(out.get(0), out.get(0).contains("total: 2"));
        File saved = home.file("output/downloads/p6880880_111000_LINUX.zip");
        assertTrue(out.get(1), out.get(1).contains("OK: Downloaded file: " + saved + " Bytes: " + OPATCH.length));
        assertArrayEquals(OPATCH, read(saved));
        assertTrue(out.get(2), out.get(2).contains("ERROR: no match found for bug: 1"));
    }

    @Test
    public void ebsDownloadWhoseQueryFailsReturnsToTheMenu() throws Exception {
        DaHome home = new DaHome();
        String menu = Remote.menu(home, "aru", "Aru", "download_ebs_patch bug=13027498 platform=46 mos_user=scott@example.com mos_pass=wrong");
        List<String> out = Remote.choose(home.start(env(), Trusting.class.getName(), keystore.getPath(), Remote.DACLI, "-menu", menu), "1");
        assertTrue(out.get(0), out.get(0).contains("ERROR: execWebService() - IO Issue"));
    }

    @Test
    public void aruExecutorMainDownloadsItsPatch() throws Exception {
        DaHome home = new DaHome();
        home.file("downloads").mkdirs();
        Remote.write(home.file("AruExecutor.properties"), "mos_username=dev.user@company.example\nmos_password=devpw\n"
            + "action=download_file\nbug_number=13027498\nplatform=46\ndownload_directory=downloads/\n");
        String out = home.run(env(), Trusting.class.getName(), keystore.getPath(), "oracle.sysman.da.apps.aru.AruExecutor");
        File saved = home.file("downloads/p13027498_11i_LINUX.zip");
        assertTrue(out, out.contains("abstract=EBS fix for Linux") && out.contains("OK: Downloaded file: downloads/p13027498_11i_LINUX.zip"));
        assertArrayEquals(EBS, read(saved));
    }

    @Test
    public void aruWebServiceMainQueriesAndDownloads() throws Exception {
        DaHome home = new DaHome();
        String out = home.run(env(), Trusting.class.getName(), keystore.getPath(), "oracle.sysman.da.apps.aru.AruWebService");
        assertTrue(out, out.contains("OK: <results>") && out.contains("<bug>6880880</bug>") && out.contains("<total>1</total>"));
        assertArrayEquals(SAMPLE, read(home.file("D:\\temp\\p5325561_11i_e.zip")));
    }

    @Test
    public void downloadRedirectedToAnotherHostKeepsTheLoginToTheAruHost() throws Exception {
        // the ARU host sends the download on to a file server that needs no login
        StringBuffer logins = new StringBuffer();
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            logins.append(ex.getRequestHeaders().getFirst("Authorization")).append(';');
            ex.getResponseHeaders().add("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, OPATCH.length);
            ex.getResponseBody().write(OPATCH);
            ex.close();
        });
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", ex -> {
            ex.getResponseHeaders().add("Location", "http://localhost:" + files.getAddress().getPort() + "/p6880880_111000_LINUX.zip");
            ex.sendResponseHeaders(308, -1);
            ex.close();
        });
        files.start();
        host.start();
        try {
            File saved = new File(Files.createTempDirectory("aru").toFile(), "p6880880_111000_LINUX.zip");
            AruWebService aws = new AruWebService("scott@example.com", "tiger", "http://127.0.0.1:" + host.getAddress().getPort()
                + "/ARULink/XMLAPI/download_patch/p6880880_111000_LINUX.zip?aru=15760890", "6880880", "download_file", saved.getPath());
            aws.getUtilTrace();
            String out = aws.execWebService();
            assertTrue(out, out.startsWith("OK: wrote " + OPATCH.length + " bytes"));
            assertArrayEquals(OPATCH, read(saved));
            assertEquals("null;", logins.toString());
        } finally {
            host.stop(0);
            files.stop(0);
        }
    }
}
