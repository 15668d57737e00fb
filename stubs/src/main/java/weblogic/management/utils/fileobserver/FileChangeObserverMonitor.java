// Stand-in for WebLogic's weblogic.management.utils.fileobserver.FileChangeObserverMonitor (WebLogic cannot be had);
// written from our callers.
package weblogic.management.utils.fileobserver;

public interface FileChangeObserverMonitor {
  void addFileChangeObserver(FileChangeObserver observer);

  boolean isRunning();

  void start() throws Exception;

  void setPollInterval(long pollInterval);
}
