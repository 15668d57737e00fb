package oracle.sysman.da.cli.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.StringUtils;

/**
 * RunCommand - runs a command of a menu file without showing the menu:
 * the command named, or every command of a category.
 */
public class RunCommand extends Constants {
    private String errorReason = "";

    public RunCommand() {
        propertiesManager = PropertiesManager.getInstance();
    }

    public String getErrorReason() {
        return this.errorReason;
    }

    /**
     * @param menuFile the menu file (path, menus/ name or URL)
     * @param command the command_menu to run, or with byCategory a category id
     * @param byCategory run every command of the category
     * @return true when every command ran
     */
    public Boolean runMatchingCommand(String menuFile, String command, boolean byCategory) {
        Debug("--BEGIN runMatchingCommand menu=" + menuFile + " command=" + command + " byCategory=" + byCategory);
        List<String> commands = new ArrayList<String>();
        if (byCategory) {
            DaCliMenuObj menuObj = new DaCliMenuObj();
            if (StringUtils.isEmpty(menuFile)) {
                // no menu named (DaCli -collect <category>): the first active menu that has the category
                for (String active : propertiesManager.getActiveMenuList().keySet()) {
                    DaCliMenuObj activeObj = new DaCliMenuObj();
                    if (activeObj.setupMenuFile(active) && !activeObj.getCategoryCommands(activeObj.getXml(), command).isEmpty()) {
                        menuFile = active;
                        break;
                    }
                }
            }
            if (StringUtils.isEmpty(menuFile) || !menuObj.setupMenuFile(menuFile)) {
                this.errorReason = ErrorObj.getErrorMessage("DA_CLI-00000", new Object[] { menuFile });
                return false;
            }
            for (Object o : menuObj.getCategoryCommands(menuObj.getXml(), command)) {
                commands.add((String) ((Hashtable) o).get("command_menu"));
            }
            if (commands.isEmpty()) {
                this.errorReason = ErrorObj.getErrorMessage("DA_CLI-00001", new Object[] { command, menuFile });
                return false;
            }
        } else {
            commands.add(command);
        }
        boolean ok = true;
        for (String cmd : commands) {
            CliUtils cliUtils = new CliUtils();
            if (!cliUtils.runCommandMenu(cmd, menuFile)) {
                ok = false;
                this.errorReason = this.errorReason + cliUtils.getErrorMsg() + "\n";
            }
        }
        this.errorReason = this.errorReason.trim();
        return ok;
    }
}
