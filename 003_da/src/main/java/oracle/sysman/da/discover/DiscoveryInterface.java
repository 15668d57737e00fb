package oracle.sysman.da.discover;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * <b>DiscoveryInterface</b> - implemented by the discovery class of each
 * product family (see ProdFamilyProperties); DaDiscovery loads them by name
 * and calls discover(), whose Map holds the env values found
 * (e.g. &lt;FAMILY&gt;_TARGETS).
 */
public interface DiscoveryInterface
{
	public Map discover();

	public Map discover(Hashtable args);

	public String getHelp();

	public String getVersion();

	public ArrayList getErrorDetailsList();
}
