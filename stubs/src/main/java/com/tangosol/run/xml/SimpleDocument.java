/*
 * Stand-in for Oracle Coherence's com.tangosol.run.xml.SimpleDocument (not
 * available from any registry), written for this project.
 */
package com.tangosol.run.xml;


/**
* An XML document held in memory (stand-in).
*/
public class SimpleDocument
        extends SimpleElement
        implements XmlDocument
    {
    public SimpleDocument(String sName)
        {
        super(sName);
        }
    }
