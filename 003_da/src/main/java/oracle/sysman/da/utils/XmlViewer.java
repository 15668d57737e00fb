package oracle.sysman.da.utils;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XmlViewer - shows an XML document as indented text: one line per
 * element with its attributes and its text.
 */
public class XmlViewer {

    /**
     * @param format the view; "text" is the one there is
     * @return the text view of the file, or an ERROR line when it cannot be read
     */
    public StringBuffer getTextView(String xmlFile, String format) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new File(xmlFile));
            return new StringBuffer(getTextViewDoc(doc, format));
        } catch (Exception e) {
            return new StringBuffer("ERROR: Could not read " + xmlFile + ": " + e.getMessage() + "\n");
        }
    }

    /**
     * @return the text view of the document ("" for none)
     */
    public String getTextViewDoc(Document doc, String format) {
        StringBuilder sb = new StringBuilder();
        if (doc != null) {
            append(sb, doc.getDocumentElement(), 0);
        }
        return sb.toString();
    }

    private void append(StringBuilder sb, Node node, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(node.getNodeName());
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            sb.append(" ").append(attrs.item(i).getNodeName()).append("=\"").append(attrs.item(i).getNodeValue()).append("\"");
        }
        StringBuilder text = new StringBuilder();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        if (text.toString().trim().length() > 0) {
            sb.append(": ").append(text.toString().trim());
        }
        sb.append("\n");
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                append(sb, n, depth + 1);
            }
        }
    }
}
