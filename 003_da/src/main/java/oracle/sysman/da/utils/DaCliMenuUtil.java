/*
 * Loads XML from files, URLs or strings into DOM documents, runs XPath node-set queries over them,
 * and flattens the selected nodes into lists of tables or ordered maps for the command-line menu
 * code. The loaders feed eval, and each flattening method walks eval's NodeList in order, usually
 * starting a new record whenever a chosen node name recurs and reading an element's value from its
 * first child node. Other helpers split strings, parse "(key) value" menu lines, read whole files,
 * compare dotted versions and print tables. The two validate methods build a DaCliMenuObj for each
 * file and gather rule violations for menus, commands and prompts into one text report.
 */
package oracle.sysman.da.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.sysman.da.model.DaCliMenuObj;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DaCliMenuUtil {

    public static final String OS_VERSION = System.getProperty("os.version");
    /**
     * Lowercased once at class load, so every flag below compares against lowercase literals.
     */
    public static final String OS_NAME = System.getProperty("os.name").toLowerCase();

    /**
     * True whenever the lowercased OS name contains "win", so any name starting with "windows",
     * "windows 7" included, sets it; isWindows therefore follows this flag.
     */
    public static final boolean isWindowsXP = OS_NAME.indexOf("win") >= 0;
    /**
     * Matches names containing "nix", such as "unix", or containing "linux".
     */
    public static final boolean isLinux = (OS_NAME.indexOf("nix") >= 0 || OS_NAME.indexOf("linux") >= 0);

    /**
     * Requires both the exact name "windows 7" and the version "6.1"; any host that sets it also
     * sets isWindowsXP.
     */
    public static final boolean isWindows7 = ("windows 7".equals(OS_NAME) && "6.1".equals(OS_VERSION));
    public static final boolean isWindows = (isWindowsXP || isWindows7);

    public static Document xmlDocument;

    /**
     * Prints the menu_name entry of each element; every element must be a Hashtable or the cast
     * throws ClassCastException, and a missing key prints null.
     */
    public static void showArray (ArrayList arrayList) {

        for (int ii = 0; ii < arrayList.size(); ii++) {

            Hashtable hashtable   = (Hashtable)arrayList.get(ii);
            System.out.println("MENU_NAME: " + hashtable.get("menu_name"));
        }

    }

    /**
     * Accepts either a URL string or a file path: the URL constructor is tried first, and only a
     * MalformedURLException falls back to building a file URL from the absolute path.
     */
    private URL toUrl (String in) throws Exception {

        URL url = null;
        try {
            url = new URL(in);
        } catch (MalformedURLException e) {
            File f = new File(in);
            try {
                String  path =  f.getAbsolutePath();
                String sep = System.getProperty("file.separator");
                String urlStr = null;
                if (sep.length() == 1 && isWindows) {
                    if (!sep.equals("/")) {
                        // The Java literal "\\\\" is the regex for one literal backslash.
                        path = path.replaceAll("\\\\", "/");
                    }
                    urlStr = "file:///" + path;

                } else {
                    urlStr = "file://" + path;

                }
                url = new URL(urlStr);
            } catch (MalformedURLException mue) {
                // Wraps the first MalformedURLException, not the second, so the reported cause is
                // the failure on the caller's original string.
                throw new Exception(e);
            }
        }

        return url;
    }

    /**
     * Parses the XML found at a URL or file path, resolved by toUrl, with secure processing on;
     * any failure, an unreadable path included, surfaces as an Exception wrapping the original.
     */
    public Document getDomDocument ( String file ) throws Exception {

        Document document = null;

        try {

            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            // Turns on the JAXP secure-processing feature, which makes the parser enforce its
            // resource limits on the input.
            domFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
            document = domBuilder.parse(toUrl(file).openStream());

        } catch (Exception ex) {

            throw new Exception (ex);
            
        }

        return document;

    }

    /**
     * Delegates to getDocumentFromString with namespace awareness and validation both off; since
     * that method already wraps failures, the cause of the thrown Exception is itself a wrapper
     * around the parser's exception.
     */
    public Document getDomDocumentFromStringXml ( String xmlStr ) throws Exception {

        Document document = null;

       try {
           
			document =  getDocumentFromString(xmlStr, false);

        } catch (Exception ex) {

            throw new Exception (ex);
            
        }

        return document;

    }


    /**
     * Parses a local file directly, without going through toUrl, so only plain file paths are
     * accepted; parser and I/O errors propagate with their own types.
     */
    public static Document getDocument(File file) throws FileNotFoundException, ParserConfigurationException, IOException, SAXException {
        Document  document = null;
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
	DocumentBuilder db = dbf.newDocumentBuilder();
	document = db.parse(new FileInputStream(file), "UTF-8");
	return document;
    }

    /**
     * Encodes the string as UTF-8 bytes and parses those bytes. The flag controls namespace
     * awareness and DTD validation together, so passing true turns on both; every call in this
     * class passes false.
     */
    public static Document getDocumentFromString(String data, Boolean bNamespaceAware) throws Exception {

        Document document = null;
        DocumentBuilder domBuilder = null;
        DocumentBuilderFactory domFactory = null;

        try {

      		domFactory = DocumentBuilderFactory.newInstance();
                domFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
      		domFactory.setNamespaceAware(bNamespaceAware);
      		domFactory.setValidating(bNamespaceAware);
      		domBuilder = domFactory.newDocumentBuilder();

      		// UTF-8 is also the parser's default for input without a byte order mark or encoding
      		// declaration, so such strings parse as written.
      		document = domBuilder.parse(new ByteArrayInputStream(data.getBytes("UTF-8")));

         } catch (Exception ex) {
              throw new Exception (ex);
         }
                    
         return document;

    }


    /**
     * Serializes the DOM with a default identity Transformer, which copies the node tree unchanged
     * using default output properties, and collects the text in a StringWriter.
     */
    public String TransformDocumentToString (Document document) throws Exception  {

        DOMSource source = new DOMSource(document);
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(source, streamResult);

        return(stringWriter.toString());

    }

    /**
     * Compiles the expression anew on each call and evaluates it as a node set, so the expression
     * must select nodes; one that yields a number or string makes evaluate throw instead of
     * returning.
     */
    public static NodeList eval ( Document doc, String expression ) throws XPathExpressionException {

        NodeList nodes = null;

        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        XPathExpression expr = xpath.compile(expression);
        nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
        return nodes;
    }

    public ArrayList getElements(String fileName, String node) {

     ArrayList arrayList = null;

      File menu = new File(fileName);
      if (menu.canRead()) {
           try {
                        if (node.equals("/menus/menu/*")){
                            arrayList =  getMenuElements(getDocument(menu), node);
                        }else {

                            arrayList =  getElements(getDocument(menu), node);
                        }

           }catch (Exception e) {
                arrayList = null;
           }
      }

      return arrayList;
    }


    /**
     * Flattens the node set into records: a new Hashtable starts each time a node has the same
     * name as the first node, so nodes a=1, b=2, a=3, b=4 give [{a=1, b=2}, {a=3, b=4}]. A node's
     * value is the value of its first child, so an element with no children, or whose first child
     * is an element, gets the empty string. A name repeated inside one record keeps its last
     * value.
     */
    public ArrayList<Map> getElements(Document doc, String nodes ) throws Exception {

       String        nodeName  = "";
       String        nodeValue = "";
       ArrayList<Map>      arrayList = new ArrayList();
       Map           hashtable = null;
       Map           previous  = new Hashtable();
       String        first     = "";


       NodeList nodeList = eval(doc, nodes);
       for(int ii=0;ii<nodeList.getLength(); ii++){

           nodeName = nodeList.item(ii).getNodeName();
           if (ii == 0 )first =  nodeName;
           if((nodeList.item(ii).getChildNodes().item(0) != null) && (nodeList.item(ii).getChildNodes().item(0).getNodeValue() != null))
           nodeValue = nodeList.item(ii).getChildNodes().item(0).getNodeValue();
           else
           nodeValue = "";


           // The record built so far is closed before the repeated first name is stored, so that
           // name always opens the next record.
           if ((ii > 0 ) && (first.equals(nodeName)) && (previous != null)) {
              arrayList.add((Hashtable)previous);
              previous  = new Hashtable();
           }

          if((nodeName!=null) && (nodeValue!=null)){
               previous.put(  nodeName, nodeValue);
          }
       }
       // Adds the trailing record; an empty node set adds nothing and yields an empty list.
       if ((previous != null ) && (previous.size() >0)) {
           
            
           arrayList.add((Hashtable)previous);
      }
      return arrayList;

    }
    
        /**
         * Builds one flat, insertion-ordered map for the whole node set. Each id attribute
         * advances a counter and is stored under the counter's text ("1", "2", ...). Element
         * values are stored under "<id>.<elementName>", using the most recent id, which carries
         * over to later elements without one. For a selection of <item id="x"> followed by
         * <a>5</a>, the map gets 1=x, an x.item entry and x.a=5.
         */
        public Map getAllElements (Document doc, String nodes ) throws Exception {

       String        nodeName  = "";
       String        first     = "";
       String        name      = "";
       String        nodeValue = "";
       ArrayList      arrayList = new ArrayList();
       Map           hashtable = null;
       Map           previous  = new LinkedHashMap();
       String        test      = "";
       int 		 ent		= 0;
       String		lastEntry  = "";
        
        
        /* 
         * Get all of the elements returned by the xpath, get the map key and 
         * push the key/value to a map
         * 
         */
        
       NodeList nodeList = eval(doc, nodes);
       for(int ii=0;ii<nodeList.getLength(); ii++){

           nodeName = nodeList.item(ii).getNodeName();
           if (ii == 0 )first =  nodeName;
           if((nodeList.item(ii).getChildNodes().item(0) != null) && (nodeList.item(ii).getChildNodes().item(0).getNodeValue() != null))
           nodeValue = nodeList.item(ii).getChildNodes().item(0).getNodeValue();
           else
           nodeValue = "";

            // Get to the attributes if any so you can get the unique key for the map
            NamedNodeMap nnm = nodeList.item(ii).getAttributes();
            // Attributes other than id are ignored; well-formed XML allows one id attribute per
            // element, so ent advances at most once per element.
            for (int x=0; x<nnm.getLength(); x++){
                Node n = nnm.item(x);
                if ((n.getNodeName() != null) && (n.getNodeName().equals("id")) ) {
                    ent++;
                    name = n.getNodeValue();
                    previous.put(""+ent,name);
                }

            }
            
            // "category" elements are not added to the map
          if((nodeName!=null) && (nodeValue!=null) && !"category".equals(nodeName)){
               // Before any id has been seen, name is empty and keys look like ".a"; elements
               // named category still record their id above but add no value here.
               previous.put(  name + "." +nodeName, nodeValue);
          }
       }

      return previous;

   }    

    /*
     * Get the element then the attribute of that element stick into a map
     * Ex.menu.junk[10]  kill.header.col15[header name]  header.col15[width]=70
     * 
     */
    public Map getElementsAttributes (Document doc, String nodes ) throws XPathExpressionException {

        String        nodeName  = "";
        String        first     = "";
        String        name      = "";
        String        name2     = "";
        String        nodeValue = "";
        ArrayList      arrayList = new ArrayList();
        Map           hashtable = null;
        Map           previous  = new LinkedHashMap();
        String        test      = "";

       // Keys depend on each element's attribute count, in NamedNodeMap order. One attribute gives
       // "node.attr"=value. Two give "node.<first value>"=<second value>, because the second put
       // overwrites the first under the same key. Three or more give "node.attr[<first
       // value>]"=value for every attribute, the first included. For <col name="c15" width="70"/>
       // with name listed first, the map gets col.c15=70.
       NodeList nodeList = eval(doc, nodes);
    
       for(int ii=0;ii<nodeList.getLength(); ii++){

           nodeName = nodeList.item(ii).getNodeName();
           name = nodeName;
           
           if (ii == 0 )first =  nodeName;
           if((nodeList.item(ii).getChildNodes().item(0) != null) && (nodeList.item(ii).getChildNodes().item(0).getNodeValue() != null))
               nodeValue = nodeList.item(ii).getChildNodes().item(0).getNodeValue();
           else
               nodeValue = "";

            // Get the attribute
            NamedNodeMap nnm = nodeList.item(ii).getAttributes();
            int x = 0;

            while (x < nnm.getLength()) {

                Node n = nnm.item(x);
                // The element's text never reaches the map: elements without attributes add
                // nothing, and for the rest nodeValue is replaced here by the first attribute's
                // value.
                if (x == 0) { name2 = n.getNodeName(); nodeValue = n.getNodeValue(); }

                if (nnm.getLength() == 1) {

                    previous.put(name + "." + name2, nodeValue);
                    x++;

                } else if (nnm.getLength() == 2) {

                    if ((n.getNodeValue() != null))  previous.put(name + "." + nodeValue, n.getNodeValue());
                    x++;

                } else if (nnm.getLength() > 2) {

                    if (n.getNodeValue() != null) previous.put(name + "." + n.getNodeName()+"["+ nodeValue+"]", n.getNodeValue());
                    x++;
                }

           }

        }

        return previous;

    }

    
    /*
     * Get the following parameters from the input xml
     * 1. Target Type: target_type
     * 2. Product home: product_home
     * 3. Product Type: product_type
     * 4. Product ID: product_id
     * 5. Instance ID: instance_id
     * 
     * @param targetType- ex. oracle_db or oracle_ias
     * @param productVersion Ex. 10.2.0.3
     */
    
    public Map getConfigProperties(Document doc, String nodes, String targetType, String productVersion) {
        // Looks for an entry whose targetType attribute equals targetType and whose version
        // attribute does not exceed productVersion. It then records target_type and version, the
        // values that follow attributes named product_home, product_type, product_id or
        // instance_id, and Property text tagged as SQL. okProduct, okVersionOk and lastProperty
        // live outside the node loop, so a match on one element stays in force for the following
        // elements until a differing targetType attribute appears.
        String except = "";
        String nodeName = "";
        String sql = "";
        NodeList nodeList = null;
        Map previous = new LinkedHashMap();
        String name = "";
        boolean okProduct = false; 
        boolean okVersionOk = false;
        String lastProperty = ""; 
        try {
            nodeList = eval(doc, nodes);
        } catch (XPathExpressionException xp) {
        };
        for (int ii = 0; ii < nodeList.getLength(); ii++) {
            sql = "";
            nodeName = nodeList.item(ii).getNodeName();
            Node xnode = nodeList.item(ii);
            // Only Property elements with non-blank text supply SQL; sql is cleared at the top of
            // each node, so text never carries over to the next element.
            if (xnode.getNodeName().equals("Property") && notEmpty(xnode.getTextContent())) {
                sql = xnode.getTextContent();
            }
            if (ii == 0) {
                name = nodeName;
            }

            // Get to the attributes if any
            NamedNodeMap nnm = nodeList.item(ii).getAttributes();
            // v1 and v2 start at 0 and 1, so in the integer fallback a side that failed to parse
            // keeps this start value.
            int v1 = 0;
            int v2 = 1;
            // Reset for each element; it becomes false when either version string is not an
            // integer once its dots are removed, which also blocks the value capture below for the
            // rest of this element.
            boolean calcVersion = true;
            for (int x = 0; x < nnm.getLength(); x++) {
                Node n = nnm.item(x);
                boolean skip = true;
                if ((n.getNodeName() != null) && (n.getNodeName().equals("targetType")) 
                    && (n.getNodeValue().equals(targetType))) {
                    okProduct = true;
                }
                // A differing targetType clears both flags, ending any earlier match.
                if ((n.getNodeName() != null) && (n.getNodeName().equals("targetType"))
                  && !(n.getNodeValue().equals(targetType))) {
                    okProduct = false;
                    okVersionOk = false;
                }

                // Compare the product version with the version in the xml, component by component.
                // The entry is accepted when the product version is at least the xml version.
                if ((n.getNodeName() != null) && (n.getNodeName().equals("version")) && okProduct) {
                    // The dots are removed only to test that both versions are numeric; when both
                    // are, compareVersions does the comparison.
                    String tVersion = n.getNodeValue().replaceAll("\\.", "");

                    String pVersion = productVersion.replaceAll("\\.", "");
                    try {
                        v1 = Integer.parseInt (pVersion);
                    } catch (NumberFormatException nfe) {
                        calcVersion = false;
                        System.out.println ("nfe = " + nfe);
                    }
                    
                    try {
                        v2 = Integer.parseInt (tVersion);                        
                    } catch (NumberFormatException nfe) {
                        calcVersion = false;
                        System.out.println ("nfe = " + nfe);
                    }

                    if (calcVersion ? compareVersions(productVersion, n.getNodeValue()) >= 0 : v1 >= v2) {
                        previous.put("target_type", targetType);
                        previous.put("version", n.getNodeValue());                        
                        okVersionOk = true;
                    }
                }
               
                // Values are captured only after a matching targetType and an accepted version,
                // and only while calcVersion holds for this element. Non-blank Property text is
                // stored under the current attribute's value with an "SQL:" prefix, once per
                // element, and skip then keeps lastProperty unchanged.
                if (okProduct && okVersionOk && calcVersion) {
                    if (notEmpty(sql)) {
                        previous.put("" + n.getNodeValue(), "SQL:" + sql);
                        sql = "";
                        skip = false;  
                    } else if ("product_home".equals(lastProperty)) {
                        previous.put("product_home", n.getNodeValue());                                     
                    } else if ("product_type".equals(lastProperty)) {
                        previous.put("product_type", n.getNodeValue());                        
                    } else if ("product_id".equals(lastProperty)) {
                        previous.put("product_id", n.getNodeValue());
                    } else if ("instance_id".equals(lastProperty)) {
                        previous.put("instance_id", n.getNodeValue());
                    }
                    
                } 
                // lastProperty keeps this attribute's value for the next attribute, even across
                // element boundaries; it is left unchanged only on the pass that stored SQL.
                if ((n.getNodeName() != null) && skip) {
                    lastProperty = "" + n.getNodeValue();
                }
            }

        }

        return previous;

    }
    
    /**
     * True for non-null text with at least one non-whitespace character; the exact complement of
     * isEmpty.
     */
    public boolean notEmpty (String value) {
        
        if ((value != null) && ( value.trim().length() > 0)) {
            return true;
        } else {
            return false;
        }
        
    }
    
    public static boolean isEmpty(String val) {
        if (val == null || val.trim().length() == 0)
            return true;
        return false;
    }
    
    /**
     * Compares dotted versions numerically, part by part, padding the shorter one with zeros and
     * returning -1, 0 or 1: "10.2" equals "10.2.0", and "10.10" is greater than "10.9", which a
     * plain string comparison would reverse.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int ca = (i < pa.length) ? parseVersionPart(pa[i]) : 0;
            int cb = (i < pb.length) ? parseVersionPart(pb[i]) : 0;
            if (ca != cb) {
                return (ca < cb) ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * A part that is not an integer, such as "0a", counts as 0 instead of failing the whole
     * comparison.
     */
    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * An empty separator selects a default regex class that splits on '-', '/', '%', '$' and
     * space, so "a-b c" gives [a, b, c]; any other value is used as a regex, so "[:]" splits on
     * colons. As with String.split, trailing empty strings are dropped.
     */
    public String [] SplitData (String data, String splitChar) {

        String showR = "";
        String[] tokens;

        if (splitChar.equals("")) {
            splitChar = "[-/%$ ]";
        } else {
            splitChar = splitChar;
        }
        tokens = data.split(splitChar);

        return (tokens);

    }

    /**
     * Groups nodes like getElements(Document, String), but splits menu_map values on ':' and
     * stores them under their lowercased first part: "M:menu:tools" becomes m="menu:tools", and a
     * menu_map value with any other number of parts is dropped. A node without child nodes raises
     * NullPointerException, which is caught, so that node is skipped. A null document returns null
     * instead of a list.
     */
    public ArrayList getMenuElements (Document doc, String nodes ) {

       String           nodeName  = "";
       String           nodeValue = "";
       ArrayList        arrayList = new ArrayList();
       String           first     = "";
       Map              previous  = new Hashtable();
       NodeList         nodeList  = null;
       String[]         parsed;

        
       if (doc == null) return null;

      
       try {
           nodeList = eval(doc, nodes);
       } catch(XPathExpressionException xp) {};
       for( int ii=0; ii < (nodeList.getLength()); ii++) {

           try {
                nodeName = nodeList.item(ii).getNodeName();
                if (ii == 0) {
                    first = nodeName;
                 }
                nodeValue = nodeList.item(ii).getChildNodes().item(0).getNodeValue();
          

                // The grouping check runs before the null checks, so a repeated first name closes
                // the record even when its own value is null.
                if ((ii > 0 ) && (first.equals(nodeName)) && (previous != null)) {
                   arrayList.add ( (Hashtable) previous);
                   previous = new Hashtable();
                }

            if((nodeName!=null) && (nodeValue!=null)){
                  if (nodeName.equals("menu_map")) {
                      parsed = (SplitData(nodeValue, "[:]"));
                    if (parsed.length == 3) {  
                        previous.put(parsed[0].toLowerCase(),parsed[1]+":"+parsed[2]);
                    }
                  }else {
                      previous.put(nodeName,nodeValue);
                  }
               }
            }catch (NullPointerException nul){};
       }
       if ((previous != null ) && (previous.size() >0)) arrayList.add ( (Hashtable)previous );

       return arrayList;

    }

    /**
     * Turns menu screen text into key/value pairs from lines of the form "(key) text", so "(1)
     * Show status" gives 1="Show status". Lines are split on \n, or on \r only when no \n exists;
     * text with neither yields an empty map, even if it holds one prompt line. Navigation lines
     * for Main, Back, Help, Quit and Exit are skipped, and a key needs at least one character
     * between the first "(" and the first ")".
     */
    public static Map getLinesFromString(String inputStr) {

        String line = "";
        boolean dataDefined = false;
        int iRet = 0;
        String[] lines_array = {};
        int linesCount = 0;
        int idx = 0;
        int ropen = 0;
        int rclose = 0;
        String key = "";
        String val = "";

        Map attrMap = new LinkedHashMap();

        if (inputStr.indexOf("\n") >=0) {
            dataDefined = true;
            lines_array = inputStr.split("[\n]");
        }

        if ((!dataDefined) && (inputStr.indexOf("\r") >=0)) {
            dataDefined = true;
            lines_array = inputStr.split("[\r]");

        }

        for (int ii = 0; ii < lines_array.length; ii++) {

            line = (lines_array[ii]);
            ropen = line.indexOf("(");
            rclose = line.indexOf(")");
            key = "";

            if (line.indexOf("(M)ain") >= 0) {
                continue;
            } else if (line.indexOf("(B)ack") >= 0) {
                continue;
            } else if (line.indexOf("(H)elp") >= 0) {
                continue;
            } else if (line.indexOf("(Q)uit") >= 0) {
                continue;
            } else if (line.indexOf("(E)xit") >= 0) {
                continue;
            }            // read in other prompts in the format of "(key) Value1"
            // capture the Key=Value1 and pass to the variable substitution
            else if ((ropen >=0) && (rclose > ropen + 1)) {
                linesCount++;
                // The value is trimmed, which also drops the \r left by \r\n line endings; a
                // repeated key overwrites the earlier value but keeps its first position in the
                // map.
                attrMap.put(lines_array[ii].substring(ropen + 1, rclose), lines_array[ii].substring(rclose + 1).trim());
            }
        }
        return attrMap;
    }
 
    /**
     * Works like showArray for any key, printing null where an element lacks it.
     */
    public void showArrayElement (ArrayList arrayList, String element) {

        for (int ii = 0; ii < arrayList.size(); ii++) {
            Hashtable hashtable = (Hashtable) arrayList.get(ii);
            System.out.println(element + ": " + hashtable.get(element));
        }

    }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes it with the platform default
     * charset. Errors are swallowed: a file that cannot be opened gives an empty string, and a
     * read failure returns the bytes read so far, so the result is never null.
     */
    public static String readFile (String fileName) {

        BufferedInputStream bin = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte buffer[];
        int oneByte;

        String buffStr = null;

        try {

            bin = new BufferedInputStream(new FileInputStream(fileName));
            bout = new ByteArrayOutputStream();
            buffer = new byte[8192];
            oneByte = bin.read(buffer);

            while (oneByte != -1) {
                bout.write(buffer, 0, oneByte);
                oneByte = bin.read(buffer);
            }

            bin.close();

        } catch (Exception ex) {
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
            } catch (IOException ex) {}
        }


        buffStr = new String(bout.toByteArray());

        return (buffStr);

    }

    /**
     * Reads line by line with RandomAccessFile.readLine, which maps each byte to one char, so only
     * single-byte text comes through unchanged. Each line, the last included, is followed by the
     * system line separator, so \n, \r and \r\n endings all become that separator. Errors are
     * swallowed and the text read so far is returned.
     */
    public static String readTextFile ( String fileName ) {

        String aLine = null;
        RandomAccessFile rf = null;
        StringBuilder text = new StringBuilder("");
        String NEWLINE = System.getProperty("line.separator");

        try {

            rf = new RandomAccessFile(fileName, "r");
            while ((aLine = rf.readLine()) != null) {
               text.append(aLine + NEWLINE);
            }

        } catch (FileNotFoundException ex) {}
          catch (IOException ex) {
        } finally {
            try {

                if (rf != null) {
                    rf.close();
                }
            }
            catch (IOException ex) {}
        }

        return (text.toString());
    }

    @Deprecated
    public void showAllCommands (ArrayList arrayList) {

       Hashtable    h3 = new Hashtable();

       for (int ii = 0; ii < arrayList.size(); ii++) {
            Hashtable hashtable = (Hashtable) arrayList.get(ii);

            }

    }

    /**
     * Returns the list size, counted one element at a time; each element is still cast to
     * Hashtable, so any other element type throws ClassCastException.
     */
    public int  getCommandCount (ArrayList arrayList) {

       Hashtable    h3 = new Hashtable();
       int ii_count = 0;

       for (int ii = 0; ii < arrayList.size(); ii++) {
            ii_count++;
            Hashtable hashtable = (Hashtable) arrayList.get(ii);
            

      }
      return(ii_count);
  }

  /**
   * Prints the entry count, then every entry in the map's own iteration order.
   */
  @Deprecated
  public static void dumpLinkedMap(Map linkedMap) {

        int ii = 0;
        int iTotal = linkedMap.size();

        Object key = null;
        Object value = null;
        System.out.println("Total Count: " + iTotal);
        for (Object keyObject : linkedMap.keySet()) {

            key = keyObject;
            value = linkedMap.get(keyObject);
            System.out.println("KEY: " + key + "=" + value);

      }

  }

  /**
   * Keys are cast to String, so any non-String key throws ClassCastException; Hashtable
   * enumeration order is not specified.
   */
  @Deprecated
  public static void dumpHashTable(Hashtable h) {

         int i = 0;
         int iTotal = h.size();
         String key;
         Object value = null;
         System.out.println ("Total Count: " + iTotal);

         for (Enumeration e = h.keys(); e.hasMoreElements(); i++) {

            key = (String)e.nextElement();
            value = h.get(key);
            System.out.println ("KEY: " + key + "=" + value);

          }

  }

    
    /**
     * Groups the selected nodes into ordered maps, starting a new map whenever a node's name
     * equals key, except at the first node. Values are trimmed, and with skipEmptyValues set,
     * blank values are left out. The final map is added only when it holds an id entry. With key
     * "id" and nodes id=7, name=x, id=8, name=y, the map {id=7, name=x} is added when id=8
     * arrives, and the second map is added at the end because it has an id.
     */
    public static List<Map<String, String>> getXpathMapKey (String xmlSource, String xpath, String key, boolean skipEmptyValues) throws Exception {

       List<Map<String, String>> list = new ArrayList ();
       String        nodeName  = "";
       String        nodeValue = "";
       String        firstName = "";
       Map           mapValue = new LinkedHashMap();
       String        test      = "";
       int 		     counter		= 0;

        
        /*
         * Get all of the elements returned by the xpath, get the map key and
         * push the key/value to a map
         *
         */

       NodeList nodeList = eval(getDocumentFromString(xmlSource, false), xpath);
       for (int xx = 0; xx <= nodeList.getLength(); xx++){ 
            nodeName = "";
            nodeValue = "";

            try {
                // nodeValue is read before nodeName, so when the first child is missing the caught
                // exception leaves both empty.
                nodeValue = nodeList.item(xx).getChildNodes().item(0).getNodeValue();
                nodeName = nodeList.item(xx).getNodeName();
            } catch (NullPointerException nu) {}

            if (xx > 0 && nodeName.equals(key)) {
                    list.add(mapValue);
                    mapValue = new LinkedHashMap<String, String>();                
            }

            boolean emptyValue;
            if (isEmpty(nodeValue)) {
                emptyValue = true;
            } else {
                emptyValue = false;
                nodeValue = nodeValue.trim();  // remove white spaces
            }
            if (!skipEmptyValues || !emptyValue) {
                mapValue.put(nodeName, nodeValue);
            }
        }

        if ((mapValue != null) && (mapValue.get("id") != null)) {
            System.out.println("### Adding last map LAST" + mapValue.get("id"));
            // Add the last map
            list.add(mapValue);
        }       
        
        return list;
    }

    /*
     * For getting the xpath info for the repetitive data
     *
     */

    public static Map getXpathMapMap (String xmlSource, String xpath, String key, boolean addAttr) throws Exception {

        // Maps each key node's value to the ordered map of nodes in its group. A key node after
        // the first files the current group under the previous key value and opens a new one,
        // which holds the key node itself only when addAttr is true. The node at index 0 always
        // lands in its group through the else branch. With key "name" and nodes name=a, v=1,
        // name=b, v=2, the outer keys are a and b, and with addAttr false only a's map has a name
        // entry. Groups with equal key values overwrite each other.
        Map Xmap = new LinkedHashMap();
        Map mapValue = new LinkedHashMap();
        String        nodeName  = "";
        String        firstName = "";
        String        nodeValue = "";
        String        test      = "";
        int		  counter	= 0;
        String	  attrKey   = "";

        /*
         * Get all of the elements returned by the xpath, get the map key and
         * push the key/value to a map
         *
         */

        NodeList nodeList = eval(getDocumentFromString(xmlSource, false), xpath);

        for (int xx = 0; xx <= nodeList.getLength(); xx++){

            nodeName = "";
            nodeValue = "";

            try {
                nodeName = nodeList.item(xx).getNodeName();
                nodeValue = nodeList.item(xx).getChildNodes().item(0).getNodeValue();
            } catch (NullPointerException nu) {}

            if ((xx > 0) && (nodeName.equals(key))) {
                if (mapValue != null) {
                    Xmap.put(attrKey, mapValue);
                }
                mapValue = new LinkedHashMap<String, String>();

                if (addAttr) mapValue.put(nodeName, nodeValue);

            } else {

                mapValue.put(nodeName, nodeValue);
            }

            // attrKey is updated after the previous group has been stored, so each group is filed
            // under its own key node's value.
            if (nodeName.equals(key)) attrKey = nodeValue;

        }
        
        if ((mapValue != null) && (attrKey != null)) Xmap.put(attrKey, mapValue);
        return Xmap;

    }

    /**
     * Reads each menu file through DaCliMenuObj and writes the rule violations of every command
     * and its prompts into one text buffer, under a header for each file. A failed rule adds text
     * rather than throwing, so a file header with nothing under it means every command passed.
     */
    public StringBuilder validateCommandData (List<String> fileList) throws Exception {
       int MAX_MENU_LENGTH = 65;
       int MAX_TITLE_LENGTH = 35;
       int MAX_DESCR_LENGTH = 2048;
       int MAX_PROMPT_LENGTH = 75;
       
       String DESCR_PART1 = "Command Summary";
       String DESCR_PART2 = "Input Requirements";
       String DESCR_PART3 = "Output Details";
       String DESCR_PART4 = "Command Detail";
              
       // Used with String.matches, which must match the whole value, so "Sql" passes while "sql"
       // or "SqlX" fail.
       String CMD_TYPE = "Adr|Aru|File|Java|Ocm|OS|Rda|Sql|Sqlplus|System|Swb|Wls";
       StringBuilder outBuffer = new StringBuilder();
       StringBuilder commandOut = new StringBuilder();
       StringBuilder promptOut = new StringBuilder();
       boolean cmdValid = true;
       boolean filesOK = true;
       
       String fileX = "";
       for (String filePath: fileList) {
           
           boolean fileOK = true;
           
           fileX = new File(filePath).getName();

           outBuffer.append("\nValidating Commands in File: " + fileX + "\n#########################################################################\n");

           // A DaCliMenuObj is built for each file; its command list gives one Hashtable per
           // command, read here through its command_* keys.
           DaCliMenuObj menu = new DaCliMenuObj(filePath);

           ArrayList al = menu.getCommands();

           String name = "";
           ArrayList prompts = new ArrayList ();

           /*
            * Get the commands from the menu object by index, each one a hashtable
            * of its command_* entries
            */
           for (int x=0; x < al.size(); x++){

               prompts = new ArrayList ();               
               cmdValid = true;

               Hashtable cmd = (Hashtable) al.get(x);
               String menuName = (String)cmd.get("command_menu");
               String title = (String)cmd.get("command_title");
               String descr = (String)cmd.get("command_descr");
               String type = (String)cmd.get("command_type");
               String args = (String)cmd.get("command_args");
                    
                int numPrompts = 0;
                StringBuilder issueDetail = new StringBuilder();

               String pVal;
                /* 
                 * Iterate thru the prompts (based on the number of keys in the hashtable) 
                 */
                for (int x_cmds=0; x_cmds < cmd.size(); x_cmds++) {
                    pVal = (String)cmd.get("command_prompt" + x_cmds);
                    prompts.add(pVal);

                    // Check the prompt text for no =" or < or >
                    if (notEmpty(pVal) && (pVal.contains("=\"") || pVal.contains("<") || pVal.contains(">"))) {
                        issueDetail.append( "  Issue prompt invalid contains \">,< or =\" : " + pVal + "\n");
                    }
                        
                }


                /*
                 * Rule: 4.1.1
                 * command_menu   Maximum Length:  65 characters   
                 */
                
                if ((menuName == null ) || (menuName.length()<1 ) || (menuName.length()>MAX_MENU_LENGTH)) {
                        cmdValid = false;
                    issueDetail.append("  Issue Rule 4.1.1: command_menu size > " + MAX_MENU_LENGTH + " for: " + 
                    menuName + " validation, size: " + (menuName == null ? 0 : menuName.length()) + "\n");
                }

                /*
                 * command_title   Maximum Length:  35 characters   Starting character: Uppercase
                 */
                if ((title == null) || (title.length() < 1) || (title.length()>MAX_TITLE_LENGTH)) {
                    cmdValid = false;
                    issueDetail.append ("  Issue Rule 4.2.1: command_title size > " + MAX_TITLE_LENGTH 
                    + "  for: " + title + " validation, size: " + (title == null ? 0 : title.length()) + "\n");
                }
                            
                // The uppercase check also leaves cmdValid unchanged, so, like the
                // prompt-character check, it is printed only together with another failure.
                if ((title != null) && (title.length() > 0) && !title.substring(0,1).matches ("[A-Z]")) {
                    issueDetail.append("  Issue Rule 4.2.1: command_title should start with upper case: " + title);
                }

                /*
                 * command_descr   Maximum Length:  2048 characters
                 * It must contain the keywords Command Summary, Input Requirements, Command Detail and Output Details.
                 */
                if ((descr == null) || (descr.length()<1) || (descr.length()>MAX_DESCR_LENGTH)) {
                    cmdValid = false;
                    issueDetail.append("  Issue Rule 4.3.1: command_descr size > " + MAX_DESCR_LENGTH + " validation, size: " +
                    (descr == null ? 0 : descr.length()) + "\n");
                }



                // All four headings must appear somewhere in the description, in any order,
                // matched case-sensitively.
                if (isEmpty(descr) || !descr.contains(DESCR_PART1) || !descr.contains(DESCR_PART2) || !descr.contains(DESCR_PART4) || !descr.contains(DESCR_PART3)) {
                            cmdValid = false;
                    issueDetail.append("  Issue Rule 4.3.1: command_descr missing: \"" + DESCR_PART1 + "\", \"" + DESCR_PART2 + "\", \"" + DESCR_PART3 + "\", or \"" + DESCR_PART4 + "\".\n");
                }

                /*
                 * Rule 4.4.x for command types
                 */
                if (notEmpty(type) && !type.matches(CMD_TYPE)) {
                            cmdValid = false;
                            issueDetail.append("  Issue Rule 4.4.1:command_type \"" + type + "\" not one of: " + CMD_TYPE + " \n");
                }

                /*
                 * Iterate thru the command's prompts
                 */
                Map pmap = menu.getCommandPrompts(cmd);
                Iterator it = pmap.keySet().iterator();
                numPrompts = 0;
                String pkey = "";
                promptOut = new StringBuilder();
                boolean promptValid = true;
                
                while (it.hasNext()) {
                   promptValid = true;
                   numPrompts++;
                   pkey = (String)it.next();
                   
                   menu.createPromptObj();
                   DaCliMenuObj.Prompt prompt = (DaCliMenuObj.Prompt)pmap.get(pkey);

                   String  varName       = prompt.getInput_variable();
                   String  txt           = prompt.getPrompt_text();
                   String  defVal        = prompt.getInput_default();
                   boolean isReq         = prompt.isRequired();
                   String  vType         = prompt.getValidation_type();

                   /* 
                    * Validate the prompts
                    */
                       if (numPrompts != Integer.parseInt(pkey)) {
                               promptValid = false;
                       promptOut.append("NUM: " + prompts.size());
                           promptOut.append("  Issue Rule 4.5.2 Prompt("+ numPrompts +") where " +
                                   Integer.parseInt(pkey) + " not a number\n");

                   }

                   // A variable name that is empty or contains a digit is flagged; the PREREQ_ and
                   // LOV_ checks below run only inside this branch.
                   if (isEmpty(varName) || varName.matches(".*[0-9].*")) {
                            promptValid = false;
                      promptOut.append("    Issue input_variable (" + varName + ") has a number in it or is empty\n");
                      if (varName.startsWith("PREREQ_") && (!defVal.endsWith("name") ||
                              !defVal.endsWith("value") ||
                              !defVal.endsWith("all"))) {
                              promptValid = false;
                              promptOut.append("    Issue PREREQ input_default ("+ defVal + ") must end with name|value|all\n");
                      }
                      if (varName.startsWith("LOV_") && (!defVal.startsWith("LOV:name:") 
                                   || !defVal.endsWith("LOV:value:")
                                   || !defVal.endsWith("LOV:all:"))) {
                              promptValid = false;
                              commandOut = commandOut;
                              promptOut.append("    Issue LOV input_default ("+ defVal + ") must start with LOV:[name|value|all]:\n");
                      }

                      // Prompt text or variable containing both > and < is allowed for PREREQ/LOV
                      if (varName.contains("PREREQ_") || varName.contains("LOV_")
                              && (!txt.contains(">") || !txt.contains("<"))
                              && (!varName.contains(">") || !varName.contains("<"))) {
                              promptOut.append("    Issue PREREQ/LOV prompt_text (" + txt + ") cannot contain > or <.\n");                                       
                              promptValid = false;
                      }

                }

                          /*
                            prompt_text bounds: (0, 75)
                         */
                    if (isEmpty(txt) || txt.length()>MAX_PROMPT_LENGTH) {
                        promptOut.append("    Issue prompt_text > " + MAX_PROMPT_LENGTH + " in size\n");
                        promptValid = false;

                    }

                    if (!isReq && isReq) {
                        promptOut.append("    Issue - required (" + isReq + ") must be true or false \n");
                        promptValid = false;
                    }

                /* Validation Type (e.g. string) 
                 * 
                 */

                    if (notEmpty(vType) && 
                        !(vType.equals("string") || 
                         vType.equals("integer") || 
                         vType.equals("boolean") || 
                         vType.equals("suggestChoice") ||
                         vType.equals("multichoice") ||
                         vType.equals("password"))) {
                        promptOut.append("    Issue validation_type (" + vType + ") not string or password\n");
                        promptValid = false;
                    }
                                    
                    // For a command whose own checks passed, the command header and its
                    // issueDetail are written before each failing prompt, because the block after
                    // the loop writes the header only for failing commands.
                    if(promptValid == false) {
                             // printout the command name and its issues once
                           if (cmdValid == true) {
                               outBuffer.append("command_menu: " + menuName + "\n" + issueDetail.toString());
                           }
                            outBuffer.append ("  prompt" + pkey + " variable: " + varName + "\n");
                            outBuffer.append (promptOut);
                        
                    }

                }
                             // printout the command name and its issues
               if (cmdValid == false) {
                  outBuffer.append ("command_menu: " + menuName + "\n" + issueDetail.toString());
               }
                
            }
            
        }

       return(outBuffer);
    }


    /**
     * Checks each menu of each file against length, capitalization and help-content rules, and
     * reports only menus that fail at least one check that clears menuOK.
     */
    public StringBuilder validateMenuData (List<String> fileList) throws Exception {
       /*
        * 3.2.1 Menu Name: Maximum Length: 20 characters
            3.2.2 Title: Maximum Length: 60 characters
            3.2.3 Title: Starting Character: Uppercase
            3.4.1 Help Contents: Maximum Length: 1600 characters (4 * 400 characters)
            3.5.1 Help Tag: Maximum Length: 400 characters
        */
		
       int MAX_MENU_NAME = 20;
       int MAX_TITLE_LENGTH = 60;
       int MAX_HELP_LENGTH = 1600;
       int MAX_HELP_TEXT_LENGTH = 400;
       
       String DESCR_PART1 = "Command Summary";
       String DESCR_PART2 = "Input Requirements";
       String DESCR_PART3 = "Output Details";
       String DESCR_PART4 = "Command Detail";
              
       StringBuilder outBuffer = new StringBuilder();
       StringBuilder commandOut = new StringBuilder();
       StringBuilder promptOut = new StringBuilder();
       boolean cmdValid = true;
       boolean filesOK = true;
       
       String fileX = "";
       /*
        * Read in the menu file 
        */

       for (String filePath: fileList) {
           
           boolean fileOK = true;
           boolean menuOK = true;
           
           fileX = new File(filePath).getName();

           outBuffer.append("\nValidating Menu Data in File: " + fileX + "\n#########################################################################\n");

           DaCliMenuObj menu = new DaCliMenuObj(filePath);

           ArrayList<Hashtable> menulist = menu.getMenus();
           String name = "";
           ArrayList prompts = new ArrayList ();

           for (int x=0; x < menulist.size(); x++){

               prompts = new ArrayList ();               
               menuOK = true;
               // commandOut is reset for each menu, so a failing menu reports only its own
               // findings.
               commandOut = new StringBuilder();
               
            /*
                 * menu_name    required    bounds: (0, 20)
                 * menu_title    required    bounds: (0, 60)
                 * menu_text    required    bounds: (0, 1600)
                 * menu_help    required    bounds: (0, 400)
                 */

               Hashtable menu_data = menulist.get(x);
               String menuName = (String)menu_data.get("menu_name");
               String title = (String)menu_data.get("menu_title");
               String help = (String)menu_data.get("menu_text");
               String help_tag = (String)menu_data.get("menu_help");
               // Each menu_map value must split on ':' into exactly two parts whose first part is
               // menu or command, as in "menu:tools". These findings go into commandOut without
               // clearing menuOK, so they appear only when another rule fails for the same menu.
               Map menuMap = DaCliMenuObj.getMenuMapping(menu_data); // get the menu map data so we can validate it
               String menuStr;
               for (String keyId : (Set<String>)menuMap.keySet()) {
                   menuStr = (String)menuMap.get(keyId);
                   String[] items = menuStr.split("[:]");
                   if (items.length != 2) {
                       commandOut.append("   Issue with menu_map: " + keyId + ", value=" + menuStr + "\n"); 
                   }
                   
                   if ((items.length == 2) && ( !"menu".equals(items[0]) && !"command".equals(items[0]))) {
                       commandOut.append("   Issue with menu_map: " + keyId + " must start with \"menu\" or \"command\", found: " +items[0] + "\n"); 
                   }
               }
                
                // menu_name must be 1 to 20 characters long.
                if ((menuName == null ) || (menuName.length()<1 ) || (menuName.length()>MAX_MENU_NAME)) {
                            menuOK = false;
                    commandOut.append("  Issue Rule 3.2.1: menu_name size > " + MAX_MENU_NAME + " for: " + 
                    menuName + " validation, size: " + menuName.length() + "\n");
                }

                if ((title == null) || (title.length() < 1) || (title.length()>MAX_TITLE_LENGTH)) {
                    menuOK = false;
                    commandOut.append ("  Issue Rule 3.2.2: menu_title size > " + MAX_TITLE_LENGTH
                    + "  for: " + title + " validation, size: " + title.length() + "\n");
                }
                            
                if (!title.substring(0,1).matches ("[A-Z]")) {
                    commandOut.append("  Issue Rule 3.2.2: menu_title should start with upper case: " + title);
                }

                // menu_text is bounded to 1 to 1600 characters and menu_help to 1 to 400;
                // menu_help must also contain all four headings.
                if ((help == null) || (help.length()<1) || (help.length()> MAX_HELP_LENGTH)) {
                            menuOK = false;
                    commandOut.append("  Issue Rule 3.4.1: menu_help size > " + MAX_HELP_LENGTH + " validation, size: " +
                    (help == null ? 0 : help.length()) + "\n");
                }

                if ((help_tag == null) || (help_tag.length()<1) || (help_tag.length()> MAX_HELP_TEXT_LENGTH)) {
                            menuOK = false;
                    commandOut.append("  Issue Rule 3.5.1: menu_help size > " + MAX_HELP_TEXT_LENGTH + " validation, size: " +
                    (help_tag == null ? 0 : help_tag.length()) + "\n");
                }

                

                if (isEmpty(help_tag) || !help_tag.contains(DESCR_PART1) || !help_tag.contains(DESCR_PART2) || 
                        !help_tag.contains(DESCR_PART4) || !help_tag.contains(DESCR_PART3)) {
                            menuOK = false;
                    commandOut.append("  Issue Rule 4.3.1: menu_help missing: \"" + DESCR_PART1 + "\", \"" + 
                                      DESCR_PART2 + "\", \"" + DESCR_PART3 + "\", or \"" + DESCR_PART4 + "\".\n");
                }

                       // Only menus with menuOK cleared are reported, with their name followed by
                       // every finding collected for them.
                       if (menuOK == false) {

                           /* 
                            * report the menu with its issues
                            */
                            outBuffer.append ("menu_name: " + menuName  + "\n" + commandOut.toString());
                                                  }

            }

           

        }

       return(outBuffer);
    }


    
}
