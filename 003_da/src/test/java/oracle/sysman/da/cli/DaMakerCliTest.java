package oracle.sysman.da.cli;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.sysman.da.DaHome;

import org.junit.Test;

/**
 * DaMakerCli -import turns a directory of scripts into a menu that runs them;
 * -export turns the menu back into scripts.
 */
public class DaMakerCliTest {

    @Test
    public void importThenExport() throws Exception {
        DaHome home = new DaHome();
        File scripts = Files.createTempDirectory("scripts").toFile();
        Files.write(new File(scripts, "greet.sh").toPath(), "#!/bin/sh\n# Say hello\necho hello-from-script\n".getBytes());
        File menu = new File(scripts.getParentFile(), scripts.getName() + ".xml");

        String out = home.run(null, "oracle.sysman.da.cli.DaMakerCli", "-import", "dir=" + scripts, "dest=" + menu);
        assertTrue(out, out.contains("Successfully imported: 1 commands to file: " + menu));
        String xml = new String(Files.readAllBytes(menu.toPath()));
        assertTrue(xml, xml.contains("<command_menu>greet.sh_1</command_menu>") && xml.contains("echo hello-from-script"));
        out = home.run(null, "oracle.sysman.da.cli.DaSystemCli", "-run", menu.getPath(), "greet.sh_1");
        assertTrue(out, out.contains("\nhello-from-script"));

        File exported = Files.createTempDirectory("exported").toFile();
        out = home.run(null, "oracle.sysman.da.cli.DaMakerCli", "-export", "source=" + menu, "dest=" + exported);
        assertTrue(out, out.contains("Successfully exported: 1 from DA file: " + menu));
        String script = new String(Files.readAllBytes(new File(exported, menu.getName().replace(".xml", "") + "/greet.sh_1.sh").toPath()));
        assertTrue(script, script.contains("echo hello-from-script"));
    }

    @Test
    public void importListsEachScriptOfACategory() throws Exception {
        DaHome home = new DaHome();
        File scripts = Files.createTempDirectory("scripts").toFile();
        Files.write(new File(scripts, "greet.sh").toPath(), "#!/bin/sh\n# Say hello\necho hello\n".getBytes());
        Files.write(new File(scripts, "bye.sh").toPath(), "#!/bin/sh\n# Say bye\necho bye\n".getBytes());
        File menu = new File(scripts.getParentFile(), scripts.getName() + ".xml");

        String out = home.run(null, "oracle.sysman.da.cli.DaMakerCli", "-import", "dir=" + scripts, "dest=" + menu);
        assertTrue(out, out.contains("Successfully imported: 2 commands"));
        String xml = new String(Files.readAllBytes(menu.toPath()));
        assertTrue(xml, xml.contains(":command:greet.sh_") && xml.contains(":command:bye.sh_"));
    }
}
