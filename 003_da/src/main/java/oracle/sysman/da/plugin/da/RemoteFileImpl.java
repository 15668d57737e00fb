/*
 * Builds a POSIX shell script for each remote host from a request's key=value arguments, runs it
 * over SSH, and can download a gzipped tar of the matching files. setRequestDetails parses the
 * action text into argsMap. executeRequest then validates it and fills serverList,
 * credentialsByHost, and either pathsByHost (uri form) or parsedList (list form). It assembles one
 * script per host from the build* helpers and passes each one to executeSSHRequest. The instance
 * fields carry this state between calls, so setRequestDetails must run before executeRequest;
 * errors collect in errList and are returned as "ERROR: " text.
 */
package oracle.sysman.da.plugin.da;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.plugin.java.JavaDaInterface;
import oracle.sysman.da.security.DaSSH;
import oracle.sysman.da.security.SshException;
import oracle.sysman.da.utils.CollectionUtils;
import oracle.sysman.da.utils.HtmlEscape;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;

public class RemoteFileImpl extends Constants implements JavaDaInterface
{
	private HashMap<String, String> argsMap;
	private Logger logger35 = Logger.getLogger(this.getClass().getName());

	private String host;
	/**
	 * Default of 22; executeSSHRequest passes no port to DaSSH, so this value only round-trips
	 * through the accessors.
	 */
	private int    port         = 22;
	private String userName;
	private String passWord;
	private String remotePath;
	private String remoteScript;
	private String findArgs;
	private String contains;
	private String touch;
	private String archive;
	private boolean getMode;
	private boolean viewMode;
    private boolean detailReport;  
	/**
	 * Zero means each file is printed whole with ${CAT}; a positive count switches buildWriteBlock
	 * to ${TAIL} -n<count>.
	 */
	private int linesToTail     = 0 ;
	/**
	 * Becomes true in the constructor when the UI type is "web"; together with viewMode it turns
	 * the collected output into an HTML report file.
	 */
	private boolean htmlOutput   = false;
	/**
	 * When set, buildTarCommand adds a --transform prefix so that archive members unpack under a
	 * host/timestamp directory.
	 */
	private boolean useTarTransformOption = false;
	/**
	 * Second-resolution timestamp used in archive names, e.g. da_20190920203511_node1;
	 * prepareLocalDir and buildTarCommand split those names on '_'.
	 */
	private DateFormat dateFormat        = new SimpleDateFormat ("yyyyMMddHHmmss");
	private String errorMessage    = "";
	private String errorReason     = "";
	/**
	 * Gives each ErrorObj created by addError a distinct, increasing id for the lifetime of this
	 * instance.
	 */
	private int errorCounter       = 0;
	private ArrayList errList      = new ArrayList();
	

	/**
	 * Target hosts in the order they were first seen; the "server" argument replaces the list,
	 * while addRemoteEntry only appends hosts not already present.
	 */
	private List<String> serverList = new ArrayList<String>();

	/**
	 * Stores "user/pass" per host; executeSSHRequest splits it again at the first '/', so the user
	 * part ends at the first slash.
	 */
	private HashMap<String, String> credentialsByHost = new  HashMap<String, String> ();
	/**
	 * Remote file paths gathered per host from uri entries; each host's paths are emitted together
	 * in a single for loop.
	 */
	private HashMap<String, ArrayList<String>> pathsByHost = new HashMap<String, ArrayList<String>>();
	/**
	 * Map from directory to the file names requested in it, filled from the list argument by
	 * parseList.
	 */
	private HashMap<String, ArrayList<String>> parsedList  = new HashMap<String, ArrayList<String>>();

	
    /**
     * Reads the shared PropertiesManager instance and switches to HTML output only for the "web"
     * UI type; all other UI types keep plain text.
     */
    public RemoteFileImpl()
    {
       super();
       propertiesManager  = PropertiesManager.getInstance();
       Debug("htmlOutput=" + htmlOutput);
       if("web".equals(propertiesManager.getUI_TYPE()))
       {
         htmlOutput = true;
         Debug("htmlOutput=" + htmlOutput);
       }

    }
	
    
	public void setHost(String host)
	{
		this.host = host;
	}

	public String getHost()
	{
		return host;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getUserName()
	{
		return userName;
	}
  
	public void setPassWord(String passWord)
	{
		this.passWord = passWord;
	}

	public String getPassWord()
	{
		return passWord;
	}

	private void setErrList(ArrayList errList)
	{
		this.errList = errList;
	}

	public ArrayList getErrList()
	{
		return this.errList;
	}
	
	public void setRemotePath(String remotePath)
	{
		this.remotePath = remotePath;
	}

	public String getRemotePath()
	{
		return remotePath;
	}

	public void setRemoteScript(String remoteScript)
	{
		this.remoteScript = remoteScript;
	}

	public String getRemoteScript()
	{
		return this.remoteScript;
	}

	public void  setFindArgs(String findArgs)
	{
		this.findArgs = findArgs;
	}

	public String getFindArgs()
	{
		return this.findArgs;
	}


	public void setContains(String contains)
	{
		this.contains = contains;
	}

	public String getContains()
	{
		return this.contains;
	}


	public void  setTouch(String touch)
	{
		this.touch = touch;
	}

	public String getTouch()
	{
		return this.touch;
	}


	public void setArchive(String archive)
	{
		this.archive = archive;
	}

	public String getArchive()
	{
		return this.archive;
	}

	public void setGetMode(boolean getMode)
	{
		this.getMode = getMode;
	}

	public void setViewMode(boolean viewMode)
	{
		this.viewMode = viewMode;
	} 

  

	public void setDetailReport(boolean detailReport)
	{
		this.detailReport = detailReport;
	} 
	
   public void setErrorReason(String errorReason)
   {
     this.errorReason = errorReason;	
   }

   public String getErrorReason()
   {
    return this.errorReason;
   }

   public void setUseTarTransformOption(boolean useTarTransformOption)
   {
     this.useTarTransformOption = useTarTransformOption;
   }

   public boolean isUseTarTransformOption()
   {
	 return this.useTarTransformOption;
   }

   
   @Override
   public ArrayList getErrorDetailsList()
   {
    return null;	
   }

 
   /**
    * Tries a translated message for the code first and falls back to the raw argument when the
    * translation is empty. The result becomes the ErrorObj message, the errorReason, and a severe
    * log entry, so later calls to formatErrorList include it.
    */
   private void addError(String errorCode, String errorArg)
   {
	   Debug("--BEGIN addError code=" + errorCode + " msg=" + errorArg);
	   ErrorObj errObj = new ErrorObj();
	   errObj.setId(errorCounter++);
       errObj.setErrorCode(errorCode);
       this.errorMessage  = propertiesManager.getTranslatedError(errObj.getErrorCode(), errorArg);
       Debug("errorMsg=" + this.errorMessage);
       if(StringUtils.notEmpty(this.errorMessage))
       {
             errorArg = this.errorMessage;
       }
       errObj.setErrorMessage(errorArg);
       errList.add(errObj);
       setErrList(errList);
       setErrorReason(errorArg);
       logger35.severe(errorArg);
    }
 
   
	/**
	 * Throws NullPointerException if the map has no "action" key. After the class token is
	 * removed, the remainder is parsed into argsMap, and the method returns true even when parsing
	 * recorded an error.
	 */
	@Override
    public boolean setRequestDetails(HashMap requestHashMap)
    {
    	 Debug("----BEGIN setRequestDetails");
         String action      = requestHashMap.get("action").toString();
         Debug("action=" +action);
         String tokenString = action.replaceAll("da_class=da.RemoteFileImpl","").trim();
         setupHashMapfromArgs(tokenString);
         
        return true;
    }
    
	/**
	 * Finds at most one missing or invalid parameter; each later check overwrites param, so only
	 * the last one found is reported. For example, {list, server} first sets "user" and then
	 * "mode", and the error names "mode". Only when nothing is missing does every present key get
	 * checked for an empty value.
	 */
	public boolean validateRequirements(HashMap params)
	{
       Debug("---BEGIN validateRequirements");
       Debug("Dumping params HashMap");
	   boolean retValue = true; 
	   String param = "";
	   if( params.containsKey("list") || params.containsKey("script") )
	   {
		   if(!params.containsKey("server"))
		   {
     			param    = "server";
		   }
		   else if(!params.containsKey("user"))
		   {			   
			   	param = "user";
		   }
		   else if(!params.containsKey("pass"))  
		   {
			   	param = "pass";
		   }
		   if(params.containsKey("list"))
		   {
		    if(!params.containsKey("mode"))
            {
             param = "mode";	
            }
		   }
	   } 
	   else if(params.containsKey("uri"))
	   {
		  if(!params.containsKey("mode"))
		  {
			  param ="mode"; 
		  }
	   }
       // A present report parameter must be exactly "detail"; any other value gets its own error
       // code instead of the missing-parameter one.
       if(params.containsKey("report")) 
       {
         if(!params.get("report").equals("detail"))
         {
           param = "report";	 
         }
         
       }
       
	   Debug("parameter=" + param);
	   String parameterValue = (String)params.get(param);
       Debug("parameterValue=[" +parameterValue+"]");
	   // A wrong report value and a missing parameter produce different error codes; either result
	   // makes the method return false.
	   if(StringUtils.notEmpty(param))
	   {
		 	if(!param.equals("report"))
		 	{
			  addError("DA_RFI-00001", param);		                                
			  retValue = false;	
		    }
		    else
		    {
		    	addError("DA_RFI-00002", param);
		    	retValue = false;
		    }
	   }
	   else 
	   {
		   // every given parameter needs a value
		   Set keys = params.keySet();
		   Iterator it = keys.iterator();
		   while (it.hasNext()) 
		   {
			   String key = (String) it.next();
			   String value = (String) params.get(key);					
              // Empty keys, which makeArgsHashmap produces from leading whitespace, are skipped
              // rather than reported.
              if(StringUtils.notEmpty(key))
              {
                if(StringUtils.isEmpty(value))
                {
                	addError("DA_RFI-00003", key );		
                	retValue = false;	
                }
              }
            
		   }
	   }
	   
	   return retValue;
	}
	
	/**
	 * Runs in four stages: validate argsMap, derive hosts, credentials and filters, build one
	 * script per host, then run the scripts and shape the combined output. argsMap must already be
	 * set by setRequestDetails; when that received an empty argument line, argsMap stays null and
	 * the first size() call throws.
	 */
	@Override
    public StringBuffer executeRequest()
    {
		   Debug("---BEGIN executeRequest SETUP:" + argsMap.size()); 
           int uriFlag         = 0;
 		   int listFlag        = 0;
           int scriptFlag      = 0;
         
           boolean recursive   = true;

		   StringBuffer sb     = new StringBuffer();
		   HashMap<String, StringBuilder> scriptByServer = new HashMap<String, StringBuilder>();
		   HashMap<String, String> archiveByServer = new HashMap<String, String>();
		   ErrorObj errObj   = new ErrorObj();
		   // A one-entry map, which makeArgsHashmap produces for a line without uri= or list=,
		   // skips validation and returns the current errorReason. An empty map continues without
		   // validation.
		   if(argsMap.size() == 1)
		   {
	        sb.append("ERROR: " + getErrorReason());
   		    Debug("---END executeRequest sb=" + sb.toString());
		    return sb;
		   }
		   else if(argsMap.size() > 1)
		   {
			 if(!validateRequirements(argsMap))
			 {
		       sb.append("ERROR: " + errObj.formatErrorList(errList));
               Debug("---END executeRequest sb=" + sb.toString());
		       return sb;
			 }
	
		   }
		   String uri    = argsMap.get("uri");
		   String list   = argsMap.get("list");
		   String script = argsMap.get("script");
           String mode   = argsMap.get("mode");
           String report = argsMap.get("report");
           
           if(StringUtils.notEmpty(uri))
           {
        	   Debug("---BEGIN Test the uri");
        	   Debug("uri = " +uri);
        	   // Entries are separated by "||"; parseUri turns each entry into
        	   // "user||pass||host||path", which is split again and stored by host.
        	   String[] uris     = splitOnDoubleBar(uri);
        	   if(uris.length > 0)
        	   {
        		  for(int i = 0; i < uris.length; i++)
        		  {
        			  Debug("uri["+i+"]["+uris[i]+"]");
        			  try 
        			  {        				  
						addRemoteEntry(splitOnDoubleBar(parseUri(uris[i])));
						
        			  }
        			  catch(Exception ex)
        			  {
        				  // A single malformed entry aborts the whole request before any script is
        				  // built.
        				  ex.printStackTrace();
        				  sb.append("ERROR: Incorrect format in uri parameter");
        				  Debug("---END executeRequest sb=" + sb.toString());
        				  return sb;
        			  }
        		  } 
        		  uriFlag = 1;
        		  if(StringUtils.notEmpty(mode))
        		  {
        			  if(mode.contentEquals("get"))  setGetMode(true);
        		  }
        	   }
           }
           else
           {
        	  // gets ignored if uri present
        	  if(StringUtils.notEmpty(list) || StringUtils.notEmpty(script))
        	  {
         	    String server     = argsMap.get("server");
                String user       = argsMap.get("user");
                String pass       = argsMap.get("pass");
                if(StringUtils.notEmpty(mode))
                {
        		  if(mode.contentEquals("get")) setGetMode(true);
        		}
                if(StringUtils.notEmpty(server))
                {
                  // All listed servers share the one user and password from this request.
                  serverList   = StringUtils.makeStringToList(server);
                }
                if(StringUtils.notEmpty(user))
                {
                  setUserName(user);
                }
                if(StringUtils.notEmpty(pass))
                {
                   setPassWord(pass);
                }
                if (serverList.size() > 0)
                {
                  for(int i = 0; i < serverList.size(); i++)
                  {
                	String curServer = serverList.get(i);
                	credentialsByHost.put(curServer, user + "/" + pass);
                  }
                }
        		if(StringUtils.notEmpty(list))
        		{
                 Debug("---BEGIN Test the list");
        		 Debug("list = " +list);
        		 parsedList  = parseList(list);
        		 listFlag = 1;
        		 // Reset on every list request so filters from an earlier call do not carry over.
        		 findArgs = "";
        		 contains = argsMap.get( "contains");
                 String recursiveStr        = argsMap.get("recursive");
                 String lastDays            = argsMap.get("last_days");
                 String lastHours           = argsMap.get("last_hours");
                 String lastMins            = argsMap.get("last_mins");
                 String startDate           = argsMap.get("start_date");
                 String endDate             = argsMap.get("end_date");
                 // The find output is piped to grep -l, so only files containing the text survive;
                 // contains=error becomes " | xargs grep -l 'error'".
                 if(StringUtils.notEmpty(contains))
                 {
                    StringBuilder contBuilder = new StringBuilder();
                    contBuilder.append(" | xargs ").append("grep -l").append(" '").append(contains).append("'");
                    contains = contBuilder.toString();
                    setContains(contains);
                 }
                 if(StringUtils.notEmpty(recursiveStr))
                 {
                	 if(recursiveStr.contentEquals("false")) 
                	 {
                	  recursive = false;	 
                	 }
                 }
                 if(StringUtils.notEmpty(lastDays))
                 {
                   // find's -mtime -N keeps files modified less than N days ago.
                   findArgs +=  " -mtime -" + lastDays;
                 }
                 if(StringUtils.notEmpty(lastHours))
                 {
                  try
                  {                 	 
                	// Hours are turned into minutes for -mmin, e.g. last_hours=2 gives " -mmin
                	// -120"; a value that is not a number adds no filter.
                	int hours   = Integer.parseInt(lastHours);
                    int minutes = hours * 60; 
                	findArgs += " -mmin -" + String.valueOf(minutes);                	             	  
                  }
                  catch(Exception ex)
                  {
                	  
                    //ignore invalid args	  
                  }
                 }             
                 if(StringUtils.notEmpty(lastMins))
                 {
                   // Passed to find unchanged; if both last_hours and last_mins are given, a file
                   // has to pass both -mmin tests.
                   findArgs +=  " -mmin -" + lastMins;
                 }
                 // Both dates are needed; one alone is ignored. Marker files are stamped at the
                 // start and end of the range, and find keeps files newer than the start marker
                 // and not newer than the end marker.
                 if(StringUtils.notEmpty(startDate) && StringUtils.notEmpty(endDate))
                 {
                	String startTime = "00:00:00"; 
                	String endTime   = "23:59:59"; 
                    touch            = "# Create temporary files for date search filtering\n";  
                    touch           += "${TOUCH} ${TOUCH_ARGS} \"" + startDate + " " + startTime + "\" /tmp/start 2>/dev/null\n" +
                                            "${TOUCH} ${TOUCH_ARGS} \"" + endDate + " " + endTime  + "\" /tmp/end 2>/dev/null\n";
                    setTouch(touch);  
                  	findArgs += " \\( -newer /tmp/start -a ! -newer /tmp/end \\)";
                 }
                 if(StringUtils.notEmpty(findArgs))
                 {
                	 setFindArgs(findArgs);
                     Debug("findArgs" + findArgs);                	 
                 }
        	   }
        	   else
        	   {
        		 // A script is used only when no list is given, and only when uri is absent.
        		 if(StringUtils.notEmpty(script))
        		 {
            	   Debug("---BEGIN Test the script");
            	   Debug("script ="+script);
            	   scriptFlag = 1;
            	   setRemoteScript(script);            	 
        		 }
        	   }
        	}
           }
           // Any non-empty value turns on the detail report; validation has already required the
           // value "detail".
           if(StringUtils.notEmpty(report))
           {
        	   Debug("---BEGIN Test the report");
        	   Debug("report = " +report);
        	   setDetailReport(true);           
           }
           
		   if (StringUtils.notEmpty(mode))
		   {
			 if(mode.equals("view")) 
          	 {
  		       Debug("---BEGIN Test the mode=view,tail");
  		       setViewMode(true);           
  		       String tailLines = argsMap.get("tail");
  		       if(StringUtils.notEmpty(tailLines))
  		       {
               // A tail value that is not an integer is ignored, so the files are printed whole.
               if(StringUtils.isInteger(tailLines))
               {
            	 linesToTail = Integer.parseInt(tailLines);
   		         Debug("linesToTail = " + linesToTail);   		        	  
               }
  		       }
          	 }
		   }	
           String contents = "";
           String findCmd = "";
           String tarFile        = "";
           String server  ="";
           StringBuilder commandBuilder     = new StringBuilder();
           
           
           Debug("---BEGIN Build the remote script");
	       // Each host gets its own StringBuilder. It is put in scriptByServer before anything is
	       // appended, so every later append lands in the stored entry.
	       if(serverList.size() > 0)
           {
            for(int i = 0; i < serverList.size(); i++)
            {
             server  = serverList.get(i);
             contents = "";
             commandBuilder = new StringBuilder();
             if(!scriptByServer.containsKey(server))
             {
               scriptByServer.put(server, commandBuilder);
             }
             // The archive name and the ".tmp" list-file name are derived per host from the
             // current time.
             tarFile = "da_" + dateFormat.format(new Date()) + "_" + server;
     	     String tarCFull = tarFile.concat(".tmp");
             Debug("IN FOR serverList server:" + server + ",Idx:"+ i);
	         // In script mode the caller's text is the whole host section; no find, tar or cleanup
	         // steps are added.
	         if(scriptFlag != 0 )
	         {
	          commandBuilder.append(getRemoteScript());
	         }
	         else
	         {
	         
	          // The list file has to exist before the write blocks run, because in get mode they
	          // append each matched path to ${tmp}.
	          if(getMode)
	          {  			  
			   // temporary file that lists the files to archive
		       commandBuilder.append(buildTempFileScript(tarCFull)); 
	          }
              if(uriFlag != 0)
              {
   	             ArrayList<String> paths = pathsByHost.get(server);
    	         if(paths.size() > 0)
    	         {
    		       StringBuilder forLoop = null;
    		       for(int j = 0; j < paths.size(); j++)
    	    	   {				
    		     	// Each path is quoted, so the shell keeps spaces but does not expand wildcards
    		     	// in uri paths.
    		     	contents += " " + quote(paths.get(j));        	       
    		       }
    	 	       forLoop = buildForLoop(contents);
    		       commandBuilder.append(forLoop);    	 
    	         }		   
              }
              else if(listFlag != 0)
              {
            	for (String dirname : parsedList.keySet()) 
                {		       
                  StringBuilder readLoop = null;
                  // The file names become a regex alternation; files a.log and b.trc give
                  // "a.log|b.trc", which matches as '^.*(/(a.log|b.trc))$' in buildFindCommand.
                  list = "";
                  ArrayList<String> files = parsedList.get(dirname);
                  if(files.size() > 0)
                  {       	        	  
            	   for(int j = 0; j < files.size(); j++)
            	   {
            		if(StringUtils.notEmpty(list))
            		{
             		  list +=  "|" + files.get(j);            			
            		}
            		else
            		{
            		  list =  files.get(j);
            		}
            	   }
           		   findCmd = buildFindCommand( recursive, dirname, list);
           		   readLoop = buildReadLoop(recursive, findCmd,  dirname);	 
        	       commandBuilder.append(readLoop);    	 
                  }
               }			  
              }
              if(getMode)
              {
            	// buildTarCommand stores this host's archive name in the archive field as a side
            	// effect, so it has to run before archiveByServer reads getArchive().
            	commandBuilder.append(buildTarCommand(tarFile, tarCFull));
            	commandBuilder.append(buildCleanupScript(tarCFull)); 
            	archiveByServer.put(server, getArchive());
              }
	         }	         
            }
            if(!scriptByServer.containsKey(server))
            {            	
              scriptByServer.put(server, commandBuilder);
            }
           }
           Debug("---BEGIN Execute the remote script for each server ");
           String output = "";
           // scriptByServer is a HashMap, so hosts run and report in hash order, not in serverList
           // order.
           for (String server_name : scriptByServer.keySet()) 
           {
        	 String creds  = credentialsByHost.get(server_name); // user/pass
        	 StringBuilder cmdBuild = scriptByServer.get(server_name);
        	 // executeSSHRequest reads the archive name through getArchive(), so the field is
        	 // reset to this host's value before each call.
        	 setArchive(archiveByServer.get(server_name));
        	 output = executeSSHRequest(server_name, creds, cmdBuild);
             sb.append("Host:" + server_name + "\n\n" + output);
           }
           Debug("---BEGIN Generate the output ");
           // Any "ERROR" text anywhere in the combined output, including the remote OS check
           // message, leaves the raw output unformatted.
           if(!sb.toString().contains("ERROR"))
           {		
            if(getMode && detailReport)
            {
 	         sb.insert(0, "Collected Files on Remote Node:\n\n");
            }
 	        else         
            {
            	if(viewMode && htmlOutput)
            	{
                  // The report file is named after tarFile, which at this point holds the last
                  // host's name.
                  sb = buildHtmlBody(sb);
                  String htmlName = tarFile.concat(".html");
                  try 
                  {
                    String reportFilePath = propertiesManager.getOutputDirectory() + FS + "spool" + FS + htmlName;                 		
					OsUtils.writeFile(reportFilePath, sb.toString());
                     File reportFile = new File(reportFilePath);
                     if(reportFile.canRead())
                     {
                       // When the report file can be read back, the output becomes only a
                       // DA_REPORT_FILE= pointer; otherwise the HTML body itself is returned.
                       sb.setLength(0); 
                       sb.append("DA_REPORT_FILE=" + reportFilePath); 
                     } 
					
				  } 
                  catch (IOException e) 
				  {
					logger35.severe(e.getMessage() + " with stack: "+ e.getStackTrace()[0].getMethodName());
				  }
            	}
            }
           }
		  Debug("---END executeRequest sb=" + sb.toString());
		  return sb;
    }
    
    
	/**
	 * Puts the command-variable setup, the OS check and the platform adjustments in front of the
	 * host script, then runs everything with a limit of 1800 passed to executeCMD. Outside get
	 * mode the raw output is returned. In get mode the archive is copied into the spool's parent
	 * directory, moved into a per-host folder, and deleted on the remote host; the command output
	 * is kept only for detail reports.
	 */
	public String executeSSHRequest(String server, String credentials, StringBuilder cmdBuilder)
	{
	 Debug("---BEGIN executeSSHRequest");
     // If credentials contain no '/', substring(0, -1) throws StringIndexOutOfBoundsException.
     int index    = credentials.indexOf('/');
     String user = credentials.substring(0,index);
     String pass = credentials.substring(index +1);
     StringBuilder sb = new StringBuilder();
     String fileHeader = "#!/bin/sh\n";
     sb.append(fileHeader);
     sb.append(initialize());
     sb.append(buildOsCheckScript());
     sb.append(buildSolarisScript());
     sb.append(cmdBuilder);
     Debug("scriptCode= " +cmdBuilder);
     String cmd = sb.toString();
     Debug("cmd= " +cmd);
     DaSSH ssh = new DaSSH();
     String output           = "";
     ErrorObj errObj         = new ErrorObj();
     
     try
	 {
       output  += ssh.executeCMD(user, pass, server, Integer.valueOf(1800), cmd);
       if(!getMode) return output;
       
       if(!detailReport) output = "";
       //here we download
       String localSpoolDir    =   propertiesManager.getOutputDirectory() + FS + "spool" + FS;
       // The download lands next to the spool directory and has the same file name as the remote
       // archive.
       String spoolParent      =   new File(localSpoolDir).getParentFile().getAbsolutePath();
       String remoteTarFile    =   getArchive();
       String downLoadDir      =   spoolParent + FS + remoteTarFile;
       File downloadedTar      =   new File(downLoadDir);
       Debug("REMOTE:"+remoteTarFile);
       Debug("LOCAL:"+downLoadDir);
       output  += ssh.scpGet(remoteTarFile, downLoadDir);
       Debug("sshOutput:"+output);
       // If the copy left no readable file, the method falls through and returns whatever output
       // has been gathered.
       if(downloadedTar.canRead())
	   {
	     String dirName      =  prepareLocalDir(downloadedTar);
         // prepareLocalDir returns an empty name when the target directory already exists or
         // cannot be derived, and this is reported as an error.
         if(StringUtils.isEmpty(dirName))
     	 {
      	  addError("DA_RFI-00008", downloadedTar.getAbsolutePath());
		  output     = "ERROR: " + errObj.formatErrorList(errList);
          return output;
     	 }
         String finalFileLoc =  dirName +  FS + remoteTarFile;
         File finalizedFile  = new File(finalFileLoc);
         boolean rename = downloadedTar.renameTo(finalizedFile);
		 if (rename)
		 {
		  if(finalizedFile.canRead())
		  {
		    String deleteTarCmd = "";
	        // The remote archive is deleted only after the local renamed copy can be read. The
	        // second script holds just the header and an rm line, which is why
	        // buildDeleteTarScript avoids ${RM}.
	        DaSSH sshDelete     = new DaSSH(); 
	        sb.setLength(0);
            sb.append(fileHeader);
            sb.append(buildDeleteTarScript(remoteTarFile));
            deleteTarCmd = sb.toString();
            Debug("cmd= " +deleteTarCmd);
	        String deleteCmdOutput = sshDelete.executeCMD(user, pass, server, 30, deleteTarCmd);
            Debug("deleteCmdOutput= " +deleteCmdOutput);
          

            output += "\n\nDA_FILE_COLLECTED=" + finalFileLoc;
		  }
		 }
		 else
		 {
		  // Moving the downloaded archive failed. Abort.
		  addError("DA_RFI-00009", downloadedTar.getAbsolutePath() + " to " + finalizedFile.getAbsolutePath());
		  output     = "ERROR: " + errObj.formatErrorList(errList);
		  return output;		
		 }	
         return output;
       }
      
	 }
	 catch (SshException se)
	 {
		// SSH failures are classified by their message text into an authentication error, an
		// unresolved host, or a generic error.
		if (se.toString().contains("No more authentication methods available"))
		{
			addError("DA_RFI-00004", server);
		}
		else if (se.toString().contains("UnresolvedAddressException"))
		{
			addError("DA_RFI-00005", server);
		}
		else
		{
			addError("DA_RFI-00006", "");
		}
		output     = output + "ERROR: " + errObj.formatErrorList(errList);
		return output;
     }
	 catch (IOException ie)
	 {
	  // The tar step runs only when the list file is non-empty, so a missing remote archive means
	  // nothing matched. This is reported as a warning, not an error.
	  if (ie.toString().contains("No such file or directory"))
	  {	
         output     = output + "WARNING: Expected collection file does not exists on host " + server +"\nCause: No files have been found for the specified search criteria";	 
 		 return output;
	  }
	  else
	  {
		addError("DA_RFI-00007", "");
		output     = output + "ERROR: " + errObj.formatErrorList(errList);
 		return output;
	  }
	 }
       return output;
       
     }
 
  /**
   * Expects a name like da_20190920203511_node1.tar.gz, which splits on '_' into three fields.
   * Despite the variable names, fields[1] (the timestamp) becomes the inner directory and
   * fields[2] without ".tar.gz" becomes the outer one, giving <parent>/scp/node1/20190920203511. A
   * name that does not split into three fields gives neither part.
   */
  private String  prepareLocalDir(File localFile)
  {
	Debug("---BEGIN createDirForDownloadedFile");
	Debug("localFile=" + localFile.getAbsolutePath());
     
	String retName            = "";
	String host               = "";
	String pathName           = "";
	String downLoadDirName = "";
   
	//Downloaded name is like da_20190920203511_hostname.tar.gz
    String[] downloadedFileFields = localFile.getName().split("_");
    Debug("downloadedFileFields=" + Arrays.toString(downloadedFileFields));
	if(downloadedFileFields.length == 3)
	{
	  host         = downloadedFileFields[1];
	  pathName     = downloadedFileFields[2];
	  int index    = pathName.indexOf(".tar.gz");
	  downLoadDirName = pathName.substring(0, index);
	}
	String localDownLoadDir =  localFile.getParent() + FS + "scp";  
	
	String createDirPath    =  localDownLoadDir +  FS +  downLoadDirName + FS + host; 
	File createDir          =  new File(createDirPath);
    Debug(" Checking dir="+ createDir.getAbsolutePath());
	// Only a directory created by this call is returned; an existing directory yields "", which
	// the caller treats as an error.
	if (!createDir.isDirectory()) 
	{
	   createDir.mkdirs();
	   retName = createDir.getAbsolutePath();
	}
    Debug(" returning ="+ retName);
	return retName;
  }

  /**
   * Accepts user:pass@host:path or user@host:path and returns "user||pass||host||path". Tracing
   * "u:p@w@h:/var/log": the first ':' is at 1 and the first '@' at 3; the loop moves atIndex to
   * the last '@' before the last ':', which is 5. That gives pass "p@w", host "h" and path
   * "/var/log". The user name cannot contain ':', because the first colon ends it.
   */
  public String parseUri(String uri) throws Exception
  {
   int atIndex     = uri.indexOf('@');
   int colonIndex  = uri.indexOf(':');
   if(colonIndex > -1 && colonIndex < atIndex)
   {
     // the password may contain '@', so use the last '@' before the path separator
     int lastColon = uri.lastIndexOf(':');
     for(int i = atIndex; i > -1 && i < lastColon; i = uri.indexOf('@', i + 1))
     {
       atIndex = i;
     }
     setUserName(uri.substring(0, colonIndex));
     setPassWord(uri.substring(colonIndex + 1, atIndex));
   }
   else
   {
     // Without a password part only the user name is set, so passWord keeps whatever was set
     // before; if it is empty, the final check throws.
     if(atIndex <= -1)
     {
       throw new Exception("no username was given.  Can't authenticate.");
     }
     setUserName(uri.substring(0, atIndex));
   }
   int pathIndex = uri.indexOf(':', atIndex + 1);
   if(pathIndex == -1)
   {
     throw new Exception("no remote path in " + uri);
   }
   setHost(uri.substring(atIndex + 1, pathIndex));
   String path = uri.substring(pathIndex + 1);
   if(StringUtils.notEmpty(getUserName()) && StringUtils.notEmpty(getPassWord())
      && StringUtils.notEmpty(getHost()) && StringUtils.notEmpty(path))
   {
     return getUserName() + "||" + getPassWord() + "||" + getHost() + "||" + path;
   }
   throw new Exception("Incorrect format in uri parameter " + uri);
  }

  /**
   * Turns "dir,file||dir,file" into a map from directory to its files;
   * "/var/log,messages||/var/log,secure" gives {/var/log=[messages, secure]}. Items with fewer
   * than two comma fields are dropped, and any fields after the second are ignored.
   */
  public HashMap<String, ArrayList<String>> parseList(String list)
  {
   HashMap<String, ArrayList<String>> filesToPath = new HashMap<String, ArrayList<String>>();
   String[] items = splitOnDoubleBar(list);
   if(items.length > 0)
   {
     for(int i = 0; i < items.length; i++)
     {
       String item = items[i];
       Debug("item[" + i + "]=" + item);
       // each item is dir,file
       String[] fields = items[i].split("[,]");
       if(fields.length >= 2)
       {
         String dirName  = fields[0];
         String fileName = fields[1];
         if(!filesToPath.containsKey(dirName))
         {
           filesToPath.put(dirName, new ArrayList<String>());
         }
         filesToPath.get(dirName).add(fileName);
       }
     }
   }
   Debug("filestoPath:" + filesToPath.toString());
   return filesToPath;
  }
	

  
  /**
   * Returns the per-file shell fragment. In get mode it only appends the path to the ${tmp} list.
   * Otherwise it prints a "Contents of" header and then the file through cat or tail. In HTML mode
   * every tag is echoed on its own line in exactly the form that buildHtmlBody's patterns later
   * restore, so both sides must be changed together.
   */
  private String buildWriteBlock(String path) 
  {
      Debug("---BEGIN writeBlock");
      String headerLine = "";
      String ECHO       = "${ECHO}";
      String CAT        = "${CAT}";
      String TAIL       = "${TAIL}";
      String cat = "";
      if(getMode)
      {
        cat = ECHO + " \"" + path + "\" >> \"${tmp}\" \n";
      }
      else
      {
       String echo1     = "Contents of " + path + " :";
       String echo2     = CAT;
       if(linesToTail > 0)
       {
         // With linesToTail=50 the header ends in " (Last 50 lines)" and the command becomes
         // "${TAIL} -n50".
         echo1  = echo1 + " (Last " + linesToTail + " lines)";
         echo2  = TAIL  + " -n" + linesToTail;
       }
       if(htmlOutput)
       {
          headerLine = " " + ECHO + " \"" + "<h1 id='defaultHdr_id'>" + echo1 + "</h1>" + "\"\n"; 
          cat        =  headerLine +  "  " + ECHO + " \"" + "<pre>" + "\"\n   " + echo2 + " \"" + path + "\"\n  "  + 
          ECHO + " \"" + "</pre>" + "\"\n  " + ECHO + " \"" + "<p><a href='#Top'>Back to top</a>" + "\"\n";
       }          
       else
       {
         headerLine =   " " + ECHO + " \"" + echo1 + "\"\n";   	 
    	 cat  = headerLine +  echo2 + " \"" + path + "\"\n";
       }

      }
      return cat;
   }
  
  /**
   * Loops over the already quoted paths, and the -f test silently skips anything that is not a
   * regular file.
   */
  private StringBuilder buildForLoop(String files) 
  {
      StringBuilder sb = new StringBuilder();
      String params = "${fil}";
      String writeBlock = buildWriteBlock(params);
      sb.append("for fil in " + files + "\n do\n" + "  if [ -f " + "\"" + "${fil}" + "\" ]; then\n" + writeBlock + "   fi\n" + "done\n");
      return sb;
   }

   /**
    * Puts the date-marker touch commands in front of each directory's loop when a date range is
    * set. In non-recursive mode it first changes into the directory, because buildFindCommand then
    * searches ".", and displayed paths are prefixed with the directory name. The find output is
    * then read line by line into ${fil}.
    */
   private StringBuilder buildReadLoop(boolean recursive, String readCommand, String dirName) 
   {
      StringBuilder sb = new StringBuilder();
      String params = "${fil}";
      
      if(StringUtils.notEmpty(touch))
      {
    	  sb.append(touch + "\n");
      }
      if(!recursive) 
      {
     	 params = dirName + "/" + params;   
         String cdto = "";
         cdto +=   "pth=" + quote(dirName) + "\n";
         cdto +=   "cd \"${pth}\"\n";
         sb.append(cdto);
      }
    
      String writeBlock = buildWriteBlock(params);
      sb.append(readCommand + "|\n" +  "while read -d $'\\n' fil" + "\n" +  "do" + "\n" );
   	  sb.append(writeBlock + "done\n");
      return sb;
   }
   
  
  /**
   * A recursive search starts at the quoted directory; a non-recursive one uses -prune on "." to
   * stay at the current directory's top level. NUL-separated results go through xargs -0 to become
   * lines, and grep -E then keeps paths ending in "/" plus one of the names. The names are regex
   * text, so '.' in them matches any character.
   */
  private String buildFindCommand(boolean recursive, String dirName, String files) 
  {
	  
   String findCmd =  "${FIND}";
   String grep = "${GREP}";
   String find  = "# Execute the find command\n" + findCmd +  " " + quote(dirName) + " " + "-type f";
   
   if(!recursive) find = findCmd + " . ! -name . -prune -name \"*\"" +  " " + "-type f";   
      
   String filesList = "^.*(" + "/" + "(" +  files + "))$";
    
   String findParams = getFindArgs();
   // For /var/log, files messages|secure and last_mins=30 this gives ${FIND} "/var/log" -type f
   // -mmin -30 -print0 2>/dev/null | xargs -L1 -0 | ${GREP} -E '^.*(/(messages|secure))$'.
   findParams = findParams + " " + "-print0 2>/dev/null | " + "xargs -L1 -0";
   find += findParams;
   find += " | " + grep + " -E '" + filesList + "'";
   if(StringUtils.notEmpty(contains)) find += contains;
   Debug("find :" + find);  
   return find;
   }
   
  /**
   * Records the login working directory in ${dir}, which the tar command later changes back to,
   * and creates the list file there if it is missing.
   */
  private String buildTempFileScript(String tarName) 
  {
   StringBuilder sb = new StringBuilder();
   String cmd = "";
   sb.append( "# Determine the current working directory\n" +       
              "dir=`pwd`" + "\n\n" +
              "# Create the temporary file\n" +
              "tmp=" + "\"" + "${dir}" + "\"" + "/" + tarName + "\n" +
              "if [ ! -f \"${tmp}\" ]; then\n" +
              "  " +  "${TOUCH}" + " \"${tmp}\"\n" +
              "fi\n\n");
   cmd   = sb.toString();
   return cmd;
   }
  
 /**
  * The list file name is relative, so it is resolved in ${dir}, where the tar command has already
  * changed to; the date marker files in /tmp are removed as well.
  */
 private String buildCleanupScript(String tarArchive) 
 {
  String rm = "${RM}"  + " -f";
  String cleanup = "# Remove the temporary files \n" +
                   "if [ -f \"" + tarArchive + "\" ]; then\n" +
                   "  " + rm + " \"" + tarArchive + "\"\n" +
                   "fi\n" +
                   "if [ -f \"/tmp/start\" ]; then\n" +
                   "  " + rm + " \"/tmp/start\"\n" +
                   "fi\n" +
                   "if [ -f \"/tmp/end\" ]; then\n" +
                   "  " + rm + " \"/tmp/end\"\n" + "fi\n";
  return cleanup;
 }


  /**
   * Records the archive name in the archive field, which executeRequest depends on. tar reads its
   * member list from the list file with -T and runs only when that file is non-empty, so no
   * archive exists when nothing matched.
   */
  public  String buildTarCommand(String tarFilePrefix, String archiveFile) 
  {
   String tar = "${TAR}";
   String TAR_OPTS = "-zcvf";
   String tarName = tarFilePrefix + ".tar.gz";
   String tarCmd = "";
   String TAR_REMOTE   = tarName;
   setArchive(TAR_REMOTE);
   ErrorObj errObj         = new ErrorObj();
   
   if(!isUseTarTransformOption())
   {
	   tarCmd = "# Change to the working directory\n" +
               "cd ${dir}" + "\n\n" +
               "# Execute the compression command when the temporary file has contents\n" +
               "if [ -s \"" + archiveFile + "\" ]; then\n  " +
                tar + " " + TAR_OPTS + " " + TAR_REMOTE + " " + "-T" + " " + archiveFile +  " 2>/dev/null" + "\n" + "fi\n\n";   
   }
   else
   {
     // "da_<timestamp>_<host>" splits into the timestamp at index 1 and the host at index 2. The
     // transform therefore prefixes members with <host>/<timestamp>/, which matches the local
     // layout from prepareLocalDir.
     String[] arr = tarFilePrefix.split("_");
     String path    = "";
     String server  = "";
     String tarTransformOption = "";
     if(arr.length >= 2)
     {
      server     = arr[1];
 	  path       = arr[2];
     
      String transform  = path + FS + server + FS;
      tarTransformOption  = "--transform='s,^," + transform + ",'";
      Debug("tarTransformOption=" + tarTransformOption);
      tarCmd = "# Change to the working directory\n" +
               "cd ${dir}" + "\n" + 
               "# Execute the compression command when the temporary file has contents\n" +
               "if [ -s \"" + archiveFile + "\" ]; then\n" +
                tar  + " " + TAR_OPTS + " " + TAR_REMOTE + " " + tarTransformOption  +  " " + "-T" + " " + archiveFile + " 2>/dev/null" + "\n" +
               "fi\n";
	  
     }
     else
     { 	 
       addError("DA_RFI-00010", "");
	   // The error text is returned in place of a tar command and ends up inside the generated
	   // script.
	   tarCmd = "ERROR: " + errObj.formatErrorList(errList);	 
     }
	 
   }
 
   return tarCmd;
  }

  /**
   * Uses plain rm instead of ${RM}, because this script is sent with only the shebang header and
   * without the Set_Command_Vars block.
   */
  private String buildDeleteTarScript(String rTarName) 
  {
   StringBuilder sb = new StringBuilder();
   sb.append("# Remove the Tar file \n" +           
             "rm -f" + " \"" + rTarName + "\"\n");
   return sb.toString();
  }

  
  
  /**
   * Defines and calls a shell function that locates uname and cut, exports PLATFORM from uname,
   * and fixes paths for the other tools. Every later fragment refers only to these variables.
   * TOUCH_ARGS starts as the --date form and is switched for SunOS by buildSolarisScript.
   */
  private String initialize() 
  {
   StringBuilder sb = new StringBuilder();
   sb.append("Set_Command_Vars()\n" +
              "{\n" +
              "  _usrLocalBinDir=\"/usr/local/bin\"\n" +
              "  _usrBinDir=\"/usr/bin\"\n" +
              "  _binDir=\"/bin\"\n" +
              "\n" + 
              "  # The \"uname\" executable\n" +
               "   if [ -f \"${_binDir}/uname\" ]; then\n" +
               "     UNAME=\"${_binDir}/uname\"\n" +
               "   elif [ -f \"${_usrBinDir}/uname\" ]; then\n" +
               "     UNAME=\"${_usrBinDir}/uname\"\n" +
               "   fi\n" +
               "\n" +
               "  # The \"cut\" executable\n" +
               "   if [ -f \"${_binDir}/cut\" ]; then\n" +
               "     CUT=\"${_binDir}/cut\"\n" +
               "   elif [ -f \"${_usrBinDir}/cut\" ]; then\n" +
               "     CUT=\"${_usrBinDir}/cut\"\n" +
               "   fi\n" +
               "\n" +
               "   # Set the PLATFORM env variable\n" +
               "   PLATFORM=`${UNAME} | ${CUT} -f 1`\n" +
               "   export PLATFORM\n" +
               "\n" + 
               "  # Other executables\n" +
               "  CAT=\"${_binDir}/cat\"\n" +
               "  ECHO=\"${_binDir}/echo\"\n" +
               "  FIND=\"${_usrBinDir}/find\"\n" +
               "  GREP=\"${_binDir}/grep\"\n" +
               "  RM=\"${_binDir}/rm\"\n" +
               "  TOUCH=\"${_binDir}/touch\"\n" +
               "  TOUCH_ARGS=\" --date\"\n" +
               "  TAIL=\"${_usrBinDir}/tail\"\n" +
               "  TAR=\"tar\"\n" +
               "}\n" +
               "Set_Command_Vars\n\n");
   
    return sb.toString();
   }
   
   /**
    * On SunOS any release other than 5.11 prints an ERROR line and exits; that text then makes
    * executeRequest skip output formatting.
    */
   private String buildOsCheckScript() 
   {
   return  
    "# Determine the operating system name and version\n" + 
    "if [ \"$PLATFORM\" = \"SunOS\" ]; then\n" +	
    "  OSV=`${UNAME} -r`\n" +
    "  if [ \"${OSV}\" != \"5.11\" ];then\n" +
    "    ${ECHO} \"ERROR: Remote collections are only supported in Solaris 11.\"\n" +
    "    exit\n" +
    "   fi\n" +
    "fi\n\n";   
   }
   
   /**
    * Must run after the variable setup, since it overrides GREP and TAR only when the alternative
    * binaries exist, and always switches TOUCH_ARGS to -d on SunOS.
    */
   private String buildSolarisScript() 
   {	
    StringBuilder sb = new StringBuilder();
    sb.append("# Adjust the executables for Solaris\n" +
            "if [ \"$PLATFORM\" = \"SunOS\" ]; then\n" +	
            "  if [ -f \"/usr/xpg4/bin/grep\" ];then\n" +
            "    GREP=\"/usr/xpg4/bin/grep\"\n" +
            "  fi\n" +
            "  if [ -f \"/usr/gnu/bin/tar\" ];then\n" +
            "    TAR=\"/usr/gnu/bin/tar\"\n" +
            "  fi\n" +
            "  TOUCH_ARGS=\" -d\"\n" +
            "fi\n\n");
    return sb.toString();
   }

   /**
    * Expects the four fields produced by parseUri. A later entry for the same host replaces its
    * credentials, while paths accumulate and the host is added to serverList only once.
    */
   void addRemoteEntry(String[] arr)
   {
	 if(arr.length > 0)
	 {
      String user     = arr[0];
      String pass     = arr[1];
 	  String host     = arr[2];
      String rootPath = arr[3];
      Debug("Decoded : user=" + "["+user +"]" + " pass="+ "[****]" + " host = "+ "["+host +"]" + " path = " + "["+rootPath + "]" );
      credentialsByHost.put(host, user + "/" +  pass);
      if(!pathsByHost.containsKey(host))
      {
        pathsByHost.put(host,  new ArrayList<String>() );
      }
   	  ArrayList<String> paths = pathsByHost.get(host);
  	  paths.add(rootPath);	 
      if(!serverList.contains(host))
      {
    	  serverList.add(host);
      }
	 }
   }

   
   /**
    * In get mode the output is only wrapped in a pre block. Otherwise all remote text is escaped
    * and only the marker lines written by buildWriteBlock are turned back into tags. The headers
    * are then renumbered and a linked table of contents is put in front; for example, two files
    * give ids Hdr1 and Hdr2 and two list entries.
    */
   private StringBuffer buildHtmlBody(StringBuffer sbRawHtml) 
   {
      Debug("---BEGIN buildHtmlBody");
      StringBuffer sb = new StringBuffer();
  	  StringBuffer htmlOut = new StringBuffer();
      int counter = 0;
      if(getMode)
      {
        htmlOut.append( "<pre>" +  sbRawHtml + "</pre>" + "<p><a href='#Top'>Back to top</a>");      	
      }
      else
      {
       // the remote output is text: only the lines the script echoes stay markup
       String rawText = HtmlEscape.escapeTags(sbRawHtml.toString())
         .replaceAll("(?m)^&lt;h1 id='defaultHdr_id'&gt;(.*)&lt;/h1&gt;\n&lt;pre&gt;$", "<h1 id='defaultHdr_id'>$1</h1>\n<pre>")
         .replaceAll("(?m)&lt;/pre&gt;\n&lt;p&gt;&lt;a href='#Top'&gt;Back to top&lt;/a&gt;$", "</pre>\n<p><a href='#Top'>Back to top</a>");
       Pattern targetHref1    = Pattern.compile("<h1 id='defaultHdr_id'>");
       Matcher matcher12 = targetHref1.matcher(rawText);
       // Each fixed header id is replaced in order with a numbered one, so the contents links are
       // unique.
       while (matcher12.find())
       {
         counter++;
         matcher12.appendReplacement(htmlOut, "<h1 id='"+"Hdr" + counter + "'"+">");
       }
       matcher12.appendTail(htmlOut);
       sb.append("<ul>\n");
       // '.' does not match line ends, so each header line is captured separately; the header text
       // was already escaped and is reused as-is in the link.
       String targetHrefRegExp = "<h1 id='(.*)'>(.*)</h1>";
       Pattern targetHref    = Pattern.compile(targetHrefRegExp);
       Matcher matcher1 =  targetHref.matcher(htmlOut);
       while(matcher1.find())
       {
         String  targetHref2 = matcher1.group(1);
         String  hdr         = matcher1.group(2);
         sb.append("<li>" + "<a href='#" + targetHref2 + "'>" + hdr + "</a>" + "\n");
       }
       sb.append("</ul>\n");
       htmlOut.insert(0, sb.toString());
 
      }
      // sb is reused for the result: the contents list it held has already been inserted into
      // htmlOut.
      sb.setLength(0);
      sb.append(htmlOut);
      Debug("htmlOut=" + sb.toString());
      return sb;
	 
   }
     
	/**
	 * Only the first line of the text is parsed into argsMap; the rest is only logged. An empty
	 * first line replaces errList with a single fixed error and leaves argsMap unchanged.
	 */
	public void setupHashMapfromArgs( String line)
	{
	  Debug("---BEGIN SetupHashMapfromArgs");
      String lineOneArgs     = "";
      String otherLineArgs   = "";
      lineOneArgs = StringUtils.getCommandLine(line);
      otherLineArgs = StringUtils.getCommandScript(line);
      Debug("lineOneArgs=" + lineOneArgs);
      Debug("other_lines=" + otherLineArgs);
	  if(StringUtils.isEmpty(lineOneArgs))
	  {
        ArrayList errList   = new ArrayList();
		ErrorObj errObj     = null;
		errObj              = new ErrorObj();
        errObj.setId(1);
		errObj.setErrorCode("DA_ARU-00004");
		errObj.setErrorMessage("Error with input args passed in to build hashtable");
		errList.add(errObj);
		this.setErrList(errList);
	  }
	  else
	  {
	       Debug("--------SETUP---------------------");
		   argsMap = makeArgsHashmap(lineOneArgs);
		   if(isDebugOn())	 CollectionUtils.dumpLinkedMap( argsMap);
	  }
	  	
 	}	
	
    /**
     * The greedy prefix makes the last "uri=" or "list=" take the rest of the line. The text
     * before it is split on whitespace, and each token is split at its first '=', so values may
     * contain '=' and a bare token maps to "". For example, "server=h1 user=u pass=p mode=get
     * list=/var/log,messages" gives five pairs.
     */
    public HashMap<String,String> makeArgsHashmap(String lineOneArgs)
    {
      Debug("---BEGIN makeArgsHashmap");
      Debug("lineOneArgs=" + lineOneArgs);
      String param            = "";
      String value            = "";
   	  String keyValue         = "";
  	  String tail             = "";
   	  List<String> lst1       = new ArrayList<String>();
      HashMap<String,String> map = new HashMap<String,String>();
      Pattern p2  = Pattern.compile("^.*(uri|list)=(.*)$");
      // uri or list takes the rest of the line as its value
      Matcher c2 =  p2.matcher(lineOneArgs);
      if(c2.matches())
      {
         param  = c2.group(1);
         value  = c2.group(2);
         
         if(param.contentEquals("list"))
         {
        	 param = "list=";
         }  
         else if(param.contentEquals("uri"))
         {
        	 param = "uri=";
         }
         keyValue = param + value;
         
         Debug("param=[" +param+"]"+ " value=[" +value+"]");
         tail = lineOneArgs.substring(0, lineOneArgs.indexOf(param));
         Debug("Matcher - restOfArgs=" + tail);
      }
      
      // With no uri= or list= in front, the whole line is one item and therefore a single map
      // entry, even if it holds several pairs.
      if(tail.length() == 0)  
      {
        lst1.add(lineOneArgs); 
      }
      else
      {
         lst1 = new ArrayList<String>(Arrays.asList(tail.split("\\s+"))); // copy so that it can grow
         if(StringUtils.notEmpty(param) && StringUtils.notEmpty(value))
         {
           lst1.add(keyValue);
         }         
      }
      for (String item : lst1) 
      {
          String[] splittedLine = item.split("=", 2);
          String key = splittedLine[0];
          String val = "";
          if(splittedLine.length == 2)
          {
            val = splittedLine[1];
          }
          Debug("Adding pair :key=" + key + " value="+ ("pass".equals(key) ? "****" : val));
          map.put(key, val);
       }
      return map;
      }
	
	 /**
	  * Splits on a literal "||"; String.split drops trailing empty pieces, so "a||b||" gives [a,
	  * b].
	  */
	 private static String[] splitOnDoubleBar(String s)
	 {
		 return s.split("[|]{2}");
		}

	 /**
	  * Quotes a path for the generated shell script by putting the same character on both sides of
	  * it.
	  */
	 private static String quote(String str1)
	 {	    
	   return ((char) 0x22 +  str1 + (char) 0x22);
	 }
	 
}
