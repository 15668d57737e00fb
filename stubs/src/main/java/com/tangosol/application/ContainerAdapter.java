/*
 * Stand-in for Oracle Coherence's com.tangosol.application.ContainerAdapter (not
 * available from any registry), written for this project.
 */
package com.tangosol.application;

import com.tangosol.net.CacheFactoryBuilder;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;


/**
* Runs an application in a container (stand-in): the application's name
* scopes its caches, its descriptor names its cache configuration, and its
* context names the tenant it works for.
*/
public class ContainerAdapter
    {
    /**
    * @param loader      the application's class loader
    * @param builder     the cache factory builder, or null for the default one
    * @param sAppName    the application (scope) name
    * @param xmlAppDesc  the coherence-application descriptor
    */
    public ContainerAdapter(ClassLoader loader, CacheFactoryBuilder builder, String sAppName, XmlElement xmlAppDesc)
        {
        m_sAppName   = sAppName;
        m_xmlAppDesc = xmlAppDesc;
        }

    public ContainerContext getContainerContext()
        {
        return m_context;
        }

    public void setContainerContext(ContainerContext context)
        {
        m_context = context;
        }

    /**
    * @return the application's name, which scopes its caches
    */
    public String getApplicationName()
        {
        return m_sAppName;
        }

    /**
    * @return true between activate and deactivate
    */
    public boolean isActive()
        {
        return m_fActive;
        }

    /**
    * Start the application: the cache configuration its descriptor names
    * must load.
    */
    public synchronized void activate()
        {
        XmlElement xmlConfig = m_xmlAppDesc == null ? null : m_xmlAppDesc.getElement("cache-configuration-ref");
        if (xmlConfig == null || xmlConfig.getString() == null || xmlConfig.getString().trim().isEmpty())
            {
            throw new IllegalArgumentException("The application descriptor of \"" + m_sAppName
                    + "\" names no cache-configuration-ref");
            }
        XmlHelper.loadFileOrResource(xmlConfig.getString().trim(), "cache configuration");
        m_fActive = true;
        }

    /**
    * Stop the application; its caches can no longer be had.
    */
    public synchronized void deactivate()
        {
        m_fActive = false;
        }

    public String toString()
        {
        return "ContainerAdapter{application=" + m_sAppName + ", context=" + m_context
                + ", active=" + m_fActive + '}';
        }

    private final String              m_sAppName;
    private final XmlElement          m_xmlAppDesc;
    private volatile ContainerContext m_context;
    private volatile boolean          m_fActive;
    }
