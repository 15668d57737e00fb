/*
 * Finds middleware installations on the local host and returns them as a flat map whose keys are
 * built as applicationServerPrefix + "_" + an upper-cased target name + "_" + an attribute.
 * discover() resolves the middleware, server and oracle homes through a fixed fallback order:
 * agent-supplied settings, the OS environment, -D system properties, paths relative to DA_HOME,
 * the Java home and ORACLE_COMMON. It records progress in int flags, where 0 means not found. Once
 * both the middleware and server homes are known, it probes for layered products with
 * findProductHome and adds shared attributes through addWlsProps and addJmxWlsProps. Resolved
 * homes are kept in instance fields and, through setMwHome and setWlHome, in the shared
 * DiscoverManager, which also receives the finished map.
 */
package oracle.sysman.da.discover;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.sysman.da.discover.utils.DiscoverUtils;

/**
 * 
 * Supported Targets:
 * -> weblogic_j2eeserver
 * -> exalogic_system
 * -> oracle_analytics
 * -> oracle_webcenter
 * -> oracle_ucm
 * -> oracle_soainfra
 * -> oracle_webtier
 * -> oracle_oim
 * -> oracle_oam
 * -> oracle_portal
 *   
 */
public class DiscoverApplicationServerImpl extends DiscoverUtils implements DiscoveryInterface
{
    // Weblogic Product Family Attributes
    private final String                 applicationServerPrefix = "APPLICATION_SERVER";
    /**
     * Read once when the instance is built, from JVM system properties (-D options) rather than
     * the OS environment; each is null when its property is not set.
     */
    private final String                 wlHomeProperty          = System.getProperty("WL_HOME");
    private final String                 mwHomeProperty          = System.getProperty("MW_HOME");
    private final String                 oracleHomeProperty      = System.getProperty("ORACLE_HOME");

    // List of All Product Family Targets. Add additional Target Names here
    // as needed.
    private final String                 wlsTargetName           = "weblogic_j2eeserver";
    /**
     * Target names are added to the targets set and, upper-cased, form the middle of each map key.
     * javaProductCode instead goes into the products set and is used verbatim in the Java keys.
     */
    private final String                 exalogicTargetName      = "exalogic_system";
    private final String                 analyticsTargetName     = "oracle_analytics";
    private final String                 javaProductCode         = "9279";
    private final String                 soaTargetName           = "oracle_soainfra";
    private final String                 webcenterTargetName     = "oracle_webcenter";
    private final String                 ucmTargetName           = "oracle_ucm";
    private final String                 idmTargetName           = "oracle_idm";
    private final String                 oimTargetName           = "oracle_oim";
    private final String                 oamTargetName           = "oracle_oam";
    private final String                 portalTargetName        = "oracle_portal";
    private final String                 webtierTargetName       = "oracle_webtier";

    // add additional needed Product File members here for the checking ...
    // the check for Exalogic is relative to the given file members array
    public static final String[]         EXALOGIC_FILE_CHECK     = {
	    "/mnt/ExalogicControl/Configuration/software/ops_center.properties",
	    "/var/tmp/exalogic/ecu/ops_center.properties",
	    "/opt/exalogic/ecu/config/ops_center.properties"       };

    // Homes found during discovery
    private String                       mwHome                  = "";
    /**
     * Resolved homes start as "" rather than null, because discover() and the helpers compare them
     * against "" and call equals on them.
     */
    private String                       wlHome                  = "";
    private String                       oracleHome              = "";
    /**
     * Set only by getHyperionHome and read back only through isHyperionSystem1; discover() never
     * consults it.
     */
    private boolean                      hyperionSystem;
    private Logger                       logger = Logger.getLogger(this.getClass().getName());
    /**
     * Obtained in the constructor. Every call to setMwHome or setWlHome and the final map
     * publication go through it, so other users of the manager see what this class resolved.
     */
    private DiscoverManager              discoverManager         = null;
    /**
     * Agent-supplied settings. addJmxWlsProps reloads this from discoverManager on each call, so
     * it can be non-null even when discover() skipped its agent block.
     */
    private Map<String, String>          emEnvMap                = null;

    public DiscoverApplicationServerImpl()
    {
        super();
        // Methods called later dereference discoverManager without checking, so this assignment
        // must succeed before discovery runs.
        this.discoverManager = DiscoverManager.getInstance();
        logger.finer("TOP OF DiscoverApplicationServerImpl");
    }

    /**
     * Each call updates the instance fields mwHome, wlHome and oracleHome, and later checks such
     * as isValidOracleHome and getHyperionHome read them back. The order of the steps below
     * therefore matters.
     */
    @Override
    public Map discover()
    {
    	logger.finer("DiscoverApplicationServerImpl.discover()");
      logger.info("Starting ...");
  	// ---------------------------------------------
	// search for configuration settings from ENV
    // ---------------------------------------------
    int mwFound = 0;
    int wlFound = 0;    
    int oracleFound = 0;
    int exalogicFound = 0;
    int productsFound = 0;
    int javaFound = 0;
    // A HashSet keeps no insertion order, so the target names handed to makeCsvList do not follow
    // discovery order. Repeated targets.add calls for the same name collapse to one entry.
    Set products                    = new HashSet();
    Set targets                     = new HashSet();    
    // LinkedHashMap keeps keys in first-insertion order. A later put for an existing key replaces
    // its value but leaves the key in its original position.
    Map<String, String> returnMap   = new LinkedHashMap<String, String>();

    String da_HOME = discoverManager.getDA_HOME();
    // These start from the OS environment and the inherited JAVA_HOME, and the agent block below
    // may replace them.
    String mwPath = getOsEnvVal("MW_HOME");
    String wlPath = "";
    String oracleHomePath = getOsEnvVal("ORACLE_HOME");
    String javaPath = JAVA_HOME;
    String serverNames = "";
    String domainHomePath = ""  ;
    String domainRootPath = ""  ;
    String analyticsOracleHome = "";
    String analyticsDomainHome = "";
    logger.info(" ... checking from DiscoverApplicationServerImpl.discover()");
    
    // -----------------------------------------
    // 1. find exalogic and other root directory identifier
    // -----------------------------------------
    if (canRead(EXALOGIC_FILE_CHECK))
    {
      targets.add(exalogicTargetName);
      exalogicFound = 1;
    }
   //***EM12C MODE DISCOVERY ... override in EM12C var settings
   if( discoverManager.getIsEmAgent() && discoverManager.getEmEnvMap()!=null) {      
     logger.finer("SWB: IsEmAgent = true");
     emEnvMap = discoverManager.getEmEnvMap();
     logger.finer("SWB: discoverManager.getEmEnvMap().size() "+discoverManager.getEmEnvMap().size());
     
     if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.MiddlewareHome"))){
       mwPath = emEnvMap.get("WEBLOGIC_J2EESERVER.MiddlewareHome");
       // The field is assigned directly rather than through setMwHome, so DiscoverManager only
       // learns this path once it passes backupWallet in the first middleware step below.
       mwHome = mwPath;
       logger.finer("SWB: mw_home="+mwPath);
     }
     if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.WebLogicHome"))){
       // wlHome is stored without any disk check; it reaches DiscoverManager later through
       // setWlHome.
       wlHome = emEnvMap.get("WEBLOGIC_J2EESERVER.WebLogicHome");
     }
     if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.OracleHome"))){
       oracleHomePath = emEnvMap.get("WEBLOGIC_J2EESERVER.OracleHome");
     }
     if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.JavaHome"))){
       javaPath = emEnvMap.get("WEBLOGIC_J2EESERVER.JavaHome");
     }
     if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.DOMAIN_HOME"))){
       domainHomePath = emEnvMap.get("WEBLOGIC_J2EESERVER.DOMAIN_HOME");
       logger.finer("SWB: domain_home="+domainHomePath);
       // The domain root is the parent of the domain home, e.g. /u01/mw/user_projects/domains/base
       // gives /u01/mw/user_projects/domains.
       domainRootPath = new File(domainHomePath).getParentFile().getAbsolutePath();
       logger.finer("SWB: domain_root="+domainRootPath);
     }
     // When the agent gave no middleware home, it is taken from three levels above the domain
     // home, e.g. /u01/mw/user_projects/domains/base climbs to /u01/mw. This is accepted only if
     // backupWallet finds a registry file or oracle_common there. For a path too shallow for three
     // getParentFile calls, the null result throws NullPointerException, which the empty catch
     // absorbs, leaving mwPath empty.
     if (isEmpty(mwPath)&&notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.DOMAIN_HOME"))){
       File myDir = new File(domainHomePath);
       try {
         if (backupWallet( myDir.getParentFile().getParentFile().getParentFile().getAbsolutePath()) ) {
           setMwHome(getFullPath( myDir.getParentFile().getParentFile().getParentFile().getAbsolutePath()));
           mwPath = getMwHome();
           logger.finer("SWB: from domain_home mw_home="+mwPath);
         }
       }
       catch (Exception e){}
     }
     // serverNames and the two analytics values are only stored here and are copied into the map
     // by later steps.
     if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.ServerNames"))){
       serverNames = emEnvMap.get("WEBLOGIC_J2EESERVER.ServerNames");
       logger.finer("SWB: server_names="+serverNames);
     }     
     if (notEmpty(emEnvMap.get("ORACLE_ANALYTICS.OracleHome"))){       
       analyticsOracleHome = emEnvMap.get("ORACLE_ANALYTICS.OracleHome");
     }     
     if (notEmpty(emEnvMap.get("ORACLE_ANALYTICS.DOMAIN_HOME"))){       
       analyticsDomainHome = emEnvMap.get("ORACLE_ANALYTICS.DOMAIN_HOME");
     }     
     
   }
    // -----------------------------------------
    // Find Weblogic: mwPath, wlPath
    // -----------------------------------------    
    if (notEmpty(mwPath) && backupWallet(mwPath)) {            
      mwFound = 1;
      exalogicFound = 1;
      targets.add(wlsTargetName);
      logger.finer("From OS ENV: " + applicationServerPrefix + "_"
          + wlsTargetName.toUpperCase() + "_" + "MW_HOME="
          + mwPath);
      setMwHome(getFullPath(mwPath));
    }
    // The -D MW_HOME property is consulted only when the previous step did not succeed.
    if (mwFound==0&&notEmpty(mwHomeProperty) && backupWallet(mwHomeProperty)) {      
      mwFound = 1;
      exalogicFound = 1;
      targets.add(wlsTargetName);
      logger.finer("From -DProps ENV: " + applicationServerPrefix + "_"
          + wlsTargetName.toUpperCase() + "_" + "MW_HOME="
          + mwHomeProperty);
      setMwHome(getFullPath(mwHomeProperty));
    }    
    // A server home from the agent is taken without a disk check. Without one, a wlserver*
    // directory is searched for under the confirmed middleware home.
    if (notEmpty(wlHome)) {
        wlFound = 1;
        exalogicFound = 1;        
        targets.add(wlsTargetName);
        logger.finer("From MW_HOME: " + applicationServerPrefix + "_"
            + wlsTargetName.toUpperCase() + "_" + "WL_HOME="
            + wlHome);
        setWlHome(wlHome);
    }
    else if (mwFound!=0){
      String wlHomeFound = findWlHome(getMwHome());
      if (notEmpty(wlHomeFound)) {
          wlFound = 1;
          exalogicFound = 1;
          targets.add(wlsTargetName);
          logger.finer("From MW_HOME: " + applicationServerPrefix + "_"
              + wlsTargetName.toUpperCase() + "_" + "WL_HOME="
              + wlHomeFound);
          setWlHome(wlHomeFound);
      }      
    }    
    // Stays new File("") unless the OS or -D WL_HOME branch replaces it. In that case getParent()
    // returns null, so the parent-based backupWallet check further down returns false.
    File wlsDir = new File("");
    // The OS WL_HOME must be a readable path, but the -D property is accepted without a disk
    // check. Unlike the branches above, neither adds the server target.
    if ( wlFound==0 ){
      wlPath = getOsEnvVal("WL_HOME");
      wlsDir = new File(wlPath);
      if ( notEmpty(wlPath) && wlsDir.canRead()) {
          wlFound = 1;
          logger.finer("From OS ENV: " + applicationServerPrefix + "_"
              + wlsTargetName.toUpperCase() + "_" + "WL_HOME="
              + wlPath);
          setWlHome(getFullPath(wlPath));
      }
      // wlsDir follows the -D property whenever it is set, even when the OS value was the one
      // accepted. The parent-based middleware derivation below then uses the property path.
      if(notEmpty(wlHomeProperty)){
        wlsDir =  new File(wlHomeProperty);
      }
      if (wlFound==0 && notEmpty(wlHomeProperty)) {
          wlFound = 1;
          logger.finer("From -DProps ENV: " + applicationServerPrefix + "_"
              + wlsTargetName.toUpperCase() + "_" + "WL_HOME="
              + wlHomeProperty);
          setWlHome(getFullPath(wlHomeProperty));
      }    
    }
    
    // backup wl using /../MW_HOME or /../../MW_HOME relative from DA_HOME
    if (mwFound==0 && wlFound==0) {
      File daHomeDir = new File(da_HOME);
      try {
        if ( backupWallet(daHomeDir.getParentFile().getParentFile().getAbsolutePath()) ) {
          setMwHome(getFullPath(daHomeDir.getParentFile().getParentFile().getAbsolutePath()));
        }
        else if (backupWallet(daHomeDir.getParentFile().getParentFile().getParentFile().getAbsolutePath())) {
          setMwHome(getFullPath(daHomeDir.getParentFile().getParentFile().getParentFile().getAbsolutePath()));
        }
      }
      catch (Exception e){}
    }
    // broken people setup backup, derive mw_home from wl_home
    if ( mwFound==0&&(wlFound!=0 && backupWallet(wlsDir.getParent())) ) {
      mwFound = 1;
      exalogicFound = 1;
      targets.add(wlsTargetName);
      setMwHome(wlsDir.getParentFile().getAbsolutePath());
    }

    // isValidOracleHome may itself call setMwHome, and its fallback compares against the
    // middleware home resolved above, so this must come after those steps. Every true result
    // leaves mwHome non-empty, which makes raising mwFound here consistent.
    if(notEmpty(oracleHomePath) && isValidOracleHome(oracleHomePath) ) {
      oracleFound = 1;
      mwFound     = 1;
      exalogicFound = 1;
      targets.add(wlsTargetName);
      logger.finer(applicationServerPrefix + "_"
              + wlsTargetName.toUpperCase() + "_" + "ORACLE_HOME="
              + oracleHomePath);
      returnMap.put(applicationServerPrefix + "_"
              + wlsTargetName.toUpperCase() + "_" + "ORACLE_HOME",
              oracleHomePath);      
      setOracleHome(getFullPath(oracleHomePath));
    }
    // The -D ORACLE_HOME is tried only if the environment or agent value failed; the console line
    // is printed in addition to the log.
    if (oracleFound==0 && notEmpty(oracleHomeProperty)&&isValidOracleHome(oracleHomeProperty)) {
      oracleFound = 1;
      mwFound     = 1;
      exalogicFound = 1;
      targets.add(wlsTargetName);
      logger.finer(applicationServerPrefix + "_"
              + wlsTargetName.toUpperCase() + "_" + "ORACLE_HOME="
              + oracleHomeProperty);
      returnMap.put(applicationServerPrefix + "_"
              + wlsTargetName.toUpperCase() + "_" + "ORACLE_HOME",
              oracleHomeProperty);      
      setOracleHome(getFullPath(oracleHomeProperty));
      System.out.println("##### OK setup ORACLE_HOME from -D : "+ getOracleHome());
    }
    // Third oracle-home source: two levels above DA_HOME. For example, DA_HOME
    // /u01/mw/oracle_common/utils/da gives /u01/mw/oracle_common, which isValidOracleHome accepts
    // if /u01/mw/modules is readable.
    if (oracleFound==0) {
    	logger.finer("In Check two levels above - DA_HOME/../.. ");
    	String productHomeCurrent = "";
		// Look for the Oracle Home two levels above DA_HOME
		File DAHome = (new File(discoverManager.DA_HOME)).getParentFile();
		File oracleHomeDir = DAHome.getParentFile();
		if (oracleHomeDir.canRead()) {
			productHomeCurrent =  oracleHomeDir.getAbsolutePath();
			logger.finer("productHomeCurrent is " + productHomeCurrent);

			if (isValidOracleHome(productHomeCurrent)) {
				oracleFound = 1;
				mwFound = 1;
				exalogicFound = 1;
				targets.add(wlsTargetName);
				returnMap
						.put(applicationServerPrefix + "_"
								+ wlsTargetName.toUpperCase() + "_" + "ORACLE_HOME",
								productHomeCurrent);
				setOracleHome(getFullPath(productHomeCurrent));
		    }
	    }
    }    
    // A middleware home confirmed only through the oracle home still needs a server home before
    // the product checks can run.
    if(mwFound!=0 && wlFound==0 ){
      String wlHomeFound = findWlHome(getMwHome());
      if ( notEmpty(wlHomeFound)) {
        logger.finer("FOUND wlHome from MW_HOME: "+wlHomeFound);
        wlFound = 1;
        setWlHome(wlHomeFound);
      }
    }
    
    // [2] If JDK
    File tempDir = new File(javaPath);
    // The Java-based probe runs only when nothing has been found so far.
    if (exalogicFound==0 && tempDir.canRead()) {        
        String lowestDirName = tempDir.getName();
        // Climbs out of directory names containing jre, jdk or jrock, e.g. /u01/mw/jdk160/jre
        // becomes /u01/mw/jdk160 and then /u01/mw, and tests that ancestor with backupWallet.
        while (lowestDirName.indexOf("jre") >= 0 || lowestDirName.indexOf("jdk")>=0 || lowestDirName.indexOf("jrock")>=0
            ) {
            tempDir = tempDir.getParentFile();
            lowestDirName = tempDir.getName();
            logger.finer("tempJavaPath is " + tempDir.getAbsolutePath());
            logger.finer("lowestDirName is " + lowestDirName);
        }
        if ( backupWallet(tempDir.getAbsolutePath()) ) {
          logger.finer("###### OK FOUND via JAVA_HOME valid MW_HOME=" + tempDir.getAbsolutePath());
          mwFound = 1;
          exalogicFound = 1;
          targets.add(wlsTargetName);
          returnMap.put(applicationServerPrefix + "_"
              + wlsTargetName.toUpperCase() + "_" + "JAVA_HOME", javaPath);
          // An already known middleware or server home is kept; the Java-derived directory only
          // fills an empty one.
          if (("".equals(getMwHome())) ) {
            logger.finer("###### OK JDK based SETUP MW_HOME="+tempDir.getAbsolutePath());
            setMwHome(tempDir.getAbsolutePath());
          }  
          if (("".equals(getWlHome())) || getWlHome()==null) {
            logger.finer("###### JDK Checking for wlhome from MW_HOME=" +tempDir.getAbsolutePath());
            String wlHomeFound = findWlHome(tempDir.getAbsolutePath());
            if ( notEmpty(wlHomeFound) ) {
              logger.finer("###### FOUND: "+wlHomeFound);
              wlFound = 1;
              setWlHome(wlHomeFound);
            }    
          }               
        }  
    }    
    String commonHome = "";
    // When anything has been found, oracle_common is looked for directly under the middleware
    // home. Otherwise the OS ORACLE_COMMON value is used, and its parent may become the middleware
    // home.
    if ( exalogicFound!=0 ) {
      File myWcDir = new File(getMwHome()+ FS + "oracle_common");
        if (myWcDir.canRead()) {
            commonHome = myWcDir.getAbsolutePath();
            logger.finer(applicationServerPrefix + "_"
                + wlsTargetName.toUpperCase() + "_"
                + "ORACLE_COMMON=" + commonHome);
            returnMap.put(applicationServerPrefix + "_"
                + wlsTargetName.toUpperCase() + "_" + "ORACLE_COMMON",
                commonHome);
            logger.finer(applicationServerPrefix + "_"
                + wlsTargetName.toUpperCase() + "_"
                + "ORACLE_COMMON_HOME=" + commonHome);
            returnMap.put(applicationServerPrefix + "_"
                + wlsTargetName.toUpperCase() + "_"
                + "ORACLE_COMMON_HOME", commonHome);
        }        
    }
    else {
      commonHome = getOsEnvVal("ORACLE_COMMON");      
      logger.finer(applicationServerPrefix + "_"
          + wlsTargetName.toUpperCase() + "_"
          + "ORACLE_COMMON=" + commonHome);
        commonHome = getFullPath(commonHome);
        if (notEmpty(commonHome)) {
          File tempFile = new File(commonHome);
          // The parent of the common home becomes the middleware home only if backupWallet accepts
          // it. The common home itself is recorded either way once it is non-empty.
          if (backupWallet(tempFile.getParent())){            
            setMwHome(tempFile.getParent());
            mwFound = 1;
            exalogicFound = 1;
            targets.add(wlsTargetName);
            String wlHomeFound = findWlHome(getMwHome());
            if (notEmpty(wlHomeFound))  {
              setWlHome(wlHomeFound);
              wlFound = 1;
            }
          }
            logger.finer(applicationServerPrefix + "_"
                + wlsTargetName.toUpperCase() + "_"
                + "ORACLE_COMMON=" + commonHome);
            returnMap.put(applicationServerPrefix + "_"
                + wlsTargetName.toUpperCase() + "_"
                + "ORACLE_COMMON", commonHome);
            logger.finer(applicationServerPrefix + "_"
                + wlsTargetName.toUpperCase() + "_"
                + "ORACLE_COMMON_HOME=" + commonHome);
            returnMap.put(applicationServerPrefix + "_"
                + wlsTargetName.toUpperCase() + "_"
                + "ORACLE_COMMON_HOME", commonHome);
        }
    }    
    // A readable Java home raises both exalogicFound and productsFound, so PRODUCT_FAMILY and the
    // target list are written even when no middleware home exists. It comes after the
    // oracle_common step, so it cannot change which branch ran there.
    if (new File(javaPath).canRead()) {
      exalogicFound = 1;
      productsFound = 1;
      javaFound = 1;
      products.add(javaProductCode);
    }      
    
    // -----------------------------------------    
    // Find Analytics or Hyperion 
    // -----------------------------------------    
    String oracleHome = "";
    String instanceHome = "";
    if (notEmpty(analyticsOracleHome)) {
      oracleHome = analyticsOracleHome; 
    }
    else {
    	oracleHome = getHyperionHome();
    }
    
    // The server and middleware homes are added under the analytics prefix only when their flags
    // are set. The instance directory defaults to user_projects/empsystem1 under the middleware
    // home, is replaced by the agent's analytics domain home when given, and is recorded only if
    // it is a readable directory.
    if(notEmpty(oracleHome)){
        exalogicFound = 1;
        returnMap.put(applicationServerPrefix + "_"+ analyticsTargetName.toUpperCase() + "_" +"EPM_ORACLE_HOME", getFullPath(oracleHome));
        String hyperionHomePath = getOsEnvVal("HYPERION_HOME");
        if (notEmpty(hyperionHomePath))returnMap.put(applicationServerPrefix + "_"+ analyticsTargetName.toUpperCase() + "_" +"HYPERION_HOME", getFullPath(hyperionHomePath));
        if (notEmpty(commonHome))returnMap.put(applicationServerPrefix + "_"+ analyticsTargetName.toUpperCase() + "_" +"ORACLE_COMMON", commonHome);
        if(wlFound!=0)returnMap.put(applicationServerPrefix + "_"+ analyticsTargetName.toUpperCase() + "_" +"WL_HOME", getWlHome());
        if(mwFound!=0){
          returnMap.put(applicationServerPrefix + "_"+ analyticsTargetName.toUpperCase() + "_" +"MW_HOME", getMwHome());
          returnMap.put(applicationServerPrefix + "_"+ analyticsTargetName.toUpperCase() + "_" +"MIDDLEWARE_HOME", getMwHome());
          File instanceDir  = new File( getMwHome()+FS+"user_projects"+FS+"empsystem1");
          if (notEmpty(analyticsDomainHome)){
            instanceDir = new File(analyticsDomainHome);
          }
          if(instanceDir.canRead() && instanceDir.isDirectory() ) {
            instanceHome = instanceDir.getAbsolutePath();
            returnMap.put(applicationServerPrefix + "_"+ analyticsTargetName.toUpperCase() + "_" +"EPM_ORACLE_INSTANCE", instanceHome);            
          }                    
        }
        // addJmxWlsProps fills the map it is given and returns that same map, so this reassignment
        // keeps the same object.
        returnMap = addJmxWlsProps(returnMap, analyticsTargetName.toUpperCase());     
        targets.add(analyticsTargetName);
    }     
    
    
    String idmHome      = "";
    String webtierHome  = "";
    // -----------------------------------------    
    // Check for wlTarget attributes by prod type log
    // -----------------------------------------
    if( mwFound!=0 && wlFound!=0 ) {
        
        String findHome = "";
         // Check for Webcenter
        findHome = findProductHome(getMwHome(),"WC");
        if (notEmpty(findHome)) {
          logger.finer("FOUND WC from MW_HOME: "+findHome);
          targets.add(webcenterTargetName);
          returnMap.put(applicationServerPrefix + "_"+ webcenterTargetName.toUpperCase() + "_" +"WC_ORACLE_HOME", findHome);
          String version = getCompInvVersion(findHome, "oracle.webcenter.suite");
          if (notEmpty(version))returnMap.put(applicationServerPrefix + "_"+ webcenterTargetName.toUpperCase() + "_" +"WC_VERSION", version);
          if ( notEmpty(javaPath) ) {
            returnMap.put(applicationServerPrefix + "_"+ webcenterTargetName.toUpperCase() + "_" +"WC_JAVA_HOME", javaPath);
          }
          returnMap = addJmxWlsProps(addWlsProps(returnMap, webcenterTargetName.toUpperCase(), commonHome,domainHomePath,serverNames), webcenterTargetName.toUpperCase() );
        }
        // Check for UCM
        findHome = findProductHome(getMwHome(),"ECM");
        // When no ECM inventory is found under the middleware home, the home is taken from the
        // ucm.oracle.home argument of a running process instead.
        if (isEmpty(findHome)){
        	logger.finer("In Discover ...calling getUcmOracleHome");
        	findHome = getUcmOracleHome();
        	logger.finer("findHome is " + findHome);
        }
        		
        if (notEmpty(findHome)) {
          logger.finer("FOUND ECM from MW_HOME: "+findHome);
          targets.add(ucmTargetName);
          returnMap.put(applicationServerPrefix + "_"+ ucmTargetName.toUpperCase() + "_" +"UCM_ORACLE_HOME", findHome);
          String version = getCompInvVersion(findHome, "oracle.as.ecmsuite");
          if (notEmpty(version))returnMap.put(applicationServerPrefix + "_"+ ucmTargetName.toUpperCase() + "_" +"UCM_VERSION", version);
          returnMap = addJmxWlsProps(addWlsProps(returnMap, ucmTargetName.toUpperCase(), commonHome,domainHomePath,serverNames), ucmTargetName.toUpperCase() );
        }
                
        // Check for SOA
        findHome = findProductHome(getMwHome(),"SOA");
        if (notEmpty(findHome)) {
          logger.finer("FOUND SOA from MW_HOME: "+findHome);
          targets.add(soaTargetName);
          returnMap.put(applicationServerPrefix + "_"+ soaTargetName.toUpperCase() + "_" +"SOA_ORACLE_HOME", findHome);
          String version = getCompInvVersion(findHome, "oracle.as.soasuite");
          if (notEmpty(version))returnMap.put(applicationServerPrefix + "_"+ soaTargetName.toUpperCase() + "_" +"SOA_VERSION", version);
          returnMap = addJmxWlsProps(addWlsProps(returnMap, soaTargetName.toUpperCase(), commonHome,domainHomePath,serverNames), soaTargetName.toUpperCase() );
        }
                
        // Check for Webtier
        findHome = findProductHome(getMwHome(),"WT");
        if (notEmpty(findHome)) {
          logger.finer("FOUND WT from MW_HOME: "+findHome);
          targets.add(webtierTargetName);
          returnMap.put(applicationServerPrefix + "_"+ webtierTargetName.toUpperCase() + "_" +"WT_ORACLE_HOME", findHome);
          String version = getCompInvVersion(findHome, "oracle.as.webtiercd.top");
          if (notEmpty(version))returnMap.put(applicationServerPrefix + "_"+ webtierTargetName.toUpperCase() + "_" +"WT_VERSION", version);
          returnMap = addJmxWlsProps(addWlsProps(returnMap, webtierTargetName.toUpperCase(), commonHome,domainHomePath,serverNames), webtierTargetName.toUpperCase() );
        }
        
        // Check for IDM
        findHome = findProductHome(getMwHome(),"IDM"); 
        if (notEmpty(findHome)) {
          logger.finer("FOUND OIM from MW_HOME: "+findHome);
          targets.add(oimTargetName);
          idmHome = findHome;
          returnMap.put(applicationServerPrefix + "_"+ oimTargetName.toUpperCase() + "_" +"OIM_ORACLE_HOME", findHome);
          String version = getCompInvVersion(findHome, "oracle.oim.suite");
          if (notEmpty(version))returnMap.put(applicationServerPrefix + "_"+ oimTargetName.toUpperCase() + "_" +"OIM_VERSION", version);
          returnMap = addJmxWlsProps(addWlsProps(returnMap, oimTargetName.toUpperCase(), commonHome,domainHomePath,serverNames), oimTargetName.toUpperCase() );
          
          // Check for OAM under IDM
          File myDir = new File(idmHome+ FS + "oam");
          logger.finer("oamDirectory is "+ myDir.toString());
          logger.finer("oamDirectory canRead is: "+ myDir.canRead());
          if (myDir.canRead()) {            
            targets.add(oamTargetName);
            returnMap.put(applicationServerPrefix + "_"+ oamTargetName.toUpperCase() + "_" +"OAM_ORACLE_HOME", idmHome);
            version = getCompInvVersion(idmHome, "oracle.oam.server");
            if (notEmpty(version))returnMap.put(applicationServerPrefix + "_"+ oamTargetName.toUpperCase() + "_" +"OAM_VERSION", version);
            returnMap = addJmxWlsProps(addWlsProps(returnMap, oamTargetName.toUpperCase(), commonHome,domainHomePath,serverNames), oamTargetName.toUpperCase() );
          }   
        }        
        
        // Check for Portal
        findHome = findProductHome(getMwHome(),"AS");
        if (notEmpty(findHome)) {
          logger.finer("FOUND CLASSIC PORTAL AS from MW_HOME: "+findHome);
          targets.add(portalTargetName);
          returnMap.put(applicationServerPrefix + "_"+ portalTargetName.toUpperCase() + "_" +"PORTAL_ORACLE_HOME", findHome);
          String version = getCompInvVersion(findHome, "oracle.portal.midtier");
          if (notEmpty(version))returnMap.put(applicationServerPrefix + "_"+ portalTargetName.toUpperCase() + "_" +"PORTAL_VERSION", version);
          returnMap = addJmxWlsProps(addWlsProps(returnMap, portalTargetName.toUpperCase(), commonHome,domainHomePath,serverNames), portalTargetName.toUpperCase() );         
        }        
    }       
    
    //-------------------------------------------------------
    // Determine targets found on EXALOGIC machine
    //-------------------------------------------------------
    if (exalogicFound != 0 || productsFound != 0) {
        returnMap.put(applicationServerPrefix
            + "_PRODUCT_FAMILY", "2");
    }
    if (exalogicFound != 0) {
        // MW_HOME and PRODUCT_HOME receive the same value. The domain and server-name keys can
        // only come from the agent settings.
        if (mwFound!=0) {
            returnMap.put(applicationServerPrefix
                + "_" + wlsTargetName.toUpperCase() + "_" + "MW_HOME",
                getMwHome());
            returnMap.put(applicationServerPrefix
                + "_" + wlsTargetName.toUpperCase() + "_" + "PRODUCT_HOME",
                getMwHome());
            // add WLS JMX props
            returnMap =  addJmxWlsProps(returnMap, wlsTargetName.toUpperCase());        
            if(notEmpty(domainHomePath))returnMap.put(applicationServerPrefix + "_" + wlsTargetName.toUpperCase() + "_" + "DOMAIN_HOME", domainHomePath);
            if(notEmpty(domainRootPath))returnMap.put(applicationServerPrefix + "_" + wlsTargetName.toUpperCase() + "_" + "DOMAIN_ROOT", domainRootPath);
            if (notEmpty(serverNames)) {
              returnMap.put(applicationServerPrefix + "_" + wlsTargetName.toUpperCase() + "_" + "SERVER_NAMES",serverNames);
              logger.finer("SWB: adding: "+applicationServerPrefix + "_" + wlsTargetName.toUpperCase() + "_" + "SERVER_NAMES="+serverNames);
            }
        }        
        if (wlFound != 0) {
            // The version key is written only when getHomeVersion returns something, but WL_HOME
            // is always written once a server home is found.
            String homeVersion = getHomeVersion(getWlHome(),"WebLogic Server");
            if(notEmpty(homeVersion)){
                logger.finer("Version of ORALCE_HOME: " + homeVersion);
                returnMap.put(applicationServerPrefix + "_" +  wlsTargetName.toUpperCase() + "_" + "WL_HOME_VERSION", homeVersion);
            }
            returnMap.put(applicationServerPrefix + "_"  + wlsTargetName.toUpperCase() + "_" + "WL_HOME", getWlHome());
        }
        returnMap.put(applicationServerPrefix + "_TARGETS", makeCsvList(targets));
    }
    // -----------------------------------------
    // Java Home attributes : Return Java Product Attributes
    // -----------------------------------------
    if (productsFound != 0) {
        if (javaFound != 0) {
            returnMap.put(applicationServerPrefix + "_" + javaProductCode + "_"
                + "JAVA_HOME", javaPath);
            returnMap.put(applicationServerPrefix + "_" + javaProductCode + "_"
                + "JAVA_VERSION", JAVA_VERSION);
        }
        returnMap.put(applicationServerPrefix + "_" + "PRODUCTS",
                makeCsvList(products));
    }    
    logger.finer("################ end time DiscoverApplicationServerImpl.discover() ################"+"\n");
    // The same map object is handed to DiscoverManager and returned, so changes made through
    // either reference are visible to both.
    discoverManager.setMapWeblogic(returnMap);
    
    logger.info("end discover, returning: "+"\n"+mapToString(returnMap));
    return returnMap;
    }
    
    public String getUcmOracleHome(){
        // Runs a shell pipeline that lists processes, keeps those with -Ducm, splits their -D
        // options onto separate lines, keeps the lines mentioning ucm.oracle.home and removes
        // duplicates. The result is everything after the first "ucm.oracle.home=" to the end of
        // the output, trimmed; 16 is the length of that key. With no match it returns "". It needs
        // ps, grep, sed, egrep and sort on the host.
        String ucmOH = "";
        String pid = "";
    		// find the oracle home of an active UCM from its process arguments
    		String rawOutput = runCommand("ps -ef | grep '\\-Ducm' | sed 's/ -D/\\n /g' | egrep  'ucm.oracle.home' | sort -u");
    		logger.finer("rawOutput is: " +rawOutput);
    		if ( rawOutput.indexOf("ucm.oracle.home=") > -1) {
    			logger.finer("ucm OH found");
    			ucmOH = (rawOutput.substring(rawOutput.indexOf("ucm.oracle.home=") + 16,rawOutput.length())).trim();
    			logger.finer("ucmOH is: " +ucmOH);
    		}
    		
    		return ucmOH;
    }
    
    /**
     * adds generic wls properties 
     * @param returnMap
     * @param productName
     * @param commonHome
     * @param domainHomePath
     * @param serverNames
     * @return
     */
    public Map addWlsProps(Map returnMap, String productName, String commonHome, String domainHomePath, String serverNames) {
      // WL_HOME and MW_HOME are written even when empty, replacing any earlier value for this
      // product; the other keys are written only when non-empty. The passed map is modified and
      // returned.
      returnMap.put(applicationServerPrefix + "_" + productName + "_" + "WL_HOME",getWlHome());
      returnMap.put(applicationServerPrefix + "_" + productName + "_" + "MW_HOME",getMwHome());
      if (notEmpty(commonHome)){
        returnMap.put(applicationServerPrefix + "_" + productName + "_" + "ORACLE_COMMON",commonHome);
        returnMap.put(applicationServerPrefix + "_" + productName + "_" + "ORACLE_COMMON_HOME",commonHome);
      }
      if (notEmpty(domainHomePath)) {
          returnMap.put(applicationServerPrefix + "_" + productName + "_" + "DOMAIN_HOME",domainHomePath);
          File myFile = new File(domainHomePath);
          // Same derivation as in discover(): the domain root is the parent directory of the
          // domain home.
          String domainRootPath = myFile.getParentFile().getAbsolutePath();
          returnMap.put(applicationServerPrefix + "_" + productName + "_" + "DOMAIN_ROOT",domainRootPath);
      }
      if (notEmpty(serverNames)){
        returnMap.put(applicationServerPrefix + "_" + productName + "_" + "SERVER_NAMES",serverNames);
      }
      return returnMap;
    }    
    //***EM12C ... Fix JMX Props passed in
    public Map addJmxWlsProps(Map returnMap, String productName) {
      // Reloads the agent settings on every call and returns the map unchanged when there are
      // none. Unlike discover(), it does not check getIsEmAgent. Up to eight
      // "WEBLOGIC_J2EESERVER.*" entries are copied under this product's prefix; for example,
      // ListenPort becomes the product prefix plus "_ListenPort". Every product therefore receives
      // the same server's values.
      emEnvMap = discoverManager.getEmEnvMap();
      if (emEnvMap == null) {
        return returnMap;
      }
      logger.finer("SWB: discoverManager.getEmEnvMap().size() "+discoverManager.getEmEnvMap().size());
      if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.ListenAddress"))){
        returnMap.put(applicationServerPrefix + "_" + productName + "_" + "ListenAddress",emEnvMap.get("WEBLOGIC_J2EESERVER.ListenAddress"));
        logger.finer("SWB: ListenAddress="+emEnvMap.get("WEBLOGIC_J2EESERVER.ListenAddress"));
      }
      if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.ListenPort"))){
        returnMap.put(applicationServerPrefix + "_" + productName + "_" + "ListenPort",emEnvMap.get("WEBLOGIC_J2EESERVER.ListenPort"));
        logger.finer("SWB: ListenPort="+emEnvMap.get("WEBLOGIC_J2EESERVER.ListenPort"));
      }
      if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.ListenPortEnabled"))){
        returnMap.put(applicationServerPrefix + "_" + productName + "_" + "ListenPortEnabled",emEnvMap.get("WEBLOGIC_J2EESERVER.ListenPortEnabled"));
        logger.finer("SWB: ListenPortEnabled="+emEnvMap.get("WEBLOGIC_J2EESERVER.ListenPortEnabled"));
      }
      if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.SSLListenPort"))){
        returnMap.put(applicationServerPrefix + "_" + productName + "_" + "SSLListenPort",emEnvMap.get("WEBLOGIC_J2EESERVER.SSLListenPort"));
        logger.finer("SWB: SSLListenPort="+emEnvMap.get("WEBLOGIC_J2EESERVER.SSLListenPort"));
      }
      if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.SSLListenPortEnabled"))){
        returnMap.put(applicationServerPrefix + "_" + productName + "_" + "SSLListenPortEnabled",emEnvMap.get("WEBLOGIC_J2EESERVER.SSLListenPortEnabled"));
        logger.finer("SWB: SSLListenPortEnabled="+emEnvMap.get("WEBLOGIC_J2EESERVER.SSLListenPortEnabled"));
      }
      if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.isJRFEnabled"))){
        returnMap.put(applicationServerPrefix + "_" + productName + "_" + "isJRFEnabled",emEnvMap.get("WEBLOGIC_J2EESERVER.isJRFEnabled"));
        logger.finer("SWB: isJRFEnabled="+emEnvMap.get("WEBLOGIC_J2EESERVER.isJRFEnabled"));
      }
      if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.serviceURL"))){
        returnMap.put(applicationServerPrefix + "_" + productName + "_" + "serviceURL",emEnvMap.get("WEBLOGIC_J2EESERVER.serviceURL"));
        logger.finer("SWB: serviceURL="+emEnvMap.get("WEBLOGIC_J2EESERVER.serviceURL"));
      }
      if (notEmpty(emEnvMap.get("WEBLOGIC_J2EESERVER.isLocalMonitored"))){
        returnMap.put(applicationServerPrefix + "_" + productName + "_" + "isLocalMonitored",emEnvMap.get("WEBLOGIC_J2EESERVER.isLocalMonitored"));
        logger.finer("SWB: isLocalMonitored="+emEnvMap.get("WEBLOGIC_J2EESERVER.isLocalMonitored"));
      }
      return returnMap;
    }  
    
    
    

  public String getHyperionHome()
  {
	  // Three sources are tried in order: an EPMSystem11R1 directory under the current middleware
	  // home, then the OS EPM_ORACLE_HOME, then HYPERION_HOME. The environment values count only
	  // if they contain "epmsystem" in any letter case. Any match sets hyperionSystem; no match
	  // returns "" and leaves the flag unchanged. Because of the first source, the result depends
	  // on the middleware home already being resolved.
	  String hyperionHome = "";
      String epmOracleHome = getOsEnvVal("EPM_ORACLE_HOME");
      String hyperionOracleHome = getOsEnvVal("HYPERION_HOME");
      File epmOracleHomeDir = new File(getMwHome()+FS+"EPMSystem11R1");
      if ( epmOracleHomeDir.canRead() && epmOracleHomeDir.isDirectory() ) {
    	hyperionHome =  epmOracleHomeDir.getAbsolutePath();
        setHyperionSystem(true);
      }
      else if ( epmOracleHome.toLowerCase().indexOf("epmsystem") >=0 ) {
        hyperionHome = epmOracleHome;
        setHyperionSystem(true); 
      } 
      else if ( hyperionOracleHome .toLowerCase().indexOf("epmsystem") >=0 ) {
        hyperionHome = hyperionOracleHome ;
        setHyperionSystem(true); 
      }
      
      return hyperionHome;
  }     

    /**
     * The argument table is ignored, and each call returns a new empty map.
     */
    @Override
    public Map discover(Hashtable argsTable){
    return new LinkedHashMap();
    }

    @Override
    public String getHelp()
    {
        return "DiscoverApplicationServerImpl Help:" + "\n" + "Usage: "
            + "Help for DA's WLS Product Family" + "\n"
            + " The objective is to check if the key ENV settings such as WL_HOME are\n"
            + " set and then to check for a file under the WL_HOME that would confirm\n"
            + " this is an actual WLS such as $WL_HOME/registry.xml file.\n" 
            + " If that returns true, then also return the ORACLE_COMMON and/or if they\n"
            + " are set in the ENV. " + "\n"
            + "Next: Determine the related targets such as: " + wlsTargetName;
    }

    @Override
    public String getVersion() {
        // Return Version
        return "1.0";        
    }


    /**
     * Always returns null, so callers must not expect a list.
     */
    @Override
    public ArrayList getErrorDetailsList()
    {
        // Return any error information
        return null;
    }

    /**
     * use a registry file as a way to sniff the mw_home
     * @param wlsInstRoot as String
     * @return boolean true if the wls_home is valid based on the test
     */
    private boolean backupWallet(String wlsInstRoot) {
      boolean checkReturn = false;
      if (!"".equals(wlsInstRoot) && wlsInstRoot!=null) {
    	String registry  = wlsInstRoot + File.separator + "registry.xml";
        String dr1       = wlsInstRoot + File.separator + "domain-registry.xml";
        String dr2       = wlsInstRoot + File.separator + "Oracle_Home" + File.separator + "domain-registry.xml";
        String common    = wlsInstRoot + File.separator + "oracle_common";
        File registryFile = new File(registry);
        File dr1File      = new File(dr1); 
        File dr2File      = new File(dr2);
        File commonFile   = new File(common);
        if (registryFile.canRead() || dr1File.canRead() || dr2File.canRead() || commonFile.isDirectory()) {
          checkReturn = true;
        }
        return checkReturn;          
      }
      else {
        return  false;
      }
    }
    
    /**
     * Checks a candidate oracle home and may set the middleware home as a side effect. A path
     * ending in "middleware" (any case) counts if it has a readable modules subdirectory, and then
     * becomes the middleware home. A path ending in "oracle_common" counts if its parent has
     * modules, and the parent becomes the middleware home.
     */
    private boolean isValidOracleHome(String oracleHome) {
      if (!"".equals(oracleHome) && oracleHome!=null) {
        boolean checkReturn         = false;
        String  parentOfParentPath  = "";
        String tempOracleHome       = trimTrailingPathSep(oracleHome);
        logger.finer("isValidMwOh CHECKING: ohToTest ending matches:  "+tempOracleHome);        
        // This ending test only logs; the result comes from the checks below.
        if ( tempOracleHome.toLowerCase().endsWith("middleware") || 
            tempOracleHome.toLowerCase().endsWith("oracle_common") || 
            tempOracleHome.toLowerCase().endsWith("utils")         ) {
          logger.finer("isValidMwOh MATCHED:  "+tempOracleHome+" continue... ");
        }
        else {
          checkReturn = false;
        }
        if (tempOracleHome.toLowerCase().endsWith("middleware") ) {
          try{
            File tempDir = new File(tempOracleHome+FS+"modules");
            if (tempDir.canRead()) {
              setMwHome(tempOracleHome);
              logger.finer("isValidMwOh found valid subdirectory under middleware/modules: returning true and setting MW_HOME ");
              checkReturn = true;
            }
          }
          catch (Exception e){
            logger.finer("isValidMwOh checking parent: Exception: "+e);
          }
        }
        if (tempOracleHome.toLowerCase().endsWith("oracle_common") ) {
          try{
            File tempFile = new File(tempOracleHome);
            if ((new File(tempFile.getParent() + FS + "modules")).canRead()) {
              setMwHome(tempFile.getParent());
              logger.finer("isValidMwOh found valid subdirectory under middleware/modules: returning true and setting MW_HOME ");
              checkReturn = true;
            }
          }
          catch (Exception e){
            logger.finer("isValidMwOh checking parent: Exception: "+e);
          }
        }
        parentOfParentPath="";        
        // Otherwise the candidate counts when its parent, or the candidate itself, equals the
        // current middleware home. For example, with /u01/mw stored, /u01/mw/Oracle_SOA1 is
        // accepted through its parent.
        if (!checkReturn) {  
          try{
            // getParent() is null for a single-segment path, and equals(null) is then false.
            parentOfParentPath = (new File(tempOracleHome)).getParent();
            logger.finer("isValidMwOh  checking parent:  "+parentOfParentPath+" continue... ");  
          }
          catch(Exception e){
            logger.finer("isValidMwOh  checking parent: Exception: "+e);
            return checkReturn;
          }
          logger.finer("mwHome is "+mwHome+" and parentOfOh is "+parentOfParentPath);
          String myMw = getMwHome();
          // Compared as plain strings, so separators and letter case must match exactly.
          if ( myMw.equals(parentOfParentPath) ) {
            checkReturn = true;
          }
          else if ( notEmpty(myMw) && myMw.equals(tempOracleHome) ) {
            checkReturn = true;
          }
        }
        return checkReturn;
      }
      else {
        return false;
      }
    }
    
    /**
     * setMwHome and setWlHome also publish to DiscoverManager, while setOracleHome and
     * setHyperionSystem change only this instance.
     */
    public void setMwHome(String mwHome) {
      discoverManager.setMwHome(mwHome);
        this.mwHome = mwHome;
    }

    public String getMwHome() {
        return mwHome;
    }

    public void setWlHome(String wlHome) {
      discoverManager.setWlHome(wlHome);
        this.wlHome = wlHome;
    }

    public String getWlHome() {
        return wlHome;
    }



    public void setHyperionSystem(boolean hyperionSystem) {
        this.hyperionSystem = hyperionSystem;
    }

    public boolean isHyperionSystem1() {
        return hyperionSystem;
    }

    public void setOracleHome(String oracleHome) {
        this.oracleHome = oracleHome;
    }

    public String getOracleHome() {
        return oracleHome;
    }


    /**
     * Accepts any entry, file or directory, whose name starts with "wlserver" in that exact case;
     * findWlHome checks isDirectory itself. As a non-static inner class, it needs an enclosing
     * instance.
     */
    class WlserverDirFilter implements FileFilter {
        private WlserverDirFilter() {}

      // file only needs to have prefix of wlserver
        @Override
        public boolean accept(File f) {
          return f.getName().startsWith("wlserver");  
        }
    }
    /**
     * if a wlserver* directory is found under the given middleware path,
     * its full path is returned as the WL_HOME
     * @param mwPath
     * @return
     */
    private String findWlHome(String mwPath) {
      // Returns the first readable wlserver* directory, resolved through getFullPath, or "" when
      // there is none or mwPath is empty. listFiles gives no guaranteed order, so with several
      // candidates the winner depends on the listing. A missing directory makes listFiles return
      // null, which the loop condition handles.
      if (!"".equals(mwPath) && mwPath!=null) {      
        String findHome = "";
        WlserverDirFilter myFilter = new WlserverDirFilter();
        File [] tempDirs      = (new File(mwPath)).listFiles(myFilter);        
        for (int i = 0; tempDirs != null && i < tempDirs.length; i++) {        
          if (tempDirs[i].canRead() && tempDirs[i].isDirectory() ) {
            findHome = tempDirs[i].getAbsolutePath();
            findHome = getFullPath(findHome);
            break;
          }
        }
        return findHome;
      }
      else { return "";} 
    }
    
    /**
     * Walks the tree searching for product-specific directories and/or files
     * Type: WC, SOA, IDM, ECM, WT, AS 
     * @return
     */
    private String findProductHome(String mwPath, String type) {
      String retString = "";
      logger.finer("-- Begin findHomeFromMwHome"+mwPath+ " type: "+type);
      if (!"".equals(mwPath) && mwPath!=null) {
        // The fast path checks mwPath/Oracle_<type>1, e.g. Oracle_SOA1 for SOA, and for AS also
        // as_home. Either is returned as soon as it is readable, without looking at its inventory.
        String hardcoded = mwPath + FS + "Oracle_" + type+ "1";
        File tempFile   = new File(hardcoded);
        File tempFile2  = new File(mwPath+FS+"as_home");
        if ( tempFile.canRead() ) {
          retString = tempFile.getAbsolutePath();
          logger.finer(" ... hardcoded match1: "+retString);
          return retString;
        }
        else if ( tempFile2.canRead() && "AS".equals(type)) {
          retString = tempFile2.getAbsolutePath();
          logger.finer(" ... hardcoded match1: "+retString);
          return retString;
        }
        else {
          // Otherwise every readable subdirectory of mwPath is checked for an
          // inventory/ContentsXML/comps.xml file. The first one whose text contains the marker for
          // this type wins; an unknown type never matches and returns "".
          File [] tempDirs              = (new File(mwPath)).listFiles();
          for (int i = 0; tempDirs != null && i < tempDirs.length; i++) {
            if (tempDirs[i].canRead() && tempDirs[i].isDirectory()) {
              String compXmlFilePath = tempDirs[i].getAbsolutePath() + FS + "inventory" + FS + "ContentsXML" + FS + "comps.xml";
              logger.finer("*] Checking comps.xml file: "+compXmlFilePath);
              // A directory is examined further only when getFullPath yields a non-empty path. A
              // read failure counts as empty content, so that directory is skipped.
              compXmlFilePath = getFullPath(compXmlFilePath);
              if (notEmpty(compXmlFilePath)){
                logger.finer("a] FOUND comps.xml file: "+compXmlFilePath);
                String contents = "";
                try{
                  contents = readFile(compXmlFilePath);
                  logger.finer("b] file contents for: "+compXmlFilePath+" BYTES: "+contents.length());
                }
                catch (Exception e){
                  contents = "";
                }
                // Markers are matched by plain substring search over the whole file text, not by
                // parsing XML. ECM and IDM each accept either of two markers.
                if ( "WC".equals(type) && notEmpty(contents) && contents.indexOf("oracle.as.webcenter.top") > -1) {
                  retString = tempDirs[i].getAbsolutePath();
                  logger.finer("c] OK, WC return absolute path"+retString);
                  break;                     
                } 
                else if ( "WT".equals(type) && notEmpty(contents) && contents.indexOf("oracle.as.webtiercd.top") > -1) {
                  retString = tempDirs[i].getAbsolutePath();
                  logger.finer("c] OK, WT return absolute path"+retString);
                  break;
                } 
                else if ( "ECM".equals(type) && notEmpty(contents) && (contents.indexOf("oracle.as.ecm2.top") > -1 || contents.indexOf("oracle.webcenter.ucm") > -1)) {
                  retString = tempDirs[i].getAbsolutePath();
                  logger.finer("c] OK, ECM return absolute path"+retString);
                  break;
                }                
                else if ( "SOA".equals(type) && notEmpty(contents) && contents.indexOf("oracle.as.soa.top") > -1) {
                  retString = tempDirs[i].getAbsolutePath();
                  logger.finer("c] OK, SOA return absolute path"+retString);
                  break;
                }
                else if ( "IDM".equals(type) && notEmpty(contents) && 
                    ( contents.indexOf("oracle.as.im.top") > -1 || contents.indexOf("oracle.oim.suite") > -1 )
                    ) {
                  retString = tempDirs[i].getAbsolutePath();
                  logger.finer("c] OK, IDM return absolute path"+retString);
                  break;
                }
                else if ( "AS".equals(type) && notEmpty(contents) && contents.indexOf("oracle.portal.midtier") > -1) {
                  retString = tempDirs[i].getAbsolutePath();
                  logger.finer("c] OK, AS PORTAL return absolute path"+retString);
                  break;
                } 
              }              
            }
          }
        }
        logger.finer(" ... found in inventory sub dir comp.xml file match2: "+retString);
        return retString;
      }
      else { return "";} 
    }
    
    // main stub test
    public static void main(String [] args) {
      // Manual check of the inherited getCompInvVersion against a fixed home path and component
      // name; discover() is not run. Building the instance still calls
      // DiscoverManager.getInstance().
      String wlHome = new DiscoverApplicationServerImpl().getCompInvVersion("C:\\app\\appuser\\product\\12.1.0\\dbhome_1",
      "oracle.rdbms");
      System.out.println(  "VERSION="+wlHome);
    }

}
