/*
 * Stand-in for Oracle Coherence's com.tangosol.run.xml.XmlDocument (not available
 * from any registry), written for this project.
 */
package com.tangosol.run.xml;


/**
* The root element of an XML document (stand-in).
*/
public interface XmlDocument
        extends XmlElement
    {
    }
