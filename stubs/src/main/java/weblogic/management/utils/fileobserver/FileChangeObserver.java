// Stand-in for WebLogic's weblogic.management.utils.fileobserver.FileChangeObserver (WebLogic cannot be had);
// written from our callers. A monitor takes a first look (initialize) and then polls (checkAndNotify).
package weblogic.management.utils.fileobserver;

public interface FileChangeObserver {
  void initialize() throws Exception;

  void checkAndNotify();
}
