package weblogic.server.jep290;

import java.io.File;
import java.util.ArrayList;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.management.utils.fileobserver.FileChangeListener;
import weblogic.management.utils.fileobserver.FileChangeObserver;

public class SerialPropDirectoryListener implements FileChangeListener {
  private static final DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugJEP290");

  private ArrayList<File> addedFiles = new ArrayList<>();
  private ArrayList<File> modifiedFiles = new ArrayList<>();
  private ArrayList<File> deletedFiles = new ArrayList<>();

  private SerialPropFileProcessor serialPropFileProcessor = null;

  public SerialPropDirectoryListener(SerialPropFileProcessor serialPropFileProcessor) {
    this.serialPropFileProcessor = serialPropFileProcessor;
  }

  @Override
  public void onStart(FileChangeObserver fileChangeObserver) {
    addedFiles.clear();
    modifiedFiles.clear();
    deletedFiles.clear();
  }

  @Override
  public void onDirectoryCreate(File directory) {
  }

  @Override
  public void onDirectoryChange(File directory) {
  }

  @Override
  public void onDirectoryDelete(File directory) {
  }

  @Override
  public void onFileCreate(File file) {
    addedFiles.add(file);
  }

  @Override
  public void onFileChange(File file) {
    modifiedFiles.add(file);
  }

  @Override
  public void onFileDelete(File file) {
    deletedFiles.add(file);
  }

  @Override
  public void onStop(FileChangeObserver fileChangeObserver) {
    try {
      this.serialPropFileProcessor.processFiles(this.addedFiles, this.modifiedFiles, this.deletedFiles);
    } catch (Exception ex) {
      if (debugLogger.isDebugEnabled()) {
        debugLogger.debug("Error during stop for the JEP290 SerialPropFile Listener " + ex, ex);
      }
    }
    addedFiles.clear();
    modifiedFiles.clear();
    deletedFiles.clear();
  }
}
