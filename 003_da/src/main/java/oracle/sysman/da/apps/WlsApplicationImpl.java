/*
 * Runs WebLogic Server diagnostics behind the DiagassistApps interface. A request string or map is
 * turned into one kind of work: status, version, summary, inline WLST commands, a find, or an
 * external WLST script. runApplication checks the WL_HOME, MW_HOME and setWLSEnv setup and parses
 * the arguments into requestDetails, then setRequestDetails resolves the base domain and rewrites
 * the action, and then executeRequest builds the output. Offline and online Jython runs share one
 * embedded WLST interpreter, while wls_file requests launch the wlst shell script as a separate OS
 * process. Home paths, the env file path and the error list are cached in instance fields, so
 * setRequestDetails must run before executeRequest; errors accumulate until executeRequest or
 * runWlst starts a new list.
 */
package oracle.sysman.da.apps;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaOutput;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.RunOSCommandObj;
import oracle.sysman.da.model.WlsComponentsObj;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.Stopwatch;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.XmlViewer;

import org.python.util.InteractiveInterpreter;

import weblogic.management.scripting.utils.WLSTInterpreter;

/** 
* WlsApplicationImpl: WLS application interface that runs WLST scripts and commands.
   
* @see Constants
* @see PropertiesManager
* 
*/

public class WlsApplicationImpl extends Constants implements DiagassistApps 
{
  /**
   * Logger named after the runtime class; wlst process failures are logged at SEVERE and setup
   * checks at FINER.
   */
  private Logger 		   logger11 		= Logger.getLogger ( getClass().getName() );
  /**
   * Cached WL_HOME; while it is empty, getWlHome repeats the lookup on each call.
   */
  private String           wlHome           = "";
  /**
   * Cached MW_HOME, with the same rule that an empty value makes getMwHome repeat the lookup.
   */
  private String           mwHome           = "";
  /**
   * Absolute path of setWLSEnv.sh or setWLSEnv.cmd once getWlsEnv has found it; empty until then.
   */
  private String           wlsEnv           = "";
  /**
   * Static, so setVerbose on one instance changes the value that every instance reads through
   * isVerbose.
   */
  private static boolean   verbose          = false;
  /**
   * Request keys and values for the current call; setRequestDetails fills and rewrites it,
   * executeRequest and runWlst read it, and runApplication replaces it with a freshly parsed map.
   */
  private HashMap          requestDetails;
  /**
   * Errors gathered by the checks; executeRequest and runWlst start a new list, connect2 swaps in
   * its own, and setRequestDetails, validateRequirements and getWlsEnvFile append to whichever
   * list is current.
   */
  private ArrayList        errorDetailsList = new ArrayList ();
  /**
   * Used by runApplication only, to format the error list as text.
   */
  private ErrorObj         errorObj         = new ErrorObj ();
  /**
   * The one interpreter that runScript, connect2 and execScript all run Jython on, so state that
   * connect2 sets, such as an open connection, carries into the execScript call that follows.
   */
  private InteractiveInterpreter interpreter = null;
  /**
   * Started at the top of executeRequest and stopped at its end, giving the elapsed seconds passed
   * to DaOutput.
   */
  private Stopwatch        stopwatch         = null;

/**  WlsApplicationImpl
 * 
 * Constructor for the WlsApplicationImpl class.
 *
 */
 public WlsApplicationImpl () 
 {
	   // propertiesManager is inherited from Constants; this singleton supplies the home
	   // directories, properties, OS variables and output directory used throughout the class.
	   propertiesManager = PropertiesManager.getInstance ();
       // Each instance gets its own WLST interpreter session for its offline and online Jython
       // runs.
       interpreter = new WLSTInterpreter();
	   // Empty map until setRequestDetails or runApplication supplies one.
	   requestDetails = new HashMap();
 }

//***********************************************************************
//***********************************************************************

/**
 * Set the request data for requests for WLS data.
 * Parameters read from the hash: 
 *                        action       wls_file
 *                        wls_cmds     wls_find
 *                        script_path  other_lines
 * 
 * @param	requestDetails			HashMap with requested details, if not null it is saved
 *                                      as the local hash.
 * @return                              true if this method executed without problems
 */
 @Override
 @SuppressWarnings("unchecked")
 public boolean setRequestDetails (HashMap requestDetails) 
 {    
       // Prepares the map for executeRequest: it resolves the homes and the base domain, picks one
       // request kind and rewrites the action key to match, and makes a script file for wls_file
       // requests. A missing setWLSEnv file, an unreadable script or an unmatched request gives
       // false, with the errors added to the error list.
       Debug ("--Begin setRequestDetails");
       boolean               flag 	  = true;
       String action              = "";
       String wlsFile             = "";
       String wlsCmds             = "";
       String wlsFind             = "";
       String allOptions          = "";
       String wlsUser             = "";
       // From here on the method works on the parameter map, which is also saved in the field, so
       // every put below also changes the caller's map.
       if (requestDetails != null) 
       {
         this.requestDetails = requestDetails;  // save a copy
       }

       if (requestDetails == null)
       {
          // A null map records CODE-2 and marks the result false.
          flag = false;
          ErrorObj errorObj = new ErrorObj (1, "CODE-2", "Cannot run until setupRequest with params are setup. Params is null.", "", "", "");
   		  errorDetailsList.add (errorObj);
   		  setErrorDetailsList (errorDetailsList);
       }
       else                          // we have some parameters
       {
          //******************  Action *********************************  
          Debug ("... setting action wls_file|wls_cmds|wls_find|status|version" );
	      // Only the action is trimmed; wls_file, wls_cmds and wls_find are later tested only for
	      // presence, so even an empty value selects their branch.
	      action       = (String) requestDetails.get ("action");
          if (StringUtils.notEmpty (action)) action = action.trim ();
          Debug ("... action=" + action );
          wlsFile      = (String) requestDetails.get ("wls_file");
		  wlsCmds      = (String) requestDetails.get ("wls_cmds");		 
		  wlsFind        = (String) requestDetails.get ("wls_find");
          String status  = (String) requestDetails.get ("status");
          String version = (String) requestDetails.get ("version");
       }

       // Fills the cached home fields so that getBaseDomain, runWlst and the summary see resolved
       // paths.
       wlHome = this.getWlHome ();
       mwHome = this.getMwHome ();
       
       // A missing env file makes the final result false, but the branches below still run and
       // update the map.
       if (StringUtils.isEmpty (getWlsEnv()))
       {
           flag = false; // cannot run without it...
       }

       Debug ( " ... about to getBaseDomain() " );
       String domainName = "";
       // An empty name makes getBaseDomain return BASE_DOMAIN from the OS environment, or else the
       // last domain listed under MW_HOME; executeRequest reads the stored baseDomain for wls_cmds
       // and wls_find.
       String baseDomain = this.getBaseDomain (domainName);
       if (StringUtils.notEmpty (baseDomain)) 
       {
         requestDetails.put ("baseDomain", baseDomain);
         Debug ( " ... OK: Got getBaseDomain(), setup.put baseDomain=  " + baseDomain);
       }

       // Named actions take precedence over the wls_file, wls_cmds and wls_find keys and are
       // stored lowercased, so 'Summary Detail' becomes 'summary detail' and matches
       // executeRequest's startsWith("summary").
       if ((action != null) && 
           (action.toLowerCase().equals ( "status" ) 
	    || action.toLowerCase ().equals ( "version" )
            || action.toLowerCase ().startsWith ( "summary" )
            || action.toLowerCase ().startsWith ( "custom" )))                   
       {
	 String actionValue =  action.toLowerCase ();
	 requestDetails.put ("action", actionValue);
         Debug ( " ... if action matched status|version|summary|custom with action: " + actionValue );
       }
       else  if (wlsFile != null) 
       {
          Debug ( " ... if action matched wls_file with action: " + action );
          // A wls_file request runs the existing script_path or, when that is empty, the
          // other_lines text saved to a temporary file.
          String  wls_file_path = (String) requestDetails.get ("script_path");
          Debug ( " ... in wls_file with script_path=" + wls_file_path); 
          
          if (StringUtils.isEmpty (wls_file_path))
          {
              String wlsFileScript = (String) requestDetails.get ("other_lines");
              Debug ("OK: NO script_path, use text from command_args" );
              if (StringUtils.notEmpty (wlsFileScript))
              {
                  File pyWlsScript = null;
                  try {
                      // File.createTempFile creates a new empty file in the JVM's temp directory,
                      // named wlsTmp plus generated characters plus .py.
                      pyWlsScript = File.createTempFile ("wlsTmp", ".py" );
                  } catch (IOException ee ){}
                  wls_file_path = pyWlsScript.getAbsolutePath ();
                  Debug ("OK: command_args text to file: (" + wls_file_path + "): \n"  + wlsFileScript + "");
                  try {
                      // Two newlines are added after the script text before it is written.
                      OsUtils.writeFile (wls_file_path, (wlsFileScript + "\n\n"));
                      requestDetails.put ("script_path", wls_file_path);
                      // The same path under script_path_tmp marks the file as generated;
                      // executeRequest deletes the script only when script_path equals this value.
                      requestDetails.put ("script_path_tmp", wls_file_path);
                  } catch (IOException ee ){}
              }
          }
          
          // An empty string instead of null lets the File checks below run and report the path as
          // unreadable.
          if (wls_file_path == null) wls_file_path = "";
          if (isWindows)
          {
              File fileTest = new File (wls_file_path);
              if (fileTest.canRead ())
              {
                  // On Windows, a readable path with a backslash after its first character has
                  // every backslash turned into a forward slash, e.g. C:\tmp\a.py becomes
                  // C:/tmp/a.py; the four-backslash Java literal is the regex that matches one
                  // backslash.
                  if (wls_file_path.indexOf ("\\")>0)
                  {
                      wls_file_path = wls_file_path.replaceAll ("\\\\", "/");
                  }
              }
              else
              {
                  System.out.println("ERROR: Cannot read before regex ... change " + wls_file_path);
              }
          }
          
          String wlstInputFileFullPath = wls_file_path;
          // The converted path goes under wls_file_path; script_path keeps the value set above.
          requestDetails.put ("wls_file_path", wlstInputFileFullPath);
          File fileWlst = new File (wlstInputFileFullPath);
          // An unreadable script ends setup at once with CODE-99 and false.
          if (!fileWlst.canRead ())
          {
              System.out.println ( "ERROR: COULD NOT READ PYTHON WLS_FILE_PATH: " + wlstInputFileFullPath);
              ErrorObj errorObj = new ErrorObj (1, "CODE-99", "Cannot read script_path in setupRequest!", "", "", "");
              errorDetailsList.add (errorObj);
              setErrorDetailsList (errorDetailsList);
              return false;              
          }          
       }
       else  if (wlsCmds != null) 
       {
          String wlscmd = "wls_cmds";
	  // The action becomes wls_cmds; executeRequest dispatches on the non-empty wls_cmds value and
	  // uses this action as the label of the output.
	  requestDetails.put ("action", wlscmd);
          Debug ( " ... if action matched wls_cmds with action: " + wlscmd );          
       }
       else  if (wlsFind != null) 
       {
	  // The raw action is kept so that executeRequest can strip 'wls_find ' and the spaces from it
	  // to build the find argument.
	  requestDetails.put ("action", action);
       }
       else if (action != null && (action.toLowerCase().startsWith ("custom") )) 
       {
	 // substring(6) drops the six letters of custom, so 'customfoo' is stored as 'foo'.
	 String actionValue =  action.substring (6);
	 requestDetails.put ("action", actionValue);
         Debug ( " ... if action matched custom with action: " + actionValue );
       } else
       {
          // Nothing matched: records CODE-1 and returns false.
          ErrorObj errorObj = new ErrorObj (1, "CODE-1", "Cannot run until setupRequest with params has been run.", "", "", "");
   		  errorDetailsList.add (errorObj);
   		  setErrorDetailsList (errorDetailsList);
          Debug ( " ... ERROR: No setup match for action: " + action);
          return false;
       }
       
       return flag;
 }

//***********************************************************************
//***********************************************************************

 @Override
 public String getDocumentation (String topic)
 {
   // Same fixed text for every topic.
   return "No documentation available";
 }
/**
 * Gets a summary of the WLS setup: registry files, domain config
 * and the files under each domain. With topic "detail" the xml
 * files under each domain are printed in full.
 * 
 * @param	topic       some report topic, summary, etc.
 * @return              the String with text about the requested topic
 */
 @Override
 public String getSummary (String topic)
 {
    // Builds the report in this order: the domain list and registry.xml, then domain-registry.xml,
    // then the base domain's config.xml, then for each domain its xml files in full (detail only)
    // followed by a listing of the other files with permissions and dates.
    Debug ("--Begin getSummary(" + topic);
    List     domainDirList = null;
    StringBuffer mainBuf 		= new StringBuffer ();
    StringBuffer detailBuf 		= new StringBuffer ();
    XmlViewer xmlv              = new XmlViewer ();
    
    mainBuf.append ("\n\nWls Collection Summary: \n");
    mainBuf.append ("\nWls Summary: \n");  
    
    // A failed check only adds a note; the report goes on with whatever homes and domain did
    // resolve.
    if (! validateRequirements ())
    {
        // just error output, but continue...
        mainBuf.append ("\nError: Basic requirements such as wsl_home, not setup\n");
        mainBuf.append ("\nThe following results will be limited based on missing setup values.\n");
    }    
    
    String domainDir = ""; // default will look up..
    String baseDomain = getBaseDomain (domainDir);
    boolean showVerbose = false;
    // Only the topic detail, in any letter case, prints whole xml files; executeRequest's summary
    // action passes detail.
    if ("detail".equals (topic.toLowerCase()) == true) showVerbose = true;
    
    int i = 0;
    String fullPath = propertiesManager.getOutputDirectory() +  File.separator + "wls";
    // registry.xml under MW_HOME must be readable for the domain list to be read; otherwise
    // domainDirList stays null and only the base domain is walked below.
    File ff = new File (mwHome + FS + "registry.xml");
    
    if (ff.canRead ())
    {
        // List all the domains
        WlsComponentsObj wlsComps = new WlsComponentsObj ();  
        domainDirList = wlsComps.getDomainDirList (mwHome);
        int domainCount = 0;
        
        mainBuf.append ("\n################################################################################\n");
        mainBuf.append ("# Setup DOMAINS in MW_HOME: " + mwHome + FS + "domain-registry.xml\n");
        // A null list is reported as a count of 0.
        mainBuf.append ("# Setup DOMAINS count: " + (domainDirList != null ? domainDirList.size() : 0) + "\n");
        mainBuf.append ("################################################################################\n\n");
              
		int domainNum = 0;
        if (domainDirList != null)
        {
           for (Iterator j = domainDirList.iterator (); j.hasNext (); ) 
           {
             String fullFilename = (String) j.next ();
             File fi = new File (fullFilename);               
             domainNum++;
             
              // Domains are numbered from 1 in list order, e.g. '1] Domain Name: d1' followed by
              // '1] Path: ...'.
              mainBuf.append (domainNum + "] " + "Domain Name: " + fi.getName() + "\n"); 
              mainBuf.append (domainNum + "] " + "Path: " + fi.getAbsolutePath() + "\n");
           }
        }
        else
        {
            mainBuf.append ("INFO: Domain list is null.\n");
        }

        mainBuf.append ("\n################################################################################\n");
        mainBuf.append ("# Registry File: " + ff.getAbsolutePath() + "\n");
        mainBuf.append ("################################################################################\n");
            
        // XmlViewer renders the file in its text form for the report.
        StringBuffer regBuf = xmlv.getTextView (mwHome + FS + "registry.xml", "text");
            
        mainBuf.append (regBuf.toString ());        
    }
    else
    {
      mainBuf.append ("\nERROR: Could not read registry.xml file in " + mwHome);
    }

    ff = new File (mwHome + FS + "domain-registry.xml");
    if (ff.canRead ())
    {
       mainBuf.append ("################################################################################\n");
       mainBuf.append ("# Domain Registry File: " + ff + "\n");
       mainBuf.append ("################################################################################\n");
        
        StringBuffer regBuf = xmlv.getTextView (mwHome + FS + "domain-registry.xml", "text");

       mainBuf.append (regBuf + "\n");        
    }
    else
    {
      mainBuf.append ("\nERROR: Could not read domain-registry.xml file in " + mwHome);
    }
    
    // config.xml is looked up under the base domain, e.g. /u01/dom/d1 gives
    // /u01/dom/d1/config/config.xml, with FS as the separator.
    String configPath = baseDomain + FS + "config" + FS + "config" + ".xml";
    ff = new File (configPath);
    if (ff.canRead ())
    {
        mainBuf.append ("\n################################################################################\n");
        mainBuf.append ("# Domain Registry: " + configPath + "\n");
        mainBuf.append ("################################################################################\n");
        
        StringBuffer regBuf = xmlv.getTextView (configPath, "text");        
        mainBuf.append (regBuf + "\n");        
    }    
    else
    {
      mainBuf.append ("\nERROR: Could not read config.xml file from:  " + baseDomain + FS + "config");
    }

    if (domainDirList == null)
    {
        // Without a domain list, the walk covers just the base domain, so a file listing still
        // appears.
        domainDirList = new ArrayList ();
        domainDirList.add (baseDomain);
    }
   
      // **************************************************************
      for (Iterator j = domainDirList.iterator (); j.hasNext (); ) 
      {
          String fullFilename = (String) j.next ();
          File fi = new File (fullFilename);
          String domain = fi.getName();
          String path   = fi.getAbsolutePath();           
          
          // Collects the file paths under the domain directory for the loop below.
          ArrayList files = OsUtils.getFileList (fullFilename, ".*.*", true, false, true, true);         
          
          mainBuf.append ("\n################################################################################\n");
          mainBuf.append ("# Title: Xml Files Under Domain \n"); 
          mainBuf.append ("# Domain Name: " + domain + "\n"); 
          mainBuf.append ("# Domain Path: " + path + "\n");
          mainBuf.append ("################################################################################\n\n");

          String fullfile = "";
          StringBuilder dirs = new StringBuilder();
          String lastFullFile = "";

          for (i = 0; i < files.size(); i++)
          {
             fullfile = (String) files.get (i);
             ff = new File (fullfile);

             StringBuilder perms = new StringBuilder();
             Date date = new Date (ff.lastModified ());
             // Only names ending in .xml count as testable. In detail mode those are dumped in
             // full and every other file goes to the listing; in plain mode every file goes to the
             // listing.
             boolean isTestable = (fullfile.endsWith(".xml"));

             if (showVerbose && isTestable == true)
             {                 
                 mainBuf.append ("\n################################################################################\n");
                 mainBuf.append ("# Domain: " + domain + "\n");                     
                 mainBuf.append ("# File: " + fullfile + "\n");
                 mainBuf.append ("# Date: " + date.toString() + "\n");
                 mainBuf.append ("################################################################################\n");

                 StringBuffer lineOrTextBuf = xmlv.getTextView (fullfile, "text");
                 mainBuf.append (lineOrTextBuf + "\n");
             }
             else
             {
                 // Each listing line shows three flags from this JVM's access checks, e.g. rw- for
                 // a readable, writable, non-executable file, then the modification date and the
                 // file name.
                 StringBuilder dir = new StringBuilder ();
                 String dirrr = ff.getParent();
                 if (ff.canRead ())
                 {
                     perms.append ("r");
                 } else perms.append ("-");
                 if (ff.canWrite ())
                 {
                     perms.append ("w");
                 } else perms.append ("-");
                 if (ff.canExecute ())
                 {
                     perms.append ("x");
                 } else perms.append ("-");

                 // print the directory only when it changes
                 if (dirrr.equals (lastFullFile)) 
                 {
                     dir.append ("  " + perms.toString () + " " + date.toString () + "  " + ff.getName () + "\n");
                 }
                 else
                 {
                     dir.append ("\n" + dirrr + "\n");
                     dir.append ("  " + perms.toString () + " " + date.toString () + "  " + ff.getName () + "\n");
                 }
                 // The listing is collected in dirs and appended after the loop, so it follows all
                 // the full xml dumps for the domain.
                 dirs.append (dir);
                 lastFullFile = dirrr;
             }
          }           
          
          mainBuf.append ("################################################################################\n\n");
          mainBuf.append ("# Other Files Under Domain: " + domain + "\n");
          mainBuf.append ("# Domain Path: " + path + "\n");
          mainBuf.append ("################################################################################\n\n");
          mainBuf.append (dirs);
      }
    return mainBuf.toString();
 }


//***********************************************************************
//***********************************************************************

/**
 *  Get version of WLS environment, make sure to getWlsenv() and run it first 
 * 
 *  @return                String with the version or an error message.
 */
 @Override
 public String getVersion ()
 {
      // Runs print version offline through runScript and takes the version from the banner line;
      // on any failure it returns error text in place of a version.
      StringBuffer resultBuf 		= new StringBuffer ();
      String version2 = "";  
      Debug ("--Begin getVersion");
      String wlstText = "";
	  
     // A failed check returns the formatted error list without running WLST.
     if (! validateRequirements ())
     {
         String outputErr = new ErrorObj ().formatErrorList (getErrorDetailsList ()).toString ();
         return "ERROR: wls_home (" + wlHome + ") or validateRequirements failed in getVersion(): \n" + outputErr;
     }

     wlstText = "print version\n";

     Debug("... running disconnected mode: " + wlstText);

     String domainDir = "";
     String baseDomain = getBaseDomain (domainDir);  
     // The base domain must be readable. If it is not, nothing runs, resultBuf stays empty and the
     // parse below ends with the error text.
     File ff = new File (baseDomain);
     if (ff.canRead())
     {
         // Backslashes become forward slashes so that the path inside the single-quoted
         // readDomain('...') Jython literal carries no backslash escapes.
         baseDomain = baseDomain.replaceAll ( "\\\\", "/");
         Debug ("Using default baseDomain: "  +  baseDomain );
         resultBuf.append (runScript (baseDomain, wlstText,true));
         Debug ("... script output: " + resultBuf.toString() );
     }
     else
     {
         System.out.println("ERROR: Could not read default baseDomain: "  +  baseDomain );
     }

	  // *************************************************************************
      // ... get version parse out the text, the third word of the "WebLogic Server" line ...
      String parsedVer = "";

	  // Each output line that starts with WebLogic Server is split on single spaces and its third
	  // word is taken, e.g. 'WebLogic Server X.Y.Z more text' gives X.Y.Z; a later matching line
	  // overwrites an earlier one.
	  StringTokenizer stk = new StringTokenizer (resultBuf.toString(), "\n");
	  while (stk.hasMoreTokens()) 
      {
           String line = stk.nextToken(); 

           if (line.startsWith ("WebLogic Server"))
           {
               String[] parts = line.split (" ");
               Debug ("... parsing version from: " + line);
               // A banner line with fewer than three words is ignored.
               if (parts != null && parts.length>2)
               {
                 parsedVer = parts[2];
                 Debug ("... setting parsed version: " + parsedVer);
               }
           }
      }

      if (StringUtils.isEmpty (parsedVer))
      {
           parsedVer = "ERROR: Could not obtain version from wls script print version.";
      }

      return parsedVer;
 }

//***********************************************************************
//***********************************************************************

/**
 * Executes the request, previously set by
 * a call to the setRequestDetails() method.
 * 
 * @return      the StringBuffer with the command output 
 */
  @Override
  public StringBuffer executeRequest ()
  {
     // Dispatches on the map that setRequestDetails prepared, so that method must run first, and
     // passes the output with the elapsed seconds to DaOutput.
     stopwatch = new Stopwatch ().start();
     Debug ("--Begin executeRequest");

     StringBuffer        buf 		      = new StringBuffer();        
     // Each run starts a fresh error list.
     errorDetailsList = new ArrayList ();     
     boolean flag = true;
	 String action    = (String) requestDetails.get ("action");
     Debug ("... action=" + action );
    
     if (flag == false)
     {
         
        buf.append ("WARNING: Problem running command: " + action);
        String outputErr = new ErrorObj ().formatErrorList (getErrorDetailsList ()).toString ();
		buf.append ("" + outputErr + "\n");
        return buf;
     } 
     String wls_cmds = (String) requestDetails.get ("wls_cmds");
     String wls_lines = (String) requestDetails.get ("other_lines");
    
	
     String validate_requirements = (String) requestDetails.get ("validate_requirements");
     String wls_find = (String) requestDetails.get ("wls_find");
     String wls_file = (String) requestDetails.get ("wls_file");
     String collect = (String) requestDetails.get ("collect");
     
			  
     // Action prefixes are tested first, then non-empty values of validate_requirements, wls_cmds,
     // wls_find and wls_file, in that order; a request matching none of them still reaches the
     // output handling, with an empty buffer.
     if (action.startsWith ("status")) 
     { 		  
		// status will look up home dirs
        buf.append (getSetupStatus ()); 
     }
     else if (action.startsWith ("version")) 
     {		  
        buf.append (getVersion ()); 
     }
     else if (action.startsWith ("summary")) 
     { 		  
        buf.append (getSummary ("detail")); 
     }
     else if (StringUtils.notEmpty (validate_requirements))
     {
        // Appends the boolean result as the text true or false.
        buf.append (validateRequirements ());
     }
	 else if (StringUtils.notEmpty (wls_cmds))
     {		  
        String cmdOutput = "";
        buf.append ("About to run wls_cmds script\n"  );

        String baseDomain = (String) requestDetails.get ("baseDomain");
        // Same slash conversion as in getVersion, for the readDomain literal.
        if (baseDomain != null) baseDomain = baseDomain.replaceAll ( "\\\\", "/");
        System.out.println("Using default baseDomain: "  +  baseDomain);

        String wlsUser = (String) requestDetails.get ("user");
        String wlsPass = (String) requestDetails.get ("pass");
        String wlsUri = (String) requestDetails.get ("uri");
        // When user, pass and uri are all given, the method connects online and runs other_lines
        // in the connected session; otherwise the lines run offline after readDomain on the base
        // domain.
        if (StringUtils.notEmpty (wlsUser) && StringUtils.notEmpty (wlsPass) && StringUtils.notEmpty (wlsUri))
        {
            boolean connect2 = connect2 (wlsUser, wlsPass, wlsUri);
            if (connect2)
            {
                StringBuffer wlsScriptBuf = 
                        new StringBuffer ("\n\n"  + wls_lines);
                cmdOutput = execScript (wlsScriptBuf);
            }
            else
            {
                buf.append ("ERROR: Problem connecting to: " + wlsUri + " with user: " + wlsUser);
            }
        } else if (baseDomain == null)
        {
            buf.append ("ERROR: No base domain found to run wls_cmds against.\n");
        } else
        {
            cmdOutput = runScript (baseDomain, wls_lines, true);
        }

        // The output is labelled with the action, which setRequestDetails set to wls_cmds.
        buf.append ("\n" + action + ": " + cmdOutput);
     }
	 else if (StringUtils.notEmpty (wls_find))
     { 		  
        System.out.println("About to run wls_find script text: "  + wls_lines);
        
        String baseDomain = (String) requestDetails.get ("baseDomain");
        baseDomain = baseDomain.replaceAll ( "\\\\", "/");
        System.out.println("Using default baseDomain: "  +  baseDomain);

        // Builds the find call from the action: 'wls_find Server Runtime' loses 'wls_find ' and
        // then every space, giving find('ServerRuntime').
        String wlsFind2 = action.replaceAll ( "wls_find ", "");
        wlsFind2 = wlsFind2.replaceAll ( " ", "");
        String finaText = "find('" + wlsFind2 + "')\n";

        System.out.println("About to find with script:  "  + finaText);

        // The find runs offline inside the base domain loaded by readDomain.
        String resultsText = runScript (baseDomain, finaText, true);
        buf.append ("OUT:  " + wlsFind2 + ": " + resultsText); 
     }
	 else if (StringUtils.notEmpty (wls_file))
     {
         // The action key is overwritten with the script path; runWlst itself reads script_path.
         String  wls_file_path = (String) requestDetails.get ("script_path");
          // replace the outbound.  for runWlst()
          requestDetails.put ("action", wls_file_path);

          Debug ("ABOUT TO RUN: wls_file=" + wls_file_path);
          buf = runWlst ();

          // the generated python file has been run, remove it
          File toDeletePython = new File (wls_file_path);
          // A script is deleted only when it is writable and setRequestDetails generated it from
          // other_lines, recognised by matching script_path_tmp; scripts the caller named stay in
          // place.
          if (wls_file_path.equals (requestDetails.get ("script_path_tmp")) && toDeletePython.canWrite ())
          {
              Debug ("Ran, and purged python wls_file=" + wls_file_path);
              toDeletePython.delete ();
          }

     }

     Debug (".. exiting after appending any DA_FILE_COLLECTED= ... output size=" + buf.length ());
     Hashtable     cmd         = new Hashtable ();
     // The running command from PropertiesManager, the output text and the elapsed time go to
     // DaOutput under the name command_wls.
     cmd = propertiesManager.getRunningCommand ();
     DaOutput daOutput = new DaOutput ();
     String elapsedTime = stopwatch.stop ().getElapsedSecondsString ();
     daOutput.processCollectedFilesOutput (cmd, buf.toString (), "command_wls", elapsedTime);


     Debug (".. exiting  WLS.executeRequest output size=" + buf.length ());		  
     return buf;
  }//executeRequest

//***********************************************************************
//***********************************************************************

/**
 * Run WLST scripts 
 */
 @SuppressWarnings({ "unused", "static-access" })
 public StringBuffer runWlst ()
 {
        // Runs the script at script_path through the wlst shell script as a separate OS process
        // and returns its output or an error or warning text; an empty or unreadable script_path
        // returns an error line at once.
        Debug ("--Begin runWlst() ");
		StringBuffer stdoutBuffer 	= new StringBuffer ();
        errorDetailsList = new ArrayList ();
		OsUtils osUtils = new OsUtils ();
        
        String[] cmdEnvp         = null;
        // Sets the OsUtils wait value before the run; the checks after the run treat exit value -1
        // as a timeout.
        osUtils.setWaitBreak (6000);
        RunOSCommandObj rocWlst 	= null;
        
		// This local wlsEnv shadows the field; on Windows it receives the env file path.
		String wlsEnv = "";
		
	 	String action = (String) requestDetails.get ("action");
	 	String  wls_file_path = (String) requestDetails.get ("script_path");
                
		// run the shell script after wls setup
		if (StringUtils.notEmpty (wls_file_path) )
		{
           Debug (".. script_path=" + wls_file_path);
		   File ff = new File(wls_file_path);
           if (ff.canRead ())
           {
               String WLST_SCRIPT_PATH = ff.getAbsolutePath ();    
			   String sourceEnv = getWlsEnv ();
               Debug (".. sourceEnv=" + sourceEnv);

               String extension = ".sh";
               if (isWindows)  extension = ".cmd";

               // wlst under MW_HOME/oracle_common/common/bin is tried first, then under
               // WL_HOME/common/bin; if neither path is readable, the method returns an error
               // without running anything.
               String wlst = mwHome + FS + "oracle_common" + FS + "common" + FS + "bin" + FS + "wlst" + extension;
			   String wlst2 = wlHome + FS + "common" + FS + "bin" + FS + "wlst" + extension;
               String cmd = wlst + " " + WLST_SCRIPT_PATH;
               
               if (OsUtils.canReadPath (wlst))
               {
				   cmd = wlst + " " + WLST_SCRIPT_PATH;
               }
			   else if (OsUtils.canReadPath (wlst2))
               {
                   wlst = wlst2;
				   cmd = wlst + " " + WLST_SCRIPT_PATH;
               }
               else
               {	
                 stdoutBuffer.append ("ERROR: Could not fine wlst" + extension + " in " + wlst  + " or " + wlst2);
                 return stdoutBuffer;
               }

               Debug (".. WLST_SCRIPT=" + wlst);

               String actionCmds[];
               if (isWindows)
               {
                   // On Windows a single shell line runs the env script and then wlst, joined by
                   // &; without an env path, only wlst runs.
                   osUtils.setUseShell (true);  // runs cmd here ...
				   wlsEnv = sourceEnv;
                   if (wlsEnv != "") 
                   {
                      stdoutBuffer.append ("\n ### Running WLS: " + wlsEnv + " & " + wlst + " " + WLST_SCRIPT_PATH);
                      actionCmds = new String[] { wlsEnv + " & " + wlst + " " + WLST_SCRIPT_PATH };
                      try 
                      {
                         rocWlst = osUtils.runOSCommand (actionCmds, cmdEnvp, wlHome + "\\");
                      } 
                      catch (IOException ex) 
                      {
                          logger11.log (Level.SEVERE, "IOException running command: " + cmd +     ", Exception: " + ex);
                          stdoutBuffer.append ("WARNING: Problem running command: " + cmd + ", may need to start OCM if not running.");
                          return     stdoutBuffer;
                      }          
                     catch (Exception e) { logger11.log (Level.SEVERE,  e.getMessage () + " with stack: " + e.getStackTrace ()[0].getMethodName ()); }
               
                   }
                   else
                   {  //default
                      stdoutBuffer.append ("\n ### Running WLS: " + cmd);
                      actionCmds = new String[] { cmd };
                      try 
                      {
                         rocWlst = osUtils.runOSCommand (actionCmds, cmdEnvp, wlHome + "\\");
                      } 
                      catch (IOException ex) 
                      {
                          logger11.log (Level.SEVERE, "IOException running command: " + cmd + ", Exception: " + ex);
                          stdoutBuffer.append ("WARNING: Problem running command: " + cmd + ", may need to start OCM if not running.");
                          return     stdoutBuffer;
                      }          
                     catch (Exception e) { logger11.log (Level.SEVERE,  e.getMessage () + " with stack: " + e.getStackTrace ()[0].getMethodName ()); }
               
                   }
               }
               else
               { 
                   // On other systems WL_HOME is passed in the environment array, and the one
                   // command holds two lines, run by the shell that setUseShell(true) requests:
                   // the env script with its standard output discarded, then wlst with the script
                   // path.
                   String[] wlProps = new String[] { "WL_HOME=" + wlHome };
                   
                   String wlHome = "";		 
                   // Local copy of the field, passed to runOSCommand below.
                   wlHome = this.wlHome;
                   osUtils.setUseShell (true);  // runs cmd here ...
                   stdoutBuffer.append ("\nRunning WLS: " + wlst + " " + WLST_SCRIPT_PATH + "\n");
                   actionCmds = new String[] { sourceEnv + " > /dev/null\n" + wlst + " " + WLST_SCRIPT_PATH };
                   try 
                   {
                       rocWlst = osUtils.runOSCommand (actionCmds, wlProps, wlHome);
                   } 
                   catch (IOException ex) 
                   {
                       logger11.log (Level.SEVERE, "IOException running command: " + cmd + ", Exception: " + ex);
                       stdoutBuffer.append ("WARNING: Problem running command: " + cmd + ", may need to start OCM if not running.");
                       return stdoutBuffer;
                   }          
                   catch (Exception e) { logger11.log (Level.SEVERE,  e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName()); }
               
               }
               // Outcomes: exit 0 with stdout appends the stdout; exit -1 appends a timeout
               // warning; any other exit appends stderr and stdout; no result object, as after a
               // caught non-IO exception, appends a no-output error.
               if (rocWlst != null && rocWlst.getStdOut()!= null && rocWlst.getExitvalue() == 0)
               { 
                   stdoutBuffer.append (rocWlst.getStdOut());
                   logger11.info( "WlsApplicaitonImpl() SUCCESS running " + cmd + ", Exit value: " +     rocWlst.getExitvalue() );
               }
               else if (rocWlst != null && rocWlst.getExitvalue()== -1)
               {
                   logger11.log ( Level.SEVERE, "WARNING: Timeout waiting on command: " + actionCmds[0].toString ());
                   stdoutBuffer.append ("WARNING: Timeout waiting on command: " + actionCmds[0].toString ());
               }
               else if (rocWlst != null) 
               {
                   logger11.log (Level.SEVERE, "STD.ERROR: " + rocWlst.getErrorMsg () +  "\nSTD.OUT: " + rocWlst.getStdOut () + "\nRunning: "  + actionCmds[0].toString ());
				   if (cmd.equals ("start"))
                   {
                      stdoutBuffer.append ("WARNING: Issue running emCCR start\n Note: If std.error is null with not output, Ocm may already be running, Check: emCCR status\n Std.error: " + rocWlst.getErrorMsg () +    "\n Std.out: " + rocWlst.getStdOut ());
                   }
                   else
                   {
                      stdoutBuffer.append ("ERROR running " + cmd + ",\n Std.error: " + rocWlst.getErrorMsg () +    "\nStd.out: " + rocWlst.getStdOut ());
                   }
               }
               else
               {
                     stdoutBuffer.append ("ERROR running " + cmd +  ": No output, WLS could be down or connection issue.");
               }
	      }
      	else
	      {
            Debug (".. ERROR script_path=NULL");
			stdoutBuffer.append ("ERROR: Could not read script_path= from command_args inputs.\n");
      	    return stdoutBuffer;
      	}
      }
      else  
      {       
            Debug (".. ERROR script_path=NULL");
			stdoutBuffer.append ("ERROR: Could not read script_path= from command_args inputs.\n");
            return stdoutBuffer;
      }	
	 
	  return stdoutBuffer;
 }

//***********************************************************************
//***********************************************************************

//***********************************************************************
//***********************************************************************

/**
 * Get the WLS WL_HOME from the PMs
 */
 public String getWlHome ()
 {
     // Resolves WL_HOME in this order: the PropertiesManager value, the WL_HOME property, then the
     // APPLICATION_SERVER_WEBLOGIC_J2EESERVER_WL_HOME property. A readable path is made absolute
     // and cached; anything else leaves the field empty, so the next call tries again.
     if (StringUtils.isEmpty (wlHome))
     {
	    wlHome = propertiesManager.getWlHome ();
        String wlHomeEnv = propertiesManager.getProperty ("WL_HOME");
        String wlHomeDisc = propertiesManager.getProperty ("APPLICATION_SERVER_WEBLOGIC_J2EESERVER_WL_HOME"); 
        Debug ( "wls_home=" + wlHome );
        Debug ( "wls_home_env=" + wlHomeEnv );
        Debug ( "wls_home_disc=" + wlHomeDisc );
        if (StringUtils.isEmpty (wlHome))
        {
            if (StringUtils.notEmpty (wlHomeEnv))
            {            
                wlHome = wlHomeEnv;
            }
            else if (StringUtils.notEmpty (wlHomeDisc))
     	    {
                wlHome = wlHomeDisc;
            }
	    }
        
	    if (StringUtils.notEmpty (wlHome))
        {
			File oDir = new File (wlHome);
			if (oDir.canRead ())
       	    {			   
			   wlHome = oDir.getAbsolutePath ();
			}
			else
			   wlHome = "";
		}
     }
     return wlHome;
 }//getWlHome

//***********************************************************************
//***********************************************************************

/**
 * Get the WLS MW_HOME from the PMs
 */
 public String getMwHome ()
 {
     // Resolves MW_HOME the same way as getWlHome: the PropertiesManager value, the MW_HOME
     // property, then the APPLICATION_SERVER_WEBLOGIC_J2EESERVER_MW_HOME property, keeping only a
     // readable path, made absolute.
     if (StringUtils.isEmpty (mwHome))
     {
	    mwHome = propertiesManager.getMwHome ();
        String mwHomeEnv = propertiesManager.getProperty ("MW_HOME");
        String mwHomeDisc = propertiesManager.getProperty ("APPLICATION_SERVER_WEBLOGIC_J2EESERVER_MW_HOME"); 
        Debug ( "mw_home=" + mwHome );
        Debug ( "mw_home_env=" + mwHomeEnv );
        Debug ( "mw_home_disc=" + mwHomeDisc );
        if (StringUtils.isEmpty (mwHome))
        {
            if (StringUtils.notEmpty (mwHomeEnv))
            {            
                mwHome = mwHomeEnv;
            }
            else if (StringUtils.notEmpty (mwHomeDisc))
     	    {
                mwHome = mwHomeDisc;
            }
	    }
        
	    if (StringUtils.notEmpty (mwHome))
        {
			File oDir = new File (mwHome);
			if (oDir.canRead ())
       	    {			   
			   mwHome = oDir.getAbsolutePath ();
			}
			else
			   mwHome = "";
		}
     }
     return mwHome;
 }//getMwHome

//***********************************************************************
//***********************************************************************

/**
 * Validates requirements to run application
 * 
 *  @return     true if the setWLSEnv file was found under WL_HOME, otherwise false;
 *              errors found are available from the getErrorDetailsList() method...
 */
 @Override
 public boolean validateRequirements ()
 {
   // Returns false only when the setWLSEnv file is missing; an empty WL_HOME or MW_HOME adds an
   // error entry but does not by itself change the result.
   boolean       flag      = true;
   final int     quiet     = 1;
   Debug ("--Begin validateRequirements()");
   String        objPath   = null;
   ErrorObj      errorObj  = new ErrorObj ();
   
   wlHome = getWlHome ();
   mwHome = getMwHome ();
   // getWlsEnvFile adds its own CODE-1 entry when the file is missing, so that case yields two
   // entries.
   String wlsEnvFile = getWlsEnvFile (wlHome);

   logger11.finer ( "WL_HOME=" + wlHome );
   
   Debug("...checking if wl_home from PM is Empty: " + wlHome );
   if (StringUtils.isEmpty (wlHome)) 
   {
           logger11.finer ( "### Missing WL_HOME from PMs getWlHome()" );
           errorObj.setId (1);
           errorObj.setErrorCode ("DA_WLS-00001"); 
           
           errorObj.setErrorMessage ("WL_HOME NOT SET FROM PM ... ");
           errorDetailsList.add (errorObj);
           setErrorDetailsList (errorDetailsList);
   }

   logger11.finer ( "MW_HOME=" + mwHome );
   
   if (StringUtils.isEmpty (mwHome)) 
   {
           logger11.finer ( "### Missing MW_HOME from PMs getMwHome()" );
           errorObj.setId (1);
           errorObj.setErrorCode ("DA_WLS-00001"); 

           errorObj.setErrorMessage ("MW_HOME NOT SET FROM PM ... ");
           errorDetailsList.add (errorObj);
           setErrorDetailsList (errorDetailsList);
   }

   if (StringUtils.notEmpty (wlsEnvFile))
   {
        Debug ("OK: env file=" + wlsEnvFile);
   }
   else
   {
      logger11.finer ("### Missing WL_HOME/server/bin/setWLSEnv.sh|cmd from wl_home: " + wlHome);
      errorObj.setId (1);
      errorObj.setErrorCode ("DA_WLS-00001"); 

      errorObj.setErrorMessage ("WL_HOME/server/bin/setWLSEnv.sh|cmd NOT found under wl_home ");
      errorDetailsList.add (errorObj);
      setErrorDetailsList (errorDetailsList);
      flag = false;
   }
   
   return flag;
 }

//***********************************************************************
//***********************************************************************
//***********************************************************************
//***********************************************************************

/**
 * Runs a specific application against the supplied arguments.
 *   
 * @param       args the arguments the applications will use to
 *                   customize how the application behaves.
 * @return                           String with results of requested command(s)
 */
 @Override
 public String runApplication (String args)
 {
     // Entry point for a command string: checks the setup, splits args into option text and script
     // text, builds the request map, then runs setRequestDetails and executeRequest.
     Debug ("--Begin runApplication (" + args);
     String buf = "";    
	 StringBuffer      outputBuffer = new StringBuffer ();
	 
     buf = args;
     Debug ("runApplication.action=" + args);
     
	 String commandLine = "";
     String commandScriptToIgnore = "";
     // The option text becomes the request map; the script text is set aside and added back later
     // as other_lines.
     commandLine = StringUtils.getCommandLine (args);
     commandScriptToIgnore = StringUtils.getCommandScript (args);

     // A failed setup check returns the error list before the args are used.
     boolean flag = validateRequirements ();
     if (! flag)
     {
         String outputErr = new ErrorObj ().formatErrorList (getErrorDetailsList ()).toString ();
         outputBuffer.append ("runApplication: validateRequirements() failed checking paths.."  + "\n"+ outputErr );
         return outputBuffer.toString ();
     }
         
	 if (!validateRequirements ())
     {
     	 return errorObj.formatErrorList (getErrorDetailsList ()).toString ();
     }
	 else if (!StringUtils.isEmpty (commandLine))
     {
         Stopwatch      pollTimer = new Stopwatch();
         pollTimer.start();

        // The parsed map replaces the field, and setRequestDetails then stores it again.
        requestDetails = StringUtils.makeArgsHashmap (commandLine);
        // add back the script, since we were given command_args...
        if (StringUtils.notEmpty (commandScriptToIgnore)) requestDetails.put ("other_lines", commandScriptToIgnore);      

        // executeRequest runs only when setRequestDetails returns true; otherwise the formatted
        // errors become the output.
        boolean flag2 = setRequestDetails (requestDetails);
        if (flag2) outputBuffer = executeRequest ();
        else
        {
        	outputBuffer.append (errorObj.formatErrorList (getErrorDetailsList ()).toString ());
        }
 	   
        buf = outputBuffer.toString();
     } 
     else
     {
          // With no command line the formatted error list is returned, and it may be empty.
          return errorObj.formatErrorList (getErrorDetailsList ()).toString ();
     }
     return buf;
 }

//***********************************************************************
//***********************************************************************

 @Override
 public String getHelp ()
 {
      // Fixed usage text naming the supported actions and their placeholders.
      String helpStr = 
	       "\n" +
           "WLS Application Interface - WlsApplicationImpl" +  "\n" +
           "\n" +
           "         help" +  "\n" +
           "         status" +  "\n" +
           "         version" +  "\n" +
		   "         wls_cmds wls_user=%%WLS_USER%%(default=weblogic) wls_pass=%%WLS_PASS%% [ wls_port=%%WLS_PORT%% OR uri_connect=%%WLS_URI%% or DEFAULTS: uri_connect=t3://localhost:7001 ]" + "\n" +
           "         wls_file python.py *(WLS Python script)" +  "\n" +
		   " Other Non-required Options: "                   +  "\n" +
           "         set verbose to true - to shows more details"                 +  "\n";

      return helpStr;
 }

//***********************************************************************
//***********************************************************************

  @Override
  public String getExtendedHelp (String topic)
  {
	 // Same fixed text for every topic.
	 String helpStr = "No extended help available";
	 
	 return helpStr;
  }

//***********************************************************************
//***********************************************************************
 // runs the script offline against the given domain; with no script a default listing script is run
 private String runScript (String baseDomain, String scriptText,  boolean bConnect)
 {
     // Runs Jython offline in the shared interpreter after readDomain on the given domain and
     // returns the captured stdout and stderr, preceded by the script text when bConnect is true;
     // every call in this class passes true.
     StringBuffer jythonScript = new StringBuffer ();
     StringWriter outWriter = new StringWriter ();
     StringWriter errWriter = new StringWriter ();
     // Fresh writers on each call, so only this run's output is captured.
     interpreter.setOut (outWriter);
     interpreter.setErr (errWriter);      

     // Default script, used when scriptText is empty: readDomain, print 0 to 9, a separator line,
     // the ls() listing, help() and a success line.
     jythonScript.append ("readDomain('" + baseDomain + "')\n");        
     jythonScript.append ("for x in range(10):\n");
     jythonScript.append ("  print x\n");
     jythonScript.append ("print '##  ############################################'\n" );
     jythonScript.append ("output=ls()\n" );
     jythonScript.append ("print output\n" );
     jythonScript.append ("help()\n" );
     jythonScript.append ("print 'Script ran successfully ...' \n");
	 
	 String execScript2 = "";
	 if (StringUtils.isEmpty (scriptText))
     {
        execScript2 = jythonScript.toString ();
     } else
     {
        // Otherwise readDomain is put in front of the caller's text, so offline commands act
        // inside the loaded domain.
        execScript2 = "readDomain('" + baseDomain + "')\n" + scriptText;
     }
 
     interpreter.exec (execScript2);

     StringBuffer output = new StringBuffer ();
     if (bConnect)
     {       
           output.append ("Script Ran: \n" + execScript2 + "\n");
           output.append ("###################################################################\n");
     }

     // Empty stdout adds a warning line; stderr is appended only when it has text.
     if (outWriter.toString().length() > 0)
     {
           output.append (outWriter.toString());
     }
     else
     {
        output.append ( "WARNING: No std.out from jython script command(s)." + "\n" );  
     }
                   
     if (errWriter.toString().length() > 0)
     {
        output.append ("STD.ERROR: \n"  + errWriter.toString());
     }

     return output.toString ();
 }

 /**
  * Opens an online WLST session in the shared interpreter by running connect(...) with the
  * credentials and, when given, the URI; returns false and records DA_WLS-00002 if exec throws.
  */
 private boolean connect2 (String userName, String pass, String URI)
 {
     boolean    result2 = true;
     String pattern1 = null;
     int i = 0;
     StringBuffer strArgsBuf = new StringBuffer ();
     ArrayList    errorDetailsList = new ArrayList ();
     // The current hostname verification property is saved so it can be restored after a t3s
     // connect.
     String prevHostCheck = System.getProperty ("weblogic.security.SSL.ignoreHostnameVerification");

     // An empty user name defaults to weblogic.
     if (StringUtils.isEmpty (userName)) userName = "weblogic";
     if (StringUtils.isEmpty (pass)) userName = "weblogic1";

     if (StringUtils.isEmpty (URI))
     {
	    strArgsBuf.append ("connect('" + userName + "', '" + pass + "')" );
     }
     else
     {
         // For a t3s: URI, hostname verification is switched off for this connect and put back
         // afterwards: removed if it was unset before, or else set back to its earlier value.
         if (URI.startsWith ("t3s:"))            
         {
            System.getProperties().setProperty("weblogic.security.SSL.ignoreHostnameVerification","true");
         }
	     strArgsBuf.append ("connect('" + userName + "','" + pass + "','" + URI + "' )" );
     }
     
     String pyCommand = "";
     try
     {     
         interpreter.exec (strArgsBuf.toString ());     
         System.out.println ("Done with connect with user: "  + userName);
     }
     catch (Exception ee)
     {
        // The error goes into a new local list that replaces the field, so earlier errors are no
        // longer returned by getErrorDetailsList.
        result2 = false;   // dont continue ...
        String exception = ee.toString ();
 
        i = 1;
		ErrorObj errorObj = null;
		errorObj = new ErrorObj ();
		errorObj.setId (i);
		errorObj.setErrorCode ("DA_WLS-00002");
		errorObj.setErrorMessage ( propertiesManager.getTranslatedError (errorObj.getErrorCode (), exception ) );
		errorDetailsList.add (errorObj);
		setErrorDetailsList (errorDetailsList);   // save for obj caller..
     }
     
     if (StringUtils.notEmpty (URI) && URI.startsWith ("t3s:"))
     {
         if (prevHostCheck == null) System.getProperties().remove ("weblogic.security.SSL.ignoreHostnameVerification");
         else System.setProperty ("weblogic.security.SSL.ignoreHostnameVerification", prevHostCheck);
     }
     return result2;
 }
 
 /**
  * Runs the text in the shared interpreter without readDomain, so it acts on whatever session
  * connect2 left; returns stdout and stderr, each labelled, or an empty string when both are
  * empty.
  */
 private String execScript (StringBuffer jython)
 {
     StringWriter outWriter = new StringWriter ();
     StringWriter errWriter = new StringWriter ();
     StringBuffer output         = new StringBuffer ();
     interpreter.setOut (outWriter);
     interpreter.setErr (errWriter);
     
     interpreter.exec (jython.toString ());

     if (outWriter.toString().length() > 0)
     {
           output.append ("Std.Out: "  + outWriter.toString());
     }

     if (errWriter.toString().length() > 0)
     {
        output.append ( "Std.Error: " + errWriter.toString());
     }

     return output.toString ();
 }
 
/**
 *  Get the Status of the Setup WLS environment, make sure to getWlsenv() and run it first 
 * 
 *  @return     String with setup status or an error message
 */
 public String getSetupStatus ()
 {
              // Runs print version and an ls() listing offline against the base domain; an
              // unreadable domain gives an empty string, with the message only on standard output.
              String status = "";
              String statusScript = "print version\n\n" + 
                                    "out=ls()\n"             + 
                                    "print out\n";
         String resultsText = "";

         // A failed check returns the formatted error list without running WLST.
         if (! validateRequirements ())
         {
              ErrorObj errorObj = new ErrorObj ();
              return "ERROR: Could not run because wls_home (" + wlHome + " failed validateRequirements:\n"
                      + errorObj.formatErrorList (getErrorDetailsList ()).toString ();
         }

         String domainsPath = mwHome + FS + "user_projects"  +  FS +"domains" +  FS + "base_domain"  + FS;
      
         String domainDir = "";
         String baseDomain = getBaseDomain (domainDir);  
         File ff = new File (baseDomain);
         if (ff.canRead())
         {
             // Slashes are converted for the readDomain literal, as in getVersion.
             resultsText = runScript (baseDomain.replaceAll ( "\\\\", "/"), statusScript, true);
             status += resultsText;
         }
         else
         {
             System.out.println ("ERROR: Could not read default baseDomain: "  +  baseDomain);
         }
         return  status;
 }//getSetupStatus
             
/**
 * Get the WLS domain directory: BASE_DOMAIN from the OS env, else the domain
 * under MW_HOME whose path ends with the given name (the last one if no name is given).
 */
 public String getBaseDomain (String domain)
 {
     // Search order: a non-empty BASE_DOMAIN OS variable is returned without any check; otherwise
     // the domains under mwHome are scanned.
     String baseDomain = "";
     Debug ("--Begin getBaseDomain (domainName) ");
     List     domainDirList = null;    
     WlsComponentsObj wlsComps = new WlsComponentsObj ();  
     baseDomain = "";

     // look for requested domain..
     String wlsBaseDomain = propertiesManager.getOsEnvVarValue ("BASE_DOMAIN");
     if (StringUtils.notEmpty (wlsBaseDomain)) 
     {
         Debug (" .. pm had OS ENV: BASE_DOMAIN: " + wlsBaseDomain);
         return wlsBaseDomain;
     }

     // look in mw_home
     Debug (" .. Look for it in mw_home=" + mwHome);
     // Reads the mwHome field as it stands, so getMwHome must have run first for the list to
     // reflect MW_HOME.
     domainDirList = wlsComps.getDomainDirList (mwHome);
  
     int domainCount = 0;
     int i = 0;
     if (domainDirList != null)
     {
         Debug (" .. getDomainDirList retunred size: " + domainDirList.size ());
         for (i=0; i<domainDirList.size(); i++)
         {
            String name = "domain" + i + "=" + domainDirList.get(i);
            Debug (name);
            domainCount++;

            // With an empty name, each entry is taken in turn and the last one wins. With a name,
            // the first path ending in it stops the loop, and a non-match resets the value to
            // empty; e.g. [/a/d1, /a/d2] gives /a/d2 for an empty name, /a/d1 for d1 and an empty
            // string for d3.
            baseDomain = (String) domainDirList.get (i);
            if (StringUtils.notEmpty (domain))
            {            
                if (baseDomain.endsWith (domain))
                {
                    Debug ("....breaking: " + baseDomain + " ENDS WITH: " + domain);
                    break;   // requested domain exists in path...        
                }
                else
                {
                    baseDomain = "";
                }
            }
         }    
     }
     else
     {
         // A null list leaves the result as an empty string.
         Debug (" .. getDomainDirList returned NULL list");
     }
     Debug (" .. getDomainDirList returned: " + baseDomain);  
     
     return baseDomain;
 }
             
 /**
  * Replaces the list reference; callers pass the same list after adding to it, or a new one.
  */
 public void setErrorDetailsList (ArrayList errorDetailsList) 
 {
      this.errorDetailsList = errorDetailsList;
 }

  @Override
  public ArrayList getErrorDetailsList ()
  {
	   // Never returns null: a missing list is created on demand.
	   if (errorDetailsList == null) 
           errorDetailsList = new ArrayList ();
       
	   return errorDetailsList;
  }
  
   public void setVerbose (boolean verbose2)
   {
       // Writes the static field shared by all instances.
       WlsApplicationImpl.verbose = verbose2;
   }

   public boolean isVerbose ()
   {
        boolean    verbose2     = WlsApplicationImpl.verbose;
        return     verbose2;
   }
   
   public void setWlsEnv (String wlsEnv)
   {
     this.wlsEnv = wlsEnv;   
   }

   public String getWlsEnv ()
   {
      // Looks up the env file only while the cached value is empty; each failed lookup adds
      // another CODE-1 entry through getWlsEnvFile.
      if (StringUtils.isEmpty (wlsEnv))
      {
          String wlsEnvFile = getWlsEnvFile (getWlHome ());

		  if (StringUtils.notEmpty (wlsEnvFile)) setWlsEnv (wlsEnvFile);
		   
      }
     return wlsEnv;
   }
   
   /**
    * Builds WL_HOME/server/bin/setWLSEnv.cmd on Windows or setWLSEnv.sh elsewhere and returns its
    * absolute path if it exists; otherwise it prints a warning, records CODE-1 and returns an
    * empty string.
    */
   public String getWlsEnvFile (String wlHome)
   {
      // check that setWLSEnv exists
      String          wlsEnvFile = "";     
      String setEnv = "";

      if (isWindows) 
      {
          setEnv = wlHome +  FS + "server" + FS + "bin" + FS + "setWLSEnv.cmd";
      }
      else
      {
          setEnv= wlHome +  FS + "server" + FS + "bin" + FS + "setWLSEnv.sh";
      }

      File fj = new File (setEnv);
      // The test uses exists() rather than canRead(), so a file that exists but cannot be read
      // still counts as found.
      if (fj.exists ())
      {
          logger11.finer ("OK: setWLSEnv.sh|setWLSEnv.cmd path exists: " + fj.getAbsolutePath() );
          wlsEnvFile = fj.getAbsolutePath();
      }
      else
      {
          System.out.println("WARNING: setRequestDetails cant read: " + setEnv); 

          ErrorObj errorObj = new ErrorObj (1, "CODE-1", "Cannot read env file.", "", "", "");
          errorDetailsList.add (errorObj);
          setErrorDetailsList (errorDetailsList);
      }

      return wlsEnvFile;
   }
}
