/*
 * Stand-in for Oracle Coherence's com.tangosol.run.component.EventDeathException
 * (not available from any registry), written for this project.
 */
package com.tangosol.run.component;


/**
* Thrown by an event listener to stop the dispatch of an event (stand-in).
*/
public class EventDeathException
        extends RuntimeException
    {
    }
