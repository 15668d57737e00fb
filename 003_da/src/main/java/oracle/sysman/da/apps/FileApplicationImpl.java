/*
 * Runs file-oriented diagnostic commands given as an action line: showing a file, listing a
 * directory, dumping characters with their codes, querying XML with XPath, extracting regex fields
 * to csv or xml, zipping matching files and zipping files modified in a date range. runApplication
 * parses the line into requestArgs. setRequestDetails accepts it only when a key names a Command
 * constant and any file= is readable. executeRequest then sends each line, several for batch, to a
 * helper that appends to one shared StringBuffer. Errors are kept as ErrorObj entries in
 * errorDetails, which several methods replace, and written files are logged through DaAdminUtils
 * and remembered as lastSavedFile.
 */
package oracle.sysman.da.apps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.RunOSCommandObj;
import oracle.sysman.da.utils.JavaUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.Stopwatch;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.XmlUtils;
import oracle.sysman.da.utils.ZipUtils;

/*
 * FileApplicationImpl
 * Runs the DA "File" commands listed in the Command enum: viewing, listing,
 * extracting, dumping and zipping files.
 */
public class FileApplicationImpl extends Constants implements DiagassistApps
{
  /**
   * Named after the runtime class, so a subclass logs under its own name.
   */
  private Logger logger4 = Logger.getLogger(this.getClass().getName());

  /**
   * Set only through setVerbose and read only through isVerbose; zipMatchingFiles uses its own
   * local verbose flag taken from the command line instead.
   */
  private boolean verbose = false;
  /**
   * Maps argument names (without "=") to values, plus action, command_args and command_procedure.
   * runApplication fills it before validation and setRequestDetails replaces it on success;
   * executeRequest, print, runGeneralParser and attachDaFile all read it, so it must be set before
   * they run.
   */
  private HashMap requestArgs;  // Arguments for the request, ie. file=.. etc.
  /**
   * Raw list of ErrorObj entries. executeRequest and getFilesByDate start it afresh,
   * setErrorDetailsList replaces it, and getErrorDetailsList recreates it when null.
   */
  private ArrayList errorDetails = new ArrayList();
  /**
   * Used only as a helper to add error events to a list and to format a list as text; the entries
   * themselves live in errorDetails.
   */
  private ErrorObj errorObj = new ErrorObj();
  /**
   * Empty until runGeneralParser writes its output file or attachDaFile finds a readable file;
   * getLastOutputFileText treats a value of one character or less as not set.
   */
  private String lastSavedFile = "";

  public void setLastSavedFile(String f)
  {
    this.lastSavedFile = f;
  }

  public String getLastSavedFile()
  {
    return this.lastSavedFile;
  }

  /*
   *  Valid commands enum list
   *  Each command has a summary, details, syntax and examples used for
   *  validating command names and for generating help.
   */
  enum Command
  {
    /*--------------------------------------
    COMMON BATCH SUPPORT
    --------------------------------------*/

    batch("Runs multiple File collect Commands",
      "Supports collecting a list of files that can be defined in an \n  CSV or Excel file, with options.",
      "\n  batch {NEW LINE}\n  {then use one line each from other commands}",
      "\n  batch {options to be expanded}\n  get_file file=/etc/passwd line_numbers=true\n  od file=/etc/passwd"
      ),

    /*--------------------------------------
      Extract_file
      ---------------------------------------*/

      extract_file("Extract Parts of a File",
        "Provides exact details on extracting each line of a file with \n  regex parsing and then matching fields as needed. Output \n  can be xml, csv. ",
        "\n  extract_file file=[file path] output_format=[{text}|csv|xml|html \\\n    regex_extraction=[regex toextracting each field from each line]\n    fields=[field1_name, field2_name, ...\n    row_filter_type=[or|and]  field_filter_regexes=.*,null",
        "\n  extract_file file=%%APACHE_HOME%%/log/apache.log output_format=csv \\ \n    regex_extraction=(\\\\d+\\\\.\\\\d+\\\\.\\\\d+\\\\.\\\\d+) \\\\- (\\\\S+)\n    fields=ip,user row_filter_type=or field_filter_regexes=.*,null"
        ),
        /*--------------------------------------
        get_dir
        ---------------------------------------*/
        get_dir("Show Directory Listing",

          "Lists the directory provided attributes similar to unix ls -l.", //summary

  /*
   * syntax
   */
  "\n  get_dir path=[staring directory] \\ \n    output_format={text},html,html_table,xml,csv \\\n    match=[reg. expression matching file_name{defaults to all}] \\\n    sub_directories=[true/{false}]",

  /*
   * Examples:
   */
  "\n  get_dir path=/tmp, match=RDA_PERF.*.txt\n  get_dir path=%%ORACLE_HOME%%/rda match=(?i)RDA.* sub_directories=true\n  get_dir path=/tmp"
  ),

  /*--------------------------------------
  get_file
  ---------------------------------------*/

  get_file("Collect a File", //summary

    "A file can be collected with or without line numbers.  It is used to collect files, or lines in files with simple matching\n  help provided with filters: contains|starts_with|ends_with.\n  For more complex matching, see: extract_file.", //details
    "\n  get_file file=[full path] line_numbers=[true/{false}] \n    contains|starts_with|ends_with=[matching stirng]",
    "\n  get_file file=/etc/passwd \n  get_file file=/etc/passwd line_numbers=true\n  get_file file=/etc/passwd\n  get_file file=/etc/passwd contains=oracle\n  get_file file=/etc/passwd starts_with=oracle\n  get_file file=/etc/passwd ends_with=: show_lines=true" //examples
  ),


  /*--------------------------------------
  HELP
  ---------------------------------------*/
  help("Shows General Help with Examples",
    "Shows command help Usage and Examples",
    "help",
    "\n  help"
    ),

  /*--------------------------------------
  OD - Octal Dump
  ---------------------------------------*/

  od("Generate an Octal Dump",
    "Provide a detailed look at the bytes of a file with octal, hex, dec\n  similar to unix od.",
    "\n  od file=[path] format=[c char, d decimal, h hex]",
    "\n  od file=/etc/passwd - should default to c for character mode\n  od file=/etc/passwd format=x - should get invalid format= option\n  od file=%%DA_HOME%%/config/da.properties format=h - should replace DA_HOME"
    ),

  /*--------------------------------------
  VERSION
  ---------------------------------------*/

  version("Shows the Version",

    "",
    "",
    "\n  version"
  ),

  /*--------------------------------------
  xpath
  ---------------------------------------*/

  xpath("Use Xpath Expression on XML File",
      "Supports using xpath expressions to extract certain files or attributes to validate the file's \n  setup in configuration.",

      "\n  xpath file=path to xml file\n        match=xpath expression (required)\n    Optional filters on the outputed xml: \n        contains=|starts_with=",

      "\n  xpath match=//command_title|//command_args file=.\\menus\\host.xml\n  xpath contains=set_ match=//command_title|//command_args file=.\\menus\\qa_menus.xml\""

      ),

  /*--------------------------------------
  zip_matching_files
  ---------------------------------------*/


  zip_matching_files("Zip Matching Files",

      "Zip files in the path with using a matching regular expression\n  Used to zip a collection of files under a given directory that\n  match the regular expression provided.",

      "\n  zip_matching_files path=[dir_path] match=[reg. exp] \\ \n    recursive=true/{false} verbose=true/{false}",
      "\n  zip_matching_files path=/tmp match=.*.txt \n  zip_matching_files=/tmp recursive=true verbose=true\n  zip_matching_files=/etc match=.*conf \n  zip_matching_files=/tmp match=.*tmp "
      ),

      /*--------------------------------------
      get_files_by_date
      ---------------------------------------*/

      get_files_by_date("Get Files by date",

      "Gets the files in the directory provided between a date range. Files from all subdirectories"+
      "under the one provided are considered.",

      "\n  get_files_by_date [zipfilename=archived file name] path=\"[dir1[,dir2]]\" \\ \n    [match=reg. expression matching file_name{defaults to all}] \\\n    date=<startDate>[,<end_date>]|lastMins=<Number>|lastHours=<Number>|lastDays=<Number>",

      "\n  get_files_by_date zipfilename=DA_OMS path=\"/tmp\" date=16-SEP-2014"+
      "\n  get_files_by_date path=\"/tmp\" match=installActions.* date=16-SEP-2014"+
      "\n  get_files_by_date path=\"/tmp\" date=16-SEP-2014,18-SEP-2014"+
      "\n  get_files_by_date path=\"/tmp\" date=16-SEP-2014 21:00:00,18-SEP-2014 22:00:00"+
      "\n  get_files_by_date path=\"/tmp\" lastMins=10"+
      "\n  get_files_by_date path=\"/tmp\" lastHours=24"+
      "\n  get_files_by_date path=\"/tmp\" lastDays=2"+
      "\n"
      );

      /**
       * Help text for each command; getExtendedHelp prints these and searches them for "all|"
       * queries.
       */
      public final String summary;
      public final String details;
      public final String syntax;
      public final String examples;

      /**
       * Returns the constants in declaration order, which is the order in which help is printed
       * and names are joined.
       */
      public static Command[] all()
      {
        return values().clone();
      }

      /**
       * Enum.valueOf is case sensitive and throws IllegalArgumentException for an unknown name and
       * NullPointerException for null.
       */
      public static Command fromName(String v)
      {
        return Enum.valueOf(Command.class, v);
      }

      /*
       * Makes a list of the enum names separated by a pipe character |
       * use this when needing to validate a bad command name and say
       *   to use one of the valid items from the enum command names.
       */
      private static String joinNames()
      {
        // The result, e.g. "batch|extract_file|get_dir|...", is used both as text in error and
        // help messages and as a regular expression in setRequestDetails, where String.matches
        // accepts a key only when the whole key equals one name.
        String list = "";
        for (Command c : all())
        {
          list += c + "|";
        }

        // Drops the trailing pipe; the enum has constants, so the string is never empty at this
        // point.
        list = list.substring(0, list.length() - 1);

        return list;
      }

      /**
       * Runs once per constant when the enum loads; all four strings are stored as given, some
       * empty, as for version.
       */
      Command(String summary, String details, String syntax, String examples)
      {
        this.summary = summary;
        this.details = details;
        this.syntax = syntax;
        this.examples = examples;
      }

  } // END ENUM Commands


  public FileApplicationImpl()
  {
    // Assigns the inherited propertiesManager from its singleton; token replacement, session
    // values, the output directory and error translation in the helpers below all go through it.
    propertiesManager = PropertiesManager.getInstance();
    Debug("--Begin FileApplicationImpl");
  }


  @Override
  public String getSummary(String versionFlag)
  {
    // Reads three entries by key from the output area usage table; the message reports the bytes
    // used and the free space.
    Hashtable ht_usuage = propertiesManager.getDaOutputDiskUsage(true);
    String daSpaceBytesUsed = (String) ht_usuage.get("DA_OUTPUT_DIR_BYTES_USED");
    String freeSpace = (String) ht_usuage.get("DA_OUTPUT_FREE_SPACE");
    String percentSpace = (String) ht_usuage.get("DA_PERCENT_USED_SPACE");

    String usageInfo = "FileApplicationImpl uses space when collecting files\n\n" +
      " - Currently the DA_OUTPUT has used: " + daSpaceBytesUsed +
      "\n - with Free Space of:  " + freeSpace;

    return usageInfo;
  }


  /*--------------------------------------------------------
  getVersion
  - get the system version for the interface when getVersion is invoked.
  ---------------------------------------------------------*/
  @Override
  public String getVersion()
  {
    // isWindows and isUnix are inherited flags; when neither is set, the empty result is returned
    // after the trim.
    Debug("--Begin FileApplicationImpl.getVersion()");
    String result = "";

    if (isWindows)
    {
      result = runOsCmd("ver");

      // change to just the version starting with the [

      if (result.indexOf("[") > 0)
      {
        // Keeps the text from the first "[" and removes "Version " and both brackets, so output
        // such as "... [Version 6.1.7601]" becomes "6.1.7601" after the trim below. Because the
        // test is > 0, a bracket at position 0 is left untouched, and error text from runOsCmd
        // passes through unchanged.
        result = result.substring(result.indexOf("[")).replaceAll("Version ", "").replaceAll("\\[", "").replaceAll("\\]", "");
      }
    }
    else if (isUnix)
    {
      // Returned as is, without the trim applied on the other path.
      return runOsCmd("uname -v");
    }

    result = result.trim();

    return result;
  } //getVersion

  /*-----------------------------------------------------
   runOsCmd - runs the command in a shell and returns its output
   ----------------------------------------------------*/
  public String runOsCmd(String cmd)
  {
    // Returns the command's standard output on success and otherwise a message starting with
    // "ERROR" or "WARNING", so callers get text rather than an exception.
    Debug("--Begin FileApplicationImpl.runOsCmd()");

    // The whole command is a single array element because the shell, not this code, splits it into
    // words.
    String[] execArgs =
    { cmd };

    OsUtils oscmd = new OsUtils();

    // use a shell so re-direction | > >> works with the command
    oscmd.setUseShell(true);

    RunOSCommandObj oco = null;
    try
    {
      // A null environment argument and working directory "." are passed; either exception below
      // leaves oco null, which is handled after the catches.
      oco = oscmd.runOSCommand(execArgs, null, "."); // run command at .
    }
    catch (IOException e)
    {
      logger4.log(Level.SEVERE, "IOException running command: , Exception: " + e);
    }
    catch (Exception e)
    {
      logger4.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
    }

    String retval = "";
    // oco is null only when runOSCommand threw.
    if (oco == null)
    {
      return "ERROR running " + cmd;
    }
    // Success needs both a non-null standard output and exit value 0; a zero exit with null output
    // falls into the error branch.
    if ((oco.getStdOut() != null) && (oco.getExitvalue() == 0))
    {
      logger4.finer("FileApplicaitonImpl() SUCCESS running " + cmd + ", Exit value: " + oco.getExitvalue());
      retval = oco.getStdOut();
    }
    else
    {
      // An exit value of -1 is reported as a timeout rather than as a failure.
      if (oco.getExitvalue() == -1)
      {
        logger4.finer("WARNING: Timeout waiting on command: " + execArgs[0].toString() + "");
        retval = "WARNING: Timeout waiting on command: " + execArgs[0].toString();
      }
      else
      {
        // returns both std.error, std.out
        logger4.finer("##### STD.ERROR: " + oco.getErrorMsg() + ", #####   STD.OUT: " + oco.getStdOut());
        // Any other exit value returns both streams so the caller can see why the command failed.
        retval = "ERROR running " + cmd + "\n Std.error: " + oco.getErrorMsg() + "\nStd.out: " + oco.getStdOut();
      }
    }

    return retval;

  } /// runOscmd end


  /*------------------------------------------------------------------------------
  * setRequestDetails(HashMap m)
  * Validates the request arguments, sets command_procedure from the first
  * valid command key and keeps the map when valid; otherwise sets the error
  * details list and returns false.
  *------------------------------------------------------------------------------*/

  @Override
  public boolean setRequestDetails(HashMap m)
  {
    Debug("--Begin FileApplicationImpl.setRequestDetails(parms map)");

    // Cleared by each failed check below; the checks still all run, so every problem is added to
    // errorDetails before returning.
    boolean okFlag = true;
    // action must be present; a null value throws NullPointerException at the toLowerCase call
    // below.
    String actionStr = (String) m.get("action");
    Debug(" ... #### action=" + actionStr);

    // extract_file is detected by prefix, so any "extract_file ..." line, whatever its arguments,
    // goes through this rebuild.
    if (actionStr.toLowerCase().startsWith("extract_file"))
    {
      // Parse the command line and build a HashMap of the extract_file arguments

      List cmdParms = new ArrayList();
      cmdParms.add("file=");
      cmdParms.add("save_output_to=");
      cmdParms.add("output_format=");
      cmdParms.add("regex_extraction=");
      cmdParms.add("fields=");
      cmdParms.add("row_filter_type=");
      cmdParms.add("field_filter_regexes=");

      HashMap hm = new HashMap();
      // Every "extract_file " is removed and the rest is split at the seven keys in the order
      // listed, because makeArgsHashmap looks for keys in list order; a value runs up to the next
      // key, so regex_extraction may hold spaces and backslashes.
      hm = makeArgsHashmap(actionStr.replace("extract_file ", ""), cmdParms);
      // These entries let the key scan below find extract_file as a command name. The rebuilt map
      // has no command_args entry, so executeRequest runs it as a single line, and it replaces m,
      // leaving the caller's map as it was.
      hm.put("command_procedure", "extract_file");
      hm.put("extract_file", "true");
      hm.put("action", actionStr);

      // replace m hashmap with hm hashmap which now exectutes like other commands

      m = hm;

    } // END extract_file build.

    String commandProcedure = "";

    // check for no hashmap returned so error.
    if (m == null)
    {
      // DA_FILE-00005 marks arguments that could not be turned into a map.
      errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00005");  // bad args for request
      okFlag = false;
    }

    int commandValid = 0;
    String nodelist = "";

    // Used as a regex of all command names in the key scan and shown as the list of valid names in
    // the bad-command message.
    String validCommands = Command.joinNames();

    // HashMap iteration order is unspecified, so when two keys name commands, which one becomes
    // command_procedure is not fixed.
    for (Object rKey : m.keySet())
    {

      String thisKey = rKey.toString();
      Debug("... Checking: " + thisKey);

      if (thisKey.equals("action"))
        continue;  // next item from key list

      // A whole-string match: "get_dir" is accepted, "get_dirs" is not. The first accepted key
      // ends the scan.
      if (thisKey.matches(validCommands))
      {
        Debug("  ... ### MATCHED: " + validCommands);
        m.put("command_procedure", thisKey);
        commandProcedure = thisKey;
        commandValid = 1;
        break;  // break loop, one command for now
      } // end check valid commands

    } // end iterate for m

    // commandValid stays 0 when no key other than action names a command.
    if (commandValid <= 0)  // check and show bad command
    {

      // commandProcedure is still empty at this point, so the message gets an empty name followed
      // by the list of valid commands.
      Debug(" ... ERROR: Create return error DA_FILE-00003 bad command: " + commandProcedure);
      errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00003", new Object[]
        {
          commandProcedure + "", validCommands
        });
      okFlag = false;

    } // end check and show bad command


    // report files that are not readable

    String thisFileName = (String) m.get("file");
    // Only requests with a non-empty file= value are checked; commands that take path= skip this
    // test.
    if (StringUtils.notEmpty(thisFileName))
    {

      File f = new File(thisFileName);
      Debug(" ... about to check read on file: " + thisFileName);

      // canRead is false both for a missing file and for one the process may not read; either
      // gives DA_FILE-00001 with the path.
      if (!f.canRead())
      {
        Debug(" ... ERROR: Create return error DA_FILE-00001 for file: " + thisFileName);
        errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00001", new Object[]
          {
            thisFileName + ""
          });
        okFlag = false;
      }

    } // end notEmpty thisFileName

    // add the error details only if false, otherwise keep the map that was passed in
    if (okFlag == false)
    {
      // On failure requestArgs keeps whatever it held before, and the caller reads the errors
      // through getErrorDetailsList.
      Debug(" ... SETUP FAILED, SETTING Error details list with: " + errorDetails.size());
      setErrorDetailsList(errorDetails);
    }
    else
    {
      // Only a fully valid request replaces requestArgs, which executeRequest then reads.
      requestArgs = m;
    }

    return okFlag;

  } //setRequestDetails



  /*----------------------------------------------------------------------
   * executeRequest
   * Runs the command set up by setRequestDetails; for batch every line of
   * command_args is run as its own command.
   * ----------------------------------------------------------------------*/
  @Override
  public StringBuffer executeRequest()
  {
    // Returns the accumulated output of every line; problems found before any helper runs come
    // back as formatted error text rather than as exceptions.
    Debug("--Begin executeRequest()");

    int useTimeout = 1;
    StringBuffer retbuf = new StringBuffer();

    String command = "";
    String statusTowait = "";
    String msgStr = "";
    String targetArg = "";
    String addSQLFileToSetup = "";
    String validCommands = "";
    // set by line_numbers=true, stays set for the following lines of a batch
    boolean showLines = false;

    // Errors from an earlier request are dropped here, not in setRequestDetails.
    errorDetails = new ArrayList();

    String action = "";
    int reportErrorFail = 1;

    Stopwatch sw = new Stopwatch();
    sw.start();

    // Without a successful setRequestDetails there is nothing to run, so DA_FILE-00004 is returned
    // as formatted text.
    if (requestArgs == null)
    {
      reportErrorFail = 0;
      errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00004");  // make an error out put
      return retbuf.append(errorObj.formatErrorList(errorDetails));  // return formated error string

    } // end ret

    // command_procedure was set by setRequestDetails; command_args holds the full action only when
    // runApplication built the map.
    action = (String) requestArgs.get("action");
    String commandType = (String) requestArgs.get("command_procedure");
    String newLineArgs = (String) requestArgs.get("command_args");
    // By default the single action string is the only line run.
    String[] actions =
    {
      action
    };

    // multi command, loop through to do all of the newLine commands.

    if (commandType.toLowerCase().equals("batch") && StringUtils.notEmpty(newLineArgs))
    {

      System.out.println("#### NEW BUG: 18460287 OK: action=" + newLineArgs);
      // Each line of command_args becomes its own command; lines "get_file file=/etc/passwd" and
      // "od file=/etc/passwd" run get_file and then od into the same buffer. A leading line that
      // is only "batch" matches no branch below and adds nothing.
      actions = StringUtils.getLinesFromString(newLineArgs, false);
      for (String s : actions)
      {
        Debug(" multi command type: " + s);
      }

    } // end multi

    Debug(" ... command_procedure: " + commandType + " action=" + action);

    String thisCommand;

    // Each pass sets commandType, the search filter and the arguments from the current line only,
    // except showLines, which carries over.
    for (String thisLine : actions)
    {

      Debug("PROCESSING: " + thisLine);
      int setFilters = 0;

      // the command procedure is the first word of the line

      int space_pos = thisLine.indexOf(" ");

      // The first word of the line picks the branch; a line without a space keeps the previous
      // commandType, which on the first line is command_procedure.
      if (space_pos >= 0)
      {
        commandType = thisLine.substring(0, space_pos);
      }


      thisCommand = thisLine;
      Debug(" ... command_procedure: " + commandType + " action=" + thisCommand);

      // Check for patterns

      String qList = "";
      String qCom = "contains=";
      String qSW = "starts_with=";
      String qEW = "ends_with=";
      String searchType = "";

      // see if line_numbers are used for the file

      qList = StringUtils.getArgsMatch(thisCommand, "line_numbers=");
      // Only the text "true" in any case turns line numbers on; other values leave the previous
      // setting.
      if (qList != null)
      {
        if (qList.toLowerCase().equals("true"))
        {
          showLines = true;
        }
      }

      // only one of contains=, starts_with=, ends_with= is used per line

      qList = StringUtils.getArgsMatch(thisCommand, qCom);
      // Checked in order contains=, starts_with=, ends_with=; the first with a non-empty value
      // decides searchType, so "contains=oracle ends_with=x" filters by contains only.
      searchType = "contains";

      if ("".equals(qList))  // no list
      {
        qList = StringUtils.getArgsMatch(thisCommand, qSW);
        searchType = "starts_with";
      }
      if ("".equals(qList))  // no list
      {
        qList = StringUtils.getArgsMatch(thisCommand, qEW);
        searchType = "ends_with";
      }
      // With no filter searchType is the literal "", which getFile and xpathMatch test with !=.
      if ("".equals(qList))  // no list
      {
        searchType = "";
      }

      Debug(" ... matchType: " + searchType + " matchText=" + qList);

      /*------------------*/
      /* begin get_file */
      /*------------------*/

      if (commandType.toLowerCase().equals("get_file"))
      {
        // getFile appends to retbuf and returns it, so the reassignment keeps the same buffer.
        targetArg = StringUtils.getArgsMatch(thisCommand, "file=");
        Debug(" ... calling getFile() with file=" + targetArg);

        retbuf = getFile(targetArg, showLines, retbuf, searchType, qList);
      } // end if get_file

      /*------------------*/
      /* begin get_dir */
      /*------------------*/

      else if (commandType.toLowerCase().equals("get_dir"))
      {
        String dirName = "";
        String match = "";

        targetArg = StringUtils.getArgsMatch(thisCommand, "path=");
        match = StringUtils.getArgsMatch(thisCommand, "match=");

        // A missing output_format gives text; getDirReport rejects values other than text, xml,
        // html, html_table and csv.
        String format = StringUtils.getArgsMatch(thisCommand, "output_format=");
        if (StringUtils.isEmptyOrNull(format))
        {
          format = "text"; //default
        }

        // Passed as given; getDir compares it with "true" ignoring case.
        String subDirs = StringUtils.getArgsMatch(thisCommand, "sub_directories=");
        Debug(" ... calling getDir() with dirName=" + targetArg + " match=" + match);
        retbuf = getDir(targetArg, format, retbuf, match, subDirs);

      } // end if get_dir

      /*------------------*/
      /* begin od */
      /*------------------*/
      else if (commandType.toLowerCase().equals("od"))
      {
        // format may be empty, which od turns into c.
        String fileName = StringUtils.getArgsMatch(thisCommand, "file=");
        String format = StringUtils.getArgsMatch(thisCommand, "format=");
        Debug(" ... calling octalDump() with fileName=" + fileName + " format=" + format);
        retbuf = octalDump(fileName, retbuf, format);
      } // end of od

      /*------------------*/
      /* begin xpath */
      /*------------------*/
      else if (commandType.toLowerCase().equals("xpath"))
      {
        // The XPath expression is taken by position below rather than through getArgsMatch,
        // because it can contain spaces and "|".
        String fileName = StringUtils.getArgsMatch(thisCommand, "file=");
        String xpatch_expr="";
        // match= must come before file=
        int match_pos=thisCommand.indexOf("match=");
        // Both positions are searched in the whole line.
        int file_pos=thisCommand.indexOf("file=");
        System.out.println("matchLoc="+match_pos+" < fileLoc="+file_pos);
        if(match_pos>0 && file_pos>match_pos)
        {
          // The expression is the text between "match=" and the character before "file=": "xpath
          // match=//a|//b file=x.xml" gives "//a|//b". match_pos > 0 holds whenever the line
          // starts with the command word.
          xpatch_expr=thisCommand.substring(thisCommand.indexOf("match=")+6, thisCommand.indexOf("file=")-1);
          Debug(" ... calling xpathMatch() with fileName=" + fileName + " match or xpath=" + xpatch_expr);
          retbuf = xpathMatch(fileName, xpatch_expr, retbuf, searchType, qList);
        }
        else
        {
          retbuf = new StringBuffer("ERROR: Skipped xpath, input requires first match=xPatchExpression"+" followed by file=xmlFilePath");
        }
      } // end of xpath

      /*------------------------*/
      /* begin extract_file */
      /*------------------------*/

      else if (commandType.toLowerCase().startsWith("extract_file"))
      {
        Debug(" ... calling extractFile() with action=" + thisCommand);
        // extractFile writes its own messages into retbuf; a false result adds the warning, which
        // also follows an exception in the parser.
        boolean filesFound = extractFile(retbuf, thisCommand);
        if (!filesFound)
        {
          retbuf.append("WARNING: failed to extract any fields for this request. \n");
        }
      } // end of extract_file


       /*------------------------*/
       /* begin zip_matching_files */
       /*------------------------*/

       else if (commandType.toLowerCase().startsWith("zip_matching_files"))
       {
           Debug(" ... zip_matching_files with action=" + thisCommand);
           // The result is only logged; zipMatchingFiles has already appended its own success or
           // warning text.
           boolean filesFound = zipMatchingFiles(retbuf, thisCommand);
           Debug(" ... zip_matching_files returned with: " + filesFound);
       } // end of zip_matching_files

       /*------------------------*/
       /* begin get_files_by_date */
       /*------------------------*/


       else if (commandType.toLowerCase().equals("get_files_by_date"))
       {

          // The checks below return from executeRequest at the first failure, so later batch lines
          // are not run.
          Debug("---BEGIN PARAMETER get_files_by_date");
          String match="";
          match = StringUtils.getArgsMatch(thisCommand, "match=");
          Debug("match="+match);

          String zip_file ="";
          // Optional; when empty the zip is named from the directory alone.
          zip_file = StringUtils.getArgsMatch(thisCommand, "zipfilename=");
          Debug("zipfilename="+zip_file);

          int index=0,firstIndex=0,secondIndex=0;
          String paramList[]={"path="};
          String paramVal="";

          // Get  path=
          firstIndex=thisCommand.indexOf( paramList[0]);

          // DA_FILE-00012 when path= is absent.
          if(firstIndex==-1)
          {
            errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00012"); // make error: Parameter not provided for directory
            setErrorDetailsList(errorDetails);
            return retbuf.append("\n" + errorObj.formatErrorList(errorDetails)); // return formated error string
          }

          paramVal=StringUtils.getArgsMatch(thisCommand,paramList[0]);
          Debug("paramVal="+paramVal);
          Debug("indexOf="+paramVal.indexOf("/"));

          // DA_FILE-00013 when path= has no value.
          if(paramVal.length()==0)
          {
            errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00013"); // make error: Value for parameter for directory is not provided.
            setErrorDetailsList(errorDetails);
            return retbuf.append("\n" + errorObj.formatErrorList(errorDetails)); // return formated error string
          }

          // check for valid path
           if (paramVal.indexOf(FS)==-1)
          {
            // A path value without the platform separator FS gets DA_FILE-00010, so a bare "tmp"
            // is refused.
            errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00010"); // make error: Invalid path is provided
            setErrorDetailsList(errorDetails);
            return retbuf.append("\n" + errorObj.formatErrorList(errorDetails)); // return formated error string
          }

          // Validating multiple directory

           index=thisCommand.indexOf( paramList[0]+"\"");
          // path= must be followed directly by a double quote; the quoted value is what may list
          // several directories.
          if(index<=0) // no directory specified
          {
            errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00014"); // make error: Directory is not provided in quotes. e.g path="tmp"
            setErrorDetailsList(errorDetails);
            return retbuf.append("\n" + errorObj.formatErrorList(errorDetails)); // return formated error string
          }

          String dirName="";
          // Takes the text after path=" up to the next quote: path="/tmp,/var/log" gives
          // "/tmp,/var/log". Without a closing quote dirName stays empty and the next check fails.
          String dirStr=thisCommand.substring(index).replace(paramList[0]+"\"", "");
          index=dirStr.indexOf("\"");

          if(index>0) // check for close "
            dirName=dirStr.substring(0, index);

       if(dirName.length()==0)
       {
         errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00013"); // make error: Value for parameter for directory is not provided.
         setErrorDetailsList(errorDetails);
         return retbuf.append("\n" + errorObj.formatErrorList(errorDetails)); // return formated error string
       }
          Debug("dirName="+dirName);
          // Validating "date"

          String paramsList[]={"date","lastMins","lastHours","lastDays"};
          // The first of date=, lastMins=, lastHours=, lastDays= present, in that order, wins.
          // dateParam is everything from that key to the end of the line, so getStartAndEndDate
          // also sees any arguments that follow it.
          String dateParam="";

          // Checking for parameter
          for(int j=0;j<paramsList.length;j++)
          {
            Debug("Checking parameter:"+paramsList[j]);
            String p=paramsList[j]+"=";
            if(thisCommand.contains(p))
            {
              dateParam=thisCommand.substring(thisCommand.indexOf(p));
              Debug("dateParam="+dateParam);
              break;
            }
            else
            {
              dateParam="";
            }
          }
          Debug("dateParam="+dateParam);

          // Each comma-separated directory is zipped separately, all with the same match and date
          // range.
          String[] files = dirName.split(",");
          int cnt=0;

          for(int j=0;j<files.length;j++)
          {
            dirName = files[j];
            Debug(" ... calling getFilesByDate() with dirName=" + dirName);

            File dirPath = new File(dirName);
            String dirPathName="";
            try
            {
              // getCanonicalPath resolves "." and ".." and symbolic links; on IOException
              // dirPathName stays empty and is passed on as such.
              dirPathName = dirPath.getCanonicalPath();
              Debug("dirPath="+dirPathName);
            }
            catch (IOException e)
            {
              logger4.log(Level.SEVERE, "ERROR: IOException at executeRequest() running command: " + "getCanonicalPath() for dirPath ");
            }
            retbuf.append("\nProcessing directory : "+dirPathName+"\n");
            // The zip name is passed only when zipfilename= was given; the four-argument form uses
            // it as a prefix.
            if(zip_file.length()==0)
              retbuf.append(getFilesByDate(dirPathName, match, dateParam));
            else
              retbuf.append(getFilesByDate(zip_file,dirPathName, match, dateParam));

            // After each directory the shared buffer is searched for any error code, including
            // text from earlier batch lines. A code other than DA_FILE-00010 stops the remaining
            // directories; DA_FILE-00010, a path that is not a directory, is reworded and counted
            // instead.
            if ((retbuf.indexOf("DA_FILE-")) >= 0)
            {
              if ((retbuf.indexOf("DA_FILE-00010")) < 0)
              {
                retbuf.insert(0, "\n");
                break;
              }
              else
              {
                // a missing directory in a multiple path list is reported in place of the error
                cnt++;
                int a=0,b=0;
                a=retbuf.indexOf("DA_FILE-00010");
                // The text from the code up to the next "." becomes " Directory does not exist",
                // so the directory's error entry reads as a note in the output.
                b=retbuf.indexOf(".", a);
               retbuf.replace(a, b, " Directory does not exist");
               // With several directories one missing entry must not fail the whole request, so
               // its error is cleared; a single missing directory keeps DA_FILE-00010 in
               // errorDetails.
               if(files.length>1)
               {
                 errorDetails.clear();
               }
              }
            }
          }
          // Adding error if all files provided are invalid
          if(cnt==files.length && files.length!=1)
          {
            // Reached only when every one of two or more directories was missing.
            errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00015");
            setErrorDetailsList(errorDetails);
          }

       } // end of get_files_by_date

      // sw starts once before the loop, so in a batch each logged time is the total since the
      // first line, not the time of this line.
      logger4.info("Elapsed time to run File Cmd: " + commandType + ",  Time: " + sw.getElapsedMsecString() + " (ms)");

    } // end of foreach multi newLine

    // The same buffer the helpers appended to, except where a branch returned early with its error
    // text.
    return retbuf;

  } // end of executeRequest





  /*------------------------------------------------------------
   * zip_matching_files
   *
   *  zip_matching_files search_dir=/tmp match=.*names.txt recursive=true verbose_output=false
   *
   ----------------------------------------------------------------------------*/
  public boolean zipMatchingFiles(StringBuffer retbuf, String newLineArgStr)
  {
    // Returns true only when a zip with at least one file was made and attachDaFile could log it;
    // the messages in retbuf tell which case happened.
    Debug("--Begin zipMatchingFiles");

    // search_dir= takes precedence; path= is the fallback, which is the form shown in the help
    // syntax.
    String searchDir = StringUtils.getArgsMatch(newLineArgStr, "search_dir=");
    if (StringUtils.isEmptyOrNull(searchDir))
    {
      searchDir = StringUtils.getArgsMatch(newLineArgStr, "path=");
    }
    String match = StringUtils.getArgsMatch(newLineArgStr, "match=");
    String zipOut = StringUtils.getArgsMatch(newLineArgStr, "zip_output=");
    String recursive = StringUtils.getArgsMatch(newLineArgStr, "recursive=");

    boolean isRecursive = false;
    boolean matchedFiles = false;

    // verbose_output= takes precedence over verbose=; only the lowercase text "true" enables it,
    // while recursive= is compared ignoring case.
    String _verbose = StringUtils.getArgsMatch(newLineArgStr, "verbose_output=");
    if (StringUtils.isEmptyOrNull(_verbose))
    {
      _verbose = StringUtils.getArgsMatch(newLineArgStr, "verbose=");
    }

    boolean verbose = false;
    if (StringUtils.notEmpty(_verbose) && "true".equals(_verbose))
    {
      verbose = true;
    }

    if (StringUtils.notEmpty(recursive) && "true".equals(recursive.toLowerCase()))
    {
      isRecursive = true;
    }

    if (StringUtils.isEmpty(zipOut))
    {
      String command_title = propertiesManager.getSessionWallet("command_menu");
      if (StringUtils.isEmpty(command_title))
      {
        command_title = "zip_matching_files";
      } // end if
      // Default name DA_OUTPUT/spool/da_<command_menu>_<session key date>.zip, using
      // zip_matching_files when the session wallet has no command_menu; the same session date
      // gives the same name on a second run.
      zipOut = DA_OUTPUT + FS + "spool" + FS + "da_" + command_title + "_" + propertiesManager.getSESSION_KEY_DATE() + ".zip";

      Debug("Default save output: " + zipOut);

    } // end if empty zipOut

    Debug(" ... zip_matching_files calling zipUtils.createZipFile: match: " + match + " in dir: " + searchDir + " zip_output=" + zipOut);

    ZipUtils zipUtil = new ZipUtils();
    int count = 0;
    try
    {
      // The last argument is passed as false; an IOException leaves count at 0, which produces the
      // warning below.
      count = zipUtil.createZipFile(zipOut, searchDir, match, isRecursive, false);
    } // end try
    catch (IOException e)
    {
      logger4.log(Level.SEVERE, "ERROR: IOException creating zipfile " + zipOut + " of directory " + searchDir + " using match " + match + " subdirs " + isRecursive + " false \n, Exception: " + e);
    }

    Debug(" ... ZipUtils.createZipFile matched count=" + count);

    if (count > 0)
    {
      // attachDaFile logs the zip and sets lastSavedFile only when the zip is readable.
      matchedFiles = attachDaFile(zipOut);

      if (matchedFiles)
      {
        retbuf.append("Created zip with: " + count + " files in dir: " + zipOut + "\n");
        // The DA_FILE_COLLECTED= line marks the produced file in the output text.
        retbuf.append("\n\nDA_FILE_COLLECTED=" + zipOut + "\n");
      }
      else
      {
        retbuf.append("Created zip:  " + count + " in dir: " + zipOut + " NOTE: Issue doing da attachment. \n");
      }

    } // end if count
    else
    {
      retbuf.append("Warning: did not match files or create zip in: " + zipOut + "\n");
    }


    if (verbose)
    {
      // Appending "" turns a null last output into the text "null".
      String verboseResult = zipUtil.getLastOutput() + "";
      retbuf.append(verboseResult);
    }

    return matchedFiles;

  } // end  zip_matching_files

  /*-------------------------------------------------------
   * extractFile - extracts the regex fields of the file in the request
   *   arguments and saves them as xml or csv.
   *----------------------------------------------------*/

  public boolean extractFile(StringBuffer retbuf, String newLineArgStr)
  {

    // Returns true only when runGeneralParser wrote at least one row. The rows go to the save file
    // and to the console unless show_output is false, while retbuf gets the command, the save path
    // and the DA_FILE_COLLECTED line.
    boolean matchedFiles = false;
    Debug("--Begin extractFile action=" + newLineArgStr);
    Stopwatch sw = new Stopwatch();
    sw.start();

    // Console progress only, cut to 70 characters.
    System.out.println("\nProcessing: " + newLineArgStr.substring(0, Math.min(70, newLineArgStr.length())) + " ... \n");

    retbuf.append("\nProcessed: " + newLineArgStr + "\n");

    String file = "";
    String target = "";
    String saveOutputTo = "";
    String filesNotReadable = "";
    ArrayList error = null;
    String output_format = "";
    String regex_extraction = "";
    String[] fields;
    String col_filtertype = "";
    String[] fld_filterRegexes;

    List cmdParms = new ArrayList();
    cmdParms.add("file=");
    cmdParms.add("save_output_to=");
    cmdParms.add("output_format=");
    cmdParms.add("regex_extraction=");
    cmdParms.add("fields=");
    cmdParms.add("row_filter_type=");
    cmdParms.add("field_filter_regexes=");
    // Same key list as setRequestDetails; a value for a key other than the last is kept only when
    // one of the later keys follows it in the text.
    HashMap lineArgs = makeArgsHashmap(newLineArgStr.replace("extract_file ", ""), cmdParms);

    // May be null when output_format= is not given.
    output_format = (String) lineArgs.get("output_format");

    if (lineArgs.get("file") != null)
    {
      file = (String) lineArgs.get("file");

      File f = new File(file);
      // check can read.

      if (!f.canRead())
      {
        // An unreadable file is only noted here; runGeneralParser then fails to open it, the
        // exception is caught below and false is returned.
        retbuf.append("ERROR: Cannot read file=" + file + "\n");
      }
    }
    else
    {
      retbuf.append("ERROR: Cannot read file= arg is null or empty.\n");
    }

    if (lineArgs.get("save_output_to") != null)
    {
      saveOutputTo = (String) lineArgs.get("save_output_to");
    }
    else
    {

      // default name made from the command menu and session date
      String command_title = propertiesManager.getSessionWallet("command_menu");
      // Default name <output dir or "output">/spool/da_<command_menu>_<session key
      // date>.<output_format>, using extract_file when the session has no command_menu; the
      // extension uses output_format as received, before the normalisation below.
      if (StringUtils.isEmpty(command_title))
      {
        command_title = "extract_file";
      } // end if

      if (StringUtils.isEmpty(propertiesManager.getOutputDirectory()))
      {
        saveOutputTo = "output" + FS + "spool" + FS + "da_" + command_title + "_" + propertiesManager.getSESSION_KEY_DATE() + "." + output_format;
      }
      else
      {
        saveOutputTo = propertiesManager.getOutputDirectory() + FS + "spool" + FS + "da_" + command_title + "_" + propertiesManager.getSESSION_KEY_DATE() + "." + output_format;
      } // end if outputdir
    } // end else

    retbuf.append("Save to File: " + saveOutputTo + "\n");

    // formats other than xml and csv default to xml
    if (StringUtils.notEmpty(output_format) && !"xml".equals(output_format) && !"csv".equals(output_format))
    {
      // Anything other than xml or csv becomes xml; an empty or missing format is left for
      // runGeneralParser, which also falls back to xml.
      output_format = "xml";  // default
    } // end not empty for output_format

    regex_extraction = (String) lineArgs.get("regex_extraction");
    Debug(" ... regex_extraction=" + regex_extraction + " file: ");

    // fields= must be present: a missing entry throws NullPointerException here, outside the try
    // below.
    fields = lineArgs.get("fields").toString().trim().split(",");
    col_filtertype = lineArgs.get("row_filter_type") == null ? "" : ((String) lineArgs.get("row_filter_type")).trim();
    // Without field_filter_regexes= the array holds one null per field, so no field is filtered.
    fld_filterRegexes = lineArgs.get("field_filter_regexes") == null ? new String[fields.length] : lineArgs.get("field_filter_regexes").toString().split(",");

    Debug("Processing: " + "\nfile=" + file + "\nfields: " + fields.toString() + "\nfieldFilterType: " + col_filtertype + "\nfieldFilterRegexes: " + fld_filterRegexes.toString() + "");

    // empty and "null" items become null, the others are trimmed

    for (int i = 0; i < fields.length; i++)
    {
      // Empty items and the word null become null, so "field_filter_regexes=.*,null" gives {".*",
      // null}; runGeneralParser treats a null filter as no filter for that field.
      if (StringUtils.isEmpty(fields[i]) || "null".equals(fields[i]))
      {
        Debug(" SET TO NULL FIELDS: " + fields[i] + "XXXX");
        fields[i] = null;
      }
      else
      {
        Debug(" FIELDS: " + fields[i] + "XXXX");
        fields[i] = fields[i].trim();
      }
    }

    for (int i = 0; i < fld_filterRegexes.length; i++)
    {
      if (StringUtils.isEmpty(fld_filterRegexes[i]) || "null".equals(fld_filterRegexes[i]))
      {
        Debug(" SET TO NULL FIELD_REGEES: " + fld_filterRegexes[i] + "XXXX");
        fld_filterRegexes[i] = null;
      }
      else
      {
        Debug("FIELD_REGEXES: " + fld_filterRegexes[i] + "XXXX");
        fld_filterRegexes[i] = fld_filterRegexes[i].trim();
      }
    }

    try
    {
      matchedFiles = runGeneralParser(file, saveOutputTo, output_format, regex_extraction, fields, col_filtertype, fld_filterRegexes);
      // saveOutputTo is always non-empty by now, so the file is reported and logged even when no
      // row matched.
      if (StringUtils.notEmpty(saveOutputTo))
      {
        retbuf.append("\n\nDA_FILE_COLLECTED=" + saveOutputTo + "\n");
        DaAdminUtils daUtils = new DaAdminUtils();
        daUtils.logCollectedFiles("File", "file", saveOutputTo, "", "", newLineArgStr, sw.stop().getElapsedSecondsString());
      }
    } // end try
    catch (Exception e)
    {
      // Any exception, such as a bad regex or an unreadable file, ends the extraction with false
      // after logging.
      matchedFiles = false;
      Debug("runGeneralParser Exception: " + e.toString());
      logger4.log(Level.SEVERE, "ERROR: IOException running " + "runGeneralParser:  for filePath:  " + file + " or Saving file to:" + saveOutputTo + ", Exception: " + e);
    }

    return matchedFiles;

  } // end extract_file

  /*--------------------------------------------------------------------
   * validateRequirements - no requirements, always true.
   * ----------------------------------------------------------------------*/

  @Override
  public boolean validateRequirements()
  {

    // Fixed at true, so runApplication, getSetupStatus and getHelp always take their normal path.
    boolean meetRequirements = true;

    return meetRequirements;

  } // end of validateRequirements


  // left pads s with zeros up to len characters
  public static String zeroPadWith(String s, int len)
  {
    // The padding is cut from this constant, so len minus the length of s must not exceed its
    // length.
    String zeros = "000000000000000000000000000000000000000000000000000000000";

    // zeroPadWith("40", 10) gives i = 8 and "0000000040"; a string already len long or longer
    // comes back unchanged.
    int i = len - (s.length());

    if (i > 0)
    {
      return (zeros.substring(0, i)) + s;
    }
    else
    {
      return s;
    }
  } //end zeroPadWith()


  // takes a string and a format option ie. c char, d decimal, h hex.
  public String od(String output, String format, int highChar)
  {
    // highChar is exclusive: characters at or above it appear raw in c mode and are left out of
    // the d and h tables.
    StringBuffer s = new StringBuffer();
    String mode = "c";

    // MAKE DEFAULT FORMAT
    mode = format.replace("format=", "");

    // The prefix "format=" is removed first, so both "format=h" and "h" work; an empty value
    // defaults to c and dashes are dropped so "-h" works too. A null format throws at the replace
    // above.
    if ((mode == null) || (mode.length() < 1))
    {
      // default type used to start if not set.
      mode = "c";
    }
    else
    {
      mode = mode.replaceAll("-", "");
    }

    // Any other value returns this error text in place of the dump.
    if (!("c".equals(mode)) && !("d".equals(mode)) && !("h".equals(mode)))
    {
      return "ERROR: invalid format od command, \n" +
        "if using format=, valid values are c(character), d(decimal), h(hex)";
    }


    if (mode.equals("c")) // character output, \n and \r shown as escapes
    {
      // Each character below highChar is followed by a space, with newline and carriage return
      // shown as \n and \r escapes.
      for (int i = 0; i < output.length(); i++)
      {
        if (i == 0)
          s.append("\n" + zeroPadWith(i + "", 10) + "    ");
        char c = output.charAt(i);
        if (c < highChar)
        {
          if (c == '\n')
            s.append("\\n" + " ");
          else if (c == '\r')
            s.append("\\r" + " ");
          else
            s.append(output.charAt(i) + " ");
        }
        else
          s.append("" + output.charAt(i));
        // The offset label is written after character 0 and after every 40th character, so the row
        // labelled 0000000040 holds characters 41 to 80.
        if (((i % 40) == 0))
          s.append("\n" + zeroPadWith(i + "", 10) + "    ");

      }
    }
    else if (mode.equals("d")) // characters with their decimal values below
    {

      // Two parallel rows are built, characters above and their decimal codes below, and written
      // out together.
      StringBuffer firstLine = new StringBuffer();
      StringBuffer secondLine = new StringBuffer();

      for (int i = 0; i < output.length(); i++)
      {
        char c = output.charAt(i);

        String charVal;

        if (c < highChar)
        {
          if (c == '\n')
            charVal = "\\r";
          else if (c == '\r')
            charVal = "\\n";
          else
            charVal = output.charAt(i) + "";

          // Characters after 'c' in code order get three leading spaces, newline and carriage
          // return one, and the rest two, to line up with the wider code row.
          if (c > 'c')
          {

            firstLine.append("   " + charVal + " ");
            secondLine.append(" " + (int) output.charAt(i) + " ");

          }
          else if (c == '\n' || c == '\r')
          { // conversion
            firstLine.append(" " + charVal + " ");
            secondLine.append(" " + (int) output.charAt(i) + " ");
          }
          else
          {

            firstLine.append("  " + charVal + " ");
            secondLine.append(" " + (int) output.charAt(i) + " ");
          }
          // Index 0 only writes the first label; after that a row pair is flushed at each multiple
          // of 20, so the first row holds characters 0 to 20 and each later row 20 characters,
          // labelled with the offset where its flush happened.
          if (i == 0)
          {
            s.append("\n" + zeroPadWith(i + "", 10) + "      ");
          }
          else if (((i % 20) == 0))
          {
            s.append(firstLine.toString() + "\n");
            s.append("                " + secondLine.toString() + "\n");
            s.append("\n" + zeroPadWith(i + "", 10) + "      ");
            firstLine = new StringBuffer();
            secondLine = new StringBuffer();
          }
        }

      }
      // The remainder after the last flush is written here, also when the text is empty, which
      // leaves two nearly empty lines.
      s.append(firstLine.toString() + "\n");
      s.append("                " + secondLine.toString() + "\n");
    }
    else if (mode.equals("h")) // hex
    {
      StringBuffer firstLine = new StringBuffer();
      StringBuffer secondLine = new StringBuffer();
      // 15 columns per flushed row in hex mode, with the same first-row and flush pattern as d
      // mode.
      int cols = 15;

      for (int i = 0; i < output.length(); i++)
      {
        char c = output.charAt(i);
        String hexVal = output.charAt(i) + "";
        // toHexString gives lowercase digits without padding, e.g. 10 gives "a", padded below to
        // "0a"; with highChar 255 only codes below 255 reach the table, so two digits always
        // suffice.
        hexVal = (Integer.toHexString(c)) + "";

        if (hexVal.length() == 1)
          hexVal = "0" + (Integer.toHexString(c)) + "";

        if (c < highChar)
        {

          String charVal;

          if (c == '\n')
            charVal = "\\r";
          else if (c == '\r')
            charVal = "\\n";
          else
            charVal = output.charAt(i) + "";

          if (c > 'c')
          {

            firstLine.append("  " + charVal + " ");
            secondLine.append(" " + hexVal + " ");

          }
          else if (c == '\n' || c == '\r')
          { // conversion
            firstLine.append(" " + charVal + " ");
            secondLine.append(" " + hexVal + " ");
          }
          else
          {

            firstLine.append("  " + charVal + " ");
            secondLine.append(" " + hexVal + " ");
          }
          if (i == 0)
          {
            s.append("\n" + zeroPadWith(i + "", 10) + "      ");
          }
          else if (((i % cols) == 0))
          {
            s.append(firstLine.toString() + "\n");
            s.append("                " + secondLine.toString() + "\n");
            s.append("\n" + zeroPadWith(i + "", 10) + "      ");
            firstLine = new StringBuffer();
            secondLine = new StringBuffer();
          }
        }

      }
      s.append(firstLine.toString() + "\n");
      s.append("                " + secondLine.toString() + "\n");
    }

    return s.toString();
  } // end od()

  public BufferedWriter print(String msgStr, BufferedWriter w)
  {
    String show_str = "false";
    show_str = "";
    // show_output comes from the request; the text is echoed to the console unless it is exactly
    // "false", so a missing value still echoes.
    show_str = (String) requestArgs.get("show_output");

    // A null writer, as when no save file was opened, still allows the console echo; an
    // IOException on append is ignored.
    if (w != null)
    {
      try
      {
        w.append(msgStr);
      }
      catch (IOException e)
      {
      }
    }

    if (!"false".equals(show_str))
    {
      System.out.print(msgStr);
    }
    return w;
  }


  public String getLastOutputFileText()
  {

    String last_file_contents = "";
    String last_file = getLastSavedFile();

    String early_part = "";

    // Needs a path of more than one character; otherwise, or on a read exception, a message
    // starting "Error:" is returned in place of the contents.
    if (getLastSavedFile() != null && getLastSavedFile().length() > 1)
    {

      try
      {
        String text = OsUtils.readTxtFile(last_file);

        // Text of one character or less leaves the result empty.
        if (text != null && text.length() > 1)
        {
          last_file_contents = text;
          System.out.println("File collected size of results: " + last_file_contents.length() + " " + last_file);
        }
      }
      catch (Exception e)
      {
        last_file_contents = "Error: Exception in FileApplicationImpl trying to read last saved file: " + getLastSavedFile();
      }

    }
    else
    {
      last_file_contents = "Error: FileApplicationImpl has not last saved file setup.";
    }

    return last_file_contents;

  } // end getLastOutputFileText


  /*
   * runGeneralParser - applies regex_extraction to the whole file and writes one
   * row per match, filtered by the field regexes with the "and" / "or" row filter.
   * Returns true when any row was written.
   */
  public boolean runGeneralParser(String logFileName, String save_output_to, String output_format, String regex_extraction, String[] fields, String col_filtertype, String[] fld_filterRegexes) throws Exception
  {
    // Throws on a bad or null regex, an unopenable file or a mapping failure; extractFile catches
    // these and returns false.
    boolean retval = false;

    Debug("--Begin runGeneralParser(...)");
    Debug("#### ARGS: ##################\n" +
      "  String filePath=" + logFileName + "\n" +
      "  String saveToFile=" + save_output_to + "\n" +
      "  String outputFormat=" + output_format + "\n" +
      "  String regexExtraction=" + regex_extraction + "\n" +
      "  String[] fields=size=" + fields.length + "\n" +
      "  String fieldFilterType=" + col_filtertype + "\n" +
      "  String[] fieldFilterRegexes=size=" + fld_filterRegexes.length);

    final Stopwatch sw = new Stopwatch();
    sw.start();

    String filePath = logFileName;

    boolean writeToFile = false;

    BufferedWriter writer = null;

    // A missing format means xml, matching extractFile's handling.
    if (StringUtils.isEmpty(output_format))
    {
      output_format = "xml";
    }

    // 1. set up writer *****************************************************************
    if (StringUtils.notEmpty(save_output_to)) // use if already set.
    {
      writeToFile = true;

      try
      {
        // The FileWriter appends, so repeated runs with the same save path add to the file; if
        // opening fails the writer stays null and rows only reach the console.
        writer = new BufferedWriter(new FileWriter(save_output_to, true));
      }
      catch (IOException e)
      {
        logger4.severe("DIAGASSISTS_ERR_APPENDING_TO_FILE: " + e.getMessage());

      }
    }
    else
    {

      // Without a save path only a default name is computed: no writer is opened, nothing is
      // written to disk and the logging step below is skipped.
      String title = propertiesManager.getSessionWallet("command_menu");

      save_output_to = propertiesManager.getOutputDirectory() + FS + "da_" + title + "_" + propertiesManager.getSESSION_KEY_DATE() + "." + output_format;
    }

    Debug(".. B ");
    // 2. make expression pattern. *******************************************************

    Pattern p = Pattern.compile(regex_extraction);

    // 3. run the regex over the whole file

    File fileWithinMyDir = new File(filePath);

    // An unreadable file is recorded in the error list and printed, but execution goes on and the
    // FileInputStream below throws FileNotFoundException.
    if (!fileWithinMyDir.canRead())
    {

      ArrayList errors = null;
      errors = new ArrayList();
      ErrorObj errorObj0 = new ErrorObj();
      errorObj0.setId(1);
      errorObj0.setErrorCode("DA_FILE-00001");
      errorObj0.setErrorMessage(propertiesManager.getTranslatedError(errorObj0.getErrorCode(), filePath));
      errors.add(errorObj0);
      setErrorDetailsList(errors);
      System.out.println(errorObj0.formatErrorList(getErrorDetailsList()).toString());

    }
    Debug(".. C ");

    Debug(" ... CORE REGEX: " + regex_extraction + "\n ... by Opening FileInputStream, FileChannel, ByteBuffer for: " + fileWithinMyDir.getAbsolutePath());
    FileInputStream fis = new FileInputStream(fileWithinMyDir);
    FileChannel fc = fis.getChannel();
    // The whole file is mapped read-only; FileChannel.map refuses sizes above Integer.MAX_VALUE.
    MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fileWithinMyDir.length());


    // Decoding yields the whole text in memory, with malformed UTF-8 replaced by the replacement
    // character; the regex runs over the full text, so one match can span line breaks.
    Matcher m = p.matcher(Charset.forName("UTF-8").decode(mbb));

    Debug(".. D ");

    StringBuffer line_buffer = new StringBuffer();

    int line_ctr = 0;

    int lines = 0;

    // Each match is one row, and its capture groups are the fields in order.
    while (m.find())
    {
      Debug(".. E in while m.find... ");

      // headers are printed before the first row
      if (lines == 0)
      {

        // Headers are written at the first match, before any filter runs, so a file whose matches
        // are all filtered out still gets them. A csv header is the field names joined by ", ",
        // e.g. "ip, user" followed by a newline.
        if ("csv".equals(output_format))
        {
          for (int j = 0; j < fields.length; j++)
          {
            if (j == 0 && fields.length > 1)
            {
              print(fields[j] + ", ", writer);
            }
            else if (j == 0)
            {
              print(fields[j], writer);
            }
            else if (j == (fields.length - 1))
            {
              print(fields[j] + "\n", writer);  //e.g. 'status' or 'status\n'
            }
            else
            {
              print(fields[j] + ", ", writer);
            }
          }
        }
        else if ("xml".equals(output_format))
        {
          print("<record>", writer);
        }

      } // END HEADERS PRINTED

      Debug(".. F after initial fields...  ");
      lines++;

      line_ctr++;

      // For xml, fields needs at least groupCount entries, and the filter array needs as many when
      // a row filter type is set; otherwise an ArrayIndexOutOfBoundsException ends the run.
      int groupCount = m.groupCount();
      Debug(" Number of Matching Groups: " + groupCount + " PER LINE ...");
      // Under "and" a field whose filter is null or empty passes.
      boolean col_filtersOK = true;  // false when an "and" filter fails

      boolean or_filters_found = false;
      for (int gi = 1; gi <= groupCount; gi++)
      { // group starts with 1, 0 -> is all
        // A group that did not take part in the match yields null.
        String foundVal = m.group(gi);
        Debug(" ... m.group(field) s=" + foundVal);

        // and: every field with a filter must match, otherwise the row is dropped
        if ("and".equals(col_filtertype) && StringUtils.notEmpty(fld_filterRegexes[(gi - 1)]) && fld_filterRegexes[(gi - 1)].length() > 0
          && !foundVal.matches(fld_filterRegexes[(gi - 1)]))
        {
          // The first failing "and" filter drops the row: the buffer is cleared and the remaining
          // groups are skipped.
          col_filtersOK = false;
          // clear found line so no columns are added
          line_buffer = new StringBuffer();
          break;
        }

        // or: any field matching its filter keeps the row
        if ("or".equals(col_filtertype) && StringUtils.notEmpty(fld_filterRegexes[(gi - 1)]) && fld_filterRegexes[(gi - 1)].length() > 0
          && foundVal.matches(fld_filterRegexes[(gi - 1)]))
        {
          // Under "or" one matching filter keeps the row; fields without a filter never set this
          // flag.
          or_filters_found = true;
        }

        if ("csv".equals(output_format))
        {
          if (gi == 0)
          {
            line_buffer.append(foundVal);
          }
          else if (gi == groupCount)
          {
            line_buffer.append(foundVal);
          }
          else
          {
            line_buffer.append(foundVal + ", ");
          }
        }
        else if ("xml".equals(output_format))
        {
          // Each value becomes an element named after its field, with the value in CDATA so that
          // markup characters in it need no escaping.
          line_buffer.append("    <" + fields[gi - 1] + ">" + XmlUtils.wrapXmlCDATA(foundVal) + "</" + fields[gi - 1] + ">\n");
        }

        if (gi == groupCount)
        {
          break; // out of group loop
        }

      } // for each field


      // Rows are written for "and" when every filter passed, for "or" when one matched, and for an
      // empty filter type always; any other value, including upper-case "AND", writes nothing.
      // retval records that at least one row was written.
      if ("and".equals(col_filtertype) && col_filtersOK)
      {

        if ("csv".equals(output_format))
        {
          retval = true;
          print(line_buffer.toString() + "\n", writer);
        }
        else if ("xml".equals(output_format))
        {
          retval = true;
          print("\n  <row>\n" + line_buffer.toString() + "  </row>", writer);
        }

      }
      else if ("or".equals(col_filtertype) && or_filters_found)
      {
        if ("csv".equals(output_format))
        {
          retval = true;
          print(line_buffer.toString() + "\n", writer);
        }
        else if ("xml".equals(output_format))
        {
          retval = true;
          print("\n  <row>\n" + line_buffer.toString() + "  </row>\n", writer);
        }

      } // and or col_filtertype
      else if ("".equals(col_filtertype))
      {
        if ("csv".equals(output_format))
        {
          retval = true;
          print(line_buffer.toString() + "\n", writer);
        }
        else if ("xml".equals(output_format))
        {
          retval = true;
          print("\n  <row>\n" + line_buffer.toString() + "  </row>\n", writer);
        }

      } // end empty filter

      if (line_ctr == groupCount)
      {
        line_ctr = 0;
      }

      line_buffer = new StringBuffer();

    } // end of each match


    // Closes the xml record; csv has nothing to close.
    if (!"csv".equals(output_format) && "xml".equals(output_format))
    {
      print("\n</record>\n", writer);
    }

    // Only when a save path was given: the file is logged, becomes lastSavedFile and the writer is
    // closed.
    if (writeToFile)
    {
      // log the collected file

      DaAdminUtils daUtils = new DaAdminUtils();

      // requestArgs must be set, or this throws NullPointerException; only the first 45 characters
      // of the action go into the log entry.
      String thisCommandID = (String) requestArgs.get("action");
      String collectorFileId = propertiesManager.getSessionWallet("command_file");

      String command_menu = propertiesManager.getSessionWallet("command_menu");
      String command_title = propertiesManager.getSessionWallet("command_title");
      Debug("Adding to log: " + command_menu + " title: " + command_title + " file: " + collectorFileId);

      daUtils.logCollectedFiles("file", "file", save_output_to, command_menu, command_title, thisCommandID.substring(0, Math.min(45, thisCommandID.length())), sw.stop().getElapsedSecondsString());

      setLastSavedFile(save_output_to);

      try
      {
        if (writer != null)
          writer.close();
      }
      catch (IOException e)
      {
        logger4.severe("DIAGASSISTS_ERR_APPENDING_TO_FILE:" + e.getMessage());
      }
      finally
      {
        // A second close of a BufferedWriter has no effect after the first, so this repeat changes
        // nothing when the close above succeeded.
        try
        {
          if (writer != null)
            writer.close();
        }
        catch (IOException e)
        {
          logger4.severe("DIAGASSISTS_ERR_APPENDING_TO_FILE: " + e.getMessage());
        }

      } // end of finally

    }
    else
    {

      System.out.println("OUTPUT CHECK: " + writer);

    }

    return retval;

  } // end of runGeneralParser



  /*-------------------------------------------------------
 SUPPORTING METHODS
 ------------------------------------------------------*/
  public boolean attachDaFile(String thisFile)
  {
    // Returns true only for a readable file, which is then logged and kept as lastSavedFile;
    // requestArgs must hold an action.
    boolean retStatus = false;
    Stopwatch sw = new Stopwatch();
    sw.start();
    DaAdminUtils daUtils = new DaAdminUtils();

    // Only its first 45 characters are written to the log entry below.
    String thisCommandID = (String) requestArgs.get("action");
    String collectorFileId = propertiesManager.getSessionWallet("command_file");

    String command_menu = propertiesManager.getSessionWallet("command_menu");
    String command_title = propertiesManager.getSessionWallet("command_title");
    Debug("Adding to log: " + command_menu + " title: " + command_title + " file: " + collectorFileId);

    File f = new File(thisFile);
    if (f.canRead())
    {
      daUtils.logCollectedFiles("file", "file", thisFile, command_menu, command_title, thisCommandID.substring(0, Math.min(45, thisCommandID.length())), sw.stop().getElapsedSecondsString());
      retStatus = true;
      setLastSavedFile(thisFile);
    }
    return retStatus;
  }

  /*
   * Splits line into a map from each key of cmd_list (without the "=") to the
   * text up to a following key; the last key takes the rest of the line.
   */
  public HashMap makeArgsHashmap(String line, List cmd_list)
  {
    // Keys are searched in the order of cmd_list, and a value runs to the first later list key
    // found after it, so values may contain spaces. With list file=, output_format= the line
    // "file=/a.log output_format=csv" gives file=/a.log and output_format=csv; empty values are
    // not stored.
    HashMap m = new HashMap();

    Debug("Processing: " + line);
    int end_val = 0;

    String temp_line = line;

    for (int i = 0; i < cmd_list.size(); i++)
    {
      String key1 = (String) cmd_list.get(i);

      // temp_line is cut to start at the previous key's position, so later searches begin there.
      temp_line = temp_line.substring(end_val);

      // The last key in the list takes the rest of the remaining text, trimmed.
      if (i == cmd_list.size() - 1) // last key reads to the end of the line
      {
        end_val = temp_line.indexOf(key1);
        String foundVal = end_val < 0 ? "" : temp_line.substring(end_val + key1.length());

        if (foundVal != null && foundVal.length() > 0)
        {
          m.put(key1.replaceAll("=", ""), foundVal.trim());
        }
      }
      else if (line.substring(end_val).indexOf(key1) >= 0)
      {
        // A key that is not found leaves end_val unchanged and stores nothing.
        end_val = temp_line.indexOf(key1);

        for (int nextLine = 0; nextLine < cmd_list.size(); nextLine++)
        {
          // List order, not text position, decides which following key ends the value: the first
          // list entry found after this key is used. A key other than the last with no later list
          // key after it stores nothing.
          int end = temp_line.indexOf((String) cmd_list.get(nextLine));

          if (end > end_val)
          {
            String foundVal = temp_line.substring(end_val + key1.length(), end);

            if (foundVal != null && foundVal.length() > 0)
            {
              m.put(key1.replaceAll("=", ""), foundVal.trim());
            }
            break;
          }
        } // for nextLine
      }
    }

    return m;
  }


  public StringBuffer octalDump(String file, StringBuffer retval, String format)
  {

    // The path is token-replaced before use, so the header and the read both use the expanded
    // path.
    file = propertiesManager.tokenReplace(file, "all_env");

    try
    {
      // Exceptions from either read are only logged, leaving retval with whatever was appended
      // before them.
      String line = OsUtils.readTxtFile(file);
      retval.append("Raw File View: " + file + " format: " + format + "\n\n");

      File f = new File(file);
      if (!f.canRead())
      {
        retval.append("INFO: Could not read file: " + file + "\n\n");
      }
      else
      {

        // With 255 as highChar, characters 255 and above are shown raw in c mode and left out of d
        // and h output.
        retval.append(od(OsUtils.readTxtFile(file), format, 255)); // high character end of normal octal codes
      }

    }
    catch (Exception e)
    {
      logger4.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
    }

    return retval;
  }

  public StringBuffer getDir(String dirName, String format, StringBuffer retval, String match, String subdir)
  {

    // The directory is token-replaced before use, like the file paths of the other commands.
    String thisDir = propertiesManager.tokenReplace(dirName, "all_env");
    Debug(" getDir: " + thisDir);
    // A missing match= becomes "*", which is handed to ZipUtils.getFileList.
    if (match == null || match.length() == 0)
    {
      match = "*";
    }

    boolean isBolSubdirs = false;

    // subdir must not be null; "true" lists subdirectories and also makes the report show full
    // paths.
    if (subdir.toLowerCase().equals("true"))
    {
      isBolSubdirs = true;
    }
    // Only text output gets the title, so the other formats start directly with their markup or
    // rows.
    if ("text".equals(format))
    {
      retval.append("Viewing Dir: " + thisDir + "\n\n");
    }

    File f = new File(thisDir);
    // canRead is also false for a missing directory; the listing is then skipped.
    if (!f.canRead())
    {
      retval.append("INFO: Could not read dir: " + thisDir + "\n\n");
    }
    else
    {

      List<String> fileList = ZipUtils.getFileList(thisDir, match, isBolSubdirs);
      retval.append(getDirReport(fileList, isBolSubdirs, format));

    }

    return retval;
  }

  /*---------------------------------------------------------------------------------------------------------------------------
  getDirReport returns a formatted list of the files with privileges,
  size, date and name in the given format.
 -----------------------------------------------------------------------------------------------------------------------------
 */
  public StringBuffer getDirReport(List<String> fileList, boolean recursive, String format)
  {
    // Each entry gives a four-character privilege string (type d or -, then r, w and an execute
    // slot), the size, Date.toString of the modification time and the name; a text row looks like
    // "drw-\t4096\t<date>\tlogs".
    StringBuffer sb = new StringBuffer();
    String isFile = "-";

    File f;
    Date lastModDate;
    boolean allowRead = false;
    boolean allowWrite = false;
    boolean allowExecute = false;
    boolean canExecIsSupported = false;

    String pathName = "";

    // canExecute support is looked up by reflection, but allowExecute is set false for every file
    // below, so the execute slot stays "-".
    if (JavaUtils.classMethodExist("java.io.File", "canExecute()"))
    {
      canExecIsSupported = true;
    }

    if ("text".equals(format))
    {
      sb.append("Privs\tSize\tDate\t\t\tFile" + "\n");
    }
    else if ("xml".equals(format))
    {
      sb.append("<files>" + "\n");
    }
    else if ("html".equals(format))
    {
      sb.append("<html>" + "\n" + "<body>" + "\n\n");
      sb.append("\n\n" + "<table>" + "\n");
    }
    else if ("html_table".equals(format))
    {
      sb.append("\n\n" + "<table>" + "\n");
    }
    else if ("csv".equals(format))
    {
      // csv rows have no header line
    }
    else
    {
      // An unknown format returns only this message, with no rows.
      sb.append("ERROR: Invalid format provided with output_format=, set to: text|html|html_table|xml|csv");
      return sb;
    }

    for (int i = 0; i < fileList.size(); i++)
    {

      f = new File(fileList.get(i));

      allowRead = f.canRead();

      allowWrite = f.canWrite();

      allowExecute = false;  // execute permission is not reported

      lastModDate = new Date(f.lastModified());

      if (f.isDirectory())
      {
        isFile = "d";
      }
      else
      {
        isFile = "-";
      }

      if (canExecIsSupported)
        allowExecute = false;

      char c_read = '-';
      char c_write = '-';
      char c_exec = '-';

      if (allowRead)
        c_read = 'r';
      if (allowWrite)
        c_write = 'w';
      if (allowExecute)
        c_write = 'x';

      // A recursive listing uses absolute paths, since names alone can repeat across
      // subdirectories.
      pathName = f.getName();
      if (recursive)
      {
        pathName = f.getAbsolutePath();
      }

      if ("text".equals(format))
      {
        sb.append(isFile + c_read + "" + c_write + "" + c_exec + "" + "\t" + f.length() + "\t" + lastModDate + "\t" + pathName + "\n");
      }
      else if ("xml".equals(format))
      {
        sb.append("<file>" + "\n");
        sb.append("  <privs>" + isFile + c_read + "" + c_write + "" + c_exec + "" + "</privs>" + "\n");
        sb.append("  <size>" + f.length() + "</size>" + "\n");
        sb.append("  <date>" + lastModDate + "</date>" + "\n");
        sb.append("  <name>" + pathName + "</name>" + "\n");
        sb.append("</file>" + "\n");
      }
      else if ("html".equals(format))
      {

        sb.append("<tr>" + "\n");
        sb.append("  <td>" + isFile + c_read + "" + c_write + "" + c_exec + "" + "</td>" + "\n");
        sb.append("  <td>" + f.length() + "</td>" + "\n");
        sb.append("  <td>" + lastModDate + "</td>" + "\n");
        sb.append("  <td>" + pathName + "</td>" + "\n");
        sb.append("</tr>" + "\n");

      }
      else if ("csv".equals(format))
      {
        // Values are separated by ", " without quoting, so a name containing a comma spreads over
        // extra columns.
        sb.append(isFile + c_read + "" + c_write + "" + c_exec + "" + ", " + f.length() + ", " + lastModDate + ", " + pathName + "\n");
      }


    } // end for over file list.

    if ("xml".equals(format))
    {
      sb.append("</files>" + "\n");
    }
    else if ("html".equals(format))
    {
      sb.append("\n" + "</table>" + "\n\n");
      sb.append("\n\n" + "</body>" + "\n" + "</html>" + "\n");
    }
    else if ("html_table".equals(format))
    {
      sb.append("\n" + "</table>" + "\n");
    }

    return sb;
  }

  /**
   * Checks whether a date lies in the given range, bounds included.
   *
   * @param curDate
   *            date to check
   * @param startDate
   *            start date
   * @param endDate
   *            end date
   * @return true if curDate is within the range else false
   */

  public boolean isDateInRange(Date curDate, Date startDate, Date endDate)
  {
    // Both bounds are inclusive; any null date gives false.
    if (startDate != null && endDate != null && curDate != null && curDate.compareTo(startDate) >= 0 && curDate.compareTo(endDate) <= 0)
    {

      Debug("-- isDateInRange, date=" + curDate + " =true");
      return true;
    }
    else
    {
      return false;
    }

  }

  /**
   * Parses date=, lastMins=, lastHours= or lastDays= into a start and end date.
   *
   * @param inputDate
   *            inputDate
   * @return start and end date, or an empty array on error
   */
  public Date[] getStartAndEndDate(String inputDate)
  {
    // Returns {start, end}, or an empty array after storing DA_FILE-00006, 00007 or 00008 through
    // setErrorDetailsList; the local errors and errorObj are separate from the fields.
    Debug("--BEGIN getDatesfromInput");
    Debug("input=[" + inputDate + "]");
    ArrayList errors = new ArrayList();
    ErrorObj errorObj = new ErrorObj();

    // Date and time format
    String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    // These two strings only fill the DA_FILE-00008 message; parsing uses dateTimeFormat.
    String dateFormat = "YYYY-MM-DD";
    String dateTimeValidFormat = "YYYY-MM-DD HH:MM:SS";
    // Used both to format the lastMins/lastHours/lastDays bounds and to parse every bound, in the
    // default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
    String startDate = "", endDate = "";
    // A date without a time starts at 00:00:00 when it is the first bound and ends at 23:59:59
    // when it is a later one.
    String startTime = "00:00:00", endTime = "23:59:59";
    long ts =System.currentTimeMillis();
    Date currTime = new Date(ts);
    Debug("currTime="+currTime);
    int min = 60;
    int hrs = min * min;
    // Seconds per minute, hour and day: 60, 3600 and 86400.
    int days = hrs * 24;
    String readInput = "";
    List al_dates = new ArrayList();
    Date[] dates = new Date[2];
    Date[] dates_empty = new Date[0];
    boolean startTimeGiven = false;
    boolean date = false, lastMins = false, lastHrs = false, lastDays = false;
    String limits[] ={};
    int i = 0, j = 0;

    // The caller passes the text from the first date key to the end of the line, so empty means no
    // key was found.
    if (inputDate.length() == 0)
    {
      setErrorDetailsList(errorObj.addErrorEvent(errors, "DA_FILE-00006"));
      return dates_empty;
    }
    // Process the input
    if (inputDate.contains("date="))
    {
      // Keys are tried in the order date=, lastMins=, lastHours=, lastDays=; when none is present
      // both dates stay null and isDateInRange rejects every file.
      date = true;

      // Runs of whitespace collapse to one space so that date and time split cleanly below.
      readInput = inputDate.replace("date=", "").replaceAll("\\s+", " ");
      Debug("readInput="+readInput);
    }

    else if (inputDate.contains("lastMins="))
    {
      lastMins = true;
      readInput = inputDate.replace("lastMins=", "").trim();
    }

    else if (inputDate.contains("lastHours="))
    {
      lastHrs = true;

      readInput = inputDate.replace("lastHours=", "").trim();
    }
    else if (inputDate.contains("lastDays="))
    {
      lastDays = true;
      readInput = inputDate.replace("lastDays=", "").trim();
    }

    if (lastMins || lastHrs || lastDays)
    {
      // Check for numeric value
      int minVal = 0;

      try
      {
        // Anything after the number, such as a following argument, makes parseInt fail with
        // DA_FILE-00007, so these keys must end the line.
        minVal = Integer.parseInt(readInput);
      }
      catch (NumberFormatException e)
      {
        setErrorDetailsList(errorObj.addErrorEvent(errors, "DA_FILE-00007"));
        return dates_empty;
      }

      long lbound = 0;
      if (lastMins)
      {
        // The count is cast to long before multiplying, so large counts do not overflow:
        // lastHours=24 gives 24 * 3600 * 1000 = 86400000 ms.
        lbound = (((long) minVal * min) * 1000);
      }
      else if (lastHrs)
      {
        lbound = (((long) minVal * hrs) * 1000);
      }
      else if (lastDays)
      {
        lbound = (((long) minVal * days) * 1000);
      }
      // The start is now minus that span; both bounds are formatted to text and parsed again in
      // the loop below, which drops the milliseconds.
      startDate = sdf.format(new Date(ts - lbound));
      endDate = sdf.format(currTime);
      Debug("startDate=" + startDate);
      Debug("endDate=" + endDate);
    }
    // Check for Date and update startDate and endDate
    if (date)
    {

      // Up to two comma-separated values, each a date with an optional time.
      limits = readInput.split(",");

      for (i = 0; i < limits.length; i++)
      {
        readInput = limits[i];
        al_dates.add(readInput);
      }
      // A single value is added twice so that it covers one day: "<day>" runs from <day> 00:00:00
      // to <day> 23:59:59, and "<day> 21:00:00" from 21:00:00 to 23:59:59 of that day.
      if (limits.length == 1)
      {
        // a single date with a time ends at the end of that day
        if (readInput.contains(" "))
        {
          String day = readInput.substring(0, readInput.indexOf(" "));
          readInput = day + " " + endTime;
        }
        al_dates.add(readInput);

      } // valid for one or many
    }
    else if (lastMins || lastHrs || lastDays)
    {
      // The computed bounds already carry times, so the loop below parses them as they are.
      al_dates.add(startDate);
      al_dates.add(endDate);
    }

    for (String origVal : (List<String>) al_dates)
    {

      String tmpStr = "";
      // Exactly two tokens give a time; a single token, or three or more, get a default time, and
      // any tokens after the first are then dropped.
      String tokens[] = origVal.split("\\s");

      String datePortion = tokens[0];
      String timePortion = "";
      if (tokens.length == 2)
      {
        timePortion = tokens[1];
      }

      if (timePortion.length() == 0)
      {
        // the first date without a time starts the day, the next one ends it
        if (startTimeGiven)
        {
          timePortion = endTime;
        }
        else
        {

          timePortion = startTime;
          startTimeGiven = true;
        }

      }

      tmpStr = datePortion + " " + timePortion;

      try
      {
        // A value that does not parse as yyyy-MM-dd HH:mm:ss stores DA_FILE-00008 and ends the
        // method.
        dates[j] = sdf.parse(tmpStr);
        j++;
      }
      catch (ParseException e)
      {
        setErrorDetailsList(errorObj.addErrorEvent(errors, "DA_FILE-00008", new Object[]
          {
            dateFormat, dateTimeValidFormat
          }));
        return dates_empty;
      }
    }
    Debug("dates[]="+Arrays.toString(dates));
    return dates;
  }

  // calling method
  public StringBuffer getFilesByDate(String dirName, String match, String dateArg)
  {
    // Same as the four-argument form with no zip name prefix.
    return getFilesByDate("", dirName, match, dateArg);
  }

  public StringBuffer getFilesByDate(String zipName, String dirName, String match, String dateArg)
  {
    // Returns report text: the range, then the zip path and file count, a no-match line or
    // formatted errors; executeRequest searches this text for DA_FILE- codes.
    Debug("--Begin getFilesByDate");
    StringBuffer retval = new StringBuffer();
    ArrayList fileList_filtered = new ArrayList();
    StringBuffer fileInfo = new StringBuffer();

    // Restarted on each call, so when executeRequest processes several directories only the latest
    // directory's errors remain.
    errorDetails = new ArrayList();

    String thisDir = propertiesManager.tokenReplace(dirName, "all_env");
    // all subdirectories are considered
    boolean isBolSubdirs = true;
    // isBolSubdirs is fixed true, so subdirectories are always searched.
    boolean infoTrue = false;
    Date[] dates;
    File f;
    Date startDate = new Date(), endDate = new Date();

    if (match == null || match.length() == 0)
    {
      match = "*";
    }
    // 1. Validate the arguments passed
    boolean valFile = StringUtils.isEmpty(thisDir);
    // DA_FILE-00009 for an empty directory argument and DA_FILE-00010 when the path is not a
    // directory; executeRequest treats 00010 as a missing directory.
    if (valFile)
    {
      // Argument validation
      errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00009", propertiesManager.getTranslatedError("DA_FILE-00009"));
      setErrorDetailsList(errorDetails);
      return retval.append(errorObj.formatErrorList(errorDetails));
    }
    else
    {
      File fileWithMyDir = new File(thisDir);
      if (!fileWithMyDir.isDirectory())
      {
        // Invalid directory
        errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00010");
        setErrorDetailsList(errorDetails);
        return retval.append(errorObj.formatErrorList(errorDetails));
      }
    }

    // 2. Get the start and end date
    dates = new Date[2];

    // On failure getStartAndEndDate has already replaced errorDetails, and the else branch at the
    // end formats that list.
    dates = getStartAndEndDate(dateArg);
    if(dates.length>0)
    {
    startDate = dates[0];
    endDate = dates[1];

    Debug("...Calling getFileList(" + thisDir + "," + match + "," + isBolSubdirs + ")");
    List fileList = ZipUtils.getFileList(thisDir, match, isBolSubdirs);

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String stDate = sdf.format(startDate);
    String eDate = sdf.format(endDate);
    retval.append(" Collecting files between " + stDate + " and " + eDate + "\n");

    // keep the non empty files modified within the range
     for (int i = 0; i < fileList.size(); i++)
     {
     File file = new File((String) fileList.get(i));

     // Empty files are left out even when their modification time is in range.
     if(file.length()!=0 )
     {
     // Modification times are compared with both ends of the range included.
     if (isDateInRange(new Date(file.lastModified()),startDate, endDate))
     fileList_filtered.add(fileList.get(i));
     }

     }

    if (fileList_filtered.size() > 0)
    {
      fileInfo.append("Date\t\t\tFile" + "\n");
      for (Object o : fileList_filtered)
      {
        f = new File((String) o);

        Date fileDate = new Date(f.lastModified());

        fileInfo.append(fileDate + "\t" + f.getAbsolutePath() + "\n");
      }
    }


    if (fileList_filtered.size() > 0)
    {

      Debug("filesFiltered=" + fileList_filtered.size());

      // The millisecond timestamp in the name keeps repeated runs from producing the same file
      // name.
      SimpleDateFormat fmt=new SimpleDateFormat("yyyyMMddHHmmss_SSS");
      long tst = System.currentTimeMillis();

      Date currTimeStamp = new Date(tst);

      File f_win = new File(thisDir);

      String dirPath = "";
      try
      {
        dirPath = f_win.getCanonicalPath();
        Debug("dirPath=" + dirPath);
      }
      catch (IOException e)
      {
        logger4.log(Level.SEVERE, "ERROR: IOException at getFilesByDate() running command: " + "getCanonicalPath() for dirPath ");
      }

      File testFile;
      String temp = "";
      testFile = new File(temp);
      testFile = new File(dirPath);
      // the zip name is made from the parent and the directory name
      File parentDir;
      // The zip name joins the parent directory's name and the directory's name: /var/log gives
      // var_log, while for /tmp the parent is the root, whose name is empty, so the result is just
      // tmp.
      if (testFile.isAbsolute())
      {
        parentDir = new File(testFile.getParent());
      }
      else
      {
        temp = testFile.getAbsolutePath();
        testFile = new File(temp);
        parentDir = new File(testFile.getParent());
      }
      Debug("parentDir=" + parentDir);
      String parentName = "";
      String thisName = "";
      parentName = parentDir.getName();

      if (parentName.length() == 0)
      {
        parentName = f_win.getName();
      }
      else
      {
        parentName = parentName + "_" + f_win.getName();
      }

      String saveTo_defaultDir = propertiesManager.getOutputDirectory() + FS + "spool" + FS;


      String fileExt = ".zip";
      thisName = fmt.format(currTimeStamp);

      String rmOfDir_path;

      // Final path <output dir>/spool/[zipName_]<parent>_<dir>_<yyyyMMddHHmmss_SSS>.zip.
      if (zipName.length() == 0)
      {
        rmOfDir_path = saveTo_defaultDir + parentName + "_" + thisName + fileExt;
      }
      else
      {
        rmOfDir_path = saveTo_defaultDir + zipName + "_" + parentName + "_" + thisName + fileExt;
      }

      f = new File(rmOfDir_path);
      Debug("file=" + f.getAbsolutePath());

      int count = 0;
      try
      {
        // An IOException leaves count at 0, which is reported as DA_FILE-00011 below.
        count = ZipUtils.createDaZipFromList(rmOfDir_path, fileList_filtered, " ");
      }
      catch (IOException e)
      {
      }

      // Success needs both a non-zero count and a readable zip file.
      if (count > 0 && f.canRead())
      {
        if (infoTrue)
          retval.append(fileInfo);  // if not true, only return the path collected and count of files

        retval.append(" File " + f.getAbsolutePath() + " created. Files Added " + count + ".\n");
      }
      else
      {
        errorDetails = errorObj.addErrorEvent(errorDetails, "DA_FILE-00011");
        setErrorDetailsList(errorDetails);
        return retval.append(errorObj.formatErrorList(errorDetails));
      }
    }
    else
    {
      retval.append(" No Matching files for the specified criteria.\n");
    }

    }
    else
    {
      // Formats the date errors stored by getStartAndEndDate.
      retval.append(errorObj.formatErrorList(errorDetails));

    }
    return retval;

  } // end of getFilesByDate



  public StringBuffer xpathMatch(String file, String xpath, StringBuffer retval, String searchType, String qList)
  {

    // The path is token-replaced before the header is written, so the header shows the expanded
    // path.
    file = propertiesManager.tokenReplace(file, "all_env");

    // != compares references; executeRequest passes the literal "" for no filter, and string
    // literals are interned, so that value takes the unfiltered branch. Callers must pass that
    // literal rather than a computed empty string.
    if (searchType != "")
    {
      retval.append("Xpath on File: " + file + " pattern: " + xpath + "\n");
      retval.append("Match Results Type: " + searchType + ", Pattern: " + qList + "\n\n");
    }
    else
    {
      retval.append("Xpath on File: " + file + " pattern: " + xpath + "\n\n");
    }

    File f = new File(file);

    if (!f.canRead())
    {
      retval.append("INFO: Could not read file: " + file + "\n\n");
    }
    else
    { // can read,

      int idx = 0;
      try
      {
        // Each XPath result is tested against the filter from contains=, starts_with= or
        // ends_with=; an unrecognised searchType outputs nothing.
        ArrayList xpathValueArrayList = XmlUtils.getXpathValueArrayList(file, xpath);
        for (idx = 0; idx < xpathValueArrayList.size(); idx++)
        {

          String thisPattern = (String) xpathValueArrayList.get(idx);

          if (searchType != "")  // use contains, starts with
            {

            if (searchType.toLowerCase().equals("starts_with"))
            {
              if (thisPattern.startsWith(qList))
              {
                retval.append(xpathValueArrayList.get(idx) + "\n");
              }
            }
            else if (searchType.toLowerCase().equals("contains"))
            {
              if (thisPattern.indexOf(qList) >= 0)
              {
                retval.append(xpathValueArrayList.get(idx) + "\n");
              }
            }
            else if (searchType.toLowerCase().equals("ends_with"))
            {
              if (thisPattern.endsWith(qList))
              {
                retval.append(xpathValueArrayList.get(idx) + "\n");
              }
            }
          }
          else
          {
            // no filter, write each line
            retval.append(thisPattern + "\n");
          }

        }

      }
      catch (Exception e)
      {
        // The exception is logged, and values appended before it stay in retval.
        logger4.log(Level.SEVERE, "Exception Array or getXpathValue: " + ", Exception: " + e);
      }
    }

    return retval;

  }

  public StringBuffer getFile(String file, boolean show_lines, StringBuffer retval, String searchType, String qList)
  {

    Debug("--Begin getFile(" + file + " showlines=" + show_lines +
      "\n matchType=" + searchType + "\n matchText=" + qList);

    // The path is token-replaced before the header and the readability check use it.
    file = propertiesManager.tokenReplace(file, "all_env");

    if (show_lines)
    {
      retval.append("Viewing File: " + file + " (Show Lines) \n\n");
    }
    else
    {
      retval.append("Viewing File: " + file + "\n\n");
    }


    File f = new File(file);
    if (!f.canRead())
    {
      retval.append("INFO: Could not read file: " + file + "\n\n");
    }
    else
    {
      // The same reference comparison as in xpathMatch decides between filtered and full output.
      if (searchType != "")  // search type is not empty, so do search and filter output
        {

        // display only searched items by contains, starts_with, ends_with

        retval.append("Match Type: " + searchType + ", Pattern: " + qList + "\n");

        ArrayList readFileLines = null;

        try
        {
          // show_lines is passed on to OsUtils.readFileLines, and the filters test the lines it
          // returns; a read failure gives an empty list, so only the header is output.
          readFileLines = OsUtils.readFileLines(file, show_lines); // get all lines and display
        }
        catch (Exception e)
        {
          logger4.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
          readFileLines = new ArrayList();
        }

        for (int idx = 0; idx < readFileLines.size(); idx++)
        {

          String thisPattern = (String) readFileLines.get(idx);

          Debug(" ... checking line: " + thisPattern);

          if (searchType.toLowerCase().equals("starts_with"))
          {
            if (thisPattern.startsWith(qList))
            {
              retval.append(readFileLines.get(idx) + "\n");
            }
          }
          else if (searchType.toLowerCase().equals("contains"))
          {
            if (thisPattern.indexOf(qList) >= 0)
            {
              retval.append(readFileLines.get(idx) + "\n");
            }
          }
          else if (searchType.toLowerCase().equals("ends_with"))
          {
            if (thisPattern.endsWith(qList))
            {
              retval.append(readFileLines.get(idx) + "\n");
            }
          }

        }
      }
      else
      {

        ArrayList readFileLines = null;
        try
        {
          // Without a filter every line is copied with a trailing newline.
          readFileLines = OsUtils.readFileLines(file, show_lines); // get all lines and display
        }
        catch (Exception e)
        {
          logger4.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
          readFileLines = new ArrayList();
        }

        for (int idx = 0; idx < readFileLines.size(); idx++)
        {

          String thisPattern = (String) readFileLines.get(idx);

          retval.append(thisPattern + "\n");
        }

      } // end else output all lines
    }


    return retval;
  } // getFile


  /*------------------------------------------------------------------------*/
  /* runApplication - receives the full action line, builds the request
   * arguments, validates them with setRequestDetails and runs executeRequest. */
  /*------------------------------------------------------------------------*/

  @Override
  public String runApplication(String action)
  {

    // Returns the executeRequest text, or the formatted validation errors, which are also printed
    // to the console.
    StringBuffer retVal = new StringBuffer();

    Debug("runApplication.action=" + action);

    String _actionLine = action;

    // _commandLine is what goes into the argument map, while the full action string is kept as
    // command_args.
    String _commandLine = StringUtils.getCommandLine(action);

    String _commandScript = StringUtils.getCommandScript(_actionLine);

    if (!validateRequirements())
    {

      errorDetails = new ArrayList();
      String msgStr = "";
      ErrorObj errorObj0 = new ErrorObj();
      errorObj0.setId(1);
      errorObj0.setErrorCode("DA_FILE-00005");
      msgStr = propertiesManager.getTranslatedError(errorObj0.getErrorCode());
      errorObj0.setErrorMessage(msgStr);
      errorDetails.add(errorObj0);
      setErrorDetailsList(errorDetails);
      return msgStr;


    }

    requestArgs = new HashMap();

    // StringUtils.makeArgsHashmap, not this class's method of the same name, builds the general
    // map; setRequestDetails rebuilds extract_file requests itself.
    requestArgs = StringUtils.makeArgsHashmap(_commandLine);
    // batch needs this entry, because executeRequest splits it into the lines to run.
    requestArgs.put("command_args", action); // is full command for batch type runs

    Debug(" ... about to call setRequestDetails with setup map.size: " + requestArgs.size());

    // setRequestDetails may replace requestArgs with its own map before executeRequest reads it.
    if (setRequestDetails(requestArgs))
    {
      Debug(" ... setup valid, about to call executeRequest()");
      retVal = executeRequest();
    }
    else
    {
      Debug(" ... setup not valid, about to get formatted errors to return from runApplication.");
      Debug(" error details list: SIZE: " + getErrorDetailsList().size());
      System.out.println(" ERROR: ==== " + errorObj.formatErrorList(getErrorDetailsList()));
      retVal.append(errorObj.formatErrorList(getErrorDetailsList()));
    }

    return retVal.toString();

  } // run application



  @Override
  public String getExtendedHelp(String command_procedure)
  {
    // "da_help:full" gives full help for every command and "da_help:summary" short help for every
    // command. "all|text" gives full help for each command whose name equals text or whose help
    // contains it, and anything else gives full help for the command with exactly that name. A
    // null argument throws at startsWith.
    Debug("--Begin getExtendedHelp - command_search: " + command_procedure);

    AppsUitls au = new AppsUitls();
    StringBuilder sb = new StringBuilder();

    int addinfo = 0; // count of commands with help shown
    int found = 0; // true when command is found
    int allFlag = 0; // true when searching all fields
    String command_menuArray = Command.joinNames();

    int useFullHelp = 0;
    int useShortHelp = 0;

    if (StringUtils.notEmpty(command_procedure) && "da_help:full".equals(command_procedure))
    {
      useFullHelp = 1;
    }
    else if (StringUtils.notEmpty(command_procedure) && "da_help:summary".equals(command_procedure))
    {
      useShortHelp = 1;
    }

    // "all|text" searches all fields for text
    if (command_procedure.startsWith("all|"))
    {
      // "all|dir" searches for "dir" in the name and all four help fields.
      allFlag = 1;
      command_procedure = command_procedure.substring(4);
      Debug(" ... Setup to search all fields with: " + command_procedure);
    }

    final Command[] commands = Command.all();
    for (Command c : commands)
    {
      found = 0; // reset for each time
      if (allFlag == 1 && (
        (c.name().equals(command_procedure)) ||
        (c.summary.contains(command_procedure)) ||
        (c.details.contains(command_procedure)) ||
        (c.syntax.contains(command_procedure)) ||
        (c.examples.contains(command_procedure))
      ))
      {
        Debug(" ... MATCH SEARCH ALL FIELDS MATCHED WITH: " + command_procedure);
        found = 1;
        addinfo++;
      }
      else if (c.name().equals(command_procedure))
      {
        Debug(" ... MATCH EXACTLY: " + c.name() + " WITH: " + command_procedure);

        found = 1;
        addinfo++;
      }
      else if (useFullHelp == 1 || useShortHelp == 1)
      {
        // Counting here keeps the not-found message out of the full and summary modes.
        addinfo++;  // count for all of the help
      }


      // full help for a match or da_help:full, short help for da_help:summary
      if (found == 1 || useFullHelp == 1)
      {
        // A matched command always gets full help, in summary mode as well.
        sb.append(au.getFullImplHelp(HELP_FORMAT_DEFAULT, c.name(), c.summary, c.details, c.syntax, c.examples));
      }
      else if (found == 1 || useShortHelp == 1)
      {
        sb.append(au.getShortImplHelp(HELP_FORMAT_DEFAULT, c.name(), c.syntax, c.examples));
      }


    }

    if (addinfo == 0)
    {
      // E.g. "getdir" matches no name and gets this message with the list of valid commands.
      sb.append("Extended Command Help for: \"" + command_procedure + "\" not found.\n" + "Try one of the specific command options: " + command_menuArray + "\n");

    }

    return sb.toString();

  }





  @Override
  public String getDocumentation(String cmd)
  {
    // Fixed text followed by full help for every command.
    return "Documentation for FileApplicationImpl Class\n" + "" +
      "Check in DA_HOME/docs directory for help on this FileApplicationImpl\n or " +
      "Search MOS: http://support.oracle.com for Diagnostic Assistant FileApplicationImpl ." +
      "\n" + getExtendedHelp("da_help:full");
  }


  public String getSetupStatus()
  {
    if (!validateRequirements())
    {
      Debug("FAILING: .... getSetupStatus: validateRequirements returning: " + validateRequirements());
      return "WARNING: shows getSetup Status of false used validateRequirements should be true.";
    }

    return "OK: Ready to collect files with the DA collect files. ie. command_type=File in menus.xmls";
  }


  // not implemented, setup is done in setRequestDetails()

  public boolean setupApplication(HashMap appSetupArgs)
  {
    // Always false; setRequestDetails does the setup instead.
    return false;
  }



  public void setErrorDetailsList(ArrayList errors)
  {
    // Stores the given list itself as errorDetails.
    errorDetails = errors;
  }


  @Override
  public ArrayList getErrorDetailsList()
  {
    // Creates an empty list when needed, so this never returns null.
    if (errorDetails == null)
    {
      errorDetails = new ArrayList();
    }
    return errorDetails;
  }


  @Override
  public String getHelp()
  {

    if (!validateRequirements())
    {
      return "WARNING: Could not run because ????" +
        "  did not have  program.";
    }

    // Short help for every command follows the title.
    return "File Application Interface" + "\n" + getExtendedHelp("da_help:summary");

  }


  public void setVerbose(boolean v)
  {

    // Stored only; zipMatchingFiles reads its own verbose flag from the command line.
    verbose = v;

  } // set verbose


  public boolean isVerbose()
  {

    return verbose;

  } // is verbose

} // end class
