/*
 * Runs menu-driven diagnostic commands described by Hashtable entries such as command_type,
 * command_args and the platform variants command_args_<os>. A command table is first tokenized by
 * batchCommandArgsTokenization, which resolves the collection target, DA_INCLUDE[ merges, the
 * platform command and property placeholders. runCommand or runMetric then dispatches it by type:
 * collector types go through runApp, which instantiates the DiagassistApps class configured under
 * collector.<type> and drives it through setRequestDetails, validateRequirements and
 * executeRequest, while System commands go to DaSystemCommands. Shared state lives in the
 * PropertiesManager singleton (current menu, running command, session wallet) and in this object's
 * stopwatch and last error list, and %%key%% placeholders can be filled from user, session or
 * environment properties through updateCommandArgs.
 */
package oracle.sysman.da.common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import oracle.sysman.da.apps.DiagassistApps;
import oracle.sysman.da.apps.SqlplusApplicationImpl;
import oracle.sysman.da.cli.utils.CliUtils;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.RunOSCommandObj;
import oracle.sysman.da.utils.CollectionUtils;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.Stopwatch;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.XmlUtils;
import oracle.sysman.da.utils.ZipUtils;

/**
 * This class handles the execution of commands
 */

public class ExecutionEngine extends Constants {

	/**
	 * Logger named after the runtime class, so a subclass logs under its own name.
	 */
	private Logger logger23 = Logger.getLogger(this.getClass().getName());
	/**
	 * Read from the JVM system property ORACLE_HOME, not the environment variable; being static,
	 * once a constructor fills it from PropertiesManager every later instance and clearOsCommand
	 * see that value.
	 */
	private static String oracleHome = System.getProperty("ORACLE_HOME");
	private DaAdminUtils daAdminUtils = null;
	/**
	 * Restarted by each runCommand and runMetric call, so the elapsed time it reports belongs to
	 * the most recent of those calls on this instance.
	 */
	private Stopwatch stopwatch = null;
	public Hashtable diskUsage = null;
	/**
	 * Holds the ErrorObj list from the last collector that reported errors; runApp and runAppCli
	 * replace it whenever an app returns error details, and runApp sets it to null when validation
	 * fails without details.
	 */
	private ArrayList lastErrorList = new ArrayList();


	public ExecutionEngine() {
		// propertiesManager is an inherited field bound here to the PropertiesManager singleton,
		// so every ExecutionEngine shares the same properties and session state.
		propertiesManager = PropertiesManager.getInstance();
		daAdminUtils = new DaAdminUtils();

		// A missing value, or one shorter than 3 characters such as an empty property, counts as
		// unset and is replaced by the configured Oracle home.
		if (oracleHome == null || oracleHome.length() < 3) {
			oracleHome = propertiesManager.getOracle_home ();
		}
	}

	/**
	 * Stores the caller's list by reference; null is accepted, and getLastErrorList then returns
	 * null.
	 */
	public void setLastErrorList ( ArrayList errorArrayList){

		lastErrorList = errorArrayList;
	}
	
	public ArrayList getLastErrorList(){
		
		return lastErrorList;
	}
	
	/**
	 * Wraps the text in the ANSI escape sequences ESC[1m (bold on) and ESC[0m (reset); runCommand
	 * applies it only on Unix.
	 */
	public static String toBold ( String text){
		
		return ( "\u001b[1m"+text+ '\u001b'+"[0m"  );
	}
	
	/**
	 * Given the DA data stored in the ./menus/da_collection_map.xml
	 * Setup the command_arg
	 * @return
	 */
	public String lookupTargetCollection() {
		// Stays empty unless the XML lookup yields a matching toolArgs entry, so callers get an
		// empty string on a read failure or when nothing matches.
		String value = "";
		String targetName = "host";
		
		//Support for collected Exadata named Exadata_Assessment
		if (propertiesManager.isExaData ()) {
			return "run_profile=Exadata_Assessment";
		}
		
		List list = propertiesManager.getTargetsList();
		Debug ("Total targets arrayList: " + list.size());
		// Later entries overwrite earlier ones. For targets [oracle_listener, oracle_apache] the
		// loop first sets oracle_database, then oracle_apache, so oracle_apache is used. Any other
		// target name leaves the previous value in place.
		for (int i=0; i < list.size(); i++){
			Debug ("TARGET: " + list.get(i));

			if (list.get(i).equals("oracle_database") || list.get(i).equals("oracle_listener")){
				targetName = "oracle_database";
				Debug ("MATCHED TARGET: " + targetName);
			}  else if (
				list.get(i).equals("j2ee_application") || 
				list.get(i).equals("oracle_apache") ||
				list.get(i).equals("oracle_psft_websrv") ||
				
				list.get(i).equals("oracle_ebs") 
				){
				 targetName = (String) list.get(i);
			}

		}
		// fall back on the product family when no target matched
		if ("host".equals(targetName) && 3 == propertiesManager.getProductFamily()) {
			targetName = "oracle_database";
		} else if ("host".equals(targetName) && 2 == propertiesManager.getProductFamily()) {
			targetName = "weblogic_j2eeserver";
		}
		
		// Union of four XPath selections at any depth: the target element whose text equals
		// targetName, plus the version, tool and toolArgs elements that share its parent.
		String xpathQuery = "/*//target[text() = \"" + targetName + "\"]|/*//version[../target/text() = \"" + targetName + "\"]|/*//tool[../target/text() = \"" + targetName + "\"]|/*//toolArgs[../target/text() = \"" + targetName + "\"]";
		
		// Version used to pick the matching toolArgs entry
		String version = "11.x";
		if (targetName.equals("oracle_database")){
			SqlplusApplicationImpl sql = new SqlplusApplicationImpl();
		    version = sql.getVersion();
		} 

		try {
			Map map = XmlUtils.getXpathMapKey("./menus/da_collection_map.xml",xpathQuery,4);
			// A map of exactly 4 entries is treated as a single target/version/tool/toolArgs set,
			// and toolArgs1 is taken without any version check; larger maps are searched by
			// version.
			if  (map != null && map.size() == 4 ){
				value = (String) map.get("toolArgs1");
			}  else if (map != null && map.size() > 4) {
				Set mapSet = map.keySet();
				Iterator mapIter = mapSet.iterator();
				
				while (mapIter.hasNext()){
					String key = (String) mapIter.next();
					String value2 = (String) map.get(key);
					if (key.equals("version1") && version.startsWith(value2) ){
						value = (String) map.get("toolArgs1");	
						
					} else if (key.equals("version2") && version.startsWith(value2)){
						value = (String) map.get("toolArgs2");
						
					}   else if (key.equals("version3") && version.startsWith(value2)){
						value = (String) map.get("toolArgs3");
					}
				}
			}
		} catch (IOException e) {
			logger23.severe("Error with IO file: ./menus/da_collection_map.xml: " +e.getMessage() + " with stack: "+ e.getStackTrace()[0].getMethodName ()); 
		} catch (Exception e) {
			logger23.severe("Error with IO file: ./menus/da_collection_map.xml: " +e.getMessage() + " with stack: "+ e.getStackTrace()[0].getMethodName ()); 
		}
		
		return value;
	}
	
	/**
	 * Tokenizes the command args with the property values
	 * @param hash
	 * @return
	 */
	public Hashtable batchCommandArgsTokenization(Hashtable hash){
		String aCommand = null;
		
		   
		// Null input is returned unchanged.
		if (hash == null){
			return hash;
		}
		// Shallow copy: every later put goes into this table, so the caller's table keeps its
		// original values.
		Hashtable mergedHash = new Hashtable(hash);
		String command_type = (String) hash.get("command_type");
		String command_args = (String) hash.get("command_args");
		String command_args_win = (String) hash.get("command_args_windows");
		
		Debug ("batchCommandArgsTokenization().STARTING WITH: " + command_args );
		// A missing command_type is only logged. Processing continues, and the rda check below is
		// skipped because it requires a non-empty type.
		if (!StringUtils.notEmpty(command_type)) {
			logger23.severe ("batchCommandArgsTokenization(): Critical error, command_type not valid in Hashtable:");
		}
		
		// CLI Driven - EXADATA
		if ( StringUtils.notEmpty(command_args) && StringUtils.notEmpty(command_type) && command_type.toLowerCase().equals("rda") && command_args.toLowerCase().equals("collect") ) {
			command_args = lookupTargetCollection();
			mergedHash.put ("command_args", command_args);
		}
		
       // Support for   DA_INCLUDE[
		if (StringUtils.notEmpty(command_args) && command_args.indexOf(" DA_INCLUDE[") > -1) {
			
			CliUtils cliUtils = new CliUtils ();
			if (isWindows && StringUtils.notEmpty(command_args_win)) {
				command_args = command_args_win;
			}
			Debug ("... DA INCLUDE[ command args found ] need to merge starting with: "+command_args);
			command_args = cliUtils.mergeCommandIncludes(command_args);
			if (isWindows && StringUtils.notEmpty(command_args_win)) {
				mergedHash.put("command_args_windows", command_args);
			} else {
			    mergedHash.put("command_args", command_args);
			}
			Debug ("... NEW DA INCLUDE[] TEXT AFTER MERGE="+command_args); 
		}
		
		// Computed after the include merge, so the platform command reflects the merged text.
		String platformCommand = getPlatFormCommand(mergedHash);
		

		// Placeholders are resolved in the local command_args value, which after a DA_INCLUDE[
		// merge is the merged text rather than the original entry.
		if (StringUtils.notEmpty(command_args)) {
			mergedHash.put("command_args", propertiesManager.updateWithPropertiesManagerValues (command_args ));
			Debug ("command_arg="+command_args);
		}
		
		// platform_cmd is stored already resolved; runCommand, runMetric and runApp prefer it over
		// command_args when it is present.
		if (StringUtils.notEmpty(platformCommand)) {
			String placeHolder_command = propertiesManager.updateWithPropertiesManagerValues (platformCommand );
			mergedHash.put("platform_cmd", placeHolder_command);
			Debug ("platform_cmd="+platformCommand);
		}
		
		Debug ("--End batchCommandArgsTokenization - UI_TYPE " + propertiesManager.getUI_TYPE());
		return mergedHash;
	}
	
	/**
	 * Given a Hashtable return a new DaCliMenuObj for use ....
	 * @param hash
	 * @return
	 */
	public DaCliMenuObj getPostTokenizedTmpMenuObj ( Hashtable hash ) {
		// Wraps one command table in a fresh single-command menu, so a tokenized command can be
		// passed where a DaCliMenuObj is expected.
		DaCliMenuObj daCliMenu = new DaCliMenuObj ( );
		ArrayList tmpArrayList = new ArrayList ();
		tmpArrayList.add(hash);
		daCliMenu.setCommands (tmpArrayList);
		
		return daCliMenu;
	}
	
	/**
	 * Run a particular command.
	 * @param hash
	 * @param command_file
	 * @return
	 */
	public String runCommand(Hashtable hash, String command_file, DaCliMenuObj currentMenuObj) {
		
		Debug ( "--Begin ExecutionEngine.runCommand command name: "+ command_file);
		logger23.info(" ... UI TYPE: propertiesManager.getUI_TYPE() = " + propertiesManager.getUI_TYPE());


		// Started before any output or extraction, so the elapsed seconds passed to
		// processCollectedFilesOutput for OS commands cover header printing, content extraction
		// and the app run.
		stopwatch = new Stopwatch().start();
		String output = "";
		String cmdName = "";
		String activityName = "";
		String returnedOutput = "";
		boolean showCommandArgs = false;
		boolean skipThrowArgsToScreen = false;
		boolean skipHeaderOutput = false;
		boolean skipOutput = false;
		// show_command_args selects one display mode by case-insensitive value. true shows the
		// args, skip_args suppresses the header line, skip_header blanks the type prefix, and
		// skip_output suppresses both; any other value shows the title.
		String showArgsText = propertiesManager.getProperty ("show_command_args");
        // Set current menu object
		propertiesManager.setCurrentDaCliMenuObj(currentMenuObj);
		Debug ("### SHOW ARGS 1:" + showArgsText);
		if (StringUtils.notEmpty(showArgsText) && showArgsText.toLowerCase().equals("true")) {
			showCommandArgs = true;
		} else if (StringUtils.notEmpty(showArgsText) && showArgsText.toLowerCase().equals("skip_args")) {
			skipThrowArgsToScreen = true;
		} else if (StringUtils.notEmpty(showArgsText) && showArgsText.toLowerCase().equals("skip_header")) {
			skipHeaderOutput = true;
		} else if (StringUtils.notEmpty(showArgsText) && showArgsText.toLowerCase().equals("skip_output")) {
			skipOutput = true;
		}
		
		String command_menu = (String) hash.get("command_menu");
		String command_title = (String) hash.get("command_title");
		String command_type = (String) hash.get("command_type");
		String command_args = (String) hash.get("command_args");
		// add command_file to hashtable of command
		hash.put ("command_file", command_file);
		
		propertiesManager.addMapToCurrentSession( hash);

		// Set Current command into running in case the Impl (collector) needs
		// this active session hash
		propertiesManager.setRunningCommand(hash);
		
		if (isDebugOn()) {Debug ("Top of runCommand: dump hash: "+ CollectionUtils.dumpHashTableToString (hash)); }
		

        // Check for platform specific command to use as action
		String platform_cmd = (String) hash.get ("platform_cmd");
		// Here platform_cmd feeds only debug output; runApp repeats the same fallback for the real
		// run.
		if (StringUtils.isEmptyOrNull(platform_cmd)) { 
			platform_cmd = command_args;
		}
		
		
		if (StringUtils.isEmptyOrNull(command_title)) {
			command_title = "";
		}
		
		String optionsTypes = "";
		// command_type must be non-null because equals is called on it directly; matching is
		// case-sensitive, so os does not match OS.
		if (command_type.equals("OS")) {
			optionsTypes = "\nOs command execution: ";
		} else if (command_type.equals("System")) {
			optionsTypes = "\nDA System Command: ";
		} else {
			optionsTypes = "\n" + command_type.toUpperCase() + " collector running: ";
		}
		
		// Either skip mode removes the prefix, but skip_header still lets the title print below.
		if (skipOutput == true  || skipHeaderOutput == true ) {
			optionsTypes = "";
		}
		if (skipOutput == false && skipThrowArgsToScreen == false) {
		  
	        // Show command output in UI
			if ( propertiesManager.getUI_TYPE().equals("command_menus") ){
				if (isUnix) {
					optionsTypes = toBold ( optionsTypes );
				}
				if (showCommandArgs) {
					// Long args are cut to their first 30 characters: a 45-character string prints
					// characters 0 to 29 followed by the note.
					if (command_args.length() < 30) {
						System.out.println(optionsTypes + command_args + "\n");
					} else {
						System.out.println(optionsTypes + command_args.substring(0, 30) + " (only first 30 chars) \n");
					}
				} else {
					// OS commands omit the trailing blank line after the title.
					if (command_type.equals("OS")) {
						System.out.println(optionsTypes + command_title);
					} else {
						System.out.println(optionsTypes + command_title + "\n");
					}
				}   
			}
		} else {
			Debug ("Skipping command args to screen because: property show_command_args=" + showArgsText);
	    }
		
		Debug ("### ExecutionEngine if ( command_type.equals=" + command_type);
		// Dispatch is by exact, case-sensitive name. These ten types go through runApp, System
		// goes to DaSystemCommands, and any other type yields an error message as output rather
		// than an exception.
		if (
				command_type.equals("Rda") || 
				command_type.equals("Adr")  ||
				command_type.equals("Aru") || 
				command_type.equals("Ocm")  ||
				command_type.equals("File") ||
				command_type.equals("Sql") ||
				command_type.equals("Wls") ||
				command_type.equals("Sqlplus") ||
				command_type.equals("OS") ||
				command_type.equals("Java") 

				) {
			
			// Required content for the command's menu entry is written to disk before runApp
			// starts the collector.
			ArrayList contentArrayList =  extractMenuContent (currentMenuObj, command_menu);
    		Debug ("### ExecutionEngine Command FILE =" + command_file);			
			output = runApp(hash, command_file);	

			// For OS commands, DaOutput scans the output for collected file and directory markers
			// and logs them with the elapsed seconds.
			if (command_type.equals("OS")){
				DaOutput daOutput = new DaOutput ();
				int count = daOutput.processCollectedFilesOutput (hash, output, "os_command", stopwatch.stop().getElapsedSecondsString() );
				Debug ("Processed " + count + " new DA_FILE|DIR_COLLECTED= lines to add to da_collection.log");
			}

		} else if ( command_type.equals("System")) {
			// System commands receive the whole table and bypass both collector instantiation and
			// content extraction.
			Debug ("... about to run System command_args: " + hash.get("command_args"));
			DaSystemCommands daSystem = new DaSystemCommands ();
			output = daSystem.runSystemCommand (hash);

		} else {
			output = ( 
					"ERROR: Command type " +
					"\"" + command_type + "\" not valid.\n" +
					"Case sensitive supported types: \n"+
					"  Adr,Aru,File,Java,Rda,Sql,Sqlplus,Wls,Ocm,OS,System"
			);
		}
		
		Debug ("Command output from type: " + hash.get("command_type") + " args: " + platform_cmd);

		//
		// DA Session Variables
		//
		if (output.indexOf ("DA_SESSION_") >= 0) {
		   ArrayList list = StringUtils.getMatchLinesFromString(output, "DA_SESSION_.*");
		   Iterator i = list.iterator ();
		   String value = "";
		   for ( int x = 0; x < list.size(); x++) {
			value = ( (String) list.get(x));
		
		   	   if (value.indexOf("=") > 0 ){
		   		   String [] rValue = value.split("=", 2);
		   		   propertiesManager.addToSessionWallet (rValue[0].replaceAll("DA_SESSION_",""),rValue[1]);
		   	   }
			   
		   }

		}		   
		return output;

	}
	
	
	/**
	 * Writes the matching content to disk, decoding uue content and unzipping zip/jar content
	 * @param required_content_name
	 * @param contentObj
	 * @param method content type
	 * @param downloadPathOutput
	 * @return the path written, or an empty string
	 */
	public String extractContent(String required_content_name, DaCliMenuObj.Content contentObj, String method, String downloadPathOutput) {

		Debug ( "-- Begin extractContent required_content: " + required_content_name);
		String uueName = "";
		int contentCount = 0;
		String fs = System.getProperty("file.separator");
		// The default extraction directory is <downloadPathOutput>/downloads, for example
		// ./output/downloads when extractMenuContent passes its default DA_OUTPUT.
		File downloadPath = new File (downloadPathOutput + fs + "downloads" );
		String extractedFullPath = "";
		String extractFullPath = downloadPath.getAbsolutePath();
		boolean uudecodeSuccess = false;
		
		contentObj.getRelatedCommands();
		
		// Nothing is written unless the content object's name equals the requested name; a
		// mismatch returns an empty string.
		if (contentObj.getName().equals(required_content_name)) {		
			// The lower-cased method is matched by substring, so zip_uue_extract and
			// jar_uue_extract also take the uue branch. A type containing none of the four words
			// writes nothing.
			if ( method.toLowerCase().contains("perlmodule") || 
				 method.toLowerCase().contains("properties") || 
				 method.toLowerCase().contains("text") ||
				 method.toLowerCase().contains("uue")
				) {
				
				File f = new File(contentObj.getPath());
				// A content path whose parent directory exists and is readable is used as given.
				// Otherwise, including a bare name with no parent, the path goes under the
				// downloads directory, so tool.pl becomes <absolute downloads path>/tool.pl.
				if (f.getParentFile() != null && f.getParentFile().canRead()) {
				   uueName = contentObj.getPath ();
				   extractFullPath = contentObj.getPath ();
				} else {
				   uueName = extractFullPath + fs + contentObj.getPath ();	
				}

				boolean writeSuccess = false;
				// UUE content is written to <name>.uue and decoded into <name>; decoding runs only
				// if that write succeeded.
				if  (method.toLowerCase().contains("uue")){
					try {
						OsUtils.writeFile( uueName + ".uue", contentObj.getData());
						writeSuccess = true;
						Debug (" ... EE.extractContent written to " + uueName + ".uue"); 
					} catch (IOException e) {
					   // nothing extracted on write failure
					}
				    if (writeSuccess) {
						try {
						    // A decode that throws leaves extractedFullPath empty and skips the
						    // cleanup and unzip below.
						    uudecodeSuccess = FileUtils.uudecodeFile( uueName + ".uue", uueName);
							Debug (" ... EE.extractContent extracted uue file to: " + uueName); 
							extractedFullPath = uueName;
							uudecodeSuccess = true;
							contentCount++;
				        } catch (Exception e) {
				        	Debug ("uudencode issue: " + e.getCause());
				        }

				    }
				    
				    // After decoding, the temporary .uue file is removed. Only the exact types
				    // zip_uue_extract and jar_uue_extract are unzipped into extractFullPath, and
				    // an unzip failure is only logged, so the decoded path is still returned.
				    if ( uudecodeSuccess ) {
				    	String decodedContent = uueName;
				    	File file = new File ( uueName + ".uue");
				    	boolean success = file.delete();
				    	System.out.println("Content type: " + method);
				    	if (method.toLowerCase().equals("zip_uue_extract") || method.toLowerCase().equals("jar_uue_extract")){
					    	ZipUtils zipUtil = new ZipUtils ();
					    	//Unzip 
					    	try {
								boolean unzipSuccess = zipUtil.unZip (decodedContent, extractFullPath);
								Debug ("RETURN: " + unzipSuccess + " Unzipped: " + decodedContent + " to: " + extractFullPath);
							} catch (IOException e) {
								Debug ("unzip IOException=" + e.toString());
							}
				    	}
				    
				     }
				    

				} else {
					// Plain types write the data straight to the target path; a write failure
					// leaves the result empty.
					try {
						OsUtils.writeFile( uueName, contentObj.getData());
						Debug (" ... EE.extractContent extracted file to: " + uueName); 
						extractedFullPath = uueName;
						contentCount++;
					} catch (IOException e) {
					   // nothing extracted on write failure
					}
				}
					
			} 
		}

		return extractedFullPath;
		
	}
	
	/**
	 * Extract all content required by the given command menu
	 * @param currentMenuObj
	 * @param command_menu
	 * @return
	 */
	public ArrayList<String> extractMenuContent(DaCliMenuObj currentMenuObj, String command_menu) {
		Debug ( "-- Begin extractMenuContent for command_menu: " +command_menu);

		int contentCount = 0;
		ArrayList list = new ArrayList ();
		
		Debug ("\nExtract all content for command: " + command_menu );
		Hashtable hCommand = currentMenuObj.getCommand(command_menu);

		// command_required_content lists content names separated by commas, so a,b yields a and b.
		// Names are not trimmed, so a, b yields a and b with a leading space.
		String required_content_name = (String) hCommand.get ("command_required_content");
		Debug ("hCommand.command_required_content=" + (String) hCommand.get ("command_required_content") + "\n" );
		
    	String [] required_content_array = {}; 
		
		// Null or empty means no required content: the array stays empty and an empty list is
		// returned.
		if (StringUtils.notEmpty(required_content_name) && required_content_name.indexOf(",") > -1) {
			
			required_content_array = required_content_name.split("[,]");
		} else if (StringUtils.notEmpty(required_content_name)) {
			required_content_array = new String [1];
			required_content_array[0] = required_content_name;
		
		}
		// The default is written into the inherited DA_OUTPUT field itself, so it persists after
		// this call.
		if (DA_OUTPUT == null) {
		    DA_OUTPUT = "." + FS +"output";
		}
		
		for (String required_content : required_content_array ) {

			// Each name is resolved in the menu's content definitions, and its content_type
			// decides how extractContent writes it; only non-empty result paths are collected.
			Hashtable hContent = currentMenuObj.getContent(required_content);
			String content_type = (String) hContent.get("content_type");
			Debug ( " .. check type content_name=" + required_content + " content_type: " + content_type);
			String sOutput =  extractContent (required_content, currentMenuObj.createContentObj(hContent), content_type, DA_OUTPUT);
			if (StringUtils.notEmpty (sOutput) ) {
				contentCount++;
				Debug ("Extracted Content to: " + sOutput);
				list.add(sOutput);
			} 			
		}
		
		return list;
			
	}
	
	/**
	 * Create the collector class mapped to the command type and run the requested action
	 * @param hash
	 * @param commandFileName
	 * @return
	 */
	public String runApp(Hashtable hash, String commandFileName )
	{
		logger23.info("command_file: " + commandFileName + " command_menu: " + hash.get("command_menu")); 

		Debug ("--BEGIN runApp, HashTable=[" + hash + "], command_file=" + commandFileName );
		String returnedOutput = ""; 
		boolean isHelp = false;
		boolean isVersion = false;
		boolean isSummary = false;
		boolean isSummaryDetail = false;
		boolean isValidate = false;
		boolean runCommand = false;
		DiagassistApps app = null;
		String className = "";
		String command = "";

		String action = (String) hash.get("command_type");
		String cmd = (String) hash.get("command_args");
		String platform_cmd = (String) hash.get("platform_cmd");
		// The platform-specific command wins and command_args is the fallback, but the action
		// keywords below are still read from command_args.
		if ( StringUtils.isEmptyOrNull(platform_cmd) ) {
			platform_cmd = cmd;
		}
        Debug("runApp().platform_cmd: " + platform_cmd);
   
        // use Properties Manager to map this collector to a Class
		try {
            // The collector class name comes from property collector.<type in lower case>, so
            // command_type Sqlplus reads collector.sqlplus; an empty result is retried with the
            // two-argument lookup.
            className = propertiesManager.getProperty("collector."+action.toLowerCase());
			if (StringUtils.isEmpty(className)) {
			   className = propertiesManager.getProperty("collector."+action.toLowerCase(), true);
			}
			
			Debug ("#### ABOUT TO RUN appClassName: " + className + " command_type: " + action);
			
			// Instantiated by reflection, which needs an accessible no-argument constructor; the
			// three failures below are only logged, and app remains null.
			app = (DiagassistApps) Class.forName(className).newInstance();
		} catch (ClassNotFoundException e) {
			logger23.severe("ClassNotFoundException Issue for impl:"+action + e.getMessage() + " with stack: "+ e.getStackTrace()[0].getMethodName()); 
		} catch (InstantiationException e) {
			logger23.severe("InstantiationException Issue for impl:"+action + e.getMessage() + " with stack: "+ e.getStackTrace()[0].getMethodName()); 
		} catch (IllegalAccessException e) {
			logger23.severe("IllegalAccessException Issue for impl:"+action + e.getMessage() + " with stack: "+ e.getStackTrace()[0].getMethodName()); 
		} 
		
		// ACTIONS
		if (cmd.toLowerCase().equals("help"))
			isHelp = true;
		if (cmd.toLowerCase().equals("version"))
			isVersion = true;
		// Any command beginning with summary is a summary request. detail appearing after the
		// first character selects the detail form, so summary detail calls getSummary with detail,
		// and plain summary calls it with an empty string.
		if (cmd.toLowerCase().startsWith("summary")){
			isSummary = true;
			if (cmd.toLowerCase().indexOf("detail") > 0 ){
				isSummaryDetail = true;
			}
		}
		if (cmd.toLowerCase().startsWith("validate"))
			isValidate = true;
		
		//RUN
		if (isHelp) {
			returnedOutput = app.getHelp();
		} else if (isVersion){
			returnedOutput = app.getVersion();
		} else if (isSummary){
			if (isSummaryDetail){
				returnedOutput = app.getSummary("detail");
			} else {
				returnedOutput =app.getSummary( "");
			}
		} else if (isValidate){
			int errorCount=0;
			runCommand = app.validateRequirements();
			returnedOutput = "" + runCommand;
		} else {
		   Debug ("######### ABOUT TO RUN: " + platform_cmd + " TYPE: " + className);
		   // The line returned by getCommandLine becomes the argument map, and the command table's
		   // entries are copied over it, so a key present in both keeps the table's value. The
		   // full command, that line and the remaining script text are stored as action,
		   // first_line and other_lines.
		   String cmdString = StringUtils.getCommandLine(platform_cmd);
		   HashMap inputHash = new HashMap();
		   inputHash = StringUtils.makeArgsHashmap( cmdString );		

		   inputHash.putAll (hash);
		   inputHash.put("action",platform_cmd);  // set raw command to 'action'
		   inputHash.put("first_line", cmdString);  // set raw arguments --first_line
		   String otherLines = StringUtils.getCommandScript(platform_cmd);
		   inputHash.put("other_lines", otherLines);  // set raw arguments --script
		   Debug ("Calling Impl's setupRequestDetails with:\n" + CollectionUtils.getLinkedMap (inputHash));

		   // The running command registered with PropertiesManager also receives first_line and
		   // other_lines, so code reading the running command sees the parsed pieces.
		   propertiesManager.getRunningCommand().put("first_line", cmdString);
		   propertiesManager.getRunningCommand().put("other_lines", otherLines);
		   
		   // Two gates run before executeRequest: setRequestDetails must accept the inputs, then
		   // validateRequirements must pass. Each failure returns at once with the app's formatted
		   // errors or a fixed message, skipping the error appending and output logging below.
		   if ( ! app.setRequestDetails( inputHash )) {
			   String errorText = "";
			   if (app.getErrorDetailsList() != null && app.getErrorDetailsList().size() > 0 ) {
				   setLastErrorList(app.getErrorDetailsList ());
				   errorText = formatErrorList (app.getErrorDetailsList ()); 
			   } else {
				   errorText = "ERROR: Required command inputs not all provided.  \nargs: " + cmdString;  
			   }
			   
			   
			   return ( errorText );
		   }
		   if (!app.validateRequirements()) {
			   String errorText = "";
			   if (app.getErrorDetailsList() != null && app.getErrorDetailsList().size() > 0 ) {
				   setLastErrorList(app.getErrorDetailsList ());
				   Debug ("Getting formatted ErrorList ");
				   errorText = formatErrorList (app.getErrorDetailsList ()); 
			   } else {
				   setLastErrorList(null);
				   errorText = "ERROR: Missing basic Impl requirements in validateRequirements.";
				   
			   } 
			   return errorText ;
		   } 
		   returnedOutput = app.executeRequest().toString();

		}
		 // Errors reported in any branch, including help or summary, are appended to the output
		 // and recorded as the last error list.
		 if ( app.getErrorDetailsList() != null && app.getErrorDetailsList().size() > 0 ) {
			 setLastErrorList(app.getErrorDetailsList ());
			 returnedOutput += ("\n" + formatErrorList (app.getErrorDetailsList ())); 
			 logger23.warning("Formal Errors via ErrorDetailList: output:  " + returnedOutput);
			}



		// Only the first 200 characters of long output are logged; the full text is returned.
		if (StringUtils.notEmpty(returnedOutput) && returnedOutput.length() > 200 ) {
			logger23.info("##### runApp output (0-200 bytes): " + returnedOutput.substring(0,200) ) ;
		} else if (StringUtils.notEmpty(returnedOutput) ) {		
			logger23.info("##### runApp output: " + returnedOutput) ;
		} else {
		    logger23.warning("##### runApp output: is empty !");			
		}
		return returnedOutput;
		
	}
	
	
	/**
	 * Run an Impl directly by passing args.
	 * 
	 * @param app
	 * @param cmd
	 * @return
	 */
	public String runAppCli(DiagassistApps app, String cmd )
	{
		String returnedOutput = "";
		boolean isHelp = false;
		boolean isVersion = false;
		boolean isSummary = false;
		boolean isSummaryDetail = false;
		boolean isValidate = false;
		boolean runCommand = false;
		String className = "";
		
		
		// Unlike runApp, the caller supplies the app instance, cmd serves as both action and
		// platform_cmd, and no command table is merged into the inputs; errors are appended only
		// after an executed request. The same keyword rules and precedence apply.
		logger23.info("##### runAppCli().command_args: " + cmd);
		System.out.println("##### runAppCli().command_args: " + cmd);
		if (cmd.toLowerCase().equals("help")) isHelp = true;
		if (cmd.toLowerCase().equals("version")) isVersion = true;
		if (cmd.toLowerCase().startsWith("summary")){
			isSummary = true;
			if (cmd.toLowerCase().indexOf("detail") > 0 ){
				isSummaryDetail = true;
			}
		}
		if (cmd.toLowerCase().startsWith("validate")) isValidate = true;
		
		//RUN
		if (isHelp) {
			returnedOutput = app.getHelp();
		} else if (isVersion){
			returnedOutput = app.getVersion();
		} else if (isSummary){
			if (isSummaryDetail){
				returnedOutput = app.getSummary("detail");
			} else {
				returnedOutput = app.getSummary("");
			}
		} else if (isValidate){
			int errorCount = 0;
			runCommand = app.validateRequirements();
			returnedOutput = "" + runCommand;
		} else {
		   String cmdLine = StringUtils.getCommandLine(cmd);

		   HashMap inputHash = new HashMap();
		   inputHash = StringUtils.makeArgsHashmap( cmdLine );		

		   inputHash.put("action",cmd);  // set raw command to 'action'
		   inputHash.put("platform_cmd", cmd);
		   inputHash.put("first_line", cmdLine);  // set raw arguments --first_line
		   String otherLines = StringUtils.getCommandScript(cmd);
		   inputHash.put("other_lines", otherLines);  // set raw arguments --script

		   Debug ("Calling Impl's setupRequestDetails with:\n" + CollectionUtils.getLinkedMap (inputHash));
		   if ( ! app.setRequestDetails( inputHash )) {
			   String errorText = "";
			   if (app.getErrorDetailsList() != null && app.getErrorDetailsList().size() > 0 ) {
				   setLastErrorList(app.getErrorDetailsList ());
				   errorText = formatErrorList (app.getErrorDetailsList ()); 
			   } else {
				   errorText = "ERROR: Required command inputs not all provided.  \nargs: " + cmdLine;  
			   }
			   
			   
			   return ( errorText );
		   }
		   if (!app.validateRequirements()) {
			   String errorText = "";
			   // The last error list is replaced before it is checked, so it may become null or
			   // empty when validation fails without details.
			   setLastErrorList(app.getErrorDetailsList ());
			   if (app.getErrorDetailsList() != null && app.getErrorDetailsList().size() > 0 ) {
				   setLastErrorList(app.getErrorDetailsList ());
				   errorText = formatErrorList (app.getErrorDetailsList ()); 
			   } else {
				   errorText = "ERROR: Missing basic Impl requirements in validateRequirements.";
				   
			   }
			   return errorText;
		   } 
		   returnedOutput = app.executeRequest().toString();
		   if ( app.getErrorDetailsList() != null && app.getErrorDetailsList().size() > 0 ) {
			   setLastErrorList(app.getErrorDetailsList ());
			   Debug ("Getting formatted ErrorList ");
			   returnedOutput += ("\n" + formatErrorList (app.getErrorDetailsList ())); 
			}
		   Debug ("##### runAppCli output: " + returnedOutput) ;
		}


		
		return returnedOutput;
		
	}
	
	/**
	 * Format a list of ErrorObj as "code:  message" lines
	 * @param errorList
	 * @return
	 */
	public String formatErrorList(ArrayList errorList) {
		// Each ErrorObj becomes one line, code:  message with two spaces, so code E1 with message
		// bad input gives E1:  bad input. An empty list gives an empty string.
		StringBuilder builder = new StringBuilder();
		ErrorObj errorObj = null;
		for (int i = 0; i < errorList.size(); i++) {
			errorObj = (ErrorObj) errorList.get(i);
			builder.append(errorObj.getErrorCode() + ":  " + errorObj.getErrorMessage() + "\n");
		}
		return builder.toString();
	}
	
	/**
	 * Run a command and return its header and (match filtered) output
	 * @param hash
	 * @param command_file
	 * @return
	 */
	public StringBuffer runMetric(Hashtable hash, String command_file) {
		// Unlike runCommand this prints nothing: the header, the output and the collected-path
		// markers are all gathered in the returned buffer.
		StringBuffer buffer = new StringBuffer();
		String fileCollected = "";
		String dirCollected = "";
		String header = "";
		stopwatch = new Stopwatch().start();
		String cmdName = "";
		String output = "";
		String activityName = "";
		boolean showCommandArgs = false;
		String command_menu = (String) hash.get("command_menu");
		String command_title = (String) hash.get("command_title");
		String command_type = (String) hash.get("command_type");
		String command_args = (String) hash.get("command_args");
		String command_output_match = (String) hash.get("command_output_match");
		String showArgsText = propertiesManager.getProperty ("show_command_args");
		if (StringUtils.notEmpty(showArgsText) && showArgsText.toLowerCase().equals("true")) {
			showCommandArgs = true;
		}
		// The literal string null is also treated as a missing title.
		if (command_title == null || command_title.length() == 0 || "null".equals(command_title)) {
			command_title = "";
		}
		Debug ("runCommand: MENU: " + command_menu + " command_args: " + command_args + " command_output_match: " + command_output_match);
		
        // Check for platform specific command to use as action
		String platform_cmd = (String) hash.get ("platform_cmd");
		// Falls back to command_args when platform_cmd is absent or the literal string null.
		if (platform_cmd == null || "null".equals(platform_cmd)) {
			platform_cmd = command_args;
		}
		
		// The OS header is held in header and appended after the run, while collector types append
		// theirs to the buffer first; either way it comes before the output.
		if (command_type.equals("OS")) {
			DaAdminUtils adminUtils = new DaAdminUtils ();
			String optionsTypes = "\nOs command execution: ";
			if (showCommandArgs) {
				if (platform_cmd.length() < 30) {
					header = optionsTypes + platform_cmd;
				} else {
					// Only the first 30 characters are shown, and unlike the short form, the
					// truncated header ends with a newline.
					header = optionsTypes + platform_cmd.substring(0, 30) + " (only first 30 chars) \n";
				}
			} else {
				header = optionsTypes + command_title + "\n";
			}
			output = runApp(hash, command_file);
			
			// Each DA_FILE_COLLECTED= line is resolved through FileUtils.lastFileModified and
			// logged, and each DA_DIR_COLLECTED= line is logged as given. When several lines
			// appear, the last path of each kind is the one reported at the end.
			if (output.indexOf("DA_FILE_COLLECTED=") >= 0) {
				String [] lines = OsUtils.linesToArray(output);
				for (int x = 0; x < lines.length; x++) {
					if (lines[x].startsWith("DA_FILE_COLLECTED=")) {
						String filePath = FileUtils.lastFileModified(lines[x].replaceAll("DA_FILE_COLLECTED=", "")).getAbsolutePath();
						if (!"".equals(filePath)) {
							adminUtils.logCollectedFiles("os", "file", filePath, command_menu, command_title, "os_command", stopwatch.stop().getElapsedSecondsString());
							fileCollected = filePath;
						} else {
							logger23.severe("Error: Could not get DA_FILE_COLLECTETD= extracted  from line: " + lines[x]);
						}
					}
					if (lines[x].startsWith("DA_DIR_COLLECTED=")) {
						String dirPath = lines[x].replaceAll("DA_DIR_COLLECTED=", "");
						if (!"".equals(dirPath)) {
							adminUtils.logCollectedFiles("os", "dir", dirPath, command_menu, command_title, "os_command", stopwatch.stop().getElapsedSecondsString());
							dirCollected = dirPath;
						} else {
							logger23.severe("Error: Could not get DA_DIR_COLLECTETD= extracted  from line: " + lines[x]);
						}
					}
				}
			}
			
			// Paths that the collector placed in the command table under DA_FILE_COLLECTED or
			// DA_DIR_COLLECTED are also logged and appended as marker lines; they take precedence
			// over paths found in the output.
			String hashFile = (String) hash.get("DA_FILE_COLLECTED");
			if (hashFile != null) {
				output = output + "\nDA_FILE_COLLECTED=" + hashFile;
				adminUtils.logCollectedFiles("os", "file", hashFile, command_menu, command_title, "os_command", stopwatch.stop().getElapsedSecondsString());
				fileCollected = hashFile;
			}
			String hashDir = (String) hash.get("DA_DIR_COLLECTED");
			if (hashDir != null) {
				output = output + "\nDA_DIR_COLLECTED=" + hashDir;
				adminUtils.logCollectedFiles("os", "dir", hashDir, command_menu, command_title, "os_command", stopwatch.stop().getElapsedSecondsString());
				dirCollected = hashDir;
			}
		} else if (
				command_type.equals("Rda") || 
				command_type.equals("Adr")  ||
				command_type.equals("Aru") || 
				command_type.equals("Ocm")  ||
				command_type.equals("File") ||
				command_type.equals("Sqlplus") ||
				command_type.equals("Sql") ||
				command_type.equals("Wls") ||
				command_type.equals("Java") 
				) {
			// Collector types show the args or the title after a type prefix, for example SQLPLUS
			// collector running: followed by the title.
			String optionsTypes = "\n" + command_type.toUpperCase() + " collector running: ";
			if (showCommandArgs) {
				buffer.append(optionsTypes + platform_cmd + "\n");
			} else {
				buffer.append(optionsTypes + command_title + "\n");
			}
			output = runApp(hash, command_file);
		} else if (command_type.equals("System")) {
			Debug ("OK, SYSTEM calling DaSystem(hashtable) ");
			DaSystemCommands daSystem = new DaSystemCommands ();
			output = daSystem.runSystemCommand (hash);
		}
		
		Debug ("Command output from type: " + hash.get("command_type") + " args: " + platform_cmd);
		buffer.append(header);
		DaOutput daOutput = new DaOutput ();
		// A command_output_match of 5 characters or fewer is ignored, and longer patterns filter
		// the output through runMatchFilter. An unknown command_type leaves output as an empty
		// string, not null.
		if (output != null) {
			if (command_output_match != null && command_output_match.length() > 5) {
				output = daOutput.runMatchFilter(hash, output);
			}
			buffer.append(output);
		} else {
			// Null output gets a placeholder that is both returned and saved through SaveOutput.
			String noOutput = " ... no output from command ran.";
			buffer.append(noOutput);
			daOutput.SaveOutput(hash, noOutput, command_file);
		}
		// Collected paths are appended as trailing marker lines, for example
		// DA_FILE_COLLECTED=/tmp/x.log.
		if (fileCollected.length() > 0) {
			buffer.append("\nDA_FILE_COLLECTED=" + fileCollected);
		}
		if (dirCollected.length() > 0) {
			buffer.append("\nDA_DIR_COLLECTED=" + dirCollected);
		}
		return buffer;
	}
	
	
	/**
	 * Given a Hash key, value pairings update with these matches
	 * @param hash
	 * @return
	 */
	public Hashtable replaceCommandArgsUserProperties( Hashtable hash ){
		
		String key = "";
		String value = "";
		// Update with User Properties values if any exist
		Properties uProps = propertiesManager.getUserProperties(true);
		if (uProps != null) {
		   int cnt = uProps.size();
		   Enumeration enumt = uProps.keys();
		   while (enumt.hasMoreElements()) {
			   key = (String) enumt.nextElement();
			   value = (String) uProps.get (key);
			   hash = updateCommandArgs(hash, key, value);
		   } 
		}		
		
		return hash;
	}
	
	
	/**
	 * Given Session Props vars, replace command args
	 * @param hash
	 * @return
	 */
	public Hashtable replaceSessionCommandArgs (Hashtable hash){
		String key = "";
		String value = "";
		// Same substitution using session variables; each pair, value included, is written to the
		// debug output.
		Hashtable hSessionProps = propertiesManager.getSessionVariables();
		if (hSessionProps != null) {
		   int cnt = hSessionProps.size();
		   Enumeration enumt = hSessionProps.keys();
		   while (enumt.hasMoreElements()) {
			   key = (String) enumt.nextElement();		
			   value = (String) hSessionProps.get (key);
			   Debug ("--- replaceSessionCommandArgs() KEY: " + key + "=" + value);
			   hash = updateCommandArgs(hash, key, value);
		   } 
		}
		
		return hash;
	}

	
	
	
	/**
	 * Given DA env settings, replace command args
	 * @param hash
	 * @return
	 */
	public Hashtable replaceDaEnvSettings (Hashtable hash){
		String key = "";
		String value = "";
		// Same substitution using the environment settings hash; a value that itself contains
		// %%other%% is expanded only if other is applied later in the iteration.
		Hashtable hEnvProps = propertiesManager.getAllEnvHash();
		if (hEnvProps != null) {
		   int cnt = hEnvProps.size();
		   Set hmSet = hEnvProps.entrySet();
		   Iterator hmi = hmSet.iterator();
		   while (hmi.hasNext() ) {
			   Map.Entry envHash = (Map.Entry) hmi.next();
			   key = (String) envHash.getKey();		
			   value = (String) envHash.getValue();
			   hash = updateCommandArgs(hash, key, value);
		   } 
		}
		
		return hash;
	}
	/**
	 *  Given a default command_args or platform sepcific try to match on putative key %%value%% with value
	 * @param hash
	 * @param key
	 * @param value
	 * @return
	 */
	public Hashtable updateCommandArgs(Hashtable hash,  String key, String value){
		String original = "";
		String newCommand = "";
		Debug ("updateCommandArgs --> " + hash.get("command_arg")+"Key:"+key+" Value:"+value);
		// Each call updates only one key: the first entry in this chain whose platform flag is set
		// and whose key exists. command_args is touched only when no such key exists, so on Linux
		// with command_args_linux present, %%SID%% is replaced there and command_args keeps its
		// placeholder.
		if ( isWindows && hash.get("command_args_windows") != null) {
			original = (String) hash.get("command_args_windows");
			newCommand = StringUtils.replace(original, "%%"+key+"%%", value);
			hash.put("command_args_windows", newCommand ); 	
		} else if (isAix  && hash.get("command_args_aix") != null) {	
			original = (String) hash.get("command_args_aix");
			newCommand = StringUtils.replace(original, "%%"+key+"%%", value);
			hash.put("command_args_aix", newCommand ); 	
		} else if (isHpUx  && hash.get("command_args_hpux") != null) {
			original = (String) hash.get("command_args_hpux");
			newCommand = StringUtils.replace(original, "%%"+key+"%%", value);
			hash.put("command_args_hpux", newCommand ); 	
		} else if (isIrix   && hash.get("command_args_irix") != null) {
			original = (String) hash.get("command_args_irix");
			newCommand = StringUtils.replace(original, "%%"+key+"%%", value);
			hash.put("command_args_irix", newCommand ); 	
		} else if (isLinux   && hash.get("command_args_linux") != null) {
			original = (String) hash.get("command_args_linux");
			newCommand = StringUtils.replace(original, "%%"+key+"%%", value);
			hash.put("command_args_linux", newCommand ); 	
		} else if (isMac   && hash.get("command_args_mac") != null) {
			original = (String) hash.get("command_args_mac");
			newCommand = StringUtils.replace(original, "%%"+key+"%%", value);
			hash.put("command_args_mac", newCommand ); 	
		} else if (isMacX   && hash.get("command_args_macx") != null) {
			original = (String) hash.get("command_args_macx");
			newCommand = StringUtils.replace(original, "%%"+key+"%%", value);
			hash.put("command_args_macx", newCommand ); 	
		} else if (isSolaris   && hash.get("command_args_solaris") != null) {
			original = (String) hash.get("command_args_solaris");
			newCommand = StringUtils.replace(original, "%%"+key+"%%", value);
			hash.put("command_args_solaris", newCommand ); 	
		} else if (isTru64   && hash.get("command_args_osf1") != null) {
			original = (String) hash.get("command_args_osf1");
			newCommand = StringUtils.replace(original, "%%"+key+"%%", value);
			hash.put("command_args_osf1", newCommand ); 	
		} else if (isSunOs   && hash.get("command_args_sunos") != null) {
			original = (String) hash.get("command_args_sunos");
			newCommand = StringUtils.replace(original, "%%"+key+"%%", value);
			hash.put("command_args_sunos", newCommand ); 	
		}  else if (hash.get("command_args") != null) {
			original = (String) hash.get("command_args");
			newCommand = StringUtils.replace(original, "%%"+key+"%%", value);
			hash.put("command_args", newCommand );	
		} 
		
		Debug ("NEW command: " + newCommand);
		return hash;
	}
	
	/**
	 * Given a hash lookup the platform_cmd
	 * @param hash
	 * @return
	 */
	public String getPlatFormCommand(Hashtable hash){
		// Same precedence as updateCommandArgs except that SunOS is checked before Tru64; returns
		// an empty string when no args key exists.
		String original = "";
		if ( isWindows && hash.get("command_args_windows") != null) {
			original = (String) hash.get("command_args_windows");
		} else if (isAix && hash.get("command_args_aix") != null) {	
			original = (String) hash.get("command_args_aix");
		} else if (isHpUx && hash.get("command_args_hpux") != null) {
			original = (String) hash.get("command_args_hpux");
		} else if (isIrix && hash.get("command_args_irix") != null) {
			original = (String) hash.get("command_args_irix");
		} else if (isLinux && hash.get("command_args_linux") != null) {
			original = (String) hash.get("command_args_linux");
		} else if (isMac && hash.get("command_args_mac") != null) {
			original = (String) hash.get("command_args_mac");
		} else if (isMacX && hash.get("command_args_macx") != null) {
			original = (String) hash.get("command_args_macx");
		} else if (isSolaris && hash.get("command_args_solaris") != null) {
			original = (String) hash.get("command_args_solaris");
		} else if (isSunOs && hash.get("command_args_sunos") != null) {
			original = (String) hash.get("command_args_sunos");
		} else if (isTru64 && hash.get("command_args_osf1") != null) {
			original = (String) hash.get("command_args_osf1");
		} else  if (hash.get("command_args") != null) {
			original = (String) hash.get("command_args");
		} 
		return original;
	}
	
    /** 
     * run the OS command
     * @param cmd
     */
    public void clearOsCommand (String cmd){
	
		// The environment passed carries ORACLE_HOME from the shared static field and a fixed
		// LD_LIBRARY_PATH value.
		String[] envp = { "ORACLE_HOME="+ ExecutionEngine.oracleHome, 
				          "LD_LIBRARY_PATH="+"xxx"};
		// The whole command string is passed as a single argument, with shell use enabled below.
		String[] args = {cmd};
		OsUtils osShell = new OsUtils ();
		RunOSCommandObj result;
		
		try {
			OsUtils cmdShell = new OsUtils( );
			cmdShell.setWaitBreak(6000);
			cmdShell.setUseShell(true);
			result = cmdShell.runOSCommand(args, envp, oracleHome);
			
			// Standard output is echoed without a trailing newline. Standard error is printed
			// twice: once prefixed STD.ERR: and once as a diagnostic line.
			if (result.getStdOut () != null) {
				System.out.print(""+result.getStdOut ());
			}
			if (result.getErrorMsg () != null) {
				System.out.print("STD.ERR: "+result.getErrorMsg ());
				System.out.println("DaCli.clearOsCommand() STD.ERR: " + result.getErrorMsg() + "\n");
			}

		} catch (IOException e) {
			logger23.severe("clearOsCommand: " + cmd +" IOException: " + e.getMessage() + " with stack: "+ e.getStackTrace()[0].getMethodName ());	
		} catch (Exception e) {
			logger23.severe("clearOsCommand: " + cmd + e.getMessage() + " with stack: "+ e.getStackTrace()[0].getMethodName ());	
		}
    }	

}
