// Stand-in for WebLogic's weblogic.utils.io.oif.PermissionChecker (WebLogic cannot be had); written from our callers.
package weblogic.utils.io.oif;

public interface PermissionChecker {
  void check();
}
