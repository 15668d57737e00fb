/*
 * Keeps one process-wide store of configuration for the DA command line. It holds cached property
 * sets read from the DA, user, session and batch files, and the OS environment captured by running
 * env or set, after a discovery pass when a discovery type is given. It also holds a merged hash
 * of discovered, OS and user values. The constructor stamps the session key, reads the discovery
 * type, seeds osEnv from the JVM environment and calls initialize, which builds allEnvHash through
 * getAllEnv (getOsEnvVariables, then getDaEnvSettings, then getUserProperties) and merges in the
 * tools registry. getProperty returns the first non-empty value from user properties, allEnvHash,
 * DA properties, the in-memory session wallet, the DA wallet and dynamic properties. Cached values
 * are reused until a reload variant or getAllEnv(true) runs, so env-dependent answers stay as
 * first computed until then.
 */
package oracle.sysman.da.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.discover.DaDiscovery;
import oracle.sysman.da.discover.ProdFamilyProperties;
import oracle.sysman.da.security.DaWallet;
import oracle.sysman.da.utils.CollectionUtils;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.UrlUtils;

/**
 * PropertiesManager - singleton holding the DA, user, session and batch
 * properties together with the discovered environment settings.
 *
 * It is a toolkit for handling property file getProperty(String propertyName).
 */

public class PropertiesManager extends Constants {
    private Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Cache for getDaOutputDiskUsage; null until first computed or set.
     */
    private Hashtable diskUsage = null;
    private ArrayList list;
    /**
     * Lazily loaded caches of the four property files. User and DA sets are reread when null or
     * empty, session and batch sets only when null, and every getter also rereads on reload=true.
     */
    private java.util.Properties userProperties = null;
    private java.util.Properties sessionProperties = null;
    private java.util.Properties batchProperties = null;
    private java.util.Properties daProperties = null;
    /**
     * Flags set by getDaEnvSettings, by the isX and getIsX checks or by their setters; isDatabase,
     * isExaData, isExaLogic, isHyperionSystem and getIsEmAgent only ever set theirs to true.
     */
    private boolean isRdaSetup = false;
    private boolean isOcmSetup = false;
    private boolean databaseSystem = false;
    private boolean exadataSystem = false;
    private boolean exalogicSystem = false;
    private boolean hyperionSystem = false;
    private boolean emAgent = false;
    private String wlHome = "";
    private String mwHome = "";
    private String adrExeCmd;
    private String adrBase = "";
    private String adrHome = "";
    private List adrHomes = new ArrayList();
    /**
     * Family id chosen by getDaEnvSettings from productFamilyList: 3 when listed, else 2, else 0;
     * isDatabase compares it with 3.
     */
    protected int productFamily = 0;
    private String productHome = "";
    private String oracleHome = "";
    /**
     * Written together with oracleHome whenever getDaEnvSettings finds a home, so it keeps that
     * value even if setOracle_home later changes oracleHome.
     */
    private String oracleHomeCopy = "";
    private String oracleSid = "";
    private String twoTask = "";
    private String rdaHome = "";
    private String ccrHome = "";
    private List domainDirList = new ArrayList();
    private List domainDirHistory = new ArrayList();
    /**
     * Held as given by the setters and returned as is by the getters, so each map is empty until
     * something sets it.
     */
    private HashMap rdaModuleMap = new HashMap();
    private HashMap rdaProfileMap = new HashMap();
    private String targetsXmlPath = "";
    private String debug = "off";
    /**
     * Minute-resolution stamp of twelve digits: four for the year, then two each for month, day,
     * hour and minute; the constructor formats the start time with it.
     */
    private DateFormat sessionKeyFormat = new SimpleDateFormat("yyyyMMddHHmm");
    private String sessionKeyDate = ""; // DateTime of this DA-CLI session started
    /**
     * Empty until getSESSION_SECURITY_TOKEN first builds it; then fixed for the life of the
     * process unless setSESSION_SECURITY_TOKEN is called again.
     */
    private String sessionSecurityToken = ""; // generate one unique for this session
    private String uiType = "command_menus";
    /**
     * Merged view built by getAllEnv from discovered settings, OS variables and user properties,
     * with tools registry entries added by loadToolProperties; null until first built, and
     * getProperty skips it while null.
     */
    private Hashtable<String, String> allEnvHash = null;
    /**
     * Result of getDaEnvSettings; the no-arg getter rebuilds it when it has fewer than five
     * entries.
     */
    private Hashtable daEnvSettings = null;
    /**
     * Raw NAME=VALUE lines kept by the no-arg getOsEnvVariables; the reload variant returns lines
     * without storing them here.
     */
    private String[] osEnvVariables = null;
    /**
     * Name-to-value map read by getOsEnvVarValue and getOsEnvVariable. The constructor seeds it
     * from System.getenv, then each env command parse overwrites entries one by one, so variables
     * only the JVM saw remain.
     */
    private Map<String, String> osEnv = new HashMap();
    /**
     * In-memory session wallet read by getProperty, getSessionWallet and getWalletProperties;
     * getDaEnvSettings also stores HOSTNAME and family variables here. Being a Hashtable, it
     * throws NullPointerException on a null key or value.
     */
    private Hashtable sessionVariables = new Hashtable();
    private String discoveryType = "";
    /**
     * Once getOsEnvVariables sets it, it is never cleared; it makes Windows discovery run again
     * instead of reusing an existing env file.
     */
    private boolean junitMode = false; // set when discoveryType starts with JUNIT
    private Locale locale = Locale.getDefault();
    private ResourceBundle resourceBundle = null;
    private DynamicProperties dynamicProperties = new DynamicProperties();
    /**
     * Set by discoverEnvironment and handed to the DaDiscovery constructor by getOsEnvVariables
     * when non-empty.
     */
    private Hashtable changeEnv = null;
    /**
     * Filled once by getTargetsList from the family _TARGETS variables; once non-empty it is
     * returned as is on every later call.
     */
    private ArrayList discoveredTargets = new ArrayList();
    /**
     * getDaEnvSettings appends each parsed PRODUCT_FAMILY_LIST id on every run; its contains
     * checks decide productFamily and which home variables are read.
     */
    private ArrayList<Integer> productFamilyList = new ArrayList<Integer>();
    /**
     * Parsed once from PRODUCTS_LIST by getProductsList; a non-empty list is returned without
     * rereading the variable.
     */
    private ArrayList<Integer> productsList = new ArrayList<Integer>();
    private DaCliMenuObj.Header daMenuHeaderClass = null;
    private Hashtable runningCommand = new Hashtable();
    private DaCliMenuObj currentDaCliMenuObj = new DaCliMenuObj();

    public void setCurrentDaCliMenuObj(DaCliMenuObj currentDaCliMenuObj) {
        this.currentDaCliMenuObj = currentDaCliMenuObj;
    }

    public DaCliMenuObj getCurrentDaCliMenuObj() {
        return currentDaCliMenuObj;
    }

    /**
     * When false, getRequiredProperties() leaves out rows whose DA name holds DA.mos_userid or
     * DA.mos_password.
     */
    private boolean online = true;
    private String hostName = "";
    public final String PF_SEP = "_";

    /**
     * Replaces the map that every environment lookup reads; the JVM seed and parsed values are
     * gone unless the new map holds them.
     */
    public void setOsEnv(Map<String, String> osEnv) {
        this.osEnv = osEnv;
    }

    public Map<String, String> getOsEnv() {

        return osEnv;
    }

    public void setRunningCommand(Hashtable runningCommand) {
        this.runningCommand = runningCommand;
    }

    public Hashtable getRunningCommand() {

        return runningCommand;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * A non-empty list set here stops getTargetsList from reading the environment.
     */
    public void setDiscoveredTargets(ArrayList discoveredTargets) {
        this.discoveredTargets = discoveredTargets;
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the instance, once, on
     * the first getInstance call.
     */
    static class SingletonHolder {
        private static final PropertiesManager instance = new PropertiesManager();
    }

    private PropertiesManager() {
        // During the holder's own initialization the field is still null, so this check passes;
        // any later construction, such as by reflection, sees the instance and fails.
        if (SingletonHolder.instance != null) {
            throw new IllegalStateException("PropertiesManager already instantiated!");
        }
        // The session key is stamped before env loading so that getDaEnvSettings can publish it as
        // DA_SESSION_KEY.
        this.setSESSION_KEY_DATE(this.sessionKeyFormat.format(new Date()));
        // The three spellings are tried in this order and the first one set wins;
        // getOsEnvVariables later decides from this value whether discovery runs.
        if (System.getProperty("DISCOVERY") != null) {
            this.discoveryType = System.getProperty("DISCOVERY");
        } else if (System.getProperty("Discovery") != null) {
            this.discoveryType = System.getProperty("Discovery");
        } else if (System.getProperty("discovery") != null) {
            this.discoveryType = System.getProperty("discovery");
        }
        this.daMenuHeaderClass = new DaCliMenuObj().createHeaderObj();

        // Seeding osEnv from the JVM gives lookups values even if the env command run by
        // initialize fails; parsed lines then overwrite same-named entries.
        this.osEnv.putAll(System.getenv());
        // initialize runs the env command, any discovery and the file loads inside the
        // constructor, so the first getInstance call bears that cost.
        this.initialize();
    }

    public static PropertiesManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Replaces the list that getDaEnvSettings appends to and tests for families 2 and 3.
     */
    public void setProductFamilyList(ArrayList<Integer> productFamilyList) {

        this.productFamilyList = productFamilyList;
    }

    public ArrayList<Integer> getProductFamilyList() {

        return this.productFamilyList;
    }

    public void setDaMenuHeaderClass(DaCliMenuObj.Header daMenuHeaderClass) {
        this.daMenuHeaderClass = daMenuHeaderClass;
    }

    public DaCliMenuObj.Header getDaMenuHeaderClass() {

        return this.daMenuHeaderClass;
    }

    /**
     * A non-empty list set here stops getProductsList from parsing PRODUCTS_LIST.
     */
    public void setProductsList(ArrayList<Integer> productsList) {

        this.productsList = productsList;
    }

    public void setDatabaseSystem(boolean databaseSystem) {
        this.databaseSystem = databaseSystem;
    }

    public boolean isDatabaseSystem() {

        return this.databaseSystem;
    }

    public void setExadataSystem(boolean exadataSystem) {
        this.exadataSystem = exadataSystem;
    }

    public boolean isExadataSystem() {

        return this.exadataSystem;
    }

    public void setEmAgent(boolean emAgent) {
        this.emAgent = emAgent;
    }

    public boolean isEmAgent() {

        return this.emAgent;
    }

    public void setExalogicSystem(boolean exalogicSystem) {
        this.exalogicSystem = exalogicSystem;
    }

    public boolean isExalogicSystem() {

        return this.exalogicSystem;
    }

    public void setOracle_home(String oracleHome) {
        this.oracleHome = oracleHome;
    }

    public String getOracle_home() {

        return this.oracleHome;
    }

    public void setIsRdaSetup(boolean isRdaSetup) {
        this.isRdaSetup = isRdaSetup;
    }

    public boolean isIsRdaSetup() {

        return this.isRdaSetup;
    }

    public void setRDA_HOME(String rdaHome) {
        this.rdaHome = rdaHome;
    }

    public String getRDA_HOME() {
        log.finer("--Begin getRDA_HOME: " + this.rdaHome);
        return this.rdaHome;
    }

    public void setCCR_HOME(String ccrHome) {
        this.ccrHome = ccrHome;
    }

    public String getCCR_HOME() {

        return this.ccrHome;
    }

    public HashMap getRdaModuleMap() {
        Debug("In getRdaModuleMap()");
        // Both branches return the same field, so the result is whatever setRdaModuleMap last
        // stored, empty until then.
        if ((this.rdaModuleMap != null) && (this.rdaModuleMap.size() >= 1)) {
            return this.rdaModuleMap;
        } else {
            return this.rdaModuleMap;
        }
    }

    public void setRdaModuleMap(HashMap rdaModuleMap) {

        this.rdaModuleMap = rdaModuleMap;
    }

    public HashMap getRdaProfileMap() {
        if ((this.rdaProfileMap != null) && (this.rdaProfileMap.size() >= 1)) {
            return this.rdaProfileMap;
        } else {
            return this.rdaProfileMap;
        }
    }

    public void setRdaProfileMap(HashMap rdaProfileMap) {

        this.rdaProfileMap = rdaProfileMap;
    }

    public void setSessionVariables(Hashtable sessionVariables) {
        this.sessionVariables = sessionVariables;
    }

    /**
     * Stores into the in-memory session wallet only; nothing in this class writes it to disk.
     */
    public void addToSessionWallet(String key, String value) {
        this.sessionVariables.put(key, value);
    }

    /**
     * Returns the removed value, or null when the key was absent.
     */
    public String deleteFromSessionWallet(String key) {
        return (String) this.sessionVariables.remove(key);
    }

    /**
     * Copies every entry in, replacing existing values for the same keys.
     */
    public void addMapToCurrentSession(Hashtable hashtable) {

        this.sessionVariables.putAll(hashtable);
    }

    public String getSessionWallet(String key) {
        return (String) this.sessionVariables.get(key);
    }

    public Hashtable getSessionVariables() {

        return this.sessionVariables;
    }

    public void setChangeEnv(Hashtable changeEnv) {
        this.changeEnv = changeEnv;
    }

    public Hashtable getChangeEnv() {

        return this.changeEnv;
    }

    public Hashtable<String, String> getAllEnvHash() {
        // Built on first use: getAllEnv(false) returns an existing hash or, when there is none,
        // runs the full env, discovery and file load.
        if (this.allEnvHash == null) {
            this.setAllEnvHash(this.getAllEnv(false));
        }
        return this.allEnvHash;
    }

    /**
     * Replaces the merged view getProperty reads; setting null makes the next getAllEnvHash
     * rebuild it.
     */
    public void setAllEnvHash(Hashtable allEnvHash) {
        this.allEnvHash = allEnvHash;
    }

    public void reloadEnvHash() {
        // Forces a full rebuild: the env command and discovery run again, and the DA settings and
        // user properties are reread.
        this.allEnvHash = this.getAllEnv(true);
    }

    public void setMwHome(String mwHome) {
        this.mwHome = mwHome;
    }

    public String getMwHome() {

        return this.mwHome;
    }

    public void setWlHome(String wlHome) {
        this.wlHome = wlHome;
    }

    public String getWlHome() {

        return this.wlHome;
    }

    /**
     *
     * select UI type to be ran from Command Menu or from Data_Collector
     *
     * @param uiType
     */
    public void setUI_TYPE(String uiType) {
        this.uiType = uiType;
    }

    public String getUI_TYPE() {

        return this.uiType;
    }

    /**
     * Set the SESSION_KEY_DATE in yyyyMMddHHmm format that identifies the
     * session and matches the output name.
     *
     * @param sessionKeyDate
     *            the sessionKeyDate format is yyyyMMddHHmm that identifies the
     *            session and matches the output name.
     */
    public void setSESSION_KEY_DATE(String sessionKeyDate) {
        this.sessionKeyDate = sessionKeyDate;
    }

    public String getSESSION_KEY_DATE() {

        return this.sessionKeyDate;
    }

    public void setTargetsXmlPath(String targetsXmlPath) {
        this.targetsXmlPath = targetsXmlPath;
    }

    public String getTargetsXmlPath() {

        return this.targetsXmlPath;
    }

    public void setORACLE_SID(String oracleSid) {
        this.oracleSid = oracleSid;
    }

    public String getORACLE_SID() {

        return this.oracleSid;
    }

    public void setTWO_TASK(String twoTask) {
        this.twoTask = twoTask;
    }

    public String getTWO_TASK() {

        return this.twoTask;
    }

    public void setDEBUG(String debug) {
        this.debug = debug;
    }

    public String getDEBUG() {

        return this.debug;
    }

    public void setProductHome(String productHome) {
        this.productHome = productHome;
    }

    public String getProductHome() {

        return this.productHome;
    }

    /**
     * The discoveryType can be set with -DDISCOVERY, -DDiscovery or
     * -Ddiscovery and is checked later on to run the discovery.
     *
     * @param discoveryType
     */
    public void setDiscoveryType(String discoveryType) {
        this.discoveryType = discoveryType;
    }

    public String getDiscoveryType() {

        return this.discoveryType;
    }

    /**
     * @param isOcmSetup
     *            the isOCMSetup to set
     */
    public void setIsOcmSetup(boolean isOcmSetup) {
        this.isOcmSetup = isOcmSetup;
    }

    /**
     * @return the isOCMSetup
     */
    public boolean getIsOcmSetup() {

        return this.isOcmSetup;
    }

    /**
     * @param list
     *            the list to set
     */
    public void setList(ArrayList list) {
        this.list = list;
    }

    /**
     * @return the list
     */
    public ArrayList getList() {

        return this.list;
    }

    public boolean setLanguage(String language, String country) {

        // Changes the JVM-wide default locale, not the locale field, before loading the bundle. On
        // a missing bundle it returns false and keeps the previous bundle, but the default locale
        // stays changed.
        Locale.setDefault(new Locale(language, country));
        try {
            this.resourceBundle = ResourceBundle.getBundle(ERROR_MSG_RESOURCE_NAME, Locale.getDefault());
            return true;
        } catch (MissingResourceException e) {
            return false;
        }
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {

        return this.locale;
    }

    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public ResourceBundle getResourceBundle() {

        return this.resourceBundle;
    }

    public void setDomainDirList(List domainDirList) {
        this.domainDirList = domainDirList;
    }

    /**
     * Method used to inititalize the value of sessionSecurityToken
     */
    public void setSESSION_SECURITY_TOKEN() {

        // Takes 16 random chars from DaWallet.generateRandomKey and writes each as unpadded hex,
        // so the token length varies: char 0x0A gives "a" and 0x3F gives "3f", making
        // "DAKEY=a3f..." for those two.
        DaWallet dawallet = null;
        char chars[] = null;
        chars = dawallet.generateRandomKey(16);
        StringBuilder builder = new StringBuilder();
        for (int x = 0; x < chars.length; x++) {
            builder.append(Integer.toHexString(chars[x]));
        }
        this.sessionSecurityToken = "DAKEY=" + builder;
    }

    /**
     * Method to retrieve sessionSecurityToken
     */
    public String getSESSION_SECURITY_TOKEN() {
        // Built lazily on first read, so every later call in the session returns the same token.
        if (StringUtils.isEmpty(sessionSecurityToken)) {
            this.setSESSION_SECURITY_TOKEN();
        }
        return this.sessionSecurityToken;
    }

    public void setAdrBase(String adrBase) {
        this.adrBase = adrBase;
    }

    public void setAdrHome(String adrHome) {
        this.adrHome = adrHome;
    }

    /**
     * Method to retrieve the ADR base
     */
    public String getAdrBase() {
        Debug("--BEGIN PM getAdrBase");
        // Both branches return the same field, exactly as passed to setAdrBase.
        if (adrBase != null) {
            return this.adrBase;
        } else {
            return this.adrBase;
        }
    }

    public String getAdrHome() {
        Debug("--BEGIN PM getAdrHome");
        if (adrHome != null) {
            return this.adrHome;
        } else {
            return this.adrHome;
        }
    }

    public List getAdrHomes() {
        Debug("--BEGIN PM getAdrHomes");
        if (adrHomes != null) {
            return this.adrHomes;
        } else {
            return adrHomes;
        }
    }

    public String getAdrHomes(String name) {
        Debug("--BEGIN PM getAdrHome(String)");
        // The name argument plays no part; this returns the single adrHome value, not an entry of
        // adrHomes.
        if (adrHomes != null) {
            return this.adrHome;
        } else {
            return this.adrHome;
        }
    }

    /**
     * Matches a target name against the menu lines and returns the matching
     * menus.
     *
     * The return "Map" has name/value pairs with the key equal to the menu
     * path of the line and the menu names as values.
     *
     * @param targetCheck
     *            - target name to be searched
     * @param activeMenuPaths
     *            ArrayList of menu lines, [0] - menu relpath, [1] - target
     *            match name, e.g. oracle_database [2] - menu name, e.g. Oracle
     *            Database
     * @return
     */
    public Map getActiveMenuTargetMatch(String targetCheck, ArrayList activeMenuPaths) {
        Debug("---BEGIN getActiveMenuTargetMatch, targetCheck " + targetCheck);
        // A Hashtable result, so iteration order does not follow activeMenuPaths, and a path
        // listed twice keeps its last title.
        Map mapNames = new Hashtable();
        if (activeMenuPaths == null) {
            Debug("return mapNames=" + mapNames.toString());
            return mapNames;
        } else {
            for (int i = 0; i < activeMenuPaths.size(); i++) {
                // Each line must split on '|' into at least three fields, and targetCheck must be
                // non-null. The test looks for the trimmed target as a substring of field 1, so
                // checking "db" matches a field "cluster_db".
                String[] linePart = OsUtils.SplitData((String) activeMenuPaths.get(i), "[|]");
                Debug(linePart[0] + " Checking for target: " + targetCheck.trim() + " linePart[1]: " + linePart[1]);
                if (linePart != null && (linePart[1].indexOf(targetCheck.trim()) >= 0)) {
                    Debug("Found: target: " + linePart[0] + " : " + linePart[2]);
                    mapNames.put(linePart[0], linePart[2]);
                }
            }
            Debug("return mapNames=" + mapNames.toString());
            return mapNames;
        }
    }

    /**
     * Builds the menu list from the target menus file, the custom menus and
     * the Exadata/Exalogic menus. When the override file is readable, the
     * custom menus, or else the override menus, replace that list.
     *
     * @return menusListing map with key = menu.xml path and value = menu
     *         title
     */
    public Map<String, String> getActiveMenuList() {
        Debug("---BEGIN getActiveMenuList()");
        int i = 0;
        ArrayList linesArray = null;
        // Active targets come from getTargetsList, which reads the family _TARGETS variables once
        // and then caches them.
        ArrayList activeMenuLines = this.getTargetsList();
        boolean exadata = this.isExaData();
        boolean exalogic = this.isExaLogic();
        String title = "";
        Map menusListLinkedMap = new LinkedHashMap();
        try {
            log.finer("TARGET_MENUS_FILE is:" + TARGET_MENUS_FILE);
            linesArray = OsUtils.readFileLines(TARGET_MENUS_FILE, false, "#");
        } catch (Exception e) {
            log.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }
        // Every menu file line is tested against every active target, and a line is taken when its
        // trimmed field 1 occurs inside a target. For example, target "my_db_target" and line
        // "db.xml|db|Databases" add key "menus" + separator + "db.xml" with title "Databases"; the
        // LinkedHashMap keeps first-insertion order.
        for (i = 0; i < linesArray.size(); i++) {
            String[] linePart = OsUtils.SplitData((String) linesArray.get(i), "[|]");
            for (int j = 0; j < activeMenuLines.size(); j++) {
                String activeMenuLine = (String) activeMenuLines.get(j);
                // linePart[0] menu xml path, linePart[1] target name
                if (linePart != null && (activeMenuLine.trim().indexOf(linePart[1].trim()) >= 0)) {
                    Debug("Found: target: " + linePart[0] + " : " + linePart[2]);
                    menusListLinkedMap.put("menus" + File.separator + linePart[0], linePart[2]);
                }
            }
        }

        // Custom menus
        Map hash = null;
        LinkedHashMap custom_menus = new LinkedHashMap();
        // Custom menus are merged after the target menus, and only entries that verifyMenuPaths
        // keeps survive; a custom key equal to an existing one replaces its title but keeps its
        // position.
        if (new File(CUSTOM_MENUS_FILE).canRead()) {
            i = 1;
            try {
                hash = OsUtils.readFileLinesToMap(CUSTOM_MENUS_FILE);
            } catch (Exception e) {
                log.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            if (hash != null) {
                custom_menus = this.verifyMenuPaths(hash);
                if (!custom_menus.isEmpty()) {
                    menusListLinkedMap.putAll(custom_menus);
                }
            } else {
                log.info("hash 0, no data added from: " + CUSTOM_MENUS_FILE);
            }
        }

        // BEGIN: EXADATA menu items
        if (exadata) {
            // The title comes from the menu file line whose field 1 contains the target name and
            // whose field 0 is exactly the bare file name; with no such line the title is null,
            // which the LinkedHashMap stores.
            if (new File("menus/oracle_dbmachine.xml").canRead()) {
                menusListLinkedMap.put("menus/oracle_dbmachine.xml", this.getActiveMenuTargetMatch("oracle_dbmachine", linesArray).get("oracle_dbmachine.xml"));
            }
        }
        if (exalogic) {
            if (new File("menus/exalogic_system.xml").canRead()) {
                menusListLinkedMap.put("menus/exalogic_system.xml", this.getActiveMenuTargetMatch("exalogic_system", linesArray).get("exalogic_system.xml"));
            }
        }
        // END: EXADATA menu items
        LinkedHashMap menusListMap = (LinkedHashMap) menusListLinkedMap;

        // When the override file is readable, the merged map is replaced outright: first by the
        // verified custom menus if there are any, else by the verified override entries if there
        // are any. Only when both are empty does the merged map stay.
        if (new File(OVERRIDE_TARGET_MENUS_FILE).canRead()) {
            String activeTargetMenuFile = OVERRIDE_TARGET_MENUS_FILE;
            linesArray = null;
            LinkedHashMap menusListLinkedList = new LinkedHashMap();
            try {
                if (!custom_menus.isEmpty()) {
                    menusListMap = custom_menus;
                } else {
                    hash = OsUtils.readFileLinesToMap(activeTargetMenuFile);
                    if (hash != null) {
                        custom_menus = this.verifyMenuPaths(hash);
                        Debug("Found Override menus:" + custom_menus);
                        if (!custom_menus.isEmpty()) {
                            menusListMap = custom_menus;
                        }
                    } else {
                        log.info("hash 0, no data added from: " + OVERRIDE_TARGET_MENUS_FILE);
                    }
                }
            } catch (Exception e) {
                log.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }

        }

        Debug(" return menusListMap=" + menusListMap);
        return menusListMap;
    }

    public LinkedHashMap verifyMenuPaths(Map<String, String> menusLinkedHashMap) {
        Debug("---BEGIN verifyMenuPaths, map=" + menusLinkedHashMap.toString());
        // The output keeps the input iteration order; entries that pass none of the three checks
        // are dropped.
        LinkedHashMap menusListing = new LinkedHashMap();
        for (Map.Entry<String, String> menuLine : menusLinkedHashMap.entrySet()) {
            String path = "";
            String title = menuLine.getValue();
            Debug("Checking Path = " + menuLine.getKey()
                    + ", Title = " + menuLine.getValue());
            // The key is tried first as a readable file under the menus directory, then as given,
            // then kept unchecked when it starts with http. For example, key "x.xml" with
            // menus/x.xml readable is stored as "menus" + separator + "x.xml".
            path = "menus" + File.separator + menuLine.getKey();
            File menuSubDirFile = new File(path);
            File menuTopDirFile = new File(menuLine.getKey());
            if (menuSubDirFile.canRead() && menuSubDirFile.isFile()) {
                menusListing.put(path, title);
            } else if (menuTopDirFile.canRead() && menuTopDirFile.isFile()) {
                menusListing.put(menuLine.getKey(), title);
            } else if (menuLine.getKey().startsWith("http")) {
                menusListing.put(menuLine.getKey(), title);
            }
        }
        Debug("return menusListing=" + menusListing.toString());
        return menusListing;
    }

    /**
     * isInWallet - looks for property in wallet.
     *
     * @param property
     * @return boolean
     */
    public boolean isInWallet(String property) {
        String value = "";

        DaWallet mWallet;
        // Any wallet error leaves value empty, so the method answers false rather than throwing;
        // the key is trimmed before lookup, and logged values are masked.
        try {
            mWallet = DaWallet.getInstance();
            value = mWallet.getProperty(property.trim());
            Debug("### isInWallet looking for:" + property + " Found(Masked): " + StringUtils.maskString(value));
            Debug("### BEGIN WALLET DUMP ####");
            Debug(StringUtils.maskString(mWallet.showContents()));
            Debug("### END WALLET DUMP ####");

        } catch (Exception e) {
            log.severe("Could nore read wallet: " + e.getMessage());
        }

        // Present means non-null and non-empty, so a key stored with an empty value counts as
        // absent.
        if (((value != null) && (value.length() > 0))) {
            return true;
        } else {
            return false;
        }
    }

    public String getOutputDirectory() {

        Debug("---BEGIN getOutputDirectory");

        // Sources in order: the DA_OUTPUT constant, the DA_OUTPUT env variable, the
        // DA.output_directory DA property (taken even when empty, since only null is skipped),
        // then the DA home plus "output".
        String output_dir = "";
        if (StringUtils.notEmpty(DA_OUTPUT)) {
            output_dir = DA_OUTPUT;
            log.finer("[1] DA_OUTPUT=" + output_dir);
        } else if (this.getOsEnvVarValue("DA_OUTPUT").length() > 0) {
            output_dir = this.getOsEnvVarValue("DA_OUTPUT");
            log.finer("[2] DA_OUTPUT=" + output_dir);
        } else if ((this.getDaProperty("DA.output_directory") != null)) {
            output_dir = this.getDaProperty("DA.output_directory");
            log.finer("[3] DA_OUTPUT=" + output_dir);
        } else {
            output_dir = this.getDaHome() + FS + "output";
            log.finer("[4] DA_OUTPUT=" + output_dir);
        }
        File file = new File(output_dir);
        // A directory that is not writable goes to mkdirs; if that fails, as it does for an
        // existing read-only directory, an empty string is returned instead of the path.
        if (!file.canWrite()) {
            if (!file.mkdirs()) {
                log.warning("Permissions error, cant create directory: " + output_dir);
                return "";
            }
        }
        Debug("---END getOutputDirectory => " + output_dir);
        return output_dir;
    }

    public static boolean mkDir(String dirname) {
        // Returns true when the directory is already writable or mkdirs creates it; an existing
        // directory that is not writable gives false.
        boolean success = false;
        File dir = new File(dirname);
        if (dir.canWrite()) {
            success = true;
        } else {
            success = dir.mkdirs();
        }
        return success;
    }

    // User Properties Locale handler Prefs
    public java.util.Properties getUserProperties() {
        return getUserProperties(false);
    }

    public java.util.Properties getUserProperties(boolean reload) {
        Properties props = null;
        Debug("--Begin getUserProperties -- reload: " + reload);
        // An empty set counts as unloaded, so an empty user file is reread on every call.
        if (this.userProperties != null && this.userProperties.size() != 0 && !reload) {
            Debug("Returning already loaded version: userProperties");
            return this.userProperties;
        } else {
            try {
                Debug("### getUserProperties() reload: " + reload);

                if (!new File(USER_PROPERTIES_FILE).canRead()) {
                }
                // LoadProperties logs and returns null on failure; the size call then throws, the
                // catch logs it, the old cache is kept and null is returned.
                props = LoadProperties(USER_PROPERTIES_FILE);
                Debug("getUserProperties() setting this.userProperties: " + props.size());
                this.setUserProperties(props);

            } catch (Exception e) {
                log.severe("ERROR: Exception reading file: " + USER_PROPERTIES_FILE + ": " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            Debug(" DUMPS THEM ALL with System.getUserProperties().list(System.out)");
            return props;
        }
    }

    // Session Properties Locale handler Prefs
    public java.util.Properties getSessionProperties() {
        return getSessionProperties(false);
    }

    public java.util.Properties getSessionProperties(boolean reload) {
        java.util.Properties props = null;

        // Only null triggers a load, so an empty session set stays cached; a failed load stores
        // null, and the next call tries again.
        if ((this.sessionProperties != null) && !reload) {
            return this.sessionProperties;
        } else {
            try {
                props = LoadProperties(SESSION_PROPERTIES_FILE);
                this.sessionProperties = props;
            } catch (Exception e) {
                log.severe("ERROR: Exception reading file: " + SESSION_PROPERTIES_FILE + ": " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            return props;
        }
    }

    // Batch Properties Locale handler Prefs
    public java.util.Properties getBatchProperties() {
        return getBatchProperties(false);
    }

    public java.util.Properties getBatchProperties(boolean reload) {
        java.util.Properties props = null;

        if ((this.batchProperties != null) && !reload) {
            return this.batchProperties;
        } else {
            try {
                // This calls OsUtils.LoadProperties directly and handles its IOException here; on
                // failure the cache is left as it was and null is returned.
                props = OsUtils.LoadProperties(BATCH_PROPERTIES_FILE);
                this.batchProperties = props;
            } catch (IOException e) {
                log.severe("ERROR: IOException reading file: " + BATCH_PROPERTIES_FILE + ": " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }

            return props;
        }
    }

    public void setDaProperties(Properties dp) {
        this.daProperties = dp;
    }

    public void setUserProperties(Properties up) {
        this.userProperties = up;
    }

    // DA Properties Locale handler Prefs
    public java.util.Properties getDaProperties() {

        return getDaProperties(false);
    }

    // DA Properties Locale handler Prefs
    public java.util.Properties getDaProperties(boolean reload) {
        Debug("--Begin getDaProperties -- reload: " + reload);
        java.util.Properties props = null;
        // Same rule as for user properties: null or empty means load, so an empty DA file is
        // reread on each call, and a failed load keeps the old cache and returns null.
        if (this.daProperties != null && this.daProperties.size() != 0 && !reload) {
            Debug("Returning already loaded version: daProperties");
            return this.daProperties;
        } else {
            Debug("### getDaProperties() reload: " + reload + " daProperties: ");
            try {
                props = LoadProperties(DA_PROPERTIES_FILE);
                Debug("getDaProperties() setting this.DaProperties: " + props.size());
                this.setDaProperties(props);

            } catch (Exception e) {
                log.severe("ERROR: Exception reading file: " + DA_PROPERTIES_FILE + ": " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            Debug(" DUMPS THEM ALL with System.getDaProperties().list(System.out)");
            return props;
        }
    }



    public ArrayList getRequiredProperties() {
        Debug("--Begin getRequiredProperties");
        ArrayList al = new ArrayList();
        String line = null;
        String[] fields;
        RequiredPropertiesObj rpoj = null;
        BufferedReader reader = null;
        try {
            // Rows of REQUIRED_PROPERTIES are split on '|' and must have exactly ten fields, in
            // the order of the setters below; other rows are skipped, with a warning unless they
            // are one character or shorter.
            reader = new BufferedReader(new FileReader(REQUIRED_PROPERTIES));

            while ((line = reader.readLine()) != null) {
                rpoj = new RequiredPropertiesObj();
                fields = OsUtils.SplitData(line, "[|]");
                if (fields.length == 10) {
                    rpoj.setApplicationName(fields[0]);
                    rpoj.setCommandMatch(fields[1]);
                    rpoj.setEmPropertyName(fields[2]);
                    rpoj.setPropertyName(fields[3]);
                    rpoj.setDaPropertyName(fields[4]);
                    rpoj.setPromptType(fields[5]);
                    rpoj.setUserPrompt(fields[6]);
                    rpoj.setPropertyDefault(fields[7]);
                    rpoj.setStorageType(fields[8]);
                    rpoj.setEmVersion(fields[9]);
                    // When offline, skip the MOS user id and password
                    if (!this.isOnline() && ((rpoj.getDaPropertyName().indexOf("DA.mos_userid") > -1) || (rpoj.getDaPropertyName().indexOf("DA.mos_password") > -1))) {
                        // skipped
                    } else {
                        // The offline test is a substring match on the DA name, so any name that
                        // contains either key is left out while offline.
                        al.add(rpoj);
                    }
                } else {
                    // Dont warn on blank lines
                    if ((line != null) && (line.length() >
                                           1)) {
                        log.warning("WARNING: Wrong number of fields for line: " + line + " fields.length=" +
                                    fields.length);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            log.severe("File: " + REQUIRED_PROPERTIES + " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (IOException e) {
            log.severe("IOException accessing File:: " + REQUIRED_PROPERTIES + " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ioe) {
                log.severe("Finally Unable to close raf " + REQUIRED_PROPERTIES + ioe.getMessage() + " with stack: " + ioe.getStackTrace()[0].getMethodName());
            }
        }
        return al;
    }

    /**
     * This reads the required properties file to return a list of
     * required properties for a given tool command.
     *
     * @param String
     *            tool_nickname - is the tool nickname e.g [rda.] properties
     * @param String
     *            commandMatch - is the command args, like diagnostics or
     *            collect_config or run_module=aru.
     * @return
     */
    public ArrayList getRequiredProperties(String tool_nickname, String commandMatch) {
        // This variant keeps rows while offline, as it makes no online check, and returns only
        // rows for the given tool and command.
        ArrayList al = new ArrayList();
        String line = null;
        String[] fields;
        RequiredPropertiesObj rpoj = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(REQUIRED_PROPERTIES, "r");
            while ((line = raf.readLine()) != null) {
                rpoj = new RequiredPropertiesObj();
                fields = OsUtils.SplitData(line, "[|]");
                if (fields.length == 10) {
                    rpoj.setApplicationName(fields[0]);
                    rpoj.setCommandMatch(fields[1]);
                    rpoj.setEmPropertyName(fields[2]);
                    rpoj.setPropertyName(fields[3]);
                    rpoj.setDaPropertyName(fields[4]);
                    rpoj.setPromptType(fields[5]);
                    rpoj.setUserPrompt(fields[6]);
                    rpoj.setPropertyDefault(fields[7]);
                    rpoj.setStorageType(fields[8]);
                    rpoj.setEmVersion(fields[9]);
                    // rda run_module=xyz lines match when the command contains the module
                    String module = fields[1].replaceAll("run_module=", "");
                    if ("rda".equals(fields[0]) && fields[1].startsWith("run_module=")) {
                        if (commandMatch.indexOf(module) >= 0) {
                            al.add(rpoj);
                        }
                    } else if (tool_nickname.equals(fields[0]) &&
                               commandMatch.equals(fields[1])) {
                        al.add(rpoj);
                    }
                } else {
                    // Dont warn on blank lines
                    if ((line != null) && (line.length() > 1)) {
                        log.warning("WARNING: Wrong number of fields for line: " + line + " fields.length=" + fields.length);
                    }
                }
            }
            raf.close();
        } catch (FileNotFoundException e) {
            log.severe("File: " + REQUIRED_PROPERTIES + " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (IOException e) {
            log.severe("IOException accessing File: " + REQUIRED_PROPERTIES + " not found." + e.toString());
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException ioe) {
                log.severe("Finally Unable to close raf " + REQUIRED_PROPERTIES + ioe.getMessage() + " with stack: " + ioe.getStackTrace()[0].getMethodName());
            }
        }
        return al;
    }


    // Generic Tool Preferences Locale handler Prefs
    public String getProperty(String key) {
        return getProperty(key, false, false);
    }

    public String getProperty(String key, boolean reload) {

        return getProperty(key, reload, false);
    }

    // Generic Tool Preferences Locale handler Prefs
    public String getProperty(String key, boolean reload, boolean skip_wallet) {
        // An example of the lookup order: "SAVE_ONCE.ORACLE_SID", when missing from user
        // properties, is looked up in the env hash as ORACLE_SID. The result is null when no
        // source has a value.
        Debug("### BEGIN getProperty(): " + key + ", reload:" + reload + ", skipWallet: " + skip_wallet);
        String value = "";
        String env_value = "";
        String userprop_value = "";
        String walletValue = "";
        String dynamic_value = "";
        // A null or empty key returns null before any source is read.
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        // first look in user.properties
        userprop_value = this.getUserProperty(key, reload);
        if (StringUtils.notEmpty(userprop_value)) {
            Debug(" ... found in user prop: " + userprop_value);
            return userprop_value;
        }

        // if no value from user.properties, look at the environment hash
        if (this.allEnvHash != null) {
            // Both prefixes are stripped before the env lookup, since the env hash holds bare
            // names; the hash is not built here, so this source is skipped while it is null.
            env_value = this.allEnvHash.get(key.replaceAll("SAVE_REPEAT.", "").replaceAll("SAVE_ONCE.", ""));
            Debug(" ... found in allEnvHash: " + env_value);
            if (StringUtils.notEmpty(env_value)) {
                return env_value;
            }
        }
        // now look at DA.properties for the matching property
        value = getDaProperty(key, reload);
        if (StringUtils.notEmpty(value)) {
            Debug(" ... found in da_prop: " + value);
            return value;
        }
        boolean isWallet = this.isWalletUsed();
        Debug(" ... Is WALLET Used? " + isWallet);
        // skip_wallet only turns off the DA wallet; the session wallet is still consulted below.
        if (skip_wallet) {
            isWallet = false;
        }
        walletValue = getSessionWallet(key);
        if (StringUtils.notEmpty(walletValue)) {
            Debug(" ... from session (Masked): " + StringUtils.maskString(walletValue));
            return walletValue;
        } else if (isWallet) {
            // then look in da wallet
            DaWallet mWallet = null;
            try {
                mWallet = DaWallet.getInstance();
                String tempValue = mWallet.getProperty(key);
                Debug(" ... from dawallet (Masked): " + StringUtils.maskString(tempValue));
                if (StringUtils.notEmpty(tempValue)) {
                    return tempValue;
                }
            } catch (Exception e) {
                log.severe("Could not get value from wallet key \"" + key + "\" property: " + e.getMessage());
            }
        }

        // finally try the dynamic properties
        dynamic_value = getDynamicProperties(key);
        if (StringUtils.notEmpty(dynamic_value)) {
            Debug(" ... from DynamicProperties: " + dynamic_value);
            return dynamic_value;
        }
        Debug("### END getProperty() returned no value for: " + key);
        return null;
    }

    public int addWalletProperty(String key, String value) {
        // Returns -1 when the wallet cannot be opened, otherwise whatever DaWallet.setProperty
        // returns; the log line is written before the set is attempted.
        int result = -1;
        DaWallet mWallet = null;
        try {
            mWallet = DaWallet.getInstance();
            log.finer(" changed: wallet.property: " + key);
        } catch (Exception e) {
            log.severe("WALLET_ERR_KEY_READ: " + e.getMessage());
            return result;
        }
        result = mWallet.setProperty(key, value);
        return result;

    }

    public boolean deleteDaPropFromWallet(String key) {
        // True only for a zero result from removeProperty; any other code or an exception gives
        // false.
        boolean response = false;
        try {
            DaWallet mWallet = null;
            mWallet = DaWallet.getInstance();
            int result = mWallet.removeProperty(key);
            // 0 means the property was removed
            if (result == 0) {
                response = true;
            }
        } catch (Exception e) {
            response = false;
            log.severe("WALLET_ERR_KEY_READ: " + e.getMessage());
        }
        return response;

    }

    private String getDaProperty(String key) {
        return getDaProperty(key, false);
    }

    private String getDaProperty(String key, boolean reload) {
        String value = "";
        Debug("### getDaProperty() KEY: " + key);
        // A loaded DA cache is read directly even when empty; only a null cache or reload makes
        // getDaProperties(true) reread the file.
        if (this.daProperties != null && ! reload) {

            value = (String) this.daProperties.get(key);
        } else {
            Properties daprops = this.getDaProperties(true);
            Debug("### getDaProperty() if Value: " + (String) daprops.get(key));
            value = (String) daprops.get(key);
        }

        return value;
    }

    private String getUserProperty(String key) {
        return getUserProperty(key, false);
    }

    // falls back to the SAVE_ONCE. prefixed key when the key has no value
    private String getUserProperty(String key, boolean reload) {
        Debug("--Begin getUserProperty -- key: " + key + " reload:" + reload);
        String value = "";
        // The cached path reads even an empty set; the reload path rereads the file and returns
        // null when it cannot be loaded.
        if (this.userProperties != null && !reload) {
            value = (String) this.userProperties.get(key);
            if (StringUtils.isEmpty(value)) {
                value = (String) this.userProperties.get("SAVE_ONCE." + key);
            }
            Debug(" ... returning Value: " + value);
            return value;
        } else {
            Properties withUser = this.getUserProperties(true);
            if (withUser == null) {
                return null;
            }
            Debug(" ... reloaded first: " + (String) withUser.get(key));
            value = (String) withUser.get(key);
            if (StringUtils.isEmpty(value)) {
                value = (String) withUser.get("SAVE_ONCE." + key);
            }
            return value;
        }
    }

    public boolean addDaProperty(String key, String value) {
        Debug("--Begin addDaProperty -- propertyName: " +
              key + " propertyValue:" +
              value);
        String line;
        boolean success = false;
        StringBuilder sb = new StringBuilder("");
        String lineSep = System.getProperty("line.separator");
        RandomAccessFile raf = null;
        int rowRead = 0;
        int rowWritten = 0;
        try {
            // On Windows, escape the backslashes of file paths in the value
            if (isWindows) {
                value = FileUtils.escapeWindowsFilePath(value);
            }

            // The file is copied line by line into a buffer: each line starting with "key=" or
            // "key =" is replaced by "key=value", and every other line is kept as is.
            raf = new RandomAccessFile(DA_PROPERTIES_FILE, "r");
            while ((line = raf.readLine()) != null) {
                rowRead++;
                if (line.startsWith(key + "=") ||
                    line.startsWith(key + " =")) {
                    sb.append(key + "=" + value + lineSep);
                    rowWritten++;

                } else {
                    sb.append(line + lineSep);
                }
            }
            raf.close();
            // key not in the file yet: append it and cache it
            if (rowWritten == 0) {
                sb.append(key + "=" + value + lineSep);
                // getDaProperties(false) may reread the file. The cache is updated only on this
                // append path, so a replaced key keeps its old cached value until the next reload.
                this.daProperties = getDaProperties(false);
                this.daProperties.put(key, value);
                this.setDaProperties(this.daProperties);
                rowWritten++;
            }

        } catch (FileNotFoundException e) {
            log.severe("File: " + DA_PROPERTIES_FILE + " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (IOException e) {
            log.severe("IOException accessing File:: " + DA_PROPERTIES_FILE +
                       " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException ioe) {
                log.severe("Finally Unable to close raf " + DA_PROPERTIES_FILE + ioe.getMessage() + " with stack: " + ioe.getStackTrace()[0].getMethodName());
            }
        }
        // The file is rewritten only when it had at least one line, exactly one line was replaced
        // or appended, and this is not an EM agent; a key present twice, an empty file or agent
        // mode all return false without writing.
        if (rowRead > 0 && rowWritten == 1 && !this.getIsEmAgent()) {
            try {
                OsUtils.writeFile(DA_PROPERTIES_FILE, sb.toString());
                success = true;
            } catch (IOException e) {
                log.severe("WARNING: Failed to write to : " +
                           DA_PROPERTIES_FILE + " linesRead: " + rowRead +
                           " and written: " + rowWritten + "EM State=" +
                           getIsEmAgent() + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
                success = false;
            }
        }

        return success;
    }

    public boolean addUserProperty(String propertyName, String propertyValue) {

        Debug("--Begin addUserProperty -- propertyName: " + propertyName + " propertyValue:" + propertyValue);
        return this.addProperty(propertyName, propertyValue, USER_PROPERTIES_FILE, null);
    }

    /**
     * Sets a property in the given properties file and updates the cached
     * user or DA properties.
     *
     * @param propertyName
     * @param propertyValue
     * @param propertyFileName
     * @param comment
     * @return boolean false on exceptions
     */
    public boolean addProperty(String propertyName, String propertyValue, String propertyFileName, String comment) {
        FileOutputStream fos = null;
        boolean success = false;
        try {
            // The whole file is read with the utils.sun Properties class, one property is set, and
            // the whole file is written back with the given comment.
            oracle.sysman.da.utils.sun.Properties props = new oracle.sysman.da.utils.sun.Properties();
            props.load(new FileInputStream(propertyFileName));
            // Set new propName/propValue
            props.setProperty(propertyName, propertyValue);
            fos = new FileOutputStream(propertyFileName);
            props.store(fos, comment);
            // The matching cache is updated in place, so it must already be loaded; this applies
            // only when the file name equals the constant exactly.
            if (propertyFileName.equals(USER_PROPERTIES_FILE)) {
                this.userProperties.put(propertyName, propertyValue);
            }
            if (propertyFileName.equals(DA_PROPERTIES_FILE)) {
                this.daProperties.put(propertyName, propertyValue);
            }
            // Success means the file was rewritten; a missing file or an I/O error logs and
            // returns false with the cache unchanged.
            success = true;
        } catch (FileNotFoundException e) {
            log.severe("File: " + propertyFileName + " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (IOException e) {
            log.severe("IOException accessing File:: " + propertyFileName +
                       " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {
                log.severe("Finally Unable to close raf " + propertyFileName + ioe.getMessage() + " with stack: " + ioe.getStackTrace()[0].getMethodName());
            }
        }

        return success;
    }

    public boolean removeProperty(String propertyFileName, String p_propertyName) {
        Debug("--BEGIN removeProperty, propertyFile=" + propertyFileName +
              " propertyName=" + p_propertyName);
        FileOutputStream fos = null;
        boolean success = false;
        try {
            // Same read, change and store cycle as addProperty, here dropping the property; the
            // matching cache must already be loaded.
            oracle.sysman.da.utils.sun.Properties props = new oracle.sysman.da.utils.sun.Properties();
            props.load(new FileInputStream(propertyFileName));
            props.removeProperty(p_propertyName);
            fos = new FileOutputStream(propertyFileName);
            props.store(fos, null);
            if (propertyFileName.equals(USER_PROPERTIES_FILE)) {
                this.userProperties.remove(p_propertyName);
            }
            if (propertyFileName.equals(DA_PROPERTIES_FILE)) {
                this.daProperties.remove(p_propertyName);
            }
            success = true;
        } catch (FileNotFoundException e) {
            log.severe("File: " + propertyFileName + " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (IOException e) {
            log.severe("IOException accessing File:: " + propertyFileName +
                       " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {
                log.severe("Finally Unable to close raf " + propertyFileName + ioe.getMessage() + " with stack: " + ioe.getStackTrace()[0].getMethodName());
            }
        }
        return success;
    }

    public boolean deleteDaProperty(String p_propertyName) {
        return this.removeProperty(DA_PROPERTIES_FILE, p_propertyName);
    }

    public boolean deleteUserProperty(String p_propertyName) {
        return this.removeProperty(USER_PROPERTIES_FILE, p_propertyName);
    }

    //
    // Read the java.util.Properties from properties file
    //
    public Properties LoadProperties(String propertyFileName) {

        Debug("--Begin PropertiesManager.LoadProperties -- file: " + propertyFileName);
        Properties props = null;
        BufferedReader br = null;
        InputStream is = null;
        // Returns null for a null name and for any read failure, so callers must test the result.
        if (propertyFileName == null) {
            Debug("--returning file is null");
            return null;
        }
        try {
            props = OsUtils.getPropertiesFile(propertyFileName);
        } catch (FileNotFoundException e) {
            log.severe("File: " + propertyFileName + " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (IOException e) {
            log.severe("IOException accessing File:: " + propertyFileName +
                       " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                log.severe("Finally Unable to close Input Stream " + propertyFileName + ioe.getMessage() + " with stack: " + ioe.getStackTrace()[0].getMethodName());
            }
        }
        return props;
    }

    /**
     * findDaProperties
     *
     * @param search
     *            - string of key containing values to be returned.
     * @return - string of da.properties keys matching the search.
     */
    public ArrayList findDaProperties(String search) {
        // An empty or null search returns null, not an empty list.
        if (StringUtils.notEmpty(search)) {
            return findDaProperties(search, false);
        }
        return null;
    }

    /**
     * findDaProperties - returns key=value entries of da.properties whose key
     * contains the search string.
     *
     * @param search
     * @param reload
     * @return
     */
    public ArrayList findDaProperties(String search, boolean reload) {
        ArrayList found = new ArrayList();
        int i;

        // Loads the DA file when asked or when nothing is cached, then scans every key; each key
        // containing search comes back as "key=value", so search "mos" finds "DA.mos_userid=x".
        // The order follows the Hashtable, not the file.
        if (reload || this.daProperties == null) {
            getDaProperties(true);
        }
        i = this.daProperties.size();
        Enumeration e = this.daProperties.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.indexOf(search) >= 0) {
                found.add(key + "=" +
                          this.daProperties.get(key));
            }
        }
        return found;
    }

    /**
     * findUserProperties
     *
     * @param search
     *            - string of key containing values to be returned.
     * @return - string of user.properties keys matching the search.
     */
    public ArrayList findUserProperties(String search) {
        if (StringUtils.notEmpty(search)) {
            return findUserProperties(search, false);
        }
        return null;
    }

    /**
     * findUserProperties - returns key=value entries of user.properties whose
     * key contains the search string.
     *
     * @param search
     * @param reload
     * @return
     */
    public ArrayList findUserProperties(String search, boolean reload) {
        ArrayList found = new ArrayList();
        int i;

        // Same scan over user properties; for example, search ".TYPE" returns entries like
        // "TARGET.1.TYPE=host".
        if (reload || this.userProperties == null) {
            getUserProperties(true);
        }
        i = this.userProperties.size();
        Enumeration e = this.userProperties.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.indexOf(search) >= 0) {
                found.add(key + "=" +
                          this.userProperties.get(key));
            }
        }
        return found;
    }

    private void initialize() {
        // Order matters: the env pass builds allEnvHash first so loadToolProperties can merge into
        // it, and the bundle then loads for the default locale.
        this.getAllEnv(false);
        try {
            this.resourceBundle = ResourceBundle.getBundle(ERROR_MSG_RESOURCE_NAME);
        } catch (Exception e) {
            log.severe("discoverEnvironment:   Could not read ErrorMsg.properties for lang." + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }
        Debug("Loaded existing properties into PM: ");
        this.loadToolProperties();
    }

    public boolean loadToolProperties() {
        Debug("--Begin loadToolProperties -- ");
        boolean loaded = false;
        try {
            // If UPDATES_REGISTRY cannot be loaded, a file with one header line is written so
            // later loads succeed, and false is returned.
            Properties toolProps = LoadProperties(UPDATES_REGISTRY);
            if (toolProps == null) {
                Debug("ERROR: Could not load tool.properties from: " + UPDATES_REGISTRY);
                if (toolProps == null) {
                    Debug("WARNING: config/tools.properties file is NULL, create it.\n");
                    try {
                        OsUtils.writeFile(UPDATES_REGISTRY, "# tools.properties for DA Installed updates.\n");
                    } catch (IOException e) {
                    }
                } else {
                    Debug("INFO: config/tools.properties file size of Properties: " + toolProps.size());
                }
                if (LoadProperties(UPDATES_REGISTRY) == null) {
                    loaded = false;
                }
            } else {
                Debug(" OK: loading tool.properties from: " + UPDATES_REGISTRY);
                // Each registry key and value is copied into allEnvHash, replacing same-named env
                // or user entries, and true is returned; exceptions are swallowed, so callers see
                // only the boolean.
                Hashtable toolHash = new Hashtable();
                loaded = true;
                for (Iterator it = toolProps.keySet().iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    toolHash.put(key, (String) toolProps.get(key));
                }
                this.getAllEnvHash().putAll(toolHash);
                Debug("PM END SIZE: " + this.getAllEnvHash().size());
            }
        } catch (Exception e) {
        }
        return loaded;
    }

    public void discoverEnvironment(Hashtable changedEnv) {
        // The map is stored first because getOsEnvVariables, run by getAllEnv(true), hands it to
        // DaDiscovery; changedEnv must be non-null.
        this.setChangeEnv(changedEnv);
        Debug("OK: in discoverEnvironment with map.. " + changedEnv.size());
        // Full rebuild of environment, DA settings and user properties, after which the error
        // bundle is reloaded for the default locale.
        this.getAllEnv(true);
        try {
            this.resourceBundle = ResourceBundle.getBundle(ERROR_MSG_RESOURCE_NAME);
        } catch (Exception e) {
            log.severe("discoverEnvironment:   Could not read ErrorMsg.properties for lang." + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }
    }

    public boolean isDatabase() {
        // 3 is the database product family
        if (3 == this.productFamily) {
            // The databaseSystem flag is set here and never cleared by a later family change.
            this.setDatabaseSystem(true);
            return true;
        }
        return false;
    }

    public boolean getIsEmAgent() {
        Debug("---BEGIN getIsEmAgent");
        // Once set, by setEmAgent or by DA_ENV starting with AGENT, the flag stays true, and
        // addDaProperty and deleteProperty will not rewrite files while it is true.
        if (this.isEmAgent()) {
            return true;
        }
        if (this.getOsEnvVarValue("DA_ENV").startsWith("AGENT")) {
            Debug("setting setEMAgent to true");
            this.setEmAgent(true);
            return true;
        }
        return false;
    }

    public void setHyperionSystem(boolean hyperionSystem) {
        this.hyperionSystem = hyperionSystem;
    }

    public boolean isHyperionSystem() {
        String epmOracleHome = this.getOsEnvVarValue("EPM_ORACLE_HOME");
        String hyperionHome = this.getOsEnvVarValue("HYPERION_HOME");
        // Both values are joined with ';' and lowercased before the search, so the marker counts
        // in either variable and in any case; an unset variable contributes an empty string.
        if ((epmOracleHome + ";" + hyperionHome).toLowerCase().indexOf("epmsystem") >= 0) {
            this.setHyperionSystem(true);
            return true;
        }
        return false;
    }

    public boolean isExaData(String hostsPath) {
        boolean exadata = false;
        if (this.isExadataSystem()) {
            exadata = true;
        }
        // The hosts map is tested through its toString form, which begins with '{', so any key
        // holding CELL_NODE gives an index above zero; an empty hostsPath means /etc/hosts.
        if ((StringUtils.notEmpty(hostsPath) ? this.getExadataHosts(hostsPath).toString() : this.getExadataHosts().toString())
                .indexOf("CELL_NODE") > 0) {
            exadata = true;
            this.setExadataSystem(true);
        }
        return exadata;
    }

    public boolean isExaData() {
        return this.isExaData("");
    }

    public boolean isExaLogic(String hostsPath) {
        Debug("---BEGIN isExaLogic, hosts=" + hostsPath);
        boolean exalogic = false;
        // Windows always gives false, before the flag is read.
        if (isWindows) {
            return false;
        }
        if (this.isExalogicSystem()) {
            return true;
        }
        // When the fixed node-init script exists, /etc/hosts (not hostsPath) must also hold a
        // CELL_NODE entry for a match.
        if (new File("/usr/lib/init-exalogic-node/init-ipoib.sh").exists()) {
            if (this.getExadataHosts().toString().indexOf("CELL_NODE") > 0) {
                exalogic = true;
                this.setExalogicSystem(true);
            } else {
                exalogic = false;
            }
        }
        if (!exalogic) {
            // Otherwise the given hosts file, or /etc/hosts, is read as text and searched for a
            // fixed generator marker; a read failure leaves the text empty and the answer false.
            String hostsFile = StringUtils.notEmpty(hostsPath) ? hostsPath : "/etc/hosts";
            String hostsContent = "";
            try {
                hostsContent = OsUtils.readTxtFile(hostsFile);
            } catch (Exception e) {
                log.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            if (hostsContent.indexOf("Generated by Exalogic") > 0) {
                exalogic = true;
                this.setExalogicSystem(true);
            }
        }
        Debug(" return check=" + exalogic);
        return exalogic;
    }

    public boolean isExaLogic() {
        return this.isExaLogic("");
    }

    public int getTargetsSetupCount(String target_type) {
        Debug("---BEGIN getTargetsSetupCount, target_type=" + target_type);
        int targets_found_count = 0;
        // Counts only when OCM setup is on, reading slots TARGET.1.TYPE to TARGET.24.TYPE of the
        // cached user properties. A null target_type counts every set slot; with slots 1 and 3 set
        // to host, target_type "host" gives 2.
        if (this.getIsOcmSetup()) {
            for (int i = 1; i < 25; i++) {
                String targetType = this.getUserProperty("TARGET." + i + ".TYPE");
                if (targetType != null) {
                    if (target_type == null) {
                        targets_found_count++;
                    }
                    if (target_type != null && targetType.equals(target_type)) {
                        targets_found_count++;
                    }
                }
            }
        }
        Debug("return targets_found_count=" + targets_found_count);
        return targets_found_count;
    }

    public ArrayList<String> getTargetsList() {
        Debug("---BEGIN getTargetsList");
        // A non-empty list, whether built here earlier or set from outside, is returned without
        // reading the environment again.
        if (this.discoveredTargets != null && this.discoveredTargets.size() > 0) {
            Debug("return discoveredTargets=" + this.discoveredTargets.toString());
            return this.discoveredTargets;
        }
        // For every family the variable NAME_TARGETS is read, such as DATABASE_TARGETS. A comma
        // list is split and each part trimmed, so "a, b" adds "a" and "b"; a single value longer
        // than one character is added whole.
        for (ProdFamilyProperties family : ProdFamilyProperties.values()) {
            String producFamilyTargets = new StringBuilder().append(family.name()).append("_").append("TARGETS").toString();
            String availableTargets = this.getOsEnvVarValue(producFamilyTargets);
            Debug("producFamilyTargets: " + producFamilyTargets);
            Debug("availableTargets: " + availableTargets);
            if (availableTargets != null && availableTargets.length() > 1) {
                Debug("\n" + family.name() + " targets: " + availableTargets);
                if (availableTargets.indexOf(",") > 0) {
                    for (String target : availableTargets.split(",")) {
                        Debug("ADDING TARGET: " + target.trim());
                        this.discoveredTargets.add(target.trim());
                    }
                } else if (availableTargets.length() > 1) {
                    this.discoveredTargets.add(availableTargets);
                }
            }
        }
        Debug("return discoveredTargets=" + this.discoveredTargets.toString());
        return this.discoveredTargets;
    }

    public boolean isTarget(String target_type) {
        Debug("---BEGIN isTarget, target_type=" + target_type);
        boolean found = false;
        ArrayList targets = this.getTargetsList();
        // Exact match against each trimmed stored target; the loop runs through all targets rather
        // than stopping at the first hit.
        for (int i = 0; i < targets.size(); i++) {
            String target = (String) targets.get(i);
            Debug("checking target=" + target.trim() + "XX");
            if (target_type.equals(target.trim())) {
                Debug(" ... matched target=" + target.trim() + "XX");
                found = true;
            }
        }
        Debug("return =" + found);
        return found;
    }

    public ArrayList<Integer> getProductsList() {
        Debug("--Begin getProductList");
        // The cached list is reused once non-empty; otherwise PRODUCTS_LIST is parsed, and entries
        // that are not integers are skipped silently, so "3,12,x" gives [3, 12].
        if (this.productsList != null && this.productsList.size() > 0) {
            return this.productsList;
        }
        String prodsListString = this.getOsEnvVarValue("PRODUCTS_LIST");
        Debug("########### SETUP prodsListString: " + prodsListString);
        if (prodsListString.indexOf(",") > 0) {
            String[] prods = OsUtils.SplitData(prodsListString, "[,]");
            Debug("SIZE: " + prods.length + " " + Arrays.asList(prods));
            for (String prod : prods) {
                Debug("... prod: " + prod);
                try {
                    int prodId = -1;
                    prodId = Integer.parseInt(prod);
                    this.productsList.add(Integer.valueOf(prodId));
                } catch (Exception e) {
                }
            }
        } else if (StringUtils.notEmpty(prodsListString)) {
            try {
                int prodId = -1;
                prodId = Integer.parseInt(prodsListString);
                this.productsList.add(Integer.valueOf(prodId));
            } catch (Exception e) {
            }
        }
        return this.productsList;
    }

    public String getDynamicProperties(String propName) {
        Debug("---BEGIN getDynamicProperties, propName=" + propName);
        // Both prefixes are stripped before DynamicProperties resolves the name; for example,
        // "DYNAMIC.ORACLE_SID" becomes "ORACLE_SID".
        String dynamicName = propName.replaceAll("SAVE_REPEAT.", "").replaceAll("DYNAMIC.", "");
        Debug("### IN DYNAMIC: " + dynamicName);
        String returnPropValue = this.dynamicProperties.getDynamicProperty(propertiesManager, dynamicName);
        Debug("return returnPropValue=" + returnPropValue);
        return returnPropValue;
    }

    public ArrayList getRequiredSystemValues(DaCliMenuObj menuObj, String commandMenu) {
        Debug("### BEGIN getRequiredSystemValues() for command_menu: " + commandMenu);
        this.isWalletUsed();
        // Collects the RequiredPropertiesObj rows that still lack a value for the menu command;
        // null is returned when the command is unknown or has at most one attribute.
        ArrayList missingProps = new ArrayList();
        Hashtable command = null;
        if (menuObj.getCommand(commandMenu) != null) {
            command = menuObj.getCommand(commandMenu);
        }
        if (command != null && command.size() > 1) {
            Hashtable commandHash = menuObj.getCommand(commandMenu);
            String commandPrompt = (String) commandHash.get("command_prompt1");
            String commandArgs = (String) commandHash.get("command_args");
            String commandType = (String) commandHash.get("command_type");
            ArrayList requiredProps = this.getRequiredProperties();
            Debug("Loaded Required Properties: " + requiredProps.size()
                    + " from: config/required_setup_properties.ini");
            for (int i = 0; i < requiredProps.size(); i++) {
                boolean daPropertyExists = false;
                boolean daTargetsPropertyExists = false;
                boolean daWalletPropertyExists = false;
                boolean doesPropertyExist = false;
                RequiredPropertiesObj rpo = (RequiredPropertiesObj) requiredProps.get(i);
                Debug("...processing required Property:" + rpo.getPropertyName());
                String appName = rpo.getApplicationName().toLowerCase();
                String commandMatch = rpo.getCommandMatch();
                String daName = rpo.getDaPropertyName();
                String propName = rpo.getPropertyName();
                String storageType = rpo.getStorageType();
                // A row applies when its application name equals command_type ignoring case and
                // command_args starts with its command match; a row with match "collect" applies
                // to args "collect_config".
                if (appName.equals(commandType.toLowerCase()) && commandArgs.startsWith(commandMatch)) {
                    Debug("\n" + i + ") PROCESSING MENU PROMPT: getPropertyName:  " + rpo.getPropertyName()
                            + " or getDaPropertyName: " + rpo.getDaPropertyName());
                    Debug("\n0) MATCH: COMMAND ARGS: " + commandMatch + " for command_type: " + commandType + " STORAGE: "
                            + storageType);
                    Debug("... CHECKING: " + propName + " or " + daName + " stored in for type: "
                            + storageType);
                    // Wallet rows count as present when found in the DA wallet while use_wallet is
                    // true, or in the session wallet while it is false; when the wallet is in use,
                    // the session wallet is not consulted.
                    if (daName != null && "wallet".equals(storageType)) {
                        Debug("1a) CHECKING WALLET FOR: " + daName);
                        if (this.isWalletUsed() && this.isInWallet(daName)) {
                            Debug(".... OK " + daName + ", in the wallet already.");
                            daWalletPropertyExists = true;
                        } else if (!this.isWalletUsed() && this.getSessionWallet(daName) != null) {
                            daWalletPropertyExists = true;
                            Debug(".... OK, " + daName + ", in the SESSION wallet already.");
                        } else {
                            missingProps.add(rpo);
                            Debug("3b) ##### PLEASE ENTER WALLET PROPERTY VALUE FOR: " + daName);
                            Debug("3b) added to wallet: " + daName);
                        }
                    } else if (daName != null && "user".equals(storageType)) {
                        Debug("... CHECKING: " + propName + " or " + daName + " stored in for type: "
                                + storageType);
                        // User rows are checked against a fresh read of the user file, so values
                        // added on disk since loading count.
                        if (this.getUserProperty(daName, true) != null) {
                            Debug(".... OK " + daName + ", in the user.property already.");
                        } else {
                            missingProps.add(rpo);
                            Debug("##### RETURN ENTER USER PROPERTY VALUE FOR: " + daName);
                        }
                    } else {
                        // Remaining rows look the DA name up in cached user properties, then the
                        // property name in dynamic properties; only rows with storage type da can
                        // be reported missing here, and other types pass silently.
                        daPropertyExists = this.getUserProperty(daName.trim()) != null;
                        Debug("1b) CHECKING da_property_exists FOR: " + daName + ": " + daPropertyExists);
                        if (!daPropertyExists) {
                            String dynamicValue = this.getDynamicProperties(propName.trim());
                            if (dynamicValue != null && dynamicValue.length() > 0) {
                                daTargetsPropertyExists = true;
                            }
                            Debug("2) CHECKING da_targets_property_exists FOR: " + daName + ": " + daTargetsPropertyExists);
                        } else {
                            daTargetsPropertyExists = false;
                        }
                        doesPropertyExist = daTargetsPropertyExists || daPropertyExists;
                        if (doesPropertyExist && "da".equals(storageType)) {
                            Debug("3a) ... already in user.properties, call tool: " + appName + "  targets type: " + daTargetsPropertyExists
                                    + " DA.prop type: " + daTargetsPropertyExists);
                        } else if ("da".equals(storageType)) {
                            missingProps.add(rpo);
                            Debug("3b) ##### PLEASE ENTER DA.PROPERTY VALUE FOR: " + daName);
                        }
                    }
                    Debug("SUMMARY:\n         does_property_exist=" + doesPropertyExist + "\n         da_property_exists =" + daPropertyExists
                            + "\n da_targets_property_exists =" + daTargetsPropertyExists + "\n  da_wallet_property_exists =" + daWalletPropertyExists);
                }
            }
            return missingProps;
        }
        log.warning("Null commands_args found trying to get required system values.");
        return null;
    }

    public Map getEtcHosts() {
        Debug("--- BEGIN getEtcHosts");
        String defaultHostsFile = "/etc/hosts";
        String hostsFile;
        if (isUnix) {
            hostsFile = "/etc/hosts";
        } else if (isWindows) {
            hostsFile = "C:\\WINDOWS\\system32\\drivers\\etc\\hosts";
        } else {
            hostsFile = "D:\\lap\\DIAG_TEAM\\Unified_Data_Collection\\DIAG_ASSIT\\SVN\\dacore\\resources\\hosts";
        }
        Map hosts = new Hashtable();
        // Each non-comment line maps its second column, the first host name, to its first column,
        // the address. Further aliases are ignored, and a repeated name keeps the last address; an
        // unreadable file prints an error to standard output and returns an empty map.
        if (new File(hostsFile).canRead()) {
            ArrayList lines = null;
            try {
                lines = OsUtils.readFileLines(hostsFile);
            } catch (Exception e) {
                log.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.get(i);
                if (line.startsWith("#")) {
                    // comment line
                } else {
                    String[] parts = line.split("(\\t|\\s)+");
                    if (parts.length > 1) {
                        Debug(" adding: " + parts[1] + " " + parts[0]);
                        hosts.put(parts[1], parts[0]);
                    }
                }
            }
        } else {
            System.out.println("ERROR: Could not find host file in path: " + hostsFile);
        }
        return hosts;
    }

    public Hashtable getExadataHosts() {
        return this.getExadataHosts("/etc/hosts");
    }

    /**
     * Reads a hosts file; each host name is prefixed with the node type
     * (COMPUTE_NODE:, CELL_NODE:, IB:) of the comment above it.
     */
    public Hashtable getExadataHosts(String hostsPath) {
        Debug("---BEGIN getExadataHosts, path=" + hostsPath);
        String nodeType = "";
        Hashtable hosts = new Hashtable();
        // On Windows an empty table is returned without reading any file.
        if (isWindows) {
            return hosts;
        }
        if (new File(hostsPath).canRead()) {
            ArrayList lines = null;
            try {
                lines = OsUtils.readFileLines(hostsPath);
            } catch (Exception e) {
                log.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.get(i);
                Debug("LINE: " + line);
                // Comment lines set the prefix for the host lines below them: "compute node" gives
                // COMPUTE_NODE:, "cell node" gives CELL_NODE:, any other comment containing "ib"
                // gives IB:, and a lone "#" clears it. Matching ignores case, and other comments
                // keep the current prefix.
                if (line.startsWith("#")) {
                    Debug("Comment: " + line);
                    if (line.toLowerCase().indexOf("compute node") > 0) {
                        nodeType = "COMPUTE_NODE:";
                    } else if (line.toLowerCase().indexOf("cell node") > 0) {
                        nodeType = "CELL_NODE:";
                    } else if (line.toLowerCase().indexOf("ib") > 0) {
                        nodeType = "IB:";
                    } else if (line.length() < 2) {
                        nodeType = "";
                    }
                } else {
                    Debug("Parsing: " + line);
                    String[] parts = line.split("\\s+");
                    if (parts.length > 1) {
                        Debug(" adding: " + parts[1] + "=" + parts[0] + "^END^");
                        // For example, after "# Cell Nodes" the line "addr1 cel01" is stored as
                        // key "CELL_NODE:cel01" with value "addr1".
                        hosts.put(nodeType + parts[1].trim(), parts[0].trim());
                    }
                }
            }
        } else {
            System.out.println("ERROR: Could not find /etc/hosts or is not unix");
        }
        return hosts;
    }

    public ArrayList getExadataHosts(String nodePrefix, String nameMatch) {
        return this.getExadataHosts("", nodePrefix, nameMatch);
    }

    public ArrayList getExadataHosts(String hostsPath, String nodePrefix, String nameMatch) {
        ArrayList addresses = new ArrayList();
        boolean filterByName = false;
        if (isWindows) {
            return addresses;
        }
        // A nameMatch of one character or less turns the name filter off. Keys must start with
        // nodePrefix, such as "CELL_NODE:", and then contain nameMatch; addresses come back in
        // Hashtable order.
        if (nameMatch != null && nameMatch.length() > 1) {
            filterByName = true;
        }
        Hashtable hosts = new Hashtable();
        hosts = StringUtils.notEmpty(hostsPath) ? this.getExadataHosts(hostsPath) : this.getExadataHosts();
        Enumeration keys = hosts.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(nodePrefix)) {
                if (filterByName) {
                    if (key.indexOf(nameMatch) >= 0) {
                        addresses.add(hosts.get(key));
                    }
                } else {
                    addresses.add(hosts.get(key));
                }
            }
        }
        return addresses;
    }

    /**
     * Replaces the cached raw lines; null makes the next no-arg getter run the env command again.
     */
    public void setOsEnvVariables(String[] osEnvVariables) {
        this.osEnvVariables = osEnvVariables;
    }

    public String[] getOsEnvVariables() {
        // Runs the env command only while nothing is cached; a null result, as after a failure,
        // makes the next call run it again.
        if (this.osEnvVariables == null) {
            this.setOsEnvVariables(this.getOsEnvVariables(false));
        }
        return this.osEnvVariables;
    }

    /**
     * Runs env (set on Windows), sourcing the discovered DA env file first
     * when a discoveryType is given, and stores each NAME=VALUE in osEnv.
     */
    public String[] getOsEnvVariables(boolean reload) {
        Debug("---BEGIN getOsEnvVariables, reload=" + reload);
        String[] envLines = null;
        OsUtils utils = new OsUtils();
        // Command choice: env, or set on Windows. With a discovery type, Windows runs the
        // discovered env file then set, and other systems source it and run env.
        String cmd = "env";
        RunOSCommandObj cmdResult = new RunOSCommandObj();
        if (!reload && this.osEnvVariables != null) {
            Debug("Checking getOsEnvVariables(), no reload needed: " + this.osEnvVariables.length);
            return this.osEnvVariables;
        }
        try {
            Debug("discoveryType=" + this.discoveryType);
            if (isWindows) {
                cmd = "set";
            }
            // A discovery type starting with JUNIT switches junitMode on for the rest of the
            // process.
            if (StringUtils.notEmpty(this.discoveryType) && this.discoveryType.startsWith("JUNIT")) {
                this.junitMode = true;
            }
            if (StringUtils.notEmpty(this.discoveryType) && isWindows) {
                Debug("isWindows=" + isWindows);
                Debug(" A) about to start DaDiscovery(): " + this.discoveryType);
                Hashtable changedEnv = this.getChangeEnv();
                Debug(" B) about to start DaDiscovery()");
                DaDiscovery discovery;
                if (changedEnv != null && !changedEnv.isEmpty()) {
                    Debug("... setup DaDiscovery() with getChangedEnv() map " + changedEnv.size());
                    discovery = new DaDiscovery(changedEnv);
                } else {
                    Debug("... setup DaDiscovery() with not getChangedEnv() arg ");
                    discovery = new DaDiscovery();
                }
                discovery.setupDebug();
                discovery.init();
                try {
                    String existingEnvFile = discovery.existingDaEnvFile();
                    String envFile;
                    // On Windows an existing env file is reused unless in junitMode; an empty name
                    // means there is none, so discovery runs.
                    if (!"".equals(existingEnvFile) && !this.junitMode) {
                        envFile = existingEnvFile;
                        log.finer("PM skipping DaDiscovery - exiting env file: " + existingEnvFile);
                    } else {
                        log.finer("PM running DaDiscovery from jdev");
                        envFile = discovery.discoverEnv();
                    }
                    String daOutput = discovery.getDiscoverManager().getDA_OUTPUT();
                    // The env file and set run as one shell command, so set lists the variables
                    // the file defined.
                    cmd = envFile + "& set";
                    log.finer("getOsEnvVariables() DaDiscovery for JDEV only, envFile: " + envFile + ", DA_OUTPUT="
                            + daOutput);
                } catch (Exception e) {
                    log.severe("getOsEnvVariables() DaDiscovery issue : " + cmd + " " + e.getMessage() + " with stack: "
                            + e.getStackTrace()[0].getMethodName());
                }
            } else if (StringUtils.notEmpty(this.discoveryType)) {
                Debug("isWindows=" + isWindows);
                Debug(" C) about to start DaDiscovery(): " + this.discoveryType);
                Hashtable changedEnv = this.getChangeEnv();
                DaDiscovery discovery;
                if (changedEnv != null && !changedEnv.isEmpty()) {
                    Debug("getChangeEnv() is not Empty");
                    discovery = new DaDiscovery(changedEnv);
                } else {
                    Debug("getChangeEnv() is Empty");
                    discovery = new DaDiscovery();
                }
                discovery.setupDebug();
                discovery.init();
                String envFile = discovery.discoverEnv();
                // Sourcing with '.' and running env in one shell command makes env list the
                // variables the file exported; discovery always runs again on this path.
                cmd = ". " + envFile + "; env";
                Debug("## getOsEnvVariables() rerun DaDiscovery about to source: " + envFile);
                log.finer("##### getOsEnvVariables() rerun DaDiscovery about to source: " + envFile);
            }
            Debug("##### getOsEnvVariables() about to source: " + cmd);
            String[] cmdArray = {cmd};
            utils.setUseShell(true);
            // The command goes through a shell in the current directory, so sourcing and listing
            // share one process environment.
            cmdResult = utils.runOSCommand(cmdArray, ".");
            Debug("\n\n#### CMD: " + cmd + " OUTPUT:\n" + cmdResult.getStdOut());
            if (isWindows) {
                // Windows output ends lines with CRLF, so '\r' is removed before splitting on
                // '\n'.
                envLines = cmdResult.getStdOut().replaceAll("\r", "").split("\n");
            } else {
                envLines = cmdResult.getStdOut().split("\n");
            }
            Debug("env after running command . daenv; && env/set size: " + envLines.length);
            for (int i = 0; i < envLines.length; i++) {
                try {
                    String envLine = envLines[i];
                    if (envLine.indexOf("=") > 0) {
                        // The name is the text before the first '=' and the value is the trimmed
                        // text after it, so "PATH=/bin:/usr/bin" stores PATH as "/bin:/usr/bin".
                        // Lines without '=' or starting with it are skipped, and a later line with
                        // the same name overwrites.
                        this.osEnv.put(envLine.substring(0, envLine.indexOf("=")), envLine.trim().substring(envLine.indexOf("=") + 1));
                        Debug("Set: " + envLine.substring(0, envLine.indexOf("=")) + "="
                                + envLine.trim().substring(envLine.indexOf("=") + 1));
                    }
                } catch (Exception e) {
                }
            }
            Debug("getOsEnvVariables() after split: size " + envLines.length);
            // If the captured output contains DUMPENV=true, it is written to DUMPENV.txt in the
            // working directory.
            if (cmdResult.getStdOut() != null && cmdResult.getStdOut().indexOf("DUMPENV=true") >= 0) {
                OsUtils.writeFile("DUMPENV.txt", cmdResult.getStdOut());
            }
            if (envLines == null) {
                log.severe("getOsEnvVariables() running command: " + cmdResult.getStdOut()
                        + "  failed to return any env variables!");
            }
        } catch (NullPointerException e) {
            log.severe("getOsEnvVariables() running command: " + cmd + "  NullPointerException: " + e.getMessage()
                    + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (IOException e) {
            log.severe("getOsEnvVariables() running command: " + cmd + " IO Exception: " + e.getMessage()
                    + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (Exception e) {
            log.severe("getOsEnvVariables() running command: " + cmd + " Exception: " + e.getMessage() + " with stack: "
                    + e.getStackTrace()[0].getMethodName());
        }
        return envLines;
    }

    public String getOsEnvVariable(String name) {
        String envLine = "";
        Debug("    ### ENV ### getOsEnvVariable: " + name + "=" + this.osEnv.get(name.trim()) + " size: " + this.osEnv.size()
                + " ADR_BASE=" + this.osEnv.get("ADR_BASE") + " ORACLE_HOME=" + this.osEnv.get("ORACLE_HOME"));
        // Returns "NAME=value" with the trimmed name, or an empty string when unset, so "
        // ORACLE_SID" set to orcl gives "ORACLE_SID=orcl"; getDaEnvSettings uses it as a presence
        // test.
        if (StringUtils.notEmpty(name) && this.osEnv.get(name.trim()) != null) {
            envLine = name.trim() + "=" + this.osEnv.get(name.trim());
        }
        if (envLine != null && envLine.length() > 1) {
            envLine = envLine.trim().toString();
        }
        return envLine;
    }

    public String getOsEnvVarValue(String name) {
        String env_value = "";
        Debug("    ### ENV ### getOsEnvVarValue: " + name + "  returns: " + this.osEnv.get(name.trim()));
        // Returns the value, or an empty string when unset; values longer than one character are
        // trimmed.
        if (StringUtils.notEmpty(name) && this.osEnv.get(name.trim()) != null) {
            env_value = this.osEnv.get(name.trim());
        }
        if (env_value != null && env_value.length() > 1) {
            env_value = env_value.trim().toString();
        }
        Debug("Returning env_value=" + env_value);
        return env_value;
    }

    /**
     * Replaces the cache; a map with fewer than five entries makes the no-arg getter rebuild it.
     */
    public void setDaEnvSettings(Hashtable daEnvSettings) {
        this.daEnvSettings = daEnvSettings;
    }

    public Hashtable<String, String> getDaEnvSettings() {
        // Five entries is the reuse threshold; a smaller cached map counts as incomplete and is
        // rebuilt.
        if (this.daEnvSettings != null && this.daEnvSettings.size() >= 5) {
            return this.getDaEnvSettings(false);
        }
        return this.getDaEnvSettings(true);
    }

    public Hashtable<String, String> getDaEnvSettings(boolean reload) {
        Debug("--Begin getDaEnvSettings -- ");
        long lStartTime = System.currentTimeMillis();
        // Builds DA, host, OS and Java entries, then family-specific ones, and as side effects
        // sets productFamily, productHome, the oracle home, ORACLE_SID, the RDA and CCR homes and
        // several flags.
        if (!reload && this.daEnvSettings != null) {
            Debug("return daEnvSettings:" + this.daEnvSettings.toString());
            return this.daEnvSettings;
        }
        DaAdminUtils adminUtils = new DaAdminUtils();
        Hashtable envSettings = new Hashtable();
        try {
            envSettings.put("DA_HOME", DA_HOME);
            envSettings.put("PWD", DA_HOME);
            envSettings.put("DA_SESSION_KEY", this.getSESSION_KEY_DATE());
            envSettings.put("DA_VERSION", adminUtils.getDaVersion(true));
            if (StringUtils.notEmpty(this.getOsEnvVariable("DA_ENV"))) {
                envSettings.put("DA_ENV", this.getOsEnvVarValue("DA_ENV"));
            }
            if (StringUtils.notEmpty(this.getOsEnvVariable("DA_OUTPUT"))) {
                envSettings.put("DA_OUTPUT", this.getOsEnvVarValue("DA_OUTPUT"));
            } else {
                String outputDir = "";
                // With no DA_OUTPUT variable the constant is used. A value starting with '.' has
                // its first two characters dropped, so "./output" becomes "output", and it is
                // stored as an absolute path only when readable.
                if (StringUtils.notEmpty(DA_OUTPUT)) {
                    Debug("PMs CONSTANTS: " + DA_OUTPUT);
                    outputDir = DA_OUTPUT;
                } else if (StringUtils.notEmpty(System.getProperty("DA_OUTPUT"))) {
                    Debug("PMs -D: " + System.getProperty("DA_OUTPUT"));
                    outputDir = DA_OUTPUT;
                }
                if (StringUtils.notEmpty(outputDir)) {
                    if (outputDir.startsWith(".")) {
                        File outputFile = new File(outputDir.substring(2));
                        if (outputFile.canRead()) {
                            envSettings.put("DA_OUTPUT", outputFile.getAbsolutePath());
                        }
                    } else {
                        envSettings.put("DA_OUTPUT", outputDir);
                    }
                }
            }
            this.getOsEnvVarValue("HOSTNAME");
            // getHostName caches the name; it is also put in the session wallet as HOSTNAME for
            // later lookups.
            String machineName = this.getHostName();
            if (StringUtils.notEmpty(machineName)) {
                envSettings.put("DA_HOST_MACHINE", machineName);
                this.addToSessionWallet("HOSTNAME", machineName.trim());
            } else {
                envSettings.put("DA_HOST_MACHINE", this.getHostName());
                this.addToSessionWallet("HOSTNAME", this.getHostName());
            }
            envSettings.put("DA_HOST_MACHINE_IP", new UrlUtils().getHostIpAddress(machineName));
            envSettings.put("OS_NAME", OS_NAME);
            envSettings.put("OS_VERSION", OS_VERSION);
            envSettings.put("OS_USER", OS_USER);
            envSettings.put("OS_ARCH", OS_ARCH);
            envSettings.put("IS_WINDOWS", isWindows + "");
            envSettings.put("IS_UNIX", isUnix + "");
            envSettings.put("JAVA_VERSION", JAVA_VERSION);
            envSettings.put("JAVA_HOME", JAVA_HOME);
            envSettings.put("CLASS_PATH", CP);
            long internalTime = System.currentTimeMillis() - lStartTime;
            String internalRuntime = " RUNTIME[" + internalTime + " ms]";
            long lFamilyStartTime = System.currentTimeMillis();
            log.warning("getDaEnvSettings.DaInternal " + internalRuntime);
            if (StringUtils.notEmpty(this.getOsEnvVariable("PRODUCT_FAMILY_LIST"))) {
                String familyList = this.getOsEnvVarValue("PRODUCT_FAMILY_LIST");
                Debug("... getOsEnvVarValue(PRODUCTS_FAMILY_LIST): " + familyList);
                envSettings.put("PRODUCT_FAMILY_LIST", familyList);
                // Each family id is appended to productFamilyList. Every osEnv variable whose name
                // starts with the matching family name is copied, trimmed, into the map and the
                // session wallet, so a family named DATABASE copies DATABASE_TARGETS; a
                // non-numeric id is skipped.
                if (familyList.indexOf(",") > 0) {
                    String[] families = OsUtils.SplitData(familyList, "[,]");
                    Debug("SIZE: " + families.length + " " + Arrays.asList(families));
                    for (String family : families) {
                        try {
                            int familyId = -1;
                            familyId = Integer.parseInt(family);
                            this.productFamilyList.add(Integer.valueOf(familyId));
                            for (ProdFamilyProperties pf : ProdFamilyProperties.values()) {
                                if (pf.id == familyId) {
                                    Debug("Checking PF: " + pf.name() + ", id: " + pf.id);
                                    for (String envName : this.osEnv.keySet()) {
                                        String envValue = this.osEnv.get(envName);
                                        if (envName.startsWith(pf.name())) {
                                            Debug("### Adding PF ENV: " + envName + "=" + envValue + "XXXX_END_XXXX");
                                            envSettings.put(envName, envValue.trim());
                                            this.addToSessionWallet(envName, envValue.trim());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (StringUtils.notEmpty(familyList)) {
                    try {
                        int familyId = -1;
                        familyId = Integer.parseInt(familyList);
                        this.productFamilyList.add(Integer.valueOf(familyId));
                        for (ProdFamilyProperties pf : ProdFamilyProperties.values()) {
                            if (pf.id == familyId) {
                                for (String envName : this.osEnv.keySet()) {
                                    String envValue = this.osEnv.get(envName);
                                    if (envName.startsWith(pf.name())) {
                                        envSettings.put(envName, envValue.trim());
                                        this.addToSessionWallet(envName, envValue.trim());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (StringUtils.notEmpty(this.getOsEnvVariable("PRODUCTS_LIST"))) {
                String prodsList = this.getOsEnvVarValue("PRODUCTS_LIST");
                Debug("... getOsEnvVarValue(PRODUCTS_LIST): " + prodsList);
                envSettings.put("PRODUCTS_LIST", prodsList);
                ArrayList prods = this.getProductsList();
                if (prods != null && prods.size() > 0) {
                    this.setProductsList(prods);
                }
            }
            // 3 is the database family, 2 the application server family
            if (this.productFamilyList.contains(3)) {
                // Family 3 wins over 2 when both are listed, so a list "2,3" gives PRODUCT_FAMILY
                // "3".
                this.productFamily = 3;
                envSettings.put("PRODUCT_FAMILY", "3");
            } else if (this.productFamilyList.contains(2)) {
                this.productFamily = 2;
                envSettings.put("PRODUCT_FAMILY", "2");
            } else {
                this.productFamily = 0;
                envSettings.put("PRODUCT_FAMILY", "0");
            }
            this.setProductFamily(this.productFamily);
            // PRODUCT_HOME falls back to DA_HOME when unset.
            if (StringUtils.notEmpty(this.getOsEnvVarValue("PRODUCT_HOME"))) {
                this.setProductHome(this.getOsEnvVarValue("PRODUCT_HOME"));
            } else {
                this.setProductHome(DA_HOME);
            }
            if (this.productFamilyList.contains(2)) {
                Debug(" productFamilyList.contains(PF_APPLICATION_SERVER)  " + this.productFamilyList);
                String pfName = ProdFamilyProperties.APPLICATION_SERVER.name();
                // The family-prefixed _MW_HOME and _WL_HOME variables fill the mwHome and wlHome
                // fields and the MW_HOME and WL_HOME entries, each only when non-empty.
                if (StringUtils.notEmpty(this.getOsEnvVarValue(pfName + "_" + "weblogic_j2eeserver".toUpperCase() + "_MW_HOME"))) {
                    Debug("#### PM from OS ENV SET APPLICATION_SERVER_WEBLOGIC_J2EESERVER_MW_HOME="
                            + this.getOsEnvVariable("APPLICATION_SERVER_WEBLOGIC_J2EESERVER_MW_HOME"));
                    this.setMwHome(this.getOsEnvVarValue(pfName + "_" + "weblogic_j2eeserver".toUpperCase() + "_MW_HOME"));
                    envSettings.put("MW_HOME",
                            this.getOsEnvVarValue(pfName + "_" + "weblogic_j2eeserver".toUpperCase() + "_MW_HOME"));
                }
                if (StringUtils.notEmpty(this.getOsEnvVarValue(pfName + "_" + "weblogic_j2eeserver".toUpperCase() + "_WL_HOME"))) {
                    Debug("#### PM from OS ENV SET WL_HOME="
                            + this.getOsEnvVariable(pfName + "_" + "weblogic_j2eeserver".toUpperCase() + "_WL_HOME"));
                    this.setWlHome(this.getOsEnvVarValue(pfName + "_" + "weblogic_j2eeserver".toUpperCase() + "_WL_HOME"));
                    envSettings.put("WL_HOME",
                            this.getOsEnvVarValue(pfName + "_" + "weblogic_j2eeserver".toUpperCase() + "_WL_HOME"));
                }
            }
            if (this.productFamilyList.contains(3)) {
                Debug(" productFamilyList.contains(PF_DATABASE)  " + this.productFamilyList);
                String pfName = ProdFamilyProperties.DATABASE.name();
                // ORACLE_HOME prefers the family-prefixed variable, then plain ORACLE_HOME, else
                // an empty entry. ORACLE_SID and TWO_TASK follow the same order but get no entry
                // when both are unset, and TWO_TASK goes only into the map, not the twoTask field.
                if (StringUtils.notEmpty(this.getOsEnvVarValue(pfName + "_" + "oracle_database".toUpperCase() + "_ORACLE_HOME"))) {
                    this.oracleHome = this.getOsEnvVarValue(pfName + "_" + "oracle_database".toUpperCase() + "_ORACLE_HOME");
                    Debug("#### PM from OS ENV SET " + pfName + "_" + "oracle_database".toUpperCase()
                            + "_ORACLE_HOME to ORACLE_HOME=" + this.oracleHome);
                    this.setOracle_home(this.oracleHome);
                    envSettings.put("ORACLE_HOME", this.oracleHome);
                    this.oracleHomeCopy = this.oracleHome;
                } else if (StringUtils.notEmpty(this.getOsEnvVarValue("ORACLE_HOME"))) {
                    this.oracleHome = this.getOsEnvVarValue("ORACLE_HOME");
                    this.setOracle_home(this.oracleHome);
                    Debug("#### PM from OS ENV SET ORACLE_HOME=" + this.oracleHome);
                    envSettings.put("ORACLE_HOME", this.oracleHome);
                    this.oracleHomeCopy = this.oracleHome;
                } else {
                    envSettings.put("ORACLE_HOME", "");
                }
                if (StringUtils.notEmpty(this.getOsEnvVarValue(pfName + "_" + "oracle_database".toUpperCase() + "_ORACLE_SID"))) {
                    Debug("#### PM from OS ENV SET " + pfName + "_" + "oracle_database".toUpperCase() + " ORACLE_SID="
                            + this.getOsEnvVariable(pfName + "_" + "oracle_database".toUpperCase() + "_ORACLE_SID"));
                    this.setORACLE_SID(this.getOsEnvVarValue(pfName + "_" + "oracle_database".toUpperCase() + "_ORACLE_SID"));
                    envSettings.put("ORACLE_SID",
                            this.getOsEnvVarValue(pfName + "_" + "oracle_database".toUpperCase() + "_ORACLE_SID"));
                } else if (StringUtils.notEmpty(this.getOsEnvVarValue("ORACLE_SID"))) {
                    Debug("#### PM from OS ENV SET ORACLE_SID=" + this.getOsEnvVariable("ORACLE_SID"));
                    this.setORACLE_SID(this.getOsEnvVarValue("ORACLE_SID"));
                    envSettings.put("ORACLE_SID", this.getOsEnvVarValue("ORACLE_SID"));
                }
                if (StringUtils.notEmpty(this.getOsEnvVarValue(pfName + "_" + "oracle_database".toUpperCase() + "_TWO_TASK"))) {
                    Debug("#### PM from OS ENV SET TWO_TASK="
                            + this.getOsEnvVariable(pfName + "_" + "oracle_database".toUpperCase() + "_TWO_TASK"));
                    envSettings.put("TWO_TASK",
                            this.getOsEnvVarValue(pfName + "_" + "oracle_database".toUpperCase() + "_TWO_TASK"));
                } else if (StringUtils.notEmpty(this.getOsEnvVarValue("TWO_TASK"))) {
                    Debug("#### PM from OS ENV SET TWO_TASK=" + this.getOsEnvVariable("TWO_TASK"));
                    envSettings.put("TWO_TASK", this.getOsEnvVarValue("TWO_TASK"));
                }
            }
            long familyTime = System.currentTimeMillis() - lFamilyStartTime;
            String familyRuntime = " RUNTIME[" + familyTime + " ms]";
            System.currentTimeMillis();
            log.warning("getDaEnvSettings.ProductFamily " + familyRuntime);
            String rdaHomeValue = "";
            // RDA_HOME is always put, empty when unset; any non-empty IS_RDA_SETUP, whatever its
            // text, sets isRdaSetup to true.
            if (StringUtils.notEmpty(this.getOsEnvVarValue("RDA_HOME"))) {
                rdaHomeValue = this.getOsEnvVarValue("RDA_HOME");
                this.setRDA_HOME(rdaHomeValue);
            }
            envSettings.put("RDA_HOME", rdaHomeValue);
            String isRdaSetupValue = "";
            if (StringUtils.notEmpty(this.getOsEnvVarValue("IS_RDA_SETUP"))) {
                isRdaSetupValue = this.getOsEnvVarValue("IS_RDA_SETUP");
                this.setIsRdaSetup(true);
            }
            envSettings.put("IS_RDA_SETUP", isRdaSetupValue);
            String ccrHomeValue = "";
            // OCM_CONFIG and the IS_OCM_SETUP check apply only when CCR_HOME is set; IS_OCM_SETUP
            // counts as true when it contains "true" anywhere.
            if (StringUtils.notEmpty(this.getOsEnvVarValue("CCR_HOME"))) {
                ccrHomeValue = this.getOsEnvVarValue("CCR_HOME");
                this.setCCR_HOME(ccrHomeValue);
                envSettings.put("OCM_CONFIG", this.getCCR_HOME() + File.separator + "config");
                if (StringUtils.notEmpty(this.getOsEnvVarValue("IS_OCM_SETUP"))) {
                    if (this.getOsEnvVarValue("IS_OCM_SETUP").indexOf("true") >= 0) {
                        this.setIsOcmSetup(true);
                        envSettings.put("IS_OCM_SETUP", "true");
                    } else {
                        this.setIsOcmSetup(false);
                        envSettings.put("IS_OCM_SETUP", "false");
                    }
                }
            }
            envSettings.put("CCR_HOME", ccrHomeValue);
            Debug("#### PM from OS ENV SET CCR_HOME=" + envSettings.get("CCR_HOME"));
            // The hosts entry follows the first check that succeeds, and each check may set its
            // system flag as a side effect.
            if (this.isExaData()) {
                envSettings.put("IS_EXADATA", "true");
                envSettings.put("EXADATA_HOSTS", this.getExadataHosts().toString());
            } else if (this.isExaLogic()) {
                envSettings.put("IS_EXALOGIC", "true");
                envSettings.put("EXALOGIC_HOSTS", this.getExadataHosts().toString());
            } else {
                envSettings.put("ETC_HOSTS", this.getEtcHosts().toString());
            }
        } catch (Exception e) {
            // An exception stops the remaining steps; the partial map is still cached and returned
            // below.
            log.warning("inside getDaEnvSettings () - Exception  ");
        }
        this.setDaEnvSettings(envSettings);
        return envSettings;
    }

    public String[] getAllEnvArray() {
        String[] envArray = null;
        Hashtable<String, String> hash = null;
        // Builds the env hash if none exists yet, then flattens it with
        // CollectionUtils.hashTableToArray; the result is null when no hash could be made.
        if (this.allEnvHash == null) {
            hash = loadAllEnvIfNeeded();
        } else {
            hash = this.allEnvHash;
        }
        if (hash != null) {
            try {
                envArray = CollectionUtils.hashTableToArray(hash);
            } catch (ArrayIndexOutOfBoundsException e) {
                log.warning("PropertiesManager.getAllEnvArray ()  array issue " + e.toString());
            }
        } else {
            log.warning("PropertiesManager.getAllEnvArray ()  no env in getAllEnv() - should not happen.");
        }
        return envArray;
    }

    /**
     * Ensures <code>allEnv</code> has some data if not available at this time.
     *
     * @return <code>allEnv</code> if already has data or a newly produced hash of allEnvs only if has not yet loaded.
     */
    private Hashtable loadAllEnvIfNeeded() {
        if (this.allEnvHash == null) {
            return this.getAllEnv(false);
        }
        return this.allEnvHash;
    }

    public Hashtable getAllEnv(boolean reload) {
        Debug("--Begin getAllEnv --  TOP, reload=" + reload);
        long lStartTime = System.currentTimeMillis();
        long lEndTime = System.currentTimeMillis();
        long difference = 0;
        String runtime = "";
        String env_name = "";
        String lastDir = "";
        Hashtable envHash = new Hashtable();
        Hashtable osEnvHash = new Hashtable();
        Hashtable discoveredEnvHash = new Hashtable();
        Hashtable userEnvHash = new Hashtable();
        // Returns the cached hash unless reload is true or no hash exists yet.
        if (!reload && this.allEnvHash != null) {
            Debug("getAllEnv: reload==FALSE & allEnvHash NOT NULL, returning exiting allEnvHash. ");
            return allEnvHash;
        }

        Debug("getAllEnv: reload==true, run FULLL getDaEnvSettings,  getOsEnvVariables (), getUserProperties ( true )  ");

        // set up OS environment variables
        try {
            // Even with reload false, this runs the env command when no lines are cached.
            String[] osLineArray = this.getOsEnvVariables(reload);
            difference = System.currentTimeMillis() - lStartTime;
            lEndTime = System.currentTimeMillis();
            runtime = "getOsEnvVariables() RUNTIME[" + (difference) + " ms]";

            if (osLineArray != null) {
                log.warning("getAllEnv().getOsEnvVariables()  map size=" + osLineArray.length);
                for (int i = 0; i < osLineArray.length; i++) {
                    try {
                        env_name = "";
                        // A line needs '=' at position one or later to give a name. "NAME=" with
                        // nothing after stores a single space, and lines without '=' are dropped.
                        int eq_loc = osLineArray[i].indexOf("=");
                        if (eq_loc >= 1) {
                            env_name = osLineArray[i].substring(0, eq_loc);
                        }
                        if (env_name.length() > 0 && osLineArray[i].length() > eq_loc + 1) {
                            String env_value = osLineArray[i].substring(eq_loc + 1);
                            if (StringUtils.notEmpty(env_name) && StringUtils.notEmpty(env_value)) {
                                Debug(i + "] OS ENV osEnvHash.put NAME:" + env_name + " VALUE: " + env_value);
                                osEnvHash.put(env_name, env_value);
                            } else {
                                log.warning("##### getAllEnv()getOsEnvVariables() issue in NULL.... ");
                            }
                        } else if (env_name.length() > 0) {
                            Debug(i + "] OS ENV osEnvHash.put NAME:" + env_name + " VALUE: Blank");
                            osEnvHash.put(env_name, " ");
                        }

                    } catch (NullPointerException e) {
                        log.severe("##### getAllEnv()getOsEnvVariables() issue in .NullPointerException. " + e);
                        log.severe("getAllEnv().getOsEnvVariables() running command: " + env_name + "  NullPointerException: " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
                    }
                }
            } else {
                log.warning("ERROR: getAllEnv().getOsEnvVariables() env map is NULL ");
            }
        } catch (NullPointerException e) {
            log.severe("getAllEnv().getOsEnvVariables() Null pointer:   failed to return any env variables!" + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (IndexOutOfBoundsException e) {
            log.severe("PropertiesManager.getOsEnvVariables() IndexOutOfBoundsException:  " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (Exception e) {
            log.severe("PropertiesManager.getOsEnvVariables() Exception:  " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }
        // set up DaInstall env settings in a hash.
        try {
			// Cached DA settings are reused unless reload is true; a null cache is built here.
			discoveredEnvHash = this.getDaEnvSettings(reload);
			difference = System.currentTimeMillis() - lEndTime;
			lEndTime = System.currentTimeMillis();
			runtime = runtime + ", getDaEnvSettings() RUNTIME[" + (difference) + " ms]";
		} catch (IndexOutOfBoundsException e) {
			log.severe("PropertiesManager.getDaEnvSettings() IndexOutOfBoundsException:  " + e.toString());
		} catch (NullPointerException e1) {
			log.severe("PropertiesManager.getDaEnvSettings() Null Pointer:  " + e1.toString());
		}
        if (envHash != null) {
            log.info("getAllEnv().getDaEnvSettings() envHash map size=" + envHash.size());
        } else {
            envHash = new Hashtable();
            log.warning("getAllEnv().getDaEnvSettings() envHash map is NULL ");
        }

        try {
            // User properties come through the cache unless reload is true, and the result may be
            // null after a failed load.
            userEnvHash = this.getUserProperties(reload);
            difference = System.currentTimeMillis() - lEndTime;
            lEndTime = System.currentTimeMillis();
            runtime = runtime + ", getUserProperties() RUNTIME[" + (difference) + " ms]";
        } catch (NullPointerException e) {
            log.severe("getAllEnv().getUserProperties() Null pointer ... envHash map:  " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (IndexOutOfBoundsException e) {
            log.severe("PropertiesManager.getUserProperties() IndexOutOfBoundsException:  " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }

        // later sources override earlier ones: discovered, then OS, then user
        if (discoveredEnvHash != null) {
            envHash.putAll(discoveredEnvHash);
        } else {
            log.warning("getAllEnv().discoveredEnvHash returned NULL");
        }
        if (osEnvHash != null) {
            envHash.putAll(osEnvHash);
        } else {
            log.warning("getAllEnv().getOsEnvVariables(reload) returned NULL");
        }
        if (userEnvHash != null) {
            envHash.putAll(userEnvHash);
        } else {
            log.warning("getAllEnv().getUserProperties ( true ) returned NULL");
        }
        // Stored before returning, so getProperty and getAllEnvHash see the new view at once.
        this.setAllEnvHash(envHash);
        difference = System.currentTimeMillis() - lStartTime;
        runtime = runtime + ", Total getAllEnv() RUNTIME[" + (difference) +
                  " ms]";
        log.warning("PropertiesManager.getAllEnv:  " + runtime);
        return envHash;
    }

    public Hashtable getDaOutputDiskUsage() {

        return this.getDaOutputDiskUsage(false);
    }

    public Hashtable getDaOutputDiskUsage(boolean reload) {
        Debug("---BEGIN getDaOutputDiskUsage, reload=" + reload);
        Debug("getDiskUsage=" + this.getDiskUsage());
        String cmd = "";
        Hashtable diskStats = null;
        // Cached stats are reused unless reload is true; computing them goes through
        // getOutputDirectory, which may create the output directory.
        if (this.getDiskUsage() != null && !reload) {
            diskStats = this.getDiskUsage();
        } else {
            Debug("RELOADING DISK USAGE STATS, reload=" + reload);
            OsUtils utils = new OsUtils();
            diskStats = utils.getDiskUsage(this.getOutputDirectory(), false);
            this.setDiskUsage(diskStats);
        }
        Debug("h=" + diskStats);
        return diskStats;
    }

    /**
     * @param diskUsage
     *            the diskUsage to set
     */
    public void setDiskUsage(Hashtable diskUsage) {
        // Setting null makes the next getDaOutputDiskUsage recompute the stats.
        this.diskUsage = diskUsage;
    }

    /**
     * @return the diskUsage
     */
    public Hashtable getDiskUsage() {
        return diskUsage;
    }

    public String getHostName() {

        Debug("--- BEGIN getHostName");
        // Looked up once through UrlUtils and cached; an empty result is looked up again on the
        // next call.
        if (StringUtils.isEmpty(this.hostName)) {
            UrlUtils util = new UrlUtils();
            this.hostName = util.getHostName();
        }
        Debug("hostName=" + this.hostName);
        return this.hostName;
    }

    public boolean isWalletUsed() {
        String walletUsed = "";
        // Read from cached user properties; only a value equal to "true", ignoring case, turns the
        // wallet on.
        walletUsed = getUserProperty("use_wallet", false);
        Debug("### isWalletUsed:" + walletUsed);
        if (StringUtils.notEmpty(walletUsed) && walletUsed.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param adrExeCmd
     *            the adrExeCmd to set
     */
    public void setAdrExeCmd(String adrExeCmd) {
        this.adrExeCmd = adrExeCmd;
    }

    /**
     * @return the adrExeCmd
     */
    public String getAdrExeCmd() {

        return this.adrExeCmd;
    }

    /**
     * The product family using the product family list
     *
     * @param productFamily
     *            the productFamily to set
     */
    public void setProductFamily(int productFamily) {
        // Overrides the id that getDaEnvSettings derives; isDatabase reads this value.
        this.productFamily = productFamily;
    }

    /**
     * Get the productFamily
     *
     * @return the productFamily
     */
    public int getProductFamily() {

        return this.productFamily;
    }

    /**
     * Replaces the tokens in keys with the values of the chosen store:
     * all_env, os_env or session_wallet.
     *
     * @param keys
     * @param store
     * @return
     */
    public String tokenReplace(String keys, String store) {
        // first get a env hash map.
        Hashtable replaceMap = null;
        // The known stores are all_env, os_env and session_wallet, and any other name returns keys
        // unchanged; os_env first turns the raw env lines into a table.
        if ("all_env".equals(store)) {
            replaceMap = this.getAllEnvHash();
            keys = CollectionUtils.replaceKeyValue(keys, replaceMap);
        } else if ("os_env".equals(store)) {
            replaceMap = CollectionUtils.arrayToHashtable(this.getOsEnvVariables());
            keys = CollectionUtils.replaceKeyValue(keys, replaceMap);
        } else if ("session_wallet".equals(store)) {
            replaceMap = this.sessionVariables;
            keys = CollectionUtils.replaceKeyValue(keys, replaceMap);
        }
        return keys;
    }

    public String getTranslatedError(String params) {
        Debug("--Begin getTranslatedError(String code)-- ");
        String translatedMessage = "";
        try {
            // A missing key falls back to the DA_00000 message with the key as its first
            // parameter; the bundle must already be loaded.
            if (resourceBundle.getString(params) != null) {
                Debug("resourceBundle is not null");
                translatedMessage = resourceBundle.getString(params);
            }
        } catch (MissingResourceException e) {
            Debug("MissingResourceException :" + e.getMessage());
            translatedMessage = this.getTranslatedError("DA_00000", params);
        }

        Debug("... returning - translatedMessage: " + translatedMessage);
        return translatedMessage;
    }

    public String getTranslatedError(String code, Object ... params) {
        Debug("--Begin getTranslatedError \ncode=" + code + " \nobj[]=" + Arrays.toString(params));
        String translatedMessage = "";

        try {
            // For a missing code, the DA_00000 message is used with the code as {0}, before the
            // given params are applied.
            if (resourceBundle.getString(code) != null) {
                translatedMessage = resourceBundle.getString(code);
            }
        } catch (MissingResourceException e) {
            translatedMessage = this.getTranslatedError("DA_00000", code);
        }
        // replace the {i} placeholders with the given parameters
        String bad_obj = "";
        // Each non-null, non-empty param i replaces every literal "{i}", so "File {0} not found"
        // with "a.txt" gives "File a.txt not found"; null or empty params leave their placeholder
        // in place.
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                bad_obj = params[i].toString();
                if (StringUtils.notEmpty(bad_obj)) {
                    Debug("... REPLACE: {" + i + "}  with: " + bad_obj);
                    String originalword = "{" + i + "}"; // word to be replaced
                    String newword = ""; // new word
                    translatedMessage = translatedMessage.replace(originalword, "" + params[i].toString());
                }
            }
        }

        Debug("... returning - translatedMessage: " + translatedMessage);
        return translatedMessage;
    }

    /**
     * This gets one or more properties from wallet based on a command type and
     * command args.
     *
     * @param String cmdType
     * @param String cmdArgs
     * @return Hashtable
     */
    public Hashtable getWalletProperties(String cmdType, String cmdArgs) {
        Debug("--BEGIN getWalletProperties, cmd_type=" + cmdType +
              " cmd_args=" + cmdArgs);
        Hashtable props = new Hashtable();

        // Only adr, ocm, os and rda types, ignoring case, are served; a null cmdArgs or any other
        // type yields an empty table.
        if (cmdArgs == null) {
            return props;
        } else if (!(cmdType.toLowerCase().equals("adr") || cmdType.toLowerCase().equals("ocm") ||
                     cmdType.toLowerCase().equals("os") || cmdType.toLowerCase().equals("rda"))) {
            return props;
        }

        ArrayList propArray = null;
        String osVar = "";
        String cmdPart = "";

        if ("rda".equals(cmdType.toLowerCase())) {
            // For rda only the first space-separated word of the args is matched, so
            // "collect_config -v" looks up "collect_config".
            cmdPart = OsUtils.SplitData(cmdArgs, "[ ]")[0];
        } else {
            cmdPart = cmdArgs;
        }
        propArray = this.getRequiredProperties(cmdType, cmdPart);
        Debug("propArray=" + propArray.toString());

        if (propArray.size() > 0) {
            for (int i = 0; i < propArray.size(); i++) {
                RequiredPropertiesObj rpo = (RequiredPropertiesObj) propArray.get(i);
                String storeType = rpo.getStorageType();
                String daName = rpo.getDaPropertyName();
                String tarName = rpo.getPropertyName();
                Debug("storType=" + rpo.getStorageType());
                Debug("daName=" + daName);
                Debug("tarName=X" + tarName + "X");

                // Values are keyed by the last dot segment of the DA name, so "DA.mos_password"
                // comes back as "mos_password".
                String[] segs = OsUtils.SplitData(daName, "[.]");
                Debug("segments=" + Arrays.toString(segs));
                String keyx = segs[segs.length - 1];

                Debug("keyx=" + keyx);
                // Only wallet rows are read: from the DA wallet when use_wallet is true, otherwise
                // from the session wallet; rows not found are logged and left out.
                if ("wallet".equals(storeType)) {
                    String walletValue = "";
                    Debug("Before use_wallet");
                    boolean useWallet = propertiesManager.isWalletUsed();
                    Debug("After use_wallet=" + useWallet);
                    if (useWallet) {
                        try {
                            DaWallet mWallet = DaWallet.getInstance();
                            if (isInWallet(daName)) {
                                walletValue = mWallet.getProperty(daName);
                                // stored under the last segment of the DA name
                                props.put(keyx, walletValue);
                            } else {
                                Debug("Key for " + keyx + " not found in wallet");
                                log.warning("Key for " + keyx + " not found in wallet");
                            }

                        } catch (Exception e) {
                            Debug("WALLET_ERR_KEY_READ: " + e.getMessage());
                            log.severe("WALLET_ERR_KEY_READ: " + e.getMessage());
                        }
                    } else {
                        walletValue = getSessionWallet(daName);
                        if (StringUtils.notEmpty(walletValue)) {
                            props.put(keyx, walletValue);
                        } else {
                            Debug("Key for " + keyx + " not found in getSessionWallet");
                            log.warning("Key for " + keyx + " not found in getSessionWallet");
                        }
                    }
                }
            }
            return props;
        } else {
            return props;
        }
    }

    public String updateWithPropertiesManagerValues(String losingTokens) {

        Debug("--Begin updateWithPropertiesManagerValues:" + losingTokens);
        String returnValue = "";
        // Every %%NAME%% token is resolved with getProperty and replaced wherever it occurs, and
        // tokens with no value stay in place; "%%ORACLE_HOME%%/bin" with ORACLE_HOME set to
        // /u01/db gives "/u01/db/bin".
        if (losingTokens != null && losingTokens.indexOf("%%") > -1) {
            for (Object tokenObj : StringUtils.substringsBetween(losingTokens, "%%", "%%")) {
                returnValue = "";
                String token = (String) tokenObj;

                returnValue = this.getProperty(token);

                Debug("..GIVEN:" + losingTokens + " LOOKFOR:" + token + " FOUND:" + returnValue);
                if (StringUtils.notEmpty(returnValue)) {
                    // quoteReplacement keeps backslashes of Windows paths
                    losingTokens = losingTokens.replaceAll("%%" + token + "%%", Matcher.quoteReplacement(returnValue));
                }
            }
        }
        Debug("--End tokenReplacement return: " + losingTokens);
        return losingTokens;
    }

    public boolean isOcmTarget(String target_type) {
        Debug("--BEGIN isOcmTarget,  target_type=" + target_type);
        boolean isTargetType = false;
        String tempTargetValue = "";
        // Entries come back as "key=value", so the test is a suffix match on the whole entry:
        // "TARGET.1.TYPE=host" matches target_type "host", as does any type name ending in those
        // letters.
        ArrayList targets = this.findUserProperties (".TYPE",false);
        for (int i = 0; i < targets.size(); i++) {
            if (((String) targets.get(i)).trim().endsWith(target_type)) {
                isTargetType = true;
                break;
            }
        }
        Debug("return isTargetType=" + isTargetType);
        return isTargetType;
    }

    @Deprecated
    public boolean deleteProperty(String propertyFile, String propertyName) {
        Debug("--Begin deleteProperty -- propertyFile:" + propertyFile + " propertyName:" + propertyName);
        String line;
        boolean removed = false;
        StringBuilder sb = new StringBuilder("");
        String lineSep = System.getProperty("line.separator");
        RandomAccessFile raf = null;
        int linesRead = 0;
        int linesMatched = 0;
        try {
            // Keeps every line except those starting with "propertyName=" or "propertyName =".
            raf = new RandomAccessFile(propertyFile, "r");
            while ((line = raf.readLine()) != null) {
                linesRead++;
                if (line.startsWith(propertyName + "=") || line.startsWith(propertyName + " =")) {
                    linesMatched++;
                } else {
                    sb.append(line + lineSep);
                }
            }
            raf.close();
        } catch (FileNotFoundException e) {
            log.severe("File: " + propertyFile + " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } catch (IOException e) {
            log.severe("IOException accessing File:: " + propertyFile + " not found. " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException ioe) {
                log.severe("Finally Unable to close raf " + propertyFile + ioe.getMessage() + " with stack: " + ioe.getStackTrace()[0].getMethodName());
            }
        }
        // Rewrites only when the file had lines, exactly one line matched and this is not an EM
        // agent, and then returns true once the write has been attempted.
        if (linesRead > 0 && linesMatched == 1 && !this.getIsEmAgent()) {
            try {
                OsUtils.writeFile(propertyFile, sb.toString());
            } catch (IOException e) {
                log.severe("Failed to write to : " + propertyFile + " linesRead: " + linesRead + " and written: " + linesMatched + "EM State=" + this.getIsEmAgent() + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
            }
            removed = true;
        }
        return removed;
    }

    @Deprecated
    public void setupWlsVariables() {
        File oh = new File(this.getOracle_home());
        String mw_home = "";
        String wl_home = "";

        // MW_HOME comes from the environment when longer than one character, else from the parent
        // of the oracle home when that parent holds domain-registry.xml; WL_HOME comes only from
        // the environment.
        mw_home = this.getOsEnvVarValue("MW_HOME");
        if (mw_home != null && mw_home.length() > 1) {
            Debug("Environment variable MW_HOME is " + mw_home);
            setMwHome(mw_home);
        } else if (oh.canRead()) {
            File check = null;
            Debug("CHECK MW_HOME from OH: " + oh.getParent());
            if ((check =
                 new File(oh.getParent() + File.separator +
                          "domain-registry.xml")).canRead()) {
                Debug("... Confirmed with domain-registry.xml file" +
                         check.getAbsolutePath());
                setMwHome(oh.getParent());
            }
        }
        wl_home = this.getOsEnvVarValue("WL_HOME");
        if (wl_home != null && wl_home.length() > 1) {
            Debug("Environment variable WL_HOME is " + wl_home);
            setWlHome(wl_home);
        }
    }
}
