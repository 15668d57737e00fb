package oracle.sysman.da.cli.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.StringUtils;

/**
 * PrereqPrompt - a command prompt that offers a list of values:
 * a static list (default "LOV:[name:|value:|all:]a=1,b=2") or the output
 * lines of another command of the menu (a PREREQ* prompt, default
 * "&lt;command_menu&gt;:name|value"). The list is shown numbered and the
 * user picks one.
 */
public class PrereqPrompt extends Constants {

    public PrereqPrompt() {
        propertiesManager = PropertiesManager.getInstance();
    }

    /**
     * @return the list of values, one "label=value" line each, or "" when
     *         the prompt is not a list of values
     */
    public String buildListToDisplay(String key, String promptText, String defVal, DaCliMenuObj menuObj) {
        Debug("--BEGIN buildListToDisplay key=" + key + " default=" + defVal);
        StringBuilder sb = new StringBuilder();
        if (StringUtils.notEmpty(defVal) && defVal.startsWith("LOV")) {
            boolean byName = defVal.startsWith("LOV:name:");
            String items = defVal.replaceFirst("^LOV:(name:|value:|all:)?", "");
            for (Object o : StringUtils.makeStringToList(items)) {
                String entry = o.toString().trim();
                if (entry.length() == 0) {
                    continue;
                }
                String[] nv = entry.split("=", -1);
                String label = nv[0];
                String value = nv.length == 2 ? nv[1] : nv[0];
                sb.append(byName ? value + "=" + label : label + "=" + value).append("\n");
            }
        } else if (key != null && key.startsWith("PREREQ") && StringUtils.notEmpty(defVal) && defVal.indexOf(':') > 0 && menuObj != null) {
            String command = defVal.substring(0, defVal.indexOf(':'));
            boolean byName = "name".equals(defVal.substring(defVal.indexOf(':') + 1));
            Hashtable h = menuObj.getCommand(command);
            if (h != null) {
                String output = new ExecutionEngine().runCommand(h, "", menuObj);
                for (String line : StringUtils.getLinesFromString(output, false)) {
                    line = line.trim();
                    if (line.length() == 0 || line.indexOf("Select all") >= 0 || line.startsWith("ERROR")) {
                        continue;
                    }
                    if (line.indexOf('=') > 0) {
                        String name = line.substring(0, line.indexOf('=')).trim();
                        String value = line.substring(line.indexOf('=') + 1).trim();
                        sb.append(name).append("=").append(byName ? name : value).append("\n");
                    } else {
                        sb.append(line).append("=").append(line).append("\n");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Shows the list numbered and reads the number of the choice.
     * @param lovList the list of buildListToDisplay
     * @return the value chosen ("" when the answer is not a number of the list)
     */
    public String processLovPrompt(String key, String promptText, String lovList) {
        List<String[]> items = new ArrayList<String[]>();
        for (String line : StringUtils.getLinesFromString(lovList, false)) {
            if (line.indexOf('=') >= 0) {
                items.add(new String[] { line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1) });
            }
        }
        System.out.println("\n" + promptText + ":");
        for (int i = 0; i < items.size(); i++) {
            System.out.println("  (" + (i + 1) + ") " + items.get(i)[0]);
        }
        String answer = new CliUtils().getInput("Make Selection", "1");
        try {
            int n = Integer.parseInt(answer.trim());
            if (n >= 1 && n <= items.size()) {
                return items.get(n - 1)[1];
            }
        } catch (NumberFormatException e) {
            Debug("Not a number: " + answer);
        }
        System.out.println("Invalid selection: " + answer);
        return "";
    }
}
