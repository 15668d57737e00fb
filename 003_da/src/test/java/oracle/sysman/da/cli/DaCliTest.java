package oracle.sysman.da.cli;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import oracle.sysman.da.DaHome;
import oracle.sysman.da.utils.DaCliMenuUtil;

import org.junit.Test;

/**
 * DaCli, the program's start, run in a DA_HOME and typed at a line at a time.
 */
public class DaCliTest {
    private static final String MAIN = "oracle.sysman.da.cli.DaCli";
    private static final String PROMPT = "DA> ";
    private static final String SELECT = "Make Selection  ==> ";
    private static final String RETURN = "Please hit return to continue  ==> ";

    @Test
    public void versionAndHelp() throws Exception {
        DaHome home = new DaHome();
        String version = home.run(null, MAIN, "-version");
        assertTrue(version, version.contains("Enterprise Manager Diagnostic Assistant Version: " + System.getProperty("da.version")));
        assertTrue(version, version.contains("Built On: " + System.getProperty("da.built")));
        String help = home.run(null, MAIN, "-help");
        assertTrue(help, help.contains("-menu starting_menu.xml"));
        assertTrue(help, help.contains("-play recorded.xml"));
    }

    @Test
    public void promptCommands() throws Exception {
        DaHome home = new DaHome();
        DaHome.Run da = home.start(null, MAIN);
        da.waitFor(PROMPT);
        da.send("help");
        assertTrue(da.waitFor(PROMPT).contains("host cmd - runs os command cmd"));
        da.send("set FOO=bar");
        assertTrue(da.waitFor(PROMPT).contains("Storing Setting: FOO=bar"));
        da.send("get FOO");
        assertTrue(da.waitFor(PROMPT).contains("Found Setting: FOO=bar"));
        da.send("show settings");
        assertTrue(da.waitFor(PROMPT).contains("KEY: FOO=bar"));
        da.send("save settings");
        da.waitFor(PROMPT);
        assertTrue(home.read("config/session.properties").contains("FOO=bar"));
        da.send("set FOO=changed");
        da.waitFor(PROMPT);
        da.send("load settings");
        da.waitFor(PROMPT);
        da.send("get FOO");
        assertTrue(da.waitFor(PROMPT).contains("Found Setting: FOO=bar"));

        da.send("spool on");
        String spool = da.waitFor(PROMPT);
        assertTrue(spool, spool.contains("Spooling on to file: " + home.file("output").getPath() + File.separator + "spool_dacli_"));
        da.send("host echo hello-da");
        String host = da.waitFor(PROMPT);
        assertTrue(host, host.contains("\nhello-da") && !host.contains("command not found"));
        da.send("spool off");
        assertTrue(da.waitFor(PROMPT).contains("Spooling off"));
        da.send("host echo after-off");
        da.waitFor(PROMPT);
        File[] spooled = home.file("output").listFiles((d, n) -> n.startsWith("spool_dacli_"));
        String spooledText = new String(Files.readAllBytes(spooled[0].toPath()));
        assertTrue(spooledText, spooledText.contains("<command_title>echo hello-da</command_title>") && !spooledText.contains("after-off"));

        da.send("file frobnicate");
        assertTrue(da.waitFor(PROMPT).contains("DA_FILE-00003:  Invalid File command. Valid commands: batch|extract_file|get_dir"));
        da.send("E");
        da.end();
    }

    @Test
    public void linesTypedAheadAreAllRead() throws Exception {
        DaHome home = new DaHome();
        DaHome.Run da = home.start(null, MAIN);
        da.send("set FOO=bar\nget FOO\nE");
        assertTrue(da.end().contains("Found Setting: FOO=bar"));
    }

    @Test
    public void menu() throws Exception {
        DaHome home = new DaHome();
        DaHome.Run da = home.start(null, MAIN, "-menu", "menus/demo.xml");
        assertTrue(da.waitFor(SELECT).contains("Demo Menu"));
        da.send("1");
        String ran = da.waitFor(RETURN);
        assertTrue(ran, ran.contains("Show the date"));
        String saved = ran.substring(ran.indexOf("Saving output to: ") + 18).split("\n")[0].trim();
        assertTrue(saved, saved.startsWith(home.file("output/spool/demo_os_date_").getPath()) && saved.endsWith(".html"));
        assertTrue(new String(Files.readAllBytes(new File(saved).toPath())).contains("<h2>Show the date</h2>"));
        da.send("");
        da.waitFor(SELECT);

        da.send("2");
        assertTrue(da.waitFor(SELECT).contains("Files Menu"));
        da.send("H");
        assertTrue(da.waitFor(RETURN).contains("Files menu: (1) lists the files of the config directory."));
        da.send("");
        da.waitFor(SELECT);
        da.send("9");
        String refused = da.waitFor(SELECT);
        assertTrue(refused, refused.contains("Files Menu"));
        assertFalse(refused, refused.contains("collector running"));
        da.send("find date");
        assertTrue(da.waitFor(SELECT).contains("1] Command: os_date, Tool_Type: OS"));
        da.send("E");
        da.end();
    }

    @Test
    public void recordAndPlay() throws Exception {
        DaHome home = new DaHome();
        DaHome.Run da = home.start(null, MAIN, "-menu", "menus/host.xml");
        da.waitFor(SELECT);
        da.send("record");
        da.waitFor("when done ==> ");
        da.send("");
        da.waitFor(SELECT);
        da.send("1");
        da.waitFor(RETURN);
        da.send("");
        da.waitFor(SELECT);
        da.send("save_record");
        da.waitFor("Please name recorded file:  ==> ");
        da.send("rec.xml");
        File rec = home.file("output/rec.xml");
        assertTrue(da.waitFor("continue. ==> ").contains("Saved recording in: " + rec.getPath()));
        da.send("");
        da.waitFor(SELECT);
        da.send("E");
        da.end();
        assertTrue(home.read("output/rec.xml").contains("<command_type>OS</command_type>"));

        DaHome.Run play = home.start(null, MAIN, "-play", "rec.xml");
        String played = play.waitFor("continue. ==> ");
        assertTrue(played, played.contains("Trying to play: " + rec.getPath()));
        assertTrue(played, played.contains("0) Running: 0") && played.contains("Running recorded file: : " + rec.getPath()));
        // the recorded uname -a ran: its output shown and saved
        assertTrue(played, played.contains(CollectorsTest.uname("-a")) && played.contains("Saving output to: " + home.file("output/spool")));
        play.send("");
        play.end();

        // DaRecordPlayer's own main plays output/recorded.xml, a recording as DaCli saves it
        Files.copy(rec.toPath(), home.file("output/recorded.xml").toPath());
        String main = home.run(null, "oracle.sysman.da.common.DaRecordPlayer");
        assertTrue(main, main.contains("Trying to play: ./output/recorded.xml"));
        assertFalse(main, main.contains("Exception"));
    }

    @Test
    public void aBatchWithAMissingCommandLeavesThePromptsOn() throws Exception {
        DaHome home = new DaHome();
        Files.write(home.file("menus/batch.xml").toPath(), ("<menus><menu><menu_name>main</menu_name><menu_title>Batch</menu_title>"
            + "<menu_text>(1) Batch (2) Echo</menu_text><menu_map>1:command:batch</menu_map><menu_map>2:command:echo_who</menu_map></menu>"
            + "<commands><command><command_menu>batch</command_menu><command_title>Batch</command_title><command_type>System</command_type>"
            + "<command_args>run_da_batch cmds=host.xml|no_such_command output_files=single</command_args></command><command>"
            + "<command_menu>echo_who</command_menu><command_title>Echo</command_title><command_type>OS</command_type>"
            + "<command_args>echo hello %%WHO%%</command_args><command_prompt1>WHO|Your name|nobody</command_prompt1></command>"
            + "</commands></menus>").getBytes());
        DaHome.Run da = home.start(null, MAIN, "-menu", "menus/batch.xml");
        da.waitFor(SELECT);
        da.send("1");
        da.waitFor(RETURN);
        da.send("");
        da.waitFor(SELECT);
        da.send("2");
        da.waitFor("Your name [nobody] ==> ");
        da.send("bob");
        assertTrue(da.waitFor(RETURN).contains("hello bob"));
        da.send("");
        da.waitFor(SELECT);
        da.send("E");
        da.end();
    }

    @Test
    public void commandPromptsOfferAListOfValuesAndADefault() throws Exception {
        DaHome home = new DaHome();
        Files.write(home.file("menus/prompts.xml").toPath(), ("<menus><menu><menu_name>main</menu_name><menu_title>Prompts</menu_title>"
            + "<menu_text>(1) Echo</menu_text><menu_map>1:command:echo_color</menu_map></menu><commands><command>"
            + "<command_menu>echo_color</command_menu><command_title>Echo</command_title><command_type>OS</command_type>"
            + "<command_args>echo picked %%COLOR%% for %%WHO%%</command_args>"
            + "<command_prompt1>COLOR|Pick a color|LOV:red=r,green=g</command_prompt1>"
            + "<command_prompt2>WHO|Your name|nobody</command_prompt2></command></commands></menus>").getBytes());
        DaHome.Run da = home.start(null, MAIN, "-menu", "menus/prompts.xml");
        da.waitFor(SELECT);
        da.send("1");
        String list = da.waitFor("Make Selection [1] ==> ");
        assertTrue(list, list.contains("(1) red") && list.contains("(2) green"));
        da.send("2");
        da.waitFor("Your name [nobody] ==> ");
        da.send("");
        assertTrue(da.waitFor(RETURN).contains("picked g for nobody"));
        da.send("");
        da.waitFor(SELECT);
        da.send("E");
        da.end();
    }

    @Test
    public void menuValidationReportsAMissingDescription() throws Exception {
        String out = new DaCliMenuUtil().validateCommandData(Collections.singletonList("home/menus/host.xml")).toString();
        assertTrue(out, out.contains("command_menu: os_uname\n  Issue Rule 4.3.1: command_descr size > 2048 validation, size: 0"));
    }

    @Test
    public void menuValidationFlagsAVariableNameWithANumber() throws Exception {
        DaHome home = new DaHome();
        File menu = home.file("menus/prompts.xml");
        Files.write(menu.toPath(), ("<menus><menu><menu_name>main</menu_name><menu_title>Prompts</menu_title>"
            + "<menu_text>(1) Echo</menu_text><menu_map>1:command:echo_host</menu_map></menu><commands><command>"
            + "<command_menu>echo_host</command_menu><command_title>Echo</command_title>"
            + "<command_type>OS</command_type><command_args>echo %%HOST2%% %%WHO%%</command_args>"
            + "<command_prompt1>HOST2|Second host|</command_prompt1>"
            + "<command_prompt2>WHO|Your name|nobody</command_prompt2></command></commands></menus>").getBytes());
        String out = new DaCliMenuUtil().validateCommandData(Collections.singletonList(menu.getPath())).toString();
        assertTrue(out, out.contains("input_variable (HOST2) has a number"));
        assertFalse(out, out.contains("input_variable (WHO)"));
    }
}
