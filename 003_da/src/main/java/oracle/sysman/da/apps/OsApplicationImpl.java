/*
 * Runs local operating-system commands, scripts and remote SSH commands for a request-driven
 * application interface, and returns their output as text. A caller hands a request map to
 * setRequestDetails, then calls validateRequirements and executeRequest; runApplication builds
 * that map from one command line and makes the three calls in that order. executeRequest answers
 * version, summary and help itself, and sends ssh_servers actions to runSshServerList. Everything
 * else goes to runOsCommand, which routes SSH, JAVASCRIPT, perl, VBScript, "windows" builtin and
 * plain shell commands. Errors are mostly recorded in the shared errorDetailsList and
 * failureReason, or returned as ERROR text, rather than thrown.
 */
package oracle.sysman.da.apps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.WindowsCommands;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.RunOSCommandObj;
import oracle.sysman.da.model.Server;
import oracle.sysman.da.security.DaSSH;
import oracle.sysman.da.security.SshException;
import oracle.sysman.da.utils.CollectionUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;

/**
 * isWindows, isUnix, propertiesManager, TEMPDIR, DA_HOME, JAVA_VERSION and Debug are used here
 * without being declared in this class, so they come from Constants or the interface.
 * propertiesManager must be assigned by the constructor before any other call.
 */
public class OsApplicationImpl extends Constants implements DiagassistApps {
	private Logger logger7 = Logger.getLogger(this.getClass().getName());
	/**
	 * Limit in seconds kept for setMax_seconds and getMax_seconds; runCommand reads it only when
	 * its own local limit is zero.
	 */
	private  int max_seconds = 60;
	/**
	 * Request map stored by setRequestDetails and read by executeRequest. runSshServerList
	 * replaces it with the arguments parsed from its script's first line, so a later
	 * executeRequest sees those instead.
	 */
	private HashMap requestDetails = new HashMap();
	/**
	 * Translated message from the latest addErrorDetail call.
	 */
	private String lastErrorMessage = "";
	/**
	 * Next id for entries created by addErrorDetail; it grows by one per entry and is never reset
	 * in this class.
	 */
	private int errorCounter = 0;
	private ArrayList errList = new ArrayList();
	/**
	 * Text of the latest recorded error, untranslated; runApplication shows it when
	 * validateRequirements fails.
	 */
	private String failureReason = "";
	/**
	 * Read once when the class loads. runOsCommand uses it as the working directory and, when no
	 * environment table is available, as the only environment entry.
	 */
	private static String oracleHome = System.getProperty("ORACLE_HOME");
	/**
	 * When true, runOsCommand echoes each command's standard output to the console; this class has
	 * no setter for it.
	 */
	private  boolean showExecutionOutput = false;
	/**
	 * ErrorObj entries filled by addError and addErrorDetail and exposed through
	 * getErrorDetailsList. Entries are only appended, so errors from earlier requests stay in the
	 * list.
	 */
	private ArrayList errorDetailsList = new ArrayList();

	  public OsApplicationImpl() {
		    // PropertiesManager supplies error translations, the output directory, properties and
		    // environment tables, so it is fetched before any other method runs.
		    propertiesManager = PropertiesManager.getInstance();
		    Debug ("--BEGIN OsApplicationImpl");
	  }
	  public void  setMax_seconds (int max_s) {
	     max_seconds  = max_s;
  	  }
	  public int getMax_seconds () {
	     return  max_seconds;
	  }
	  public void setErrList (ArrayList x) {
	      errList = x;
	  }
	  public ArrayList getErrList () {
	     return errList;
	  }
		public void setFailureReason (String x) {
			failureReason = x;
		}

		public String getFailureReason () {
			return failureReason;
		}

	public void setErrorDetailsList (ArrayList error) {
		this.errorDetailsList  = error;
	}
	@Override
	public ArrayList getErrorDetailsList() {
		// setErrorDetailsList may store null; replacing it here means callers of the getter always
		// receive a list.
		if (this.errorDetailsList == null ) {
			this.errorDetailsList = new ArrayList();
		}
		return this.errorDetailsList;
	}

	/**
	 * Builds an ErrorObj whose message is the translation of errorCode formatted with args, or the
	 * first argument's text when no translation comes back. Every caller in this class passes at
	 * least one argument, which matters because args[0] also becomes the failure reason. Example:
	 * addError("DA_OS-00002", new Object[] {"root", "cell1"}) with no translation stores "root" as
	 * both message and failure reason.
	 */
	private void addError(String errorCode, Object ... args) {
		Debug("--BEGIN addError code=" + errorCode  + " msg=" + args.toString());
		String errorMsg="";
		int newId = 0;
		ErrorObj err = new ErrorObj();

		if ( args.length < 0 ) {
			args = new Object[] {""};
		}
		// The id comes from a local counter that starts at zero, so every entry added here has id
		// 0, unlike addErrorDetail, which numbers from errorCounter.
		err.setId(newId++);
		err.setErrorCode(errorCode);
		errorMsg = propertiesManager.getTranslatedError(err.getErrorCode(), args);
		Debug("errorMsg=" + errorMsg);
		if (StringUtils.notEmpty(errorMsg)) {
			err.setErrorMessage(errorMsg);
		} else {
			// When the lookup yields nothing, only the first argument is kept as the message.
			err.setErrorMessage(args[0].toString());
		}
		errorDetailsList.add(err);
		logger7.severe(errorCode  + ":" + args.toString());
    // The failure reason is the raw first argument, not the translated text.
    setFailureReason(args[0].toString());
		setErrorDetailsList(errorDetailsList);
		Debug("--END addError " +  getErrorDetailsList().size());
	  return;
	}
	  /**
	   * Records an error, translated through PropertiesManager when possible.
	   * @param errorCode
	   * @param err
	   */
		private void recordError(String errorCode, String err) {
			Debug("--BEGIN addError code=" + errorCode  + " msg=" + err);
      // addErrorDetail numbers and translates the entry; the failure reason set afterwards is the
      // raw err text.
      addErrorDetail( errorCode,  err);
			logger7.severe(errorCode  + ": " + err);
			setFailureReason(err);
		}

		/**
		 * Appends an ErrorObj numbered from errorCounter, with the code's translation (err passed
		 * as its argument) as message, falling back to err itself; the translation also lands in
		 * lastErrorMessage. Example: recordError("DA_OS-00008", "Login") stores the translated
		 * login message, or plain "Login" when none exists.
		 */
		private void addErrorDetail(String errorCode, String err) {
				ErrorObj errObj = new ErrorObj();
			    	errObj.setId(errorCounter++);
					errObj.setErrorCode(errorCode);
					lastErrorMessage = propertiesManager.getTranslatedError(errObj.getErrorCode(), err);
					Debug("errorMsg=" + lastErrorMessage);
					if (StringUtils.notEmpty(lastErrorMessage)) {
						errObj.setErrorMessage(lastErrorMessage);
					} else {
						errObj.setErrorMessage(err);
					}
					errorDetailsList.add(errObj);
				setErrorDetailsList(errorDetailsList);
		  return;
		}

	  @Override
	  public String getSummary(String summary) {
	  // The incoming summary argument is ignored and rebuilt; the text reports used bytes and free
	  // space of the output directory, taken from the disk-usage table.
	  Hashtable dataH = propertiesManager.getDaOutputDiskUsage(true);
	  String bytesUsed = (String) dataH.get("DA_OUTPUT_DIR_BYTES_USED");
	  String freeSpace = (String) dataH.get("DA_OUTPUT_FREE_SPACE");
	  String percentUsed = (String) dataH.get("DA_PERCENT_USED_SPACE");

	  summary = "FileApplicationImpl uses space when collecting files" + "\n\n";
	  summary = summary  + " - Currently the DA_OUTPUT has used: " + bytesUsed + "\n";
	  summary = summary  + " - with Free Space of:  " + freeSpace + "";
	  return summary;
	  }

	  @Override
	  public String getVersion() {
	   // On Windows, runs ver and keeps the text from the first '[' onward with "Version " and
	   // both brackets removed, so "X [Version 1.2.3]" becomes "1.2.3". A '[' at index 0, or no
	   // '[', keeps the whole output, trimmed. On Unix the raw uname -v output is returned, and on
	   // neither platform the result is empty. Because runOsCmd reports failures as text, an ERROR
	   // or WARNING string can come back as the version.
	   Debug("--Begin OsApplicationImpl.getVersion()");
	   String versionString = "";
	   String result ="";

		    if (isWindows) {
		      versionString = runOsCmd("ver");
		      if (versionString.indexOf("[")>0) {
		        result = versionString.substring(versionString.indexOf("[") ).replaceAll("Version ","").replaceAll("\\[","").replaceAll("\\]","");
		      } else {
		        result = versionString;
		      }
		       return result.trim();
		    } else if (isUnix ) {
		      return runOsCmd("uname -v");
		    }
		  return result;
	  }

	  /**
	   * Thin wrapper to run the OS command with some light feedback ...
	   * @param cmdText
	   * @return
	   */
	  public String runOsCmd(String cmdText) {
		// Runs the text as one shell command in the current directory and returns standard output
		// only when it is non-null and the exit value is 0. An exit value of -1 is reported as a
		// timeout warning, and any other failure as ERROR text holding both streams. An exception
		// from OsUtils yields "ERROR running" plus the command, since roc then stays null.
		Debug("--Begin OsApplicationImpl.runOsCmd()");
	    String[] cmd = {cmdText};
	    OsUtils ou = new OsUtils();
	    ou.setUseShell(true);
	    RunOSCommandObj roc =  null;

	    try {
	      roc = ou.runOSCommand(cmd,null,".");
	    } catch (IOException e) {
	       logger7.severe("IOException running command: , Exception: " + e);
	    } catch (Exception e1) {
	       logger7.severe(e1.getMessage() + " with stack: " +  e1.getStackTrace()[0].getMethodName() );
	    }
	    // roc stays null only when runOSCommand threw; both catches just log.
	    if (roc == null) {
	      return "ERROR running " + cmdText;
	    }
	    if (roc.getStdOut() == null || roc.getExitvalue() != 0) {
	      if (roc.getExitvalue() == -1) {
	        logger7.finer("WARNING: Timeout waiting on command: "  + cmd[0].toString() + "");
	        return "WARNING: Timeout waiting on command: " + cmd[0].toString();
	      }
	      logger7.finer("##### STD.ERROR: " + roc.getErrorMsg() + ", #####   STD.OUT: " + roc.getStdOut());
	      return "ERROR running " + cmdText + "\n Std.error: " + roc.getErrorMsg() + "\nStd.out: " + roc.getStdOut();
	    }
	    logger7.finer("OsApplicaitonImpl() SUCCESS running "  + cmdText + ", Exit value: " + roc.getExitvalue()  );
	    return roc.getStdOut();
	  }

	  @Override
	  public boolean setRequestDetails (HashMap h) {
		  // Stores the map first, so even a request that fails validation becomes the current
		  // requestDetails. Only actions starting with "SSH" are checked: the first token chooses
		  // the type, and each missing field records its own error, so one call can report login,
		  // password and node together. Other actions return true. The map must hold an "action"
		  // entry, since startsWith is called on it directly; runApplication always supplies one.
		  Debug("--BEGIN setRequestDetails()");
		  boolean result = true;
		  if (h == null) {
			  recordError("DA_OS-00001","Missing setup parameters");
			  return false;
		  }
		  requestDetails = h;
		  String action = (String) requestDetails.get("action");
		  if (action.startsWith("SSH")) {

			  // parseOptions reads the action as "TYPE arg ...", so "SSH pw admin@host1 ls" gives
			  // LOGIN admin, PASSWORD pw and NODE host1.
			  Hashtable cmdh = parseOptions(action, false);
			  String sshType = (String) cmdh.get("SSH_TYPE");
			  String login = "";
			  String password = "";
			  String node = "";
			  if ("SSH".equals(sshType)) {
				  login = (String) cmdh.get("LOGIN");
				  password = (String) cmdh.get("PASSWORD");
				  node = (String) cmdh.get("NODE");

				  if (StringUtils.isEmpty(login)) {
					  result = false;
					  recordError("DA_OS-00008", "Login");
				  }
				  if (StringUtils.isEmpty(password)) {
					  result = false;
					  recordError("DA_OS-00009", "Password");
				  }
				  if (StringUtils.isEmpty(node)) {
					  result = false;
					  recordError("DA_OS-000010", "Node");
				  }
			  } else if ("SSHCELL_AS_CELLADMIN".equals(sshType) ||
					     "SSHCELL_AS_ROOT".equals(sshType)) {
				      node = (String) cmdh.get("NODE");

				  if (StringUtils.isEmpty(node)) {
					  result = false;
					  recordError("DA_OS-000010", "Node");
				  }

			  } else if ("SSH_SERVERS".equals(sshType)) {
				  // For SSH_SERVERS the list name comes from the request map, not the action text;
				  // a null list from the wallet lookup fails validation.
				  String list_name = (String) requestDetails.get("list_name");
				  Server ss = new Server();
				  List mylist = ss.getServerListFromWallet(list_name);
				  if (null == mylist) {
					  result = false;
					  recordError("DA_OS-000011", "list_name");
				  }
			  }
		  }

		  return result;
	  }
	  @Override
	  public StringBuffer executeRequest() {
		// Dispatches on the lower-cased prefix of the action, so "Version", "helpme" or
		// "SSH_SERVERS list" all match their branches. A plain "SSH ..." action matches none of
		// them and goes through runOsCommand, which hands it to runSshCommand. A missing action
		// becomes "" and also takes the runOsCommand path whenever the map has entries; "Invalid
		// Command" with the help text appears only for an empty map.
		Debug("--BEGIN executeRequest");
	    logger7.finer("OsApplicationImpl()executeRequest() ... ");
	    String action = "";

	    StringBuffer sb = new StringBuffer();

	    action = (String) requestDetails.get("action");
	    if (StringUtils.isEmpty(action)) {
	      action =  "";
	    } else {
	      Debug("calling with action = " + action);
	      logger7.finer("OsApplicationImpl()executeRequest().action=" + action);
	    }

	    Hashtable vs = new Hashtable();
	    // Copies into a Hashtable because the run methods take one; Hashtable refuses null keys
	    // and values, so requestDetails must not contain any.
	    vs.putAll(requestDetails);
	    String spoolText = "";

	    if (action.toLowerCase().startsWith("version")) {
	      spoolText = getVersion();
	    } else if (action.toLowerCase().startsWith("summary")) {
	      spoolText = getSummary("");
	    } else if (action.toLowerCase().startsWith("help")) {
	      spoolText = this.help();
	    } else if (action.toLowerCase().startsWith("ssh_servers")) {
				Debug("OsApplicationImpl executeRequest ssh_servers");
				spoolText = this.runSshServerList(vs);
		  } else {
				Debug("ELSE no action, just a MAP in PM ");
				if (vs != null && vs.size() > 0 ) {
					Debug("ELSE no action, just a MAP in PM MAP SIZE: " + requestDetails.size());
					Debug("About to run command: " + (String) vs.get("platform_cmd"));
		      spoolText = this.runOsCommand(vs);
		      Debug("spoolText=" + spoolText);
		    } else {
				spoolText = "Invalid Command" + "\n" + this.help();
			} // end of checking for MAP
		  }

	     sb.append(spoolText);
	     return sb;
	  }
	  @Override
	  public boolean validateRequirements() {
		  // Accepts every request; the checks for this class live in setRequestDetails.
		  return true;
	  }
		/**
		 * Runs text through cmd.exe /c or /bin/sh -c and returns the output of whichever stream is
		 * ready first, checking both once per second. Standard output wins when both are ready.
		 * Standard error is returned, prefixed "STDERR::", only when it alone is ready, and the
		 * other stream is then not read. Each read continues until end of stream, so a command
		 * that keeps its output open holds this call until it closes it. Errors come back as short
		 * ERROR strings instead of exceptions.
		 */
		public String runCommand (String cmdText) {
			Debug("--BEGIN runCommand--");
			int maxWaitSeconds = 60;
			String resultText = "";
			String line = "";
			Process p = null;
			String[] cmd = null;
			boolean timedOut = false;

			InputStream error = null;
			InputStream is = null;
			InputStreamReader isr = null;
			InputStreamReader esr = null;
			BufferedReader br = null;
			BufferedReader err = null;
			if (this.isWindows) {
			    cmd = new String[3];
			    cmd[0] = "cmd.exe";
			    cmd[1] = "/c";
			    cmd[2] = cmdText;

			} else {
				cmd =  new String[]{"/bin/sh", "-c", cmdText};
			}

			if (maxWaitSeconds == 0) {
				maxWaitSeconds = this.getMax_seconds();
			}
			try {


				p = Runtime.getRuntime().exec(cmd);
				error = p.getErrorStream();
				is = p.getInputStream();

				esr = new InputStreamReader(error);
				isr = new InputStreamReader(is);

				err = new BufferedReader(esr);
				br = new BufferedReader(isr);
				int sleptCount = 0;
				int reportStderr = 0;
				/* wait 1 sec maxWaitSeconds times then fail out if NO output */
				while (true) {
				  // ready() only promises that a read will not block, so the loop polls instead of
				  // reading blindly.
				  if ( ( br.ready() ) || (err.ready()) )
				  {
					if (!br.ready()) {
						reportStderr = 1;
					}
					if (reportStderr > 0) {
						resultText = "STDERR::" + System.getProperty("line.separator");
						while ( (line = err.readLine()) != null){
					          resultText += line + System.getProperty("line.separator");
					        }
					    break;
					} else {
						resultText = "" + System.getProperty("line.separator");
						while ( (line = br.readLine()) != null){
					          resultText += line + System.getProperty("line.separator");
					    }
						break;
					}
				  } else {
					  Thread.sleep(1000);
				  }
				  // sleptCount counts only rounds with nothing ready; with maxWaitSeconds at 60,
				  // the call gives up after about 60 one-second sleeps and returns the timeout
				  // message.
				  sleptCount++;
				  if (maxWaitSeconds == sleptCount) {
					  System.out.println("SLEEPING: 1 Second ... if > 10 fail out.");
					  resultText = "ERROR: Failed to read output after max seconds waiting: " + maxWaitSeconds;
					  // timedOut lets the finally block keep this message if closing a stream then
					  // fails.
					  timedOut = true;
					  break;
				  }
				}
			}
			catch (NullPointerException npe) {
				// The three catches return distinct short codes: npe, io, or t for any other
				// Throwable, including an interrupted sleep.
				resultText = "ERROR: npe";
			}
			catch (IOException e) {
				resultText = "ERROR: io";
			}
			catch (Throwable t) {
				resultText = "ERROR: t";
			}  finally {
				try {
				//The client should also switch off the various streams using close method
				if (is != null) {
					is.close();
				}
				if (error != null) {
					error.close();
				}
				if (esr != null) {
					esr.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (err != null) {
					err.close();
				}
				if (br != null) {
					br.close();
				}
				} catch (IOException e) {
					// a timeout message is kept even when closing fails
					if (!timedOut) {
						resultText = "ERROR: io";
					}
				}

			}
			return resultText;
		}
	  /**
	   * Runs a single command line through setRequestDetails, validateRequirements and executeRequest.
	   */
	  @Override
	  public String runApplication(String cmdText) {
		// Builds a request map from one command line: the text from
		// StringUtils.getLineFromString(cmdText, 0) becomes a key mapped to "1", while action and
		// platform_cmd both hold the full text, so executeRequest dispatches on the action and
		// runOsCommand runs the same text. Example: for "ls -l" no named action matches, so it
		// runs as an OS command. Returns either an ERROR line or the executeRequest output.
		Debug("--BEGIN runApplication()");
	    StringBuilder spool = new StringBuilder();
	    HashMap          myHashMap = new HashMap();

	    myHashMap.put( StringUtils.getLineFromString(cmdText, 0) , "1");
	    // OsApplicationImpl requires action=, it just takes the full line
	    myHashMap.put( "action", cmdText);

	    // added for platform_cmd ...
	    myHashMap.put( "platform_cmd", cmdText);

	    if (!setRequestDetails( myHashMap ) ) {
	        return "ERROR: Invalid command args provided: " + cmdText;
	    }
	    if  (!validateRequirements()) {
	        return "ERROR: Missing requirement: " + getFailureReason();
	    }
	    StringBuffer sb25 = this.executeRequest();

	    spool.append(sb25);

	    return spool.toString();
	  }
		@Override
		public String getHelp() {
				// Interface help text; help() below adds the summary and ";" entries and is the
				// one executeRequest returns.
				return  "Os Application Interface\n\n"
						 + " Usage: OsApplicationImpl.executeRequest(map) \n"
						  +  "         runs OS commands, SSH, Visual Basic, Windows registry\n"
						  + "         help\n"
						  + "         version\n";

		}
		public String help() {
			return  "Os Application Interface\n\n"
					 + " Usage: OsApplicationImpl.executeRequest(map) \n"
					  +  "         runs OS commands, SSH, Visual Basic, Windows registry\n"
					  + "         help\n"
					  + "         version\n"
					  + "         summary\n"
					  + "         ;\n";

		}


		@Override
		public String getExtendedHelp(String topic) {
				return "OS Extended help, TODO";
		}
		@Override
		public String getDocumentation(String type) {
				// Returns null for every type, so callers must handle a null document.
				return null;
		}
		/***
		 * Parsing input command args and return a hash table
		 * @param cmd
		 * @param debug - if true it print to console what i parsed.
		 * @return
		 */
		public Hashtable parseOptions(String cmd, boolean debug) {
			// Splits on single spaces; token 0 is stored as SSH_TYPE and decides how tokens 1 and
			// 2 are read. For SSH, token 1 is the password, and token 2 is split at its first '@'
			// into LOGIN and NODE, but only when '@' is not its first character. The flags
			// -machine, -login, -password and -output_path take the following token, and all other
			// tokens are joined with single spaces into SSH_COMMAND. Example: "SSH pw admin@host1
			// -output_path /tmp/o ls -l" gives OUTPUT_PATH /tmp/o and SSH_COMMAND "ls -l". A flag
			// as the last token throws ArrayIndexOutOfBoundsException.
			Hashtable cmdh = new Hashtable();
			String[] toks = cmd.split(" ");
			String sshCmd = "";
			String sshType = "";
			String values = "";
			for (int i = 0; i < toks.length; i++) {
				if (debug) {
					System.out.print(" args[" + i + "]: " + toks[i]);
				}
				if (i == 0) {
					cmdh.put("SSH_TYPE" , toks[i]);
					sshType = toks[i];
				} else if (i == 1 && "SSH".equals(sshType)) {
				// SSH <password> <login@node> command
					cmdh.put("PASSWORD", toks[i]);
				} else if (i == 2 && "SSH".equals(sshType)) {
					String nodepart = toks[i];
					if (nodepart.indexOf("@") > 0) {
						cmdh.put("LOGIN" , toks[i].substring(0,nodepart.indexOf("@")));
						cmdh.put("NODE" , toks[i].substring(nodepart.indexOf("@")+1));
					}
				} else if (i == 1 && "SSHCELL_AS_CELLADMIN".equals(sshType)) {
					cmdh.put("NODE",toks[i]);
				} else if (i == 1 && "SSHCELL_AS_ROOT".equals(sshType)) {
					cmdh.put("NODE",toks[i]);
				// look for ssh_machine
				} else if (toks[i].startsWith("-machine"))  {
					values = toks[++i];
					cmdh.put("NODE",values);
				} else if (toks[i].startsWith("-login"))  {
					values = toks[++i];
					cmdh.put("LOGIN",values);
				} else if (toks[i].startsWith("-password"))  {
					values = toks[++i];
					cmdh.put("PASSWORD",values);
				} else if (toks[i].equals("-output_path"))  {
					values = toks[++i];
					cmdh.put("OUTPUT_PATH",values);
				} else if ("".equals(sshCmd)) {
					sshCmd = sshCmd + toks[i];
				} else {
					sshCmd = sshCmd + " " + toks[i];
				}
			}
			cmdh.put("SSH_COMMAND", sshCmd);
			return cmdh;
		}
		/**
		 * Evaluates the text after removing every "JAVASCRIPT:" marker, with the engine's writer
		 * redirected to a StringWriter so anything the script prints becomes the result. Text
		 * without the marker returns an empty string. Evaluation errors are swallowed, so output
		 * printed before a failure is still returned. When no JavaScript engine is available, a
		 * message naming JAVA_VERSION comes back instead.
		 */
		public String runJavaScript(Hashtable cmdHash, String cmd) {
			StringBuffer sb = new StringBuffer();
			ScriptEngine engine = null;
			try {
				ScriptEngineManager manager = new ScriptEngineManager();
				engine = manager.getEngineByName("JavaScript");
			} catch (NoClassDefFoundError e) {
				return "Javascript not supported in JDK: " + this.JAVA_VERSION;
			}
			// getEngineByName returns null when no engine is registered under that name, while a
			// missing scripting class surfaces as NoClassDefFoundError; both give the same
			// message.
			if (engine == null) {
				return "Javascript not supported in JDK: " + this.JAVA_VERSION;
			}

			String rawCommand = "";
			String jsfile = "";
			if (jsfile.length() > 0 ) {
				System.out.println("\n## Passed in js file: " + jsfile);
				try {
					engine.eval(new FileReader(jsfile));
				} catch (FileNotFoundException e) {

				} catch (Exception e) {

				}
			} else {

				if (cmd.contains("JAVASCRIPT:")) {
							rawCommand = cmd.replaceAll("JAVASCRIPT:","");
							System.out.println("Running script:" + "\n" + "######################################################################################" + "\n" + rawCommand + "\n"
									          + "######################################################################################" );

							StringWriter writer = new StringWriter(); //It is also a CharSequence
							ScriptContext context = engine.getContext();
							// The writer is set on the engine's context, so print calls in the
							// evaluated code reach writer.
							context.setWriter(new PrintWriter(writer, true)); // autoflush, collects the script output

				try {
						engine.eval(rawCommand);
				} catch (Exception e1) {
				}

    			  sb.append(writer.toString()); // GETTING THE EVAL STRING
				} // if (cmd.contain("JAVASCRIPT:")
			} // if jsfile.length
		return sb.toString();
		}

		/**
		 * General Ssh command ... from file or from command
		 * runSshCommand
		 * @param cmdVarsH
		 * @param cmd
		 * @return
		 */
			public String  runSshCommand (Hashtable cmdVarsH, String cmd) {
				// Runs one command over SSH on one or more nodes and gathers each node's output
				// under a banner. For SSH, credentials come from the command; the two cell types
				// use a fixed user plus a password property. Output first goes to a file. When no
				// usable output path is given, the default ssh_out.txt in the output directory is
				// deleted beforehand and read back after each node, so stale text is not returned.
				// With a writable requested path, the named-node loop does not read the file back,
				// and the path is reported at the end.
				String ssh_output_file = "";
				String ssh_user = "";
				String ssh_password = "";
				String ssh_node = "";
				String ssh_command = "";

				StringBuffer sb = new StringBuffer();
				String outputPath = "";

				boolean writeFileFlag = false;
				String defaultOutputFile = propertiesManager.getOutputDirectory() + File.separator + "ssh_out.txt";
				boolean processAllNodes = false;
				DaSSH ds = null;
				List nodeList = null;
				Hashtable cmdArgs = parseOptions(cmd, false);

				if (this.isDebugOn()) {
					CollectionUtils.dumpHashTable(cmdArgs, "Top runSshCommand");
				}

				String ssh_type = (String) cmdArgs.get("SSH_TYPE");
				if ("SSH".equals(ssh_type)) {
							ssh_user = (String)cmdArgs.get("LOGIN");
							ssh_password = (String)cmdArgs.get("PASSWORD");
							// Only the SSH type reads OUTPUT_PATH, so the cell types always use
							// the default file.
							outputPath = (String)cmdArgs.get("OUTPUT_PATH");
							ssh_node = (String)cmdArgs.get("NODE");
							ssh_command = (String)cmdArgs.get("SSH_COMMAND");
					} else if ("SSHCELL_AS_CELLADMIN".equals(ssh_type)) {
							ssh_user = "celladmin";
							ssh_password = propertiesManager.getProperty("DA.host.celladmin_password");
							ssh_node = (String)cmdArgs.get("NODE");
							ssh_command = (String)cmdArgs.get("SSH_COMMAND");
					} else if ("SSHCELL_AS_ROOT".equals(ssh_type)) {
						ssh_user = "root";
						ssh_password = propertiesManager.getProperty("DA.host.cellroot_password");
						ssh_node = (String)cmdArgs.get("NODE");
						ssh_command = (String)cmdArgs.get("SSH_COMMAND");
					}
					if (StringUtils.isEmpty(outputPath)) {
						ssh_output_file = propertiesManager.getOutputDirectory() + File.separator + "ssh_out.txt";
						new File(ssh_output_file).delete();
					} else {
						ssh_output_file = outputPath;
						if (StringUtils.notEmpty(ssh_output_file)) {
							File testDir = new File(ssh_output_file);
							// A path that does not exist yet reports canWrite false, so it also
							// falls back to the default file.
							if (testDir.canWrite() == false) {
								ssh_output_file = propertiesManager.getOutputDirectory() + File.separator + "ssh_out.txt";
								writeFileFlag = false;
								new File(ssh_output_file).delete();
							  } else {
								  writeFileFlag = true;
                              }
							Debug("ExecutionEngine.runSshCommand OutputFile: " + ssh_output_file);
						} // end of if outputFile length > 0
					} // end outputfile notEmpty
					// FIRST_NODE and ALL_NODES take hosts from the CELL_NODE list in the
					// properties instead of the node text; FIRST_NODE stops after the first host.
					if (ssh_node.contains("FIRST_NODE") || ssh_node.contains("ALL_NODES")) {
						if (ssh_node.contains("ALL_NODES")) {
							processAllNodes = true;
						} else {
							processAllNodes = false;
						}
						// get the cells ...
					    ArrayList rac =  propertiesManager.getExadataHosts("CELL_NODE", null);

					    ListIterator li = rac.listIterator();
					    while (li.hasNext()) {
					      String node = (String) li.next();
					      sb.append("\n\n####################################################");
					      sb.append("\n# Processing command on: " + node);
					      sb.append("\n####################################################") ;
					      sb.append('\n');
					      try {
					        ds = new DaSSH(ssh_user,ssh_password,node);
					        ds.executeSshCommand(node, ssh_command, ssh_output_file);
					        // Here the file is always read back, even when it is the requested
					        // output path; outputPath is reused to hold that text.
					        outputPath = OsUtils.readTxtFile(ssh_output_file);
					        sb.append('\n' + outputPath);
					      }  catch (SshException sshE)  {
						        logger7.severe("ERROR running DaSSH Connect: " + sshE.getMessage() + " with stack: " +  sshE.getStackTrace()[0].getMethodName() );
						        String SSHExceptionMessage = sshE.getMessage();
								Debug("SshException.getMessage: " + SSHExceptionMessage);
								Debug("COMMAND: " + ssh_command);

						        String commandMsg = "";
						        // The error entry carries at most the first 20 characters of the
						        // command.
						        if (StringUtils.notEmpty(ssh_command) && ssh_command.length() > 20) {
						           commandMsg = ssh_command.substring(0, 20);
						        } else if (StringUtils.notEmpty(ssh_command) && ssh_command.length() < 20 ) {
						           commandMsg = ssh_command;
						        }

								  // The exception message decides the error code: channel or
								  // output problems give DA_OS-00007 with the command excerpt,
								  // session problems give DA_OS-00002 with user and node, and
								  // anything else gives DA_OS-00004.
								  if (SSHExceptionMessage.indexOf("Problem creating SSH channel or writing output") > -1) {
								        addError("DA_OS-00007", new Object[] {commandMsg});
								  } else if (SSHExceptionMessage.indexOf("Problem creating SSH session") > -1) {
									  addError("DA_OS-00002", new Object[] {ssh_user, node});
								  } else {
									  addError("DA_OS-00004", new Object[] {ssh_user, node});
								  }

					      }catch (IOException e) {
						        sb.append('\n' + "Io issue: " + outputPath);
						        addError("DA_OS-00003", new Object[] {node});
						        System.err.println("ERROR Writing to File: " + e.getMessage() + " with stack: " +  e.getStackTrace()[0].getMethodName() );
					      } catch (Exception e25) {
						        sb.append('\n' + "Unknown issue: " + outputPath);
						        addError("DA_OS-00004", new Object[] {ssh_user, node});
						        logger7.severe(e25.getMessage() + " with stack: " +  e25.getStackTrace()[0].getMethodName());
					      }
					      // outputPath holds the latest text read back, or its earlier value when
					      // this node's read did not happen, so the note appears only when that
					      // value is empty.
					      if (StringUtils.isEmpty(outputPath)) {
								sb.append('\n' + "No output from ssh command.");
							}

					      // unless ALL_NODES was asked for, only the first cell is used
					      if (!processAllNodes) {
					          break;
					      }
					    } //while (li.hasNext(} {
					} else {
					// Any other node text is turned into a list by StringUtils.makeStringToList,
					// and the command runs on every entry.
					nodeList = StringUtils.makeStringToList(ssh_node);

					if (nodeList.size() > 0) {
					  ListIterator li = nodeList.listIterator();
					  while (li.hasNext()) {
					    String node = (String) li.next();
					    sb.append("\n\n####################################################");
					    sb.append("\n# Processing command on: " + node );
					    sb.append("\n####################################################");
					    sb.append('\n');
					    try {
					    	  ds = new DaSSH(ssh_user,ssh_password,node);
							Debug("runSshCommand: ABOUT TO RUN CMD: " + ssh_command + " FILE: "  + ssh_output_file);
					    	boolean flag = ds.executeSshCommand(node, ssh_command, ssh_output_file);
							Debug("runSshCommand: RETURNED boolean: " + flag);
							// With a writable requested path the file is not read back, and
							// outputPath keeps that path, so the no-output note below is not
							// added.
							if (writeFileFlag ==false ) {
									outputPath = OsUtils.readTxtFile(ssh_output_file);
									sb.append(outputPath);
							}
					    }  catch (SshException sshE)  {
						        logger7.severe("ERROR running DaSSH Connect: " + sshE.getMessage() + " with stack: " +  sshE.getStackTrace()[0].getMethodName() );
								String SSHExceptionMessage = sshE.getMessage();
								Debug("SshException.getMessage: " + SSHExceptionMessage);
								Debug("COMMAND: " + ssh_command);

						        String commandMsg = "";
						        if (StringUtils.notEmpty(ssh_command) && ssh_command.length() > 20) {
						           commandMsg = ssh_command.substring(0, 20);
						        } else if (StringUtils.notEmpty(ssh_command) && ssh_command.length() < 20 ) {
						           commandMsg = ssh_command;
						        }

							  if (SSHExceptionMessage.indexOf("Problem creating SSH channel or writing output") > -1) {
							        addError("DA_OS-00007", new Object[] {commandMsg});
							  } else if (SSHExceptionMessage.indexOf("Problem creating SSH session") > -1) {
								  addError("DA_OS-00002", new Object[] {ssh_user, node});
							  } else {
								  addError("DA_OS-00004", new Object[] {ssh_user, node});
							  }
					    } catch (IOException e) {
							 addError("DA_OS-00003", new Object[] {node});
							 sb.append('\n' + "ERROR: Problem creating output on server: " + node);
					        logger7.severe("ERROR Writing file after running DaSSH Connect: " + e.getMessage() + " with stack: " +  e.getStackTrace()[0].getMethodName() );
					    } catch (Exception e25) {
					        addError("DA_OS-00004", new Object[] {ssh_user, node});
					        logger7.severe(e25.getMessage() +  " with stack: " +  e25.getStackTrace()[0].getMethodName());
					    }
					    if (StringUtils.isEmpty(outputPath)) {
							sb.append('\n' + "No output from ssh command.");
						}

					  } //while li has next
					} // if nodelist.size
				} // end of if first_node or ALL_nodes ...
					try {
						// The path marker tells the caller where the collected output was written.
						if (writeFileFlag ==true ) {
							sb.append('\n' + "DA_FILE_COLLECTED=" + ssh_output_file);
						}

					} catch (Exception e) {
						e.printStackTrace();
						logger7.severe(e.getMessage() + " with stack: " +  e.getStackTrace()[0].getMethodName());
					}

					return sb.toString();
			}
			/**
			 * runSshServerList
			 * @param cmdVarsH
			 * @return
			 */
			public String  runSshServerList (Hashtable cmdVarsH) {
							// Sends a script to every server of a named wallet list, or only to
							// those named in server_list, and returns each server's output under a
							// banner. The first line of platform_cmd is parsed into arguments:
							// list_name is required and output_path is optional. Errors for one
							// server are recorded, and the loop goes on to the next. When a
							// writable output path was given, the whole returned text plus a
							// DA_FILE_COLLECTED line is appended to that file, which is not
							// cleared first, so repeated runs accumulate.
							Debug("--Begin runSshServerList ");
							StringBuffer sb = new StringBuffer();
						  	String  ssh_output_file = "";
					        String ssh_server_list = "";
					        String hostname = "";
					        String defaultOutputFile = propertiesManager.getOutputDirectory() + File.separator + "ssh_out.txt";
							boolean writeFileFlag = false;
							String shScript = (String) cmdVarsH.get("platform_cmd");

								String firstLine = StringUtils.getLineFromString(shScript, 0);
								String lines = StringUtils.getLinesFromString(shScript, 2);
								// Overwrites the shared requestDetails, so the caller's request
								// map is replaced after this call.
								this.requestDetails = StringUtils.makeArgsHashmap(firstLine);
								ssh_server_list = (String) requestDetails.get("server_list");
								String list_name = (String) requestDetails.get("list_name");
								String ssh_output_path1 = (String) requestDetails.get("output_path");

								if (StringUtils.isEmpty(list_name)) {
								  return "ERROR: Requires paramter list_name=";
								}

								Debug("first line=" + firstLine);
								Debug("script=" + lines);
								Debug("list_name=" + list_name);
								Debug("ssh_output_path=" + ssh_output_path1);
								Debug("server_list=" + ssh_server_list);

								if (this.isDebugOn()) {
									Debug("Top runSshServerList hash: " + CollectionUtils.dumpHashTableToString(cmdVarsH));
								}

							  if (StringUtils.isEmpty(ssh_output_path1)) {
									ssh_output_file = propertiesManager.getOutputDirectory() + File.separator + "ssh_out.txt";
									new File(ssh_output_file).delete();
							  } else {
									ssh_output_file = ssh_output_path1;
									if (StringUtils.notEmpty(ssh_output_file)) {
										File testDir = new File(ssh_output_file);
										Debug("Check can Write ssh_output_file=" + ssh_output_file);
										// Unlike runSshCommand, the requested path is kept when
										// either it or its parent directory is writable, so a new
										// file in an existing writable directory is accepted.
										if (testDir.canWrite() == false && testDir.getParentFile().canWrite() == false) {
											sb.append("Could not read directory: " + ssh_output_file);
											writeFileFlag = false;
											ssh_output_file = propertiesManager.getOutputDirectory() + File.separator + "ssh_out.txt";
											new File(ssh_output_file).delete();
										}  else {
										    Debug("TRUE: Check can Write ssh_output_file=" + ssh_output_file);
											writeFileFlag = true;
										}
										Debug("OsApplicationImpl.unSshServerList OutputFile: " + ssh_output_file);
									} // end of if outputFile length > 0
							  } // end outputfile notEmpty

							  DaSSH ssh = null;

							Server server = new Server();
						
							Debug("##### ABOUT to get getServerListFromWallet( list=" + list_name + " from wallet");
							List<Server> servers = null;
						
							// A null list ends the call with an error line before any server is
							// contacted.
							if (server.getServerListFromWallet(list_name)!=null) {
								servers = server.getServerListFromWallet(list_name);	
							} else { 
								System.out.println("ERROR: Could not get SERVER LIST: " + list_name);
								return "ERROR: Could not get SERVER LIST: " + list_name;
							}
							Debug("Server list (jdoes_server_list) from wallet Size: " + servers.size() );
							int i =   0;
							boolean processFlag = true;

							for (Server s : servers) {
								processFlag = true;
								i++;
								hostname = s.getUser() + '@' + s.getHost();
								Debug(i + "] " + hostname);
								System.out.println(i + "] " + hostname);
								ssh = new DaSSH();
								String temp = "";
								String banner =  '\n' + "\n#########################################################################" + "\n# Processing command at: " + hostname  + "\n#########################################################################" + "\n";
								// only run on the hosts named in server_list, when one is given
								if (StringUtils.notEmpty(ssh_server_list)) {
									Debug(" ... server_list checking if: " +  hostname + " in: " + ssh_server_list );
									// Containment is a plain substring test on user@host, so
									// admin@host1 also matches a server_list holding admin@host10.
									if (ssh_server_list.contains(hostname)) {
										Debug(" ... OK: in list server_list checking if: " +  hostname + " in list: " + ssh_server_list );
									} else {
										Debug(" ... SKIP: server_list checking if: " +  hostname + " in: " + ssh_server_list );
										processFlag = false;
									}
								} // end of checking on server_list

								if (processFlag) {

									 sb.append(banner);

									try {
										// Each server gets a fresh DaSSH, and the script runs with
										// that server's own user, password and host.
										String sshOutput = ssh.executeCMD(s.getUser(),s.getPass(),s.getHost(), 1800, lines);
										Debug("\n"
											+  "SSH_COMMAND: " +lines  + "\n"
											+  "SSH_USER: " + s.getUser() + "\n"
											+  "PASSWORD: " + s.getHost() + "\n"
											+  "NODE: " + s.getHost() + "\n"
											+  "OPTIONAL SAVE OUTPUTFILE: " + ssh_output_file + "\n"
											+ "output: " + sshOutput);
										sb.append("## OUTPUT: \n" + sshOutput);
									}catch (SshException sshE) {
												logger7.severe("ERROR running DaSSH Connect: " + sshE.getMessage() + " with stack: " +  sshE.getStackTrace()[0].getMethodName() );
												String SSHExceptionMessage = sshE.getMessage();
												Debug("SshException.getMessage: " + SSHExceptionMessage);
												Debug("COMMAND: " + lines);

												String commandMsg = "";
												if (StringUtils.notEmpty(lines) && lines.length() > 20) {
												   commandMsg = lines.substring(0, 20);
												} else if (StringUtils.notEmpty(lines) && lines.length() < 20 ) {
												   commandMsg = lines;
												}

												// Same mapping as runSshCommand: channel or output
												// problems give DA_OS-00007 with the first 20
												// characters of the script, session problems give
												// DA_OS-00002, and anything else gives DA_OS-00004.
												if (SSHExceptionMessage.indexOf("Problem creating SSH channel or writing output") > -1) {
													// addError -- Hint, use_shell=CYGWIN if on windows ...
													addError("DA_OS-00007", new Object[] {commandMsg});
											} else if (SSHExceptionMessage.indexOf("Problem creating SSH session") > -1) {
													// addError -- cound not connect
													addError("DA_OS-00002", new Object[] {s.getUser(), s.getHost()});
											} else {
												// addError -- generic error connected but no output
												addError("DA_OS-00004", new Object[] {s.getUser(), s.getHost()});
											}
										} catch (IOException e) {
										logger7.severe("ERROR Writing to File: " + e.getMessage() + " with stack: " +  e.getStackTrace()[0].getMethodName() );
										// addError -- generic error connected but no output
										addError("DA_OS-00004", new Object[] {server});
										} catch (Exception e25) {
											logger7.severe(e25.getMessage() +  " with stack: " +  e25.getStackTrace()[0].getMethodName() );
											addError("DA_OS-00004", new Object[] {s.getUser(), s.getHost()});
									}
							} // end of if processFlag ..
						} // end of for servers
						try {
							// The marker line is added to the text before it is written, so both
							// the file and the returned text include it.
							if (writeFileFlag ==true ) {
								Debug("OK: ADD TO REQUESTED OUTPUT FILE as output_path=" + ssh_output_file);
								sb.append('\n' + "DA_FILE_COLLECTED=" + ssh_output_file);

								OsUtils.appendToFile(ssh_output_file, sb.toString() + "\n");

							}
						} catch (Exception e) {
						  // A failed write records DA_OS-00005, but the collected text is still
						  // returned.
						  addError("DA_OS-00005", new Object[] {ssh_output_file});
						  logger7.severe("Error: Output write problem to file: " + ssh_output_file + ":\n" + e.toString());
						}
						return sb.toString();
			}

			/**
			 *
			 * @param message
			 * @return
			 */
			  public static String toError ( String message ) {
				// 0 defaults Colors for de default fore (25) and default background (8x)
				// 1 bold (enboldened; may also change color)
				// 4 underscore (white only)
				// 5 blink (appears in bold only)
				// 7 reverse video (swap foreground and background colors)
				// 8 non-visible (password not displayed on screen?)

				String CSI = "\033[";
				// Wraps the message in ANSI escape sequences: ESC[ starts the sequence, 1;31;44m
				// selects bold red text on a blue background, and ESC[0m restores the defaults.
				// runOsCommand uses it for the standard-error heading in the command_menus
				// interface on Unix.
				String ERROR = "1;31;44m";
				return   (CSI + ERROR + message + (char) 033 + "[0m" );
			  }
			/**
			 * Runs perl script text through a generated shell wrapper.
			 */
			public String runPerlScriptText(String cmdText) {
				// Writes the perl text to a temporary .pl file and writes a wrapper script beside
				// it that changes to DA_HOME, sets PERL5LIB and runs PERL_EXE on that file. It
				// then makes the wrapper executable and runs it with the combined environment.
				// Both temporary files are deleted after a run that returns. The result is
				// standard output, or, when that is empty and standard error is not, the error
				// text followed by "StdOut:".
				String[] cmd = null;
				String outputText = null;
				String errorText = null;
				RunOSCommandObj roc = null;

				String tempFile = null;
				String perl_Exe = this.propertiesManager.getProperty("PERL_EXE");
				String perlLib = this.propertiesManager.getProperty("PERL5LIB");
				File temp = null;
				String myShellScript = "";

				try {
					try {
					 	// The default temporary directory is tried first; TEMPDIR is the fallback
					 	// when creating the file there fails.
					 	temp = File.createTempFile("perlTmp", ".pl");
						tempFile = temp.getAbsolutePath();
					} catch (Exception ee ) {
						temp = File.createTempFile("perlTmp", ".pl", new File(TEMPDIR));
						tempFile = temp.getAbsolutePath();
				    }
					if (isWindows) {
						// The wrapper shares the temp file's name with .pl replaced: a .cmd batch
						// file on Windows and a .sh script elsewhere.
						myShellScript = temp.getAbsolutePath().replaceAll(".pl", ".cmd");
					} else {
						myShellScript = temp.getAbsolutePath().replaceAll(".pl", ".sh");
					}

					 OsUtils.writeFile(tempFile, cmdText ) ;
					 Debug("\n####cmdText: " + "\n" + cmdText);
					 Debug("\n#### Running perl script file in: " + temp.getAbsolutePath());
				} catch (IOException ioe) {
					return "ERROR: Unable to create temp file " + tempFile;
				}
				OsUtils ou = null;
				cmd = new String[] { myShellScript};

				Debug("Shell calling perl script: cmd[0]=" + cmd[0]);
				// The Windows form is built first and replaced by the shell form on Unix; each
				// sets PERL5LIB for the wrapper and the perl it starts.
				String scriptText = "@echo off\n" + "cd " + DA_HOME + "\n" + "set PERL5LIB=" + perlLib + "\n" +  perl_Exe + "  " + tempFile + "\n";
				if (this.isUnix) {
					scriptText = "cd " + DA_HOME + "\n" + "PERL5LIB=" + perlLib + "\n" + "export PERL5LIB" + "\n" +  perl_Exe + "  " + tempFile + "\n";
				}
				try {
					// Construct the bat file
					OsUtils.writeFile(myShellScript, scriptText);
					// Failures writing the wrapper or running chmod are ignored here; the chmod
					// output is only logged.
					String chmodOutput = OsUtils.runCommand("echo running chmod; chmod 755 " + myShellScript);
					Debug("Chmod: " + chmodOutput);
				} catch (IOException ioe) {
				}

				Debug("  Before running script: " + cmd[0]);
				Debug("            script text:" + "\n" + scriptText);

				Hashtable HT_allEnvHash = this.propertiesManager.getAllEnvHash();
				// Values from the OS environment overwrite same-named entries from the properties
				// table before the table becomes the env array.
				HT_allEnvHash.putAll(this.propertiesManager.getOsEnv());
				// Initalize ENV array ----------------------------------
				String[] env = null;
				if (HT_allEnvHash != null) {
					env = CollectionUtils.hashTableToArray(HT_allEnvHash);
				}
				ou = new OsUtils();
				ou.setWaitBreak(600);
				
				try {
				   if (env != null) {
					   roc = ou.runOSCommand(cmd,env, ".");
				   } else {
					    roc = ou.runOSCommand(cmd, ".");
				   }

				    Debug(" After running command: " + cmd);
				} catch (Exception e) {
					return "runPerl Exception ... Calling command: " + cmd;
				}

				File atFile = new File(myShellScript);
				Debug("RUNNING: " + atFile);
				temp.delete();
				atFile.delete();
				if (roc != null) {
					// Standard error is returned only when standard output is empty; otherwise
					// standard error is dropped from the result.
					if (roc.getStdOut().length() < 1 && roc.getErrorMsg().length() > 0  ) {
						Debug("STDERR: " + roc.getStdOut());
						outputText = roc.getStdOut();
						errorText = roc.getErrorMsg();
						outputText = errorText + "\n" + "StdOut: " + outputText;
					} else {
						Debug("STDOUT: " + roc.getStdOut());
						outputText = roc.getStdOut();

					  }
					} else {
					outputText = "ERROR: Could not run perl script:\n" + cmdText;
				}
				return outputText;
			}

			public String runOsCommand(Hashtable cmdHash) {
				// Routes one command text from the platform_cmd entry. A first_line containing
				// "perl" goes to runPerlScriptText, SSH and JAVASCRIPT prefixes go to their
				// runners, "windows wmic" and "windows registry" go to WindowsCommands, and
				// anything else goes to the shell. On Windows, VBScript text starting with
				// 'VBSCRIPT and plain batch text are written to temporary files whose output is
				// redirected to a .txt file, then read back and deleted. Shell commands run in
				// oracleHome with the properties and OS environment combined. Failures return a
				// message or an empty string.
				Debug("--BEGIN runOsCommand - h=" + cmdHash.toString());
				String outputText = "";
				String firstLine = "";
				String[] cmd = null;
				OsUtils ou = null;
				RunOSCommandObj roc = null;
				File temp = null;
				String cmdText = "";

				boolean vbsFlag = false;
				boolean cmdFlag = false;
				boolean builtinFlag = true;

				int commandTimeout = 6000;
				String cmdText3 = "";
				String tempFile = null;
				firstLine = (String) cmdHash.get("first_line");

				int showArgs = 0;
				// see if they want the command printed out...
				String showCommandArgs = this.propertiesManager.getProperty("show_command_args");
				// show_command_args set to "true", in any letter case, turns on echoing the start
				// of each command.
				if (StringUtils.notEmpty(showCommandArgs)) {
					if (showCommandArgs.toLowerCase().equals("true")) {
						showArgs = 1;
					}
				}
				cmdText = (String) cmdHash.get("platform_cmd");
				Debug("cmdText=" + cmdText);

				if (StringUtils.isEmptyOrNull(cmdText)) {
					recordError("DA_OS-00006", "");
					return "ERROR: invalid command, size must be > 0 ";
				}
				if (StringUtils.notEmpty(firstLine)) {
					if (firstLine.contains("perl")) {
							Debug("OK CONTAINS PERL FIST LINE=" + firstLine);
							return runPerlScriptText(cmdText);
					}
				}
				if (isWindows) {
					//  execute inline vbscript through cscript, the cmdText starts with 'VBSCRIPT
					if (cmdText.startsWith("'VBSCRIPT")) {
						try {
						  	try {
						    	temp = File.createTempFile("vbsTmp", ".vbs");
						   	} catch (Exception ee) {
						    		temp = File.createTempFile("vbsTmp", ".vbs", new File(TEMPDIR));
						   	}
							tempFile = temp.getAbsolutePath();
							cmdText3 = temp.getAbsolutePath().replaceAll(".vbs", ".txt");
							OsUtils.writeFile(tempFile, cmdText ) ;
						} catch (IOException ioe) {
							logger7.severe(ioe.getMessage() + " with stack: " +  ioe.getStackTrace()[0].getMethodName());
							return "ERROR: Unable to create temp file " + tempFile;
						}
						// cscript runs the temporary .vbs file, and the shell redirect sends its
						// output to the .txt file read back below.
						cmdText = "cscript " + tempFile   + " > " + cmdText3;
						vbsFlag = true;
						cmd = new String[] { cmdText};

					} else if (cmdText.trim().startsWith("windows")) {
						// builtinFlag starts true and nothing here sets it false, so the windows
						// prefixes are checked further down on every platform.
						builtinFlag = true;
					} else {
					// building outer shell script for windows ...
						String myCmdShell = "";
						try {
							try {
						    	temp = File.createTempFile("cmdTmp", ".cmd");
							} catch (Exception ee) {
								temp = File.createTempFile("cmdTmp", ".cmd", new File(TEMPDIR));
							}
							myCmdShell = temp.getAbsolutePath();
							cmdText3 = temp.getAbsolutePath().replaceAll(".cmd", ".txt");
							OsUtils.writeFile(myCmdShell, cmdText ) ; // write to shell file

						} catch (IOException e) {
								logger7.severe(e.getMessage() +  " with stack: " +  e.getStackTrace()[0].getMethodName());
								return "ERROR: Unable to create temp file " + myCmdShell;
						}
						// The batch file runs with its output redirected to the .txt file, which
						// is read back below instead of standard output.
						cmdText = "" + myCmdShell  + " > " + cmdText3;
						cmdFlag = true;
						cmd = new String[] { cmdText};
					}
				} else if (isUnix) {
					Debug("Running Unix OS Command");
					cmd = new String[] { cmdText};
				} // end of checking windows or not
				Debug("OS Command cmd=" + Arrays.toString(cmd));

				String showCommandSubstring = "";
				// For SSH commands the echoed text is built by StringUtils.replaceArgNumber
				// instead of a 20-character prefix.
				if (cmdText.startsWith("SSH ")) {
					showCommandSubstring = StringUtils.replaceArgNumber(cmdText, "[\\s]", 1, "");
				} else if (cmdText != null) {
					int s = cmdText.length();
					if (s > 20) {
					  showCommandSubstring = cmdText.substring(0, 20);
					} else {
					  showCommandSubstring = cmdText.substring(0, s-1);
					}
				}
				// show commands
				if (showArgs > 0 && showCommandSubstring.length() > 0 && !this.propertiesManager.getUI_TYPE().equals("metric")) {
					System.out.println("RUNNING: " + showCommandSubstring);
				} else {
					System.out.println("");
				}

				// On Windows, cmdText has by now been rewritten to the batch-file call for
				// anything other than VBScript and windows builtins, so these prefix checks match
				// only text that kept its original form.
				if (cmdText.startsWith("SSH")) {
					outputText = runSshCommand(cmdHash, cmdText);
				} else if (cmdText.startsWith("JAVASCRIPT")) {
					outputText = runJavaScript(cmdHash, cmdText);
				} else {
					// A matching wmic or registry command returns here, skipping the environment
					// setup and output handling below; other text falls through to the shell run.
					if (builtinFlag) {
						WindowsCommands wc =  new WindowsCommands();
						String result = "";
						String mycmd = "";
						if (cmdText.startsWith("windows wmic")) {
							mycmd = cmdText.replaceAll("windows ", "");
							result = wc.readWmic(mycmd);
							return result;
						} else if (cmdText.startsWith("windows registry")) {
							mycmd = cmdText.replaceAll("windows registry ", "").trim();
							System.out.println("E.Engine to run windows registry with args: " + mycmd);
							String [] args = mycmd.split(" ");
							if (args.length == 0) {
								result = wc.readRegistry(args[0] + " " +  args[1]);
								return result;
							} else {
								// The registry arguments are passed to readRegistry with a double
								// quote appended.
								result =  wc.readRegistry(mycmd +  "\"");
								return result;
							}
						}
					}
					ou = new OsUtils();

					  try {
						ou.setWaitBreak(commandTimeout);

						ou.setUseShell(true);
						// Build ENV array from the environment and the properties -----
						Hashtable HT_allEnvHash = this.propertiesManager.getAllEnvHash();
						                        // OS environment values overwrite same-named entries
						                        // from the properties table before it becomes the
						                        // env array.
						                        HT_allEnvHash.putAll(this.propertiesManager.getOsEnv());
						// Initalize ENV array ----------------------------------
						String[] env = null;
						if (HT_allEnvHash != null) {
						  env = CollectionUtils.hashTableToArray(HT_allEnvHash);
						  logger7.info("OK: Created env with: " + env.length + " size.");
						} else {
							env = new String[] {"ORACLE_HOME="+oracleHome};
							logger7.severe("Error: Building ENV for runOsCommand command");
						}
						Debug("cmd[] = " + cmd[0]);
						// oracleHome is the working directory, so relative paths in the command
						// resolve against it.
						roc = ou.runOSCommand(cmd,env, oracleHome);
						if (roc == null) {
							logger7.severe("ERROR: Command: " + cmdText + " roc returned null from runOSCommand." );
						  outputText = "No output, problem running command: " + cmd[0];
						  return outputText;
					    }

						if (showExecutionOutput) {
							System.out.println("\nExecution output: " + cmd[0] + "\n" + roc.getStdOut() );
						}
						// Standard error is printed to the console, not returned; the result below
						// holds only standard output or the redirected file.
						if (roc.getStdErrSize() > 0 ) {
							String errLine = "\nStandard Error:\n";
							if (isUnix && this.propertiesManager.getUI_TYPE().equals("command_menus")) {
							  errLine = toError(errLine);
							}
							System.out.println(errLine + roc.getErrorMsg() + "\n");
						}
						if (roc == null) {
							if (vbsFlag == false) {
								outputText =  "";
							}
						} else if (cmdFlag) {
							// Batch and VBScript runs take their result from the redirected file,
							// and both temporary files are deleted.
							outputText =  OsUtils.readTxtFile(cmdText3);
							temp.delete();
							  new File(cmdText3).delete();
						} else if (vbsFlag) {
								outputText =  OsUtils.readTxtFile(cmdText3);
								System.out.println("OUTPUT2: " + outputText);
								temp.delete();
								  new File(cmdText3).delete();
						} else {
								outputText = roc.getStdOut();
						}

					  } catch (NullPointerException npe) { logger7.severe("Null found: " + npe.getMessage() +  " with stack: " +  npe.getStackTrace()[0].getMethodName());
							// Every exception ends with an empty result; the log holds the cause.
							outputText = "";
					  } catch (IOException e) {
							logger7.severe("IO issue in runOsCommand cmd: " + cmd[0] + " = " + e.getMessage() +  " with stack: " +  e.getStackTrace()[0].getMethodName() );
							outputText = "";
					  } catch (Exception e1) {
							logger7.severe("Unknown issue in runOsCommand cmd: " + cmd[0] + " = " + e1.getMessage() +  " with stack: " +  e1.getStackTrace()[0].getMethodName() );
							outputText = "";
					  }
				} // end of if jave script or not
			return outputText;
			}
			/**
			 * convert a windows style path to a cygwin style path
			 * @param path
			 * @return should be /cygdrive/c/ etc ,,
			 */
			public static String dosToCygwinPath(String path) {
				// Lower-cases the drive letter, turns backslashes into slashes and drops every
				// colon, then prefixes /cygdrive/. Example: "C:\temp\x" becomes "c/temp/x" and
				// then "/cygdrive/c/temp/x"; "C:" gives "/cygdrive/c", and an empty or null path
				// gives just "/cygdrive/".
				String result = "";
				if (StringUtils.notEmpty(path) && path.length() > 2) {
					result = path.substring(0, 1).toLowerCase() + path.substring(1).replaceAll("\\\\", "/").replaceAll(":", "");
				} else if (StringUtils.notEmpty(path) && path.length() > 0 && path.length() < 3 ) {
					result = path.substring(0, 1).toLowerCase();
				}
				return "/cygdrive/" + result;

			}

			/**
			 * runCygwinCmd
			 * @param script - either a path with no args, some args, a braced up oneliner
			 * @param bashDir  - bashDir path as char
			 * @return
			 */
			 public static String runCygwinCommand (String script, String bashDir) {
				// On Windows, writes the script to a temporary .sh file, with %%SCRIPT_FILE%%
				// replaced by that file's own path using forward slashes, and runs it through
				// cmd.exe /c and bash.exe --login -c. bashDir is joined directly to "bash.exe", so
				// it must end with a separator. The call waits up to about 60 seconds for either
				// stream, then returns standard error and standard output in that order, and
				// prints the wait in milliseconds. On other systems cmdArray stays null,
				// ProcessBuilder throws NullPointerException, and the result is "ERROR: npe".
				String line = "";
				Process p = null;
				String[] cmdArray = null;
				StringBuilder sb = new StringBuilder("");

				InputStream error = null;
				InputStream is = null;
				InputStreamReader isr = null;
				InputStreamReader esr = null;
				BufferedReader br = null;
				BufferedReader err = null;
				int executeTime = 0;

				//Set the script to execute...
				//the script is a bash script
				if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
					cmdArray = new String[6];
					cmdArray[0] = "cmd.exe";
					cmdArray[1] = "/c";
					cmdArray[2] = bashDir + "bash.exe";
					cmdArray[3] = "--login";
					cmdArray[4] = "-c";

					// Create an intermediate bash file.
					String myCmdShell = "";
					try {
						File temp = null;
					  	try {
					    	temp = File.createTempFile("cygwinScript", ".sh");
					  	} catch (Exception ee) {
							    temp = File.createTempFile("cmdTmp", ".sh", new File(TEMPDIR));
					    }
					    myCmdShell = temp.getAbsolutePath();
					    String cmdText3 = temp.getAbsolutePath().replaceAll(".sh", ".txt");

					    System.out.println("## Script file: " + dosToCygwinPath(myCmdShell));
					    System.out.println("... Optional OUTPUT file: " + cmdText3);
					    // the script file path is given to the script with unix separators
						String scriptText = script.replaceAll("%%SCRIPT_FILE%%", myCmdShell.replaceAll("\\\\", "/"));

					   	OsUtils.writeFile(myCmdShell, scriptText ) ; // write to shell file

					} catch (IOException e) {
					}
					// The script path is quoted and given in /cygdrive/ form as the argument to
					// bash -c.
					cmdArray[5] = "\"" + dosToCygwinPath(myCmdShell) + "\"";
				}

				try {
					ProcessBuilder pb = new ProcessBuilder( cmdArray );
					pb.environment();
					p = pb.start();
					error = p.getErrorStream();
					is = p.getInputStream();

					esr = new InputStreamReader(error);
					isr = new InputStreamReader(is);

					err = new BufferedReader(esr);
					br = new BufferedReader(isr);

		            /* wait 10 ms at a time, up to maxWaitSeconds, for any output */
		            int maxWaitSeconds = 60;
					// Polls every 10 ms; milPart counts up to 1000 and then adds one to seconds,
					// so 100 empty polls make one second and 6000 end the wait.
					int seconds = 0;
					int milPart = 0;
		            while (true) {

		              if ( ( br.ready() ) || (err.ready()) ) {
		                break;
		              } else {
					  	Thread.sleep(10);
						executeTime += 10;
		              }
					  milPart += 10;
					  // mod to get 1000 mil-seconds or above since last check.
					  if (milPart % 1000 == 0) {
						seconds++;
						milPart = 0;
					  }
					  // Let then hang for max_seconds, then give up.
		              if (maxWaitSeconds == seconds) {
		                break;
		              }
		            }

					// After the wait, each stream that is ready is read to its end, standard error
					// first under a "STDERR:" heading; a stream that never became ready
					// contributes nothing.
					if ((err != null) && err.ready()) {
						sb.append("STDERR: " + System.getProperty("line.separator"));
						System.out.println("OK: be not null get data... ");
						 while ((line = err.readLine()) != null){
							  sb.append(line + System.getProperty("line.separator"));
					        }

					}
					if ( ( br != null ) && br.ready() ) {
						sb.append("" + System.getProperty("line.separator"));
						System.out.println("OK: br not null get data... ");
				        while ((line = br.readLine()) != null){
				          sb.append(line + System.getProperty("line.separator"));
				        }
					}
				} catch (NullPointerException npe) {
					sb.append("ERROR: npe" + "\n");
					System.out.println("runCommand() " + script + " Null Pointer: " + npe);
				} catch (IOException e) {
					sb.append("ERROR: io" + "\n");
					System.out.println("runCommand() " + script + " IO issue: " + e);
				} catch (Throwable t) {
					// Any other Throwable is printed but adds nothing to the result.
					System.out.println("runCommand() " + script + " throwable issue: " + t);
				} finally {
					try {
						//The client should also switch off the various streams using close method
						if (is != null) {
							is.close();
						}

						if (error != null) {
							error.close();
						}
						if (esr != null) {
							esr.close();
						}
						if (isr != null) {
							isr.close();
						}
						if (err != null) {
							err.close();
						}
						if (br != null) {
							br.close();
						}
					} catch (IOException e) {
						sb.append("ERROR: close io issue");
					}
				}
				// executeTime counts only the 10 ms sleeps, so it measures the wait for first
				// output, not the whole run.
				System.out.println("Cmd: " + script + " - Execute Time: [ " + executeTime + "] ms");

			return sb.toString();
			}
			public static  void sayHi() {
				System.out.println("hihi");

			}

}
