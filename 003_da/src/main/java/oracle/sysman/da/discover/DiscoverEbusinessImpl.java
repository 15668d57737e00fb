package oracle.sysman.da.discover;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.sysman.da.discover.utils.DiscoverUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

	/**
	 * Class DiscoverEbusinessImpl
	 * This is the DiscoveryImpl for the APPLICATION_SUITE Product Family.
	 * The method discover() implements the orchestration necessary to determine
	 * if EBS is installed and if not then based on which ORACLE_HOME is set
	 * the determination of APPLICATION_SUITE_TARGETS can be created.
	 *
	 */
	public class DiscoverEbusinessImpl extends  DiscoverUtils implements  DiscoveryInterface {

	  private final String suitePrefix  = "APPLICATION_SUITE";
	  private final String ebsTarget     = "oracle_ebs";
	  private final String formsTarget     = "oracle_forms";
	  private final String reportsTarget   = "oracle_reports";
	  private final String apacheTarget    = "oracle_apache";
	  private final String appsDbTarget    = "oracle_apps_db";
	  private final String discovererTarget   = "oracle_apps_discoverer";

	  /**
	   * These properties are read once per instance at construction, so later System.setProperty
	   * calls are not seen.
	   */
	  private final String applTopSysProp = System.getProperty("APPL_TOP");
	  private final String oracleHomeSysProp = System.getProperty("ORACLE_HOME");
	  
	  /**
	   * Only one APPL_TOP is kept; a later set replaces it.
	   */
	  private String applTop     = "";  // singleton, should be one adder at most
	  private String applTopEnvFile     = "";  // singleton, should be one adder at most

	  private String oracleHome  = ""; // in case there are more instances of oracle_homes
	  private List<String>  secondaryTargets = new ArrayList<String> ();
	  
	  private DiscoverManager discoverManager = null;  // used for: 2 levels above in special back check
	  
	  private Logger logger = Logger.getLogger(this.getClass().getName());

	  /**
	   * Default Constructor
	   * Needs no arguments
	   */
public DiscoverEbusinessImpl() {
			// DA_HOME is taken from this manager when checking two levels above it.
			discoverManager = DiscoverManager.getInstance(); //for: 2 levels above in special back check
			logger.finer("TOP OF DiscoverEbusinessImpl");
			// These are reported together whenever the forms or reports scripts are found in the
			// Oracle home.
			secondaryTargets.add(formsTarget);
			secondaryTargets.add(reportsTarget);
			secondaryTargets.add(discovererTarget);
	  	}

	  public void setApplTop(String applTop) {
			this.applTop = applTop;
		}

	  public String getApplTop() {
			return applTop;
		}

	  public void setApplTopEnvFile(String applTopEnvFile) {
			this.applTopEnvFile = applTopEnvFile;
		}

	  public String getApplTopEnvFile() {
			return applTopEnvFile;
		}
	  
	  
	  
	  
	  public void setOracleHome(String applHome) {
			this.oracleHome = applHome;
      
		}

	  public String getOracleHome() {
			return oracleHome;
		}
	  
	  /**
	   * interface implementation, Use DA utils for  dealing with the related OS files
	   * Test name is functionality based for the caller of discover().
	   */
	  public Map discover()
	    {
		logger.finer("--Begin discover");

			logger.info("start");

	      int targetFound       = 0;
	      Set set            = new HashSet();
	      Set setPfTries       = new HashSet();
	      int applTopFound = 0;
	      int oracleHomeFound = 0;
		    // A LinkedHashMap keeps keys in insertion order, which fixes the order in the logged
		    // and returned map.
		    Map pfDiscoveryMap =  new LinkedHashMap();

		  logger.finer("TOP OF DiscoverEbusinessImpl discover routine looking for APPL_TOP");

		  // Here we try to determine if it is EBS: APPL_TOP in ENV or Prop, each confirmed by an AutoConfig file
		  
		  // #1 try APPL_TOP environment variable
		  String applTop1 = getOsEnvVal("APPL_TOP");
		  if (notEmpty(applTop1)){
				if( isValidApplTop(applTop1, "APPSORA.env")) {

				  // The key reads as APPLICATION_SUITE_ORACLE_EBS_APPL_TOP. All keys follow
				  // APPLICATION_SUITE_<TARGET>_<NAME>.
				  String pKeyPrefix = suitePrefix + "_" + ebsTarget.toUpperCase();
				  logger.finer(  pKeyPrefix + "_" + "APPL_TOP" + "=" + applTop1);
				  applTopFound = 1;
				  targetFound = 1;
				  set.add( ebsTarget );
				  setApplTop(applTop1);
				}
			}
		  
		  // #2 try Property set as: -DAPPL_TOP=<fubar>
		  if (applTopFound == 0 && notEmpty (applTopSysProp)) {
			  if( isValidApplTop(applTopSysProp, "APPSORA.env")) {

				  String pKeyPrefix = suitePrefix + "_" + ebsTarget.toUpperCase();
				  logger.finer(  pKeyPrefix + "_" + "APPL_TOP" + "=" + applTopSysProp);
				  applTopFound = 1;
				  targetFound = 1;
				  set.add( ebsTarget );
				  setApplTop(applTopSysProp);
				}
			  
		  }
		  
	      // This is read before any Oracle home checks. isAutoConfigFile overwrites the env file
	      // on every successful match, so later matches from isValidAppsOracleHome do not change
	      // the reported APPS_ENV_FILE.
	      String applTopEnvFileFound = getApplTopEnvFile();
	      //check for the presence of the ORACLE_HOME

		  
	      String valSysORACLE_HOME0 = getOsEnvVal("ORACLE_HOME");
	      logger.finer("A) ENV ORACLE_HOME=" + valSysORACLE_HOME0);
	      if (notEmpty(valSysORACLE_HOME0)) {
	    	  boolean checkOHome = false;
	    	  checkOHome = isValidOracleHome(valSysORACLE_HOME0);
	    	  if (checkOHome) {
	    		  logger.finer("C) Found valid ORACLE_HOME=" + valSysORACLE_HOME0);

	    		  oracleHomeFound=1;
	    		  String pKeyPrefix2 = suitePrefix + "_" + ebsTarget.toUpperCase();
	    		  logger.finer( pKeyPrefix2 + "_" + "ORACLE_HOME" + "=" + valSysORACLE_HOME0);
	    		  setOracleHome(valSysORACLE_HOME0);
	    	  }
	    	  
	      }
	      
	      if (oracleHomeFound == 0 && notEmpty (oracleHomeSysProp)) {
	    	  if(isValidOracleHome(oracleHomeSysProp)) {
	    		  oracleHomeFound=1;
	    		  String pKeyPrefix2 = suitePrefix + "_" + ebsTarget.toUpperCase();
	    		  logger.finer( pKeyPrefix2 + "_" + "ORACLE_HOME" + "=" + oracleHomeSysProp);
	    		  setOracleHome(oracleHomeSysProp);
	    	  }
	    	  
	      }
	      //here we additionally check two levels above DA_HOME
		  if (oracleHomeFound == 0) {
			  logger.finer("In Check two levels above - DA_HOME/../.. ");
			  String DA_HOME = discoverManager.DA_HOME;
			  // DA_HOME's grandparent is tried as a last-resort ORACLE_HOME, so
			  // DA_HOME=/u01/oh/da/bin gives /u01/oh. This runs only when neither the ORACLE_HOME
			  // environment variable nor the system property gave a valid home.
			  File thisproductHomeCurrent = new File (DA_HOME).getParentFile().getParentFile();  
			  if (thisproductHomeCurrent.canRead()) {
				  String productHomeCurrent = thisproductHomeCurrent.getAbsolutePath();
				  logger.finer("productHomeCurrent is " + productHomeCurrent );
				  if (this.isValidOracleHome(productHomeCurrent)) {
					  oracleHomeFound=1;
		    		  setOracleHome(productHomeCurrent);
	    		  }
				  
			  }
			  
		  }
	      
		  
		  // now look for TWO_TASK or ORACLE_SID
		  String twoTask = this.getOsEnvVal("TWO_TASK");
		  String oracleSid = this.getOsEnvVal("ORACLE_SID");
		  
		  
		  // here we do normalization  
		  if (applTopFound != 0) {
			  targetFound = 1;
			  set.add( ebsTarget);  
		  }

		  //check for presence of pre-emptive ORACLE HOMEs with relevant variables
		  if (oracleHomeFound != 0) {
		      // This local shadows the field; both hold the same value at this point.
		      String oracleHome = getOracleHome();
	    	  String appsUtil = "";
	    	  String fulloracleHomeAppsUtil = "";
	    	  String fullReportsAppsUtil;
	    	  if(isWindows) {
	    		  // windows
	    		  appsUtil = "forms_60.cmd";
	    		  fulloracleHomeAppsUtil = oracleHome + FS + appsUtil;
	    		  appsUtil = "bin" + FS + "reports.cmd";
	    		  fullReportsAppsUtil = oracleHome + FS + appsUtil;
	    	  }
	    	  else {
	    		  // unix
	    		  appsUtil = "forms_60.sh";
	    		  fulloracleHomeAppsUtil = oracleHome + FS + appsUtil;
	    		  appsUtil = "bin" + FS + "reports.sh";
	    		  fullReportsAppsUtil = oracleHome + FS + appsUtil;
	    	  }
	    	  
	    	  // look for the forms and reports scripts in the oracle home
	    	  File fFormAppsHome = new File (fulloracleHomeAppsUtil);
		      File fReportsAppsHome = new File (fullReportsAppsUtil);    	
		      
		      // oracle home exists along with at least one of these:
				if ( fFormAppsHome.canRead() || fReportsAppsHome.canRead() ){
	    	  
					  // part of the transition period, normalize this to the PRODUCT+FAMILY type of map, aka, forms is singleton anyway
					  String pKeyPrefix2 = suitePrefix + "_" + reportsTarget.toUpperCase();
					  pfDiscoveryMap.put(pKeyPrefix2   + "_" + "PRODUCT_HOME" , oracleHome);
	    		  
	    		      // giving back ORACLE_HOME also
					  String pKeyPrefix2a = suitePrefix + "_" + reportsTarget.toUpperCase();
					  pfDiscoveryMap.put(pKeyPrefix2a   + "_" + "ORACLE_HOME" , oracleHome);
	    		  
					  //secondaries
					  String pKeyPrefix3 = suitePrefix + "_" + formsTarget.toUpperCase();
					  pfDiscoveryMap.put(pKeyPrefix3   + "_" + "PRODUCT_HOME" , oracleHome);
					  pfDiscoveryMap.put(pKeyPrefix3   + "_" + "ORACLE_HOME" , oracleHome);

					  // additionally, passing back TWO_TASK and ORACLE_SID
		   		      if(notEmpty(twoTask)) {
		   		    	pfDiscoveryMap.put (pKeyPrefix2a   + "_" + "TWO_TASK",   twoTask);
		   		    	pfDiscoveryMap.put (pKeyPrefix3   + "_" + "TWO_TASK",   twoTask);
		   		      }
		   		      if(notEmpty(oracleSid)) {
		   		    	pfDiscoveryMap.put (pKeyPrefix2a   + "_" + "ORACLE_SID" , oracleSid);
		   		    	pfDiscoveryMap.put (pKeyPrefix3   + "_" + "ORACLE_SID" , oracleSid);
		   		      }
					  // A forms/reports home always reports forms, reports and discoverer
					  // together, as set up in the constructor.
					  set.addAll(secondaryTargets);
					  
	    	  } else {
						  // apache, part of the transition period, normalize this to the PRODUCT+FAMILY type of map, aka, forms is singleton anyway
						  String pKeyPrefix2 = suitePrefix + "_" + apacheTarget.toUpperCase();
						  if (oracleHome.toUpperCase().endsWith("IAS")) {
							  pfDiscoveryMap.put(pKeyPrefix2   + "_" + "PRODUCT_HOME" , oracleHome);
							  // giving back ORACLE_HOME also
							  pfDiscoveryMap.put(pKeyPrefix2   + "_" + "ORACLE_HOME" , oracleHome);
				    		  // force additionally, passing back TWO_TASK and ORACLE_SID
				   		      if(notEmpty(twoTask))
				   		    	pfDiscoveryMap.put (pKeyPrefix2   + "_" + "TWO_TASK",   twoTask);
				   		      if(notEmpty(oracleSid))
				   		    	pfDiscoveryMap.put (pKeyPrefix2   + "_" + "ORACLE_SID" , oracleSid);
							  // This value is replaced by the full CSV list later, but only when a
							  // target is found.
							  pfDiscoveryMap.put (suitePrefix + "_TARGETS" ,   apacheTarget);
							  set.add(apacheTarget);
						  }
						  else {
							  String pKeyPrefix2b = suitePrefix + "_" + appsDbTarget.toUpperCase();
							  pfDiscoveryMap.put(pKeyPrefix2b   + "_" + "PRODUCT_HOME" , oracleHome);
							  //giving back ORACLE_HOME also
							  pfDiscoveryMap.put(pKeyPrefix2b   + "_" + "ORACLE_HOME" , oracleHome);
				    		  // force additionally, passing back TWO_TASK and ORACLE_SID
				   		      if(notEmpty(twoTask))
				   		    	pfDiscoveryMap.put (pKeyPrefix2b   + "_" + "TWO_TASK",   twoTask);
				   		      if(notEmpty(oracleSid))
				   		    	pfDiscoveryMap.put (pKeyPrefix2b   + "_" + "ORACLE_SID" , oracleSid);
							  set.add(appsDbTarget);
						  }
			}

			//with either just two_task or oracle_sid
		  	if ((notEmpty(twoTask) || notEmpty(oracleSid))){
				boolean validAppsOracleHome = false;
				// check for specific files or environment variables that are valid single suite members or part of the whole
				validAppsOracleHome = isValidAppsOracleHome(oracleHome);
				if(validAppsOracleHome) {
					targetFound = 1;
				}
			}
		}
		
		
		// keys carry the prefix: "APPLICATION_SUITE_"
	  if (targetFound != 0) {

	    	if( applTopFound != 0) {
	    		String pkeyPrefix = suitePrefix + "_" + ebsTarget.toUpperCase();
	    		pfDiscoveryMap.put (pkeyPrefix   + "_" + "APPL_TOP",   getApplTop());
	    		pfDiscoveryMap.put (pkeyPrefix   + "_" + "APPS_ENV_FILE",   applTopEnvFileFound);
	    		pfDiscoveryMap.put (pkeyPrefix   + "_" + "PRODUCT_HOME",   getApplTop());
	    	}
	    	if( oracleHomeFound != 0) {
	    		  String pkeyPrefix2a = suitePrefix + "_" + ebsTarget.toUpperCase();
	    		  pfDiscoveryMap.put (pkeyPrefix2a   + "_" + "ORACLE_HOME",   getOracleHome());
	    	}
	    	// putting the twoTask and oracleSid at the lower level also
	    	if( applTopFound != 0 || oracleHomeFound != 0) {
	    		  String pkeyPrefix = suitePrefix + "_" + ebsTarget.toUpperCase();
	    		  if(notEmpty(twoTask))
	    			  pfDiscoveryMap.put (pkeyPrefix   + "_" + "TWO_TASK",   twoTask);
	    		  if(notEmpty(oracleSid))
	    			  pfDiscoveryMap.put (pkeyPrefix   + "_" + "ORACLE_SID" , oracleSid);
	    		  
	    		  //putting the product family at a higher level
	    		  pfDiscoveryMap.put (suitePrefix + "_PRODUCT_FAMILY" ,   "1");
	   	    	  // The set is a HashSet, so the order of targets in the CSV is not fixed.
	   	    	  pfDiscoveryMap.put (suitePrefix + "_TARGETS" ,   makeCsvList(set));
	    	}

	  } //end if targetFound

	  logger.finer("################ end time DiscoverEbusinessImpl.discover() ################" + "\n");

			logger.info("end discover, returning: " + "\n" + mapToString(pfDiscoveryMap));
	      return pfDiscoveryMap;
	    }//end discover()

	/**
	 * discover with optional argPf Product Family specifier
	 * @param  argsList Hashtable with some sort of packaged argument values
	 * @return Map       Discovered details
	 */
	    public Map discover(Hashtable argsList) {
	      Map result = new LinkedHashMap();
	      return result;
	    }

	  
	  /**
	   * @return String with help information about the usage of Discovery
	   */
	  public String getHelp() {
	    String     help = "DiscoverApplicationServerImpl Help:" + "\n" +
                     "Usage: Help for DA's WLS Product Family"+ "\n" +
               		" The objective is to check if the key ENV settings such as APPL_TOP are" + "\n" +
				  	" set and then to check for a file under the APPL_TOP that would confirm" + "\n" +
				  	" this is an actual WLS such as $APPL_TOP/registry.xml file." + "\n" +
				  	" If that returns true, then also return the ORACLE_COMMON and/or if they" + "\n" +
				  	" are set in the ENV. "+ "\n" +
                     "Next: Determine the related targets such as: weblogic_j2eeserver";
	    return help;
	  }

	  /**
	   * @return String Version Number
	   */
	  public String getVersion() {
	    // This is a fixed string and does not depend on the discovered installation.
	    return "1.0";
	  }

	  /**
	   * Callers get null rather than an empty list.
	   */
	  public ArrayList getErrorDetailsList() {
		    return null;
		  }

	  /**
	   *  Check that a given directory is the proper APPL_TOP directory
	   *
	   * @param dirUnderApplTop     String Directory to search for the APPSORA.env
	   * @param fileUnderApplTop    String Name of the env file expected in that directory
	   * @return boolean    True if APPLTOP, and could read representative file from the installation
	   *
	   * Design Note: When AUTOCONFIG was implemented a word phrase was inserted and we will
	   * take advantage of this to distinguish between pre-production and production versions of
	   * Applications SUITE APPL_TOP.
	   *
	   * For the new multiple Oracle Homes of Apps, we want to detect the -e2221.env file
	   * using two_task or oracle_sid - see comments in code.
	   */
	  private boolean isValidApplTop( String dirUnderApplTop, String fileUnderApplTop) {
		logger.finer("--Begin isValidApplTop");
	    boolean flag = false;
	    // A null or empty directory returns false without consulting TWO_TASK or ORACLE_SID.
	    if(!("".equals(dirUnderApplTop)) && dirUnderApplTop!= null)
	     {
		    String eGroupFile = dirUnderApplTop + File.separator + fileUnderApplTop;
		    File fCheck=new File(eGroupFile);
		    if( fCheck.canRead() && isAutoConfigFile(eGroupFile)) {
		    	flag = true;
		    	logger.finer("OK: could read " + fileUnderApplTop + "in dir: " + dirUnderApplTop + " and AutoConfig true");
		    } else {
		    	// try different default case match:
		    	String oracleHomeP = getOsEnvVal("TWO_TASK");
		    	String oracleSidP = getOsEnvVal("ORACLE_SID");
		    	String tnsConnectValue = "";
		    	if(notEmpty(oracleHomeP)) 
		    		tnsConnectValue = oracleHomeP.toUpperCase();
		    	else if (notEmpty(oracleSidP))
		    		tnsConnectValue = oracleSidP.toUpperCase();
		    	
		    	// Without either variable there is no name to look for, so the fallback scan is
		    	// skipped.
		    	if (isEmpty(tnsConnectValue)) {
		    		logger.finer("Error, two_task or oracle_sid should be set ");
		    		return false;
		    	}
		    	// fish through all the files
		    	File dir = new File(dirUnderApplTop);
		    	File[] dirFiles = dir.listFiles();

		    	// A missing or unreadable directory yields null from listFiles and is treated as
		    	// having no files.
		    	for (File file : (dirFiles != null) ? dirFiles : new File[0]) {
		    		logger.finer("a] Checking all the files for startsWith: two_task=" + tnsConnectValue + " ends .env: " + file.getName());
		    	    // The name must start with the connect value in all upper or all lower case
		    	    // and end in .env or .ENV. For example, TWO_TASK=vis matches VIS_host.env and
		    	    // vis_host.env.
		    	    if ((file.getName().startsWith(tnsConnectValue) || file.getName().startsWith(tnsConnectValue.toLowerCase())) && (file.getName().endsWith(".env") || file.getName().endsWith(".ENV"))) {
		    	    	logger.finer("b] is it an auto-config: " + file.getName());
		    	        if(isAutoConfigFile(file.getAbsolutePath())) {
		    	        	logger.finer("c] YES, returning true: " + file.getName());
		    	        	flag = true;
		    	        	// The first matching AutoConfig file ends the scan, and it becomes the
		    	        	// recorded env file.
		    	        	break;
		    	        }
		    	    }
		    	}// end for all files
		    	logger.finer("d] Final answer returning true: " + flag);
		    	
		    }
	     }
	    return flag;
	  }
	  
	  /* 
	   * check if this oracle home is an Apps one: it has an AutoConfig env file named
	   * after TWO_TASK or ORACLE_SID, or it has a forms and an appsutil directory
	   */
	  private boolean isValidAppsOracleHome( String dirUnderAppsHome) {
			logger.finer("--Begin isValidAppsOh");
	    	String oracleHomeP = getOsEnvVal("TWO_TASK");
	    	String oracleSidP = getOsEnvVal("ORACLE_SID");
	    	String tnsConnectValue = "";
	    	boolean result=false;
			logger.finer(".. checking: ENV TWO_TASK:" + oracleHomeP + " ORACLE_SID:" + oracleSidP);
	    	if(notEmpty(oracleHomeP)) 
	    		tnsConnectValue = oracleHomeP.toUpperCase();
	    	else if (notEmpty(oracleSidP))
	    		tnsConnectValue = oracleSidP.toUpperCase();
	    		
			logger.finer(".. next working with: tns_conn" + tnsConnectValue);
	    	// An empty home, or neither TWO_TASK nor ORACLE_SID set, rejects the home outright.
	    	if(isEmpty(dirUnderAppsHome) || isEmpty(tnsConnectValue)) {
	    		return false;
	    	}

	    	// For example, TWO_TASK=vis and home /u01/806 check /u01/806/VIS.env first.
	    	String envFilePathname = dirUnderAppsHome +  File.separator  + tnsConnectValue + ".env";
    		File fCheck=new File(envFilePathname);
    		File fformdir =  new File(dirUnderAppsHome + FS + "forms");
    		File fappsutildir =  new File(dirUnderAppsHome + FS + "appsutil");
			logger.finer("... checking for can read file: " + envFilePathname);
			if(fCheck.canRead()) {
				logger.finer("... OK: is it autoconfig file: " + envFilePathname );
				result=isAutoConfigFile(envFilePathname);
				logger.finer("... ANSWER: " + result);
			} else {
				// With no env file, a forms directory plus a readable appsutil is enough to accept
				// the home, and no AutoConfig check is made.
				if ( fformdir.canRead() && fformdir.isDirectory() && fappsutildir.canRead() ) {
					logger.finer("... OK: is it a forms EBS Oracle Home " + fformdir.getAbsolutePath() );
					result=true;
				}//end forms dir check
				else {
		    	// fish through all the files for env
			    	File dir = new File(dirUnderAppsHome);
			    	logger.finer("a] Checking all the files Oracle Home files startsWith: two_task=" + tnsConnectValue + " ends .env: ");
			    	// The scan applies the same name rules as in isValidApplTop and stops at the
			    	// first AutoConfig match.
			    	for (File file : dir.listFiles()) {
			    	    if ((file.getName().startsWith(tnsConnectValue) || file.getName().startsWith(tnsConnectValue.toLowerCase())) && (file.getName().endsWith(".env") || file.getName().endsWith(".ENV"))) {
			    	    	logger.finer("b] is it an auto-config: " + file.getName());
			    	        if(isAutoConfigFile(file.getAbsolutePath())) {
			    	        	logger.finer("c] YES, returning true: " + file.getName());
			    	        	result = true;
			    	        	break;
			    	        }
			    	    }
			    	}// end for all files
			    	logger.finer("d] Final answer looking for EBS env file returning: " + result);
					return result;
				} // end else the env file check
			} 
	    	return result;
	  }

	  
	  /**
	   *  Helper method for checking if a file was generated by AutoConfig;
	   *  if so it is remembered as the APPL_TOP env file
	   *
	   * @param fileFullPath     String Full path of the file to check
	   * @return boolean    True if the file contains the AutoConfig marker
	   *
	   */
	  private boolean isAutoConfigFile( String fileFullPath) {
			logger.finer("--Begin isAutoConfigFile ");
		    boolean flag = false;
		    String pattern = "generated by AutoConfig";
		    String autoCfile = "";
			try {
			  autoCfile = readFile(fileFullPath);	
			} catch (Exception e) {
				// An unreadable file or a read error counts as not generated by AutoConfig rather
				// than failing discovery.
				return flag;
			}

		    // A match also records this path as the APPL_TOP env file. The last file that passes
		    // wins, so the order of checks decides which file is reported.
		    if (autoCfile.indexOf(pattern) > 0 ) {
		    	flag = true;
		    	setApplTopEnvFile(fileFullPath);
		    	logger.finer("OK: found generated by AutoConfig, setting value to: " +fileFullPath);
		    }
		    
	    	return flag;
	  }
	  
	  /**
	   *  helper method for quickly figuring out if pattern exists on a line with "YES" on the same line
	   *
	   * @param pathToFile String path of the file to check
	   * @param regex String - regex
	   * @return boolean
	   *
	   */
	  private boolean fileHasYesLineMatching( String pathToFile, String regex) {
			boolean flag = false;

			// Every line is checked with no early exit, and each line matching both patterns is
			// printed.
			ArrayList theLines = readFileLines(pathToFile, false);
			for (int i = 0; i < theLines.size(); i++) {
				String thisLine = (String) theLines.get(i);
				// A line counts only if it matches the given regex and also contains YES.
				if (regexMatch(thisLine, regex) && regexMatch(thisLine, ".*YES.*")) {
				  System.out.println("line: " + thisLine);
				  flag = true;
				}
			}
			return flag;
	  }

	  public URL createURL(String file) {
			URL url = null;
			try {
				// The argument is tried as a URL first, and only a malformed one is treated as a
				// file path.
				url = new URL(file);
				System.out.println("top url = " + url);
			} catch (MalformedURLException muex) {
				File f = new File(file);
				try {
					String path = f.getAbsolutePath();
					String fs = System.getProperty("file.separator");
					String urlString;
					if (fs.length() == 1 && isWindows) {
						if (!fs.equals("/")) {
							path = path.replaceAll("\\\\", "/");
						}
						urlString = "file:///" + path;
					} else {
						urlString = "file://" + path;
					}
					url = new URL(urlString);
				} catch (MalformedURLException muex2) {
					System.out.println("Cannot create url for: " + file);
				}
			}
			// This returns null when neither form yields a URL.
			return (url);
		}
	  
		/**
		 * Only the first element with this tag and its first child node are read. The result is
		 * null when the tag is absent or the element has no children.
		 */
		public static String getString(String tagName, Element element) {
		    NodeList list = element.getElementsByTagName(tagName);
		    if (list != null && list.getLength() > 0) {
		        NodeList subList = list.item(0).getChildNodes();

		        if (subList != null && subList.getLength() > 0) {
		            return subList.item(0).getNodeValue();
		        }
		    }
		    return null;
		}

		
		public static void main(String []args) {
			
			
			Set mySet = new HashSet();
			mySet.add("element 0");
			mySet.add("element 1");
			mySet.add("element 1");
			mySet.add("element 2");
			for (String node : (Set<String>) mySet) {
			}
			for (String node : (Set<String>) mySet) {
				System.out.println(" " + node);
			  }
			System.exit(1);
		DiscoverEbusinessImpl tImpl = new DiscoverEbusinessImpl();
		

		String xmlfilePath = "D:\\lap\\DIAG_TEAM\\Unified_Data_Collection\\DIAG_ASSIT\\SVN\\dacore\\qa\\junit_support\\appl_top\\VIS1155.xml";
		String xmlfilePath2 = "D:\\lap\\DIAG_TEAM\\Unified_Data_Collection\\DIAG_ASSIT\\SVN\\dacore\\qa\\junit_support\\appl_top\\R12_DIAG_appl_top.xml";
                boolean T = tImpl.fileHasYesLineMatching(xmlfilePath2, ".*s_isCP\".*");
                System.out.println(T);
                
                XPath xpath = XPathFactory.newInstance().newXPath();

                String expression2 = "/oa_context//oa_cp_server/*[contains(name(),'host')]/text()";
                String expression3 = "//*";
                String expression4 = "/oa_context//oa_cp_server/*";
                String expression5 = "/oa_context/oa_environments/oa_environment[@type='tools_home']//text()";
                String expression6 = "/oa_context//*";
                String expression7 = "/oa_context/oa_environments/oa_environment[@type='tools_home']//*";
                String expression8 = "/oa_context/oa_environments/oa_environment[@type='web_home']//*";
                String expression9 = "/oa_context/oa_environments/oa_environment[@type='adovars']//*";
                String expression10 = "/oa_context/oa_environments/oa_environment[@type='applsys']//*";
                String expression11 = "//adconfig/*";
                String expression12 = "//oa_system_config/*";

                URL url = tImpl.createURL(xmlfilePath2);
            	InputSource inputSource = null;
                try {
    				inputSource = new InputSource(url.openStream());
    			} catch (IOException e) {
    			}

                try {
                    NodeList nodes = (NodeList) xpath.evaluate(expression12, inputSource, XPathConstants.NODESET);
        			System.out.println("xpath nodes matched: " + nodes.getLength());
        			int len = nodes.getLength(); 
        			for ( int i=0; i<len; i++) {
        				Node node = nodes.item(i);
        				if (node.getLastChild().getNodeName().equals("#text")) {
        					System.out.println(node.getNodeName() + "=" + nodes.item(i).getTextContent().trim());
        				} else {
        					System.out.println(node.getParentNode().getNodeName() + "=" + nodes.item(i).getTextContent().trim());	
        				}
        			}
        			System.out.println(nodes.item(0).getNodeValue());
                } catch (XPathExpressionException e) {
                        e.printStackTrace();
                }
                
                
            	// now with DOM builder
            	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            	Document domDoc;
            	String firstTag = "";
            	Element element = null;

            	DocumentBuilder builder;
            	try {
            		builder = factory.newDocumentBuilder();
            		tImpl.createURL(xmlfilePath2);
            		domDoc = builder.parse(url.openStream());
                    XPathFactory pfactory = XPathFactory.newInstance();
                    XPath xpath2 = pfactory.newXPath();
                    
                    String out = getString("dbhost", domDoc.getDocumentElement());
                    System.out.println("out=" + out);
            		
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
		  
                
            }
	}
