/*
 * Stand-in for Oracle Coherence's com.tangosol.run.xml.XmlElement (not available
 * from any registry), written for this project.
 */
package com.tangosol.run.xml;

import java.io.PrintWriter;


/**
* An XML element with a simple text value (stand-in).
*/
public interface XmlElement
    {
    /**
    * @return the child element of that name, created if absent
    */
    public XmlElement ensureElement(String sName);

    /**
    * @return the child element of that name, or an empty element that is not
    *         part of this tree
    */
    public XmlElement getSafeElement(String sName);

    /**
    * @return the first child element of the name, or null if there is none
    */
    public XmlElement getElement(String sName);

    /**
    * @return a new child element of that name
    */
    public XmlElement addElement(String sName);

    /**
    * @return the new attribute of that name, whose value can be set
    */
    public XmlElement addAttribute(String sName);

    public void setString(String sValue);

    public void setBoolean(boolean fValue);

    public String getString();

    public String getString(String sDefault);

    public boolean getBoolean(boolean fDefault);

    public int getInt(int nDefault);

    public void writeXml(PrintWriter out, boolean fPretty);
    }
