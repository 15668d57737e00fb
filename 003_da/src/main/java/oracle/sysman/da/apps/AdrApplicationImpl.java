/*
 * Drives the adrci command-line executable from diagnostic requests and returns its text output. A
 * request map is accepted by setRequestDetails. validateRequirements then resolves the oracle
 * home, SID, middleware home, ADR base, ADR home and executable path, caching them in fields and
 * in the PropertiesManager instance. executeRequest strips any base or home tokens from the action
 * and has parseParams turn the action word and its arguments into adrci script text. That script
 * runs locally through a child process, over SSH when a remote oracle home is given, or through
 * the uidrvci executable. Failures pile up in errorDetailsList, the newest message becomes
 * failureReason, and callers read both after a false or "ERROR" result.
 */
package oracle.sysman.da.apps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.RunOSCommandObj;
import oracle.sysman.da.security.DaSSH;
import oracle.sysman.da.security.SshException;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.Stopwatch;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.XmlUtils;
import oracle.sysman.da.utils.ZipUtils;

/**
 * Debug, isUnix, isWindows and propertiesManager are inherited members rather than fields declared
 * here; the constructor assigns propertiesManager before any getter can dereference it.
 */
public class AdrApplicationImpl extends Constants implements DiagassistApps {
    private Logger logger2 = Logger.getLogger(this.getClass().getName());
    /**
     * Holds only the last value computed by getOutputDirFull, which rebuilds it on every call, so
     * it is never a source of truth on its own.
     */
    private String outputDirFull = "";
    /**
     * Raw request map kept by setRequestDetails; executeRequest reads "action" and
     * "remote_oracle_home" from it and the SSH variant of executeAdrCmd reads "user", "pass",
     * "host", "adr_base" and "adr_home".
     */
    private HashMap requestDetails;
    /**
     * Script prefix of "set base"/"set home" commands built from adrBase= and adrHome= tokens;
     * when it is empty both executors write their own set BASE and set HOME lines from the adrBase
     * and adrHome fields instead.
     */
    private String initCmdArgs = "";
    private String oracleHome = "";
    private String oracleSid = "";
    private String adrBase = "";
    private String adrHome = "";
    private String adrExeCmd = "";
    private String mwHome = "";
    /**
     * Shared scratch value: parseParams clears it on entry and treats any non-empty value at its
     * end as a validation failure, and recordError overwrites it with the translated text.
     */
    private String errorMessage = "";
    /**
     * Supplies sequential ids to ErrorObj entries, starting at 0 and incremented after each use,
     * so ids follow the order errors were recorded on this instance.
     */
    private int errorCounter = 0;
    private ArrayList errorDetailsList = new ArrayList();
    private String failureReason = "";
    /**
     * Set by parseParams for show_base so that cleanupAdrOutput drops "ADR base =" lines; nothing
     * in this class sets it back to false.
     */
    private boolean showBaseCmd = false;

    /**
     * Whitelist of accepted action words; setRequestDetails only lets through an action whose
     * checked word equals one of these names exactly, so a new action needs an entry here as well
     * as a branch in parseParams.
     */
    public static enum PARAMS {
        adr_help,
        adr_help_topic,
        create_report,
        collect,
        custom,
        help,
        ips_add_file,
        ips_add_new_inc,
        ips_create,
        ips_create_gen_fin,
        ips_del_pkg,
        ips_fin_pkg,
        ips_gen,
        ips_get_metadata_xml,
        show_alert_all,
        show_alert_pred,
        show_base,
        show_control,
        show_hmrun,
        show_home,
        show_homepath,
        show_homes,
        show_incdir,
        show_incident_all,
        show_incident_pred,
        show_problem,
        show_report,
        show_tracefile_crit,
        show_tracefile_inc,
        summary,
        purge,
        purge_age,
        purge_inc,
        purge_inc_range,
        purge_type,
        uidrvci,
        version;

        /**
         * Joins every constant name with "|" to form a regex alternation; with constants a, b and
         * c the result would be "a|b|c".
         */
        public static String getListOfParams() {
            String ADRCI_PARAMS = "";
            for (PARAMS element : PARAMS.values()) {
                ADRCI_PARAMS += element + "|";
            }
            // Removes the trailing separator left by the loop; the enum always has constants, so
            // the string is never empty when this runs.
            ADRCI_PARAMS = ADRCI_PARAMS.substring(0, ADRCI_PARAMS.length() -1 );
            return ADRCI_PARAMS;
        }
    }

    /**
     * Binding the singleton here matters because getters such as getAdrBase and getOracleHome read
     * propertiesManager without a null check.
     */
    public AdrApplicationImpl() {
        propertiesManager = PropertiesManager.getInstance();
        Debug("--BEGIN AdrApplicationImpl");
    }

    /**
     * Records the error for callers first and then logs it at severe level; the log line carries
     * the raw errorMsg, not the translated text that recordError stores.
     */
    private void logError(String errorCode, String errorMsg) {
        Debug("--BEGIN addError code=" + errorCode + " msg=" + errorMsg);
        this.recordError(errorCode, errorMsg);
        this.logger2.severe(errorMsg);
    }

    /**
     * Builds an ErrorObj with the next id and asks PropertiesManager for a translated message for
     * the code; when the translation comes back empty the raw errorMsg is used, so with no
     * translation for DA_ADR-00003 and an empty raw message the stored message is also empty.
     */
    private void recordError(String errorCode, String errorMsg) {
        ErrorObj ev = new ErrorObj();
        ev.setId(this.errorCounter++);
        ev.setErrorCode(errorCode);
        this.errorMessage = this.propertiesManager.getTranslatedError(ev.getErrorCode(), errorMsg);
        Debug("errorMsg=" + this.errorMessage);
        String errorMsgFinal = StringUtils.notEmpty(this.errorMessage) ? this.errorMessage : errorMsg;
        ev.setErrorMessage(errorMsgFinal);
        this.errorDetailsList.add(ev);
        // errorDetailsList is passed back to its own setter, so the same list object stays in
        // place; the final message also becomes failureReason, which getFailureReason reports.
        this.setErrorDetailsList(this.errorDetailsList);
        this.setFailureReason(errorMsgFinal);
    }

    @Override
    public boolean setRequestDetails(HashMap hm) {
        Debug("--BEGIN setRequestDetails");
        if (hm == null) {
            this.logError("DA_ADR-00001", "");
            return false;
        }
        this.requestDetails = hm;
        String adr_home_msg = (String)this.requestDetails.get("adr_home");
        String adr_base_msg = (String)this.requestDetails.get("adr_base");
        String oracle_home_remote = (String)this.requestDetails.get("remote_oracle_home");
        // A remote oracle home pushes the requested base and home into PropertiesManager and fills
        // adrExeCmd, so validateRequirements later skips the local isAdrSetup search.
        if (StringUtils.notEmpty(oracle_home_remote)) {
            this.propertiesManager.setAdrBase(adr_base_msg);
            this.propertiesManager.setAdrHome(adr_home_msg);
            this.propertiesManager.setOracle_home(oracle_home_remote);
            // The path is joined with "/" regardless of the local platform because it names a file
            // on the remote host.
            this.setAdrExeCmd(oracle_home_remote + "/bin/adrci");
            Debug(" #### oracle_home_remote=" + oracle_home_remote);
        }
        String ADRCI_PARAMS = PARAMS.getListOfParams();
        String first_line_msg = "";
        String other_lines_msg = "";
        // Every key other than "action" is skipped, and the loop stops right after the action is
        // checked, so at most one value is ever validated.
        Iterator keyIt = this.requestDetails.keySet().iterator();
        while (keyIt.hasNext()) {
            String paramMapKey = keyIt.next().toString();
            if (paramMapKey.equals("first_line"))
                continue;
            if (paramMapKey.equals("other_lines"))
                continue;
            // only the action key is validated
            if (!paramMapKey.equals("action"))
                continue;
            first_line_msg = this.requestDetails.get(paramMapKey).toString();
            // The word taken at index 0 of the action is what must match the whitelist.
            first_line_msg = OsUtils.buildCmdWithParams(first_line_msg, 0);
            Debug("Checking params: " + first_line_msg);
            Debug("List of Params: " + PARAMS.getListOfParams());
            // String.matches anchors the whole string, so "show_homes" passes while "show_homes2"
            // fails even though it begins with a valid name.
            if (!first_line_msg.matches(ADRCI_PARAMS)) {
                //invalid command
                this.logError("DA_ADR-00002", first_line_msg);
                return false;
            }
            break;
        }
        return true;
    }

    @Override
    public boolean validateRequirements() {
        Debug("--BEGIN validateRequirements--");
        DaCliMenuObj.Header daHeader = this.propertiesManager.getDaMenuHeaderClass();
        // A database target needs both an oracle home and a SID, a weblogic_j2eeserver target
        // needs only a middleware home, and any other target skips straight to the ADR base check.
        if (daHeader.isTargetRequired("oracle_database")) {
            this.oracleHome = this.getOracleHome();
            Debug("### oracleHome =" + this.oracleHome);
            if (StringUtils.isEmpty(this.oracleHome)) {
                this.logError("DA_ADR-00003", "");
                return false;
            }
            this.oracleSid = this.getOracleSid();
            Debug("### oracleSid =" + this.oracleSid);
            if (StringUtils.isEmpty(this.oracleSid)) {
                this.logError("DA_ADR-00004", "");
                return false;
            }
        } else if (daHeader.isTargetRequired("weblogic_j2eeserver")) {
            this.mwHome = this.getMwHome();
            Debug("### mwHome =" + this.mwHome);
            if (StringUtils.isEmpty(this.mwHome)) {
                this.logError("DA_ADR-00010", "");
                return false;
            }
        }
        this.adrBase = this.getAdrBase();
        Debug("### adrBase =" + this.adrBase);
        if (StringUtils.isEmpty(this.adrBase)) {
            this.logError("DA_ADR-00005", "");
            return false;
        }
        this.adrHome = this.getAdrHome();
        Debug("### adrHome =" + this.adrHome);
        if (StringUtils.isEmpty(this.adrHome)) {
            this.logError("DA_ADR-00006", "");
            return false;
        }
        boolean adrSetupStatus = false;
        // A path already set, for example by setRequestDetails for a remote home, is accepted
        // without checking that the file exists; isAdrSetup searches the local disk only when no
        // path is set yet.
        this.adrExeCmd = this.getAdrExeCmd();
        Debug("### adrExeCmd =" + this.adrExeCmd);
        if (StringUtils.isEmpty(this.adrExeCmd)) {
            adrSetupStatus = this.isAdrSetup();
            Debug("### adrSetupStatus =" + adrSetupStatus);
            if (!adrSetupStatus) {
                // isAdrSetup sets adrExeCmd only on success, so the message passed here is still
                // the empty path.
                this.logError("DA_ADR-00007", this.adrExeCmd);
                return false;
            }
        }
        return true;
    }

    /**
     * Maps an action string such as "purge_age 60" onto adrci script text ending in a newline. It
     * returns either that script or a message beginning with "ERROR: ", which is also logged under
     * DA_ADR-00008. The collect, ips_get_metadata_xml and ips_create_gen_fin actions run adrci at
     * once and return their output instead of a script.
     */
    public String parseParams(String cmdArgs) {
        Debug("--BEGIN parseParams--");
        Debug("action=" + cmdArgs);
        String finalCmdArgs = "";
        String errorCode = "DA_ADR-00008";
        this.errorMessage = "";
        String arg1 = "";
        String arg2 = "";
        int arg1err = 0;
        int arg2err = 0;
        /*
         * Any parameter/arg which is supposed to be uppercase
         * should be named below
         */
        arg1 = OsUtils.buildCmdWithParams(cmdArgs, 1);
        // An argument that comes back starting with "Error:" counts as missing; its flag is set
        // and the value is blanked so it cannot leak into a command.
        if (arg1.matches("^Error:.*$")) {
            arg1err = 1;
            arg1 = "";
        } else if (cmdArgs.matches("^(show_(base|hmrun|incident_all|incident_pred|incdir)|adr_help_topic).*$")) {
            arg1 = arg1.toUpperCase();
        }
        Debug("firstArg=" + arg1);
        // The second argument is looked up only when the first has no double quote, so a quoted
        // predicate is never split into a second word.
        if (arg1.indexOf("\"") == -1) {
            arg2 = OsUtils.buildCmdWithParams(cmdArgs, 2);
            // For actions outside this list the second argument is blanked, so purge_age and
            // similar actions ignore anything after their first argument.
            if (arg2.matches("^Error:.*$")) {
                arg2err = 1;
            } else if (cmdArgs.matches("^(show_(incident_all|incident_pred|tracefile_crit|tracefile_inc|incdir)|purge_type|purge_inc_range|ips_add_file).*$")) {
                arg2 = arg2.toUpperCase();
            } else {
                arg2 = "";
            }
            Debug("secondArg=" + arg2);
        }
        // Branches test prefixes in order, so a shorter action name listed earlier would swallow a
        // longer one; ips_create and purge_inc therefore use extra conditions to let
        // ips_create_gen_fin and purge_inc_range reach their own branches.
        if (cmdArgs.startsWith("uidrvci")) {
            if (arg1err == 0) {
                finalCmdArgs = arg1;
            } else {
                this.errorMessage = "ERROR: Invalid parameter for uidrvci command.\n Invalid value ( " + arg1 + " ) was specified for uidrvci command.\n";
            }
        } else if (cmdArgs.startsWith("custom")) {
            if (arg1err == 0) {
                // substring(7) skips the word "custom" and the space after it, so "custom show
                // problem" passes "show problem\n" to adrci verbatim.
                finalCmdArgs = cmdArgs.substring(7) + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for custom command.\n Invalid value ( " + arg1 + " ) was specified for ADR command.\n";
            }
        } else if (cmdArgs.startsWith("collect")) {
            // collect runs its own adrci calls and returns their output, bypassing the
            // errorMessage check at the end.
            return this.collect();
        } else if (cmdArgs.startsWith("create_report")) {
            if (arg1err == 0) {
                finalCmdArgs = "create report hm_run " + arg1 + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for create_report command.\n Invalid value ( " + arg1 + " ) was specified for report_name.\n";
            }
        } else if (cmdArgs.startsWith("show_report")) {
            if (arg1err == 0) {
                finalCmdArgs = "show report hm_run " + arg1 + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for show_report command.\n Invalid value ( " + arg1 + " ) was specified for report_name.\n";
            }
        } else if (cmdArgs.startsWith("show_base")) {
            // CURRENT gives a plain "show base", while CLIENT or ADRCI adds a -product option;
            // either way showBaseCmd is raised for cleanupAdrOutput, and any other word is
            // rejected.
            if (arg1.equals("CURRENT")) {
                finalCmdArgs = "show base\n";
                this.setShowBaseCmd(true);
            } else if (arg1.equals("CLIENT") || arg1.equals("ADRCI")) {
                finalCmdArgs = "show base -product " + arg1 + "\n";
                this.setShowBaseCmd(true);
            } else {
                this.errorMessage = "ERROR: Invalid parameter for show_base command.\n Invalid value ( " + arg1 + " ) was specified for product.\n Valid values are current, client or adrci.\n";
            }
        } else if (cmdArgs.startsWith("show_alert_all")) {
            // The first argument must pass StringUtils.isInteger; with 50 the script is "show
            // alert -tail 50\n".
            if (StringUtils.isInteger(arg1)) {
                finalCmdArgs = "show alert -tail " + arg1 + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for show_alert_all command.\nInvalid value ( " + arg1 + " ) was specified for number of lines.\nValid values are positive integers.\n";
            }
        } else if (cmdArgs.startsWith("show_alert_pred")) {
            if (arg1err == 0) {
                finalCmdArgs = "show alert -p " + arg1 + " -term\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for show_alert_pred command.\nInvalid value ( " + arg1 + " ) was specified for predicate string\n";
            }
        } else if (cmdArgs.startsWith("show_control")) {
            finalCmdArgs = "show control\n";
        } else if (cmdArgs.startsWith("show_hmrun")) {
            if (arg1err == 0) {
                // A quoted SHOWALL lists every health-monitor run; any other predicate is passed
                // after -p.
                if (arg1.equals("\"SHOWALL\"") || arg1.equals("\"showall\"")) {
                    finalCmdArgs = "show hm_run\n";
                } else {
                    finalCmdArgs = "show hm_run -p " + arg1.replaceAll("\"", "\\\"") + "\n";
                }
            } else {
                this.errorMessage = "ERROR: Invalid parameter for show_hmrun command.\nInvalid value ( " + arg1 + " ) was specified for predicate string\n";
            }
        } else if (cmdArgs.matches("show_home.*")) {
            Debug("Regex matched show_home(.*) ");
            finalCmdArgs = "show home -all\n";
        } else if (cmdArgs.startsWith("show_incident_all")) {
            // The mode must be BRIEF, BASIC or DETAIL and the count either ALL or an integer;
            // "BRIEF 5" yields "show incident -mode BRIEF -last 5\n".
            if (arg1.matches("BRIEF|BASIC|DETAIL")) {
                if (arg2.equals("ALL")) {
                    finalCmdArgs = "show incident -mode " + arg1 + " -all\n";
                } else if (StringUtils.isInteger(arg2)) {
                    finalCmdArgs = "show incident -mode " + arg1 + " -last " + arg2 + "\n";
                } else {
                    this.errorMessage = "ERROR: Invalid parameter for show_incident_all command.\nInvalid value ( " + arg2 + " ) was specified for number of incidents.\nValid values are positive integers or the word ALL.\n";
                }
            } else {
                this.errorMessage = "ERROR: Invalid parameter for show_incident_all command.\nInvalid value ( " + arg1 + " ) was specified for mode.\nValid values are BASIC, BRIEF or DETAIL.\n";
            }
        } else if (cmdArgs.startsWith("show_incident_pred")) {
            // The predicate here is the second argument, which is only set when the first argument
            // (the mode) has no double quote.
            if (arg1.matches("BRIEF|BASIC|DETAIL")) {
                if (arg2err == 0) {
                    finalCmdArgs = "show incident -mode " + arg1 + " -p " + arg2 + "\n";
                } else {
                    this.errorMessage = "ERROR: Invalid parameter for show_incident_pred command.\nInvalid value ( " + arg1 + " ) was specified for predicate string.\n";
                }
            } else {
                this.errorMessage = "ERROR: Invalid parameter for show_incident_pred command.\nInvalid value ( " + arg1 + " ) was specified for mode.\nValid values are BASIC, BRIEF or DETAIL.\n";
            }
        } else if (cmdArgs.startsWith("show_problem")) {
            finalCmdArgs = "show problem\n";
        } else if (cmdArgs.startsWith("show_tracefile_crit")) {
            // A missing criteria argument records an error message, but the command is still
            // assembled; the message check at the end wins and the command is discarded.
            String relationOption = " ";
            if (arg1err != 0) {
                this.errorMessage = "ERROR: Invalid parameter for show_tracefile_crit command.\nInvalid value ( " + arg1 + " ) was specified for search criteria.\n";
            }
            // A second argument of YES adds -rt; with SHOWALL first the result is "show tracefile
            // -rt  \n" with no criteria.
            if (arg2.equals("YES") || arg2.equals("yes")) {
                relationOption = " -rt ";
            }
            if (arg1.equals("SHOWALL") || arg1.equals("showall")) {
                finalCmdArgs = "show tracefile " + relationOption + " \n";
            } else {
                finalCmdArgs = "show tracefile " + arg1 + relationOption + " \n";
            }
        } else if (cmdArgs.startsWith("show_tracefile_inc")) {
            String relationOption = " ";
            if (arg2.equals("YES") || arg2.equals("yes")) {
                relationOption = " -rt ";
            }
            if (StringUtils.isInteger(arg1)) {
                finalCmdArgs = "show tracefile -i " + arg1 + relationOption + " \n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for show_tracefile_inc command.\nInvalid value ( " + arg1 + " ) was specified for incident ID.\nValid values are positive integers.\n";
            }
        } else if (cmdArgs.startsWith("show_incdir")) {
            // SHOWALL in either position lists all incident directories; otherwise both bounds
            // must be integers, as in "show incdir 10 20\n".
            if (!(arg1.equals("SHOWALL") || arg2.equals("SHOWALL"))) {
                if (StringUtils.isInteger(arg1) && StringUtils.isInteger(arg2)) {
                    finalCmdArgs = "show incdir " + arg1 + " " + arg2 + "\n";
                } else {
                    this.errorMessage = "ERROR: Invalid parameter for show_incdir command.\nInvalid values ( " + arg1 + " and " + arg2 + " )\nwere specified for starting/ending incident ID'.\nValid values are either positive integers or SHOWALL.\n";
                }
            } else {
                finalCmdArgs = "show incdir\n";
            }
        } else if (cmdArgs.startsWith("ips_create") && !cmdArgs.startsWith("ips_create_gen_fin")) {
            if (StringUtils.isInteger(arg1)) {
                finalCmdArgs = "ips create package incident " + arg1 + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for ips_create parameter command.\nInvalid value ( " + arg1 + " ) was specified for incident ID.\nValid values are positive integers.\n";
            }
        } else if (cmdArgs.startsWith("ips_gen")) {
            if (StringUtils.isInteger(arg1)) {
                // The package is written to the absolute path from getOutputDirFull, the adr
                // folder under the configured output directory.
                finalCmdArgs = "ips generate package " + arg1 + " in " + this.getOutputDirFull() + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for ips_gen parameter command.\nInvalid value ( " + arg1 + " ) was specified for package ID.\nValid values are positive integers.\n";
            }
        } else if (cmdArgs.startsWith("ips_add_file")) {
            // The file spec must be present and must not be an integer, and the package id must be
            // one; a file F with package 3 gives "ips add file F package 3\n".
            if (arg1err == 0 && !StringUtils.isInteger(arg1)) {
                if (!StringUtils.isInteger(arg2)) {
                    this.errorMessage = "ERROR: Invalid parameter for ips_add_file command.\nInvalid value ( " + arg2 + " ) was specified for package ID.\nValid values are positive integers.\n";
                } else {
                    finalCmdArgs = "ips add file " + arg1 + " package " + arg2 + "\n";
                }
            } else {
                this.errorMessage = "ERROR: Invalid parameter for ips_add_file command.\nInvalid value ( " + arg1 + " ) was specified for file_spec.\nValid value is fullpath to file.\n";
            }
        } else if (cmdArgs.startsWith("ips_add_new_inc")) {
            if (StringUtils.isInteger(arg1)) {
                finalCmdArgs = "ips add new incidents package " + arg1 + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for ips_add_new_inc parameter command.\nInvalid value ( " + arg1 + " ) was specified for package ID.\nValid values are positive integers.\n";
            }
        } else if (cmdArgs.startsWith("ips_fin_pkg")) {
            if (StringUtils.isInteger(arg1)) {
                finalCmdArgs = "ips finalize package " + arg1 + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for ips_fin_pkg parameter command.\nInvalid value ( " + arg1 + " ) was specified for package ID.\nValid values are positive integers.\n";
            }
        } else if (cmdArgs.startsWith("ips_del_pkg")) {
            if (StringUtils.isInteger(arg1)) {
                finalCmdArgs = "ips delete package " + arg1 + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for ips_del_pkg parameter command.\nInvalid value ( " + arg1 + " ) was specified for package ID.\nValid values are positive integers.\n";
            }
        } else if (cmdArgs.startsWith("ips_get_metadata_xml")) {
            if (arg1err == 0) {
                // Runs adrci at once and returns the metadata output, not a script.
                return this.getMetadataXml(arg1);
            }
            this.errorMessage = "ERROR: Invalid parameter for ips_get_metadata_xml parameter command.\nInvalid value ( " + arg1 + " ) was specified for <filepath>.\nValid values are full path to a file.\n";
        } else if (cmdArgs.startsWith("ips_create_gen_fin")) {
            if (StringUtils.isInteger(arg1)) {
                // Runs the three IPS steps here; executeRequest returns this output directly for
                // this action.
                return this.runIpsCreateGenFin(arg1);
            }
            this.errorMessage = "ERROR: Invalid parameter for ips_create_gen_fin parameter command.\nInvalid value ( " + arg1 + " ) was specified for incident ID.\nValid values are positive integers.\n";
        } else if (cmdArgs.matches("purge$")) {
            finalCmdArgs = "purge\n";
        } else if (cmdArgs.matches("purge_inc(\\s\\d*)?$")) {
            if (StringUtils.isInteger(arg1)) {
                finalCmdArgs = "purge -i " + arg1 + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for purge_inc command.\nInvalid value ( " + arg1 + " ) was specified for incident ID.\nValid values are positive integers.\n";
            }
        } else if (cmdArgs.startsWith("purge_inc_range")) {
            if (StringUtils.isInteger(arg1) && StringUtils.isInteger(arg2)) {
                finalCmdArgs = "purge -i " + arg1 + " " + arg2 + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for purge_inc_range command.\nInvalid value(s) ( " + arg1 + " and " + arg2 + " )\nwere specified for starting/ending incident ID.\nValid values are positive integers.\n";
            }
        } else if (cmdArgs.startsWith("purge_age")) {
            if (StringUtils.isInteger(arg1)) {
                finalCmdArgs = "purge -age " + arg1 + "\n";
            } else {
                this.errorMessage = "ERROR: Invalid parameter for purge_age command.\nInvalid value ( " + arg1 + " ) was specified for age.\nValid values are positive integers.\n";
            }
        } else if (cmdArgs.startsWith("purge_type")) {
            // The age must be an integer and the type one of the listed names (already
            // uppercased); "60 TRACE" gives "purge -age 60 -type TRACE\n".
            if (arg1err != 0 || !StringUtils.isInteger(arg1)) {
                this.errorMessage = "ERROR: Invalid parameter for purge_type parameter command.\nInvalid value ( " + arg1 + " ) was specified for age.\nValid values are positive integers.\n";
            } else if (arg2err != 0 || !arg2.matches("ALERT|INCIDENT|TRACE|CDUMP|HM|UTSCDMP")) {
                this.errorMessage = "ERROR: Invalid parameter for purge_type parameter command.\nInvalid value ( " + arg1 + " ) was specified for type.\nValid values are ALERT,INCIDENT,TRACE,CDUMP,HM,UTSCDMP\n";
            } else {
                finalCmdArgs = "purge -age " + arg1 + " -type " + arg2 + "\n";
            }
        } else if (cmdArgs.equals("adr_help")) {
            finalCmdArgs = "help\n";
        } else if (cmdArgs.startsWith("adr_help_topic")) {
            // Quotes around the topic are removed before it is passed to help.
            String topic = arg1.replaceAll("\"", "");
            finalCmdArgs = "help " + topic + " \n";
        }
        // An action that reached no branch leaves both strings empty, so an empty script is
        // returned without any error.
        if (StringUtils.notEmpty(this.errorMessage)) {
            this.logError(errorCode, this.errorMessage);
            return this.errorMessage;
        }
        Debug("cmdArgs=" + finalCmdArgs);
        return finalCmdArgs;
    }

    @Override
    public StringBuffer executeRequest() {
        String cmdArgs2;
        Debug("--BEGIN executeRequest");
        String cmdArgs = "";
        String action = (String)this.requestDetails.get("action");
        StringBuffer cmdOutput = new StringBuffer();
        String oracle_home_remote = (String)this.requestDetails.get("remote_oracle_home");
        if (StringUtils.notEmpty(oracle_home_remote)) {
            System.out.println("REMOTE ORACLE_HOME=" + oracle_home_remote);
        }
        int adrBase_set_flag = 0;
        int adrHome_set_flag = 0;
        if (action.contains("adrBase=")) {
            String base_tmp = "";
            String base_tmp2 = "";
            // The token value runs up to the next space or the end. The action is cut from one
            // character before the token, which removes the separating space; "show_problem
            // adrBase=/b" becomes "show_problem" with base "/b". The token must therefore not be
            // the first character of the action.
            int firstIndex = action.indexOf("adrBase=");
            int lastIndex = action.indexOf(" ", firstIndex);
            if (lastIndex == -1) {
                lastIndex = action.length();
            }
            String adrBase_tmp = action.substring(firstIndex + "adrBase=".length(), lastIndex);
            // On non-Unix hosts each doubled backslash is collapsed to one, turning "C:\\b" into
            // "C:\b".
            if (!this.isUnix) {
                adrBase_tmp = adrBase_tmp.replaceAll("\\\\\\\\", "\\\\");
            }
            String adrBase2 = adrBase_tmp;
            Debug("fullPathAdrBase=" + adrBase2);
            action = action.substring(0, firstIndex -1) + action.substring(lastIndex);
            File fileAdrBase = new File(adrBase2);
            // An unreadable base still has its token removed from the action but adds no set base
            // command.
            if (fileAdrBase != null && fileAdrBase.canRead()) {
                    adrBase_tmp = "set base " + adrBase_tmp + " ;";
                    cmdArgs = adrBase_tmp;
                    Debug("Setting base, initial cmdArgs is [" + cmdArgs + "]");
                }
        }
        if (action.contains("adrHome=")) {
            String home_tmp = "";
            String home_tmp2 = "";
            int firstIndex = action.indexOf("adrHome=");
            int lastIndex = action.indexOf(" ", firstIndex);
            if (lastIndex == -1) {
                lastIndex = action.length();
            }
            String adrHome2 = action.substring(firstIndex + "adrHome=".length(), lastIndex);
            if (!this.isUnix) {
                adrHome2 = adrHome2.replaceAll("\\\\\\\\", "\\\\");
            }
            // Readability is checked against the resolved adrBase field joined with the relative
            // home, while the set home command uses only the relative value.
            String fullPathAdrHome = this.adrBase + File.separator + adrHome2;
            Debug("fullPathAdrHome=" + fullPathAdrHome);
            action = action.substring(0, firstIndex -1) + action.substring(lastIndex);
            File fileAdrHome = new File(fullPathAdrHome);
            if (fileAdrHome != null && fileAdrHome.canRead()) {
                    if (StringUtils.notEmpty(cmdArgs)) {
                        cmdArgs = cmdArgs + "set home " + adrHome2 + "; ";
                    } else {
                        cmdArgs = "set home " + adrHome2 + "; ";
                    }
                    Debug("Setting home, initial cmdArgs is [" + cmdArgs + "]");
                }
        }
        // A stored prefix is replaced only by a non-empty one, so a prefix from an earlier request
        // stays in force on this instance when a later request has no tokens.
        if (StringUtils.notEmpty(cmdArgs)) {
            this.setInitCmdArgs(cmdArgs);
        }
        Debug("... action=" + action);
        cmdArgs2 = this.parseParams(action);
        Debug("... action returned commandArgs=" + cmdArgs2);
        // Any "ERROR" text in the result stops execution. ips_create_gen_fin already ran inside
        // parseParams, so its output is returned as is.
        if (cmdArgs2.indexOf("ERROR") >= 0 || action.startsWith("ips_create_gen_fin")) {
            return cmdOutput.append(cmdArgs2);
        }
        // With no remote oracle home the script runs locally; otherwise the request map supplies
        // the SSH credentials and remote paths.
        if (cmdArgs2.startsWith("uidrvci")) {
            cmdOutput.append(this.executeUidrvciCmd(cmdArgs2));
        } else if (StringUtils.isEmpty(oracle_home_remote)) {
            cmdOutput.append(this.executeAdrCmd(cmdArgs2, true));
        } else {
            cmdOutput.append(this.executeAdrCmd(this.requestDetails, cmdArgs2, true));
        }
        return cmdOutput;
    }

    @Override
    @Deprecated
    public String runApplication(String action) {
        Debug("---BEGIN runApplication");
        Debug("action=" + action);
        HashMap requestDetail = StringUtils.makeArgsHashmap(action);
        // The stopwatch starts before validation, so the elapsed time logged for ips_gen covers
        // the whole run, not just the adrci call.
        Stopwatch stopWatch = new Stopwatch();
        stopWatch.start();
        String cmdArgs = "";
        String errArgs = "";
        String fileCollectedMsg = "";
        if (this.setRequestDetails(requestDetail) == false) {
            return "ERROR: Invalid command args provided :" + action;
        }
        if (this.validateRequirements() == false) {
            return "ERROR: Missing requirement: " + this.getFailureReason();
        }
        int adrBase_set_flag = 0;
        int adrHome_set_flag = 0;
        if (action.contains("adrBase=")) {
            String base_tmp = "";
            String base_tmp2 = "";
            int firstIndex = action.indexOf("adrBase=");
            int lastIndex = action.indexOf(" ", firstIndex);
            if (lastIndex == -1) {
                lastIndex = action.length();
            }
            String adrBase_tmp = action.substring(firstIndex + "adrBase=".length(), lastIndex);
            if (!this.isUnix) {
                adrBase_tmp = adrBase_tmp.replaceAll("\\\\\\\\", "\\\\");
            }
            String fullPathAdrBase = adrBase_tmp;
            Debug("fullPathAdrBase=" + fullPathAdrBase);
            action = action.substring(0, firstIndex -1) + action.substring(lastIndex);
            File fileAdrBase = new File(fullPathAdrBase);
            if (fileAdrBase != null && fileAdrBase.canRead()) {
                    adrBase_tmp = "set base " + adrBase_tmp + " ;";
                    cmdArgs = adrBase_tmp;
                    Debug("Setting base, initial cmdArgs is [" + cmdArgs + "]");
                }
        }
        if (action.contains("adrHome=")) {
            String home_tmp = "";
            String home_tmp2 = "";
            int firstIndex = action.indexOf("adrHome=");
            int lastIndex = action.indexOf(" ", firstIndex);
            if (lastIndex == -1) {
                lastIndex = action.length();
            }
            String adrHome_tmp = action.substring(firstIndex + "adrHome=".length(), lastIndex);
            if (!this.isUnix) {
                adrHome_tmp = adrHome_tmp.replaceAll("\\\\\\\\", "\\\\");
            }
            // As in executeRequest, the readability test uses the resolved base plus the relative
            // home, while only the relative home goes into the set home command.
            String adrHome2 = this.adrBase + File.separator + adrHome_tmp;
            Debug("fullPathAdrHome=" + adrHome2);
            action = action.substring(0, firstIndex -1) + action.substring(lastIndex);
            File fileAdrHome = new File(adrHome2);
            if (fileAdrHome != null && fileAdrHome.canRead()) {
                    if (StringUtils.notEmpty(cmdArgs)) {
                        cmdArgs = cmdArgs + "set home " + adrHome_tmp + "; ";
                    } else {
                        cmdArgs = "set home " + adrHome_tmp + "; ";
                    }
                    Debug("Setting home, initial cmdArgs is [" + cmdArgs + "]");
                }
        }
        if (StringUtils.notEmpty(cmdArgs)) {
            this.setInitCmdArgs(cmdArgs);
        }
        cmdArgs = this.parseParams(action);
        if (cmdArgs.indexOf("ERROR") > 0) {
            return cmdArgs;
        }
        String cmdOutput = "";
        if (action.indexOf("host=") > -1) {
            cmdOutput = this.executeRequest().toString();
        } else if (action.indexOf("uidrvci") > -1) {
            cmdOutput = this.executeUidrvciCmd(cmdArgs);
        } else {
            cmdOutput = this.executeAdrCmd(cmdArgs, true);
        }
        // The word after "file" in the adrci output, with commas removed, is taken as the package
        // path; output containing "file P.zip," yields "P.zip".
        if (action.startsWith("ips_gen")) {
            String filename = OsUtils.extractNextWord(cmdOutput, "file");
            if (StringUtils.notEmpty(filename)) {
                filename = filename.replaceAll(",", "");
                Debug("stdout=" + cmdOutput);
                fileCollectedMsg = "DA_FILE_COLLECTED=" + filename;
                DaAdminUtils daAdminUtils = new DaAdminUtils();
                String operation = action;
                String category = "adr";
                String cssDetails = "";
                String fileType = "file";
                String finalLocation = "";
                daAdminUtils.logCollectedFiles(category, fileType, filename, finalLocation, cssDetails, operation, stopWatch.stop().getElapsedSecondsString());
            }
        }
        // fileCollectedMsg starts empty and is only ever assigned text, so the DA_FILE_COLLECTED
        // marker appears only when ips_gen found a file name.
        String finalCmdOutput = cmdOutput + (fileCollectedMsg != null ? fileCollectedMsg : "");
        Debug("finalOutput=" + finalCmdOutput);
        return finalCmdOutput;
    }

    public String cleanupAdrOutput(String cmdOutput2) {
        Debug("--BEGIN cleanupAdrOutput");
        String cmdOutputFixed = "";
        StringBuilder cmdOutputFixed2 = new StringBuilder();
        String[] line = OsUtils.linesToArray(cmdOutput2);
        int outputindex = 0;
        for (int i = 0; i < line.length; ++i) {
            String tmpLine = line[i];
            int keyloc = tmpLine.length();
            // && binds tighter than ||, so the length-7 test applies only to the prompt check and
            // the showBaseCmd test applies only to "ADR base =" lines.
            if (tmpLine.contains("adrci>") && keyloc == 7 || tmpLine.contains("ADRCI: Release") || tmpLine.contains("No ADR base") || tmpLine.contains("Copyright") || "".equals(tmpLine.trim()) || tmpLine.contains("ADR base =") && this.isShowBaseCmd()) continue;
            String tmpLine2 = "";
            // A line such as "adrci> DIA-x text" becomes "ADRCI Error: DIA-x text", so adrci
            // errors that share a line with the prompt stay visible.
            if (tmpLine.contains("DIA-") && tmpLine.contains("adrci>")) {
                tmpLine2 = "ADRCI Error: " + tmpLine.replaceAll("adrci>", "").trim();
            } else {
                tmpLine2 = tmpLine.replaceAll("adrci>", "").trim();
            }
            cmdOutputFixed2.append(tmpLine2 + "\n");
            Debug("line Added[" + i + "]=" + tmpLine2);
        }
        Debug("fixedOutput is [" + cmdOutputFixed2.toString() + "]");
        return cmdOutputFixed2.toString();
    }

    /**
     * Runs one command on rhost through DaSSH, which writes the output to a fixed file that is
     * then read back. SshException and IOException are printed to standard error and any other
     * exception is ignored, so on failure the caller gets an empty string rather than an
     * exception.
     */
    public String runSSH(String user, String pwd, String rhost, String cmd) {
        DaSSH ssh = new DaSSH();
        String cmdOutput = "";
        try {
            ssh = new DaSSH(user, pwd, rhost);
            String outfile = "/tmp/ssh_output.txt";
            ssh.executeSshCommand(rhost, cmd, outfile);
            cmdOutput = OsUtils.readTxtFile(outfile);
        }
        catch (SshException e) {
            System.err.println("ERROR: Exception: " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }
        catch (IOException e2) {
            System.err.println("ERROR: Exception: " + e2.getMessage() + " with stack: " + e2.getStackTrace()[0].getMethodName());
        }
        catch (Exception e) {
        }
        return cmdOutput;
    }

    /**
     * SSH variant: overwrites the adrBase and adrHome fields and the PropertiesManager values with
     * the request's adr_base and adr_home, then checks the remote adrci with ls. The script goes
     * through a here-document and the raw output is returned without cleanupAdrOutput.
     */
    public String executeAdrCmd(HashMap base_map, String cmdArgs, boolean beautify) {
        Debug("--BEGIN executeAdrCmd - remote cmdArgs=" + cmdArgs);
        String toRun = "";
        ErrorObj ev = new ErrorObj();
        String user = (String)base_map.get("user");
        String pass = (String)base_map.get("pass");
        String rhost = (String)base_map.get("host");
        String adr_base2 = (String)base_map.get("adr_base");
        String adr_home2 = (String)base_map.get("adr_home");
        String oracle_home2 = (String)base_map.get("remote_oracle_home");
        String adrExeCmd = this.getAdrExeCmd();
        this.adrBase = adr_base2;
        this.adrHome = adr_home2;
        this.propertiesManager.setAdrBase(this.adrBase);
        this.propertiesManager.setAdrHome(this.adrHome);
        String cmdExe = oracle_home2 + "/bin/adrci";
        String testResults = "";
        System.out.println("RUNNING: ls " + cmdExe);
        testResults = this.runSSH(user, pass, rhost, "ls " + cmdExe);
        // Only the shell's "No such file or directory" text counts as a missing executable, so an
        // empty result from a failed SSH call still passes this check.
        if (testResults.indexOf("No such file or directory") > -1) {
            this.logError("DA_ADR-00007", cmdExe);
            return "ERROR: " + ev.formatErrorList(this.errorDetailsList);
        }
        System.out.println(" ... OK: Valid adrci: " + testResults);
        String cmdArgIntro = this.getInitCmdArgs();
        // With no prefix, the script opens with "set BASE b\nset HOME h\n" built from the request
        // values.
        cmdArgIntro = StringUtils.isEmpty(cmdArgIntro) ? "set BASE " + this.adrBase + "\nset HOME " + this.adrHome + "\n" : cmdArgIntro;
        String cmdArgSuffix = "exit\n";
        String ldlibPath = "";
        String adrciCmd = "";
        Debug("About to run: adrciCmd:" + cmdExe + " with params\ncmdArgIntro: " + cmdArgIntro + "\ncmdArgs: " + cmdArgs + "\ncmdArgSuffix: " + cmdArgSuffix);
        // Quoting the here-document delimiter keeps the remote shell from expanding $ and
        // backquotes inside the adrci script. A full run reads "<home>/bin/adrci <<'Zen'", then
        // the prefix, the command and "exit", then the closing Zen line.
        toRun = cmdExe + " <<'Zen'\n" + cmdArgIntro + cmdArgs + "\n" + "exit\n\n" + "Zen\n";
        System.out.println("Running ADR COMMAND:\n" + toRun);
        testResults = this.runSSH(user, pass, rhost, toRun);
        System.out.println("RESULTS: " + testResults);
        return testResults;
    }

    /**
     * Local variant: the script is fed to adrci's standard input with an adjusted environment. The
     * output is cleaned when beautify is true. An exit value of -1 returns a timeout warning, and
     * any other non-zero exit returns a formatted error text instead of output.
     */
    public String executeAdrCmd(String cmdArgs, boolean beautify) {
        Debug("--BEGIN executeAdrCmd");
        RunOSCommandObj runOsCmd = null;
        OsUtils rcs = new OsUtils();
        rcs.setWaitBreak(900);
        StringBuilder errMsg = new StringBuilder();
        ErrorObj ev = new ErrorObj();
        String cmdOutputFinal = "";
        String cmdOutput = "";
        String ldlibPath = "";
        String adrciCmd = this.getAdrExeCmd();
        rcs.setUseShell(true);
        String[] envArray = this.propertiesManager.getAllEnvArray();
        File fileAdrci = new File(adrciCmd);
        // An unreadable executable ends the call with the formatted error list, which includes
        // DA_ADR-00007 and every earlier error.
        if (!fileAdrci.canRead()) {
            this.logError("DA_ADR-00007", adrciCmd);
            return "ERROR: " + ev.formatErrorList(this.errorDetailsList);
        }
        // The library path starts as the directory that holds the adrci executable.
        if (fileAdrci.canRead()) {
            ldlibPath = fileAdrci.getParent();
        } else if (StringUtils.notEmpty(this.propertiesManager.getOsEnvVarValue("LD_LIBRARY_PATH"))) {
            ldlibPath = this.propertiesManager.getOsEnvVarValue("LD_LIBRARY_PATH");
        }
        // Under an agent the UIDRVLIB property wins; otherwise every "rda" in RDA_HOME becomes
        // "instantclient", so "/a/rda" gives "/a/instantclient".
        if (this.propertiesManager.isEmAgent()) {
            String UIDRVLIB_LOC = this.propertiesManager.getProperty("UIDRVLIB");
            if (StringUtils.notEmpty(UIDRVLIB_LOC)) {
                ldlibPath = UIDRVLIB_LOC;
            } else {
                ldlibPath = this.propertiesManager.getRDA_HOME().replaceAll("rda", "instantclient");
            }
        }
        // An unreadable library path is logged as DA_ADR-00009 but the command still runs with the
        // unchanged environment.
        if (!new File(ldlibPath).canRead()) {
            this.logError("DA_ADR-00009", ldlibPath);
        } else {
            envArray = OsUtils.replaceArrayValue(envArray, "LD_LIBRARY_PATH", ldlibPath);
        }
        Debug("LD_LIBRARY_PATH is " + OsUtils.arrayLookup(envArray, "LD_LIBRARY_PATH"));
        // These lines rewrite the adrBase and adrHome fields themselves, so later calls on this
        // instance see the collapsed single-backslash paths.
        if (!this.isUnix) {
            this.adrHome = this.adrHome.replaceAll("\\\\\\\\", "\\\\");
        }
        if (!this.isUnix) {
            this.adrBase = this.adrBase.replaceAll("\\\\\\\\", "\\\\");
        }
        String cmdArgItro = this.getInitCmdArgs();
        // The default prefix ends each set command with a semicolon; for a command "show
        // problem\n" the full input is "set BASE b;\nset HOME h;\nshow problem\nexit\n".
        cmdArgItro = StringUtils.isEmpty(cmdArgItro) ? "set BASE " + this.adrBase + ";\nset HOME " + this.adrHome + ";\n" : cmdArgItro;
        this.logger2.info("set BASE " + this.adrBase + "; set HOME " + this.adrHome);
        String cmdArgSuffix2 = "exit\n";
        Debug("About to run: adrciCmd:Attempting to run:\n" + adrciCmd + " with params\n" + cmdArgItro + cmdArgs + cmdArgSuffix2 + " with ldlib: " + ldlibPath);
        try {
            Debug("Attempting to run:\n" + adrciCmd + " with params\n" + cmdArgItro + cmdArgs + cmdArgSuffix2);
            runOsCmd = rcs.runStreamOneOSCommand(adrciCmd, envArray, this.oracleHome, cmdArgItro + cmdArgs + cmdArgSuffix2);
        }
        catch (IOException e) {
            this.logger2.severe("ERROR: IOException running command: " + adrciCmd + " with params" + cmdArgItro + cmdArgs + cmdArgSuffix2 + ", Exception: " + e);
        }
        catch (Exception e2) {
            this.logger2.severe(e2.getMessage() + " with stack: " + e2.getStackTrace()[0].getMethodName());
        }
        cmdOutput = runOsCmd.getStdOut();
        Debug("cmdOutput=" + cmdOutput);
        StringBuilder warnMsg = new StringBuilder();
        // Three outcomes: exit 0 with output returns it (cleaned when asked), exit -1 is treated
        // as a timeout, and anything else reports stderr, stdout and the exit code together.
        if (cmdOutput != null && runOsCmd.getExitvalue() == 0) {
            Debug("AdrApplicationImpl() was successful running " + adrciCmd + "with params " + cmdArgs + ", Exit value: " + runOsCmd.getExitvalue());
            cmdOutputFinal = beautify ? this.cleanupAdrOutput(cmdOutput) : cmdOutput;
            Debug("finalCmdOutput=[" + cmdOutputFinal + "]");
        } else if (runOsCmd.getExitvalue() == -1) {
            warnMsg.append("\"WARNING:\\n Timeout waiting on command: \"" + adrciCmd + " with params" + cmdArgItro + "\n" + cmdArgSuffix2);
            this.logger2.warning(warnMsg.toString());
        } else {
            errMsg.append("\"ERROR: AdrApplicationImpl STD.ERROR:\\n\"" + runOsCmd.getErrorMsg() + "\nSTD.OUT:\n" + runOsCmd.getStdOut() + "\nEXIT.CODE:\n" + runOsCmd.getExitvalue());
            this.logger2.severe(errMsg.toString());
        }
        // The warning takes precedence over the error text, and an empty string comes back only
        // when neither was built and there was no successful output.
        if (warnMsg.length() > 0) {
            return warnMsg.toString();
        }
        if (errMsg.length() > 0) {
            return errMsg.toString();
        }
        return cmdOutputFinal;
    }

    /**
     * Runs the uidrvci executable found next to adrci, with the base and target home on its
     * command line and cmdArgs sent as its input. A non-zero, non-timeout exit is recorded as
     * DA_ADR-00015, yet stdout is still returned.
     */
    public String executeUidrvciCmd(String cmdArgs) {
        Debug("--BEGIN executeUidrvciCmd");
        String cmdOutput = "";
        String ldlibPath = "";
        RunOSCommandObj runOsCmd = null;
        OsUtils rcs = new OsUtils();
        rcs.setWaitBreak(900);
        rcs.setUseShell(true);
        String[] envArray = this.propertiesManager.getAllEnvArray();
        String adrciCmd = this.getAdrExeCmd();
        // Every "adrci" in the path is replaced, so "/h/bin/adrci" becomes "/h/bin/uidrvci"; a
        // directory name containing "adrci" would change too.
        adrciCmd = adrciCmd.replaceAll("adrci", "uidrvci");
        ldlibPath = "";
        File fileAdrci = new File(adrciCmd);
        if (!fileAdrci.canRead()) {
            this.logError("DA_ADR-00012", "");
            return "ERROR: Could not read uidrvci command: " + adrciCmd;
        }
        if (fileAdrci.canRead()) {
            ldlibPath = fileAdrci.getParent();
        } else if (StringUtils.notEmpty(this.propertiesManager.getOsEnvVarValue("LD_LIBRARY_PATH"))) {
            ldlibPath = this.propertiesManager.getOsEnvVarValue("LD_LIBRARY_PATH");
        }
        if (this.propertiesManager.isEmAgent()) {
            String UIDRVLIB_LOC = this.propertiesManager.getProperty("UIDRVLIB");
            if (StringUtils.notEmpty(UIDRVLIB_LOC)) {
                ldlibPath = UIDRVLIB_LOC;
            } else {
                ldlibPath = this.propertiesManager.getRDA_HOME().replaceAll("rda", "instantclient");
            }
        }
        if (!new File(ldlibPath).canRead()) {
            this.logError("DA_ADR-00009", ldlibPath);
        } else {
            envArray = OsUtils.replaceArrayValue(envArray, "LD_LIBRARY_PATH", ldlibPath);
        }
        Debug("LD_LIBRARY_PATH is " + OsUtils.arrayLookup(envArray, "LD_LIBRARY_PATH"));
        if (!this.isUnix) {
            this.adrBase = this.adrBase.replaceAll("\\\\\\\\", "\\\\");
        }
        if (!this.isUnix) {
            this.adrHome = this.adrHome.replaceAll("\\\\\\\\", "\\\\");
        }
        // With base "/b" and home "diag/x/y" the options read " -uidrv_adrbase=/b
        // -target_adrhome=/b/diag/x/y".
        String uidrvciParams = " -uidrv_adrbase=" + this.adrBase + " -target_adrhome=" + this.adrBase + File.separator + this.adrHome;
        String uidrvciCmd = adrciCmd + uidrvciParams;
        Debug("About to run: uidrvciCmd:" + uidrvciCmd + " " + uidrvciParams + "with ldlib: " + ldlibPath);
        String uidrvci_join = "";
        try {
            runOsCmd = rcs.runStreamOneOSCommand(uidrvciCmd, envArray, this.oracleHome, cmdArgs);
        }
        catch (IOException ie) {
            this.logError("DA_ADR-00013", uidrvciCmd + "\nException: " + ie);
        }
        catch (Exception e) {
            this.logError("DA_ADR-00014", uidrvciCmd + "\nException:" + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }
        cmdOutput = runOsCmd.getStdOut();
        Debug("cmdOutput=" + cmdOutput);
        StringBuilder warnMsg = new StringBuilder();
        if (cmdOutput != null && runOsCmd.getExitvalue() == 0) {
            Debug("executeUidrvciCmd() was successful running " + uidrvciCmd + "Exit value: " + runOsCmd.getExitvalue());
        } else if (runOsCmd.getExitvalue() == -1) {
            Debug("Timeout waiting on command : " + uidrvciCmd);
            warnMsg.append("Timeout waiting on command : " + uidrvciCmd);
        } else {
            this.logError("DA_ADR-00015", "STD.ERROR:" + runOsCmd.getErrorMsg() + "STD.OUT:" + runOsCmd.getStdOut() + "EXIT CODE:" + runOsCmd.getExitvalue());
        }
        if (warnMsg.length() > 0) {
            return warnMsg.toString();
        }
        return cmdOutput;
    }

    /**
     * Packages one incident in two adrci runs. The first creates the package, and its id is taken
     * with OsUtils.extractNextWord using the key "package". The second generates the package into
     * the output directory and finalizes it. The result is both outputs followed by
     * "DA_FILE_COLLECTED=" and the file name from the second output with commas removed; the
     * marker is added even when no name was found.
     */
    public String runIpsCreateGenFin(String argIncID) {
        String cmdOutput;
        String pkgID = "";
        String create_output = "";
        String collectedMsg = "DA_FILE_COLLECTED=";
        String pkgOutCsv = "";
        Debug("--runIpsCreateGenFin");
        StringBuilder sb = new StringBuilder();
        String adrCmd = "ips create package incident " + argIncID + ";\n exit\n";
        create_output = this.executeAdrCmd(adrCmd, true);
        sb.append(create_output);
        pkgID = OsUtils.extractNextWord(create_output, "package");
        adrCmd = "ips generate package " + pkgID + " in " + this.getOutputDirFull() + "\n; ips finalize package " + pkgID + "\n exit\n";
        cmdOutput = this.executeAdrCmd(adrCmd, true);
        pkgOutCsv = OsUtils.extractNextWord(cmdOutput, "file");
        if (StringUtils.notEmpty(pkgOutCsv)) {
            pkgOutCsv = pkgOutCsv.replaceAll(",", "");
        }
        collectedMsg = collectedMsg + pkgOutCsv;
        sb.append(cmdOutput + collectedMsg);
        return sb.toString();
    }

    @Override
    public String getVersion() {
        Debug("---getVersion()");
        RunOSCommandObj runOsCmdObj = null;
        String release = "unknown";
        String adrCmd = "";
        if (this.validateRequirements() == false) {
            return "ERROR: Missing requirement: " + this.getFailureReason();
        }
        adrCmd = "echo;\n";
        String cmdOutput = this.executeAdrCmd(adrCmd, false);
        String[] line = OsUtils.linesToArray(cmdOutput);
        for (int i = 0; i < line.length; ++i) {
            if (line[i].indexOf("ADRCI: Release") < 0) continue;
            release = line[i];
            break;
        }
        if ("unknown".equals(release)) {
            release = "WARNING: Unable to determine the version of ADR.";
        } else {
            // "ADRCI: Release " is 15 characters, so "ADRCI: Release X.Y - Production" gives "X.Y"
            // once the text is cut at the next space; the banner must have a space after the
            // version.
            release = release.substring(15);
            release = release.substring(0, release.indexOf(" "));
        }
        Debug("release is " + release);
        return release;
    }

    /**
     * Finds the incident with the highest id and packages it through runIpsCreateGenFin, or
     * reports that none exists.
     */
    public String collect() {
        if (this.validateRequirements() == false) {
            return "ERROR: Missing requirement: " + this.getFailureReason();
        }
        String adrCmd = "show incident -last 1 -orderby INCIDENT_ID DSC; exit;\n";
        String create_time = "";
        String cmdOutput = this.executeAdrCmd(adrCmd, true);
        // The text after the 11-character CREATE_TIME header is searched for the incident id. When
        // the header row is followed by a dashed underline row and then the data row, removing
        // dashes and trimming leaves the data row's first column at the front.
        create_time = cmdOutput.substring(cmdOutput.indexOf("CREATE_TIME") + 11);
        create_time = create_time.replaceAll("-", "");
        create_time = create_time.trim();
        String incidentID = create_time.substring(0, create_time.indexOf(" "));
        if (StringUtils.isInteger(incidentID) && incidentID != null) {
            return this.runIpsCreateGenFin(incidentID);
        }
        return "No incidents available to package.";
    }

    @Override
    public String getSummary(String detail) {
        Debug("--getSummary()");
        Debug("summaryType=" + detail);
        StringBuilder summaryOutput = new StringBuilder();
        String cmdOutput = "";
        String cmdArgs = "";
        int incLimit = 10;
        String infoType = "BRIEF";
        String separator = "=================================================\n";
        if (this.validateRequirements() == false) {
            return "ERROR: Missing requirement: " + this.getFailureReason();
        }
        summaryOutput.append("               ADR Summary\n" + separator + "ORACLE_HOME:  " + this.oracleHome + "\n" + "   ADR Base:  " + this.adrBase + "\n" + "   ADR Home:  " + this.adrHome + "\n");
        // The family codes 3 and 2 are the values the debug text elsewhere in this class names
        // PF_DATABASE and PF_APPLICATION_SERVER.
        if (3 == this.propertiesManager.getProductFamily()) {
            summaryOutput.append(" ORACLE_SID:  " + this.oracleSid + "\n");
        } else if (2 == this.propertiesManager.getProductFamily()) {
            summaryOutput.append("    MW_HOME:  " + this.propertiesManager.getMwHome() + "\n" + "    WL_HOME:  " + this.propertiesManager.getWlHome() + "\n");
        }
        summaryOutput.append(separator);
        if ("".equals(detail)) {
            incLimit = 5;
        }
        cmdArgs = "show incident -mode " + infoType + " -last " + incLimit + " -orderby CREATE_TIME DSC;\n" + "exit;\n";
        cmdOutput = this.executeAdrCmd(cmdArgs, true);
        Debug("Testing fetched rows");
        // adrci reports "0 rows fetched" when there are no incidents, which switches to the
        // no-incidents message.
        if (cmdOutput != null && cmdOutput.indexOf("0 rows fetched") < 0) {
            summaryOutput.append(separator + "Displaying up to the " + incLimit + " Most recent ADR incidents\n" + separator);
            if ("detail".equals(detail)) {
                summaryOutput.append(cmdOutput);
            } else {
                String tmpLine;
                String[] tmpLineArray;
                String[] line = OsUtils.linesToArray(cmdOutput);
                for (int i = 0; i < line.length; ++i) {
                    Debug("Line =" + i + "value=" + line[i]);
                    if (line[i].indexOf("INCIDENT_ID") >= 0) {
                        tmpLine = line[i];
                        // Fields are split on whitespace and the value is taken from the second
                        // field, so each matched line must carry at least one value after its
                        // label.
                        tmpLineArray = tmpLine.split("\\s+");
                        summaryOutput.append("Incident ID: " + tmpLineArray[1] + "\n");
                        continue;
                    } else if (line[i].indexOf("CREATE_TIME") >= 0) {
                        tmpLine = line[i];
                        tmpLineArray = tmpLine.split("\\s+");
                        // A null creation time is a single token, while a real one has date and
                        // time as the second and third fields.
                        if (tmpLineArray[1].equals("<NULL>")) {
                            summaryOutput.append("Created: " + tmpLineArray[1] + "\n");
                            continue;
                        }
                        summaryOutput.append("Created: " + tmpLineArray[1] + " " + tmpLineArray[2] + "\n");
                        continue;
                    }
                    if (line[i].indexOf("ERROR_FACILITY") >= 0) {
                        tmpLine = line[i];
                        tmpLineArray = tmpLine.split("\\s+");
                        // The facility is written without a newline so the following ERROR_NUMBER
                        // line completes it, giving "Error: F-N" followed by a blank line.
                        summaryOutput.append("Error: " + tmpLineArray[1]);
                        continue;
                    }
                    if (line[i].indexOf("ERROR_NUMBER") < 0) continue;
                    tmpLine = line[i];
                    tmpLineArray = tmpLine.split("\\s+");
                    summaryOutput.append("-" + tmpLineArray[1] + "\n\n");
                }
            }
        } else {
            summaryOutput.append(separator + "0 rows fetched or \n no incidents currently available for\n current ADR HOME shown above.\n" + separator);
        }
        if ("detail".equals(detail)) {
            summaryOutput.append("\n\n               Additional Details\n" + separator);
            // The newest file under <base>/<home>/trace is the one tailed.
            File lastFile = FileUtils.lastFileModified(this.adrBase + File.separator + this.adrHome + File.separator + "trace");
            String tmp_output = null;
            try {
                // A failure reading the tail is logged and the report is still returned with the
                // heading in place.
                tmp_output = FileUtils.tailIt(lastFile, 500);
            }
            catch (Exception e) {
                this.logger2.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            summaryOutput.append("Displaying the last 500 lines of \n" + lastFile + "\n-------------------------------------------------\n" + tmp_output);
        }
        return summaryOutput.toString();
    }

    public String getMetadataXml(String file) {
        Debug("--getMetadataXml()");
        Debug("file=" + file);
        String filepath = "";
        // GET_LAST_ZIP picks the newest file in the adr output directory; any other value must
        // name a file that exists.
        if (file.equals("GET_LAST_ZIP")) {
            File lastFile = FileUtils.lastFileModified(this.getOutputDirFull());
            filepath = lastFile.getAbsolutePath();
        } else {
            File fileReq = new File(file);
            if (!fileReq.exists()) {
                return "ERROR: File" + fileReq.getAbsolutePath() + " does not exist.";
            }
            filepath = file;
        }
        String adrCmd = "ips get metadata from file " + filepath + ";\n" + " exit\n";
        String cmdOut = this.executeAdrCmd(adrCmd, true);
        return cmdOut;
    }

    @Override
    public String getHelp() {
        // Help runs through ExecutionEngine on a fresh instance, so this instance's fields and
        // error list are not touched.
        ExecutionEngine ee = new ExecutionEngine();
        String adrCmd = "adr_help";
        String overviewStr = ee.runAppCli(new AdrApplicationImpl(), adrCmd);
        return overviewStr;
    }

    @Override
    public String getExtendedHelp(String topic) {
        ExecutionEngine ee = new ExecutionEngine();
        // The topic goes through parseParams on that fresh instance, which strips quotes and
        // builds "help <topic>".
        String adrCmd = "adr_help_topic " + topic;
        String overviewStr = ee.runAppCli(new AdrApplicationImpl(), adrCmd);
        return overviewStr;
    }

    @Override
    public String getDocumentation(String doc_str) {
        return null;
    }

    public boolean setupApplication(HashMap appsPropsMap) {
        return false;
    }

    public void setErrorDetailsList(ArrayList errorDetailsList) {
        this.errorDetailsList = errorDetailsList;
    }

    @Override
    public ArrayList getErrorDetailsList() {
        return this.errorDetailsList;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public String getFailureReason() {
        return this.failureReason;
    }

    public void setOracleHome(String oracleHome) {
        this.oracleHome = oracleHome;
    }

    /**
     * Lazily loads ORACLE_HOME from the properties and caches it, so a value set through
     * setOracleHome is never replaced.
     */
    public String getOracleHome() {
        if (StringUtils.isEmpty(this.oracleHome)) {
            this.oracleHome = this.propertiesManager.getProperty("ORACLE_HOME");
        }
        return this.oracleHome;
    }

    public void setOracleSid(String oracleSid) {
        this.oracleSid = oracleSid;
    }

    /**
     * Same lazy pattern as getOracleHome, using the ORACLE_SID property.
     */
    public String getOracleSid() {
        if (StringUtils.isEmpty(this.oracleSid)) {
            this.oracleSid = this.propertiesManager.getProperty("ORACLE_SID");
        }
        return this.oracleSid;
    }

    public void setAdrExeCmd(String adrExeCmd) {
        this.adrExeCmd = adrExeCmd;
    }

    public String getAdrExeCmd() {
        return this.adrExeCmd;
    }

    /**
     * Recomputed on each call from the configured output directory plus "adr" and made absolute,
     * so a relative output directory resolves against the working directory.
     */
    public String getOutputDirFull() {
        this.outputDirFull = this.propertiesManager.getOutputDirectory() + File.separatorChar + "adr";
        this.outputDirFull = new File(this.outputDirFull).getAbsolutePath();
        return this.outputDirFull;
    }

    public void setInitCmdArgs(String initCmdArgs) {
        this.initCmdArgs = initCmdArgs;
    }

    public String getInitCmdArgs() {
        return this.initCmdArgs;
    }

    public void setMwHome(String mwHome) {
        this.mwHome = mwHome;
    }

    /**
     * Always reloads from PropertiesManager, overwriting any value set with setMwHome.
     */
    public String getMwHome() {
        this.mwHome = this.propertiesManager.getMwHome();
        return this.mwHome;
    }

    public void setShowBaseCmd(boolean showBaseCmd) {
        this.showBaseCmd = showBaseCmd;
    }

    public boolean isShowBaseCmd() {
        return this.showBaseCmd;
    }

    /**
     * Lists candidate ADR bases rather than picking one. A PREREQ_ADR_BASE property is the only
     * entry when set and is also stored in PropertiesManager. For family 3 the entry is the first
     * line of adrci_dir.mif under the oracle home, kept only if readable. For family 2 with a
     * weblogic_j2eeserver target, each readable server adr directory of every registered domain is
     * listed.
     */
    public List getAdrBases() {
        Debug("--BEGIN getAdrBases");
        String adrBase = "";
        String fileSeparator = File.separator;
        List adrBaseList = new ArrayList();
        Debug("ProductFamily=" + this.propertiesManager.getProductFamily());
        String prereqAdrBase = this.propertiesManager.getProperty("PREREQ_ADR_BASE");
        if (StringUtils.notEmpty(prereqAdrBase)) {
            Debug("adrBase=" + prereqAdrBase);
            adrBaseList.add(prereqAdrBase);
            this.propertiesManager.setAdrBase(prereqAdrBase);
        } else if (3 == this.propertiesManager.getProductFamily()) {
            String adrciMif = this.getOracleHome() + fileSeparator + "log" + fileSeparator + "diag" + fileSeparator + "adrci_dir.mif";
            try {
                adrBase = OsUtils.readFileLine(adrciMif, 1);
                Debug("PF_DATABASE defaultAdrBase=" + adrBase);
            }
            catch (Exception e) {
                this.logger2.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            File adrBaseDir = new File(adrBase.trim().toString());
            if (adrBaseDir.canRead()) {
                Debug(" + Added to adrBaseList");
                adrBaseList.add(adrBaseDir.getAbsolutePath());
            }
        } else if (2 == this.propertiesManager.getProductFamily() && this.propertiesManager.isTarget("weblogic_j2eeserver")) {
            Debug("PF_APPLICATION_SERVER mwHome=" + this.getMwHome());
            String domainRegFile = this.getMwHome() + File.separator + "domain-registry.xml";
            List arrayDomain = new ArrayList();
            try {
                // A failure reading domain-registry.xml is silently ignored and leaves the list
                // empty.
                arrayDomain = XmlUtils.getElementAttributes(domainRegFile, "domain");
            }
            catch (Exception exception) {
            }
            for (int i = 0; i < arrayDomain.size(); ++i) {
                String domainRegLine = (String)arrayDomain.get(i);
                // A registry entry such as "domain.location=/d1" becomes the domain path "/d1".
                String domain = domainRegLine.replaceAll("domain.location=", "");
                Debug("---domain=" + domain);
                File fileServersDir = new File(domain + File.separator + "servers" + File.separator);
                Debug(" ADR_BASE =" + fileServersDir);
                File[] contentsList = fileServersDir.listFiles();
                // missing or unreadable servers directory
                if (contentsList == null) continue;
                for (int k = 0; k < contentsList.length; ++k) {
                    if (!contentsList[k].isDirectory()) continue;
                    String adrHomePath = contentsList[k].getAbsolutePath() + File.separator + "adr";
                    Debug(" ADR_HOME = " + adrHomePath);
                    File adrHomeDir = new File(adrHomePath);
                    if (!adrHomeDir.canRead()) continue;
                    Debug(" + Added to adrBaseList");
                    adrBaseList.add(adrHomeDir.getAbsolutePath());
                }
            }
        } else {
            Debug("Unable to determine the ADR base.");
        }
        Debug("--adrBaseList =" + adrBaseList.toString());
        return adrBaseList;
    }

    /**
     * Precedence is the PropertiesManager value, then a readable ADR_BASE environment value (also
     * stored back), then initAdrBase. An unreadable ADR_BASE still ends up in the field, which is
     * then non-empty, so initAdrBase is not tried and that value is returned.
     */
    public String getAdrBase() {
        Debug("--BEGIN getAdrBase");
        int numTries = 0;
        int maxNumTries = 5;
        if (StringUtils.notEmpty(this.propertiesManager.getAdrBase())) {
            this.adrBase = this.propertiesManager.getAdrBase();
            Debug("... returning getAdrBase: " + this.adrBase);
            return this.adrBase;
        }
        String osEnvBase = this.propertiesManager.getOsEnvVarValue("ADR_BASE");
        if (StringUtils.notEmpty(osEnvBase)) {
            this.adrBase = osEnvBase;
            if (new File(this.adrBase).canRead()) {
                this.propertiesManager.setAdrBase(this.adrBase);
                return this.adrBase;
            }
        }
        // Runs at most once per call; numTries starts at 0 on every call, so the five-try limit
        // never comes into play.
        if ((this.adrBase == null || "".equals(this.adrBase)) && numTries < maxNumTries) {
            this.adrBase = this.initAdrBase();
            ++numTries;
            if (this.adrBase == null || this.adrBase.length() < 2) {
                return this.adrBase;
            }
        }
        Debug("adrBase=" + this.adrBase);
        return this.adrBase;
    }

    /**
     * Discovers a single ADR base from the product layout and always stores the outcome, possibly
     * empty, in PropertiesManager. For family 3 it uses the first line of the mif file. For family
     * 2 with a weblogic_j2eeserver target it uses the first readable server adr directory.
     */
    public String initAdrBase() {
        Debug("--BEGIN initAdrBase");
        String myAdrBase = "";
        String adrBase = "";
        String adrciMif = "";
        Debug("ProductFamily=" + this.propertiesManager.getProductFamily());
        if (3 == this.propertiesManager.getProductFamily()) {
            adrciMif = this.getOracleHome() + File.separator + "log" + File.separator + "diag" + File.separator + "adrci_dir.mif";
            Debug("PF_DATABASE defaultAdrBase=" + adrBase);
            try {
                adrBase = OsUtils.readFileLine(adrciMif, 1);
                Debug("PF_DATABASE defaultAdrBase=" + adrBase);
            }
            catch (Exception e) {
                this.logger2.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            File adrBaseDir = new File(adrBase.trim().toString());
            myAdrBase = adrBaseDir.canRead() ? adrBaseDir.getAbsolutePath() : "";
            this.propertiesManager.setAdrBase(myAdrBase);
        } else if (2 == this.propertiesManager.getProductFamily() && this.propertiesManager.isTarget("weblogic_j2eeserver")) {
            Debug("PF_APPLICATION_SERVER mwHome=" + this.getMwHome());
            String domainRegFile = this.getMwHome() + File.separator + "domain-registry.xml";
            List arrayDomain = new ArrayList();
            try {
                arrayDomain = XmlUtils.getElementAttributes(domainRegFile, "domain");
            }
            catch (Exception e) {
                this.logger2.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            // The outer loop condition and the inner break together stop the search at the first
            // readable server adr directory across all domains.
            for (int i = 0; i < arrayDomain.size() && !StringUtils.notEmpty(myAdrBase); ++i) {
                String domainRegLine = (String)arrayDomain.get(i);
                String domain = domainRegLine.replaceAll("domain.location=", "");
                File fileServersDir = new File(domain + File.separator + "servers" + File.separator);
                Debug("dirLoc=" + fileServersDir);
                File[] contentsList = fileServersDir.listFiles();
                // missing or unreadable servers directory
                if (contentsList == null) continue;
                for (int k = 0; k < contentsList.length; ++k) {
                    if (!contentsList[k].isDirectory()) continue;
                    adrBase = contentsList[k].getAbsolutePath() + File.separator + "adr";
                    Debug("Attempting to read directory " + adrBase);
                    File adrBaseDir = new File(adrBase);
                    if (!adrBaseDir.canRead()) continue;
                    myAdrBase = adrBaseDir.getAbsolutePath();
                    this.propertiesManager.setAdrBase(myAdrBase);
                    break;
                }
            }
        } else {
            Debug("Unable to determine the ADR base.");
            this.propertiesManager.setAdrBase("");
        }
        Debug("myAdrBase=" + myAdrBase);
        return myAdrBase;
    }

    /**
     * Precedence is the PREREQ_ADR_BASE_HOMES property (returned without caching), the
     * PropertiesManager value, the field, then ADR_HOME from the environment (stored back).
     * Otherwise it searches getAdrHomes for an entry containing the lowercase SID or TWO_TASK, or
     * "adminserver" for family 2.
     */
    public String getAdrHome() {
        Debug("--BEGIN getAdrHome");
        String adrHomeFromContent = this.propertiesManager.getProperty("PREREQ_ADR_BASE_HOMES");
        if (StringUtils.notEmpty(adrHomeFromContent)) {
            Debug("... returning adrHomeFromContent: " + adrHomeFromContent);
            return adrHomeFromContent;
        }
        String osEnvValue = this.propertiesManager.getOsEnvVarValue("ADR_HOME");
        if (StringUtils.notEmpty(this.propertiesManager.getAdrHome())) {
            this.adrHome = this.propertiesManager.getAdrHome();
            Debug("... returning getAdrHome: " + this.adrHome);
            return this.adrHome;
        }
        if (StringUtils.notEmpty(this.adrHome)) {
            Debug("... returning this.adrHome: " + this.adrHome);
            return this.adrHome;
        }
        if (StringUtils.notEmpty(osEnvValue)) {
            Debug("... returning ADR_HOME: " + osEnvValue);
            this.propertiesManager.setAdrHome(osEnvValue);
            return osEnvValue;
        }
        Debug("... Continue next on, no ADR_HOME set in PM getAdrHome or ENV or locally");
        String searchType = "";
        if (3 == this.propertiesManager.getProductFamily()) {
            Debug("... Current ProductFamily is PF_DATABASE, getting SID to find adrhome");
            if (StringUtils.notEmpty(this.oracleSid)) {
                searchType = this.oracleSid.toLowerCase();
            } else if (StringUtils.notEmpty(this.propertiesManager.getORACLE_SID().toLowerCase())) {
                searchType = this.propertiesManager.getORACLE_SID().toLowerCase();
            } else if (StringUtils.notEmpty(this.propertiesManager.getTWO_TASK())) {
                searchType = this.propertiesManager.getTWO_TASK().toLowerCase();
            }
        } else if (2 == this.propertiesManager.getProductFamily()) {
            Debug("... ProductFamily is APPLICATION_SERVER, set search to: AdminServer");
            searchType = "AdminServer".toLowerCase();
        } else {
            searchType = "UNKNOWN";
        }
        Debug(" ... searchCrit=" + searchType);
        List adrHomeList = this.getAdrHomes();
        Debug("adrHomeList=" + adrHomeList);
        String currAdrHome = "NOT_FOUND";
        String tempAdrHome = "";
        for (int i = 0; i < adrHomeList.size(); ++i) {
            tempAdrHome = adrHomeList.get(i).toString();
            Debug("tempAdrHome=" + tempAdrHome);
            // A match must appear after the first character; with SID DB1, "diag/rdbms/db1/db1"
            // contains "db1" at index 11 and is chosen.
            if (tempAdrHome.toLowerCase().indexOf(searchType) <= 0) continue;
            currAdrHome = tempAdrHome;
            this.propertiesManager.setAdrHome(currAdrHome);
            break;
        }
        // With no match the first listed home is used, and an empty list returns the literal
        // NOT_FOUND.
        if (currAdrHome.equals("NOT_FOUND") && adrHomeList.size() > 0) {
            currAdrHome = adrHomeList.get(0).toString();
        }
        if (this.isWindows) {
            currAdrHome.replaceAll("\\\\\\\\", "\\\\");
        }
        Debug("currAdrHome=" + currAdrHome);
        return currAdrHome;
    }

    /**
     * Derives ADR home paths, relative to the base, from files under <base>/diag whose names end
     * in "metadata". For "/b/diag/rdbms/db1/db1/metadata", removing "metadata", cutting from
     * "diag" and dropping the trailing separator gives "diag/rdbms/db1/db1".
     */
    public List getAdrHomes() {
        String files;
        Debug("--BEGIN getAdrHomes");
        String adrBase = this.getAdrBase();
        String adrHome = "";
        List adrHomes = new ArrayList();
        if (adrBase != "") {
            File diagDir = new File(adrBase + File.separator + "diag");
            if (diagDir != null && diagDir.canRead()) {
                files = diagDir.getAbsolutePath();
                List metaFiles = null;
                Debug("USING: " + files);
                try {
                    metaFiles = ZipUtils.getDirList(files, ".*metadata$", true);
                }
                catch (IOException e) {
                    this.logger2.severe("ZipUtils.getDirList issue with directory " + files + " with  match " + ".*metadata$" + " true" + " , Exception: " + e);
                }
                if (metaFiles != null) {
                    for (int i = 0; i < metaFiles.size(); ++i) {
                        Debug("MATCHED: " + metaFiles.get(i));
                        String filename = (String)metaFiles.get(i);
                        adrHome = filename.replaceAll("metadata", "");
                        String diagPath = adrHome.substring(adrHome.indexOf("diag"));
                        adrHome = diagPath.substring(0, diagPath.length() - 1);
                        // On Windows each backslash is doubled here, the reverse of the collapsing
                        // done by the executors.
                        if (this.isWindows) {
                            adrHome = adrHome.replaceAll("\\\\", "\\\\\\\\");
                        }
                        adrHomes.add(adrHome);
                    }
                } else {
                    Debug("ERROR: no files found named metadata under adrBase: " + adrBase);
                }
            } else {
                // An unreadable diag directory returns an empty list and only a debug message;
                // callers see no recorded error.
                Debug("Error: Cannot read adr_base()/diag directory under: " + adrBase);
                return adrHomes;
            }
        }
        Debug("adrHomes=" + adrHomes);
        return adrHomes;
    }

    /**
     * Returns the first home containing cmpStr with matching case, then the first containing it
     * ignoring case, else an empty string; the directory scan runs even when cmpStr is empty.
     */
    public String getAdrHomes(String cmpStr) {
        Debug("--BEGIN getAdrHomes(String)");
        String commandArgs = "";
        List adrHomes = this.getAdrHomes();
        if (cmpStr == null || cmpStr.length() < 1) {
            return "";
        }
        for (int i = 0; i < adrHomes.size(); ++i) {
            String adrHomeEntry = (String)adrHomes.get(i);
            if (adrHomeEntry.indexOf(cmpStr) < 0) continue;
            return adrHomeEntry;
        }
        for (int i = 0; i < adrHomes.size(); ++i) {
            String adrHomeEntry = (String)adrHomes.get(i);
            if (adrHomeEntry.toUpperCase().indexOf(cmpStr.toUpperCase()) < 0) continue;
            return adrHomeEntry;
        }
        return commandArgs;
    }

    /**
     * Looks for the adrci executable by installation type and stores its path only when the file
     * exists. Agents try UIDRVHOME, then bin beside RDA_HOME's parent, then the oracle home's bin.
     * Family 3 uses the oracle home's bin. Family 2 needs a WL home and falls back to
     * oracle_common under the mwHome field.
     */
    public boolean isAdrSetup() {
        Debug("---BEGIN isAdrSetup");
        String exeName = "adrci";
        String adrExeCmdSeek = "";
        String fileSeparator = File.separator;
        if (this.isWindows) {
            // Windows hosts need the .exe suffix for the existence check to find the file.
            exeName = "adrci.exe";
        }
        if (this.propertiesManager.getIsEmAgent()) {
            String UIDRVHOME_LOC = this.propertiesManager.getProperty("UIDRVHOME");
            if (StringUtils.notEmpty(UIDRVHOME_LOC)) {
                adrExeCmdSeek = UIDRVHOME_LOC + fileSeparator + exeName;
            } else {
                File curRda_home = new File(this.propertiesManager.getRDA_HOME());
                if (curRda_home.canRead()) {
                    String agentBaseLoc = curRda_home.getParent();
                    adrExeCmdSeek = agentBaseLoc + fileSeparator + "bin" + fileSeparator + exeName;
                    Debug("EM AdrExePath=" + adrExeCmdSeek);
                }
            }
            if (!new File(adrExeCmdSeek).canRead()) {
                adrExeCmdSeek = this.getOracleHome() + fileSeparator + "bin" + fileSeparator + exeName;
                Debug("EM non-agent home AdrExePath=" + adrExeCmdSeek);
            }
        } else if (3 == this.propertiesManager.getProductFamily()) {
            adrExeCmdSeek = this.getOracleHome() + fileSeparator + "bin" + fileSeparator + exeName;
            Debug("PF_DATABASE AdrExePath=" + adrExeCmdSeek);
        } else if (2 == this.propertiesManager.getProductFamily()) {
            String wlsHome = this.propertiesManager.getWlHome();
            if (!StringUtils.notEmpty(wlsHome)) {
                this.logError("DA_ADR-00011", "");
                return false;
            }
            adrExeCmdSeek = wlsHome + fileSeparator + "server" + fileSeparator + "adr" + fileSeparator + exeName;
            if (!new File(adrExeCmdSeek).canRead()) {
                // The mwHome field is filled only after getMwHome has run, which
                // validateRequirements does only for weblogic_j2eeserver targets.
                adrExeCmdSeek = this.mwHome + fileSeparator + "oracle_common" + fileSeparator + "adr" + fileSeparator + exeName;
            }
            Debug("PF_APPLICATION_SERVER AdrExePath=" + adrExeCmdSeek);
        }
        if (StringUtils.notEmpty(adrExeCmdSeek) && this.isWindows) {
            adrExeCmdSeek.replaceAll("\\\\", "\\\\\\\\");
        }
        // Only existence is tested here, while executeAdrCmd later requires the file to be
        // readable.
        if (!new File(adrExeCmdSeek).exists()) {
            return false;
        }
        this.setAdrExeCmd(adrExeCmdSeek);
        return true;
    }

    /**
     * Splits an ADR home into product_type, product_id and instance_id. An input that is null or
     * shorter than four characters is replaced by ADR_HOME from the environment, or by the home
     * matching the SID, or by the one matching TWO_TASK. Anything else returns an empty map.
     */
    public Map getAdrHomeDetails(String adr_home2) {
        Map rmap = new Hashtable();
        String adr_home_from_env = this.propertiesManager.getOsEnvVarValue("ADR_HOME");
        if (adr_home2 == null || adr_home2.length() < 4) {
            if (StringUtils.notEmpty(adr_home_from_env)) {
                Debug("update adr home based on ENV value as priority for adr_home " + adr_home_from_env);
                adr_home2 = adr_home_from_env;
            } else if (StringUtils.notEmpty(this.propertiesManager.getORACLE_SID())) {
                Debug("update adr home if sid, for adr_home " + adr_home2);
                adr_home2 = this.getAdrHomes(this.propertiesManager.getORACLE_SID());
            } else if (StringUtils.notEmpty(this.propertiesManager.getTWO_TASK())) {
                Debug("update adr home if two_task, for adr_home " + adr_home2);
                adr_home2 = this.getAdrHomes(this.propertiesManager.getTWO_TASK());
            }
            Debug("Found adr_home " + adr_home2);
        }
        if (adr_home2 == null) {
            return rmap;
        }
        String[] adr_home_split = OsUtils.SplitData(adr_home2, "[/\\\\]");
        // Four pieces map directly, so "diag/rdbms/db1/inst1" gives rdbms, db1 and inst1.
        if (adr_home_split.length == 4) {
            rmap.put("product_type", adr_home_split[1]);
            rmap.put("product_id", adr_home_split[2]);
            rmap.put("instance_id", adr_home_split[3]);
        } else if (adr_home_split.length > 4) {
            rmap.put("product_type", adr_home_split[2]);
            rmap.put("product_id", adr_home_split[4]);
            rmap.put("instance_id", adr_home_split[6]);
        }
        return rmap;
    }

    /**
     * Static usage text kept by hand; it must be updated with PARAMS and parseParams when an
     * action is added or renamed.
     */
    public static String help() {
        return " Available ADR Commands are :\n         adr_help\n         adr_help_topic \"<topic>\"\n         create_report <report_name>\n         custom <adrci cmd>\n         help\n         ips_add_file < file spec> <package ID>\n         ips_add_new_inc <package ID>\n         ips_create <incident ID>\n         ips_create_gen_fin <incident ID>\n         ips_del_pkg <package ID>\n         ips_fin_pkg <package ID>\n         ips_get_metadata_xml <filepath>\n         show_alert_all\n         show_alert_pred <predicate clause>\n         show_base <current|client|adrci>\n         show_control\n         show_hmrun\n         show_home\n         show_homepath\n         show_homes\n         show_incdir <starting incident ID> <ending incident ID> \n         show_incident_all <brief|basic|detail> <ALL|incident ID>\n         show_incident_pred <predicate clause>\n         show_problem\n         show_report <report_name>\n         show_tracefile_crit <search criteria>\n         show_tracefile_inc <incident ID>\n         summary [detail]\n         purge\n         purge_age <age in minutes>\n         purge_inc <incident ID>\n         purge_inc_range <starting incident ID> <ending incident ID>\n         purge_type <age in minutes> <type to purge>\n         uidrvci <uidrvci cmd>\n         version\n";
    }
}
