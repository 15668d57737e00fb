// Stand-in for WebLogic's weblogic.management.utils.fileobserver.FileChangeObserverMonitorImpl (WebLogic cannot be had);
// written from our callers. A daemon thread polls every observer once per interval (milliseconds); a new
// interval re-arms the polling.
package weblogic.management.utils.fileobserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FileChangeObserverMonitorImpl implements FileChangeObserverMonitor {
  private final List<FileChangeObserver> observers = new CopyOnWriteArrayList<>();
  private long pollInterval;
  private ScheduledExecutorService executor;
  private ScheduledFuture<?> polling;

  public FileChangeObserverMonitorImpl(long pollInterval) {
    this.pollInterval = pollInterval;
  }

  @Override
  public void addFileChangeObserver(FileChangeObserver observer) {
    observers.add(observer);
  }

  @Override
  public synchronized boolean isRunning() {
    return executor != null;
  }

  @Override
  public synchronized void start() throws Exception {
    if (executor != null) {
      throw new IllegalStateException("The file change monitor is already running");
    }
    for (FileChangeObserver observer : observers) {
      observer.initialize();
    }
    executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "FileChangeObserverMonitor");
      t.setDaemon(true);
      return t;
    });
    schedule();
  }

  @Override
  public synchronized void setPollInterval(long pollInterval) {
    this.pollInterval = pollInterval;
    if (executor != null) {
      polling.cancel(false);
      schedule();
    }
  }

  private void schedule() {
    polling = executor.scheduleWithFixedDelay(this::poll, pollInterval, pollInterval, TimeUnit.MILLISECONDS);
  }

  private void poll() {
    for (FileChangeObserver observer : observers) {
      try {
        observer.checkAndNotify();
      } catch (RuntimeException e) {
        // one failed look at a directory does not end the polling
      }
    }
  }
}
