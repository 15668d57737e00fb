package oracle.sysman.da.cli.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.sysman.da.DaHome;

import org.junit.Test;

/**
 * Sanitizer writes copies of the Java sources of a directory without their
 * Debug(...) statements and commented-out traces; SecurePrompter reads a
 * password (from stdin when there is no console) and prints it.
 */
public class SanitizerTest {

    @Test
    public void sanitizerAndSecurePrompter() throws Exception {
        DaHome home = new DaHome();
        File src = Files.createTempDirectory("src").toFile();
        File target = Files.createTempDirectory("sani").toFile();
        new File(src, "p").mkdirs();
        Files.write(new File(src, "p/A.java").toPath(), ("class A {\n  void f(int x) {\n    Debug(\"x=\" + x);\n"
            + "    // System.out.println(\"trace\");\n    String s = \"Debug(kept)\";\n  }\n}\n").getBytes());
        Files.write(new File(src, "notes.txt").toPath(), "Debug(\"not java\");\n".getBytes());

        home.run(null, "oracle.sysman.da.cli.utils.Sanitizer", "source=" + src, "target=" + target, "-q");
        assertEquals("class A {\n  void f(int x) {\n    ;\n    // \n    String s = \"Debug(kept)\";\n  }\n}\n",
            new String(Files.readAllBytes(new File(target, "p/A.java").toPath())));
        assertTrue(!new File(target, "notes.txt").exists());
        String out = home.run(null, "oracle.sysman.da.cli.utils.Sanitizer", "source=" + src, "target=" + new File(target, "none"));
        assertTrue(out, out.contains("Sanitizer : target directory does not exists"));

        DaHome.Run run = home.start(null, "oracle.sysman.da.cli.utils.SecurePrompter");
        run.waitFor("Enter password:");
        run.send("s3cret");
        out = run.end();
        assertTrue(out, out.endsWith("s3cret\n"));
    }

    @Test
    public void codeAfterAnOpenTraceInACommentIsKept() throws Exception {
        DaHome home = new DaHome();
        File src = Files.createTempDirectory("src").toFile();
        File target = Files.createTempDirectory("sani").toFile();
        String open = "class B {\n  // System.out.println(\"a\" +\n  int y = 2;\n  /* System.out.println(\"b\" +\n  */\n";
        Files.write(new File(src, "B.java").toPath(), (open + "  Debug(\"y\");\n}\n").getBytes());
        home.run(null, "oracle.sysman.da.cli.utils.Sanitizer", "source=" + src, "target=" + target, "-q");
        assertEquals(open + "  ;\n}\n", new String(Files.readAllBytes(new File(target, "B.java").toPath())));
    }
}
