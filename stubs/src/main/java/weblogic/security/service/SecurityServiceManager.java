// Stand-in for WebLogic's weblogic.security.service.SecurityServiceManager (WebLogic cannot be had);
// written from our callers. The kernel permission check hands on to the JDK: where a security manager
// is installed, the caller needs the JDK's permission to set the serial filter.
package weblogic.security.service;

import java.io.SerializablePermission;

public final class SecurityServiceManager {
  @SuppressWarnings("removal")
  public static void checkKernelPermission() {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(new SerializablePermission("serialFilter"));
    }
  }
}
