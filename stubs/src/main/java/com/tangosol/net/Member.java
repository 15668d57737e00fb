/*
 * Stand-in for Oracle Coherence's com.tangosol.net.Member (not available from any
 * registry), written for this project.
 */
package com.tangosol.net;


/**
* A cluster member (stand-in); each ConfigurableCacheFactory of the in-memory
* cluster is one member.
*/
public interface Member
    {
    public String getMemberName();
    }
