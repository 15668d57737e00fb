/*
 * Finds an installed SIEBEL_SERVER product on the host and returns its homes, OS version and
 * bundled JDK as a map of SIEBEL_SERVER_-prefixed properties. discover() first picks up EM
 * environment values when DiscoverManager reports an agent run. It then gets the inventory
 * directory from OracleInventoryUtil, scans inventory.xml for a HOME line carrying a core version,
 * and looks for server homes through registry keys or the SIEBEL_ROOT of running processes. The
 * siebelDetected flag gates both the JDK lookup and every map entry. The inventory directory is
 * shared through the inventoryDir field and its accessors.
 */
package oracle.sysman.da.discover;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.da.discover.utils.DiscoverUtils;
import oracle.sysman.da.utils.OracleInventoryUtil;

/*
* DESCRIPTION
* Discovery Agent discovery code for Siebel.
*/

public class DiscoverSiebelImpl extends DiscoverUtils implements DiscoveryInterface {

  /**
   * Prefix of every key put in the result map, e.g. SIEBEL_SERVER_SERVER_HOME.
   */
  private final String siebelServerKey = "SIEBEL_SERVER";
  /**
   * Target names collected in targets and emitted as the comma-separated _TARGETS entry.
   */
  private final String siebelServerTarget = "siebel_server";
  private final String siebelEnterpriseTarget = "siebel_enterprise";

  /**
   * Literal text built into coreVersionRegex below, so an inventory line must contain this exact
   * text after "core" to match.
   */
  private final String regexFileSepKey = "DA_EMIMPL_REGEX_FILESEP";

  // Matches the core version on an inventory.xml line
  String coreVersionRegex = "core" + regexFileSepKey + "(\\d+\\.){4}\\d";

  /**
   * Used only in the error log written when no inventory location is found.
   */
  private final String oracleRegistryKey = "HKLM\\SOFTWARE\\Oracle";
  private final String instLocKey = "inst_loc";
  private final String servicesRegistryKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\services";
  private final String windowsVersionKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";

  // Location of the inventory file below the inventory directory
  private final String contentsXmlDir = "ContentsXML";
  private final String inventoryFileName = "inventory.xml";

  // HOME line of inventory.xml
  private final String homeLineRegex = "<HOME\\sNAME=\"\\w+\"\\sLOC=\".*";
  /**
   * Compiled once per instance; find() matches anywhere in a line, e.g. <HOME NAME="OraHome1"
   * LOC="... matches, while a NAME with a hyphen fails because \w excludes it.
   */
  private final Pattern homeLinePattern = Pattern.compile(homeLineRegex);

  // WINDOWS ONLY = EAPWEB REGISTRY
  private final String eappWebHomeKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Oracle\\KEY_EAPPWEB_HOME";

  private final String sesHomeKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Oracle\\KEY_SES_HOME";
  private final String toolsHomeKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Oracle\\KEY_Tools1";

  /**
   * Not reset at the start of discover(), so a second call on the same instance keeps detection
   * and targets from the first.
   */
  private boolean siebelDetected = false;
  private boolean agentDiscovered = false;
  private boolean omsDiscovered = false;
  /**
   * True only when getInventoryLoc() returned a non-empty path; it decides whether _INVENTORY_LOC
   * is emitted.
   */
  private boolean inventoryDirSet = false;

  private DiscoverManager discoverManager = null;
  private String agentOracleHome = "";
  private String agentInstanceHome = "";
  private String omsOracleHome = "";
  private String javaHome = "";
  private String inventoryDir = "";
  private Map<String, String> emEnvMap = null;
  private Set<String> targets = new HashSet<String>();
  private Logger logger = Logger.getLogger(this.getClass().getName());

  /**
   * discover() asks this manager whether the run is an EM agent run and for its environment map.
   */
  public DiscoverSiebelImpl() {
    discoverManager = DiscoverManager.getInstance();
    logger.finer("TOP OF DiscoverSiebelImpl");
  }

  /**
  * Runs the Siebel discovery and returns the discovered properties.
  *
  * @return Map
  */
  @Override
  public Map discover() {
    logger.finer("--BEGIN discover");
    logger.finer("PLATFORM=" + OS_NAME);

    logger.info("start");
    Map map = new LinkedHashMap();
    String siebelEapWebHome = "";
    String siebelSrvHome = "";
    String siebelServerServerHome = "";
    String siebelServerGatewayHome = "";
    String siebelOsVersion = "";
    String siebelJavaPath = "";
    String siebelJavaVersion = "";
    String inventoryFilePath = "";

    int agentFound = 0;

    // Both conditions must hold; an agent run without an environment map skips the EM lookups.
    if (discoverManager.getIsEmAgent() && discoverManager.getEmEnvMap() != null) {
      logger.finer("DISCOVERY_TYPE=SWB");
      emEnvMap = discoverManager.getEmEnvMap();

      String agentHomeA = "";
      String agentHomeB = "";
      String agentHomeC = "";

      // Each EM value is kept only when it names an existing directory, and it is stored as an
      // absolute path.
      String emdRoot = emEnvMap.get("ORACLE_EMD.AgentEmdRoot");
      if (notEmpty(emdRoot)) {
        File f = new File(emdRoot);
        if (f.isDirectory()) {
          agentHomeA = f.getAbsolutePath();
        }
      }

      String agentState = emEnvMap.get("ORACLE_EMD.AgentState");
      if (notEmpty(agentState)) {
        File f = new File(agentState);
        if (f.isDirectory()) {
          agentHomeC = f.getAbsolutePath();
        }
      }

      if (omsDiscovered || agentDiscovered) {
        agentFound = 1;
      }
    }

    OracleInventoryUtil oraInvUtil = new OracleInventoryUtil();
    String inventoryFileLoc = "";

    logger.finer("DISCOVERY_TYPE=STANDARD");
    if (isWindows) {
      Pattern softwareHomePattern = Pattern.compile(coreVersionRegex);
      String invFilePath = "";
      String installCorePath = "";
      String siebelToolsHome = "";
      String regLine = "";

      // Assigns the same field as setInventoryDir, so getInventoryDir() returns this value
      // afterwards.
      inventoryDir = oraInvUtil.getInventoryLoc();
      if (notEmpty(inventoryDir)) {
        logger.finer("inventoryDir=" + inventoryDir);
        inventoryDirSet = true;
        setInventoryDir(inventoryDir);
        File f = new File(inventoryDir);
        if (f.isDirectory()) {
          // Example: inventoryDir C:\inv gives C:\inv\ContentsXML\inventory.xml.
          String contentsXmlPath = contentsXmlDir + FS + inventoryFileName;
          inventoryFileLoc = f.getAbsolutePath() + FS + contentsXmlPath;
        }
      } else {
        logger.finer("ERROR: Can't read inst_locat location " + oracleRegistryKey);
      }

      if (notEmpty(inventoryFileLoc)) {
        logger.finer("inventoryFileLoc=" + inventoryFileLoc);
        // Read inventory.xml to find the Siebel home name
        File f = new File(inventoryFileLoc);
        if (f.canRead()) {
          invFilePath = f.getAbsolutePath();
          try {
            // Splits on the platform line separator, so a file written with another line ending
            // arrives as one long line that find() still scans whole.
            String[] fileLines = readFile(invFilePath).split(CR);
            for (int li = 0; li < fileLines.length; li++) {
              String line = fileLines[li];
              Matcher homeLineMatcher = homeLinePattern.matcher(line);
              Matcher softwareMatcher = softwareHomePattern.matcher(line);
              // Both patterns must match on the same line; the loop stops at the first such line
              // and logs its NAME attribute.
              if (homeLineMatcher.find() && softwareMatcher.find()) {
                String siebelHomeName = getValFromLine(line, "NAME");
                logger.finer("inventory SiebelHomeName=" + siebelHomeName);
                break;
              }
            }
          } catch (Exception E) {
            logger.finer("Exception reading file:" + invFilePath);
          }
        } else {
          logger.finer("ERROR: Can't read file " + invFilePath);
        }
      }

      if (agentFound == 0) {
        inventoryDir = oraInvUtil.getInventoryLoc();

        logger.finer("DISCOVERY_TYPE=STANDARD");
        if (isWindows) {
          // The ProductName value becomes the _OS_VERSION entry.
          siebelOsVersion = WindowsCommands.getValueFromRegistryKey(windowsVersionKey, "ProductName");

          siebelEapWebHome = WindowsCommands.getValueFromRegistryKey(eappWebHomeKey, "ORACLE_HOME");
          logger.finer("Siebel eapWebHome=" + siebelEapWebHome);

          siebelSrvHome = WindowsCommands.getValueFromRegistryKey(sesHomeKey, "ORACLE_HOME");
          logger.finer("Siebel siebelSrvHome=" + siebelSrvHome);

          siebelToolsHome = WindowsCommands.getValueFromRegistryKey(toolsHomeKey, "ORACLE_HOME");
          logger.finer("Siebel siebelToolsHome=" + siebelToolsHome);

          // check for server by siebmtshmw in the bin folder
          String siebMtShmw = siebelSrvHome + FS + "siebsrvr" + FS + "binsiebmtshmw";
          // When the binary is readable, the home gains the siebsrvr segment and detection is
          // flagged.
          if (new File(siebMtShmw).canRead()) {
            siebelSrvHome += FS + "siebsrvr";
            siebelDetected = true;
          }

          // check for server by siebenv in the bin folder
          String siebenvBat = siebelSrvHome + FS + "siebsrvr" + FS + "binsiebenv";
          if (new File(siebenvBat).canRead()) {
            siebelDetected = true;
            readFileLines(siebenvBat, false);
          }

          siebelEapWebHome = WindowsCommands.getValueFromRegistryKey(eappWebHomeKey, "ORACLE_HOME");
          logger.finer("Siebel eapWebHome=" + siebelEapWebHome);
        }
        else {
          String gp = "";
          // SIEBEL_ROOT from the environment of running processes
          String siebelRootStr = runCommand("ps auxwwwe|grep -i siebel_root|awk 'BEGIN {RS=\" \"}; /^SIEBEL_ROOT=/'");
          logger.finer("rawOutput is: " + siebelRootStr);
          // Empty output if SIEBEL_ROOT is not set
          if (siebelRootStr.split("=").length > 1) {
            siebelSrvHome = siebelRootStr.split("=")[1].trim();
          }
          logger.finer("Siebel siebelSrvHome:" + siebelSrvHome);

          // A substring test on the path, so any path containing gtwysrvr is treated as a gateway
          // home once bin/siebctl is readable.
          if (siebelSrvHome.contains("gtwysrvr")) {
            String siebctlPath = siebelSrvHome + FS + "bin" + FS + "siebctl";
            logger.finer("Siebel siebctl:" + siebctlPath);
            if (new File(siebctlPath).canRead()) {
              siebelServerGatewayHome = siebelSrvHome;
              siebelDetected = true;
            }
          }

          if (siebelSrvHome.contains("siebsrvr")) {
            String siebMtShmw = siebelSrvHome + FS + "bin" + FS + "siebmtshmw";
            logger.finer("Siebel siebmtshmw:" + siebMtShmw);
            if (new File(siebMtShmw).canRead()) {
              siebelServerServerHome = siebelSrvHome;
              siebelDetected = true;
            }
          }

          // Gateway found: look for the server next to it
          if (notEmpty(siebelServerGatewayHome) && isEmpty(siebelServerServerHome)) {
            // Example: gateway home /u01/app/gtwysrvr leads to a check of
            // /u01/app/siebsrvr/bin/siebmtshmw.
            String siebMtShmw = (new File(siebelSrvHome)).getParent() + FS + "siebsrvr" + FS + "bin" + FS + "siebmtshmw";
            logger.finer("Siebel siebmtshmw:" + siebMtShmw);
            if (new File(siebMtShmw).canRead()) {
              siebelServerServerHome = (new File(siebelSrvHome)).getParent() + FS + "siebsrvr";
              siebelDetected = true;
            }
          }
        }

        logger.finer("Get JAVA HOME : Var ### ");
        if (siebelDetected) {
          // The JDK is looked for beside the server home, e.g. /u01/app/siebsrvr gives
          // /u01/app/jdk; it is reported only when readable.
          File siebelBase = (new File(siebelSrvHome)).getParentFile();
          if ((new File(siebelBase.getAbsolutePath() + FS + "jdk")).canRead()) {
            siebelJavaPath = siebelBase.getAbsolutePath() + FS + "jdk";
            siebelJavaVersion = getJavaVersion(new File(siebelJavaPath));
          }
        }
      }
    }
    logger.finer("  ### INVENTORY_LOC : Var ### ");
    if (inventoryDir != null) {
      logger.finer("SIEBEL_SERVER_INVENTORY_LOC=" + getInventoryDir());
    }
    // Only on detection is anything added, so an undetected run returns an empty map.
    if (siebelDetected) {
      targets.add(siebelServerTarget);
      targets.add(siebelEnterpriseTarget);
      if (inventoryDirSet) {
        map.put(siebelServerKey + "_INVENTORY_LOC", getInventoryDir());
      }
      if (notEmpty(siebelOsVersion)) {
        map.put(siebelServerKey + "_OS_VERSION", siebelOsVersion);
      }
      if (notEmpty(siebelEapWebHome)) {
        map.put(siebelServerKey + "_EAPWEB_HOME", siebelEapWebHome);
      }
      if (notEmpty(siebelServerGatewayHome)) {
        map.put(siebelServerKey + "_GATEWAY_SERVER_HOME", siebelServerGatewayHome);
      }
      if (notEmpty(siebelServerServerHome)) {
        map.put(siebelServerKey + "_SERVER_HOME", siebelServerServerHome);
      }
      if (notEmpty(siebelJavaPath)) {
        map.put(siebelServerKey + "_JAVA_HOME", siebelJavaPath);
      }
      if (notEmpty(siebelJavaVersion)) {
        map.put(siebelServerKey + "_JAVA_VERSION", siebelJavaVersion);
      }
      // The same code as PF_SIEBEL_CRM in DiscoveryConstants.
      map.put(siebelServerKey + "_PRODUCT_FAMILY", "30");
      // Both target names; their order follows HashSet iteration and is not fixed.
      map.put(siebelServerKey + "_TARGETS", makeCsvList(targets));
    }
    logger.finer("################ end time DiscoverSiebelImpl.discover() ################\n");
    logger.info("end discover, returning: \n" + mapToString(map));
    return map;
  }

  @Override
  public Map discover(Hashtable ht) { // discover method interface from DiscoveryInterface
    return new LinkedHashMap();
  }

  @Override
  public String getHelp() { // method interface from DiscoveryInterface
    return "DiscoverSiebelImpl Help:\nUsage: Help for DA's Sibel Product Family\n This includes SiebelSrv and EAPWEB AppServer.";
  }

  @Override
  public String getVersion() { // method interface from DiscoveryInterface
    return "1.0";
  };

  @Override
  public ArrayList getErrorDetailsList() { // method interface from DiscoveryInterface
    return null;
  };

  public void setAgentOracleHome(String agentOracleHome) {
    this.agentOracleHome = agentOracleHome;
  }

  public String getAgentOracleHome() {
    return agentOracleHome;
  }

  public void setAgentInstanceHome(String agentInstanceHome) {
    this.agentInstanceHome = agentInstanceHome;
  }

  public String getAgentInstanceHome() {
    return agentInstanceHome;
  }

  public void setOmsOracleHome(String omsOracleHome) {
    this.omsOracleHome = omsOracleHome;
  }

  public String getOmsOracleHome() {
    return omsOracleHome;
  }

  public void setJavaHome(String javaHome) {
    this.javaHome = javaHome;
  }

  public String getJavaHome() {
    return javaHome;
  }

  public void setInventoryDir(String inventoryDir) {
    this.inventoryDir = inventoryDir;
  }

  public String getInventoryDir() {
    return inventoryDir;
  }

}
