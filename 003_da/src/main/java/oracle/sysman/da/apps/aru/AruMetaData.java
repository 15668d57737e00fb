package oracle.sysman.da.apps.aru;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Patch metadata from the ARU query_patch_metadata service, read with XPath.
 *
 * A patch record is an element whose child elements hold its fields:
 * bug, patch_name, status, abstract, details. The requested patch is a
 * "patch" element under the root, its direct prerequisites are the
 * "prereq" records under "prereqs_direct", all of them under "prereqs_all",
 * and a replacing patch is under "replaced_by" or "superseded_by".
 */
public class AruMetaData {
  private String    xml         = "";
  private Document  doc         = null;
  private AruUtils  util        = null;
  private ArrayList parsedXml   = new ArrayList();

  private int    bug            = 0;
  private String patchName      = "";
  private String patchStatus    = "";
  private String sAbstract      = "";
  private String patchDetails   = "";

  public AruMetaData() {
  }

  public AruMetaData( String xml ) {
    this.xml = xml;
  }

  public void setUtilTrace( AruUtils util ) {
    this.util = util;
  }

  private void trace( String msg ) {
    if (util != null) {
      util.Debug(msg);
    } else {
      AruUtils.showTrace(msg);
    }
  }

  /**
   * setXmlDomDocFromString parses the xml; a document that cannot be parsed gives empty results
   *
   * @param xmlString
   */
  public void setXmlDomDocFromString( String xmlString ) {
    xml = xmlString;
    doc = null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      doc = builder.parse(new InputSource(new StringReader(xmlString == null ? "" : xmlString.trim())));
    } catch (Exception e) {
      trace("AruMetaData: cannot parse xml (" + (xmlString == null ? 0 : xmlString.length()) + " chars): " + e.getMessage());
    }
  }

  private NodeList select( String xpath ) throws XPathExpressionException {
    return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
  }

  /**
   * groups the selected nodes by the record they belong to: a text node's field
   * is its parent element and its record the element above; a selected element
   * with element children is a record itself; other elements are fields.
   */
  private Map<Node, List<Element>> records( String xpath ) throws XPathExpressionException {
    Map<Node, List<Element>> records = new LinkedHashMap<Node, List<Element>>();
    if (doc == null) {
      return records;
    }
    NodeList nodes = select(xpath);
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        addField(records, n.getParentNode().getParentNode(), (Element) n.getParentNode());
      } else if (n.getNodeType() == Node.ELEMENT_NODE) {
        boolean isRecord = false;
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
          if (c.getNodeType() == Node.ELEMENT_NODE) {
            isRecord = true;
            addField(records, n, (Element) c);
          }
        }
        if (!isRecord) {
          addField(records, n.getParentNode(), (Element) n);
        }
      }
    }
    return records;
  }

  private static void addField( Map<Node, List<Element>> records, Node record, Element field ) {
    List<Element> fields = records.get(record);
    if (fields == null) {
      fields = new ArrayList<Element>();
      records.put(record, fields);
    }
    if (!fields.contains(field)) {
      fields.add(field);
    }
  }

  private ArrayList toMetaData( Map<Node, List<Element>> records ) {
    ArrayList list = new ArrayList();
    for (List<Element> fields : records.values()) {
      AruMetaData data = new AruMetaData();
      data.util = util;
      for (Element f : fields) {
        String name = f.getTagName();
        String value = f.getTextContent().trim();
        if (name.equals("bug")) {
          try {
            data.bug = Integer.parseInt(value);
          } catch (NumberFormatException nfe) {
            trace("AruMetaData: bug is not a number: " + value);
          }
        } else if (name.equals("patch_name")) {
          data.patchName = value;
        } else if (name.equals("status")) {
          data.patchStatus = value;
        } else if (name.equals("abstract")) {
          data.sAbstract = value;
        } else if (name.equals("details")) {
          data.patchDetails = value;
        }
      }
      list.add(data);
    }
    return list;
  }

  private ArrayList buildList( String xpath ) {
    try {
      return toMetaData(records(xpath));
    } catch (XPathExpressionException e) {
      trace("AruMetaData: bad xpath " + xpath + ": " + e.getMessage());
      return new ArrayList();
    }
  }

  /**
   * buildArray makes one AruMetaData per record the xpath selects, see getParsed_xml()
   *
   * @param xpath ie. //prereqs_all/prereq/*&#47;text()
   */
  public void buildArray( String xpath ) {
    parsedXml = buildList(xpath);
    trace("AruMetaData.buildArray(" + xpath + "): " + parsedXml.size() + " records");
  }

  public ArrayList getParsed_xml() {
    return parsedXml;
  }

  /**
   * @return the requested patch records (patch elements under the root)
   */
  public ArrayList getParent() {
    return buildList("/*/patch");
  }

  /**
   * @return the direct prerequisites of the requested patch
   */
  public ArrayList getPrereqs() {
    return buildList("/*/patch/prereqs_direct/prereq");
  }

  /**
   * getElements maps each record the xpath selects: the values of its selected
   * fields, in document order, all but the last joined by "," are the key and
   * the last is the value
   *
   * @param xpath
   * @return
   * @throws XPathExpressionException
   */
  public Map getElements( String xpath ) throws XPathExpressionException {
    Map elements = new LinkedHashMap();
    for (List<Element> fields : records(xpath).values()) {
      StringBuffer key = new StringBuffer();
      for (int i = 0; i < fields.size() - 1; i++) {
        if (i > 0) {
          key.append(",");
        }
        key.append(fields.get(i).getTextContent().trim());
      }
      String value = fields.get(fields.size() - 1).getTextContent().trim();
      if (fields.size() == 1) {
        elements.put(value, "");
      } else {
        elements.put(key.toString(), value);
      }
    }
    return elements;
  }

  public int getBug() {
    return bug;
  }

  public String getPatch_name() {
    return patchName;
  }

  public String getPatch_status() {
    return patchStatus;
  }

  public String getS_abstract() {
    return sAbstract;
  }

  public String getPatch_details() {
    return patchDetails;
  }
}
