/*
 * Reports host facts that need no installed product: the current user from the user.name property
 * and the local host name, under NO_PRODUCT_HOST_ keys. hostFound starts at 1 and is never
 * cleared, so product family 0 and the single target host are always written. If the host name
 * lookup fails, SERVER_NAME is an empty string.
 */
package oracle.sysman.da.discover;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.sysman.da.discover.utils.DiscoverUtils;

/*
 * A utility class to support discovery of capabilities that
 * do NOT require DB and MW installed, such as host records
 * for support tools
 */
public class DiscoverNoProductsImpl extends DiscoverUtils implements DiscoveryInterface
  {

    private String productName = "NO_PRODUCT";
    private final String targetName = "host";

    private DiscoverManager discoverManager = null;
    private Logger logger = Logger.getLogger(this.getClass().getName());

    public DiscoverNoProductsImpl()
      {
        discoverManager = DiscoverManager.getInstance();
      }

    @Override
    public Map discover(Hashtable inputMap)
      {

        // The input table is ignored; this overload always returns a new empty map.
        return new LinkedHashMap();

      }

    @Override
    public Map discover()
      {

        logger.finer("In DiscoverNoProductsImpl  ");
        logger.info("start");
        // need to have true value on so that you get OS values
        int hostFound = 1;
        Set targets = new HashSet();
        Map map = new LinkedHashMap();
        String hostUser = System.getProperty("user.name");
        // populate host properties
        String hostName = "";
        // On UnknownHostException the exception is swallowed and hostName stays "", which is still
        // written as SERVER_NAME.
        try
        {
          hostName = InetAddress.getLocalHost().getHostName();
          hostFound = 1;
        }
        catch (UnknownHostException e)
        {
        }
        targets.add(targetName);

        map.put(productName + "_" + "HOST" + "_" + "SERVER_USER",
                hostUser);
        map.put(productName + "_" + "HOST" + "_" + "SERVER_NAME",
                hostName);

        // Always true here, because hostFound is 1 on both the success and the failure path.
        if (hostFound != 0)
          {
            map.put(productName + "_" + "PRODUCT_FAMILY", "0");

            map.put(productName + "_" + "TARGETS", makeCsvList(targets));
          }

        logger.finer("################ end time DiscoverNoProductImpl.discover() ################\n");
        logger.info("end discover, returning: \n" + mapToString(map));
        return map;
      }
      

    @Override
    public String getHelp()
      {
        return ("DiscoverNoProductsImpl Help:\nUsage: Help for DA's non-comercial Product Family\n"
                     + " This includes host, maint. wizard, and other support tools.");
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

    /**
     * Only constructs a DiscoverDatabaseImpl and discards it; nothing is discovered or printed.
     */
    public static void main(String[] args)
      {

        new DiscoverDatabaseImpl();

      }
  }
