package weblogic.server.jep290;

import java.io.File;
import java.io.FileFilter;

public class SerialPropFileFilter implements FileFilter {
  public static final String SERIALPROP_CONFIG_FILENAME_SUFFIX = "serial.properties";

  @Override
  public boolean accept(File pathname) {
    if (pathname.getName().endsWith(SERIALPROP_CONFIG_FILENAME_SUFFIX)) {
      return true;
    }
    return false;
  }
}
