/*
 * Wraps JAXP DOM parsing, XPath, XSLT and XML Schema validation in static helpers, and edits an
 * XML menus file that holds menu, commands, categories and header elements. The readers parse a
 * path, URL or string, run an XPath expression and flatten the matches into strings, lists or
 * maps, often grouping consecutive matches into one map per record. Each editor parses the whole
 * file, changes the DOM and writes it back over the same path with an indenting Transformer.
 * Follow-up steps such as renameMenuMapEntries, removeMenuMapEntries and updateHeader run
 * afterwards and reparse the saved file. validateXml and the nested Handler share the static
 * valid, verbose and validatedError fields.
 */
package oracle.sysman.da.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.OcmProperties;
import oracle.sysman.da.model.PropertiesManager;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Nearly every member is static; only getMenuElements, fromNodeList, the protected getNodeValue
 * and the two xsl methods need an instance, and only getMenuElements and the three-argument xsl
 * use the logger.
 */
public class XmlUtils
{

	/**
	 * Set per instance by the initializer below rather than statically, so a subclass logs under
	 * its own class name.
	 */
	private final Logger	logger;

	{
		// getClass() gives the runtime class, so a subclass instance gets a logger named after the
		// subclass, not after XmlUtils.
		logger = Logger.getLogger(getClass().getName());
	}

	/**
	 * Public and mutable, so any caller can switch debugLog output on or off for every thread at
	 * once.
	 */
	public static boolean DEBUG=false;

	/**
	 * Prints to standard output with a "DEBUG:> " prefix only while DEBUG is true; the caller
	 * still builds the message string either way.
	 */
	static void debugLog(String text)
	{
		if(DEBUG)System.out.println("DEBUG:> " + text);
	}


	// start - for schema validation
	private static long startTime = System.currentTimeMillis();
	/**
	 * Result flag of the last validation: validateXml sets it to true before validating, and every
	 * Handler callback or caught exception sets it to false, so it ends false if anything at all
	 * was reported.
	 */
	private static  boolean valid = false;
	/**
	 * Only validateXml assigns this, and only to true, so once a call passes print=true every
	 * later validation also echoes its messages.
	 */
	private static boolean verbose = false;
	/**
	 * Collects messages from every Handler instance; validateXml does not clear it, so messages
	 * from earlier validations stay in it until a caller resets it.
	 */
	public static StringBuffer validatedError = new StringBuffer();


	/**
	 * Receives the parser and validator reports during validateXml; it is registered on both the
	 * SchemaFactory and the Validator, so schema compile problems and document problems land in
	 * the same buffer.
	 */
	public static class Handler extends DefaultHandler
	{
		/**
		 * Counts per Handler instance, so numbering starts at 1 for each validateXml call while
		 * validatedError keeps the entries of earlier calls.
		 */
		int errorCount = 0;

		protected Handler()
		{

		}

		@Override
		public void error(SAXParseException exception) throws SAXException
		{
			errorCount++;
			// Moves each "Invalid content" phrase onto its own indented line so long schema
			// messages read better in the buffer.
			String errorStr = exception.getMessage().replaceAll("Invalid content","\n   Invalid content");
			valid = false;
			validatedError.append("\n" +errorCount +") ERROR MESSAGE: " + errorStr);
			validatedError.append("\n   line_number: " + exception.getLineNumber() +
					" column: "+ exception.getColumnNumber());
			// Only recoverable errors get this HTML line break appended; fatal errors and warnings
			// end without it.
			validatedError.append("</br>");
			// Prints the whole accumulated buffer, not just the new entry, so with verbose on each
			// earlier message is printed again on every later callback.
			if (verbose)
				System.out.println(validatedError.toString());
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException
		{
			errorCount++;
			valid = false;
			validatedError.append("\n" +errorCount +") FATAL MESSAGE: "+ exception.getMessage()+ "\n  CAUSE: " + exception.getCause());
			validatedError.append("\n   line_number: " + exception.getLineNumber() + " column: "+ exception.getColumnNumber());
			if (verbose)
				System.out.println(validatedError.toString());
		}

		/**
		 * Warnings count as failures too, so a document that raises only warnings still makes
		 * validateXml return false.
		 */
		@Override
		public void warning(SAXParseException exception) throws SAXException
		{
			errorCount++;
			valid = false;
			validatedError.append("\n" +errorCount +") WARNING MESSAGE: "+ exception.getMessage()+ "\n  CAUSE: " + exception.getCause());
			validatedError.append("\n   line_number: " + exception.getLineNumber() + " column: "+ exception.getColumnNumber());
			if (verbose)
				System.out.println(validatedError.toString());
		}
	}

	/**
	 * Installed on the Validator by validateXml; returning null for every resource asks the
	 * validator to open each referenced schema or entity itself through its normal URI lookup.
	 */
	public static class Resolver implements LSResourceResolver
	{

		protected Resolver()
		{

		}

		@Override
		public LSInput resolveResource(String type, String namespaceURI,
				String publicId, String systemId, String baseURI)
		{
			return null;
		}

	}

	// end - for schema validation
	public static URL createURL(String fileName) throws Exception
	{
		URL url = null;
		try
		{
			url = new URL(fileName);
		}
		catch (MalformedURLException e)
		{
			//only local files
			File f = new File(fileName);
			try
			{
				String prefix="";
				String p = f.getAbsolutePath();
				String sep = System.getProperty("file.separator");

				if (sep.length() == 1 && Constants.isWindows)
				{
					// Backslashes in the absolute path are turned into forward slashes so the
					// string can be parsed as a URL.
					if(!sep.equals("/"))
						p = p.replaceAll("\\\\","/");
					prefix = "file:///";
					p = prefix + p;
				}
				else
				{
					p = "file://" + p;
				}
				url = new URL(p);
			}
			catch (MalformedURLException e1)
			{
				// Wraps the first MalformedURLException, the one raised by the raw string, not the
				// one raised by the built file URL.
				throw new Exception(e);
			}
		}

		return url;
	}

	/**
	 * use getElements() method instead
	 * @param doc
	 * @param xpath
	 * @return
	 */
	@Deprecated
	public ArrayList getMenuElements(Document doc, String xpath) {
		// Groups consecutive XPath matches into one Hashtable per record. The name of the first
		// match marks where a record starts, so matches menu_name, menu_title, menu_map, menu_name
		// give two maps, the second starting at the second menu_name. The logger used below is the
		// instance field, so this method needs an instance.
		String nodeName = "";
		String nodeValue = "";
		ArrayList arrList  = new ArrayList();
		NodeList nodes  = null;
		Map mp = new Hashtable();
		String lastKeyName = "";
		// A null document returns null, not an empty list.
		if(doc==null)return null;
		try {
			nodes = eval(doc,xpath);
		}  catch (XPathExpressionException e) {
		}

		for (int i=0;i<nodes.getLength();i++)
		{
			try
			{
				nodeName = nodes.item(i).getNodeName();
				if (i==0) lastKeyName = nodeName;

				// Uses only the first child's value, so the text must come first inside each
				// matched element; a match with no children throws NullPointerException, which the
				// catch below logs before going on to the next match.
				nodeValue = nodes.item(i).getChildNodes().item(0).getNodeValue();
				// A repeat of the first match's name closes the current record before the
				// repeating node is stored in the new one.
				if (i > 0 && lastKeyName.equals(nodeName) && mp != null)
				{
					arrList.add((Hashtable) mp);
					mp = new Hashtable();
				}
				if (nodeName != null && nodeValue != null) {
					if (nodeName.equals("menu_map")){
						// When the parts from OsUtils.SplitData number exactly three, the first
						// becomes a lowercased key and the other two are rejoined with a colon:
						// parts B, menu and main store b mapped to menu:main. Any other count
						// drops the entry.
						String [] mpArr = OsUtils.SplitData(nodeValue,"[:]");
						if ((mpArr.length==3))
							mp.put(mpArr[0].toLowerCase(),mpArr[1] + ":" + mpArr[2]);
					}
					else {
						mp.put(nodeName,nodeValue);
					}
				}

			} catch (NullPointerException e) {
				logger.severe("Warning: Syntax error with item count=" + i + " and menu name: " + nodeName + " has no value or is null  : " + e.getCause());
			}
		}
		// add the last mp.put()
		if(mp!=null)arrList.add((Hashtable) mp);
		return arrList;
	}

	/**
	 * @param xmlString
	 * @param xpath
	 * @param key
	 * @param keycount
	 * @return
	 * @throws Exception
	 */
	@Deprecated
	public static Map getXpathMapMap(String xmlString, String xpath,String key, boolean keycount) throws Exception
	{
		// Builds a map from each key node's value to the map of that record's name/value pairs,
		// keeping document order. The string is parsed without namespaces or validation.
		Map mapMap = new LinkedHashMap();
		Map mp = new LinkedHashMap();
		NodeList nodes  = eval(getDocumentFromString(xmlString,false),xpath);
		String nodeName = "";
		String nodeValue = "";
		String keyName="";
		String keyValue="";

		// The loop runs one index past the end; there item() returns null, the
		// NullPointerException is caught, and an empty name and value are stored into the last
		// record.
		for (int i=0;i<=nodes.getLength();i++) {
			nodeName="";
			nodeValue="";
			try
			{
				nodeName = nodes.item(i).getNodeName();
				nodeValue = nodes.item(i).getChildNodes().item(0).getNodeValue();

			}catch (NullPointerException e) {
			}
			// With key "menu_name" and matches menu_name=a, menu_title=A, menu_name=b,
			// menu_title=B and keycount false, the result is a mapped to {menu_name=a,
			// menu_title=A} and b mapped to {menu_title=B, ""=""}. The first record always keeps
			// its key node; later ones keep it only when keycount is true.
			if (i>0 && nodeName.equals(key)){
				mapMap.put(keyValue,mp);
				mp = new LinkedHashMap();
				if(keycount)mp.put(nodeName,nodeValue);
			}
			else mp.put(nodeName,nodeValue);
			// The key value is updated after the previous record was stored, so each record is
			// filed under its own key value, not the next one.
			if(nodeName.equals(key))keyValue=nodeValue;
		}
		// add the last one
		if (mp!=null && keyValue != null)mapMap.put(keyValue,mp);
		return mapMap;
	}

	/**
	 * Parses a local file through getDocument and returns toString() of the last matching node;
	 * the text of that string is whatever the DOM implementation gives, and no matches returns "".
	 */
	@Deprecated
	public static String getXpathValueDom(String xml, String xpath) throws Exception{
		String rc = "";
		try {
			Document document = getDocument(new File(xml));
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpathobj = factory.newXPath();
			XPathExpression expr = xpathobj.compile(xpath);
			NodeList nodes = (NodeList) expr.evaluate(document,XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				rc = nodes.item(i).toString();
			}
		}
		catch (Exception e )
		{
			throw e;
		}
		return rc;
	}
	/**
	 * Maps each match's node name to its first child's value; a repeated name keeps the last
	 * value. Hashtable rejects null values, so a match whose first child is an element, or that
	 * has no children, throws NullPointerException.
	 */
	@Deprecated
	public static Hashtable getXpathMap(String xml, String xpath) throws Exception
	{
		Hashtable xpathMap = new Hashtable();

		String nodeName = "";
		String nodeValue = "";

		NodeList nodes  = eval(getDomDocument(xml),xpath);
		for (int i=0;i<nodes.getLength();i++) {
			nodeValue = nodes.item(i).getChildNodes().item(0).getNodeValue();
			nodeName = nodes.item(i).getNodeName();
			xpathMap.put(nodeName,nodeValue);
		}
		return xpathMap;
	}

	/**
	 * Parses the given file or URL as UTF-8.
	 * @param clp_file
	 * @return Document
	 * @throws Exception
	 */
	public static Document getDomDocument(String clp_file) throws Exception {
		// Goes through createURL, so xml files can be named by URL or by local path. External
		// general and parameter entities are switched off before parsing. Every failure, including
		// a bad path, is wrapped in a plain Exception.
		Document doc = null;
		try {
			URL url = createURL(clp_file);
			DocumentBuilderFactory docBuilderFactory =DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder =docBuilderFactory.newDocumentBuilder();
			// The second argument of DocumentBuilder.parse(InputStream, String) is the system id
			// used to resolve relative references inside the document.
			doc = docBuilder.parse(url.openStream(),"UTF-8");
		} catch (Exception e) {
			throw new Exception(e);
		}
		return doc;
	}

	public static String nodeToString(Node node)
	{
		// Serializes the node with an identity Transformer and no XML declaration; an element, a
		// fragment or a whole document gives its markup as a string.
		StringWriter sw = new StringWriter();
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		}
		catch (TransformerException te)
		{
			// TransformerConfigurationException is a subclass of TransformerException, so both are
			// caught here, and the method returns whatever was written so far, possibly "".
			System.out.println("nodeToString Transformer Exception");
		}
		return sw.toString();
	}

	public static String nodeTypeToString(Node node)
	{

		String type = "";

		// The case numbers are the DOM Node type constants, 1 for ELEMENT_NODE through 12 for
		// NOTATION_NODE; any other code is echoed after "UNKNOWN TYPE".
		switch (node.getNodeType()) {
		case 1: type = "ELEMENT_NODE (1)";
		break;
		case 2: type = "ATTRIBUTE_NODE (2)";
		break;
		case 3: type = "TEXT_NODE (3)";
		break;
		case 4: type = "CDATA_SECTION_NODE (4)";
		break;
		case 5: type = " ENTITY_REFERENCE_NODE (5)";
		break;
		case 6: type = "ENTITY_NODE (6)";
		break;
		case 7: type = "PROCESSING_INSTRUCTION_NODE(7)";
		break;
		case 8: type = "COMMENT_NODE (8)";
		break;
		case 9: type = "DOCUMENT_NODE (9)";
		break;
		case 10: type = "DOCUMENT_TYPE_NODE (10)";
		break;
		case 11: type = "DOCUMENT_FRAGMENT_NODE (11)";
		break;
		case 12: type = "NOTATION_NODE (12)";
		break;
		default:  type = "UNKNOWN TYPE "  + node.getNodeType();
		}
		return type;
	}

	/**
	 * Parses a local file with secure processing enabled. Parser and I/O errors reach the caller
	 * unwrapped, unlike getDomDocument.
	 */
	public static Document getDocument(final File document_file)
			throws FileNotFoundException, ParserConfigurationException,
			IOException, SAXException {

		Document document = null;

		String encoding = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		factory.setFeature(
				XMLConstants.FEATURE_SECURE_PROCESSING, true);

		// As in getDomDocument, the second argument is the system id for relative references, not
		// an encoding.
		document = factory.newDocumentBuilder().parse(new FileInputStream(document_file),"UTF-8");

		return document;
	}

	/**
	 * Parses XML held in a string, encoding it to UTF-8 bytes first. NS_AWARE switches namespace
	 * awareness and DTD validation on or off together. A null NS_AWARE fails on unboxing inside
	 * the try and comes back wrapped like any parse error.
	 */
	public static Document getDocumentFromString(final String document_string, Boolean NS_AWARE) throws Exception
	{
		Document document = null;
		InputStream inStream = null;
		String encoding = null;

		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

			factory.setNamespaceAware(NS_AWARE);
			factory.setValidating(NS_AWARE);


			inStream = new ByteArrayInputStream( document_string.getBytes("UTF-8") );


			document =factory.newDocumentBuilder().parse(inStream);
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}

		return document;
	}
	/**
	 * Returns the root element of a file parsed by getDocumentBuilder, or null when anything
	 * fails, so null covers both a missing file and malformed XML.
	 */
	public static Element getDocumentElement(final File xml_file)
			throws Exception {

		try {
			Document document = getDocumentBuilder().parse(xml_file);

			return document.getDocumentElement();

		} catch (Exception exception) {

		}

		return null;
	}

	/**
	 * Builds a non-validating parser with secure processing that drops comments and merges CDATA
	 * sections into adjacent text. Each call makes a new factory, so callers may use the returned
	 * builder freely.
	 */
	public static DocumentBuilder getDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = null;

		try {
			factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

			factory.setIgnoringComments(true);
			factory.setCoalescing(true);
			factory.setIgnoringElementContentWhitespace(true);
			factory.setValidating(false);

			return factory.newDocumentBuilder();

		} catch (Exception exception) {
			// Only the message is passed on to the new Exception.
			throw new Exception(exception.getMessage());
		}
	}

	/**
	 * Maps the elements of the given XML file using createMap().
	 *
	 * @param filename
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> mapXmlElements(final String filename)
			throws Exception {
		// Parses the file with getDocument and flattens everything under the root element through
		// createMap.
		return createMap(getDocument(new File(filename))
				.getDocumentElement());
	}

	/**
	 * @param node
	 * @return
	 */
	public static Map<String, String> createMap(Node node)
	{
		// Flattens the children of node into one map, recursing through elements that have element
		// children. Each child's attributes are stored by local name, and a leaf whose first child
		// is text is stored with its text content. Keys are not qualified, so later duplicates
		// overwrite earlier ones: under root a holding b with id 1 and text x, then c holding b
		// with text y, the result is {id=1, b=y}. The attributes of node itself are not included.
		Map<String, String> childAndTextContent = new HashMap<String, String>();
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node current = nodeList.item(i);
			// Whitespace text nodes between elements have no attributes, no element children and
			// no first child, so they fall through every branch and add nothing.
			if (current.hasAttributes())
			{
				for (int attrIdx = 0; attrIdx < current.getAttributes().getLength(); attrIdx++)
				{
					Node attr =  current.getAttributes().item(attrIdx);
					String name = (attr.getLocalName() != null ? attr.getLocalName() : attr.getNodeName());
					childAndTextContent.put(name, attr.getTextContent());
				}
			}
			if (hasElementChild(current))
			{
				// The recursive result is merged with putAll, so a deeper element of the same name
				// replaces a value stored earlier at this level.
				childAndTextContent.putAll(createMap(current));
			} else if (current.getFirstChild() != null && current.getFirstChild().getNodeType() == Node.TEXT_NODE)
			{
				String name = (current.getLocalName() != null ? current.getLocalName() : current.getNodeName());
				childAndTextContent.put(name, current.getTextContent());
			}
		}
		return childAndTextContent;
	}

	/**
	 * Only element children count; text, comments and CDATA do not make a node non-leaf.
	 */
	private static boolean hasElementChild(Node n)
	{
		NodeList children = n.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
				return true;
		}
		return false;
	}

	/**
	 * Builds an XPath string literal that can hold any quote characters. Without an apostrophe it
	 * wraps in single quotes; without a double quote it wraps in double quotes; otherwise it
	 * splits at each apostrophe, so a'b"c becomes concat('a',"'",'b"c').
	 */
	private static String xpathLiteral(String value)
	{
		if (value.indexOf('\'') < 0) return "'" + value + "'";
		if (value.indexOf('"') < 0) return "\"" + value + "\"";
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * can use getNodesFromXpath() instead
	 * @param doc
	 * @param expression
	 * @return
	 * @throws XPathExpressionException
	 */
	public static NodeList eval(final Document doc, final String expression)
			throws XPathExpressionException {
		// Compiles and runs the expression against the document with a fresh XPath and no
		// namespace context, so only unprefixed names can match. An expression that does not yield
		// a node set throws XPathExpressionException.
		XPath xPath = XPathFactory.newInstance().newXPath();
		return (NodeList) xPath.compile(expression).evaluate(doc,
				XPathConstants.NODESET);
	}

	/**
	 * Asks getXpathAttributes for at most one value, so the loop sees at most one entry; "" means
	 * no matched node carried the attribute.
	 */
	public static String getXpathAttribute(Document doc, String xpath, String attribute) throws XPathExpressionException{
		String val = "";
		try {
			List<String> values = getXpathAttributes(doc,xpath,attribute,1);
			Iterator<String> itr = values.iterator();
			while (itr.hasNext()) {
				val = itr.next();
			}
		} catch ( XPathExpressionException e) {
			throw e;
		}
		return val;
	}
	/**
	 *
	 * @param doc
	 * @param xpath
	 * @param attrName
	 * @param max
	 * @return
	 * @throws XPathExpressionException
	 */
	public static  List<String> getXpathAttributes(Document doc, String xpath, String attrName, int max) throws XPathExpressionException{
		// Collects the named attribute's value from matched nodes in document order. Each matched
		// node is treated as an element, because getAttributes() is dereferenced directly. A max
		// of 0 means no limit.
		String val = "";
		ArrayList<String>arrList = new ArrayList<String>();
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpathobj = factory.newXPath();
			debugLog("Using Xpath: " + xpath);
			XPathExpression expr = xpathobj.compile(xpath);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			debugLog("Nodes matching: " + nodes.getLength());
			// The limit counts values collected, not nodes visited: with max=2 and five matches
			// where only the third, fourth and fifth carry the attribute, the third and fourth
			// values are returned.
			if(max==0||max>nodes.getLength())max=nodes.getLength();
			for (int i = 0; i < nodes.getLength() && arrList.size() < max; i++) {
				if(nodes.item(i)!=null)
				{
					debugLog("Element: " + nodes.item(i).getNodeName());
					if(nodes.item(i).getAttributes().getNamedItem(attrName)!=null)
					{
						debugLog("Matched attr: " + attrName);
						debugLog(" ... ATT: " + nodes.item(i).getAttributes().getNamedItem(attrName).getNodeValue());
						arrList.add(nodes.item(i).getAttributes().getNamedItem(attrName).getNodeValue());
					}
				}
			}
		}
		catch ( XPathExpressionException e) {
			throw e;
		}
		return arrList;
	}

	/**
	 * Use getElements() instead
	 *
	 * @param nodes
	 * @return
	 */
	@Deprecated
	public List<Map<String, String>> fromNodeList(NodeList nodes)
	{
		// Turns each node into a map from its element children's names to their text content,
		// including text of deeper descendants; a repeated child name keeps the last value. A null
		// list gives an empty list.
		List<Map<String, String>> nodeMapList = new ArrayList<Map<String, String>>();
		int nodeLen = nodes != null ? nodes.getLength() : 0;
		for (int i = 0; i < nodeLen; i++)
		{
			NodeList elementChildren = nodes.item(i).getChildNodes();
			Map<String, String> elementMap = new HashMap<String, String>();
			for (int j = 0; j < elementChildren.getLength(); j++)
			{
				Node elementChild = elementChildren.item(j);
				if (elementChild.getNodeType() == Node.ELEMENT_NODE)
					elementMap.put(elementChild.getNodeName(),
							elementChild.getTextContent());
			}
			nodeMapList.add(elementMap);
		}
		return nodeMapList;
	}


	/**
	 *
	 * @param xml
	 * @param xpath
	 * @return
	 * @throws Exception
	 */
	@Deprecated
	public static List<String> getElementsXpath(String xml, String xpath) throws Exception {
		// Parses through getDomDocument, so xml may be a URL or a local path.
		try{
			return getElementsXpath(getDomDocument(xml),xpath);
		}catch (Exception e){
			throw e;
		}
	}
	/**
	 * This is similar to getXpathValue but can use xpath predicate
	 * to get multiple values. use getXpathValueArrayList() as alternative
	 *
	 * @param doc
	 * @param xpath0
	 * @return
	 * @throws Exception
	 */
	@Deprecated
	public static List<String> getElementsXpath(Document doc,  String xpath0) throws Exception {
		// Returns getTextContent() of every match in document order, so an element yields all its
		// descendant text joined and an attribute match yields its value.
		String nodeValue = "";
		List<String> arrList = new ArrayList<String>();
		try{
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile(xpath0);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				debugLog("NODE >> " + nodeToString(nodes.item(i)));
				nodeValue = nodes.item(i).getTextContent();
				arrList.add(nodeValue);
			}
		}catch (XPathExpressionException e){
			throw e;
		}
		return arrList;
	}


	/**
	 * Parses through getDomDocument and keeps only the last match's first-child value; with three
	 * menu_title matches the third title is returned, and no matches returns "". A match without
	 * children throws NullPointerException.
	 */
	public static String getXpathValue(String xml, String xpath)  throws Exception
	{
		String rc = "";
		NodeList nodes  = eval(getDomDocument(xml),xpath);

		int max = nodes.getLength();
		for (int i=0;i<max;i++) {
			rc = nodes.item(i).getChildNodes().item(0).getNodeValue();
		}
		return rc;
	}

	/**
	 * Replaces one menu element of the menus file with a new one built from request parameters,
	 * writes the file, then renames menu_map references and rewrites the header if the request
	 * asks for it. The old menu must exist: with no match, item(0) is null and the next call
	 * throws.
	 */
	public static void callXMLSnippetWrite(HttpServletRequest request,
			String xmlMenusFilePath, String currentMenu, List<String> p_menu_map_vals)
					throws TransformerConfigurationException, TransformerException,
					IOException, SAXException
					{
		Enumeration          p_name     = null;
		// Selects the children of the menu whose menu_name equals currentMenu; xpathLiteral lets
		// the name contain quotes.
		String               xpath_exp1 = "/menus/menu[menu_name="+xpathLiteral(currentMenu)+"]/*";
		int                  oldCtrl=0;
		Date                 date=new Date();
		String p_old_name           = request.getParameter("p_old_name");
		String p_old_header_title   = request.getParameter("p_old_header_title");
		String p_header_title       = request.getParameter("p_header_title");
		boolean p_header_available  = Boolean.parseBoolean(request.getParameter("p_header_available"));

		//check for old name
		if(p_old_name != null && !"".equalsIgnoreCase(p_old_name) && !currentMenu.equalsIgnoreCase(p_old_name))

		{
			xpath_exp1 = "/menus/menu[menu_name="+xpathLiteral(p_old_name.trim())+"]/*";
			oldCtrl=1;
		}

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder =
					docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));

			DOMSource domSource = new DOMSource(doc);

			XPathFactory factory = XPathFactory.newInstance();
			XPath        xpath   = factory.newXPath();
			XPathExpression expr = xpath.compile(xpath_exp1);
			NodeList nodes       = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			// The parent of the first selected child is the menu element itself, and its parent is
			// the element the menu is taken out of.
			Node     nodeOld     = nodes.item(0).getParentNode();
			Node     node        = nodeOld.getParentNode();

			node.removeChild(nodeOld);
			p_name = request.getParameterNames();

			Element element    = doc.createElement("menu");
			Element menuName   = null;
			Element menuTitle  = null;
			Element menuText   = null;
			Element menuHelp   = null;

			// Children are added in the order getParameterNames returns the parameters, and only
			// for parameters present in the request. menu_text and menu_help go into CDATA
			// sections so markup in them is stored verbatim.
			while(p_name.hasMoreElements())
			{
				String p_name_str    = (String)p_name.nextElement();

				if(p_name_str.equalsIgnoreCase("p_menu_name"))
				{
					menuName   = doc.createElement("menu_name");
					menuName.setTextContent(request.getParameter("p_menu_name"));
					element.appendChild(menuName);
				}
				if(p_name_str.equalsIgnoreCase("p_menu_title"))
				{
					menuTitle  = doc.createElement("menu_title");
					menuTitle.setTextContent(request.getParameter("p_menu_title"));
					element.appendChild(menuTitle);
				}
				if(p_name_str.equalsIgnoreCase("p_menu_text"))
				{
					menuText   = doc.createElement("menu_text");
					menuText.appendChild(doc.createCDATASection(request.getParameter("p_menu_text")));
					element.appendChild(menuText);
				}

				if(p_name_str.equalsIgnoreCase("p_menu_help"))
				{
					menuHelp   = doc.createElement("menu_help");
					menuHelp.appendChild(doc.createCDATASection(request.getParameter("p_menu_help")));
					element.appendChild(menuHelp);
				}
			}

			// Each menu_map value is trimmed and stored as its own element after the other
			// children.
			for(int i=0; i<p_menu_map_vals.size(); i++)
			{
				Element menuMap = doc.createElement("menu_map");
				menuMap.setTextContent(p_menu_map_vals.get(i).toString().trim());
				element.appendChild(menuMap);
			}

			// The main menu goes back before the first remaining menu element so it stays first;
			// any other menu goes before the first commands element. If no such element exists,
			// insertBefore with a null reference appends at the end.
			if("main".equalsIgnoreCase(currentMenu))
				node.insertBefore(element, doc.getElementsByTagName("menu").item(0));
			else
				node.insertBefore(element, doc.getElementsByTagName("commands").item(0));	

			Comment commentElement = doc.createComment("Updated: menu "
					+ currentMenu + " on " + date.toString());
			// The update comment becomes the first child of the first menus element.
			NodeList list = doc.getElementsByTagName("menus");
			list.item(0).insertBefore(commentElement,
					list.item(0).getFirstChild());

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			// Writes the edited document over the source file; the rename and header steps below
			// parse this saved version.
			transformer.transform(domSource, consoleResult);

			if(oldCtrl==1) // update menu-maps
			{
				Comment commentElement_old = doc.createComment("Updated: renamed "
						+ p_old_name + " to " + currentMenu
						+ " on " + date.toString());
				list.item(0).insertBefore(commentElement_old,
						list.item(0).getFirstChild());

				// Rewrites every menu_map value that refers to the old menu name.
				renameMenuMapEntries(p_old_name, currentMenu, "menu", xmlMenusFilePath);
			}

			// parseBoolean returns false for a missing parameter, so the header is only rewritten
			// when the request sends p_header_available=true.
			if(p_header_available)
				updateHeader(request, p_header_title, p_old_header_title, xmlMenusFilePath);

		}
		catch (ParserConfigurationException e)
		{
			// Parser setup and XPath failures are rethrown as SAXException; I/O and transform
			// failures pass through under the declared types.
			throw new SAXException("I/O error: " +e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new SAXException("I/O error: " +e.toString(),e);
		}
					}

	/**
	 * Updates one category in place: finds it by id, or by p_old_name when that differs, sets its
	 * id to currentCat and replaces the text of its title and description children from
	 * p_cat_title and p_cat_desc. The category must have at least one child element, since the
	 * lookup selects its children.
	 */
	public static void saveCategory(HttpServletRequest request,
			String xmlMenusFilePath, String currentCat) throws SAXException
			{
		String               header_xpath       = "//category[@id="+xpathLiteral(currentCat)+"]/*";
		String               old_cat_name       = request.getParameter("p_old_name");
		boolean              is_cat_renamed     = false;

		if(old_cat_name != null && !"".equalsIgnoreCase(old_cat_name) && !currentCat.equalsIgnoreCase(old_cat_name))
		{
			header_xpath = "//category[@id="+xpathLiteral(old_cat_name)+"]/*";
			is_cat_renamed = true;
		}

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);          

		try {
			Document doc = null;
			DocumentBuilder documentBuilder = docFactory.newDocumentBuilder();
			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			DOMSource domSource = new DOMSource(doc);
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();            
			XPathExpression expr = xpath.compile(header_xpath);
			NodeList nodeList = (NodeList)expr.evaluate(doc,XPathConstants.NODESET);
			Node     node = null;
			// The parent of the first selected child is the category element, so its id attribute
			// is always present here.
			Node     parentNode = nodeList.item(0).getParentNode();

			if(parentNode != null &&
					parentNode.getAttributes() != null)
				parentNode.getAttributes().getNamedItem("id").setNodeValue(currentCat);

			for(int i=0; i<nodeList.getLength(); i++)
			{
				node = nodeList.item(i);
				if(node != null)
				{
					// Only children named title or description, compared ignoring case, are
					// changed; any other children are left as they are.
					if(node.getNodeName() != null &&
							"title".equalsIgnoreCase(node.getNodeName()))
						node.setTextContent(request.getParameter("p_cat_title"));
					else
						if(node.getNodeName() != null &&
						"description".equalsIgnoreCase(node.getNodeName()))
							node.setTextContent(request.getParameter("p_cat_desc"));
				}
			}           
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			StreamResult consoleResult = new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);
		}
		catch(ParserConfigurationException pce) {
			throw new SAXException("SaveCategory error: " + pce.toString(),pce);
		}
		catch (XPathExpressionException e)
		{
			throw new SAXException("SaveCategory error: " +e.toString(),e);
		}
		catch (SAXException e)
		{
			throw new SAXException("SaveCategory error: " +e.toString(),e);
		}
		catch (IOException e)
		{
			throw new SAXException("SaveCategory error: " +e.toString(),e);
		}
		catch (TransformerConfigurationException e)
		{
			throw new SAXException("SaveCategory error: " +e.toString(),e);
		}
		catch (TransformerException e)
		{
			throw new SAXException("SaveCategory error: " +e.toString(),e);
		}
			}

	/**
	 * Replaces the header element of the menus file with one rebuilt from request parameters, and
	 * puts a dated comment before it. Called by callXMLSnippetWrite after that method has saved
	 * the file, so it works on the saved version.
	 */
	private static void updateHeader(HttpServletRequest request, String cur_title,
			String old_title, String xmlMenusFilePath) throws SAXException
			{
		String               header_xpath       = "";
		Enumeration          p_name             = null;

		// The old title is used for lookup only when a non-empty new title differs from it
		// ignoring case; otherwise the current title is. old_title must not be null whenever
		// cur_title is non-empty.
		if(cur_title != null && !"".equalsIgnoreCase(cur_title) && !old_title.equalsIgnoreCase(cur_title))
			header_xpath = "/menus/header[@title='"+old_title+"']";
		else
			header_xpath = "/menus/header[@title='"+cur_title+"']";

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder = docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			Date date = new Date();

			DOMSource domSource = new DOMSource(doc);
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile(header_xpath);
			NodeList nodeList = (NodeList)expr.evaluate(doc,XPathConstants.NODESET);
			// The parent of the matched header is the element into which the rebuilt header is
			// placed again.
			Node     node = nodeList.item(0).getParentNode();

			node.removeChild(nodeList.item(0));
			Element rootHeader = doc.createElement("header");
			rootHeader.setAttribute("title", cur_title);
			Element reqTargets = doc.createElement("required_targets");
			reqTargets.setAttribute("name",request.getParameter("p_req_targets"));
			rootHeader.appendChild(reqTargets);
			p_name = request.getParameterNames();
			Element reqComponent = null;
			while(p_name.hasMoreElements())
			{
				String p_name_str = (String)p_name.nextElement();
				String node_id = "";
				// The component index is the last character of the parameter name only:
				// p_req_component_key3 reads p_req_component_key3 and p_req_component_value3, and
				// p_req_component_key12 would read the entries ending in 2.
				if(p_name_str.contains("p_req_component_key"))
				{
					node_id = p_name_str.substring(p_name_str.length()-1, p_name_str.length());
					reqComponent = doc.createElement("required_component");
					reqComponent.setAttribute("name", request.getParameter("p_req_component_key"+node_id));
					reqComponent.setAttribute("version", request.getParameter("p_req_component_value"+node_id));
					rootHeader.appendChild(reqComponent);
				}
			}
			// The new header becomes the first child and the comment is then inserted before it,
			// so the comment ends up first.
			node.insertBefore(rootHeader, node.getFirstChild());
			Comment commentElement = doc.createComment("Updated header on " + date.toString());
			node.insertBefore(commentElement,
					node.getFirstChild());

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);

		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException("I/O error: " +e.toString(),e);
		}
		catch (SAXException e)
		{
			throw new SAXException("I/O error: " +e.toString(),e);
		}
		catch (IOException e)
		{
			throw new SAXException("I/O error: " +e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new SAXException("I/O error: " +e.toString(),e);
		}
		catch (TransformerConfigurationException e)
		{
			throw new SAXException("I/O error: " +e.toString(),e);
		}
		catch (TransformerException e)
		{
			throw new SAXException("I/O error: " +e.toString(),e);
		}
			}

	/**
	 * Removes every menu_map element whose value refers to the given category and name, then
	 * writes the file even if nothing was removed. Failures are only printed, so callers carry on
	 * after a failed cleanup.
	 */
	private static void removeMenuMapEntries(String category, String name, String xmlMenusFilePath)
	{
		// contains() is a case-sensitive substring test, so ":menu:db" also matches "B:menu:db2";
		// the field check below narrows this down.
		String mapNode_xpath = "//menu_map[contains(text(),':"+category+":"+name+"')]";
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder = docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			DOMSource domSource = new DOMSource(doc);
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile(mapNode_xpath);
			NodeList nodeList = (NodeList)expr.evaluate(doc,XPathConstants.NODESET);
			String txtContent = "";
			String[] txtContent_arr = null;

			for(int i=0; i<nodeList.getLength(); i++)
			{
				txtContent = nodeList.item(i).getTextContent();
				if(txtContent != null)
					txtContent_arr = txtContent.split(":");

				// Each matched value must have at least three colon-separated fields; the third
				// must equal name ignoring case, so "B:menu:db2" is kept when name is "db".
				if(txtContent_arr[2] != null  && txtContent_arr[2].equalsIgnoreCase(name))
					nodeList.item(i).getParentNode().removeChild(nodeList.item(i));
			}

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
		}
		catch (TransformerConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (TransformerException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Renames references in menu_map values: each value containing ":category:old_key" whose third
	 * field equals old_key ignoring case is rewritten with cur_key, so "B:menu:old" becomes
	 * "B:menu:new". Failures are only printed.
	 */
	private static void renameMenuMapEntries(String old_key, String cur_key, String category, String xmlMenusFilePath)
	{
		String mapNode_xpath = "//menu_map[contains(text(),"+xpathLiteral(":"+category+":"+old_key)+")]";
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder = docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			DOMSource domSource = new DOMSource(doc);
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile(mapNode_xpath);
			NodeList nodeList = (NodeList)expr.evaluate(doc,XPathConstants.NODESET);
			String txtContent = "";
			String[] txtContent_arr = null;

			for(int i=0; i<nodeList.getLength(); i++)
			{
				txtContent = nodeList.item(i).getTextContent();
				if(txtContent != null)
					txtContent_arr = txtContent.split(":");

				if(txtContent_arr[2] != null  && txtContent_arr[2].equalsIgnoreCase(old_key))
					nodeList.item(i).setTextContent(txtContent_arr[0]+":"+txtContent_arr[1]+":"+cur_key);
			}

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
		}
		catch (TransformerConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (TransformerException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes the menu whose menu_name equals currentMenu, saves, then strips menu_map entries
	 * pointing at it. The second step reparses the saved file, so it must run after the transform.
	 * The menu must exist and have child elements, or item(0) is null and the next call throws.
	 */
	public static void deleteMenuFromMenus(String xmlMenusFilePath,
			String currentMenu) throws TransformerConfigurationException,
			TransformerException
			{
		String xpath_exp1 = "/menus/menu[menu_name='"+currentMenu+"']/*";

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder =
					docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			DOMSource domSource = new DOMSource(doc);
			XPathExpression expr = xpath.compile(xpath_exp1);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			Node nodeOld = nodes.item(0).getParentNode();
			Node node = nodeOld.getParentNode();
			node.removeChild(nodeOld);

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);

			removeMenuMapEntries("menu", currentMenu, xmlMenusFilePath);
		}
		catch (ParserConfigurationException e)
		{
			throw new TransformerException("deleteMenuFromMenus: " +e.toString(),e);
		}
		catch (SAXException e)
		{
			throw new TransformerException("deleteMenuFromMenus: " +e.toString(),e);
		}
		catch (IOException e)
		{
			throw new TransformerException("deleteMenuFromMenus: " +e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new TransformerException("deleteMenuFromMenus: " +e.toString(),e);
		}
			}

	/**
	 * Same flow as deleteMenuFromMenus for a command found by its command_menu value, followed by
	 * removing menu_map entries of category "command".
	 */
	public static void deleteCommandFromMenus(String xmlMenusFilePath,
			String commandMenu) throws TransformerConfigurationException,
			TransformerException
			{
		String xpath_exp1 = "/menus/commands/command[command_menu='"+commandMenu+"']/*";

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder =
					docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			DOMSource domSource = new DOMSource(doc);
			XPathExpression expr = xpath.compile(xpath_exp1);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			Node nodeOld = nodes.item(0).getParentNode();
			Node node = nodeOld.getParentNode();
			node.removeChild(nodeOld);

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);

			removeMenuMapEntries("command", commandMenu, xmlMenusFilePath);
		}
		catch (ParserConfigurationException e)
		{
			throw new TransformerException("deleteCommandFromMenus: " + e.toString(),e);
		}
		catch (SAXException e)
		{
			throw new TransformerException("deleteCommandFromMenus: " +e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new TransformerException("deleteCommandFromMenus: " +e.toString(),e);
		}
		catch (IOException e)
		{
			throw new TransformerException("deleteCommandFromMenus: " + e.toString(),e);
		}
			}

	/**
	 * @param xmlMenusFilePath
	 * @param categoryId
	 * @throws SAXException
	 */
	public static void deleteCategory (String xmlMenusFilePath,
			String categoryId) throws SAXException
			{
		// Removes the category whose id attribute matches. The lookup selects the category's
		// children, so a category with no child elements cannot be found and item(0) is then null.
		String xpath_exp1 = "//category[@id='"+categoryId+"']/*";

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder =
					docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			DOMSource domSource = new DOMSource(doc);

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile(xpath_exp1);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			Node nodeOld = null;
			Node node = null;

			// evaluate with NODESET returns a list, possibly empty, so this test only passes an
			// empty result on to item(0).
			if(nodes != null)
			{
				nodeOld = nodes.item(0).getParentNode();
				if(nodeOld != null)
				{
					node = nodeOld.getParentNode();
					node.removeChild(nodeOld);
				}
			}

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException("deleteCategory: "+e.toString(),e);
		}
		catch (SAXException e)
		{
			throw new SAXException("deleteCategory: " + e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new SAXException("deleteCategory: " +e.toString(),e);
		}
		catch (TransformerConfigurationException e)
		{
			throw new SAXException("deleteCategory: " +e.toString(),e);
		}
		catch (TransformerException e)
		{
			throw new SAXException("deleteCategory: " +e.toString(),e);
		}
		catch (IOException e)
		{
			throw new SAXException("deleteCategory: " + e.toString(),e);
		}
			}

	/**
	 * Appends a deep copy of the named menu at the end of its parent and renames the copy to
	 * currentMenu + "_COPY".
	 */
	public static void duplicateMenu(String xmlMenusFilePath,
			String currentMenu) throws TransformerConfigurationException,
			TransformerException
			{
		String xpath_exp1 = "/menus/menu[menu_name='"+currentMenu+"']/*";

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder =
					docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			DOMSource domSource = new DOMSource(doc);
			XPathExpression expr = xpath.compile(xpath_exp1);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			Node nodeOld = nodes.item(0).getParentNode();
			Node nodeCopy = nodeOld.cloneNode(true);

			// Index 1 relies on the file's indentation: with a whitespace text node before
			// menu_name, item(0) is that text and item(1) is menu_name, so menu x gets the copy
			// name x_COPY. Without that leading whitespace node, item(1) is a different child.
			nodeCopy.getChildNodes().item(1).setTextContent(currentMenu +"_COPY");
			Node node = nodeOld.getParentNode();
			node.appendChild(nodeCopy);

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);
		}
		catch (ParserConfigurationException e)
		{
			throw new TransformerException("duplicateMenu: " + e.toString(),e);
		}
		catch (SAXException e)
		{
			throw new TransformerException("duplicateMenu: " +e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new TransformerException("duplicateMenu: " + e.toString(),e);
		}
		catch (IOException e)
		{
			throw new TransformerException("duplicateMenu: " + e.toString(),e);
		}
			}

	/**
	 * Same as duplicateMenu for a command, with the copy's second child node, command_menu in an
	 * indented file, set to commandMenu + "_COPY".
	 */
	public static void duplicateCommand(String xmlMenusFilePath,
			String commandMenu) throws TransformerConfigurationException,
			TransformerException
			{
		String xpath_exp1 = "/menus/commands/command[command_menu='"+commandMenu+"']/*";

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder =
					docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			DOMSource domSource = new DOMSource(doc);
			XPathExpression expr = xpath.compile(xpath_exp1);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			Node nodeOld = nodes.item(0).getParentNode();
			Node nodeCopy = nodeOld.cloneNode(true);

			nodeCopy.getChildNodes().item(1).setTextContent(commandMenu +"_COPY");
			Node node = nodeOld.getParentNode();
			node.appendChild(nodeCopy);

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);
		}
		catch (ParserConfigurationException e)
		{
			throw new TransformerException("duplicateCommand: " +e.toString(),e);
		}
		catch (SAXException e)
		{
			throw new TransformerException("duplicateCommand: " + e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new TransformerException("duplicateCommand: " + e.toString(),e);
		}
		catch (IOException e)
		{
			throw new TransformerException("duplicateCommand: " + e.toString(),e);
		}
			}

	/**
	 * @param map
	 * @param xmlMenusFilePath
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static void createNewMenu(Map map, String xmlMenusFilePath)
			throws TransformerConfigurationException, TransformerException,
			SAXException, IOException
			{
		// Adds a new menu before the commands element. map holds String[] values as a servlet
		// parameter map does, and p_menu_name, p_menu_title, p_menu_text and p_menu_help must all
		// be present or the casts throw NullPointerException.
		String xpath_exp1 = "/menus/*";

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);
		Date date=new Date();

		try
		{
			Document doc = null;

			DocumentBuilder documentBuilder =
					docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			DOMSource domSource = new DOMSource(doc);

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			XPathExpression expr = xpath.compile(xpath_exp1);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			// The first child element of the root is taken only to reach its parent, the root
			// menus element, where the menu is inserted.
			Node nodeOld = nodes.item(0);
			Node node = nodeOld.getParentNode();
			Element menu = doc.createElement("menu");
			Element menuName = doc.createElement("menu_name");
			Element menuTitle = doc.createElement("menu_title");
			Element menuText = doc.createElement("menu_text");
			Element menuHelp = doc.createElement("menu_help");
			String currentMenu = ((String[]) map.get("p_menu_name"))[0];

			//replace spaces when found
			if(currentMenu.contains(" "))//replace spaces for menu name
				currentMenu = currentMenu.replaceAll(" ","_");

			menuName.setTextContent(currentMenu);
			menuTitle.setTextContent(((String[]) map.get("p_menu_title"))[0]);
			menuText.appendChild(doc.createCDATASection(((String[]) map.get("p_menu_text"))[0]));
			menuHelp.appendChild(doc.createCDATASection(((String[]) map.get("p_menu_help"))[0]));

			// Every new menu gets two menu_map entries pointing at main, appended M first and then
			// B.
			Element mm_B = doc.createElement("menu_map");
			mm_B.setTextContent("B:menu:main");
			Element mm_M = doc.createElement("menu_map");
			mm_M.setTextContent("M:menu:main");

			menu.appendChild(menuName);
			menu.appendChild(menuTitle);
			menu.appendChild(menuText);
			menu.appendChild(menuHelp);
			menu.appendChild(mm_M);
			menu.appendChild(mm_B);

			node.insertBefore(menu, doc.getElementsByTagName("commands").item(0));
			Comment commentElement = doc.createComment("Updated: added new menu "
					+ currentMenu + " on " + date.toString());
			// The comment is inserted as the root's first child, ahead of everything else.
			node.insertBefore(commentElement, node.getFirstChild());

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);
		}
		catch (ParserConfigurationException e)
		{
			throw new TransformerException("createNewMenu: " + e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new TransformerException("createNewMenu: " + e.toString(),e);
		}
			}

	public static void createNewMenu(HttpServletRequest request,
			String xmlMenusFilePath) throws TransformerConfigurationException,
			TransformerException, SAXException, IOException
			{
		// getParameterMap supplies String[] values, which is the shape the Map overload casts to.
		createNewMenu(request.getParameterMap(), xmlMenusFilePath);
			}

	public static void createNewCategory(Map map, String xmlMenusFilePath)
			throws TransformerConfigurationException, TransformerException,
			SAXException, IOException
			{
		// Adds a category built from p_cat_id, p_cat_title and p_cat_desc, all of which must be in
		// the map.
		String               xpath_exp1 = "/menus/categories/*";
		String               parentCat  = "";
		boolean              isSubCat   = true;

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);
		String cat_id = ((String[]) map.get("p_cat_id"))[0];

		// A dotted id names a nested category: for "2.3.1" the parent is "2.3" and the new
		// category is appended at the end of that parent. Without a dot, isSubCat stays true and
		// the new category goes first under the categories element.
		if(cat_id.indexOf(".") != -1)
		{
			parentCat = cat_id.substring(0, cat_id.lastIndexOf("."));
			xpath_exp1 = "//category[@id='"+parentCat+"']/*";
			isSubCat = false;
		}

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder =
					docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			DOMSource domSource = new DOMSource(doc);

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			XPathExpression expr = xpath.compile(xpath_exp1);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			// Either way the target container must already have a child element, since the XPath
			// selects children and item(0) is used to reach the container.
			Node nodeOld = nodes.item(0);
			Node node = nodeOld.getParentNode();
			Element category = doc.createElement("category");
			Element catTitle = doc.createElement("title");
			Element catDesc = doc.createElement("description");

			category.setAttribute("id", ((String[]) map.get("p_cat_id"))[0]);
			catTitle.setTextContent(((String[]) map.get("p_cat_title"))[0]);
			catDesc.appendChild(doc.createCDATASection(((String[]) map.get("p_cat_desc"))[0]));

			category.appendChild(catTitle);
			category.appendChild(catDesc);

			if(isSubCat)
				node.insertBefore(category, node.getFirstChild());
			else
				node.appendChild(category);

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);
		}
		catch (ParserConfigurationException e)
		{
			throw new TransformerException("createNewCategory: " + e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new TransformerException("createNewCategory: " + e.toString(),e);
		}
			}

	public static void createNewCategory(HttpServletRequest request,
			String xmlMenusFilePath) throws TransformerConfigurationException,
			TransformerException, SAXException, IOException
			{
		createNewCategory(request.getParameterMap(), xmlMenusFilePath);
			}

	public static void createNewCommand(Map map, String xmlMenusFilePath)
			throws TransformerConfigurationException, TransformerException,
			SAXException, IOException
			{
		// Appends a command built from map values to the commands element; p_command_menu,
		// p_command_title, p_command_descr, p_command_type, p_command_prompt1, p_command_platform1
		// and p_command_args1 must all be present.
		String               xpath_exp1 = "/menus/commands/*";

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder =
					docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			DOMSource domSource = new DOMSource(doc);

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			XPathExpression expr = xpath.compile(xpath_exp1);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			Node nodeOld = nodes.item(0);
			Node node = nodeOld.getParentNode();
			Element command = doc.createElement("command");
			Element command_menu = doc.createElement("command_menu");
			Element command_title = doc.createElement("command_title");
			Element command_descr = doc.createElement("command_descr");
			Element command_type= doc.createElement("command_type");
			doc.createElement("tmpNode");
			Element command_args2 = null;
			command_menu.setTextContent(((String[]) map.get("p_command_menu"))[0]);
			command_title.setTextContent(((String[]) map.get("p_command_title"))[0]);
			String desc = ((String[]) map.get("p_command_descr"))[0];

			// An empty description is replaced by a fixed placeholder text; a non-empty one goes
			// into a CDATA section.
			if(desc != null && !"".equalsIgnoreCase(desc))
				command_descr.appendChild(doc.createCDATASection(desc));
			else
				command_descr.setTextContent("Enter command description");

			command_type.setTextContent(((String[]) map.get("p_command_type"))[0]);

			String command_prompt1 = ((String[]) map.get("p_command_prompt1"))[0];
			// The prompt element is created only when the value contains "|", and it is appended
			// before any other child, so it comes first inside the command.
			if(command_prompt1 != null && !"".equalsIgnoreCase(command_prompt1) &&
					command_prompt1.contains("|"))
			{
				Element command_prompt = doc.createElement("command_prompt1");
				command_prompt.appendChild(doc.createCDATASection(command_prompt1));
				command_prompt.setAttribute("type", "string");
				command_prompt.setAttribute("validation_match", "");
				command_prompt.setAttribute("required", "false");
				command.appendChild(command_prompt);
			}

			String platform = ((String[]) map.get("p_command_platform1"))[0];
			// Platform "ALL", in any case, gives a plain command_args element; any other value is
			// appended to the element name, so "linux" gives command_args_linux.
			if(platform != null && !"".equalsIgnoreCase(platform) &&
					"ALL".equalsIgnoreCase(platform))
				command_args2 = doc.createElement("command_args");
			else
				command_args2 = doc.createElement("command_args_"+platform);

			String command_arg = ((String[]) map.get("p_command_args1"))[0];
			// An empty argument gets the placeholder text "No Argument Value"; a non-empty one is
			// stored as CDATA.
			if(command_arg != null && !"".equalsIgnoreCase(command_arg))
				command_args2.appendChild(doc.createCDATASection(command_arg));
			else
				command_args2.setTextContent("No Argument Value");

			command.appendChild(command_menu);
			command.appendChild(command_title);
			command.appendChild(command_descr);
			command.appendChild(command_type);
			command.appendChild(command_args2);

			node.appendChild(command);

			Date date=new Date();
			Comment commentElement = doc.createComment("Updated: added new command "
					+ ((String[]) map.get("p_command_menu"))[0] + " on " + date.toString());
			NodeList list = doc.getElementsByTagName("menus");
			list.item(0).insertBefore(commentElement,
					list.item(0).getFirstChild());
			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);
		}
		catch (ParserConfigurationException e)
		{
			throw new TransformerException("createNewCommand: " + e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new TransformerException("createNewCommand: " + e.toString(),e);
		}
			}

	public static void createNewCommand(HttpServletRequest request,
			String xmlMenusFilePath) throws TransformerConfigurationException,
			TransformerException, SAXException, IOException
			{                
		createNewCommand(request.getParameterMap(), xmlMenusFilePath);
			}

	/**
	 * Returns the children of the named command as local name to first-child value, printing each
	 * pair as a table row. No match gives an empty table; a child with no content throws
	 * NullPointerException.
	 */
	public static Hashtable getCommand(String xmlMenusFilePath,
			String command_id) throws TransformerConfigurationException,
			TransformerException, SAXException, IOException
			{
		Hashtable rootSubNodes = new Hashtable();
		String xpath_exp1 = "/menus/commands/command[command_menu='"+command_id+"']/*";
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder =
					docFactory.newDocumentBuilder();

			// Reading Menu XML Chunk
			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			XPathExpression expr = xpath.compile(xpath_exp1);
			NodeList rootNodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			Node subNode;
			String name, value;

			int max= rootNodes.getLength();
			for (int k=0; k<max; k++)
			{
				subNode = rootNodes.item(k);
				if (subNode!=null)
				{
					// The parser is namespace aware, so element nodes have a local name here.
					if (subNode.getLocalName() != null)
					{
						name = subNode.getLocalName();
						value = subNode.getFirstChild().getNodeValue();
						rootSubNodes.put(name, value);

						// print a table header before the first element
						if ("command_menu".equals(name))
						{
							System.out.printf("%-20s %-80s %n", "element_name", "element_value");
							System.out.println("---------------------------------------------------------------------------");
						}
						System.out.printf("%-20s %-80s %n", name, value);                                   
					}

				}
			}
		}
		catch (ParserConfigurationException e)
		{
			throw new TransformerException("getCommand: " + e.toString(),e);
		}
		catch (SAXException e)
		{
			throw new TransformerException("getCommand: " +e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new TransformerException("getCommand: " +e.toString(),e);
		}
		catch (IOException e)
		{
			throw new TransformerException("getCommand: " +e.toString(),e);
		}
		return rootSubNodes;
			}

	public static void saveCommand(HttpServletRequest request, String xmlMenusFilePath,
			String currentCommand) throws TransformerConfigurationException,
			TransformerException, SAXException, IOException
			{
		// Rebuilds one command from request parameters: the existing command, found by
		// currentCommand or by a differing p_old_name, is removed and a new one is appended at the
		// end of the commands element. The command must exist or item(0) is null and the next call
		// throws.
		String               xpath_exp1 = "/menus/commands/command[command_menu="+xpathLiteral(currentCommand)+"]/*";
		Enumeration          p_name     = null;
		boolean              is_rename  = false;
		String               old_name   = request.getParameter("p_old_name");

		//check for old name
		if(old_name != null && !"".equalsIgnoreCase(old_name) && !currentCommand.equalsIgnoreCase(old_name))
		{
			xpath_exp1 = "/menus/commands/command[command_menu="+xpathLiteral(old_name.trim())+"]/*";
			is_rename = true;
		}

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(true);

		try
		{
			Document doc = null;
			DocumentBuilder documentBuilder =
					docFactory.newDocumentBuilder();

			doc = documentBuilder.parse(new File(xmlMenusFilePath));
			DOMSource domSource = new DOMSource(doc);

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			XPathExpression expr = xpath.compile(xpath_exp1);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			Node nodeOld = nodes.item(0).getParentNode();
			Node node = nodeOld.getParentNode();

			node.removeChild(nodeOld);
			p_name               = request.getParameterNames();
			String new_prompt_name    = "";
			int i=1;

			Element command       = doc.createElement("command");
			Element command_menu  = doc.createElement("command_menu");
			command_menu.setTextContent(request.getParameter("p_command_menu"));
			Element command_title = doc.createElement("command_title");
			command_title.setTextContent(request.getParameter("p_command_title"));
			Element command_descr = doc.createElement("command_descr");
			command_descr.setTextContent(request.getParameter("p_command_descr"));
			Element command_type = doc.createElement("command_type");
			command_type.setTextContent(request.getParameter("p_command_type"));
			Element command_args = null;
			Element command_prompt = null;
			Element category_id = null;

			// menu, title, description and type always come first, in this order, whatever order
			// the parameters arrive in.
			command.appendChild(command_menu);
			command.appendChild(command_title);
			command.appendChild(command_descr);
			command.appendChild(command_type);

			String prompt_type        = "";
			String prompt_valid_match = "";
			String prompt_optional    = "";

			StringBuffer sb = new StringBuffer();

			while(p_name.hasMoreElements())
			{
				String p_name_str = (String)p_name.nextElement();

				// "p_command_prompt" is sixteen characters, so p_command_prompt2 gives element
				// command_prompt2 and number 2, which reads p_command_prmpt_type2,
				// p_prmpt_valid_match2 and p_command_prmpt_req2. A name with no digits after the
				// prefix fails in parseInt. The type and required parameter names spell prmpt, so
				// they do not match this test themselves.
				if(p_name_str.contains("p_command_prompt"))
				{
					new_prompt_name = p_name_str.substring(2, p_name_str.length());
					int prompt_num = Integer.parseInt(p_name_str.substring(16, p_name_str.length()));
					prompt_type = request.getParameter("p_command_prmpt_type"+prompt_num);
					prompt_valid_match = request.getParameter("p_prmpt_valid_match"+prompt_num);
					if(prompt_valid_match == null || "".equalsIgnoreCase(prompt_valid_match))
						prompt_valid_match = "";
					prompt_optional = request.getParameter("p_command_prmpt_req"+prompt_num);

					command_prompt = doc.createElement(new_prompt_name);
					command_prompt.setTextContent(request.getParameter(p_name_str));
					command_prompt.setAttribute("type", prompt_type);
					command_prompt.setAttribute("validation_match", prompt_valid_match);
					command_prompt.setAttribute("required", prompt_optional);
					command.appendChild(command_prompt);
				}

				// Values of every cmd_cat_id parameter are joined with trailing commas; the comma
				// after the last value is cut off below, so a and b give "a,b".
				if(p_name_str.contains("cmd_cat_id"))
				{
					sb.append(request.getParameter(p_name_str)).append(",");
				}

				// i starts at 1 and ends one past the number of platform parameters, so the loop
				// below runs once per platform index.
				if(p_name_str.contains("p_command_platform"))
				{
					i++; //page is with the 1 at start
				}
			}

			// The whole condition comes down to sb being non-empty, since split always returns at
			// least one element.
			if(sb != null && sb.length() > 0 && sb.toString() != null && sb.toString().split(",") != null &&
					sb.toString().split(",").length >= 1)
			{
				String categories = sb.toString();
				String attr_value = categories.substring(0, categories.length()-1);
				category_id = doc.createElement("category_id");
				category_id.setTextContent(attr_value);
				command.appendChild(category_id);
			}

			// For index k a non-empty platform p gives command_args_p from p_command_args_p
			// followed by k; an empty one gives command_args from p_command_args followed by k.
			// Both fall back to p_command_args_new followed by k. With p_command_platform1=linux
			// and an empty p_command_platform2, this reads p_command_args_linux1 and
			// p_command_args2.
			for(int k=1; k<i; k++)
			{
				String platform = request.getParameter("p_command_platform"+k);
				if(platform != null && !"".equalsIgnoreCase(platform))
				{
					String com_args = request.getParameter("p_command_args_"+platform+k);
					if(com_args == null || "".equalsIgnoreCase(com_args))
						com_args = request.getParameter("p_command_args_new"+k);

					command_args = doc.createElement("command_args_"+platform);
					command_args.setTextContent(com_args);
					command.appendChild(command_args);
				}
				else
				{
					String com_args = request.getParameter("p_command_args"+k);
					if(com_args == null || "".equalsIgnoreCase(com_args))
						com_args = request.getParameter("p_command_args_new"+k);

					command_args = doc.createElement("command_args");
					command_args.setTextContent(com_args);
					command.appendChild(command_args);
				}
			}
			node.appendChild(command);

			TransformerFactory transformerFactory =
					TransformerFactory.newInstance();
			Transformer transformer     =
					transformerFactory.newTransformer();
			StreamResult consoleResult  =
					new StreamResult(new File(xmlMenusFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, consoleResult);

			// References are renamed only after the command is saved, because renameMenuMapEntries
			// reparses the file.
			if(is_rename)
				renameMenuMapEntries(old_name, currentCommand, "command", xmlMenusFilePath);
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException("saveCommand: " +e.toString(),e);
		}
		catch (XPathExpressionException e)
		{
			throw new SAXException("saveCommand: " +e.toString(),e);
		}
			}

	/**
	 *
	 * @param xmlPath
	 * @param xpath
	 * @return
	 * @throws Exception
	 */
	@Deprecated
	public static ArrayList getXpathList(String xmlPath, String xpath) throws Exception{
		// The cast holds because the Document overload of getElementsXpath builds its result as an
		// ArrayList.
		ArrayList arrList  = new ArrayList();
		arrList = (ArrayList) getElementsXpath(xmlPath, xpath);
		return arrList;
	}
	/**
	 *
	 * @param doc
	 * @param xpath
	 * @return
	 * @throws Exception
	 */
	public static  ArrayList getXpathValueArrayList(String doc, String xpath)  throws Exception
	{
		// Collects each match's first-child value in document order; the list can hold nulls for
		// matches whose first child is an element, and a match with no children throws
		// NullPointerException.
		String nodeName = "";
		NodeList nodes  = eval(getDomDocument(doc),xpath);
		ArrayList arrList  = new ArrayList();

		int max = nodes.getLength();
		for (int i=0;i<max;i++) {
			arrList.add(nodes.item(i).getChildNodes().item(0).getNodeValue());
		}
		return arrList;
	}

	/**
	 *
	 * @param xmlPath
	 * @param xpath
	 * @param namespaceAware
	 * @return
	 * @throws Exception
	 */
	public static NodeList getNodesFromXpath(String xmlPath,String xpath,Boolean namespaceAware) throws Exception
	{
		// Parses a path or URL through createURL with the requested namespace awareness and
		// external entities switched off, then returns the matched nodes; the nodes keep their
		// document reachable. Checked exceptions are wrapped in a plain Exception.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(namespaceAware);

		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(createURL(xmlPath).openStream());
			XPath xpathI = XPathFactory.newInstance().newXPath();
			XPathExpression expr = xpathI.compile(xpath);
			NodeList nodes = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			return nodes;

		} catch (ParserConfigurationException e) {
			throw new Exception(e);
		} catch (SAXException e) {
			throw new Exception(e);
		} catch (IOException e) {
			throw new Exception(e);
		} catch (XPathExpressionException e) {
			throw new Exception(e);
		}
	}

	/**
	 * Wraps a NodeList as a List of nodes.
	 * @param nodeList
	 * @return List<Node>
	 */
	public static List<Node> list(final NodeList nodeList)
	{
		// Returns a read-only List view rather than a copy: size and get read the NodeList on
		// every call, so a live list such as one from getElementsByTagName reflects later DOM
		// changes. add and set throw UnsupportedOperationException, as AbstractList does by
		// default.
		return new AbstractList<Node>()
		{
			@Override public int size()
			{
				return nodeList.getLength();
			}
			public Node nodeAt(final int index)
			{
				final Node node = nodeList.item(index);
				// NodeList.item returns null past the end, so this converts that into the
				// exception the List contract requires.
				if (node == null)
					throw new IndexOutOfBoundsException();
				return node;
			}
			@Override public Node get(final int index)
			{
				return nodeAt(index);
			}
		};
	}

	/**
	 * Matches by tag name including any prefix, "*" matching all, over all descendants in document
	 * order; the result is a live view through list().
	 */
	public static List<Node> getElementsByTagName(final Element element, final String localName)
	{
		return list(element.getElementsByTagName(localName));
	}

	/**
	 * Finds the first node whose name equals tag ignoring case and returns its first text child;
	 * if that node has no text child the search continues with later nodes, and "" means nothing
	 * matched.
	 */
	protected String getNodeValue(String tag, NodeList nodes) {
		for ( int x = 0; x < nodes.getLength(); x++ ) {
			Node child = nodes.item(x);
			if (child.getNodeName().equalsIgnoreCase(tag))
			{
				NodeList children = child.getChildNodes();
				for ( int y = 0; y < children.getLength(); y++ )
				{
					Node data = children.item(y);
					if ( data.getNodeType() == Node.TEXT_NODE )
					{
						return data.getNodeValue();
					}
				}
			}
		}
		return "";
	}

	/**
	 * Returns the first TEXT_NODE child, which may be whitespace only. CDATA children have a
	 * different node type and are skipped, so CDATA-only content gives "" unless the parser merged
	 * it into text.
	 */
	public static String getNodeValue( Node node ) {
		NodeList childNodes = node.getChildNodes();
		for ( int x = 0; x < childNodes.getLength(); x++ ) {
			Node data = childNodes.item(x);
			if ( data.getNodeType() == Node.TEXT_NODE )
				return data.getNodeValue();
		}
		return "";
	}

	/**
	 * filterByEmpty = unused
	 * blnMod11 = also keeps entries with empty values when true
	 * @param xmlPath
	 * @param xPath
	 * @param filterByEmpty
	 * @param blnMod11
	 * @return Map in array List
	 */
	public static ArrayList getElements(String xmlPath, String xPath, boolean filterByEmpty, boolean blnMod11) {
		// Groups matches into one LinkedHashMap per record, as getMenuElements does, but keys each
		// value as parent name plus "_" plus node name, so menu_name under menu becomes
		// "menu_menu_name". Values are trimmed first-child values; filterByEmpty is not read.
		// Progress lines are printed to standard output.
		String nodeName = "";
		String nodeValue = "";
		ArrayList arrList  = new ArrayList();
		NodeList nodes  = null;
		Map mp = new LinkedHashMap();
		String lastKeyName = "";

		try {
			// The document is parsed without namespace awareness, and every exception from parsing
			// or XPath is dropped here.
			nodes = getNodesFromXpath(xmlPath,xPath,false);
		} catch (IOException e) {
		} catch (Exception e) {
		}

		int max= nodes.getLength();
		for (int i=0; i < max; i++)
		{
			String parentNodeName="";
			nodeName = nodes.item(i).getNodeName();
			if (nodes.item(i).getParentNode() != null) {
				parentNodeName = nodes.item(i).getParentNode().getNodeName().toString();
			}
			if (i==0) {
				lastKeyName = nodeName;
			}

			// the first child or its value may be missing
			if (nodes.item(i).getChildNodes().item(0) != null) {
				if (nodes.item(i).getChildNodes().item(0).getNodeValue() != null) {
					nodeValue = (nodes.item(i).getChildNodes().item(0).getNodeValue()).trim();
				}
				else nodeValue = "";
			}
			else nodeValue = "";

			if (nodeValue.length() >0 && true)
			{
				System.out.println("### " + nodeName + "=" + nodeValue);
			}

			// A repeat of the first match's name starts a new record, so the first matched name
			// must begin every record.
			if (i > 0 && lastKeyName.equals(nodeName) && mp != null)
			{
				arrList.add(mp);
				mp = new LinkedHashMap();
			}

			// Empty values are stored only when blnMod11 is true; otherwise the key is left out of
			// that record.
			if (nodeName != null && nodeValue != null && (nodeValue.length() >0 || blnMod11)) {
				mp.put(parentNodeName + "_"+ nodeName,nodeValue);
			}
		}

		// Unlike getMenuElements, an empty trailing map is not added, so no matches gives an empty
		// list.
		if(mp!=null && mp.size()>0) {
			arrList.add(mp);
			System.out.println("## adding last Map to arrList(): mp.get(name):  " + mp.get(nodeName));
		}

		System.out.println("RETURN SIZE: " + arrList.size());
		return arrList;
	}

	/**
	 *
	 * @param xmlPath
	 * @param xpath
	 * @param keycount
	 * @return
	 * @throws Exception
	 */
	public static Map getXpathMapKey(String xmlPath, String xpath, int keycount) throws Exception
	{
		// Numbers the matches in groups of keycount and keys each value by node name plus group
		// number. With keycount 4 and matches target, version, tool, toolArgs, target, the keys
		// are target1, version1, tool1, toolArgs1, target2. keycount 0 throws ArithmeticException,
		// and a name repeated within one group keeps the last value.
		Map mp = new LinkedHashMap();

		String nodeName = "";
		String nodeValue = "";

		NodeList nodes = getNodesFromXpath(xmlPath,xpath,false);
		int counter=0;
		int max= nodes.getLength();
		for (int i=0;i<max;i++) {
			nodeValue = nodes.item(i).getChildNodes().item(0).getNodeValue();
			if (i%keycount==0) {
				counter++;
			}
			mp.put(nodes.item(i).getNodeName() + "" + counter, nodeValue);
		}
		return mp;
	}

	/**
	 * Prints the attributes of every element in the document.
	 * @param doc
	 */
	@Deprecated
	public static  void printElementAttributes(Document doc) {
		// "*" selects every element in document order; each tag name is printed, followed by its
		// attributes on one line.
		NodeList nl = doc.getElementsByTagName("*");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			System.out.println(e.getTagName() + ":");
			NamedNodeMap map = e.getAttributes();
			if (map != null) {
				for (int j = 0; j < map.getLength(); j++) {
					Node att = map.item(j);
					String name = att.getNodeName();
					String value = att.getNodeValue();
					System.out.print(" " + name + " = " + value);
				}
			}
			System.out.println();
		}
	}

	/**
	 * Prints the attributes of every element in the list.
	 * @param nl
	 */
	@Deprecated
	public static  void printElementAttributes(NodeList nl) {
		// Every node in the list must be an element, since each is cast to Element.
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			System.out.println(e.getTagName() + ":");
			NamedNodeMap map = e.getAttributes();
			if (map != null) {
				for (int j = 0; j < map.getLength(); j++) {
					Node att = map.item(j);
					String name = att.getNodeName();
					String value = att.getNodeValue();
					System.out.print(" " + name + " = " + value);
				}
			}
			System.out.println();
		}
	}
	/**
	 * Prints the attributes of the elements with the given tag name.
	 * @param doc
	 */
	@Deprecated
	public static void printElementAttributes(Document doc, String tagName) {
		// Only elements with the given tag name are printed, one attribute per line.
		NodeList nl = doc.getElementsByTagName(tagName);
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			System.out.println(e.getTagName() + ":");
			NamedNodeMap map = e.getAttributes();
			if (map != null) {
				for (int j = 0; j < map.getLength(); j++) {
					Node att = map.item(j);
					String name = att.getNodeName();
					String value = att.getNodeValue();
					System.out.println(" " + name + "=" + value);
				}
			}
			System.out.println();
		}
	}

	/**
	 * Prints the node name and attributes and returns them as space-separated name=value pairs,
	 * such as "id=1 type=x"; the node must be an element. Pair order is the NamedNodeMap order,
	 * which may differ from the order in the file.
	 */
	@Deprecated
	public static String getNodeAttributesToString(Node node) {
		StringBuffer sb = new StringBuffer();
		Element e = (Element) node;
		NamedNodeMap map = e.getAttributes();
		System.out.println(node.getNodeName() + ":");
		if (map != null) {
			for (int j = 0; j < map.getLength(); j++) {
				Node att = map.item(j);
				String name = att.getNodeName();
				String value = att.getNodeValue();
				System.out.println(" " + name + "=" + value);
				if (j == 0) {
					sb.append(name+"="+value);
				} else  {
					sb.append(" " + name+"="+value);
				}
			}
		}
		return sb.toString();
	}


	/**
	 * Flattens target data from every element in document order into keys of the form
	 * TARGET.n.<rest>. Each Target element increases n, so the elements that follow are filed
	 * under the latest Target; elements before the first Target use n = 0.
	 */
	public static Map getTargetsPropertiesFromXml(Document doc)
	{
		NodeList nl = doc.getElementsByTagName("*");
		int targetCtrl=0;
		Map mp = new LinkedHashMap();
		String preName="";
		String tmpName="";
		String name = "",value = "";
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			NamedNodeMap map = e.getAttributes();
			if ("Target".equals(e.getTagName())) {
				targetCtrl++;
			}
			if (map != null) {
				for (int j = 0; j < map.getLength(); j++)
				{
					Node att = map.item(j);
					name = att.getNodeName();
					value = att.getNodeValue();
					if ("Target".equals(e.getTagName()))
					{
						if (j==0) {
							tmpName=value;
							mp.put("TARGET." + targetCtrl + "." + name,value);
						}else {
							tmpName+=("." + value);
							mp.put("TARGET." + targetCtrl + "." + name,value);
						}
					}
					// A Property's VALUE attribute is keyed by the value of the attribute visited
					// just before it, so a Property whose NAME is Port and whose VALUE is 1521
					// gives TARGET.1.PROPERTY.Port = 1521 when NAME is visited first. preName
					// carries across elements, so if VALUE is visited first the key comes from the
					// previous element's last attribute.
					if ("Property".equals(e.getTagName()) && "VALUE".equals(name)){
						mp.put("TARGET." + targetCtrl + ".PROPERTY." + preName,value);
					}

					// MEMBER OF
					if ("MemberOf".equals(e.getTagName()) && ("TYPE".equals(name) || "NAME".equals(name) || "ASSOCIATION".equals(name))){
						mp.put("TARGET." + targetCtrl + ".MemberOf." + name,value);
					}

					//AssocTargetInstance
					if ("AssocTargetInstance".equals(e.getTagName()) && ("ASSOCIATION_NAME".equals(name) || "ASSOC_TARGET_TYPE".equals(name) || "ASSOC_TARGET_NAME".equals(name))){
						mp.put("TARGET." + targetCtrl + ".AssocTargetInstance." + name,value);
					}

					preName=value;
				}

			}
		}
		return mp;

	}

	/**
	 * @param document
	 * @param tagName
	 * @param containsOperation = "startswith", "endswith", "contains"
	 * @param value
	 * @return
	 */
	public static List getElementAttributes(Document document, String tagName, String containsOperation, String value)
	{
		// Lists every attribute of the elements with the given tag as "tag.attribute=value" and
		// filters the strings. When containsOperation and value are both null every item is kept;
		// otherwise the operation picks the test, and an unknown operation keeps nothing. Because
		// the tag name leads the string, "startswith" with "Target.NAME" keeps "Target.NAME=db1".
		// A null document returns an empty list.
		List arrList = new ArrayList();
		String xpath_exp1 = "";
		if(document==null)return arrList;

		NodeList nl = document.getElementsByTagName(tagName);
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			String tName = e.getTagName();
			NamedNodeMap map = e.getAttributes();
			if (map != null) {
				for (int j = 0; j < map.getLength(); j++) {
					Node att = map.item(j);
					String name = att.getNodeName();
					String val = att.getNodeValue();
					String item = tName + "." + name + "=" + val;

					if ((containsOperation == null && value == null) || (containsOperation == "" || value == "")
							)
					{
						arrList.add(item);
					} else {
						if ("startswith".equals(containsOperation) && item.startsWith(value)){
							arrList.add(item);
						} else if ("endswith".equals(containsOperation) && item.endsWith(value)){
							arrList.add(item);
						} else if ("contains".equals(containsOperation) && item.indexOf(value)>=0) {
							arrList.add(item);
						}
					}
				}
			}
		}
		return arrList;
	}


	/**
	 * Passes null operation and value, which keeps every attribute of the matching elements.
	 */
	public static List getElementAttributes(Document document, String tagName) {
		return getElementAttributes(document,tagName,null,null);
	}

	/**
	 * @param xmlToParse - the whole path to xml
	 * @param tagName - the xml tags where attributes exist
	 * @param containsOperation - 3 options are startswith, endswith or contains
	 * @param value - text to match according to containsOperation option
	 * @return - the list of matched
	 * @throws Exception - for NPE,IO exception
	 */
	public static List getElementAttributes(String xmlToParse, String tagName, String containsOperation, String value) throws Exception{
		// Parses through getDomDocument, so xmlToParse may be a URL or a local path.
		return getElementAttributes(getDomDocument(xmlToParse),tagName,containsOperation,value);
	}
	/**
	 * @param xmlToParse
	 * @param tagName
	 * @return
	 * @throws Exception
	 */
	public static List getElementAttributes(String xmlToParse, String tagName) throws Exception {
		Document d = getDomDocument(xmlToParse);
		if(d == null)return new ArrayList();
		return getElementAttributes(d,tagName,null,null);
	}

	/**
	 * Compiles the stylesheet through Templates, transforms the XML file into a string and, if
	 * StringUtils.notEmpty accepts pathToFile, also writes the result there with
	 * OsUtils.writeFile. The string is returned even when writing fails; a write failure is only
	 * logged. Missing files, stylesheet errors and transform errors are printed and give "".
	 */
	public String xsl(String pathToXml, String pathToXsl, String pathToFile)
	{
		TransformerFactory tfactory = null;
		Transformer transformer = null;
		StringWriter outputWriter = null;
		String preo="";
		String buf = "";
		try {
			tfactory = TransformerFactory.newInstance();
			outputWriter = new StringWriter();
			StreamResult output = new StreamResult(outputWriter);
			StreamSource xsl = new StreamSource(new FileInputStream(
					pathToXsl));
			transformer = tfactory.newTemplates(xsl).newTransformer();
			StreamSource xml = new StreamSource(new FileInputStream(pathToXml));
			transformer.transform(xml, output);
			buf = outputWriter.toString();
			if (buf != null && StringUtils.notEmpty(pathToFile)) {
				try {
					OsUtils.writeFile(pathToFile, buf);
				} catch (IOException e) {
					logger.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
				}
			}

		} catch (FileNotFoundException fnfe) {
			System.out.println("ERROR: file name found: xml: " + pathToXml + ", or xsl: " + pathToXsl);
		} catch (TransformerConfigurationException tce) {
			System.out.println("ERROR: transformation issue using xml: " + pathToXml + ", or xsl: " + pathToXsl);
		} catch (TransformerException tr) {
			// Only the error position is printed, and only when the exception carries a locator.
			SourceLocator srcLoc = tr.getLocator();
			if (srcLoc != null)
			{
				int column = srcLoc.getColumnNumber();  // character column
				int line = srcLoc.getLineNumber();
				System.err.println("TransformerException ERROR: in col: " + column + " line: " + line);
			}
		}
		return buf;
	}
	/**
	 * Transforms XML held in a string with a stylesheet file and returns the output; a stylesheet
	 * that fails to compile returns "" without any message.
	 */
	public static String xslStrings(String xmlSource, String xslSheet)
	{
		String rc = "";
		try{
			StringReader xmlStringReader = new StringReader(xmlSource);
			StringWriter stringWriter = new StringWriter();

			TransformerFactory tfactory = TransformerFactory.newInstance();
			Transformer transformer = tfactory.newTransformer(new StreamSource(new File(xslSheet)));

			transformer.transform(new StreamSource(xmlStringReader),new StreamResult(stringWriter));
			rc= stringWriter.toString();
		} catch (TransformerConfigurationException tce) {
		} catch (TransformerException tr) {
			SourceLocator srcLoc = tr.getLocator();
			if (srcLoc != null)
			{
				int column = srcLoc.getColumnNumber();  // character column
				int line = srcLoc.getLineNumber();
				System.err.println("TransformerException ERROR: in col: " + column + " line: " + line);
			}
		}
		return rc;
	}
	/**
	 * Sends the output to a new temporary .html file and returns the transformed text, not the
	 * file path. If the temporary file cannot be created, rc is still null, so the returned text
	 * ends in "null".
	 */
	public String xsl(String xml, String xsl)
	{
		String rc = null;
		File outputFile = null;

		try {
			outputFile = File.createTempFile("daxmlXslTmp", ".html");
			rc = outputFile.getAbsolutePath();
		} catch (IOException e) {
			return "ERROR: Unable to create temp file " + rc;
		}
		String result = xsl(xml, xsl, rc);
		System.out.println("XSL TRANSFORM PROCESSING: " + rc);
		return result;
	}

	@Deprecated
	public static String lookupTargetCollection()
	{
		// If the properties report that mode, a fixed profile string is returned before any file
		// is read.
		PropertiesManager          props = PropertiesManager.getInstance();
		OcmProperties targetXml   = new OcmProperties();
		String                     targets = targetXml.getTargetXmlFile();
		String                     result = "";

		String toolArgs="";
		String target="host";
		String xpath="";

		boolean isExaData = props.isExaData();
		if (isExaData) {
			return "run_profile=Exadata_Assessment";
		}
		//:if targets is oracle_database or listener then DB-Assessment else Host
		List arrList = props.getTargetsList();
		System.out.println("Total targets arrayList: " + arrList.size());
		Object option = "";
		for (int i=0; i < arrList.size();i++) {
			option = arrList.get(i);
			if (option.equals("oracle_database") || option.equals("oracle_listener")){
				target="oracle_database";
			}
		}
		// Selects the target, version, tool and toolArgs elements that sit beside the chosen
		// target text; XPath returns the union in document order, which is what lets
		// getXpathMapKey group them in fours.
		xpath = ("/*//target[text() = \""+target+"\"]|/*//version[../target/text() = \""+target+"\"]|/*//tool[../target/text() = \""+target+"\"]|/*//toolArgs[../target/text() = \""+target+"\"]");

		Map mp;
		try {
			// The relative path goes through createURL's local-file branch, so it resolves against
			// the process's working directory.
			mp = getXpathMapKey("./menus/da_collection_map.xml",xpath,4);
			// Exactly four entries mean one matching entry, whose toolArgs1 is returned directly.
			if (mp != null && mp.size() == 4) {
				result = (String) mp.get("toolArgs1");
			}	else if (mp != null && mp.size() > 4){
				int ctr=0;
				String k,v;

				// With several entries, the versionN value must be a prefix of "11.x": version
				// "11" or "11.x" selects toolArgsN, while "12" selects nothing. Only the first
				// three groups are checked, and a later match overwrites an earlier one.
				String tset="11.x";
				Iterator it           =  mp.keySet().iterator();
				while ( it.hasNext() ) {
					k = (String) it.next();
					v = (String) mp.get(k);
					System.out.println("KEY: " + k + "=" + v);
					if (k.equals("version1") && tset.startsWith(v)){
						result = (String) mp.get("toolArgs1");
					}else if (k.equals("version2") && tset.startsWith(v)){
						result = (String) mp.get("toolArgs2");
					}else if (k.equals("version3") && tset.startsWith(v)){
						result = (String) mp.get("toolArgs3");
					}

				}
			}
		} catch (Exception e) {
			// Any failure is printed and the method returns "".
			System.out.println("e " + e);
		}
		return result;
	}

	/**
	 * Keeps only characters in the ranges XML 1.0 allows and drops the rest; null or empty input
	 * returns "". Because each char is tested on its own, surrogate halves fall outside every
	 * range and are dropped, so characters above U+FFFF do not survive.
	 */
	public static String cleanInValidXMLCharacters(String text) {
		StringBuilder xmlCleaned = new StringBuilder();
		String returnValue = "";
		if (text != null && !"".equals(text)){
			for (int i = 0; i < text.length(); i++) {
				char character = text.charAt(i);
				if (character == 0x9 ||
						character == 0xA ||
						character == 0xD ||
						(character >= 0x20 && character <= 0xD7FF) ||
						(character >= 0xE000 && character <= 0xFFFD) ||
						(character >= 0x10000 && character <= 0x10FFFF)) {
					xmlCleaned.append(character);
				}
			}
			returnValue = xmlCleaned.toString();
		}
		return returnValue;
	}
	public static void exit(int status,String msg)
	{
		System.out.println(msg);
	}

	/**
	 * print usage to standard
	 */
	public static void printUsage(){
		System.out.println("Usage : validation.SchemaValidator <schemaFile>  <xmlFile>");
	}
	/**
	 * Validates an XML file against a W3C XML Schema file and returns the shared valid flag. valid
	 * is reset to true first, and every message from schema compilation or document validation is
	 * appended to validatedError. Because valid, verbose and validatedError are static, two
	 * validations running at once share them.
	 */
	public static boolean validateXml(String xmlPath, String schemaFile, boolean print){
		valid = true;
		if (print) verbose = true;

		final File documentFile = new File(xmlPath);
		final File schemaLocation = new File(schemaFile);

		final StreamSource source = new StreamSource(documentFile);
		final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// The same Handler is used by the factory and the validator, so numbering of messages runs
		// on across schema and document problems.
		final Handler handler = new Handler();
		factory.setErrorHandler(handler);
		final Schema schema;

		try {
			schema = factory.newSchema(schemaLocation);
			final Resolver resolver=new Resolver();
			final Validator validator = schema.newValidator();
			validator.setResourceResolver(resolver);
			validator.setErrorHandler(handler);
			validator.validate(source);
		} catch (SAXException e) {
			valid = false;
			System.err.println("SAXException: " + e.getMessage());
		} catch (IOException e) {
			System.err.println("IO Error: " + e.getMessage());
			valid=false;
			if (print) {
				System.out.println("Invalid xml file or cant read: " + xmlPath);
				System.out.println("Can read xml? " + documentFile.canRead());
			}
		}

		return valid;
	}

	/**
	 * Prints how long the caller's step took, counted from stime, and how long it has been since
	 * this class was loaded.
	 */
	public static void showTimes(long stime, String msg) {
		long runFor = System.currentTimeMillis() - startTime;
		String timeAmt = "";
		// The class-load time is shown in whole seconds above 1000 ms and in milliseconds
		// otherwise: 2500 gives "2 sec", 1000 gives "1000 ms".
		if (  runFor > 1000L) {
			runFor = runFor / 1000L;
			timeAmt = runFor + " sec";
		} else {
			timeAmt = runFor + " ms";
		}
		long endTime = System.currentTimeMillis() - stime;
		System.out.println("\n### " + msg + " execution time was "+ endTime + " ms Been Running: " + timeAmt);
	}


	/**
	 * Encodes the characters [<>&], characters above '~' and control characters
	 * as numeric character references, so that text such as
	 * "&& I just want to say: <hello>" does not break an XML parser.
	 * Returns the text unchanged when nothing needed encoding.
	 *
	 * @param text
	 * @return
	 */
	public static String xmlEncodeText(String text)
	{
		// Writes each character that needs encoding as "&#" plus its decimal code plus ";", so
		// "a<b" becomes "a&#60;b" and a newline becomes "&#10;". The original string instance is
		// returned when nothing changed.
		if (text == null) return null;

		boolean modified = false;
		StringBuilder sb = new StringBuilder();

		for (int index = 0; index < text.length(); index++) {
			char character = text.charAt(index);
			int octalValue = (int) character;
			boolean isEscapeCharacter = (character == '<' || character == '&' || character == '>');
			// Anything outside printable ASCII between space and '~' is encoded, not only the
			// three markup characters.
			if (isEscapeCharacter || character > '~' || character < ' ') {
				sb.append("&#" + octalValue + ";");
				modified = true;
			} else {
				sb.append(character);
			}
		}
		if (!modified) {
			return text;
		} else {
			return sb.toString();
		}
	}

	public static String makeElement(String tag, String text) {
		// Uses no indentation before the tags.
		return makeElement(tag, text, "");
	}
	/**
	 *
	 * @param tag - the xml tag
	 * @param text - the content of the tag
	 * @param tabs
	 * @return
	 */
	public static String makeElement(String tag, String text, String tabs) {
		// Puts the tags and the text on separate lines, with tabs before both tags only;
		// makeElement("a", "x<y", "\t") gives a tab, <a>, a newline, <![CDATA[x<y]]>, a newline, a
		// tab and </a>. Null text appears as the word null.
		StringBuilder sb = new StringBuilder();
		sb.append(tabs + "<" + tag + ">\n" +  wrapXmlCDATA(text) + "\n" + tabs + "</" + tag + ">");
		return sb.toString();
	}
	/**
	 * Wraps the text in a CDATA section when it contains characters
	 * that xmlEncodeText() would encode.
	 *
	 */
	public static String wrapXmlCDATA(String text)
	{
		// Wraps the text in a CDATA section when any character would be encoded by xmlEncodeText,
		// including newlines and tabs; otherwise the text is returned unchanged, and null stays
		// null.
		if (text == null) return null;

		boolean isEscapeCharacter = false;
		boolean modified = false;
		StringBuilder sb = new StringBuilder();
		for (int index = 0; index < text.length(); index++) {
			char character = text.charAt(index);
			isEscapeCharacter = (character == '<' || character == '&' || character == '>');
			if (isEscapeCharacter || character > '~' || character < ' ') {
				modified = true;
			}
		}
		if (modified) {
			text = "<![CDATA["+text+"]]>";
		}
		return text;
	}
}
