/*
 * Detects JD Edwards EnterpriseOne on Windows from the Oracle central inventory and the registry,
 * returning JD_EDWARDS_ORACLE_JDE_ prefixed properties. discover() takes the inventory directory
 * from OracleInventoryUtil and scans ContentsXML/inventory.xml for the first HOME line that also
 * matches the version pattern. It then reads the OS product name, the install.ini CurrentRelease,
 * and that release's InstallPath. The product counts as found only when the release is non-empty
 * and InstallPath is an existing directory; off Windows only logging runs and the map is empty.
 * jdeFound, inventoryDirSet and targets live on the instance and are never reset between calls.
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
 * A utility class to support discovery of Oracle JD Edwards EnterpriseOne installations
 */

public class DiscoverJDEdwardsImpl extends DiscoverUtils implements
    DiscoveryInterface
{

  private final String productName = "JD_EDWARDS";
  private final String productId = "oracle_jde";
  private final String regexFileSepKey = "DA_EMIMPL_REGEX_FILESEP";

  /**
   * As built, the pattern needs the literal text core followed by the regexFileSepKey text, then
   * four digit-and-dot groups and one more digit, such as 9.2.4.0.1.
   */
  String versionRegex = "core" + regexFileSepKey + "(\\d+\\.){4}\\d";
  private final String oracleRegistryKey =
    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Oracle";
  private final String instLocValueName = "inst_loc";
  private final String windowsNtRegistryKey =
    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";
  private final String contentsXmlDir = "ContentsXML";
  private final String inventoryFileName = "inventory.xml";
  // matches lines like <HOME NAME="..." LOC="...
  private final String homeLinePatternText =
    "<HOME\\sNAME=\"\\w+\"\\sLOC=\".*";
  /**
   * Compiled once because it is tested against every inventory line; NAME must be word characters
   * only, so a line like <HOME NAME="Ora_home1" LOC="C:\x" matches but a hyphenated name does not.
   */
  private final Pattern homePattern = Pattern.compile(homeLinePatternText);
  private final String installIniRegistryKey =
    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\JDEdwards\\OneWorld\\install.ini";

  /**
   * Neither flag is ever set back to false, so a later discover() on the same instance keeps an
   * earlier positive result.
   */
  private boolean jdeFound = false;
  private boolean inventoryDirSet = false;

  private DiscoverManager discoverManager = null;

  private String agentOracleHome = "";
  private String agentInstanceHome = "";
  private String omsOracleHome = "";
  private String javaHome = "";
  private String inventoryDir = "";

  private Map<String, String> homeMap = null;
  /**
   * Instance-level, so targets added by one discover() call remain in later calls.
   */
  private Set<String> targets = new HashSet<String>();

  private Logger logger = Logger.getLogger(this.getClass().getName());

  public DiscoverJDEdwardsImpl()
  {
    discoverManager = DiscoverManager.getInstance();
    logger.finer("TOP OF DiscoverJDEdwardsImpl");

  }

  @Override
  public Map discover(Hashtable inputMap)
  {
    return new LinkedHashMap();
  }

  @Override
  public Map discover()
  {

    logger.finer("--BEGIN discover");
    logger.finer("PLATFORM=" + OS_NAME);
    logger.info("start");
    Map<String, String> map = new LinkedHashMap<String, String>();
    String jdeHomeName = "";
    String enterpriseOneAppRel = "";
    String e1InstallDir = "";
    String osVersion = "";
    OracleInventoryUtil instance = new OracleInventoryUtil();
    String inventoryFileLoc = "";
    // This overwrites any value given earlier through setInventoryDir.
    inventoryDir = instance.getInventoryLoc();
    logger.finer("DISCOVERY_TYPE=STANDARD");
    if (isWindows)
    {
      Pattern pattern = Pattern.compile(versionRegex);
      String errorFile = "";
      String instLocFileName = "";
      String inventoryContentsPath = "";
      if (notEmpty(inventoryDir))
      {
        logger.finer("inventoryDir=" + inventoryDir);
        inventoryDirSet = true;
        setInventoryDir(inventoryDir);
        File inv = new File(inventoryDir);
        // If the location is not a directory, inventoryFileLoc stays empty and the inventory scan
        // is skipped.
        if (inv.isDirectory())
        {
          inventoryFileLoc =
              inv.getAbsolutePath() + FS + contentsXmlDir + FS
              + inventoryFileName;
        }
      }
      else
      {
        // error getting inventory location
        logger.finer("ERROR: Can't read inst_locat location "
            + oracleRegistryKey);
      }
      if (notEmpty(inventoryFileLoc))
      {
        logger.finer("inventoryFileLoc=" + inventoryFileLoc);
        File invFile = new File(inventoryFileLoc);
        if (invFile.canRead())
        {
          errorFile = invFile.getAbsolutePath();
          try
          {
            String fileContents = readFile(errorFile);
            // Splits on the shared CR constant so each HOME entry can be tested line by line.
            String[] split = fileContents.split(CR);
            for (int x = 0; x < split.length; x++)
            {
              String line = split[x];
              Matcher m = homePattern.matcher(line);
              Matcher m2 = pattern.matcher(line);
              // Both patterns must match the same line; the first such line supplies the home name
              // and ends the scan.
              if (m.find() && m2.find())
              {
                jdeHomeName = getValFromLine(line, "NAME");
                logger.finer("inventory jdeHomeName=" + jdeHomeName);
                break;
              }
            }
          }
          catch (Exception ex0)
          {
            logger.finer("Exception reading file:" + errorFile);
          }
        }
        else
        {
          logger.finer("ERROR: Can't read file " + inventoryFileLoc);
        }
      }
      // get product name of the OS
      osVersion =
          WindowsCommands.getValueFromRegistryKey(windowsNtRegistryKey,
                                                  "ProductName");

      enterpriseOneAppRel =
          WindowsCommands.getValueFromRegistryKey(installIniRegistryKey,
                                                  "CurrentRelease");
      logger.finer("enterpriseOneAppRel=" + enterpriseOneAppRel);

      // The install path sits under a subkey named after the current release, e.g. a release of
      // E920 gives ...\install.ini\E920, from which InstallPath is read.
      String e1InstallPathKey =
        installIniRegistryKey + "\\" + enterpriseOneAppRel;
      String e1InstallPath =
          WindowsCommands.getValueFromRegistryKey(e1InstallPathKey,
                                                  "InstallPath");
      if (notEmpty(e1InstallPath))
      {
        File invFile = new File(e1InstallPath);
        if (invFile.isDirectory())
        {
          e1InstallDir = invFile.getAbsolutePath();
          logger.finer("e1InstallPath=" + e1InstallDir);
        }
      }
      // Only these two values decide detection; the inventory result and osVersion do not.
      if ((notEmpty(enterpriseOneAppRel)) && (notEmpty(e1InstallDir)))
      {
        jdeFound = true;
      }
    }

    logger.finer("  ### INVENTORY_LOC : Var ### ");
    // This check only controls logging; whether INVENTORY_LOC reaches the map depends on
    // inventoryDirSet.
    if (inventoryDir != null)
    {
      logger.finer(productName + "_" + productId.toUpperCase() + "_"
          + "INVENTORY_LOC=" + getInventoryDir());
    }
    if (jdeFound)
    {
      targets.add(productId);
      if (inventoryDirSet)
      {
        map.put(productName + "_" + productId.toUpperCase() + "_"
            + "INVENTORY_LOC", getInventoryDir());
      }
      if (notEmpty(osVersion))
      {
        map.put(productName + "_" + productId.toUpperCase() + "_"
            + "JDE_OS_VERSION", osVersion);
      }
      if (notEmpty(enterpriseOneAppRel))
      {
        map.put(productName + "_" + productId.toUpperCase() + "_"
            + "JDE_CURRENT_RELEASE", enterpriseOneAppRel);
      }
      if (notEmpty(e1InstallDir))
      {
        map.put(productName + "_" + productId.toUpperCase() + "_"
            + "JDE_INSTALL_PATH", e1InstallDir);
      }
      // Family and targets are written only for a detected install, so a miss returns an empty
      // map.
      map.put(productName + "_" + "PRODUCT_FAMILY", "26");
      map.put(productName + "_" + "TARGETS", makeCsvList(targets));
    }

    logger
        .finer("################ end time DiscoverJDEdwardsImpl.discover() ################\n");
    logger.info("end discover, returning: \n" + mapToString(map));
    return map;
  }

  @Override
  public String getHelp()
  {
    return ("DiscoverEnterpriseManagerImpl Help:\nUsage: Help for DA's "
        + "JD Edwards Product Family\n This includes JDE and IBM AppServer.");
  }

  @Override
  public String getVersion()
  {
    return "1.0";
  }

  @Override
  public ArrayList getErrorDetailsList()
  {
    return null;
  }

  public void setAgentOracleHome(String agentOracleHome)
  {
    this.agentOracleHome = agentOracleHome;
  }

  public String getAgentOracleHome()
  {
    return agentOracleHome;
  }

  public void setAgentInstanceHome(String agentInstanceHome)
  {
    this.agentInstanceHome = agentInstanceHome;
  }

  public String getAgentInstanceHome()
  {
    return agentInstanceHome;
  }

  public void setOmsOracleHome(String omsOracleHome)
  {
    this.omsOracleHome = omsOracleHome;
  }

  public String getOmsOracleHome()
  {
    return omsOracleHome;
  }

  public void setJavaHome(String javaHome)
  {
    this.javaHome = javaHome;
  }

  public String getJavaHome()
  {
    return javaHome;
  }

  /**
   * discover() replaces this value with the location it gets from OracleInventoryUtil.
   */
  public void setInventoryDir(String inventoryDir)
  {
    this.inventoryDir = inventoryDir;
  }

  public String getInventoryDir()
  {
    return inventoryDir;
  }
}
