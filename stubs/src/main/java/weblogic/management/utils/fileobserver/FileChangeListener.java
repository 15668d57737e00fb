// Stand-in for WebLogic's weblogic.management.utils.fileobserver.FileChangeListener (WebLogic cannot be had);
// written from our callers. The events of one poll of one directory come between onStart and onStop.
package weblogic.management.utils.fileobserver;

import java.io.File;

public interface FileChangeListener {
  void onStart(FileChangeObserver fileChangeObserver);

  void onDirectoryCreate(File directory);

  void onDirectoryChange(File directory);

  void onDirectoryDelete(File directory);

  void onFileCreate(File file);

  void onFileChange(File file);

  void onFileDelete(File file);

  void onStop(FileChangeObserver fileChangeObserver);
}
