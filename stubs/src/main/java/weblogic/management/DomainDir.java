// Stand-in for WebLogic's weblogic.management.DomainDir (WebLogic cannot be had); written from our callers.
// The domain root is the system property weblogic.RootDirectory, else the working directory.
package weblogic.management;

import java.io.File;

public final class DomainDir {
  public static String getConfigSecurityDir() {
    String root = System.getProperty("weblogic.RootDirectory", System.getProperty("user.dir"));
    return new File(new File(root, "config"), "security").getPath();
  }
}
