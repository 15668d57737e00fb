/*
 * Finds Enterprise Manager agent, OMS and repository installations on the local host and reports
 * their homes and connection details as ENTERPRISE_MANAGER_-prefixed entries in an ordered map.
 * discover() first tries the environment map from DiscoverManager when running inside an EM agent.
 * If that yields no agent or OMS home, it falls back to reading oragchomelist on Unix, or the
 * Oracle inventory and registry on Windows. Both paths feed registerAgentHome and backupWallet,
 * which set the shared found-flags, the home fields and the target set that the final map-building
 * step reads. Repository details come from running the OMS's emctl, which is only attempted once
 * an OMS home with a readable, executable emctl is known. The inventory location is then looked up
 * from the OMS or agent home.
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
import oracle.sysman.da.utils.StringUtils;

/**
 * Inherits notEmpty, readFile, runCommand, getValFromLine, makeCsvList, mapToString and the
 * OS_NAME, FS, CR and platform flags from DiscoverUtils. All discovery results live in instance
 * fields that discover() fills and never resets, so a second call on the same instance starts from
 * the previous call's state.
 */
public class DiscoverEnterpriseManagerImpl extends DiscoverUtils implements DiscoveryInterface
{
  /**
   * Target type names are added to targetSet and upper-cased into result keys, e.g. oracle_emd
   * becomes ORACLE_EMD.
   */
  private final String productFamilyName = "ENTERPRISE_MANAGER";
  private final String emdTargetType = "oracle_emd";
  private final String omsTargetType = "oracle_oms";
  private final String emrepTargetType = "oracle_emrep";

  /**
   * Marker token in the regex fields below. discover() replaces it with FS on Unix or an escaped
   * backslash on Windows before compiling.
   */
  private final String fileSepPlaceholder = "DA_EMIMPL_REGEX_FILESEP";
  /**
   * Once the marker becomes /, this matches a path part such as core/12.1.0.5.0: the literal core,
   * a separator, then five dot-separated numbers.
   */
  String agentHomeRegex = "core" + fileSepPlaceholder + "(\\d+\\.){4}\\d";
  /**
   * After replacement this matches a segment like /agent_13.5.0.0.0. The oragchomelist loop tests
   * it only after the core layout pattern fails.
   */
  String agent13cHomeRegex = fileSepPlaceholder + "agent_(\\d+\\.){4}\\d";
  /**
   * After replacement this matches any line containing /oms. It is checked only after both agent
   * patterns, so agent lines are never taken as OMS homes.
   */
  String omsHomeRegex = fileSepPlaceholder + "oms";

  private final String agentHomeListFileName = "oragchomelist";
  /**
   * Registry locations read through WindowsCommands. Subkeys under SYSMAN hold EMDROOT, EMSTATE
   * and ORACLE_HOME values, and the services key holds each service's Start type.
   */
  private final String sysmanRegistryKey = "HKLM\\SOFTWARE\\Oracle\\SYSMAN";
  private final String oracleRegistryKey = "HKLM\\SOFTWARE\\Oracle";
  private final String instLocValueName = "inst_loc";
  /**
   * Prefix used to find the OMS subkey under SYSMAN; the same key name is then looked up as a
   * service under the services key.
   */
  private final String omsRegistryKeyPrefix = "OracleManagementServer_";
  private final String servicesRegistryKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\services";
  /**
   * Joined as <inst_loc>/ContentsXML/inventory.xml to reach the central inventory file on Windows.
   */
  private final String contentsXmlDirName = "ContentsXML";
  private final String inventoryFileName = "inventory.xml";

  private final String homeLineRegex = "<HOME\\sNAME=\"\\w+\"\\sLOC=\".*"; //e.g. <HOME NAME="Ora11g_gs" LOC="/export/home/oragrid/oragrid_oh" TYPE="O" IDX="1">

  /**
   * A Windows inventory line must match both this pattern and the agent-home pattern to be taken
   * as the agent's HOME entry.
   */
  private final Pattern homeLinePattern = Pattern.compile(homeLineRegex);

  /**
   * Set by registerAgentHome or backupWallet. The result map is filled only when this is true, so
   * JAVA_HOME and INVENTORY_LOC are not reported on a host with no agent or OMS.
   */
  private boolean hasTargets = false;
  /**
   * omsDiscovered and agentDiscovered are set only by backupWallet and registerAgentHome. They
   * decide whether the agent-environment path counts as successful and which home entries reach
   * the map.
   */
  private boolean omsDiscovered = false;
  private boolean agentDiscovered = false;
  /**
   * True when oragchomelist in the platform's discovery directory can be read; only the Unix path
   * sets it.
   */
  private boolean discoveryFileReadable = false;
  private boolean javaHomeFound = false;
  private boolean inventoryFound = false;
  /**
   * Set together with omsDiscovered in backupWallet. It gates the Java home probe and the
   * emctl-based repository lookup.
   */
  private boolean omsAvailable = false;
  /**
   * Set only when every repository piece is parsed from emctl output. Without it no repository key
   * is emitted, including a JDBC string taken from the agent environment.
   */
  private boolean repositoryFound = false;
  private boolean agentStatusRequested = false;

  /**
   * Singleton fetched in the constructor. It tells whether discovery runs inside an EM agent and
   * supplies that agent's environment map.
   */
  private DiscoverManager discoverManager = null;

  private String agentHome = "";
  private String agentInstanceHome = "";
  private String agentName = "";
  private String omsOracleHome = "";
  private String emctlPath = "";
  private String emrepConnectDescriptor = "";
  private String emrepUser = "";
  private String emrepJdbcString = "";
  private String emrepHost = "";
  private String emrepSID = "";
  private String emrepPort = "";
  private String emrepTnsString = "";
  private String javaHome = "";
  private String inventoryDir = "";
  /**
   * Environment map from DiscoverManager, keyed like ORACLE_OMS.OracleHome; it stays null on the
   * standard path.
   */
  private Map<String, String> emEnvMap = null;

  /**
   * Target types found. As a set, repeated registration adds no duplicates, and its HashSet
   * iteration order gives the TARGETS list no fixed order.
   */
  private Set<String> targetSet = new HashSet<String>();
  private Logger logger = Logger.getLogger(this.getClass().getName());

  public DiscoverEnterpriseManagerImpl()
  {
    // The manager is fetched up front because discover() consults it before anything else.
    discoverManager = DiscoverManager.getInstance();
    logger.finer("TOP OF DiscoverEnterpriseManagerImpl");
  }

  // Discovers the agent, OMS and repository targets of Enterprise Manager
  public Map discover()
  {
    logger.finer("--BEGIN discover");
    logger.finer("PLATFORM=" + OS_NAME);
    logger.info("start");
    String keyPrefix = productFamilyName + "_"; //ENTERPRISE_MANAGER_
    // LinkedHashMap keeps keys in insertion order: agent, OMS, repository, Java home, inventory,
    // product family, then targets.
    Map map = new LinkedHashMap();
    // Becomes true only if the agent environment yields a registered agent or OMS, and it alone
    // decides whether the standard discovery runs.
    boolean isEnterpriseAgent = false;

    //take the homes from the agent's environment map when running inside an EM agent
    if (discoverManager.getIsEmAgent() && discoverManager.getEmEnvMap() != null)
    {
      logger.finer("DISCOVERY_TYPE=SWB");
      emEnvMap = discoverManager.getEmEnvMap();
      String omsHome      = "";
      // These locals shadow the agentHome and javaHome fields. The fields change only through
      // registerAgentHome and setJavaHome, not through the assignments in this block.
      String agentHome    = "";
      String instanceHome = "";
      String emrepJdbcStr = "";
      String javaHome     = "";
      File dir = null;

      // The OMS home is passed to backupWallet only if it is an existing directory; a missing or
      // empty value leaves the OMS undiscovered here.
      omsHome = emEnvMap.get("ORACLE_OMS.OracleHome");
      if (notEmpty(omsHome))
      {
        dir = new File(omsHome);
        if (dir.isDirectory())
        {
          backupWallet(dir.getAbsolutePath());
        }
      }

      // Agent home and state directory are made absolute when they exist. When they do not, the
      // raw strings are still passed on, since registerAgentHome only checks that both are
      // non-empty.
      agentHome = emEnvMap.get("ORACLE_EMD.AgentEmdRoot");
      if (notEmpty(agentHome))
      {
        dir = new File(agentHome);
        if (dir.isDirectory())
        {
          agentHome = dir.getAbsolutePath();
        }
      }

      instanceHome = emEnvMap.get("ORACLE_EMD.AgentState");
      if (notEmpty(instanceHome))
      {
        dir = new File(instanceHome);
        if (dir.isDirectory())
        {
          instanceHome = dir.getAbsolutePath();
        }
      }

      if (notEmpty(agentHome) && notEmpty(instanceHome))
      {
        registerAgentHome(agentHome, instanceHome);
      }

      // Add Java Home
      javaHome = emEnvMap.get("WEBLOGIC_J2EESERVER.JavaHome");
      // The Java home is recorded only if it is an existing directory. This is the only Java home
      // source on this path, because the jdk probe runs only on the standard path.
      if (notEmpty(javaHome))
      {
        dir = new File(javaHome);
        if (dir.isDirectory())
        {
          javaHomeFound = true;
          setJavaHome(dir.getAbsolutePath());
          logger.finer(keyPrefix + "JAVA_HOME" + "=" + getJavaHome());
        }
      }

      // Add Repository JDBC String
      emrepJdbcStr = emEnvMap.get("ORACLE_OMS.ConnectDescriptor");
      // The descriptor is wrapped in single quotes, the same form the emctl path produces.
      // Example:
      // (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db1)(PORT=1521))(CONNECT_DATA=(SID=emrep)))
      // gives host db1, SID emrep and port 1521.
      if (notEmpty(emrepJdbcStr))
      {
        emrepJdbcStr = "'".concat(emrepJdbcStr).concat("'");
        setEmrepJdbcString(emrepJdbcStr);
        logger.finer(keyPrefix + this.emrepTargetType.toUpperCase() + "_" + "JDBC_STRING" + "=" + getEmrepJdbcString());
        emrepHost = getSubstrFromString("HOST=", emrepJdbcStr);
        emrepSID  = getSubstrFromString("SID=", emrepJdbcStr);
        emrepPort = getSubstrFromString("PORT=", emrepJdbcStr);
        // The TNS string is built as host:port:sid, e.g. db1:1521:emrep, and only when all three
        // parts were found.
        if (notEmpty(emrepHost) && notEmpty(emrepSID) && notEmpty(emrepPort))
        {
          setEmrepHost(emrepHost);
          setEmrepSID(emrepSID);
          setEmrepPort(emrepPort);
          setEmrepTnsString(getEmrepHost().concat(":".concat(getEmrepPort()).concat(":".concat(getEmrepSID()))));
          logger.finer(keyPrefix + this.emrepTargetType.toUpperCase() + "_" + "TNS_STRING" + "=" + getEmrepTnsString());
        }
      }

      // A Java home or repository values alone do not count. Without an agent or OMS home, the
      // standard discovery still runs and may add to what was set here.
      if (agentDiscovered || omsDiscovered)
      {
        isEnterpriseAgent = true;
      }
    }

    //fall back to the standard discovery when the agent environment gave no agent or OMS home
    if (!isEnterpriseAgent)
    {
      logger.finer("DISCOVERY_TYPE=STANDARD");
      //proceed with traditional discovery steps
      if (isUnix)
      {
        File discoveryFile = null;
        String[] agentHomeAndInstanceHomeArray = null;
        String omsHome = "";
        // Replacing the marker with FS turns the agent regex into core/(\d+\.){4}\d. On a later
        // call the marker is already gone, so the replace changes nothing.
        agentHomeRegex = agentHomeRegex.replace(fileSepPlaceholder, FS);
        agent13cHomeRegex = agent13cHomeRegex.replace(fileSepPlaceholder, FS);
        omsHomeRegex = omsHomeRegex.replace(fileSepPlaceholder, FS);
        Pattern AGENT_HOME_PATTERN = Pattern.compile(agentHomeRegex);
        Pattern AGENT_13C_HOME_PATTERN = Pattern.compile(agent13cHomeRegex);
        Pattern OMS_HOME_PATTERN = Pattern.compile(omsHomeRegex);
        logger.finer("AGENT_ORACLE_HOME_PATTERN=" + AGENT_HOME_PATTERN);
        logger.finer("AGENT_13C_ORACLE_HOME_PATTERN=" + AGENT_13C_HOME_PATTERN);
        logger.finer("OMS_ORACLE_HOME_PATTERN=" + OMS_HOME_PATTERN);

        //first look in /etc directory
        String discoveryDir = FS + "etc";
        // On HP-UX and Solaris the list is read from /var/opt/oracle instead of /etc.
        if (isHpIa64 || isHpUx || isSolaris)
        {
          discoveryDir = FS + "var" + FS + "opt" + FS + "oracle";
        }

        if (notEmpty(discoveryDir))
        {
          String discoveryFilePath = discoveryDir + FS + "oragchomelist";
          discoveryFile = new File(discoveryFilePath);
          // Only readability is checked. An unreadable file leaves both agent and OMS undiscovered
          // on this path.
          if (discoveryFile.canRead())
          {
            discoveryFileReadable = true;
            logger.finer("discoveryFile=" + discoveryFile.getAbsolutePath());
          }
          else
          {
            logger.finer("ERROR: Can't read file " + discoveryFile.getAbsolutePath());
          }
        }

        boolean agentFound = false;
        boolean omsFound = false;

        if (discoveryFileReadable)
        {
          try
          {
            // Agent lines are expected as <oracle home>:<instance home>, e.g.
            // /u01/agent/agent_13.5.0.0.0:/u01/agent/agent_inst, which splits on the colon into
            // two parts.
            String fileAsString = readFile(discoveryFile.getAbsolutePath());
            String[] lines = fileAsString.split(CR);

            //searching oragchomelist for the agent home and instance home and for the OMS home
            for (int i=0; i < lines.length; i++)
            {
              String line = lines[i];
              Matcher m2 = AGENT_HOME_PATTERN.matcher(line);
              Matcher m3 = AGENT_13C_HOME_PATTERN.matcher(line);
              Matcher m5 = OMS_HOME_PATTERN.matcher(line);

              // Checks run in a fixed order: core agent layout, 13c agent, /oms path, then the
              // properties-file probe. A later matching line replaces an earlier one of the same
              // kind until both kinds have been seen.
              if (m2.find())
              {
                agentHomeAndInstanceHomeArray = line.split(":");
                agentFound = true;
              }
              else if (m3.find())
              {
                agentHomeAndInstanceHomeArray = line.split(":");
                agentFound = true;
                logger.finer("Potential EM13c agentOracleHome:" + agentHomeAndInstanceHomeArray[0]);
                logger.finer("Potential EM13c agentInstanceHome:" + agentHomeAndInstanceHomeArray[1]);
              }
              else if (m5.find())
              {
                omsHome = line;
                omsFound = true;
              }
              //EM13c
              else
              {
                // A line matching no pattern is taken as an OMS home when it contains
                // sysman/config/emInstanceMapping.properties. This finds OMS homes whose path has
                // no /oms segment.
                logger.finer("Potential EM13c omsHome:" + line);
                if(fileExists(line + FS + "sysman" + FS + "config" + FS + "emInstanceMapping.properties"))
                {
                  omsHome = line;
                  omsFound = true;
                  logger.finer("Verify file exists:" + line + FS + "sysman" + FS + "config" + FS + "emInstanceMapping.properties");
                }
              }

              // Stops as soon as both kinds are found, so later lines cannot override them.
              if (agentFound && omsFound)
              {
                break;
              }
            }
          }
          catch (Exception e)
          {
            // A read or parse failure is only logged, and discovery continues with whatever was
            // found before it.
            logger.finer("Exception reading file:" + discoveryFile.getAbsolutePath());
          }
        }

        logger.finer("  ### " + this.emdTargetType.toUpperCase() + " : Target ### ");
        // A split that does not give exactly two parts, e.g. a path with an extra colon, is
        // ignored. Both parts must be existing directories before the agent is registered; these
        // lines assign the fields directly before registerAgentHome sets them again.
        if (agentHomeAndInstanceHomeArray != null && agentHomeAndInstanceHomeArray.length == 2)
        {
          agentHome = agentHomeAndInstanceHomeArray[0];
          agentInstanceHome = agentHomeAndInstanceHomeArray[1];
          logger.finer("agentOracleHome=" + agentHome);
          logger.finer("agentInstanceHome=" + agentInstanceHome);

          File agentOracleHomeFile = new File(agentHome);
          File agentInstanceHomeFile = new File(agentInstanceHome);

          if (agentOracleHomeFile.isDirectory() && agentInstanceHomeFile.isDirectory())
          {
            registerAgentHome(agentHome, agentInstanceHome);
          }
        }

        logger.finer("  ### " + this.omsTargetType.toUpperCase() + " : Target ### ");
        // The OMS home goes to backupWallet only when it is an existing directory.
        if (notEmpty(omsHome))
        {
          logger.finer("omsHome=" + omsHome);
          File omsFile = new File(omsHome);
          if (omsFile.isDirectory())
          {
            backupWallet(omsFile.getAbsolutePath());
          }
        }
      }
      else if (isWindows)
      {
        String inventoryDirFromReg = "";
        String inventoryFileLoc = "";
        String inventoryFilePath = "";

        String agentHomeName = "";
        String emdRootFromReg = "";
        String emStateFromReg = "";
        String emdOhFromReg = "";
        String emRegKeyName = "";
        String agentServiceStatus = "";

        String omsEmdRootFromReg = "";
        String omsEmStateFromReg = "";
        String omsOhFromReg = "";
        String omsRegistryKeyName = "";
        String omsServiceStatus = "";

        // On Windows the marker becomes an escaped backslash, so the regex matches core\12.1.0.5.0
        // in an inventory LOC value. Only the core agent layout is searched here.
        agentHomeRegex = agentHomeRegex.replace(fileSepPlaceholder, "\\\\");
        Pattern AGENT_HOME_PATTERN = Pattern.compile(agentHomeRegex);
        logger.finer("AGENT_ORACLE_HOME_PATTERN=" + AGENT_HOME_PATTERN);
        logger.finer("REGISTRY_OMS_KEY_NAME=" + omsRegistryKeyPrefix);

        logger.finer("  ### " + this.emdTargetType.toUpperCase() + " : Target ### ");
        // The inventory directory comes from the inst_loc value under HKLM\SOFTWARE\Oracle. If
        // that directory exists, the inventory.xml path below its ContentsXML folder is built from
        // it.
        inventoryDirFromReg = WindowsCommands.getValueFromRegistryKey(oracleRegistryKey, instLocValueName);
        if (notEmpty(inventoryDirFromReg))
        {
          logger.finer("inventoryDir=" + inventoryDirFromReg);
          File fh = new File(inventoryDirFromReg);
          if (fh.isDirectory())
          {
            inventoryFileLoc = contentsXmlDirName + FS + inventoryFileName;
            inventoryFileLoc = fh.getAbsolutePath() + FS + inventoryFileLoc;
          }
        }
        else
        {
          logger.finer("ERROR: Can't read inst_locat location " + "HKLM\\SOFTWARE\\Oracle");
        }

        if (notEmpty(inventoryFileLoc))
        {
          logger.finer("inventoryFileLoc=" + inventoryFileLoc);
          File invfile = new File(inventoryFileLoc);
          if (invfile.canRead())
          {
            inventoryFilePath = invfile.getAbsolutePath();
            try
            {
              String fileAsString = readFile(inventoryFilePath);
              String[] lines = fileAsString.split(CR);

              for (int i=0; i < lines.length; i++)
              {
                String line = lines[i];
                Matcher m2 = homeLinePattern.matcher(line);
                Matcher m3 = AGENT_HOME_PATTERN.matcher(line);

                // The first HOME element whose LOC holds an agent core path wins. Its NAME value
                // selects the agent's registry key and service.
                if (m2.find() && m3.find())
                {
                  //NAME="OraHome5" LOC="C:\agentinst\core\11.1.0.7.0" TYPE="O" IDX="5" />
                  agentHomeName = getValFromLine(line, "NAME");
                  logger.finer("inventory agentHomeName=" + agentHomeName);
                  break;
                }
              }
            }
            catch (Exception e)
            {
              logger.finer("Exception reading file:" + inventoryFilePath);
            }
          }
          else
          {
            logger.finer("ERROR: Can't read file " + inventoryFilePath);
          }
        }

        // For a NAME of OraHome5, values are read from
        // HKLM\SOFTWARE\Oracle\SYSMAN\OracleOraHome5Agent, and the Start type from the service
        // OracleOraHome5Agent.
        if (notEmpty(agentHomeName))
        {
          emRegKeyName = sysmanRegistryKey.concat("\\Oracle" + agentHomeName + "Agent");
          emdRootFromReg = WindowsCommands.getValueFromRegistryKey(emRegKeyName, "EMDROOT");
          emStateFromReg = WindowsCommands.getValueFromRegistryKey(emRegKeyName, "EMSTATE");
          emdOhFromReg = WindowsCommands.getValueFromRegistryKey(emRegKeyName, "ORACLE_HOME");
          logger.finer("emdRootFromReg=" + emdRootFromReg);
          logger.finer("emStateFromReg=" + emStateFromReg);
          logger.finer("emdOhFromReg=" + emdOhFromReg);

          agentServiceStatus = WindowsCommands.getValueFromRegistryKey(servicesRegistryKey + "\\Oracle" +  agentHomeName + "Agent", "Start");
          logger.finer("agentServiceStatus=" + agentServiceStatus);
        }

        // All three registry values must be present and be existing directories. EMDROOT becomes
        // the agent home and EMSTATE the instance home, while ORACLE_HOME is only checked.
        if (notEmpty(emdRootFromReg) && notEmpty(emStateFromReg) && notEmpty(emdOhFromReg))
        {
          agentHome = emdRootFromReg;
          agentInstanceHome = emStateFromReg;
          File agentOracleHomeFile = new File(agentHome);
          File agentInstanceHomeFile = new File(agentInstanceHome);
          File agentOhFile = new File(emdOhFromReg);
          if (agentOracleHomeFile.isDirectory() && agentInstanceHomeFile.isDirectory() && agentOhFile.isDirectory())
          {
            // a service start type of 0x4 means the service is disabled
            if (agentServiceStatus.contains("0x4") == false)
            {
              registerAgentHome(agentHome, agentInstanceHome);
            }
          }
        }
        logger.finer("  ### " + this.omsTargetType.toUpperCase() + " : Target ### ");
        // The OMS subkey is found under SYSMAN by its OracleManagementServer_ prefix, and the same
        // key name is used for the service lookup.
        omsRegistryKeyName = WindowsCommands.getKeysFromRegistryKey(sysmanRegistryKey, omsRegistryKeyPrefix, false);
        logger.finer("omsRegistryKeyName=" + omsRegistryKeyName);
        if (notEmpty(omsRegistryKeyName))
        {
          emRegKeyName = sysmanRegistryKey.concat("\\" + omsRegistryKeyName);
          omsEmdRootFromReg = WindowsCommands.getValueFromRegistryKey(emRegKeyName, "EMDROOT");
          omsEmStateFromReg = WindowsCommands.getValueFromRegistryKey(emRegKeyName, "EMSTATE");
          omsOhFromReg = WindowsCommands.getValueFromRegistryKey(emRegKeyName, "ORACLE_HOME");
          logger.finer("omsEmdRootFromReg=" + omsEmdRootFromReg);
          logger.finer("omsEmStateFromReg=" + omsEmStateFromReg);
          logger.finer("omsOhFromReg=" + omsOhFromReg);

          omsServiceStatus = WindowsCommands.getValueFromRegistryKey(servicesRegistryKey + "\\" + omsRegistryKeyName, "Start");
          logger.finer("omsServiceStatus=" + omsServiceStatus);
        }

        // EMDROOT becomes the OMS home; EMSTATE and ORACLE_HOME only have to exist as directories.
        // A Start type containing 0x4 blocks registration, as for the agent.
        if (notEmpty(omsEmdRootFromReg) && notEmpty(omsEmStateFromReg) && notEmpty(omsOhFromReg))
        {
          omsOracleHome = omsEmdRootFromReg;
          File omsOracleHomeFile = new File(omsOracleHome);
          File omsInstanceHomeFile = new File(omsEmStateFromReg);
          File omsOhFile = new File(omsOhFromReg);
          if (omsOracleHomeFile.isDirectory() && omsInstanceHomeFile.isDirectory() && omsOhFile.isDirectory())
          {
            if (omsServiceStatus.contains("0x4") == false)
            {
              backupWallet(omsOracleHome);
            }
          }
        }
      }
      logger.finer("  ### JAVA HOME : Var ### ");
      String parentDir = "";
      String probe = "";
      // Runs only on the standard path after an OMS was registered. For an OMS home /u01/mw/oms it
      // tries /u01/mw/jdk16/jdk, then /u01/mw/oms/oracle_common/jdk; the first existing directory
      // becomes the Java home.
      if (omsAvailable)
      {
        File omsDir = new File(getOmsOracleHome());
        if (omsDir.isDirectory())
        {
          parentDir = omsDir.getParent();
          File dir = new File(parentDir);
          if (dir.isDirectory())
          {
            probe = "jdk16" + FS + "jdk";
            String javaHome = dir.getAbsolutePath() + FS + probe;
            File javaHomeFile = new File(javaHome);
            if (javaHomeFile.isDirectory())
            {
              javaHomeFound = true;
              setJavaHome(javaHomeFile.getAbsolutePath());
              logger.finer(keyPrefix + "JAVA_HOME" + "=" + getJavaHome());
            }
            else
            {
              probe = "oracle_common" + FS + "jdk";
              javaHome = omsDir.getAbsolutePath() + FS + probe;
              javaHomeFile = new File(javaHome);
              if (javaHomeFile.isDirectory())
              {
                javaHomeFound = true;
                setJavaHome(javaHomeFile.getAbsolutePath());
                logger.finer(keyPrefix + "JAVA_HOME" + "=" + getJavaHome());
              }
            }
          }
        }
      }
    }    //if !isEnterpriseAgent

    //repository target, read from the output of emctl
    logger.finer("  ### " + this.emrepTargetType.toUpperCase() + " : Target ### ");
    // The emctl block runs after either path, but only when an OMS home is known and its emctl is
    // readable and executable.
    String key;
    // Each output line is read as label, ' : ', value, and recordStartPos points just past the
    // first ' : '. Example: 'Repository Host : db1' gives db1.
    String delimiterChar = " : ";
    int delimiterLength = delimiterChar.length();
    String connectDescriptorLabel = "";
    String userLabel = "";
    String hostLabel = "";
    String sidLabel = "";
    String portLabel = "";
    Pattern connectDescriptorPattern = null;
    Pattern userPattern = null;
    Pattern hostPattern = null;
    Pattern sidPattern = null;
    Pattern portPattern = null;
    String command = "";
    int lineLength = 0;
    int recordStartPos = 0;
    // With offset at 0, the length checks below only require a non-empty line, which a matched
    // label already guarantees.
    int offset = 0;
    if (omsAvailable && isEmctlUsable())
    {
      command = "config oms -list_repos_details";
      connectDescriptorLabel = "Repository Connect Descriptor" + delimiterChar;
      userLabel = "Repository User" + delimiterChar;
      hostLabel = "Repository Host" + delimiterChar;
      // The SID label has a trailing space before the delimiter, so it matches output text
      // 'Repository SID  : ' with two spaces.
      sidLabel = "Repository SID " + delimiterChar;
      portLabel = "Repository Port" + delimiterChar;

      // The labels contain no regex metacharacters, so compiling them gives plain substring
      // matches.
      connectDescriptorPattern = Pattern.compile(connectDescriptorLabel);
      userPattern = Pattern.compile(userLabel);
      hostPattern = Pattern.compile(hostLabel);
      sidPattern = Pattern.compile(sidLabel);
      portPattern = Pattern.compile(portLabel);

      String emctl = getEmctl();
      // Output is split on CR. The first matching label on a line wins, and a later line with the
      // same label overwrites the earlier value.
      String output = runCommand(emctl + " " + command);
      logger.finer("output=" + output);

      String[] lines = output.split(CR);
      for (int i=0; i < lines.length; i++)
      {
        String line = lines[i];
        lineLength = line.length();

        recordStartPos = line.indexOf(delimiterChar) + delimiterLength;

        Matcher m = connectDescriptorPattern.matcher(line);
        Matcher m2 = userPattern.matcher(line);
        Matcher m3 = hostPattern.matcher(line);
        Matcher m4 = sidPattern.matcher(line);
        Matcher m5 = portPattern.matcher(line);

        if (m.find())
        {
          key = line.substring(recordStartPos);
          if ((lineLength - offset) > 0)
          {
            emrepConnectDescriptor = line.substring(recordStartPos);
            // Quoted like the value from the agent environment; the quotes stay part of the JDBC
            // string in the result map.
            emrepConnectDescriptor = "'".concat(emrepConnectDescriptor).concat("'");
          }
        }

        else if (m2.find())
        {
          key = line.substring(recordStartPos);
          if ((lineLength - offset) > 0)
          {
            emrepUser = line.substring(recordStartPos);
          }
        }
        else if (m3.find())
        {
          key = line.substring(recordStartPos);
          if ((lineLength - offset) > 0)
          {
            emrepHost = line.substring(recordStartPos);
          }
        }
        else if (m4.find())
        {
          key = line.substring(recordStartPos);
          if ((lineLength - offset) > 0)
          {
            emrepSID = line.substring(recordStartPos);
          }
        }
        else if (m5.find())
        {
          key = line.substring(recordStartPos);
          if ((lineLength - offset) > 0)
          {
            emrepPort = line.substring(recordStartPos);
          }
        }
      }

      logger.finer("emrepConnectDescriptor=" + emrepConnectDescriptor);
      logger.finer("emrepUser=" + emrepUser);
      logger.finer("emrepHost=" + emrepHost);
      logger.finer("emrepSID=" + emrepSID);
      logger.finer("emrepPort=" + emrepPort);
      // When emctl prints only the connect descriptor, host, SID and port are cut from it with
      // getSubstrFromString. The surrounding quotes do not interfere, since each value ends at the
      // next ')'.
      if (notEmpty(emrepConnectDescriptor) && isEmpty(emrepHost) && isEmpty(emrepSID) && isEmpty(emrepPort))
      {
        logger.finer("Getting emrepHost,emrepSID and emrepPort from " + emrepConnectDescriptor);
        emrepHost  = getSubstrFromString("HOST=", emrepConnectDescriptor);
        emrepSID = getSubstrFromString("SID=", emrepConnectDescriptor);
        emrepPort = getSubstrFromString("PORT=", emrepConnectDescriptor);
        logger.finer("emrepHost=" + emrepHost);
        logger.finer("emrepSID=" + emrepSID);
        logger.finer("emrepPort=" + emrepPort);
      }

      //if we got each piece then register target
      if (notEmpty(emrepConnectDescriptor) && notEmpty(emrepUser) && notEmpty(emrepHost) && notEmpty(emrepSID) && notEmpty(emrepPort))
      {
        // The repository counts as found only with all five parts. The JDBC string set here
        // replaces any taken from the agent environment, and the TNS string becomes host:port:sid,
        // e.g. db1:1521:emrep.
        repositoryFound = true;
        targetSet.add(emrepTargetType);
        setEmrepUser(emrepUser);
        setEmrepJdbcString(emrepConnectDescriptor);


        setEmrepHost(emrepHost);
        setEmrepSID(emrepSID);
        setEmrepPort(emrepPort);
        setEmrepTnsString(getEmrepHost().concat(":".concat(getEmrepPort()).concat(":".concat(getEmrepSID()))));
        logger.finer(keyPrefix + this.emrepTargetType.toUpperCase() + "_" + "JDBC_STRING" + "=" + getEmrepJdbcString());
        logger.finer(keyPrefix + this.emrepTargetType.toUpperCase() + "_" + "USER" + "=" + emrepUser);
        logger.finer(keyPrefix + this.emrepTargetType.toUpperCase() + "_" + "TNS_STRING" + "=" + getEmrepTnsString());
      }
      //collect agent name if necessary
      if (agentStatusRequested)
      {
        command = "status agent";
        // The regex allows any whitespace run between Agent URL and ' : '.
        String agentUrlLabel = "Agent URL(\\s+)" + delimiterChar;
        Pattern agentUrlPattern = Pattern.compile(agentUrlLabel);

        output = runCommand(emctl + " " + command);
        logger.finer("output=" + output);

        lines = output.split(CR);
        for (int i=0; i < lines.length; i++)
        {
          String line = lines[i];
          lineLength = line.length();

          recordStartPos = line.indexOf(delimiterChar) + delimiterLength;
          Matcher m6 = agentUrlPattern.matcher(line);
          if (m6.find())
          {
            key = line.substring(recordStartPos);
            if ((lineLength - offset) > 0)
            { //e.g. Agent URL : http://agenthost.example:1832/emd/main/
              String agentUrl = line.substring(recordStartPos);
              int skipChars = 0;
              if (agentUrl.indexOf("http://") > -1)
              {
                skipChars = ("http://").length();
              }
              else
              {
                if (agentUrl.indexOf("https://") > -1)
                {
                  skipChars = ("https://").length();
                }
              }

              int emdIndex = 0;
              if (skipChars > 0)
              {
                agentName = agentUrl.substring(skipChars);
                emdIndex = agentName.indexOf(FS.concat("emd").concat(FS));
                agentName = agentName.substring(0, emdIndex);
              }
            }
          }
        }

        if (notEmpty(agentName))
        {
          setAgentName(agentName);
          logger.finer(keyPrefix + this.emrepTargetType.toUpperCase() + "_" + "AGENT_NAME=" + getAgentName());
        }
      }
    }

    {
      logger.finer("  ### INVENTORY_LOC : Var ### ");
      String invLoc = null;
      OracleInventoryUtil inventory = new OracleInventoryUtil();
      // The OMS home is asked first, and the agent home only if that gives no location. A null
      // from both leaves INVENTORY_LOC out of the map.
      if (omsDiscovered)
      {
        invLoc = inventory.getInventoryLoc(getOmsOracleHome());
      }
      if (invLoc == null && agentDiscovered)
      {
        invLoc = inventory.getInventoryLoc(getAgentOracleHome());
      }
      if (invLoc != null)
      {
        inventoryFound = true;
        setInventoryDir(invLoc);
        logger.finer(keyPrefix + "INVENTORY_LOC" + "=" + getInventoryDir());
      }
    }

    //add targets Map data
    if (hasTargets)
    {
      if (agentDiscovered)
      {
        // Keys are ENTERPRISE_MANAGER_ plus the upper-cased target type and a suffix, e.g.
        // ENTERPRISE_MANAGER_ORACLE_EMD_ORACLE_HOME.
        map.put(keyPrefix + this.emdTargetType.toUpperCase() + "_" + "ORACLE_HOME", getAgentOracleHome());
        map.put(keyPrefix + this.emdTargetType.toUpperCase() + "_" + "INSTANCE_HOME", getAgentInstanceHome());
      }
      if (omsDiscovered)
      {
        map.put(keyPrefix + this.omsTargetType.toUpperCase() + "_" + "ORACLE_HOME", getOmsOracleHome());
      }
      if (repositoryFound)
      {
        map.put(keyPrefix + this.emrepTargetType.toUpperCase() + "_" + "JDBC_STRING", getEmrepJdbcString());
        map.put(keyPrefix + this.emrepTargetType.toUpperCase() + "_" + "USER", getEmrepUser());
        map.put(keyPrefix + this.emrepTargetType.toUpperCase() + "_" + "TNS_STRING", getEmrepTnsString());
        // AGENT_NAME is written only together with the repository entries.
        if (agentStatusRequested)
        {
          map.put(keyPrefix + this.emrepTargetType.toUpperCase() + "_" + "AGENT_NAME", getAgentName());
        }
      }
      if (javaHomeFound)
      {
        map.put(keyPrefix + "JAVA_HOME", getJavaHome());
      }
      if (inventoryFound)
      {
        map.put(keyPrefix + "INVENTORY_LOC", getInventoryDir());
      }
      // PRODUCT_FAMILY and TARGETS are written whenever any agent or OMS was found, even if the
      // repository lookup failed.
      map.put(keyPrefix + "PRODUCT_FAMILY", "26");
      map.put(keyPrefix + "TARGETS", makeCsvList(targetSet));
    }

    logger.finer("################ end time DiscoverEnterpriseManagerImpl.discover() ################\n");
    // The returned map is empty when no agent or OMS home was registered.
    logger.info("end discover, returning: \n" +  mapToString(map));
    return map;
  }

  /**
   * Records an OMS home: marks the OMS available and discovered, sets hasTargets, stores the home,
   * derives the emctl path and adds oracle_oms to the target set. An empty home changes nothing;
   * every caller checks first that the directory exists.
   */
  private void backupWallet(String omsHome)
  {
    String keyPrefix = productFamilyName + "_"; //ENTERPRISE_MANAGER_
    if (notEmpty(omsHome))
    {
      omsAvailable = true;
      omsDiscovered = true;
      hasTargets = true;
      setOmsOracleHome(omsHome);
      setEmctl(omsHome);
      targetSet.add(omsTargetType);
      logger.finer(keyPrefix + this.omsTargetType.toUpperCase() + "_" + "ORACLE_HOME" + "=" + omsHome);
    }
  }

  /**
   * Stores the agent and instance homes and adds oracle_emd to the target set. It does nothing
   * unless both strings are non-empty, and it does not itself check that the paths exist.
   */
  private void registerAgentHome(String agentOracleHome, String agentInstanceHome)
  {
    String keyPrefix = productFamilyName + "_"; //ENTERPRISE_MANAGER_
    if (notEmpty(agentOracleHome) && notEmpty(agentInstanceHome))
    {
      agentDiscovered = true;
      hasTargets = true;
      setAgentOracleHome(agentOracleHome);
      setAgentInstanceHome(agentInstanceHome);
      targetSet.add(emdTargetType);
      logger.finer(keyPrefix + this.emdTargetType.toUpperCase() + "_" + "ORACLE_HOME" + "=" + agentOracleHome);
      logger.finer(keyPrefix + this.emdTargetType.toUpperCase() + "_" + "INSTANCE_HOME" + "=" + agentInstanceHome);
    }
  }

  /**
   * This overload ignores htParams and returns an empty map without running any discovery.
   */
  public Map discover(Hashtable htParams)
  {
    Map returnMap = new LinkedHashMap();
    return returnMap;
  }

  /**
   * Fixed help text that does not depend on discovery state.
   */
  public String getHelp()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("DiscoverEnterpriseManagerImpl Help:" + "\n");
    sb.append("Usage: Help for DA's Enterprise Manager Product Family" + "\n");
    sb.append(" This includes OMS, REP, Agent.");

    return sb.toString();
  }

  public String getVersion()
  {
    return "1.0";
  }

  public ArrayList getErrorDetailsList()
  {
    return null;
  }

  // returns the text between findStr and the next ')' in parentStr, or "" when either is missing
  public String getSubstrFromString(String findStr, String parentStr)
  {
    String result = "";
    if (StringUtils.notEmpty(findStr) && StringUtils.notEmpty(parentStr))
    {
      int start = 0;
      int end = 0;
      int offset = 0;
      String searchStr = findStr;

      int itemPos = searchStr.length(); //length of the searched prefix
      start = parentStr.indexOf(searchStr);
      if (start >= 0)
      {
        // Worked example: for HOST= in ...(HOST=db1)(PORT=1521)..., the start moves past the
        // 5-character prefix and the end is the next ')', giving db1. Only the first occurrence of
        // findStr is used.
        offset = start + itemPos;
        start = offset;
        end = parentStr.indexOf(")", start);
        if (end >= 0)
        {
          result = parentStr.substring(start, end);
        }
      }
    }
    return result;
  }

  public void setAgentOracleHome(String agentOracleHome)
  {
    // The agentHome field is also assigned directly by the Unix and Windows paths in discover().
    this.agentHome = agentOracleHome;
  }

  public String getAgentOracleHome()
  {
    return this.agentHome;
  }

  public void setAgentInstanceHome(String agentInstanceHome)
  {
    this.agentInstanceHome = agentInstanceHome;
  }

  public String getAgentInstanceHome()
  {
    return this.agentInstanceHome;
  }

  public void setOmsOracleHome(String omsOracleHome)
  {
    this.omsOracleHome = omsOracleHome;
  }

  public String getOmsOracleHome()
  {
    return this.omsOracleHome;
  }

  /**
   * Builds <oms home>/bin/emctl, with .bat on Windows, e.g. /u01/mw/oms/bin/emctl. getEmctl and
   * isEmctlUsable read this path.
   */
  public void setEmctl(String omsOracleHome)
  {
    String fileName = "emctl";
    String emctlExt = (isWindows) ? ".bat" : "";
    emctlPath = omsOracleHome + FS + "bin" + FS + fileName.concat(emctlExt);
    emctlPath = emctlPath;
  }

  public String getEmctl()
  {
    return this.emctlPath;
  }

  public void setEmepConnectDescriptor(String emrepConnectDescriptor)
  {
    // The emctl parsing in discover() writes this field directly rather than through the setter.
    this.emrepConnectDescriptor = emrepConnectDescriptor;
  }

  public String getEmepConnectDescriptor()
  {
    return this.emrepConnectDescriptor;
  }

  public void setEmrepUser(String emrepUser)
  {
    this.emrepUser = emrepUser;
  }

  public String getEmrepUser()
  {
    return this.emrepUser;
  }

  public void setEmrepJdbcString(String emrepJdbcString)
  {
    // Holds the quoted connect descriptor that is reported as the repository JDBC string.
    this.emrepJdbcString = emrepJdbcString;
  }

  public String getEmrepJdbcString()
  {
    return this.emrepJdbcString;
  }

  public void setEmrepHost(String emrepHost)
  {
    this.emrepHost = emrepHost;
  }

  public String getEmrepHost()
  {
    return this.emrepHost;
  }

  public void setEmrepSID(String sid)
  {
    this.emrepSID = sid;
  }

  public String getEmrepSID()
  {
    return this.emrepSID;
  }

  public void setEmrepPort(String port)
  {
    this.emrepPort = port;
  }

  public String getEmrepPort()
  {
    return this.emrepPort;
  }

  public void setEmrepTnsString(String emrepTnsString)
  {
    // Holds host:port:sid as built in discover().
    this.emrepTnsString = emrepTnsString;
  }

  public String getEmrepTnsString()
  {
    return this.emrepTnsString;
  }

  public void setJavaHome(String javaHome)
  {
    this.javaHome = javaHome;
  }

  public String getJavaHome()
  {
    return this.javaHome;
  }

  public void setInventoryDir(String inventoryHome)
  {
    this.inventoryDir = inventoryHome;
  }

  public String getInventoryDir()
  {
    return this.inventoryDir;
  }

  public void setAgentName(String agentName)
  {
    this.agentName = agentName;
  }

  public String getAgentName()
  {
    return this.agentName;
  }

  private boolean fileExists(String fileName)
  {
    // Checks existence only, so a directory with the probed name also counts.
    File agentFile = new File(fileName);
    return agentFile.exists();
  }


  private boolean isEmctlUsable()
  {
    boolean emctlUsable = false;
    String emctl = getEmctl();
    String omsHome = getOmsOracleHome();
    File emctlFile = new File(emctl);
    File dir = new File(omsHome);
    // emctl counts as usable only when the OMS home is an existing directory and emctl is both
    // readable and executable. Otherwise the repository and agent-name lookups are skipped.
    if (dir.isDirectory() && emctlFile.canRead() && emctlFile.canExecute())
    {
      emctlUsable = true;
    }
    else
    {
      logger.finer("ERROR: Can't read file " + emctlFile.getAbsolutePath());
    }
    return emctlUsable;
  }
}
