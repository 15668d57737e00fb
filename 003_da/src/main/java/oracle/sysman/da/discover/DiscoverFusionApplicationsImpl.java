/*
 * Detects a Fusion Applications install from the middleware and WebLogic homes held by the shared
 * DiscoverManager and returns the findings as flat key/value properties. discover() reads both
 * homes and, only when both are non-empty, asks findHomeFromMwHome for an FA home. That home is
 * either <mw>/applications if readable, or the first subdirectory whose
 * inventory/ContentsXML/comps.xml mentions oracle.fusionapps.top. Every key starts with
 * FUSION_APPLICATIONS, and the LinkedHashMap keeps keys in the order they are put. The setters
 * pass homes to the DiscoverManager that discover() reads from, so homes must be set before
 * discover() is called.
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

import oracle.sysman.da.discover.utils.DiscoverUtils;

/*
 * A utility class to support discovery of Oracle Fusion Apps installs
 */

public class DiscoverFusionApplicationsImpl extends DiscoverUtils implements DiscoveryInterface
{

  /**
   * Together with appName this forms the prefix FUSION_APPLICATIONS_FUSION_APPS_J2EE_APP_ used by
   * most keys; productCode instead goes into the JAVA_HOME/JAVA_VERSION keys and the PRODUCTS
   * list.
   */
  private final String productPrefix = "FUSION_APPLICATIONS";
  private final String appName = "fusion_apps_j2ee_app";
  private final String productCode = "9279";

  /**
   * discover() declares locals with these same names, so these fields hold only what the setters
   * store, and the getters return those values rather than anything discovered.
   */
  private String mwHome = "";
  private String wlHome = "";
  private String oracleHome = "";
  private boolean fusionFound = false;

  private Logger logger = Logger.getLogger(this.getClass().getName());
  private DiscoverManager discoverManager = null;

  public DiscoverFusionApplicationsImpl()
  {
    discoverManager = DiscoverManager.getInstance();
    logger.finer("TOP OF DiscoverFusionApplicationsImpl");
  }

  /**
   * The input table is ignored; this overload always returns a new empty map.
   */
  @Override
  public Map discover(Hashtable inputMap)
  {
    Map inputMapTmp = new LinkedHashMap();
    return inputMapTmp;
  }

  @Override
  public Map discover()
  {
    Map mapWeblogic = discoverManager.getMapWeblogic();
    logger.finer("--Begin FusionApps discover with WL Map size: " + mapWeblogic.size());
    logger.info("start");

    // The int flags act as booleans (0 or 1); javaReadable is still 0 when the check below the FA
    // search runs, so only faFound decides that block.
    int faFound = 0;
    int javaReadable = 0;
    Set appTargets = new HashSet();
    Set productSet = new HashSet();
    Map map = new LinkedHashMap();

    int mwHomeSet = 0;
    int wlHomeSet = 0;
    int javaOk = 0;

    String mwHome = discoverManager.getMwHome();
    if (notEmpty(mwHome))
    {
      mwHomeSet = 1;
      logger.finer("From OS ENV: " + productPrefix + "_" + appName.toUpperCase() + "_"
                     + "MW_HOME=" + mwHome);
    }

    String wlHome = discoverManager.getWlHome();
    if (notEmpty(wlHome))
    {
      wlHomeSet = 1;
      logger.finer("From OS ENV: " + productPrefix + "_" + appName.toUpperCase() + "_"
                     + "WL_HOME=" + wlHome);
    }

    String faHome = "";
    // Both homes are required; if either is empty, no FA search happens and the returned map stays
    // empty.
    if ((mwHomeSet != 0) && (wlHomeSet != 0))
    {
      faHome = findHomeFromMwHome(mwHome, "FA");
      if (notEmpty(faHome))
      {
        faFound = 1;
        fusionFound = true;

        // LOGGING
        logger.finer("FOUND FA from MW_HOME: " + faHome);
        appTargets.add(appName);
        // check if the dir above the parent of MW_HOME looks like APPLICATION_BASE
        File file = new File(mwHome);
        // parentFile is mwHome's direct parent, and it is stored as APPLICATIONS_BASE only when it
        // holds both a dbclient and a fusionapps directory, e.g. mwHome /u01/base/fusionapps with
        // /u01/base/dbclient present gives /u01/base.
        if (file.getParentFile().getParentFile() != null)
        {
          File parentFile = file.getParentFile();
          logger.finer(" ... found APPLICATIONS_BASE two up from MW_HOME: "
                         + parentFile.getAbsolutePath());

          String[] dirNames = { "dbclient", "fusionapps" };
          logger.finer(" ... CHECKING FOR DIRS UNDER APPLICATION_BASE: "
                         + areDirectoriesUnderBase(parentFile,dirNames));
          if (areDirectoriesUnderBase(parentFile,dirNames))
          {
            map.put(productPrefix + "_" + appName.toUpperCase() + "_" + "APPLICATIONS_BASE",
                    parentFile.getPath());
          }
        }

        // MW_HOME is stored as both the config and the FA oracle home
        map.put(productPrefix + "_" + appName.toUpperCase() + "_"
                + "APPLICATIONS_CONFIG",
                mwHome);
        map.put(productPrefix + "_" + appName.toUpperCase() + "_"
                + "FA_ORACLE_HOME",
                mwHome);

        // attempt to get version from comps.xml
        String versionTmp = getCompInvVersion(faHome,"oracle.fusionapps.top");
        // FA_VERSION is added only when the comps inventory under faHome yields a non-empty
        // version for oracle.fusionapps.top.
        if (notEmpty(versionTmp))
        {
          map.put(productPrefix + "_" + appName.toUpperCase() + "_" + "FA_VERSION",
                  versionTmp);
        }
      }
    }

    // Writes WL_HOME, MW_HOME and product family 23, which happens only after a successful FA
    // match.
    if ((faFound != 0) || (javaReadable != 0))
    {
      map.put(productPrefix + "_" + appName.toUpperCase() + "_" + "WL_HOME",
              wlHome);

      map.put(productPrefix + "_" + appName.toUpperCase() + "_" + "MW_HOME", mwHome);
      map.put(productPrefix + "_" + "PRODUCT_FAMILY", "23");

    }
    // TARGETS is the CSV of appTargets, which at this point holds only appName.
    if (faFound != 0)
    {
      // see if java home is readable
      if (new File(JAVA_HOME).canRead())
      {
        javaReadable = 1;
        javaOk = 1;
      }

      map.put(productPrefix + "_" + "TARGETS", makeCsvList(appTargets));
    }

    // javaOk and javaReadable are set together, so the inner test repeats the outer one; if
    // JAVA_HOME is unreadable, no JAVA_* keys and no PRODUCTS key are written.
    if ((javaReadable != 0) && (faFound != 0))
    {
      if (javaOk != 0)
      {
        map.put(productPrefix + "_" + productCode + "_" + "JAVA_HOME", JAVA_HOME);
        map.put(productPrefix + "_" + productCode + "_" + "JAVA_VERSION",
                JAVA_VERSION);
        productSet.add(productCode);
      }

      map.put(productPrefix + "_" + "PRODUCTS", makeCsvList(productSet));
    }

    logger.finer("################ end time DiscoverFusionApplicationsImpl.discover() ################\n");
    logger.info("end discover, returning: \n" + mapToString(map));
    return map;
  }

  public String getOracleHome()
  {
    return oracleHome;
  }

  public String getWlHome()
  {
    return wlHome;
  }

  public String getMwHome()
  {
    return mwHome;
  }

  @Override
  public String getHelp()
  {
    return ("DiscoverFusionApplicationsImpl Help:\nUsage: Help for DA's Fusion Applications Suite\n"
            + " The objective is to check if the key ENV settings such as WL_HOME are\n"
            + " set and then to check for a file under the WL_HOME that would confirm\n"
            + " this is an actual WLS such as $WL_HOME/registry.xml file.\n"
            + " If that returns true, then also return the ORACLE_COMMON and/or if they\n"
            + " are set in the ENV. \nNext: Determine the related targets such as: weblogic_j2eeserver");
  }

  @Override
  public String getVersion()
  {
    return "1.0";
  }

  @Override
  public ArrayList getErrorDetailsList()
  {
    // Callers get null, not an empty list, and must check for it.
    return null;
  }

  // Set values for MW_HOME
  public void setMwHome(String mwHome)
  {
    // Pushing the value to DiscoverManager is what lets the next discover() call see it.
    discoverManager.setMwHome(mwHome);
    this.mwHome = mwHome;
  }

  // Set values for WL_HOME
  public void setWlHome(String wlHome)
  {
    discoverManager.setWlHome(wlHome);
    this.wlHome = wlHome;
  }

  // Set values for ORACLE_HOME
  public void setOracleHome(String oracleHome)
  {
    // Unlike the other setters, this one only stores locally, and discover() never reads it.
    this.oracleHome = oracleHome;
  }

  /**
   * Returns an absolute FA home path, or an empty string when homePath is null or empty or nothing
   * matches. The hard-coded applications directory wins outright; otherwise immediate
   * subdirectories are scanned in listFiles order and the first comps.xml containing
   * oracle.fusionapps.top wins. A type other than "FA" can only succeed through the applications
   * directory.
   */
  private String findHomeFromMwHome(String homePath, String type)
  {
    String result = "";
    logger.finer("-- Begin findHomeFromMwHome" + homePath + " type: "
                   + type);
    // it can't be blank
    if (("".equals(homePath)) || (homePath == null))
    {
      return "";
    }

    // hardcoded search for <home>/applications
    String applicationsPath = homePath + FS + "applications";

    File file = new File(applicationsPath);
    if (file.canRead())
    {
      String absolutePath = file.getAbsolutePath();
      logger.finer(" ... FUSION APPS hardcoded match: " + absolutePath);
      return absolutePath;
    }

    // look for the inventory comps.xml in each sub dir
    String found = "";
    File[] files = new File(homePath).listFiles();
    // listFiles returns null when homePath is not a readable directory; the loop condition then
    // skips the scan and an empty result is returned.
    for (int i = 0; (files != null) && (i < files.length); i++)
    {
      if (files[i].canRead() && files[i].isDirectory())
      {
        String filePath = "";
        // search file here for Oracle Fusion Applications
        filePath =
            files[i].getAbsolutePath() + FS + "inventory" + FS + "ContentsXML"
            + FS +
            "comps.xml";
        logger.finer("*] Checking comps.xml file: " + filePath);

        // An empty result from getFullPath means no comps.xml was found there, so the subdirectory
        // is skipped.
        String fileName = getFullPath(filePath);

        if (notEmpty(fileName))
        {
          logger.finer("a] FOUND comps.xml file: " + fileName);
          String fileContents = "";

          try
          {
            fileContents = readFile(fileName);
            logger.finer("b] file contents for: " + fileName + " BYTES: "
                           + fileContents.length());
          }
          catch (Exception e)
          {
            // A read failure is treated as empty contents, so that subdirectory simply does not
            // match and the scan moves on.
            fileContents = "";
          }

          if ("FA".equals(type))
          {
            if (notEmpty(fileContents))
            {
              if (fileContents.indexOf("oracle.fusionapps.top") > -1)
              {
                found = files[i].getAbsolutePath();
                logger.finer("c] OK, FUSION APPS return absolute path" + found);
                break;
              }
            }
          }
        }
      }
    }

    // empty if nothing matched
    logger.finer(" ... found in inventory sub dir comp.xml file match2: "
                   + found);
    return found;
  }

  /**
   * Manual check that prints the oracle.rdbms version read by another discoverer's
   * getCompInvVersion for a fixed Windows database home.
   */
  public static void main(String[] args)
  {
    DiscoverApplicationServerImpl comps =
      new DiscoverApplicationServerImpl();
    String compInvVersion =
      comps.getCompInvVersion("C:\\app\\appuser\\product\\12.1.0\\dbhome_1",
                              "oracle.rdbms");
    System.out.println("VERSION=" + compInvVersion);
  }

}
