/*
 * Wraps the emCCR command-line utility found under the CCR home so it can be driven by short
 * action words such as "ocm_status". runApplication is the main path: setRequestDetails checks the
 * action against the OcmCommand names, and validateRequirements resolves CCR_HOME and IS_OCM_SETUP
 * and locates the executable. executeCommand then runs it through a shell with a wait limit and
 * turns its output or failure into text. After a successful collect, addOcmCollectedData lists
 * files under the directory holding targetMap.xml and reports either them or an upload jar,
 * depending on the mode that status prints. Errors accumulate in one shared list with translated
 * messages, and getSummary and getVersion build on the status and help runs.
 */
package oracle.sysman.da.apps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.RunOSCommandObj;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.Stopwatch;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.XmlViewer;

public class OcmApplicationImpl extends Constants implements DiagassistApps
{


  /**
   * Receives severe and warning entries alongside the Debug traces.
   */
  private Logger logger6        = Logger.getLogger(getClass().getName());
  /**
   * Empty until getCcr_home fills it from the CCR_HOME property; it is also the working directory
   * for every emCCR run and the root searched for collected data.
   */
  private String ccrHome        = "";
  /**
   * Scratch holder that several methods reuse for the latest translated or composed message; its
   * value is only meaningful right after the method that set it.
   */
  private String translatedError       = "";
  private String ocmSetup       = "";

  /**
   * Set by validateRequirements only when the emCCR file exists; executeCommand refuses to run
   * while it is null.
   */
  private File emCcrFile;

  private HashMap requestDetails;
  /**
   * recordError and executeCommand both append here, and getSummary treats any entry as a reason
   * to stop after the status section.
   */
  private ArrayList errorDetailsList = new ArrayList();
  /**
   * Used only as a helper to append the DA_OCM-00008 event.
   */
  private ErrorObj errorObj = new ErrorObj();
  /**
   * Post-incremented per recorded error, so ids run 0, 1, 2 in the order errors are recorded.
   */
  private int errorIdCounter = 0;
  private String failureReason = "";

  
  /**
   * Each constant's name is the action word callers pass in, and its text is the argument appended
   * to the emCCR path; for example ocm_status runs "status" and register_test runs "-register
   * test".
   */
  enum OcmCommand {
    // OCM commands
    automatic_updates_off("automatic_update off")
    , automatic_updates_on("automatic_update on")
    , clear_diagnostic("clear -diagnostic")
    , ocm_help("help") // already defined later
    , ocm_status("status") // already defined later
    , ocm_summary("summary")
    , ocm_version("version")
    , register_test("-register test")
    , status_diagnostic("status -diagnostic")
    , upload_diagnostic("upload -diagnostic")
    , verbose_test("-verbose test") // -verbose test
    , clear("clear")
    , collect("collect")
    , disable_diagchecks("disable_diagchecks")
    , disable_target("disable_target")
    , enable_diagchecks("enable_diagchecks")
    , enable_target("enable_target" )
    , getupdates("getupdates")
    , help("help")
    , hold("hold")
    , register("register")
    , resume("resume")
    , start("start")
    , status("status")
    , stop("stop")
    , update_components("update_components")
    , upload("upload")
    ;

    private String text;

    /**
     * The copy keeps declaration order, which fixes the order of the help listing and of the regex
     * built by joinNames.
     */
    public static OcmCommand[] allValues()   { return values().clone(); }
    public static OcmCommand fromName(String name) { return valueOf(OcmCommand.class, name); }

    OcmCommand(String text) { this.text = text; }
    private String getText() { return this.text; }

    /**
     * Builds a regex alternation of all names, e.g.
     * "automatic_updates_off|automatic_updates_on|...|upload", and the substring cuts the trailing
     * "|". String.matches needs the whole input to match, so only an exact name passes.
     */
    private static String joinNames() {
      String joinedNames = "";
      for (OcmCommand lic : OcmCommand.allValues())
      {
        joinedNames =  (joinedNames + lic + "|");
      }
      return joinedNames.substring(0,joinedNames.length()-1);
    }
  }


  public OcmApplicationImpl()
  {

    // Must be assigned before getCcr_home, getIsOcmSetup or recordError run, since each reads from
    // this manager.
    propertiesManager = PropertiesManager.getInstance();
  }

  /**
   * Returns the first path found for targetMap.xml under the hosts directory with the file name
   * removed, e.g. ".../hosts/x/targetMap.xml" becomes ".../hosts/x/"; it returns "" when hosts is
   * unreadable, and otherwise whatever the search gave when that is null or one character long.
   */
  public String getOcmCollectionDirectory()
  {
    Debug("-- BEGIN getOcmCollectionDirectory");
    // guess what directory is, based on location of ocm_home
    String collectionDir ="";

    String hostsDir = ccrHome + File.separator + "hosts";
    if (new File(hostsDir).canRead() == true)
    {
       collectionDir =
           new DaAdminUtils().getFirstFileMatch(hostsDir , "targetMap.xml" , true);
       if (collectionDir != null && collectionDir.length()>1)
         collectionDir = collectionDir.replaceAll("targetMap.xml", "");
       Debug("collectionDir=" + collectionDir);
    }


    return collectionDir;
  }


  private void  addError(String errorCode, String sError)
  {
    // Besides recording and logging, keeps the raw message as the failure reason that getVersion
    // reports.
    Debug("--BEGIN addError code=" + errorCode + " msg=" + sError);
    recordError(errorCode , sError);
    logger6.severe(errorCode + ": " + sError);
    setFailureReason(sError);
  }

  private void recordError(String errorCode , String errorMessage)
  {
    ErrorObj error = new ErrorObj();
    error.setId(errorIdCounter++);
    error.setErrorCode(errorCode);
    // A translation found for the code replaces the given message; the given text is kept only
    // when the lookup comes back empty.
    translatedError = propertiesManager.getTranslatedError(error.getErrorCode());

    if (StringUtils.notEmpty(translatedError))
    {
      error.setErrorMessage(translatedError);
    }
    else
    {
      error.setErrorMessage(errorMessage);
    }
    errorDetailsList.add(error);
    setErrorDetailsList(errorDetailsList);
  }


  /**
   * Only the "action" key is checked: its value, after OsUtils.buildCmdWithParams, must match one
   * OcmCommand name as a whole string, so "ocm_status" passes and "ocm" fails. Other keys pass
   * unchecked, and a non-null map is stored before checking, so even a rejected map replaces the
   * previous one.
   */
  @Override
  public boolean setRequestDetails(HashMap mapRequestDetails)
  {
    Debug("--BEGIN setRequestDetails");

    if (mapRequestDetails != null)
    {
      requestDetails = mapRequestDetails;
    }

    // A null map is rejected with DA_OCM-00001 and leaves earlier request details in place.
    if (mapRequestDetails == null)
    {
      addError("DA_OCM-00001","Missing setup parameters");
      return false;
    }

    for (Object key : mapRequestDetails.keySet())
    {
      String currkey = key.toString().trim();
      Debug("Checking params: " + currkey);
      Debug("List of Params: " + OcmCommand.joinNames());

      if (currkey.equals("action"))
      {
          String currAction = OsUtils.buildCmdWithParams(mapRequestDetails.get(currkey).toString() , 0 );
          if (!currAction.matches(OcmCommand.joinNames()))
          {
              Debug("FAILED TO Match: " + currkey + " in one of: " + OcmCommand.joinNames());
              addError("DA_OCM-00002","Invalid command args provided: " + currkey);
              return false;
          }
      }
    }

    return true;
  }


  
  /**
   * validate emCCR_file found in $CCR_HOME/bin dir.
   * @return true if the requirements are met
   */
  @Override
  public boolean validateRequirements()
  {

    Debug("--BEGIN validateRequirements--");

    // Goes through the lazy getter, so a value given to setCcr_home beforehand takes precedence
    // over the property.
    ccrHome = getCcr_home();
    Debug("### ccr_home ="+ccrHome);
    if (StringUtils.isEmpty(ccrHome)) {
      addError("DA_OCM-00006","Missing CCR_HOME from Property Manager");
      return false;
    }

    // Only presence of IS_OCM_SETUP is checked; its value is not interpreted here.
    ocmSetup = getIsOcmSetup();
    Debug("### isOcmSetup ="+ocmSetup);
    if (StringUtils.isEmpty(ocmSetup)) {
      addError("DA_OCM-00007","Missing IS_OCM_SETUP from Property Manager");
      return false;
    }

    String emCCR_path = ccrHome + File.separator+ "bin" + File.separator ;

    // For example ccrHome "/opt/ccr" gives "/opt/ccr/bin/emCCR" when isWindows is false.
    String emCCR_exe = isWindows? emCCR_path + "emCCR.bat": emCCR_path+ "emCCR";


    Debug("### emCCR_exe =" + emCCR_exe);
    emCcrFile = new File(emCCR_exe);

    // Existence is the only check made on the file.
    if(!emCcrFile.exists()) {
      addError("DA_OCM-00004", "emCCR Executable does not exists:"+emCCR_exe);
      return false;
    } else {
      this.setEmCCR_file(emCcrFile);
    }


    return true;
  }

  /**
   * Tests the action against every constant name and returns the text of the matching one, or ""
   * when none matches; e.g. "verbose_test" gives "-verbose test", and whole-string matching keeps
   * "ocm_help" from matching "help".
   */
  public String parseParams(String action)
  {
    Debug("--BEGIN parseParams : action=[" + action + "]");
    String cmd ="";

    for (OcmCommand lic : OcmCommand.allValues())
    {
      if (action.matches(lic.toString()))
        cmd = lic.getText();
    }
    Debug("cmd=" + cmd);
    return cmd;
  }

  /**
   * Requires setRequestDetails to have stored a map with an "action" entry first. For ocm_help it
   * answers locally with the command list plus any recorded errors instead of running emCCR; every
   * other action goes to executeCommand.
   */
  @Override
  public StringBuffer executeRequest()
  {
    Debug("--BEGIN executeRequest");
    String action     = (String)requestDetails.get("action");
    StringBuffer  sb = new StringBuffer();

    String cmd = parseParams(action);
    if (StringUtils.isEmpty(cmd)) {
      addError("DA_OCM-00003","Missing parameter in executeCommand()");
      return sb.append("ERROR : Missing parameter in executeCommand()");
    }

    if ("ocm_help".equals(action))
    {
      sb.append(help());

      ArrayList al = getErrorDetailsList();
      if (al != null && al.size() > 0)
      {
        ErrorObj errorObj = new ErrorObj();
        sb.append("\nWarning: OCM not yet setup, so collect, etc would not yet work.\n");
        sb.append(errorObj.formatErrorList(al));

      }

    }
    else
    {
      sb= executeCommand(cmd);
    }

    return sb;
  }

  /**
   * Calls platform specific references
   * to emCCR utility with provided command
   * Returns the command output
   */
  public StringBuffer executeCommand(String cmd)
  {
    // Failures are reported inside the returned text and the error list rather than thrown; the
    // two checks below record DA_OCM-00004.
    Debug("--BEGIN executeCommand");
    String  errorMsg="";
    StringBuffer sb = new StringBuffer();
    Stopwatch runningStopWatch = new Stopwatch().start();

    if (getEmCCR_file() == null)
    {
      addError("DA_OCM-00004","emCCR file does not exists");
      return sb.append("ERROR : emCCR file does not exists");
    }
    if (StringUtils.isEmpty(getEmCCR_file().getAbsolutePath()))
    {
      addError("DA_OCM-00004","emCCR file does not exists");
      return sb.append("ERROR : emCCR file does not exists");
    }

    String path = getEmCCR_file().getAbsolutePath();

    String ocmCmd = path + " " + cmd;
    Debug("OCM Command=" + ocmCmd);
    String msgExec = "running command "+ocmCmd+"\n";


    // Path and argument text form one command line in a one-element array, run with the shell
    // option set below.
    String[] execCmd = { ocmCmd };



    RunOSCommandObj runOSCommandObj = null;
    sb.append("\nRunning OCM: " + ocmCmd+"\n");



    try {

      OsUtils utilInstance = new OsUtils();

      // A run that reaches this wait limit comes back with exit value -1, which is treated as a
      // timeout below.
      utilInstance.setWaitBreak(600);
      utilInstance.setUseShell(true);
      // No environment is passed, and ccrHome is the working directory.
      runOSCommandObj = utilInstance.runOSCommand(execCmd , null , ccrHome );

    } catch (IOException ioexc) {
      translatedError  = "IOException "+msgExec+"Exception: " + ioexc;
      sb.append(translatedError);
      logger6.log(Level.SEVERE,ioexc.getMessage() + " with stack: " + ioexc.getStackTrace()[0].getMethodName());
    } catch (Exception exc) {
      translatedError = "Exception "+msgExec+exc.getMessage() + " with stack: "+exc.getStackTrace()[0].getMethodName();
      sb.append(translatedError);
      logger6.log(Level.SEVERE,  translatedError+exc.getMessage() + " with stack: "+exc.getStackTrace()[0].getMethodName());
    }

    // the command could not be run; the exception details are already in sb
    if (runOSCommandObj == null)
    {
      return sb;
    }

    boolean didCommandSucceed = false;

    // append the output or the failure details of the executed command
    if(runOSCommandObj.getStdOut() != null && runOSCommandObj.getExitvalue() == 0) {

      sb.append(runOSCommandObj.getStdOut());
      didCommandSucceed = true;

    } else if ( runOSCommandObj.getExitvalue() == -1) {
      // The stopwatch started on entry, so the reported time covers the checks as well as the run.
      translatedError = "WARNING: Timeout waiting on command "+ocmCmd+"Exec Time:" + runningStopWatch.stop().getElapsedSecondsString();
      sb.append(translatedError);
      logger6.warning(translatedError);
    } else {
      if (runOSCommandObj.getErrorMsg() !=null &&
              StringUtils.notEmpty(runOSCommandObj.getErrorMsg() ))
      {
        // A message containing "not running" is shown on its own, without stdout.
        if (runOSCommandObj.getErrorMsg().contains("not running"))
          translatedError = "\n" + runOSCommandObj.getErrorMsg() + "\n";
        else
          translatedError = "\nStandard Error: \n" + runOSCommandObj.getErrorMsg() + "\nStandard Output: " + runOSCommandObj.getStdOut() + "\n";
      }
      else
      {
        translatedError = "\nStandard Output: \n" + runOSCommandObj.getStdOut() + "\n";
      }
      logger6.log(Level.SEVERE,translatedError );

      sb.append("Problem Running OCM:" + translatedError);

      // Records DA_OCM-00008 with the command line and executable path as arguments; unlike
      // addError, this branch leaves the failure reason unchanged.
      errorDetailsList = errorObj.addErrorEvent(errorDetailsList, "DA_OCM-00008", new Object[]{ocmCmd, path});
    }

    // Only the collect argument triggers the listing, so the status call made inside
    // addOcmCollectedData does not lead back here.
    if (didCommandSucceed == true && cmd.equals("collect"))
    {
      sb.append(addOcmCollectedData());
    }

    return sb;

  }


  // gather up data collected (which may be uploaded directly to MOS, so OK if this is not there
  // depening on state of OCM: connected or disconnected mode
  public StringBuffer addOcmCollectedData()
  {
    Debug("--BEGIN addOcmCollectedData");
    StringBuffer sb = new StringBuffer();
    Stopwatch runningStopWatch = new Stopwatch().start();

    String dir = getOcmCollectionDirectory();
    Debug("dir=" + dir);

    // An empty result means no targetMap.xml was found, and the method stops before asking for the
    // status.
    if (StringUtils.isEmpty(dir))
    {
      translatedError = "Could not read the OCM collection directory :" + dir;
      sb.append("WARNING :" + translatedError);
      logger6.warning(translatedError);
      return sb;
    }

    Debug("Reading the contents of " + dir);
    File ocmCollectionDir = new File(dir);

    if (ocmCollectionDir.canRead())
    {
      String [] filesInOcm = ocmCollectionDir.list();
      sb.append("\nCollected files: \n");

      for (int i=0; i< filesInOcm.length; i++ )
      {
        sb.append("\n " + filesInOcm[i]);
      }
    } 

    // log them
    DaAdminUtils dau = new DaAdminUtils();
    boolean connectedOrDisconnected = false;
    StringBuffer sbStatus = new StringBuffer();

    // Runs emCCR status again only to learn the mode. The buffer starts with the "Running OCM"
    // header, so a mode word is never at index 0 and the > 0 tests act as contains checks.
    sbStatus = executeCommand("status");
    Debug("sbStatus=" + sbStatus.toString());
    // "Disconnected" holds "connected" only in lower case, so the two tests are distinct; when
    // neither word appears, only the listing is returned.
    if (sbStatus.indexOf("Connected")>0)
      connectedOrDisconnected = true;

    if (connectedOrDisconnected == true)
    {
      String files = "";
      for (String fn : ocmCollectionDir.list())
      {
        files  = files + fn + "," ;
      }
      // Drops the trailing comma, e.g. "a.xml,b.xml," becomes "a.xml,b.xml".
      files = files.substring(0 , files.length()-1);
      Debug("OCM is in Connected mode");
      sb.append("\n\nDA_FILES_COLLECTED=" + files );

      dau.logCollectedFiles("ocm" , "dir" , dir , "" , "" , "collect" , runningStopWatch.stop().getElapsedSecondsString());
    }
    else if (sbStatus.indexOf("Disconnected")> 0)
    {
      // look for ../upload/ocmconfig.jar
      String ocmJarFilename =  ocmCollectionDir.getParent() + File.separatorChar + "upload"
          + File.separatorChar + "ocmconfig.jar";

      // The jar is looked for in "upload" beside the collection directory, e.g. ".../hosts/x/"
      // leads to ".../hosts/upload/ocmconfig.jar".
      File fileOcmJar = new File(ocmJarFilename);
      Debug("ocmJarFilename=" + ocmJarFilename);

      // report error here
      if (fileOcmJar.canRead())
      {
        sb.append("\n\nDA_FILES_COLLECTED=" + ocmJarFilename);
        dau.logCollectedFiles("ocm" , "file" , ocmJarFilename, "" , "" , "collect" , runningStopWatch.stop().getElapsedSecondsString());
      }
      else
      {
        translatedError = "Could not read file " + fileOcmJar;
        sb.append("WARNING :" + translatedError);
        logger6.warning(translatedError);
      }
    }

    return sb;
  }

  /**
   * The whole cmdArgs string, not the parsed map, is what parseParams maps to an emCCR argument,
   * so "ocm_status" runs "status". When requirements fail, "ocm_help" still returns the local
   * command list while other actions get a generic error; when they are met, ocm_help runs emCCR
   * help.
   */
  @Override
  public String runApplication(String cmdArgs)
  {
    Debug("--BEGIN runApplication : action=[" + cmdArgs + "]");

    // first convert to HashMap
    HashMap argsMap = StringUtils.makeArgsHashmap(cmdArgs);

    StringBuffer  sb = new StringBuffer();

    // setRequestDetails, validate the parameters passed, such as ACTION, and value of ACTION
    if (!setRequestDetails(argsMap))
    {
        return "ERROR: Invalid command args provided: " + cmdArgs;
    }

    if (!validateRequirements())
    {
        if (!"ocm_help".equals(cmdArgs))
            return "ERROR: Missing requirement";
        return help();
    }

    sb = executeCommand(parseParams(cmdArgs));

    return sb.toString();
  }

  @Override
  public String getHelp()
  {
    Debug("--BEGIN getHelp()");
    // getVersion parses this result, which is emCCR's own help output once requirements are met.
    return runApplication("ocm_help");
  }

  public String getSetupStatus()
  {
    Debug("--BEGIN getSetupStatus()");
    // getSummary checks this result for an "ERROR" prefix.
    return runApplication("ocm_status");
  }

  @Override
  public String getExtendedHelp(String extended_help_key)
  {
    return null;
  }

  @Override
  public String getDocumentation(String type)
  {
    return null;
  }

  @Override
  public String getSummary(String summaryType)
  {
    Debug("--BEGIN getSummary()");
    StringBuffer sb = new StringBuffer();

    File f = null;

    boolean getDetails = false;

    // Lower-casing first means "Detail" also selects the detailed view.
    if ("detail".equals(summaryType.toLowerCase()))
    {
      getDetails = true;
    }

    sb.append("\n\nOCM Summary:\n------------\n");

    if (getDetails == true)
      sb.append("Summary Type:detail\n");


    String status = getSetupStatus();
    sb.append("OCM Status:\n" + status);

    // Any recorded error, including ones from earlier calls on this instance, ends the summary
    // after the status section.
    if (status.startsWith("ERROR") || errorDetailsList.size() > 0)
    {
      return sb.toString();
    }


      String dir = getOcmCollectionDirectory();
      Debug("dir=" + dir);
      if (StringUtils.notEmpty(dir))
      {
        // get lsit of xml files sorted by date
        ArrayList al = OsUtils.getFileList(dir , ".*.xml" , true , false , true  , true);

        String fn="";
        StringBuffer emp = null;
        sb.append("\nFile Collection Summary: \n");
        // process the sorted list
        for (int i=0; i<al.size(); i++)
        {
          fn = (String)al.get(i);
          f = new File(fn);

          // print out date for now
          Date myDate = new Date(f.lastModified());
          f = new File(fn);

          sb.append("\n  " + i + " " + f.getName() + " Date: " + myDate.toString());
          if (getDetails == true)
          {
            // In detail mode each file's contents follow its entry, as rendered by XmlViewer in
            // "text" form.
            emp = new XmlViewer().getTextView(fn, "text");
            sb.append("\n\t---Contents of file " + f.getName() + "\n" + emp);
          }
        }

      }
    return sb.toString();
  }

  @Override
  public String getVersion() {
    Debug("--BEGIN getVersion()");

    if (!validateRequirements())
    {
      return "ERROR: " + "Missing requirement: " + getFailureReason();
    }

    // first, get the ocm help to return the version
    String help = getHelp();

    // Takes the second line of the help output; if it splits on single spaces into more than five
    // pieces and the sixth lacks "CODE", that sixth piece is returned, otherwise the whole line.
    String line = StringUtils.getLineFromString(help , 2);
    Debug("line=" + line);
    String [] linePieces = line.split(" ");
    if (linePieces.length > 5)
    {
      if (!linePieces[5].contains("CODE"))
      {
        line = linePieces[5];
      }
    }
    return line;
  }


  /**
   * Builds the list from the enum alone, one name per line with nine spaces of indent, without
   * calling emCCR.
   */
  public String help()
  {
    Debug("---BEGIN help()");
    String helpString = "";

    for (OcmCommand lic : OcmCommand.allValues())
    {
      helpString = helpString + "         " + lic.toString() + "\n";
    }

    
    helpString = "\nOCM Application Interface - OcmApplicationImpl\n\n" +
    " arguments:\n" + helpString;
    return helpString;
  }

  public void setErrorDetailsList(ArrayList al)
  {
    errorDetailsList = al;
  }

  @Override
  public ArrayList getErrorDetailsList()
  {
    // Recreates the list if setErrorDetailsList was given null.
    if (errorDetailsList == null)
    {
      errorDetailsList = new ArrayList();
    }
    return errorDetailsList;
  }


  public void setCcr_home(String ccrHome)
  {
    this.ccrHome = ccrHome;
  }

  /**
   * CCR_HOME is read only while the field is empty, so once a value is held, later property
   * changes are not seen.
   */
  public String getCcr_home()
  {
    if (StringUtils.isEmpty(ccrHome))
    {
      // ask the properties manager
      ccrHome = propertiesManager.getProperty("CCR_HOME");
    }
    return ccrHome;
  }

  public void setIsOcmSetup(String isOcmSetup)
  {
    this.ocmSetup = isOcmSetup;
  }

  /**
   * The same lazy lookup, for IS_OCM_SETUP.
   */
  public String getIsOcmSetup()
  {
    if (StringUtils.isEmpty(ocmSetup))
    {
      ocmSetup = propertiesManager.getProperty("IS_OCM_SETUP");
    }
    return ocmSetup;
  }

  public void setEmCCR_file(File f)
  {
    this.emCcrFile = f;
  }

  public File getEmCCR_file()
  {
    return this.emCcrFile;
  }

  /**
   * Holds the message of the latest addError call.
   */
  public void setFailureReason(String s)
  {
    this.failureReason = s;
  }

  public String getFailureReason()
  {
    return failureReason;
  }
}
