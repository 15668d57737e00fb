package oracle.sysman.da.cli;

import java.util.Hashtable;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.model.PropertiesManager;

/**
 * DaCollector - runs one action of a collector (command_type, e.g. Rda)
 * outside of a menu, through the ExecutionEngine and the collector.&lt;type&gt; map.
 */
public class DaCollector extends Constants {

    public DaCollector() {
        propertiesManager = PropertiesManager.getInstance();
    }

    /**
     * @param app the collector type, e.g. "Rda"
     * @param action its arguments, e.g. "collect"
     * @return the collector's output
     */
    public String runCollection(String app, String action) {
        Debug("--BEGIN runCollection app=" + app + " action=" + action);
        Hashtable hash = new Hashtable();
        hash.put("command_menu", "da_collector_" + app.toLowerCase());
        hash.put("command_title", app + " " + action);
        hash.put("command_type", app);
        hash.put("command_args", action);
        return new ExecutionEngine().runApp(hash, "");
    }
}
