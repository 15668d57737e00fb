// Stand-in for WebLogic's weblogic.management.utils.fileobserver.FileChangeObserverDirectory (WebLogic cannot be had);
// written from our callers. commons-io's FileAlterationObserver watches the directory; its events go to the listeners.
package weblogic.management.utils.fileobserver;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class FileChangeObserverDirectory implements FileChangeObserver {
  private final FileAlterationObserver observer;

  public FileChangeObserverDirectory(File directory, FileFilter filter, FileChangeListener[] listeners) {
    observer = new FileAlterationObserver(directory, filter);
    for (FileChangeListener listener : listeners) {
      observer.addListener(new Forwarder(listener));
    }
  }

  @Override
  public void initialize() throws Exception {
    observer.initialize();
  }

  @Override
  public void checkAndNotify() {
    observer.checkAndNotify();
  }

  private final class Forwarder implements FileAlterationListener {
    private final FileChangeListener listener;

    Forwarder(FileChangeListener listener) {
      this.listener = listener;
    }

    @Override
    public void onStart(FileAlterationObserver o) {
      listener.onStart(FileChangeObserverDirectory.this);
    }

    @Override
    public void onDirectoryCreate(File directory) {
      listener.onDirectoryCreate(directory);
    }

    @Override
    public void onDirectoryChange(File directory) {
      listener.onDirectoryChange(directory);
    }

    @Override
    public void onDirectoryDelete(File directory) {
      listener.onDirectoryDelete(directory);
    }

    @Override
    public void onFileCreate(File file) {
      listener.onFileCreate(file);
    }

    @Override
    public void onFileChange(File file) {
      listener.onFileChange(file);
    }

    @Override
    public void onFileDelete(File file) {
      listener.onFileDelete(file);
    }

    @Override
    public void onStop(FileAlterationObserver o) {
      listener.onStop(FileChangeObserverDirectory.this);
    }
  }
}
