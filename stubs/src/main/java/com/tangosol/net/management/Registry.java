/*
 * Stand-in for Oracle Coherence's com.tangosol.net.management.Registry (not
 * available from any registry), written for this project over the platform
 * MBeanServer.
 */
package com.tangosol.net.management;

import java.lang.management.ManagementFactory;
import javax.management.MBeanServer;
import javax.management.ObjectName;


/**
* Registers managed beans of the cluster on the JVM's platform MBeanServer
* (stand-in).
*/
public class Registry
    {
    /**
    * @return the global (cluster-wide) object name for a name fragment such as
    *         "type=HttpSessionManager"
    */
    public String ensureGlobalName(String sName)
        {
        return DOMAIN + ':' + sName + ",nodeId=1";
        }

    public void register(String sName, Object oBean)
        {
        try
            {
            getServer().registerMBean(oBean, new ObjectName(sName));
            }
        catch (Exception e)
            {
            throw new IllegalArgumentException("Unable to register " + sName + ": " + e, e);
            }
        }

    public void unregister(String sName)
        {
        try
            {
            ObjectName name = new ObjectName(sName);
            if (getServer().isRegistered(name))
                {
                getServer().unregisterMBean(name);
                }
            }
        catch (Exception e)
            {
            throw new IllegalArgumentException("Unable to unregister " + sName + ": " + e, e);
            }
        }

    private static MBeanServer getServer()
        {
        return ManagementFactory.getPlatformMBeanServer();
        }

    private static final String DOMAIN = "Coherence";
    }
