/*
 * Stand-in for Oracle Coherence's com.tangosol.net.management.Registry (not
 * available from any registry), written for this project over the platform
 * MBeanServer.
 */
package com.tangosol.net.management;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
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
    *         "type=HttpSessionManager", with the node id of the member
    *         made in the calling thread's context (a container's web
    *         application), else 1
    */
    public String ensureGlobalName(String sName)
        {
        return DOMAIN + ':' + sName + ",nodeId="
                + m_mapNodeId.getOrDefault(Thread.currentThread().getContextClassLoader(), 1);
        }

    /**
    * Record the member made in the calling thread's context (its first).
    */
    public void ensureNodeId(int nId)
        {
        m_mapNodeId.putIfAbsent(Thread.currentThread().getContextClassLoader(), nId);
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

    private final Map<ClassLoader, Integer> m_mapNodeId = Collections.synchronizedMap(new WeakHashMap<>());
    }
