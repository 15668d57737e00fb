package weblogic.server.jep290;

import javax.inject.Inject;
import javax.inject.Named;

import org.glassfish.hk2.runlevel.RunLevel;
import org.jvnet.hk2.annotations.Service;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.security.service.SecurityServiceManager;
import weblogic.server.AbstractServerService;
import weblogic.server.ServerService;
import weblogic.server.ServiceFailureException;
import weblogic.utils.io.oif.PermissionChecker;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

@Service
@Named
@RunLevel(10)
public final class JEP290Service extends AbstractServerService {

  @Inject
  @Named("SecurityService")
  private ServerService dependencyOnSecurityService;

  private static final DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugJEP290");
  private JEP290FileManager jep290FileHandler = new JEP290FileManager();

  private void setPermissionChecker() {
    PermissionChecker permissionCheckerImpl = new PermissionChecker() {
      public void check() {
        SecurityServiceManager.checkKernelPermission();
      }
    };
    WebLogicObjectInputFilter.setFilterPermissionChecks(permissionCheckerImpl);
  }

  @Override
  public synchronized void start() throws ServiceFailureException {
    try {
      jep290FileHandler.initialize();
      setPermissionChecker();
    } catch (Exception ex) {
      throw new ServiceFailureException(ex.toString(), ex);
    }
    if (debugLogger.isDebugEnabled()) {
      debugLogger.debug("JEP290 Service Started Successfully.");
    }
  }
}
