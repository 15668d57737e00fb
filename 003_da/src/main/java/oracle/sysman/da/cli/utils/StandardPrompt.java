package oracle.sysman.da.cli.utils;

import oracle.sysman.da.common.Constants;

/**
 * StandardPrompt - asks for the value of a command prompt that is not a
 * list of values: shows the prompt text with its default and reads a line.
 */
public class StandardPrompt extends Constants {

    /**
     * @param promptList "key|prompt text|default"
     * @return { key, value typed (the default when the line is empty) }
     */
    public String[] processStandardPrompt(String promptList) {
        Debug("--BEGIN processStandardPrompt " + promptList);
        String[] parts = promptList.split("[|]", -1);
        String key = parts[0];
        String promptText = parts.length > 1 ? parts[1] : key;
        String defVal = parts.length > 2 ? parts[2] : "";
        String value = new CliUtils().getInput(promptText, defVal);
        if (value == null) {
            value = defVal;
        }
        return new String[] { key, value.trim() };
    }
}
