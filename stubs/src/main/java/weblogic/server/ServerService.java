// Stand-in for WebLogic's weblogic.server.ServerService (WebLogic cannot be had); written from our callers.
// An HK2 contract, so that services can be injected by name (@Named("SecurityService") ServerService).
package weblogic.server;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface ServerService {
  void start() throws ServiceFailureException;
}
