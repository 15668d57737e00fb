/*
 * Stand-in for Oracle Coherence's com.tangosol.net.ServiceInfo (not available from
 * any registry), written for this project.
 */
package com.tangosol.net;


/**
* Describes a service (stand-in).
*/
public interface ServiceInfo
    {
    public String getServiceType();

    public String getServiceName();
    }
