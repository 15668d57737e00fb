package weblogic.server.jep290;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.JEP290Host;

/** Job 2: added, changed and deleted filter files take effect within the polling interval. */
public class JEP290ServiceFollowChangesTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void addChangeDeleteFilterFile() throws Exception {
    JEP290Host.startServer(dir.getRoot().getPath(), 100);
    assertEquals("allowed", JEP290Host.readBack(new ArrayList<String>()));

    File file = new File(dir.getRoot(), "app-serial.properties");
    Files.writeString(file.toPath(), "jdk.serialFilter=!java.util.ArrayList\n");
    awaitVerdict("rejected", new ArrayList<String>());
    assertEquals("allowed", JEP290Host.readBack(new HashMap<String, String>()));

    Files.writeString(file.toPath(), "jdk.serialFilter=!java.util.HashMap\n");
    awaitVerdict("rejected", new HashMap<String, String>());
    assertEquals("allowed", JEP290Host.readBack(new ArrayList<String>()));

    Files.delete(file.toPath());
    awaitVerdict("allowed", new HashMap<String, String>());
  }

  private static void awaitVerdict(String expected, Serializable object) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!expected.equals(JEP290Host.readBack(object)) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals(expected, JEP290Host.readBack(object));
  }
}
