package oracle.sysman.da.mos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import oracle.sysman.da.DaHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The My Oracle Support jobs of DA (wallet, upload, draft SR, download of a
 * note's menu and plug-in, tool updates) run from DaSystemCli and DaCli in a
 * DA_HOME, against MosStandIn on 127.0.0.1. The download host DA fixes
 * (support.vendor.example, https on 443) is mapped to 127.0.0.1 by the child
 * JVM's jdk.net.hosts.file; the TLS certificate is made by the run.
 */
public class MosJobsTest {
    private static final String SYS = "oracle.sysman.da.cli.DaSystemCli";
    private static final String CLI = "oracle.sysman.da.cli.DaCli";
    private static final String USER = "tester@example.com";
    private static final String PASS = "Secret12";
    private static final String NOTE = "887522.1";

    private static File tmp;
    private static MosStandIn mos;
    private static int httpPort;
    private static int tlsPort;
    private static String jvmOptions;
    private static SSLContext sslContext;
    private static boolean downloads;

    @BeforeClass
    public static void startMos() throws Exception {
        tmp = Files.createTempDirectory("mos").toFile();
        File keys = new File(tmp, "keys.p12");
        File trust = new File(tmp, "trust.p12");
        File cert = new File(tmp, "mos.pem");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        run(keytool, "-genkeypair", "-alias", "mos", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=support.vendor.example", "-ext", "SAN=dns:support.vendor.example,ip:127.0.0.1",
            "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
        run(keytool, "-exportcert", "-rfc", "-alias", "mos", "-keystore", keys.getPath(), "-storepass", "changeit",
            "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "mos", "-file", cert.getPath(), "-keystore", trust.getPath(),
            "-storetype", "PKCS12", "-storepass", "changeit");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        File hosts = new File(tmp, "hosts");
        String self = "";
        try {
            self = " " + InetAddress.getLocalHost().getHostName();   // DA names its own host (wallet, web)
        } catch (UnknownHostException e) {
            // a host without a name for itself
        }
        write(hosts, "127.0.0.1 localhost support.vendor.example" + self + "\n");
        jvmOptions = "-Djdk.net.hosts.file=" + hosts + " -Djavax.net.ssl.trustStore=" + trust
            + " -Djavax.net.ssl.trustStorePassword=changeit";

        mos = new MosStandIn(new File(tmp, "mos"), USER, PASS);
        httpPort = mos.startHttp();
        tlsPort = mos.startHttps(0, ssl);
        sslContext = ssl;
    }

    /** the download host's port is fixed: 443, taken only by the tests that download */
    private static synchronized void startDownloads() throws IOException {
        if (!downloads) {
            mos.startHttps(443, sslContext);
            downloads = true;
        }
    }

    @AfterClass
    public static void stopMos() {
        if (mos != null) {
            mos.stop();
        }
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out, p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /**
     * A DA_HOME the discovery has seen (the output subdirectories, the default
     * user.properties), with the settings that point DA at the stand-in.
     */
    private static DaHome home(String... userProperties) throws Exception {
        DaHome home = new DaHome();
        home.run(null, "oracle.sysman.da.discover.DaDiscovery", "-discover_menu");
        StringBuilder props = new StringBuilder();
        props.append("da_skip_proxy_warning=true\n");
        props.append("upload.server=127.0.0.1\nupload.protocal=https\nupload.port=").append(tlsPort).append("\n");
        props.append("ccr.server=http://127.0.0.1:").append(httpPort).append("\n");
        for (String p : userProperties) {
            props.append(p).append("\n");
        }
        Files.write(home.file("output/config/user.properties").toPath(), props.toString().getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.APPEND);
        return home;
    }

    private static Map<String, String> env(DaHome home) {
        Map<String, String> env = new HashMap<String, String>();
        env.put("DA_OUTPUT", home.file("output").getPath());
        env.put("JAVA_TOOL_OPTIONS", jvmOptions);
        return env;
    }

    private static String da(DaHome home, String main, String... args) throws Exception {
        return home.run(env(home), main, args);
    }

    /** -setup_mos as a user types it */
    private static String setupMos(DaHome home, String password) throws Exception {
        DaHome.Run run = home.start(env(home), SYS, "-setup_mos");
        run.waitFor("(email):");
        run.send(USER);
        run.waitFor("Enter MOS password");
        run.send(password);
        run.waitFor("Enter MOS CSI");
        run.send("12345678");
        run.waitFor("Country Code");
        run.send("US");
        run.waitFor("http proxy");
        run.send("No");
        run.waitFor("socks proxy");
        run.send("No");
        return run.end();
    }

    /** menu 3 or 4 of menus/core_other.xml: set or remove a wallet property */
    private static void walletProperty(DaHome home, String choice, String name, String secret) throws Exception {
        DaHome.Run run = home.start(env(home), CLI, "-menu", "menus/core_other.xml");
        run.waitFor("Make Selection");
        run.send(choice);
        run.waitFor("Wallet property name");
        run.send(name);
        if (secret != null) {
            run.waitFor("Please enter password for");
            run.send(secret);
        }
        run.waitFor("hit return");
        run.send("");
        run.waitFor("Make Selection");
        run.send("E");
        run.end();
    }

    private String upload(DaHome home, String sr, File file) throws Exception {
        return da(home, SYS, "-upload", "sr=" + sr, "file=" + file.getPath());
    }

    @Test
    public void setupMosKeepsThePasswordInTheWalletAndWalletPropertiesChangeIt() throws Exception {
        DaHome home = home();
        // a typo in the password: the wallet keeps it and Support refuses it
        String setup = setupMos(home, "Typo1234");
        assertTrue(setup, setup.contains("SUCCESS: Added MOS credentials setup for user: " + USER));
        assertTrue(home.file("output/config/ewallet.p12").isFile());
        String userProps = home.read("output/config/user.properties");
        assertTrue(userProps, userProps.contains("DA.mos_userid=" + USER) && userProps.contains("use_wallet=true"));
        assertFalse(userProps, userProps.contains("Typo1234") || userProps.contains("DA.mos_password"));

        mos.openSr("3-10001");
        File pkg = home.file("pkg.zip");
        Files.write(pkg.toPath(), randomBytes(3000));
        String refused = upload(home, "3-10001", pkg);
        assertTrue(refused, refused.contains("Invalid Credentials provided."));

        // set_wallet_property puts the right one in; remove_wallet_property takes it out again
        walletProperty(home, "3", "DA.mos_password", PASS);
        String ok = upload(home, "3-10001", pkg);
        assertTrue(ok, ok.contains("OK: DaUpload Complete @ 100%, Uploaded: 3000 bytes"));
        walletProperty(home, "4", "DA.mos_password", null);
        String missing = upload(home, "3-10001", pkg);
        assertTrue(missing, missing.contains("ERROR: Missing MOS Credentials!"));

        // a server list from a csv file goes into the wallet under its name
        File csv = home.file("servers.csv");
        write(csv, "host,user,password,protocol\nnode1.example,oracle,Pw1node,ssh\nnode2.example,grid,Pw2node,ssh\n");
        String imported = da(home, SYS, "-import_servers", "name=rac_nodes", "file=" + csv.getPath());
        assertTrue(imported, imported.contains("Added 2 Servers to wallet entry name: rac_nodes"));
        assertTrue(imported, imported.contains("grid@node2.example"));
        csv.delete();
        String shown = da(home, SYS, "-show_import_servers", "name=rac_nodes");
        assertTrue(shown, shown.contains("node2.example, \"grid\", \"Pw2node\", \"ssh\""));
        assertFalse(home.read("output/config/user.properties").contains("Pw2node"));
    }

    @Test
    public void importServersKeepsAQuotedPropertyWhole() throws Exception {
        DaHome home = home();
        File csv = home.file("servers.csv");
        write(csv, "host,user,password,protocol\nnode1.example,oracle,Pw1node,ssh,\"ENV_ORACLE_HOME=/u01/app/my oracle\"\n");
        da(home, SYS, "-import_servers", "name=rac_nodes", "file=" + csv.getPath());
        String shown = da(home, SYS, "-show_import_servers", "name=rac_nodes");
        assertTrue(shown, shown.contains("\"ssh\", ENV_ORACLE_HOME=/u01/app/my oracle\n"));
    }

    @Test
    public void aWalletWithTheWrongPasswordIsRefused() throws Exception {
        DaHome home = home();
        setupMos(home, PASS);
        // the wallet's password comes from wallet.key; another key opens nothing
        String props = home.read("output/config/user.properties");
        write(home.file("output/config/user.properties"),
            props.replaceAll("wallet.key=.*", "wallet.key=TaNXpvfuVgLqF9WFpaTCV1T9jSTgzaATDo2IE5/S5PI\\\\="));
        File pkg = home.file("pkg.zip");
        Files.write(pkg.toPath(), randomBytes(100));
        String out = upload(home, "3-10001", pkg);
        assertTrue(out, out.contains("Error opening the DA wallet."));
        assertTrue(out, out.contains("ERROR: Missing MOS Credentials!"));
    }

    @Test
    public void uploadPutsTheFileAndResumesAPartialUpload() throws Exception {
        DaHome home = home("DA.mos_userid=" + USER, "DA.mos_password=" + PASS);
        mos.openSr("3-10002");
        File pkg = home.file("diag.zip");
        byte[] data = randomBytes(40000);
        Files.write(pkg.toPath(), data);
        String out = upload(home, "3-10002", pkg);
        assertTrue(out, out.contains("OK: DaUpload Complete @ 100%, Uploaded: 40000 bytes"));
        assertArrayEquals(data, Files.readAllBytes(mos.received("upload/issue/3-10002/diag.zip").toPath()));

        // an upload that broke off: Support holds the first 15000 bytes as diag2.zip.part
        File pkg2 = home.file("diag2.zip");
        Files.write(pkg2.toPath(), data);
        File part = mos.received("upload/issue/3-10002/diag2.zip.part");
        Files.write(part.toPath(), Arrays.copyOf(data, 15000));
        String resumed = da(home, SYS, "-upload", "-r", "sr=3-10002", "file=" + pkg2.getPath());
        assertTrue(resumed, resumed.contains("Restarting upload from byte: 15000"));
        assertTrue(resumed, resumed.contains("OK: DaUpload Complete @ 100%, Uploaded: 25000 bytes"));
        assertFalse(part.exists());
        assertArrayEquals(data, Files.readAllBytes(mos.received("upload/issue/3-10002/diag2.zip").toPath()));
    }

    @Test
    public void uploadToAnSrSupportDoesNotKnowIsRefused() throws Exception {
        DaHome home = home("DA.mos_userid=" + USER, "DA.mos_password=" + PASS);
        File pkg = home.file("diag.zip");
        Files.write(pkg.toPath(), randomBytes(500));
        String out = upload(home, "3-99999", pkg);
        assertTrue(out, out.contains("Invalid SR Number provided."));
        String bad = upload(home, "3-1", pkg);
        assertTrue(bad, bad.contains("Sr Number not valid: 3-1"));
        assertFalse(mos.received("upload/issue/3-99999").exists());
    }

    @Test
    public void menuUploadPackagesTheSessionAndUploadsIt() throws Exception {
        DaHome home = home("DA.mos_userid=" + USER, "DA.mos_password=" + PASS);
        mos.openSr("3-10003");
        DaHome.Run run = home.start(env(home), CLI, "-menu", "menus/demo.xml");
        run.waitFor("Make Selection");
        run.send("1");
        run.waitFor("hit return");
        run.send("");
        run.waitFor("Make Selection");
        run.send("U");
        run.waitFor("Service Request number");
        run.send("3-10003");
        String upload = run.waitFor("hit return");
        run.send("");
        run.waitFor("Make Selection");
        run.send("E");
        run.end();
        assertTrue(upload, upload.contains("OK: DaUpload Complete @ 100%"));
        File[] zips = mos.received("upload/issue/3-10003").listFiles();
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName(), zips[0].getName().matches("da_3_10003_\\d+\\.zip"));
        boolean hasDate = false;
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                hasDate |= e.getName().matches(".*demo_os_date_\\d+\\.html");
            }
        }
        assertTrue(hasDate);
    }

    @Test
    public void collectRunsTheCategoryAndUploadsTheSession() throws Exception {
        DaHome home = home("DA.mos_userid=" + USER, "DA.mos_password=" + PASS);
        mos.openSr("3-10004");
        // a custom menu with a category; no target menus
        write(home.file("config/target_menus.ini"), "# menu.xml|target_type|Title\n");
        write(home.file("output/config/custom_menus.ini"), "menus/collect_demo.xml|Collections\n");
        write(home.file("menus/collect_demo.xml"), "<menus>\n"
            + "<menu><menu_name>main</menu_name><menu_title>Collections</menu_title><menu_text>(1) Date</menu_text>"
            + "<menu_map>1:command:os_date</menu_map></menu>\n"
            + "<categories><category id=\"when\"><category_title>When</category_title></category></categories>\n"
            + "<commands><command><command_menu>os_date</command_menu><command_title>Date</command_title>"
            + "<command_type>OS</command_type><command_args>date</command_args><category_id>when</category_id></command></commands>\n"
            + "</menus>\n");
        String out = da(home, CLI, "-collect", "when", "sr=3-10004");
        assertTrue(out, out.contains("OK: DaUpload Complete @ 100%"));
        File[] zips = mos.received("upload/issue/3-10004").listFiles();
        assertEquals(1, zips.length);
        boolean hasDate = false;
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                hasDate |= e.getName().matches(".*collect_demo_os_date_\\d+\\.html");
            }
        }
        assertTrue(hasDate);
    }

    @Test
    public void draftSrPrintsTheNumberSupportGave() throws Exception {
        DaHome home = home("DA.mos_userid=" + USER, "DA.mos_password=" + PASS, "DA.mos_csi=12345678", "DA.mos_cc=US");
        String out = da(home, SYS, "-draft_sr", "title=Disk full on node 2");
        Matcher m = Pattern.compile("Created SR: SR# (3-\\d+)").matcher(out);
        assertTrue(out, m.find());
        String sent = new String(Files.readAllBytes(mos.received("pendingSR/" + m.group(1) + ".xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("<CSI>12345678</CSI>"));
        assertTrue(sent, sent.contains("<Description><![CDATA[Disk full on node 2]]></Description>"));

        DaHome wrong = home("DA.mos_userid=" + USER, "DA.mos_password=Wrong999", "DA.mos_csi=12345678", "DA.mos_cc=US");
        String refused = da(wrong, SYS, "-draft_sr", "title=Disk full");
        assertTrue(refused, refused.contains("Issue creating SR, details below: ERROR: Invalid login for " + USER + " CODE=4"));
    }

    /** what the note offers: its page, its menu and its plug-in zip */
    private static void publishNote() throws IOException {
        startDownloads();
        write(new File(mos.served("notes"), NOTE + ".html"), "<html><body>Note " + NOTE + "</body></html>\n");
        write(new File(mos.served("attachments"), NOTE + "_DAMENU"),
            "<menus><menu><menu_name>main</menu_name><menu_title>Note " + NOTE + " checks</menu_title>"
                + "<menu_text>(1) Show the date</menu_text><menu_map>1:command:note_date</menu_map></menu>"
                + "<commands><command><command_menu>note_date</command_menu><command_title>Date</command_title>"
                + "<command_type>OS</command_type><command_args>date</command_args></command></commands></menus>\n");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mos.served("attachments"), NOTE + "_DAPLUGIN")))) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("plug-in of note 887522.1\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    @Test
    public void runmenuAndGetpluginDownloadFromTheNote() throws Exception {
        publishNote();
        DaHome home = home("DA.mos_userid=" + USER, "DA.mos_password=" + PASS);
        DaHome.Run run = home.start(env(home), SYS, "-runmenu", NOTE);
        String shown = run.waitFor("Make Selection");
        run.send("E");
        run.end();
        assertTrue(shown, shown.contains("SUCCESS: Downloaded DA Menu from KM Article:" + NOTE));
        assertTrue(shown, shown.contains("Note " + NOTE + " checks"));
        assertArrayEquals(Files.readAllBytes(new File(mos.served("attachments"), NOTE + "_DAMENU").toPath()),
            Files.readAllBytes(home.file("output/downloads/" + NOTE + "_menus.xml").toPath()));

        String plugin = da(home, SYS, "-getplugin", NOTE);
        assertTrue(plugin, plugin.contains("Plugin " + NOTE + " set up in: "));
        assertEquals("plug-in of note 887522.1\n", home.read("output/plugins/" + NOTE + "/README.txt"));

        // OFFLINE_MODE_DIR: the zip comes from a directory, with no login to Support
        File offline = Files.createTempDirectory("offline").toFile();
        Files.copy(new File(mos.served("attachments"), NOTE + "_DAPLUGIN").toPath(), new File(offline, NOTE + ".zip").toPath());
        DaHome off = home("DA.mos_userid=" + USER, "DA.mos_password=Wrong999", "OFFLINE_MODE_DIR=" + offline.getPath());
        assertTrue(da(off, SYS, "-getplugin", NOTE).contains("Plugin " + NOTE + " set up in: "));
        assertEquals("plug-in of note 887522.1\n", off.read("output/plugins/" + NOTE + "/README.txt"));
    }

    @Test
    public void downloadWithBadCredentialsSaysTheLoginFailed() throws Exception {
        publishNote();
        DaHome home = home("DA.mos_userid=" + USER, "DA.mos_password=Wrong999");
        String out = da(home, SYS, "-runmenu", NOTE);
        assertTrue(out, out.contains("LoginFailureException: HTTP 401 Unauthorized for https://support.vendor.example:443/"));
        assertTrue(out, out.contains("ERROR: Failed to Download DA Menu from MOS Article:" + NOTE));
        assertFalse(home.file("output/downloads/" + NOTE + "_menus.xml").exists());
    }

    /** the catalog of tool updates and the zip of MYTOOL 1.2 on the stand-in */
    private static String publishUpdates(DaHome home) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mos.served("updates"), "mytool_1.2.zip")))) {
            zip.putNextEntry(new ZipEntry("bin/mytool.sh"));
            zip.write("echo mytool 1.2\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        String base = "http://127.0.0.1:" + httpPort + "/updates/";
        write(home.file("config/da_updates.xml"), "<datools>\n"
            + "<tool><toolId>MYTOOL</toolId><toolName>My tool</toolName><toolVersion>1.2</toolVersion>"
            + "<updatePath>" + base + "mytool_1.2.zip</updatePath><updateType>zip</updateType></tool>\n"
            + "<tool><toolId>OTHER</toolId><toolName>Other tool</toolName><toolVersion>3.0</toolVersion>"
            + "<updatePath>" + base + "other_3.0.zip</updatePath><updateType>zip</updateType></tool>\n"
            + "</datools>\n");
        return base;
    }

    @Test
    public void updateListsTheCatalogAndInstallsATool() throws Exception {
        DaHome home = home("DA.mos_userid=" + USER, "DA.mos_password=" + PASS);
        String base = publishUpdates(home);
        String list = da(home, SYS, "-update", "-list");
        assertTrue(list, Pattern.compile("MYTOOL +My tool +1\\.2 +zip " + Pattern.quote(base)).matcher(list).find());
        assertTrue(list, Pattern.compile("OTHER +Other tool +3\\.0 ").matcher(list).find());

        String update = da(home, SYS, "-update", "tool=MYTOOL");
        assertTrue(update, update.contains("DA updates: 1 available, 1 downloaded, 1 staged, 1 installed, 0 failed"));
        assertEquals("echo mytool 1.2\n", home.read("tools/MYTOOL/bin/mytool.sh"));
        assertTrue(home.read("output/config/tools.properties").contains("MYTOOL=1.2"));

        // installed now: nothing newer to do
        String again = da(home, SYS, "-update", "tool=MYTOOL");
        assertTrue(again, again.contains("DA updates: 0 available, 0 downloaded, 0 staged, 0 installed, 0 failed"));
    }

    /** a browser session on DaWebCli: its cookie, form posts, no redirects followed */
    private static class Browser {
        final String base;
        String cookie;
        int status;
        String location;

        Browser(int port) {
            this.base = "http://127.0.0.1:" + port;
        }

        String get(String path) throws IOException {
            return send("GET", path, null);
        }

        String post(String path, String... form) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                sb.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            return send("POST", path, sb.toString());
        }

        private String send(String method, String path, String form) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection(Proxy.NO_PROXY);
            c.setInstanceFollowRedirects(false);
            c.setReadTimeout(60000);
            c.setRequestMethod(method);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            status = c.getResponseCode();
            location = c.getHeaderField("Location");
            String set = c.getHeaderField("Set-Cookie");
            if (set != null && set.startsWith("JSESSIONID=")) {
                cookie = set.substring(0, set.indexOf(';') > 0 ? set.indexOf(';') : set.length());
            }
            try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    @Test
    public void mosPageDownloadsUploadsAndUpdates() throws Exception {
        publishNote();
        mos.openSr("3-10005");
        DaHome home = home();
        publishUpdates(home);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Files.write(home.file("config/da.properties").toPath(), ("\nweb.port=" + port + "\nweb.localhost=true\n").getBytes(),
            StandardOpenOption.APPEND);
        write(home.file("config/target_menus.ini"), "# menu.xml|target_type|Title\n");
        home.file("output/menus").mkdirs();
        DaHome.Run web = home.start(env(home), "oracle.sysman.da.cli.DaWebCli", "pass=webpass1");
        Browser browser = new Browser(port);
        try {
            web.waitFor("DA_WEB_PORT: " + port);
            browser.post("/login", "host", "localhost", "name", "admin", "password", "webpass1");
            assertEquals(302, browser.status);

            // Support credentials typed into the page; the note's menu comes down and opens
            browser.post("/mos", "frm_action", "getmenu", "frm_run_command", "download", "mosID", USER, "mosPass", PASS,
                "kmNote", NOTE);
            assertEquals(302, browser.status);
            File menu = home.file("output/downloads/" + NOTE + "_menus.xml");
            assertTrue(browser.location, browser.location.endsWith("frm_current_xmlfile=" + menu.getPath()));
            assertTrue(menu.isFile());

            // a file of sr_uploads goes to the SR
            byte[] data = randomBytes(2000);
            Files.write(home.file("output/sr_uploads/web.zip").toPath(), data);
            String upload = browser.post("/mos", "frm_action", "sr_upload", "frm_run_command", "upload", "sr_number", "3-10005",
                "files", "web.zip");
            assertTrue(upload, upload.contains("OK: DaUpload Complete @ 100%, Uploaded: 2000 bytes"));
            assertArrayEquals(data, Files.readAllBytes(mos.received("upload/issue/3-10005/web.zip").toPath()));

            // the updates page offers the catalog's tools and installs the one chosen
            String offered = browser.post("/mos", "frm_action", "updates");
            assertTrue(offered, offered.contains("<option value=\"MYTOOL\">My tool, version: 1.2</option>"));
            String updated = browser.post("/mos", "frm_action", "updates", "frm_run_command", "update", "toolid", "MYTOOL");
            assertTrue(updated, updated.contains("1 installed, 0 failed"));
            assertEquals("echo mytool 1.2\n", home.read("tools/MYTOOL/bin/mytool.sh"));
            assertTrue(browser.get("/user?frm_action=shutdown").contains("Shutdown Completed"));
            web.end();
        } finally {
            // the web server this test started, should it still run
            ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("DaWebCli"))
                .forEach(ProcessHandle::destroyForcibly);
        }
    }

    /** the exit status of a run that has had all its input */
    private static int exitStatus(DaHome.Run run) throws Exception {
        java.lang.reflect.Field field = DaHome.Run.class.getDeclaredField("process");
        field.setAccessible(true);
        Process process = (Process) field.get(run);
        process.getOutputStream().close();
        run.end();
        return process.exitValue();
    }

    @Test
    public void successfulJobsExitWithStatusZero() throws Exception {
        DaHome home = home("DA.mos_userid=" + USER, "DA.mos_password=" + PASS, "DA.mos_csi=12345678", "DA.mos_cc=US");
        assertEquals(0, exitStatus(home.start(env(home), SYS, "-draft_sr", "title=Disk full")));
        publishUpdates(home);
        assertEquals(0, exitStatus(home.start(env(home), SYS, "-update", "-list")));
        assertEquals(0, exitStatus(home.start(env(home), SYS, "-update", "tool=MYTOOL")));
        assertEquals(1, exitStatus(home.start(env(home), SYS, "-update", "tool=OTHER")));
        File csv = home.file("servers.csv");
        write(csv, "host,user,password,protocol\nnode1.example,oracle,Pw1node,ssh\n");
        assertEquals(0, exitStatus(home.start(env(home), SYS, "-import_servers", "name=rac_nodes", "file=" + csv.getPath())));
        DaHome.Run run = home.start(env(home), SYS, "-setup_mos");
        run.waitFor("(email):");
        run.send(USER);
        run.waitFor("Enter MOS password");
        run.send(PASS);
        run.waitFor("Enter MOS CSI");
        run.send("12345678");
        run.waitFor("Country Code");
        run.send("US");
        run.waitFor("http proxy");
        run.send("No");
        run.waitFor("socks proxy");
        run.send("No");
        assertEquals(0, exitStatus(run));

        DaHome wrong = home("DA.mos_userid=" + USER, "DA.mos_password=Wrong999", "DA.mos_csi=12345678", "DA.mos_cc=US");
        assertEquals(1, exitStatus(wrong.start(env(wrong), SYS, "-draft_sr", "title=Disk full")));
    }

    @Test
    public void showImportServersWithoutAFileImportsNothing() throws Exception {
        DaHome home = home();
        String shown = da(home, SYS, "-show_import_servers", "name=rac_nodes");
        assertTrue(shown, shown.contains("Show DA Imported Servers in wallet (rac_nodes):"));
        assertFalse(shown, shown.contains("Exception"));
    }
}
