// Stand-in for WebLogic's weblogic.server.ServiceFailureException (WebLogic cannot be had); written from our callers.
package weblogic.server;

public class ServiceFailureException extends Exception {
  public ServiceFailureException(String message, Throwable cause) {
    super(message, cause);
  }
}
