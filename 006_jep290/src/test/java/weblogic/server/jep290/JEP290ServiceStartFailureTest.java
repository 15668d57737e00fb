package weblogic.server.jep290;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.glassfish.hk2.api.MultiException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.JEP290Host;

/** Job 3: a filter file that cannot be read at start fails the service's start. */
public class JEP290ServiceStartFailureTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void unreadableFilterFileFailsStart() throws Exception {
    dir.newFolder("bad-serial.properties");   // named like a filter file, but cannot be read as one
    try {
      JEP290Host.startServer(dir.getRoot().getPath(), 60000);
      fail("the service started");
    } catch (MultiException e) {
      assertNotNull(JEP290Host.startFailure(e));
      assertTrue(JEP290Host.startFailure(e).getCause() instanceof java.io.IOException);
    }
  }
}
