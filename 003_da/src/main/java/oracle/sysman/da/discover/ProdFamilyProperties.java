package oracle.sysman.da.discover;

/**
 * <b>ProdFamilyProperties</b> - the product families DA discovers.<br>
 * id is the product family id (DiscoveryConstants.PF_*), name the family name
 * and discClass the DiscoveryInterface class that discovers it.<br>
 * name() + "_TARGETS" and name() + "_PRODUCTS" are the env keys of the family
 * (the key prefix its discovery class writes).
 */
public enum ProdFamilyProperties
{
	NO_PRODUCT          (0,  "No Product",          "oracle.sysman.da.discover.DiscoverNoProductsImpl"),
	APPLICATION_SERVER  (2,  "Application Server",  "oracle.sysman.da.discover.DiscoverApplicationServerImpl"),
	DATABASE            (3,  "Database",            "oracle.sysman.da.discover.DiscoverDatabaseImpl"),
	ENTERPRISE_MANAGER  (5,  "Enterprise Manager",  "oracle.sysman.da.discover.DiscoverEnterpriseManagerImpl"),
	FUSION_APPLICATIONS (23, "Fusion Applications", "oracle.sysman.da.discover.DiscoverFusionApplicationsImpl"),
	JD_EDWARDS          (26, "JD Edwards",          "oracle.sysman.da.discover.DiscoverJDEdwardsImpl"),
	APPLICATION_SUITE   (29, "E-Business Suite",    "oracle.sysman.da.discover.DiscoverEbusinessImpl"),
	SIEBEL_SERVER       (30, "Siebel CRM",          "oracle.sysman.da.discover.DiscoverSiebelImpl");

	public final int    id;
	public final String name;
	public final String discClass;

	private ProdFamilyProperties(int id, String name, String discClass)
	{
		this.id        = id;
		this.name      = name;
		this.discClass = discClass;
	}
}
