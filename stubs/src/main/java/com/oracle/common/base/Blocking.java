/*
 * Stand-in for Oracle Coherence's com.oracle.common.base.Blocking (not available
 * from any registry), written for this project.
 */
package com.oracle.common.base;


/**
* Blocking calls routed through one place (stand-in).
*/
public class Blocking
    {
    /**
    * Object.wait() on the monitor, which the caller holds.
    */
    public static void wait(Object oMonitor)
            throws InterruptedException
        {
        oMonitor.wait();
        }
    }
