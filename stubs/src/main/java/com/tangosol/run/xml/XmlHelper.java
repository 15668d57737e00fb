/*
 * Stand-in for Oracle Coherence's com.tangosol.run.xml.XmlHelper (not available from
 * any registry), written for this project over the JDK's DOM parser.
 */
package com.tangosol.run.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


/**
* XML helpers (stand-in).
*/
public abstract class XmlHelper
    {
    /**
    * @return true iff the string is a valid XML element name
    */
    public static boolean isNameValid(String sName)
        {
        if (sName == null || sName.isEmpty() || sName.toLowerCase().startsWith("xml"))
            {
            return false;
            }
        char ch = sName.charAt(0);
        if (!(Character.isLetter(ch) || ch == '_' || ch == ':'))
            {
            return false;
            }
        for (int i = 1; i < sName.length(); i++)
            {
            ch = sName.charAt(i);
            if (!(Character.isLetterOrDigit(ch) || ch == '_' || ch == ':' || ch == '-' || ch == '.'))
                {
                return false;
                }
            }
        return true;
        }

    /**
    * Parse an XML document.
    */
    public static XmlDocument loadXml(InputStream in)
        {
        try
            {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element       root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            SimpleDocument xml = new SimpleDocument(root.getTagName());
            copy(root, xml);
            return xml;
            }
        catch (Exception e)
            {
            throw new RuntimeException("Unable to load XML: " + e, e);
            }
        }

    /**
    * Parse an XML document given as a string.
    */
    public static XmlDocument loadXml(String sXml)
        {
        return loadXml(new ByteArrayInputStream(sXml.getBytes(StandardCharsets.UTF_8)));
        }

    /**
    * Load an XML document from a file, a URL or a class path resource of the
    * name.
    *
    * @param sDescr  what the document is, for the error message
    */
    public static XmlDocument loadFileOrResource(String sName, String sDescr)
        {
        try
            {
            File file = new File(sName);
            if (file.isFile())
                {
                try (InputStream in = new FileInputStream(file))
                    {
                    return loadXml(in);
                    }
                }
            URL url = Thread.currentThread().getContextClassLoader().getResource(sName);
            if (url == null)
                {
                url = XmlHelper.class.getClassLoader().getResource(sName);
                }
            if (url == null && sName.indexOf(':') > 1)
                {
                url = new URL(sName);
                }
            if (url == null)
                {
                throw new IllegalArgumentException("The " + sDescr + " is missing: \"" + sName + '"');
                }
            try (InputStream in = url.openStream())
                {
                return loadXml(in);
                }
            }
        catch (IOException e)
            {
            throw new IllegalArgumentException("Unable to load the " + sDescr + " \"" + sName + "\": " + e, e);
            }
        }

    private static void copy(Element el, XmlElement xml)
        {
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            {
            Node attr = attrs.item(i);
            xml.addAttribute(attr.getNodeName()).setString(attr.getNodeValue());
            }
        StringBuilder sb        = new StringBuilder();
        boolean       fChildren = false;
        NodeList      list      = el.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
            {
            Node node = list.item(i);
            if (node instanceof Element)
                {
                fChildren = true;
                copy((Element) node, xml.addElement(((Element) node).getTagName()));
                }
            else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
                {
                sb.append(node.getNodeValue());
                }
            }
        String s = sb.toString().trim();
        if (!s.isEmpty() || !fChildren)
            {
            xml.setString(s);
            }
        }
    }
