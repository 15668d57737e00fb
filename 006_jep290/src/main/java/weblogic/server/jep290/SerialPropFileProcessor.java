package weblogic.server.jep290;

import java.io.File;
import java.util.Collection;

public interface SerialPropFileProcessor {
  /**
     * Process the serial filter files created, changed and deleted since the last poll.
     */
   void processFiles(Collection<File> creates,
                   Collection<File> changes,
                   Collection<File> deletes) throws Exception;
}
