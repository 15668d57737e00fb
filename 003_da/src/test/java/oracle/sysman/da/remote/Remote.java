package oracle.sysman.da.remote;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sysman.da.DaHome;

/**
 * What the remote collectors' tests share: a menu of commands written into the
 * DA_HOME, DaCli started on it with its numbers chosen one after the other, and
 * the stand-in scripts installed into a made-up home.
 */
final class Remote {
    static final String DACLI = "oracle.sysman.da.cli.DaCli";

    private Remote() {
    }

    /** Writes menus/NAME.xml: command i+1 has the type and args of pair i (type, args, type, args...). */
    static String menu(DaHome home, String name, String... typeAndArgs) throws IOException {
        StringBuilder text = new StringBuilder();
        StringBuilder map = new StringBuilder();
        StringBuilder cmds = new StringBuilder();
        for (int i = 0; i < typeAndArgs.length; i += 2) {
            int n = i / 2 + 1;
            text.append(n > 1 ? "\n" : "").append("(").append(n).append(") c").append(n);
            map.append("<menu_map>").append(n).append(":command:c").append(n).append("</menu_map>");
            cmds.append("<command><command_menu>c").append(n).append("</command_menu><command_title>Command ").append(n)
                .append("</command_title><command_type>").append(typeAndArgs[i]).append("</command_type><command_args>")
                .append(typeAndArgs[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</command_args></command>\n");
        }
        String xml = "<menus>\n<menu><menu_name>main</menu_name><menu_title>" + name + "</menu_title><menu_text>" + text
            + "</menu_text>" + map + "</menu>\n<commands>\n" + cmds + "</commands>\n</menus>\n";
        Files.write(home.file("menus/" + name + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return "menus/" + name + ".xml";
    }

    /** Chooses each number of the running menu in turn and returns what each printed; then exits. */
    static List<String> choose(DaHome.Run run, String... choices) throws Exception {
        List<String> outputs = new ArrayList<String>();
        for (String choice : choices) {
            run.waitFor("Make Selection");
            run.send(choice);
            outputs.add(run.waitFor("Please hit return"));
            run.send("");
        }
        run.waitFor("Make Selection");
        run.send("E");
        run.end();
        return outputs;
    }

    /** Runs DaCli -menu on the menu and chooses its commands 1..n. */
    static List<String> runMenu(DaHome home, Map<String, String> env, String menu, int commands) throws Exception {
        String[] choices = new String[commands];
        for (int i = 0; i < commands; i++) {
            choices[i] = String.valueOf(i + 1);
        }
        return choose(home.start(env, DACLI, "-menu", menu), choices);
    }

    /** Installs the stand-in script NAME of stubs/scripts into DIR (it takes its settings from the environment). */
    static File script(File dir, String name) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.copy(new File("../stubs/scripts", name).toPath(), f.toPath());
        f.setExecutable(true);
        return f;
    }

    /** A tool of this JDK (java, jar, keytool). */
    static String jdkTool(String name) {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + name;
    }

    static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The JVM option that maps the Oracle host names to 127.0.0.1, from the test JVM's own (surefire argLine). */
    static String hostsOption() {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) {
            throw new IllegalStateException("run with -Djdk.net.hosts.file (the surefire execution hosts-mapped sets it)");
        }
        return "-Djdk.net.hosts.file=" + new File(hosts).getAbsolutePath();
    }
}
