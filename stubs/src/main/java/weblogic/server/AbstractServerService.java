// Stand-in for WebLogic's weblogic.server.AbstractServerService (WebLogic cannot be had); written from our callers.
// HK2 starts a server service when it creates it at its run level: postConstruct() calls start().
package weblogic.server;

import org.glassfish.hk2.api.PostConstruct;

public abstract class AbstractServerService implements ServerService, PostConstruct {

  @Override
  public void postConstruct() {
    try {
      start();
    } catch (ServiceFailureException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
