/*
 * Provides the command-line entry point that runs diagnostic menu commands, downloads menus and
 * plugins, sets up MOS credentials and proxies, drafts and uploads SR data, runs tool updates and
 * stores server lists in the wallet. main turns the arguments into a map and acts on the first
 * action key it finds, testing them in this order: exec_da, setup_mos, draft_sr, upload, update,
 * import_servers, show_import_servers, setup_plugin, getplugin, runmenu or runplugin, then run.
 * After that it may upload or zip the session, and it exits with 0 or 1. The helper methods pass
 * their inputs to batch menu commands through the PropertiesManager session wallet, so each key
 * must be written before runBatchCommand or runCommandMenu is called. Errors go into static fields
 * that every instance shares.
 */
package oracle.sysman.da.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.sysman.da.cli.utils.CliUtils;
import oracle.sysman.da.cli.utils.DaCategoriesMenu;
import oracle.sysman.da.cli.utils.RunCommand;
import oracle.sysman.da.cli.utils.RunPlugin;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.Server;
import oracle.sysman.da.security.DaWallet;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.UrlUtils;

public class DaSystemCli extends Constants {

  /**
   * Receives the errors that addError does not print, and the exceptions caught in mosDraftSr and
   * mosUpload, all at severe level.
   */
  private Logger  logger14          = Logger.getLogger(getClass().getName());
  private String  daPackagedFile    = "";
  /**
   * Static, so it keeps the most recent translated message from addErrorEvent across every
   * instance.
   */
  private static String  translatedError   = "";
  /**
   * Static holder of the last error text; addErrorEvent writes it and getErrorReason reads it back
   * with a prefix.
   */
  private static String  errorReason       = "";
  /**
   * Static sequence for ErrorObj ids; the first event gets id 0 and each later call to
   * addErrorEvent gets the next integer.
   */
  private static int     errorIdCounter    = 0;
  /**
   * One shared ErrorObj that addError uses only as the recorder that appends events to
   * errorDetailsList; addErrorEvent builds its own local ErrorObj instead.
   */
  private static ErrorObj errorObj = new ErrorObj();
  /**
   * Static list of recorded errors, shared by all instances; daUpdates formats and prints it when
   * a command menu fails.
   */
  private static ArrayList errorDetailsList       = new ArrayList();

  public DaSystemCli()
  {
    // Loads the PropertiesManager singleton into the inherited static field; main builds an
    // instance first, and the static getDaPackagedFile relies on that having happened.
    propertiesManager = PropertiesManager.getInstance();
    // Fall back to the DA_OUTPUT system property
    if (StringUtils.isEmptyOrNull(DA_OUTPUT) )
    {
      // Used only when the inherited DA_OUTPUT is empty or null; for example -DDA_OUTPUT=/tmp/out
      // leads to resetDA_OUTPUT("/tmp/out"), and if both are empty nothing changes.
      String outputSysProp =  System.getProperty("DA_OUTPUT");
      if (StringUtils.notEmpty(outputSysProp))
      {
        resetDA_OUTPUT(outputSysProp);
      }
    }
  } 

  protected void setDaPackagedFile(String daPackagedFile)
  {
    this.daPackagedFile = daPackagedFile;
  }

  protected static String getDaPackagedFile()
  {
    // Read from the DA_PACKAGED_FILE property, not from the instance field; main uses it after a
    // failed upload to build the retry command, and an empty value means no hint is shown.
    return propertiesManager.getProperty("DA_PACKAGED_FILE");
  }

  public ArrayList getErrorDetailsList()
  {
    // Recreates an empty list if setErrorDetailsList(null) cleared it; the other methods read the
    // static field directly and do not go through this check.
    if ( errorDetailsList == null )
    {
      errorDetailsList = new ArrayList();
    }
    return errorDetailsList;
  }

  public void setErrorDetailsList(ArrayList errList)
  {
    // Replaces the static list, so the change is seen by every instance and by later calls to
    // addError and addErrorEvent.
    DaSystemCli.errorDetailsList = errList;
  }

  protected static void setErrorReason(String errorReason)
  {
    DaSystemCli.errorReason = errorReason; 
  }

  protected static String getErrorReason()
  {
    // Adds a fixed prefix: a stored reason of "disk full" comes back as "ERROR : disk full".
    return  "ERROR : " + errorReason;
  }

  protected void addErrorEvent(String errorCode, Object... msgArgs)
  {
    // Records one error: it takes the next id, translates the code and arguments through
    // propertiesManager, stores the text as the current reason and appends the entry to the shared
    // list.
    Debug("--BEGIN addErrorEvent code="+errorCode);
    ErrorObj errorObj = new ErrorObj();
    // Post-increment, so the entry gets the current counter value and the counter moves on; two
    // calls in a row get ids n and n+1.
    errorObj.setId(errorIdCounter++);
    errorObj.setErrorCode(errorCode);
    translatedError = propertiesManager.getTranslatedError(errorObj.getErrorCode(), msgArgs);
    Debug(" getTranslatedError returns="+translatedError);
    errorObj.setErrorMessage(translatedError);
    setErrorReason(translatedError);
    // Appended after the reason is set, so getErrorReason and the last list entry describe the
    // same event.
    errorDetailsList.add(errorObj);
  }

  private void addError(String errorCode, Object[] msgArgs, String nextErrorCode, Object[] msgArgsNext, Exception e, Boolean showError)
  {
    // Records an error and then either prints it to stdout or logs it, depending on showError;
    // main and getMenu use showError=true for usage problems and false for exceptions caught
    // inside a method.
    Debug("--BEGIN addError code="+errorCode+" errorCause="+nextErrorCode+ " showError="+showError);
    // error is the message for the main code and its arguments; errorCause is the message looked
    // up from the main code together with the follow-up code.
    String error    = ErrorObj.getErrorMessage(errorCode, msgArgs);
    String errorCause = ErrorObj.getErrorMessage(errorCode, nextErrorCode);
    // When a cause text exists, both codes and both argument arrays are recorded in one event;
    // otherwise only the main code and its arguments go into the list.
    if (StringUtils.notEmpty(errorCause))
    {
      errorObj.addErrorEvent(errorDetailsList, errorCode, msgArgs, nextErrorCode, msgArgsNext,null, null, e );
    }
    else
    {
      errorObj.addErrorEvent(errorDetailsList, errorCode, msgArgs, e );
    }

    if (showError)
    {
      // The main message is printed in preference to the cause, and nothing is printed when both
      // are empty.
      if (StringUtils.notEmpty(error))
      {
        System.out.println("ERROR :"+error+"\n");
      }
      else if (StringUtils.notEmpty(errorCause))
      {
        System.out.println("ERROR :"+errorCause+"\n");
      }
    }
    else
    {
      // The exception text is added to the log line only when there is an exception and a cause
      // text was found; otherwise just the code and main message are logged.
      if (e != null && StringUtils.notEmpty(errorCause))
      {
        logger14.severe(errorCode+":"+error+" Exception:"+e.toString());
      }
      else
      {
        logger14.severe(errorCode+":"+error);
      }
    }
  }
  protected ArrayList<ErrorObj> getErrList()
  {
    // Returns the same static list as getErrorDetailsList, typed as ErrorObj, without the null
    // check.
    return errorDetailsList;
  }
//getMenu
  private Boolean getMenu(String noteNo, String menuFilePath) 
  {
    // Downloads the menu file for a note number and reports where it will run from. It returns
    // false for an empty note, for an unreachable support site, or when the download result starts
    // with "false". All messages are collected in byMsg and printed once at the end.
    Debug("--Begin getMenu NoteNo="+noteNo);
    // Starts with a newline so the report begins on its own line after any progress output.
    StringBuilder byMsg= new StringBuilder("\n"); // Start on new line
    Boolean daSuccess = true;
    try
    {
      if (StringUtils.isEmpty( noteNo ))
      { 
        // An empty note number is shown as DA_SYS-00002 and returns at once; the early returns
        // skip the report printing at the end.
        addError("DA_SYS-00002",new Object[0], null, null, null, true);
        return  false;
      }
      String skipProxyCheck = propertiesManager.getProperty("da_skip_proxy_warning");
      // The connectivity test runs unless da_skip_proxy_warning is set to something other than
      // "false"; "true" skips it, while an empty value or "false" keeps it.
      if (StringUtils.isEmpty( skipProxyCheck ) || skipProxyCheck.equals("false") ) 
      {
        System.out.println("Verifying Internet Connectivity...");
        // testing internet connectivity
        UrlUtils tUrl = new UrlUtils();
        // When the support site cannot be reached, DA_MOS-00001 is shown with a cause that points
        // the user to config/user.properties in the output directory, and the method stops before
        // trying any download.
        if (!tUrl.doesUrlExists("http://support.oracle.com", "" ) )
        {
          daSuccess = false;
          addError("DA_MOS-00001",new Object[0], "DA_MOS-00001A", new Object[] { propertiesManager.getOutputDirectory()+FS+"config"+FS+"user.properties"}, null, true);
          return  false;
        }
      }

      if (daSuccess )
      {
        DaAdminUtils kmUtil = new DaAdminUtils(true);
        // The download result replaces byMsg, so later appends add to that text; a result
        // beginning with "false" marks the download as failed.
        byMsg = kmUtil.downloadKmFiles(noteNo, "menu_file");
        Debug("Download status=["+byMsg+"]");
        if (byMsg.toString().startsWith("false") )
        {
          daSuccess = false;
        }
      }
      // Example: DA_HOME/output/downloads/887522.1_menus.xml
      File daMenuFile = new File(menuFilePath);
      if (daSuccess)
      {
        byMsg.append("\nSUCCESS: Downloaded DA Menu from KM Article:"+noteNo+"\n");
        // The "Running DA menu from" line is added only when the file can be read after a
        // successful download.
        if ( daMenuFile.canRead() )
        {
          byMsg.append("Running DA menu from: "+menuFilePath+"\n");
        }
      }
      else
      {
        File daHome= new File(DA_HOME);
        // When the download text contains "false", the failure line is added, along with a note
        // about a stale local copy if one is readable; otherwise an unreadable file gets its own
        // error line.
        if (byMsg.toString().contains("false") ) 
        {
          byMsg.append("\nERROR: Failed to Download DA Menu from MOS Article:"+noteNo+"\n");
          if ( daMenuFile.canRead() )
          {
            byMsg.append("Found an existing version of KM Article: "+ noteNo +" in the downloads directory.\n");
            byMsg.append("May not be the most current version of KM Article: "+ noteNo +"\n");
            byMsg.append("Running DA menu from: "+menuFilePath+"\n");
          }
        }
        else if (!daMenuFile.canRead())
        {
          byMsg.append("ERROR: Could not read and run menu file: "+menuFilePath+" from: "+daHome.getAbsolutePath( ));
        }
        // Every failure path ends with manual steps: fetch the note by hand, save it under the
        // canonical menu path, and rerun the menu command with that same path.
        byMsg.append("\nDA maybe having internet connectivity problems trying to download the DA Menu from MOS Note: " +noteNo+"\nPlease manually download the DA Menu from https://support.oracle.com/rs?type=doc&id="+ noteNo +"\nSave it into: "+daMenuFile.getCanonicalPath()+"\nThen re-run \""+DA_SH+" menu "+daMenuFile.getCanonicalPath()+"\"\n");
      }
    }
    catch(Exception e)
    {
      // The exception is logged rather than shown, and daSuccess keeps whatever value it had when
      // the exception was thrown.
      addError("DA_00003" , new Object[]{ "MOS getMenu"}, null, null, e, false);
    }

    // The check is case-insensitive, so text containing "Warning" or "error" also goes to stderr;
    // all other text goes to stdout.
    if ( byMsg.toString().toUpperCase().contains("ERROR") || byMsg.toString().toUpperCase().contains("WARNING") )
    {
      System.err.println(""+byMsg.toString());
    }
    else
    {
      System.out.println(byMsg.toString());
    }
    return daSuccess; 
  }
  private StringBuilder mosDraftSr(String titleSummary, String csi) 
  {
    // Creates a draft SR by running the sys_CR_DFT batch command from core_other.xml after storing
    // the title, and any given CSI, in the session wallet. It returns that command's output or an
    // ERROR message; main treats the run as successful only when the output contains "Created SR:
    // ".
    Debug("--Begin mosDraftSR srTitle="+titleSummary);
    StringBuilder byMsg = new StringBuilder();
    try
    { 
      if (StringUtils.isEmpty( titleSummary ))
      { 
        // A missing title is reported in the returned text, not through addError, so main sees it
        // only through the ERROR check at the end.
        byMsg.append("ERROR: Missing SR Problem Summary argument!");
        return byMsg;
      }
      if (StringUtils.isEmpty( csi ))
      {
        // With no CSI argument, the stored DA.mos_csi property is used; if that is empty too, the
        // method stops with an error message.
        csi = propertiesManager.getProperty("DA.mos_csi");
        if (StringUtils.isEmpty( csi ) )
        {
          byMsg.append("ERROR: Missing MOS CSI!");
          return byMsg;
        }
      }
      else
      {
        // An explicit CSI goes only into the session wallet for this run; it is not written to
        // user properties.
        propertiesManager.addToSessionWallet("DA.mos_csi",csi);
      }
      Debug("System Command to mosDraftSR: "+titleSummary);
      CliUtils daRun = new CliUtils();
      // The summary goes into the session wallet under MOS_SR_DESCR before the batch command
      // starts; runBatchCommand is given only the menu file, command id and mode.
      propertiesManager.addToSessionWallet("MOS_SR_DESCR",titleSummary);

      byMsg  = daRun.runBatchCommand("core_other.xml", "sys_CR_DFT", "batch");
    }
    catch(Exception e)
    {
      // On an exception, byMsg keeps what it held before, usually empty, so main's "Created SR: "
      // test fails.
      logger14.severe( "\nMOS DraftSR: "+e.getMessage()+ " with stack: "+ e);
    }
    return byMsg;
  }  

  
  protected StringBuilder mosUpload( boolean isProactive, boolean reTry, String srNo, String file, int subHour) 
  {
    // Uploads data to an SR, or proactively with no SR. It checks its inputs, writes upload_file,
    // proActive, SR_NUM and maybe HOURS to the session wallet, and picks one of four batch
    // commands. Problems before the upload come back as text starting with ERROR or WARNING, which
    // main treats as failure.
    Debug("--Begin mosUpload SrNo="+srNo+" filePath="+file+" subHour="+subHour);
    StringBuilder byMsg = new StringBuilder("");
    try
    { 
      // An SR number is required only for reactive uploads; proactive calls may pass null or
      // empty.
      if (StringUtils.isEmpty( srNo ) && isProactive == false)
      {
        byMsg.append("ERROR: Missing SR Number argument!");
        return byMsg;
      }
      // Both the MOS user id and password must be stored, or the method stops and tells the user
      // to run setupmos first.
      if (StringUtils.isEmpty( propertiesManager.getProperty("DA.mos_userid") ) ||
          StringUtils.isEmpty( propertiesManager.getProperty("DA.mos_password") ) )
      {
        byMsg.append("ERROR: Missing MOS Credentials!" + " \nRun \""+DA_SH+" setupmos\" before running this command.");
        return byMsg;
      }
      if (StringUtils.isEmpty( file ))
      {
        // Null or empty becomes "default", which later selects the session or hours-based upload
        // commands.
        file = "default";
      }
      // Stored wrapped in double quotes: /tmp/a b.zip becomes "/tmp/a b.zip" with the quotes as
      // part of the value.
      propertiesManager.addToSessionWallet("upload_file", "\""+file+"\"");

      String skipProxyCheck = propertiesManager.getProperty("da_skip_proxy_warning");
      // The same skip rule as in getMenu: the reachability test is skipped only when
      // da_skip_proxy_warning has a value other than "false".
      if (StringUtils.isEmpty( skipProxyCheck ) || skipProxyCheck.equals("false") ) 
      {
        System.out.println("Verifying Internet Connectivity...");
        // testing internet connectivity
        UrlUtils tUrl = new UrlUtils();
        if (!tUrl.doesUrlExists("http://support.oracle.com", "" ) )
        {
          // Returns a WARNING instead of an ERROR, but main still counts it as failure and exits
          // with 1.
          byMsg.append("WARNING: Oracle Support http://support.oracle.com is not accessible.\nPlease check your internet connectivity and DA http proxy setting in:\n"+propertiesManager.getOutputDirectory()+FS+"config"+FS+"user.properties\n" +
              "To set MOS credentials and proxy, run the command "+DA_SH+" setupmos");
          return byMsg;
        }
      }
      if (isProactive)
      {
        propertiesManager.addToSessionWallet("proActive", "true");
        // SR_NUM is set to an empty string for proactive uploads, not left as it was, so a value
        // from an earlier call in the same session is not carried over.
        propertiesManager.addToSessionWallet("SR_NUM","");
      }
      else
      {
        propertiesManager.addToSessionWallet("proActive", "false");
        propertiesManager.addToSessionWallet("SR_NUM",srNo);
      }
      CliUtils daRun = new CliUtils();
      if (reTry)
      {
        // Restart mode ignores the file and hour choices and always runs sys_PKG_RESTART_UPL_FILE.
        byMsg  = daRun.runBatchCommand( "core_other.xml", "sys_PKG_RESTART_UPL_FILE", "command_menus");
      }
      else 
      {
        // Zero and negative hours both mean no hour filter: -3 becomes 0 and 2 stays 2.
        subHour = subHour < 1 ? 0: subHour;
        // Matched by prefix, so any file value starting with "default" picks the session or hours
        // commands; any other value uploads that file.
        if (file.startsWith("default"))
        {
          if ( subHour == 0)
          {
            byMsg  = daRun.runBatchCommand("core_other.xml", "sys_PKG_UPL_SESS", "command_menus");
          }
          else 
          {
            // The hour window is passed as a string, for example "2", and sys_PKG_UPL_HRS reads it
            // as HOURS.
            propertiesManager.addToSessionWallet("HOURS", Integer.toString( subHour));
            byMsg  = daRun.runBatchCommand( "core_other.xml", "sys_PKG_UPL_HRS", "command_menus");
          }
        }
        else
        {
          // An explicit file path runs sys_PKG_UPL_FILE with the quoted path already stored as
          // upload_file.
          byMsg  = daRun.runBatchCommand( "core_other.xml", "sys_PKG_UPL_FILE", "command_menus");
        }
      }
    }
    catch(Exception e)
    {
      // Only the method name from the top stack frame is logged, and whatever byMsg held before
      // the exception is returned.
      logger14.severe( "\nERROR: During MOS Upload: "+e.getMessage()+ " with stack: "+ e.getStackTrace()[0].getMethodName());
    }
    Debug("--End mosUpload uploadStatus="+byMsg);
    return byMsg;
  }  

  private StringBuilder daUpdates( String daUpdateMode, String singleToolID, String productLine)
  {
    // Runs or lists tool updates. It first stores the update catalog path in UPDATES_XML, then
    // either lists the catalog or runs da_updates_custom with the mode and tool id. Success is
    // reported only as a text marker starting "OK: ", which main looks for; an empty return counts
    // as failure.
    Debug("--Begin daUpdates (mode="+daUpdateMode+", tool="+singleToolID+", updatesXml="+productLine);
    CliUtils daRun = new CliUtils();
    StringBuilder byMsg = new StringBuilder("");
    Boolean daSuccess = false;

    // Both catalog paths sit under DA_HOME/config; the database one is da_updates_database.xml and
    // the core one is da_updates.xml.
    String databaseXmlFilePath = DA_HOME+ FS + "config"+ FS + "da_updates_database.xml";
    String coreXmlFilePath = DA_HOME+ FS + "config"+ FS + "da_updates.xml";

    if(StringUtils.notEmpty(productLine))
    {
        Debug(" if updatesXm not Empty :"+productLine);
        // The product value is matched by prefix, so "database" and "database_x" both pick the
        // database catalog, and "core..." picks the core one.
        if (productLine.startsWith("database"))
        {
            propertiesManager.addToSessionWallet("UPDATES_XML", databaseXmlFilePath);
        }
        else if (productLine.startsWith("core"))
        {
            propertiesManager.addToSessionWallet("UPDATES_XML", coreXmlFilePath);
        }
        else
        {
            // Any other product value returns this message with no "OK: " marker, so main reports
            // failure.
            byMsg.append("\nA invalid product catalog provide");
            return byMsg;
        }
    }
    else if(propertiesManager.isDatabase())
    {
        Debug(" if isDatabase=true");
        propertiesManager.addToSessionWallet("UPDATES_XML", databaseXmlFilePath);
    }
    else // default
    {    Debug(" else Default updates.xml :isDatabase="+propertiesManager.isDatabase());
         propertiesManager.addToSessionWallet("UPDATES_XML", coreXmlFilePath);
    }
    
    // Applied after the product choice, so a tool id containing "RDA" always ends with the core
    // catalog, even when product=database was given.
    if (StringUtils.notEmpty(singleToolID) && (singleToolID.indexOf("RDA") > -1))
    {
      // Force core catalog for RDA tools
       Debug(" Defaulting to core.xml for RDA_DA");
       propertiesManager.addToSessionWallet("UPDATES_XML", coreXmlFilePath);
    }

    

    // A null or empty mode becomes run_all_steps.
    if (StringUtils.isEmpty( daUpdateMode))
    {
      daUpdateMode = "run_all_steps";
    }
    // List mode returns before UPDATE_MODE, SAVE_REPEAT.TOOL_ID and the "all" tool default are
    // written, so only UPDATES_XML affects the listing.
    if (daUpdateMode.equals("list"))
    {
      if (! daRun.runCommandMenu( "PREREQ_LOV_list_all_updates_custom", "core_other.xml"))
      {
        // A failed menu run prints the shared static error list, which may also hold entries
        // recorded earlier in the same process.
        StringBuilder errList = new ErrorObj().formatErrorList(errorDetailsList);
        System.out.println(errList.toString());
        Debug("runCommand failed, getting formatted errors from errorList: "+errList.toString());
      }
      else if (daRun.getExecuteOutput().indexOf("ERROR") < 0)
      {
        byMsg.append("OK: Completed daUpdates. ");
      }
      return byMsg;
    }
    else if (StringUtils.isEmpty(singleToolID))
    {
      // When no tool id is given, the update covers every tool: SAVE_REPEAT.TOOL_ID is stored as
      // "all".
      singleToolID = "all";
    }
    

    propertiesManager.addToSessionWallet("UPDATE_MODE", daUpdateMode);
    propertiesManager.addToSessionWallet("SAVE_REPEAT.TOOL_ID", singleToolID);
    // SAVE_REPEAT.short_report is set to "y" for the update run; these three keys must be in the
    // session wallet before da_updates_custom starts.
    propertiesManager.addToSessionWallet("SAVE_REPEAT.short_report", "y");

    daSuccess = daRun.runCommandMenu( "da_updates_custom", "core_other.xml");
    
    if (! daSuccess)
    {
      StringBuilder errList = new ErrorObj().formatErrorList(errorDetailsList);
      System.out.println(errList.toString());
      Debug("runCommand failed, getting formatted errors from errorList: "+errList.toString());
    }
    else if (daRun.getExecuteOutput().indexOf("ERROR") < 0 && ! Pattern.compile(" [1-9][0-9]* failed").matcher(daRun.getExecuteOutput()).find())
    {
      // Success needs a clean output: no "ERROR" and no " N failed" count with N from 1 up. " 0
      // failed" passes, " 2 failed" and " 10 failed" do not, and " 05 failed" passes because the
      // count may not start with zero.
      byMsg.append("OK: Completed daUpdates. ");
      Debug("OK: runCommand  ran command fine returning: "+daSuccess);
    }
    Debug("END daUpdates= "+byMsg);
    return byMsg;
  }  
/**
 * Prompted Mos Setup for: user, password, ccsi, country code, http proxy, & socks.
 * @return true when the MOS credentials were added
 */
  protected boolean mosPromptedSetup()
  {
    // Prompts come in a fixed order: user id, password, CSI, country code, then optional
    // http/https and socks proxies. Each prompt offers the stored value as its default. The return
    // value shows only whether the credentials were saved; the proxy questions are asked either
    // way.
    boolean added = false;
    CliUtils daRun = new CliUtils();
    System.out.println("####################################################");
    System.out.println("#  Diagnostic Assistant Mos Setup                  #");
    System.out.println("####################################################");

    System.out.println("Warning: DA Wallet will be turned on after setupmos command.");
    System.out.println("         Users can also turn off DA Wallet by toggle the use_wallet property value to false in output/config/user.properties file.");
    
    // Get Mos User ID
    String mosUserId = daRun.getInput("Enter MOS user id (email): ", propertiesManager.getProperty("DA.mos_userid"));
    // Mask Mos password
    String mosPassword = daRun.readSecuredInput("Enter MOS password for "+ mosUserId +"");
    // Get MOS Ccsi
    String mosCsi = daRun.getInput("Enter MOS CSI for "+ mosUserId +": ", propertiesManager.getProperty("DA.mos_csi"));
    
    // The JVM default locale supplies the country offered as the default country code; for
    // example, a US locale offers "US".
    Locale locale =  Locale.getDefault();
    // Get Region and set it 
    String country = locale.getCountry();
    Debug( ""+country+" Description: "+locale.getDisplayName( ));
    
    String mosCountryCode = daRun.getInput("Enter MOS Country Code for "+ mosCsi +": ", country);
        
    // Pressing return at the password prompt reuses the stored DA.mos_password, so rerunning setup
    // keeps the existing password.
    if (StringUtils.isEmpty( mosPassword ))
    {
      mosPassword = propertiesManager.getProperty("DA.mos_password");
    }

    // Nothing is saved unless both the user id and the password are non-empty; the user id goes to
    // user properties and the password to the wallet.
    if (StringUtils.notEmpty(mosUserId ) && StringUtils.notEmpty(mosPassword ) )
    {
      // Turn on wallet use when storing encrypted wallet entries
      propertiesManager.addUserProperty("use_wallet", "true");
      // Save non encrypted entries
      propertiesManager.addUserProperty("DA.mos_userid",mosUserId);

      // Add properties to wallet and encrypt wallet 
      propertiesManager.addWalletProperty("DA.mos_password", mosPassword);
      
      if (StringUtils.notEmpty(mosCsi ) ) 
      {        
        propertiesManager.addUserProperty("DA.mos_csi",mosCsi);
      }
      // DA.mos_cc is written only when a CSI was entered, the same condition that guards
      // DA.mos_csi.
      if (StringUtils.notEmpty(mosCsi ) ) 
      {        
        propertiesManager.addUserProperty("DA.mos_cc",mosCountryCode);
      }
      System.out.println("SUCCESS: Added MOS credentials setup for user: "+ mosUserId);
      added = true;
    }
    else
    {
      System.out.println("Must provide a mos user and password for setup to complete.");
    }
    // Any answer starting with y or Y, such as "yes", opens the http proxy questions; every other
    // answer skips them.
    String answer = daRun.getInput("\nDo you require a http proxy for internet access? (Yes/No)", false);
    if (answer.toLowerCase().startsWith("y"))
    {
      String httpProxyHost= "";
      String httpProxyPort= "";
      String httpsProxyHost= "";
      String httpsProxyPort= "";
      String httpProxyUser= "";
      String httpProxyPassword= "";

      System.out.println("NOTE: Proxy Setup - If entry is not needed, just hit return."+"\n");
      // Get Host
      httpProxyHost = daRun.getInput("Enter http proxy host: ", propertiesManager.getProperty("http.proxyHost"));

      // Get Port
      httpProxyPort = daRun.getInput("Enter http proxy port: ", propertiesManager.getProperty("http.proxyPort"));

      // Host and port are saved only as a pair; a host without a port saves neither.
      if (StringUtils.notEmpty(httpProxyHost ) && StringUtils.notEmpty(httpProxyPort))
      {
        // Mos Communication 
        // Save non encrypted entries
        propertiesManager.addUserProperty("http.proxyHost",httpProxyHost);

        //Save non encrypted Port
        propertiesManager.addUserProperty("http.proxyPort", httpProxyPort);
      }

     // Get Host
      httpsProxyHost = daRun.getInput("Enter https proxy host: ", propertiesManager.getProperty("https.proxyHost"));

      // Get Port
      httpsProxyPort = daRun.getInput("Enter https proxy port: ", propertiesManager.getProperty("https.proxyPort"));

      if (StringUtils.notEmpty(httpsProxyHost ) && StringUtils.notEmpty(httpsProxyPort))
      {
        // Mos Communication 
        // Save non encrypted entries
        propertiesManager.addUserProperty("https.proxyHost",httpsProxyHost);

        //Save non encrypted Port
        propertiesManager.addUserProperty("https.proxyPort", httpsProxyPort);
      }

      // Get proxy user
      httpProxyUser = daRun.getInput("Enter http proxy User: ", propertiesManager.getProperty("http.proxyUser"));

      // Mask http proxy password
      if (StringUtils.notEmpty(httpProxyUser) )
      {
        // The password is asked for only when a proxy user was entered; otherwise the stored
        // wallet value is used.
        httpProxyPassword = daRun.readSecuredInput("Enter http proxy Password for "+ httpProxyUser +"");
      }

      // Allow user to hit return, and default to encrypted wallet entry if there is one
      if (StringUtils.isEmpty( httpProxyPassword ))
      {
        httpProxyPassword = propertiesManager.getProperty("http.proxyPassword");
      }
        
      // The proxy user is saved only when a password is available, from input or the wallet, and
      // the password always goes to the wallet.
      if (StringUtils.notEmpty(httpProxyUser) && StringUtils.notEmpty(httpProxyPassword ) )
      {
        // Save non encrypted entries
        propertiesManager.addUserProperty("http.proxyUser",httpProxyUser);

        // Add properties to wallet and encrypt wallet 
        propertiesManager.addWalletProperty("http.proxyPassword", httpProxyPassword);
      }

    }

    // The socks questions are asked even when the http proxy was declined, and they follow the
    // same pair rules for host/port and user/password.
    answer = daRun.getInput("Do you require a socks proxy for internet access? (Yes/No)", false);
    if (answer.toLowerCase().startsWith("y"))
    {
      String socksProxyHost= "";
      String socksProxyPort= "";
      String socksProxyUser= "";
      String socksProxyPassword= "";

      // Get Host
      socksProxyHost = daRun.getInput("Enter socks http proxy host: ", propertiesManager.getProperty("http.socksProxyHost"));

      // Get Port
      socksProxyPort = daRun.getInput("Enter socks http port: ", propertiesManager.getProperty("http.socksProxyPort"));

      if (StringUtils.notEmpty(socksProxyHost ) && StringUtils.notEmpty(socksProxyPort))
      {
        // Mos Communication 
        // Save non encrypted entries
        propertiesManager.addUserProperty("http.socksProxyHost",socksProxyHost);

        //Save non encrypted Port
        propertiesManager.addUserProperty("http.socksProxyPort", socksProxyPort);
      }

      // Get proxy user
      socksProxyUser = daRun.getInput("Enter socks proxy User: ", propertiesManager.getProperty("http.socksProxyUser"));

      // Mask socks proxy password
      if (StringUtils.notEmpty(socksProxyUser) )
      {
        socksProxyPassword = daRun.readSecuredInput("Enter socks proxy Password for "+ socksProxyUser +"");
      }

      // Allow user to hit return, and default to encrypted wallet entry if there is one
      if (StringUtils.isEmpty( socksProxyPassword ))
      {
        socksProxyPassword = propertiesManager.getProperty("http.socksProxyPassword");
      }
        
      if (StringUtils.notEmpty(socksProxyUser) && StringUtils.notEmpty(socksProxyPassword ) )
      {
        // Save non encrypted entries
        propertiesManager.addUserProperty("http.socksProxyUser",socksProxyUser);

        // Add properties to wallet and encrypt wallet 
        propertiesManager.addWalletProperty("http.socksProxyPassword", socksProxyPassword);
      }

    }
    // Returns true only when the MOS user id and password were saved; proxy settings do not affect
    // it.
    return added;
  }  

  /**
   * Loads streamed inputs into the DA properties.
   */  
  protected boolean streamInputs(CliUtils daRun, boolean verbose)
  {
    boolean success = false;
    // The loader's result is returned as is; for setup_mos with -s, main uses it as the run
    // status.
    success = daRun.loadDaProperties(verbose);
    return success;
  }
  
  /**
   * Reads servers from a CSV file, lists each as user@host, and stores all their CSV forms joined
   * into one wallet entry. Any non-zero result from addWalletProperty is reported as an error. An
   * empty server list stores an empty string and reports 0 servers added.
   */
  public StringBuilder importServers(String fileName, String walletEntryName)
  {
    StringBuilder output = new StringBuilder();
    StringBuilder csvEntries = new StringBuilder();
    output.append("a) Importing Servers with name: "+walletEntryName+"\n               Csv source file: "+fileName+"\n\n");
    List<Server> serverList = new Server().getServerListFromFile(fileName);
    int count = 0;
    for (int i=0; i < serverList.size(); i++)
    {
      count++;
      Server entry = serverList.get(i);  
      output.append("   "+entry.getUser()+"@"+entry.getHost()+"\n");
      csvEntries.append(entry.toCsv());
    }

    // A non-zero return is failure and returns before the summary; main still sets runStatus true,
    // but the ERROR text makes the final check exit with 1.
    if (propertiesManager.addWalletProperty(walletEntryName, csvEntries.toString()) != 0)
    {
      output.append("\nERROR: Could not add the servers to wallet entry name: "+walletEntryName+"\n");
      return output;
    }
    output.append("\nb) Summary: Added "+count+" Servers to wallet entry name: "+walletEntryName+"\n");
    return output;
  }
  public StringBuilder showImportedServers(String walletEntryName, boolean verbose)
  {
    // Opens the wallet singleton and returns the raw value stored under the entry name; if the
    // wallet cannot be opened, it returns only an error line.
    StringBuilder output = new StringBuilder();
    DaWallet daWallet = null;
    try
    {
      daWallet = DaWallet.getInstance();
    }
    catch(Exception e )
    {
      output.append("ERROR: Could not open DA wallet: "+e.getMessage()+"\n");
      return output;
      
    }
    String serverEntries = daWallet.getProperty(walletEntryName);
    output.append( "Show DA Imported Servers in wallet ("+walletEntryName+"):\n##################################################################\n"+serverEntries+"\n" );
    return output;
  } 

  /**
* @param args the command line arguments
*/
  public static final void main(String[] args) throws Exception {
    
    // Created first so that the constructor loads propertiesManager, which the static helpers used
    // later in main depend on.
    DaSystemCli daCli = new DaSystemCli();
    int debugParams = 0;
    // special block used to debug off of Eclipse
    if (debugParams == 1)
    {
      String [] st_Params1 = { "-setup_plugin", "file=C:\\Users\\devuser\\My_Code\\DA2\\daplugin\\deploy\\SiebelPOC.zip" };
      String [] st_Params2 = { "-run", "qa_menus.xml", "check_settings" };
      String [] st_Params3 = { "-run", "oracle_database.xml", "rda_DB_ASSESS_local" };
      String [] st_Params4 = { "-run", "qa_menus.xml", "os_112" };
      String [] st_Params5 = { "-exec_da", "menu_file=qa_menus.xml", "command=os_112" };
      String [] st_Params6 = { "-exec_da", "menu_file=qa_menus.xml", "command=stream_116" };
      String [] st_Params7 = { "-exec_da", "menu_file=qa_menus.xml", "command=stream_117" };
      String [] st_Params8 = { "-exec_da", "menu_file=qa_menus.xml", "command=stream_new" };
      String [] st_Params9 = { "-exec_da", "menu_file=qa_menus.xml", "command=612" };
      String [] st_Params10 = { "-run", "qa_menus.xml", "check_settings", "-z" };
      String [] st_Params11 = { "-run", "-z", "qa_menus.xml", "check_settings" };
      String [] st_Params12 = { "-exec_da", "menu_file=qa_menus.xml", "command=stream_new" };
      String [] st_Params13 = { "-exec_da", "-z", "menu_file=qa_menus.xml", "command=stream_new" };
      String [] st_Params14 = { "-exec_da", "menu_file=qa_menus.xml", "command=stream_new" };
      String [] st_Params15 = { "-exec_da", "sr=123", "menu_file=qa_menus.xml", "command=stream_new" };
      String [] st_Params16 = { "-exec_da", "menu_file=qa_menus.xml", "command=stream_116" };
      String [] st_Params17 = { "-exec_da", "menu_file=qa_menus.xml", "command=DA_DEBUG" };
      String [] st_Params18 = { "-run", "qa_menus.xml", "DA_DEBUG", "sr=3-10402397801" };
      args = st_Params18;  
    }

    StringBuilder byMsg = new StringBuilder();
    String commandMenu = "";
    String menuFile = "";
    Boolean runStatus = false;
    boolean uploadChoice = false;
    boolean zipPackage = false;
    Boolean verbose = false;
    String srNumber = "";
    boolean streamInputs = false;
    // Matches a note id made of digits, a dot and exactly one digit: "887522.1" matches,
    // "887522.12" does not, and ".1" matches because the part before the dot may be empty.
    Pattern mosNoteId = Pattern.compile("^[0-9]*\\.[0-9]$");


    // main looks up options by bare name, such as "v", "sr" or "z", and also scans the keys for
    // positional tokens such as note ids and .xml names, so both kinds show up as keys in this
    // map.
    HashMap argsHashMap = StringUtils.makeArgsHashmap(args);
    daCli.Debug( "DaSystemCli Params in:"+argsHashMap);

    // With no arguments, an empty map, or a help or ? key, nothing runs and the usage text at the
    // bottom is printed.
    if ( args.length >= 1 && ! argsHashMap.isEmpty( )  &&  (! (argsHashMap.containsKey("help") || argsHashMap.containsKey("?"))
          ) )
    {
      if ( argsHashMap.containsKey("v") )
      {
        verbose = true;
      }

      // With -up, the user is asked for a y/n answer before any upload.
      boolean askForUpload = false;
      if ( argsHashMap.containsKey("up") )
      {
        askForUpload = true;
      }
      CliUtils daRun = new CliUtils();

      // With -s, streamed inputs are loaded before the action is chosen; the second branch does
      // the same load and also prints a note.
      if ( argsHashMap.containsKey("s")  && argsHashMap.containsKey("exec_da") )
      {
        // Add Streamed inputs to repeat answer
        streamInputs = daCli.streamInputs(daRun, verbose);
      }
      else if ( argsHashMap.containsKey("s") )
      {
        System.out.println("Note: Using streamed inputs with vebose="+verbose);
        streamInputs = daCli.streamInputs(daRun, verbose);
      }
      if (  argsHashMap.containsKey("exec_da") ) 
      {
        
        if ( argsHashMap.containsKey("s") )
        {
          if (streamInputs)
          {
            daCli.Debug("OK: Getting streamed inputs needed to run command.");
          }
        }

        // Session wallet has streamed inputs
        Map sessionMap =  daRun.getStreamSessionInputs();
        // Streamed session inputs are merged into the properties manager's OS environment map
        // before the command runs.
        propertiesManager.getOsEnv().putAll(sessionMap);

        String menuFileSpecific = "";
        String command = "";

        // Expect menu_file=<fullpath> if not non default DA
        if ( argsHashMap.containsKey("menu_file") )
        {
          menuFileSpecific = (String)argsHashMap.get("menu_file");
        }
        // Expect command=<command name>
        if ( argsHashMap.containsKey("command") )
        {
          command = (String)argsHashMap.get("command");
        }

        if (argsHashMap.containsKey("z"))
        {
          zipPackage = true;
          System.out.println("Running, then packaging into zip file.");
        }

        if ( argsHashMap.containsKey("sr") )
        {
          srNumber = (String)argsHashMap.get("sr");
          uploadChoice = true;
          System.out.println("Running, then uploading to sr="+srNumber);
        }

        // The current UI type is saved because the next step switches it, either to em_swb for -z
        // or to batch.
        String previousUIType = propertiesManager.getUI_TYPE();

        // With -z, the scrollable UI is switched off and the package prefix is set to
        // fixit_collection in the wallet before the run.
        if (argsHashMap.containsKey("z")) 
        {
          // Set collection filename prefix to default before session collection
          propertiesManager.addWalletProperty("DA.scrollable_ui","false");

          String scriptName = "fixit_collection";
          propertiesManager.addWalletProperty("PACKAGE_PREFIX", scriptName);
          propertiesManager.setUI_TYPE("em_swb");
        }
        else
        {
          // Set mode to batch
          propertiesManager.setUI_TYPE("batch");
        }

        // show_command_args is set to skip_args in the session wallet before the command runs.
        propertiesManager.addToSessionWallet("show_command_args","skip_args");
        
        runStatus = daRun.runCommandMenu(command, menuFileSpecific);
        // The output is printed and the saved UI type restored only when the run succeeded; after
        // a failure the batch or em_swb type stays in place.
        if (runStatus)
        {
          System.out.println(daRun.getExecuteOutput());
          // Restore previous UI type
          propertiesManager.setUI_TYPE(previousUIType);

        }
  
      }
      else if (argsHashMap.containsKey("setup_mos")   )
      {
        // With -s, no questions are asked: the result of the earlier streamed load becomes the
        // status, and a message is printed either way.
        if (argsHashMap.containsKey("s")   )
        {
          runStatus = streamInputs;
          if (streamInputs)
          {
            System.out.println("OK: Mos setup based on streamed inputs");
          }
          else
          {
            System.out.println("ISSUE: Had problem with Mos setup based on streamed inputs provided.");
          }
        }
        else 
        {
          runStatus = daCli.mosPromptedSetup();
        }
      }
      else if (argsHashMap.containsKey("draft_sr")   )
      {
        String csi = "";
        String title = "";
        // The title is required; without it the usage text goes to stderr and main returns without
        // calling System.exit.
        if (! StringUtils.notEmpty( (String)argsHashMap.get("title" ) ) )
        { 
          System.err.println("Diagnostic Assistance Collector \n\nUsage: java DaSystemCli [-?|-help|-v] \n         -draft_sr csi= title=  \n         -upload -p -r sr= file= hr=\n         -update -list mode= tool= file=\n         -setup_mos - for interactive setup of MOS\n          or \n         -setup_mos -s (Streamed Inputs - special syntax) \n         -run [menu_file] <command> [sr=<SR Number>]\n         -runmenu [mos_note_id] [cmd=<command_name>] [collect=<category_name>] [sr=<SR Number>]\n         -runplugin [mos_note_id] [cmd=<command_name>] [collect=<category_name>] [sr=<SR Number>]\n         -exec_da -s [menu_file] <command> [sr=<SR Number>]\n Note: The -z can be applied with run, runplugin or exec_da when not passing sr= to package only.\n Note: The -s can be applied with upload or draft_sr commands as well.\n Note: The -up option (Show upload prompt y/n can be used with run runmenu runplugin exec_da)\n\nOther Non-required Options: \n         -?|-help - this programs help\n         -v - verbose mode shows more details\n\nDraft SR:\n    -draft_sr title=This a test title \n    -draft_sr csi=123214 title=This a test title \n\nUpload:\n  Reactive Service Request Upload: \n    -upload sr=3-187093000 file=/tmp/file.zip\n  Upload file collected by DA in last 2 hours: \n    -upload sr=3-187093000 hr=2\n  Restart a failed upload from the last point of failure:\n    -upload -r sr=3-187093000 file=/tmp/file.zip\n  Proactive Upload (e.g. Sun Explorers): \n    -upload -p -r file=/tmp/file.zip\n  Restart a failed upload from the last point of failure:\n    -upload -p -r file=/tmp/file.zip\n\nDA Updates:\n  Update all tools relevant to this system: \n    -update \n  Update a specific tool: \n    -update tool=RDA_DA \n  Update a specific tool from database product line: \n    -update tool=DB_TOOLS product=database\n  List all tools core Update Catalog: \n    -update -list \n  List all tools for a specific product line (core|database): \n    -update -list product=database\n  List all installed tools \n    -update mode=installed_list\n  Only Download all tools relevant to this system: \n    -update mode=download tool=all \n  Only Download a specific tool: \n    -update mode=download tool=RDA_DA \n  Only Download a specific tool from database product line: \n    -update mode=download tool=DB_TOOLS product=database\n  Only Stage all tools relevant to this system: \n    -update mode=download tool=all \n\nSetup MOS Credentials and Internet Settings:\n    -setup_mos\nSetup List of Servers credentials, ie. Rac nodes, Exadata Cells:\n    -import_servers name=server_list file=Excel_Csv_file_path.csv\nGeneral Help:\n    -help");
          return;
        }
        title =(String)argsHashMap.get("title");
        if (( argsHashMap.containsKey("csi")   ))
        {
          csi =(String)argsHashMap.get("csi");
        }
        byMsg  =daCli.mosDraftSr(title, csi);
        // Success depends only on "Created SR: " appearing in the command output.
        runStatus = byMsg.indexOf("Created SR: ") > -1;
      }
      else if (argsHashMap.containsKey("upload")   )
      {
        String filePath = "";
        String srNo = "";
        boolean reTry = false;
        int subHour = 0;
        
        String hrs;
        // sr and file may be null here; mosUpload turns an empty file into "default" and rejects
        // an empty SR unless the upload is proactive.
        srNo =(String)argsHashMap.get("sr");
        filePath =(String)argsHashMap.get("file");
        daCli.Debug("FilePath:"+filePath);
        if (StringUtils.isEmpty( filePath))
        { 
          filePath =(String)argsHashMap.get("file");
        }
        if ((argsHashMap.containsKey("r"))   )
        {
          reTry = true;
        }
        
        // A non-numeric hr leaves subHour at 0: hr=abc runs the session upload, not the
        // hours-based one.
        if (( argsHashMap.containsKey("hr"))  )
        {
          hrs =(String)argsHashMap.get("hr");
          try
          {
            subHour = Integer.parseInt( hrs);
          }
          catch (Exception e)
          {
            //Out of range
          }
        }
        // An SR number makes the upload reactive; with no SR, -p makes it proactive; with neither,
        // only the usage text is printed.
        if (StringUtils.notEmpty( srNo ) )
         { 
            daCli.Debug("CALLED srNo:"+srNo+" subHour:"+subHour);
            byMsg  =daCli.mosUpload( false, reTry, srNo, filePath, subHour);
         }
         else if (( argsHashMap.containsKey("p"))   )
         {
            byMsg  = daCli.mosUpload( true, reTry, srNo, filePath, subHour); 
         }
         else
         { 
           System.err.println("Diagnostic Assistance Collector \n\nUsage: java DaSystemCli [-?|-help|-v] \n         -draft_sr csi= title=  \n         -upload -p -r sr= file= hr=\n         -update -list mode= tool= file=\n         -setup_mos - for interactive setup of MOS\n          or \n         -setup_mos -s (Streamed Inputs - special syntax) \n         -run [menu_file] <command> [sr=<SR Number>]\n         -runmenu [mos_note_id] [cmd=<command_name>] [collect=<category_name>] [sr=<SR Number>]\n         -runplugin [mos_note_id] [cmd=<command_name>] [collect=<category_name>] [sr=<SR Number>]\n         -exec_da -s [menu_file] <command> [sr=<SR Number>]\n Note: The -z can be applied with run, runplugin or exec_da when not passing sr= to package only.\n Note: The -s can be applied with upload or draft_sr commands as well.\n Note: The -up option (Show upload prompt y/n can be used with run runmenu runplugin exec_da)\n\nOther Non-required Options: \n         -?|-help - this programs help\n         -v - verbose mode shows more details\n\nDraft SR:\n    -draft_sr title=This a test title \n    -draft_sr csi=123214 title=This a test title \n\nUpload:\n  Reactive Service Request Upload: \n    -upload sr=3-187093000 file=/tmp/file.zip\n  Upload file collected by DA in last 2 hours: \n    -upload sr=3-187093000 hr=2\n  Restart a failed upload from the last point of failure:\n    -upload -r sr=3-187093000 file=/tmp/file.zip\n  Proactive Upload (e.g. Sun Explorers): \n    -upload -p -r file=/tmp/file.zip\n  Restart a failed upload from the last point of failure:\n    -upload -p -r file=/tmp/file.zip\n\nDA Updates:\n  Update all tools relevant to this system: \n    -update \n  Update a specific tool: \n    -update tool=RDA_DA \n  Update a specific tool from database product line: \n    -update tool=DB_TOOLS product=database\n  List all tools core Update Catalog: \n    -update -list \n  List all tools for a specific product line (core|database): \n    -update -list product=database\n  List all installed tools \n    -update mode=installed_list\n  Only Download all tools relevant to this system: \n    -update mode=download tool=all \n  Only Download a specific tool: \n    -update mode=download tool=RDA_DA \n  Only Download a specific tool from database product line: \n    -update mode=download tool=DB_TOOLS product=database\n  Only Stage all tools relevant to this system: \n    -update mode=download tool=all \n\nSetup MOS Credentials and Internet Settings:\n    -setup_mos\nSetup List of Servers credentials, ie. Rac nodes, Exadata Cells:\n    -import_servers name=server_list file=Excel_Csv_file_path.csv\nGeneral Help:\n    -help");
           return;
         }
         // Set to true whatever mosUpload returned; an ERROR or WARNING in its text still leads to
         // exit 1 at the end.
         runStatus=true; 
      }
      else if (argsHashMap.containsKey("update") )
      {
        // setupmos=y or Y runs the interactive setup before the update; its result is not checked.
        String mosAnswer = (String)argsHashMap.get("setupmos");
        if (mosAnswer != null && (mosAnswer.equals("y") || mosAnswer.equals("Y")) )
        {
          daCli.mosPromptedSetup();
        }
        String daUpdateMode = "";
        String daTool = "";
        String daCatalogListIndex = "";
        String productLine = "";
        daTool  = (String)argsHashMap.get("tool" );
        daUpdateMode =(String)argsHashMap.get("mode" );
        daCatalogListIndex = (String)argsHashMap.get("list");
        productLine = (String)argsHashMap.get("product");
        
        // A non-empty list value switches the mode to list, replacing any mode= given.
        if (StringUtils.notEmpty(daCatalogListIndex))
        {
          daUpdateMode = "list";
        }
        byMsg = daCli.daUpdates( daUpdateMode, daTool, productLine);
        // Success means the "OK: " marker that daUpdates adds only on a clean run.
        runStatus = byMsg.indexOf("OK: ") > -1;
      }
      else if (argsHashMap.containsKey("import_servers"  ))
      {
        String name = "";
        String fileName = "";
        name =(String)argsHashMap.get("name" );
        fileName =(String)argsHashMap.get("file" );
        byMsg = daCli.importServers(fileName, name);
        // Always true, so the exit code depends on whether the import text contains ERROR.
        runStatus = true;
      }
      else if (argsHashMap.containsKey("show_import_servers"  ))
      {
        String name = "";
        String fileName = "";
        name = (String)argsHashMap.get("name" );
        fileName =(String)argsHashMap.get("file" );
        // Prints the stored entry first, then imports the file if one was given, so the printed
        // listing shows the contents from before the import.
        System.out.println( daCli.showImportedServers(name, verbose ) );
        if (StringUtils.notEmpty(fileName))
        {
          System.out.println( daCli.importServers(fileName, name) );
        }
      }
      else if (argsHashMap.containsKey("setup_plugin"   ))
      { 
        String help = "Usage: java DaSystemCli -setup_plugin [zip=<Path to plugin zip>]\n";
        String zipFile = "";
        zipFile =(String)argsHashMap.get("file" );
        // A missing file= value is shown as DA_SYS-00001 together with the usage line, and main
        // returns.
        if (StringUtils.isEmpty( zipFile ))
        { 
          daCli.addError( "DA_SYS-00001" , new Object[0] , null , null, null, true );
          System.err.println(help);
          return;
        }
        RunPlugin tPlugin = new RunPlugin();
        System.out.println( tPlugin.setupPlugin( zipFile ) );

      }
      else if (argsHashMap.containsKey("getplugin"  ))
      { 
        String note_id = "";
        String help = "Usage: java DaSystemCli -getplugin [mos_note_id]\n";
        // The argument map must have 2 to 7 entries, counting the getplugin key itself.
        if (argsHashMap.size() < 2 || argsHashMap.size() > 7 )
        { 
          daCli.addError( "DA_SYS-00001" , new Object[0] , null , null, null, true );
          System.err.println(help);
          return;
        }
        // Keys that match the note id pattern become note_id; if several match, the one kept
        // depends on the HashMap's iteration order, which is not defined.
        Iterator paramKeys = argsHashMap.keySet().iterator();
        String paramKey = "";
        while (paramKeys.hasNext() )
        {
          paramKey = (String)paramKeys.next(); 
          daCli.Debug("DASysCli:getplugin key="+paramKey+  " value="+(String)argsHashMap.get(paramKey));
          if (!(paramKey.equals("action")) && !(paramKey.equals("getplugin")))
          {
            if (mosNoteId.matcher( paramKey).matches() )
            {
              note_id = paramKey;
            }
          }
        }
        daCli.Debug("DASysCli: note_id="+note_id);
        runStatus = new RunPlugin().downloadPlugin(note_id);
        daCli.Debug("getplugin ranOk="+runStatus);
      }
      else if ( argsHashMap.containsKey("runmenu") || argsHashMap.containsKey("runplugin") )
      {
        String note_id = "";
        String menuCommand = "";
        String collectID = "";
        String noteMenuFile = "";
        boolean cmd_flag = false;
        boolean collect_flag = false;
        boolean mosMenuFile = true;
        boolean batch = false;
        String downLoadDir = propertiesManager.getOutputDirectory()+FS+"downloads";
        String help = "Usage: java DaSystemCli -runmenu|-runplugin [mos_note_id] [cmd=<Command_Name>] [collect=<Category_Name] [-b] [sr=<SR Number>]\n";
        // -z only records the wish to zip; the zipping happens after the action, and only when no
        // upload takes place.
        if (argsHashMap.containsKey("z"))
        {
          zipPackage = true;
        }
        // Accepts 3 to 9 map entries, counting the action key.
        if (argsHashMap.size() < 3 || argsHashMap.size() > 9 )
        {
          daCli.addError( "DA_SYS-00001" , new Object[0] , null , null, null, true );
          System.err.println(help);
          return;
        }
        Iterator paramKeys = argsHashMap.keySet().iterator();
        String paramKey = "";
        while (paramKeys.hasNext() )
        {
          paramKey = (String)paramKeys.next(); 
          daCli.Debug("DASysCli: key="+paramKey+  " value="+(String)argsHashMap.get(paramKey));
          if (!(paramKey.equals("action")) && !(paramKey.equals("runmenu")) )
          {
            // A runplugin key skips the menu download and marks the run as ready, so the plugin
            // menu-of-menus opens.
            if (paramKey.equals("runplugin"))
            {
              mosMenuFile = false;
              runStatus = true;
            }
            else
            {
              if (mosNoteId.matcher( paramKey).matches() )
              {
                note_id = paramKey;
              }
              else if (paramKey.equals("sr"))
              {
                srNumber = (String)argsHashMap.get("sr");
                uploadChoice = true;
              }
              else if (paramKey.equals("cmd") )
              {
                cmd_flag= true;
                menuCommand = (String)argsHashMap.get("cmd");
              }
              else if (paramKey.equals("collect") )
              {
                collect_flag= true;
                collectID = (String)argsHashMap.get("collect");
              }
              else if ((argsHashMap.containsKey("b") ))
              {
                batch = true;
              }
            }

          }
        }
        daCli.Debug("DASysCli:getplugin|runplugin menuMode="+mosMenuFile+ ", note_id="+note_id+", commandMenu="+menuCommand+", collect="+menuCommand+", srNumber="+srNumber+" upload="+uploadChoice );

        if (mosMenuFile)
        {
          // The file name is built from the note id, for example 887522.1 becomes
          // downloads/887522.1_menus.xml under the output directory.
          noteMenuFile = downLoadDir+FS+note_id+"_menus.xml";
          daCli.Debug("Calling getmenu: "+noteMenuFile);
          // The download result gates everything below; a failed download leaves runStatus false,
          // so nothing runs.
          runStatus =daCli.getMenu( note_id, noteMenuFile);
        }
        if (runStatus ) // download ok
        { 
          try {
            // cmd= wins over collect=; collect=all opens the category menu, any other category
            // runs on its own with the batch flag, and an empty collect value does nothing.
            if (cmd_flag) // Execute the command without opening the menu
            { 
              RunCommand daRunCommand = new RunCommand();
              runStatus = daRunCommand.runMatchingCommand( noteMenuFile, menuCommand, false);
              daCli.Debug("ranOk="+runStatus);
            }
            else if (collect_flag)
            {
              DaCategoriesMenu daCategoriesMenu = new DaCategoriesMenu();
              if (StringUtils.notEmpty(collectID))
              {
                if (collectID.equals("all"))
                {
                  daCategoriesMenu.startCategoryMenu( noteMenuFile);
                }
                else
                {
                  runStatus = daCategoriesMenu.runCategoryCommand( noteMenuFile, collectID, batch);
                }
              }
            }
            else  // runplugin and runmenu here
            {
              // With no cmd or collect, runmenu opens the downloaded menu at its "main" entry, and
              // runplugin opens the menu of menus.
              DaCli daLegacyCli = new DaCli();
              if (mosMenuFile)
              {
                daLegacyCli.startMenu( noteMenuFile, "main");
              }
              else
              {
                daLegacyCli.startMenuOfMenus("");
              }
            }
          }
          catch (Exception e )
          {
            // A failure while running prints the message and returns from main without reaching
            // the upload or exit code steps.
            runStatus = false;// Not Ok
            System.err.println(e.getMessage());
            return;
          }
        }
      }
      else if (argsHashMap.containsKey("run")   )
      {
        if (argsHashMap.containsKey("z"))
        {
          zipPackage = true;
        }
        String help = "Usage: "+DA_SH+" run [menu_file] <command> [sr=<SR Number>]\n";
        // Accepts 3 to 6 map entries; cmd= is refused because the command name is given as a
        // positional token.
        if (argsHashMap.size() < 3 || argsHashMap.size() > 6 )
        {
          daCli.addError( "DA_SYS-00001" , new Object[0] , null , null, null, true );
          System.out.println(help);
          return;
        }
        if ( argsHashMap.containsKey("cmd"))
        {
          daCli.addError( "DA_SYS-00003" , new Object[]{"cmd"} , null , null, null, true );
          System.out.println(help);
          return;
        }

        // A key ending in .xml becomes the menu file, and the next key from the map becomes the
        // command; a "%" key selects all commands, and sr= turns on upload.
        boolean cmdNext = false;
        Iterator paramKeys = argsHashMap.keySet().iterator();
        String paramKey = "";
        while (paramKeys.hasNext() )
        {
          paramKey = (String)paramKeys.next(); 
          daCli.Debug("DASysCli: key="+paramKey+  " value="+(String)argsHashMap.get(paramKey));
          if (!(paramKey.equals("action")) && !(paramKey.equals("run")) )
          {
            if (paramKey.endsWith(".xml"))
            {
              menuFile = paramKey;
              cmdNext = true;
            }
            else if (cmdNext)
            {
              commandMenu = paramKey;
              cmdNext = false;
            }
            else if (paramKey.equals("sr"))
            {
              srNumber = (String)argsHashMap.get("sr");
              uploadChoice = true;
            }
            else if (paramKey.equals("%"))
            {
              commandMenu = "all";
            }
          }
        }
        // When no command was found in the map, the second raw argument is used as the command.
        if ( StringUtils.isEmpty( commandMenu ) && args.length > 1)
        {
          //fixit mode
          commandMenu = args[1];
        }
        if (StringUtils.isEmpty(commandMenu))
        {
          System.err.println("Diagnostic Assistance Collector \n\nUsage: java DaSystemCli [-?|-help|-v] \n         -draft_sr csi= title=  \n         -upload -p -r sr= file= hr=\n         -update -list mode= tool= file=\n         -setup_mos - for interactive setup of MOS\n          or \n         -setup_mos -s (Streamed Inputs - special syntax) \n         -run [menu_file] <command> [sr=<SR Number>]\n         -runmenu [mos_note_id] [cmd=<command_name>] [collect=<category_name>] [sr=<SR Number>]\n         -runplugin [mos_note_id] [cmd=<command_name>] [collect=<category_name>] [sr=<SR Number>]\n         -exec_da -s [menu_file] <command> [sr=<SR Number>]\n Note: The -z can be applied with run, runplugin or exec_da when not passing sr= to package only.\n Note: The -s can be applied with upload or draft_sr commands as well.\n Note: The -up option (Show upload prompt y/n can be used with run runmenu runplugin exec_da)\n\nOther Non-required Options: \n         -?|-help - this programs help\n         -v - verbose mode shows more details\n\nDraft SR:\n    -draft_sr title=This a test title \n    -draft_sr csi=123214 title=This a test title \n\nUpload:\n  Reactive Service Request Upload: \n    -upload sr=3-187093000 file=/tmp/file.zip\n  Upload file collected by DA in last 2 hours: \n    -upload sr=3-187093000 hr=2\n  Restart a failed upload from the last point of failure:\n    -upload -r sr=3-187093000 file=/tmp/file.zip\n  Proactive Upload (e.g. Sun Explorers): \n    -upload -p -r file=/tmp/file.zip\n  Restart a failed upload from the last point of failure:\n    -upload -p -r file=/tmp/file.zip\n\nDA Updates:\n  Update all tools relevant to this system: \n    -update \n  Update a specific tool: \n    -update tool=RDA_DA \n  Update a specific tool from database product line: \n    -update tool=DB_TOOLS product=database\n  List all tools core Update Catalog: \n    -update -list \n  List all tools for a specific product line (core|database): \n    -update -list product=database\n  List all installed tools \n    -update mode=installed_list\n  Only Download all tools relevant to this system: \n    -update mode=download tool=all \n  Only Download a specific tool: \n    -update mode=download tool=RDA_DA \n  Only Download a specific tool from database product line: \n    -update mode=download tool=DB_TOOLS product=database\n  Only Stage all tools relevant to this system: \n    -update mode=download tool=all \n\nSetup MOS Credentials and Internet Settings:\n    -setup_mos\nSetup List of Servers credentials, ie. Rac nodes, Exadata Cells:\n    -import_servers name=server_list file=Excel_Csv_file_path.csv\nGeneral Help:\n    -help");
          return;
        }
        daCli.Debug("DASysCli: menuFile="+menuFile+", commandMenu="+commandMenu+", srNumber="+srNumber+" upload="+uploadChoice +" upload_prompt="+askForUpload);
        RunCommand daRunMatch = new RunCommand();
        // Run the command menu
        String getCollectionOfflinePath = propertiesManager.getProperty("OFFLINE_MODE_DIR");
        // OFFLINE_MODE_DIR is prefixed with no separator added: "/opt/off/" plus "a.xml" gives
        // "/opt/off/a.xml", but "/opt/off" gives "/opt/offa.xml".
        if (StringUtils.notEmpty( getCollectionOfflinePath )) 
        {
          daCli.Debug("### A Check OFFLINE_CONTENT_PATH URL is set: "+getCollectionOfflinePath );
          runStatus = daRunMatch.runMatchingCommand(getCollectionOfflinePath+menuFile, commandMenu, false );
        }
        else
        {
          runStatus = daRunMatch.runMatchingCommand(menuFile, commandMenu, false );
        }
        daCli.Debug("ranOk="+runStatus);
        // The failure reason comes from the RunCommand instance and is printed on stderr.
        if (!runStatus)
        {
          System.err.println( "ERROR: Running command in menu." );
          System.err.println(daRunMatch.getErrorReason());
        }
      }
      else
      {
        System.err.println("Diagnostic Assistance Collector \n\nUsage: java DaSystemCli [-?|-help|-v] \n         -draft_sr csi= title=  \n         -upload -p -r sr= file= hr=\n         -update -list mode= tool= file=\n         -setup_mos - for interactive setup of MOS\n          or \n         -setup_mos -s (Streamed Inputs - special syntax) \n         -run [menu_file] <command> [sr=<SR Number>]\n         -runmenu [mos_note_id] [cmd=<command_name>] [collect=<category_name>] [sr=<SR Number>]\n         -runplugin [mos_note_id] [cmd=<command_name>] [collect=<category_name>] [sr=<SR Number>]\n         -exec_da -s [menu_file] <command> [sr=<SR Number>]\n Note: The -z can be applied with run, runplugin or exec_da when not passing sr= to package only.\n Note: The -s can be applied with upload or draft_sr commands as well.\n Note: The -up option (Show upload prompt y/n can be used with run runmenu runplugin exec_da)\n\nOther Non-required Options: \n         -?|-help - this programs help\n         -v - verbose mode shows more details\n\nDraft SR:\n    -draft_sr title=This a test title \n    -draft_sr csi=123214 title=This a test title \n\nUpload:\n  Reactive Service Request Upload: \n    -upload sr=3-187093000 file=/tmp/file.zip\n  Upload file collected by DA in last 2 hours: \n    -upload sr=3-187093000 hr=2\n  Restart a failed upload from the last point of failure:\n    -upload -r sr=3-187093000 file=/tmp/file.zip\n  Proactive Upload (e.g. Sun Explorers): \n    -upload -p -r file=/tmp/file.zip\n  Restart a failed upload from the last point of failure:\n    -upload -p -r file=/tmp/file.zip\n\nDA Updates:\n  Update all tools relevant to this system: \n    -update \n  Update a specific tool: \n    -update tool=RDA_DA \n  Update a specific tool from database product line: \n    -update tool=DB_TOOLS product=database\n  List all tools core Update Catalog: \n    -update -list \n  List all tools for a specific product line (core|database): \n    -update -list product=database\n  List all installed tools \n    -update mode=installed_list\n  Only Download all tools relevant to this system: \n    -update mode=download tool=all \n  Only Download a specific tool: \n    -update mode=download tool=RDA_DA \n  Only Download a specific tool from database product line: \n    -update mode=download tool=DB_TOOLS product=database\n  Only Stage all tools relevant to this system: \n    -update mode=download tool=all \n\nSetup MOS Credentials and Internet Settings:\n    -setup_mos\nSetup List of Servers credentials, ie. Rac nodes, Exadata Cells:\n    -import_servers name=server_list file=Excel_Csv_file_path.csv\nGeneral Help:\n    -help");
        return;
      }
      // Chooses the package name prefix: the PACKAGE_PREFIX environment variable first, else the
      // session command_file name without ".xml" plus "_" plus the command (for example
      // qa_menus.xml with check_settings gives qa_menus_check_settings), else the command alone.
      // For actions other than run, commandMenu is empty, which gives for example "qa_menus_".
      if (runStatus) 
      {
        String sessionWallet = propertiesManager.getSessionWallet("command_file");
        String customPackagePrefix = "";
        if (StringUtils.notEmpty(System.getenv("PACKAGE_PREFIX" )))
        {
          customPackagePrefix = System.getenv("PACKAGE_PREFIX" );
        }
        else if (StringUtils.notEmpty(sessionWallet))
        {
          File menuFileX = new File(sessionWallet);
          String fileName =  menuFileX.getName();
          customPackagePrefix =fileName.replace(".xml", "")+"_"+commandMenu;
        }
        else
        {
          customPackagePrefix = commandMenu;
        }
        propertiesManager.addToSessionWallet("PACKAGE_PREFIX", customPackagePrefix);
      }

      // Defaults to yes; only -up asks, and the prompt itself also defaults to y.
      String sendChoice = "y";
      if (askForUpload)
      {
        sendChoice = daRun.getInput("Do you want to continue with upload(y/n): ", "y");
      }
      // An upload needs a successful run, an sr= from exec_da, runmenu or run, and an answer that
      // lowercases to exactly "y".
      if (runStatus && uploadChoice && "y".equals(sendChoice.toLowerCase()) ) 
      {
        // A session upload: file "default" with 0 hours selects sys_PKG_UPL_SESS.
        byMsg =daCli.mosUpload( false, false, srNumber, "default", 0);
        // After an ERROR or WARNING, a retry command is added only when the packaged file exists
        // and can be read; an "Sr Number not valid" reply gets a placeholder in place of the SR
        // number.
        if (byMsg.indexOf("ERROR") > -1 || byMsg.indexOf("WARNING") > -1)
        {
          String daPackagedFile = getDaPackagedFile();
          daCli.Debug("daPackagedFilePath ="+daPackagedFile);
          if (StringUtils.notEmpty(daPackagedFile) && (new File(daPackagedFile)).canRead())
          {
            String retry = "da.sh upload ";
            if (byMsg.indexOf("Sr Number not valid") > -1 )
            {
              retry += "sr=<SR Number>";
            }
            else
            {
              retry += "sr="+srNumber;
            }
            retry += " file="+daPackagedFile;
            daCli.Debug("retryCmd="+retry);
            byMsg.append("\nExecute the following command to complete the upload:\n"+retry);
          }
        }
        daCli.Debug("Upload Returned:"+byMsg.toString());
      }
      else if (runStatus && zipPackage) // -z package only
      {
        // With -z and no upload, the current session is zipped through sys_PKG_CURR; a failure
        // adds a message that contains no ERROR or WARNING marker.
        try 
        {
          //Package the current session data
          byMsg  = daRun.runBatchCommand("core_other.xml", "sys_PKG_CURR", "batch");
        }
        catch (Exception e)
        {
          byMsg.append("Problem trying to package using session collection command: sys_PKG_CURR");
        }
      }

      // Exit code 0 needs runStatus true and no ERROR or WARNING in any letter case in byMsg;
      // anything else prints to stderr and exits with 1.
      if ( ! byMsg.toString().toUpperCase().contains("ERROR") && ! byMsg.toString().toUpperCase().contains("WARNING") && runStatus )
      {
        System.out.println(byMsg.toString());
        System.exit(0);
      }
      else
      {
        daCli.Debug("Run Status:"+runStatus+" Output String:"+byMsg.toString());
        System.err.println(""+byMsg.toString());
        System.exit(1);
      }
    }
    else
    {
      // Reached when there are no arguments or when help or ? was asked for; only the usage text
      // is printed.
      System.err.println("Diagnostic Assistance Collector \n\nUsage: java DaSystemCli [-?|-help|-v] \n         -draft_sr csi= title=  \n         -upload -p -r sr= file= hr=\n         -update -list mode= tool= file=\n         -setup_mos - for interactive setup of MOS\n          or \n         -setup_mos -s (Streamed Inputs - special syntax) \n         -run [menu_file] <command> [sr=<SR Number>]\n         -runmenu [mos_note_id] [cmd=<command_name>] [collect=<category_name>] [sr=<SR Number>]\n         -runplugin [mos_note_id] [cmd=<command_name>] [collect=<category_name>] [sr=<SR Number>]\n         -exec_da -s [menu_file] <command> [sr=<SR Number>]\n Note: The -z can be applied with run, runplugin or exec_da when not passing sr= to package only.\n Note: The -s can be applied with upload or draft_sr commands as well.\n Note: The -up option (Show upload prompt y/n can be used with run runmenu runplugin exec_da)\n\nOther Non-required Options: \n         -?|-help - this programs help\n         -v - verbose mode shows more details\n\nDraft SR:\n    -draft_sr title=This a test title \n    -draft_sr csi=123214 title=This a test title \n\nUpload:\n  Reactive Service Request Upload: \n    -upload sr=3-187093000 file=/tmp/file.zip\n  Upload file collected by DA in last 2 hours: \n    -upload sr=3-187093000 hr=2\n  Restart a failed upload from the last point of failure:\n    -upload -r sr=3-187093000 file=/tmp/file.zip\n  Proactive Upload (e.g. Sun Explorers): \n    -upload -p -r file=/tmp/file.zip\n  Restart a failed upload from the last point of failure:\n    -upload -p -r file=/tmp/file.zip\n\nDA Updates:\n  Update all tools relevant to this system: \n    -update \n  Update a specific tool: \n    -update tool=RDA_DA \n  Update a specific tool from database product line: \n    -update tool=DB_TOOLS product=database\n  List all tools core Update Catalog: \n    -update -list \n  List all tools for a specific product line (core|database): \n    -update -list product=database\n  List all installed tools \n    -update mode=installed_list\n  Only Download all tools relevant to this system: \n    -update mode=download tool=all \n  Only Download a specific tool: \n    -update mode=download tool=RDA_DA \n  Only Download a specific tool from database product line: \n    -update mode=download tool=DB_TOOLS product=database\n  Only Stage all tools relevant to this system: \n    -update mode=download tool=all \n\nSetup MOS Credentials and Internet Settings:\n    -setup_mos\nSetup List of Servers credentials, ie. Rac nodes, Exadata Cells:\n    -import_servers name=server_list file=Excel_Csv_file_path.csv\nGeneral Help:\n    -help");
    }
  }
}
