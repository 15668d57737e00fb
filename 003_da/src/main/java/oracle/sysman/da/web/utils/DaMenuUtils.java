package oracle.sysman.da.web.utils;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import oracle.sysman.da.common.DaOutput;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.PropertiesManager;

/**
 * DaMenuUtils - runs menu commands for the web UI and gives the menu trees
 * (jsTree JSON: id, parent, text) of the menu builder.
 */
public class DaMenuUtils {

    /**
     * Runs the command of a menu file as the batch mode does.
     * @param prereq true for a prerequisite (list of values) command: its output
     *               is only returned; otherwise it is also saved as html in the spool directory
     * @return the output, or a line "|ERROR: ..." when the command can not be run
     */
    public StringBuilder runDaCommand(String menuFile, String command, boolean prereq) {
        StringBuilder sb = new StringBuilder();
        if (menuFile != null && !new File(menuFile).canRead() && new File("menus", menuFile).canRead()) {
            // a bare menu name (MosServlet's core_other.xml) is one of DA_HOME/menus
            menuFile = "menus" + File.separator + menuFile;
        }
        if (menuFile == null || command == null || !new File(menuFile).canRead()) {
            return sb.append("|ERROR: Could not read menu file: ").append(menuFile);
        }
        DaCliMenuObj menu = new DaCliMenuObj(menuFile);
        Hashtable cmd = menu.getCommand(command.trim());
        if (cmd == null || cmd.size() == 0) {
            return sb.append("|ERROR: Could not read command: ").append(command).append(" from: ").append(menuFile);
        }
        PropertiesManager propertiesManager = PropertiesManager.getInstance();
        String uiType = propertiesManager.getUI_TYPE();
        propertiesManager.setUI_TYPE("batch");
        try {
            ExecutionEngine engine = new ExecutionEngine();
            Hashtable selected = engine.batchCommandArgsTokenization(cmd);
            if (selected.get("platform_cmd") != null) {
                selected.put("command_args", selected.get("platform_cmd"));
            }
            String result = engine.runCommand(selected, menuFile, menu);
            if (result == null) {
                result = "";
            }
            DaOutput daOutput = new DaOutput();
            String match = (String) selected.get("command_output_match");
            if (match != null && match.length() > 5) {
                result = daOutput.runMatchFilter(selected, result);
            }
            if (!prereq) {
                daOutput.setSilentSave(true);
                daOutput.SaveOutput(selected, result, menuFile, "xhtml");
            }
            sb.append(result);
        } finally {
            propertiesManager.setUI_TYPE(uiType);
        }
        return sb;
    }

    /**
     * The categories of a menu (maps with id and title) as tree nodes.
     */
    public static String getTreeJSONforCategories(List categories) {
        JSONArray tree = new JSONArray();
        for (Object o : categories) {
            Map cat = (Map) o;
            Object id = cat.get("id");
            if (id == null) {
                continue;
            }
            Object title = cat.get("title");
            JSONObject node = new JSONObject();
            node.put("id", String.valueOf(id));
            node.put("parent", "#");
            node.put("text", title == null ? String.valueOf(id) : String.valueOf(title));
            tree.add(node);
        }
        return tree.toJSONString();
    }

    /**
     * The commands of a menu file as tree nodes, "" if the file can not be read.
     */
    public static String getTreeJSONforCommands(String menuFile) {
        if (menuFile == null || !new File(menuFile).canRead()) {
            return "";
        }
        DaCliMenuObj menu = new DaCliMenuObj(menuFile);
        if (menu.getCommands() == null) {
            return "";
        }
        JSONArray tree = new JSONArray();
        for (Object o : menu.getCommands()) {
            Map cmd = (Map) o;
            Object id = cmd.get("command_menu");
            if (id == null) {
                continue;
            }
            Object title = cmd.get("command_title");
            JSONObject node = new JSONObject();
            node.put("id", String.valueOf(id));
            node.put("parent", "#");
            node.put("text", id + (title == null ? "" : ": " + title));
            tree.add(node);
        }
        return tree.toJSONString();
    }
}
