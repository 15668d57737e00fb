/*
 * Runs a Java class named on a command line, either as a plain program whose console output from
 * main is captured or as a JavaDaInterface plugin that receives the parsed request map.
 * runApplication drives the sequence: the first line becomes an argument map, any remaining body
 * is stored under other_lines, setRequestDetails checks the action, validateRequirements checks
 * that the class exists, and executeRequest dispatches on whether the action starts with class or
 * da_class. The request map is kept in an instance field between these calls, so they must run in
 * that order. Each failure is stored as an ErrorObj with a translated message, and the raw text of
 * the latest one becomes the failure reason.
 */
package oracle.sysman.da.apps;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.plugin.java.JavaDaInterface;
import oracle.sysman.da.utils.JavaUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.Stopwatch;
import oracle.sysman.da.utils.StringUtils;

public class JavaApplicationImpl extends Constants implements DiagassistApps
{
	private Logger logger5 = Logger.getLogger(getClass().getName());
	
    /**
     * Static, so setVerbose on any instance changes the flag for every instance.
     */
    private static boolean verbose = false;
    private HashMap requestDetails = new HashMap();
    private PrintStream printStream = null;
    private String errorMessage = "";
	/**
	 * Gives each recorded ErrorObj its id, counting from 0 within this instance.
	 */
	private int errorIdCounter = 0;
	private ArrayList errorDetailsList = new ArrayList();
	private String failureReason = "";

	/**
	 * Captured when the class loads, so initialize can put the console streams back after runClass
	 * redirects them.
	 */
	private static final PrintStream originalOut = System.out;
	private static final PrintStream originalErr = System.err;

	/**
	 * The valid action names; namesPattern turns them into the regular expression that
	 * setRequestDetails checks against.
	 */
	enum RequestAction
	{
        HELP,
		CLASS,
		DA_CLASS;
		
        public static RequestAction[] copyValues()
		{
            return values().clone();
        }

        public static RequestAction fromName(String name)
		{
            // Enum.valueOf needs the exact constant name, so the uppercase form such as DA_CLASS
            // is required and any other name throws IllegalArgumentException.
            return Enum.valueOf(RequestAction.class, name);
        }

        private static String namesPattern()
		{
            String valid = "";
            for (RequestAction ra : copyValues())
			{
				valid += (ra + "|");
            }
            // Drops the trailing bar and lowercases, e.g. HELP|CLASS|DA_CLASS| becomes
            // help|class|da_class.
            return valid.substring(0, valid.length() - 1).toLowerCase();
        }
	}
	
	private final String pluginPackage = "oracle.sysman.da.plugin";
		
	public JavaApplicationImpl()
	{		
        // recordError uses this to translate error codes into messages.
        propertiesManager = PropertiesManager.getInstance();
	}

	// restores the original standard output and error streams
	private static void initialize()
	{
		System.err.flush();
		System.out.flush();
		System.setOut(originalOut);
		System.setErr(originalErr);
	}
	
	/**
	 * The failure reason keeps the raw message even when recordError stores a translated one in
	 * the list.
	 */
	private void addError(String errorCode, String errorMsg)
	{
		Debug("--BEGIN addError code="+errorCode+" msg="+errorMsg);
		recordError(errorCode, errorMsg);
		logger5.log(Level.SEVERE, errorMsg);
		setFailureReason(errorMsg);
	}

	private void recordError(String errorCode, String errorMsg)
	{
		ErrorObj newDetail = new ErrorObj();
		newDetail.setId(errorIdCounter++);
		newDetail.setErrorCode(errorCode);
		// When the lookup yields nothing for the code, the raw message is stored instead.
		errorMessage = propertiesManager.getTranslatedError(newDetail.getErrorCode(), errorMsg);
		Debug("errorMsg="+errorMessage);
		if(StringUtils.notEmpty(errorMessage))
		{
			newDetail.setErrorMessage(errorMessage);
		}
		else
		{
			newDetail.setErrorMessage(errorMsg);
		}
		errorDetailsList.add(newDetail);
		setErrorDetailsList(errorDetailsList);
	}
	
/*************************************
 * REQUIRED - the interface implementation methods
 *
 *************************************/

	@Override
	public boolean setRequestDetails(HashMap requestDetails)
	{
		Debug("--BEGIN setRequestDetails");
		
		if (requestDetails == null)
		{
			addError("DA_JAVA-00001", "Missing setup parameters");
			return false;
		}
		
		String command = "";
		String errorMsg = "";
		// Only the action key is examined and the loop stops after it, so a map without an action
		// entry is accepted unchanged.
		for (Object requestDetail : requestDetails.keySet())
		{
			String detailKey = requestDetail.toString();
			if(detailKey.equals("first_line")) continue;
			if(detailKey.equals("other_lines")) continue;
			if(!detailKey.equals("action")) continue;
			
			String actionLine = requestDetails.get(detailKey).toString();
			String action = OsUtils.buildCmdWithParams(actionLine, 0);
			// The action name is whatever buildCmdWithParams returns, cut at the first equals
			// sign, so a token class=a.B becomes class.
			if(action.indexOf("=") != -1) action = action.substring(0, action.indexOf("="));
			// matches needs the whole string to equal one name, so Class or classes is rejected.
			Debug("Checking params: " + action);				
			Debug("List of Params: " + RequestAction.namesPattern());				
		
			// verify action is valid here
			if (!action.matches(RequestAction.namesPattern()))
			{
				addError("DA_JAVA-00002", "Invalid command args provided: " + action);
				return false;
			}
			break;
		}//for detailKey
		// The map is stored only after the check passes; on failure the previous map stays in
		// place.
		this.requestDetails = requestDetails;
		return true;
	}

	@Override
	public boolean validateRequirements()
	{
		Debug("--BEGIN validateRequirements");

		boolean result = false;		
		String classParam = (String) requestDetails.get("class");
		String daClassParam = (String) requestDetails.get("da_class");

		// needs to be long for length, but add only what we need
		// the className = full_path only.
		String className = "";
		// class wins when both are present; if neither is set the name stays empty and the
		// existence check decides.
		if (StringUtils.notEmpty(classParam))
			className+=classParam;
		else if (StringUtils.notEmpty(daClassParam))
			className+=daClassParam;

		Debug("paramClass="+className);
		
		// verify existance here
		result = (new JavaUtils()).classExist(className);
		
		// The message is just the class name, and the translation for DA_JAVA-00003 can supply the
		// wording around it.
		if ( result != true )
		{
			String errorMsg = "" + className;
			addError("DA_JAVA-00003", errorMsg);
			return false;
		}

		return true;
	}

	@Override
	public String getSummary(String format)
	{
		Debug("--BEGIN getSummary");
		StringBuffer s = new StringBuffer();
		return s.toString();
	}

	@Override
	public String getVersion()
	{
		return JAVA_VERSION;
	}

	@Override
	public StringBuffer executeRequest()
	{
		Debug("--BEGIN executeRequest()");

		StringBuffer result = new StringBuffer();
		String startTime = "";
		String endTime = "";
		String cmdString = "";
		String logDest = "";
		String resultString = "";
		String actionLine = (String)requestDetails.get("action");
		String classParam = (String)requestDetails.get("class");
		String daClassParam = (String)requestDetails.get("da_class");

		// A da_class action begins with d, so it never takes this branch; any other action, such
		// as help, leaves the result empty.
		if ( actionLine.startsWith("class") )
		{
			// Strips the class= prefix and the class name to leave only the arguments, e.g.
			// class=a.B x y leaves x y, which makeArgsList turns into the argument array.
			String tempLine = actionLine.trim().replaceAll("class=","").replaceAll(classParam + " ","").replaceAll(classParam,"");
			String[] clsArgs = new String[0];
			if(StringUtils.notEmpty(tempLine))
			{
				List argList = StringUtils.makeArgsList(tempLine.trim());
				clsArgs = (String[])argList.toArray(new String[argList.size()]);
			}
			result.append(runClass(classParam, clsArgs));

		}
		else if ( actionLine.startsWith("da_class") )
		{
			// The same stripping for da_class, but the remainder goes to runDaClass as one string
			// rather than an array.
			String tempLine = actionLine.trim().replaceAll("da_class=","").replaceAll(daClassParam + " ","").replaceAll(daClassParam,"");
			if(StringUtils.notEmpty(tempLine)) tempLine = tempLine.trim();
			result.append(runDaClass(daClassParam, tempLine));
		}
		return result;
	}



	/**
	 * Creates the named class by reflection, hands it this request map and returns its
	 * executeRequest output; a load or creation failure is logged and returned as an ERROR string.
	 */
	public String runDaClass(String command_type, String paramLine)
	{
		JavaDaInterface jdi = null;
		StringBuffer result = new StringBuffer();
		try
		{
			if(StringUtils.isEmpty(command_type)) return "ERROR: no class provided from command xml.";
			// A name that contains da. but not plugin is taken as relative to the plugin package,
			// e.g. da.X becomes oracle.sysman.da.plugin.da.X.
			if(command_type.indexOf("da.") > -1 && command_type.indexOf("plugin") == -1) command_type = pluginPackage + "." + command_type;
			
			Debug("#### ABOUT TO RUN appType: " + command_type);
			Debug("#### ABOUT TO RUN command_type: " + command_type);

			// The class needs an accessible no-argument constructor and must implement
			// JavaDaInterface.
			jdi = (JavaDaInterface)Class.forName(command_type).newInstance();
		}
		catch(ClassNotFoundException cnfe){ logger5.log(Level.SEVERE, "ClassNotFoundException Issue for impl:" + command_type + " " + cnfe);}
		catch(InstantiationException iee){ logger5.log(Level.SEVERE, "InstantiationException Issue for impl:" + command_type + " " + iee);}
		catch (IllegalAccessException iae){ logger5.log(Level.SEVERE, "IllegalAccessException Issue for impl:" + command_type + " " + iae);}
		if(jdi == null) return "ERROR: unable to create class: " + command_type;

		jdi.setRequestDetails(requestDetails);
		result = jdi.executeRequest();

		return result.toString();
	}
	
	/**
	 * Calls a class's public main(String[]) with stdout and stderr sent to one buffer and returns
	 * the captured text; on failure it returns text naming the class and the exception instead.
	 */
	public String runClass(String fullClassName, String[] args)
	{
		Debug("-- Begin runClass");
		String cmdOutput = "";
  		Debug("JavaApplicationImpl runClass() Running class: " + fullClassName);
		
		ByteArrayOutputStream outByte = new ByteArrayOutputStream();
		PrintStream outPrnt = new PrintStream( outByte, true );
		// The redirect is process-wide, so output from other threads during the call lands in the
		// buffer too, until finally restores the saved streams.
		System.setOut(outPrnt);
		System.setErr(outPrnt);

		try
		{
			if(fullClassName.indexOf("da.") > -1 && fullClassName.indexOf("plugin") == -1) fullClassName = pluginPackage +"."+ fullClassName;
			
			// An instance is created, so the class needs a no-argument constructor even though
			// invoke ignores the receiver for a static main.
			Object cls = Class.forName(fullClassName).newInstance();
			Method method = cls.getClass().getMethod("main", (new String[0]).getClass());
			
			if (method == null)
				return "ERROR: No void main(String args[] method in class: " + fullClassName;
			
			// args is wrapped in an Object array so it is passed as the single String[] parameter
			// rather than spread as separate arguments.
			method.invoke(cls, new Object[] { args });

			StringBuilder sb = new StringBuilder();
			// Rereading line by line ends every line with \n, e.g. a\r\nb becomes a\nb\n.
			BufferedReader in = new BufferedReader(new StringReader(outByte.toString()));
			String line = "";
			while ((line = in.readLine()) != null) sb.append(line +"\n");
			cmdOutput = sb.toString();			
			
		}
		catch (InvocationTargetException e)
		{
	    	// getCause gives the exception thrown inside main rather than the reflective wrapper
	    	// around it.
	    	cmdOutput += "Class: " + fullClassName + " caused InvocationTargetException: ";
			cmdOutput += e.getCause();
		}
		catch(Exception ex)
		{
			cmdOutput += "Class: " + fullClassName + " caused Exception: ";
			cmdOutput += ex.toString();
			logger5.log(Level.SEVERE, ex.getMessage() + " with stack: " + ex.getStackTrace()[0].getMethodName());
		}
  		finally
		{
			// finally runs on every path, including the early return, so the console streams are
			// put back after each call.
			JavaApplicationImpl.initialize();
  			try{ outByte.close(); outPrnt.close(); }
  			catch(IOException e){}
		}
		Debug("-- End runClass: output" + cmdOutput);
		return cmdOutput;
	}

	@Override
	public String runApplication(String fullCommand)
	{
		Debug("--BEGIN runApplication()");
		
		StringBuffer result = new StringBuffer();
		String returnStr = "";
		HashMap reqDetails = new HashMap();
		// Times the whole run for the debug line at the end.
		Stopwatch sw = new Stopwatch().start();

		String startTime = "";
		String endTime = "";
		String cmdString = "";
		String logDest = "";
		String resultString = "";
		
		// The first line holds the arguments; any following lines are kept under other_lines for
		// the plugin to read.
		String commandLine = StringUtils.getCommandLine(fullCommand);
		String commandBody = StringUtils.getCommandScript(fullCommand);
		HashMap argsMap = StringUtils.makeArgsHashmap(commandLine);
		if(StringUtils.notEmpty(commandBody)) argsMap.put("other_lines", commandBody);

		// Each stage returns an ERROR string on failure, with the details left in
		// getErrorDetailsList and getFailureReason.
		if(!setRequestDetails(argsMap))
			return "ERROR: Invalid command args provided: " + cmdString;
			
		if(!validateRequirements())
			return "ERROR: Missing requirement. Class does not exist";
		
		result = executeRequest();
		
		Debug("### runApplication() line: " + commandLine + " Time: [" + sw.getElapsedMsecString() + " ms] ");
		return result.toString();
	}


	@Override
	public String getHelp()
	{
		return "Java Application Interface - JavaApplicationImpl"
	+	"\n\nUsage:" 
	+ "\n"
	+ "       -help" + "\n"
	+ "       -class=java.package.pathToClass [args]" + "\n"
	+ "       -da_class=java.package.pathToClass [args]" + "\n"
	+ "Example:" + "\n"
	+ "       -class=oracle.sysman.da.plugin.java.JavaPropertiesMainDemo %" + "\n"
	+ "       -da_class=oracle.sysman.da.plugin.java.JavaDaImplDemo match_property=java.vm.*" + "\n"
	+ "\n";
	}

	
	@Override
	public String getExtendedHelp(String format)
	{
		return "No extended help available";
	}

	@Override
	public String getDocumentation(String format)
	{
		return "No documentation available";
	}
	
	/**
	 * Reports false without doing any setup.
	 */
	public boolean setupApplication(HashMap requirements)
	{
		return false;
	}

	
	public void setErrorDetailsList(ArrayList errorDetailsList)
	{
		this.errorDetailsList = errorDetailsList;
	}	

	@Override
	public ArrayList getErrorDetailsList()
	{
		// Replaces a null list, which setErrorDetailsList can store, so callers always get a list
		// back.
		if(errorDetailsList == null) errorDetailsList = new ArrayList();
		return errorDetailsList;
	}

	public void setVerbose(boolean verbose)
	{
		JavaApplicationImpl.verbose = verbose;
	}

	public boolean isVerbose()
	{
		return verbose;
	}

	public void setFailureReason(String failureReason)
	{
		this.failureReason = failureReason;
	}

	public String getFailureReason()
	{
		return failureReason;
	}
	
}
