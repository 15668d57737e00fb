package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Named;

import org.glassfish.hk2.api.MultiException;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.runlevel.RunLevel;
import org.glassfish.hk2.runlevel.RunLevelController;
import org.glassfish.hk2.runlevel.RunLevelServiceUtilities;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.jvnet.hk2.annotations.Service;

import weblogic.server.AbstractServerService;
import weblogic.server.ServiceFailureException;
import weblogic.server.jep290.JEP290Service;

/**
 * Plays WebLogic's part for 006_jep290: an HK2 locator with run levels, a SecurityService at run level 5
 * and JEP290Service, brought to run level 10 with the serial filter files of a directory.
 * Then, for the given seconds, it deserializes a few objects and prints each verdict when it changes.
 *
 * Arguments: filter-file-directory [seconds-to-watch [poll-interval-ms]]
 */
public class JEP290Host {

  @Service
  @Named("SecurityService")
  @RunLevel(5)
  public static class SecurityService extends AbstractServerService {
    @Override
    public void start() {
      System.out.println("SecurityService started (run level 5)");
    }
  }

  /** Brings a new server to run level 10, watching the directories propDirs (':'-separated). */
  public static ServiceLocator startServer(String propDirs, long pollInterval) {
    System.setProperty("weblogic.oif.serialFilterPropDirs", propDirs);
    System.setProperty("weblogic.oif.serialFilterPollingInterval", Long.toString(pollInterval));
    ServiceLocator locator = ServiceLocatorUtilities.createAndPopulateServiceLocator();
    RunLevelServiceUtilities.enableRunLevelService(locator);
    ServiceLocatorUtilities.addClasses(locator, SecurityService.class, JEP290Service.class);
    locator.getService(RunLevelController.class).proceedTo(10);
    return locator;
  }

  /** The ServiceFailureException among the errors of a failed start, or null. */
  public static ServiceFailureException startFailure(Throwable t) {
    for (; t != null; t = t.getCause()) {
      if (t instanceof ServiceFailureException) {
        return (ServiceFailureException) t;
      }
      if (t instanceof MultiException) {
        for (Throwable error : ((MultiException) t).getErrors()) {
          ServiceFailureException found = startFailure(error);
          if (found != null) {
            return found;
          }
        }
      }
    }
    return null;
  }

  /** Serializes the object and reads it back: "allowed", or "rejected" by the serial filter. */
  public static String readBack(Serializable object) throws IOException, ClassNotFoundException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      in.readObject();
      return "allowed";
    } catch (InvalidClassException e) {
      return "rejected";
    }
  }

  public static void main(String[] args) throws Exception {
    long seconds = args.length > 1 ? Long.parseLong(args[1]) : 0;
    long pollInterval = args.length > 2 ? Long.parseLong(args[2]) : 1000;
    ServiceLocator locator;
    try {
      locator = startServer(args[0], pollInterval);
    } catch (MultiException e) {
      System.out.println("JEP290Service failed to start: " + startFailure(e));
      return;
    }
    System.out.println("run level " + locator.getService(RunLevelController.class).getCurrentRunLevel()
        + ": JEP290Service started, watching " + args[0] + " every " + pollInterval + " ms");
    Serializable[] samples = {new ArrayList<String>(), new HashMap<String, String>(), new Date(0)};
    Map<String, String> verdicts = new LinkedHashMap<>();
    long end = System.currentTimeMillis() + seconds * 1000;
    do {
      for (Serializable sample : samples) {
        String name = sample.getClass().getName();
        String verdict = readBack(sample);
        if (!verdict.equals(verdicts.put(name, verdict))) {
          System.out.println(name + ": " + verdict);
        }
      }
      Thread.sleep(200);
    } while (System.currentTimeMillis() < end);
    locator.shutdown();
  }
}
