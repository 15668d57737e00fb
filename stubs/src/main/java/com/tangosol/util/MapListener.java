/*
 * Stand-in for Oracle Coherence's com.tangosol.util.MapListener (not available from
 * any registry), written for this project.
 */
package com.tangosol.util;

import java.util.EventListener;


/**
* Receives the events of an observable map (stand-in).
*/
public interface MapListener
        extends EventListener
    {
    public void entryInserted(MapEvent evt);

    public void entryUpdated(MapEvent evt);

    public void entryDeleted(MapEvent evt);
    }
