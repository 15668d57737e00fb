package weblogic.server.jep290;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.kernel.T3Srvr2Logger;
import weblogic.management.DomainDir;
import weblogic.management.utils.fileobserver.FileChangeListener;
import weblogic.management.utils.fileobserver.FileChangeObserverDirectory;
import weblogic.management.utils.fileobserver.FileChangeObserverMonitor;
import weblogic.management.utils.fileobserver.FileChangeObserverMonitorImpl;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

public class JEP290FileManager implements SerialPropFileProcessor {
  private static final DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugJEP290");

  public static final long DEFAULT_POLL_INTERVAL = 60000;

  private long pollInterval = DEFAULT_POLL_INTERVAL;

  /**
   * The file changed monitor.
   */
  private FileChangeObserverMonitor fileChangeMonitor;

  /**
   * The directories which needs to be monitored.
   */
  private File[] directoriesToObserve;

  /**
   * Serial filter config files
   * Maintain the list of files to help with deletions.
   */
  private static final Map<String, String> serialPropFiles = Collections.synchronizedMap(new HashMap<>());

  private static final String SERIALPROP_CONFIG_FILENAME_SUFFIX = "serial.properties";

  private AtomicBoolean initialized = new AtomicBoolean(false);

  FileChangeObserverMonitor getFileChangeMonitor() {
    return this.fileChangeMonitor;
  }

  public synchronized void initialize() throws Exception {
    long filePollInterval = WebLogicObjectInputFilter.getSerialFilterPollingInterval();
    pollInterval = (filePollInterval != 0) ? filePollInterval : DEFAULT_POLL_INTERVAL;

    findInitialSerialPropFiles();
    WebLogicObjectInputFilter.updateWeblogicFilterWrappers();
    WebLogicObjectInputFilter.updateGlobalFilterWrappers();
    try {
      setupFileMonitor();
      if (!fileChangeMonitor.isRunning()) {
        fileChangeMonitor.start();
      }
    } catch (Throwable ex) {
      if (debugLogger.isDebugEnabled()) {
        debugLogger.debug("Error during initialize for JEP290 file monitor " + ex, ex);
      }
    }
  }

  private void removeExistingSerialPropFile(File file) throws Exception {
    String path = file.getAbsolutePath();
    if (serialPropFiles.containsKey(path)) {
      serialPropFiles.remove(path);
    }
    if (file.getName().endsWith(SERIALPROP_CONFIG_FILENAME_SUFFIX)) {
      WebLogicObjectInputFilter.processSerialFilterFile(path);
      T3Srvr2Logger.logFilterFileDeleted(path);
    }
  }

  private void processInitialSerialPropFile(File file) throws Exception {
    String path = file.getAbsolutePath();
    if (file.getName().endsWith(SERIALPROP_CONFIG_FILENAME_SUFFIX)) {
      WebLogicObjectInputFilter.processSerialFilterFile(path);
      T3Srvr2Logger.logFilterFileAdded(path);
    }
  }

  private void createSerialPropFile(File file) throws Exception {
    String path = file.getAbsolutePath();
    serialPropFiles.put(path, path);
    if (file.getName().endsWith(SERIALPROP_CONFIG_FILENAME_SUFFIX)) {
      WebLogicObjectInputFilter.processSerialFilterFile(path);
      T3Srvr2Logger.logFilterFileAdded(path);
    }
  }

  private synchronized void processDeletedFiles(Collection<File> files) throws Exception {
    for (File file : files) {
      removeExistingSerialPropFile(file);
    }
  }

  /**
   * This marks the end of the directory events of files added or deleted.
   */
  @Override
  public void processFiles(
          Collection<File> addedFiles, Collection<File> changedFiles, Collection<File> deletedFiles)
          throws Exception {

    if ((addedFiles.size() == 0) &&
            (changedFiles.size() == 0) &&
            (deletedFiles.size() == 0)) {
      return;
    }

    try {
      synchronized (serialPropFiles) {
        processAddedOrModifiedFiles(addedFiles);
        processAddedOrModifiedFiles(changedFiles);
        processDeletedFiles(deletedFiles);
        WebLogicObjectInputFilter.updateWeblogicFilterWrappers();
        WebLogicObjectInputFilter.updateGlobalFilterWrappers();
      }
    } catch (Exception e) {
      if (debugLogger.isDebugEnabled()) {
        debugLogger.debug("Error during processing files for JEP290 " + e, e);
      }
    }
  }

  public void setPollInterval(long pollInterval) {
    this.pollInterval = pollInterval;
    try {
      FileChangeObserverMonitor fileChangeObserverMonitor = getFileChangeMonitor();
      if (fileChangeObserverMonitor !=null)
        fileChangeObserverMonitor.setPollInterval(pollInterval);
    } catch (Exception ex) {
      if (debugLogger.isDebugEnabled()) {
        debugLogger.debug("Error during setting poll interval for JEP290  " + ex, ex);
      }
    }
  }

  /**
   * Get the directory to observe.
   *
   * @return the configured serial filter directories followed by the domain security config directory
   */
  File[] getDirectoriesToObserve() {
    int i = 0;
    if (directoriesToObserve == null){
      // get the set of base path directories containing the serialprop files
      String path = WebLogicObjectInputFilter.getSerialFilterPropDirs();
      if (path != null) {
        String[] paths = path.split("[:]");
        directoriesToObserve = new File[paths.length + 1];
        for (String pathval : paths) {
          directoriesToObserve[i++] = new File(pathval);
        }
        directoriesToObserve[i++] = new File(DomainDir.getConfigSecurityDir());
      } else {
        directoriesToObserve = new File[1];
        directoriesToObserve[i++] = new File(DomainDir.getConfigSecurityDir());
      }
    }
    return directoriesToObserve;
  }

  /**
   * Process the serial filter files already present in the observed directories.
   */
  private void findInitialSerialPropFiles() throws Exception {
    for (File dir : getDirectoriesToObserve()) {
      if (dir != null) {
        File[] files = dir.listFiles(new SerialPropFileFilter());
        if (files != null) {
          for (File oneFile : files) {
            processInitialSerialPropFile(oneFile);
          }
        }
      }
    }
  }

  private void setupFileMonitor() {
    fileChangeMonitor = new FileChangeObserverMonitorImpl(pollInterval);
    for (File dir : getDirectoriesToObserve()) {
      if (dir != null) {
        FileChangeListener fileListener = new SerialPropDirectoryListener(this);
        FileChangeObserverDirectory observer =
                new FileChangeObserverDirectory(dir, new SerialPropFileFilter(), new FileChangeListener[]{fileListener});
        fileChangeMonitor.addFileChangeObserver(observer);
      }
    }
  }

  private synchronized void processAddedOrModifiedFiles(Collection<File> files) throws Exception {
    for (File file : files) {
      createSerialPropFile(file);
    }
  }

}
