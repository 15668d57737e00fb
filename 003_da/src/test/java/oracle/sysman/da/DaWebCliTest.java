package oracle.sysman.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * DaWebCli, the web UI, started in a DA_HOME and used over HTTP on 127.0.0.1,
 * one test per job of the web UI. The RDA viewer runs a stand-in sdci.pl (perl).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DaWebCliTest {
    private static final String MAIN = "oracle.sysman.da.cli.DaWebCli";
    private static final String PASS = "webpass1";

    private static final String MENU =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<menus>\n"
        + "<menu><menu_name>main</menu_name><menu_title>Web Test Menu</menu_title>\n"
        + "<menu_text>Select one of the following options:\n(1) Echo a word\n(2) Pick a fruit</menu_text>\n"
        + "<menu_map>1:command:echo_word</menu_map><menu_map>2:command:pick_fruit</menu_map>\n"
        + "<menu_help>Test menu</menu_help></menu>\n"
        + "<categories><category id=\"basic\"><title>Basic</title><description>Basic commands</description></category></categories>\n"
        + "<commands>\n"
        + "<command><command_menu>echo_word</command_menu><command_title>Echo a word</command_title>"
        + "<command_type>OS</command_type><command_args>echo hello-web</command_args><command_descr>Echoes.</command_descr></command>\n"
        + "<command><command_menu>PREREQ_fruits</command_menu><command_title>Fruits</command_title>"
        + "<command_type>OS</command_type><command_args>printf 'apple=1\\npear=2\\n'</command_args></command>\n"
        + "<command><command_menu>pick_fruit</command_menu><command_title>Pick a fruit</command_title>"
        + "<command_type>OS</command_type><command_args>echo %%FRUIT%%</command_args>"
        + "<command_prompt1 type=\"text\">FRUIT|Fruit|apple</command_prompt1><command_descr>Echoes the fruit.</command_descr></command>\n"
        + "</commands>\n</menus>\n";

    private static Server web;        // jobs 1, 2, 3, 5 and 6
    private static Server idle;       // stops itself after web.timeout=1 minute

    /** A DaWebCli process and a browser session on it. */
    static class Server {
        final DaHome home;
        final DaHome.Run run;
        final String base;
        String cookie = null;

        Server(String settings, Map<String, String> env, String... args) throws Exception {
            this.home = new DaHome();
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Files.write(home.file("config/da.properties").toPath(),
                ("\nweb.port=" + port + "\nweb.localhost=true\n" + settings).getBytes(), StandardOpenOption.APPEND);
            Files.write(home.file("config/target_menus.ini").toPath(), "# menu.xml|target|title\n".getBytes());
            Files.write(home.file("menus/webtest.xml").toPath(), MENU.getBytes());
            home.run(null, "oracle.sysman.da.discover.DaDiscovery", "-discover_menu");
            home.file("output/menus").mkdirs();
            Map<String, String> all = new HashMap<String, String>();
            all.put("DA_OUTPUT", home.file("output").getPath());
            if (env != null) {
                all.putAll(env);
            }
            this.run = home.start(all, MAIN, args);
            this.run.waitFor("DA_WEB_PORT: " + port);
            this.base = "http://127.0.0.1:" + port;
        }

        Reply get(String path) throws IOException {
            return send("GET", path, null);
        }

        Reply post(String path, String... form) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                sb.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            return send("POST", path, sb.toString());
        }

        Reply send(String method, String path, String form) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            c.setReadTimeout(30000);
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
            Reply r = new Reply();
            r.status = c.getResponseCode();
            r.location = c.getHeaderField("Location");
            r.type = c.getContentType();
            String set = c.getHeaderField("Set-Cookie");
            if (set != null && set.startsWith("JSESSIONID=")) {
                cookie = set.substring(0, set.indexOf(';') > 0 ? set.indexOf(';') : set.length());
            }
            InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            r.body = new String(body.toByteArray(), StandardCharsets.UTF_8);
            return r;
        }

        void login() throws IOException {
            Reply r = post("/login", "host", "localhost", "name", "admin", "password", PASS);
            assertEquals(r.body, 302, r.status);
        }

        boolean ends(int seconds) throws InterruptedException {
            return run.process.waitFor(seconds, TimeUnit.SECONDS);
        }

        void stop() {
            run.process.destroyForcibly();
        }
    }

    static class Reply {
        int status;
        String location;
        String type;
        String body;
    }

    private static boolean hasPerl() {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "perl").canExecute()) {
                return true;
            }
        }
        return false;
    }

    @BeforeClass
    public static void startServers() throws Exception {
        idle = new Server("web.timeout=1\n", null, "pass=" + PASS);
        Map<String, String> env = new HashMap<String, String>();
        String settings = "";
        if (hasPerl()) {
            File rdaHome = Files.createTempDirectory("rdahome").toFile();
            Files.copy(new File("../stubs/scripts/sdci.pl").toPath(), new File(rdaHome, "sdci.pl").toPath());
            env.put("RDA_HOME", rdaHome.getPath());
            settings = "web.rdaviewer=true\n";
        }
        web = new Server(settings, env, "pass=" + PASS);
    }

    @AfterClass
    public static void stopServers() {
        if (web != null) web.stop();
        if (idle != null) idle.stop();
    }

    @Test
    public void job1LoginRefusesAWrongPasswordGuardsThePagesAndLogsOut() throws Exception {
        Server s = web;
        s.cookie = null;
        Reply r = s.get("/menu?frm_action=active_menus");
        assertEquals(302, r.status);
        assertTrue(r.location, r.location.endsWith("/login"));
        assertTrue(s.get("/builder?frm_action=edit").location.endsWith("/login"));
        assertTrue(s.get("/viewer/").location.endsWith("/login"));
        assertTrue(s.get("/login").body.contains("name=\"password\""));

        r = s.post("/login", "host", "localhost", "name", "admin", "password", "wrong");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("Login failed"));

        r = s.post("/login", "host", "localhost", "name", "admin", "password", PASS);
        assertEquals(302, r.status);
        assertTrue(r.location, r.location.endsWith("/viewer/"));   // the last page asked for
        assertEquals(200, s.get("/menu?frm_action=active_menus").status);
        s.cookie = null;
        r = s.post("/login", "host", "localhost", "name", "admin", "password", PASS);
        assertTrue(r.location, r.location.endsWith("/menu?frm_action=active_menus"));

        assertTrue(s.get("/login?frm_action=logout").body.contains("Logout Successful"));
        assertEquals(302, s.get("/menu?frm_action=active_menus").status);
    }

    @Test
    public void job1LoginRenewsTheSession() throws Exception {
        Server s = web;
        s.cookie = null;
        s.get("/login");
        String before = s.cookie;
        s.login();
        s.cookie = before;
        assertEquals(302, s.get("/menu?frm_action=active_menus").status);
    }

    @Test
    public void job1PasswordGivenWithAnIdLogsIn() throws Exception {
        Server s = new Server("", null, "id=admin", "pass=" + PASS);
        try {
            s.login();
        } finally {
            s.stop();
        }
    }

    @Test
    public void job2MenusListSearchOpenRunAndPrerequisiteJson() throws Exception {
        Server s = web;
        s.cookie = null;
        s.login();
        Files.write(s.home.file("output/menus/found.xml").toPath(), MENU.getBytes());
        assertTrue(s.get("/menu?frm_action=active_menus").body.contains("Active Target Menus"));
        assertTrue(s.get("/menu?frm_action=list_menus").body.contains("value=\"menus" + File.separator + "webtest.xml\""));
        assertTrue(s.get("/menu?frm_action=collect_menus").body.contains("Problem Category Menus"));
        String found = s.get("/menu?frm_action=search_menus&find_command=pick").body;
        assertTrue(found, found.contains("pick_fruit|"));

        String menu = s.get("/menu?frm_action=da_menu&s_menu_file=menus/webtest.xml").body;
        assertTrue(menu, menu.contains("value=\"echo_word\"") && menu.contains("value=\"pick_fruit\""));
        String prompts = s.get("/menu?frm_action=da_menu&s_menu_file=menus/webtest.xml&command=pick_fruit").body;
        assertTrue(prompts, prompts.contains("name=\"FRUIT\" value=\"apple\""));
        String out = s.get("/menu?frm_action=execute&frm_run_command=pick_fruit&frm_current_xmlfile=menus/webtest.xml&FRUIT=banana").body;
        assertTrue(out, out.contains("<pre class=\"da-output\">banana</pre>"));
        assertTrue(out, out.contains("/viewer/"));

        assertEquals("{\"apple\":\"apple\",\"pear\":\"pear\"}", s.post("/menu", "run_command", "PREREQ_fruits:name").body.trim());
    }

    @Test
    public void job3BuilderMakesAMenuAddsAndEditsACommandAndACategoryRunsAndDownloadsIt() throws Exception {
        Server s = web;
        s.cookie = null;
        s.login();
        String dir = s.home.file("output/menus").getPath();
        Reply r = s.get("/builder?frm_action=new_menu&p_new_menu_dir=" + dir + "&p_command_new_file=my_menu.xml&p_file_template=webtest.xml");
        assertTrue(r.body, r.body.contains("New Custom Menu Created Successfully"));
        File made = new File(dir, "my_menu.xml");
        assertTrue(s.get("/builder?frm_action=edit&p_menu_file=my_menu.xml").body.contains("name=\"p_menumap0\" value=\"1:command:echo_word\""));

        assertTrue(s.get("/builder?frm_action=add_command&p_menu_file=my_menu.xml").body.contains("add_command_frm_popup"));
        s.post("/builder", "frm_action", "add_command_frm_popup", "p_menu_file", "my_menu.xml", "p_command_menu", "say_hi",
               "p_command_title", "Say hi", "p_command_descr", "Says hi", "p_command_type", "OS", "p_command_prompt1", "",
               "p_command_platform1", "ALL", "p_command_args1", "echo hi-there");
        s.post("/builder", "frm_action", "add_cat_frm_popup", "p_menu_file", "my_menu.xml", "p_cat_id", "extra",
               "p_cat_title", "Extra", "p_cat_desc", "More");
        String xml = new String(Files.readAllBytes(made.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<command_menu>say_hi</command_menu>") && xml.contains("<category id=\"extra\">"));

        assertTrue(s.get("/builder?frm_action=edit&p_menu_file=my_menu.xml&p_command_menu=command:say_hi").body
                   .contains("name=\"p_command_args_new1\" value=\"echo hi-there\""));
        r = s.post("/builder", "frm_action", "command_action", "edit_commandAction", "edit_saveCommand", "p_menu_file", "my_menu.xml",
                   "p_old_name", "say_hi", "p_command_menu", "say_hi", "p_command_title", "Say hello", "p_command_type", "OS",
                   "p_command_descr", "Says hello", "p_command_platform1", "", "p_command_args_new1", "echo hello-there",
                   "cmd_cat_id0", "extra");
        assertTrue(r.body, r.body.contains("Editing say_hi Command of: my_menu.xml"));
        r = s.post("/builder", "frm_action", "edit_Categories", "edit_CatAction", "editCat", "p_menu_file", "my_menu.xml",
                   "p_new_menu_dir", dir, "p_old_name", "extra", "p_cat_id", "extra", "p_cat_title", "Extra Things", "p_cat_desc", "Even more");
        assertTrue(r.body, r.body.contains("Category saved successfully"));
        xml = new String(Files.readAllBytes(made.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<command_title>Say hello</command_title>") && xml.contains("<title>Extra Things</title>"));

        String run = s.get("/menu?frm_action=execute&frm_run_command=say_hi&frm_current_xmlfile=output/menus/my_menu.xml").body;
        assertTrue(run, run.contains("hello-there"));
        r = s.get("/builder?frm_action=download&p_output_file_type=xml&p_menu_file=my_menu.xml");
        assertTrue(r.type, r.type.startsWith("application/xml"));
        assertTrue(r.body, r.body.contains("<command_menu>say_hi</command_menu>"));
        // a shipped menu copied: its main menu (and header) and a sub-menu saved, the file still valid
        s.get("/builder?frm_action=new_menu&p_new_menu_dir=" + dir + "&p_command_new_file=demo_copy.xml&p_file_template=demo.xml");
        r = s.post("/builder", "frm_action", "edit_main_menu", "edit_menuAction", "editMain_SaveMenu", "p_menu_file", "demo_copy.xml",
                   "p_new_menu_dir", dir, "p_header_available", "true", "p_old_header_title", "Demo Menu", "p_header_title", "My Demo",
                   "p_old_name", "main", "p_menu_name", "main", "p_menu_title", "My Demo", "p_menu_text", "(1) Date\n(2) Files",
                   "p_menu_help", "Mine", "p_menumap0", "1:command:os_date", "p_menumap1", "2:menu:files");
        assertTrue(r.body, r.body.contains("Menu Saved Successfully") && !r.body.contains("cvc-"));
        r = s.post("/builder", "frm_action", "edit_non_main_menu", "edit_menuAction", "edit_SaveMenu", "p_menu_file", "demo_copy.xml",
                   "p_new_menu_dir", dir, "p_old_name", "files", "p_menu_name", "files", "p_menu_title", "My Files",
                   "p_menu_text", "(1) Config", "p_menu_help", "Mine", "p_menumap0", "1:command:ls_config");
        assertTrue(r.body, r.body.contains("Menu Saved Successfully") && !r.body.contains("cvc-"));
        xml = new String(Files.readAllBytes(new File(dir, "demo_copy.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<header title=\"My Demo\">") && xml.contains("<menu_title>My Files</menu_title>"));
        // the first commit's builder has no upload yet: it answers so
        assertTrue(s.get("/builder?frm_action=upload").body.contains("Future command: upload"));
    }

    @Test
    public void job2MenuOpensFromTheMenuFoldersOrTheCustomMenusOnly() throws Exception {
        Server s = web;
        s.cookie = null;
        s.login();
        File elsewhere = Files.createTempDirectory("menus").resolve("elsewhere.xml").toFile();
        Files.write(elsewhere.toPath(), MENU.getBytes());
        String menu = s.get("/menu?frm_action=da_menu&s_menu_file=" + elsewhere.getPath()).body;
        assertTrue(menu, menu.contains("Menu not found") && !menu.contains("value=\"echo_word\""));
        File custom = s.home.file("output/config/custom_menus.ini");
        byte[] before = Files.readAllBytes(custom.toPath());
        try {
            Files.write(custom.toPath(), (elsewhere.getPath() + "|Elsewhere\n").getBytes(), StandardOpenOption.APPEND);
            menu = s.get("/menu?frm_action=da_menu&s_menu_file=" + elsewhere.getPath()).body;
            assertTrue(menu, menu.contains("value=\"echo_word\""));
        } finally {
            Files.write(custom.toPath(), before);
        }
    }

    @Test
    public void job2MenuRunsCommandsOfTheMenuFoldersOnly() throws Exception {
        Server s = web;
        s.cookie = null;
        s.login();
        File elsewhere = Files.createTempDirectory("menus").resolve("elsewhere.xml").toFile();
        Files.write(elsewhere.toPath(), MENU.getBytes());
        String out = s.get("/menu?frm_action=execute&frm_run_command=echo_word&frm_current_xmlfile=" + elsewhere.getPath()).body;
        assertTrue(out, out.contains("Invalid parameters") && !out.contains("hello-web"));
        s.get("/menu?frm_action=da_menu&s_menu_file=" + elsewhere.getPath() + "&command=pick_fruit");
        assertEquals("ERROR", s.post("/menu", "run_command", "PREREQ_fruits:name").body.trim());
    }

    @Test
    public void job3BuilderShowsFilesOfTheMenuFoldersOnly() throws Exception {
        Server s = web;
        s.cookie = null;
        s.login();
        String shown = s.get("/builder?frm_action=show_file&p_file=" + s.home.file("menus/webtest.xml").getPath()).body;
        assertTrue(shown, shown.contains("&lt;menu_name&gt;main&lt;/menu_name&gt;"));
        shown = s.get("/builder?frm_action=show_file&p_file=" + s.home.file("config/da.properties").getPath()).body;
        assertTrue(shown, shown.contains("Cannot read file") && !shown.contains("web.port"));
    }

    @Test
    public void job4PreferencesAboutAndShutdown() throws Exception {
        Server s = new Server("", null, "pass=" + PASS);
        try {
            s.login();
            Reply r = s.post("/user", "daPass", PASS, "mosID", "me@example.com", "mosPass", "", "mosCSI", "1234",
                             "mosCsiCC", "US", "proxy", "", "port", "");
            assertTrue(r.body, r.body.contains("Setting Succesfully Updated."));
            assertTrue(s.get("/user").body.contains("name=\"mosCSI\" value=\"1234\""));
            assertTrue(s.home.read("output/config/user.properties").contains("DA.mos_userid=me@example.com"));
            assertTrue(s.get("/user?frm_action=about").body.contains("About Enterprise Manager Diagnostic Assistant"));
            assertTrue(s.get("/user?frm_action=shutdown").body.contains("Shutdown Completed"));
            assertTrue("the server did not stop", s.ends(20));
        } finally {
            s.stop();
        }
    }

    @Test
    public void job5ViewerListsAndShowsOutputFilesAndRootServesStaticFiles() throws Exception {
        Server s = web;
        s.cookie = null;
        Reply r = s.get("/");
        assertEquals(200, r.status);
        assertTrue(r.body.contains("Diagnostic Assistant Web UI"));
        r = s.get("/css/da.css");
        assertTrue(r.type, r.type.startsWith("text/css"));
        assertEquals(404, s.get("/no_such_file.html").status);

        s.login();
        s.get("/menu?frm_action=execute&frm_run_command=echo_word&frm_current_xmlfile=menus/webtest.xml");
        String list = s.get("/viewer/spool/").body;
        assertTrue(list, list.contains("webtest_echo_word_"));
        String name = list.substring(list.indexOf("webtest_echo_word_"), list.indexOf(".html", list.indexOf("webtest_echo_word_")) + 5);
        // the link DaMenu gives to an output file: its absolute path under /viewer/
        r = s.get("/viewer//" + s.home.file("output/spool/" + name).getPath() + "?view=details");
        assertTrue(r.body, r.body.contains("file-details") && r.body.contains(name));
        Files.write(s.home.file("output/note.txt").toPath(), "a <note>".getBytes());
        assertEquals("a <note>", s.get("/viewer/note.txt").body);
        assertTrue(s.get("/viewer//" + s.home.file("output/note.txt").getPath() + "?view=details").body.contains("a &lt;note&gt;"));
        assertEquals(404, s.get("/viewer/../config/da.properties").status);
    }

    @Test
    public void job6RdaViewerRunsARequestAndStreamsItsAnswer() throws Exception {
        org.junit.Assume.assumeTrue("perl runs the sdci.pl stand-in", hasPerl());
        Server s = web;
        s.cookie = null;
        Reply r = s.get("/rdaviewer/index.html?page=1");
        assertTrue(r.body, r.body.contains("RDA answer for /rdaviewer/index.html?page=1"));
        r = s.get("/rdaviewer/x?cmd=select&arc=/tmp/a.zip");
        assertEquals(301, r.status);
        assertTrue(r.location, r.location.contains("/package/0123456789abcdef0123456789abcdef/"));
        assertTrue(s.get("/rdaviewer/x?cmd=status").body.contains("/tmp/a.zip"));

        assertTrue(s.get("/rda/index.html").location.endsWith("/login"));
        s.login();
        r = s.get("/rda/index.html?page=2");
        assertTrue(r.body, r.body.contains("Diagnostic Assistant - RDA") && r.body.contains("RDA answer for /rdaviewer/index.html?page=2"));
    }

    @Test
    public void job7ServerStopsItselfAfterItsTimeout() throws Exception {
        assertEquals(200, idle.get("/").status);
        assertTrue("web.timeout=1 did not stop the server", idle.ends(90));
        assertFalse(idle.run.process.isAlive());
    }

    @Test
    public void job4PreferencesOfferThePasswordTheServerStartedWith() throws Exception {
        Server s = new Server("", null);   // no password given or stored: a random one is printed
        try {
            String started = s.run.out.toString();
            String pass = started.substring(started.indexOf("\" to: ") + 6).split("\\s")[0];
            assertEquals(302, s.post("/login", "host", "localhost", "name", "admin", "password", pass).status);
            String page = s.get("/user").body;
            assertTrue(page, page.contains("name=\"daPass\" value=\"" + pass + "\""));
        } finally {
            s.stop();
        }
    }

    @Test
    public void job4PagesWithoutTheirTemplateSaySo() throws Exception {
        Server s = web;
        s.cookie = null;
        s.login();
        File templates = s.home.file("public_html/templates");
        assertTrue(new File(templates, "pref.html").renameTo(new File(templates, "pref.html.away")));
        assertTrue(new File(templates, "mos.html").renameTo(new File(templates, "mos.html.away")));
        try {
            Reply r = s.get("/user");
            assertTrue(r.body, r.body.contains("Unknown ERROR Occured."));
            String page = s.get("/mos?frm_action=sr_upload").body;
            assertTrue(page, page.contains("Unexpected error: Template File Error"));
        } finally {
            new File(templates, "pref.html.away").renameTo(new File(templates, "pref.html"));
            new File(templates, "mos.html.away").renameTo(new File(templates, "mos.html"));
        }
    }
}
