/*
 * Stand-in for Oracle Coherence's com.tangosol.run.xml.SimpleElement (not available
 * from any registry), written for this project.
 */
package com.tangosol.run.xml;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
* An XML element held in memory: a name, a text value, attributes and child
* elements (stand-in).
*/
public class SimpleElement
        implements XmlElement
    {
    public SimpleElement(String sName)
        {
        m_sName = sName;
        }

    public XmlElement ensureElement(String sName)
        {
        SimpleElement xml = findElement(sName);
        return xml == null ? addElement(sName) : xml;
        }

    public XmlElement getSafeElement(String sName)
        {
        SimpleElement xml = findElement(sName);
        return xml == null ? new SimpleElement(sName) : xml;
        }

    public XmlElement getElement(String sName)
        {
        return findElement(sName);
        }

    public XmlElement addElement(String sName)
        {
        SimpleElement xml = new SimpleElement(sName);
        m_listChild.add(xml);
        return xml;
        }

    public XmlElement addAttribute(String sName)
        {
        SimpleElement xml = new SimpleElement(sName);
        m_mapAttr.put(sName, xml);
        return xml;
        }

    public void setString(String sValue)
        {
        m_sValue = sValue;
        }

    public void setBoolean(boolean fValue)
        {
        m_sValue = String.valueOf(fValue);
        }

    public String getString()
        {
        return getString("");
        }

    public String getString(String sDefault)
        {
        return m_sValue == null ? sDefault : m_sValue;
        }

    public boolean getBoolean(boolean fDefault)
        {
        String s = m_sValue == null ? null : m_sValue.trim();
        if ("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s))
            {
            return true;
            }
        if ("false".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "off".equalsIgnoreCase(s))
            {
            return false;
            }
        return fDefault;
        }

    public int getInt(int nDefault)
        {
        try
            {
            return m_sValue == null ? nDefault : Integer.parseInt(m_sValue.trim());
            }
        catch (NumberFormatException e)
            {
            return nDefault;
            }
        }

    public void writeXml(PrintWriter out, boolean fPretty)
        {
        writeXml(out, fPretty, "");
        out.flush();
        }

    public String toString()
        {
        StringWriter writer = new StringWriter();
        writeXml(new PrintWriter(writer), true);
        return writer.toString();
        }

    // ----- internal -------------------------------------------------------

    private SimpleElement findElement(String sName)
        {
        for (SimpleElement xml : m_listChild)
            {
            if (xml.m_sName.equals(sName))
                {
                return xml;
                }
            }
        return null;
        }

    private void writeXml(PrintWriter out, boolean fPretty, String sIndent)
        {
        if (fPretty)
            {
            out.print(sIndent);
            }
        out.print('<');
        out.print(m_sName);
        for (SimpleElement attr : m_mapAttr.values())
            {
            out.print(' ');
            out.print(attr.m_sName);
            out.print("=\"");
            out.print(escape(attr.getString()));
            out.print('"');
            }
        if (m_listChild.isEmpty())
            {
            if (m_sValue == null)
                {
                out.print("/>");
                }
            else
                {
                out.print('>');
                out.print(escape(m_sValue));
                out.print("</" + m_sName + '>');
                }
            }
        else
            {
            out.print('>');
            if (m_sValue != null)
                {
                out.print(escape(m_sValue));
                }
            for (SimpleElement xml : m_listChild)
                {
                if (fPretty)
                    {
                    out.println();
                    }
                xml.writeXml(out, fPretty, sIndent + "  ");
                }
            if (fPretty)
                {
                out.println();
                out.print(sIndent);
                }
            out.print("</" + m_sName + '>');
            }
        }

    private static String escape(String s)
        {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

    private final String                     m_sName;
    private String                           m_sValue;
    private final List<SimpleElement>        m_listChild = new ArrayList<>();
    private final Map<String, SimpleElement> m_mapAttr   = new LinkedHashMap<>();
    }
