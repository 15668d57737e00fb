package oracle.sysman.da.common;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

import oracle.sysman.da.model.PropertiesManager;

/**
 * DESCRIPTION
 * Holds the constants shared by the DA classes: the OS flags, DA_HOME,
 * DA_OUTPUT and the files DA reads and writes, plus the Debug trace.
 * All members are static; classes extend it to use them unqualified.
 */
public class Constants {

protected static PropertiesManager propertiesManager = null;

/** OS **/
public static final String OS_NAME      = System.getProperty("os.name").toLowerCase();
public static final String OS_VERSION   = System.getProperty("os.version");
public static final String OS_ARCH      = System.getProperty("os.arch");
public static final String OS_USER      = System.getProperty("user.name");
public static final String JAVA_VERSION = System.getProperty("java.version");
public static final String JAVA_HOME    = System.getProperty("java.home");
public static final String FS           = System.getProperty("file.separator");
public static final String CP           = System.getProperty("java.class.path");
public static final Locale LOCALE       = Locale.getDefault();

public static final boolean isAix     = OS_NAME.indexOf("aix")       > -1;
public static final boolean isHpUx    = OS_NAME.indexOf("hp-ux")     > -1;
public static final boolean isIrix    = OS_NAME.indexOf("irix")      > -1;
public static final boolean isLinux   = OS_NAME.indexOf("nix")       > -1
				|| OS_NAME.indexOf("linux")    > -1;
public static final boolean isMac     = OS_NAME.indexOf("mac")       > -1;
public static final boolean isMacX    = OS_NAME.indexOf("mac os x")  > -1;
public static final boolean isSolaris = OS_NAME.indexOf("solaris")   > -1;
public static final boolean isSunOs   = OS_NAME.indexOf("sunos")     > -1;
public static final boolean isTru64   = OS_NAME.indexOf("osf1")      > -1;
public static final boolean isWindows = OS_NAME.indexOf("window")    > -1;
public static final boolean isUnix    = isAix || isHpUx || isIrix || isLinux || isMacX
				|| isSolaris || isSunOs || isTru64;

/** DA_HOME: env DA_HOME, else the working directory **/
public static final String DA_HOME = daHome();

/** DA_OUTPUT: env DA_OUTPUT (da.sh sets it from daenv), else -DDA_OUTPUT, else DA_HOME/output **/
public static String DA_OUTPUT = daOutput();

/** Files under DA_HOME **/
public static final String DA_PROPERTIES_FILE           = DA_HOME + FS + "config" + FS + "da.properties";
public static final String USER_PROPERTIES_DEFAULT_FILE = DA_HOME + FS + "config" + FS + "user.properties.default";
public static final String TARGET_MENUS_FILE            = DA_HOME + FS + "config" + FS + "target_menus.ini";
public static final String REQUIRED_PROPERTIES          = DA_HOME + FS + "config" + FS + "required.properties";
public static final String DA_UPDATES_XML               = DA_HOME + FS + "config" + FS + "da_updates.xml";
public static final String COUNTRY_CODE_PROPERTIES      = DA_HOME + FS + "config" + FS + "country_codes.properties";
public static final String DA_OUTPUT_XSL                = DA_HOME + FS + "menus" + FS + "output.xsl";
public static final String DA_OUTPUT_CSS                = DA_HOME + FS + "menus" + FS + "da.css";

/** Files under DA_OUTPUT (recomputed by resetDA_OUTPUT) **/
public static String USER_PROPERTIES_FILE;
public static String CUSTOM_MENUS_FILE;
public static String OVERRIDE_TARGET_MENUS_FILE;
public static String UPDATES_REGISTRY;
public static String SESSION_PROPERTIES_FILE;
public static String BATCH_PROPERTIES_FILE;
public static String DA_WALLET_PATH;
public static String DA_ENV_FILE;
public static String DA_LOG_FILE;
public static String DA_COLLECTION_LOG;
public static String DA_ATTACHED_FILES;
public static String ASR_LOG_FILE;
static { setOutputFiles(); }

public static final String TEMPDIR                 = System.getProperty("java.io.tmpdir");
public static final String ERROR_MSG_RESOURCE_NAME = "ErrorMsg";
public static final String DA_SH                   = isWindows ? "da.cmd" : "da.sh";
public static final String DA_CLI_PROMPT           = "DA> ";
public static final String HELP_FORMAT_DEFAULT     = "text";

/** Screen sizes (DaCli sets them from the properties) **/
public static int PAGE_SIZE               = 24;
public static int WINDOWS_PAGE_SIZE       = 40;
public static int WINDOWS_CLEAR_PAGE_SIZE = 50;

private static boolean debugOn = isTrue(System.getProperty("DA_DEBUG")) || isTrue(System.getenv("DA_DEBUG"));

private static final Logger logger = Logger.getLogger("oracle.sysman.da");

public Constants()
{
}

private static String daHome()
{
	String val = System.getenv("DA_HOME");
	if (val == null || val.trim().length() == 0) {
		val = System.getProperty("user.dir");
	}
	return val;
}

private static String daOutput()
{
	String val = System.getenv("DA_OUTPUT");
	if (val == null || val.trim().length() == 0) {
		val = System.getProperty("DA_OUTPUT");
	}
	if (val == null || val.trim().length() == 0) {
		val = DA_HOME + FS + "output";
	}
	return val;
}

private static boolean isTrue(String val)
{
	return val != null && (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("on") || val.equalsIgnoreCase("y"));
}

private static void setOutputFiles()
{
	String out = DA_OUTPUT;
	String config = out + FS + "config" + FS;
	String log = out + FS + "log" + FS;
	USER_PROPERTIES_FILE       = config + "user.properties";
	CUSTOM_MENUS_FILE          = config + "custom_menus.ini";
	OVERRIDE_TARGET_MENUS_FILE = config + "override_target_menus.ini";
	UPDATES_REGISTRY           = config + "tools.properties";
	SESSION_PROPERTIES_FILE    = config + "session.properties";
	BATCH_PROPERTIES_FILE      = config + "batch.properties";
	DA_WALLET_PATH             = config;
	DA_ENV_FILE                = config + (isWindows ? "daenv.cmd" : "daenv.sh");
	DA_LOG_FILE                = log + "diagnostic_assistant.log";
	DA_COLLECTION_LOG          = log + "da_collection.log";
	DA_ATTACHED_FILES          = log + "da_attached_files.html";
	ASR_LOG_FILE               = log + "asr.log";
}

/**
 * Sets DA_OUTPUT and the files kept under it.
 */
public static void resetDA_OUTPUT(String daOutput)
{
	DA_OUTPUT = daOutput;
	setOutputFiles();
}

public static String getDaHome()
{
	return DA_HOME;
}

public static boolean isDebugOn()
{
	return debugOn;
}

public static void setDebugOn()
{
	debugOn = true;
}

/**
 * Creates DA_LOG_FILE and its directory when missing.
 */
public static void makeLogFileIfMissing()
{
	File logFile = new File(DA_LOG_FILE);
	if (!logFile.exists()) {
		logFile.getParentFile().mkdirs();
		try {
			logFile.createNewFile();
		} catch (IOException e) {
			logger.warning("Could not create " + DA_LOG_FILE + ": " + e.getMessage());
		}
	}
}

/**
 * Writes a trace line #TRC[Class.method():line] msg when debug is on.
 */
public static void Debug(String msg)
{
	if (!debugOn) {
		return;
	}
	StackTraceElement caller = new Throwable().getStackTrace()[1];
	String className = caller.getClassName();
	className = className.substring(className.lastIndexOf(".") + 1);
	logger.info("#TRC[" + className + "." + caller.getMethodName() + "():" + caller.getLineNumber() + "] " + msg);
}

}
