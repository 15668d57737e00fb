/*
 * Runs sqlplus on behalf of diagnostic requests. runApplication wraps the request text in a map
 * and checks its first line against the Command pattern in setRequestDetails. validateRequirements
 * then resolves ORACLE_HOME and the sqlplus path, and executeRequest sends the action, by its
 * prefix, to the version, summary, help, connect or sqlfile handler. Every handler that starts
 * sqlplus calls validateRequirements again, which sets the sqlplus field before it is used. Errors
 * collect in errorDetailsList through addError, which also sets failureReason for the "Missing
 * requirement" replies. Unix connect requests go to sqlplus as a shell here-document; Windows ones
 * are written to temporary .sql and .cmd files and run through cmd.exe.
 */
package oracle.sysman.da.apps;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.RunOSCommandObj;
import oracle.sysman.da.utils.CollectionUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;

/**
 * Diagassist application that runs sqlplus commands.
 */
public class SqlplusApplicationImpl extends Constants implements DiagassistApps {
    /**
     * Instance logger named after the runtime class; it receives severe-level error text from
     * addError and from the exception handlers.
     */
    private Logger logger10 = Logger.getLogger(this.getClass().getName());
    private HashMap requestDetails;
    /**
     * Full path of the sqlplus executable, empty until validateRequirements builds it from
     * OracleHome.
     */
    private String sqlplus = "";
    /**
     * Filled lazily from the ORACLE_HOME property by getOracleHome when empty;
     * validateRequirements also stores the resolved value here.
     */
    private String OracleHome = "";
    /**
     * Fallback timeout in seconds, read by runCommand only when its local timeout is zero.
     */
    private int max_seconds = 60;
    /**
     * Holds the ErrorObj entries added by addError, in the order the errors occurred.
     */
    private ArrayList errorDetailsList = new ArrayList();
    /**
     * Raw first message argument of the most recent addError call, not the translated text.
     */
    private String failureReason = "";
    /**
     * Captured when the object is built and used as a prefix in the finer-level logs for database
     * errors found in sqlplus output.
     */
    private String startTime = (new Date()).toString();

    /**
     * Constructor SqlplusApplicationImpl
     */
    public SqlplusApplicationImpl() {

        // Shared properties singleton, assigned before any method looks up ORACLE_HOME, passwords,
        // environment or the output directory.
        propertiesManager = PropertiesManager.getInstance();
        Debug("--BEGIN SqlplusApplicationImpl");

        // Emits one message at each level from finest to severe; which of them appear depends on
        // the logging configuration.
        logger10.finest("this is finest");
        logger10.finer("this is finer");
        logger10.fine("this is fine");
        logger10.config("this is config");
        logger10.info("this is info");
        logger10.warning("this is a warning");
        logger10.severe("this is severe");

    } // SqlplusApplicationImpl

    /**
     * @param oh
     */
    public void setOracleHome(String oh) {
        OracleHome = oh;
    }

    /**
     * @return
     */
    public String getOracleHome() {

        // Lazy fallback: an empty value is looked up once and cached in the field, so later calls
        // skip the lookup until setOracleHome replaces it.
        if (StringUtils.isEmpty(OracleHome)) {
            OracleHome = propertiesManager.getProperty("ORACLE_HOME");
        }
        return OracleHome;
    } // getOracleHome

    /**
     * @param mxs
     */
    public void setMax_seconds(int mxs) {
        max_seconds = mxs;
    }

    /**
     * @return
     */
    public int getMax_seconds() {
        return max_seconds;
    } // getMax_Seconds

    /**
     * @param str
     */
    public void setSqlplus(String str) {
        sqlplus = str;
    }

    /**
     * @return
     */
    public String getSqlplus() {
        return sqlplus;
    } // getSqlplus

    /**
     * @param fr
     */
    public void setFailureReason(String fr) {
        this.failureReason = fr;
    }

    public String getFailureReason() {
        return failureReason;
    } // getFailureReason

    /**
     * @param edl
     */
    public void setErrorDetailsList(ArrayList edl) {
        // Accepts null, because getErrorDetailsList recreates an empty list on the next read.
        errorDetailsList = edl;
    }

    /**
     * @return
     */
    @Override
    public ArrayList getErrorDetailsList() {
        // Recreates the list if a null was set, so callers always get a list they can size or
        // iterate.
        if (errorDetailsList == null) {
            errorDetailsList = new ArrayList();
        }
        return errorDetailsList;
    } // getErrorDetailsList

    /**
     * An overloaded version of addError
     * @param errCode
     * @param msg
     */
    private void addError(String errCode, String msg) {
        // Wraps the single message in an array so that the varargs overload receives it as one
        // argument for translation.
        addError(errCode, new Object[] { msg });
    }

    /**
     * @param errCode
     * @param msg
     */
    private void addError(String errCode, Object... msg) {
        Debug("--BEGIN addError code=" + errCode + " msg=" + msg.toString());

        String errorMsg = "";
        int id = 0;

        ErrorObj eObj = new ErrorObj();
        if (msg.length < 0) {
            msg = new Object[] { "" };
        }

        eObj.setId(id++);
        eObj.setErrorCode(errCode);

        // Translates the error code with the message arguments; an empty result falls back to the
        // first raw argument below.
        errorMsg = propertiesManager.getTranslatedError(eObj.getErrorCode(), msg);
        Debug("errorMsg=" + errorMsg);

        if (StringUtils.notEmpty(errorMsg)) {
            eObj.setErrorMessage(errorMsg);
        } else {
            eObj.setErrorMessage(msg[0].toString());
        }

        // Appends the error and logs the translated text at severe level; the failure reason keeps
        // the raw text.
        errorDetailsList.add(eObj);
        logger10.severe(errorMsg);
        // For example, addError("DA_SQLPLUS-00003", "Missing ORACLE_HOME from Property Manager")
        // makes callers return "ERROR: Missing requirement: Missing ORACLE_HOME from Property
        // Manager".
        setFailureReason(msg[0].toString());
        setErrorDetailsList(errorDetailsList); // update list

        Debug("--END addError " + getErrorDetailsList().size());

    } // addError

    /**
     * Returns the output of sqlplus -V.
     */
    @Override
    public String getSummary(String subject) {
        // The subject argument is not used; the result is the same as the raw sqlplus -V output.
        Debug("--BEGIN getSummary");

        StringBuilder sb = new StringBuilder();
        RunOSCommandObj oSCommandObj = null;
        // Stops before running anything if ORACLE_HOME or the executable is missing, returning the
        // reason stored by addError.
        if (!validateRequirements()) {
            return "ERROR: Missing requirement: " + getFailureReason();
        }
        OsUtils osUtils = new OsUtils();
        // One shell command string with a trailing newline; setUseShell(true) has OsUtils run it
        // through a shell.
        String[] command = new String[] { sqlplus + " -V\n" };
        try {
            osUtils.setUseShell(true);
            oSCommandObj = osUtils.runOSCommand(command, propertiesManager.getOutputDirectory());
        } catch (IOException ioe) {
            Debug("IOException: sqlplus -V get version: " + ioe.toString());
        } catch (Exception ex) {
            // Logs only the exception message and the method name of the first stack frame, not
            // the full trace.
            logger10.log(Level.SEVERE, ex.getMessage() + " with stack: " + ex.getStackTrace()[0].getMethodName());
        }

        // Three outcomes: exit code 0 returns stdout after a newline; a failed run returns its
        // error message; no result object (an exception was caught) gives a generic error line.
        if (oSCommandObj != null && oSCommandObj.getExitvalue() == 0) {
            sb.append("\n" + oSCommandObj.getStdOut());
        } else if (oSCommandObj != null && oSCommandObj.getErrorMsg() != null) {
            sb.append(oSCommandObj.getErrorMsg());
        } else {
            sb.append("ERROR: Command sqlplus -V returned an error.");
            Debug("Error with no Execution output, or exception not caught.");
        }

        return sb.toString();

    } // getSummary

    /**
     * A version specific to sqlplus
     */
    @Override
    public String getVersion() {
        Debug("--BEGIN getVersion");

        // Stays empty unless the word "Release" is found in the first or second position of the
        // output.
        String version = "";
        StringBuilder sb = new StringBuilder();
        RunOSCommandObj oSCommandObj = null;
        if (!validateRequirements()) {
            return "ERROR: Missing requirement: " + getFailureReason();
        }
        OsUtils osUtils = new OsUtils();
        String[] command = new String[] { sqlplus + " -V\n" };
        try {
            osUtils.setUseShell(true);
            oSCommandObj = osUtils.runOSCommand(command, propertiesManager.getOutputDirectory());
        } catch (IOException ioe) {
            Debug("IOException: sqlplus -V get verion: " + ioe.toString());
        } catch (Exception ex) {
            logger10.log(Level.SEVERE, ex.getMessage() + " with stack: " + ex.getStackTrace()[0].getMethodName());
        }

        if (oSCommandObj != null && oSCommandObj.getExitvalue() == 0) {
            sb.append("\n" + oSCommandObj.getStdOut());
        } else if (oSCommandObj != null && oSCommandObj.getErrorMsg() != null) {
            sb.append(oSCommandObj.getErrorMsg());
        } else {
            sb.append("ERROR: Command sqlplus -V returned an error.");
            Debug("Error with no Execution output, or exception not caught.");
        }

        // parse it
        String sqlPlusVersion = sb.toString();

        // the version follows the word "Release"
        String[] p = OsUtils.SplitData(sqlPlusVersion, " ");
        // The output is split on spaces and the version is the token after "Release"; for text
        // shaped like "Name: Release N - ..." the tokens are "Name:", "Release", "N", so N is
        // returned.
        if (p[0].equals("Release")) {
            version = p[1];
        } else if (p[1].equals("Release")) {
            version = p[2];
        }

        return version;

    } // getVersion

    /**
     * DA: Populates request details.
     */
    @Override
    public boolean setRequestDetails(HashMap request) {
        // Stores the map for executeRequest and validates only its "action" entry.
        Debug("--BEGIN setRequestDetails()");

        // A null request leaves any earlier map in place, then fails below with DA_SQLPLUS-00001.
        if (request != null) {
            requestDetails = request;
        }

        if (request == null) {
            addError("DA_SQLPLUS-00001", "Missing setup parameters");
            return false;
        }

        String paramname = "";
        String key = "";

        //
        // verify sqlplus args
        //
        for (Object keyobj : request.keySet()) {
            // The keys "first_line" and "other_lines" are skipped; keys other than "action" pass
            // without a check, and the loop ends once "action" has been validated.
            key = keyobj.toString();
            if (key.equals("first_line")) {
                continue;
            } else if (key.equals("other_lines")) {
                continue;
            } else if (key.equals("action")) {
                // Only the first line of the action is matched, so the SQL lines that follow a
                // connect line are never checked here.
                paramname = StringUtils.getLineFromString(request.get(key).toString(), 0);
                Debug("Checking params: " + paramname);
                Debug("List of Params: " + Command.buildPattern());
                // String.matches needs the whole first line to match, so "version" passes while
                // "version now" does not; "connect u/p@db" matches the user/password connect
                // group.
                if (!paramname.matches(Command.buildPattern())) {
                    addError("DA_SQLPLUS-00002", "ERROR: Invalid command args provided: " + paramname);
                    return false;
                }
                break;
            }
        } // for

        return true;

    } // setRequestDetails

    @Override
    public StringBuffer executeRequest() {
        // Needs setRequestDetails to have stored a map with a String "action" entry first.
        Debug("--BEGIN executeRequest");

        StringBuffer outputmsg = new StringBuffer();
        String out = "";
        // The full request text, with any SQL lines after the first line, as runApplication stored
        // it.
        String action = (String)requestDetails.get("action");

        // The prefix checks ignore case, but runSqlPlus gets the action with its original case.
        if (action.toLowerCase().startsWith("version")) {
            out = getVersion();
        } else if (action.toLowerCase().startsWith("summary")) {
            out = getSummary("");
        } else if (action.toLowerCase().startsWith("help")) {
            out = help();
        } else if (action.toLowerCase().startsWith("connect ")) {
            out = runSqlPlus(action);
        } else if (action.toLowerCase().startsWith("sqlfile")) {
            // The sqlfile action runs a fixed script, runsql.sql, from the menus directory under
            // DA_HOME.
            String qualifiedSqlPlusDir =
                DA_HOME + File.separator + "menus";
            String qualifiedSqlPlusFile =
                (isUnix ? qualifiedSqlPlusDir + File.separator + "runsql.sql" :
                 qualifiedSqlPlusDir + File.separator + File.separator + "runsql.sql");
            String msg = "Running sqlfile: " + qualifiedSqlPlusFile + "\n";
            Hashtable h = new Hashtable();
            // Prompt-and-answer table for runSqlPlusStream: when the output shows "tablename:",
            // the line "USER_OBJECTS" is sent.
            h.put("tablename:", "USER_OBJECTS\n");

            // Each platform uses its own fixed account; on Unix the tns name is empty, so the
            // instance comes from the inherited environment.
            if (isUnix) {
                Debug("Trying Unix: SCOTT/TIGER using $ORACLE_SID ");
                out = runSqlPlusStream("SCOTT", "TIGER", "", qualifiedSqlPlusFile, h);
            } else {
                Debug("Trying DOS: ISSVIEWER using XE file: " + qualifiedSqlPlusFile);
                out = runSqlPlusStream("ISSVIEWER", "ISSVIEWER", "XE", qualifiedSqlPlusFile, h);
            }

        } else {
            // An unrecognised prefix returns the usage text after an "Invalid Command" line.
            out = "Invalid Command\n" + help(); // default
        }

        outputmsg.append(out);

        return outputmsg;

    } // executeRequest

    /**
     * DA: Checks ORACLE_HOME and the sqlplus executable.
     * @return
     */
    @Override
    public boolean validateRequirements() {
        // Sets OracleHome and sqlplus as side effects; every method that runs sqlplus calls this
        // first so that the path is current.
        Debug("--BEGIN validateRequirements()");

        // Check for env
        OracleHome = getOracleHome();

        Debug("### oracleHome =" + OracleHome);
        // An empty home records error DA_SQLPLUS-00003, whose message becomes the failure reason.
        if (StringUtils.isEmpty(OracleHome)) {
            addError("DA_SQLPLUS-00003", "Missing ORACLE_HOME from Property Manager");
            return false;
        }

        this.setOracleHome(OracleHome);
        // For example, a home of /opt/db gives /opt/db/bin/sqlplus on Unix; Windows adds ".exe".
        sqlplus = OracleHome + File.separator + "bin" + File.separator + "sqlplus";
        if (isWindows) sqlplus += ".exe";
        Debug("### sqlplus =" + sqlplus);

        File f = new File(sqlplus);
        // Only the file's existence is checked, not whether it can be run; a missing file records
        // DA_SQLPLUS-00004 with its absolute path.
        if (!f.exists()) {
            addError("DA_SQLPLUS-00004", "Missing sqlplus executable :" + f.getAbsolutePath());
            return false;
        }

        // The field already holds this value; the setter stores it again.
        this.setSqlplus(sqlplus);

        return true;

    } // validateRequirements

    /** run the command and return output
     * @param command
     */
    public String runCommand(String command) {
        // Runs one command in a shell and returns its stdout, or a short error string, after
        // polling once a second for output.
        Debug("--BEGIN runCommand--");

        // Seconds of waiting with no output before giving up.
        int timeout = 60; // seconds
        String pid = "";
        String res = ""; // result of runCommand
        Boolean ok = null;
        Process process = null;
        StringBuffer stdout2 = new StringBuffer("");
        InputStream error2 = null;
        InputStream success2 = null;
        InputStreamReader vid2 = null;
        InputStreamReader gid2 = null;
        BufferedReader vIn2 = null;
        BufferedReader gIn2 = null;
        String[] cmd = null;
        // a timeout message is returned even if closing the streams fails
        boolean timedOut = false;

        // The shell is chosen from os.name, separately from the isUnix and isWindows flags used
        // elsewhere.
        if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
            cmd = new String[] { "cmd.exe", "/c", command };
        } else {
            cmd = new String[] { "/bin/sh", "-c", command }; // default: "/bin/sh"
        }

        if (timeout == 0) {
            timeout = getMax_seconds();
        }

        try {
            // The child gets this JVM's environment; the Windows batch script sets ORACLE_HOME and
            // Path itself.
            Process newProcess = Runtime.getRuntime().exec(cmd);
            process = newProcess;
            error2 = process.getErrorStream();
            success2 = process.getInputStream();
            vid2 = new InputStreamReader(error2);
            gid2 = new InputStreamReader(success2);
            vIn2 = new BufferedReader(vid2);
            gIn2 = new BufferedReader(gid2);

            int cntr = 0;
            // Polls once a second until either output stream has data ready, then reads and
            // returns stdout.
            do {

                // Data on stderr alone also ends the wait, but only stdout is returned.
                if (gIn2.ready() || vIn2.ready()) {

                    int code = 0;
                    if (code > 0) {
                        String line = null;
                        String sysout = "STDERR::" + System.getProperty("line.separator");
                        while ((line = vIn2.readLine()) != null) {
                            sysout = sysout + line + System.getProperty("line.separator");
                        }
                        return sysout;
                    }

                    String line2 = null;
                    String sysout2 = "" + System.getProperty("line.separator");
                    // readLine blocks until stdout closes, so the result holds all output up to
                    // the end of the process's stdout, each line ending in the platform separator.
                    while ((line2 = gIn2.readLine()) != null) {
                        sysout2 = sysout2 + line2 + System.getProperty("line.separator");
                    }
                    return sysout2;
                }

                // Increments the counter after each idle second; with a timeout of 60, the call
                // gives up after 60 polls with no ready output.
                Thread.sleep(1000); // 1 Second
                if (timeout == ++cntr) {
                    System.out.println("SLEEPING: 1 Second ... if > 10 fail out.");
                    // Set before returning so the finally block keeps the timeout message even if
                    // closing a stream fails.
                    timedOut = true;
                    return "ERROR: Failed to read output after max seconds waiting: " + timeout;
                }

            } while (true);

        } catch (java.lang.NullPointerException nullp) {
            // Each failure is mapped to a short fixed error string instead of being thrown to the
            // caller.
            return "ERROR: npe";
        } catch (IOException e) {
            return "ERROR: io";
        } catch (Throwable t) {
            return "ERROR: t";
        } finally {
            // Closes the raw streams, their readers and the buffered readers; each one is checked
            // for null because the exec call may have failed before they were created.
            try {
                if (success2 != null) {
                    success2.close();
                }
                if (error2 != null) {
                    error2.close();
                }
                if (vid2 != null) {
                    vid2.close();
                }
                if (gid2 != null) {
                    gid2.close();
                }
                if (vIn2 != null) {
                    vIn2.close();
                }
                if (gIn2 != null) {
                    gIn2.close();
                }

            } catch (IOException e) {
                // A return inside finally replaces the try block's result, so a close failure
                // turns normal output into "ERROR: io"; a timeout message is kept.
                if (!timedOut) {
                    return "ERROR: io";
                }
            }
        } // finally

    } // runCommand

    /**
     * Runs a sqlplus session for the given connect request.
     * DA_REQUIRED_PASSWORD in the connect line is replaced by the password
     * from the property DA.&lt;user&gt;.SQLPLUS_PASSWORD.
     * REQUEST: > connect SCOTT/DA_REQUIRED_PASSWORD@ORCL
     *          > select sysdate from dual;
     * @param command
     */
    public String runSqlPlus(String command) {
        // Runs a connect request: the login line is resolved (password substitution, sysdba for
        // SYS, or as given), then sqlplus runs on the SQL through the shell (Unix) or a temporary
        // batch file (Windows).
        Debug("--BEGIN runSqlPlus--");

        StringBuilder sb = new StringBuilder();
        RunOSCommandObj oSCommandObj = null;
        OsUtils osUtils = new OsUtils();
        String user = "";
        String required_user = "";
        String sql = "";
        String password = "";
        boolean require_password = false;

        // Fills the sqlplus path used below, or returns the stored failure reason.
        if (!validateRequirements()) {
            return "ERROR: Missing requirement: " + getFailureReason();
        }

        // CONNECT STRING
        if (command.indexOf("DA_REQUIRED_PASSWORD") > 0) {
            // Token 1 of the whitespace split is the login; for "connect
            // app/DA_REQUIRED_PASSWORD@db" the user is "app" and the property read is
            // "DA.app.SQLPLUS_PASSWORD".
            String p[] = command.split("\\s");
            required_user = p[1].replaceAll("/DA_REQUIRED_PASSWORD.*", "");
            Debug("USER: " + p[1] + " required_user: " + required_user);

            // The reported user token still holds the placeholder, not the substituted password.
            sb.append("Ran as Sql User: " + p[1] + "\n");
            require_password = true;

            // The user is trimmed and used with its case unchanged, so the property name depends
            // on how the user is written in the request.
            String property = "DA." + required_user.trim() + ".SQLPLUS_PASSWORD";

            password = propertiesManager.getProperty(property);

            // quoteReplacement keeps any $ or \ in the password literal; String.valueOf turns a
            // null lookup into the text "null".
            sql = command.replaceAll("DA_REQUIRED_PASSWORD", Matcher.quoteReplacement(String.valueOf(password)));

        } else if (command.indexOf("SYS/") > -1 || command.indexOf("sys/") > -1) {
            // A SYS login without the placeholder gets " as sysdba " inserted after the login
            // token.
            sql = addSysdbaforSysUser(command);
        } else {
            // un-managed login
            sql = command;
        }

        // The Unix path builds a shell here-document; the Windows path below writes temporary
        // files instead.
        if (isUnix) {

            // [begin /bin/sh]
            // The sql is passed to sqlplus as a here-document ending with the Zen line.
            // Escape \, ` and $ so the shell does not expand them, and keep lines from matching the Zen line.
            sql = sql.replaceAll("[\\\\`$]", "\\\\$0");
            // A line made only of the terminator word would end the here-document early, so it
            // gets a trailing space.
            sql = sql.replaceAll("(?m)^Zen$", "Zen ");

            // -S silences banners and /nolog starts without a login, so the connect line inside
            // the SQL does the login; a blank line precedes the terminator.
            String basesql = sqlplus + " -S /nolog <<Zen\n" + sql + "\n\nZen\n";

            String[] script = { basesql };
            // When a password was substituted, only the executable is logged so the password stays
            // out of the debug output.
            Debug("Trying to run: " + (require_password ? sqlplus + " -S /nolog" : basesql));

            String[] myENV = null;
            // The environment for sqlplus is built from the properties manager's variable table
            // instead of this JVM's environment.
            Hashtable h = propertiesManager.getAllEnvHash();
            String LD_LIBRARY_PATH = (String)h.get("LD_LIBRARY_PATH");

            // ORACLE_HOME and LD_LIBRARY_PATH must be set together.
            String ORACLE_HOME = OracleHome;

            // ORACLE_HOME/lib is put ahead of any existing library path so sqlplus loads the
            // libraries of this home.
            String libpath = ORACLE_HOME + File.separator + "lib";
            Debug("LD_LIBRARY_PATH=" + libpath);
            File fv = new File(libpath);
            // An unreadable lib directory is only logged; the fallback environment below is used
            // instead.
            if (!fv.canRead()) {
                logger10.log(Level.SEVERE, "Error: SqlplusApplicationImpl could not read LD_LIBRARY_PATH: " + libpath);
            }

            // Puts the updated LD_LIBRARY_PATH into the shared table and turns the table into
            // NAME=value strings for the process.
            if (h != null && fv.canRead()) {
                Debug("adding LD_LIBRARY_PATH=" + ORACLE_HOME + "/lib");
                h.put("LD_LIBRARY_PATH", ORACLE_HOME + "/lib:" + LD_LIBRARY_PATH);
                myENV = CollectionUtils.hashTableToArray(h);
                logger10.finer("DEBUG: Setting LD_LIBRARY_PATH=" + ORACLE_HOME + "/lib:" + LD_LIBRARY_PATH);
            } else {
                // Fallback environment with only ORACLE_HOME and LD_LIBRARY_PATH.
                myENV = new String[] { "ORACLE_HOME=" + ORACLE_HOME, "LD_LIBRARY_PATH=" + ORACLE_HOME + "/lib:" + LD_LIBRARY_PATH };
                logger10.log(Level.SEVERE, "Error: Building ENV for runOsCommand command");
            }

            try {
                osUtils.setUseShell(true);
                Debug("SqlplusImpl sql = " + (require_password ? sqlplus + " -S /nolog" : script[0]));
                // Runs the here-document script through the shell with the built environment, in
                // the output directory.
                oSCommandObj = osUtils.runOSCommand(script, myENV, propertiesManager.getOutputDirectory());
            } catch (IOException ioe) {
                logger10.log(Level.SEVERE, "IOException: sqlplus -V get verion: " + ioe.toString());
            } catch (Exception ex) {
                logger10.log(Level.SEVERE, ex.getMessage() + " with stack: " + ex.getStackTrace()[0].getMethodName());
            } //

            // Exit code 0 alone is not success: stdout is scanned for ORA-01034, ORA-01010 and
            // ORA-01017 in that order, and the first one found replaces the output with an error.
            if (oSCommandObj != null && oSCommandObj.getExitvalue() == 0) {
                Debug("##### STD.OUT: " + oSCommandObj.getStdOut());
                Debug("sqlplus returned: " + oSCommandObj.getExitvalue());

                // stdout = String(1045): "ORA-01034: ORACLE not available
                if (oSCommandObj.getStdOut().indexOf("ORA-01034") > 0) {
                    Debug("ERROR : Database is not available ");
                    sb.append("ERROR: ORA-01034 :ORACLE not available");
                    logger10.finer(startTime + ", ERROR: ORACLE not available ");
                    // Records a translated error as well as putting a short line in the returned
                    // text.
                    addError("DA_SQLPLUS-00005",
                             "Oracle was not started up. " + "Possible causes include:\n" +
                             "A) SGA requires more space than was allocated,\n" +
                             "B) operating-system variable pointing to the instance is improperly defined");

                } else if (oSCommandObj.getStdOut().indexOf("ORA-01010") > 0) {
                    Debug("ERROR : " + "invalid OCI operation ");
                    sb.append("ERROR: ORA-01010: invalid OCI operation");
                    logger10.finer(startTime + ", ERROR: " + "invalid OCI operation ");
                    addError("DA_SQLPLUS-00006",
                             "You attempted an invalid OCI operation. " +
                             "Refer to accompanying messages for possible causes and correct " +
                             "the problem mentioned in the other messages.");

                } else if (oSCommandObj.getStdOut().indexOf("ORA-01017") > 0) {
                    // Here no error text is appended to the returned text; the error goes only to
                    // the error list, the log and the failure reason.
                    Debug("ERROR : " + "invalid username/password ");
                    logger10.finer(startTime + ", ERROR: " + "invalid username/password ");
                    addError("DA_SQLPLUS-00007", "Invalid username/password issue ...");
                } else {
                    // no errors reported in stdout
                    sb.append(oSCommandObj.getStdOut());
                }

            } else if (oSCommandObj != null && oSCommandObj.getErrorMsg() != null) {
                // A failed run returns the command object's error message, not stdout.
                sb.append(oSCommandObj.getErrorMsg());
                Debug("sqlplus error Msg: " + oSCommandObj.getErrorMsg());
            } else {
                // Reached when no result object exists or it has no error message; the returned
                // text points to the log.
                if (oSCommandObj != null) {
                    Debug("##### STD.ERROR: " + oSCommandObj.getErrorMsg());
                    Debug("returned: " + oSCommandObj.getExitvalue());
                }
                sb.append("Error: Execution of sqlplus returned an error, see log/diagassist.log for details.");
            }
            // [end /bin/sh]

        } // isUnix

        else if (isWindows) {
            // [begin cmd.exe started here

            String connectLine;
            // Holds the first line of the temporary script: the login line, or a sysdba login when
            // the SQL asks for one.
            String connectBatch = "";

            // Any "AS SYSDBA" after the first character switches to an operating-system sysdba
            // login, dropping the user and password given.
            if (sql.toUpperCase().indexOf("AS SYSDBA") > 0) {
                connectBatch = "connect / AS SYSDBA";
            } else {
                // Otherwise the first line of the SQL is taken as the connect line.
                connectLine = StringUtils.getCertainLinesFromString(sql, 1, 0, 1)[0];
                connectBatch = connectLine;
            }

            // the connect line, set pagesize and the sql lines are written to a temporary .sql file
            // that the batch script runs, so cmd.exe does not parse the request text
            StringUtils su = new StringUtils();
            String lines[] = su.getCertainLinesFromString(sql, 1, 0, 0);
            // The first element of the split SQL is replaced by the login line plus "set pagesize
            // 10000", so the login comes first.
            lines[0] = connectBatch + "\nset pagesize 10000";

            File tmpfile = null;
            File cmdfile = null;
            String sqltmp = ""; // temporary SQL file
            String cmdtmp = ""; // temporary CMD / Script file

            String ORACLE_HOME = OracleHome;

            try {
                try {
                    // If creating a file with the "sqlTmp" prefix fails, TEMPDIR is used as the
                    // prefix instead.
                    tmpfile = File.createTempFile("sqlTmp", ".sql");

                } catch (Exception e) {
                    tmpfile = File.createTempFile(TEMPDIR, ".sql");
                }

                sqltmp = tmpfile.getAbsolutePath();
                // The script holds the login line, which may contain a substituted password, and
                // the delete calls below remove it after the run.
                OsUtils.writeFile(sqltmp, lines);

            } catch (IOException e) {
                return "ERROR: Unable to create temp file " + sqltmp;
            }

            String cmd = "";

            // The batch script sets ORACLE_HOME, Path and TNS_ADMIN, then pipes "@<sql file>" into
            // sqlplus -s /NOLOG so sqlplus runs the temporary script.
            cmd =
"@echo off\n\nset ORACLE_HOME=" + ORACLE_HOME + "\nset Path=%ORACLE_HOME%\\BIN;C:\\WINDOWS\\system32;C:\\WINDOWS;\n" +
"set TNS_ADMIN=%ORACLE_HOME%\\network\\admin\n\n" + "(\n" + "echo @" + sqltmp + "\n" + ") | sqlplus -s /NOLOG";

            try {
                try {
                    cmdfile = File.createTempFile("cmdSqlTmp", ".cmd");

                } catch (Exception e) {
                    cmdfile = File.createTempFile(TEMPDIR, ".cmd");
                }

                cmdtmp = cmdfile.getAbsolutePath();
                OsUtils.writeFile(cmdtmp, cmd);
            } catch (IOException e) {
                return "ERROR: Unable to create temp file " + cmdtmp;
            }
            // Logs only the batch file path when a password was substituted, since the .sql file
            // holds it.
            Debug("SCRIPT: " + (require_password ? cmdtmp : cmd));

            // Establish separate process and return output
            String out = runCommand(cmdtmp);

            // Replaces the builder, so the Windows result has no "Ran as Sql User" line.
            sb = new StringBuilder(out);

            // [end cmd.exe started here]
            tmpfile.delete();
            // Both temporary files are deleted after runCommand returns, whatever its result.
            cmdfile.delete();

        } // is_windows

        // On a platform that is neither Unix nor Windows, only the "Ran as" line, if any, is
        // returned.
        return sb.toString();

    } // runSqlPlus 	

    /** run the sql script
     * @param uspw user
     * @param pw password sent when sqlplus prompts for it
     * @param tns tns name, may be empty
     * @param tmpfile sql script to run
     * @param h prompts and the answers to send
     */
    public String runSqlPlusStream(String uspw, String pw, String tns, String tmpfile, Hashtable h) {
        // Runs sqlplus on a script file through runStreamOSCommand, which answers the prompts
        // listed in h while the process runs.
        Debug("--BEGIN runSqlPlusStream--");

        StringBuilder sb = new StringBuilder();
        RunOSCommandObj oSCommandObj = null;
        OsUtils osUtils = new OsUtils();

        // Sets sqlplus and OracleHome, which the command and the environment below depend on.
        if (!validateRequirements()) {
            return "ERROR: Missing requirement: " + getFailureReason();
        }

        String[] script = null;
        String res = ""; // result of sql script
        // With a tns name the command is a three-element array; without one it is a single string
        // the shell splits.
        if (StringUtils.notEmpty(tns)) {
            script = new String[] { sqlplus, " -S", uspw + "@" + tns + " @" + tmpfile };
        } else {
            script = new String[] { sqlplus + " -S " + uspw + " @" + tmpfile };
        }

        // With a tns name, script[0] is only the sqlplus path, so the logged line omits the login
        // and file.
        sb.append("Running: " + script[0] + "\n");

        // Adds the password as the answer sent when the output shows "ORA-01005:"; this changes
        // the caller's table.
        h.put("ORA-01005:", pw + "\n");

        String[] myENV = null;
        Hashtable h2 = propertiesManager.getAllEnvHash();
        // TWO_TASK is set only when a tns name is given; TNS_ADMIN always points at network/admin
        // under OracleHome.
        if (h2 != null) {
            if (StringUtils.notEmpty(tns)) {
                h2.put("TWO_TASK", tns);
            }

            h2.put("TNS_ADMIN", OracleHome + File.separator + "network" + File.separator + "admin");

            myENV = CollectionUtils.hashTableToArray(h2);
        } else {
            // Fallback environment with only ORACLE_HOME and LD_LIBRARY_PATH when no variable
            // table is available.
            myENV =
                    new String[] { "ORACLE_HOME=" + OracleHome, "LD_LIBRARY_PATH=" + OracleHome + "/lib" };
            logger10.log(Level.SEVERE, "Error: Building ENV for runOsCommand command");
        }

        // Script Interactive Prompt
        try {
            osUtils.setUseShell(true); // Allow Piping
            // The shell is enabled so that piping works; h supplies the prompt answers, including
            // the password added above.
            oSCommandObj = osUtils.runStreamOSCommand(script, myENV, propertiesManager.getOutputDirectory(), h);
        } catch (IOException ioe) {
            Debug("e=" + ioe.toString());

        } catch (Exception ex) {
            logger10.log(Level.SEVERE, ex.getMessage() + " with stack: " + ex.getStackTrace()[0].getMethodName());
        }
        // Get output
        if (oSCommandObj != null && oSCommandObj.getExitvalue() == 0) {// Success
            Debug("OUTPUT: " + oSCommandObj.getStdOut());
            Debug("returned: " + oSCommandObj.getExitvalue());
            sb.append(oSCommandObj.getStdOut());
        } else if (oSCommandObj != null) {
            Debug("ERROR: " + oSCommandObj.getErrorMsg());
            Debug("returned: " + oSCommandObj.getExitvalue());
        }

        return sb.toString();

    } // runSqlPlusStream

    /**
     * Validates and executes a request for this application.
     *
     * @param request
     * @return 
     */
    @Override
    public String runApplication(String request) {
        // Entry point: builds the request map, validates it, checks requirements, then runs
        // executeRequest.
        Debug("--BEGIN runApplication()");

        String out = "";
        StringBuilder stdOut = new StringBuilder();

        // process the command
        HashMap requestDetails = new HashMap();
        // The request's first line is stored as a key mapped to "1"; setRequestDetails does not
        // validate that key.
        requestDetails.put(StringUtils.getLineFromString(request, 0), "1");
        // The full request, SQL lines included, becomes the action that executeRequest sends on.
        requestDetails.put("action", request);
        if (!setRequestDetails(requestDetails)) {
            return "ERROR: Invalid command args provided: " + request;
        }

        // Requirements are checked before dispatch, so even help fails when ORACLE_HOME or sqlplus
        // is missing.
        if (!validateRequirements()) {
            return "ERROR: Missing requirement: " + getFailureReason();
        }

        // execute the request
        stdOut.append(executeRequest());

        return stdOut.toString();

    } // runApplication

    /**
     * Help displays Usage with Examples for each option supported
     */
    @Override
    public String getHelp() {
        // Builds the same usage text as help().
        StringBuilder str = new StringBuilder();

        str.append("Sqlplus Application Interface\n\n");
        str.append(" Usage: SqlplusApplicationImpl.runApplication(Args) \n");
        str.append("         help\n");
        str.append("         version\n");
        str.append("         summary\n");
        str.append("         connect / as sysdba\n");
        str.append("           sql text; \n");
        str.append("         connect user/password\n");
        str.append("          select x from y;\n");
        str.append("         connect system/DA_REQUIRED_PASSWORD\n");
        str.append("          select x from y;\n");
        return str.toString();

    } // getHelp()

    /**
     * Basic Help to display to command line
     */
    public String help() {
        // Usage text returned for "help" requests and appended to the invalid-command reply.
        StringBuilder str = new StringBuilder();

        str.append("Sqlplus Application Interface\n\n");
        str.append(" Usage: SqlplusApplicationImpl.runApplication(Args) \n");
        str.append("         help\n");
        str.append("         version\n");
        str.append("         summary\n");
        str.append("         connect / as sysdba\n");
        str.append("           sql text; \n");
        str.append("         connect user/password\n");
        str.append("          select x from y;\n");
        str.append("         connect system/DA_REQUIRED_PASSWORD\n");
        str.append("          select x from y;\n");
        return str.toString();


    } // help()

    /**
     * Extended Help runs the sqlplus help command for the given subject
     * as sysdba.
     */
    @Override
    public String getExtendedHelp(String subject) {
        // Builds a two-line script: a sysdba login and sqlplus's help command for the subject.
        String connect = "";
        connect = "connect / as sysdba\n";
        connect += "help " + subject + "\n\n";
        // The login contains no "SYS/" or placeholder, so runSqlPlus passes it on unchanged.
        return runSqlPlus(connect);
    } // getExtendedHelp

   //-----------------------------------------------------------------------
    // Command
    // Get a list of command keys 
    //-----------------------------------------------------------------------
    enum Command {

        /**
         * Lowercase names, matching the lowercase words that buildPattern accepts.
         */
        connect, help, sqlfile, summary, version;

        /**
         * Returns a copy of values(), so callers cannot change the enum's own array.
         */
        public static Command[] all() {
            return values().clone();
        }

        public static Command fromName(String name) {
            // Needs the exact lowercase name; Enum.valueOf throws IllegalArgumentException for any
            // other text.
            return Command.valueOf(Command.class, name);
        }

        /**
         * Builds the regular expression used by setRequestDetails: three connect forms as anchored
         * groups, and the other names as plain alternatives.
         */
        private static String buildPattern() {

            StringBuilder sb = new StringBuilder();
            String pattern = "";

            for (Command command : all()) {
                // The connect forms: operating-system sysdba, user/password with anything around
                // the slash, and user/password followed by "as sysdba".
                if (command.toString().startsWith("connect")) {
                    sb.append("(^connect\\s/\\sas\\ssysdba$)|");
                    sb.append("(^connect\\s.*/.*$)|");
                    sb.append("(^connect\\s.*/.*\\sas\\ssysdba$)");
                } else {
                    // Each other name is followed by "|"; the final one is removed below.
                    sb.append(command.toString()).append("|");
                }
            }

            pattern = sb.toString();
            // Drops the last character, the "|" after the final name.
            pattern = pattern.substring(0, pattern.length() - 1); // remove last character
            return pattern;

        } // buildPattern

    } // Command


    /**
     * Returns null for any subject, so callers must handle a null result.
     */
    @Override
    public String getDocumentation(String subject) {
        // no documentation is provided

        return null;

    } // getDocumentation

   /** Adds "as sysdba" after the SYS user

	@return sys user with additional "as sysdba"
	
	*/
    public String addSysdbaforSysUser(String in) {
        // Inserts " as sysdba " after the SYS login token, at the first space, line break or end
        // of text.
        Debug("--BEGIN addSysdbaforSysUser--");
        String sqltext = in;
        Integer index = 0;

        // The uppercase form is checked first; index stays 0 only if neither form is present,
        // which the check in runSqlPlus rules out.
        if (sqltext.indexOf("SYS/") > -1) {
            index = sqltext.indexOf("SYS/");

        } else if (sqltext.indexOf("sys/") > -1) {
            index = sqltext.indexOf("sys/");
        }

        // Scans from the start of the SYS token up to its first separator.
        for (int i = index; i < in.length(); i++) {
            // The space is replaced by " as sysdba ", so the login and the rest of the line stay
            // separated.
            if (in.charAt(i) == ' ') {

                String begin = sqltext.substring(0, i);
                Debug("Begin is: " + begin);

                String end = sqltext.substring(i + 1, in.length());
                sqltext = begin + " as sysdba " + end;
                break;
            } else if (in.charAt(i) == '\n') {
                Debug("in newline");
                // For "connect sys/pw@db\nselect 1 from dual;" the newline is at 17, giving
                // "connect sys/pw@db as sysdba \nselect ..."; a preceding \r is dropped so the
                // phrase stays on the login line.
                String begin = sqltext.substring(0, (i > 0 && in.charAt(i - 1) == '\r') ? i - 1 : i);
                Debug("Begin is: " + begin);

                String end = sqltext.substring(i, in.length());
                sqltext = begin + " as sysdba " + end;
                break;
            } else if (i == in.length() -
                       1) { //if sysdba should be added in the end of sys user and there is nothing after that, finish the loop with last character of connect string.

                // With no separator after the token, the phrase is added at the end of the text.
                String begin = sqltext.substring(0, in.length());
                Debug("Begin is: " + begin);
                sqltext = begin + " as sysdba ";
                break;
            }
        }
        Debug("sqltext is :" + sqltext);
        return sqltext;

    } // addSysdbaforSysUser

} // class
