/*
 * Stand-in for Oracle Coherence's com.tangosol.util.InvocableMap (not available from
 * any registry), written for this project.
 */
package com.tangosol.util;

import java.util.Collection;
import java.util.Map;


/**
* A map that runs entry processors against its entries (stand-in).
*/
public interface InvocableMap
        extends Map
    {
    public Object invoke(Object oKey, EntryProcessor processor);

    public Map invokeAll(Collection collKeys, EntryProcessor processor);

    public Map invokeAll(Filter filter, EntryProcessor processor);

    /**
    * An entry handed to an EntryProcessor; its changes commit when the
    * processor returns.
    */
    public interface Entry
            extends Map.Entry
        {
        public boolean isPresent();

        /**
        * Set the value; a synthetic change (fSynthetic) is one that the
        * cache makes, not its user. The in-memory cluster treats both alike.
        */
        public void setValue(Object oValue, boolean fSynthetic);

        public void remove(boolean fSynthetic);
        }

    /**
    * Work done against one entry.
    */
    public interface EntryProcessor
            extends java.io.Serializable
        {
        public Object process(Entry entry);
        }
    }
