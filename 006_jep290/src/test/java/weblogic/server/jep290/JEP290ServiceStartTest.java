package weblogic.server.jep290;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.runlevel.RunLevelController;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.JEP290Host;

/** Job 1: the service comes up at run level 10 with the filter files present at start in force. */
public class JEP290ServiceStartTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void filterFilePresentAtStartIsInForce() throws Exception {
    Files.writeString(dir.newFile("app-serial.properties").toPath(), "jdk.serialFilter=!java.util.ArrayList\n");
    // not named *serial.properties: no filter file
    Files.writeString(dir.newFile("app.properties").toPath(), "jdk.serialFilter=!java.util.HashMap\n");

    ServiceLocator server = JEP290Host.startServer(dir.getRoot().getPath(), 60000);

    assertEquals(10, server.getService(RunLevelController.class).getCurrentRunLevel());
    assertEquals("rejected", JEP290Host.readBack(new ArrayList<String>()));
    assertEquals("allowed", JEP290Host.readBack(new HashMap<String, String>()));
  }
}
