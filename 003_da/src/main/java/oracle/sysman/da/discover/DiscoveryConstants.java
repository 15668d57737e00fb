/*
 * Gathers host facts read from system properties, OS flags derived from os.name, product family
 * codes, jar lists, config file paths and a logging properties template. OS_NAME and the two
 * methods are static; all other members are instance fields, read through an instance or a
 * subclass. The OS flags are built in declaration order from OS_NAME, OS_VERSION, OS_ARCH and the
 * PLATFORM environment variable.
 */
package oracle.sysman.da.discover;

import java.io.File;

/**
* DESCRIPTION
* Holds the constants for DiscoveryAgent
*/
public class DiscoveryConstants {

/**
 * Lowercased once so every name check below compares against lowercase text, e.g. "Windows 10"
 * becomes "windows 10".
 */
public static final String OS_NAME    = System.getProperty("os.name").toLowerCase();
public final String OS_VERSION        = System.getProperty("os.version");
public final String OS_ARCH           = System.getProperty("os.arch");
public final String OS_USER           = System.getProperty("user.name");
public final String JAVA_VERSION      = System.getProperty("java.version");
public final String JAVA_HOME         = System.getProperty("java.home");
public final String DISCOVERY_JAVA_HOME     = System.getProperty("java.home");
public final String DISCOVERY_JAVA_VERSION  = System.getProperty("java.specification.version");

public final String FS                = System.getProperty("file.separator");
public final String CP                = System.getProperty("java.class.path");
public final String PS                = System.getProperty("path.separator");
public final String CR                = System.getProperty("line.separator");

public final boolean isAix     = OS_NAME.indexOf("aix")       > -1;
public final boolean isHpUx    = OS_NAME.indexOf("hp-ux")     > -1;
/**
 * OS_ARCH is not lowercased, so this test is case-sensitive against IA64N.
 */
public final boolean isHpIa64  = OS_NAME.indexOf("hp-ux")     > -1
				&& OS_ARCH.indexOf("IA64N")  > -1;
public final boolean isIrix    = OS_NAME.indexOf("irix")      > -1;
/**
 * True for any name containing nix or linux.
 */
public final boolean isLinux   = OS_NAME.indexOf("nix")       > -1
			    	|| OS_NAME.indexOf("linux")    > -1;
/**
 * A "mac os x" name also contains mac, so isMac and isMacX are both true for it.
 */
public final boolean isMac     = OS_NAME.indexOf("mac")       > -1;
public final boolean isMacX    = OS_NAME.indexOf("mac os x")  > -1;
public final boolean isSolaris = OS_NAME.indexOf("solaris")   > -1;
public final boolean isSunOs   = OS_NAME.indexOf("sunos")     > -1;
public final boolean isTru64   = OS_NAME.indexOf("osf1")      > -1;
/**
 * Reads the PLATFORM environment variable; unset or unreadable gives false, and any value
 * containing cygwin in any case gives true.
 */
public static final boolean isCygwin() { String PLAT = ""; try { PLAT = System.getenv("PLATFORM");} catch (Exception e) {}; if (PLAT == null) { PLAT = "NA"; }; if (PLAT.toLowerCase().indexOf("cygwin") > -1) { return true; } return false; } ;

/**
 * Includes isMacX but not isMac; it must stay below the flags it reads, since a forward reference
 * to them in an initializer does not compile.
 */
public final boolean isUnix    = isAix             == true
			    	|| isHpUx           == true
 			    	|| isHpIa64         == true
 			    	|| isIrix           == true
 			    	|| isLinux          == true
 			    	|| isMacX           == true
 			    	|| isSolaris        == true
 			    	|| isSunOs          == true
 			    	|| isTru64          == true
 			    	|| isCygwin()       == true;

/**
 * True when os.name contains window and PLATFORM does not contain cygwin.
 */
public static final boolean isWindowsNT() {
  String PLAT = "";
  try { PLAT = System.getenv("PLATFORM");} catch (Exception e) {};
  if (PLAT == null) { PLAT = "NA"; } ;
  return OS_NAME.indexOf("window") > -1 && PLAT.toLowerCase().indexOf("cygwin") < 0;
}
/**
 * OS_VERSION must equal the string exactly: 6.1 sets isWindows7, while 6.2 sets both isWindows8
 * and isWindows10.
 */
public final boolean isWindows7       = OS_NAME.indexOf("windows") > -1 && "6.1".equals(OS_VERSION) && ! isCygwin();
public final boolean isWindows10      = OS_NAME.indexOf("windows") > -1 && "6.2".equals(OS_VERSION) && ! isCygwin();
public final boolean isWindows8       = OS_NAME.indexOf("windows") > -1 && "6.2".equals(OS_VERSION) && ! isCygwin();
/**
 * Each version flag needs windows in the name and no cygwin, so it can only be true when
 * isWindowsNT() is already true.
 */
public final boolean isWindows        = isWindowsNT() || isWindows7 || isWindows8 || isWindows10;

/** DA Category (Environment) Constants **/
public final String DA_ENV_FULL      = "FULL";
public final String DA_ENV_OCM       = "OCM";
public final String DA_ENV_RDA       = "RDA";
public final String DA_ENV_AGENT     = "AGENT";
public final String DA_ENV_HARDWARE  = "HARDWARE";
/**
 * The value DA_ONLY differs from the field name.
 */
public final String DA_ENV_NONE      = "DA_ONLY";

/** Product families **/
public static enum PF {
  APPLICATION_SERVER,
  APPLICATIONS,
  BUSINESS_UNITS,
  CRM_ON_DEMAND,
  COLLABORATION,
  DATABASE,
  EBUSINESS,
  ENTERPRISE_MANAGER,
  FUSION,
  HEALTH_SCIENCES,
  JD_EDWARDS
};
/**
 * Separator placed between product family parts when they are joined.
 */
public final String PF_SEP              = "_";
/**
 * Zero means no product family was discovered.
 */
public final int PF_NO_PRODUCT          = 0;  // Empty Discovery by Product Family
public final int PF_APPLICATION_SERVER  = 2;
public final int PF_APPLICATIONS        = 1;
public final int PF_BUSINESS_UNITS      = 22;
public final int PF_CRM_ON_DEMAND       = 31;
public final int PF_COLLABORATION       = 4;
public final int PF_DATABASE            = 3;
public final int PF_EBUSINESS           = 29;
public final int PF_ENTERPRISE_MANAGER  = 5;
public final int PF_FUSION_APPLICATIONS = 23;
public final int PF_HEALTH_SCIENCES     = 55;
public final int PF_JD_EDWARDS          = 26;
public final int PF_LINUX_AND_VIRTUAL   = 34;
public final int PF_MYSQL               = 32;
public final int PF_NON_BUGDB           = 24;
public final int PF_OPEN_OFFICE         = 33;
public final int PF_PQA                 = 56;
public final int PF_PEOPLESOFT          = 27;
/**
 * DiscoverSiebelImpl writes this code as the string "30" in its _PRODUCT_FAMILY entry.
 */
public final int PF_SIEBEL_CRM          = 30;
public final int PF_SUN                 = 35;
public final int PF_VALUE_CHAIN         = 28;

/** Jar groups **/
public final String[] JARS15_DA  = new String[] { "dacore.jar", "jsch.jar", "oraclepki.jar", "ojpse.jar", "ojdbc5.jar", "aru.jar", "commons-net.jar", "json-smart-12.jar", "httpservice.jar", "http_client_11116.jar" };
/**
 * Empty on purpose: the OCM environment loads no extra jars.
 */
public final String[] JARS_OCM      = new String[] { }; // ZERO JARS NEEDED BY OCM
public final String[] JARS_AGENT    = new String[] { "dacore.jar",  }; // JUST DA-CORE

/** DA config files **/
public final String  DA_PROPERTIES_FILE  = "config" + File.separator + "da.properties";
public final String  USER_PROPERTIES_FILE= "config" + File.separator + "user.properties";
public final String  WALLET_FILE         = "config" + File.separator + "ewallet.p12";
public final String  DA_LOGGING_PROPERTIES_FILE = "da_logging.properties";
/**
 * Uses FS while its neighbours use File.separator; both come from the platform file separator.
 */
public final String  CUSTOM_MENUS_FILE   = "config"+FS+"custom_menus";
public final String  PLUGIN_REG_FILE     = "da_plugins.properties";
public final String  OVERRIDE_TARGET_MENUS  = "override_target_menus.ini";

// Template for the logging properties
public String  DISCOVERY_LOGGER_PROPERTIES = "" +
"handlers=java.util.logging.FileHandler"                                               + "\n" +
"java.util.logging.FileHandler.append=false"                                           + "\n" +
"java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter"            + "\n" +
"java.util.logging.SimpleFormatter.format=[%1$tm-%1$td-%1$tY %1$tk:%1$tM:%1$tS:%1$tL] %2$s | %4$s | %5$s%6$s%n" + "\n" +
"java.util.logging.FileHandler.limit=5242880"                                          + "\n" +
"java.util.logging.ConsoleHandler.level=ALL"                                           + "\n" +
"java.util.logging.FileHandler.level=%%LOG_LEVEL%%"                                    + "\n" +
"# Set class or package specific log levels:"                                          + "\n" +
"#     ALL (All messages), SEVERE (highest value), WARNING"                            + "\n" +
"#     INFO, CONFIG, FINE, FINER, FINEST (lowest value)"                               + "\n" +
".level=%%LOG_LEVEL%%"                                                                 + "\n" ;

}
