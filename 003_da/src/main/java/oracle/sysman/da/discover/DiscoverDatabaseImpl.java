package oracle.sysman.da.discover;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import oracle.sysman.da.discover.utils.DiscoverUtils;
import oracle.sysman.da.utils.OracleInventoryUtil;

/*
 * Key Attributes fields: OracleHomeName SID OSMInstance (asm SID) Port Gateway
 * directories: DBHomeName GI_HOME OracleHome
 */
public class DiscoverDatabaseImpl extends DiscoverUtils implements
		DiscoveryInterface {

	/**
	 * Result keys follow productName_TARGET_FIELD, e.g. "DATABASE_ORACLE_DATABASE_ORACLE_HOME".
	 */
	private String productName = "DATABASE";

	// --- TARGET NAME section: --- add the target name at the top section and do not define it
	// --- anywhere else but make use of the name defined here.
	private final String dbMachineTarget = "oracle_dbmachine";
	private final String zdlraTarget = "oracle_zdlra";
	private final String databaseTarget = "oracle_database";
	private final String racDatabaseTarget = "rac_database";
	private final String osmInstanceTarget = "osm_instance";
	private final String superclusterTarget = "oracle_si_supercluster";

	// --- Standard System path for Database products
	private final String systemOracleHome = System.getProperty("ORACLE_HOME");
	private final String systemOracleSid = System.getProperty("ORACLE_SID");
	private final String systemTwoTask = System.getProperty("TWO_TASK");

	private List<String> relatedTargets = new ArrayList<String>();
	private DiscoverManager discoverManager = null;

	/**
	 * discover() runs the machine-target block only when canRead accepts these paths.
	 */
	public static final String[] EXADATA_FILE_CHECK = {
			"/etc/oracle/cell/network-config/cellip.ora",
			"/opt/oracle.SupportTools" };

	private String dbOracleHome = "";
	/**
	 * Used for file reading in the cell helpers, separate from the inherited methods.
	 */
	private DiscoverUtils utils = new DiscoverUtils();
	private boolean zdlra = false;
	private String targetName = dbMachineTarget;

	/**
	 * Filled only on the EM path in discover(); otherwise it stays null.
	 */
	private Map<String, String> emEnvMap = null;

	private final String emParamFile = "/opt/oracle.SupportTools/onecommand/em.param";
	private final String databaseMachineXmlFile = "/opt/oracle.SupportTools/onecommand/databasemachine.xml";
	private final String superclusterPath = "/opt/oracle.supercluster";
	private final String catalogXmlFile = "/opt/oracle.SupportTools/onecommand/catalog.xml";
	private final String ibSwitchesFile = "/opt/oracle.SupportTools/em/ibswitches";

	private Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Constructor which (1) gets the DiscoverManager instance (2) creates a
	 * related targets list
	 */
	public DiscoverDatabaseImpl() {
		// relatedTargets is added to the target set each time a database home is accepted.
		discoverManager = DiscoverManager.getInstance();
		relatedTargets.add(databaseTarget);
		relatedTargets.add("oracle_listener");
		relatedTargets.add("oracle_home");
	}

	/**
	 * Implements DiscoveryInterface.discover() to return ENVirinment Settings
	 * for this product
	 * 
	 * @return
	 */
	@Override
	public Map discover() {
		// Homes are tried in a fixed order: ORACLE_HOME from the EM map or DA environment, the
		// ORACLE_HOME system property, two directories above DA_HOME, PATH, the Windows registry
		// or oratab, then the inventory. Once dbHomeFound is set, every later source is skipped,
		// so reordering these blocks changes which home is reported.
		logger.info("start");
		boolean exadataOccured = false; // flag causing the product home and family values to be added
		boolean dbHomeFound = false; // flag causing us to continue to look for
																	// db home via other means if a release
		// doesn't have a particular value set, ...or one simply isn't set

		Set targets = new HashSet();

		// Insertion order is kept for the logged output. Putting an existing key again replaces
		// the value but keeps its first position.
		Map result = new LinkedHashMap();
		String oracleHome = getOsEnvVal("ORACLE_HOME"); // the ORACLE_HOME from the DA ENV
		String oracleSid = getOsEnvVal("ORACLE_SID");
		String osmInstance = "";
		String port = "";
		String osmOracleHome = "";
		String osmSid = "";
		String osmPort = "";
		String incidentDateTime = "";

		// EM Variables should take precedence over Default env
		if (discoverManager.getIsEmAgent() && discoverManager.getEmEnvMap() != null ) {
			emEnvMap = discoverManager.getEmEnvMap();
			// Only non-empty EM values override. An empty or missing EM entry keeps the DA
			// environment value.
			if (notEmpty(emEnvMap.get("ORACLE_DATABASE.OracleHome"))) {
				oracleHome = emEnvMap.get("ORACLE_DATABASE.OracleHome");
			}
			if (notEmpty(emEnvMap.get("ORACLE_DATABASE.SID"))) {
				oracleSid = emEnvMap.get("ORACLE_DATABASE.SID");
			}
			if (notEmpty(emEnvMap.get("ORACLE_DATABASE.OSMInstance"))) {
				osmInstance = emEnvMap.get("ORACLE_DATABASE.OSMInstance");
			}
			if (notEmpty(emEnvMap.get("ORACLE_DATABASE.Port"))) {
				port = emEnvMap.get("ORACLE_DATABASE.Port");
			}
			if (notEmpty(emEnvMap.get("ADR_INCIDENT_CREATION_DATETIME"))) {
				incidentDateTime = emEnvMap.get("ADR_INCIDENT_CREATION_DATETIME");
			}
			if (notEmpty(emEnvMap.get("OSM_INSTANCE.OracleHome"))) {
				osmOracleHome = emEnvMap.get("OSM_INSTANCE.OracleHome");
			}
			if (notEmpty(emEnvMap.get("OSM_INSTANCE.SID"))) {
				osmSid = emEnvMap.get("OSM_INSTANCE.SID");
			}
			if (notEmpty(emEnvMap.get("OSM_INSTANCE.Port"))) {
				osmPort = emEnvMap.get("OSM_INSTANCE.Port");
			}
		} // EM_ENV check

		if (notEmpty(oracleHome) && backupWallet(oracleHome)) {
			dbHomeFound = true;
			exadataOccured = true;
			setDbOracleHome(oracleHome);
			targets.addAll(relatedTargets);
			logger.finer(productName
					+ "_"
					+ databaseTarget.toUpperCase() + "_"
					+ "ORACLE_HOME=" + oracleHome);
		}

		// This is a JVM system property set with -DORACLE_HOME, not the environment variable read
		// above.
		if (dbHomeFound == false && notEmpty(systemOracleHome)
				&& backupWallet(systemOracleHome)) {
			dbHomeFound = true;
			exadataOccured = true;
			setDbOracleHome(systemOracleHome);
			targets.addAll(relatedTargets);
			logger.finer(productName
					+ "_"
					+ databaseTarget.toUpperCase() + "_"
					+ "ORACLE_HOME=" + systemOracleHome);
		}

		if (dbHomeFound == false) {
			// Fall back to see if the two levels above DADT_HOME is
			// valid
			// <dbhome>/%DADT_LIB%/../../DADT_HOME
			logger.finer("In Check two levels above - DA_HOME/../.. ");
			// DA_HOME /u01/db/x/da gives candidate home /u01/db, which is accepted only if it
			// holds bin/oracle.
			File daHomeFile = new File(discoverManager.DA_HOME);
			logger.finer("OK can read DA_HOME: " + discoverManager.DA_HOME);
			File ohPath = daHomeFile.getParentFile();
			// daParent is /dbhome/%DADT_LIB%/../..
			logger.finer("OK can read DA_HOME PARENT " + ohPath.canRead());
			if (ohPath.canRead()) {
				// This would point to <oraclehome>/.. or possible <somedir>/.. if we not valid
				File ohPathParent = ohPath.getParentFile();
				logger.finer("OK can read DA_HOME PARENT.PARENT "
						+ ohPath.getParentFile());
				if (ohPathParent.canRead()) {
					// This should be ORACLE_HOME (pointing either to directory itself and not a file)
					// such as: [ -d /dba/a121/bin/oracle ]
					String productHomeCurrent = ohPathParent.getAbsolutePath();
					logger.finer("productHomeCurrent is "
							+ productHomeCurrent);
					// check that custom version of dbhome is a valid DB ORACLE_HOME
					if (backupWallet(productHomeCurrent)) {
						dbHomeFound = true;
						exadataOccured = true;
						setDbOracleHome(productHomeCurrent);
						targets.addAll(relatedTargets);
					}
				}
			}
		}

		if (dbHomeFound == false) {
			// Fall back to negotiate /<oraclehome>/bin in the path
			// sequence discovered
			// such as: /dbhome/bin:/dbhome/perl/bin ...re-use the above method
			// to try and get from just the path.
			// GetOracleHome From PATH, if valid
			oracleHome = getOracleHomeFromPath();
			if (notEmpty(oracleHome)) {
				logger.finer("Found valid DB OH: " + oracleHome);
				dbHomeFound = true;
				exadataOccured = true;
				setDbOracleHome(oracleHome);
				targets.addAll(relatedTargets);
			}
		}

		OracleInventoryUtil invUtil = new OracleInventoryUtil();
		String oratabOracleSid = "";
		// Fall back to the Windows registry or oratab ORACLE_HOMES
		if (dbHomeFound == false) {
			if (isWindows) {
				// ORACLE_HOME from RegistryDefaultList
				// HKEY_LOCAL_MACHINE\SOFTWARE\Oracle\ORACLE_HOME
				logger.finer("Find ORACLE_HOME from Registry");
				Map<String, String> regMap = getWindowsDbRegMap();
				String regSid = regMap.get("ORACLE_SID");
				String regOracleHome = regMap.get("ORACLE_HOME");
				// check that custom version of dbhome is a valid DB ORACLE_HOME
				if (notEmpty(regOracleHome)
						&& backupWallet(regOracleHome)) {
					logger.finer("... FOUND ORACLE_HOME from Registry: "
							+ regOracleHome);
					dbHomeFound = true;
					exadataOccured = true;
					setDbOracleHome(regOracleHome);
					// The registry SID replaces any earlier SID, so it becomes the first choice in
					// the SID selection below.
					oracleSid = regSid;
					targets.addAll(relatedTargets);
				}
			} else {
				// Entries come as "SID:HOME", and only the first is used; "orcl:/u01/db" gives SID
				// "orcl" and home "/u01/db". This home is accepted without the bin/oracle check
				// applied to the other sources.
				List<String> inventoryOracleHomes = invUtil
						.getOratabOracleHomes(true, oracleSid);
				Iterator ohListIter = inventoryOracleHomes.iterator();
				if (ohListIter.hasNext()) {
					String ohSid = (String) ohListIter.next();
					logger.finer("oratab VALID OracleHomes=" + ohSid);
					String[] fields = ohSid.split("[:]");
					oratabOracleSid = fields[0];
					String inventoryOracleHome = fields[1];
					// oratab Just uses the ADMIN value
					dbHomeFound = true;
					exadataOccured = true;
					setDbOracleHome(inventoryOracleHome);
					targets.addAll(relatedTargets);
				}
			} // end else if not windows

		}

		// INVTEST if not exist from ORATAB checkInventory
		if (dbHomeFound == false) {
			// Fall back to the database home registered in the Oracle inventory
			String oracleDatabaseHome = invUtil
					.getOracleDatabaseHomeFromInventory(false);
			if (notEmpty(oracleDatabaseHome)) {
				dbHomeFound = true;
				exadataOccured = true;
				setDbOracleHome(oracleDatabaseHome);
				targets.addAll(relatedTargets);
			}
		}

		// If successfully negotiated work out home and type
		if (dbHomeFound) {
			// JAVA_HOME is reported only if <home>/jdk/jre is readable.
			String javaHome = getDbOracleHome() + FS + "jdk" + FS + "jre";
			if (new File(javaHome).canRead()) {
				result.put(productName + "_" + databaseTarget.toUpperCase()
						+ "_" + "JAVA_HOME", javaHome);
			}

			// If we have the ORACLE_SID
			boolean sid = false;
			// SID priority: EM or DA environment (or registry, see above), then the ORACLE_SID
			// system property, then the oratab SID, then a fresh registry lookup on Windows.
			if (notEmpty(oracleSid)) {
				// ORACLE_SID DA Environment setting is included
				logger.finer(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "ORACLE_SID="
						+ oracleSid);
				result.put(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "ORACLE_SID",
						oracleSid);
				sid = true;
			} else if (notEmpty(systemOracleSid)) {
				logger.finer(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "ORACLE_SID="
						+ systemOracleSid);
				result.put(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "ORACLE_SID",
						systemOracleSid);
				sid = true;
			} else if (notEmpty(oratabOracleSid)) {
				logger.finer(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "ORACLE_SID="
						+ oratabOracleSid);
				result.put(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "ORACLE_SID",
						oratabOracleSid);
				sid = true;
			}
			if (!sid && isWindows) {
				Map<String, String> regMap = getWindowsDbRegMap();
				String sidWin = regMap.get("ORACLE_SID");
				if (notEmpty(sidWin)) {
					logger.finer(productName + "_"
							+ databaseTarget.toUpperCase() + "_"
							+ "ORACLE_SID=" + sidWin);
					result.put(productName + "_"
							+ databaseTarget.toUpperCase() + "_"
							+ "ORACLE_SID", sidWin);
					sid = true;
				}
			}

			// check if env TWO_TASK setting exists
			String twoTask = getOsEnvVal("TWO_TASK");
			logger.finer(productName + "_" + "TWO_TASK=" + twoTask);
			if (notEmpty(twoTask)) {
				logger.finer(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "TWO_TASK="
						+ twoTask);
				result.put(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "TWO_TASK",
						twoTask);
			} else if (notEmpty(systemTwoTask)) {
				logger.finer(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "TWO_TASK="
						+ systemTwoTask);
				result.put(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "TWO_TASK",
						systemTwoTask);
			}

			// PORT
			if (notEmpty(port)) {
				logger.finer(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "SQL_PORT="
						+ port);
				result.put(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "SQL_PORT",
						port);
				// also send this as the SQL_PORT of the machine target
				logger.finer(productName + "_" + targetName.toUpperCase()
						+ "_" + "SQL_PORT=" + port);
				// targetName still holds its value from construction or from an earlier discover()
				// call on this instance. It is only reassigned in the Unix block below.
				result.put(productName + "_" + targetName.toUpperCase() + "_"
						+ "SQL_PORT", port);
			}
		}
		// GI/DBHOME Management Inventory
		String InvLoc = invUtil.getInventoryLoc();
		logger.finer("Found Oracle Inventory Directory:" + InvLoc);
		if (notEmpty(InvLoc)) {
			result.put(productName + "_" + databaseTarget.toUpperCase() + "_"
					+ "INV_LOC", InvLoc);
		}

		Map racMap = invUtil.getRackMap();
		String gi_home = "";
		String gi_home_name = "";

		// The RAC keys need more than 3 entries in the rack map plus a CRS key. NAME, LOC and
		// NODES are read from it, and LOC feeds both ORA_CRS_HOME and GI_HOME.
		if (racMap.size() > 3 && racMap.get("CRS") != null) {
			gi_home_name = (String) racMap.get("NAME");
			gi_home = (String) racMap.get("LOC");
			result.put(productName + "_" + racDatabaseTarget.toUpperCase()
					+ "_" + "ORA_CRS_HOME_NAME", gi_home_name);
			result.put(productName + "_" + racDatabaseTarget.toUpperCase()
					+ "_" + "ORA_CRS_HOME", gi_home);
			result.put(productName + "_" + racDatabaseTarget.toUpperCase()
					+ "_" + "GI_HOME", gi_home);
			// ASM SID
			if (isEmpty(osmInstance)) {
				// The process or service lookup runs only when the EM map gave no OSMInstance.
				osmInstance = getASM_SID();
			}
			if (notEmpty(osmInstance)) {
				result.put(productName + "_" + racDatabaseTarget.toUpperCase()
						+ "_" + "ASM_SID", osmInstance);
			}

			if (racMap.get("NODES") != null) {
				result.put(productName + "_" + racDatabaseTarget.toUpperCase()
						+ "_" + "ORA_CRS_NODES", racMap.get("NODES"));
			}
			// rac_database enters targets even without a home, but TARGETS is only written when
			// exadataOccured is set.
			targets.add(racDatabaseTarget);
		}

		// TFA Home: Trace File Analyzer
		addTfaHome(result);

		// Exadata specifics
		if (isUnix) {
			// define which target if Supercluster;
			File superclusterFile = new File(superclusterPath);
			// A ZDLRA result takes precedence over a readable supercluster path. If neither
			// applies, targetName keeps its previous value.
			zdlra = isZdlra();

			if (zdlra) {
				targetName = zdlraTarget;
			} else if (superclusterFile.canRead()) {
				targetName = superclusterTarget;
			}

			// confirm we can open - check all of them
			if (canRead(EXADATA_FILE_CHECK)) {
				String cellNodesIP = getCellNodesIP();
				// Readable check files alone set exadataOccured, so PRODUCT_FAMILY and TARGETS are
				// written even when no database home was found.
				exadataOccured = true;

				if (notEmpty(cellNodesIP)) {
					result.put(productName + "_" + targetName.toUpperCase()
							+ "_" + "CELL_NODES_IP", cellNodesIP);
				}
				addCellNodes(result, cellNodesIP);
				addIbSwitches(result);

				// Same rack condition as above, repeated under the machine target name. The ASM
				// SID here always comes from getASM_SID() and ignores OSMInstance from the EM map.
				if (racMap.size() > 3 && racMap.get("CRS") != null) {
					result.put(productName + "_" + targetName.toUpperCase()
							+ "_" + "ORA_CRS_HOME_NAME", racMap.get("NAME"));
					result.put(productName + "_" + targetName.toUpperCase()
							+ "_" + "ORA_CRS_HOME", racMap.get("LOC"));
					result.put(productName + "_" + targetName.toUpperCase()
							+ "_" + "GI_HOME", racMap.get("LOC"));
					String asmSid = getASM_SID(); // e.g. +ASM1
					if (notEmpty(asmSid)) {
						result.put(productName + "_" + targetName.toUpperCase()
								+ "_" + "ASM_SID", asmSid);
					}
					result.put(productName + "_" + targetName.toUpperCase()
							+ "_" + "COMPUTE_NODES", racMap.get("NODES"));
				}

				if (dbHomeFound) {
					// Adding ORACLE_HOME_VERSION and ORALCE_HOME
					String oracleHome_path = getDbOracleHome();
					String version = getHomeVersion(oracleHome_path, "oracle.server");
					if (notEmpty(version)) {
						logger.finer("Version of ORALCE_HOME: " + version);
						result.put(productName + "_"
								+ targetName.toUpperCase() + "_"
								+ "ORACLE_HOME_VERSION", version);
					}
					result.put(productName + "_" + targetName.toUpperCase()
							+ "_" + "ORACLE_HOME", getDbOracleHome());
					if (notEmpty(oracleSid)) {
						logger.finer(productName + "_"
								+ targetName.toUpperCase() + "_"
								+ "ORACLE_SID=" + oracleSid);
						result.put(productName + "_"
								+ targetName.toUpperCase() + "_"
								+ "ORACLE_SID", oracleSid);
					}
					// Always add ORACLE_BASE
					String orabasePath = oracleHome_path + FS + "bin" + FS
							+ "orabase";
					if (new File(orabasePath).canRead()) {
						// Shell export syntax is used as is because this block runs only on Unix.
						String orabaseCmd = "export ORACLE_HOME="
								+ oracleHome_path + "; " + orabasePath;
						String ohBase = runCommand(orabaseCmd);
						if (notEmpty(ohBase)) {
							result.put(productName + "_"
									+ targetName.toUpperCase() + "_"
									+ "ORACLE_BASE", ohBase.trim());
						}
					}

					// only go in here if port exists
					if (notEmpty(port)) {
						logger.finer(productName + "_"
								+ targetName.toUpperCase() + "_" + "SQL_PORT="
								+ port);
						result.put(productName + "_"
								+ targetName.toUpperCase() + "_" + "SQL_PORT",
								port);
					}
				}
				targets.add(targetName);
			}
		} // isUnix for exadata

		// A database home or an Exadata was found
		if (exadataOccured) {
			// define the version if we can
			if (dbHomeFound) {
				String oracleHome_path = getDbOracleHome();

				String version = getHomeVersion(oracleHome_path, "oracle.server");
				if (notEmpty(version)) {
					logger.finer("Version of ORALCE_HOME: " + version);
					result.put(productName + "_"
							+ databaseTarget.toUpperCase() + "_"
							+ "ORACLE_HOME_VERSION", version);
				}

				// Always add ORACLE_BASE
				String orabasePath = oracleHome_path + FS + "bin" + FS
						+ "orabase";
				// Windows needs the .exe name and cmd syntax ("set ...&"); Unix uses a shell
				// export.
				if (isWindows) {
					orabasePath = oracleHome_path + FS + "bin" + FS
							+ "orabase.exe";
				}
				if (new File(orabasePath).canRead()) {
					String orabaseCmd = "export ORACLE_HOME="
							+ oracleHome_path + "; " + orabasePath;
					if (isWindows) {
						orabaseCmd = "set ORACLE_HOME=" + oracleHome_path
								+ "& " + orabasePath;
					}
					String ohBase = runCommand(orabaseCmd);
					if (notEmpty(ohBase)) {
						result.put(productName + "_"
								+ databaseTarget.toUpperCase() + "_"
								+ "ORACLE_BASE", ohBase.trim());
					}
				}

				// always put this value as the variable name
				result.put(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "ORACLE_HOME",
						getDbOracleHome());
				// gi_home is non-empty only when the rack block above ran.
				if (notEmpty(gi_home)) {
					result.put(productName + "_"
							+ databaseTarget.toUpperCase() + "_"
							+ "ORA_CRS_HOME_NAME", gi_home_name);
					result.put(productName + "_"
							+ databaseTarget.toUpperCase() + "_"
							+ "ORA_CRS_HOME", gi_home);
				}
				result.put(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "PRODUCT_HOME",
						getDbOracleHome());

			} // if DB HOME Found RAC
		}
		if (exadataOccured) {
			// Written only when a home was found or the check files were readable.
			result.put(productName + "_" + "PRODUCT_FAMILY", "3");
			// targets is a HashSet, so the CSV order is not defined, and the repeated addAll calls
			// cannot produce duplicates.
			result.put(productName + "_" + "TARGETS", makeCsvList(targets)); // for display purposes.
		}
		// rdbms
		String rdbms_time = "";
		// The incident time comes only from the EM map. Without it, INCIDENT_DATE is empty,
		// INCIDENT_TIME is "00:00:00" and no INCIDENT_TIMEZONE is written.
		if (notEmpty(incidentDateTime)) {
			Map rdmap = getEventDateTime(incidentDateTime);
			if (notEmpty((String) rdmap.get("Event_Date"))) {
				logger.finer("INCIDENT_DATE="
						+ (String) rdmap.get("Event_Date"));
				result.put("INCIDENT_DATE", rdmap.get("Event_Date"));
			}
			if (notEmpty((String) rdmap.get("Event_Time"))) {
				logger.finer("INCIDENT_TIME="
						+ (String) rdmap.get("Event_Time"));
				result.put("INCIDENT_TIME", rdmap.get("Event_Time"));
			}
			if (notEmpty((String) rdmap.get("Event_TZ"))) {
				logger.finer("INCIDENT_TIMEZONE="
						+ (String) rdmap.get("Event_TZ"));
				result.put("INCIDENT_TIMEZONE", rdmap.get("Event_TZ"));
			}
		} else {
			result.put("INCIDENT_TIME", "00:00:00");
			result.put("INCIDENT_DATE", "");
		}
		logger.finer("################ end time DiscoverDatabaseImpl.discover() ################\n");
		logger.info("end discover, returning: \n"+mapToString(result));
		return result;
	}

	public Map<String, String> getWindowsDbRegMap() {
		WindowsCommands windowscmd = new WindowsCommands();
		// registry path and key value- DA requires Administrator Privilege in
		// windows
		ArrayList<String> regResultList = WindowsCommands.findKeysValues(
						"HKEY_LOCAL_MACHINE\\SOFTWARE\\Oracle",
						"^ORACLE_HOME .*|^ORACLE_HOME_NAME .*|^ORACLE_SID .*|^ORACLE_BASE .*", true);
		ArrayList<String> filteredList = windowscmd.filterStringList(regResultList, "|ORACLE_SID");
		// Filter Sub Directory Here
		String iniParam = "";
		String finalRegPath = "";
		// With exactly one SID entry, the text before its first "|" becomes the key path. With
		// none or several, an empty path is passed to filterRegList.
		if (filteredList.size() == 1) {
			iniParam = filteredList.get(0);
			finalRegPath = iniParam.substring(0, iniParam.indexOf("|"));
			logger.finer("FOUND SID REG SUB KEY PATH: " + finalRegPath);
		}
		Map<String, String> finalRegMap = windowscmd.filterRegList(regResultList, finalRegPath.trim());
		logger.finer("getWindowsDbRegMap: " + finalRegMap.toString());
		return finalRegMap;
	}

	/**
	 * isZdlra
	 * @return boolean
	 */
	public boolean isZdlra() {
		// Unreadable files are caught and treated as empty, so a missing file just means no match.
		// databasemachine.xml is checked first, and em.param only if it has no match.
		boolean zdlra = false;
		String emParam = "";
		try {
			emParam = readFile(emParamFile);
		} catch (Exception e) {
		}

		String dbMachine = "";
		try {
			dbMachine = readFile(databaseMachineXmlFile);
		} catch (Exception e) {
		}

		if (notEmpty(dbMachine)
				&& (dbMachine.indexOf("<BACKUP_APPLIANCE>true") > 0 || dbMachine
						.indexOf(" ZDLRA ") > 0)) {
			zdlra = true;
		} else if (notEmpty(emParam) && emParam.indexOf(" ZDLRA ") > 0) {
			zdlra = true;
		}
		return zdlra;
	}

	/**
	 * Method getOracleHomeFromPath - loop through and validate if any
	 * /bin/ directory in the path is a valid ORACLE_HOME bin/oracle
	 * @return String containing ORACLE_HOME
	 */
	public String getOracleHomeFromPath() {
		String oracleHomeCurrent = "";
		String searchPath = getOsEnvVal("PATH");
		logger.finer("Get OH from PATH=" + searchPath);
		String[] paths = new String[0];
		// PATH is split on ";" for Windows and ":" for Unix. On any other OS no entries are
		// checked and "" is returned.
		if (notEmpty(searchPath) & isWindows) {
			paths = searchPath.split("[;]");
		} else if (notEmpty(searchPath) & isUnix) {
			paths = searchPath.split("[:]");
		}
		for (String val : paths) {
			logger.finer("PATHS=" + val);
			// Any entry ending in "bin" qualifies, so /usr/sbin leads to /usr being checked. The
			// first parent holding bin/oracle wins.
			if (val.endsWith("bin")) {
				File currentPathBin = new File(val);
				oracleHomeCurrent = currentPathBin.getParent();

				// check that path is a valid DB ORACLE_HOME
				if (backupWallet(oracleHomeCurrent)) {
					logger.finer("Found valid DB OH: "
							+ oracleHomeCurrent);
					break;
				} else { // keep searching on path
					oracleHomeCurrent = "";
				}
			}
		}
		return oracleHomeCurrent;
	}

	@Override
	public Map discover(Hashtable hashValues) {
		// Ignores its argument and always returns an empty map.
		return new LinkedHashMap();
	}

	/**
	 * return the Help for the discovery method
	 * 
	 * @return String the help meny in this string format
	 */
	@Override
	public String getHelp() {
		StringBuilder help = new StringBuilder();
		help.append("DiscoverDatabaseImpl Help:\n");
		help.append("Usage: Help for DA's Database Product Family\n");
		help.append(" The objective is to check if the key ENV settings such as ORACLE_HOME are\n");
		help.append(" set and then to check for a file under the ORACLE_HOME that would confirm\n");
		help.append(" this is an actual Oracle Database such as $ORACLE_HOME/bin/oracle executable.\n");
		help.append(" If that returns true, then also return the ORACLE_SID and/or TWO_TASK if they\n");
		help.append(" are set in the ENV. \n");
		help.append("Next: Determine the related targets such as: oracle_database, oracle_listener ");
		return help.toString();
	}

	/**
	 * Return the version of the discovery plugin implementation.
	 * 
	 * @return strVersion
	 */
	@Override
	public String getVersion() {
		String strVersion = "1.0"; // define the initial version of this Plugin
		return strVersion;
	}

	/**
	 * Return a list of errors to be displayed when running discovery. Optinal
	 * responsibilty that has not been implemented. Implement this if needed to
	 * provide custom combined output that does not reurn from discover. DA can
	 * allready collect results from the discover and err files.
	 * 
	 * @return null
	 */
	@Override
	public ArrayList getErrorDetailsList() {
		// Always null, so callers must handle that.
		return null;
	}

	/**
	 * BackupWallet method to confirm if the ORACLE_HOME check can be successful
	 * by checking if a file exist in the ORACLE_HOME/bin directory
	 * 
	 * @param oracleHomePath
	 *            a string variable containing the oracle home.
	 * @return true if ORACLE_HOME/bin/oracle exists, then it returns true
	 */
	private boolean backupWallet(String oracleHomePath) {
		// Only checks that <home>/bin/oracle (oracle.exe on Windows) is readable; nothing else
		// about the home is examined.
		boolean canRead = true;

		// "".equals(null) is false, so a null path still reaches the second test and returns false
		// instead of throwing.
		if ("".equals(oracleHomePath) || oracleHomePath == null) { // check if either empty
			return false;
		}

		String ohExeFile = oracleHomePath + java.io.File.separator + "bin"
				+ java.io.File.separator + "oracle";
		if (isWindows) {
			ohExeFile = ohExeFile + ".exe";
		}

		File ohFile = new File(ohExeFile);
		if (ohFile.canRead()) {
			logger.finer("isValidDbOh confirmed: can read on ohExeFile: "
					+ ohExeFile);
		} else {
			canRead = false;
			logger.finer("ERROR: Failed to match: can read on ohExeFile: "
					+ ohExeFile);
		}
		return canRead;
	}

	/**
	 * setDbOracleHome method to set DB Oracle Home
	 * 
	 * @param dbOracleHome
	 */
	public void setDbOracleHome(String dbOracleHome) {
		// Also handed to discoverManager, so the value is held there as well as in this instance.
		this.dbOracleHome = dbOracleHome;
		discoverManager.setDbOracleHome(dbOracleHome);
	}

	/**
	 * Returns the DB OracleHome set into the DiscoverDatabaseImpl
	 * 
	 * @return the dbOracleHome
	 */
	public String getDbOracleHome() {
		return dbOracleHome;
	}

	/**
	 * addTfaHome add to the map the TFA_HOME if it exists
	 * 
	 * @param map
	 */
	void addTfaHome(Map map) {
		// On Unix the sources are tried in order: the TFA_HOME environment variable, the TFA_HOME=
		// line of the first readable init script, then the running process path. On other systems
		// tfaHome stays "" and nothing is added.
		String tfaHome = "";
		File tfaHomeFile = null;
		ArrayList<String> tfaFilePaths = new ArrayList<String>();
		tfaFilePaths.add("/etc/init.d/init.tfa");
		tfaFilePaths.add("/etc/init.tfa");
		tfaFilePaths.add("/sbin/init.d/init.tfa");
		logger.finer("Top of getTfaHome");
		try {
			if (isUnix) {
				tfaHome = System.getenv("TFA_HOME");
				logger.finer("ENV: tfaHome=" + tfaHome);
				if (isEmpty(tfaHome)) {
					for (String tfaFilePath : tfaFilePaths) {
						tfaHomeFile = new File(tfaFilePath);
						if (tfaHomeFile.canRead()) {
							tfaHome = runCommand("grep \"TFA_HOME=\" "
									+ tfaFilePath + "|cut -d= -f2");
							tfaHome = tfaHome.trim();
							logger.finer("runCommand: TFA_HOME grep: "
									+ tfaHome);
							break;
						}
					}
				}
				// Final fall back based on running tfa process
				if (isEmpty(tfaHome)) {
					tfaHome = getProcessPath("tfa_home");
					logger.finer("getProcessPath: TFA_HOME grep: " + tfaHome);
				}
			} // Unix

			tfaHomeFile = new File(tfaHome + FS + "bin" + FS + "tfactl");
			// The key is written only if <tfaHome>/bin/tfactl exists. Any exception is logged at
			// finer and the map gets no TFA_HOME.
			if (notEmpty(tfaHome) && tfaHomeFile.exists()) {
				logger.finer("Found TFA Home Bin: " + tfaHomeFile);
				map.put(productName + "_"
						+ databaseTarget.toUpperCase() + "_" + "TFA_HOME",
						tfaHome);
			}

		} catch (Exception e) {
			logger.finer("getTfaHome error: " + e.getStackTrace());
		}
		logger.finer("End getTfaHome: tfaHome=" + tfaHome);
	}

	/**
	 * Finds the ASM SID from the running asm_pmon process on Unix, or from
	 * the OracleService service names on Windows (sc query state= all ->
	 * OracleService+ASM1-ASM3).
	 * @return
	 */
	public String getASM_SID() {

		String asmSid = "";
		String output = "";
		DiscoverUtils utils = new DiscoverUtils();
		if (isWindows) {
			String cmd = "sc query state= all | findstr OracleService | findstr SERVICE_NAME";
			String output2 = utils.runCommand(cmd);
			if (output2.length() > 26) { // e.g. SERVICE_NAME: win_pmon+ASM1
				// "SERVICE_NAME: " is 14 characters and "OracleService" is 13, so index 27 is the
				// first character after the service prefix. For example, "SERVICE_NAME:
				// OracleService+ASM1" yields "+ASM1"; output of 27 characters or fewer leaves
				// output empty.
				output = output2.substring(27, output2.length());
			}
		} else {
			// Each ps line is cut from character 50 on, then split on "_", and the third field is
			// taken. A process named "asm_pmon_+ASM1" gives "+ASM1". This relies on the kept text
			// starting at that name.
			output = utils
					.runCommand("ps -ef | grep \"asm_pmon\"|grep -v \"grep\"|cut -c50-|cut -d\"_\" -f3");
		}
		if (output.length() > 0) {
			logger.finer("FOUND ASM_SID:" + output);
			asmSid = output.trim();
		}
		return asmSid;
	}

	/**
	 * addIbSwitches add to the map the CSV Property of IB_SWITCHES
	 * 
	 * @param map
	 */
	void addIbSwitches(Map map) {
		List ibSwitchNames = getIbSwitchNameList();
		if (notEmpty(ibSwitchNames)) {
			map.put(productName + "_" + targetName.toUpperCase() + "_"
					+ "IB_SWITCHES", join(ibSwitchNames, ","));
		}
	}

	/**
	 * getIbSwitchNameList get the list of IB Members
	 * 
	 * @return List
	 */
	public List getIbSwitchNameList() {
		// assuming the Exadata requires ibswitch VM, It seems that DNS name is
		// used
		// 1. <discovery>/em/ibswitches - best option where this would contain
		// VM/DNS formatted values
		// Usually better to use with the hostname extension already looked up
		// 2. em.param
		// 3. catalog.xml
		// 4. databasemachine.xml

		Boolean IBSwitchesSet = false;
		List list = new ArrayList();

		String hostName = getHostName();
		String host_ext = ""; // domain part of the host name
		// host_ext is the host name from its first dot onward, e.g. "dbnode1.dom" gives ".dom". A
		// name without a dot, or one starting with a dot, leaves it "".
		int host_ext_index = hostName.indexOf(".");
		if (host_ext_index >= 1) {
			host_ext = hostName.substring(host_ext_index, hostName.length());
			logger.finer("host_ext is: " + host_ext);
		}

		String cmd = "";
		// if ibswitches file exist and can read
		File ibSwitchesFile = new File(this.ibSwitchesFile);
		if (ibSwitchesFile.canRead()) {
			cmd = "cat " + this.ibSwitchesFile
					+ " | tr \" \\t\" \"\\n\" | grep sw- | sed 's/\"//g'";
			String grepSw = runCommand(cmd);
			logger.finer("grepSw is " + grepSw);

			String delim = "\n";
			ArrayList<String> myList = new ArrayList<String>(
					Arrays.asList(grepSw.split(delim)));
			for (String sw : myList) {
				if (notEmpty(sw)) {
					logger.finer("Switch is" + sw);
					// With host_ext empty, contains("") is true, so names are added as read.
					if (sw.contains(host_ext)) {
						list.add(sw);
					} else {
						list.add(sw + host_ext);
					}
				}
			}
			if (notEmpty(list)) {
				IBSwitchesSet = true; // so we don't go through Option B
			}
		}

		// looking for the first instance ibswitches=" "
		if (!IBSwitchesSet) {
			String emParam = this.emParamFile;
			File emParamFile = new File(emParam);
			if (emParamFile.canRead()) {
				logger.finer(" in Option B ");
				String cmdOptionB = "grep \"sw-\" " + emParam;
				String grepSw = runCommand(cmdOptionB);
				logger.finer("grepSw is " + grepSw);

				String delim = "=";
				String delim1 = "\n";
				ArrayList<String> myList = new ArrayList<String>(
						Arrays.asList(grepSw.split(delim1)));
				for (int i = 0; i < myList.size(); i++) { // Loop through config file
					logger.finer("myList " + i + " is " + myList.get(i));
					String[] tokens = SplitData(myList.get(i), delim);
					if (tokens.length >= 2) {
						logger.finer("adding to switches List "
								+ tokens[1]); // add the 2nd item to the string[] list
						// Values from em.param are the second token after splitting on "=", added
						// without host_ext.
						list.add(tokens[1]);
					}
				}
				if (notEmpty(list)) {
					IBSwitchesSet = true; // so we don't go through Option C
				}
			}
		}

		// looking for switch in option 3
		if (!IBSwitchesSet) {
			logger.finer(" in Option C ");
			String hostnameOptionC = "";
			File catalogFile = new File(catalogXmlFile);
			if (catalogFile.canRead()) {
				cmd = "grep \"sw-\" "
						+ catalogXmlFile
						+ "| egrep -v 'kvm|pdu|ip' | sed 's/>/ /g' | sed 's/</ /g' | | awk '{print $2}' | sort -u";
				String grepSw = runCommand(cmd);
				logger.finer("grepSw is " + grepSw);

				String delim1 = "\n";
				ArrayList<String> myList = new ArrayList<String>(
						Arrays.asList(grepSw.split(delim1)));
				if (myList != null && notEmpty(myList)) {
					for (int i = 0; i < myList.size(); i++) { // Loop through config file
						if (notEmpty(myList.get(i))
								&& !"\n".equals(myList.get(i))) {
							hostnameOptionC = myList.get(i).trim();
							// Catalog names always get host_ext appended.
							list.add(hostnameOptionC + host_ext);
							logger.finer("adding to switches List "
									+ hostnameOptionC + host_ext);
						}
					}
				}
				if (notEmpty(list)) {
					IBSwitchesSet = true; // so we don't go through Option D
				}
			}
		} // OPtion C

		// looking for members option 4
		if (!IBSwitchesSet) {
			logger.finer(" in Option D ");
			String hostnameOptionD = "";
			File databaseXmlFile = new File(databaseMachineXmlFile);
			if (databaseXmlFile.canRead() && !databaseXmlFile.isDirectory()) {
				cmd = "grep \"sw-\" "
						+ databaseMachineXmlFile
						+ "| egrep -v 'kvm|pdu|ip'";
				String grepSw = runCommand(cmd);
				logger.finer("grepSw is " + grepSw);

				String delim1 = "\n";
				ArrayList<String> myList = new ArrayList<String>(
						Arrays.asList(grepSw.split(delim1)));
				if (myList != null && notEmpty(myList)) {
					for (int i = 0; i < myList.size(); i++) { // Loop through config file
						if (notEmpty(myList.get(i))
								&& !"\n".equals(myList.get(i))) {
							// Strips the ADMINNAME tags and all whitespace, leaving the bare name,
							// which then gets host_ext.
							hostnameOptionD = myList.get(i)
									.replace("<ADMINNAME>", "")
									.replace("</ADMINNAME>", "")
									.replaceAll("\\s", "");
							list.add(hostnameOptionD + host_ext);
							logger.finer("adding to switches List "
									+ hostnameOptionD + host_ext);
						}
					}
				}
			}
		}
		// May be empty when no source yields a name; addIbSwitches then writes nothing.
		return list;
	}

	/**
	 * getCellNodesIP get the CSV list of IP addresses of the Cells
	 * 
	 * @return String
	 */
	public String getCellNodesIP() {
		String cell_nodes_ip = "";
		String cellIpPath = "/etc/oracle/cell/network-config/cellip.ora";
		if (new File(cellIpPath).canRead()) {
			ArrayList<String> cellNodes = utils.readFileLines(cellIpPath, false);
			int linei = 0;
			for (String node : cellNodes) {
				linei++;
				// A line like cell="a;b" yields the text before the first ";", here "a". Lines are
				// joined with commas.
				String fields = node.replaceAll("cell=", "")
						.replaceAll("\"", "").trim();
				if (fields.indexOf(";") > 0) {
					fields = fields.substring(0, fields.indexOf(";"));
				}
				if (linei == 1) {
					cell_nodes_ip = fields;
				} else {
					cell_nodes_ip += "," + fields;
				}
			}
		}
		return cell_nodes_ip;
	}

	/**
	 * addCellNodes add to map the Property pair of CELL_NODES
	 * 
	 * @param map
	 */
	void addCellNodes(Map map, String cell_nodes_ip) {
		// em.param
		String emParam = emParamFile;
		// When em.param is readable, cell_nodes_ip is never used, even if the file has no EM_CELLS
		// line.
		if (new File(emParam).canRead()) {
			String dbnodes = "";
			ArrayList<String> emParams = utils.readFileLines(emParam, false);
			int linei = 0;
			for (String line : emParams) {
				linei++;
				// EM_CELLS=(c1 c2 c3) becomes "c1,c2,c3".
				if (line.startsWith("EM_CELLS=")) {
					dbnodes = line.replaceAll("EM_CELLS=", "").replaceAll("\\(", "")
							.replaceAll("\\)", "");
					if (notEmpty(dbnodes)) {
						dbnodes = dbnodes.trim().replaceAll(" ", ",");
						if (notEmpty(dbnodes)) {
							map.put(productName + "_" + targetName.toUpperCase() + "_"
									+ "CELL_NODES", dbnodes);
						}
					}
				} else if (line.startsWith("machinemodel=")) {
					dbnodes = line.replaceAll("machinemodel=", "");
					map.put(productName + "_" + targetName.toUpperCase() + "_"
							+ "MACHINE_MODEL", dbnodes);
				}
			} // For loop
		} else { // Assume we have the CELL_NODES split up by comma
			if (notEmpty(cell_nodes_ip)) {
				map.put(productName + "_" + targetName.toUpperCase() + "_"
						+ "CELL_NODES", cell_nodes_ip);
			}
		}
	}

	/**
	 * getEventDateTime
	 * @param incidentTime
	 * @return
	 */
	public static Map getEventDateTime(String incidentTime) {
		Map map = new HashMap();
		String server_tz_id = TimeZone.getDefault().getID();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		Date date = new Date();
		if (notEmpty(incidentTime)) {
			try {
				// If the text doesn't match "yyyy-MM-dd HH:mm:ss z", the exception is ignored and
				// date keeps the current time. A bad value therefore yields the present moment
				// rather than no value.
				date = formatter.parse(incidentTime);
			} catch (Exception e) {
			}
			// Parsing text that ends in a zone name can overwrite the formatter's zone with the
			// incident's zone. Setting the server default again here makes the output always use
			// the server's zone.
			formatter.setTimeZone(TimeZone.getTimeZone(server_tz_id));
		}
		String formattedDateTime = formatter.format(date);
		String[] formattedDT = formattedDateTime.split(" ");
		if (formattedDT.length > 1) {
			map.put("Event_Date", formattedDT[0]);
			map.put("Event_Time", formattedDT[1]);
		}
		if (formattedDT.length > 2) {
			map.put("Event_TZ", formattedDT[2]);
		}
		return map;
	}

	// utils
	/**
	 * classMethodExist
	 * @param classname
	 * @param methodName
	 * @return
	 */
	public boolean classMethodExist(String classname, String methodName){
		Method[] methods=null;
		Class myEam=null;
		boolean methodExist=false;
		try {
			myEam= Class.forName(classname);
		} catch (ClassNotFoundException e) {
		}
		methods=myEam.getDeclaredMethods();
		for (int i = 0; i < methods.length; ++i) {
			// Method.toString() ends with the name and parameter list, or with the throws clause
			// if one is declared. methodName must be written like "run()" or
			// "run(java.lang.String)", and a method that declares exceptions only matches if
			// methodName includes that clause.
			if(methods[i].toString().endsWith(methodName)){
				methodExist=true;
				break;
			}
		}
		return methodExist;
	}

}//dbDiscovery
