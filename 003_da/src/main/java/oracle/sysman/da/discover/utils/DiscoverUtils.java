package oracle.sysman.da.discover.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.sysman.da.discover.DaDiscovery;
import oracle.sysman.da.discover.DiscoverManager;
import oracle.sysman.da.discover.DiscoveryConstants;
import oracle.sysman.da.discover.WindowsCommands;
import oracle.sysman.da.utils.OracleInventoryUtil;
import oracle.sysman.da.utils.Stopwatch;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 
 * <b>DiscoverUtils - A general utility class for DiscoveryPlugins and/or utility operations.</b>
 * 
 * DiscoverManager discoverManager  = DiscoverManager.getInstance();
 * DiscoverUtils dutils = new DiscoverUtils();
 * dutils.setDiscoverManager(discoverManager);
 * String daHome = dutils.getDaHome();
 *
 */
public class DiscoverUtils extends DiscoveryConstants
{
	public String[] osEnvVariables        = null;  // Array of known OS Environment variables (key=value)

	private DiscoverManager discoverManager  = null; 
	private Stopwatch stopwatch = new Stopwatch();

	// Used for date formatting to print current time as HH:mm:ss
	DateFormat dateFormat     = new SimpleDateFormat("HH:mm:ss");

	private Logger logger = Logger.getLogger(DiscoverUtils.class.getName());
	
	/**
	 * CTOR Used to create a DiscoverUtils object.
	 */
	public DiscoverUtils()
	{
		discoverManager = DiscoverManager.getInstance();
		stopwatch.start();
		
	}

	/**
	 * 
	 * Set the DiscoverManager reference unique to this class...
	 * 
	 */
	public void setDiscoverManager(DiscoverManager dm)
	{
		discoverManager = dm;
	}
	
	public DiscoverManager getDiscoverManager()
	{
		return discoverManager;
	}
	/**
	 * Get value for the DA HOME.
	 * 
	 * Look up DA_HOME in the environment.  If it is blank then
	 * use the current working directory (user.dir) and return that.
	 * 
	 * 
	 * @return String 
	 */
	public String getDaHome()
	{
		String val = "";
		val = getOsEnvVal("DA_HOME");
		logger.finer("checking for DA_HOME from env is: " + val);
		if ("".equals(val) || (" ".equals(val)) || (val == null)) {
			val = System.getProperty("user.dir");
			logger.finer("user.dir=" + val);
		} 
		logger.finer("Found DA_HOME:" + val);
		return val;
	}
	
	/**
	 * getDaOutput Get value for DA_OUTPUT if there is one...(from OS, sys_props or server props)
	 * @param emProps
	 * @param servicesProps
	 * @param useEm
	 * @param daHome
	 * @return val
	 * 
	 * Priority list for checking output dir setting:
	 * 
	 * a) Service Props Check (or the EM properties when useEm is set)
	 * b) Env Check
	 * c) In CONF/da.properties ? 
	 * d) System.properties check 
	 * e) Sun hardware location /var/da/output
	 * f) Default from DA_HOME/output
	 */
	public String getDaOutput(Map emProps, Hashtable servicesProps, boolean useEm, String daHome)
	{
		String val = "";  // return value
		boolean found = false;  
		boolean setProps = false;

		val = getOsEnvVal("DA_OUTPUT");

		(logger).finer("getDaOutput a) is in service_da_output ENV? ");

		// a) Check the service_da_output entry of the services properties
		if ( servicesProps != null && !servicesProps.isEmpty() && (servicesProps.get("service_da_output") != null)) {
			File emFile = new File((String) servicesProps.get("service_da_output"));
			if (emFile.exists()) {
				found = true;
				val = (String) servicesProps.get("service_da_output");
				(logger).finer("Found getDaOutput a): " + val);
			}
		}
		else if (useEm) {
			// passed into discover from EM plugin..
			String tmpOutputDir = (String) emProps.get("ONDEMAND_DA_OUTPUT");
			String adrHome = (String) emProps.get("ADR_BASE");
			String adrSub = (String) emProps.get("ADR_HOME");
			String incId  = (String) emProps.get("INCIDENT_ID");
			
			boolean good = false;
			if (tmpOutputDir != null && tmpOutputDir.length() > 1) {
				val = tmpOutputDir + File.separator + "da";
				good = true;
				discoverManager.setONDEMAND_DA_OUTPUT(val);
			}
			else {
				if ((adrHome != null) && (adrSub != null) && (incId != null)) {
					good = true;
					File f = new File(adrSub);
					if (f.canRead()) {
						val = adrSub + File.separator + "incident" + File.separator + "incdir_" + incId + File.separator + "da";
					}
					else {
						val = adrHome + File.separator + adrSub + File.separator + "incident" + File.separator + "incdir_" + incId + File.separator + "da";
					}
				}
			}
			logger.finer("EM SETUP DA_OUTPUT, TRY READING DIRECTORY OR MAKE: " + val );
			if (good) {
				File f = new File(val);
				if (f.exists()) {
					found = true;
					logger.finer("EM SETUP a): DIRECTORY EXISTS FOR: " + f);
				}
				else {
					logger.finer("EM SETUP b) MAKING DIRECTORY: " + f);
					f.mkdirs();
					if (f.canWrite())
						found = true;
				}
			}
			else {
				logger.finer("ERROR: EM SETUP DA_OUTPUT, Could not read either ADR_HOME (" + adrSub + ") or ONDEMAND_DA_OUTPUT(" + tmpOutputDir + ")" );
			}
		}
		else if (!found) { 
			// otherwise check the value from the OS ENV
			if (val != null && val.length() > 1) {
				logger.finer("getDaOutput b) is in OS ENV? if not " + found);
				File f = new File(val);
				if (f.exists()) {
					found = true;
					logger.finer("Found getDaOutput b): " + f);
				}
			}
		}
		if (!found) {
			// is there an OVERRIDE IN da.properties...
			logger.finer("getDaOutput c) is in da.properties? ");
			Properties daProps = null;
			try {
				daProps = LoadProperties(DA_PROPERTIES_FILE);
			} catch (IOException e) {
				System.out.print("ERROR: Could not read da.properties");
			}
			if (daProps.get("DA.output_directory") != null) {
				val = (String) daProps.get("DA.output_directory");
				File f = new File(val);
				if (f.exists()) {
					found = true;
					logger.finer("Found getDaOutput c): " + val);
				}
			}
		}
		if (!found) { 
			// if not in out OS ENV, try System.Properties...
			if (System.getProperty("DA_OUTPUT") != null) {
				logger.finer("getDaOutput d) is in System.properties? ");
				String spOutDir = System.getProperty("DA_OUTPUT");
				File f = new File(spOutDir);
				val = f.getAbsolutePath();
				if (f.exists()) {
					logger.finer("Found getDaOutput d): " + f.getAbsolutePath());
					found = true;
					setProps = true;
				}
			}
		}
		if (!found) { 
			// if not in out Sun Hardware location 
			if ("/usr/lib/rda/da".equals(daHome)) {
				logger.finer("getDaOutput e) is in sun hardware /usr/lib/rda/da? ");
				val = "/var/da/output";
				File f = new File(val);
				if (f.exists()) {
					logger.finer("Found getDaOutput e): " + val);
					found= true;
				}
			}
		}
		if (!found) { 
			// if not in out Default location 
			logger.finer("getDaOutput f) is default DA_HOME/output? ");
			val = daHome + File.separator + "output";
			File f = new File(val);
			if (f.exists()) {
				logger.finer("Found getDaOutput f): " + val);
				found= true;
				setProps = true;
			}
		}
		if (!setProps) {
			System.setProperty("DA_OUTPUT", val);
		}
		
		if (found) {
			discoverManager.setDA_OUTPUT(val);
		}

		return val;
	}

	/**
	 * getEnvVariables simple method to return all the environment variables
	 * 
	 * @return
	 */
	public Map<String, String> getEnvVariables()
	{
		return System.getenv();
	}

	/**
	 * Dump out all of the environment variables
	 */
	public void dumpEnvVariables()
	{
		Map m = System.getenv();
		int cntInt = m.size();
		System.out.println("Total Count: " + cntInt);
		Iterator it = m.keySet().iterator();
		Object key =  null;
		Object value =  null;
		while (it.hasNext()) {
			key = it.next();
			value = m.get(key);
			System.out.println("KEY: " + key + "=" + value);
		}

	}
	
	/**
	 * mapToString
	 * Returns a String form of the contents of the Map
	 * 
	 * @param map
	 * @return
	 */
	public String mapToString(Map<String, String> map)
	{
		StringBuilder mapAsString = new StringBuilder();
		for (String key : map.keySet()) {
			String currVal = map.get(key);
			mapAsString.append(" " + key + "=" + currVal + ", " );
		}
		return mapAsString.toString();
	}

	/**
	 * getOsEnvVal 
	 * Simple method to return the value for a given key...
	 * 
	 * @param key
	 * @return
	 */
	public String getOsEnvVal(String key)
	{
		String ret = "";
		(logger).finer("    ### ENV ### Lookup: " + key + " " + System.getenv(key));
		if (System.getenv(key) != null) {
			ret = System.getenv(key);
		}
		return ret;
	}

	/**
	 * getJavaVersion 
	 * 
	 * Uses java home to look at the version output of java -version
	 * @param javaHomeDir
	 * @return
	 */
	public String getJavaVersion(File javaHomeDir)
	{
		String returnVal = "";
		String os = "";
		Pattern pJavaVersion = Pattern.compile("\\d+\\.\\d+\\.\\d+_\\d+");
		Matcher matchJavaVersion = null;
		if (isUnix) {
			os = javaHomeDir.getAbsolutePath() + FS + "bin" + FS + "java";
		}
		else {
			os = javaHomeDir.getAbsolutePath() + FS + "bin" + FS + "java.exe";
		}

		File fJa = new File(os);
		if (fJa.canRead()) {
			String cmd = "\"" + os + "\" -version";
			(logger).finer("cmd=" + cmd);
			String rawOutput = runCommand(cmd);
			(logger).finer("rawOutput =" + rawOutput);

			matchJavaVersion = pJavaVersion.matcher(rawOutput);
			if (matchJavaVersion .find()) {
				returnVal = matchJavaVersion.group(0);
			}
		}
		return returnVal;
	}
	
	/**
	 * getProcessPath
	 * 
	 * Uses a script or windows command to determine the path to a process on a host...
	 *  
	 * @param processName
	 * @return
	 */
	public String getProcessPath(String processName)
	{
		String retString = "";
		String rawOutput = "";
		String script = "################################################################################\n" + 
				"# Usage: getpath.sh {exact_process_match}  - 8/11/15 (updated java too)\n" + 
				"################################################################################\n" + 
				"\n" + 
				"# The \"grep\" executable\n" + 
				"if [ -f \"/usr/bin/grep\" ]; then\n" + 
				"   GREP=\"/usr/bin/grep\"\n" + 
				"elif [ -f \"/bin/grep\" ]; then\n" + 
				"   GREP=\"/bin/grep\"\n" + 
				"else\n" + 
				"   GREP=\"grep\"\n" + 
				"fi\n" + 
				"# The \"awk\" executable\n" + 
				"if [ -f \"/bin/awk\" ]; then\n" + 
				" AWK=\"/bin/awk\"\n" + 
				"elif [ -f \"/usr/bin/awk\" ]; then\n" + 
				" AWK=\"/usr/bin/awk\"\n" + 
				"else\n" + 
				" AWK=\"awk\"\n" + 
				"fi\n" + 
				"if [ \"$PLATFORM\" = \"SunOS\" ]; then\n" + 
				" if [ -f \"/bin/nawk\" ]; then\n" + 
				"    AWK=\"/bin/nawk\"\n" + 
				" elif [ -f \"/usr/bin/nawk\" ]; then\n" + 
				"    AWK=\"/usr/bin/nawk\"\n" + 
				" fi\n" + 
				"fi\n" + 
				"# The \"pwdx\" executable\n" + 
				"if [ -f \"/usr/bin/pwdx\" ]; then\n" + 
				"   PWDX=\"/usr/bin/pwdx\"\n" + 
				"elif [ -f \"/bin/pwdx\" ]; then\n" + 
				"   PWDX=\"/bin/pwdx\"\n" + 
				"else\n" + 
				"   PWDX=\"pwdx\"\n" + 
				"fi\n" + 
				"# The \"lsof\" executable\n" + 
				"if [ -f \"/usr/sbin/lsof\" ]; then\n" + 
				"   LSOF=\"/usr/sbin/lsof\"\n" + 
				"elif [ -f \"/bin/lsof\" ]; then\n" + 
				"   LSOF=\"/bin/lsof\"\n" + 
				"else\n" + 
				"   LSOF=\"lsof\"\n" + 
				"fi\n" + 
				"\n" + 
				"PID=`ps -ef | ${GREP} \"$1\" | ${GREP} -v \"grep\" | ${AWK} '{ print $2 }' | head -1`\n" + 
				"# echo \"PID:\" $PID\n" + 
				"PATH1=`ls -ald /proc/${PID}/exe 2>/dev/null | ${AWK} '{ print $11 }'`\n" + 
				"\n" + 
				"ok=no\n" + 
				"if [ -f \"${PATH1}\" ]; then\n" + 
				"  echo ${PATH1}\n" + 
				"  ok=yes\n" + 
				"fi\n" + 
				"\n" + 
				"if [ \"${ok}\" == \"no\" ]; then\n" + 
				"  PATH2=`ps -ef | ${GREP} -i \"$1\" | ${GREP} -v \"grep\" | ${AWK} '{ print $14 }' | hea\n" +
				"d -1`\n" + 
				"  if [ -f \"${PATH2}\" ]; then\n" + 
				"   echo ${PATH2}\n" + 
				"   ok=yes\n" + 
				"  fi\n" + 
				"fi\n" + 
				"\n" + 
				"if [ \"${ok}\" == \"no\" ]; then\n" + 
				"  PATH3=`${PWDX} ${PID} 2>/dev/null|${AWK} '{print $2}'`\n" + 
				"  if [ -f \"${PATH3}\" ]; then\n" + 
				"     echo ${PATH3}\n" + 
				"     ok=yes\n" + 
				"  fi\n" + 
				"fi\n" + 
				"\n" + 
				"if [ \"${ok}\" == \"no\" ]; then\n" + 
				"  PATH4=`${LSOF} -p ${PID} 2>/dev/null| ${GREP} cwd |${AWK} '{print $9}'`\n" + 
				"  if [ -f \"${PATH4}\" ]; then\n" + 
				"     echo ${PATH4}\n" + 
				"   fi\n" + 
				"fi\n" ;

		if (isUnix) {

			// Long Chunk of unix shell code to be executed ...
			rawOutput = runCommand("set -- '" + processName.replace("'", "'\\''") + "'\n" + script);
			(logger).finer("Unix processPath:" + rawOutput + " for:" + processName);
			retString = rawOutput;
			if (notEmpty(rawOutput)) {
				// Keep only the last line of the output
				String trimmedOutput = rawOutput.trim();
				retString = trimmedOutput.substring(trimmedOutput.lastIndexOf("\n") + 1);
			}
		}
		else {
			// first add .exe to end of process if needed...
			if (!processName.endsWith(".exe"))
				processName = processName + ".exe";
			rawOutput = runCommand("wmic process where \"name='" + processName + "'\" get ExecutablePath /FORMAT:LIST");
			(logger).finer("Unix processPath:" + rawOutput + " for:" + processName);
			retString = rawOutput;
			if (notEmpty(rawOutput)) {
				// Keep only the last line of the output
				String trimmedOutput = rawOutput.trim();
				retString = trimmedOutput.substring(trimmedOutput.lastIndexOf("\n") + 1);
			}
			(logger).finer("Windows processPath:" + retString + " for:" + processName);
			// We want the string after the first "=" sign only...
			if ( retString.split("=").length > 1) {
				retString = retString.split("=")[1];
			}
		}
		logger.finer("Returning from getProcessPath(): " + retString);
		return retString;
	}

	
	/**
	 * 
	 * runCommand
	 * 
	 * @param command
	 * @return
	 */
	public String runCommand(String command)
	{
		(logger).finer("in runCommand: ");
		String[] cmd = new String[3];
		int maxCount = 5;
		int millis    = 0;
		int seconds   = 0;
		int exitVal = 0 ;
		String returnVal = "";
		BufferedReader stdInput = null;
		BufferedReader stdError = null;
		
		Process p = null;
		
		InputStream stdIn  = null;
		InputStream stdErr = null;
		
		InputStreamReader outReader = null;
		InputStreamReader errReader = null;

		if (isWindows) {
			cmd[0] = "cmd.exe";
			cmd[1] = "/c";
			cmd[2] = command;
			(logger).finer("Windows XP/NT: " + command);
		}
		else {
			cmd[0] = "/bin/sh";
			cmd[1] = "-c";
			cmd[2] = command;
			(logger).finer("runCommand(unix): " + command);
		}

		try {
			Runtime rt = Runtime.getRuntime();
			p = rt.exec(cmd);

			stdErr = p.getErrorStream();
			stdIn = p.getInputStream();
			errReader = new InputStreamReader(stdErr);
			outReader = new InputStreamReader(stdIn);

			stdError = new BufferedReader(errReader);
			stdInput = new BufferedReader(outReader);

			while (stdInput.ready() == false && stdError.ready() == false && !hasExited(p)) {
				// Sleeping on main thread
				Thread.sleep(10);
				millis = millis + 10;
				if ((millis % 1000) == 0) {
					millis = 0;
					seconds++;
					(logger).finer("SLEEPING: 1 sec of " + seconds + " running: " + command);
				}
				if (seconds == maxCount) {
					(logger).finer("ERROR: Max seconds: " + seconds + " > " + maxCount + " fail out. " + command);
					returnVal = "ERROR: Failed to read output after max seconds waiting: " + maxCount;
					p.destroy();
					return returnVal;
				}									
			}
			String outText = "";
			String errText = "";
			String line = null;
			while ((line = stdInput.readLine()) != null) outText = outText + line + System.getProperty("line.separator");
			while ((line = stdError.readLine()) != null) errText = errText + line + System.getProperty("line.separator");
			exitVal = p.waitFor();
			if (exitVal > 0) {
				(logger).finer("exitVal > 0");
				String s = "";

				// Read the STDERR first..
				returnVal = "STDERR::" + System.getProperty("line.separator") + errText;
				while ((s = stdError.readLine()) != null) {
					returnVal = returnVal + s + System.getProperty("line.separator");
				}

			}
			else {
				(logger).finer("exitVal = 0");
				String s = " ";

				// Read the STDOUT
				returnVal = "" + System.getProperty("line.separator") + (outText.length() > 0 ? outText : errText);
				while ((s = stdInput.readLine()) != null) {
					returnVal = returnVal + s + System.getProperty("line.separator");
				}
			}

		}
		catch (NullPointerException e) {
			returnVal = "ERROR: npe";
		}
		catch (IOException e) {
			returnVal = "ERROR: io: " + e;
		}
		catch (Throwable e) {
			// Catch All (Very Bad) exceptions here..
			returnVal = "ERROR: t";
		}
		finally {
			try {
				if (stdIn != null)         stdIn.close();
				if (stdErr != null)        stdErr.close();
				if (errReader != null)     errReader.close();
				if (outReader != null)     outReader.close();
				if (stdError != null)      stdError.close();
				if (stdInput != null)      stdInput.close();
			}
			catch (IOException io) {
				returnVal = "ERROR: io";
			}
		}


		(logger).finer("runCommand retString is: " + returnVal);
		return returnVal;

	}



	/**
	 * unZipIntoDirectory This unzips a file in to a subdirectory
	 * 
	 * @param zipFile
	 * @param zipOutDir
	 * @param origTrimPat
	 * @return Boolean success? true or false
	 */
	public boolean unZipIntoDirectory(String zipFile, String zipOutDir, String origTrimPat)
	{
		(logger).finer("ZipFile:" + zipFile);
		(logger).finer("Output To:" + zipOutDir);
		boolean retVal = true;
		int BUFFER = 2048;
		ZipFile zipf = null;
		//
		String matchExp = "";
		if (origTrimPat.equals("") || origTrimPat.toUpperCase().equals("ALL")) {
			matchExp = ".*";
		}
		else {
			String tmpPattern = origTrimPat;
			matchExp = tmpPattern.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
			matchExp = "^\\Q" + matchExp + "\\E$";
		}

		(logger).finer("Match Pattern:" + matchExp);

		try {
			File f = new File(zipFile);
			if (!f.exists()) {
				(logger).finer("Can't find ZipFile:" + zipFile);
				retVal = false;
				return retVal;
			}

			zipf = new ZipFile(f);
			File outdir = new File(zipOutDir);
			outdir.mkdir();

			for ( Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) zipf.entries(); e.hasMoreElements(); ) {

				ZipEntry entry = e.nextElement();
				String currentEntry = entry.getName();
				(logger).finer("ZIP Entry::" + currentEntry);

				if (currentEntry.matches(matchExp)) {

					String newPath = matchExp.equals(".*") ? "" : origTrimPat.replace("*", "");
					newPath = newPath.replace("?", "");
					// This removes the beginning (aka CCR/lib/*) we pass in... so CCR/lib/oracle/blah.jar becomes oracle/blah.jar
					currentEntry = currentEntry.replace(newPath, "");
					File dParent = new File(zipOutDir, currentEntry);
					if (!isInsideDirectory(outdir, dParent)) {
						(logger).finer("Skipping entry outside output directory: " + entry.getName());
						continue;
					}
					File dParentDir = dParent.getParentFile();

					(logger).finer("->newPath:" + newPath);
					(logger).finer("->currentEntry:" + currentEntry);
					(logger).finer("->destFile:" + dParent.toString());

					dParentDir.mkdirs();
					if (!entry.isDirectory()) {
						BufferedInputStream bis = new BufferedInputStream(zipf.getInputStream(entry));
						int count;
						byte data[] = new byte[BUFFER];

						FileOutputStream fos = new FileOutputStream(dParent);
						BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
						while ((count = bis.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
						dest.close();
						bis.close();
					}
					// recurse if we have a ccr.xxx.zip file..
					if (currentEntry.endsWith(".zip")) {
						retVal = unZipIntoDirectory(dParent.getAbsolutePath(), zipOutDir, origTrimPat);
					}
				}
			}
		}
		catch (IOException ex) {
			retVal = false;
			(logger).finer("IOException:" + ex);
		}
		catch (Exception e) {
			retVal = false;
			(logger).finer("Exception:" + e);
		}
		finally {
			try {
				if (zipf != null) zipf.close();
			}
			catch (Exception ig) {
				// A failed close counts as a failed unzip
				retVal = false;
			}
		}
		return retVal;
	}


	/**
	 * Returns true if the process has already terminated.
	 */
	private static boolean hasExited(Process p)
	{
		try {
			p.exitValue();
			return true;
		}
		catch (IllegalThreadStateException e) {
			return false;
		}
	}

	/**
	 * Returns true if target resolves to baseDir itself or to a path below it.
	 */
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
	}


	/**
	 * 
	 * DaDebugOLD
	 * 
	 *
	 */
	public void DaDebugOLD(String msg)
	{
		if (discoverManager.DISC_LOG_LEVEL.startsWith("on") || discoverManager.DISC_LOG_LEVEL.startsWith("screen") || discoverManager.DISC_LOG_LEVEL.startsWith("both")) {
			StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
			StackTraceElement queryerStackFrame = stackTraceElements[1];
			String fullyQulifiedClassName = queryerStackFrame.getClassName();
			String className = fullyQulifiedClassName.substring(fullyQulifiedClassName.lastIndexOf(".") + 1);
			String methodName = queryerStackFrame.getMethodName();
			int lineNumber = queryerStackFrame.getLineNumber();
			StringBuilder sb = new StringBuilder();
			sb.append("#TRC[");
			sb.append(className).append(".").append(methodName).append("():").append(lineNumber).append("|").append(stopwatch.getElapsedMsec()).append(" msec]");
			sb.append(" ").append(msg);
			String retString = sb.toString();
			Logger logger = Logger.getLogger(DiscoverUtils.class.getName());
			if (discoverManager.DISC_LOG_LEVEL.startsWith("screen")) {
				System.out.println("#" + retString);
			}
			else if (discoverManager.DISC_LOG_LEVEL.startsWith("both")) {
				System.out.println("#" + retString);
				logger.info(retString);
			}
			else if (discoverManager.DISC_LOG_LEVEL.startsWith("on")) {
				logger.info(retString);
			}
		}
	}


	/**
	 * Read system input and load properties from standard input.
	 * @param verbose 
	 * @param optionsMap 
	 * 
	 * Reads key=value lines until an empty line, end of input or #EOF.
	 * @return true if at least one property was loaded
	 */
	public boolean readAndLoadProperties(boolean verbose, Map optionsMap)
	{

		int lines = 0;
		String currentInput = "";

		int num = 0;

		String[] cmdAndVal = null;
		String cmd = null;
		String val = null;

		BufferedReader getStdIn = null;

		try {
			getStdIn = new BufferedReader(new InputStreamReader(System.in));
			while ((currentInput = getStdIn.readLine()) != null) {
				
				if (currentInput.length() == 0)
					break;
				
				lines = lines + 1;
				if (currentInput.startsWith("#EOF"))
					break;

				// ASSUME CMD IS BEFORE THE FIRST EQUALS SIGN!!!
				if (currentInput.contains("=")) {
					cmdAndVal = currentInput.split("=");
					cmd = cmdAndVal[0];
					cmd = cmd.replaceAll("INPUT.", "");
					if ((cmd != null) && (cmdAndVal.length > 1)) {
						val = cmdAndVal[1];
						optionsMap.put(cmd, val);
						if (verbose) {
							System.out.println(lines + "] A) Parsed and loaded: ^" + cmd + "=" + val + "^");
						}
						num++;
					}
				}

				if (verbose)
					System.out.println(lines + " B) EMPTY OR NULL LINE, SHOULD EXIT: " + lines);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				getStdIn.close();
			}
			catch (IOException e) {}
		}
		//
		boolean successOnInput = false;
		if (num > 0)
			successOnInput = true;
		return successOnInput;
	}

	/**
	 * Gets the host name for the machine on which the agent is running. In windows servers the environment variable COMPUTERNAME gets set as the hostname and on linux and unix
	 * its HOSTNAME. However if that does not get set, then use java utils to get the name.
	 * 
	 * @return hostname of the machine on which agent is running, or empty if it could not be found
	 **/
	public String getHostName()
	{

		String hostname = "";
		if (isWindows) {
			hostname = getOsEnvVal("COMPUTERNAME");

		}
		else {
			hostname = getOsEnvVal("HOSTNAME");
		}

		if (isEmpty(hostname)) {
			try {
				hostname = InetAddress.getLocalHost().getHostName();
			}
			catch (UnknownHostException exception) {
				// we could not get the host name, keep the environment value
			}
		}
		return hostname;
	}

	/**
	 * getPlatform Gets the platform of the machine on which the agent is running from the environment variable PLATFORM.
	 * 
	 * @return platform of the machine on which agent is running, or empty if PLATFORM is not set
	 **/
	public String getPlatform()
	{
		return getOsEnvVal("PLATFORM");
	}

	/**
	 * getPowerShellVersion Reads the PowerShell version from the Windows registry.
	 * 
	 * @return String powershell version
	 **/
	public String getPowerShellVersion()
	{
		String powerShellKey = "HKLM\\SOFTWARE\\Microsoft\\PowerShell";
		String powerShellValKey = "PowerShellVersion";
		String powerShellVers = "";
		powerShellVers = WindowsCommands.getKeysFromRegistryKey(powerShellKey, powerShellValKey, true);

		if (notEmpty(powerShellVers)) {
			String[] powerShellVersSplit = powerShellVers.trim().split("\\s+");
			if (powerShellVersSplit.length > 2) {
				powerShellVers = powerShellVersSplit[2];
			}
		}
		return powerShellVers;

	}
	

	public Properties LoadProperties(String filename) throws IOException
	{

		Properties prop = null;
		InputStream in = null;
		
		try {
			if (filename == null) {
				if (isUnix)
					filename = "config/da.properties";
				else
					filename = "config\\da.properties";
			}
			
			// check is it there? if not, try to get it from the jar...
			File f = new File(filename);
			if (f.canRead()) {
				in = new FileInputStream(filename);
				
			    prop = new Properties();
			    prop.load(in);
			}
			else {
				String file = "config/da.properties";
				
				prop = new Properties(System.getProperties());
				
				URLConnection urlConn = DaDiscovery.class.getResource(file).openConnection();

				urlConn.setDoOutput(true);
				urlConn.setDoInput(true);
				prop.load(urlConn.getInputStream());
				System.setProperties(prop);
			}
		}
		catch (Exception e) {}
		
	    return prop;
	  }
	
	/**
	 * Accepts the ccr*.zip files.
	 */
	class CcrZipFilter implements FileFilter {

		private CcrZipFilter() {}

		@Override
		public boolean accept (File f){

			String fname = f.getName();
			return ((fname.endsWith(".zip")) && (fname.startsWith("ccr")));
		}
	}

	public boolean unzipLibsFromRda(String rdaHome,String daHome){

		String rdaCcrDirPath = rdaHome + File.separator + "ccr";
		String daLibDirPath  = daHome + File.separator + "lib";
		String matchService = "ccr/lib/*";  // to unzip share libs matching this subdir structure
		File rdaDir = new File(rdaCcrDirPath);
		File[] possZipFiles = rdaDir.listFiles(new CcrZipFilter());
		
		logger.finer("unzipLibsFromRda()::Looking for the zip in " + rdaCcrDirPath);

		for (int zipFImp=0; ((possZipFiles != null) && ((zipFImp < possZipFiles.length))); zipFImp++) {
			logger.finer("possZipFiles length is " + possZipFiles.length );
			File zipF = possZipFiles[zipFImp];
			if (zipF.canRead()) {
				String zipFileStr = zipF.toString();
				logger.finer("unZipIntoDirectory():zipFile:" + zipFileStr + ",ExtractTo:"
							 + daLibDirPath + ",Pattern:" + matchService);
				unZipIntoDirectory(zipFileStr,daLibDirPath,matchService);
				zipFImp = possZipFiles.length + 1;
			}

		}

		File emoc = new File(daLibDirPath + File.separator + "emocmcommon.jar");

		if (emoc.canRead()) {
			return true;
		}

		return false;
	}
	
	/**
	 * getHomeVersion Lets keep this for this file, in here we get a version for a given home or ORACLE_HOME
	 * @param homeLoc
	 * @param verXmlFile
	 * @return 
	 */
	public String getHomeVersion(String homeLoc, String verXmlFile)
	{
		String ret = "";
		OracleInventoryUtil invUtil = new OracleInventoryUtil();
		try {
			Map invResMap = invUtil.getProductDetails(homeLoc,verXmlFile);
			String version = (String) invResMap.get("VER");
			if (invResMap != null && notEmpty(version)) {
				ret = version;
			}
		}
		catch (Exception parse) {
			
		}
		return ret;
	}

	public String getCompInvVersion(String oracleHome, String compName)
	{
		logger.finer("-- Begin getCompInvVersion" + oracleHome + " key: " + compName);

		String invPath = "";
		String key     = "";
		String version = "";
		String ver     = "";
		String subFile = "";
		if (("".equals(oracleHome)) || (oracleHome == null)) {
				return invPath;
		}
		else {
			// see if we match a directory...
			key = compName;  // given as subDirName or subDirkey
			subFile = oracleHome + FS + "inventory" + FS + "Components21" + FS + key;
			File invFile = new File(subFile);  // == /inventory/Components21/oracle.beehive.is.top.control
			if (!invFile.canRead()) {
				logger.finer(" ... no dir match: " + subFile);
				return ver;
			}
			else {
				File sub1 = invFile;
				File[] files = sub1.listFiles();
				for (int i = 0; i < (files == null ? 0 : files.length ); i++){
					if (files[i].canRead() && files[i].isDirectory()) {
						version = files[i].getName();
						// If we can parse it, then we found a number and it is our version number...
						try {
							int tmp = Integer.parseInt(version.replaceAll("\\.", ""));
							ver = version;
						}
						catch (NumberFormatException nfe) {
							ver = "";
						}
					}
				}
				logger.finer(" returning version=" + ver);
				return ver;
			}

		}
	}
	
	public Document getDom(String xmlFile) throws Exception
	{
		Document doc = null;

		try {
			DocumentBuilderFactory factory = null;
			InputStream inXML = null;
			inXML = new FileInputStream(new File(xmlFile));
			factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder b = factory.newDocumentBuilder();
			doc = b.parse(inXML);
		}
		catch (Exception parse) {
			throw parse;
		}
		return doc;
	}

public void xpathElements(Document doc,String xpathExpr) throws XPathExpressionException
{
	NodeList nodes = null;
	try {
		XPath xLoc = XPathFactory.newInstance().newXPath();
		System.out.println("*************************");
		System.out.println("Using Xpath: " + xpathExpr);
		nodes = (NodeList) xLoc.compile(xpathExpr).evaluate(doc, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) != null) {
				System.out.println(" " + nodes.item(i).getAttributes().getLength());
 				if (nodes.item(i).getAttributes().getNamedItem("location") != null) {
 					System.out.println("ATT: " + nodes.item(i).getAttributes().getNamedItem("location").getNodeValue());
 				}
			}
			
		}
		System.out.println("Nodes matching: " + nodes.getLength());
	
	}
	catch (XPathExpressionException e) {
		throw e;
	}
	return;
}

public String getXpathAttribute(Document doc,String xpathExpr,String attName) throws XPathExpressionException
{
	String reTurn = "";
	NodeList nodes = null;
	try {
		XPath xLoc = XPathFactory.newInstance().newXPath();
		logger.finer("Using Xpath: " + xpathExpr);
		nodes = (NodeList) xLoc.compile(xpathExpr).evaluate(doc, XPathConstants.NODESET);
		logger.finer("Nodes matching: " + nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) != null) {
				logger.finer("Element: " + nodes.item(i).getNodeName());

 				if (nodes.item(i).getAttributes().getNamedItem(attName) != null) {
 					logger.finer("Matched attr: " + attName);
 					logger.finer(" ... ATT: " + nodes.item(i).getAttributes().getNamedItem(attName).getNodeValue());
 					reTurn = nodes.item(i).getAttributes().getNamedItem(attName).getNodeValue();
 					break;
 				}
			}
			
		}
		return reTurn;
	
	}
	catch (XPathExpressionException e) {
		throw e;
	}
	
}

public List<String> getXpathAttributes(Document doc,String xpathExpr,String attName) throws XPathExpressionException
{
	NodeList nodes = null;
	List<String> retList = new ArrayList<String>();
	try {
		XPath xLoc = XPathFactory.newInstance().newXPath();
		logger.finer("Using Xpath: " + xpathExpr);
		nodes = (NodeList) xLoc.compile(xpathExpr).evaluate(doc, XPathConstants.NODESET);
		logger.finer("Nodes matching: " + nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) != null) {
				logger.finer("Element: " + nodes.item(i).getNodeName());

 				if (nodes.item(i).getAttributes().getNamedItem(attName) != null) {
 					logger.finer("Matched attr: " + attName);
 					logger.finer(" ... ATT: " + nodes.item(i).getAttributes().getNamedItem(attName).getNodeValue());
 					retList.add(nodes.item(i).getAttributes().getNamedItem(attName).getNodeValue());
 				}
			}
			
		}
		return retList;
	
	}
	catch (XPathExpressionException e) {
		throw e;
	}
	
}

/**
 * Reads the domain location from domain-registry.xml and returns its parent directory.
 * @param String domainDir - path to file: /u01/app/oracle/product/oms11g5/gc_inst/user_projects/domains
 * @return String of the path to the domain root
 */
	public String getDomainRoot(String domainDir)
	{
		String domainRoot = "";
		String domain = "(//*[starts-with(name(), 'domain') and not(contains(@location, 'JDeveloper'))])";
		DiscoverUtils dUtils = new DiscoverUtils();
		if (!"".equals(domainDir)) { 
			// Deal with getting properties from EM domain file
			String fileToGet = domainDir + File.separator + "domain-registry.xml";
			logger.finer("xml_domain_registry_file path is " + fileToGet);

			File domainFile = new File(fileToGet); // == /u01/app/oracle/product/oms11g/gc_inst/user_projects/domains/domain-registry.xml
			logger.finer("domReg File: " + fileToGet);

			Document doc = null;
			if (domainFile.canRead()) {
				try {
					doc = dUtils.getDom(fileToGet);
				}
				catch (Exception parse) {
					parse.printStackTrace();
				}
				try {
					domain = (dUtils.getXpathAttribute(doc, domain, "location")); // default == /u01/app/oracle/product/oms11g/gc_inst/user_projects/domains/domain1
					logger.finer("domain is " + domain);
					domainRoot = new File(domain).getParent().toString(); // == /u01/app/oracle/product/oms11g/gc_inst/user_projects/domains
					logger.finer("domainRoot is " + domainRoot);
				}
				catch (XPathExpressionException parse) {
					parse.printStackTrace();
				}

			}
		}
		return domainRoot; 
	}

	public static String[] SplitData(String dataSplit, String splitBy)
	{
		if (splitBy.equals("")) {
			splitBy = "[-/%$ ]";
		}		
        String[] parameters = dataSplit.split(splitBy);
        return parameters;

	}
	
	/**
	 * mkDir - Attempts to make a directory (or several if using -p aka mkdirs(); if it is not writable
	 * 
	 * @param dName
	 * @return
	 */
	public boolean mkDir(String dName)
	{
		boolean retVal = false;
		File tmp = new File(dName);
		if (tmp.canWrite())
			retVal = true;
		else 
			retVal = tmp.mkdirs();
		return retVal;
	}
	
	public String getFullPath(String relPath){
		String fullPathStr = "";
		File relPathFile = new File(relPath);
		if (relPathFile.canRead()) {
			fullPathStr = relPathFile.getAbsolutePath();
		}
		return fullPathStr;
	}

	// Write a file with text given...
	public static boolean writeFile(String fName,String fText)
	{
		boolean retVal = true;

		BufferedWriter out = null;

		try {
			File tmpFile = new File(fName);
			String pName = tmpFile.getParent();
			if (pName != null) {
				File pNameIO = new File(pName);
				if (!pNameIO.canWrite()) {
					pNameIO.mkdirs();
				}
			}
			
			out = new BufferedWriter(new FileWriter(fName));
			out.write(fText);
			out.close();

		}
		catch (IOException e) {
			retVal = false;
			e.printStackTrace();
		}
		finally {
			try {
				if (out != null) out.close();
			}
			catch (IOException e) {}
		}
		return retVal;
	}



	/**
	 * appendToFile named so that we can write text at the end of an existing file
	 * creates the file if it does not exist
	 * 
	 * @param filePath
	 * @param fileText
	 * @throws IOException
	 *
	 */
	public void appendToFile (String filePath,String fileText) throws IOException
	{
		BufferedWriter out = null;
		try {
			File f = new File(filePath).getCanonicalFile();
			if (!f.exists()) {
				f.getParentFile().mkdirs();
				f.createNewFile();
			}
			out = new BufferedWriter(new FileWriter(f, true));
			out.write(fileText);
			out.newLine();
			out.close();

		}
		catch (IOException exception) {
			throw new IOException("ERROR: Appending to file: " + filePath);
		}
		catch (SecurityException exception) {
			throw new IOException("ERROR: Appending to file: " + filePath);
		}
		finally {
			try {
				if (out != null) out.close();
			}
			catch (IOException e) {throw new IOException("ERROR: Appending to file: " + filePath);}
		}
		return;
	}

	public ArrayList readFileLines(String filePath, boolean addNumbers)
	{

		String oneLine = null;
		BufferedReader in = null;
		ArrayList linesList = new ArrayList();

		long countLines = 0;

		try {
			in = new BufferedReader(new FileReader(filePath));

			while ((oneLine = in.readLine()) != null) {
				countLines++;
				if (addNumbers == true)
					linesList.add("[" + countLines + "] "  + oneLine);
				else {
					linesList.add(oneLine);
				}
			}
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException io) {
		}
		finally {
			try {
				if (in != null) in.close();
			}
			catch (IOException e) {}
		}

		return linesList;
	}


	public static String readFile(String fileName) throws Exception
	{
		String currentLine = null;
		StringBuilder fileData = new StringBuilder("");
		String ls = System.getProperty("line.separator");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fileName));
			while ((currentLine = reader.readLine()) != null) {
				fileData.append(currentLine + ls);
			}
		}
		catch (FileNotFoundException e) {
			throw new Exception("ERROR: file not found: " + fileName);
		}
		catch (IOException exception) {
			throw new Exception("ERROR: IOException file: " + fileName);
		}
		finally {
			try {
				if (reader != null)
					reader.close();
			}
			catch (IOException e) {}
		}

		return fileData.toString();
	}
	/**
	 * READFILE ignoring comment lines given.
	 * 
	 * @param fileName
	 * @return
	 * @throws Exception
	 */

	public String readNonCommentLines(String fileName) throws Exception
	{
		String currentLine = null;
		StringBuilder fileData = new StringBuilder("");
		String ls = System.getProperty("line.separator");
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(fileName));
			while ((currentLine = reader.readLine()) != null) {
				if (!(currentLine.startsWith("#")) && !(currentLine.startsWith("REM")) && !(currentLine.startsWith("umask"))) {
					fileData.append(currentLine + ls);
				}
			}
		}
		catch (FileNotFoundException e) {
			throw new Exception("ERROR: file not found: " + fileName);
		}
		catch (IOException exception) {
			throw new Exception("ERROR: IOException file: " + fileName);
		}
		finally {
			try {
				if (reader != null)
					reader.close();
			}
			catch (IOException e) {}
		}

		return fileData.toString();
	}
	
	public boolean regexMatch(String checkVal, String regexPattern)
	{
		boolean retVal = false;
		if (isEmpty(checkVal) || isEmpty(regexPattern)) {
			return retVal;
		}
		Pattern pattern = Pattern.compile(regexPattern);

		Matcher matcher = pattern.matcher(checkVal);
		retVal = matcher.matches();
		return retVal;
	}
	// Copies src file to dst file.
	// If the dst file does not exist, it is created
	public boolean copyFile(File srcFile, File dstFile) throws IOException
	{
		boolean retVal = false;
		long srcSize = 0;
		long dstSize = 0;
		srcSize = srcFile.length();

		InputStream in = new FileInputStream(srcFile);
		OutputStream out = new FileOutputStream(dstFile);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			dstSize += len;
			out.write(buf, 0, len);
		}
		in.close();
		out.close();

		if (dstSize == srcSize) {
			retVal = true;
		}

		return retVal;

	}

	
	
	public long getFileCheckSum(String filePath)
	{
		long checkValue = 0;
		BufferedInputStream bis = null;
		try {
			FileInputStream fis = new FileInputStream(new File(filePath));
			CheckedInputStream cis = new CheckedInputStream(fis, new CRC32());
			bis = new BufferedInputStream(cis);
			while ((bis.read()) != -1)
				;
			checkValue = cis.getChecksum().getValue();
		}
		catch (FileNotFoundException e) {

		}
		catch (IOException ee) {

		}
		finally {
			try {
				if (bis != null)
					bis.close();
			}
			catch (IOException e4) {
			}
		}
		return checkValue;

	}



	/*
	 * @param String line - line of text with key value pairs (newlines, commas
	 * ARE converted to BLANKS) no spaces around = and quoted on key and value
	 * @param String key - key name we are look for
	 *
	 * @return String value for given key
	 */
	
	public String getValFromLine(String line, String key)
	{
		logger.finer("--BEGIN getValFromLine");
		logger.finer("line=" + line);
		logger.finer("key=" + key);
		
		String val = "";
		int start  = 0;

		if (line.length() == 0) {
			val = null;
		}
		if (key.length() == 0) {
			val = null;
		}
		// example key="val"
		if (val != null) {
			String lookFor = key + "=";
			start = (line.indexOf(lookFor));
			if (start >= 0) {
				val = line.substring(start+lookFor.length() + 1);
				// FInd next "
				int posQuote = val.indexOf("\"");
				if (posQuote > 0) {
					val = val.substring(0, posQuote);
					if (val.length() == 0) {
						val = null;
					}
				}
			}
		}
		logger.finer("val=" + val);
		return val;
	}

	/**
	 * getFileList
	 * @param baseDir as a path to lookinto (absolute, not relative).
	 * @param pattern - a regular expression, or all, * or % to match everything.
	 * @param recurseBool
	 * @param foldersOnly
	 * @param foldersOFF - leave directories out of the result
	 * @param absoluteBool - add absolute paths to the result
	 * @return
	 */

	public ArrayList getFileList(String baseDir, String pattern, boolean recurseBool, boolean foldersOnly, boolean foldersOFF, boolean absoluteBool)
	{
		String seperator = System.getProperty("file.separator");
		String directory = baseDir + seperator;
		String fsAppend = "";
		int totalEntries = 0;

		ArrayList matchesArrList = new ArrayList();
		ArrayList dirList        = new ArrayList();  // used for recursing
		File fDir = new File(directory);
		if (! fDir.exists() || !fDir.isDirectory()) {
			return matchesArrList;
		}

		dirList.add(directory);
		int dirEntryCount = 0;
		String matchAgainst = "";  // some name (like a dir or file)
		boolean match = false;
		boolean matchAll = false;

		File fEntry = null;
		File subDir = null;
		
		if (pattern.equals("all") || pattern.equals("*") || pattern.equals("%")) {
			matchAll = true;
		}
		
		if (!foldersOFF) {
			foldersOFF = false;
		}
		(logger).finer("#### getFileList() Directory: " + directory + " Regex: " + pattern);
		while(dirList.size() > 0) {
			subDir = new File((String)dirList.get(dirList.size() - 1));
			dirList.remove(dirList.size() - 1);
			
			if (subDir.isDirectory()) {
				String[] children = subDir.list();
				
				// add all the entries to the total...
				fsAppend  = subDir.getPath();
				totalEntries = totalEntries + children.length;
				// ####################################
				for ( int i = 0; i < children.length; i++) {
					matchAgainst = children[i];
					fEntry = new File(fsAppend + seperator + matchAgainst);

					// To match or not? or match all?
					if (matchAll) {
						match = true;
					}
					else {
						Pattern searchPat = Pattern.compile(pattern,Pattern.CASE_INSENSITIVE);
						Matcher matchSearch = searchPat.matcher(matchAgainst);
						match = matchSearch.matches();
					}
					if (match && fEntry.isFile()) {
						dirEntryCount++;
						if (!absoluteBool)
							matchesArrList.add(matchAgainst);
						else {
							matchesArrList.add(fEntry.getAbsolutePath());
						}
					} 
					else if (fEntry.isDirectory()) {
						dirEntryCount++;
						if (!foldersOFF) {
							if (!absoluteBool)
								matchesArrList.add(matchAgainst);
							else {
								matchesArrList.add(fEntry.getAbsolutePath());
							}
						}
						if (recurseBool) {
							dirList.add(fsAppend + seperator + children[i] + seperator);
						}
						else {
							(logger).finer("...Skipping Subdirectory: " + fsAppend + seperator + children[i] + seperator);
						}
					}
					fEntry = null;
				}
			}
		}
		return matchesArrList;

	}

	/**
	 *  
	 * createDaLogFile:
	 * 
	 * @param daOutputDir
	 * @return StringBuilder containing the status tokens of the DA_OUTPUT/log/diagnostic_assistant.log creation
	 */
	public StringBuilder creatDaLogFile(String daOutputDir)
	{
		StringBuilder filePathTaskResultsError = new StringBuilder("");
		boolean logDirSet      = false;
		String  logDirName     = daOutputDir + File.separator + "log";
		String  logFileName = daOutputDir + File.separator + "log" + File.separator + "diagnostic_assistant.log";
		boolean logFileSet     = false;
		
		logger.finer("DA_OUTPUT is " + daOutputDir);
		logger.finer("logDirName is " + logDirName);
		
		File logDirObj  = new File(logDirName);
		File logFileObj = new File(logFileName);
		
		// E) LOGFILE AND DIRECTORY CREATED?
		if (logDirObj.exists() && logDirObj.isDirectory() && logDirObj.canWrite()) {
			logDirSet = true;
			filePathTaskResultsError.append("DA_LOGDIR_ALREADY_EXISTS,");
		}
		else {
			if (!logDirObj.isDirectory()) {
				logger.finer("Trying to make the dir " + logDirName);
				logDirSet = mkDir(logDirName);
				filePathTaskResultsError.append("DA_LOGDIR_MKDIR,");
				if ((logDirSet == true) && (isUnix)) {
					runCommand("chmod -R u+w '" + logDirName.replace("'", "'\\''") + "'");
					// Just a note for debugging:
					filePathTaskResultsError.append("DA_LOGGER_PERMISSION_CHMOD,");
				}
			}
		}
		
		//  F) LOGFILE IN THE DIRECTORY CREATED?
		if ( (logDirSet) && logFileObj.exists() && (logFileObj.isFile())  && (logFileObj.canWrite())) {
			logFileSet = true;
			filePathTaskResultsError.append("DA_LOGFILE_ALREADY_EXISTS,");			
		}
		else {
			// need to make the logfile
			if (logDirSet) {
				writeFile(logFileName,"");
				filePathTaskResultsError.append("DA_LOGFILE_CREATED_EMPTY,");
				File logLocalObj = new File(logFileName);
				if (logLocalObj.exists() && logLocalObj.isFile() && logLocalObj.canWrite()) {
					logFileSet = true;
				}
			}
		}
		
		if (logFileSet) {
			filePathTaskResultsError.append("DA_LOGFILE_SUCCESS");
		}
		else {
			filePathTaskResultsError.append("DA_LOGFILE_ERROR");
		}
		
		return filePathTaskResultsError;

	}

	/**
	 * This method is used for ensuring that the standard directories exist and that the config props file
	 * is in place before and other potential filesystem updates are up before
	 * @param daOutputDir
	 * @return - is everything AOK to procedure or not
	 */
	public boolean performOSTasks(String daOutputDir)
	{

		StringBuilder filePathTaskResultsError = new StringBuilder("");
		boolean isAllOkBool        = false;

		// D) Create the log directory and file first, then all standard output subdirectories
		boolean logCreated = false;
		filePathTaskResultsError = creatDaLogFile(daOutputDir);

		if ((filePathTaskResultsError.indexOf("DA_LOGFILE_ERROR")) >= 0) {
			return false;
		}
		else {
			logCreated          = true;
			// F) CREATE THE DIRECTORY TREE
			boolean allDirFlag = mkAllDaOutputSubDirectories(daOutputDir);
			if (allDirFlag == false) {
				filePathTaskResultsError.append("DA_OUTPUT_SUB_DIRS");
			}

			// Check #3: Does User Properties file exist? or can we make the default from $DA_HOME/USER_PROPERTIES_FILE.default
			File fUserPropsFile = new File(daOutputDir + File.separator + USER_PROPERTIES_FILE);
			logger.finer("About to check: " + fUserPropsFile);
			boolean userPropsFlag = false;
			try {
				if (fUserPropsFile.canRead() ) {
					userPropsFlag = true;
				}
				else {
					
					try {
						// Copy over the default user properties if not on the file system already..
						copyFile(
								new File(discoverManager.DA_HOME + File.separator + USER_PROPERTIES_FILE + ".default"),
								fUserPropsFile);
						backupWallet (daOutputDir);
					}
					catch (IOException e) {
						// Set the error
						filePathTaskResultsError.append("USER_PROPERTIES_PERMISSION,");						
					}
					if (fUserPropsFile.canWrite() ) {
						userPropsFlag = true;
					}
					else {
						// Set the error
						filePathTaskResultsError.append("USER_PROPERTIES_PERMISSION,");						
					}
				}
			}
			catch (SecurityException se) {
				// Set the error
				filePathTaskResultsError.append("USER_PROPERTIES_PERMISSION,");	
				userPropsFlag = false;
			}

			// H) CHECK FOR CUSTOM MENUS
			boolean customMenusFlag = false;
			File fCustomMenusFile = new File(daOutputDir + FS + CUSTOM_MENUS_FILE + ".ini");
			try {
				if (fCustomMenusFile.canRead() ) {
					customMenusFlag = true;
				}
				else {
					try {
						// Copy over the default custom menus if not on the file system already..
						copyFile(new File(discoverManager.DA_HOME + FS + CUSTOM_MENUS_FILE + ".default"), fCustomMenusFile);
					}
					catch (IOException e) {
						// Set the error
						filePathTaskResultsError.append("CUSTOM_MENU_PERMISSION,");						
					}
					if (fCustomMenusFile.canWrite() ) {
						customMenusFlag = true;
					}
					else {
						// Set the error
						filePathTaskResultsError.append("CUSTOM_MENU_PERMISSION,");						
					}
				}
			}
			catch (SecurityException se) {
				// Set the error
				filePathTaskResultsError.append("CUSTOM_MENU_PERMISSION,");
				customMenusFlag = false;
			}
			// Check the plugin registry file
			boolean pluginDirFlag = false;
			File fPluginDirFile = new File(daOutputDir + FS  + "plugins" + FS + "da_plugins.properties");
			try {
				if (fPluginDirFile.canRead() ) {
					pluginDirFlag = true;
				}
				else {
					try {
						// Copy over the default plugin registry if not on the file system already..
						copyFile(new File(discoverManager.DA_HOME + FS + "config" + FS + "da_plugins.properties" + ".default"), fPluginDirFile);
					}
					catch (IOException e) {
						// Set the error
						filePathTaskResultsError.append("PLUGIN_REG_PERMISSION,");						
					}
					if (fPluginDirFile.canWrite() ) {
						pluginDirFlag = true;
					}
					else {
						// Set the error
						filePathTaskResultsError.append("PLUGIN_REG_PERMISSION,");						
					}
				}
			}
			catch (SecurityException se) {
				// Set the error
				filePathTaskResultsError.append("PLUGIN_REG_PERMISSION,");
				pluginDirFlag = false;
			}
			discoverManager.setOsTasksError(filePathTaskResultsError.toString());
			if (logCreated && allDirFlag) 
				isAllOkBool = true;
		}
		return isAllOkBool;
	}
	

	private void backupWallet (String daOutputDir) throws IOException {
		File fWalletFile = new File(daOutputDir + File.separator +  WALLET_FILE);
		if (fWalletFile.canWrite() ) {
			logger.finer("About to backup: " + fWalletFile);
			File fBackUpWalletFile = new File(daOutputDir + File.separator +  WALLET_FILE + ".BAK");
			
			if (fBackUpWalletFile.canWrite()) {
				
				if(fBackUpWalletFile.delete()){
					logger.finer(fBackUpWalletFile+" is deleted!");
					copyFile(fWalletFile, fBackUpWalletFile);
				}else{
					logger.finer(fBackUpWalletFile+" could not be deleted!");
					return;
				}
			}
			else {
				copyFile(fWalletFile, fBackUpWalletFile);
			}
			
			if(fWalletFile.delete()){
				logger.finer(fWalletFile+" is deleted!");
			}else{
				logger.finer(fWalletFile+" could not be deleted!");
			}
			
		}
	}
	
	/**
	 * 
	 * </u>mkAllDaOutputSubDirectories</u> - Creates all of the notable subdirectories we will need:
	 * 'adr', 'asr', 'config', 'downloads', 'ocm', 'plugins', 'rda', 'spool', 'sr_uploads'
	 * 
	 * @return - true/false if all created 
	 */
	public boolean mkAllDaOutputSubDirectories(String daOutputDir)
	{
		 boolean returnAllCreated = true; // default is to assume that YES they all created
		 boolean failedMkFlag = false;
		if(!(mkDir(daOutputDir + File.separator + "adr"))) {failedMkFlag = true;}
		if(!(mkDir(daOutputDir + File.separator + "asr"))) {failedMkFlag = true;}
		if(!(mkDir(daOutputDir + File.separator + "config"))) {failedMkFlag = true;}
		if(!(mkDir(daOutputDir + File.separator + "downloads"))) {failedMkFlag = true;}
		if(!(mkDir(daOutputDir + File.separator + "ocm"))) {failedMkFlag = true;}
		if(!(mkDir(daOutputDir + File.separator + "plugins"))) {failedMkFlag = true;}
		if(!(mkDir(daOutputDir + File.separator + "rda"))) {failedMkFlag = true;}
		if(!(mkDir(daOutputDir + File.separator + "spool"))) {failedMkFlag = true;}
		if(!(mkDir(daOutputDir + File.separator + "sr_uploads"))) {failedMkFlag = true;}
		if (failedMkFlag == true) {returnAllCreated = false;};
		logger.finer("Created all sub-directories... " + returnAllCreated);
		return returnAllCreated;
		
	}
	
	/**
	 * </h>Generic Utility Methods</h> - Simple Methods to be reused over and over
	 * 
	 */
		
	/** 
	 * 
	 * @param String s
	 * @return boolean if not null and len > 0
	 */
	public static boolean notEmpty(String s)
	{
		boolean retVal = false;
		if ((s != null) && (s.trim().length() > 0)) {
			retVal = true;
		}
		return retVal;
	}
	/** 
	 * 
	 * @param List s
	 * @return boolean if not null and size > 0
	 */
	public static boolean notEmpty(List s)
	{
		boolean retVal = false;
		if ((s != null) && (s.size() > 0)) {
			retVal = true;
		}
		return retVal;
	}

	
	/**
	 * 
	 * @param String s 
	 * @return boolean if null or blank
	 */
	public static boolean isEmpty(String s)
	{
		return !(notEmpty(s));
	}
	
	/**
	 * Just removes the system specific trailing / or \
	 */
	public static String trimTrailingPathSep(String origPath)
	{
		String retPath = origPath;
		if (retPath.endsWith(System.getProperty("file.separator"))) {
			retPath = retPath.substring(0,retPath.length()-1);
		}
		return retPath;
	}

	/**
	 * true if the directory is an Oracle home: it has bin/ and inventory/ or oraInst.loc
	 * (CharSequence: DiscoverApplicationServerImpl keeps its own private String check)
	 */
	public boolean isValidOracleHome(CharSequence oracleHome)
	{
		if (oracleHome == null || isEmpty(oracleHome.toString().trim())) {
			return false;
		}
		File oh = new File(trimTrailingPathSep(oracleHome.toString().trim()));
		return oh.isDirectory() && new File(oh, "bin").isDirectory()
				&& (new File(oh, "inventory").isDirectory() || new File(oh, "oraInst.loc").canRead());
	}

	/**
	 * true if any of the entries are readable
	 * @param files
	 * @return
	 */
	public boolean canRead (String[] files)
	{
		for (String file : files) {
			File f = new File(file);
			if (f.canRead()) {
				return true;
			}
		}
		return false;
	}

	/**
	 *  return true if a directory contains all the subdirectories given
	 * @param FILE a directory to be tested
	 * @param String[] names of the subdirectories, e.g. {"a", "b", "c"} -> f/a, f/b, f/c
	 * @return
	 */
	public boolean areDirectoriesUnderBase(File base, String[] subDirs)
	{
		boolean ret = false;
		File[] pathEntities = base.listFiles();
		for (String matchDir : subDirs) {
			ret = false;
			for (File currentFile : pathEntities) {
				String b1 = currentFile.getName();
				if (currentFile.isDirectory() && (b1.equals(matchDir))) {
					ret = true;
					break;
				}
			}
			if (!ret) {
				break;
			}
		}
		return ret;
	}

	/**
	 *  join a list of strings with a delimiter
	 * @param List<String> myList 
	 * @param separator
	 * @return
	 */	
    public static String join(List<String> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        String loopDelim = "";
        for(String currItem : s) {
            builder.append(loopDelim);
            builder.append(currItem);
            loopDelim = delimiter;
        }
        return builder.toString();
    }

    /**
    *  @param List<String> to concat
    * @return
    */
   public String makeCsvList(List<String> someList)
   {
       return DiscoverUtils.join(someList, ",");
   }

    /**
     *  @param Set<String> to concat
    * @return
    */
  public String makeCsvList(Set<String> someSet)
  {
      String loopDelim = "";
      String delimiter = ",";
      StringBuilder builder = new StringBuilder();
      for(String currItem : someSet) {
          builder.append(loopDelim);
          builder.append(currItem);
          loopDelim = delimiter;
      }
      return builder.toString();
  }

/*
 * Set the key/value pair in the properties file.
 * If the key is not found in the properties file, it is appended.
 */
  public boolean addProperty(String fileName, String key, String value) throws IOException
  {
	  boolean retVal = false;
	  String outFile = "";
	  StringBuilder outText = new StringBuilder("");
	  String ls = System.getProperty("line.separator");
	  RandomAccessFile propsFileFile = null;
	  int lines = 0;
	  int setCount = 0;
	  File propsFile = new File(fileName);
	  if (!propsFile.canWrite()) {
		return retVal;
	  }
	  try {

		  propsFileFile = new RandomAccessFile(propsFile, "r");

		  while ((outFile = propsFileFile.readLine()) != null) {
			  lines++;
			  if (outFile.startsWith(key + "=") || outFile.startsWith(key + " =")) {
				  outText.append(key + "=" + value + ls);
				  setCount++;
			  }
			  else {
				  outText.append(outFile + ls);
			  }
		  }
		  propsFileFile.close();
		  // While adding the prop we will just append the values to the end
		  if (setCount == 0) {
			  outText.append(key + "=" + value + ls);
			  setCount = 1;
		  }
	  }
	  catch (FileNotFoundException exception) {
		  throw new IOException("File not found:" + propsFile.toString());
	  }
	  catch (IOException exception) {
		  throw new IOException("Error closing stream.");
	  }
	  finally {
		  try {
			  if (propsFileFile != null)
				  propsFileFile.close();
		  }
		  catch (IOException e) {throw new IOException("Error closing stream.");}
	  }

	  if ((lines > 0) && (setCount == 1)) {
		  try {
			  BufferedWriter out = new BufferedWriter(new FileWriter(propsFile));
			  out.write(outText.toString());
			  out.close();
			  retVal = true;
		  }
		  catch (IOException e) {throw new IOException("Error closing stream.");}
	  }
	  return retVal;
  }


}
