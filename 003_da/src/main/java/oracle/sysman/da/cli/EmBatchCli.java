/*
 * Runs diagnostic menu commands in batch mode: main parses flags, then either reads key=value
 * inputs from standard input into the PropertiesManager session wallet and dispatches on MODE
 * (execute, validate, package or getenv), prints help, or zips a directory named by -zip_from into
 * the file named by -zip_to. Execute and package modes can go on to packaging steps that zip the
 * output files into the parent of the output directory, purge the output directory and register
 * the zip with an ADR incident through an ADRCI command. Failures are gathered as ErrorObj entries
 * in a per-instance list, which main prints as DA_ERROR|code|message lines. The propertiesManager,
 * FS, isWindows, Debug and makeLogFileIfMissing members are inherited through Constants, and
 * getDaEnv and the three-argument runDaCommands switch the UI type to em_swb while loading a menu,
 * then restore the saved value.
 */
package oracle.sysman.da.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import oracle.sysman.da.apps.AdrApplicationImpl;
import oracle.sysman.da.cli.utils.CliUtils;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.common.DaOutput;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.CollectionUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.ZipUtils;

/**
 * Command line entry point for running DA menu commands in batch mode.
 * 
 * Inputs are streamed as key=value lines on standard input (-s), or a
 * directory can be zipped with -zip -zip_from [dir] -zip_to [file].
 **/
public class EmBatchCli  extends Constants {
  
  /**
   * Set by the -d flag in main; when true, purgeDaOutput copies the diagnostic log before
   * deleting, and main logs every argument it received.
   */
  boolean debugEnabled = false;
  private ArrayList       menuEntries = null;
  /**
   * Logger named after the runtime class; main also writes through it, because main's code sits in
   * the same class.
   */
  private final Logger logger16  =  Logger.getLogger(getClass().getName());
  /**
   * Held only for the accessors below; adrRegisterFile and packageSteps take the incident id as a
   * parameter instead of reading this field.
   */
  private String incidentId = "";
  /**
   * Root directory that purging, zip placement and validation cleanup act on; the no-argument
   * constructor fills it from the PropertiesManager, and test() overwrites it.
   */
  private String outputDirectory = "";
  /**
   * Shared counter that deleteDirectory and deleteDir increment across their recursive calls;
   * because it is never reset inside them, callers set it to zero before a count they want to
   * report, as purgeDaOutput and purgeDaOutputByKey do.
   */
  private int deletedCount = 0;
  /**
   * ErrorObj entries collected over a run; the validation and run methods append to it,
   * runBatchCommand can replace it, and main prints it through formatErrorList.
   */
  private ArrayList errorDetailsList = new ArrayList(); 
  /**
   * Attribute map of the last command run, set by runBatchCommand and by the three-argument
   * runDaCommands; main passes it to saveCmdOutput, which reads command_type, command_menu and
   * command_output_match from it.
   */
  private Hashtable currentMapCmd = null;
  
  public EmBatchCli()
  {
    // propertiesManager is used directly from the static main, so it is a static inherited field;
    // assigning it here gives main the same instance.
    propertiesManager = PropertiesManager.getInstance();
   
    // Only this constructor reads the output directory, so the purge, zip and cleanup methods act
    // on the configured directory only when the object is built this way, as main does.
    outputDirectory =  propertiesManager.getOutputDirectory();
    menuEntries = new ArrayList();
  }
  
  public EmBatchCli(String xmlFileName)
  {
    super();
    propertiesManager = PropertiesManager.getInstance();
    
    menuEntries = new ArrayList();
  }
  
  public void setIncidentId(String id)
  {
    this.incidentId = id;
  }
  
  public String getIncidentId()
  {
    return this.incidentId;
  }
  
  public StringBuilder addLog(boolean enable_logs, StringBuilder outputBuffer, String w)
  {
    // Appends only when logging is enabled and returns the same builder either way, so calls can
    // be chained.
    if (enable_logs==true)
      outputBuffer.append(w);
    
    return outputBuffer;
  }
  
  
  /**
   * 
   * @param errList
   */
  public void setErrorDetailsList(ArrayList errList)
  { 
    // Replaces the list reference as it stands, which may be null; getErrorDetailsList creates a
    // new list in that case.
    this.errorDetailsList = errList;
  }
  
  /**
   * 
   * @return ArrayList errList
   */
  public ArrayList getErrorDetailsList()
  { 
    // Creating the list lazily means formatErrorList and callers can iterate without a null check
    // even after a null was set.
    if (this.errorDetailsList == null)
      this.errorDetailsList = new ArrayList();

    return this.errorDetailsList;
  }
  
  /**
   * @param cmd
   */
  public void setCurrentMapCmd(Hashtable cmd)
  { 
    this.currentMapCmd = cmd; 
  }
  
  /**
   * 
   * @return Hashtable
   */ 
  public Hashtable getCurrentMapCmd()
  {
    return this.currentMapCmd;
  }
  
  /**
   * 
   * @return StringBuilder
   */
  public StringBuilder formatErrorList()
  {
    // Builds one line per error as code, colon, two spaces and message, for example "DA_SWB-00007:
    // <message>\n"; main uses the pipe-separated overload instead.
    StringBuilder errList = new StringBuilder();
    ArrayList errDetailsList = getErrorDetailsList();
    ErrorObj errObj = null;
    
    for (int i=0;i<errDetailsList.size();i++)
    {
      errObj = (ErrorObj) errDetailsList.get(i);
      errList.append(errObj.getErrorCode() + ":  " + errObj.getErrorMessage() + "\n");
    }
    return errList;
  }
 
  /**
   * Scans ADR command output for known errors.
   * @param strTempOutput command output
   * @return "SUCCESS" or an error message
   */
  public String checkOutputForErrors(String strTempOutput)
  {
    
    Debug("--Begin checkOutputForErrors -ADR out textToSearch: " + strTempOutput);
    String errorMsg = "";
    
    // Null, empty or one-character output counts as SUCCESS; longer output that contains none of
    // the markers below leaves errorMsg as the empty string, which adrRegisterFile treats as a
    // failure because only the exact text SUCCESS passes.
    if  ((strTempOutput != null) && (strTempOutput.length() > 1)) {
        logger16.info("... Warning no write or delete on dir: " + strTempOutput);
  
        // The checks run in order and each match overwrites errorMsg, so the last matching marker
        // decides the result; output containing both "ADR base =" and "DIA-49431" returns
        // "DIA-49431: No such incident: ".
        if ((strTempOutput.indexOf("ADR base =") >= 0) || (strTempOutput.indexOf("No ADR base is set") >= 0))
        {
          errorMsg = "SUCCESS";
          Debug(" ... found ADR base =, return" + errorMsg);
        }
        
        if (strTempOutput.indexOf("ERROR:") >= 0)
        {
          errorMsg = "DA_SYNTAX";
          Debug(" ...: DA_SYNTAX error return: " + strTempOutput);
        }
        
        if (strTempOutput.indexOf("DIA-") >= 0)
        {
          // Removes the adrci prompt from the raw output so the message holds only the tool's
          // text.
          errorMsg = "EXECUTION: " + strTempOutput.replaceAll("adrci> ","");
          Debug(" ... found DIA-, return" + errorMsg);
        }
        
        if (strTempOutput.indexOf("DIA-48323") >= 0)
        {
          errorMsg = "DIA-48323: pathname for file wrong, could be bad ADR_HOME or ADR_BASE. " ;
          Debug(" ... found DIA-48447:, return" + errorMsg);
        }
        
        if (strTempOutput.indexOf("DIA-48447") >= 0)
        {
          errorMsg = "DIA-48447: ADR_HOME/ADR_BASE issue: does not contain any ADR homes " ;
          Debug(" ... found DIA-48447:, return" + errorMsg);
        }
        
        if (strTempOutput.indexOf("DIA-49431") >= 0)
        {
          errorMsg = "DIA-49431: No such incident: " ;
          Debug(" ... found DIA-49431:, return" + errorMsg);
        }
        
        if (strTempOutput.indexOf("DIA-48415") >= 0)
        {
          // The word that OsUtils.extractNextWord takes from after "FILE" is appended to the
          // message.
          String po = OsUtils.extractNextWord(strTempOutput, "FILE");
          errorMsg = "DIA-48415: File not found: "  + po;
          Debug(" ... found DIA-48415:, return" + errorMsg);
        }
        
        if (strTempOutput.indexOf("DIA-49404") >= 0)
        {
          String po = OsUtils.extractNextWord(strTempOutput, "package");
          errorMsg = "DIA-49404: No such package: " + po;
          Debug(" ... found DIA-49404:, return" + errorMsg);
        }
        
        // This second DIA-48415 check runs after the first one, so whenever that code appears its
        // message replaces the file-not-found text built above.
        if (strTempOutput.indexOf("DIA-48415") >= 0)
        {
          String po = OsUtils.extractNextWord(strTempOutput, "package");
          errorMsg = "DIA-48415: Missing incident_id or path to file: "  + po;
          Debug(" ... found DIA-48415:, return" + errorMsg);
        }
      }else{
        errorMsg = "SUCCESS";
      } 

    return errorMsg;
  }

  /**
   * Registers a file with an ADR incident.
   * 
   * @param zipFilePath file to register
   * @param incidentId incident to add the file to
   * @return status message, starting with "OK" or "ERROR"
   */
  public String adrRegisterFile(String zipFilePath, String incidentId)
  {
    String addStatus = "";
    String strTempOutput = "";
    AdrApplicationImpl adrInstance = new AdrApplicationImpl();
    // Requirements are checked before any file work; when they fail, the reason from the ADR
    // application is put in the returned error and no command is run.
    boolean adrReady = adrInstance.validateRequirements();
    Debug("ADR about to validate requirements:  " + adrReady + " zip_file_path=" + zipFilePath + " for incident: " + incidentId);
    
    String checkOutput = "";
    
    // The {1} marker stays literal text; what matters to packageSteps is that this status begins
    // with OK, which it tests with startsWith.
    String strOK = "OK: {1} file added to incident " + incidentId;
    
    if (!adrReady)
    {
      addStatus = "ERROR: ADR failed da setup steps, executable or adr_home or base. Reason: "  + adrInstance.getFailureReason();
      return  addStatus;
    }else{ 
      
      // ADRCI command: register incident file pathname=<dir> filename=<name> incident_id=<id>
      File fIsFile = new File(zipFilePath);
      String filename = fIsFile.getName();
      // An unreadable zip stops the method before any ADRCI command is built or run.
      if (!fIsFile.canRead())
      {   
        addStatus = "ERROR: Could not read file: "  + zipFilePath;
        return  addStatus;
      }
      
      // getParent returns null for a bare file name without a directory part, which isAdrArgument
      // then rejects, so such paths end in the invalid-arguments error.
      String pathName = fIsFile.getParent();
      
      // Each value becomes one space-separated token of the register command, so a directory such
      // as "/data/my out" is rejected because of its space rather than split into two tokens.
      if (!isAdrArgument(pathName) || !isAdrArgument(filename) || !isAdrArgument(incidentId))
      {
        addStatus = "ERROR: Invalid ADR register arguments for file: " + zipFilePath + " incident: " + incidentId;
        return  addStatus;
      }
     
      // For /data/out/da_x.zip and incident 42 this builds "register incident file
      // pathname=/data/out filename=da_x.zip incident_id=42" followed by a newline.
      String addCommand =   "register incident file pathname=" + pathName + " filename=" + filename + " incident_id=" + incidentId + "\n";
      System.out.println("adrRegisterFile: about to run command: " + addCommand);
      
      Debug("\nA) Testing command - ips_add_file " + incidentId);
      // The raw ADRCI output is classified by checkOutputForErrors; only the exact result SUCCESS
      // counts as a registered file.
      strTempOutput = adrInstance.executeAdrCmd(addCommand, true); 
      Debug("adrRegisterFile: cmdOutput:  " + strTempOutput);
      
      checkOutput = checkOutputForErrors(strTempOutput);
      Debug("adrRegisterFile: cmdOutput:  " + strTempOutput +"\n ... expect \"SUCCESS\" from checkOutput or errorFound: " + checkOutput);
     
      if (checkOutput.equals("SUCCESS")) 
      {  
        addStatus = strOK + " Added file: " + zipFilePath + " to package: " + incidentId;
        logger16.info("adrAddFile returning: " + addStatus)    ;
      }else{
        Debug("register file failed with error: " + checkOutput);
        // The incident id is appended directly after the error text with no separator.
        addStatus = "ERROR: ADR register file failed with error: " + checkOutput + incidentId;
      }
    }
    return addStatus;
  }
  
  /**
   * Checks that a value can be passed as a single ADRCI command argument.
   */
  private static boolean isAdrArgument(String value)
  {
    // Null and empty values are refused because each argument must form a non-empty key=value
    // token.
    if (value == null || value.length() == 0)
      return false;
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      // Whitespace, control characters, semicolons and quotes are refused so that every value
      // stays a single token in the space-separated command line.
      if (Character.isWhitespace(c) || Character.isISOControl(c) || c == ';' || c == '"' || c == '\'')
        return false;
    }
    return true;
  }
  
  /**
   * Removes all files and directories from the output directory.
   * In debug mode the log file is first copied to the temp directory.
   * 
   * @return number of deleted directories
   */
  public int purgeDaOutput()
  {
      
    // The log copy happens before deleting, because deleteDirectory below also removes the log
    // directory under the output directory.
    if (debugEnabled == true)
    {  
      try {
        // Unix runs copy to /tmp/; on Windows C:/tmp/ is created when it is not writable and used
        // instead.
        String tmpDir = "/tmp/";
        // quick debug log copy
        if (isWindows)
        {  
          File tmpDirTest = new File("C:/tmp/");  
          if (!tmpDirTest.canWrite())
            tmpDirTest.mkdirs();
          tmpDir = "C:/tmp/";
        }

        // A failed copy is ignored so the purge still goes ahead.
        OsUtils.copy(outputDirectory + FS + "log" + FS + "diagnostic_assistant.log",  tmpDir+"diagnostic_assistant.log");
        
      }catch (IOException iox){
          // Do nothing
      }
    }   
    
   // Reset first because deleteDirectory only increments; the result counts every directory found
   // below the output directory, so out/a and out/a/b give 2.
   deletedCount = 0;
   deleteDirectory(outputDirectory, true);
   System.out.println("INFO: purgeDaOutput.deleteDirectory deleted: " + deletedCount + " from: " + outputDirectory ); 

   // make sure the log file does not get purged
   this.makeLogFileIfMissing();
   
   // packageSteps treats a result above 1 as a successful purge.
   return deletedCount;
  }
    
  /**
   * Purges files matching the key name from the output directory, then its directories.
   * The ignored file and the log file are kept.
   * 
   * @param keyName  category, etc
   * @param ignoreName  file name, ie zip file name
   * @return number of deleted files and directories
   */
  public int purgeDaOutputByKey(String keyName, String ignoreName)
  {
    String pattern = "";
    String log_file_pattern = "";
    int deletedFiles = 0;
    
    // The file name pattern is built from the caller's key and handed to ZipUtils.getFileList,
    // which walks the output directory with the true flag.
    pattern =  ".*" + keyName + ".*\\." + "[a-z]*|";
    log_file_pattern = ".*" + "diagnostic_assistant.log";
    
    ArrayList afnl = new ArrayList();
    String oneFile = "";  

    // Get all files and place in an ArrayList
    afnl  = (ArrayList) ZipUtils.getFileList(outputDirectory, pattern, true);

    int j = 0;
    
    ArrayList afnlReduce = new ArrayList();
    for (j = 0; j < afnl.size();j++)
    { 
      // A path is kept when it contains ignoreName anywhere as a substring or when the whole path
      // matches the log pattern, that is, ends in diagnostic_assistant.log.
      oneFile = (String) afnl.get(j);
      // Skip the ignored file and the log file
      if ((oneFile.indexOf(ignoreName) < 0) && (!oneFile.matches(log_file_pattern)))
      {
        deletedFiles++;
        // A file that cannot be deleted is logged and the loop goes on with the next one.
        try {
        OsUtils.deleteFile((String) afnl.get(j));
        }catch(Exception ex)
        {
          logger16.severe("ERROR: purgeDaOutputByKey Cant delete:  " + afnl.get(j));   
        }
        afnlReduce.remove(afnl.get(j));
      }
    }
    
    // After the file pass the output tree is removed through deleteDirectory, whose directory
    // count starts from zero here and is added to the files counted above.
    deletedCount = 0;
    deleteDirectory(outputDirectory, true);
    
    System.out.println("INFO: purgeDaOutputByKey.deleteDirectory deleted dirs: " + deletedCount + " from: " + outputDirectory );
    
   return (deletedFiles + deletedCount);
  
  }

  /**
   * deleteDirectory a specific directory. Use recursive to remove subdirs
   * 
   *
   * @param dirPath, onlySubDirs
   * @return status    
   */
  public boolean deleteDirectory(String dirPath, boolean onlySubDirs)
  {
    // Recursion deletes the files at each level and counts each subdirectory before descending
    // into it; with onlySubDirs false, subdirectories are counted but not emptied, and File.delete
    // refuses a non-empty directory, so the final delete then returns false.
    File path = new File(dirPath);
    
    if( path.exists() ) {
      File[] files = path.listFiles();
      for(int i=0; i<files.length; i++) {
         if(files[i].isDirectory()) {
           // Note:  the main dir itself will be deleted 
           deletedCount++;
           if (onlySubDirs == true)
             deleteDirectory(files[i].getAbsolutePath(), onlySubDirs);
         }
         else {
           files[i].delete();
         }
      }
    }else{
      // nothing to delete
      return( true );  
    } 
    // dirPath itself is deleted last, after its contents; a path that does not exist returns true
    // above without touching the counter.
    return( path.delete() ); 
  } 
    
  
  /**
   * Deletes the directory and its subdirectories
   * @param dirPath, onlySubDirs
   * @return noOfDeletedDirs   
   */
  public int deleteDir(String dirPath, boolean onlySubDirs)
  { 
    // This first attempt on dirPath succeeds only when the directory is already empty, since
    // File.delete refuses non-empty directories.
    String errorMessage = "";
    ArrayList alDirs = new ArrayList();
    try {
      File path = new File(dirPath);
      if (path.isDirectory())
      {
         if ((path.canWrite()))
         {
           if (path.delete())
             deletedCount++;
         }
      }
      
      // Directories are listed through ZipUtils.getDirList with the "*" filter and the true flag;
      // on an IOException the error is logged and the list stays empty, so nothing more is
      // deleted.
      alDirs  = (ArrayList) ZipUtils.getDirList(dirPath, "*", true);
    }catch(IOException iox){
      logger16.severe("ZipUtils.getDirList issue directory " + dirPath + " match * true \nException " + iox);
    }
    
    File fToClear = null;
    boolean statusBool = false;
    int doDeletion = 0;
    
    for (int ii=0; ii < alDirs.size(); ii++)
    {
      String oneDir = (String) alDirs.get(ii);
      doDeletion = 0;
      
      Debug(ii + ") about to purge directory: " + oneDir);
      fToClear = new File(oneDir); 
      // With onlySubDirs, a non-empty directory is emptied recursively first so that the delete
      // below can succeed.
      if ((fToClear.isDirectory()) && (fToClear.canWrite()) && onlySubDirs)
      {    
                  if (fToClear.list().length > 0)
                  {
                    // recursively delete
                    deleteDir(oneDir, true);
                    doDeletion = 1;
                  }else{
                    doDeletion = 1;
                  }
      }else if ((fToClear.isDirectory()) && (fToClear.canWrite())){
                  doDeletion = 1;
          }else{
                  errorMessage= "... Warning no write or delete on dir: " + oneDir;
                  doDeletion = 0;
                  logger16.warning(errorMessage);
          }  
        
       // A delete is attempted for every listed entry, even one marked unwritable, but only marked
       // entries whose delete succeeded are counted.
       statusBool = fToClear.delete();
       if ( (doDeletion == 1) && (statusBool == true))
       {
         Debug(ii + " ... deleted directory: " + oneDir + " STATUS: " +  statusBool);
         deletedCount++;
       }else{
         logger16.warning( "ERROR: Could not delete: " + oneDir + " STATUS: " +  statusBool);
       }  
        
    }// end fileList for loops

    // Returns the shared field, which includes counts from recursive calls and from earlier calls
    // unless the caller reset it first.
    return deletedCount;
  }

  /**
   * Zips the output files matching a key
   * @param keyName, zipName
   * 
   * @return number of zipped files
   */
  public int createDaZipByKey(String keyName, String zipName)
  { 
      int zipCount = 0;
      DaAdminUtils adminUtilsInstance = new DaAdminUtils();
      
      Debug("Calling daAdminUtils with keyFilter: " + keyName);
      // DaAdminUtils selects the files by key and writes the archive; packageSteps needs more than
      // two files for success.
      zipCount = adminUtilsInstance.createDaZipByKey(keyName, zipName);

      return zipCount;  
    }


  /**
   * Print Command line help for usage menus, commands and parameters
   * 
   * 
   */
  public void help()
  {
     // Usage text only; main prints it when there are no arguments or when a help flag is given
     // without -s.
     System.out.println("DA Menu XML File Batch Support Using csv files \n\n"
                      + "USAGE: java EmBatchCli {OPTIONS} [-?|-h|-v] \n"
                      + "                                -s [tream_inputs] \n"
                      + "            -c menu.xml command_name -p or -s (for inputs)\n\n"
                      + "Non-required Options: \n"
                      + "            -?|-help         - Basic help, add -v for details \n"
                      + "            -v               - verbose mode shows more details\n"
                      + "            -logs            - logs full results to run_csv.log \n"
                      + "            -filter_commands [arg] - limits to matching commands\n"
                      + "            -zip -zip_from [arg1] -zip_to [arg2]\n\n"
                      + "\nEXAMPLES:\n"
                      + "  java EmBatchCli -s (requires stream inputs_prompts)\n"
                      + "  java EmBatchCli -help\n");
   }


  /**
   * Reads key=value lines from System.in until an empty line or end of input
   * and stores them in the session wallet of the PropertiesManager.
   * 
   * @param  logResults print each parsed entry
   * @return true if more than two entries were loaded and the mode inputs are valid
   */
  public boolean readAndLoadProperties(boolean logResults) {
    // Counts entries actually stored in the session wallet; the return value needs more than two.
    int addedProps = 0;
    int cnt = 0;
    String aLine = "start";
    String errorMessage = "";
    boolean dropThought = false;
    try {
      BufferedReader bufferedReaderParam= new BufferedReader(new InputStreamReader(System.in));
      do
      {
        cnt++;
        try {
          // On a read error aLine keeps the previous line's value; a null from end of input ends
          // the loop through the while test.
          aLine = bufferedReaderParam.readLine();
        } catch (IOException iox) {
          // keep the previous line
        }
        // The "=" must sit at index 2 or later, so the key has at least two characters; lines such
        // as "A=1" or "=x" are skipped but do not end the loop, which only an empty line or end of
        // input does.
        if ((StringUtils.notEmpty(aLine)) && (aLine.indexOf("=") > 1)) {
          String[] splitStr = OsUtils.SplitData(aLine,"=");
          String key = splitStr[0];
          // replaceAll takes a regular expression in which the dot matches any character, so both
          // "INPUT.MODE" and "INPUTXMODE" become "MODE".
          key = key.replaceAll("INPUT.","");
          // An entry without a value part after the split is skipped and not counted.
          if ((key != null) && (splitStr.length > 1))
          {
            String in_value = splitStr [1];
           
            logger16.info("streamed to Da.PM(): " + key + "=" + in_value + "]" );
            
            // Add to Prop Man Global Wallet
            propertiesManager.addToSessionWallet(key,in_value);
            
            if (logResults)
              System.out.println((cnt) + "] A) Parsed and loaded: ^" + key + "=" + in_value + "^" );
     
           addedProps++;
          }
        }else if (StringUtils.notEmpty(aLine)) {
           Debug(cnt + " B) EMPTY OR NULL LINE, SHOULD EXIT: " + cnt);
        }
      } while (StringUtils.notEmpty(aLine));
        
    } catch (NullPointerException npx) {
      return false;
    } catch (Exception ex) {
      return false; 
  
    } 

    /*
     MODE VALIDATIONS  
     */
    if (((StringUtils.notEmpty(propertiesManager.getSessionWallet("MODE"))) && (StringUtils.notEmpty(propertiesManager.getSessionWallet("COLLECTION_XML"))) && (StringUtils.notEmpty(propertiesManager.getSessionWallet("COMMAND"))))
        || ((propertiesManager.getSessionWallet("MODE")).equals("package")) && (StringUtils.notEmpty(propertiesManager.getSessionWallet("COLLECTION_XML"))) 
        || ((propertiesManager.getSessionWallet("MODE")).equals("getenv")) && (StringUtils.notEmpty(propertiesManager.getSessionWallet("COLLECTION_XML"))))
        {
          // Accepted when MODE, COLLECTION_XML and COMMAND are all set, or when MODE is package or
          // getenv and COLLECTION_XML is set; only those two modes may leave out COMMAND.
          dropThought = true;
        }else{
          // On failure DA_SWB-00007 is recorded with its translated message; main prints it and
          // exits when this method returns false.
          ErrorObj eObj = new ErrorObj();
          eObj.setErrorCode("DA_SWB-00007");
          Debug("About to get DA_SWB-00007 translated message for code: " + eObj.getErrorCode());
          errorMessage = "";
          if (eObj.getErrorCode() != null) 
            errorMessage  = propertiesManager.getTranslatedError(eObj.getErrorCode());
          eObj.setErrorMessage(errorMessage);
          errorDetailsList.add(eObj);
        } 
    
    // Both rules must hold, so package input giving only MODE and COLLECTION_XML counts 2 entries
    // and fails until a third line such as INCIDENT_ID is streamed.
    return ((addedProps > 2) && (dropThought == true));
  }

  /**
   * runDaCommands runs a command of a menu xml file with the em_swb UI type
   * 
   * @param xmlFileName, commandName
   * @return command output 
   */
  public StringBuilder runDaCommands(String xmlFileName, String commandName) throws Exception {

    logger16.info("running command: " + commandName + " from file: " + xmlFileName + "]");
      // Batch runs always use the em_swb UI type.
      String ui_type = "em_swb";
      return runBatchCommand(xmlFileName, commandName, ui_type);   
    }
    
    /**
     *  
     * @param xmlFileName, commandName, ui_type
     * @return command output; errors go to the error details list
     */
    public StringBuilder runBatchCommand(String xmlFileName, String commandName, String ui_type) throws Exception
    {

      Debug("--Begin runBatchCommand xml_file="+ xmlFileName + " run_command_menu=" + commandName);
      
      ArrayList  errList = new ArrayList();
      StringBuilder strCmdOutput = new StringBuilder();
      CliUtils utils = new CliUtils();
      String menuName = "";
      
      // CliUtils decides whether the menu source is valid and which menu it holds; when it is not,
      // no command runs and the output stays empty.
      if (utils.isValidMenuSource(xmlFileName) ) 
      {  
        menuName = utils.getCurrentMenu();
        
             // Exceptions from the run are swallowed here; the empty or partial output is returned
             // and any failure details come from the CliUtils error list below.
             try {  
               if (StringUtils.notEmpty(menuName))
                 strCmdOutput =  utils. runBatchCommand(menuName, commandName, ui_type);
             }catch (Exception exDaBatchClx){
               // errors are collected by utils
             }
      }    
        
      // A non-empty CliUtils error list replaces errorDetailsList as a whole, so entries recorded
      // earlier are no longer reachable; an empty list leaves the current one in place.
      errList = utils.getErrList();
      if(!errList.isEmpty())
      {
         logger16.finer("errList=" + errList.toString());
         setErrorDetailsList(errList);
      }
      
      // Set after every call; main passes this map straight to saveCmdOutput, which reads keys
      // from it, so that call needs a non-null map.
      setCurrentMapCmd(utils.getActiveCommandMap());
      Debug("return outputBuffer=" + strCmdOutput);
      return strCmdOutput;
    }

    
    /**
     * Loads the menu header and returns the session variables as key=value lines
     * 
     * Logs errors to ErrorDetailsList
     * 
     * @param xmlFileName, commandName
     * 
     * @return session variables    
     */
    public StringBuilder getDaEnv(String xmlFileName, String commandName) throws Exception
    {
      String ui_type = "em_swb";
      
      Debug("--Begin runDaCommands xml_file=" + xmlFileName);
      DaCliMenuObj menuObj = null;
      String fileMenuType = "";
      StringBuilder strCmdOutput = new StringBuilder();
      ExecutionEngine ee = new ExecutionEngine();
      String errorMessage = "";
      Map varPtrs = null;
      Map osEnv = null;
  
      // Use relative or absolute path to the menu
      String xmlFileLoc = "menus" + FS + xmlFileName;
  
      File xmlLoc = new File(xmlFileLoc);
      File xmlFullPath = new File(xmlFileName);
  
      // The menu must be readable under menus, readable as the given path, or named with an http
      // prefix; otherwise DA_SWB-00005 is recorded and thrown.
      if ((!xmlLoc.canRead()) && (!xmlFullPath.canRead()) && (!xmlFileName.startsWith("http")))
      {
        Debug("Build invalid xml_file, input issue, assumes run from DA_HOME ");
        ErrorObj eObj = new ErrorObj();
        eObj.setErrorCode("DA_SWB-00005");
        errorMessage  = propertiesManager.getTranslatedError(eObj.getErrorCode(), xmlFileName, "");
        eObj.setErrorMessage(errorMessage);
        errorDetailsList.add(eObj); 
        logger16.info("DA_SWB-00005 - Build invalid xml_file, input issue");
        throw new Exception(errorMessage);
  
      }
      String message =  "Error: Could not find: " + xmlFileName + " in DA_HOME/menus, full path, or as a URL."; 
      // allow menus/<file>, a full path or a URL
      if (xmlLoc.canRead())
      {
        // menus/<name> is tried first, so a file there wins over a file of the same name at the
        // given path.
        fileMenuType= "da_menu_directory";
      }else if (xmlFullPath.canRead()) {
        xmlFileLoc = xmlFileName;
        fileMenuType = "da_menu_full_path";
      }else if (xmlFileName.startsWith("http")) {
        xmlFileLoc = xmlFileName;
        fileMenuType = "da_menu_http_url";
      }else{
        Debug("Build invalid menu type check: " + message);
        ErrorObj eObj = new ErrorObj();
        eObj.setErrorCode("DA_SWB-00005");
        errorMessage  = propertiesManager.getTranslatedError(eObj.getErrorCode(), xmlFileName, "");
        eObj.setErrorMessage(errorMessage);
        errorDetailsList.add(eObj); 
        logger16.info("DA_SWB-00005 - Build invalid menu type (full path, menus/path, url) check: " + message);
        throw new Exception(errorMessage);
      }
  
      // The saved UI type is restored on both the normal return and the exception path below, so
      // later callers see the value they set.
      String saveuitype = propertiesManager.getUI_TYPE(); 
      propertiesManager.setUI_TYPE(ui_type);
  
      try {
        menuObj = new DaCliMenuObj(xmlFileLoc);
        
       // Set Menu header about in wallet        
        DaAdminUtils dau = new DaAdminUtils();
        // The menu header is written into the PropertiesManager before the session variables are
        // read, so the printed variables include it.
        dau.setMenuHeaderInPropMan(menuObj, true);
        
        varPtrs =  propertiesManager.getSessionVariables();
        osEnv =  propertiesManager.getOsEnv();
        
        // Incident date and time from the OS environment overwrite whatever the session held under
        // those keys.
        if (varPtrs != null) {
        varPtrs.put("INCIDENT_DATE", osEnv.get("INCIDENT_DATE"));
        varPtrs.put("INCIDENT_TIME", osEnv.get("INCIDENT_TIME"));

        // The timezone is replaced only when the session already holds a non-empty value for it.
        if ( (StringUtils.notEmpty((String) varPtrs.get("INCIDENT_TIMEZONE"))))
        {
            varPtrs.put("INCIDENT_TIMEZONE", osEnv.get("INCIDENT_TIMEZONE"));
        }
        
        String key, value;
        // Every session variable becomes one key=value line, in the map's iteration order.
        for (Map.Entry ss : (Set<Map.Entry>) varPtrs.entrySet())
        {
            key = (String) ss.getKey();
            value = (String) ss.getValue();
            strCmdOutput.append(key + "=" + value + "\n");
        }
        }      
        
        ArrayList eAList = null;
        // Errors of the ExecutionEngine are appended to the list that main prints before this
        // output.
        if (ee.getLastErrorList() != null && ee.getLastErrorList().size() > 0) 
        {
          eAList = ee.getLastErrorList();
          errorDetailsList.addAll(eAList);
          logger16.info("### EmBatchCli.getEnv had errors: Logger error");
        }
      } catch(Exception ex) {
        propertiesManager.setUI_TYPE(saveuitype);
        // The wrapped message uses errorMessage, which stays empty on this path, so the cause
        // carries the detail.
        throw new Exception("EmBatchCli.runDaCommands unknown Exception: "  + errorMessage,  ex);
      } 
      
      // Make sure to convert back from command_runner or other state
      propertiesManager.setUI_TYPE(saveuitype);
      return strCmdOutput;
    
    }  
    

    /**
     * Formats each error as DA_ERROR|code|message on its own line, for example
     * "DA_ERROR|DA_SWB-00001|<message>"; main prints this form to standard output.
     */
    public StringBuilder formatErrorList(ArrayList errList)
    {
      StringBuilder errListFormatted = new StringBuilder();
      ErrorObj errObj = null;
      
      for (int i=0;i<errList.size();i++)
      {
        errObj= (ErrorObj) errList.get(i);
        errListFormatted.append("DA_ERROR|" + errObj.getErrorCode() + "|" + errObj.getErrorMessage() + "\n");
      }

    return errListFormatted;
    }
   
  /**
   * Runs the requested package steps (zip, purge, ADR register) without stopping
   * on a failed step, then checks that the package file exists and all steps succeeded.
   * @param incidentId, zipFileName, zipRequested, purgeRequested, adrRequested
   * 
   * @return step summary    
   */
  public StringBuilder packageSteps(String incidentId, String zipFileName, boolean zipRequested, boolean purgeRequested, boolean adrRequested) throws Exception {
      Debug("--Begin packageSteps - incident_id=" + incidentId);
      String zipFilePath = "";
      // Starts at the number of requested steps, and each step that succeeds subtracts one; zero
      // at the end means every requested step passed.
      int requestedColudBeN_Steps = 0;

      StringBuilder finalOutput = new StringBuilder();      
      
      if (zipRequested) requestedColudBeN_Steps++;
      if (purgeRequested) requestedColudBeN_Steps++;
      if (adrRequested) requestedColudBeN_Steps++;
      String errorMessage = "";
      
      int zipCount = 0;
      String strOk = "";
      int purgeSize = 0;
      int regSize = 0;
     
    try {
      // The timestamp has second precision, so two runs within the same second produce the same
      // zip name.
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
      String today = dateFormat.format(new Date());
      Date date = new Date();
      DateFormat yearF = new SimpleDateFormat("yyyy");
      // The current four-digit year is passed as the key filter when choosing the files to zip.
      String incYear = yearF.format(date);
      
      // The zip is placed in the parent of the output directory
      File dirMP = new File(outputDirectory);
      // The zip goes into the parent of the output directory, so purgeDaOutput, which deletes the
      // output directory itself, leaves it in place for registration; a prefix da_m_c_ gives
      // da_m_c_ plus a 14-digit stamp plus ".zip".
      zipFilePath =  dirMP.getParent() + File.separator + zipFileName + today + ".zip";
      
      finalOutput.append("Packaging for incident: " + incidentId + " is 3 steps\nSteps Summary: ");
      System.out.println("packageSteps - zipResults: " + zipRequested + " Creating zip file: " + zipFilePath);
      Debug("packageSteps - zipResults: " + zipRequested + " Creating zip file: " + zipFilePath);
      
      if (zipRequested)
      {
        zipCount = createDaZipByKey(incYear, zipFilePath);    
        // Fewer than three zipped files is reported as a failed zip step.
        if (zipCount > 2) {
          finalOutput.append("\nSUCCESS: ZIP added " + zipCount + " files to archive file: " + zipFilePath);
          requestedColudBeN_Steps--;
        }else{
          finalOutput.append("\nERROR: Zip count < 3, File count added: " + zipCount + " to zip file: " +  zipFilePath);
        }
        
        Debug("After createDaZipByKey zipCount=" + zipCount);
      }
      
      // Purge
      if (purgeRequested)
      {
        // Purging runs after zipping so the outputs are archived before they are deleted; success
        // needs more than one removed directory.
        purgeSize = purgeDaOutput();
        if (purgeSize > 1) {
          finalOutput.append("\nSUCCESS: PURGE removed " + purgeSize + " directories from da_output directory. ");
          requestedColudBeN_Steps--;
        }else{
          finalOutput.append("\nERROR: PURGE OUTPUTS: did not remove > 1 directory, deletedCount: " + purgeSize + " directories from da_output directory. ");
        }
          
      }
      
      // ADR Register file here
      if (adrRequested)
      {
        // Registration uses the zip path built above and counts as success only when the status
        // begins with OK.
        strOk = adrRegisterFile(zipFilePath, incidentId);
        Debug("c) adrRegisterFile output: " + strOk);    

        if (strOk.startsWith("OK"))
        {
            regSize = 1;
            
            Debug("3] adrRegisterFile: \n" + strOk);    
            finalOutput.append("\nSUCCESS: ADR registered " + regSize + " files to incident_id: " + incidentId);
            requestedColudBeN_Steps--;
        }else{
          finalOutput.append("\n" + strOk);
        }  
      }

    }catch(Exception ex)
    {         
        // Any exception from the steps is wrapped with the original as cause; errorMessage is
        // empty here.
        throw new Exception("failed in runDaCommands:: " + errorMessage, ex);
    }
    
    File f1 = new File(zipFilePath);
    Debug("ZipPackage TaskCount:" + requestedColudBeN_Steps + "  file=" + f1.getAbsolutePath());
    
    // The zip file must be readable even when zipping was not requested; for example, zip and
    // purge requested with a good zip but only one purged directory leaves the counter at 1 and
    // prints the error line.
    if ((f1.canRead()) && (requestedColudBeN_Steps == 0))
    {
      finalOutput.append("\nGenerated DA Package: " + f1.getName());
    }else{
     finalOutput.append("\nERROR: One or more of the package tasks failed for file: " + zipFilePath);
    }
      
    return finalOutput;
  }
 

  /**
   * Validates a command of a menu in DA_HOME/menus; os and system commands are
   * reported as valid, others are run as applets.
   * 
   * @param xmlFileName, commandName
   * 
   * @return validation output    
   */
  public StringBuilder  validateDaCommands(String xmlFileName, String commandName) throws Exception {
    
    StringBuilder cmdValidatedList = new StringBuilder();
    String errorMessage = "";
    ExecutionEngine ee = new ExecutionEngine();

    // Menus are read relative to DA_HOME
    String xmlFileLoc = "menus" + FS + xmlFileName;
    Hashtable h = null, processedCmdHash = null;
    int cnt = 1;
    
    DaCliMenuObj menuObj = null;
    File xmlLoc = new File(xmlFileLoc);
    // Unlike the run methods, validation reads menus only from the menus directory and does not
    // accept full paths or URLs.
    if (!xmlLoc.canRead())
    {
      Debug("Build invalid xml_file, input issue, assumes run from DA_HOME ");
      ErrorObj eObj = new ErrorObj();
      eObj.setErrorCode("DA_SWB-00005");
      errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), xmlFileLoc, commandName);
      eObj.setErrorMessage(errorMessage);
      errorDetailsList.add(eObj); 
      throw new Exception(errorMessage);
    }
    
    String ui_type = "em_swb";  
    
    // The em_swb UI type is set before the menu object is built, and this method does not restore
    // the previous value.
    propertiesManager.setUI_TYPE(ui_type);
    
    try {
      menuObj = new DaCliMenuObj(xmlFileLoc);

      // A missing command raises a plain exception without an ErrorObj; a command without
      // command_menu records DA_SWB-00006.
      h = menuObj.getCommand(commandName);

      if (h != null )
      {
        if (h != null && h.get("command_menu") != null)
        {
          processedCmdHash = h;              
        }else{
          Debug("Build null command Error input issue.");
          ErrorObj eObj = new ErrorObj();
          eObj.setErrorCode("DA_SWB-00006");
          errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), commandName, xmlFileLoc);
          eObj.setErrorMessage(errorMessage);
          errorDetailsList.add(eObj); 

          throw new Exception(errorMessage);
        }   
      }else{
        throw new Exception("Could not read command: " + commandName + " from file: " + xmlLoc.getAbsolutePath());
      }
        
      // Tokenization returns the map that the rest of the validation reads from.
      h = ee.batchCommandArgsTokenization(processedCmdHash);
      
      // A platform specific command replaces the arguments
      if (h.get("platform_cmd") != null)
      {
        // A platform-specific command replaces the arguments with a validate prefix, so
        // platform_cmd "ls" gives command_args "validate ls".
        h.put("command_args","validate " + h.get("platform_cmd"));
      }
      
      String command_menu = (String) h.get("command_menu");
      String cmd_type = (String) h.get("command_type");
      
      String cmd_args = (String) h.get("command_args");
      
      // Missing arguments or command type records DA_SWB-00008 with the menu details and stops
      // validation.
      if ((cmd_args == null) || (cmd_type == null))
      {
        ErrorObj eObj = new ErrorObj();
        eObj.setErrorCode("DA_SWB-00008");
        errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), cmd_args, cmd_type, xmlFileLoc, command_menu);
        eObj.setErrorMessage(errorMessage);
        errorDetailsList.add(eObj);
        
        throw new Exception(errorMessage);
      }
      
      Debug("" + cnt + ") Running: " + cnt + " command_menu=" + command_menu + ", command_type=" + cmd_type);
      // The type test ignores case; os and system commands are not run and report "true", while
      // all other types go through runApp, whose output is returned.
      if((!cmd_type.toLowerCase().equals("os")) && (!cmd_type.toLowerCase().equals("system")))
      { 
        cmdValidatedList.append(ee.runApp(h, xmlFileLoc));
      }else{
        cmdValidatedList.append("true");
      }

      // Purge must happen for xml file links
      deleteDirectory(this.outputDirectory, true );
      // The output tree was just removed, so the log file is recreated right away.
      makeLogFileIfMissing();

      return cmdValidatedList;
      } catch(Exception ex) {
        // Every failure, including the recorded DA_SWB ones, is rethrown wrapped; errorMessage
        // holds the last translated message, or is empty.
        throw new Exception("failed in validateDaCommands: " + errorMessage, ex);
      }
  }
  
  
  /**
   * Test call: purges a sample output directory
   * @param ignore run the purge
   */ 
  public void test(boolean ignore)
  {
    int deleted = 0;

    DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    String today = dateFormat.format(new Date());
    
    // The second assignment replaces the first, so the purge acts on the later directory.
    this.outputDirectory = "/tmp/sample/diag/rdbms/sampleId/sampleInstance/incident/incdir_5";
    this.outputDirectory = "/net/host1.example/scratch/devuser/view_storage/devuser_em/work/user_projects/domains/EMGC_DOMAIN/servers/EMGC_OMS1/adr/diag/ofm/EMGC_DOMAIN/EMOMS/incident/incdir_19";
    String nearOutFile = this.outputDirectory + File.separator + "host_os_test_20130205140606.zip";
    
    if (ignore)
      {
        // An empty key is passed, and the sample zip inside the directory is named as the file to
        // skip during the file pass.
        deleted = purgeDaOutputByKey("", nearOutFile);
        System.out.println("\n  PURGE OUTPUTS: removed " + deleted + " files from da_output directory. ");
      }

  }

  /**
   * Handle saving the output for consistent processing and later to full result zip
   * @param cmd_output, xmlFile, processedCmdHash
   * 
   **/
  public void saveCmdOutput(String cmd_output, String xmlFile, Hashtable processedCmdHash)
  {
    DaOutput daOutput = new DaOutput();
    
    String cmd_type = (String) processedCmdHash.get("command_type");
    String menu_Keyname = (String) processedCmdHash.get("command_menu");
    String matchFilter = (String) processedCmdHash.get("command_output_match");
    if (cmd_output != null) 
    {   
      if (matchFilter != null) 
      {
        // A match filter is applied only when its text is longer than five characters; shorter
        // filters leave the output unchanged.
        if (matchFilter.length() > 5)
        {
          Debug(" RUNNING MATCHING... runMatchFilter() ");
          cmd_output = daOutput.runMatchFilter(processedCmdHash, cmd_output);
        }
      }

      Debug("Calling SaveOutput: command_type:" + cmd_type);
      Debug("Command File:" + xmlFile + "  Output:" + cmd_output);
      // Only the exact spelling "System" skips saving, unlike validateDaCommands, which compares
      // types ignoring case.
      if (!(cmd_type.equals("System")))
      {
        daOutput.SaveOutput(processedCmdHash, cmd_output, xmlFile);
      } 
    }else{
      // Null output records DA_SWB-00009 and saves the error text with an end marker in its place,
      // so the command still leaves an output entry.
      ErrorObj eObj = new ErrorObj();
      String errMsg = "DA_SWB-00009";
      eObj.setErrorCode(errMsg);
      
      errMsg = propertiesManager.getTranslatedError(eObj.getErrorCode(), cmd_type, xmlFile, menu_Keyname);
      eObj.setErrorMessage(errMsg);
      errorDetailsList.add(eObj); 
      
      errMsg += "#### END DA error ####";

      Debug("Error SaveOutput: command_type:" + cmd_type);
      Debug("Command File:" + xmlFile + "  Output:" + errMsg);
      daOutput.SaveOutput(processedCmdHash, errMsg, xmlFile);     
    }
  }
   
 
  
  /**
   * Zip up files from directory to zip file
   * 
   * Runs -zip -zip_from arg1 -zip_to arg2
   *    
   * @param argDir, zipOutput
   * @return result messages
   */
  private StringBuilder zipFiles(String argDir, String zipOutput)
  {
    StringBuilder output = new StringBuilder();
    List alFiles = new ArrayList();
    File inDirF = new File(argDir);
    output.append("About to zip up files in: " + argDir);
    // The list holds only the source directory itself, and ZipUtils.zipFilesFromList receives that
    // one entry.
    alFiles.add(inDirF);  
    Debug("--zipOutput=" + zipOutput);
 
    int zipCount = 0;
    try {
      File fin = new File(argDir);
      // zipOutput must contain the FS separator; the text before the last one is the target
      // directory checked for write access, so "/tmp/test123.zip" checks "/tmp".
      String inPathNoTarget = zipOutput.substring(0,zipOutput.lastIndexOf(FS));
      File fout = new File(inPathNoTarget);
      // These failures are returned only as DA_ERROR text in the output, not added to
      // errorDetailsList.
      if (!fin.canRead())
      {  
        ErrorObj eObj = new ErrorObj();
        eObj.setErrorCode("DA_SWB-00010");
        String errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), argDir);
        output.append("\nDA_ERROR|DA_SWB-00010|" + errorMessage);
        return output;  
      }
      

      if (!fout.canWrite())
      { 
        ErrorObj eObj = new ErrorObj();
        eObj.setErrorCode("DA_SWB-00011");
        String errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), zipOutput);
        output.append("\nDA_ERROR|DA_SWB-00011|" + errorMessage);
        return output;
      }
      
      // The file count reported on success comes from ZipUtils.
      zipCount = ZipUtils.zipFilesFromList(alFiles, zipOutput); 
      
      output.append("\nSUCCESS: Zipped up " + zipCount + " files\nZIP_FILE=" + zipOutput);
      Debug("--zipCount=" + zipCount);
    }catch(ZipException ze) {
      // Both zip and general I/O failures map to DA_SWB-00002, with the exception passed in to
      // build the translated message.
      ErrorObj eObj = new ErrorObj();
      eObj.setErrorCode("DA_SWB-00002");
      
      String errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), ze);
      
      output.append("\nDA_ERROR|DA_SWB-00002|" + errorMessage);
    }catch(IOException ioex){  
      ErrorObj eObj = new ErrorObj();
      eObj.setErrorCode("DA_SWB-00002");
      
      String errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), ioex);
      output.append("\nDA_ERROR|DA_SWB-00002|" + errorMessage);
    }  
    
    return output;
  }
  

  /**
   * Runs one command of a menu xml file directly through the ExecutionEngine.
   */
  @Deprecated
  public StringBuilder runDaCommands(String xmlFileName, String commandName, String ui_type) throws Exception
  {
    Debug("--Begin runDaCommands xml_file="+ xmlFileName + " run_command_menu=" + commandName);
    
    DaCliMenuObj menuObj = null;
    String fileMenuType = "";
    Hashtable h = null, processedCmdHash = null;
    StringBuilder strCmdOutput = new StringBuilder();
    ExecutionEngine ee = new ExecutionEngine();
    String errorMessage = "";

    // Use relative or absolute path to the menu
    String xmlFileLoc = "menus" + FS + xmlFileName;
    int cnt = 1;

    File xmlLoc = new File(xmlFileLoc);
    File xmlFullPath = new File(xmlFileName);

    // Menu lookup follows the same order as getDaEnv: menus directory, then the given path, then
    // an http prefix.
    if ((!xmlLoc.canRead()) && (!xmlFullPath.canRead()) && (!xmlFileName.startsWith("http")))
    {
      Debug("Build invalid xml_file, input issue, assumes run from DA_HOME ");
      ErrorObj eObj = new ErrorObj();
      eObj.setErrorCode("DA_SWB-00005");
      errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), xmlFileName, commandName);
      eObj.setErrorMessage(errorMessage);
      errorDetailsList.add(eObj); 

      logger16.severe("DA_SWB-00005 - Build invalid xml_file, input issue");
      throw new Exception(errorMessage);

    }
    String message = "Error: Could not find: " + xmlFileName + " in DA_HOME/menus, full path, or as a URL."; 
    // allow menus/<file>, a full path or a URL
    if (xmlLoc.canRead())
    {
      fileMenuType= "da_menu_directory";
    }else if (xmlFullPath.canRead()) {
      xmlFileLoc = xmlFileName;
      fileMenuType = "da_menu_full_path";
    }else if (xmlFileName.startsWith("http")) {
      xmlFileLoc = xmlFileName;
      fileMenuType = "da_menu_http_url";
    }else{
      Debug("Build invalid menu type check: " + message);
      ErrorObj eObj = new ErrorObj();
      eObj.setErrorCode("DA_SWB-00005");
      errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), xmlFileName, commandName);
      eObj.setErrorMessage(errorMessage);
      errorDetailsList.add(eObj); 

      logger16.severe("DA_SWB-00005 - Build invalid menu type (full path, menus/path, url) check: " + message);
      throw new Exception(errorMessage);
    }

    // Saved so it can be restored after the run or on failure.
    String saveuitype = propertiesManager.getUI_TYPE(); 
    propertiesManager.setUI_TYPE(ui_type);

    try {
      menuObj = new DaCliMenuObj(xmlFileLoc);
      
      h = menuObj.getCommand(commandName);
      Debug("h->" + CollectionUtils.dumpHashTableToString(h));
      
     // Set Menu header about in wallet
      DaAdminUtils dau = new DaAdminUtils();
      // The menu header is set into the PropertiesManager before the command is checked, so it is
      // in place even if the command is later rejected.
      dau.setMenuHeaderInPropMan(menuObj, true);
      
          if (h == null )
          {
            logger16.severe("Null hash map after building  menuObj.getCommand on command: " + commandName);
            throw new Exception("Could not read command: " + commandName + " from file: " + xmlLoc.getAbsolutePath());
          }
              if (h != null && h.get("command_menu") != null)
              {
                // The map is stored before tokenization, so currentMapCmd holds the command's
                // attributes as read from the menu.
                setCurrentMapCmd(h);
                processedCmdHash = ee.batchCommandArgsTokenization(h);
                Debug("After ee.batchCommandArgsTokenization h->" + CollectionUtils.dumpHashTableToString(processedCmdHash));
                
                // A platform specific command replaces the arguments
                if (processedCmdHash.get("platform_cmd") != null)
                {
                  // Here platform_cmd replaces the arguments as they are, without the validate
                  // prefix that validateDaCommands adds.
                  processedCmdHash.put("command_args",processedCmdHash.get("platform_cmd"));
                  logger16.finer("platform_cmd not null using it for cmd_args: " + processedCmdHash.get("platform_cmd"));
                }
                
                String command_menu = (String) processedCmdHash.get("command_menu");
                String title = (String) processedCmdHash.get("command_title");
                String cmd_type = (String) processedCmdHash.get("command_type");
                String cmd_args = (String) processedCmdHash.get("command_args");
                logger16.finer("After EmBatchCli.webTokenReplacements command_args: " + cmd_args);
                // Missing arguments or type records DA_SWB-00008 and aborts before anything runs.
                if ((cmd_args == null) || (cmd_type == null))
                {
                  ErrorObj eObj = new ErrorObj();
                  eObj.setErrorCode("DA_SWB-00008");
                  errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), cmd_args, cmd_type, xmlFileLoc, command_menu);
                  eObj.setErrorMessage(errorMessage);
                  errorDetailsList.add(eObj);
                  
                  throw new Exception(errorMessage);
                }
                
                String match = (String) processedCmdHash.get("command_output_match");
                if (title == null)
                  title = "";

                Debug("" + cnt + ") Running: " + cnt + " command_menu=" + command_menu + ", command_type=" + cmd_type);
                
                // The command runs with the menu object, and its output is appended whether or not
                // the engine reported errors.
                String  output = ee.runCommand(processedCmdHash, xmlFileLoc, menuObj);
                 
                Debug("### OUTPUT:" + (output));
                logger16.finer("### executionEngine.runCommand output: " + output);

                  ArrayList eAList = null;
                  // Engine errors are copied into errorDetailsList so main can print them ahead of
                  // the results.
                  if (ee.getLastErrorList() != null && ee.getLastErrorList().size() > 0) 
                  {
                    eAList = ee.getLastErrorList();
                    errorDetailsList.addAll(eAList);
                    logger16.warning("### executionEngine.runCommand had errors: " + output);
                    strCmdOutput.append(output);
                  }else{
                    strCmdOutput.append(output);
                  }
              
              }else{
                Debug("Build null command Error input issue.");
                ErrorObj eObj = new ErrorObj();
                eObj.setErrorCode("DA_SWB-00006");
                errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), commandName, xmlFileLoc);
                eObj.setErrorMessage(errorMessage);
                errorDetailsList.add(eObj); 
                
                logger16.severe("DA_SWB-00006: Build null command Error input issue on h.get(command_menu) ");
                throw new Exception(errorMessage);
              }   

        } catch(Exception ex) {
          // Restored before rethrowing so a failed run does not leave the em_swb UI type behind.
          propertiesManager.setUI_TYPE(saveuitype);
          throw new Exception("EmBatchCli.runDaCommands unknown Exception: "  + errorMessage,  ex);
        } 
    
        propertiesManager.setUI_TYPE(saveuitype);
        return strCmdOutput;  

  }


  /**
   * Entry point; the branches below are exclusive and take effect in this order: -s streaming,
   * then help, then -zip, otherwise a DA_SWB-00004 error.
   */
  public static void main(String[] args)
  {
    // Constructing the object also reads the output directory from the PropertiesManager.
    EmBatchCli batchCli = new EmBatchCli();
    new ErrorObj();
    boolean testMode = false;
    boolean logResults = false;
    boolean showHelp = false;
    boolean streamInputs = false;
    boolean zipRequested = false;
    boolean purgeRequested = false;
    boolean adrRequested = false;
    boolean zipMode = false;
    String mode = "";
    String incId = "";
    String xmlFile = "";
    String command = "";
    String categoryId = "";
    String extraArgs = "";

    // testMode is fixed to false here, so a call without arguments prints help and exits with
    // status 0.
    if (testMode)
    {
      String zipFrom = "/net/host2.example/scratch/testuser/view_storage/testuser_view15/work/user_projects/domains/EMGC_DOMAIN/servers/EMGC_OMS1/adr/diag/ofm/EMGC_DOMAIN/EMOMS/incident/incdir_6";
      args = new String[]{"-zip", "-zip_from", zipFrom, "-zip_to", "/tmp/test123.zip"};
    }else if (args.length == 0) {
      batchCli.help();
      System.exit(0);
    }

    // Checks are tried in order and most are prefix tests, so "-debug" sets debug and "-run" sets
    // purge, while -z and -zip must match exactly; an argument with no match, such as a path, is
    // added to extraArgs after a space.
    for (int i = 0; i < args.length; i++)
    {
      // A help flag also skips the argument that follows it.
      if (!args[i].startsWith("-?") && !args[i].startsWith("-h") && !args[i].startsWith("-help"))
      {
        if (args[i].startsWith("-s")) {
          streamInputs = true;
        }else if (args[i].startsWith("-d")) {
          batchCli.debugEnabled = true;
        }else if (args[i].equals("-z")) {
          zipRequested = true;
        }else if (args[i].equals("-zip")) {
          zipMode = true;
        }else if (args[i].startsWith("-r")) {
          purgeRequested = true;
        }else if (args[i].startsWith("-a")) {
          adrRequested = true;
        }else if (args[i].startsWith("-log")) {
          // accepted, no effect
        }else if (args[i].startsWith("-v")) {
          logResults = true;
        }else{
          extraArgs = extraArgs + " " + args[i];
        }
      }else{
        i++;
        showHelp = true;
      }
    }

    if (batchCli.debugEnabled)
    {
      StringBuilder argList = new StringBuilder();
      for (int i = 0; i < args.length; i++)
      {
        argList.append("args[" + i + "]=" + args[i] + ",");
      }
      batchCli.logger16.info("args.length=" + args.length + ", \n       args: [" + argList.toString() + "]");
    }

    // Streaming takes precedence, so -s together with -zip or -h runs the streamed mode and
    // ignores the others.
    if (streamInputs)
    {
      // The wallet values are read only after the input passed validation.
      if (batchCli.readAndLoadProperties(logResults))
      {
        mode = propertiesManager.getSessionWallet("MODE");
        xmlFile = propertiesManager.getSessionWallet("COLLECTION_XML");
        command = propertiesManager.getSessionWallet("COMMAND");
        incId = propertiesManager.getSessionWallet("INCIDENT_ID");
        categoryId = propertiesManager.getSessionWallet("CATEGORY_ID");
        // ADR base and home from the stream are copied into the PropertiesManager before any mode
        // runs.
        propertiesManager.setAdrBase(propertiesManager.getSessionWallet("ADR_BASE"));
        propertiesManager.setAdrHome(propertiesManager.getSessionWallet("ADR_HOME"));
        batchCli.Debug("propertiesManager.getAdrBase(): " + propertiesManager.getAdrBase());
        batchCli.Debug("propertiesManager.getAdrHome(): " + propertiesManager.getAdrHome());
        batchCli.logger16.info("[ MODE: " + mode + ", COLLECTION_XML: " + xmlFile + ", COMMAND: " + command + ", INCIDENT_ID: " + incId
            + ", CATEGORY_ID: " + categoryId + "]");
        batchCli.logger16.info("setup ADR_BASE in Da.PM(): " + propertiesManager.getSessionWallet("ADR_BASE") + "]");
        batchCli.logger16.info("setup ADR_BASE in Da.PM(): " + propertiesManager.getSessionWallet("ADR_HOME") + "]");
      }else{
        // Invalid input prints the collected errors as DA_ERROR lines and exits with status 0
        // without running anything.
        if (batchCli.errorDetailsList != null && !batchCli.errorDetailsList.isEmpty())
        {
          batchCli.logger16.info("errList is not null, exit before run, returned std.out: "
              + batchCli.formatErrorList(batchCli.errorDetailsList).toString() + "]");
          System.out.println(batchCli.formatErrorList(batchCli.errorDetailsList).toString());
        }
        System.exit(0);
      }

      try {
        // Mode names are compared exactly, so "Execute" falls through to the unknown-mode error.
        if (mode != null && "execute".equals(mode))
        {
          StringBuilder cmdOutput = batchCli.runDaCommands(xmlFile, command);
          // Errors are printed before the results so a caller sees them first.
          if (batchCli.errorDetailsList != null && !batchCli.errorDetailsList.isEmpty())
          {
            System.out.println(batchCli.formatErrorList(batchCli.errorDetailsList).toString());
          }
          System.out.println("ACTION: " + mode + " FILE: " + xmlFile + " COMMAND:" + command + "\nRESULTS:\n"
              + cmdOutput.toString());
          // The map that runBatchCommand stored tells saveCmdOutput the command's type and menu
          // key.
          batchCli.saveCmdOutput(cmdOutput.toString(), xmlFile, batchCli.getCurrentMapCmd());
          // replaceAll treats ".xml" as a regular expression whose dot matches any character; for
          // "host_os.xml" and command "cpu" the prefix is "da_host_os_cpu_".
          String zipPrefix = "da_" + xmlFile.replaceAll(".xml", "") + "_" + command + "_";
          if (zipRequested || purgeRequested || adrRequested)
          {
            StringBuilder packageOutput = batchCli.packageSteps(incId, zipPrefix, zipRequested, purgeRequested, adrRequested);
            System.out.println("" + packageOutput.toString());
          }
        }else if (mode != null && "validate".equals(mode)) {
          StringBuilder validateOutput = batchCli.validateDaCommands(xmlFile, command);
          System.out.println("ACTION: " + mode + " FILE: " + xmlFile + " COMMAND:" + command + "\nRESULTS: "
              + validateOutput.toString());
        }else if (mode != null && "package".equals(mode)) {
          // Package mode names the zip after the category instead of the command and runs only the
          // packaging steps.
          String zipPrefix = "da_" + xmlFile.replaceAll(".xml", "") + "_" + categoryId + "_";
          System.out.println("ACTION: " + mode + " FILE: " + xmlFile + " CATEGORY: " + categoryId + " to: " + zipPrefix
              + "_{time}.zip");
          if (zipRequested || purgeRequested || adrRequested)
          {
            StringBuilder packageOutput = batchCli.packageSteps(incId, zipPrefix, zipRequested, purgeRequested, adrRequested);
            System.out.println("" + packageOutput.toString());
          }
        }else if (mode != null && "getenv".equals(mode)) {
          StringBuilder daEnv = batchCli.getDaEnv(xmlFile, command);
          if (batchCli.errorDetailsList != null && !batchCli.errorDetailsList.isEmpty())
          {
            System.out.println(batchCli.formatErrorList(batchCli.errorDetailsList).toString());
          }
          System.out.println(daEnv.toString());
        }else{
          // Any other mode prints DA_SWB-00001 with the mode name.
          ErrorObj eObj = new ErrorObj();
          eObj.setErrorCode("DA_SWB-00001");
          String errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), mode);
          System.out.println("DA_ERROR|DA_SWB-00001|" + errorMessage);
        }
      }catch (Throwable ex) {
        // Any failure, including errors, prints the collected errors when there are any.
        if (batchCli.errorDetailsList != null && !batchCli.errorDetailsList.isEmpty())
        {
          System.out.println(batchCli.formatErrorList(batchCli.errorDetailsList).toString());
        }else{
          ErrorObj eObj = new ErrorObj();
          eObj.setErrorCode("DA_SWB-00002");
          String cause;
          if (ex != null)
            cause = ex.toString();
          else
            cause = "None";
          propertiesManager.getTranslatedError(eObj.getErrorCode(), cause);
        }
      }
    }else if (showHelp) {
      batchCli.help();
    }else if (zipMode) {
      // extraArgs starts with a space, so " -zip_from X -zip_to Y" splits into five parts with an
      // empty first one, which is why exactly five parts are required.
      String[] zipArgs = extraArgs.split("\\s");
      StringBuilder output = new StringBuilder();
      if (zipArgs != null && zipArgs.length == 5)
      {
        String fromOption = zipArgs[1];
        String zipFrom = zipArgs[2];
        String toOption = zipArgs[3];
        String zipTo = zipArgs[4];
        // The flags must appear in this order, -zip_from before -zip_to; otherwise DA_SWB-00012 is
        // reported.
        if (fromOption.equals("-zip_from") && toOption.equals("-zip_to"))
        {
          output = batchCli.zipFiles(zipFrom, zipTo);
        }else{
          ErrorObj eObj = new ErrorObj();
          eObj.setErrorCode("DA_SWB-00012");
          String errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), "-zip_from",
              "-zip_to");
          output.append("DA_ERROR|DA_SWB-00012|" + errorMessage);
        }
      }else{
        // A different number of parts, for example from a path containing spaces, reports
        // DA_SWB-00004 with the raw extra arguments.
        ErrorObj eObj = new ErrorObj();
        eObj.setErrorCode("DA_SWB-00004");
        String errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), extraArgs);
        output.append("DA_ERROR|DA_SWB-00004|" + errorMessage);
      }
      System.out.println("" + output.toString());
    }else{
      ErrorObj eObj = new ErrorObj();
      eObj.setErrorCode("DA_SWB-00004");
      String errorMessage = propertiesManager.getTranslatedError(eObj.getErrorCode(), mode);
      System.out.println("DA_ERROR|DA_SWB-00004|" + errorMessage);
    }
  }

} // end EmBatchCli class
