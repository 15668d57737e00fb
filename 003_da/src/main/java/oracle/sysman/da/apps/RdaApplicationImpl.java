/*
 * Wraps the external rda launcher (rda.sh, or rda.cmd on Windows) as a DiagassistApps application.
 * runApplication splits the request text into requestArgs, setRequestDetails validates it, and
 * executeRequest picks a branch by action keyword. Each branch builds a command line with
 * buildProfileCmd, buildModuleCmd or buildHcveCmd, whose -e settings come from getEnvString, and a
 * stdin credential block from getDaStreamProperties; runCommand then launches the script, and its
 * exit value and output decide the reply text. validateRequirements must run first, because it
 * sets outputBaseDir and the static rdaHome; the builders then set runOutputDir, collectDir and
 * rdaFlags, which executeRequest reads after the run.
 */
package oracle.sysman.da.apps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.RequiredPropertiesObj;
import oracle.sysman.da.model.RunOSCommandObj;
import oracle.sysman.da.model.WlsComponentsObj;
import oracle.sysman.da.security.DaSSH;
import oracle.sysman.da.security.SshException;
import oracle.sysman.da.utils.CollectionUtils;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.RdaToXml;
import oracle.sysman.da.utils.Stopwatch;
import oracle.sysman.da.utils.StringUtils;

/**
 * Fields and helpers used here without being declared here are inherited: propertiesManager,
 * Debug, and the platform flags such as isWindows and isLinux. Instance fields hold the state of
 * the current request, and each builder call overwrites runOutputDir and collectDir.
 */
public class RdaApplicationImpl extends Constants implements DiagassistApps
{

  private Logger logger8 = Logger.getLogger(getClass().getName());
  /**
   * Static, so every instance shares both homes. validateRequirements overwrites them from
   * PropertiesManager on each call. The launch methods use rdaHome to find the script and as their
   * working directory.
   */
  private static String        oracleHome          = "";
  private static String        rdaHome             = "";
  /**
   * Filled by validateRequirements from the ORACLE_SID property. When ORACLE_HOME is set and that
   * property is empty, it falls back to PropertiesManager.getORACLE_SID. getEnvString adds it as
   * DB.DB.T_ORACLE_SID only when it is non-empty.
   */
  String                       oracleSid           = "";
  /**
   * Base of all collection folders, set by validateRequirements to the output directory plus a
   * trailing rda folder. The builders, fileExists and viewExistingOutput all build paths under it,
   * so validateRequirements has to run before any of them.
   */
  String                       outputBaseDir       = null;
  File                         outputFile          = null;
  /**
   * Folder of the current run, set by the builders and by the run_tool and run_profile_root
   * branches. executeRequest reports it, together with the archive name from getRdaZipFilename,
   * after DA_FILE_COLLECTED= or DA_DIR_COLLECTED=.
   */
  File                         runOutputDir        = null;
  /**
   * Folder passed to DaAdminUtils.logCollectedFiles for directory records. buildProfileCmd and
   * buildModuleCmd point it at the nested <name>/<name> folder; buildHcveCmd points it at the
   * collect folder under the run folder.
   */
  File                         collectDir          = null;
  /**
   * Settings text that getEnvString builds when the request has no RDA_ENV value; it is rebuilt
   * from scratch on each such call.
   */
  String                       connectionString    = null;
  private boolean              verbose             = false;
  /**
   * Both are set by setVerbose. verboseFlags is appended to the option block of profile and module
   * commands; verboseEnv opens every -e settings string from getEnvString.
   */
  private String               verboseFlags        = "";
  private String               verboseEnv          = "";
  /**
   * Inserted directly before the profile name or module list in buildProfileCmd and
   * buildModuleCmd. No method in this class assigns it, so commands carry it as an empty string.
   */
  private String               commandPrefix       = "";
  /**
   * Request keys and values from StringUtils.makeArgsHashmap. Besides reading it, getEnvString and
   * buildWLSRuntimeProperties write a DOMAIN entry into it. getDaStreamProperties reads that entry
   * later, so the command builder has to run before the stdin block is built.
   */
  private HashMap<String, String> requestArgs;
  private ErrorObj             errorObj            = null;
  /**
   * Error events appended through errorObj.addErrorEvent, for example DA_RDA-00002 each time
   * validateRequirements cannot find the launcher. getErrorDetailsList exposes the list.
   */
  private ArrayList            errorDetailsList    = new ArrayList();
  private boolean              collectOcm          = false;
  /**
   * getEnvString puts this into every -e string right after verboseEnv, and its trailing comma
   * separates it from what follows. setCollectOcm replaces it.
   */
  private String               ocmFlags            = "DFT/B_NO_OCM=1,DFT/B_TEXT=0,";
  private boolean              packageRda          = false;
  /**
   * Option letters appended after -inyS in profile and module commands. executeRequest reports a
   * packaged file instead of a folder when the text contains P. The default CRP already contains
   * P. setPackageRda replaces it, and so does an RDA_FLAGS request argument inside the builders,
   * just before executeRequest tests it.
   */
  private String               rdaFlags            = "CRP";
  private String               reportGroup         = "RPT_GROUP=DA,";
  /**
   * getEnvString, makeNetDBCredential and getDaStreamProperties act on it only when it starts with
   * RDA_ENV=.
   */
  private String               otherLines          = "";                                    // request lines following the command line
  /**
   * When true, buildProfileCmd appends -Security straight after the profile name, with no space.
   */
  private boolean              securityFilter      = false;                                 // set from the security_filter property
  /**
   * getEnvString puts this in front of the RDA_ENV value when the DA_ENV property is AGENT; both
   * settings it carries have the value 0.
   */
  public final String         emIncidentParms     = ",OFM.WREQ.N_INCIDENTS=0,OFM.WREQ.N_INCIDENT_FILES=0";

  /**
   * Only fetches the PropertiesManager singleton and creates an ErrorObj. No validation happens
   * until setRequestDetails or validateRequirements is called.
   */
  public RdaApplicationImpl()
  {
    propertiesManager = PropertiesManager.getInstance();
    errorObj = new ErrorObj();
  }

  /**
   * Resolves the configured output directory to its canonical path. On IOException the failure is
   * logged and null is returned.
   */
  public String getDaOutputDir()
  {
    File outputDir = new File(propertiesManager.getOutputDirectory()); // absolute path or relative to the runtime dir
    String daOutputDirFull = null;
    try
    {
      daOutputDirFull = outputDir.getCanonicalPath();
      Debug("daOutputDirFull is : " + daOutputDirFull);
    }
    catch (IOException ioException)
    {

      logger8.severe("ERROR: IOException running command: " + "getCanonicalPath()"
                       + " for output directory " + propertiesManager.getOutputDirectory() + ", Exception: " + ioException);
    }

    return daOutputDirFull;
  }

  /**
   * Stores the request arguments and validates them.
   * 
   * @param requestArgs parsed command line arguments
   */
  @Override
  public boolean setRequestDetails(HashMap requestArgs)
  {
    // validArgs collects the general result. The run_module and run_profile branches below return
    // their own answer instead, so for those requests only the module or profile lookup decides.
    boolean validArgs = true;
    this.requestArgs = requestArgs;
    // Besides checking for the launcher, validateRequirements reloads oracleHome, rdaHome and
    // outputBaseDir, which every later builder depends on.
    if (!validateRequirements())
    {
      validArgs = false;
    } //end if
    Debug("setup size is: " + this.requestArgs.size());
    Debug(this.requestArgs.toString());
    // the lines of a request file after the first one are passed in as other_lines
    if ( (requestArgs != null) && (requestArgs.containsKey("other_lines")) )
      otherLines = (String) requestArgs.get("other_lines");

    // A null map records DA_RDA-00001 in the error list.
    if (requestArgs == null)
    {
      errorDetailsList = errorObj.addErrorEvent(errorDetailsList, "DA_RDA-00001");
      validArgs = false;
    }
    // list requests with too many arguments are rejected
    else if ( ( (this.requestArgs.containsKey("get_profile_list"))
               || (this.requestArgs.containsKey("get_module_list"))
               || (this.requestArgs.containsKey("get_tool_list"))
               ) && (this.requestArgs.size() > 5)
             )
    {
      validArgs = false;
    }
    else if (this.requestArgs.containsKey("run_module"))
    {
      // The module list is fetched from the script only once and cached in PropertiesManager, so
      // later instances skip the run. If the listing exits non-zero, the map stays empty and the
      // lookup below rejects every module; an IOException returns false at once.
      if (propertiesManager.getRdaModuleMap().isEmpty())
      {
        Debug("Build module Hashmap and push to PropMgr");
        ArrayList elements = new ArrayList();
        HashMap modulesMap = new HashMap();
        RunOSCommandObj obj = null;
        String command = "-L" + " " + "modules";
        String theAction = "get_module_list";
        String stdinArgs = null;

        try
        {
          Debug("run_module cmd: " + command + " action=" + theAction);
          // The listing runs with null stdin, so runCommand starts it without streamed input.
          obj = runCommand(command, theAction, stdinArgs);
        }
        catch (IOException ioException)
        {
          logger8.log(Level.SEVERE, "IOException running command: " + command + ", Exception: " + ioException);
          return false;

        }

        // check for null output or non zero rc
        if ( (obj != null) && (obj.getStdOut() != null) )
          Debug("runOSCommandObj output is: " + filterRdaOutput(obj.getStdOut()));
        if ( (obj.getStdOut() != null) && (obj.getExitvalue() == 0) )
        {
          // got the output, process it into the module map
          String[] elementArray = obj.getStdOut().split("\\n");
          Debug("testArray length is: " + elementArray.length);

          for (int i = 1; i <= (elementArray.length - 1); i++)
          {
            String element = elementArray[i];
            Debug("element is: " + elementArray[i]);
            int eleLength = element.length();
            if (eleLength > 15)
            {
              String key = element.substring(2, 14).trim();
              if (key.length() > 0)
              {
                String description = element.substring(15, eleLength).trim();
                modulesMap.put(key, description);
                Debug(key + "=" + description);
              } // end inner if
            } // end if
          } // end for
          Debug(Arrays.toString(elementArray));
          Debug("Size of Map: " + modulesMap.size());

          //now push moduleMap to PropMan for all other instances to share
          propertiesManager.setRdaModuleMap(modulesMap);
          Debug("Size of ProMgr HashMap is: " + propertiesManager.getRdaModuleMap().size());
        } // end outer if
      } // end big inner if
      // validate the modules against the module list

      Debug("validating module");
      String argModules = this.requestArgs.get("run_module");
      // Every comma-separated module must be a key of the cached map, and the first unknown one
      // returns false. So run_module=OS,XYZ fails on XYZ even though OS is known.
      String[] moduleArgsArray = argModules.split(",");
      Debug("Modules are: " + Arrays.toString(moduleArgsArray));
      boolean foundModule = true;
      for (int i = 0; i <= (moduleArgsArray.length - 1); i++)
      {
        if (propertiesManager.getRdaModuleMap().containsKey(moduleArgsArray[i]) == false)
          return false;
        else
        {
          Debug("Found key: " + moduleArgsArray[i]);
          foundModule = true;
        }

      } // end for
      return foundModule;

    } //end else if for modules
    else if (this.requestArgs.containsKey("run_profile"))
    {
      // Same once-only caching as the module list, fed by the profile listing instead.
      if (propertiesManager.getRdaProfileMap().isEmpty())
      {
        Debug("Build profile Hashmap and push to PropMgr");
        ArrayList elements = new ArrayList();
        HashMap profilesMap = new HashMap();
        RunOSCommandObj obj = null;
        String command = "-L" + " " + "profiles";
        String theAction = "get_profile_list";
        String stdinArgs = null;
        try
        {
          obj = runCommand(command, theAction, stdinArgs);
        }
        catch (IOException ioException)
        {
          logger8.log(Level.SEVERE, "IOException running command: " + command + ", Exception: " + ioException);
          return false;

        }
        // check for null output or non zero rc
        if ( (obj.getStdOut() != null) && (obj.getExitvalue() == 0) )
        {
          // got the output, process it into the profile map
          String[] profileListArray = obj.getStdOut().split("\\n");
          Debug("profileListArray length is: " + profileListArray.length);
          // Profile lines use wider columns. Lines shorter than 35 characters are skipped, the key
          // is positions 2 to 34 trimmed, and the description starts at 35, so a profile name can
          // be at most 33 characters.
          for (int i = 1; i <= (profileListArray.length - 1); i++)
          {
            String profile = profileListArray[i];
            int eleLength = profile.length();
            if (eleLength < 35)
              continue;
            String key = profile.substring(2, 35).trim();
            if (key.length() > 0)
            {
              String description = profile.substring(35, eleLength).trim();
              profilesMap.put(key, description);
            } // end if
          } // end for
          Debug("Size of Map: " + profilesMap.size());

          //now push the profile map to the Properties Manager for all other instances to share
          propertiesManager.setRdaProfileMap(profilesMap);
          Debug("Size of ProMgr HashMap is: " + propertiesManager.getRdaProfileMap().size());
        } // end outer if
      } // end big if
      Debug("validating profile");
      String argProfile = this.requestArgs.get("run_profile");
      boolean foundProfile;
      // The whole run_profile value must match a key exactly; unlike module lists, it is not split
      // on commas.
      if (propertiesManager.getRdaProfileMap().containsKey(argProfile))
      {
        Debug("Found key: " + argProfile);
        foundProfile = true;

      }
      else
        foundProfile = false;
      return foundProfile;

    } //end else if for getprofiles

    // Reached by requests other than run_module and run_profile, including list requests with at
    // most five arguments.
    return validArgs;

  }

  /**
   * Runs the RDA command described by the request arguments.
   * 
   * @return the result of the command
   */
  @Override
  public StringBuffer executeRequest()
  {

    // Dispatch depends on both the action text and the requestArgs keys. The prefix gate below
    // admits only known keywords, and the first matching requestArgs key then picks the branch.
    // Most branches only set cmd and stdinArgs; one shared runCommand call and exit-value ladder
    // then produce the reply. Only run_tool_root and run_profile_root run their own SSH command
    // and return directly.
    Debug("---executeRequest() ");

    // Tracing is switched on before any builder runs, so verboseFlags and verboseEnv reach the
    // command.
    if (propertiesManager.getProperty("trace").equals("on"))
    {
      setVerbose(true); //wire up RDA tracing
    }

    if (propertiesManager.getProperty("security_filter").equals("on"))
    {
      securityFilter = true;
    }
    StringBuffer returnString = new StringBuffer();
    logger8.finer("in executeRequest()");
    String action = requestArgs.get("action");
    Debug("executeRequest() Map: " + CollectionUtils.getLinkedMap(requestArgs));

    //start timer
    Stopwatch timer = new Stopwatch().start();

    RunOSCommandObj obj = null;
    OsUtils utils = new OsUtils();
    String stdinArgs = null;
    String cmd = null;
    utils.setWaitBreak(6000);
    boolean viewExisting = false;
    int exitValue = 0;
    boolean isHcveCmd = false;
    boolean isRdaCollection = false;
    String[] outputFiles = null;
    File rdaOutputDirectory = null;

    action = action.trim();
    // show the named files of an existing collection if its output directory is there
    if ( (action != null) && (action.indexOf("file_output=") > -1) && (action.indexOf("view_existing_output" + "=true") > -1) )
    {
      // When the named collection folder already exists, the file texts are returned without
      // running anything. Otherwise viewExisting stays true, and after a successful run below the
      // same viewExistingOutput call replaces the normal reply.
      outputFiles = buildOutputFileArray(action);
      viewExisting = true;
      String dirName = getOutputDirName(action);
      if (fileExists(dirName))
      {
        returnString.append(viewExistingOutput(outputFiles, action));
        return returnString;

      }
    }
    // Gate on the action keyword, ignoring case. run_profile_root and run_tool_root already pass
    // through their shorter prefixes, and any other action falls through to the Invalid command
    // reply at the end. Inside, the list keys are tested first, so a list request wins over any
    // other key in the same request.
    if  
    ( (action != null) && 
      ((action.toLowerCase().startsWith("run_profile") || 
        action.toLowerCase().startsWith("run_module") ||
        action.toLowerCase().startsWith("run_profile_root") ||
        action.toLowerCase().startsWith("custom") || 
        action.toLowerCase().startsWith("run_hcve") ||
        action.toLowerCase().startsWith("get_profile_list")  || 
        action.toLowerCase().startsWith("get_tool_list")     || 
        action.toLowerCase().startsWith("get_module_list")   || 
        action.toLowerCase().startsWith("run_tool_root")     || 
        action.toLowerCase().startsWith("run_tool")          // match last 
       ) 
      ) 
    )
    {

      // Build the command line based on the request
      if (requestArgs.containsKey("get_profile_list"))
      {
        cmd = "-L profiles";
      }
      else if (requestArgs.containsKey("get_module_list"))
      {
        cmd = "-L modules";
      }
      else if (requestArgs.containsKey("get_tool_list")) {
        cmd = "-L tools";
      }
      else if (requestArgs.containsKey("run_hcve"))
      {
        isHcveCmd = true;
        // buildHcveCmd returns text starting with ERROR: when no definition file fits the
        // platform, and that text becomes the reply.
        cmd = buildHcveCmd(action);
        Debug("#### HCVE cmd:" + hidePassword(cmd));
        if (cmd.indexOf("ERROR:") >= 0)
        {
          returnString.append(cmd);
          return returnString;
        }
        // For HCVE actions, getDaStreamProperties has dedicated branches for OFM:Pwls,
        // BI:Aepm1112s and EM:Aoem121; any other HCVE action uses the wallet default.
        stdinArgs = getDaStreamProperties(action);
        Debug("#### HCVE RDA_STDIN:" + stdinArgs);
      }
      else if (requestArgs.containsKey("run_tool_root"))
      {

        StringBuffer output = new StringBuffer();
        // The rest of the action after run_tool_root= is run as root over DaSSH. Any semicolon,
        // ampersand, pipe, backquote, dollar sign, angle bracket, backslash, CR or LF therefore
        // rejects the request before a command is formed.
        String tfaCmdLine = action.replace("run_tool_root=","");
        if (tfaCmdLine.matches("(?s).*[;&|`$<>\\\\\\r\\n].*"))
        {
          returnString.append("ERROR: Invalid command: " + action);
          return returnString;
        }
        Debug("tfa command is :" + tfaCmdLine);
        String rda_cmd = tfaCmdLine;
        
      
        Debug("cmd is :" + rda_cmd);
        String inputs = "";
        cmd = "";
        DaSSH daSsh = new DaSSH();
        String user = "root";
        // The root password comes from the SAVE_WALLET.DA.root_password property, unlike
        // run_profile_root, which takes it from the request.
        String pass = propertiesManager.getProperty("SAVE_WALLET.DA.root_password");
        String host = propertiesManager.getHostName();
        // rootCmd is rda.sh under rdaHome followed by the checked arguments; the trailing space in
        // rda_path adds a second separator.
        String rda_path = rdaHome + File.separatorChar + "rda.sh ";
        String rootCmd = rda_path + " " + rda_cmd;
        Debug ("rootCmd is :" + rootCmd );
        String output1;
        try
        {
           Debug("user is " + user);
           Debug("pass is " + (pass == null ? "null" : "********"));
           Debug("host is " + host);
           Debug("rootCmd is " + rootCmd);
           // The text returned by DaSSH.executeCMD becomes the whole reply, with no exit-value
           // ladder, no output filtering and no collection record.
           output1 = daSsh.executeCMD(user, pass, host, 3600, rootCmd);
           
           StringBuffer output_temp = new StringBuffer(output1);
           Debug("\n--- TFA collection ran\n"); 
           Debug(output_temp.toString()); 
           return output_temp;
          
        }
        catch (SshException sshException)
        {

          logger8.severe("ERROR running DaSSH Connect: " + sshException.getMessage() + " with stack: " + sshException.getStackTrace()[0].getMethodName());
          returnString.append("ERROR: Problem connecting to host as root for: " + rootCmd + ", verify system is available.");
          return returnString;

        }
        catch (IOException ioException)
        {
          logger8.severe("ERROR Writing file after running DaSSH Connect " + ioException.getMessage() + " with stack: " + ioException.getStackTrace()[0].getMethodName());
          returnString.append("ERROR: Problem running command: " + rootCmd + ", verify system is available.");
          return returnString;

        }               

      }
      else if (requestArgs.containsKey("run_tool"))
      {
        String tool = requestArgs.get("run_tool");
        Debug("tool is :" + tool);
        
        // XTfa and XEm runs each use a fixed subfolder of outputBaseDir with a setup file of the
        // same name inside it, for example <base>/tfa/tfa. A mkdir failure is only logged, and the
        // run goes ahead anyway.
        if (action.contains("XTfa"))
        {
             // create the tfa output directory
             File f1 = new File(outputBaseDir + File.separatorChar + "tfa");
             if(!f1.exists()){
            	   if(f1.mkdir()) { 
            	    } else {
            	      logger8.log(Level.SEVERE, "Cannot create the directory " + f1 + "for tfa");

            	    }
            	}  
            isRdaCollection = true;
            runOutputDir = new File(outputBaseDir + File.separatorChar + "tfa");
            String tfaCmdLine = action.replace("run_tool=","");
            Debug("tfa command is :" + tfaCmdLine);
            // Only run_tool= is removed from the action, so the XTfa marker and everything after
            // it become the script arguments.
            String rda_cmd = " -s " + outputBaseDir + File.separatorChar + "tfa" + File.separatorChar + "tfa " + tfaCmdLine;
            Debug("final tfa command is :" + rda_cmd);
            cmd = rda_cmd;
            // Empty but not null, so runCommand uses runStreamOneOSCommand rather than the plain
            // runOSCommand.
            stdinArgs = "";
        } 
        else if (action.contains("XEm"))
        {
            File f1 = new File(outputBaseDir + File.separatorChar + "em");
            if(!f1.exists()){
           	   if(f1.mkdir()) {
           	    } else {
           	      logger8.log(Level.SEVERE, "Cannot create the directory " + f1 + "for em");
           	    }
           	}  
            isRdaCollection = true;
            runOutputDir = new File(outputBaseDir + File.separatorChar + "em");
            String EMCmdLine = action.replace("run_tool=","");
            Debug("tfa command is :" + EMCmdLine);
            String rda_cmd = " -s " + outputBaseDir + File.separatorChar + "em" + File.separatorChar +  "em " + EMCmdLine;
            Debug("final XEm command is :" + rda_cmd);
            cmd = rda_cmd;
            stdinArgs = "";
        }
        else 
        {
          // Other tools run with the RDA_ENV value inside -e'...' and a setup folder named by the
          // text before the first colon of the tool. For example, run_tool=abc:xyz gives
          // -e'<RDA_ENV>' -s <base>/abc -ivnT abc:xyz.
          String toolName = OsUtils.SplitData(tool, ":")[0].toString();
          String domain = requestArgs.get("RDA_ENV");
          String rda_cmd = " -e'" + domain + "' -s " + outputBaseDir + File.separatorChar + toolName + " -ivnT " + tool;          
          Debug("RDA tool cmd is :" + rda_cmd);
          cmd = rda_cmd;
          stdinArgs = getDaStreamProperties(action);
          Debug("inputs is :" + stdinArgs);
        }

      }
      else if (requestArgs.containsKey("custom"))
      {
        // substring(6) drops the word custom. The folder name ends in a space, and the caller's
        // arguments are appended straight after it with no separator of their own. So custom -ivT
        // X becomes -e ',<env>,' -s <base>/custom -ivT X. stdinArgs stays null here.
        runOutputDir = new File(outputBaseDir + File.separatorChar + "custom ");
        String rda_cmd1 = "-e '," + getEnvString(action) + ",' -s " + runOutputDir + action.substring(6).trim();
        Debug("custom command is:" + hidePassword(rda_cmd1));
        // A custom command that names an hcve: target gets the HCVE exit-value handling below,
        // where exit 1 is reported as failed tests rather than as an error.
        if (rda_cmd1.indexOf("hcve:") >= 0)
        {
          isHcveCmd = true;
        }
        cmd = rda_cmd1;
      }
      else if (requestArgs.containsKey("run_profile"))
      {
        Debug("IN RUN PROFILE,action is:" + action);
        isRdaCollection = true;
        // buildProfileCmd also sets runOutputDir and collectDir, which the success path reads.
        cmd = buildProfileCmd(action);
        stdinArgs = getDaStreamProperties(action);
        Debug("#### run_profile RDA_STDIN: " + stdinArgs);
      }
      else if (requestArgs.containsKey("run_profile_root"))
      {
        // Adds a root-level pass to an earlier profile collection. It needs <base>/<profile
        // lower-cased> from a previous run_profile, then runs rda.sh against that run's .cfg file
        // with -ivdT root, as root over DaSSH.
        String user = "";
        String pass = "";
        
        String profile = getCommand(action).toLowerCase();      
        
        String item = outputBaseDir + File.separatorChar + profile;
        File file = new File(item); 
        boolean exists = file.exists();
        if (!exists)
        {
          returnString.append("Collection for profile " + profile + " not found.\nYou must perform an RDA collection for profile \n" + profile + " before adding root level data.");
          return returnString;

        }
        runOutputDir = new File(outputBaseDir + File.separatorChar + profile);
        collectDir   = new File(outputBaseDir + File.separatorChar + profile + File.separatorChar + profile);
        DaSSH daSsh = new DaSSH();
        String host = propertiesManager.getHostName();
        user = "root";
        // The root password and the switch password both come from the request here, not from the
        // wallet properties.
        pass = requestArgs.get("DA.root_password");      
        String ib_switch_pass = requestArgs.get("DA.ibswitch_password");
        String rda_path = rdaHome + File.separatorChar + "rda.sh ";
        
        String outputfiles = " -s " + outputBaseDir + File.separatorChar + profile + File.separatorChar + profile + ".cfg ";
        String rda_cmd = "-ivdT root";
        String rdaCmdSeq = rda_path + outputfiles + rda_cmd ;
        // one DBI_USER_DA00i / DBI_PASS_DA00i pair per InfiniBand switch
        List elements = new ArrayList();
        // IB_SWITCHES is a comma list of switch host names. Blank entries are skipped without
        // using a number, so sw1,,sw2 yields DA001 for sw1 and DA002 for sw2. All switches share
        // the single ibswitch password from the request.
        String ib_switches = propertiesManager.getProperty("IB_SWITCHES"); 
        if (StringUtils.notEmpty(ib_switches)) {
            elements = Arrays.asList(ib_switches.split(","));
        }  
        StringBuffer sb = new StringBuffer();
        int i = 0;
        String encoder_pass ="";
        try {
            // A failure in StringUtils.StrUUencoderJDK15 is ignored, and the pairs then carry an
            // empty password.
            encoder_pass = StringUtils.StrUUencoderJDK15(ib_switch_pass ,"");
        }
        catch (Exception eIgnore){}
        for (Object obj2 : elements)
           {
              String hostname =  (String) obj2;
              if (StringUtils.notEmpty(hostname)) { // skip blank entries
                  i++;
                  String userID = new String("DBI_USER_DA00" + i + "='root@host@" + hostname + "'\n" + "DBI_PASS_DA00" + i + "='" + encoder_pass + "'\n");
                  sb.append(userID);
              }
           }
        sb.append("#EOF\n");
        // The credential lines travel as a shell here-document delimited by foo, with #EOF as the
        // last line of the block, as in the other stdin blocks this class builds.
        String rootCmd = rdaCmdSeq + " << foo\n" + sb.toString() + "foo\n" ; 
        Debug ("rootCmd is :" + rootCmd );
        try
        {
           Debug("user is " + user);
           Debug("pass is " + (pass == null ? "null" : "********"));
           Debug("host is " + host);
           Debug("rootCmd is " + rootCmd);
           // The SSH output is only logged. The reply is fixed text plus whatever archive name
           // getRdaZipFilename finds in the run folder.
           String output2 = daSsh.executeCMD(user, pass, host, 3600, rootCmd);
           
           Debug("\n--- Run Completed Method 1---\n"); 
           Debug(output2); 
           
        } 
        catch (SshException sshException)
        {

            logger8.severe("ERROR running DaSSH Connect: " + sshException.getMessage() + " with stack: " + sshException.getStackTrace()[0].getMethodName());
            returnString.append("ERROR: Problem connecting to host as root for: " + rootCmd + ", verify system is available.");
            return returnString;
          
        }
        catch (IOException ioException)
        {
          logger8.log(Level.SEVERE, "ERROR Writing file after running DaSSH Connect " + ioException.getMessage() + " with stack: " + ioException.getStackTrace()[0].getMethodName());
          returnString.append("ERROR: Problem running command: " + rootCmd + ", verify system is available.");
          return returnString;
          
        }
                    
        //end timer and log record into output directory
        timer.stop();
        DaAdminUtils daAdminUtils = new DaAdminUtils();
        daAdminUtils.logCollectedFiles("rda", "dir",collectDir.toString() ,"", "", profile, timer.getElapsedSecondsString());

        returnString.append("Root level data collected\n\nDA_FILE_COLLECTED="+ runOutputDir.toString() + File.separatorChar + getRdaZipFilename(runOutputDir));
        return returnString;
      }
      else if (requestArgs.containsKey("run_module"))
      {
        isRdaCollection = true;
        cmd = buildModuleCmd(action);
        stdinArgs = getDaStreamProperties(action); //  This handles all system_oracle_sid@SID passwords from the wallet
        Debug("#### run_module RDA_STDIN: " + stdinArgs);
      }
      else
      {
        // Reached when the action passed the prefix gate but requestArgs holds none of the
        // expected keys.
        returnString.append("ERROR: Invalid command: " + action);
        return returnString;
      }

      String command1 = null;
      // command1 is the value of the first token, such as DB-OLTP for run_profile=DB-OLTP. It
      // names the command in warnings and in collection records.
      if (action.indexOf("=") >= 0)
        command1 = getCommand(action);
      else
        command1 = action;
      try
      {
        // stdinArgs decides how runCommand starts the script: null runs it plainly, and any other
        // value, even an empty one, is streamed to its stdin.
        obj = runCommand(cmd, action, stdinArgs);
      }
      catch (IOException ioException)
      {
        logger8.log(Level.SEVERE, "IOException running command: " + command1 + ", Exception: " + ioException);
        returnString.append("WARNING: Problem running command: " + command1 + ", verify system is available.");
        return returnString;

      }

      Debug("collection is:" + isRdaCollection);
      Debug("file_output is" + viewExisting);
      Debug("exitValue is:" + obj.getExitvalue());
      Debug("StdOut is:" + filterRdaOutput(obj.getStdOut()));

      // Exit-value ladder, checked in this order: HCVE with exit 0; any other exit 0 with output;
      // -1 reported as a timeout; HCVE with exit 1 reported as failed tests; everything else
      // reported as an error, with the RDA- lines extracted.
      if ( (obj.getExitvalue() == 0) && (isHcveCmd != false) )
      {
        Debug("# HCVE rdaOutputDir is: " + outputBaseDir.toString());
        // HCVE output names its report after the Result file: marker. Element 1 of the
        // OsUtils.SplitData result, with newlines removed and trimmed, is joined to outputBaseDir
        // and reported as DA_FILE_COLLECTED.
        if (obj.getStdOut().indexOf("Result file:") >= 0)
        {
          //end timer and log record into output directory
          timer.stop();
          DaAdminUtils daAdminUtils = new DaAdminUtils();
          daAdminUtils.logCollectedFiles("rda", "dir",collectDir.toString() ,"", "", command1, timer.getElapsedSecondsString());
          // parse to get just the path and file name
          String[] outLineArray = OsUtils.SplitData(obj.getStdOut(), "Result file:");
          returnString.append(filterRdaOutput(obj.getStdOut() + "\nNOTE: Some of the tests have failed. Please check the Results column.\n\nDA_FILE_COLLECTED="+ outputBaseDir.toString() + File.separatorChar + outLineArray[1].replaceAll("\n","").trim() ));
           
          return returnString;

        }
        else
        {
          returnString.append(filterRdaOutput(obj.getStdOut()));
           
          return returnString;

        }
      }
      else if ( (obj.getStdOut() != null) && (obj.getExitvalue() == 0) )
      {

        logger8.info("RdaApplicaitonImpl() SUCCESS running rda.pl " + hidePassword(cmd) + ", Exit value: " + obj.getExitvalue());

        // viewExisting is still true when the earlier folder check failed, so a fresh run ends by
        // returning the requested files instead of the run output.
        if (viewExisting)
        {
          returnString.append(viewExistingOutput(outputFiles, action));
           
          return returnString;

        }

        if (isRdaCollection)
        {
          Debug("# Collection runOutputDir is: " + runOutputDir.toString());
          // End the timer and log the collected file or directory
          timer.stop();
          DaAdminUtils daAdminUtils = new DaAdminUtils();
          String type;
          // P in rdaFlags means a packaged archive: the record is the archive file and the reply
          // says DA_FILE_COLLECTED. Otherwise the record is collectDir and the reply says
          // DA_DIR_COLLECTED. In both cases the path sent back is runOutputDir plus the archive
          // name getRdaZipFilename finds, which is empty if none matches.
          if (rdaFlags.contains("P"))
          {
            logger8.finer("RdaApplicaitonImpl() packageRdaFlag= " + rdaFlags + ", action: " + action);
            daAdminUtils.logCollectedFiles("rda", "file", runOutputDir.toString() + File.separatorChar + getRdaZipFilename(runOutputDir),"", "", command1, timer.getElapsedSecondsString());
            type = "DA_FILE_COLLECTED=";
          }
          else
          {
            daAdminUtils.logCollectedFiles("rda", "dir", collectDir.toString() ,"", "", command1, timer.getElapsedSecondsString());            
            type = "DA_DIR_COLLECTED=";
          }
         
          returnString.append(filterRdaOutput(obj.getStdOut()) + "\n" + type + runOutputDir.toString() + File.separatorChar + getRdaZipFilename(runOutputDir));
          
          return returnString;

        } //end if for isRdaCollection
        else
        {
          // Non-collection runs, such as list requests or plain run_tool, reply with the filtered
          // output. When the output names a Result file, that file is logged and reported as well.
          if (obj.getStdOut().indexOf("Result file:") >= 0)
          {
            // parse to get just the path and file name
            String[] outLineArray = OsUtils.SplitData(obj.getStdOut(), "Result file:");
            
            //end timer and log record into output directory
            timer.stop();
            DaAdminUtils daAdminUtils = new DaAdminUtils();
            String result_file = outLineArray[1].replaceAll("\n","").trim();
            daAdminUtils.logCollectedFiles("rda", "file" , result_file ,"", "", command1, timer.getElapsedSecondsString());
            
            returnString.append(filterRdaOutput(obj.getStdOut() + "\nDA_FILE_COLLECTED=" + result_file ));
             
            return returnString;

          }
          returnString.append(filterRdaOutput(obj.getStdOut()));
          return returnString;

        }

      } //end else if for good return code

      else if (obj.getExitvalue() == -1)
      {

        // An exit value of -1 is treated as a timeout. The command is masked with hidePassword
        // before it is logged or returned.
        logger8.warning("WARNING: Timeout waiting on command: " + StringUtils.nullDereference(hidePassword(cmd)) + "");
        returnString.append("WARNING: Timeout waiting on command: " + StringUtils.nullDereference(hidePassword(cmd)));
        return returnString;

      } //end if

      else if ( (obj.getExitvalue() == 1) && (isHcveCmd != false) )
      {
        // HCVE exit 1 keeps the output and adds the failed-tests note instead of the error layout.
        returnString.append(filterRdaOutput(obj.getStdOut()) + "\nNOTE: Some of the tests have failed. Please check the Results column.");
        
        return returnString;
      }
      else
      {
        // The full stdout and stderr go to the severe log. The reply repeats them and adds the
        // extracted RDA- lines.
        StringBuffer errorMessage = new StringBuffer("ERROR: RdaApplicaitonImpl STD.ERROR:\n");
        errorMessage.append(obj.getErrorMsg());
        errorMessage.append("\nSTD.OUT:\n");
        errorMessage.append(filterRdaOutput(obj.getStdOut()));
        errorMessage.append("\nSTD.ERR:\n");
        errorMessage.append(filterRdaOutput(obj.getErrorMsg()));
        errorMessage.append("\nEXIT.CODE:\n");
        errorMessage.append(obj.getExitvalue());
        logger8.log(Level.SEVERE, errorMessage.toString());
        StringBuffer rdaErrors = new StringBuffer();
        // Look for the format: 'RDA-xxxxx: message', and write out in the DA format: 'DA_ERROR|DA_RDA-xxxxx| message'

        String[] outarray = (filterRdaOutput(obj.getStdOut())).split("\n");
        String eCode;
        // Only lines that start with RDA- after trimming are copied, and the first colon becomes
        // the field separator. So RDA-12345: bad value becomes DA_ERROR|DA_RDA-12345| bad value.
        for (String line : outarray)
         {
           if (line.trim().startsWith("RDA-"))
           {
             eCode = "DA_ERROR|DA_" + line.trim().replaceFirst(":", "|") + "\n";

             rdaErrors.append(eCode);
             logger8.finer("RDA SWB ERROR:" + eCode + "");

           }
         }

        returnString.append("ERROR running " + action + ",\nStd.error: " + obj.getErrorMsg() + "\nStd.out:\n" + filterRdaOutput(obj.getStdOut()) + "\n" + rdaErrors.toString());
        return returnString;
      }

    }

    // Actions outside the keyword list end here.
    returnString.append("ERROR: Invalid command: " + action);
    return returnString;

  }

  public String runCustom(String action)
  {
    // Runs the action minus its first six characters (the word custom) as raw script arguments,
    // with no stdin and no -e settings. Unlike executeRequest, it sets no output folder and writes
    // no collection record.
    if (!validateRequirements())
    {
      return "WARNING: Could not run because rda_home (" + rdaHome + ") did not have rda execution program.";
    } //end if
    OsUtils utils = new OsUtils();
    RunOSCommandObj obj = null;
    String stdin = null;
    utils.setWaitBreak(6000);
    String rda_cmd = null;
    rda_cmd = action.substring(6).trim();
    String cmdLine = rda_cmd;
    try
    {
      obj = runCommand(cmdLine, rda_cmd, stdin);
    }
    catch (IOException ioException)
    {
      logger8.log(Level.SEVERE, "IOException running command: " + rda_cmd + ",Exception: " + ioException);
      return "WARNING: Problem running command: " + rda_cmd + ", verify system is available.";

    } //end catch

    if ( (obj.getStdOut() != null) && (obj.getExitvalue() == 0) )
    {
      String stdout = obj.getStdOut().replace("[\00-\37]","");
      return stdout;

    } //end if
    else if (obj.getExitvalue() == -1)
    {
      logger8.warning("WARNING: Timeout waiting on command: " + StringUtils.nullDereference(rda_cmd));
      return "WARNING: Timeout waiting on command: " + StringUtils.nullDereference(rda_cmd);

    } //end if
    else
    {
      StringBuffer errorMessage = new StringBuffer("ERROR: RdaApplicaitonImpl STD.ERROR:\n");
      errorMessage.append(obj.getErrorMsg());
      errorMessage.append("\nSTD.OUT:\n");
      errorMessage.append(filterRdaOutput(obj.getStdOut()));
      errorMessage.append("\nEXIT.CODE:\n");
      errorMessage.append(obj.getExitvalue());
      logger8.severe(errorMessage.toString());
      return "ERROR running " + rda_cmd + ",\nStd.error: " + obj.getErrorMsg() + "\nStd.out:\n" + filterRdaOutput(obj.getStdOut());
    }
  }

  /**
   * Returns the text of the named files of a previous collection.
   * 
   * @param files The list of file names
   * @param action The DA action, names the collection directory
   */
  @SuppressWarnings (
    value =
  { "unused" })
  public String viewExistingOutput(String[] files, String action)
  {
    // Reads each name from <base>/<dir>/<dir>/collect, where dir is the lower-cased value from
    // getOutputDirName, and joins the texts from RdaToXml.rdaWikiFileToText under File Collected
    // headers. For run_module=OS,LOG file_output=a, the path read is
    // <base>/os_log/os_log/collect/a.
    File rdaOutputDir = null;
    File fileName = null;
    String zipFileName = null;
    String hostName = null;
    StringBuffer viewOutputMsg = new StringBuffer();
    String dirNameRaw = getOutputDirName(action);
    String dirName = dirNameRaw.toLowerCase();
    String rda_cmd = null;

    Debug("files[] length is: " + files.length);
    for (int i = 0; i < files.length; ++i)
    {

      File currentDir = new File(outputBaseDir + File.separatorChar + dirName + File.separatorChar + dirName); // current dir holds output of multiple collects for same request type
      Debug("File #" + i + " is: " + files[i]);
      viewOutputMsg.append("\nFile Collected: " + files[i] + "\n" + RdaToXml.rdaWikiFileToText(currentDir.toString() + File.separatorChar + "collect" + File.separatorChar + files[i]));
    }
    return viewOutputMsg.toString();

  }

  /**
   * Runs a DA application request.
   * @param input - command line args
   * @return a string indicating success or failure
   */
  @Override
  public String runApplication(String input)
  {

    // The first line of input carries the arguments, and any following lines are kept as
    // other_lines. otherLines is set before setRequestDetails so the builders see it, and
    // executeRequest runs only when validation passes.
    StringBuffer driverReturn = new StringBuffer();
    String theMessage = "";
    String lineOneArgs = StringUtils.getCommandLine(input);
    Debug("lineOneArgs are:" + lineOneArgs);
    String other_lines = StringUtils.getCommandScript(input);    
    Debug("other_lines are:" + other_lines);
    requestArgs = StringUtils.makeArgsHashmap(lineOneArgs);
    if (StringUtils.notEmpty(other_lines))
    {
      otherLines = other_lines;
      requestArgs.put("other_lines", other_lines);
    }
    
    if (setRequestDetails(requestArgs)) // sets up local requestMap with proper parms and runs validateRequirements()
    {
      // if we're here, all validation passed
      Debug("### OTHER_INPUT:" + requestArgs.get("other_lines"));
      driverReturn = executeRequest();
      return driverReturn.toString();

    }
    else
    {
      theMessage = "ERROR: Invalid command args provided: " + input;
      return theMessage;
    }

  } // end runApplication

  /**
   * Filters the raw output from the RDA run, to clean up the console output
   * @param stdin raw RDA output
   * @return the output without terminal escape sequences
   */
  public String filterRdaOutput(String stdin)
  {
    // remove the blink/reset escape sequences that RDA writes around its prompts
    return stdin.replace("[5m", "").replace("[0m", "").replace("\033", "");

  }

  @Override
  public String getHelp()
  {

    // Runs the script with -h, using the environment from getAllEnvHash: rda.cmd without a shell
    // on Windows, rda.sh with shell mode elsewhere. Exit 0 with output returns the filtered
    // output, -1 returns a timeout warning, and anything else returns an error text.
    if (!validateRequirements())
    {
      return "WARNING: Could not run because rda_home (" + rdaHome + ") did not have rda execution program.";
    } //end if
    OsUtils utils = new OsUtils();
    RunOSCommandObj obj = null;
    utils.setWaitBreak(6000);
    String[] oScommands = null;
    String action = "rda_help";

    Hashtable allEnvHash = propertiesManager.getAllEnvHash(); // get the global and action settings from property file
    String[] daEnvironmentVariables = CollectionUtils.hashTableToArray(allEnvHash);

    if (isWindows)
    {
      utils.setUseShell(false);
      if (action.equals("rda_help"))
      {
        Debug("\nRunning: " + rdaHome + "\\rda.cmd" + " -h");
        oScommands = new String[]
          { rdaHome + "\\rda.cmd -h", };
      } //end if

      try
      {
        obj = utils.runOSCommand(oScommands, daEnvironmentVariables, rdaHome);
      }
      catch (IOException ioException)
      {
        logger8.log(Level.SEVERE, "IOException running command: " + StringUtils.nullDereference(oScommands[0]) + ", Exception: "
                         + ioException);

      } //end catch
      catch (Exception exception)
      {
        logger8.log(Level.SEVERE, exception.getMessage() + " with stack: " + exception.getStackTrace()[0].getMethodName());
      } //end catch
    } //end if
    else
    {
      String rdaCmdTest = rdaHome;
      if (action.equals("rda_help"))
      {
        Debug("\nRunning: " + rdaHome + "/rda.sh" + " -h");
        oScommands = new String[]
          { rdaHome + "/rda.sh -h", };
      } //end if
      try
      {
        utils.setUseShell(true);
        obj = utils.runOSCommand(oScommands, daEnvironmentVariables, rdaCmdTest);
      }
      catch (IOException ioException)
      {
        logger8.log(Level.SEVERE, "IOException running command: " + StringUtils.nullDereference(oScommands[0]) + ", Exception: "
                         + ioException);

      } //end catch
      catch (Exception exception)
      {
        logger8.log(Level.SEVERE, exception.getMessage() + " with stack: " + exception.getStackTrace()[0].getMethodName());
      } //end catch
    } //end else

    if ( (obj.getStdOut() != null) && (obj.getExitvalue() == 0) )
    {
      logger8.info("RdaApplicaitonImpl() SUCCESS running rda.cmd " + StringUtils.nullDereference(oScommands[0]) + ", Exit value: "
                       + obj.getExitvalue());
      return filterRdaOutput(obj.getStdOut());

    } //end if
    else if (obj.getExitvalue() == -1)
    {
      logger8.warning("WARNING: Timeout waiting on command: " + StringUtils.nullDereference(oScommands[0]) + "");
      return "WARNING: Timeout waiting on command: " + StringUtils.nullDereference(oScommands[0]);

    } //end if
    else
    {
      StringBuffer errorMessage = new StringBuffer("ERROR: RdaApplicaitonImpl STD.ERROR:\n");
      errorMessage.append(obj.getErrorMsg());
      errorMessage.append("\nSTD.OUT:\n");
      errorMessage.append(obj.getStdOut());
      errorMessage.append("\nEXIT.CODE:\n");
      errorMessage.append(obj.getExitvalue());
      logger8.severe(errorMessage.toString());
      return "ERROR running rda help\n Std.error: " + obj.getErrorMsg() + "\nStd.out: " + filterRdaOutput(obj.getStdOut());
    }
  } //end method getHelp()

  @Override
  public String getExtendedHelp(String action)
  {
    // Like getHelp, but the caller's text follows -M and the getOsEnv entries are added to the
    // environment. On non-Windows systems the working directory is oracleHome rather than rdaHome.
    if (!validateRequirements())
    {
      return "WARNING: Could not run because rda_home (" + rdaHome + ") did not have rda execution program.";
    } //end if
    OsUtils utils = new OsUtils();
    RunOSCommandObj obj = null;
    String[] daEnvironmentVariables = null;
    utils.setWaitBreak(6000);
    String[] oScommands = null;
    String helpType = "rda_extended_help";
    Hashtable allEnvHash = propertiesManager.getAllEnvHash();
    allEnvHash.putAll(propertiesManager.getOsEnv()); // this adds any environmment varibles required for dynamic values
    if (allEnvHash != null)
    {
      daEnvironmentVariables = CollectionUtils.hashTableToArray(allEnvHash);
    }

    if (isWindows)
    {
      utils.setUseShell(false);
      if (helpType.equals("rda_extended_help"))
      {
        Debug("\nRunning Extended Help: " + rdaHome + "\\rda.cmd" + " -M " + action);
        oScommands = new String[]
          { rdaHome + "\\rda.cmd -M " + action, };
      } //end if

      try
      {
        obj = utils.runOSCommand(oScommands, daEnvironmentVariables, rdaHome + "\\");
      }
      catch (IOException ioException)
      {
        logger8.log(Level.SEVERE, "IOException running command: " + StringUtils.nullDereference(oScommands[0]) + ", Exception: "
                         + ioException);

      } //end catch
      catch (Exception exception)
      {
        logger8.log(Level.SEVERE, exception.getMessage() + " with stack: " + exception.getStackTrace()[0].getMethodName());
      } //end catch
    } //end if
    else
    {
      String rdaCmdTest = oracleHome;
      utils.setUseShell(true);
      if (helpType.equals("rda_extended_help"))
      {
        Debug("\nRunning Extended Help: " + rdaHome + "/rda.sh" + " -M " + action);
        oScommands = new String[]
          { rdaHome + "/rda.sh -M " + action, };
      } //end if
      try
      {
        obj = utils.runOSCommand(oScommands, daEnvironmentVariables, rdaCmdTest);
      }
      catch (IOException ioException)
      {
        logger8.log(Level.SEVERE, "IOException running command: " + StringUtils.nullDereference(oScommands[0]) + ", Exception: "
                         + ioException);

      } //end catch
      catch (Exception exception)
      {
        logger8.log(Level.SEVERE, exception.getMessage() + " with stack: " + exception.getStackTrace()[0].getMethodName());
      } //end catch
    } //end else

    if ( (obj.getStdOut() != null) && (obj.getExitvalue() == 0) )
    {
      logger8.info("RdaApplicaitonImpl() SUCCESS running rda.cmd " + StringUtils.nullDereference(oScommands[0]) + ", Exit value: "
                       + obj.getExitvalue());
      return filterRdaOutput(obj.getStdOut());

    } //end if
    else if (obj.getExitvalue() == -1)
    {
      logger8.warning("WARNING: Timeout waiting on command: " + StringUtils.nullDereference(oScommands[0]) + "");
      return "WARNING: Timeout waiting on command: " + StringUtils.nullDereference(oScommands[0]);

    } //end if
    else
    {
      StringBuffer errorMessage = new StringBuffer("ERROR: RdaApplicaitonImpl STD.ERROR:\n");
      errorMessage.append(obj.getErrorMsg());
      errorMessage.append("\nSTD.OUT:\n");
      errorMessage.append(filterRdaOutput(obj.getStdOut()));
      errorMessage.append("\nEXIT.CODE:\n");
      errorMessage.append(obj.getExitvalue());
      logger8.severe(errorMessage.toString());
      return "ERROR running rda help\n Std.error: " + obj.getErrorMsg() + "\nStd.out: " + filterRdaOutput(obj.getStdOut());
    }
  }

  /**
   * No documentation is provided; callers always get null.
   */
  @Override
  public String getDocumentation(String docName)
  {

    return null;

  } //end method getDocumentation(String docName)
  /**
   *This method checks if the output directory exists
   * 
   * @param dirName
   * 
   */
  public boolean fileExists(String dirName)
  {
    // Looks for the folder directly under outputBaseDir, as given, with no case change.
    File rdaOutputDir = null;
    rdaOutputDir = new File(outputBaseDir + File.separatorChar + dirName);
    if (rdaOutputDir.exists())
      return true;
    else
      return false;

  }

  public String getSetupStatus()
  {
    // Runs -cv after finding the launcher and checking that rdaHome is a readable folder. A
    // positive exit returns the output with a warning. Otherwise any output is returned under an
    // RDA Setup header, so the timeout and error branches apply only when no output came back.
    if (!validateRequirements())
    {
      return "WARNING: Unable to locate the rda executable. Please verify that\n"
                       + "RDA is installed properly and has proper permissions.";
    } //end if
    OsUtils utils = new OsUtils();
    RunOSCommandObj obj = null;
    String[] daEnvironmentVariables = null;
    utils.setWaitBreak(6000);
    String[] oScommands = null;

    utils.setUseShell(false);
    boolean check = false;
    File rdaBin = new File(rdaHome);
    if ( (rdaBin.canRead()) && (rdaBin.isDirectory()) )
    {
      check = true;
    }
    if (check == false)
    {
      return "WARNING: Cannot get RDA status, not found where expected: " + rdaBin.getAbsolutePath();
    }

    if (isWindows)
    {

      Debug("\nCheck RDA Setup: " + rdaHome + "\\rda.cmd -cv");
      oScommands = new String[]
        { rdaHome + "\\rda.cmd -cv", };
      try
      {
        obj = utils.runOSCommand(oScommands, daEnvironmentVariables, rdaHome);
      }
      catch (IOException ioException)
      {
        logger8.log(Level.SEVERE, "ERROR: IOException running command: " + "getSetupStatus ()" + ", Exception: " + ioException);

      } //end catch
      catch (Exception exception)
      {
        logger8.log(Level.SEVERE, exception.getMessage() + " with stack: " + exception.getStackTrace()[0].getMethodName());
      } //end catch
    } //end if
    else
    {
      utils.setUseShell(true);

      Debug("\nCheck RDA Setup: " + rdaHome + "/rda.sh -cv");
      oScommands = new String[]
        { rdaHome + "/rda.sh -cv", };
    } //end else

    try
    {
      obj = utils.runOSCommand(oScommands, daEnvironmentVariables, rdaHome + File.separatorChar);
    }
    catch (IOException ioException)
    {
      logger8.log(Level.SEVERE, "ERROR: IOException running command: " + "getSetupStatus ()" + ", Exception: " + ioException);

    } //end catch
    catch (Exception exception)
    {
      logger8.log(Level.SEVERE, exception.getMessage() + " with stack: " + exception.getStackTrace()[0].getMethodName());
    } //end catch

    if (obj.getExitvalue() > 0)
    {
      return obj.getStdOut() + "\n: WARNING: " + obj.getErrorMsg();
    }
    if (obj.getStdOut() != null)
    {
      logger8.info("SUCCESS running setup status command. Exit value: " + obj.getExitvalue());
      Debug("SUCCESS STD.ERR: " + obj.getErrorMsg() + "");
      Debug("SUCCESS STD.OUT: " + obj.getStdOut() + "");
      return "RDA Setup: \n" + obj.getStdOut();

    } //end if
    else if (obj.getExitvalue() == -1)
    {
      logger8.warning("WARNING: Timeout waiting on command: " + oScommands[0].toString() + "");
      return "WARNING: Timeout waiting on command: " + oScommands[0].toString();

    } //end if
    else
    {
      StringBuffer errorMessage = new StringBuffer("ERROR: RdaApplicaitonImpl STD.ERROR:\n");
      errorMessage.append(obj.getErrorMsg());
      errorMessage.append("\nSTD.OUT:\n");
      errorMessage.append(obj.getStdOut());
      errorMessage.append("\nEXIT.CODE:\n");
      errorMessage.append(obj.getExitvalue());
      logger8.log(Level.SEVERE, errorMessage.toString());
      if (verbose == true)
        System.out.println("##### STD.ERROR: " + obj.getErrorMsg());
      return "WARNING: Issue running rda status Note: If std.error is null with not output, Std.error: " + obj.getErrorMsg()
                       + "\n Std.out: " + obj.getStdOut();
    }
  } //end method getSetupStatus()

  /**
   * This is a no-op in RDA
   * 
   */
  public boolean setupApplication(HashMap hashMap)
  {
    // The interface call is accepted but nothing is set up; the answer is always false.
    return false;
  }

  @Override
  public ArrayList getErrorDetailsList()
  {
    // Never returns null: a null list, which setErrorDetailsList can leave behind, is replaced
    // with an empty one.
    if (errorDetailsList == null)
      errorDetailsList = new ArrayList();
    return errorDetailsList;
  }

  public void setErrorDetailsList(ArrayList arrayList)
  {
    errorDetailsList = arrayList;
  }

  /**
   * Returns the usage text of this application interface.
   * @return the usage text
   */
  public static String help()
  {
    // Static usage text only; it checks nothing in the environment.
    StringBuffer sb = new StringBuffer();
    sb.append("RDA Application Interface \n\n");
    sb.append("Usage: java RdaApplicationImpl.runApplication(Args) \n");
    sb.append("         getHelp\n");
    sb.append("         getSummary [detail]\n");
    sb.append("         run_profile=<profile> [-collect_ocm] [file_output=< file name>\n");
    sb.append("           [,][file name][,][file name]... [view_existing_output=true]\n");
    sb.append("         run_module=<module>[,][module][,][module]... [-collect_ocm]\n");
    sb.append("           [file_output=< file name>[,][file name][,][file name]...\n");
    sb.append("           [view_existing_output=true]\n");
    sb.append("         get_profile_list\n");
    sb.append("         get__module_list\n");
    sb.append("         get_tool_list\n");
    sb.append("\n");
    sb.append("Examples:\n");
    sb.append("  java RdaApplicationImpl.runApplication( get_profile_list )\n");
    sb.append("  java RdaApplicationImpl.runApplication( run_module=OS,LOG,RAC )");
    return sb.toString();
  }

  /**
   * Returns the RDA version, taken from the output of rda -V.
   */
  @Override
  public String getVersion()
  {

    // Same checks and launch pattern as getSetupStatus, but with -V. The reply is the version word
    // taken from the output.
    if (!validateRequirements())
    {
      return "ERROR: Missing requirement: " + propertiesManager.getTranslatedError("DA_RDA-00002", rdaHome);
    } //end if
    OsUtils utils = new OsUtils();
    RunOSCommandObj obj = null;
    String[] daEnvironmentVariables = null;
    utils.setWaitBreak(6000);
    String[] oScommands = null;

    utils.setUseShell(false);
    boolean check = false;
    File rdaBin = new File(rdaHome);
    if ( (rdaBin.canRead()) && (rdaBin.isDirectory()) )
    {
      check = true;
    }
    if (check == false)
    {
      return "WARNING: Cannot get RDA status, not found where expected: " + rdaBin.getAbsolutePath();
    }

    if (isWindows)
    {

      Debug("\nCheck RDA Setup: " + rdaHome + "\\rda.cmd -V");
      oScommands = new String[]
        { rdaHome + "\\rda.cmd -V", };
      try
      {
        obj = utils.runOSCommand(oScommands, daEnvironmentVariables, rdaHome);
      }
      catch (IOException ioException)
      {
        logger8.log(Level.SEVERE, "ERROR: IOException running command: " + StringUtils.nullDereference(oScommands[0]) + ", Exception: "
                         + ioException);

      } //end catch
      catch (Exception exception)
      {
        logger8.log(Level.SEVERE, exception.getMessage() + " with stack: " + exception.getStackTrace()[0].getMethodName());
      } //end catch
    } //end if
    else
    {
      utils.setUseShell(true);

      Debug("\nCheck RDA Setup: " + rdaHome + "/rda.sh -V");
      oScommands = new String[]
        { rdaHome + "/rda.sh -V", };
      try
      {
        obj = utils.runOSCommand(oScommands, daEnvironmentVariables, rdaHome + File.separatorChar);
      }
      catch (IOException ioException)
      {
        logger8.log(Level.SEVERE, "ERROR: IOException running command: " + StringUtils.nullDereference(oScommands[0])
                         + ", Exception: " + ioException);

      } //end catch
      catch (Exception exception)
      {
        logger8.log(Level.SEVERE, exception.getMessage() + " with stack: " + exception.getStackTrace()[0].getMethodName());
      } //end catch
    } //end else

    if (obj.getExitvalue() > 0)
    {
      return obj.getStdOut() + "\n: WARNING: " + obj.getErrorMsg();
    }
    if (obj.getStdOut() != null)
    {
      logger8.info("RdaApplicationImpl() SUCCESS running rda.cmd  Exit value: " + obj.getExitvalue());
      Debug("SUCCESS STD.ERR: " + obj.getErrorMsg() + "");
      Debug("SUCCESS STD.OUT: " + obj.getStdOut() + "");
      // the version is the second word of the first output line
      String output_arr[] = OsUtils.SplitData(obj.getStdOut(), "\n");
      // The version is the second space-separated word of the first output line, so a first line
      // of word1 word2 rest gives word2.
      String version = OsUtils.SplitData(output_arr[0], " ")[1];
      return version;

    } //end if
    else if (obj.getExitvalue() == -1)
    {
      logger8.warning("WARNING: Timeout waiting on command: " + oScommands[0].toString());
      return "WARNING: Timeout waiting on command: " + oScommands[0].toString();

    } //end if
    else
    {
      StringBuffer errorMessage = new StringBuffer("ERROR: RdaApplicaitonImpl STD.ERROR:\n");
      errorMessage.append(obj.getErrorMsg());
      errorMessage.append("\nSTD.OUT:\n");
      errorMessage.append(obj.getStdOut());
      errorMessage.append("\nEXIT.CODE:\n");
      errorMessage.append(obj.getExitvalue());
      logger8.log(Level.SEVERE, errorMessage.toString());
      if (verbose == true)
        System.out.println("##### STD.ERROR: " + obj.getErrorMsg());
      return "WARNING: Issue running rda getVersion Note: If std.error is null with not output, Std.error: "
                       + obj.getErrorMsg() + "\n Std.out: " + obj.getStdOut();
    }
  } //end method getVersion()


  /**
   * Builds one command string, the launcher path under rdaHome plus cmd, and runs it from rdaHome
   * with OsUtils shell mode on. The quoting inside -e'...' is therefore part of the shell text.
   * The environment is getAllEnvHash merged with getOsEnv. Any non-IO failure is rethrown as
   * IOException, so callers handle a single exception type.
   */
  public RunOSCommandObj runCommand(String cmd, String action, String stdinArgs) throws IOException
  {
    OsUtils utils = new OsUtils();
    utils.setWaitBreak(6000);
    utils.setUseShell(true);
    RunOSCommandObj obj = null;
    String[] cmdArray = null;
    String workingDirectory = null;
    String rdaCmdTest = rdaHome;
    String[] daEnvironmentVariables = null;
    Hashtable allEnvHash = propertiesManager.getAllEnvHash(); // get the global and action settings from property file
    allEnvHash.putAll(propertiesManager.getOsEnv()); // this adds any environmment varibles required for dynamic values
    if (allEnvHash != null)
    {
      daEnvironmentVariables = CollectionUtils.hashTableToArray(allEnvHash);
    } //end if

    if (isWindows)
    {
      Debug("\nRunning: " + rdaHome + File.separatorChar + "rda.cmd " + hidePassword(cmd));
      cmdArray = new String[]
        { rdaHome + File.separatorChar + "rda.cmd " + cmd };
    } //end if
    else
    {
      cmdArray = new String[]
        { rdaHome + File.separatorChar + "rda.sh " + cmd };
    } //end else
    logger8.finer("RDACMD: " + hidePassword(cmdArray[0]) + "\nENV SETTING:" + Arrays.toString(daEnvironmentVariables));
    Debug("RDACMD: " + hidePassword(cmdArray[0]) + "\nENV SETTING:" + Arrays.toString(daEnvironmentVariables) + "\n" + "Credentials: " + "\n" + stdinArgs);

    // Null stdinArgs runs the command plainly. Any other value, including an empty string, goes
    // through runStreamOneOSCommand with that text as input.
    if (stdinArgs == null)
    {
      Debug("\nRunning: runOSCommand");
      Debug("cmdTest is: " + hidePassword(cmdArray[0]));
      try
      {
        obj = utils.runOSCommand(cmdArray, daEnvironmentVariables, rdaCmdTest);
      }
      catch (IOException ioException)
      {

        logger8.log(Level.SEVERE, "ERROR: IOException running command: " + StringUtils.nullDereference(hidePassword(cmdArray[0]))
                         + ", Exception: " + ioException);
        throw ioException;
      } //end catch

      catch (Exception excp)
      {
        logger8.log(Level.SEVERE, excp.getMessage() + " with stack: " + excp.getStackTrace()[0].getMethodName());
        throw new IOException(excp.getMessage());
      } //end catch
    } //end if
    else
    { //Run with the credentials streamed to stdin
      try
      {
        obj = utils.runStreamOneOSCommand(cmdArray, daEnvironmentVariables, rdaCmdTest, stdinArgs);

      }
      catch (IOException ioException)
      {

        logger8.log(Level.SEVERE, "ERROR: IOException running command: " + StringUtils.nullDereference(hidePassword(cmdArray[0]))
                         + ", with stream inputs. Exception: " + ioException);
        throw ioException;
      } //end catch

      catch (Exception excp)
      {
        logger8.log(Level.SEVERE, excp.getMessage() + " with stack: " + excp.getStackTrace()[0].getMethodName());
        throw new IOException(excp.getMessage());
      } //end catch

    } // end else for stream at
    return obj;

  }

  /**
   * Summarizes the RDA collections found in the output directory.
   *
   * @param summaryType - "detail" also lists the files of each collection
   * @return - the summary text
   * 
   */
  @Override
  public String getSummary(String summaryType)
  {

    // Lists every file under <output>/rda whose name matches .*__index.txt, as OsUtils.getFileList
    // finds them. For each it reports the parent folder, the index file's modification time and
    // the summary from OsUtils.getRdaIndexFileSummary.
    String dirName = "";
    String indexFile = "";
    StringBuffer summaryBuffer = new StringBuffer();
    Debug("summaryType is: " + summaryType);
    String rdaOutputDir = propertiesManager.getOutputDirectory() + File.separator + "rda";

    ArrayList fileNames = OsUtils.getFileList(rdaOutputDir, ".*__index.txt", true, false, true, true);
    Date dateStamp = null;
    int i = 0;

    summaryBuffer.append("\n\nRda File Collection Summary: \n");
    for (int countIndexes = 0; countIndexes < fileNames.size(); countIndexes++)
    {
      i++;
      String daHeader = "\n\nLast Collection(" + i + ") for: " + "RDA           ";
      indexFile = (String) fileNames.get(countIndexes);
      Debug("for each *__index.txt file: " + indexFile);
      File indexFileObj = new File(indexFile);
      long longDate = indexFileObj.lastModified();
      dateStamp = new Date(longDate);
      String dir = indexFileObj.getParent();
      Debug("dir is: " + dir);
      File dirFileObj = new File(dir);

      summaryBuffer.append(daHeader + "\nDate: " + dateStamp.toString() + "\nOutput Directory: " + dir);
      String summaryText = "";
      try
      {
        summaryText = OsUtils.getRdaIndexFileSummary((String) fileNames.get(countIndexes));
      }
      catch (Exception e)
      {
        logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
      }
      summaryBuffer.append("\nCOLLECTION SUMMARY: \n" + summaryText);

      // summaryType is compared exactly, so any value other than detail gives the short form
      // without the folder listing.
      if (summaryType.equals("detail"))
      {
        String[] directoryList = dirFileObj.list();
        StringBuffer formattedFileList = new StringBuffer("");
        for (int i1 = 0; i1 < directoryList.length; i1++)
        {
          formattedFileList.append(directoryList[i1]);
          formattedFileList.append("\n");
        }
        summaryBuffer.append("\nFILE LIST: \n" + formattedFileList.toString());
      }
    }

    // i counts the index files found, so zero means no collection was found.
    if (i == 0)
    {
      summaryBuffer.append("\n  No RDA collection found in the OUTPUT directory!");
      summaryBuffer.append("\n  Output Dir: " + rdaOutputDir + "\n");
    }

    return summaryBuffer.toString();

  }

  public void setCollectOcm(boolean collectOcm)
  {

    // Sets the ocmFlags text placed in every -e settings string: true clears it, and false sets
    // the COL/DEFAULT form shown below. Neither value brings back the field's initial DFT form.
    this.collectOcm = collectOcm;
    if (collectOcm == true)
    {
      ocmFlags = "";
    } //end if
    else
    {
      ocmFlags = "COL/DEFAULT.B_NO_OCM=0,DFT/B_TEXT=0,";
    } //end else

  } //end method setCollectOcm(boolean)

  /**
   * If set, the collection is logged as a packaged rda file, otherwise as a directory.
   * @param packageRda
   */
  public void setPackageRda(boolean packageRda)
  {
    // Replaces rdaFlags entirely with P or with nothing, dropping the default C and R letters. An
    // RDA_FLAGS request argument, read later in the builders, overrides either value.
    this.packageRda = packageRda;
    if (packageRda == true)
    {
      rdaFlags = "P";
    } //end if
    else
    {
      rdaFlags = "";
    } //end else
  } //end method setPackageRda(boolean)

  /**
   * Check if the collection is packaged as an rda file.
   * @return boolean packageRda
   */
  public boolean isPackageRda()
  {
    return packageRda;
  } //end method isPackageRda()

  public boolean isCollectOcm()
  {

    return collectOcm;

  } //end method isCollectOcm()

  public void setVerbose(boolean verbose)
  {

    // True sets -vt99 for the command line and a block of dump and trace settings for the -e
    // string. The builders read both, so this must be called before them, as executeRequest does.
    this.verbose = verbose;

    if (verbose == true)
    {
      verboseFlags = " -vt99";
      verboseEnv = "DMP/ENV=1,DMP/SETUP=1,DMP/INPUT=1,DMP/ERROR=1,TRC/TARGET=1,TRC/SQL=2,TRC/HCVE=2,TRC/JAVA=1,TRC/JSCH=511,TRC/REMOTE=1,";
    } //end if
    else
    {
      verboseFlags = "";
    } //end else

  } //end method setVerbose(boolean)

  public String buildHcveCmd(String action)
  {
    // Turns run_hcve=DIR:NAME into an -iyT hcve:DIR:NAME_suffix command, where the suffix comes
    // from the first matching platform flag. It checks for rdaHome/hcve/DIR/NAME_suffix.xml and
    // falls back to the _gen file. If neither exists, it returns an ERROR: text instead of a
    // command.
    Debug("--- BEGIN buildHcveCmd, action=" + action);

    String cmd = null;
    String command = getCommand(action);
    command = StringUtils.rtrim(command);
    String hcveCmd = "";

    // The platform flags are tried in this order, and the first true one picks the suffix.
    if (isWindows == true)
    {
      hcveCmd = command + "_win";
    } //end if
    else if (isAix == true)
    {
      hcveCmd = command + "_aix";
    } //end else if
    else if (isHpUx == true)
    {
      hcveCmd = command + "_hp";
    } //end else if
    else if (isIrix == true)
    {
      hcveCmd = command + "_win";
    } //end else if
    else if (isLinux == true)
    {
      hcveCmd = command + "_lin";
    } //end else if
    else if (isMac == true)
    {
      hcveCmd = command + "_mac";
    } //end else if
    else if (isMacX == true)
    {
      hcveCmd = command + "_mac";
    } //end else if
    else if (isSolaris == true)
    {
      hcveCmd = command + "_sol";
    } //end else if
    else if (isSunOs == true)
    {
      hcveCmd = command + "_sol";
    } //end else if
    else if (isTru64 == true)
    {
      hcveCmd = command + "_osf";
    } //end else if
    else
    {
      hcveCmd = command + "_gen";
    }

    // The part before the colon is the definition folder; the part after it, lower-cased, names
    // the run folder. For run_hcve=OFM:Pwls on Linux, the run folder is <base>/pwls, the file
    // checked is <rdaHome>/hcve/OFM/Pwls_lin.xml, and the command ends in -iyT hcve:OFM:Pwls_lin.
    String[] commandArray = command.split(":");
    String rdaHcveDir = commandArray[0];
    String outputDir = commandArray[1];
    File fibbityBippity = null;

    Debug("Found HCVE DIR: " + rdaHcveDir);
    Debug("Found HCVE OUTPUT SUFFIX: " + outputDir);
    runOutputDir = new File(outputBaseDir + File.separatorChar + outputDir.toLowerCase());
    Debug("runOutputDir=" + runOutputDir);
    collectDir   = new File(outputBaseDir + File.separatorChar + outputDir.toLowerCase() + File.separatorChar + "collect");
    String hcveCheckCmd = hcveCmd;
    String[] fibbityBippityArray = hcveCheckCmd.split(":");
    String fileNamePlus = fibbityBippityArray[1];
    //remove leading spaces
    fileNamePlus = StringUtils.ltrim(fileNamePlus);
    fibbityBippity = new File(rdaHome + File.separatorChar + "hcve" + File.separatorChar + rdaHcveDir + File.separatorChar + fileNamePlus + ".xml");
    Debug("HCVE File is: " + fibbityBippity);
    if (fibbityBippity.exists())
    {
      // The -e text comes from getEnvString, so either the RDA_ENV value or the database
      // connection settings go into it.
      cmd = "-e '," + getEnvString(action) + ",' -s " + runOutputDir + " -iyT hcve:" + hcveCmd;
      Debug("HCVE CMD: " + hidePassword(cmd));
      return cmd;
    }
    else
    {
      // try _gen
      hcveCheckCmd = command + "_gen";
      // Fallback: the same split is repeated on the _gen name, and the command written uses that
      // name instead of the platform one.
      fibbityBippityArray = hcveCheckCmd.split(":");
      fileNamePlus = fibbityBippityArray[1];
      //remove leading spaces
      fileNamePlus = StringUtils.ltrim(fileNamePlus);
      fibbityBippity = new File(rdaHome + File.separatorChar + "hcve" + File.separatorChar + rdaHcveDir + File.separatorChar + fileNamePlus + ".xml");
      Debug("HCVE File is: " + fibbityBippity);
      if (fibbityBippity.exists())
      {
        cmd = "-e'," + getEnvString(action) + ",' -s " + runOutputDir + " -iyT hcve:" + hcveCheckCmd;
        Debug("HCVE CMD: " + hidePassword(cmd));
        return cmd;
      }
      else
      {
        return "ERROR: Requested HCVE command is NOT available for your platform";
      }
    }
  }

  /**
   * @param action the run_profile action
   * @return the RDA command line for the profile
   */
  public String buildProfileCmd(String action)
  {
    // Creates <base>/<profile lower-cased> if missing, with failure only logged. It points
    // runOutputDir at that folder and collectDir at the nested folder of the same name, then
    // returns the options. run_profile=DB-OLTP gives -inyS<flags> -e',<env>,' -s
    // <base>/db-oltp/db-oltp -p DB-OLTP; with the security filter on, the last word becomes
    // DB-OLTP-Security.
    String cmd = null;
    String security_filter = "";
    if (securityFilter)
    {
      security_filter = "-Security";
    }
    //example input:  run_profile=DB-OLTP -collect_ocm file_output=Database_Standard_1.2.0,Script_Clu.README,Script_Clu.ams_bench
    
    String command = getCommand(action);
    String profile = command.toLowerCase();

    cmd = null;
    File dir = new File(outputBaseDir + File.separatorChar + profile);
    if (!dir.exists())
    {
      if (dir.mkdir())
      {
       } else {
        try
        {
          throw new IOException("Cannot create the directory '" + dir + "'.");
        }
        catch (IOException ioException)
        {
          logger8.log(Level.SEVERE, "Cannot create the directory " + dir + "in buildProfileCmd (), Exception: " + ioException);
        }
            }
    } //end if
    // An RDA_FLAGS request value replaces rdaFlags for this request and for any later one on the
    // same instance, and executeRequest then tests it for P.
    if (requestArgs.containsKey("RDA_FLAGS"))
    {
      rdaFlags =  requestArgs.get("RDA_FLAGS");
    }
    runOutputDir = new File(outputBaseDir + File.separatorChar + profile);
    collectDir   = new File(outputBaseDir + File.separatorChar + profile + File.separatorChar + profile);
    cmd = "-inyS" + rdaFlags +  verboseFlags + " -e'," + getEnvString(action) + ",' -s " + outputBaseDir + File.separatorChar + profile + File.separatorChar + profile + " -p " + commandPrefix + command + security_filter ;       
    Debug("buildProfileCmd is: " + hidePassword(cmd));
    return cmd;
    
  }

  public String buildModuleCmd(String action)
  {
    // Turns run_module=OS,LOG,RAC into the module words OS LOG RAC and the folder os_log_rac. It
    // returns -inyS<flags> -s <base>/os_log_rac/os_log_rac -e',<env>,' OS LOG RAC, with the module
    // words upper-cased in the US locale.
    String cmd = null;
    String outputfiles = null;
    String wallet_msg = "";
    boolean file_output = false;
    //example input command = run_module=OS,LOG,RAC -collect_ocm
    String command = getCommand(action);
    command = command.replaceAll(",", " ");
    
    // the directory name uses the modules in lower case, the command line in upper case
    String subdir = command.replaceAll(" ", "_").toLowerCase();
    
    if (action.indexOf("file_output=") >= 0)
    {
      file_output = true;
    } //end if
    
    File dir = new File(outputBaseDir + File.separatorChar + subdir);
    // File.mkdir makes one level only, so outputBaseDir must already exist. A failure is only
    // logged, and the command is still returned.
    if (!dir.exists())
    {
      Debug("No module output directory found...creating");
      if (dir.mkdir())
      {
      }
      else
      {
        try
        {
          throw new IOException("Cannot create the directory '" + dir + "'.");
        }
        catch (IOException ioException)
        {
          logger8.log(Level.SEVERE, "Cannot create the directory " + dir + "in buildModuleCmd (), Exception: " + ioException);
        }
            }
    } //end if
    if (requestArgs.containsKey("RDA_FLAGS"))
    {
      rdaFlags =  requestArgs.get("RDA_FLAGS");
    }
    runOutputDir = new File(outputBaseDir + File.separatorChar + subdir);
    collectDir   = new File(outputBaseDir + File.separatorChar + subdir + File.separatorChar + subdir);
    cmd = "-inyS" + rdaFlags +  verboseFlags + " -s " + outputBaseDir + File.separatorChar + subdir  + File.separatorChar + subdir + " -e'," + getEnvString(action) + ",' " + commandPrefix + command.toUpperCase(Locale.US) + wallet_msg;
    Debug("buildModuleCmd is: " + hidePassword(cmd));
    return cmd;
    
  }


  public String[] buildOutputFileArray(String action)
  {
    // Takes the first space-separated token starting with file_output= and splits its value on
    // commas, so run_module=A file_output=x,y yields x and y. A null first element makes it return
    // null instead of the array.
    String[] secondLevelElements = null;
    String theArg = null;

    //example input: run_module=DB_Standard,CLU_v12err file_output=Database_Standard_1.2.2
    String[] elementArray = OsUtils.SplitData(action, " ");
    for (int i = 0; i < elementArray.length; ++i)
    {
      if (elementArray[i].startsWith("file_output="))
      {
        theArg = elementArray[i];
        break;
      }

    }
    secondLevelElements = OsUtils.SplitData(theArg, "=");
    String[] thirdLevelElements = OsUtils.SplitData(secondLevelElements[1], ",");

    if (thirdLevelElements[0] != null)
    {
      Debug("buildOutputFileArray has:" + Arrays.toString(thirdLevelElements));
    } //end if
    else
    { //No Files in input
      return null;
    } //end else
    return thirdLevelElements;
  }

  @Override
  public boolean validateRequirements()
  {
    // Reloads ORACLE_HOME, ORACLE_SID, rdaHome and outputBaseDir from PropertiesManager on every
    // call. It reports whether the launcher file exists: rda.cmd on Windows and rda.pl elsewhere,
    // while the commands elsewhere in this class run rda.sh.
    boolean requirementsMet = false;
    Debug("in validation");

    oracleHome = propertiesManager.getProperty("ORACLE_HOME");
    oracleSid  = propertiesManager.getProperty("ORACLE_SID");
    Debug("oracle_home is: " + oracleHome);
    if (StringUtils.notEmpty(oracleHome))
    {
      oracleHome = OsUtils.trimEndingPathChar(oracleHome); // in case the oracleHome is entered with a trailing '/'
      if (StringUtils.isEmpty(oracleSid))
        oracleSid = propertiesManager.getORACLE_SID();
      Debug("oracle_sid is: " + oracleSid);
    }
    
    outputBaseDir = propertiesManager.getOutputDirectory() + File.separatorChar + "rda";
    rdaHome = propertiesManager.getRDA_HOME();
    Debug("rda_home is: " + rdaHome);
    String rdaHome2 = rdaHome + File.separator;
    String command = null;

    if (isWindows)
    {
      command = rdaHome2 + "rda.cmd";
    } //end if
    else
    {
      command = rdaHome2 + "rda.pl";
    }
    File fibbityBippity = new File(command);

    if (fibbityBippity.exists())
    {
      requirementsMet = true;
    } //end if
    else
    {
      requirementsMet = false;
      // Each failed call appends another DA_RDA-00002 event naming the path checked, so repeated
      // calls repeat the entry.
      errorDetailsList = errorObj.addErrorEvent(errorDetailsList, "DA_RDA-00002", new Object[]
          { command });
      logger8.finer("RDA executable missing: " + command);
    } //end else
    return requirementsMet;

  }

  public String getEnvString(String action)
  {
    // Builds the text placed inside -e',...,'. With RDA_ENV in the request, it returns verboseEnv,
    // ocmFlags, any WLS additions and the RDA_ENV value. Without it, it builds connectionString
    // for a local database and appends node, ASM, switch and required-property settings.
    Debug("###In getEnvString() action=" + action);
    StringBuilder envString = new StringBuilder();
    envString.append(verboseEnv);
    envString.append(ocmFlags);

    if (requestArgs.containsKey("RDA_ENV"))
    {
      String rda_env = requestArgs.get("RDA_ENV");
      // Braces in RDA_ENV become double quotes, so {a,b} is passed on as "a,b".
      rda_env = rda_env.replace("{", "\"").replace("}", "\"");
      Debug("###In getEnvString() RDA_ENV=" + rda_env);

      // WLS settings are rebuilt only when RDA_ENV mentions OFM and the action names none of the
      // four profiles listed. The server type is WLS unless SOA or OSB domain or server keys are
      // present, with SOA tested first.
      if ( (rda_env.indexOf("OFM") > -1) && (!((action.indexOf("WebCenter11g") > -1) || (action.indexOf("FM11g_AccessManager") > -1) || (action.indexOf("FM11g_Ecm") > -1) || (action.indexOf("IpmWls11g") > -1))) )
      {
        try
        {
          String serverType =  "WLS";
          
          LinkedHashMap e = (LinkedHashMap) StringUtils.csvStringToHashMap(rda_env);
          Debug("###In getEnvString() Initial mod_e=" + e.toString());
        if ( (rda_env.indexOf("OFM.SOA.T_DOMAINS") > -1) || (rda_env.indexOf("OFM.SOA.T_SERVERS") > -1) )
        {
         serverType = "SOA";
        }
        else if ( (rda_env.indexOf("OFM.OSB.T_DOMAINS") > -1) || (rda_env.indexOf("OFM.OSB.T_SERVERS") > -1) )
        {
          serverType = "OSB";
        } //end if
          // buildWLSRuntimeProperties rewrites the domain and server entries and stores DOMAIN in
          // requestArgs. The rewritten map is appended here, and the original RDA_ENV text is
          // still appended after it, so those keys appear twice in the result. An exception is
          // logged and leaves out only the rewritten part.
          HashMap mod_e = buildWLSRuntimeProperties(e, serverType); //append runtime properties
          
          Debug("### getEnvString modded e:" + mod_e.toString());
          envString.append(StringUtils.convertHashMapToString(mod_e, ","));

        }
        catch (Exception e)
        {
          logger8.severe("Exception: " + "\n" + e);
        }

      }
      //FOR WebCenter
      if (action.indexOf("WebCenter11g") > -1)
      {
        // WebCenter11g gets DOMAIN wc_domain, and every wc_domain@ prefix is removed from the
        // settings.
        requestArgs.put("DOMAIN", "wc_domain");
        rda_env = rda_env.replaceAll("wc_domain@", "");
        Debug(" #### WebCenter11g -e string is: " + rda_env);
      }
      if ( (action.indexOf("FM11g_Ecm") > -1) || (action.indexOf("IpmWls11g") > -1) )
      {
        requestArgs.put("DOMAIN", "wc_domain");
        // For the Ecm and Ipm profiles, the prefix removed is the WEBCENTER_DOMAIN request value
        // followed by @.
        rda_env = rda_env.replaceAll(requestArgs.get("WEBCENTER_DOMAIN") + "@", "");
        Debug(" #### UCM -e string is: " + rda_env);
      }
      if ( (propertiesManager.getProperty("DA_ENV")).equals("AGENT") )
      {
        //Add in the settings to turn off the incident collections
        rda_env = emIncidentParms + rda_env;
        Debug(" #### Adding emIncidentParms=" + rda_env);

      }

      // The RDA_ENV branch returns here and never reaches the database settings below.
      envString.append(rda_env);

      Debug(" returning:" + envString.toString());
      return envString.toString();
    }
    // Database path: connectionString is rebuilt from ORACLE_HOME, ocmFlags and the authentication
    // mode found in sqlnet.ora under that home.
    oracleHome = propertiesManager.getProperty("ORACLE_HOME");
    String daPassword = "";
    
    String repeatUsername = propertiesManager.getProperty("SAVE_REPEAT.ORACLE_DATABASE.DBUSERNAME");
    if (repeatUsername == null || repeatUsername.equals("")) { 
      repeatUsername = "system";
    }
    
    String sqlnetOraFile = oracleHome + File.separatorChar + "network" + File.separatorChar + "admin" + File.separatorChar + "sqlnet.ora";
    boolean is_authentication_service_none = false;
    
    
    Debug("*** " + "sqlnet.ora file: " + sqlnetOraFile);
    
    File sqlnetFileHandle = new File(sqlnetOraFile); 
    
    if (!sqlnetFileHandle.exists()) {
      Debug("*** " + sqlnetOraFile + " does not exist.");
    } else {
      // look for an uncommented AUTHENTICATION_SERVICES setting with NONE
      try {
        List regexmatches;
        // Only lines that are not commented out count, and the first one containing NONE sets the
        // flag. A missing file or a failed search leaves the flag false.
        regexmatches = FileUtils.searchFilePerStringPattern(sqlnetFileHandle, ".*AUTHENTICATION_SERVICE.*", 10, false);
        int size = regexmatches.size();
        Debug("*** " + "calling FileUtils.searchFilePerStringPattern, number of matching entries = " + size);
        for (int ij = 0; ij < size; ij++) {
          String a_line = (String) regexmatches.get(ij);
          Debug("*** " + "matching line: " + a_line);
          if (! a_line.matches("^ *#.*")) { // skip commented lines
            if (a_line.contains("NONE")) {
              is_authentication_service_none = true;
              break;
            }
          }
        }
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }

    Debug("*** " + "authServiceIsNone = " + is_authentication_service_none);
    propertiesManager.isInWallet("REPEAT_WALLET.ORACLE_DATABASE.DBPASSWORD");
    // The REPEAT_WALLET password is preferred; ORACLE_DATABASE.DBPASSWORD is tried only when it is
    // null.
    String rcs_password = propertiesManager.getProperty("REPEAT_WALLET.ORACLE_DATABASE.DBPASSWORD");

    Debug("*** " + "REPEAT_WALLET.ORACLE_DATABASE.DBPASSWORD = " + (rcs_password == null ? "null" : "********"));
    
    if (rcs_password == null) {
      propertiesManager.isInWallet("ORACLE_DATABASE.DBPASSWORD");
      rcs_password = propertiesManager.getProperty("ORACLE_DATABASE.DBPASSWORD");
    }
    
    Debug("*** " + "ORACLE_DATABASE.DBPASSWORD = " + (rcs_password == null ? "null" : "********"));

    // Without a password, the SYSDBA form with the bare / user is used even when NONE was found.
    if (is_authentication_service_none && (rcs_password != null)) 
    {
      // OS authentication is off: connect as system with the repeat password
      connectionString = verboseEnv + "RDA.BEGIN.T_ORACLE_HOME=" + oracleHome + "," + ocmFlags + "DB.DB.B_SYSDBA=0,DB.DB.T_USER=system/" + rcs_password + ",DB.DB.B_LOCAL=1";
    }
    else
    {
      connectionString = verboseEnv + "RDA.BEGIN.T_ORACLE_HOME=" + oracleHome + "," + ocmFlags + "DB.DB.B_SYSDBA=1,DB.DB.T_USER=/,DB.DB.B_LOCAL=1";
    }
    
    if ( (oracleSid != null) && (oracleSid.length() > 0) )
    {
      connectionString = connectionString + ",DB.DB.T_ORACLE_SID=" + oracleSid;
    } //end if
    // A DB_Assessment action also turns the RMAN setting off.
    if (action.indexOf("DB_Assessment") > -1) {
      connectionString = connectionString + ",DB.BR.B_RMAN_IN_USE=0";
    }
    
    String cellNode = null;    
    Debug("action is:" + action);
    if (action.indexOf("CELL_NODE=") > -1) 
    {
      // CELL_NODE keeps its whole comma list, so CELL_NODE=c1,c2 adds T_CELLS=c1,c2. The value ALL
      // adds nothing.
      cellNode = getCommand(action,"CELL_NODE"," ");

      if ( (cellNode != null) && (cellNode.length() > 0) && (!cellNode.equals("ALL")) )
      {
        connectionString = connectionString + ",T_CELLS=" + cellNode;
      } //end if
     
    } //end if
    
    if (action.indexOf("EXL_NODES=") > -1) 
    {
      connectionString = connectionString + ",T_NODE_LOGIN=root";
      // getCommand matches EXL_NODE as a prefix of EXL_NODES= and keeps only the first comma
      // piece, so EXL_NODES=n1,n2 adds T_NODES=n1. ALL adds only the root login setting.
      cellNode= getCommand(action,"EXL_NODE"," ");
      

      if ( (cellNode != null) && (cellNode.length() > 0) && (!cellNode.equals("ALL")) )
      {
        connectionString = connectionString + ",T_NODES=" + cellNode;
      } //end if
     
    } //end if
    
    // append the settings from an RDA_ENV= request line, without the password
    if ( (StringUtils.notEmpty (otherLines) ) && (otherLines.startsWith("RDA_ENV=") ) ) 
    {
        String RdaEnvLine = otherLines.substring("RDA_ENV=".length());
       
        // Only the first line is used. All whitespace is removed, everything from PASS= on is cut,
        // and one trailing comma is dropped. So RDA_ENV=A=1, B=2,PASS=x adds ,A=1,B=2 to
        // connectionString.
        String RdaEnvSplit[] = RdaEnvLine.split("\\r?\\n");
        
        RdaEnvSplit[0] =  RdaEnvSplit[0].replaceAll( "\\s","" ); // Toss ALL White Space
            
        if (  (RdaEnvSplit[0].indexOf("PASS=") > -1) )
        {
          RdaEnvSplit[0] = RdaEnvSplit[0].substring(0, RdaEnvSplit[0].indexOf("PASS=")); // toss cleartext password
        }
        
       // avoid a double ',,' in the env string
       if (RdaEnvSplit[0].charAt(RdaEnvSplit[0].length()-1) == ',') {
        RdaEnvSplit[0] =   RdaEnvSplit[0].substring(0, RdaEnvSplit[0].length()-1);
       }
       
        Debug("### RDA_ENV_SPLIT:" + RdaEnvSplit[0]);
        connectionString = connectionString  + "," + RdaEnvSplit[0];

    }  // end other_lines
    
      
    if (requestArgs.containsKey("ASM_DISTINCT_HOME"))
    {
      // Only the exact value YES gives 1; any other value, including yes, gives 0.
      if ("YES".equals(requestArgs.get("ASM_DISTINCT_HOME")))
        connectionString = connectionString + ",DB.ASM.B_DISTINCT_HOME=1";
      else
        connectionString = connectionString + ",DB.ASM.B_DISTINCT_HOME=0";
    } //end if

    if (requestArgs.containsKey("DB.ASM.D_ORACLE_HOME"))
    {
      connectionString = connectionString + ",DB.ASM.D_ORACLE_HOME=" + requestArgs.get("DB.ASM.D_ORACLE_HOME");
    } //end if
    if (requestArgs.containsKey("DB.ASM.T_ORACLE_SID"))
    {
      connectionString = connectionString + ",DB.ASM.T_ORACLE_SID=" + requestArgs.get("DB.ASM.T_ORACLE_SID");
    } //end if

    // The two switch logins are passed through unchanged, each only when its request key is
    // present.
    if (requestArgs.containsKey("DB.EXA.T_SWITCH_LOGIN")) // pass the Exadata Switch Username
    {
      connectionString = connectionString + ",DB.EXA.T_SWITCH_LOGIN=" + requestArgs.get("DB.EXA.T_SWITCH_LOGIN");
    } //end if

    if (requestArgs.containsKey("OFM.EXL.T_SWITCH_LOGIN")) // pass the Exalogic Switch Username 
    {
      connectionString = connectionString + ",OFM.EXL.T_SWITCH_LOGIN=" + requestArgs.get("OFM.EXL.T_SWITCH_LOGIN");
    } //end if
    
    // The required DA properties for the action are appended last, after a comma, and only when
    // lookupDaProperties returns non-empty text.
    String settings = lookupDaProperties(action);

    if (settings != null && settings.length() > 0)
    {
      Debug("returning :" + hidePassword(connectionString) + "," + settings );
      return connectionString + "," +  settings;
    } //end if
    Debug("returning :" + hidePassword(connectionString));
    return connectionString;

  }
  
  /**
   * The text with the password of a DB.DB.T_USER=user/password setting masked, for logs and messages.
   */
  private static String hidePassword(String text)
  {
    return text == null ? null : text.replaceAll("(DB\\.DB\\.T_USER=[^/,]*/)[^,]+", "$1********");
  }

  public String getWlsDomainRoot(){
    // Returns the first domain folder that WlsComponentsObj lists under the middleware home, or an
    // empty string when there is none. The result is also printed to standard output.
    String domainRoot = "";
    WlsComponentsObj compInfo    =  new WlsComponentsObj();
    List   wlsDomainRoots        =  compInfo.getDomainDirList(propertiesManager.getMwHome());
    if(0 < wlsDomainRoots.size()) domainRoot = (String) wlsDomainRoots.get(0);

    
    System.out.println("WLS DOMAIN PATH:" + domainRoot);

    return domainRoot; 
  }

  public HashMap buildWLSRuntimeProperties(HashMap rda_env, String wtype)
  {
    // Rewrites three keys of the parsed RDA_ENV map in place for the given type (WLS, SOA or OSB)
    // and returns the same map: D_DOMAIN_ROOT, T_DOMAINS as a parenthesised list, and T_SERVERS
    // grouped by domain. Any exception is logged, and the map is returned as far as the rewriting
    // got.
    String wlsDomainDir = "";
    String wlsDomain = "";
    String wlsServer  ="";
    
    try
    {
      Debug("###In buildWLSRuntimeProperties rda_env=" + rda_env + " wtype=" + wtype );
      String wlsDomainKey = "OFM." + wtype + ".D_DOMAIN_ROOT";
      if(rda_env.containsKey(wlsDomainKey)){
        wlsDomainDir  = (String) rda_env.get(wlsDomainKey);
        Debug("FROM SETUP:" + wlsDomainDir);
        if (StringUtils.notEmpty(wlsDomainDir))
        {
          File wlsDomainDirFolder = new File(wlsDomainDir);
          
          // An unreadable domain root is replaced by the first one getWlsDomainRoot finds, which
          // may be an empty string.
          if (!wlsDomainDirFolder.canRead()){
            logger8.finer("Unable to determine the WLS_DOMAIN_ROOT.");
            rda_env.put(wlsDomainKey,getWlsDomainRoot());
          }
          else {
            rda_env.put(wlsDomainKey,wlsDomainDir);
          }
         } 
       }
      
      String wlsdomainsKey = "OFM." + wtype + ".T_DOMAINS";
      Debug("DOMAINS is " + wlsdomainsKey);

      if(rda_env.containsKey(wlsdomainsKey))
      {

        List domainList;

        String aDomain = (String) rda_env.get(wlsdomainsKey);

        Debug("aDomain is " + aDomain);

        domainList = StringUtils.makeStringToList(aDomain);
        
        // the domains are passed as a parenthesized list: (domain1,domain2)
        String o =   "(";
      
      // Several domains are joined with commas inside parentheses, so d1 and d2 give (d1,d2); a
      // single entry is wrapped as written. Either result is also stored as DOMAIN in requestArgs,
      // where getDaStreamProperties reads it.
      if (domainList.size() > 1) 
      {
        String listasString = domainList.toString();     
          
        for(int i = 0; i < domainList.size(); i++ )
            {             
              if (i > 0 )  {
                o += ",";          
              }
              String aValue = (String)domainList.get(i);
              wlsDomain =  aValue;
              Debug("WLS DOMAIN NAME:" + wlsDomain);
              o +=  wlsDomain;
            }
        String oo = o + ")";
        
        Debug("###In buildWLSRuntimeProperties " + wlsdomainsKey + "=" + oo);
        rda_env.put(wlsdomainsKey,oo);
        //now put the domains in the requestArgs list
        requestArgs.put("DOMAIN",oo);
      }
      else
      {
        o +=  aDomain;
        String oo = o + ")";
        Debug("###In buildWLSRuntimeProperties " + wlsdomainsKey + "=" + oo);
        rda_env.put(wlsdomainsKey,oo);
        requestArgs.put("DOMAIN",oo);
      }

      }

      String wlsservernamesKey = "OFM." + wtype + ".T_SERVERS";
      if(rda_env.containsKey(wlsservernamesKey))
      {

        Debug("#### Dana FROM rda_env:" + wlsservernamesKey);   
        String o = "{"; // braces around the T_SERVERS value
        String wlsServerCurrent = ""; 
        String wlsDomainCurrent ="";
        String wlsServerDomain = "";
        String  wlsServerList= (String) rda_env.get(wlsservernamesKey);
        Debug("FROM SETUP: " + wlsServerList);
        List serverList = StringUtils.makeStringToList(wlsServerList);
        if (StringUtils.notEmpty(wlsServerList)){
          // entries are of the form domain@server
          String[] temp;
          List<String> eleList = new ArrayList<String>();
          Debug("serverList size is " + serverList.size());
          
          // Entries have the form domain@server. The domain part of each entry is collected and
          // duplicates are dropped through a HashSet, so the order of domains in the result is not
          // fixed.
          for (int i = 0; i < serverList.size(); i++ ) 
          {           
              wlsServerCurrent = (String)serverList.get(i);
              temp = wlsServerCurrent.split("@");  
              if (temp.length > 0){
                 eleList.add(temp[0]);
              }
          } 
          
          //Remove duplicates
          List<String> listWithoutDuplicates = new ArrayList<String>(new HashSet<String>(eleList));

          // Each domain becomes name=>(servers), with its servers in list order, so
          // d1@s1,d1@s2,d2@s3 gives {d1=>(s1,s2),d2=>(s3)}, though the domains may come in another
          // order. An entry without @ throws inside the try, which ends that domain's server list
          // early; the closing parenthesis is still added.
          for (int i = 0; i < listWithoutDuplicates.size(); i++ ) 
          {
            wlsServerDomain =   listWithoutDuplicates.get(i);

            if ( i > 0 )
            {
              o += ",";
            }   
          
            o += wlsServerDomain + "=>(";
            Debug("### WLS DOMAIN NAME:" + wlsServerDomain);
            try
            {
              Debug("WLS SERVERS:" + serverList.toString());
              // iString stays 1 until the first server is written, so commas go only between
              // servers.
              int iString = 1; //no comma before the first server
              for (int s = 0; s < serverList.size(); s++ ) 
              {
                Debug(" S = " + s);
                wlsServerCurrent =   (String )serverList.get(s);
                temp = wlsServerCurrent.split("@"); 
                if (temp.length > 0)
                {
                  wlsDomainCurrent = temp[0];
                  Debug("WLS SERVER DOM:" + wlsDomainCurrent);
                  if (wlsDomainCurrent.equals(wlsServerDomain)) {
                    Debug("###  s= " +  s + " server = " + temp[1].toString());
                    if (  iString ==  0 )
                    {
                       o += ",";
                    }
                    iString = 0;
                    o += temp[1];
                    Debug("WLS SERVER:" + o);  
                 }
               }  //end if
              } // end for servers in list
            } // end Try
            catch (Exception e)
            {
            }
            
            o +=  ")";

          } // end for domainsNames in list
          
          //Now put in the Closing Brace
          o +=  "}";
        } // end if length
          
          String oo = o;
          Debug("###In buildWLSRuntimeProperties " + wlsservernamesKey + "=" + oo);
          rda_env.put(wlsservernamesKey,oo);
        } // end if key 
        } catch(Exception e)
        {
          logger8.severe("Unhandled Exeception in buildWLSRuntimeProperties \n" +  e);
        }

   
    Debug( "###buildWLSRuntimeProperties:" + rda_env );
    return rda_env;

  } 

  public String lookupDaProperties(String action)
  {
    // Turns the DA-stored required properties for the action into key=value settings. Values are
    // trimmed and upper-cased for the check, so Y becomes 1 and N becomes 0; keys starting with
    // stream are skipped.
    Hashtable settings = null;
    settings = getCommandProperties("rda", action);    
    if (settings.isEmpty())
      return ""; // return empty string
    String rv;
    String key;
    String value;
    Hashtable ret = new Hashtable();

    Enumeration enuKey = settings.keys();
    while (enuKey.hasMoreElements())
    {

      key = (String) enuKey.nextElement();
      value = (String) settings.get(key);
      Debug("-e " + key + " : " + settings.get(key));
      if (!key.startsWith("stream")) 
      { // Strip out stream values
        Debug( key + " : " + settings.get(key) + "x");

        if ("Y".equals(value.toUpperCase().trim()))
        { // value may have trailing blanks
          ret.put(key, "1");
        } //end if
        else if ("N".equals(value.toUpperCase().trim()))
        {
          ret.put(key, "0");
        } //end else if
        else
        {
          ret.put(key, value);
        } //end else
      } //end if for non-stream values
    } //end while

    String finalStuff = CollectionUtils.getHashTable(ret);

    //trims off any leading space, then separates the settings with commas
    Debug("RDA#lookupDaProperties() final string is " + finalStuff);
    // The joined text from CollectionUtils.getHashTable has its spaces turned into commas, so a
    // space inside a value splits that value as well.
    return finalStuff.trim().replaceAll(" ", ",");
  }

  public String getDaStreamProperties(String action)
  {
    
    // Builds the stdin credential block: DBI_USER_/DBI_PASS_ line pairs whose passwords pass
    // through StringUtils.StrUUencoderJDK15, closed by a #EOF line. Branches are tested in order,
    // first on the action text and then on RDA_ENV, so an action matched early wins even when
    // RDA_ENV mentions OFM. A branch with nothing to add returns just #EOF.
    Debug("#### IN getDaStreamProperties with:" + action);
    StringBuffer sb = null;
    String rdaEnv = "";
    if (requestArgs.containsKey("RDA_ENV")) {
      rdaEnv = requestArgs.get("RDA_ENV");
      rdaEnv = rdaEnv.replace("{", "\"").replace("}", "\"");
    }
    
    // A remote database (DB.B_LOCAL=0 in the action) gets one pair, user@oracle@SID, built from
    // the DB.DB.T_USER and DB.DB.T_ORACLE_SID entries of RDA_ENV and the request's
    // ORACLE_DATABASE.DBPASSWORD. Missing values stay empty strings.
    if (action.contains("DB.B_LOCAL=0"))
    {
    String name = "";
    String user = "";
    String pass = "";
    sb = new StringBuffer();
    HashMap mod_e = (HashMap) StringUtils.csvStringToHashMap(rdaEnv);
    if (mod_e.containsKey("DB.DB.T_ORACLE_SID"))
    {
      name = (String) mod_e.get("DB.DB.T_ORACLE_SID");
    }
    if (mod_e.containsKey("DB.DB.T_USER"))
    {
      user = (String) mod_e.get("DB.DB.T_USER");
    }
    if (requestArgs.containsKey("ORACLE_DATABASE.DBPASSWORD"))
    {
      pass = requestArgs.get("ORACLE_DATABASE.DBPASSWORD");
    }
    try
    {
      sb.append("DBI_USER_DA001='" + user + "@" + "oracle" + "@" + name + "'" + "\n" + "DBI_PASS_DA001=" + "'" + 
          StringUtils.StrUUencoderJDK15(pass, "") + "'" + "\n" + "#EOF");
    }
    catch (Exception e)
    {
      logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
    }
    return sb.toString();
    }
    
   else if (action.contains("run_profile=CloudControl12c") || action.contains("run_module=NET,OS,PROF,INST,AGT")) 
   {
    // CloudControl12c runs and the NET,OS,PROF,INST,AGT module list always send the fixed
    // repository user line. The password line is added only when EM.SYSMANPASSWORD is non-empty.
    String rcs_password = "";
    sb = new StringBuffer();
    sb.append("DBI_USER_DA001='EM_REPOS_USER@pseudo@db'" + "\n");
    String admin_password = requestArgs.get("EM.SYSMANPASSWORD");
    try
    {
      if (StringUtils.notEmpty(admin_password) )
      {
        sb.append( "DBI_PASS_DA001=" + "'" + StringUtils.StrUUencoderJDK15(admin_password, "") + "'" + "\n" );
      }
    }
    catch (Exception e)
    {
      logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
    }
    sb.append("#EOF");
    return sb.toString();    
   } else if ( ( action.contains("run_hcve=EM:Aoem121") && action.contains("PASS=") ) ) {
    sb = new StringBuffer();
    sb.append(makeNetDBCredential());
    sb.append("#EOF");
    return sb.toString(); 
   } else if (action.contains("run_profile=FM11g_Identity")){
     sb = new StringBuffer();
     if (requestArgs.containsKey("ODS_OIDDB_PASS"))
     {
        sb.append(makeODSCredential());
     }
     if (requestArgs.containsKey("OID_ORCLADMIN_PASS"))
     {
        sb.append(makeOIDCredential());
     }
     sb.append("#EOF");
     return sb.toString();
      
   } else if (action.contains("run_profile=GlassFishServer")) {
     sb = new StringBuffer();
     if (requestArgs.containsKey("GFS_PASS"))
     {
      sb.append(makeGFSCredential());
     }
     sb.append("#EOF");
     return sb.toString();
     
   } else if ((rdaEnv.indexOf("OFM") > -1)) {    
    Debug("#### W_TYPE");
    if ( ( (rdaEnv.indexOf("OFM.SOA.W_TYPE=ON") > -1) ||  
           (rdaEnv.indexOf("OFM.OSB.W_TYPE=ON") > -1) ||  
           (rdaEnv.indexOf("OFM.WC.W_TYPE=ON") > -1)  ||  
           (rdaEnv.indexOf("OFM.WLS.W_TYPE=ON") > -1)    
        ))
    {
            Debug("#### W_TYPE = ON");
            String domain = "";
            String user = "";
            String pass = "";
            domain = requestArgs.get("DOMAIN");
            user = requestArgs.get("USER");
            pass = requestArgs.get("PASS");
            sb = new StringBuffer();
            
            // Without both a domain and a user, the block is just #EOF.
            if (StringUtils.notEmpty(domain))  {
              if (StringUtils.notEmpty(user)) {
                List domainList = StringUtils.makeStringToList(domain);

                Debug("#### IN getDaStreamProperties domainList:" + domainList);
                // one credential pair per domain
                if (domainList.size() > 1) 
                {
                  String name = domainList.toString();

                  // Several domains get one pair each, numbered from 1 in list order, and each
                  // domain has its parentheses stripped. The labels here are DBI_USER_001,
                  // DBI_USER_002 and so on, without DA, and all pairs share the one PASS value.
                  for (int i = 0; i < domainList.size(); i++ )
                  {
                    String aDomain =   (String) domainList.get(i);                                                             
                    int  mGroup = ( ( i + 1 ) );
                    String dbi_User =  "DBI_USER_" + String.format("%03d", mGroup);
                    String dbi_Pass =  "DBI_PASS_" + String.format("%03d", mGroup);
                    try
                    {
                      sb.append(dbi_User + "=" + "'" + user + "@" + "wls" + "@" + aDomain.replace("(", "").replace(")", "") + "'" + "\n" + dbi_Pass + "=" + "'" + StringUtils.StrUUencoderJDK15(pass, "") + "'" + "\n");
                    } catch (Exception e)
                    {
                      logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
                    }                    
                  } // end for        
                 
                 if (requestArgs.containsKey("system_oracle_SID"))
                 {
                   sb.append(makeDBCredential(action));
                 }
               
                  if (requestArgs.containsKey("SOA_SOAINFRA_CONNECTION"))
                 {
                  sb.append(makeNetDBCredential());
                 }
               
                  if (requestArgs.containsKey("ODS_OIDDB_PASS"))
                 {
                  sb.append(makeODSCredential());
                 }
                 if (requestArgs.containsKey("OID_ORCLADMIN_PASS"))
                 {
                  sb.append(makeOIDCredential());
                 }
               
                  sb.append("#EOF");
                
                //Single Domain Branch
                } else {
                    // A single domain gets pair DA001. The SOA, DEV_WEBCENTER (DA002), database,
                    // ODS and OID pairs follow when their request keys are present.
                    try {
                     sb.append("DBI_USER_DA001=" + "'" + user + "@" + "wls" + "@" + domain.replace("(", "").replace(")", "") + "'" + "\n" + "DBI_PASS_DA001=" + "'" + StringUtils.StrUUencoderJDK15(pass, "") + "'" + "\n");
                    } catch (Exception e)
                    {
                      logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
                    }
                    if (requestArgs.containsKey("SOA_SOAINFRA_CONNECTION")) {
                     sb.append(makeNetDBCredential());
                    } 
                String webcenterConnection = requestArgs.get("DEV_WEBCENTER_CONNECTION");
        
                if (StringUtils.notEmpty(webcenterConnection)) {
                  try
                    {
                      sb.append("DBI_USER_DA002=" + "'" + "DEV_WEBCENTER" + "@" + "oracle" + "@" + requestArgs.get("DEV_WEBCENTER_CONNECTION") + "'" + "\n" + "DBI_PASS_DA002=" + "'" +  StringUtils.StrUUencoderJDK15(requestArgs.get("DEV_WEBCENTER_PASS"), "") + "'" + "\n");
                    }
                catch (Exception e)
                {
                  logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
                }
                }      
                if (requestArgs.containsKey("system_oracle_SID"))
                {
                  sb.append(makeDBCredential(action));
                }    
                if (requestArgs.containsKey("ODS_OIDDB_PASS"))
               {
                sb.append(makeODSCredential());
               }
               if (requestArgs.containsKey("OID_ORCLADMIN_PASS"))
               {
                sb.append(makeOIDCredential());
               }              
                sb.append("#EOF");
                Debug("#### getDaStreamProperties wlsSB is: " + sb);
                }
                return sb.toString();
              }
              return "#EOF";
            }
            return "#EOF";
    }
    else
    {
      // With W_TYPE off, the first of these that applies builds the block: the SOA connection, the
      // FM11g_WlsIdentity directory credentials, or the FM11g_AccessManager domain credential.
      if (requestArgs.containsKey("SOA_SOAINFRA_CONNECTION"))
      {
        Debug("making the sb when type=off");
        sb = new StringBuffer();
        sb.append(makeNetDBCredential());
        sb.append("#EOF");
        return sb.toString();
      }
      if (action.contains("run_profile=FM11g_WlsIdentity"))
      {
        sb = new StringBuffer();
        if (requestArgs.containsKey("ODS_OIDDB_PASS"))
        {
          sb.append(makeODSCredential());
        }
        if (requestArgs.containsKey("OID_ORCLADMIN_PASS"))
        {
          sb.append(makeOIDCredential());
        }
        sb.append("#EOF");
        return sb.toString();
      }
      if (action.contains("run_profile=FM11g_AccessManager"))
      {
        sb = new StringBuffer();
        String user = "";
        String pass = "";
        if (requestArgs.containsKey("USER"))
        {
          user = requestArgs.get("USER");
        }
        if (requestArgs.containsKey("PASS"))
        {
          pass = requestArgs.get("PASS");
        }
        // The domain name is taken from the OFM.OAM.D_DOMAIN_HOME entry of RDA_ENV through
        // StringUtils.getLastDirFromPath. User, password and domain must all be non-empty for a
        // pair to be written.
        String domainName = StringUtils.getLastDirFromPath(getCommand(rdaEnv, "OFM.OAM.D_DOMAIN_HOME", ","));
        if (StringUtils.notEmpty(user) && StringUtils.notEmpty(pass) && StringUtils.notEmpty(domainName))
        {
          sb.append(makeWLSCredential(user, pass, domainName));
        }
        sb.append("#EOF");
        return sb.toString();
      }
      return "#EOF";
    }
      } else if ((action.contains("run_hcve=BI:Aepm1112s"))) {
        Debug("making the hcveSB");
        sb = new StringBuffer();
        sb.append(makeNetDBCredential());
        sb.append("#EOF");
        return sb.toString();
      } else if ((action.contains("run_hcve=OFM:Pwls"))) {  
        Debug("action is " + action);
       sb = new StringBuffer();
       String rdasettings = "";
        // For OFM:Pwls, the domain, user and PASS come from the RDA_ENV= request line, not from
        // requestArgs. The domain keeps only what StringUtils.getLastPartOfPath returns, and PASS
        // is read from space-separated tokens, up to the first comma.
        if (StringUtils.notEmpty(otherLines) && otherLines.startsWith("RDA_ENV=") )  {
          rdasettings = otherLines.substring("RDA_ENV=".length());
        }
        
        String domainString = getCommand(rdasettings,"COL/TOOL.HCVE.OFM.WLS.D_DOMAIN",",");
        
    domainString = StringUtils.getLastPartOfPath(domainString);
    Debug("Domain is " + domainString);
     String user  = getCommand(rdasettings,"COL/TOOL.HCVE.OFM.WLS.T_USER",",");
     Debug("User is " + user);
     String pass =  getCommand(rdasettings,"PASS"," ");
     Debug("PASS is " + (pass == null ? "null" : "********"));
     
      if ((domainString != null) && (domainString.length() > 0)) {
        if ((user != null) && (user.length() > 0)) {
          try
          {
            sb.append("DBI_USER_DA001=" + "'" + user + "@" + "wls" + "@" + domainString + "'" + "\n" + "DBI_PASS_DA001=" + "'" +
              StringUtils.StrUUencoderJDK15(pass, "") + "'" + "\n" + "#EOF");
          }
          catch (Exception e)
          {
            logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
          }
          Debug("#### getDaStreamProperties wlsSB is: " + sb);
          return sb.toString();
        }
    return "#EOF";
      }
     return "#EOF";
        } else {
      Debug("In default else branch getDaStreamProperties");
      // Default branch: the wallet properties for the action, plus any celladmin, system and apps
      // passwords from the request. Keys ending in @SID give database pairs, and keys ending in
      // @IP give one pair per host. Both are numbered from DA001 upward in Hashtable order, which
      // is not fixed.
      Hashtable key_value_pair = new Hashtable();
      key_value_pair = propertiesManager.getWalletProperties("rda", action);

      if (requestArgs.containsKey("celladmin@host@IP"))
      {
        key_value_pair.put("celladmin@host@IP", requestArgs.get("celladmin@host@IP"));
      } //end if
      if (requestArgs.containsKey("system_oracle_SID"))
      {
        key_value_pair.put("system@oracle@SID", requestArgs.get("system_oracle_SID"));
      }
      if (requestArgs.containsKey("apps_oracle_SID"))
      {
        // The apps key is built from APPS_USERNAME, so APPS_USERNAME=apps gives the key
        // apps@oracle@SID.
        key_value_pair.put(requestArgs.get("APPS_USERNAME")+"@oracle@SID", requestArgs.get("apps_oracle_SID"));

      } //end if

      String key = "";
      String value = "";

      sb = new StringBuffer();
      StringBuffer DBI_KEY_VALUE = new StringBuffer();
      
      // With no properties at all, the block is just #EOF.
      if (key_value_pair.isEmpty())
      {
        Debug("in stream(), no properties found");
        return "#EOF";
      } //end if
      Debug("ht is " + CollectionUtils.getHashTable(key_value_pair));
      int l = 0;
      Enumeration enuKey = key_value_pair.keys();
      while (enuKey.hasMoreElements())
      {
        key = (String) enuKey.nextElement();
        
        value = (String) key_value_pair.get(key);
        String pass = "";
        try
        {
           pass =  StringUtils.StrUUencoderJDK15(value, "");
        }
        catch (Exception e)
        {
          logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }
        if (key.endsWith("@SID"))
        {
          // database credentials
          DBI_KEY_VALUE.setLength(0);
          // SYSBDA_AUTHORIZED_USERNAME, when present, replaces the user part, and the SID comes
          // from the request's SID or else the ORACLE_SID property. So key system@oracle@SID with
          // SID=db1 gives system@oracle@db1.
          if (requestArgs.containsKey("SYSBDA_AUTHORIZED_USERNAME"))
          {
            DBI_KEY_VALUE.append(requestArgs.get("SYSBDA_AUTHORIZED_USERNAME")+"@oracle");
          } else {
            DBI_KEY_VALUE.append(key.substring(0,key.indexOf("@SID")));
          }
          if (requestArgs.containsKey("SID"))
          {
            DBI_KEY_VALUE.append("@"  + requestArgs.get("SID"));
          } else {
           
            DBI_KEY_VALUE.append("@" + propertiesManager.getProperty("ORACLE_SID"));
          }
          
          l++;
          sb.append("DBI_USER_DA00" + l + "=" + "'" + DBI_KEY_VALUE.toString() + "'" + "\n" + "DBI_PASS_DA00" + l + "=" + "'" + pass + "'" + "\n");

        }
        else if (key.endsWith("@IP"))
        {
          Debug("key ends with @IP branch");
          ArrayList hostIPs = new ArrayList();
          // @IP keys take the compute nodes for EXL_NODES actions and the cell nodes otherwise,
          // plus any CELL_NODE list on a run_profile request. Every host gets the same password.
          if (action.indexOf("EXL_NODES=") > -1)
          {            
            hostIPs = propertiesManager.getExadataHosts("COMPUTE_NODE","");            
          }
          else { 
            Debug("get CELL_NODES for EXA");
            hostIPs = propertiesManager.getExadataHosts("CELL_NODE","");
            Debug("hostIPs size is: " + hostIPs.size());
          }
          // add the cell nodes given in the request
          if (action.indexOf("run_profile=") > -1 && requestArgs.containsKey("CELL_NODE") )
          {
            if (requestArgs.containsKey("CELL_NODE") ) {
               
               String[] otherTNodes = requestArgs.get("CELL_NODE").split(",");
               if (otherTNodes.length > 0)
               {
                 for (int o = 0; o < otherTNodes.length; o++)
                 {
                   Debug(otherTNodes[o]);
                   hostIPs.add(otherTNodes[o]);
                 } //end for
               } //end if
             } //end if
          } // end if
          Debug("hostIPs size is: " + hostIPs.size());
          if (hostIPs != null && hostIPs.size() > 0)
          {

            for (int m = 0; m < hostIPs.size(); m++)
            {
              DBI_KEY_VALUE.setLength(0);
              // The user part is the key up to @IP, so celladmin@host@IP with host h1 gives
              // celladmin@host@h1.
              DBI_KEY_VALUE.append(key.substring(0,key.indexOf("@IP")));
              DBI_KEY_VALUE.append("@" + (String)hostIPs.get(m)); 
              l++;
              sb.append("DBI_USER_DA00" + l + "=" + "'" + DBI_KEY_VALUE.toString() + "'" + "\n" +
                    "DBI_PASS_DA00" + l + "=" + "'" + pass + "'" + "\n");
            } //end for
            
          } //end if

        } //end else if
        
      }//end while
      sb.append("#EOF");

      Debug("#### getDaStreamProperties is " + sb.toString());
      return sb.toString();
          
    }
  }

  public String getCommand(String action)
  {
    // Returns the value of the first space-separated token, so run_profile=DB-OLTP -collect_ocm
    // gives DB-OLTP.
    Debug("---BEGIN getCommand, action=" + action);
    String c = "";
    String[] b1 = null;
    String[] b2 = null;
    String ret = null;
    b1 = OsUtils.SplitData(action, " ");
    b2 = OsUtils.SplitData(b1[0], "=");
    
    Debug("FOUND: " + b2[1] + "X");
    
    if (b2[1] != null)
     
        ret = b2[1];
    Debug("returning ret=" + ret);
    return ret;
  }
  
  public String getCommand(String s, String f, String d)
  {
    // Finds the first d-separated token that starts with f and returns its value after the =. For
    // CELL_NODE the whole value is kept; for any other key only the part before the first comma,
    // so EXL_NODE on EXL_NODES=n1,n2 gives n1. Matching is by prefix, so PASS also matches a token
    // such as PASSWORD=.
    String t[] = OsUtils.SplitData(s, d);
    String temp = null;
    for(int i = 0; i < t.length; i++ )
    {
      if(t[i].startsWith(f) )
      {
        temp = t[i];
        break;
      }
    }
    String p[] = OsUtils.SplitData(temp, "=");
    String c = "";
    
    if ("CELL_NODE".equals(f)) {
      if (p[1] != null) {
        c = p[1];
      }
    } else {
      String b1[] = OsUtils.SplitData(p[1], ",");
      if (b1[0] != null) {
          c = b1[0];
      }
      
    }
    
    return c;

  }  

  public String getOutputDirName(String action)
  {
    // Folder name for view requests. For module lists, commas become underscores, so OS,LOG gives
    // OS_LOG; other actions use the value unchanged. Case is kept here, and viewExistingOutput
    // lower-cases it.
    Object obj = null;
    String command1 = null;
    String dirName1 = null;

    if (action.indexOf("run_module") >= 0)
    { 
      command1 = getCommand(action);
      dirName1 = command1.replaceAll(",", " ");
      dirName1 = dirName1.replaceAll(" ", "_");
    } else {
      dirName1 = getCommand(action);
      }

    return dirName1;
  }

  
  public String getRdaZipFilename (File directory)
  {
    // Returns the first entry of the folder, in File.list order, whose name starts with RDA or
    // with the short host name and ends in one of the listed archive extensions. It is empty when
    // nothing matches or the folder cannot be read.
    String theFile = "";
    String dummy = "X";
    String testFolder = propertiesManager.getHostName();
    logger8.finer("longHostName is " + testFolder);
    // Only the text before the first dot is kept, so hostA.domainB gives hostA.
    if (testFolder.indexOf(".") > -1) {
      String[] hostArray = testFolder.split("\\.");
      logger8.finer("hostArray is " + Arrays.toString(hostArray));
      testFolder = hostArray[0];  
    }
    
    logger8.finer("hostName is " + testFolder);
    
    // the package name begins with RDA or with the short host name
    if (directory.canRead())
    {
      String[] list = directory.list();
      for (int n = 0; n < list.length; n++)
      {
        if ( (list[n].startsWith("RDA")) || (list[n].startsWith(testFolder)) )
        {
          if ( (list[n].endsWith(".zip")) || (list[n].endsWith(".jar")) || (list[n].endsWith(".tar")) || (list[n].endsWith(".tar.Z")) || 
                  (list[n].endsWith(".tar.gz")) || (list[n].endsWith(".tar.xz")) )
          {
            theFile = list[n]; // entire file name is here
            break;
          }
        }
      } //end for
    } //end if
    else
    {
      logger8.log(Level.SEVERE, "ERROR: getRdaZipFilename file not found: " + theFile);
      theFile = "";

    } //end else
    return theFile;

  }

  public String xgetSummary(String summaryType)
  {
    // Same -cv run and reply rules as getSetupStatus, differing only in the warning text;
    // getSummary reads the index files instead.
    if (!validateRequirements())
    {
      return "WARNING: Unable to locate the rda executable. Please verify that\n"
                       + "RDA is installed properly and has proper permissions.";
    } //end if
    OsUtils utils = new OsUtils();
    RunOSCommandObj obj = null;
    String[] daEnvironmentVariables = null;
    utils.setWaitBreak(6000);
    String[] oScommands = null;

    utils.setUseShell(false);
    boolean check = false;
    File rdaBin = new File(rdaHome);
    if ( (rdaBin.canRead()) && (rdaBin.isDirectory()) )
    {
      check = true;
    }
    if (check == false)
    {
      return "WARNING: Cannot get RDA status, not found where expected: " + rdaBin.getAbsolutePath();
    }

    if (isWindows)
    {

      Debug("\nCheck RDA Setup: " + rdaHome + "\\rda.cmd -cv");
      oScommands = new String[]
        { rdaHome + "\\rda.cmd -cv", };
      try
      {
        obj = utils.runOSCommand(oScommands, daEnvironmentVariables, rdaHome);
      }
      catch (IOException ioException)
      {
        logger8.log(Level.SEVERE, "ERROR: IOException running command: " + StringUtils.nullDereference(oScommands[0]) + ", Exception: "
                         + ioException);

      } //end catch
      catch (Exception exception)
      {
        logger8.log(Level.SEVERE, exception.getMessage() + " with stack: " + exception.getStackTrace()[0].getMethodName());
      } //end catch
    } //end if
    else
    {
      utils.setUseShell(true);

      Debug("\nCheck RDA Setup: " + rdaHome + "/rda.sh -cv");
      oScommands = new String[]
        { rdaHome + "/rda.sh -cv", };
    } //end else

    try
    {
      obj = utils.runOSCommand(oScommands, daEnvironmentVariables, rdaHome + File.separatorChar);
    }
    catch (IOException ioException)
    {
      logger8.log(Level.SEVERE, "ERROR: IOException running command: " + StringUtils.nullDereference(oScommands[0]) + ", Exception: "
                       + ioException);

    } //end catch
    catch (Exception exception)
    {
      logger8.log(Level.SEVERE, exception.getMessage() + " with stack: " + exception.getStackTrace()[0].getMethodName());
    } //end catch

    if (obj.getExitvalue() > 0)
    {
      return obj.getStdOut() + "\n: WARNING: " + obj.getErrorMsg();
    }
    if (obj.getStdOut() != null)
    {
      logger8.info("RdaApplicaitonImpl() SUCCESS running rda.cmd " + StringUtils.nullDereference(oScommands[0]) + ", Exit value: "
                       + obj.getExitvalue());
      Debug("SUCCESS STD.ERR: " + obj.getErrorMsg() + "");
      Debug("SUCCESS STD.OUT: " + obj.getStdOut() + "");
      return "RDA Setup: \n" + obj.getStdOut();

    } //end if
    else if (obj.getExitvalue() == -1)
    {
      logger8.warning("WARNING: Timeout waiting on command: " + StringUtils.nullDereference(oScommands[0]) + "");
      return "WARNING: Timeout waiting on command: " + oScommands[0].toString();

    } //end if
    else
    {
      StringBuffer errorMessage = new StringBuffer("ERROR: RdaApplicaitonImpl STD.ERROR:\n");
      errorMessage.append(obj.getErrorMsg());
      errorMessage.append("\nSTD.OUT:\n");
      errorMessage.append(obj.getStdOut());
      errorMessage.append("\nEXIT.CODE:\n");
      errorMessage.append(obj.getExitvalue());
      logger8.log(Level.SEVERE, errorMessage.toString());
      if (verbose == true)
        System.out.println("##### STD.ERROR: " + obj.getErrorMsg());
      return "WARNING: Issue running rda getSummary Note: If std.error is null with not output, Std.error: " + obj.getErrorMsg()
                       + "\n Std.out: " + obj.getStdOut();
    }
  } //end method xgetSummary()

  public StringBuffer makeNetDBCredential()
  {
    // Labels start at DA200 and rise by one for each pair added: the DEV_WEBCENTER connection, the
    // SOA_SOAINFRA connection, then a connection from the RDA_ENV= request line. With all three
    // present they are DA200, DA201 and DA202.
    StringBuffer sb= new StringBuffer();
    int s = 200;
    
    if (requestArgs.containsKey("DEV_WEBCENTER_CONNECTION"))
    {
    try
    {
      sb.append("DBI_USER_DA" + s + "=" + "'" + "DEV_WEBCENTER" + "@" + "oracle" + "@" + requestArgs.get("DEV_WEBCENTER_CONNECTION") + "'" + "\n" + "DBI_PASS_DA" + s + "=" + "'" +  StringUtils.StrUUencoderJDK15(requestArgs.get("DEV_WEBCENTER_PASS"), "") + "'" + "\n");
    }
    catch (Exception e)
    {
      logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
    }
    s++;
    }
    
    
    if (requestArgs.containsKey("SOA_SOAINFRA_CONNECTION"))
    {
    try
    {
      sb.append("DBI_USER_DA" + s + "=" + "'" + "SOA_SOAINFRA" + "@" + "oracle" + "@" + requestArgs.get("SOA_SOAINFRA_CONNECTION") + "'" + "\n" + "DBI_PASS_DA" + s + "=" + "'" +  StringUtils.StrUUencoderJDK15(requestArgs.get("SOA_SOAINFRA_PASS"), "") + "'" + "\n");
    }
    catch (Exception e)
    {
      logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
    }
    s++;
  } //end if
    
  // connection used by the HCVE tests, taken from the RDA_ENV= request line
  if (requestArgs.containsKey ("other_lines") ) 
  {
      String RdaEnvLine = "";
      if ( (StringUtils.notEmpty (otherLines) ) && (otherLines.startsWith("RDA_ENV=") ) ) 
    {
        RdaEnvLine = otherLines.substring("RDA_ENV=".length());
        HashMap RdaEnvIntro = (HashMap) StringUtils.csvStringToHashMap(RdaEnvLine);
        Debug("rdaEnv is: " + RdaEnvLine);
        Debug("hashEnv is: " + RdaEnvIntro.toString());
        Debug("hash map size is: " + RdaEnvIntro.size());

      String user = "";
      String SID = "";
      String pass = "";
      
      // The EM W_TYPE key selects the EM.OEM user and SID entries; otherwise the BI.EPM ones are
      // used. This pair is written as user@SID, with no middle field.
      if (RdaEnvIntro.containsKey("COL/TOOL.HCVE.EM.OEM.W_TYPE"))
       {
      user = (String)RdaEnvIntro.get("COL/TOOL.HCVE.EM.OEM.T_USER");
      SID = (String)RdaEnvIntro.get("COL/TOOL.HCVE.EM.OEM.T_SID"); 
      pass =  (String)RdaEnvIntro.get("PASS");
       }
      else
       {
       user = (String)RdaEnvIntro.get("COL/TOOL.HCVE.BI.EPM.T_USER");
       SID = (String)RdaEnvIntro.get("COL/TOOL.HCVE.BI.EPM.T_SID"); 
       pass =  (String)RdaEnvIntro.get("PASS");
       }
        Debug("Username is " + user);
        Debug("SID is " + SID);
        Debug("Pass is  " + (pass == null ? "null" : "********"));
      
        try
        {
        sb.append("DBI_USER_DA" + s + "=" + "'" + user + "@" + SID + "'" + "\n" + "DBI_PASS_DA" + s + "=" + "'" +
          StringUtils.StrUUencoderJDK15(pass, "") + "'" + "\n");
        } catch (Exception e) {
        logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName()); 
        }

  s++;
    }  // end if
  }
 return sb;            
}
  
  public StringBuffer makeDBCredential(String action)
  {

    // Combines the wallet properties for the action with system@oracle@SID from the request,
    // numbered from DA101 so the labels differ from the DA001, DA200, DA300 and DA310 labels of
    // the other helpers. Callers invoke it only when system_oracle_SID is in the request, and only
    // @SID keys produce pairs.
    Hashtable key_value_pair = new Hashtable();
    key_value_pair = propertiesManager.getWalletProperties("rda", action);
    StringBuffer sb = new StringBuffer();
    String key = "";
    String value = "";
    StringBuffer DBI_KEY_VALUE = new StringBuffer();
    int l = 0;
    key_value_pair.put("system@oracle@SID", requestArgs.get("system_oracle_SID"));
    Debug("ht is " + CollectionUtils.getHashTable(key_value_pair));
    
    l = 100;
    Enumeration enuKey = key_value_pair.keys();
    while (enuKey.hasMoreElements())
    {
      key = (String) enuKey.nextElement();

      value = (String) key_value_pair.get(key);
      String pass = "";
      try
      {
         pass =  StringUtils.StrUUencoderJDK15(value, "");
      }
      catch (Exception e)
      {
        logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
      }
      if (key.endsWith("@SID"))
      {

        //for SYSDBA credentials
        DBI_KEY_VALUE.setLength(0);
        if (requestArgs.containsKey("SYSBDA_AUTHORIZED_USERNAME"))
        {
          DBI_KEY_VALUE.append(requestArgs.get("SYSBDA_AUTHORIZED_USERNAME")+"@oracle");
        } else {
          DBI_KEY_VALUE.append(key.substring(0,key.indexOf("@SID")));
        }
       
        if (requestArgs.containsKey("SID"))
        {
          DBI_KEY_VALUE.append("@"  + requestArgs.get("SID"));
        } else {
         
          DBI_KEY_VALUE.append("@" + propertiesManager.getProperty("ORACLE_SID"));
        }
        
        l++;
        sb.append("DBI_USER_DA" + l + "=" + "'" + DBI_KEY_VALUE.toString() + "'" + "\n" + "DBI_PASS_DA" + l + "=" + "'" + pass + "'" + "\n");

      }
    }
    return sb;
  }
  
  public StringBuffer makeODSCredential()
  {
    // Writes one pair with the fixed DA300 label for the ODS user when ODS_OIDDB_PASS is present,
    // and nothing otherwise.
    StringBuffer sb = new StringBuffer();
    int l = 300;
    if (requestArgs.containsKey("ODS_OIDDB_PASS"))
      {
        try
        {
          sb.append("DBI_USER_DA" + l + "=" + "'ODS@oracle@OIDDB'" + "\n" + "DBI_PASS_DA" + l + "=" + "'" + StringUtils.StrUUencoderJDK15(requestArgs.get("ODS_OIDDB_PASS"), "") + "'" + "\n");
        }
        catch (Exception e)
        {
          logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }
        l++;
      }
    return sb;
  }

  public StringBuffer makeOIDCredential()
  {
    // Same pattern as makeODSCredential, with the fixed DA310 label for the orcladmin user.
    StringBuffer sb = new StringBuffer();
    int l = 310;
    if (requestArgs.containsKey("OID_ORCLADMIN_PASS"))
      {
        try
        {
          sb.append("DBI_USER_DA" + l + "=" + "'orcladmin@host@OFM:OID'" + "\n" + "DBI_PASS_DA" + l + "=" + "'" + StringUtils.StrUUencoderJDK15(requestArgs.get("OID_ORCLADMIN_PASS"), "") + "'" + "\n");
        }
        catch (Exception e)
        {
          logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }
        l++;
      }
    return sb;
  }

  public StringBuffer makeWLSCredential(String user, String pass, String domain)
  {
    // Writes a fixed DA001 pair for user@wls@domain; a failure while converting the password
    // leaves the buffer empty.
    StringBuffer sb = new StringBuffer();
    
    try
    {
      sb.append("DBI_USER_DA001=" + "'" + user + "@" + "wls" + "@" + domain + "'" + "\n" + "DBI_PASS_DA001=" + "'" + 
           StringUtils.StrUUencoderJDK15(pass, "") + "'" + "\n");
    }
    catch (Exception e)
    {
      logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
    }
    return sb;
  }
  
  public StringBuffer makeGFSCredential()
  {
    // Writes a fixed DA001 pair for the admin user, only when GFS_PASS is present.
    StringBuffer sb = new StringBuffer();
    if (requestArgs.containsKey("GFS_PASS"))
    {
      try
      {
        sb.append("DBI_USER_DA001=" + "'admin@PSEUDO@OFM:GFS'" + "\n" + "DBI_PASS_DA001=" + "'" + StringUtils.StrUUencoderJDK15(requestArgs.get("GFS_PASS"), "") + "'" + "\n");
      }
      catch (Exception e)
      {
        logger8.log(Level.SEVERE, e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
      }
    }
    return sb;
  }

  public Hashtable getCommandProperties(String prefix, String action)
  {
    // Returns null for a null action or for a prefix other than adr, ocm, os or rda, in any case.
    if ( (action == null) || 
         ( (!prefix.toLowerCase().equals("adr")) && (!prefix.toLowerCase().equals("ocm")) && (!prefix.toLowerCase().equals("os")) && 
           (!prefix.toLowerCase().equals("rda"))
         )
       )
      return null;

    String daFields = "";
    String propertyName = "";
    String daPropertyValue = "";
    Object obj = null;
    String actionName = "";
    obj = null;

    if ("rda".equals(prefix.toLowerCase()))
    {
      // For rda, the action name is the first space-separated token, so options after it do not
      // change the property lookup.
      String[] valueArray = OsUtils.SplitData(action, "[ ]");
      actionName = valueArray[0];
    } //end if
    else
    {
      actionName = action;
    }

    ArrayList daPropertyList = propertiesManager.getRequiredProperties(prefix, actionName);
    Hashtable ht = new Hashtable();
    if (daPropertyList.size() > 0)
    {
      for (int ii = 0; ii < daPropertyList.size(); ii++)
      {
        RequiredPropertiesObj rpObj = (RequiredPropertiesObj) daPropertyList.get(ii);
        String storageType = rpObj.getStorageType();
        String propertyKey = rpObj.getDaPropertyName();
        propertyName = rpObj.getPropertyName();
        String properitesStorageLogicFilter = "";
        String identifier = "";

        String[] propSplit = OsUtils.SplitData(propertyKey, "[.]");
        // Each property stored as da is put under the last dot-separated part of its DA name, so
        // a.b.C becomes C. Two properties with the same last part overwrite each other.
        String tail = propSplit[propSplit.length - 1]; // last part of the property name

        if ("da".equalsIgnoreCase(storageType))
        {
            if ( (propertyName != null) && (propertyName.length() > 0) )
            {
              ht.put(tail, propertiesManager.getDynamicProperties(propertyName));
            } //end if
            else
            {
              // Without a property name, the value is the text after = in the first
              // findDaProperties match. Wallet-stored entries add nothing here;
              // getDaStreamProperties reads them through getWalletProperties.
              ArrayList foundProperties = propertiesManager.findDaProperties(tail);
              if ( (foundProperties != null) && (foundProperties.size() > 0) )
              {
                for (int k = 0; k < foundProperties.size(); k++)
                {
                  ht.put(tail, OsUtils.SplitData( (String) foundProperties.get(0), "[=]")[1]);
                } //end for
              } //end if

            } //end else
        } // end outer if
        else if  (("wallet".equals(storageType)))
        {
        }  // end wallet  

      }

    } //end if for daPropertyList.size() > 0
    return ht;
  } //end method

} //end class
