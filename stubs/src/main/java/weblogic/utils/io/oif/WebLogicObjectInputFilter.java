// Stand-in for WebLogic's weblogic.utils.io.oif.WebLogicObjectInputFilter (WebLogic cannot be had); written from
// our callers. Each serial filter file is a properties file whose key jdk.serialFilter holds a JDK filter pattern
// (java.io.ObjectInputFilter.Config.createFilter). The patterns of all files read, in path order, make one filter,
// which is installed once as the JVM's serial filter. The property dirs (':'-separated) and the polling interval
// (milliseconds) come from system properties.
package weblogic.utils.io.oif;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class WebLogicObjectInputFilter {
  private static final String PROP_DIRS_PROPERTY = "weblogic.oif.serialFilterPropDirs";
  private static final String POLLING_INTERVAL_PROPERTY = "weblogic.oif.serialFilterPollingInterval";
  private static final String FILTER_KEY = "jdk.serialFilter";

  private static final Map<String, String> patterns = new TreeMap<>();
  private static volatile ObjectInputFilter weblogicFilter;
  private static volatile PermissionChecker permissionChecker;
  private static boolean globalFilterInstalled;

  public static long getSerialFilterPollingInterval() {
    return Long.getLong(POLLING_INTERVAL_PROPERTY, 0L);
  }

  public static String getSerialFilterPropDirs() {
    return System.getProperty(PROP_DIRS_PROPERTY);
  }

  public static void setFilterPermissionChecks(PermissionChecker checker) {
    checkPermission();
    permissionChecker = checker;
  }

  /**
   * Reads the pattern of a filter file, or forgets it when the file is gone.
   */
  public static synchronized void processSerialFilterFile(String path) throws IOException {
    checkPermission();
    File file = new File(path);
    if (!file.exists()) {
      patterns.remove(path);
      return;
    }
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    }
    String pattern = properties.getProperty(FILTER_KEY, "").trim();
    if (pattern.isEmpty()) {
      patterns.remove(path);
    } else {
      ObjectInputFilter.Config.createFilter(pattern);   // a malformed pattern fails here
      patterns.put(path, pattern);
    }
  }

  public static synchronized void updateWeblogicFilterWrappers() {
    checkPermission();
    weblogicFilter = patterns.isEmpty() ? null : ObjectInputFilter.Config.createFilter(String.join(";", patterns.values()));
  }

  public static synchronized void updateGlobalFilterWrappers() {
    checkPermission();
    if (!globalFilterInstalled) {
      ObjectInputFilter.Config.setSerialFilter(info -> {
        ObjectInputFilter filter = weblogicFilter;
        return filter == null ? ObjectInputFilter.Status.UNDECIDED : filter.checkInput(info);
      });
      globalFilterInstalled = true;
    }
  }

  private static void checkPermission() {
    PermissionChecker checker = permissionChecker;
    if (checker != null) {
      checker.check();
    }
  }
}
