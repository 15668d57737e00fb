/*
 * Turns a named command from a menu XML file into a resolved command string, runs it through
 * ExecutionEngine, and routes its output and errors for the interactive and batch front ends.
 * runCommandMenu and runBatchCommand resolve the menu source, fetch the command's hashtable,
 * collect required properties and pass it through tokenizeCommand, which does the rda collect
 * lookup, DA_INCLUDE merging, prompts and property substitution, before running it;
 * processCmdOutput then shows and saves the result. Instance fields carry state between these
 * calls: the error list and message, the last output, the active command map, and the menu path
 * that isValidMenuSource must set before runCommandMenu reads it. Line input from getInput goes
 * through one static Scanner on standard input that all instances share.
 */
package oracle.sysman.da.cli.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.sysman.da.cli.DaCli;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.common.DaOutput;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.RequiredPropertiesObj;
import oracle.sysman.da.utils.CollectionUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.UrlUtils;

public class CliUtils extends Constants {
    private Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Output of the last run, stored by runCommandMenu or executeCommand. When the run gives empty
     * output, it holds a fixed sentinel message instead, so it is never left empty after a run.
     */
    private String executeOutput = "";
    /**
     * Path of the last file processCmdOutput saved. It is replaced only by a non-empty path, so an
     * earlier path survives a run that saved nothing.
     */
    private String savedOutputFile = "";
    /**
     * Command hashtable chosen by the last run method. processCmdOutput reads its command_type,
     * command_args and command_output_match keys.
     */
    private Hashtable activeCommandMap = null;
    /**
     * Written only by setErrorMsg and by addErrorObj when a cause string is given. The batch
     * methods build the messages of the exceptions they throw from it.
     */
    private String errorMsg = "";
    private String errorCause = "";
    /**
     * Error events appended by ErrorObj.addErrorEvent. runBatchCommand also adds the engine's last
     * error list, so entries build up across calls on one instance.
     */
    private ArrayList errList = new ArrayList();
    /**
     * Resolved menu path. isValidMenuSource sets it and runCommandMenu reads it right after, so
     * the two must run in that order.
     */
    private String currentMenu = "";
    /**
     * Receives the wallet and session properties that loadDaProperties streams in. The setter
     * swaps in the caller's own map, so later puts land in that map.
     */
    private Map<String, String> streamSessionInputs = new Hashtable<>();
    /**
     * Static and lazily created, so every instance reads standard input through one buffered
     * Scanner. A second Scanner would read ahead into its own buffer, and lines meant for the
     * first would be lost.
     */
    private static Scanner stdinScanner = null;

    /**
     * Synchronized so that two threads asking at once cannot each create a Scanner. Input is
     * decoded as UTF-8.
     */
    private static synchronized Scanner getStdinScanner() {
        if (stdinScanner == null) {
            stdinScanner = new Scanner(new BufferedInputStream(System.in), "UTF-8");
        }
        return stdinScanner;
    }

    /**
     * Takes the PropertiesManager singleton, which every prompt, substitution and wallet call
     * below goes through.
     */
    public CliUtils() {

        propertiesManager = PropertiesManager.getInstance();
        Debug("--BEGIN CliUtils");
    }

    public void setStreamSessionInputs(Map<String, String> streamSessionInputs) {
        this.streamSessionInputs = streamSessionInputs;
    }

    public Map<String, String> getStreamSessionInputs() {
        return this.streamSessionInputs;
    }


    /**
     * Records a coded error with message parameters and no cause string or exception. It prints
     * the error to standard output but does not write it to the logger.
     */
    private void addError(String errorCode, Object[] errorCodeParams) {
        Debug("--BEGIN addError code=" + errorCode + " errorCodeParams=" + Arrays.toString(errorCodeParams));
        addErrorObj(errorCode, errorCodeParams, null, null, null, true, false);
    }

    /**
     * Builds the message along one of two paths. With a non-empty cause string, that string also
     * becomes errorMsg, the event is recorded with the cause and its parameters, and the shown
     * text is the ErrorObj cause. Otherwise the event is recorded under the code, and the text is
     * looked up from the code. printErr and logErr are Boolean and are unboxed below, so passing
     * null for either raises a NullPointerException.
     */
    public void addErrorObj(String errCode, Object[] errCodeParams, String erroCauseStr, Object[] errCauseParams, Exception e,
            Boolean printErr, Boolean logErr) {
        Debug("--BEGIN addErrorObj code=" + errCode + " errorCause=" + erroCauseStr + " showError=" + printErr + " writeToLogger="
                + logErr);
        ErrorObj errorObj = new ErrorObj();
        String errMsg = "";
        if (StringUtils.notEmpty(erroCauseStr)) {
            setErrorMsg(erroCauseStr);
            errorObj.addErrorEvent(errList, errCode, null, erroCauseStr, errCauseParams, null, null, e);
            errMsg = errMsg + errorObj.getErrorCause();
        } else {
            errorObj.addErrorEvent(errList, errCode, errCodeParams, e);
            // A null parameter array and an empty one both fall to the lookup without parameters.
            if (errCodeParams != null && errCodeParams.length > 0) {
                errMsg = errMsg + ErrorObj.getErrorMessage(errCode, errCodeParams);
            } else {
                errMsg = errMsg + ErrorObj.getErrorMessage(errCode);
            }

            Debug("errMsg=" + errMsg);
        }

        if (printErr) {
            System.out.println("\n\nERROR :" + errMsg);
        }

        if (logErr) {
            this.logger.severe(errCode + ":" + errMsg);
        }

        // The list is assigned back to itself here, so callers of getErrList keep seeing the same
        // list object.
        if (!errList.isEmpty()) {
            Debug("errList=" + errList.toString());
            setErrList(errList);
        }

    }

    /**
     * Replaces the list reference. Later addErrorObj calls append to the new list, and the old one
     * is no longer touched.
     */
    public void setErrList(ArrayList errList) {
        this.errList = errList;
    }

    public ArrayList getErrList() {
        return errList;
    }

    public void setErrorCause(String errCause) {
        errorCause = errCause;
    }

    /**
     * Adds the prefix on every read, so the stored cause never contains it. With no cause set, it
     * returns the bare prefix.
     */
    public String getErrorCause() {
        return "ERROR : " + errorCause;
    }

    public void setErrorMsg(String errCause) {
        errorMsg = errCause;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setCurrentMenu(String menuFile) {
        currentMenu = menuFile;
    }

    public String getCurrentMenu() {
        return currentMenu;
    }

    /**
     * Runs with no menu object, so processPrompts is skipped and only the rda, DA_INCLUDE and
     * property steps apply.
     */
    public Hashtable tokenizeCommand(Hashtable h) {
        Debug("--BEGIN tokenizeCommand (h)");
        return tokenizeCommand(h, "");
    }

    /**
     * An empty or null file name leaves the menu object null. A non-empty name is parsed into a
     * new DaCliMenuObj on each call.
     */
    public Hashtable tokenizeCommand(Hashtable h, String menu_xml_file) {
        Debug("--BEGIN tokenizeCommand (h,menu_xml_file)");
        DaCliMenuObj tmpMenuObj = null;
        if (StringUtils.notEmpty(menu_xml_file)) {
            tmpMenuObj = new DaCliMenuObj(menu_xml_file);
        }
        return tokenizeCommand(h, tmpMenuObj);
    }

    /**
     * Works on a copy of h through four steps in a fixed order: the rda collect swap, DA_INCLUDE
     * merging, prompts, then property substitution. Each step reads platform_cmd as the step
     * before left it. Example: command_type RDA and command_args Collect match case-insensitively,
     * so platform_cmd becomes the engine's target collection string before anything else runs.
     */
    public Hashtable tokenizeCommand(Hashtable h, DaCliMenuObj menuObj) {
        Debug("--BEGIN tokenizeCommand (h,DaCliMenuObj)");
        Debug("UI_TYPE=" + propertiesManager.getUI_TYPE());
        ExecutionEngine executionEngine = new ExecutionEngine();
        Object command = null;
        String command_type = (String) h.get("command_type");
        String command_platform_cmd = (String) h.get("platform_cmd");
        String command_args = (String) h.get("command_args");
        Debug("tokenizeCommand - command_args: " + command_args);
        // A shallow copy, so the puts below leave the caller's table unchanged.
        Hashtable tokenHash = new Hashtable<>(h);
        if (StringUtils.notEmpty(command_args) && StringUtils.notEmpty(command_type) && command_type.toLowerCase().equals("rda")
                && command_args.toLowerCase().equals("collect")) {
            Debug("COMMAND_TYPE=rda");
            String str_args = executionEngine.lookupTargetCollection();
            Debug("new rda collect platform_cmd=" + str_args);
            tokenHash.put("platform_cmd", str_args);
            command_platform_cmd = str_args;
        }
        // The marker is looked for in command_args, but it is platform_cmd that gets merged and
        // stored.
        if (StringUtils.notEmpty(command_args) && command_args.indexOf("DA_INCLUDE[") > -1) {
            Debug("DA_INCLUDE=true");
            command_platform_cmd = mergeCommandIncludes(command_platform_cmd);
            tokenHash.put("platform_cmd", command_platform_cmd);
            Debug("Merged platform_cmd=" + command_platform_cmd);
            Debug("... NEW DA INCLUDE[] TEXT AFTER MERGE=" + command_args);
        }
        // Prompts are shown only in the two interactive UI types. Batch and other types keep the
        // values already in the table.
        if (menuObj != null && (this.propertiesManager.getUI_TYPE().equals("command_menus")
                || this.propertiesManager.getUI_TYPE().equals("command_cli"))) {
            tokenHash = processPrompts(tokenHash, menuObj);
            // processPrompts may have replaced platform_cmd with another command's text, so the
            // local copy is reloaded.
            command_platform_cmd = (String) tokenHash.get("platform_cmd");
        }
        Debug("platform_cmd=" + command_platform_cmd);
        // Both keys end up with the same substituted string, so later readers of either key run
        // the final command.
        if (StringUtils.notEmpty(command_platform_cmd)) {
            command_platform_cmd = this.propertiesManager.updateWithPropertiesManagerValues(command_platform_cmd);
            tokenHash.put("platform_cmd", command_platform_cmd);
            tokenHash.put("command_args", command_platform_cmd);
            Debug("tokenizeCommand returned platform_cmd = " + command_platform_cmd);
        }
        Debug("--UI_TYPE=" + propertiesManager.getUI_TYPE());
        Debug("-- END tokenizeCommand h->"+h.toString());
        return tokenHash;
    }

    /**
     * Returns h unchanged when it is empty or when the menu yields no command object for it.
     * Otherwise it shows the command's prompts. When the command names another menu command, it
     * copies that command's non-empty command_args, command_args_windows and platform_cmd over the
     * current ones, each after property substitution. It changes h itself rather than a copy.
     */
    public Hashtable processPrompts(Hashtable h, DaCliMenuObj menuObj) {
        Debug("--BEGIN processPrompts -- h "+h.toString());
        if (!h.isEmpty()) {
            Object cmdObj = null;
            DaCliMenuObj.Command cmdObj1 = menuObj.createCommandObj(h);
            if (cmdObj1 != null) {
                h = showPrompts(h, menuObj, cmdObj1.getPromptObj());
                Debug("processPrompts: after showPrompts: "+h.toString());
                String command_args = "";
                String command_args_windows = "";
                String platform_cmd = "";
                String prereq_command_menu = cmdObj1.getMenu();
                // A named menu here means the command's runnable text comes from that other
                // command in the same menu file.
                if (StringUtils.notEmpty(prereq_command_menu)) {
                     String menuObjLine = "";
                    Hashtable prereq_h = menuObj.getCommand(prereq_command_menu);
                    if (!prereq_h.isEmpty()) {
                        menuObjLine = "";
                        command_args = (String) prereq_h.get("command_args");
                        if (StringUtils.notEmpty(command_args)) {
                            command_args = propertiesManager.updateWithPropertiesManagerValues(command_args);
                            Debug("Tokenized command_args=" + command_args);
                        }
                        command_args_windows = "";
                        command_args_windows = (String) prereq_h.get("command_args_windows");
                        if (StringUtils.notEmpty(command_args_windows)) {
                            command_args_windows = propertiesManager.updateWithPropertiesManagerValues(command_args_windows);
                            Debug("Tokenized command_args_windows=" + command_args_windows);
                        }
                        platform_cmd = "";
                        platform_cmd = (String) prereq_h.get("platform_cmd");
                        if (StringUtils.notEmpty(platform_cmd)) {
                            platform_cmd = propertiesManager.updateWithPropertiesManagerValues(platform_cmd);
                            Debug("Tokenized platform_cmd=" + platform_cmd);
                        }
                        // Only non-empty values are copied, so a blank field in the other command
                        // keeps this command's own value.
                        if (StringUtils.notEmpty(command_args)) {
                            h.put("command_args", command_args);
                        }
                        if (StringUtils.notEmpty(command_args_windows)) {
                            h.put("command_args_windows", command_args_windows);
                        }
                        if (StringUtils.notEmpty(platform_cmd)) {
                            h.put("platform_cmd", platform_cmd);
                        }
                    }
                }
                command_args = "";
                platform_cmd = "";
                // promptInput0 and promptInput1 hold the key and answer of the last standard
                // prompt shown, so only that prompt can set the collected file or directory.
                // Example: a last prompt keyed DA_FILE_COLLECTED_PATH and answered with out.log
                // stores out.log under DA_FILE_COLLECTED.
                command_args = (String) h.get("promptInput0");
                platform_cmd = (String) h.get("promptInput1");
                if (StringUtils.notEmpty(command_args) && StringUtils.notEmpty(platform_cmd)) {
                    if (command_args.indexOf("DA_FILE_COLLECTED") >= 0) {
                        h.put("DA_FILE_COLLECTED", platform_cmd);
                    }
                    if (command_args.indexOf("DA_DIR_COLLECTED") >= 0) {
                        h.put("DA_DIR_COLLECTED", platform_cmd);
                    }
                }
            }
        }

        Debug("--END processPrompts -- h "+h.toString());
        return h;
    }

    /**
     * Looks prompts up under the keys "1" up to the map size. A gap gives a null prompt, and the
     * resulting exception ends the loop through the catch below. Each prompt's text and default
     * get property substitution. PrereqPrompt decides whether the prompt is a list; otherwise
     * StandardPrompt asks for a free value, which is checked against the prompt's validation
     * pattern. The answer is stored in h as command_promptN in the form key|text|value.
     */
    public Hashtable showPrompts(Hashtable h, DaCliMenuObj menuObj, Map promptObjList) {
        Debug("--BEGIN showPrompts -- h "+h.toString());
        // Starts as two nulls and is replaced only by standard prompts, so after a list prompt it
        // still holds the previous standard prompt's pair. The notEmpty checks further down skip
        // the nulls.
        String[] promptInput = new String[2];
        String promptKey = "";
        String promptValue = "";
        if (!promptObjList.isEmpty()) {
            try {
                for (int i = 1; i <= promptObjList.size(); ++i) {
                    DaCliMenuObj.Prompt input_variable = (DaCliMenuObj.Prompt) promptObjList.get("" + i);
                    promptKey = "command_prompt" + i;
                    Debug("######  showPrompts( Prompt" + i + " ==>" + (String) h.get(promptKey));
                    String key = input_variable.getInput_variable();
                    String promptText = input_variable.getPrompt_text();
                    String val = input_variable.getInput_default();
                    String vMatch = input_variable.getValidation_match();
                    // Compiled before the prompt is shown, so a malformed pattern throws and ends
                    // all the remaining prompts through the catch.
                    Pattern p = Pattern.compile(vMatch);
                    String vType = input_variable.getValidation_type();
                    Debug("######  showPrompts( Prompt" + i + " validation type ==>" + vType);
                    Debug("######  showPrompts( Prompt" + i + " validation match pattern ==>" + vMatch);
                    if (StringUtils.notEmpty(promptText)) {
                        promptText = this.propertiesManager.updateWithPropertiesManagerValues(promptText);
                    }
                    if (StringUtils.notEmpty(val)) {
                        val = this.propertiesManager.updateWithPropertiesManagerValues(val);
                    }
                    Boolean isLov = false;
                    PrereqPrompt preRequisitePrompt = new PrereqPrompt();
                    String matchCheck = "";
                    // A non-empty string coming back means the prompt has a list of values to pick
                    // from.
                    matchCheck = preRequisitePrompt.buildListToDisplay(key, promptText, val, menuObj);
                    if (matchCheck.length() > 0) {
                        isLov = true;
                    }

                    if (isLov) {
                        Debug("### showPrompts LOV type PROMPT: pNam: " + key + " lVal:" + matchCheck);
                        val = preRequisitePrompt.processLovPrompt(key, promptText, matchCheck);

                        Debug("### showPrompts LOV type PROMPT: pNam: " + key + " lVal:" + matchCheck + " pVal=" + val);
                    } else {
                        // StandardPrompt takes the pipe-joined variable, text and default, and
                        // answers with a two-element key and value.
                        String promptList = key + "|" + promptText + "|" + val;
                        StandardPrompt stdPrompt = new StandardPrompt();
                        promptInput = stdPrompt.processStandardPrompt(promptList);
                        Debug("### showPrompts promptInput=" + Arrays.toString(promptInput));
                        if (promptInput.length == 2) {
                            key = promptInput[0];
                            val = promptInput[1];
                           // Set to true first, then set to false only when a non-empty pattern
                           // fails to match the whole value, as Pattern.matches requires. Example:
                           // the pattern [0-9]+ gives false for the input 12a and stays true for
                           // 12.
                           final String key_match=	"command_prompt"+i+"_matches";
							h.put(key_match, "true");
                            if (!vMatch.equals("") && !p.matcher(val).matches()) {
								Debug("### prompt input value "+val+" matches pattern!");
								h.put(key_match,"false");
							} 
                        }

					
                    }

                    promptValue = key + "|" + promptText + "|" + val;
                    Debug("### showPrompts OK: Added hash LOV/PROMPT: " + promptKey + " with value: " + promptValue);
                    h.put(promptKey, promptValue);
                    Debug("Adding to Wallet ==> token=" + key + " value=" + val);
                    // Putting the answer in the session wallet lets later prompts and the final
                    // property substitution pick it up.
                    this.propertiesManager.addToSessionWallet(key, val);
                    Debug("### showPrompts OK: Also updated Session wallet key: " + key + " value: " + val);
                    if (promptInput.length == 2) {
                        if (StringUtils.notEmpty(promptInput[0])) {
                            h.put("promptInput0", promptInput[0]);
                        }

                        if (StringUtils.notEmpty(promptInput[1])) {
                            h.put("promptInput1", promptInput[1]);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure stops the remaining prompts, and the error is logged but not
                // printed. h keeps whatever was added before the failure.
                this.addErrorObj("DA_CLI-00003", (Object[]) null, (String) null, (Object[]) null, e, false, true);
            }
        }
        
        Debug("END showPrompts -- h "+h.toString());
        return h;
    }

    /**
     * Prints the prompt without a newline and reads one line from the shared Scanner. The line is
     * trimmed only when it holds something besides spaces, so an all-blank line comes back
     * unchanged. If reading fails, for example at end of input, DA_CLI-00004 is logged and an
     * empty string is returned.
     */
    public String getInput(String msg, Boolean showArrow) {
        Debug("--BEGIN getInput, msg=" + msg + " showArrow=" + showArrow);
        String responseInput = "";
        String msgArrow = "" + msg;
        // With the arrow, the prompt is indented two spaces and followed by ==>. Example: Host
        // becomes '  Host ==> '.
        if (showArrow.booleanValue()) {
            msgArrow = "  " + msg + " ==> ";
        }

        System.out.print(msgArrow);

        try {
            Scanner in = getStdinScanner();
            // The Scanner is shared, so the locale is set on every call rather than once at
            // creation.
            in.useLocale(Constants.LOCALE);
            responseInput = in.nextLine();
            if (responseInput != null && StringUtils.notEmpty(responseInput.trim())) {
                responseInput = responseInput.trim();
            }
        } catch (Exception e) {
            this.addErrorObj("DA_CLI-00004", (Object[]) null, (String) null, (Object[]) null, e, false, true);
        }

        Debug("--END getInput responseInput=[" + responseInput + "]");
        return responseInput;
    }

    /**
     * Prompts with the default in brackets and returns the default when the answer is blank.
     * Example: msg Port with defVal 1521 prints '  Port [1521] ==> ', and pressing Enter returns
     * 1521. A default that still holds a %% token is hidden from the prompt, but a blank answer
     * still returns it as is. A null default makes a blank answer return null.
     */
    public String getInput(String msg, String defVal) {
        Debug("--BEGIN getInput, msg=" + msg + ", defVal=" + defVal);
        String responseInput = "";
        String msgArrow = "";

        try {
            msgArrow = "  " + msg + " ==> ";
            if (null != defVal && !"".equals(defVal) && !defVal.contains("%%")) {
                msgArrow = "  " + msg + " [" + defVal + "] ==> ";
            }

            System.out.print(msgArrow);
            Scanner in = getStdinScanner();
            in.useLocale(Constants.LOCALE);
            responseInput = in.nextLine();
            if (responseInput != null && StringUtils.notEmpty(responseInput.trim())) {
                responseInput = responseInput.trim();
            } else {
                // A blank answer becomes a newline marker, which the next check turns into the
                // default.
                responseInput = "\n";
            }

            if (responseInput.equals("") || responseInput.equals("\n")) {
                responseInput = defVal;
            }
        } catch (Exception e) {
            // On failure the answer stays empty, and DA_CLI-00004 is only logged.
            this.addErrorObj("DA_CLI-00004", (Object[]) null, (String) null, (Object[]) null, e, false, true);
        }

        Debug("--END getInput responseInput=[" + responseInput + "]");
        return responseInput;
    }

    /**
     * Splits a key|text|default spec on the pipe and asks for a value, returning the key and the
     * answer. A two-part spec gets an empty default. If the text contains ' password' after its
     * first character, in any case, the value is read through readSecuredInput; otherwise getInput
     * shows the default. Example: DB_USER|Database user|admin answered with Enter returns DB_USER
     * and admin.
     */
    public String[] getUserPromptInput(String promptInput) {
        Debug("--BEGIN getUserPromptInput, prompt=" + promptInput);
        String[] retInput = new String[] { "", "" };
        String user_input = "";
        Object defaultPrompt = null;
        String[] arr_input = OsUtils.SplitData(promptInput, "[|]");
        if (arr_input.length == 2) {
            arr_input = new String[] { arr_input[0], arr_input[1], "" };
        }

        Debug("arr_input=" + Arrays.toString(arr_input));
        // A spec with no pipe asks nothing and returns its single part with an empty answer.
        if (arr_input.length > 1) {
            String securedPrompt;
            if (arr_input[1].toLowerCase().indexOf(" password") > 0) {
                securedPrompt = "  " + arr_input[1] + ":  ";
                user_input = this.readSecuredInput(securedPrompt);
            } else {
                user_input = this.getInput(arr_input[1], arr_input[2]);
            }

            Debug("user_input=" + user_input);
        }

        if (user_input.equals("\n") && arr_input.length > 2) {
            retInput = new String[] { arr_input[0], arr_input[3] };
        } else if (arr_input.length > 0) {
            retInput = new String[] { arr_input[0], user_input };
        }

        Debug("--END getUserPromptInput ret=" + Arrays.toString(retInput));
        return retInput;
    }

    /**
     * Accepts q, quit, e and exit in any case. A null input throws.
     */
    boolean isExitInput(String input) {
        if (!input.toLowerCase().equals("q") && !input.toLowerCase().equals("quit")) {
            return input.toLowerCase().equals("e") || input.toLowerCase().equals("exit");
        } else {
            return true;
        }
    }

    /**
     * When the reprompt property is true, the value is read twice and returned once both reads
     * agree. tryCount is incremented before the loop test, which allows values up to 3, so four
     * pairs are read before the method gives up and returns an empty string. Otherwise the literal
     * [**********] marker is removed from the prompt and the value is read once.
     */
    public String readSecuredInput(String user_prompt) {
        String passText = "";
        String readText = "";
        boolean doItAgain = true;
        int tryCount = 0;
        String reprompt = this.propertiesManager.getProperty("reprompt");
        String clean_msg;
        // equalsIgnoreCase, so TRUE and True also turn on the double read.
        if (StringUtils.notEmpty(reprompt) && reprompt.equalsIgnoreCase("true")) {
            do {
                if (!doItAgain) {
                    return readText;
                }

                ++tryCount;
                clean_msg = new String(SecurePrompter.readConsole(user_prompt));
                passText = new String(SecurePrompter.readConsole(user_prompt));
                if (clean_msg.equals(passText)) {
                    return passText;
                }

                System.out.println("Inputs do NOT match. Retry.");
            } while (tryCount <= 3);

            System.out.println("Inputs did NOT Math. Defaulting to blank.");
            return readText;
        } else {
            clean_msg = "";
            clean_msg = user_prompt.replace("[**********]", "");
            passText = new String(SecurePrompter.readConsole(clean_msg));
            return passText;
        }
    }

    /**
     * Resolves the menu with isValidMenuSource, parses it and runs one command from it, whose
     * table needs at least three entries. It gathers required properties, tokenizes and runs the
     * command, then checks the output for the engine's 'could not read command' marker. If the
     * marker is absent, it stores the output and, outside batch mode, shows and saves it. Returns
     * false on any failure, after recording a coded error where one applies.
     */
    public boolean runCommandMenu(String command_menu, String file) {
        Debug("--BEGIN runCommandMenu command_menu=" + command_menu + " file=" + file);
        ExecutionEngine engine = new ExecutionEngine();
        // Shadows the field. The field changes only through setExecuteOutput below.
        String executeOutput = "";
        if (this.isValidMenuSource(file)) {
             String setFile = "";
            // isValidMenuSource has just stored the resolved path. It can differ from the file
            // argument: .xml may have been appended, the offline prefix added, or the DA_HOME
            // menus directory used.
            setFile = this.getCurrentMenu();
            Debug("CliUtils.runCommandMenu after: setMenuFile, MENU FILE: " + setFile);
            DaCliMenuObj menuObj = new DaCliMenuObj();
            if (!StringUtils.isEmpty(setFile) && menuObj.setupMenuFile(setFile)) {
                Hashtable selectedHash = new Hashtable();

                try {
                    selectedHash = menuObj.getCommand(command_menu);
                    // A table with fewer than three entries is treated as a missing or unusable
                    // command and reported with DA_CLI-00001.
                    if (selectedHash != null && selectedHash.size() >= 3) {
                        this.setActiveCommandMap(selectedHash);
                    } else {
                        Debug(" selectedHash = null or < 3 fields in the command " + command_menu);
                        this.addError("DA_CLI-00001", new Object[] { command_menu, setFile });
                        return false;
                    }
                } catch (NullPointerException e) {
                    // Only a NullPointerException from the lookup is caught here. The method then
                    // carries on with the empty table created above.
                    Debug("Null pointer exception in: executeCommand " + e.toString());
                }

                DaAdminUtils utils = new DaAdminUtils();
                utils.setMenuHeaderInPropMan(menuObj, true);
                // With a null menu object this call only logs and returns without asking anything.
                // The second call, after tokenizing, is the one that can prompt.
                this.getRequiredProperties((String) selectedHash.get("command_menu"), null);
                // platform_cmd must be in the table before tokenizeCommand runs, because that
                // method reads and rewrites this key.
                selectedHash.put("platform_cmd", engine.getPlatFormCommand(selectedHash));
                final
                Hashtable tmpHash = this.tokenizeCommand(selectedHash, menuObj);
                Debug("Selected hash1:" + (String) selectedHash.get("command_menu"));
                Debug("tmpHash after tokenizeCommand() command_args: " + tmpHash.get("command_args"));
                Debug("tmpHash after tokenizeCommand() platform_cmd: " + tmpHash.get("platform_cmd"));
                // The tokenized table yields a menu object that getRequiredProperties uses to find
                // the properties the resolved command still needs.
                DaCliMenuObj tmpMenuObj = engine.getPostTokenizedTmpMenuObj(tmpHash);
                this.getRequiredProperties((String) selectedHash.get("command_menu"), tmpMenuObj);
                Debug("#### Dumping tmpHash:\n");
                Debug(CollectionUtils.dumpHashTableToString(tmpHash));

                try {
                    // A NullPointerException here leaves executeOutput empty. The check below then
                    // returns false, after DA_CLI-00005 has been logged.
                    executeOutput = engine.runCommand(tmpHash, setFile, menuObj);
                } catch (NullPointerException e) {
                    Debug("Null pointer exception in: runCommand " + e.toString());
                    this.addErrorObj("DA_CLI-00005", (Object[]) null, (String) null, (Object[]) null, e, false, true);
                }

                // The engine reports a missing command as this prefix followed by command|file.
                // Example: the prefix plus list_dbs|db.xml splits into list_dbs and db.xml and is
                // reported as DA_CLI-00001. Any other shape falls through and counts as normal
                // output.
                String errorPrefix = "ERROR : Could not read command: ";
                if (executeOutput.length() == 0) {
                    this.setExecuteOutput("lastRunOutput is null .Error creating output");
                    return false;
                } else {
                    if (executeOutput.indexOf(errorPrefix) > -1) {
                        String errorDetail = executeOutput.replace(errorPrefix, "");
                        if (errorDetail.length() > 0) {
                            String[] errorParts = OsUtils.SplitData(errorDetail, "[|]");
                            if (errorParts.length == 2) {
                                String errorOutputCmd = errorParts[0];
                                String errorOutputFile = errorParts[1];
                                Debug("errorOutputCmd=" + errorOutputCmd + " errorOutputFile=" + errorOutputFile);
                                if (StringUtils.notEmpty(errorOutputCmd) && StringUtils.notEmpty(errorOutputFile)) {
                                    this.addError("DA_CLI-00001", new Object[] { errorOutputCmd, errorOutputFile });
                                    return false;
                                }
                            }
                        }
                    }

                    this.setExecuteOutput(executeOutput);
                    // Batch callers read the output through getExecuteOutput; nothing is displayed
                    // or saved for them here.
                    if (!this.propertiesManager.getUI_TYPE().equals("batch")) {
                        if (StringUtils.notEmpty(executeOutput) && this.getActiveCommandMap() != null) {
                            this.processCmdOutput(this.getExecuteOutput(), setFile, this.getActiveCommandMap());
                        } else {
                            Debug("No Output, issue running command: " + command_menu + " in file: " + setFile);
                        }
                    }

                    return true;
                }
            } else {
                this.addError("DA_CLI-00002", new Object[] { setFile, menuObj.getXmlFileErrors() });
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Asks for each property that the properties manager says the command still needs, and stores
     * each answer. Nothing happens when tmpMenuObj is null or the returned list is null.
     * Wallet-stored properties, and prompts containing ' password' after the first character, are
     * read through SecurePrompter; others go through getInput with the property default. Wallet
     * values go to the persistent wallet when use_wallet is on and to the session wallet
     * otherwise. All other values become user properties. An exception ends the loop and is
     * written only to Debug.
     */
    public void getRequiredProperties(String command_menu, DaCliMenuObj tmpMenuObj) {
        Debug("--BEGIN getRequiredProperties, command_menu=" + command_menu);
         ArrayList appIdsList = null;
        String appName = "";
        int selection = 0;
        boolean useWallet = this.propertiesManager.isWalletUsed();

        try {
            if (tmpMenuObj != null) {
                appIdsList = this.propertiesManager.getRequiredSystemValues(tmpMenuObj, command_menu);
            } else {
                Debug("WARNING: calling propertiesManager.getRequiredSystemValues tmpMenuObj IS null - CALL ONE ");
            }

            if (appIdsList != null) {
                if (appIdsList.size() > 0) {
                    System.out.println("\n  Please Enter the " + appIdsList.size() + " required system value.");
                }

                 String newValue = "";
                String daName = "";
                // Prompts are numbered from 1, so both read paths show the first prompt as '  1. '
                // followed by its text.
                for (int i = 0; i < appIdsList.size(); ++i) {
                    newValue = "";
                    RequiredPropertiesObj reqProp = (RequiredPropertiesObj) appIdsList.get(i);
                    Debug("GET INPUTS: getPropertyName: " + reqProp.getPropertyName() + "\ngetDaPropertyName: "
                            + reqProp.getDaPropertyName());
                    appName = reqProp.getApplicationName().toLowerCase();
                    daName = reqProp.getDaPropertyName();
                    final
                    String storage = reqProp.getStorageType();
                    final
                    String userPrompt = reqProp.getUserPrompt();
                    final
                    String defaultValue = reqProp.getPropertyDefault();

                    // The storage type is checked before the password test, so a wallet property
                    // is read securely even when its prompt does not mention a password.
                    if (daName != null && "wallet".equals(storage)) {
                        newValue = new String(SecurePrompter.readConsole("  " + (i + 1) + ". " + userPrompt));
						
                    } else if (userPrompt.toLowerCase().indexOf(" password") > 0) {
						
                        newValue = new String(SecurePrompter.readConsole("  " + (i + 1) + ". " + userPrompt));
					} else {
						
                        newValue = this.getInput(i + 1 + ". " + userPrompt, defaultValue);
                    }

                    if (daName != null && "wallet".equals(storage)) {
                        if (useWallet) {
                            Debug(" Adding Wallet property:" + daName);
                            // A return code of 0 is reported as saved. Any other code is printed
                            // with the failure message.
                            int retCode = this.propertiesManager.addWalletProperty(daName, newValue);
                            if (retCode == 0) {
                                System.out.println("     ... saved in Wallet: " + daName);
                            } else {
                                System.out.println("     ... Error: could not save to Wallet: " + daName + " return_code=" + retCode);
                            }
                        } else {
                            Debug(" Adding to SessionWallet property:" + daName);
                            this.propertiesManager.addToSessionWallet(daName, newValue);
                            System.out.println("     ... Saved in session Wallet" + daName);
                            System.out.println(
                                    "     ... FYI: Change da.properties use_wallet=true to store between sessions. ");
                        }
									
						
						
                    } else if (newValue == null || newValue.length() == 0
                            || ("\n".equals(newValue) && defaultValue != null && defaultValue.length() > 0)) {
                        // An empty answer, or a newline marker when a default exists, stores the
                        // default instead. getInput has normally put the default in place already.
                        this.propertiesManager.addUserProperty(daName, defaultValue);
                        System.out.println("     ... saved in " + Constants.USER_PROPERTIES_FILE + ": " + daName);
                    } else {
                        this.propertiesManager.addUserProperty(daName, newValue);
                        System.out.println("     ... saved in " + Constants.USER_PROPERTIES_FILE + ": " + daName);
                    }
                }
            } else {
                Debug("OK, a null means nothing needed to be added from getRequiredProperties");
            }
        } catch (NullPointerException e) {
            Debug("a) getRequiredProperties Null issue IN IMPLS... ");
        } catch (Exception e) {
            Debug("b) getRequiredProperties Exception issue IN IMPLS... ");
        }

    }

    /**
     * Filters the command output, then shows or saves it depending on the UI type. A
     * command_output_match longer than five characters runs the match filter first. In the two
     * interactive UI types the output is displayed and then saved, except for System commands,
     * which are saved only when their args start with upload, mos_download or run_da_batch. In
     * other UI types only em_swb saves, and only for non-System commands. Empty output is replaced
     * by a placeholder that is shown, saved and printed.
     */
    public void processCmdOutput(String cmdOutput, String command_file, Hashtable h) {
        Debug("--BEGIN processCmdOutput - cmdOutput: " + cmdOutput + " command_file: " + command_file + " h:"+h.toString());
        DaCli daCli = new DaCli();
        String command_type = (String) h.get("command_type");
        String command_args = (String) h.get("command_args");
        String command_output_match = (String) h.get("command_output_match");
        DaOutput daOutput = new DaOutput();

        String fname;
        if (StringUtils.notEmpty(cmdOutput)) {
            if (command_output_match != null && command_output_match.length() > 5) {
                cmdOutput = daOutput.runMatchFilter(h, cmdOutput);
            }

            if (!this.propertiesManager.getUI_TYPE().equals("command_menus")
                    && !this.propertiesManager.getUI_TYPE().equals("command_cli")) {
                if (this.propertiesManager.getUI_TYPE().equals("em_swb") && !command_type.equals("System")) {
                    daOutput.SaveOutput(h, cmdOutput, command_file);
                }
            } else {
                daCli.viewOutput(cmdOutput, "");
                // show_output_location=false makes the save silent. Any other value, or no value,
                // keeps the default behaviour.
                fname = this.propertiesManager.getProperty("show_output_location");
                if (StringUtils.notEmpty(fname) && fname.equals("false")) {
                    daOutput.setSilentSave(true);
                }

                if (!command_type.equals("System")) {
                    daOutput.SaveOutput(h, cmdOutput, command_file);
                } else if (command_args.startsWith("upload") || command_args.startsWith("mos_download")
                        || command_args.startsWith("run_da_batch")) {
                    daOutput.SaveOutput(h, cmdOutput, command_file);
                } else {
                    System.out.println("\n");
                }
            }
        } else {
            fname = "... no output from command ran.";
            daCli.viewOutput(fname, "");
            daOutput.SaveOutput(h, fname, command_file);
            System.out.println("... no output from command ran.");
        }

        String outputFile = "";
        // Only a non-empty saved path is recorded, and recording it also copies it into the
        // session wallet as SAVED_OUTPUT_FILE.
        outputFile = daOutput.getFullSavedPath();
        Debug("outputFile=" + outputFile);
        if (StringUtils.notEmpty(outputFile)) {
            this.setSavedOutputFile(outputFile);
        }

    }

    /**
     * Loads properties streamed on standard input as key=value lines, until an empty line or end
     * of input. A LOAD_PROPERTY_TYPE line picks where the following lines go: user, da, wallet or
     * session. Lines before any such line, and lines after an unrecognised type, go to the session
     * wallet. Wallet and session values are also put in streamSessionInputs. Returns true when at
     * least one property was loaded, and false on an exception, after recording DA_00002.
     */
    public boolean loadDaProperties(boolean verbose) {
        Debug("--BEGIN readAndLoadProperties - verbose: " + verbose);
        int propCount = 0;
         String line = "";
         int lineCount = 0;
         boolean isPropertyLine = false;
         String key = "";
         String val = "";
         boolean loadUser = false;
         boolean loadSession = false;
         boolean loadDa = false;
         boolean loadWallet = false;

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

            // readLine returns null at end of input, and the loop test treats null like an empty
            // line, so both end the load.
            do {
                isPropertyLine = false;
                ++lineCount;

                try {
                    line = br.readLine();
                } catch (IOException e) {
                    ;
                }

                // The '=' must sit at index 2 or later, so keys shorter than two characters are
                // skipped. Example: x=1 is ignored, while ab=1 is loaded.
                if (StringUtils.notEmpty(line) && line.indexOf("=") > 1) {
                    String[] prop = OsUtils.SplitData(line, "=");
                    // A line that splits into more than two parts, such as one whose value
                    // contains '=', is skipped.
                    if (prop.length == 2) {
                        key = prop[0].trim();
                        val = prop[1].trim();
                        if (StringUtils.notEmpty(key) && StringUtils.notEmpty(val)) {
                            isPropertyLine = true;
                        }
                    }

                    if (isPropertyLine) {
                        // Only the key is logged; the value is masked.
                        this.logger.info("streamed to Da.PM(): " + key + "=****]");
                        Debug(lineCount + "] A) Parsed and loaded: ^" + key + "=****^");
                        // Each type line clears the other flags, so only one target is active at a
                        // time. An unknown value leaves the user, da and wallet flags off, and its
                        // lines fall through to the session branch.
                        if (key.equals("LOAD_PROPERTY_TYPE")) {
                            loadUser = false;
                            loadDa = false;
                            loadWallet = false;
                            loadSession = true;
                            if (val.toLowerCase().equals("user")) {
                                loadUser = true;
                            } else if (val.toLowerCase().equals("da")) {
                                loadDa = true;
                            } else if (val.toLowerCase().equals("wallet")) {
                                loadWallet = true;
                            } else if (val.toLowerCase().equals("session")) {
                                loadSession = true;
                            }
                        } else if (loadUser) {
                            Debug("Loading user prop: " + key);
                            if (verbose) {
                                System.out.println(".. loading user property: " + key);
                            }

                            this.propertiesManager.addUserProperty(key, val);
                            ++propCount;
                        } else if (loadDa) {
                            if (verbose) {
                                System.out.println(".. loading da property: " + key);
                            }

                            Debug("Loading da prop: " + key);
                            this.propertiesManager.addDaProperty(key, val);
                            ++propCount;
                        } else if (loadWallet) {
                            if (verbose) {
                                System.out.println(".. loading wallet property: XXXX");
                            }

                            Debug("Loading wallet prop: " + key);
                            this.propertiesManager.addWalletProperty(key, val);
                            this.streamSessionInputs.put(key, val);
                            ++propCount;
                        } else {
                            if (verbose) {
                                System.out.println(".. loading session property: " + key);
                            }

                            this.propertiesManager.addToSessionWallet(key, val);
                            this.streamSessionInputs.put(key, val);
                            ++propCount;
                        }
                    }
                }
            } while (StringUtils.notEmpty(line));

            if (verbose) {
                System.out.println("Summary: loaded " + propCount + " properties");
            }
        } catch (NullPointerException e) {
            Debug("readAndLoadProperties - shows DA_00002 code with null pointer: " + e.getMessage());
            this.addErrorObj("DA_00002", (Object[]) null, (String) null, (Object[]) null, e, false, true);
            return false;
        } catch (Exception e) {
            Debug("readAndLoadProperties - shows DA_00002 code with Exception: " + e.getMessage());
            this.addErrorObj("DA_00002", (Object[]) null, (String) null, (Object[]) null, e, false, true);
            return false;
        }

        // Type lines are not counted, so input that holds only LOAD_PROPERTY_TYPE lines returns
        // false.
        return propCount > 0;
    }

    /**
     * Runs one menu command without prompts for batch or CLI callers and returns its output. The
     * menu file is tried as given, then under a menus directory relative to the working directory;
     * failing both, it must start with http and is then used as is. The UI type is switched to
     * batchOrCli for the run. Each failure records a coded error and throws an Exception built
     * from getErrorMsg.
     */
    public StringBuilder runBatchCommand(String fil, String cmd, String batchOrCli) throws Exception {
        Debug("--BEGIN runBatchCommand file=" + fil + " command=" + cmd + " UI_TYPE=" + batchOrCli);
        StringBuilder builder = new StringBuilder();
        ExecutionEngine executionEngine = new ExecutionEngine();
        if (StringUtils.isEmpty(fil)) {
            Debug("DA_SWB-00013 - Empty parameter fil");
            this.addError("DA_SWB-00013", new Object[] { "fil" });
            throw new Exception(this.getErrorMsg());
        } else {
            String menuFile = "";
            File mFile = new File(fil);
            menuFile = mFile.getAbsolutePath();
            if (!mFile.canRead()) {
                Debug("DA_SWB-00005 - unable to read file" + menuFile);
                // This path is relative to the current working directory, not to DA_HOME.
                mFile = new File("menus" + FS + fil);
                menuFile = mFile.getAbsolutePath();
                if (!mFile.canRead()) {
                    Debug("DA_SWB-00005 - Unable to read file" + menuFile);
                    if (!fil.startsWith("http")) {
                        Debug("DA_SWB-00005 - unable to read file from http source " + fil);
                        this.addError("DA_SWB-00005", new Object[] { fil, cmd });
                        throw new Exception(this.getErrorMsg());
                    }

                    menuFile = fil;
                }
            }

            Debug("menuFile=" + menuFile);
            if (StringUtils.isEmpty(cmd)) {
                Debug("DA_SWB-00013 - Empty parameter cmd");
                this.addError("DA_SWB-00013", new Object[] { "cmd" });
                throw new Exception(this.getErrorMsg());
            } else {
                // The caller's UI type is restored after the try block on the normal path. The
                // catch below rethrows before reaching that point.
                final String typeUIType = this.propertiesManager.getUI_TYPE();
                this.propertiesManager.setUI_TYPE(batchOrCli);

                try {
                    DaCliMenuObj menuObj = new DaCliMenuObj(menuFile);
                    Hashtable selectedHash = menuObj.getCommand(cmd);
                    Debug("h->[" + CollectionUtils.dumpHashTableToString(selectedHash) + "]");
                    String command_menu = (String) selectedHash.get("command_menu");
                    String command_type = (String) selectedHash.get("command_type");
                    DaAdminUtils utils = new DaAdminUtils();
                    utils.setMenuHeaderInPropMan(menuObj, true);
                    if (selectedHash == null) {
                        Debug("DA_SWB-00006 : h is null");
                        this.addError("DA_SWB-00006", new Object[] { cmd, menuFile });
                        throw new Exception(this.getErrorMsg());
                    } else if (selectedHash.get("command_menu") == null) {
                        Debug("DA_SWB-00006 : h.get(command_menu) is null");
                        this.addError("DA_SWB-00006", new Object[] { cmd, menuFile });
                        throw new Exception(this.getErrorMsg());
                    } else if (selectedHash.get("command_args") == null) {
                        Debug("DA_SWB-00008 : h.get(command_menu) is null");
                        this.addError("DA_SWB-00008", new Object[] { cmd, menuFile });
                        throw new Exception(this.getErrorMsg());
                    } else {
                        String platFormCmd = executionEngine.getPlatFormCommand(selectedHash);
                        selectedHash.put("platform_cmd", platFormCmd);
                        Debug("Platform cmd:" + platFormCmd);
                        this.setActiveCommandMap(selectedHash);
                        // The one-argument overload passes no menu object, so tokenizing skips
                        // prompts.
                        Hashtable tmpHash = this.tokenizeCommand(selectedHash);
                        if (tmpHash.get("platform_cmd") != null) {
                            Debug("command_args=" + tmpHash.get("platform_cmd"));
                            // The engine runs command_args, so the fully tokenized platform_cmd is
                            // copied there.
                            tmpHash.put("command_args", tmpHash.get("platform_cmd"));
                        }

                        if (platFormCmd != null && command_type != null) {
                            Debug(" Running command_menu=" + command_menu + ", command_type=" + command_type);
                        } else {
                            Debug("DA_SWB-00008:Could not read command_args or command_type.");
                            this.addError("DA_SWB-00008",
                                    new Object[] { platFormCmd, command_type, menuFile, command_menu });
                            throw new Exception(this.getErrorMsg());
                        }

                        String runOutput = "";
                        runOutput = executionEngine.runCommand(tmpHash, menuFile, menuObj);
                        Debug("### OUTPUT:" + runOutput);
                        Object lastErrors = null;
                        // Engine errors are added to errList but do not fail the call; the output
                        // is returned either way.
                        if (executionEngine.getLastErrorList() != null && executionEngine.getLastErrorList().size() > 0) {
                             ArrayList listErr = null;
                            listErr = executionEngine.getLastErrorList();
                            this.errList.addAll(listErr);
                            builder.append(runOutput);
                        } else {
                            builder.append(runOutput);
                        }
                    }
                } catch (Exception e) {
                    // Coded errors thrown above also land here, so DA_SWB-00014 is added before
                    // the rethrow.
                    this.addErrorObj("DA_SWB-00014", (Object[]) null, (String) null, (Object[]) null, e, false, true);
                    throw new Exception(this.getErrorMsg());
                }

                this.propertiesManager.setUI_TYPE(typeUIType);
                Debug("Return outputBuffer:" + builder);
                return builder;
            }
        }
    }

    public void setExecuteOutput(String sExecuteOutput) {
        executeOutput = sExecuteOutput;
    }

    public String getExecuteOutput() {
        return executeOutput;
    }

    public void setActiveCommandMap(Hashtable h) {
        this.activeCommandMap = h;
    }

    public Hashtable getActiveCommandMap() {
        return this.activeCommandMap;
    }

    /**
     * Also copies the path into the session wallet as SAVED_OUTPUT_FILE, so property substitution
     * can refer to it.
     */
    public void setSavedOutputFile(String sFilePath) {
        savedOutputFile = sFilePath;
        this.propertiesManager.addToSessionWallet("SAVED_OUTPUT_FILE", sFilePath);
    }

    public String getSavedOutputFile() {
        return savedOutputFile;
    }

    /**
     * Replaces each line of the form
     * DA_INCLUDE[file=..|command=..|extract_lines=..|save_merged=..] with the command_args of the
     * named command in that menu file. Other lines are kept, trimmed. Lines are rejoined with
     * newlines, so a merged result ends in one. The last non-empty save_merged value names a file
     * that the merged text is written to. Input without the marker is returned unchanged.
     */
    public String mergeCommandIncludes(String command_arg) {
        Debug("--BEGIN mergeCommandIncludes command_arg");
        StringBuilder builder = new StringBuilder();
        String[] includeLines = null;
        String includeLine = "";
         String saveFile = "";
         String line = "";
        if (command_arg.indexOf("DA_INCLUDE[") > -1) {
            Debug("OK: Needs merge, could DA_INCLUDE line(s)");
            includeLines = StringUtils.getLinesFromString(command_arg);
            String[] allLines = includeLines;
            int lineTotal = includeLines.length;

            for (int lineIdx = 0; lineIdx < lineTotal; ++lineIdx) {
                includeLine = allLines[lineIdx];
                line = includeLine.trim();
                if (line.indexOf("DA_INCLUDE[") > -1 && line.endsWith("]")) {
                    // DA_INCLUDE[ is eleven characters long, so its index plus 10 plus 1 starts
                    // right after the bracket, and the final ] is dropped.
                    int startIdx = 10;
                    line = line.substring(line.indexOf("DA_INCLUDE[") + startIdx + 1, line.length() - 1);
                    // Pipes become spaces so that getArgsMatch sees the options as separate words.
                    line = line.replaceAll("\\|", " ");
                    Debug(" ...PARSING: " + line + "^^^");
                     String include_file = StringUtils.getArgsMatch(line, "file=");
                     String include_command = StringUtils.getArgsMatch(line, "command=");
                     String include_save = StringUtils.getArgsMatch(line, "save_merged=");
                    if (StringUtils.notEmpty(include_save)) {
                        saveFile = include_save;
                    }

                     String include_line_param = StringUtils.getArgsMatch(line, "extract_lines=");
                    Debug("FILE: " + include_file + "\nCOMMAND: " + include_command + "\nLINES: " + include_line_param);
                    int line_start = 1;
                    int line_end = 999999;
                    boolean DO_INCLUDE_LINE_PARAM = false;
                    if (StringUtils.notEmpty(include_line_param)) {
                        DO_INCLUDE_LINE_PARAM = true;
                    }

                    if (DO_INCLUDE_LINE_PARAM && include_line_param.indexOf("-") > -1) {
                        try {
                            String myNum = include_line_param.substring(0, include_line_param.indexOf("-"));
                            line_start = Integer.parseInt(myNum);
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            line_start = 1;
                        }
                    }

                    if (DO_INCLUDE_LINE_PARAM && include_line_param.endsWith("-")) {
                        line_end = 999999;
                    }

                    if (DO_INCLUDE_LINE_PARAM && include_line_param.indexOf("-") < include_line_param.length()) {
                        try {
                            String myNum = include_line_param.substring(include_line_param.indexOf("-") + 1);
                            line_end = Integer.parseInt(myNum);
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            line_end = 999999;
                        }
                    }

                    File outputFile = new File(include_file);
                    // An unreadable include file prints a warning, and the DA_INCLUDE line is left
                    // out of the result.
                    if (outputFile.canRead()) {
                        String fileNameRead = outputFile.getAbsolutePath();
                        DaCliMenuObj daMenu = new DaCliMenuObj(fileNameRead);
                         Hashtable h = daMenu.getCommand(include_command);
                         String include_text = (String) h.get("command_args");
                         final String include_text_windows = (String) h.get("command_args_windows");
                        // On Windows the command_args_windows text is used when the included
                        // command has one.
                        if (isWindows && StringUtils.notEmpty(include_text_windows)) {
                            include_text = include_text_windows;
                        }

                        String[] lines_text;
                        if (DO_INCLUDE_LINE_PARAM) {
                            lines_text = StringUtils.getLinesFromString(include_text);
                            Debug(" Extracting  lines from include START: " + line_start + " end=" + line_end + " file lines="
                                    + lines_text.length);

                            // The loop also stops at the last line of the text, so a large end
                            // such as 999999 copies through to the end.
                            for (int i = line_start - 1; i < line_end && i < lines_text.length; ++i) {
                                builder.append(lines_text[i] + "\n");
                            }
                        } else {
                            builder.append(include_text + "\n");
                        }
                    } else {
                        System.out.println("WARNING: Could not read DA_INCLUDE file: " + include_file);
                    }
                } else {
                    builder.append(line + "\n");
                }
            }
        } else {
            System.out.println("INFO: No merge needed!");
            builder.append(command_arg);
        }

        // The write uses the whole merged text, and an IOException from it is ignored.
        if (StringUtils.notEmpty(saveFile)) {
            try {
                System.out.println(" ... Saving new merged command to: " + saveFile);
                OsUtils.writeFile(saveFile, builder.toString());
            } catch (IOException e) {
                ;
            }
        }

        return builder.toString();
    }

    /**
     * Wraps the text between an ANSI color escape sequence and the ANSI reset sequence, so output
     * after it returns to the terminal's default attributes.
     */
    public static String toYellowBlue(String outputLine) {
        return "\u001b[1;33;44m" + outputLine + '\u001b' + "[0m";
    }

    /**
     * Returns an empty string unless show_disk_usage is true. When update_disk_usage is true, the
     * usage lookup is called with true; otherwise the no-argument form is used. On Unix the usage
     * line is padded to 78 characters and colored. Elsewhere it is framed by # characters and cut
     * to keep its width.
     */
    public String showDiskUsage() {
        String diskUsage = "";
        int totalSpace = 0;
        String percentUsed = "";
        String show_disk_usage = this.propertiesManager.getProperty("show_disk_usage");

        Debug("--BEGIN showDiskUsage(). show_disk_usage=" + show_disk_usage);
        if ("true".equals(show_disk_usage)) {
             Hashtable u = null;
            String update_disk_usage = this.propertiesManager.getProperty("update_disk_usage");
            Object usageSource = null;
            if ("true".equals(update_disk_usage)) {
                u = this.propertiesManager.getDaOutputDiskUsage(true);
            } else {
                u = this.propertiesManager.getDaOutputDiskUsage();
            }

            if (isUnix) {
                percentUsed = "             [ DA Output Usage: " + u.get("DA_OUTPUT_DIR_BYTES_USED") + ", Free: "
                        + u.get("DA_OUTPUT_FREE_SPACE") + ", %Disk Used: " + u.get("DA_PERCENT_USED_SPACE") + " ]";
                totalSpace = percentUsed.length();
                int lineLength = 78;
                // Padding happens before coloring, so the escape codes do not count toward the 78
                // characters.
                percentUsed = toYellowBlue(StringUtils.padWith(percentUsed, lineLength));
                diskUsage = percentUsed;
            } else {
                 String diskLine = "DA Output Usage: " + u.get("DA_OUTPUT_DIR_BYTES_USED") + ", Free: "
                        + u.get("DA_OUTPUT_FREE_SPACE");
                totalSpace = diskLine.length();
                // Example: a 40-character diskLine cuts the divider to 64 - 40 - 2 = 22
                // characters.
                int lineLength = 64;
                // only the trailing divider is cut so the line keeps its width
                diskUsage = "############# [ " + diskLine
                        + " ] #######################################################################"
                        .substring(0, lineLength - totalSpace - 2);
            }
        }

        return diskUsage;
    }

    /**
     * Resolves a menu name to a path and stores it with setCurrentMenu, adding .xml when it is
     * missing. Candidates are tried in this order: OFFLINE_MODE_DIR joined to the name when that
     * property is set, then an http source that UrlUtils finds, then a readable path, then
     * DA_HOME/menus. Example: db, with no offline directory and no local file, resolves to DA_HOME
     * + FS + menus + FS + db.xml if that file is readable.
     */
    public boolean isValidMenuSource(String source) {
        Debug("--BEGIN isValidMenuSource, source=" + source);
        if (StringUtils.isEmpty(source)) {
            Debug("DA_CLI-00006 : Empty source parameter");
            this.addError("DA_CLI-00006", new Object[] { "" });
            return false;
        } else {
            if (!source.endsWith(".xml")) {
                source = source + ".xml";
            }

             String menuFile = "";
            String offlineMenuDir = this.propertiesManager.getProperty("OFFLINE_MODE_DIR");
            File mFile = new File(source);
            UrlUtils urlUtils = new UrlUtils();
            if (StringUtils.notEmpty(offlineMenuDir)) {
                // The offline directory is joined without a separator and the file is not checked,
                // so the property value must end with its own separator. Example: /menus/ plus
                // db.xml gives /menus/db.xml.
                menuFile = offlineMenuDir + source;
            } else if (source.startsWith("http") && urlUtils.doesUrlExists(source, "")) {
                menuFile = source;
            } else if (mFile.canRead()) {
                menuFile = source;
            } else {
                 String menusDir = DA_HOME + FS + "menus";
                File mFile2 = new File(menusDir + FS + source);
                if (mFile2.canRead()) {
                    menuFile = mFile2.getAbsolutePath();
                }
            }

            Debug("source=" + menuFile);
            // When no candidate is found, DA_CLI-00007 is reported with the empty name.
            if (StringUtils.isEmpty(menuFile)) {
                Debug("DA_CLI-00007 : Invalid source to start " + menuFile);
                this.addError("DA_CLI-00007", new Object[] { menuFile });
                return false;
            } else {
                this.setCurrentMenu(menuFile);
                return true;
            }
        }
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void preFlightChecks() {
    }

    /**
     * Resolves command_prompt0 through command_prompt19 in h one by one and writes each answer
     * into the command args. A prompt's third pipe-separated part picks its kind. PREREQ_ runs
     * another menu command and offers its output lines as choices. LOV: offers a static list
     * separated by semicolons. Anything else is a plain prompt handled by replacePromptSaveRepeat.
     * Answers collected in preHashValues fill %%KEY%% tokens in later prompts. Each prompt's
     * errors are logged at finer and that prompt is skipped.
     */
    @Deprecated
	public Hashtable replaceCommandArgsPrompts(Hashtable h, DaCliMenuObj menuObj) {
        int i = 0;
        final String typeUIType = this.propertiesManager.getUI_TYPE();
        new DaAdminUtils();
        ExecutionEngine executionEngine = new ExecutionEngine();
        Debug("--BEGIN replaceCommandArgsPrompts()");
        String setFile = "";
        String returnInput = "";
        String[] promptInput = null;
        String command_type = "";
        String promptKey = "";
        Map preHashValues = new HashMap();
        preHashValues.clear();
        Object preRqCommand= null;
        Object preRqPrompt = null;
        int preRqCount = 0;
        Object menu = null;
        // A fresh menu object on the same file supplies the prerequisite commands, whose tables
        // are changed below.
        DaCliMenuObj tmpMenuObj = new DaCliMenuObj(menuObj.getCurrentFile().getAbsolutePath());
        Hashtable selectedHash = tmpMenuObj.getCommand((String) h.get("command_menu"));

        for (i = 0; i < 20; ++i) {
            try {
                if (StringUtils.notEmpty((String) h.get("command_prompt" + i))) {
					String cmdPromptOriginal = (String) h.get("command_prompt" + i);
					String cmdPrompt = this.propertiesManager.updateWithPropertiesManagerValues(cmdPromptOriginal);
					
                    Debug("\n ##### TOP for each prompts command_prompt" + i + ", cmdPrompt=" + cmdPrompt);
                     String[] p = OsUtils.SplitData(cmdPrompt, "[|]");
                    setFile = "";
                    boolean normalPrereq = false;
                    boolean staticLov = false;
                     String staticLvl = "";
                    String staticLovList = "value";
                    String staticLovReturn = "all";
                    String promptKeyValue = "";
                    String selectedHashCommand = "";
                     Boolean sameCommand = false;
                    String allCmdsString = "";
                    String[] promptParts = p;
                    int partCount = p.length;

                    for (int partIdx = 0; partIdx < partCount; ++partIdx) {
                        String s = promptParts[partIdx];
                        allCmdsString = allCmdsString + "\n  " + s;
                    }

                    Debug("\nprompts command_prompt" + allCmdsString);
                    // Only a three-part spec can be a prerequisite or a list; any other shape is a
                    // plain prompt.
                    if (p != null && p.length == 3 && p[2].startsWith("PREREQ_")) {
                        String prereqSpec = p[2];
                        normalPrereq = true;
                    } else if (p != null && p.length == 3 && p[2].startsWith("LOV:")) {
                        staticLov = true;
                        // LOV:name: returns the part before =, LOV:all: returns the whole line,
                        // and anything else returns the part after =. Semicolons become line
                        // breaks, so each item becomes one option.
                        if (p[2].startsWith("LOV:name:")) {
                            staticLovList = "name";
                            staticLvl = p[2].replaceAll("LOV:name:", "");
                            staticLvl = staticLvl.replaceAll(";", "\n");
                        } else if (p[2].startsWith("LOV:all:")) {
                            staticLovList = "all";
                            staticLvl = p[2].replaceAll("LOV:all:", "");
                            staticLvl = staticLvl.replaceAll(";", "\n");
                        } else {
                            staticLovList = "value";
                            staticLvl = p[2].replaceAll("LOV:value:", "");
                            staticLvl = staticLvl.replaceAll(";", "\n");
                        }
                    }

                    Debug("... setup:  staticLovReturn=" + staticLovList + " staticLovList=" + staticLvl);
                    String prereqValue;
                    String prereqValueFixing;
					String prereqCommand;
					final String prereqReturnType;
					String prereqPrompt;
                    Hashtable prereqHash;
					
                    String outputFix;
					
                    if (!normalPrereq && !staticLov) {
                        Debug("2) NORMAL NON-PREREQ: " + cmdPrompt);
                        // Earlier answers replace %%KEY%% tokens in both the prompt and the static
                        // list, so a later prompt can show a value chosen before it. Example:
                        // preHashValues holding DB=db1 turns 'Schema in %%DB%%' into 'Schema in
                        // db1'.
                        if (preHashValues.size() > 0) {
                          Debug("2.1) TOKENIZED if other prereqs in preHashValues.size():  " + preHashValues.size());
                            Iterator keyIterator = preHashValues.keySet().iterator();

                            while (keyIterator.hasNext()) {
                                promptKey = "";
                                prereqValue = "";
                                prereqValueFixing = "";

                                try {
                                    promptKey = (String) keyIterator.next();
                                    Debug("key=" + promptKey);
                                    prereqValue = (String) preHashValues.get(promptKey);
                                    Debug("value=" + prereqValue);
                                } catch (NullPointerException e) {
                                    this.logger.finer("Exec.Engine tokenize, NPE: " + e.toString());
                                }

                                Debug(" ... UNIX INTERATE: " + promptKey + " val: " + prereqValue + "\n... fixing: "
                                        + prereqValueFixing);
								if (StringUtils.notEmpty(promptKey) && StringUtils.notEmpty(prereqValue)) {
                                cmdPrompt=cmdPrompt.replace("%%" + promptKey + "%%", prereqValue);
                                staticLvl = staticLvl.replace("%%" + promptKey + "%%", prereqValue);
								}else Debug(" ERROR: UNIX INTERATE: " + promptKey + " val: " + prereqValue + "\n... fixing: "
                                        + prereqValueFixing);
                            }
                        }
						String[] promptResult = this.replacePromptSaveRepeat(cmdPrompt, promptInput, preHashValues);
                        promptInput = promptResult;
                    } else {
						if (staticLov) {
							Debug("1) MATCHED staticLov: " + cmdPrompt + " static lov: "+staticLov);
							prereqReturnType = staticLovList;
							prereqCommand = p[0];
							prereqPrompt=p[1];
							prereqHash=selectedHash;
							}
						else{
							// For PREREQ_ specs, the part before the first colon names the command
							// to run, and the part after it is the return type. Example:
							// PREREQ_DBS:value runs PREREQ_DBS and returns values.
							prereqCommand = p[2].substring(0, p[2].indexOf(":"));
							prereqPrompt = p[1];
							prereqHash = tmpMenuObj.getCommand(prereqCommand);
							Debug("1) MATCHED prereqInput: " + cmdPrompt + " normal: "+normalPrereq);
							prereqReturnType=p[2].substring(p[2].indexOf(":") + 1);
							// sameCommand forces the args rebuild below even when there are no
							// earlier answers.
							sameCommand = true;
						}
							
                        Debug(" ... COMMAND: " + prereqCommand + " TYPE: " + prereqReturnType);
                        if (preHashValues.size() > 0 || sameCommand) {
                            Debug("preHashValues > 0 ");
                            String args_text = "";
                            // Windows args are used only when they have at least two characters;
                            // otherwise command_args is used. The chosen text is stored under both
                            // keys.
                            if (isWindows) {
                                args_text = (String) prereqHash.get("command_args_windows");
                            }

                            if (args_text == null || args_text.length() < 2) {
                                args_text = (String) prereqHash.get("command_args");
                            }

                            args_text = this.propertiesManager.updateWithPropertiesManagerValues(args_text);
                            cmdPrompt = this.propertiesManager.updateWithPropertiesManagerValues(cmdPrompt);
                            prereqPrompt = this.propertiesManager.updateWithPropertiesManagerValues(prereqPrompt);
                            prereqHash.put("command_args", args_text);
                            prereqHash.put("command_args_windows", args_text);
                            Debug("command_args: " + prereqHash.get("command_args_windows"));
                            Debug("command_args_windows: " + prereqHash.get("command_args_windows"));
                        }

                        Debug("#### 3) NEW command_args  cmdPrompt=" + cmdPrompt);
                        Debug("#### 3) NEW command_args  prereqPrompt=" + prereqPrompt);
						 boolean switchedUiType = false;
                        // The two interactive UI types are switched to batch while the
                        // prerequisite runs and are restored right after it.
                        if (this.propertiesManager.getUI_TYPE().equals("command_menus") || this.propertiesManager.getUI_TYPE().equals("command_cli")) {
                            Debug("replaceCommandArgsPrompts = STARTING UI_TYPE " + typeUIType);
                            this.propertiesManager.setUI_TYPE("batch");
                            switchedUiType = true;
                        }

						
                        Debug(" ...      COMMAND: " + prereqCommand + " TYPE: " + prereqReturnType);
                        Debug("#### 4) ABOUT TO RUN: " + prereqHash.get("command_args"));
                        if (staticLov) {
                            Debug("#### 4.1) ABOUT TO USE STATIC LOV: " + staticLvl);
                            outputFix = staticLvl;
                        } else {
                            outputFix = executionEngine.runCommand(prereqHash, prereqCommand, tmpMenuObj);
                        }

                        Debug("#### Command LOV Output: " + outputFix);
                        Debug("#### tmpType=" + switchedUiType + " typeUIType=" + typeUIType);
                        if (switchedUiType) {
                            this.propertiesManager.setUI_TYPE(typeUIType);
                            Debug("#### replaceCommandArgsPrompts set back to UI_TYPE_COMMAND_LINE = " + typeUIType);
                        }
                          String[] outputLines = StringUtils.getLinesFromString(outputFix, false);
                        int endOfOptions = 0;
                        int matchAllIndex = 0;
                        // Lines starting with WARNING: are not options. The rest are counted and,
                        // when there is more than one line, listed and numbered from 1. A line
                        // containing 'all of the above', in any case, sets the match-all flag.
                        for (int i2 = 0; i2 < outputLines.length; ++i2) {
                            if (!outputLines[i2].startsWith("WARNING:")) {
                                if (outputLines.length > 1) {
									if(i2 == 0) System.out.println("");
                                    System.out.println("    " + (i2 + 1) + ") " + outputLines[i2]);
                                }
                                if (outputLines[i2].toLowerCase().indexOf("all of the above") >= 0) {
                                    matchAllIndex = 1;
                                }
                                ++endOfOptions;
                            }
                        }
                        String[] prereqLineChoices = new String[0];
                        prereqPrompt = StringUtils.rtrim(prereqPrompt);
                        Debug("" + Arrays.toString(outputLines));
                        Debug(" ...count_check=" + endOfOptions);
						
						if(endOfOptions != 0 ){
							// A single option is picked without asking. If it holds '=', its split
							// value is also written into the command args and the session wallet
							// at once.
							if (endOfOptions == 1) {
								promptInput = new String[]{prereqCommand, "1"};
								prereqLineChoices = StringUtils.makeStringToArray(promptInput[1]);
																						
								if(outputLines.length > 0 && outputLines[0].contains("=")) {
									String defaultValue = this.getSplitPrereq(cmdPrompt, prereqReturnType, outputLines[0], prereqCommand);
									Debug("Default value for " + prereqCommand + "="+defaultValue);
									h = executionEngine.updateCommandArgs(h, prereqCommand, defaultValue.toString());
									this.propertiesManager.addToSessionWallet(prereqCommand, defaultValue.toString());
								}
								System.out.println("\n  " + prereqPrompt + "\n    ... " + outputLines[0].trim() + "\n  ==>    Note: Only one choice available, auto-selected:" + promptInput[1].toString());
							} else {
								boolean answerValidEnough = true;
								int ifTryCount = 0;

								// answerValidEnough holds isInvalidChoice's result, so the loop
								// repeats while a choice is invalid, for up to 20 tries. Only in
								// command_menus does an invalid choice print a message and stop
								// checking the remaining choices.
								while(answerValidEnough && ifTryCount < 20) {
									++ifTryCount;
									Debug("passingToGUP=" + prereqCommand + "|" + prereqPrompt + "|");
									promptInput = this.getUserPromptInput(prereqCommand + "|" + prereqPrompt + "|");
									System.out.println("# # USER ENTERED: "+promptInput);
								
									prereqLineChoices = StringUtils.makeStringToArray(promptInput[1]);
									System.out.println("");
									for(String c: prereqLineChoices){
									answerValidEnough = isInvalidChoice(c, endOfOptions);
									if ("command_menus".equals(this.propertiesManager.getUI_TYPE()) && answerValidEnough ){
										System.out.println("Not a valid option:" + c);
										System.out.println("Please make a valid selection!");
										break;
										}
									}
								}
							}
						}
                      
                        int j = 0;
					
                        if (endOfOptions == 0) {
                            prereqLineChoices = new String[0];
                        } else if (matchAllIndex != 0 && Arrays.asList(prereqLineChoices).contains(Integer.toString(endOfOptions))) {
							
                            // Picking the last, match-all option expands to every option before
                            // it. Example: options a=1, b=2 and All of the above give endOfOptions
                            // 3, and choosing 3 becomes choices 1 and 2.
                            prereqLineChoices = new String[endOfOptions - 1];
							
							try {
								for(int i3 = 0; i3 < endOfOptions-1;i3++){
									prereqLineChoices[i3]=Integer.toString(i3 + 1);
								}
							}catch (Exception e){}
							
                        }

                        int prereqLineChoicesSize = prereqLineChoices.length;
                        Debug("selectedItemsSize=" + prereqLineChoicesSize);
                        // Each chosen number indexes outputLines from 1. Several choices are
                        // joined with commas under the prerequisite command's name; for example,
                        // values 1 and 2 give '1,2'. Static lists also write each choice straight
                        // into the command args.
                        for (j = 0; j < prereqLineChoicesSize; ++j) {
                            Debug("j is" + j);
                            int prereqLineChoice = Integer.parseInt(prereqLineChoices[j]);
                            Debug("prereqLineChoice>>>" + prereqLineChoice);
                             String splitPrereq = this.getSplitPrereq(cmdPrompt, prereqReturnType, outputLines[prereqLineChoice - 1],
                                        prereqCommand);
                            if (preHashValues.size() > 0 && j > 0) {
                                Debug(" adding to preHash: " + splitPrereq + " and last: " + (String) preHashValues.get(prereqCommand));
                                preHashValues.put(prereqCommand, (String) preHashValues.get(prereqCommand) + "," + splitPrereq);
                            } else {
                                Debug(" adding to preHash: " + splitPrereq);
                                preHashValues.put(prereqCommand, splitPrereq);
                            }

                            Debug("FINAL preHashValues: " + (String) preHashValues.get(prereqCommand));
                            promptInput[1] = (String) preHashValues.get(prereqCommand);
                            Debug(" ... prereqLov tokenize command_args: " + staticLov + " for: prereqCommand: " + prereqCommand);
                            if (staticLov) {
                                h = executionEngine.updateCommandArgs(h, prereqCommand, splitPrereq);
                                this.propertiesManager.addToSessionWallet(prereqCommand, splitPrereq);
                                Debug("... ## STATIC LOV updated command_args: " + h.get("command_args"));
                            }
                        }
                    }
                    Debug("### RETURNED: " + promptInput[1] + " for token: " + promptInput[0]);
                    // Each prompt's final key and answer go to the session wallet, then into the
                    // command args through updateCommandArgs.
                    this.propertiesManager.addToSessionWallet(promptInput[0], promptInput[1]);
                    promptKeyValue = "";
                    if (promptInput[0] != "" && promptInput[1] != "" && promptInput[0].indexOf("DA_FILE_COLLECTED") >= 0) {
                        h.put("DA_FILE_COLLECTED", promptInput[1]);
                    }

                    if (promptInput[0] != "" && promptInput[1] != "" && promptInput[0].indexOf("DA_DIR_COLLECTED") >= 0) {
                        h.put("DA_DIR_COLLECTED", promptInput[1]);
                    }
					
                    if (promptInput[0] != "" && promptInput[1] != "") {
                        h = executionEngine.updateCommandArgs(h, promptInput[0], promptInput[1]);
                    }
                }
            } catch (NullPointerException e) {
                this.logger
                        .finer("Null Pointer Exception: " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName()+ " e="+e);
            } catch (NumberFormatException e) {
                this.logger
                        .finer("Number Format Exception: " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName()+ " e="+e);
            } catch (RuntimeException e) {
                this.logger.finer("Runtime Exception: " + e.getMessage() + " with stack: " + e.toString());
            } catch (Exception e) {
                this.logger.finer("Unknown Exception: " + e.getMessage() + " with stack: " + e.toString());
            }

            // Restored after every prompt, including ones that failed, so an error in one prompt
            // does not leave batch mode set.
            this.propertiesManager.setUI_TYPE(typeUIType);
        }

        Debug("--End replaceCommandArgsPrompts -- RETURN h.command_args: " + h.get("command_args"));
        Debug("--End RETURN h.command_args_windows: " + h.get("command_args_windows"));
        return h;
    }

    /**
     * Picks the part of a selected option line named by the return type. name gives the text
     * before the first =, value gives the text after it up to any next =, and all gives the whole
     * line. Example: db1=/data/db1 gives db1 or /data/db1, and a=b=c asked for its value gives b.
     * A line with no = asked for its value prints an error and returns an empty string; an unknown
     * type also returns an empty string.
     */
    @Deprecated
    public String getSplitPrereq(String p, String prereqReturnType, String prereqSelectedLine, String prereqCommand) {
        Debug("--BEGIN getSplitPrereq");
        Debug("                  p: " + p);
        Debug("   prereqReturnType: " + prereqReturnType);
        Debug(" prereqSelectedLine: " + prereqSelectedLine);
        Debug("      prereqCommand: " + prereqCommand);
        String[] splitPrereq = null;
        String retValue = "";

        try {
            if ("name".equals(prereqReturnType)) {
                splitPrereq = prereqSelectedLine.split("=");
                p.replaceAll(prereqCommand + ":name", splitPrereq[0]);
                retValue = splitPrereq[0];
            } else if ("value".equals(prereqReturnType)) {
                splitPrereq = prereqSelectedLine.split("=");
                p.replaceAll(prereqCommand + ":value", splitPrereq[1]);
                retValue = splitPrereq[1];
            } else if ("all".equals(prereqReturnType)) {
                p.replaceAll(prereqCommand + ":all", prereqSelectedLine);
                retValue = prereqSelectedLine;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("ERROR: Invalid Selection returned." + splitPrereq);
            this.logger.finer("Invalid Selection returned: " + splitPrereq + " " + e.getMessage() + " with stack: " + e.toString());
        }

        Debug("retValue: " + retValue);
        return retValue;
    }

    /**
     * Counts a choice as invalid when it is not an integer or is larger than endOfOptions, and
     * returns true for an invalid choice.
     */
    @Deprecated
	private boolean isInvalidChoice(String input, int endOfOptions) {
        Debug("--BEGIN checkInput input=" + input + " maxChoices=" + endOfOptions);
        int selectedItem = 0;
        boolean notValidNumber = false;

        try {
            selectedItem = Integer.parseInt(input);
        } catch (Exception e) {
            notValidNumber = true;
        }

        if (selectedItem > endOfOptions) {
            notValidNumber = true;
        }

        Debug("selectedItem=" + selectedItem + " notValidNumber=" + notValidNumber);
        return notValidNumber;
    }

       /**
        * Asks for or reuses a plain prompt value, depending on the prefix of its key. SAVE_ONCE
        * reuses a stored property without asking; if none is stored, it asks and keeps the answer
        * as a user property. SAVE_REPEAT always asks, offering the stored value as the default,
        * and keeps the answer as a user property. SAVE_WALLET reads a secret only when none is
        * stored, while REPEAT_WALLET always reads one; either keeps it in the wallet or the
        * session wallet. Any other key asks with the stored default and keeps the answer in the
        * session wallet.
        */
       @Deprecated
	private String[] replacePromptSaveRepeat(String p, String[] promptInput, Map preHashValues) {
        Debug("--BEGIN replacePromptSaveRepeat - prompt=" + p + " promptInput=" + Arrays.toString(promptInput));
        String[] menu_map = null;
        DaAdminUtils dcu = new DaAdminUtils();

        try {
            menu_map = OsUtils.SplitData(p, "[|]");
            Debug("menu_map size: " + menu_map.length);
        } catch (ArrayIndexOutOfBoundsException e) {
            this.logger.severe("Array boundary issue in getting prompts and parsing: " + e.getMessage() + " with stack: "
                    + e.getStackTrace()[0].getMethodName());
        }

        String promptKey = menu_map[0];
        String promptKeyValue = this.propertiesManager.getProperty(promptKey);
        boolean useWallet = this.propertiesManager.isWalletUsed();
        Debug("### IS WALLET USED: " + useWallet);
        Debug("promptKey:" + promptKey + " promptKeyValue:" + promptKeyValue);
        if (promptKey.startsWith("SAVE_ONCE")) {
            if (StringUtils.notEmpty(promptKeyValue)) {
                Debug(promptKey + ", OK: Have property: " + promptKeyValue);
                promptInput = new String[] { promptKey, promptKeyValue };
            } else {
                promptInput = this.getUserPromptInput(p);
                if (promptInput[0] != "" && promptInput[1] != "") {
                    this.propertiesManager.addUserProperty(promptInput[0], promptInput[1]);
                    preHashValues.put(promptInput[0], promptInput[1]);
                }
            }
        } else if (promptKey.startsWith("SAVE_REPEAT")) {
            if (StringUtils.notEmpty(promptKeyValue)) {
                p = promptKey + "|" + menu_map[1] + "|" + promptKeyValue;
                Debug("SAVE_REPEAT prompt=" + p);
            }

            promptInput = this.getUserPromptInput(p);
            if (promptInput[0] != "" && promptInput[1] != "") {
                this.propertiesManager.addUserProperty(promptInput[0], promptInput[1]);
                preHashValues.put(promptInput[0], promptInput[1]);
            }
        } else if (promptKey.startsWith("SAVE_WALLET") || promptKey.startsWith("REPEAT_WALLET")) {
            String newValue = "";
            Debug("In SAVE_WALLET|REPEAT_WALLET: promptKeyValue=" + promptKeyValue);
            if (promptKey.startsWith("REPEAT_WALLET") || StringUtils.isEmpty(promptKeyValue)) {
                newValue = this.readSecuredInput("  " + menu_map[1] + "");
                if (StringUtils.notEmpty(newValue) && StringUtils.notEmpty(promptKey)) {
                    if (useWallet) {
                        Debug("### Adding to wallet: " + promptKey);
                        dcu.setWalletProperties(promptKey, newValue);
                    } else {
                        Debug("### Adding to session wallet: " + promptKey);
                        this.propertiesManager.addToSessionWallet(promptKey, newValue);
                    }

                    promptKeyValue = newValue;
                    String[] walletInput = new String[] { promptKey, promptKeyValue };
                }
            }

            if (StringUtils.notEmpty(promptKeyValue)) {
                Debug(promptKey + ", OK: Have property: " + promptKeyValue);
                promptInput = new String[] { promptKey, promptKeyValue };
            } else {
                // With no value, the answer becomes a single space rather than an empty string.
                promptInput = new String[] { promptKey, " " };
            }
        } else {
            if (StringUtils.notEmpty(promptKeyValue)) {
                p = promptKey + "|" + menu_map[1] + "|" + promptKeyValue;
            }

            promptInput = this.getUserPromptInput(p);
            if (promptInput[0] != "" && promptInput[1] != "") {
                this.propertiesManager.addToSessionWallet(promptInput[0], promptInput[1]);
                preHashValues.put(promptInput[0], promptInput[1]);
            }
        }

        return promptInput;
    }

    /**
     * Runs a command through executeCommand, checks its output for the engine's 'could not read
     * command' marker, then processes it as runCommandMenu does, but without the batch check.
     * Assigning errList changes only the local parameter, so callers read errors through
     * getErrList.
     */
    @Deprecated
    public boolean runCommand(String command_menu, String xml_file, ArrayList errList) {
        Debug("--BEGIN CliUtils.runCommand - command_menu: " + command_menu + " file: " + xml_file + " errList=" + errList);
        String executeOutput = "";
        boolean normalOutput = false;

        try{

            if (!this.executeCommand(command_menu, xml_file)) {
                errList = this.getErrList();
                return normalOutput;
            }

            executeOutput = this.getExecuteOutput();
            String errorPrefix = "ERROR : Could not read command: ";
            if (executeOutput.indexOf(errorPrefix) > -1) {
                String errorDetail = executeOutput.replace(errorPrefix, "");
                if (errorDetail.length() > 0) {
                    String[] errorParts = OsUtils.SplitData(errorDetail, "[|]");
                    if (errorParts.length == 2) {
                        String errorOutputCmd = errorParts[0];
                        String errorOutputFile = errorParts[1];
                        Debug("errorOutputCmd=" + errorOutputCmd + " errorOutputFile=" + errorOutputFile);
                        if (StringUtils.notEmpty(errorOutputCmd) && StringUtils.notEmpty(errorOutputFile)) {
                            this.addError("DA_CLI-00001", new Object[] { errorOutputCmd, errorOutputFile });
                            return false;
                        }
                    }
                }
            }

            normalOutput = true;
            if (StringUtils.notEmpty(executeOutput) && this.getActiveCommandMap() != null) {
                this.processCmdOutput(this.getExecuteOutput(), xml_file, this.getActiveCommandMap());
            } else {
                this.logger.finer("Problem running command in file");
                Debug("No Output issue running command: " + command_menu + " in file: " + xml_file);
            }
        } catch (NullPointerException e) {
            Debug("Null pointer exception in: runCommand " + e.toString());
            this.addErrorObj("DA_CLI-00005", (Object[]) null, (String) null, (Object[]) null, e, false, true);
		}

        return normalOutput;
    }

      /**
       * Resolves, parses and runs one command, storing the output for getExecuteOutput. The file
       * gets .xml added. Unless it is an http URL that UrlUtils finds, it must be readable as
       * given or under a menus directory relative to the working directory. The remaining steps
       * follow runCommandMenu: at least three table entries, required properties before and after
       * tokenizing, and a sentinel message with false on empty output.
       */
      @Deprecated
    public boolean executeCommand(String command_menu, String file) {
        Debug("--BEGIN executeCommand command_menu=" + command_menu + " file=" + file);
        ExecutionEngine executionEngine = new ExecutionEngine();
        String menuFile = "";
        if (StringUtils.isEmpty(file)) {
            this.addError("DA_CLI-00000", new Object[] { file });
            return false;
        } else {
            if (!file.endsWith(".xml")) {
                file = file + ".xml";
            }

            File mFile = new File(file);
            UrlUtils urlTool = new UrlUtils();
            // A non-http name, or an http name whose URL check fails, is treated as a local path.
            if (!StringUtils.notEmpty(file) || !file.startsWith("http") || !urlTool.doesUrlExists(file, "")) {
                if (!mFile.canRead()) {
                    mFile = new File("menus" + FS + file);
                    if (!mFile.canRead()) {
                        this.addError("DA_CLI-00000", new Object[] { mFile.getAbsolutePath() });
                        return false;
                    }

                    menuFile = mFile.getAbsolutePath();
                    file = menuFile;
                }
            } else {
                Debug("### USING URL to run remote menu: " + file);
            }

            DaCliMenuObj menuObj = new DaCliMenuObj();
            if (!menuObj.setupMenuFile(file)) {
                this.addError("DA_CLI-00002", new Object[] { file, menuObj.getXmlFileErrors() });
                return false;
            } else {
                Hashtable selectedHash = new Hashtable();

                try {
                    selectedHash = menuObj.getCommand(command_menu);
                    if (selectedHash == null || selectedHash.size() < 3) {
                        Debug(" selectedHash = null or < 3 fields in the command " + command_menu);
                        this.addError("DA_CLI-00001", new Object[] { command_menu, file });
                        return false;
                    }

                    this.setActiveCommandMap(selectedHash);
                } catch (NullPointerException e) {
                    // As in runCommandMenu, only a NullPointerException from the lookup is caught,
                    // and the empty table is used from here on.
                    Debug("Null pointer exception in: executeCommand " + e.toString());
                }

                DaAdminUtils utils = new DaAdminUtils();
                utils.setMenuHeaderInPropMan(menuObj, true);
                this.getRequiredProperties((String) selectedHash.get("command_menu"), null);
                Hashtable tmpHash = this.tokenizeCommand(selectedHash, menuObj);
                Debug("Selected hash1:" + (String) selectedHash.get("command_menu"));
                Debug("tmpHash after tokenizeCommand() command_args: " + tmpHash.get("command_args"));
                Debug("tmpHash after tokenizeCommand() platform_cmd: " + tmpHash.get("platform_cmd"));
                DaCliMenuObj tmpMenuObj = executionEngine.getPostTokenizedTmpMenuObj(tmpHash);
                this.getRequiredProperties((String) selectedHash.get("command_menu"), tmpMenuObj);
                Debug("#### Dumping tmpHash:\n");
                Debug(CollectionUtils.dumpHashTableToString(tmpHash));
                String runOutput = "";
                runOutput = executionEngine.runCommand(tmpHash, file, menuObj);
                if (runOutput.length() == 0) {
                    this.setExecuteOutput("lastRunOutput is null .Error creating output");
                    return false;
                } else {
                    this.setExecuteOutput(runOutput);
                    return true;
                }
            }
        }
    }

       /**
        * Overload with no menu file, so prompts are not processed.
        */
       @Deprecated
    public Hashtable tokenReplacements(Hashtable h) {
        return this.tokenReplacements(h, "");
    }

       @Deprecated
	public Hashtable tokenReplacements(Hashtable h, String menu_xml_file) {
        DaCliMenuObj tmpMenuObj = null;
        if (StringUtils.notEmpty(menu_xml_file)) {
            tmpMenuObj = new DaCliMenuObj(menu_xml_file);
        }

        return this.tokenReplacements(h, tmpMenuObj);
    }

       /**
        * Follows the same steps as tokenizeCommand but rewrites command_args instead of
        * platform_cmd. command_type and command_args must both be present, or a
        * NullPointerException is raised. On Windows, when windows args exist, the merge reads and
        * writes command_args_windows. Prompts run whenever a menu object is given, whatever the UI
        * type. The platform command is taken after the prompts, and both it and command_args get
        * property substitution.
        */
       @Deprecated
	public Hashtable tokenReplacements(Hashtable h, DaCliMenuObj menuObj) {
        Debug("--BEGIN CliUtils.tokenReplacements - start - + UI_TYPE " + this.propertiesManager.getUI_TYPE());
        ExecutionEngine executionEngine = new ExecutionEngine();
        Object command = null;
        String command_type = (String) h.get("command_type");
        String command_args = (String) h.get("command_args");
        String command_args_windows = (String) h.get("command_args_windows");
        Debug("tokenReplacements().STARTING WITH: " + command_args);
        Hashtable tokenHash = new Hashtable(h);
        if (command_type.toLowerCase().equals("rda") && command_args.toLowerCase().equals("collect")) {
             String str_args = "";
            str_args = executionEngine.lookupTargetCollection();
            tokenHash.put("command_args", str_args);
        }

        if (command_args.indexOf("DA_INCLUDE[") > -1) {
            if (isWindows && StringUtils.notEmpty(command_args_windows)) {
                command_args = command_args_windows;
                System.out.println("UPDATED COMMAND_ARGS TO WINDOWS: " + command_args);
            }

            Debug("... DA INCLUDE[ command args found ] need to merge starting with: " + command_args);
            command_args = this.mergeCommandIncludes(command_args);
            if (isWindows && StringUtils.notEmpty(command_args_windows)) {
                tokenHash.put("command_args_windows", command_args);
            } else {
                tokenHash.put("command_args", command_args);
            }

            Debug("... NEW DA INCLUDE[] TEXT AFTER MERGE=" + command_args);
        }

        if (menuObj != null) {
            tokenHash = this.processPrompts(tokenHash, menuObj);
        }

        String str_cmd = executionEngine.getPlatFormCommand(tokenHash);
        tokenHash.put("command_args", this.propertiesManager.updateWithPropertiesManagerValues((String) tokenHash.get("command_args")));
        tokenHash.put("platform_cmd", this.propertiesManager.updateWithPropertiesManagerValues(str_cmd));
        Debug("tokenReplacements().ENDING WITH: " + str_cmd);
        Debug("--End CliUtils.tokenReplacements - UI_TYPE " + this.propertiesManager.getUI_TYPE());
        return tokenHash;
    }

       /**
        * Runs one command for batch use, looking in the menus directory first, then at the path as
        * given, then at an http name. Every failure inside the run, including the coded DA_SWB
        * errors, is wrapped in a new Exception whose message carries errText and whose cause is
        * the original exception.
        */
       @Deprecated
    public StringBuilder runBatchCommand_old(String xml_file, String run_command_menu, String uiType) throws Exception {
        Debug("--BEGIN runBatchCommand xml_file=" + xml_file + " run_command_menu=" + run_command_menu + " UI_TYPE=" + uiType);
        StringBuilder builder = new StringBuilder();
        ExecutionEngine executionEngine = new ExecutionEngine();
        String errText = "";

        String mDir = "menus" + FS + xml_file;
        boolean gotMenuFileOK = true;
        File mFile = new File(mDir);
        File xmlFile = new File(xml_file);
        // All three sources must fail before DA_SWB-00005 is thrown. An http name is accepted here
        // without being checked.
        if (!mFile.canRead() && !xmlFile.canRead() && !xml_file.startsWith("http")) {
            Debug("DA_SWB-00005 :Build invalid xml_file, input issue, assumes run from DA_HOME ");
            this.addError("DA_SWB-00005", new Object[] { xml_file, run_command_menu });
            errText = this.errorMsg;
            this.logger.info("DA_SWB-00005 - Build invalid xml_file, input issue");
            throw new Exception(errText);
        } else {
            String menuMessage = "Error: Could not find: " + xml_file + " in DA_HOME/menus, full path, or as a URL.";
            String menuType;
            String menuFile;
            if (mFile.canRead()) {
                menuType = "da_menu_directory";
                menuFile = mDir;
            } else if (xmlFile.canRead()) {
                menuType = "da_menu_full_path";
                menuFile = xml_file;
            } else {
                if (!xml_file.startsWith("http")) {
                    Debug("DA_SWB-00005: Build invalid menu type check: " + menuMessage);
                    this.addError("DA_SWB-00005", new Object[] { xml_file, run_command_menu });
                    errText = this.errorMsg;
                    this.logger.info("DA_SWB-00005 - Build invalid menu type (full path, menus/path, url) check: " + menuMessage);
                    throw new Exception(errText);
                }

                menuType = "da_menu_http_url";
                menuFile = xml_file;
            }

			// This method does not put back the UI type it sets here.
			this.propertiesManager.setUI_TYPE(uiType);

			try {
				DaCliMenuObj menuObj = new DaCliMenuObj(menuFile);
				Hashtable selectedHash = menuObj.getCommand(run_command_menu);
				Debug("h->[" + CollectionUtils.dumpHashTableToString(selectedHash) + "]");
				DaAdminUtils utils = new DaAdminUtils();
				utils.setMenuHeaderInPropMan(menuObj, true);
				if (selectedHash == null) {
					this.logger.info("Null hash map after building  menuObj.getCommand on command: " + run_command_menu);
					throw new Exception("Could not read command: " + run_command_menu + " in file: " + mFile.getAbsolutePath());
				} else if (selectedHash == null || selectedHash.get("command_menu") == null) {
					Debug("DA_SWB-00006: Build null command Error input issue.");
					this.addError("DA_SWB-00006", new Object[] { run_command_menu, menuFile });
					errText = this.errorMsg;
					this.logger.info("DA_SWB-00006: Build null command Error input issue on h.get(command_menu) ");
					throw new Exception(errText);
				} else {
					this.setActiveCommandMap(selectedHash);
					// Tokenized without a menu object, so no prompts are shown.
					Hashtable tmpHash = this.tokenizeCommand(selectedHash);
					if (tmpHash.get("platform_cmd") != null) {
						tmpHash.put("command_args", tmpHash.get("platform_cmd"));
						this.logger.info("platform_cmd not null using it for cmd_args: " + tmpHash.get("platform_cmd"));
					}

					String command_menu = (String)tmpHash.get("command_menu");
					String command_title = (String)tmpHash.get("command_title");
					String command_type = (String)tmpHash.get("command_type");
					String command_args = (String)tmpHash.get("command_args");
					this.logger.info("After CliUtils.batchCommandArgsTokenization command_args: " + command_args);
					// Both command_args and command_type must be set; otherwise DA_SWB-00008 is
					// recorded and thrown, and the catch below wraps it.
					if (command_args != null && command_type != null) {
						String command_output_match = (String)tmpHash.get("command_output_match");
						if (command_title == null) {
							command_title = "";
						}

						Debug(1 + ") Running: " + 1 + " command_menu=" + command_menu + ", command_type=" + command_type);
						String runOutput = "";
						runOutput = executionEngine.runCommand(tmpHash, menuFile, menuObj);
						Debug("### OUTPUT:" + runOutput);
						this.logger.info("### CliUtils.runBatchCommand output: " + runOutput);
						Object lastErrors = null;
						// Engine errors are appended to errList, but the output is still returned.
						if (executionEngine.getLastErrorList() != null && executionEngine.getLastErrorList().size() > 0) {
							ArrayList listErr = executionEngine.getLastErrorList();
							this.errList.addAll(listErr);
							this.logger.info("### executionEngine.runCommand had errors: " + runOutput);
							builder.append(runOutput);
						} else {
							builder.append(runOutput);
						}

						return builder;
					} else {
						Debug("DA_SWB-00008:Could not read command_args or command_type.");
						this.addError("DA_SWB-00008", new Object[] { command_args, command_type, menuFile, command_menu });
						errText = this.errorMsg;
						throw new Exception(errText);
					}
				}
			} catch (Exception e) {
				throw new Exception("CliUtils.runBatchCommand unknown Exception: " + errText, e);
			}
		}
	}
}
