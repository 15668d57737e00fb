/*
 * Discovers the runtime environment of a command-line tool and writes it as a sourceable env file,
 * DA_OUTPUT/config/daenv.sh or daenv.cmd. main parses the arguments and setupDebug picks a log
 * level. init then resolves DA_HOME and DA_OUTPUT and configures java.util.logging. discoverEnv
 * runs each ProdFamilyProperties discovery class, probes the rda.pl and ccr layouts, unpacks and
 * registers plugins, builds the classpath and passes the collected maps to createEnvFile. All
 * results pass through the shared DiscoverManager, and init must run before any method that logs,
 * because logger24 stays null until then.
 */
package oracle.sysman.da.discover;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import oracle.sysman.da.discover.utils.DiscoverPerl;
import oracle.sysman.da.discover.utils.DiscoverUtils;
import oracle.sysman.da.utils.DirScanner;
import oracle.sysman.da.utils.Stopwatch;
import oracle.sysman.da.utils.StringUtils;

import org.w3c.dom.Document;

/**
 *
 * Command line program that discovers the DA environment (DA_HOME, DA_OUTPUT,<br>
 * RDA, OCM, product families, plugins and classpath) and writes it to a daenv file.<br>
 * <p>
 *
 * ## Notes:<br>
 * Each product family is discovered by loading its DiscoveryInterface class<br>
 * and calling its "discover" method.<br>
 * <p>
 *
 */
public class DaDiscovery extends DiscoverUtils
{

	// values streamed in when running as EM Agent
	private Map emArgsMap=new Hashtable();

	/**
	 * Assigned only in init, so any method that logs throws NullPointerException if it is called
	 * before init.
	 */
	private Logger logger24 = null;

	// Singleton Usage
	public DiscoverManager discoverManager = null;
	// local timer to record all discovery runtime
	private Stopwatch discoverTimer = new Stopwatch();

	/**
	 * Taken once at construction, so every line of the env file carries the same two-digit
	 * month-day-year and 24-hour hour:minute stamp, however long discovery runs.
	 */
	public Date date = new Date();
	public DateFormat dateFormat = new SimpleDateFormat("MM-dd-yy:HH:mm");
	public String current_date = dateFormat.format(date);

	/**
	 * Set to true only by processPluginMenus and read by collectClasspathJars, so plugin jars
	 * reach the classpath only when menus are processed first, as discoverEnv does.
	 */
	public Boolean foundPlugins = false;

	// constructor
	public DaDiscovery()
	{
		// Every setter call in this class writes into this one manager object, which is how values
		// pass between the discovery steps and createEnvFile.
		discoverManager = DiscoverManager.getInstance();
		// Started here and never restarted, so the TOTAL runtime logged later also covers argument
		// parsing, init and plugin handling.
		discoverTimer.start();   // start internal runtime timer

	}

	/**
	 * override constructor
	 * Use to setChangeEnv()
	 * @param changeEnv
	 */
	public DaDiscovery(Hashtable changeEnv)
	{
		discoverManager = DiscoverManager.getInstance();
		// An empty table skips setChangeEnv, so the manager keeps whatever changeEnv it already
		// holds.
		if ( !changeEnv.isEmpty() )
			discoverManager.setChangeEnv(changeEnv);
		discoverTimer.start();   // start internal runtime timer

	}

	/**
	 * <b>ONLY call ONCE per session</b><br>
	 * Use to set some variables of the DiscoverManager
	 * DA_HOME, DA_OUTPUT and the logger
	 *
	 */
	public void init(Hashtable changeEnv)
	{

		// In isEmAgent mode, emagentMode has already set DA_OUTPUT and DA_HOME from streamed
		// values before calling init, so they are not recomputed here.
		if ( ! discoverManager.isEmAgent )
		{
			// Resolved before DA_OUTPUT because getDaOutput takes DA_HOME as its last argument.
			discoverManager.DA_HOME = getDaHome();  // first, so logging can be set up
			discoverManager.DA_OUTPUT = getDaOutput(null, changeEnv, false, discoverManager.DA_HOME);
			discoverManager.setDA_HOME(discoverManager.DA_HOME);
			discoverManager.setDA_OUTPUT(discoverManager.DA_OUTPUT);
		}

		new StringBuilder("");
		creatDaLogFile( discoverManager.getDA_OUTPUT() );

		// Program Logger: one file for all classes log
		String daLogPath= discoverManager.getDA_OUTPUT() + "/log/da_discovery.log";
		String daPropertiesPath= discoverManager.getDA_OUTPUT() + "/log/da_discovery.properties";
		// The text is parsed as a properties file, where a backslash is an escape, so Windows
		// paths get forward slashes; C:\da\out becomes C:/da/out/log/da_discovery.log.
		if (isWindows)
		{
			daLogPath=discoverManager.getDA_OUTPUT().replaceAll("\\\\","/") + "/log/da_discovery.log";
			daPropertiesPath=discoverManager.getDA_OUTPUT().replaceAll("\\\\","/") + "/log/da_discovery.properties";
		}

		// The placeholder is replaced in the shared field itself, so after the first call the text
		// no longer holds %%LOG_LEVEL%% and a second pattern line would be appended, which is why
		// init runs once per session.
		DISCOVERY_LOGGER_PROPERTIES = DISCOVERY_LOGGER_PROPERTIES.replaceAll("%%LOG_LEVEL%%",discoverManager.getDEBUG());
		// For a repeated key the properties loader keeps the later value, so this appended pattern
		// wins over any pattern already in the template.
		DISCOVERY_LOGGER_PROPERTIES += "\njava.util.logging.FileHandler.pattern=" + daLogPath + "\n" ;

		try
		{

			ByteArrayInputStream bis = new ByteArrayInputStream(DISCOVERY_LOGGER_PROPERTIES.getBytes());
			// readConfiguration resets the whole LogManager and applies only this text, so
			// handlers and levels set earlier in the JVM are replaced.
			LogManager.getLogManager().readConfiguration(bis);

		}
		catch(java.io.IOException e)
		{
			// On failure the logging setup is left as it was and init goes on; the user only sees
			// this console line.
			System.out.println("ERROR: Could not setup logger, check permissions on: " + daPropertiesPath);
		}


		// Fetched after readConfiguration so that this logger uses the new level and the file
		// handler.
		logger24 = Logger.getLogger(DaDiscovery.class.getName());
		logger24.info("init() DA Discovery Logger, Using Java Logger Discovery Log=" + daLogPath);
		logger24.info("## DEBUG setting: " + discoverManager.getDEBUG());
		logger24.finer("VALIDATING Debug method to Logger.");

		// The result is only logged; it does not change anything else in init.
		Boolean useExisting = initLog(discoverManager.getDA_OUTPUT());

		// forward slash on purpose
		String daLoggingPropsPath= discoverManager.getDA_OUTPUT() + "/log/da_logging.properties";

		logger24.info("Wrote useExisting=" + useExisting + " da_logging.properties to: " + daLoggingPropsPath);

	}

	/**
	 * initLog() - verify /da_logging.properties, Write if missing
	 * <p>
	 * @return true if an existing da_logging.properties is used
	 */
	public static Boolean initLog(String daOutput)
	{
		// Returns true and leaves the file alone when DA_OUTPUT/log/da_logging.properties is
		// readable, so edits made to it survive rediscovery. Otherwise the file is built from the
		// bundled default plus a FileHandler pattern line.
		Boolean useExisting = false;

		String DEFAULT_ADR_PROPERTIES_PATH = daOutput + "/log/da_logging.properties";
		// A relative path, so it is resolved against the working directory of the JVM.
		String PROPERTIES_PATH = "config/da_logging.properties";
		String DEFAULT_LOGGING_PATH = daOutput + "/log/diagnostic_assistant.log";

		// The relative read path keeps the platform separator, while the written values use
		// forward slashes because the result is parsed as properties text.
		if( OS_NAME.contains("win") )
		{
			PROPERTIES_PATH = "config\\da_logging.properties";
			DEFAULT_ADR_PROPERTIES_PATH = daOutput.replaceAll("\\\\","/") + "/log/da_logging.properties";
			DEFAULT_LOGGING_PATH = daOutput.replaceAll("\\\\","/") + "/log/diagnostic_assistant.log";
		}

		if( new File(DEFAULT_ADR_PROPERTIES_PATH).canRead() )
		{
			useExisting=true;
		}
		else   // create a brand new da_logging file using defaults
		{
			String defaultPropertiesContents = "";

			try
			{
				// If the bundled default cannot be read, the exception is dropped and the new file
				// holds only the pattern line.
				defaultPropertiesContents = DiscoverUtils.readFile(PROPERTIES_PATH);  // default for deployed location (bundle)
			}
			catch(Exception e)
			{
				// no default available, write only the pattern
			}

			// For daOutput /u01/out the line added is
			// java.util.logging.FileHandler.pattern=/u01/out/log/diagnostic_assistant.log.
			defaultPropertiesContents = defaultPropertiesContents + "\njava.util.logging.FileHandler.pattern="+ DEFAULT_LOGGING_PATH + "\n";

			writeFile(DEFAULT_ADR_PROPERTIES_PATH, defaultPropertiesContents);

		}


		return useExisting;
	}


	public void init()
	{
		// An empty table gives getDaOutput no override values.
		init(new Hashtable());  // init with empty values
	}


	/**
	 * <b>printUsage</b> to console<br>
	 */
	private void printUsage()
	{
		// Prints only; main exits with status 0 right after.
		System.out.println("DaDiscovery Command Line \n" +
				"\nUsage: java DaDiscovery [Options] [-?|-h] " +
				"\n" +
				"            -show_env - run for support if problems with da.sh or da.cmd\n" +
				"            -discover_menu - discovers env for da.sh or da.cmd and returns xyz.env\n" +
				"            -discover_menu -force_discover discovers env even if xyz.env exists\n" +
				"            -em_agent - discovers env from EM Agent DA install and returns xyz.env\n" +
				"            disc_log_level={off}|on|screen sets debug options to screen or file\n" +
				"\n" +
				"Examples: java DaDiscovery -discover_menu\n" +
				" java DaDiscovery -force_discover -disc_log_level=on\n" +
				" Windows must quote: da.cmd class discover.DaDiscovery -force \"disc_log_level=on\" \n" +
				"Other Non-required Options: \n" +
				"         -?|-help - this programs help\n"
				);

	}



	/**
	 * <b>detectDaEnvType()</b><br>
	 * Detects RDA and OCM by testing the basic dir structure and access only,<br>
	 * and sets the RDA and OCM values in DiscoverManager.<br>
	 * @return HARDWARE | FULL | RDA | OCM | DA_ONLY
	 */
	private String detectDaEnvType()
	{
		// Probes the filesystem and records the findings on the manager. The rda and ocm flags are
		// only ever set to true here, so the returned type combines these probes with any flags
		// the manager already held.
		String envType = "";
		String oracleHome = "";

		// ORACLE_HOME precedence is the manager's DB home first, then the OS ORACLE_HOME variable,
		// then a service_oracle_home entry in changeEnv, which overrides both.
		if( notEmpty(discoverManager.getDbOracleHome()) )
		{
			oracleHome = discoverManager.getDbOracleHome();
			logger24.finer("CORRECTLY USING DISCOVERED ORACLE_HOME=" + oracleHome);
		}
		// else try OS Environment Var
		else if( isEmpty(oracleHome) && notEmpty(getOsEnvVal("ORACLE_HOME")) )
		{
			oracleHome=getOsEnvVal("ORACLE_HOME");
		}

		// a service oracle_home overrides
		if(  discoverManager.changeEnv.get("service_oracle_home") != null )
		{
			oracleHome = discoverManager.changeEnv.get("service_oracle_home");
			logger24.finer("DaDiscovery().setServiceValues() Setting oracle_home=" + oracleHome);
		}


		// The parent of DA_HOME is used for the sibling layout; DA_HOME /opt/rda/da gives
		// /opt/rda/rda.pl.
		File daHomeFile= new File(discoverManager.DA_HOME);
		String parent = daHomeFile.getParent();
		logger24.finer("findDaEnvType() PARENT of DA_HOME = " + parent);
		// rda.pl next to DA_HOME
		String possRdaFullFile=parent + File.separator + "rda.pl";
		File possRdaFullF=new File(possRdaFullFile);
		// rda.pl below DA_HOME
		String possRdaMiniFull= daHomeFile + File.separator + "rda" + File.separator + "rda.pl";
		File possRdaMiniFullF=new File(possRdaMiniFull);

		logger24.finer("findDaEnvType() About to test RDA_HOME: " + possRdaFullFile);

		// The first readable candidate wins: below DA_HOME, then beside it, then ORACLE_HOME/rda.
		// rdaHome is always set to the directory that holds rda.pl.
		if( possRdaMiniFullF.canRead() )  // prefer the rda below DA_HOME
		{
			logger24.finer("findDaEnvType() OK - can read RDA_HOME Below: " + possRdaMiniFullF);
			discoverManager.setIsRdaSetup(true);
			discoverManager.setRdaHome(possRdaMiniFullF.getParent() );
		}
		else if( possRdaFullF.canRead() )
		{
			logger24.finer("findDaEnvType() OK - can read RDA_HOME Above: " + possRdaFullFile);
			discoverManager.setIsRdaSetup(true);
			discoverManager.setRdaHome(parent);
		}
		else // look into ORACLE_HOME/rda last
		{
			String possRdaFile2=oracleHome + File.separator + "rda" + File.separator + "rda.pl";

			logger24.finer("findDaEnvType() About test RDA_HOME oracleHome/rda for: " + possRdaFile2);
			// Skips the probe when ORACLE_HOME/rda/rda.pl is the same path as the sibling
			// candidate already found unreadable.
			if( ! possRdaFile2.equals(possRdaFullFile))
			{
				File possRdaFile2F=new File(possRdaFile2);

				logger24.finer("About to test for "+ possRdaFile2);
				if( possRdaFile2F.canRead() )
				{
					logger24.finer("findDaEnvType() OK - can read RDA_HOME oracleHome/rda: " + possRdaFile2);
					discoverManager.setIsRdaSetup(true);
					discoverManager.setRdaHome(oracleHome + File.separator + "rda");
				}
				else
				{
					// Nothing is set on this path, so the rda flag keeps its earlier value.
					logger24.finer("\n### TRYING RDA2.2 CANNOT READ: " + oracleHome + File.separator + "rda");
				}
			}
		}

		// OCM is looked for in ORACLE_HOME/ccr and in ORACLE_HOME/../utils/ccr;
		// a setupCCR or emCCR command in its bin dir verifies the presence of OCM
		String possOcmHome=oracleHome + File.separator + "ccr";
		// The second OCM candidate is utils/ccr beside ORACLE_HOME; ORACLE_HOME /u01/db/home gives
		// /u01/db/utils/ccr.
		String utilsOcmHome = null;

		// Only the utils candidate sees this working-directory fallback, since possOcmHome has
		// already been built above.
		if( "".equals(oracleHome) || oracleHome==null)
		{
			oracleHome=System.getProperty("user.dir");
		}


		File daOracleHomeF=new File(oracleHome);

		if (daOracleHomeF != null)
			utilsOcmHome = daOracleHomeF.getParent() + File.separator + "utils" + File.separator + "ccr";


		String possOcmSetupLoc1= possOcmHome + File.separator + "bin" + File.separator + "setupCCR";
		String possOcmFullLoc1= possOcmHome + File.separator + "bin" + File.separator + "emCCR";
		// failover to utils/ccr
		String possOcmSetupLoc2= utilsOcmHome + File.separator + "bin" + File.separator + "setupCCR";
		String possOcmFullLoc2= utilsOcmHome + File.separator + "bin" + File.separator + "emCCR";


		// emCCR is a bat
		if( isWindows )
		{
			possOcmSetupLoc1= possOcmSetupLoc1 + ".exe";
			possOcmFullLoc1= possOcmFullLoc1 + ".bat";
			possOcmSetupLoc2= possOcmSetupLoc2 + ".exe";
			possOcmFullLoc2= possOcmFullLoc2 + ".bat";
		}

		File possOcmFullFile1 = new File(possOcmFullLoc1);
		File possOcmFullFile2 = new File(possOcmFullLoc2);
		File possOcmSetupFile1 = new File(possOcmSetupLoc1);
		File possOcmSetupFile2 = new File(possOcmSetupLoc2);

		logger24.finer("CAN READ possOcmFullFile1 ? " + possOcmFullFile1);
		logger24.finer("CAN READ possOcmFullFile2 ? " + possOcmFullFile2);
		logger24.finer("CAN READ SETUP possOcmSetupFile1 ? " + possOcmSetupFile1);
		logger24.finer("CAN READ SETUP possOcmSetupFile2 ? " + possOcmSetupFile2);


		// Test known different paths
		if( possOcmFullFile1.canRead() )
		{
			discoverManager.setIsOcmSetup(true);
			discoverManager.setIsOcmPresent(true);
			discoverManager.setOcmHome(possOcmHome);
			logger24.finer("Found OCM in "+possOcmFullLoc1);
		}
		else if( possOcmFullFile2.canRead() )
		{
			discoverManager.setIsOcmSetup(true);
			discoverManager.setIsOcmPresent(true);
			discoverManager.setOcmHome(utilsOcmHome);
			logger24.finer("Found OCM in "+possOcmFullLoc2);
		}
		else if( possOcmSetupFile1.canRead() )
		{
			discoverManager.setIsOcmSetup(false);
			discoverManager.setIsOcmPresent(true);
			discoverManager.setOcmHome(possOcmHome);
			logger24.finer("Found OCM in "+possOcmSetupLoc1);
		}
		else if( possOcmSetupFile2.canRead())
		{
			logger24.finer("About to test for "+possOcmSetupLoc1);
			discoverManager.setIsOcmSetup(false);
			discoverManager.setIsOcmPresent(true);
			discoverManager.setOcmHome(utilsOcmHome);
			logger24.finer("Found OCM in "+possOcmSetupLoc2);
		}
		else
		{
			logger24.finer("Could not read any of the paths under: " + oracleHome);
		}

		// HARDWARE needs both a readable directory and DA_HOME equal to this exact string; a
		// DA_HOME with a trailing slash does not match.
		String possible_harwdware = "/usr/lib/rda/da";

		if( new File(possible_harwdware).canRead() && discoverManager.DA_HOME.equals(possible_harwdware) )
		{
			logger24.finer("daEnv is DA_ENV_HARDWARE");
			envType="HARDWARE";
		}
		else if( discoverManager.getIsRdaSetup() && discoverManager.getIsOcmSetup() )
		{
			logger24.finer("daEnv is DA_ENV_FULL");
			envType="FULL";
		}
		else if( discoverManager.getIsRdaSetup() && ! discoverManager.getIsOcmSetup() )
		{
			logger24.finer("daEnv is DA_ENV_RDA");
			envType="RDA";
		}
		else if( ! discoverManager.getIsRdaSetup() && discoverManager.getIsOcmSetup() )
		{
			logger24.finer("daEnv is DA_ENV_OCM");
			envType="OCM";
		}
		else if( ! discoverManager.getIsRdaSetup() && ! discoverManager.getIsOcmSetup() )
		{
			logger24.finer("daEnv is DA_ENV_NONE");
			envType="DA_ONLY";
		}

		logger24.finer("findDaEnv() is returning daEnvType of " + envType);

		return envType;

	}

	/**
	 * <b>collectClasspathJars</b><br>
	 * Collects the jars needed for the classpath: DA_HOME/lib, the OCM jars,<br>
	 * the http client jar, weblogic.jar and plugin jars.<br>
	 * Jars not found are appended to DA_MISSING_CLASSPATH.
	 * @return list of canonical jar paths
	 */
	private ArrayList collectClasspathJars()
	{

		// The result is ordered as DA_HOME/lib jars, OCM jars, the http client jar, the server
		// jar, then plugin jars. discoverEnv joins the list in this order, so on the classpath an
		// earlier jar shadows a later one with the same classes.
		ArrayList classpathOCM = new ArrayList();
		ArrayList classpathArray = new ArrayList();

		// Used as 0/1 flags and reset at the end of each pass, so each jar is judged on its own.
		int foundOCM = 0;
		int foundRDA = 0;
		int foundLib = 0;
		String[] files = null;


		// Dir Location
		String daLibDir = discoverManager.DA_HOME + File.separator + "lib" + File.separator;
		try
		{
			// File.list returns null when the directory is absent or unreadable; the loop below
			// guards against that, and File.list does not guarantee any order.
			files =  new File(daLibDir).list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		for (int i=0; files != null && i<files.length; i++)
		{
			File tFile = new File(daLibDir + files[i]);
			logger24.finer("attempting to locate lib " + daLibDir+files[i]);
			try
			{
				// A jar that is listed but not readable has its bare file name appended to the
				// missing classpath.
				if (tFile.canRead())
				{
					foundRDA = 1;
					logger24.finer("Found "+files[i]+". Adding it to our array");
					classpathArray.add(tFile.getCanonicalPath());

				}
				else
				{
					logger24.finer("Did not find jar file "+files[i]);
				}
				if(foundRDA==0)
				{
					logger24.finer("Could NOT find "+files[i]+" anywhere. Adding to MISSING_CLASSPATH");
					discoverManager.appendToDA_MISSING_CLASSPATH(files[i]);
				}
				foundRDA=0;
			}
			catch(Exception ex)
			{
				logger24.finer(ex.toString());
			}
		}


		File ocmFile;
		// Built from the OCM home set by detectDaEnvType, so this method must run after it.
		String ocmLib = discoverManager.getOcmHome() + File.separator + "lib" + File.separator;
		try
		{

			// Each JARS_OCM name is looked for in DA_HOME/lib, then in the OCM lib directory, then
			// again in DA_HOME/lib after unzipping from rdaHome.
			for (int i = 0; i < JARS_OCM.length; i++)
			{
				File daLibFile = new File(daLibDir+JARS_OCM[i]);
				ocmFile = new File(ocmLib + JARS_OCM[i]);

				// check in the DA library & OCM library directories
				logger24.finer("attempting to locate lib " + JARS_OCM[i]);

				if( daLibFile.canRead() )
				{
					foundOCM = 1;
					logger24.finer("Found "+JARS_OCM[i]+" in DA lib dir. Adding it to our array");
					classpathOCM.add(daLibFile.getCanonicalPath());
					foundLib = 1;     // we found lib
				}
				else if( ocmFile.canRead() )
				{
					foundOCM = 1;
					logger24.finer("Found "+JARS_OCM[i]+" in OCM lib dir. Adding it to our array");
					classpathOCM.add(ocmFile.getCanonicalPath());
					foundLib = 1;     // we found lib
				}
				else if( foundLib != 0 || unzipLibsFromRda(discoverManager.rdaHome, discoverManager.DA_HOME) )
				{
					// bundled jars are unzipped only once
					foundLib = 1;
					logger24.finer("Unzip done; attempting again to locate lib "+JARS_OCM[i]);
					if (daLibFile.canRead())
					{
						foundOCM = 1;
						logger24.finer("Found "+JARS_OCM[i]+" in DA lib dir after unzip. Adding it to our array");
						classpathOCM.add( daLibFile.getCanonicalPath() );
					}
				}

				// Reported by bare jar name, not by path.
				if(foundOCM==0)
				{
					logger24.finer("Could NOT find "+JARS_OCM[i]+" anywhere. Adding to MISSING_CLASSPATH");
					discoverManager.appendToDA_MISSING_CLASSPATH(JARS_OCM[i]);
				}
				foundOCM=0;
			}
		}
		catch (Exception ex)
		{
			logger24.finer(ex.toString());
		}


		// OCM jars are kept in their own list so they land after every DA lib jar.
		classpathArray.addAll(classpathOCM);


		// Built from getMwHome; if the jar is unreadable it is skipped and, unlike the jars above,
		// not reported missing.
		String httpJarPath= discoverManager.getMwHome() + File.separator + "oracle_common" + File.separator + "modules" + File.separator + "com.oracle.http_client.http_client.jar" ;

		File faHttpJar = new File(httpJarPath);

		logger24.finer("Checking for com.oracle.http_client.http_client.jar read: " + httpJarPath);

		try
		{
			if(faHttpJar.canRead())
			{
				logger24.finer("Found HTTP Jar: " + faHttpJar.getAbsolutePath());
				classpathArray.add( faHttpJar.getCanonicalPath() );

			}
		}
		catch (Exception ex)
		{
			logger24.finer(ex.toString());
		}


		// libs from WL_HOME
		String  weblogicFullPath= discoverManager.getWlHome() + File.separator + "server" + File.separator + "lib" + File.separator + "weblogic.jar" ;
		File weblogicJar = new File(weblogicFullPath);

		logger24.finer("Checking for weblogic.jar read: " + weblogicFullPath);

		try
		{
			if(weblogicJar.canRead())
			{
				logger24.finer("Found WLS Jar: " + weblogicJar.getAbsolutePath());
				classpathArray.add( weblogicJar.getCanonicalPath() );

			}
		}
		catch (Exception ex)
		{
			logger24.finer(ex.toString());
		}

		logger24.finer("FoundPlugins:" + foundPlugins);
		if (foundPlugins)
		{
			String pluginDir = discoverManager.DA_OUTPUT +File.separator + "plugins" + File.separator;

			// APPEND plugin library jars if any to DA_CLASSPATH
			ArrayList pluginLibs = getFileList(pluginDir, ".*.jar", true, true, true, true);
			logger24.finer("DaPlugin Jars found in:"+ pluginDir + "\n");

			try
			{

				for (Object jar: pluginLibs)
				{
					Boolean addToPath = true;
					File faPluginJar = new File(jar.toString());
					logger24.finer(faPluginJar.getCanonicalPath() );

					if(faPluginJar.canRead())
					{
						// Some jars are duplicates !
						for (Object existingJar: classpathArray)
						{
							// The match is by substring of the full path, so a plugin x.jar is
							// skipped when any existing entry ends in x.jar, including ax.jar.
							if (existingJar.toString().contains(faPluginJar.getName()))
							{
								addToPath = false;
							}
						}

						if (addToPath)
							classpathArray.add( faPluginJar.getCanonicalPath() );
					}
				}


			}
			catch (Exception e)
			{
				logger24.finer(e.toString());
			}

		}


		return classpathArray;
	}

	/**
	 * hotDeployPlugins() unzips DA_HOME/plugins/*.zip into DA_OUTPUT/plugins
	 * and deletes each zip that was unzipped
	 */
	public void hotDeployPlugins()
	{
		// Zips are taken from DA_HOME/plugins and unpacked into DA_OUTPUT/plugins; discoverEnv
		// calls this before processPluginMenus so the unpacked menus are found.
		String pluginDir = discoverManager.DA_HOME + FS + "plugins";

		List<File> pluginsZips = new ArrayList<File>();

		try
		{
			// A missing or unreadable plugins directory simply means there is nothing to deploy.
			if ( ! new File(pluginDir).canRead() )
				return;   // no directory, cleanly return

			pluginsZips = DirScanner.scan( new File(pluginDir), "*.zip");

			if(! pluginsZips.isEmpty())
			{
				logger24.finer("DA_HOME/plugins Found:"+ pluginsZips.toString() );

				for (File pi: pluginsZips)
				{
					File   faThisPlugin = new File(pluginDir + FS + pi.getPath());

					if( ! faThisPlugin.canRead() )
					{
						logger24.finer("Can't Read plugin.zip:" + faThisPlugin.getPath() );
						continue;  // skip deleting, move to next
					}

					// The zip is deleted only when unZipIntoDirectory reports success, so a failed
					// unzip is tried again on the next discovery.
					Boolean zipped = Boolean.valueOf(unZipIntoDirectory(faThisPlugin.getPath(),discoverManager.DA_OUTPUT + FS + "plugins" ,"ALL"));

					if( zipped  )
					{
						// The delete result is ignored; a zip that cannot be deleted is unzipped
						// again on the next run.
						faThisPlugin.delete();
					}


				}
			}
		}
		catch(Exception e)
		{
			// Any exception silently ends the loop and leaves the remaining zips untouched.
			return;
		}

	}   // end hotDeployPlugins();


	/**
	 * Registers the plugin menu xml files in the custom menus file and
	 * writes the plugin homes and update sources to da_plugins.properties
	 */
	private void processPluginMenus()
	{
		// Both maps are keyed by the upper-cased plugin directory name and are written to
		// da_plugins.properties once all menus are processed.
		Map<String,String> plugin_paths = new HashMap<String,String>();

		Map<String,String> plugin_updates = new HashMap<String,String>();


		String PLUGIN_ID="";
		String PLUGIN_NAME="";
		String PLUGIN_DIR="";
		String PLUGIN_FILE_NAME="";

		String customMenuFile = discoverManager.getDA_OUTPUT() + FS + CUSTOM_MENUS_FILE  + ".ini";

		String pluginDir = discoverManager.getDA_OUTPUT() + FS + "plugins";

		logger24.finer("DaPlugin Menu found in:"+ pluginDir + "\n");

		try
		{
			// Every .xml file under DA_OUTPUT/plugins is treated as a plugin menu.
			ArrayList menuPlugins = getFileList(pluginDir, ".*.xml", true, true, true, true);

			if( ! menuPlugins.isEmpty() )
			{
				// Setting this flag is what later lets collectClasspathJars add plugin jars.
				foundPlugins = true;
				copyOverrideMenus();
			}

			// Read once before the loop; if readFile throws, control jumps to the outer catch and
			// no menu is registered or written.
			String readEnvText = DiscoverUtils.readFile(customMenuFile);

			// add each menu having a title, else log it
			for (Object menu: menuPlugins)
			{
				File   faThisXmlMenu = new File(menu.toString());
				PLUGIN_FILE_NAME=faThisXmlMenu.getCanonicalPath() ;
				// Each menu is parsed; if parsing throws, the outer catch also ends the loop for
				// the remaining menus.
				Document menuDom = getDom( PLUGIN_FILE_NAME );

				// Matched on the canonical path text, so a menu is appended at most once across
				// runs, as a path|title line.
				if( ! readEnvText.contains( PLUGIN_FILE_NAME ) )
				{
					PLUGIN_NAME = getXpathAttribute(menuDom,"//header","title");

					if( notEmpty(PLUGIN_NAME) )
					{
						appendToFile(customMenuFile, PLUGIN_FILE_NAME + "|" + PLUGIN_NAME );
						logger24.finer("Added:"+ PLUGIN_FILE_NAME + "|" + PLUGIN_NAME );

					}
					else
					{
						logger24.finer("Missing title:" + PLUGIN_FILE_NAME + "|" + PLUGIN_NAME );
					}
				}
				else
				{
					logger24.finer("Already Exists:" + PLUGIN_FILE_NAME);
				}


				// plugin home is two levels above the menu file, keyed by that dir name
				String four_levels_down = menu.toString();
				File fFourLevels = new File( four_levels_down );

				String plugin_home_path= fFourLevels.getCanonicalFile().getParentFile().getParent();
				String plugin_home_key=fFourLevels.getCanonicalFile().getParentFile().getParentFile().getName().toUpperCase() + "_PLUGIN_HOME";

				logger24.finer("Adding DA_PLUGIN_HOME:"+ plugin_home_key + "=" + plugin_home_path );
				// Several menus under one plugin directory share a key and write the same value.
				plugin_paths.put(plugin_home_key, plugin_home_path);



				//PLUGIN UPDATES
				String xpathAttribute = getXpathAttribute(menuDom,"//header/updates","source");
				logger24.finer("plugin update source:"+ plugin_home_key + "=" + xpathAttribute);
				// Only sources containing a | are kept; for example "NOTE:123.4|url" becomes
				// "NOTE:123.4#url", splits into NOTE, 123.4, url, and adds the key
				// PLUGIN_NOTE_123_4.
				if( xpathAttribute != null &&  xpathAttribute.contains("|"))
				{
					plugin_updates.put(fFourLevels.getCanonicalFile().getParentFile().getParentFile().getName().toUpperCase() + "_PLUGIN_UPDATE" , xpathAttribute );

					String plugin_note = xpathAttribute.replace("|","#");
					if (plugin_note.contains("NOTE:") && plugin_note.contains("#")   )
					{
						String pi_note = plugin_note.split(":|#")[1];
						plugin_updates.put("PLUGIN_NOTE_"+pi_note.replace(".","_"), plugin_home_path);

					}
				}

			}


			String daPluginProps = pluginDir + FS + "da_plugins.properties";
			// canWrite is false for a file that does not exist, so properties are only added to an
			// existing da_plugins.properties.
			if( new File(daPluginProps).canWrite() )
			{
				for ( Map.Entry<String,String> plug: plugin_paths.entrySet() )
				{
					logger24.finer("DAPLUGIN " + plug.getKey() + "=" + plug.getValue() );
					addProperty(daPluginProps, plug.getKey(), plug.getValue() );
				}

				for ( Map.Entry<String,String> plug: plugin_updates.entrySet() )
				{
					logger24.finer("DAPLUGIN UPDATES " + plug.getKey() + "=" + plug.getValue() );
					addProperty(daPluginProps, plug.getKey(), plug.getValue() );
				}

			}

		}
		catch (Exception e)
		{
			logger24.finer(e.toString());
		}

	}  // end method


	/**
	 * Copies override_target_menus.ini from the plugins into DA_OUTPUT/config, unless one is already there
	 * @return true if DA_OUTPUT/config/override_target_menus.ini is present or was copied
	 */
	private Boolean copyOverrideMenus()
	{
		// An existing DA_OUTPUT/config copy is kept. Otherwise every override file found under
		// plugins is copied onto the same target, so the last successful copy wins.
		String pluginDir = discoverManager.DA_OUTPUT + File.separator + "plugins" + File.separator;
		File overrideMenus = new File(discoverManager.DA_OUTPUT + FS + "config" + FS + "override_target_menus.ini");
		boolean copied = false;

		try
		{
			if( overrideMenus.canRead() )
			{
				copied = true;
			}
			else
			{
				for (Object menu: getFileList(pluginDir, "override_target_menus.ini", true, true, true, true))
				{
					try
					{
						copyFile(new File((String) menu), overrideMenus);
						copied = true;
					}
					catch (IOException e)
					{
						// try the next one
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any other exception returns false even if an earlier copy succeeded.
			copied = false;
		}

		return copied;
	}


	/**
	 * Writes DA_OUTPUT/config/daenv.sh (daenv.cmd on Windows) from the discovered values
	 * @param listMap one map of discovered values per product family
	 * @return path of the env file, or its non comment lines in EM Agent mode
	 */
	private String createEnvFile(ArrayList<Map> listMap)
	{
		logger24.info("createEnvFile top with productFamaily listMap");

		// The defaults produce sh syntax with KEY="value" lines. Windows outside agent mode
		// switches to set, REM and unquoted values, because set would keep the quotes as part of
		// the value.
		String setPrefix = "";
		String commentPrefix = "## ";
		String lineSep = System.getProperty("line.separator");
		String daEnvFileName = "";
		String quote = "\"";
		StringBuilder sb = new StringBuilder();

		logger24.finer("DA_OUTPUT=" + discoverManager.DA_OUTPUT);

		File daEnvFile;
		try
		{
			// In agent mode a daenv.sh with quoted values is written even on Windows, and the
			// quotes are stripped before it is returned.
			if( isWindows && ! discoverManager.isEmAgent )
			{
				setPrefix = "set ";
				commentPrefix = "REM ";
				quote = "";   // set does not want quotes around values
				daEnvFile = new File(discoverManager.DA_OUTPUT + File.separator + "config" + File.separator + "daenv.cmd");
			}
			else
			{
				daEnvFile = new File(discoverManager.DA_OUTPUT + File.separator + "config" + File.separator + "daenv.sh");
			}
			daEnvFileName = daEnvFile.getAbsolutePath();
			logger24.info("createEnvFile daEnvFileName=" + daEnvFileName);
		}
		catch (Exception e)
		{
			logger24.severe("createEnvFile Unable to create temp file " + daEnvFileName);
			// The returned text starts with ERROR: instead of a path, and the caller prints it as
			// is.
			return "ERROR: Unable to create temp file " + daEnvFileName;
		}

		if( daEnvFile != null )
		{
			if( isWindows )
				sb.append("@echo off" + lineSep);

			sb.append(commentPrefix + "Dynamically created DA env settings on: " + current_date + lineSep);
			sb.append(lineSep);
			// Gives lines such as DA_HOME="/opt/da" on Unix and set DA_HOME=C:\da on Windows.
			sb.append(setPrefix + "DA_DISCOVER_DATE=" + quote + current_date + quote + lineSep);
			sb.append(setPrefix + "DA_HOME=" + quote + discoverManager.DA_HOME + quote + lineSep);
			sb.append(setPrefix + "DA_OUTPUT=" + quote + discoverManager.DA_OUTPUT + quote + lineSep);
			sb.append(setPrefix + "DA_OUTPUT_ERRORS=" + quote + discoverManager.getOsTasksError() + quote + lineSep);
			sb.append(setPrefix + "DISCOVER_JAVA_VERSION=" + quote + DISCOVERY_JAVA_VERSION + quote + lineSep);
			sb.append(setPrefix + "DISCOVER_JAVA_HOME=" + quote + DISCOVERY_JAVA_HOME + quote + lineSep);
			sb.append(setPrefix + "JAVA_HOME=" + quote + DISCOVERY_JAVA_HOME + quote + lineSep);

			// True whenever the manager holds any changeEnv entries, which come from the Hashtable
			// constructor.
			if( ! discoverManager.changeEnv.isEmpty() )
				sb.append(setPrefix + "DA_SERVICE_REDISCOVERED=" + quote + "true" + quote + lineSep);
			else
				sb.append(setPrefix + "DA_SERVICE_REDISCOVERED=" + quote + "false" + quote + lineSep);

			sb.append(setPrefix + "DA_ENV=" + quote + discoverManager.getDaEnv() + quote + lineSep);

			if( notEmpty(discoverManager.getONDEMAND_DA_OUTPUT()) )
				sb.append(setPrefix + "ONDEMAND_DA_OUTPUT=" + quote + discoverManager.getONDEMAND_DA_OUTPUT() + quote + lineSep);

			sb.append(setPrefix + "PLATFORM=" + quote + getPlatform() + quote + lineSep);
			sb.append(setPrefix + "HOSTNAME=" + quote + getHostName() + quote + lineSep);
			sb.append(setPrefix + "RDA_HOME=" + quote + discoverManager.getRdaHome() + quote + lineSep);
			sb.append(setPrefix + "IS_RDA_SETUP=" + quote + discoverManager.getIsRdaSetup() + quote + lineSep);
			sb.append(setPrefix + "CCR_HOME=" + quote + discoverManager.getOcmHome() + quote + lineSep);
			sb.append(setPrefix + "IS_OCM_PRESENT=" + quote + discoverManager.getIsOcmPresent() + quote + lineSep);
			sb.append(setPrefix + "IS_OCM_SETUP=" + quote + discoverManager.getIsOcmSetup() + quote + lineSep);

			if( isWindows && notEmpty(getPowerShellVersion()) )
				sb.append(setPrefix + "POWERSHELL=" + quote + getPowerShellVersion() + quote + lineSep);

			sb.append(lineSep);

			// comma separated lists of the product families and products
			int familyCount = 0;
			// A key containing _PRODUCT_FAMILY or ending in _PRODUCTS adds its value to a comma
			// list across all maps. DATABASE_PRODUCT_FAMILY=DB followed by EM_PRODUCT_FAMILY=EM
			// gives DB,EM; a key that matches both counts only as a family.
			int productsCount = 0;
			StringBuilder familyList = new StringBuilder();
			StringBuilder productsList = new StringBuilder();

			for (Map map: listMap)
			{
				for (String key: (Set<String>) map.keySet())
				{
					Object value = map.get(key);
					if( key.indexOf("_PRODUCT_FAMILY") >= 0 )
					{
						if( ++familyCount == 1 )
						{
							familyList.append(value);
							continue;
						}
						familyList.append("," + value);
						continue;
					}
					if( key.endsWith("_PRODUCTS") )
					{
						if( ++productsCount == 1 )
						{
							productsList.append(value);
							continue;
						}
						productsList.append("," + value);
					}
				}
			}

			String dbOracleHome = "";
			String emOracleHome = "";
			String ebsOracleHome = "";
			String perlOracleHome = "";

			sb.append(commentPrefix + "Product Family env settings" + lineSep);

			if( familyCount > 0 )
			{
				logger24.finer("Adding PRODUCT_FAMILY_LIST: " + familyList.toString());
				sb.append(setPrefix + "PRODUCT_FAMILY_LIST=" + quote + familyList.toString() + quote + lineSep);
			}
			if( productsCount > 0 )
			{
				logger24.finer("Adding PRODUCTS_LIST: " + productsList.toString());
				sb.append(setPrefix + "PRODUCTS_LIST=" + quote + productsList.toString() + quote + lineSep);
			}

			// Every key of every map is written, including those already in the lists, with an
			// empty comment line before each non-empty map. Values are cast to String.
			for (Map map: listMap)
			{
				if( map != null && map.size() > 0 )
					sb.append(commentPrefix + lineSep);

				for (String key: (Set<String>) map.keySet())
				{
					String value = (String) map.get(key);
					sb.append(setPrefix + key + "=" + quote + value + quote + lineSep);

					// If several maps carry the same key, the later map's value is kept.
					if( key.equals("DATABASE_ORACLE_DATABASE_ORACLE_HOME") )
						dbOracleHome = value + "";
					if( key.equals("ENTERPRISE_MANAGER_ORACLE_EMD_ORACLE_HOME") )
						emOracleHome = value + "";
					if( key.equals("APPLICATION_SUITE_ORACLE_EBS_ORACLE_HOME") )
						ebsOracleHome = value + "";
				}
			}

			// ORACLE_HOME used to find perl: EBS, then DB, then EM
			if( notEmpty(ebsOracleHome) )
				perlOracleHome = ebsOracleHome;
			else if( notEmpty(dbOracleHome) )
				perlOracleHome = dbOracleHome;
			else if( notEmpty(emOracleHome) )
				perlOracleHome = emOracleHome;

			// The discoverPerl output is appended verbatim as env lines.
			StringBuilder perlEnv = new DiscoverPerl().discoverPerl(perlOracleHome);
			sb.append(lineSep + perlEnv);

			ArrayList perlExeLines = StringUtils.getMatchLinesFromString(perlEnv.toString(), ".*PERL_EXE=.*");

			String exportPrefix = "export ";
			if( isWindows )
				exportPrefix = "set ";

			// The PATH line is added only when there is exactly one PERL_EXE line; none or several
			// leave PATH alone.
			if( perlExeLines.size() == 1 )
			{
				// Strips the set or export prefix, so "export PERL_EXE=/usr/bin/perl" yields
				// /usr/bin/perl.
				String perlExe = ((String) perlExeLines.get(0)).replaceAll("set PERL_EXE=", "")
						.replaceAll("export PERL_EXE=", "").replaceAll("PERL_EXE", "");
				logger24.finer(commentPrefix + " FOUND PERL PATH: " + perlExe + lineSep);

				// The PATH of this JVM's environment is written into the file, not a reference to
				// the shell's PATH.
				String osPath = System.getenv("PATH");
				logger24.finer(commentPrefix + " OS PATH: " + osPath + lineSep);

				if( StringUtils.notEmpty(perlExe) )
				{
					// add the perl dir to PATH if not there yet
					File perlExeFile = new File(perlExe);
					// With PATH /usr/bin:/bin and perl at /opt/perl/bin/perl, this writes
					// PATH=/usr/bin:/bin:/opt/perl/bin, using PS as the separator. The check is a
					// substring test, so a directory already inside any PATH entry is skipped.
					if( perlExeFile != null && perlExeFile.canRead() && perlExeFile.getParentFile().canRead()
							&& ! osPath.contains(perlExeFile.getParent()) )
					{
						sb.append(exportPrefix + "PATH=" + osPath + PS + perlExeFile.getParent() + lineSep);
					}
					else
					{
						logger24.finer(commentPrefix + " INFO: Skip adding, already in PATH: " + perlExeFile.getParent() + lineSep);
					}
				}
			}

			// DA_CLASSPATH is filled by discoverEnv before this method is called.
			sb.append(setPrefix + "CLASSPATH=" + quote + discoverManager.getDA_CLASSPATH() + quote + lineSep);

			// On Unix, semicolons in the missing list become colons, the sh path separator.
			if( isUnix )
				sb.append(setPrefix + "MISSING_CLASSPATH=" + quote
						+ discoverManager.getDA_MISSING_CLASSPATH().replaceAll(";", ":") + quote + lineSep);
			else
				sb.append(setPrefix + "MISSING_CLASSPATH=" + quote + discoverManager.getDA_MISSING_CLASSPATH() + quote + lineSep);

			if( isUnix )
			{
				sb.append("\nexport DA_DISCOVER_DATE DA_HOME DA_OUTPUT JAVA_VERSION " + lineSep);
				sb.append("export DA_ENV DA_SERVICE_REDISCOVERED PRODUCT_HOME PRODUCT_FAMILY" + lineSep);
				sb.append("export PRODUCT_FAMILY_LIST PRODUCTS_LIST" + lineSep);
				sb.append("export PLATFORM HOSTNAME RDA_HOME IS_RDA_SETUP " + lineSep);
				sb.append("export CCR_HOME IS_OCM_PRESENT IS_OCM_SETUP" + lineSep);

				if( notEmpty(discoverManager.getONDEMAND_DA_OUTPUT()) )
					sb.append("export ONDEMAND_DA_OUTPUT" + lineSep);

				// two keys per export line
				for (Map map: listMap)
				{
					// Keys are exported two per line: keys A, B and C give "export A B" and then
					// "export C".
					int keyCount = 0;
					for (Object key: map.keySet())
					{
						if( keyCount != 0 && keyCount % 2 != 0 )
							sb.append(" " + key);
						else
							sb.append("\nexport " + key);
						keyCount++;
					}
					if( keyCount > 0 )
						sb.append(lineSep);
				}

				sb.append("export CLASSPATH MISSING_CLASSPATH" + lineSep);
				sb.append(lineSep);
				// Sourcing the file sets the shell's umask so later files are created owner-only.
				sb.append("umask 077" + lineSep);
			}

			String envContents = "";
			try
			{
				// FileWriter replaces any existing file. On IOException the trace is printed and
				// the path is still returned.
				BufferedWriter writer = new BufferedWriter(new FileWriter(daEnvFileName));
				envContents = sb.toString();
				writer.write(envContents);
				writer.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// EM Agent gets the values instead of the file name
			if( discoverManager.isEmAgent )
			{
				DiscoverUtils du = new DiscoverUtils();
				String fileText = "";
				try
				{
					fileText = du.readNonCommentLines(daEnvFileName);
				}
				catch (Exception e)
				{
					// returns empty values
				}
				daEnvFileName = fileText.replaceAll(quote, "");
			}

			logger24.finer("#### FINAL DAENV OUTPUT FILE:\n" + envContents);
		}

		return daEnvFileName;
	}


	/**
	 * <b>discoverEnv</b> discovers the ENV, sets DiscoverManager values and writes the daenv file<br>
	 * <p>
	 * @param listMap - product family names to discover, null or empty for all
	 * @return the daenv file
	 */
	public String discoverEnv(ArrayList<String> listMap)
	{
		String daEnv = "";

		logger24.finer("discoverEnv - Could not find or read daenv.sh|cmd file or force=true, do discovery");


		// Agent mode fixes the values instead of probing: rdaHome is the parent of DA_HOME, there
		// is no OCM, and the env type is AGENT.
		if( discoverManager.getIsEmAgent() )
		{
			logger24.info("discoverEnv for em since getIsEmAgent()=true");
			// EM Agent: RDA is the parent of DA_HOME, no OCM
			discoverManager.setIsRdaSetup(true);
			File daHomeF=new File(discoverManager.getDA_HOME());
			discoverManager.setRdaHome(daHomeF.getParent());
			discoverManager.setIsOcmSetup(false);
			discoverManager.setIsOcmPresent(false);
			discoverManager.setOcmHome("");
			discoverManager.setDaEnv("AGENT");
		}


		// Runs before detectDaEnvType, whose first ORACLE_HOME choice is the manager's
		// getDbOracleHome.
		ArrayList srlist = discoverProductFamily(listMap);

		logger24.finer("\n## discoverProductFamily mao size: " + srlist.size() );


		if ( ! discoverManager.getIsEmAgent() )
		{

			logger24.info("discoverEnv in normal mode or non-EmAgent() env");
			daEnv = detectDaEnvType();
			discoverManager.setDaEnv(daEnv);

		}

		// A failure is only logged; discovery goes on and the error text ends up in
		// DA_OUTPUT_ERRORS.
		if ( performOSTasks(discoverManager.DA_OUTPUT) == false )
			logger24.finer("ERROR: Could not create DA_OUTPUT directories: " + discoverManager.getOsTasksError());


		// The order matters: hot deploy unzips plugins, menu processing sets foundPlugins, and
		// collectClasspathJars reads that flag.
		hotDeployPlugins();
		processPluginMenus();

		ArrayList fileList = collectClasspathJars();

		logger24.finer("\n## findJarFiles() " + fileList.size());
		// Joins with PS; for [a.jar, b.jar] the result is a.jar, PS, b.jar. An empty list leaves
		// DA_CLASSPATH as it was.
		for (int i=0; i<fileList.size(); i++)
		{
			if (i==0)
				discoverManager.DA_CLASSPATH=fileList.get(i).toString();
			else
				discoverManager.DA_CLASSPATH=discoverManager.DA_CLASSPATH + PS + fileList.get(i).toString();
		}

		String daEnvFile = createEnvFile(srlist);

		logger24.finer("daEnvType is " + discoverManager.getDaEnv());

		logger24.finer("discoverMenuEnv is returning: " + daEnvFile);

		// runtime since construction
		logger24.finer("################ TOTAL DaDiscovery Time: " + discoverTimer.getElapsedMsec() +" msecs ################");
		logger24.info("## TOTAL DaDiscovery RUNTIME[" + discoverTimer.getElapsedMsec() +" ms]");

		return daEnvFile;
	} // end method



	/**
	 * Runs the discovery classes defined in the ProdFamilyProperties enum<br>
	 * <p>
	 * @param productFamilyList - product family names to run, null or empty for all
	 * @return a list with the Map returned by each discovery class
	 */
	public ArrayList<Map> discoverProductFamily(ArrayList<String> productFamilyList)	{
		// Families run in enum declaration order, which is also the order their blocks appear in
		// the env file.
		ArrayList<Map> tempArrayList = new ArrayList<Map>();
		Map tempMap = null;

		Stopwatch discoveryTimer = new Stopwatch();

		for (ProdFamilyProperties pfp: ProdFamilyProperties.values())
		{

			discoveryTimer.start();

			// skip families not asked for
			if ( productFamilyList != null && productFamilyList.size() > 0   &&  productFamilyList.toString().indexOf(pfp.name()) < 0 )
			{
				continue;
			}


			// A class that fails to load yields null; that family adds no map and only a SEVERE
			// entry is logged.
			DiscoveryInterface di = loadDiscovery(pfp.discClass);
			if ( di != null)
			{
				logger24.finer( "################ DaDiscovery calling: " + pfp.name + " (running msec) ################" );

				try
				{
					// An exception from discover() is logged below and that family adds no map.
					tempMap = di.discover();
					tempArrayList.add(tempMap);


					//Some Debug output
					if (! discoverManager.DISC_LOG_LEVEL.equals("off")    )
					{
						logger24.finer("\nShow Returned Map: " );

						for (Object valObj: tempMap.keySet() )
						{
							logger24.finer("  " + valObj  +"=" + tempMap.get(valObj) );
							if (  valObj.equals("DATABASE_ORACLE_DATABASE_ORACLE_HOME")  )
								logger24.finer("CCR Base DB ORACLE_HOME=" + tempMap.get(valObj) );
						}

					}
					logger24.info(".. Total " + pfp.discClass.replaceAll("oracle.sysman.da.discover.","") + "  RUNTIME[" + discoveryTimer.getElapsedMsec() +" ms]");


				}
				catch(Exception e)
				{
					logger24.log(Level.SEVERE, pfp.discClass + " Class discover() method Exception. ", e);
				}
			}

		}

		return tempArrayList;

	}

	/**
	 * <b>discoverEnv</b> for all product families
	 */
	public String discoverEnv()
	{
		return discoverEnv(null);
	}


	/** If env file does not exist or cannot be read, returns empty String
	 * <p>
	 * @return path of the existing daenv file
	 */
	public String existingDaEnvFile()
	{
		// Returns an empty string, not null, when the file is absent or unreadable; callers test
		// against "".
		File faEnvFile;
		String daEnvFilePath = null;
		String daEnvContents="";

		try
		{

			if(isWindows)
				daEnvFilePath= discoverManager.DA_OUTPUT + File.separator + "config" + File.separator  + "daenv.cmd";
			else
				daEnvFilePath= discoverManager.DA_OUTPUT + File.separator + "config" + File.separator  + "daenv.sh";

			faEnvFile= new File(daEnvFilePath);

			if(  ! faEnvFile.canRead() )
				daEnvFilePath="";
		}
		catch(Exception e)
		{
			return "";
		}

		return daEnvFilePath;

	}

	/**
	 * <b>loadDiscovery</b><br>
	 * @param classImpl must be a fully qualified class name
	 * @return the instance, or null if it could not be loaded
	 */
	public DiscoveryInterface loadDiscovery(String classImpl)
	{
		DiscoveryInterface di = null;
		try
		{
			// Needs a public no-argument constructor. Only the three exceptions below are caught,
			// so a loaded class that is not a DiscoveryInterface throws ClassCastException to the
			// caller.
			di=(DiscoveryInterface) Class.forName(classImpl).newInstance();

		}
		catch(ClassNotFoundException cnfe)
		{
			logger24.log(Level.SEVERE, classImpl + " Class not found. ",cnfe);
		}
		catch(InstantiationException ie)
		{
			logger24.log(Level.SEVERE, classImpl + " Class Instantiaion problem. ",ie);
		}
		catch(IllegalAccessException iae)
		{
			logger24.log(Level.SEVERE, classImpl + " Class Access problem. ",iae);
		}

		return di;
	}


	/**
	 * <b>emagentMode</b> discovers with the values streamed in by the EM Agent
	 * and prints the env values
	 * @param force_discover discover even if a daenv file exists
	 */
	public void emagentMode(Boolean force_discover)
	{

		try
		{
			discoverManager.setIsEmAgent(true);
			discoverManager.setDaEnv("AGENT");

			// Fills emArgsMap from the streamed input; the returned flag decides whether discovery
			// runs at all.
			boolean isEM_AGENT_ENV = readAndLoadProperties(false,this.emArgsMap);

			if (this.emArgsMap != null) discoverManager.setEmEnvMap(this.emArgsMap);
			else System.out.println(" streamArgsMap =NULL");


			if ( isEM_AGENT_ENV )
			{

				// DA_OUTPUT comes from the streamed values, with "." passed as the DA_HOME
				// argument.
				discoverManager.DA_OUTPUT = getDaOutput(this.emArgsMap,null,true,".");
				discoverManager.setDA_OUTPUT(discoverManager.DA_OUTPUT);
				discoverManager.setDA_HOME(getDaHome());
				// Runs after setIsEmAgent, so init keeps the DA_HOME and DA_OUTPUT just set
				// instead of recomputing them.
				init();    // sets the log


				logger24.finer("#DaDiscovery setting DA_OUTPUT to:  " + discoverManager.DA_OUTPUT);
				logger24.finer("#DaDiscovery setting DA_HOME to:  " + getDaHome());
				logger24.finer("START DISCOVERY: force_discover = " + force_discover);

				String daEnvFile = existingDaEnvFile();

				// An existing file is printed unless forced; on Windows the empty pattern leaves
				// the text unchanged.
				if ( ! "".equals(daEnvFile) && ! force_discover  )
				{
					DiscoverUtils du = new DiscoverUtils();
					String fileText="";
					try
					{
						fileText=du.readNonCommentLines(daEnvFile);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					String nonQuote="\"";
					if( isWindows ) nonQuote = "";

					fileText = fileText.replaceAll(nonQuote, "");
					System.out.println( fileText );
				}
				else
				{
					// In agent mode discoverEnv returns the env lines themselves, so the values
					// are printed rather than a path.
					daEnvFile = discoverEnv();
					System.out.println( daEnvFile );
				}


			}
			else
			{
				// Errors go to stdout as DA_OUTPUT_ERRORS= lines, the same key format as the env
				// output.
				System.out.println("DA_OUTPUT_ERRORS=Could not process without streamed values like ADR_HOME & ADR_BASE SETUP.");

			}

		}
		catch (Exception e)
		{
			System.out.println("DA_OUTPUT_ERRORS=" + e.toString() );
		}

	}



	/**
	 * <b>Debug Option</b><br>
	 * Log level from, in order: the DISC_LOG_LEVEL system property,<br>
	 * the disc_log_level argument, the DISC_LOG_LEVEL environment variable<br>
	 *             &nbsp;&nbsp;ON   sets ALL<br>
	 *
	 */
	public void setupDebug()
	{
		setupDebug(new HashMap<String, String>());
	}

	/**
	 * The first source that is set wins: system property, then argument, then environment
	 * variable. The value is matched case-insensitively, "on" maps to ALL, and an unknown value
	 * leaves DEBUG unchanged; disc_log_level=finer gives FINER.
	 */
	public void setupDebug(HashMap<String, String> argsMap)
	{
		String DEBUG_OPT = "";

		ArrayList<String> logLevels = new ArrayList<String>();

		logLevels.add("SEVERE")  ;
		logLevels.add("WARNING");
		logLevels.add("INFO")	;
		logLevels.add("FINE")	;
		logLevels.add("FINER")	;
		logLevels.add("FINEST")	;
		logLevels.add("ALL")	;
		logLevels.add("OFF");
		logLevels.add("ON");   // "on" = ALL

		if( System.getProperty("DISC_LOG_LEVEL") != null )
		{
			DEBUG_OPT = System.getProperty("DISC_LOG_LEVEL");
		}
		else if( argsMap.containsKey("disc_log_level") )
		{
			DEBUG_OPT = argsMap.get("disc_log_level");
		}
		else if( System.getenv("DISC_LOG_LEVEL") != null )
		{
			DEBUG_OPT = System.getenv("DISC_LOG_LEVEL");
		}

		//Validate
		if(notEmpty(DEBUG_OPT) && logLevels.contains(DEBUG_OPT.toUpperCase()))
		{
			if( "on".equals(DEBUG_OPT.toLowerCase()) )
				discoverManager.setDEBUG("ALL");
			else
				discoverManager.setDEBUG(DEBUG_OPT.toUpperCase());
		}

	} // end method



	public static void main(String[] args)
	{


		DaDiscovery dd = new DaDiscovery();

		int testMode = 0;  // on for offline testing

		boolean force_discover=false;


		if( testMode!=0)
		{ args = new String[] {"-discover_menu","-force_discover","disc_log_level=WARNING" }; }


		// main calls setupDebug before init so that init writes the chosen level into the logging
		// properties.
		HashMap argsMap = StringUtils.makeArgsHashmap(args);


		// No arguments, no parsed options, or any help key prints usage and exits with status 0.
		if( args.length<1 || argsMap.isEmpty()  || argsMap.containsKey("help") || argsMap.containsKey("h") || argsMap.containsKey("?") )
		{
			dd.printUsage();
			System.exit(0);
		}


		dd.setupDebug(argsMap);


		// Prints two values without calling init, so nothing is logged on this path.
		if(      argsMap.containsKey("show_env")      )
		{

			String DA_JAVA_HOME = dd.getOsEnvVal("JAVA_HOME");
			System.out.println("JAVA_HOME=" + DA_JAVA_HOME);
			String daOutput = dd.getDaOutput(null,null,false,".");
			System.out.println("DA_OUTPUT=" + daOutput);
		}
		else if(  argsMap.containsKey("list_product_families")  )
		{
			System.out.println("\nid, name, description");
			for ( ProdFamilyProperties pfp: ProdFamilyProperties.values())
			{
				System.out.println("" + pfp.id + ", " + pfp.name + ", " + pfp.discClass);
			}
		}
		else if( argsMap.containsKey("discover_menu") || argsMap.containsKey("force") ||  argsMap.containsKey("force_discover") )
		{


			if( argsMap.containsKey("force") || argsMap.containsKey("force_discover") )  force_discover=true;

			dd.init();
			dd.logger24.info("Discoverying with force_discover: " + force_discover);


			String daEnvFile = dd.existingDaEnvFile();

			// With no env file, discovery runs. With one, it runs again only when forced, and only
			// the forced run prints the Updated prefix; otherwise the existing path is printed.
			if ( "".equals(daEnvFile) )
			{
				dd.logger24.info("No daenv, run disccoverEnv() file="+ daEnvFile);
				System.out.println( dd.discoverEnv() );
			}
			else if ( force_discover  )
			{
				dd.logger24.info("force_discover, run discoverEnv() ");
				daEnvFile = dd.discoverEnv();
				System.out.println( "Updated Discovery file: " + daEnvFile );
			}
			else
			{
				dd.logger24.info("Existing daenv file: " + daEnvFile);

				// discoverEnv() is not called, so create the DA_OUTPUT directories here
				if ( dd.performOSTasks(dd.discoverManager.DA_OUTPUT) == false )  dd.logger24.finer("ERROR: Could not create DA_OUTPUT directories: " + dd.discoverManager.getOsTasksError());

				dd.logger24.info("## TOTAL DaDiscovery, existing file RUNTIME[" + dd.discoverTimer.getElapsedMsec() +" ms]");

				System.out.println(daEnvFile);

			}


		}
		else if( argsMap.containsKey("discover_test") )
		{

			// Set before init so discovery classes that check DISC_LOG_LEVEL dump their maps; the
			// env file is not written on this path.
			dd.discoverManager.DISC_LOG_LEVEL="on";

			System.out.println("Disc Test");
			dd.init();

			for ( ProdFamilyProperties pfp: ProdFamilyProperties.values() )
			{
				dd.logger24.finer("\n####### " + pfp.name() + ": PF Data: " + "\n      PF ID: " + pfp.id  + "\n       NAME: " + pfp.name  + "\n  DISCCLASS: " + pfp.discClass);

				// Loading failures are logged through logger24, so while it is OFF they are hidden
				// and a failed class is just skipped.
				dd.logger24.setLevel(Level.OFF);   // quiet while loading
				DiscoveryInterface di = dd.loadDiscovery(pfp.discClass);
				dd.logger24.setLevel(Level.SEVERE);


				if( di != null)
				{
					System.out.println("\n## Loaded " + pfp.discClass);
					System.out.println("\n## " + di.getHelp() );
					System.out.println("\n## Version: " + di.getVersion());
					System.out.println("\n## discover: " + di.discover() );
				}


			}

		}
		else if( argsMap.containsKey("em_agent")  )
		{
			// force_discover is only set in the discovery branch, so here it is false and an
			// existing env file is reused.
			dd.discoverManager.setIsEmAgent(true);
			dd.emagentMode(force_discover);
		}

	}  // end Main


}
