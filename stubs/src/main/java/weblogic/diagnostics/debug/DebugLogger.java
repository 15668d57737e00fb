// Stand-in for WebLogic's weblogic.diagnostics.debug.DebugLogger (WebLogic cannot be had); written from our callers.
// A logger named NAME is on when the system property weblogic.debug.NAME is true; it writes to standard error.
package weblogic.diagnostics.debug;

public final class DebugLogger {
  private final String name;

  private DebugLogger(String name) {
    this.name = name;
  }

  public static DebugLogger getDebugLogger(String name) {
    return new DebugLogger(name);
  }

  public boolean isDebugEnabled() {
    return Boolean.getBoolean("weblogic.debug." + name);
  }

  public void debug(String message) {
    System.err.println("<Debug> <" + name + "> " + message);
  }

  public void debug(String message, Throwable t) {
    debug(message);
    t.printStackTrace();
  }
}
