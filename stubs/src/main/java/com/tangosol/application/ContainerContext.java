/*
 * Stand-in for Oracle Coherence's com.tangosol.application.ContainerContext (not
 * available from any registry), written for this project.
 */
package com.tangosol.application;


/**
* The context (a tenant, a domain partition) that an application container
* runs its work in (stand-in). A thread works in the context it was last set
* to, until it is reset.
*/
public interface ContainerContext
    {
    /**
    * Make this the context of the calling thread.
    */
    public void setCurrentThreadContext();

    /**
    * Leave the calling thread without a context.
    */
    public void resetCurrentThreadContext();
    }
