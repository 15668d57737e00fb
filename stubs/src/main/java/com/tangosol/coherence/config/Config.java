/*
 * Stand-in for Oracle Coherence's com.tangosol.coherence.config.Config (not
 * available from any registry), written for this project.
 */
package com.tangosol.coherence.config;


/**
* Access to Coherence's system-property settings (stand-in).
*/
public abstract class Config
    {
    /**
    * @return the value of the system property, or null if it is not set
    */
    public static String getProperty(String sName)
        {
        return System.getProperty(sName);
        }

    /**
    * @return true iff the system property is set to "true"
    */
    public static boolean getBoolean(String sName)
        {
        return Boolean.parseBoolean(System.getProperty(sName));
        }
    }
