/*
 * Stand-in for Oracle Coherence's com.tangosol.net.InvocationObserver (not available
 * from any registry), written for this project.
 */
package com.tangosol.net;


/**
* Observes an asynchronous invocation (stand-in).
*/
public interface InvocationObserver
    {
    public void memberCompleted(Member member, Object oResult);

    public void memberFailed(Member member, Throwable eFailure);

    public void memberLeft(Member member);

    public void invocationCompleted();
    }
