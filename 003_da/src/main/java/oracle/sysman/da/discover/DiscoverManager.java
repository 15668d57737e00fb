package oracle.sysman.da.discover;

import java.util.Hashtable;
import java.util.Map;

/**
 * <b>DiscoverManager</b> - the one state holder of a discovery session.<br>
 * DaDiscovery, DiscoverUtils and every DiscoveryInterface class share the
 * values found (homes, DA_HOME, DA_OUTPUT, the EM streamed values) through it.
 * <p>
 * DiscoverManager discoverManager = DiscoverManager.getInstance();
 */
public class DiscoverManager
{
	private static DiscoverManager instance = null;

	// set by DaDiscovery.init() or the EM agent mode
	public String DA_HOME      = "";
	public String DA_OUTPUT    = "";
	public String DA_CLASSPATH = "";

	// off, on, screen or both: where DiscoverUtils traces
	public String DISC_LOG_LEVEL = "off";

	// values given to DaDiscovery(Hashtable), e.g. service_oracle_home
	public Hashtable<String,String> changeEnv = new Hashtable<String,String>();

	public String  rdaHome   = "";
	public boolean isEmAgent = false;

	private String DEBUG                = "INFO";   // java.util.logging level of the discovery log
	private String DA_MISSING_CLASSPATH = "";
	private String ONDEMAND_DA_OUTPUT   = "";
	private String osTasksError         = "";
	private String daEnv                = "";
	private String dbOracleHome         = "";
	private String mwHome               = "";
	private String wlHome               = "";
	private String ocmHome              = "";
	private boolean isOcmPresent        = false;
	private boolean isOcmSetup          = false;
	private boolean isRdaSetup          = false;
	private Map<String,String> emEnvMap = null;
	private Map mapWeblogic             = null;

	private DiscoverManager()
	{
	}

	public static synchronized DiscoverManager getInstance()
	{
		if (instance == null)
			instance = new DiscoverManager();
		return instance;
	}

	public String getDA_HOME()
	{
		return DA_HOME;
	}

	public void setDA_HOME(String daHome)
	{
		DA_HOME = daHome;
	}

	public String getDA_OUTPUT()
	{
		return DA_OUTPUT;
	}

	public void setDA_OUTPUT(String daOutput)
	{
		DA_OUTPUT = daOutput;
	}

	public String getONDEMAND_DA_OUTPUT()
	{
		return ONDEMAND_DA_OUTPUT;
	}

	public void setONDEMAND_DA_OUTPUT(String ondemandDaOutput)
	{
		ONDEMAND_DA_OUTPUT = ondemandDaOutput;
	}

	public String getDA_CLASSPATH()
	{
		return DA_CLASSPATH;
	}

	public String getDA_MISSING_CLASSPATH()
	{
		return DA_MISSING_CLASSPATH;
	}

	/**
	 * Adds a jar that was not found; entries are separated by ";"
	 * (the daenv writer turns them into ":" on Unix).
	 */
	public void appendToDA_MISSING_CLASSPATH(String jar)
	{
		if ("".equals(DA_MISSING_CLASSPATH))
			DA_MISSING_CLASSPATH = jar;
		else
			DA_MISSING_CLASSPATH = DA_MISSING_CLASSPATH + ";" + jar;
	}

	public String getDEBUG()
	{
		return DEBUG;
	}

	public void setDEBUG(String debug)
	{
		DEBUG = debug;
	}

	public String getDaEnv()
	{
		return daEnv;
	}

	public void setDaEnv(String daEnv)
	{
		this.daEnv = daEnv;
	}

	public String getDbOracleHome()
	{
		return dbOracleHome;
	}

	public void setDbOracleHome(String dbOracleHome)
	{
		this.dbOracleHome = dbOracleHome;
	}

	public Map<String,String> getEmEnvMap()
	{
		return emEnvMap;
	}

	public void setEmEnvMap(Map<String,String> emEnvMap)
	{
		this.emEnvMap = emEnvMap;
	}

	public boolean getIsEmAgent()
	{
		return isEmAgent;
	}

	public void setIsEmAgent(boolean isEmAgent)
	{
		this.isEmAgent = isEmAgent;
	}

	public boolean getIsOcmPresent()
	{
		return isOcmPresent;
	}

	public void setIsOcmPresent(boolean isOcmPresent)
	{
		this.isOcmPresent = isOcmPresent;
	}

	public boolean getIsOcmSetup()
	{
		return isOcmSetup;
	}

	public void setIsOcmSetup(boolean isOcmSetup)
	{
		this.isOcmSetup = isOcmSetup;
	}

	public boolean getIsRdaSetup()
	{
		return isRdaSetup;
	}

	public void setIsRdaSetup(boolean isRdaSetup)
	{
		this.isRdaSetup = isRdaSetup;
	}

	public Map getMapWeblogic()
	{
		return mapWeblogic;
	}

	public void setMapWeblogic(Map mapWeblogic)
	{
		this.mapWeblogic = mapWeblogic;
	}

	public String getMwHome()
	{
		return mwHome;
	}

	public void setMwHome(String mwHome)
	{
		this.mwHome = mwHome;
	}

	public String getWlHome()
	{
		return wlHome;
	}

	public void setWlHome(String wlHome)
	{
		this.wlHome = wlHome;
	}

	public String getOcmHome()
	{
		return ocmHome;
	}

	public void setOcmHome(String ocmHome)
	{
		this.ocmHome = ocmHome;
	}

	public String getRdaHome()
	{
		return rdaHome;
	}

	public void setRdaHome(String rdaHome)
	{
		this.rdaHome = rdaHome;
	}

	public String getOsTasksError()
	{
		return osTasksError;
	}

	public void setOsTasksError(String osTasksError)
	{
		this.osTasksError = osTasksError;
	}

	public void setChangeEnv(Hashtable changeEnv)
	{
		this.changeEnv = changeEnv;
	}
}
