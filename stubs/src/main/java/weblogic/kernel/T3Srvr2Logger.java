// Stand-in for WebLogic's weblogic.kernel.T3Srvr2Logger (WebLogic cannot be had); written from our callers.
// Writes the server's messages about serial filter files to standard output.
package weblogic.kernel;

public final class T3Srvr2Logger {
  public static void logFilterFileAdded(String path) {
    System.out.println("<Info> <JEP290> Serial filter file added or changed: " + path);
  }

  public static void logFilterFileDeleted(String path) {
    System.out.println("<Info> <JEP290> Serial filter file deleted: " + path);
  }
}
