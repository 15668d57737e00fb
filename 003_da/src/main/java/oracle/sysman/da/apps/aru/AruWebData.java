package oracle.sysman.da.apps.aru;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class parses the result xml retrieved from ARU.
 * The xml structure is parsed and the values are set
 * as the variables and stored in an arraylist.
 *
 * The resulting Array includes AruWebData objects which are
 * simple java variable objects that store the xml tags/values.
 *
 * The arraylist can be retrieved using getParsed_xml().
 *
 * The output of the parsed arraylist of xml values is
 * produced using summaryToString().
 */
public class AruWebData
{
  /** Debug output switch, "on" or "off" */
  private static  String debugMode = "off";
  /**
   * Empty strings and zeros are what a record keeps for any tag it did not receive.
   */
  private String patchStatus   = "";
  private int    patchId       = 0;
  private String patchType     = "";
  private int    patchBug      = 0;
  private int    patchProduct  = 0;
  private int    patchPlatform = 0;
  private int    patchLanguage = 0;
  private String patchRelease  = "";
  private String patchAbstract = "";
  private String patchDate     = "";
  private String patchReadmeUrl= "";
  private String patchPatchUrl = "";
  private String trackableEntity = "";
  private String basedon       = "";
  private String patchComments = "";
  private String patchFile     = "";
  private String patchDigestSha1       = "";
  private String patchDigestMd5       = "";
  private long   patchSize     = 0L;

  /** The raw xml returned by ARU that is to be parsed */
  public  String aru_returned_xml; 
  /** This is used with util trace for status is on/off */
  static public AruUtils util;
  /** Parsed xml the results in an array */
  public static ArrayList parsed_xml;

  public AruWebData() {}

  public ArrayList getParsed_xml() {
    return parsed_xml;
  }

  /**
   * Returns the parsed xml array; the platform filter is not used here.
   */
  public ArrayList getParsed_xml(int platformFilter) {
    // Filtering happens in parseXml(int, String); this returns the same shared list whatever the
    // argument.
    return parsed_xml;
  }

  /**
   * Returns the parsed xml array; the platform and basedon filters are not used here.
   */
  public ArrayList getParsed_xml(int platformFilter, String basedonFilter) {
    // Same shared list as the other overloads; both arguments are ignored.
    return parsed_xml;
  }
 

  /**
   * AruWebData this is the main constructor that takes the
   * aru_returned_xml as a <code>String</code> the xml from aru that 
   * needs to be parsed.  The public ArrayList parsed_xml is the 
   * object created to hold the results of the parsed data.
   * 
   * @param aru_returned_xml .
   */
  public AruWebData(String aru_returned_xml) {
    this.aru_returned_xml = aru_returned_xml;
    // parsed_xml is static, so every instance shares one list; building a parser from xml replaces
    // it and drops the results of any earlier parse. The record objects made during parsing use
    // the other constructors and leave the list alone.
    this.parsed_xml = new ArrayList();

  }
 
  /**
   * AruWebData - full parm constructor.
   * This is used by parseXml to build the 
   * array of results - objects beans that store the parsed xml
   */
  public AruWebData(String patch_status,
		    int patch_id,
		    String patch_type,
		    int patch_bug,
		    int patch_product,
		    int patch_platform,
		    int patch_language,
	            String patch_release,
		    String patch_abstract,
		    String patch_date,
		    String patch_readme_url,
		    String patch_patch_url,
		    String patch_comments,
		    String patch_file,
		    String patch_digest_sha1,
		    String patch_digest_md5,
		    long   patch_size) {
    // This form leaves trackableEntity and basedon as empty strings; the unfiltered parseXml
    // builds its records with it.
    this.patchStatus = patch_status;
    this.patchId = patch_id;
    this.patchType = patch_type;
    this.patchBug = patch_bug;
    this.patchProduct = patch_product;
    this.patchPlatform = patch_platform;
    this.patchLanguage = patch_language;
    this.patchRelease = patch_release;
    this.patchAbstract = patch_abstract;
    this.patchDate = patch_date;
    this.patchReadmeUrl = patch_readme_url;
    this.patchPatchUrl = patch_patch_url;
    this.patchComments = patch_comments;
    this.patchFile = patch_file;
    this.patchDigestSha1 = patch_digest_sha1;
    this.patchDigestMd5 = patch_digest_md5;
    this.patchSize = patch_size;
    // util is static, so each record built replaces the instance shared by all AruWebData objects.
    util = new AruUtils();
    util.setDefaultLogName(getClass());

  }

  /**
   * AruWebData - full parm constructor plus trackable_entity and basedon
   * This is used by parseXml to build the 
   * array of results - objects beans that store the parsed xml
   */
  public AruWebData(String patch_status,
		    int patch_id,
		    String patch_type,
		    int patch_bug,
		    int patch_product,
		    int patch_platform,
		    int patch_language,
	            String patch_release,
		    String patch_abstract,
		    String patch_date,
		    String patch_readme_url,
		    String patch_patch_url,
		    String trackable_entity,
		    String basedon,
		    String patch_comments,
		    String patch_file,
		    String patch_digest_sha1,
		    String patch_digest_md5,
		    long   patch_size) {
    this.patchStatus = patch_status;
    this.patchId = patch_id;
    this.patchType = patch_type;
    this.patchBug = patch_bug;
    this.patchProduct = patch_product;
    this.patchPlatform = patch_platform;
    this.patchLanguage = patch_language;
    this.patchRelease = patch_release;
    this.patchAbstract = patch_abstract;
    this.patchDate = patch_date;
    this.patchReadmeUrl = patch_readme_url;
    this.patchPatchUrl = patch_patch_url;
    this.trackableEntity = trackable_entity;
    this.basedon = basedon;
    this.patchComments = patch_comments;
    this.patchFile = patch_file;
    this.patchDigestSha1 = patch_digest_sha1;
    this.patchDigestMd5 = patch_digest_md5;
    this.patchSize = patch_size;
    util = new AruUtils();
    // As above, every record built resets the shared util.
    util.setDefaultLogName(getClass());

  }


  /**
   * parseXml the main parse routine that is invoked after the constructor
   * is invoked - this calls the xml parser to parse the xml file 
   * and places each record into an object and then into the
   * parsed_xml Array.
   * 
   * @return always null
   */
  public String parseXml() throws ParserConfigurationException {
    // A tag missing from a patch leaves these defaults in its record, since every value is reset
    // after each stored record.
    String l_status   = "";
    int    l_id       = 0;
    String l_type     = "";
    int    l_bug      = 0;
    int    l_product  = 0;
    int    l_platform = 0;
    int    l_language = 0;
    String l_release  = "";
    String l_abstract = "";
    String l_date     = "";
    String l_readme_url= "";
    String l_patch_url = "";
    String l_comments = "";
    String l_file     = "";
    String l_digest_sha1     = "";
    String l_digest_md5     = "";
    long   l_size     = 0L;
    int    patchUrlLoopct = 0;

    // These features are set outside the try, so a parser that rejects one of them throws
    // ParserConfigurationException to the caller instead of being caught.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    try {
        // Use the factory to create a DocumentBuilder
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Use the DocumentBuilder to parse the XML input
        InputSource is = new InputSource(new StringReader(aru_returned_xml));
        // A malformed document throws SAXException here; it is printed and parseXml returns with
        // no records added.
        Document doc = builder.parse( is );
   
        // From the Document, get a list of all elements
        NodeList all_elements = doc.getElementsByTagName("*");
        // k counts elements whose first child has a value, including container elements whose
        // first child is whitespace text; it only feeds the debug output.
        int k = 0;
        Debug("parseXML SIZE= " + all_elements.getLength() );
        // Loop through all elements
        for (int i = 0; i < all_elements.getLength(); i++) {
            Element e = (Element) all_elements.item(i);    

            // Is this a "file" element? Then get the "name" attribute
            if (!e.getTagName().equals("total")) {
		if (e.getTagName().equals("file")) {
		    // The file name comes from the attribute, so it is taken before the text check below,
		    // which a file element may fail.
		    l_file = e.getAttribute("name");
		}    

		// Only an element whose first child carries a value is read, which skips an element whose
		// first child is another element, such as a file with its digest directly inside. Only
		// that first child is read, so text split across several child nodes keeps just its first
		// piece.
		if ((e.getFirstChild() != null) && ( e.getFirstChild().getNodeValue() != null)) {
		    k++;
		    Debug(e.getTagName() + "=" + e.getFirstChild().getNodeValue());
		    if (e.getTagName().equals("status")) {
			l_status = e.getFirstChild().getNodeValue();
		    }
		    // Integer.parseInt throws on non-numeric text; the catch-all below then stops the
		    // parse, keeping only the records already stored. The same holds for bug, product,
		    // platform and language.
		    if (e.getTagName().equals("id")) {
			l_id = Integer.parseInt(e.getFirstChild().getNodeValue());
		    }
		    if (e.getTagName().equals("type")) {
			l_type = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("bug")) {
			l_bug = Integer.parseInt(e.getFirstChild().getNodeValue());
		    }
		    if (e.getTagName().equals("product")) {
			l_product = Integer.parseInt(e.getFirstChild().getNodeValue());
		    }
		    if (e.getTagName().equals("platform")) {
			l_platform = Integer.parseInt(e.getFirstChild().getNodeValue());
		    }
		    if (e.getTagName().equals("language")) {
			l_language = Integer.parseInt(e.getFirstChild().getNodeValue());
		    }
		    if (e.getTagName().equals("release")) {
			l_release = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("abstract")) {
			l_abstract = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("date")) {
			l_date = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("readme_url")) {
			l_readme_url = e.getFirstChild().getNodeValue();
		    }
		    // Several patch_url elements in one patch are joined with commas, e.g. "a" then "b"
		    // gives "a,b". The counter restarts after each stored record.
		    if (e.getTagName().equals("patch_url")) {
			// want to concatenate patch urls if more than 1
			patchUrlLoopct++;
			if (patchUrlLoopct > 1) 
			    l_patch_url = l_patch_url + "," + e.getFirstChild().getNodeValue();
			else 
			    l_patch_url = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("comments")) {
			l_comments = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("digest_sha1")) { // support legacy
			l_digest_sha1 = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("digest_md5")) {  // support legacy
			l_digest_md5 = e.getFirstChild().getNodeValue();
		    }
		    // The type attribute picks the field; only "SHA-1" and "MD5" are stored and other
		    // types are ignored. The digest_sha1 and digest_md5 tags above fill the same fields,
		    // so whichever comes later in the patch wins.
		    if (e.getTagName().equals("digest")) {
			String digestType = e.getAttribute("type");
			if (digestType != null) {
			    if (digestType.equals("SHA-1")) {
				l_digest_sha1 = e.getFirstChild().getNodeValue();
			    }
			    if (digestType.equals("MD5")) {
				l_digest_md5 = e.getFirstChild().getNodeValue();
			    }
			    
			}
		    }
		    // A record is closed and stored when its size element is reached, so size must be the
		    // last field of each patch in document order; any field after size counts toward the
		    // next patch. Every size element yields a record here, with no platform check.
		    // "unknown" becomes 0; any other non-numeric text throws NumberFormatException, which
		    // ends the whole loop in the catch-all below and keeps only the records already added.
		    if (e.getTagName().equals("size")) {
			if (!e.getFirstChild().getNodeValue().equals("unknown")) {
			    l_size = Long.parseLong(e.getFirstChild().getNodeValue());
			}
			else l_size = 0L;
			Debug("ADDING: records to array" 
			      + "\n  status=" + l_status 
			      + "\n  id=" + l_id 
			      + "\n  bug=" + l_bug 
			      + "\n  readme_url=" + l_readme_url 
			      + "\n  patch_url=" + l_patch_url 
			      + "\n  comments=" + l_comments 
			      + "\n  abstract=" + l_abstract 
			      + "\n  file=" + l_file 
			      + "\n  digest_sha1=" + l_digest_sha1 
			      + "\n  digest_md5=" + l_digest_md5 
			      + "\n  size=" + l_size );
			// Add the parsed variables to the aru_parsed object and to the array 
			Debug("Building new AruWebData object and adding to parsed_xml Array");
			AruWebData aruData = new AruWebData( l_status,
							     l_id,
							     l_type,
							     l_bug,
							     l_product,
							     l_platform,
							     l_language,
							     l_release,
							     l_abstract,
							     l_date,
							     l_readme_url,
							     l_patch_url,
							     l_comments,
							     l_file,
							     l_digest_sha1,
							     l_digest_md5,
							     l_size );
			Debug("adding to array..." + l_bug);
			// Records are kept in document order, one per size element.
			parsed_xml.add(aruData);
			// re-initialize the values
			l_status   = "";
			l_id       = 0;
			l_type     = "";
			l_bug      = 0;
			l_product  = 0;
			l_platform = 0;
			l_language = 0;
			l_release  = "";
			l_abstract = "";
			l_date     = "";
			l_readme_url= "";
			l_patch_url = "";
			patchUrlLoopct = 0;
			l_comments = "";
			l_file     = "";
			l_digest_sha1     = "";
			l_digest_md5     = "";
			l_size     = 0L;    
		    }
		}
            }
        }
        Debug("Finished parsedXml() with j=" + k );

    }
    catch (SAXException sxe) {
        // Error generated during parsing
	System.out.println("parseXML SAXException= ");
        sxe.printStackTrace();
    }
    catch (IOException ioe) {
        // I/O error
	System.out.println("parseXML IOException= ");
        ioe.printStackTrace();
    }
    catch (Exception e) {
	System.out.println("parseXML Exception= ");
        e.printStackTrace();
	// catch-all
    }


    // Results go only to parsed_xml; callers read them through getParsed_xml afterwards.
    return null;
  }

 /**
   * parseXml the main parse routine that is invoked after the constructor
   * is invoked - this calls the xml parser to parse the xml file 
   * and places each record matching the platform filter into an object
   * and then into the parsed_xml Array.
   * 
   * @return always null
   */
  public String parseXml(int platformFilter) throws ParserConfigurationException {

    // Delegates with an empty string as the basedon filter.
    return parseXml(platformFilter, "");
  }

 /**
   * parseXml the main parse routine that is invoked after the constructor
   * is invoked - this calls the xml parser to parse the xml file 
   * and places each record matching the platform filter into an object
   * and then into the parsed_xml Array.
   *  This version only keeps results that match the basedon (patch level) 
   *  filter if supplied
   * @return always null
   */
  public String parseXml(int platformFilter, String basedonFilter) throws ParserConfigurationException {
    // Here values are reset only after a platform-matching patch; see the size branch.
    String l_status   = "";
    int    l_id       = 0;
    String l_type     = "";
    int    l_bug      = 0;
    int    l_product  = 0;
    int    l_platform = 0;
    int    l_language = 0;
    String l_release  = "";
    String l_abstract = "";
    String l_date     = "";
    String l_readme_url= "";
    String l_patch_url = "";
    String l_trackable_entity  = "";
    String l_basedon  = "";
    String l_comments = "";
    String l_file     = "";
    String l_digest_sha1     = "";
    String l_digest_md5     = "";
    long   l_size     = 0L;
    int    patchUrlLoopct = 0;

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    Debug("parseXML() with aru_returned_xml: " + aru_returned_xml );

    try {
        // Use the factory to create a DocumentBuilder
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Use the DocumentBuilder to parse the XML input
        InputSource is = new InputSource(new StringReader(aru_returned_xml));
        Document doc = builder.parse( is );
   
        // From the Document, get a list of all elements
        NodeList all_elements = doc.getElementsByTagName("*");
        int k = 0;
        Debug("parseXML SIZE= " + all_elements.getLength() );
        // Loop through all elements
        for (int i = 0; i < all_elements.getLength(); i++) {
            Element e = (Element) all_elements.item(i);    
            // Get the element's name.
	    Debug("OUT file element match: " + e.getTagName());

            // Is this a "file" element? Then get the "name" attribute
            if (!e.getTagName().equals("total")) {
		if (e.getTagName().equals("file")) {
		    l_file = e.getAttribute("name");
		}    

		if ((e.getFirstChild() != null) && ( e.getFirstChild().getNodeValue() != null)) {
		    k++;
		    Debug(e.getTagName() + "=" + e.getFirstChild().getNodeValue());
		    if (e.getTagName().equals("status")) {
			l_status = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("id")) {
			l_id = Integer.parseInt(e.getFirstChild().getNodeValue());
		    }
		    if (e.getTagName().equals("type")) {
			l_type = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("bug")) {
			l_bug = Integer.parseInt(e.getFirstChild().getNodeValue());
		    }
		    if (e.getTagName().equals("product")) {
			l_product = Integer.parseInt(e.getFirstChild().getNodeValue());
		    }
		    if (e.getTagName().equals("platform")) {
			l_platform = Integer.parseInt(e.getFirstChild().getNodeValue());
		    }
		    if (e.getTagName().equals("language")) {
			l_language = Integer.parseInt(e.getFirstChild().getNodeValue());
		    }
		    if (e.getTagName().equals("release")) {
			l_release = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("abstract")) {
			l_abstract = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("date")) {
			l_date = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("readme_url")) {
			l_readme_url = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("trackable_entity")) {
			l_trackable_entity = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("basedon")) {
			l_basedon = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("patch_url")) {
			// want to concatenate patch urls if more than 1
			patchUrlLoopct++;
			// When AruUtils.notEmpty accepts the basedon filter, each patch_url replaces the
			// previous one instead of being joined, so the last url of the patch is kept.
			if (AruUtils.notEmpty(basedonFilter)) {  // must be a single match
			    l_patch_url = e.getFirstChild().getNodeValue();			    }
			else if (patchUrlLoopct > 1) 
			    l_patch_url = l_patch_url + "," + e.getFirstChild().getNodeValue();

			else 
			    l_patch_url = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("comments")) {
			l_comments = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("digest_sha1")) { // support legacy
			l_digest_sha1 = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("digest_md5")) {  // support legacy
			l_digest_md5 = e.getFirstChild().getNodeValue();
		    }
		    if (e.getTagName().equals("digest")) {
			String digestType = e.getAttribute("type");
			if (digestType != null) {
			    if (digestType.equals("SHA-1")) {
				l_digest_sha1 = e.getFirstChild().getNodeValue();
			    }
			    if (digestType.equals("MD5")) {
				l_digest_md5 = e.getFirstChild().getNodeValue();
			    }
			}
		    }
		    // As in the unfiltered parse, size closes a record. The size text is parsed only when
		    // the platform matches, so a non-numeric size in another platform's patch does not end
		    // the parse.
		    if (e.getTagName().equals("size")) {
			Debug("adding to array..." + l_bug);
			// create the array of filtered by label values
			if (platformFilter == l_platform) {  // Filter results by platform label
			    if (!e.getFirstChild().getNodeValue().equals("unknown")) {
				Debug("WORKING WITH: " + e.getFirstChild().getNodeValue());
				l_size = Long.parseLong(e.getFirstChild().getNodeValue());
			    }
			    else l_size = 0L;
			    Debug("ADDING: records to array" 
				  + "\n  status=" + l_status 
				  + "\n  platform=" + l_platform 
				  + "\n  id=" + l_id 
				  + "\n  l_type=" + l_type 
				  + "\n  bug=" + l_bug 
				  + "\n  l_product=" + l_product 
				  + "\n  l_language=" + l_language 
				  + "\n  l_release=" + l_release 
				  + "\n  readme_url=" + l_readme_url 
				  + "\n  patch_url=" + l_patch_url 
				  + "\n  comments=" + l_comments 
				  + "\n  abstract=" + l_abstract 
				  + "\n  file=" + l_file 
				  + "\n  digest_sha1=" + l_digest_sha1 
				  + "\n  digest_md5=" + l_digest_md5 
				  + "\n l_basedon ="  + l_basedon + "X"
				  + "\n basedon =" + basedonFilter + "X"
				  + "\n  size=" + l_size );
			    // Add the parsed variables to the aru_parsed object and to the array 
			    Debug("Building new AruWebData object and adding to parsed_xml Array");
			    // A record passes only when AruUtils.notEmpty accepts its own basedon and that
			    // basedon equals the filter. Otherwise it is added only when the filter itself
			    // counts as empty. Records dropped here still have their fields reset below.
			    if (AruUtils.notEmpty(l_basedon) && 
				l_basedon.equals(basedonFilter)) {
				Debug("ADDED... aruData for basedon parsed_xml Array");
				AruWebData aruData = new AruWebData( l_status,
								     l_id,
								     l_type,
								     l_bug,
								     l_product,
								     l_platform,
								     l_language,
								     l_release,
								     l_abstract,
								     l_date,
								     l_readme_url,
								     l_patch_url,
								     l_trackable_entity,
								     l_basedon,
								     l_comments,
								     l_file,
								     l_digest_sha1,
								     l_digest_md5,
								     l_size );
				parsed_xml.add(aruData);
			    }
			    else if (AruUtils.isEmpty(basedonFilter)) {
				Debug("ADDED... aruData for without basedon filter parsed_xml Array");
				AruWebData aruData = new AruWebData( l_status,
								     l_id,
								     l_type,
								     l_bug,
								     l_product,
								     l_platform,
								     l_language,
								     l_release,
								     l_abstract,
								     l_date,
								     l_readme_url,
								     l_patch_url,
								     l_trackable_entity,
								     l_basedon,
								     l_comments,
								     l_file,
								     l_digest_sha1,
								     l_digest_md5,
								     l_size );
				parsed_xml.add(aruData);
			    }

			    // re-initialize the values
			    l_status   = "";
			    l_id       = 0;
			    l_type     = "";
			    l_bug      = 0;
			    l_product  = 0;
			    l_platform = 0;
			    l_language = 0;
			    l_release  = "";
			    l_abstract = "";
			    l_date     = "";
			    l_readme_url= "";
			    l_patch_url = "";
			    patchUrlLoopct = 0;
			    l_trackable_entity = "";
			    l_basedon  = "";
			    l_comments = "";
			    l_file     = "";
			    l_digest_sha1     = "";
			    l_digest_md5     = "";
			    l_size     = 0L;
			}
			else {
			    l_patch_url = "";  // clear the patch url of a non-matching platform
			    patchUrlLoopct = 0;
			}
		    }
		}
            }
        }
        Debug("Finished parsedXml() with j=" + k );

    }
    catch (NullPointerException npe) {
        // A null aru_returned_xml fails when the StringReader is made and lands here, so nothing
        // is added.
        System.out.println("parseXML NullPointerException");
	npe.printStackTrace();

    }
    catch (SAXException sxe) {
        // Error generated during parsing
	System.out.println("parseXML SAXException= ");
        sxe.printStackTrace();
    }
    catch (IOException ioe) {
        // I/O error
	System.out.println("parseXML IOException= ");
        ioe.printStackTrace();
    }
    catch (Exception e) {
	System.out.println("parseXML Exception= ");
        e.printStackTrace();
	// catch-all
    }


    return null;
  }
  public static void Debug (String msg) {
    // debugMode is private and never assigned, so with its initial "off" this prints nothing.
    if (debugMode.equals("on"))
      System.out.println("DEBUG> " + msg);
  }


  /**
   * Sets the patch_status <code>String</code> member.
   *
   * @param patchStatus the patch_status <code>String</code> member.
   */
  public void setPatch_status(String patchStatus) {
    this.patchStatus = patchStatus;
  }

  /**
   * Returns the patch_status <code>String</code> member.
   *
   * @return the patch_status <code>String</code> member.
   */
  public String getPatch_status() {
    return patchStatus;
  }

  /**
   * Sets the patch_id <code>int</code> member.
   *
   * @param patchId the patch_id <code>int</code> member.
   */
  public void setPatch_id(int patchId) {
    this.patchId = patchId;
  }

  /**
   * Returns the patch_id <code>int</code> member.
   *
   * @return the patch_id <code>int</code> member.
   */
  public int getPatch_id() {
    return patchId;
  }

  /**
   * Sets the patchType <code>String</code> member.
   *
   * @param patchType the patchType <code>String</code> member.
   */
  public void setPatch_type(String patchType) {
    this.patchType = patchType;
  }

  /**
   * Returns the patchType <code>String</code> member.
   *
   * @return the patchType <code>String</code> member.
   */
  public String getPatch_type() {
    return patchType;
  }

  /**
   * Sets the patchBug <code>int</code> member.
   *
   * @param patchBug the patchBug <code>int</code> member.
   */
  public void setPatch_bug(int patchBug) {
    this.patchBug = patchBug;
  }

  /**
   * Returns the patchBug <code>int</code> member.
   *
   * @return the patchBug <code>int</code> member.
   */
  public int getPatch_bug() {
    return patchBug;
  }

  /**
   * Sets the patchProduct <code>int</code> member.
   *
   * @param patchProduct the patchProduct <code>int</code> member.
   */
  public void setPatch_product(int patchProduct) {
    this.patchProduct = patchProduct;
  }

  /**
   * Returns the patchProduct <code>int</code> member.
   *
   * @return the patchProduct <code>int</code> member.
   */
  public int getPatch_product() {
    return patchProduct;
  }

  /**
   * Sets the patchPlatform <code>int</code> member.
   *
   * @param patchPlatform the patchPlatform <code>int</code> member.
   */
  public void setPatch_platform(int patchPlatform) {
    this.patchPlatform = patchPlatform;
  }

  /**
   * Returns the patchPlatform <code>int</code> member.
   *
   * @return the patchPlatform <code>int</code> member.
   */
  public int getPatch_platform() {
    return patchPlatform;
  }

  /**
   * Sets the patchLanguage <code>int</code> member.
   *
   * @param patchLanguage the patchLanguage <code>int</code> member.
   */
  public void setPatch_language(int patchLanguage) {
    this.patchLanguage = patchLanguage;
  }

  /**
   * Returns the patchLanguage <code>int</code> member.
   *
   * @return the patchLanguage <code>int</code> member.
   */
  public int getPatch_language() {
    return patchLanguage;
  }

  /**
   * Sets the patchRelease <code>String</code> member.
   *
   * @param patchRelease the patchRelease <code>String</code> member.
   */
  public void setPatch_release(String patchRelease) {
    this.patchRelease = patchRelease;
  }

  /**
   * Returns the patchRelease <code>String</code> member.
   *
   * @return the patchRelease <code>String</code> member.
   */
  public String getPatch_release() {
    return patchRelease;
  }

  /**
   * Sets the patchAbstract <code>String</code> member.
   *
   * @param patchAbstract the patchAbstract <code>String</code> member.
   */
  public void setPatch_abstract(String patchAbstract) {
    this.patchAbstract = patchAbstract;
  }

  /**
   * Returns the patchAbstract <code>String</code> member.
   *
   * @return the patchAbstract <code>String</code> member.
   */
  public String getPatch_abstract() {
    return patchAbstract;
  }

  /**
   * Sets the patchDate <code>String</code> member.
   *
   * @param patchDate the patchDate <code>String</code> member.
   */
  public void setPatch_date(String patchDate) {
    this.patchDate = patchDate;
  }

  /**
   * Returns the patchDate <code>String</code> member.
   *
   * @return the patchDate <code>String</code> member.
   */
  public String getPatch_date() {
    return patchDate;
  }

  /**
   * Sets the patchReadmeUrl <code>String</code> member.
   *
   * @param patchReadmeUrl the patchReadmeUrl <code>String</code> member.
   */
  public void setPatch_readme_url(String patchReadmeUrl) {
    this.patchReadmeUrl = patchReadmeUrl;
  }

  /**
   * Returns the patchReadmeUrl <code>String</code> member.
   *
   * @return the patchReadmeUrl <code>String</code> member.
   */
  public String getPatch_readme_url() {
    return patchReadmeUrl;
  }

  /**
   * Sets the patchPatchUrl <code>String</code> member.
   *
   * @param patchPatchUrl the patchPatchUrl <code>String</code> member.
   */
  public void setPatch_patch_urlc(String patchPatchUrl) {
    this.patchPatchUrl = patchPatchUrl;
  }

  /**
   * Returns the patchPatchUrl <code>String</code> member.
   *
   * @return the patchPatchUrl <code>String</code> member.
   */
  public String getPatch_patch_urlc() {
    return patchPatchUrl;
  }

  /**
   * Sets the patchComments <code>String</code> member.
   *
   * @param patchComments the patchComments <code>String</code> member.
   */
  public void setPatch_comments(String patchComments) {
    this.patchComments = patchComments;
  }

  /**
   * Returns the patchComments <code>String</code> member.
   *
   * @return the patchComments <code>String</code> member.
   */
  public String getPatch_comments() {
    return patchComments;
  }

  /**
   * Sets the patchFile <code>String</code> member.
   *
   * @param patchFile the patchFile <code>String</code> member.
   */
  public void setPatch_file(String patchFile) {
    this.patchFile = patchFile;
  }

  /**
   * Returns the patchFile <code>String</code> member.
   *
   * @return the patchFile <code>String</code> member.
   */
  public String getPatch_file() {
    return patchFile;
  }

  /**
   * Sets the patchDigestSha1 <code>String</code> member.
   *
   * @param patchDigestSha1 the patchDigestSha1 <code>String</code> member.
   */
  public void setPatch_digest_sha1(String patchDigestSha1) {
    this.patchDigestSha1 = patchDigestSha1;
  }

  /**
   * Returns the patchDigestSha1 <code>String</code> member.
   *
   * @return the patchDigestSha1 <code>String</code> member.
   */
  public String getPatch_digest_sha1() {
    return patchDigestSha1;
  }

  /**
   * Sets the patchDigestMd5 <code>String</code> member.
   *
   * @param patchDigestMd5 the patchDigestMd5 <code>String</code> member.
   */
  public void setPatch_digest_md5(String patchDigestMd5) {
    this.patchDigestMd5 = patchDigestMd5;
  }

  /**
   * Returns the patchDigestMd5 <code>String</code> member.
   *
   * @return the patchDigestMd5 <code>String</code> member.
   */
  public String getPatch_digest_md5() {
    return patchDigestMd5;
  }

  /**
   * Sets the patchSize <code>long</code> member.
   *
   * @param patchSize the patchSize <code>long</code> member.
   */
  public void setPatch_size(long patchSize) {
    this.patchSize = patchSize;
  }

  /**
   * Returns the patchSize <code>long</code> member.
   *
   * @return the patchSize <code>long</code> member.
   */
  public long getPatch_size() {
    return patchSize;
  }

  /**
   * Sets the basedon <code>String</code> member.
   *
   * @param basedon the basedon <code>String</code> member.
   */
  public void setBasedon(String basedon) {
    this.basedon = basedon;
  }

  /**
   * Returns the basedon <code>String</code> member.
   *
   * @return the basedon <code>String</code> member.
   */
  public String getBasedon() {
    return basedon;
  }

  /**
   * Sets the trackableEntity <code>String</code> member.
   *
   * @param trackableEntity the trackableEntity <code>String</code> member.
   */
  public void setTrackable_entity(String trackableEntity) {
    this.trackableEntity = trackableEntity;
  }

  /**
   * Returns the trackableEntity <code>String</code> member.
   *
   * @return the trackableEntity <code>String</code> member.
   */
  public String getTrackable_entity() {
    return trackableEntity;
  }


  public void setDebug(String setTrace) {
    // util must already be set, by a full constructor on any instance or by setUtilTrace, before
    // this is called.
    util.setTrace(setTrace);
  }

  public void setUtilTrace(AruUtils util) {
    // This assigns the static field, so the tracer changes for every instance.
    this.util = util;
  }


  /** The utility routine that is sent a <code>String</code> of text, a search <code>String</code>
   *  and then replaces the search string with the replace string.
   * 
   * @param t  original <code> String</code>
   * @param s  string to search for
   * @param s1  string to replace with
   * @return String  return a string after replace operation
   * 
   */
  public String replace(String t, String s, String s1) 
  {
 
    int i = 0, j = 0;
 
    StringBuffer stringbuffer = new StringBuffer();
    i = 0;
    j = 0;
      
    // s must be non-empty: an empty s is found at i on every pass and i never advances. Matches
    // are replaced left to right without overlap, e.g. replace("aaa", "aa", "b") gives "ba". t and
    // s must not be null.
    while ((j = t.indexOf(s, i)) >= 0) 
	{
	stringbuffer.append(t.substring(i, j));
	stringbuffer.append(s1);
	i = j + s.length();
 
	}  
    // Appends whatever follows the last match, or all of t when there was none.
    stringbuffer.append(t.substring(i));
    return stringbuffer.toString();
 
  }      // end of replace


  /** The utility routine that is sent a <code>String</code> of text, a delimiter
   *  and a match <code>String</code>, and looks for a token containing the match. 
   * 
   * @param targetString original <code> String</code>
   * @param delimiter  delimiter of the tokens
   * @param matchToken  string to search for
   * @return the token <code>String</code> that is found and an empty string if nothing found
   * 
   */
  public static String matchString(String targetString, String delimiter, String matchToken) {
    String matchVal = "";
    int j = 0;    
    String tokenStr = "";
    // The delimiter is a set of single characters, not a sequence, and empty tokens between
    // adjacent delimiters are skipped.
    StringTokenizer st = new StringTokenizer(targetString, delimiter);
    int i = 0;
    int tokenval = 0;
    int count = st.countTokens();
    while (i < count) {
	String tempstr = st.nextToken();
	tokenStr = tempstr;
	// Every token examined up to the match is printed, whatever the debug setting.
	System.out.println("Token Val " + i + ":" + tempstr);
	// The first token containing matchToken anywhere is returned, e.g. "x.zip,y.tar" with "," and
	// "tar" gives "y.tar"; with no match the result is "".
	if (tempstr.indexOf(matchToken) >= 0) {
	    return tempstr;
	}
	matchVal = "";
	i++;
    }
    return matchVal;
  }


  /**
   * Returns the <code>String</code> summary of the aru_webdata.
   * 
   * @return the <code>String</code> summary of the aru output.
   */
  @Override
  public String toString() {
    // Type, product, platform, language, release, date, trackable entity and basedon are not
    // shown.
    String outText =  "Summary: \n  status=" + patchStatus +
    "\n  id=" + patchId +
    "\n  bug=" + patchBug +
    "\n  readme_url=" + patchReadmeUrl +
    "\n  patch_url=" + patchPatchUrl +
    "\n  comments=" + patchComments +
    "\n  abstract=" + patchAbstract +
    "\n  file=" + patchFile +
    "\n  digest_sha1=" + patchDigestSha1 +
    "\n  digest_md5=" + patchDigestMd5 +
    "\n  size=" + patchSize;
    return outText;
  }
  /**
   * Returns the <code>String</code> summary of the aru_webdata.
   * 
   * @return the <code>String</code> summary of the aru output.
   */
 
  public String summaryToString() {
    // A shorter form of toString without id, readme url and digests.
    String outText =  "Summary: \n  status=" + patchStatus +
    "\n  bug=" + patchBug +
    "\n  patch_url=" + patchPatchUrl +
    "\n  comments=" + patchComments +
    "\n  abstract=" + patchAbstract +
    "\n  file=" + patchFile +
    "\n  size=" + patchSize;
    return outText;
  }





  // Main is used for unit testing
  public static void main (String args[]) throws ParserConfigurationException {

    // test1 - xml string returned
    String xmlIn = "<results> <patch><status>available</status><id>8575563</id><type>Patch</type><bug>5346874</bug><product>104</product><platform>1234</platform><language>11</language><release>11i</release><abstract><![CDATA[1OFF:4537149:AR.N:11.5.10:LINE DESC GETS OVERWRITTEN WHEN TRX IS QUERIED]]></abstract><date>29-JUN-2006</date><readme_url><![CDATA[/ARULink/XMLAPI/download_readme?aru=8575563&email=pat.sample@mail.example&userid=ML-psample_us]]></readme_url><patch_url><![CDATA[/ARULink/XMLAPI/download_patch/p5346874_11i_e.zip?aru=8575563&email=pat.sample@mail.example&userid=ML-psample_us&patch_file=p5346874_11i_e.zip]]></patch_url><comments><![CDATA[]]>xx</comments><file name=\"p5346874_11i_e.zip\"><digest type=\"SHA-1\">2F2CEC275485DCB59834535EC70E1D892FF75A4E</digest><digest type=\"MD5\">F07C6657CD9479D95B59F2818613DCCA</digest></file><size>8772786</size></patch><patch><status>available</status><id>8569521</id><type>Patch</type><bug>5325561</bug><product>104</product><platform>1234</platform><language>11</language><release>11i</release><abstract><![CDATA[1OFF:3879127:11.5.8:PF.D:AR.L:CHARGEBACKS HAVE ROUNDING DIFFERENCE]]></abstract><date>29-JUN-2006</date><readme_url><![CDATA[/ARULink/XMLAPI/download_readme?aru=8569521&email=pat.sample@mail.example&userid=ML-psample_us]]></readme_url><patch_url><![CDATA[/ARULink/XMLAPI/download_patch/p5325561_11i_e.zip?aru=8569521&email=pat.sample@mail.example&userid=ML-psample_us&patch_file=p5325561_11i_e.zip]]></patch_url><comments><![CDATA[]]>My Comments TESTINg</comments><file name=\"p5325561_11i_e.zip\"><digest type=\"SHA-1\">86A25BB4BD6B1AFE9AB682D9A38650341F0C5C64</digest><digest type=\"MD5\">F91FC1F832B6ED9236E636E933B6AE0E</digest></file><size>3980894</size></patch><total>2</total></results>";

    AruWebData aruData = new AruWebData(xmlIn);
    // Two records are expected, one per size element; the return value is always null.
    String xmlOut = aruData.parseXml();
    int i = 0;
    ArrayList aru = aruData.getParsed_xml();
    for (i=0; i< aru.size(); i++) {
    AruWebData aruOut = (AruWebData)aru.get(i);
    System.out.println(aruOut.getPatch_bug() + " " + aruData.getPatch_file());
    }
    // test2 - xml string returned
    String xmlIn2test = "<results> \n<patch>\n<status>available</status>\n<id>15760890</id>\n<type>Patch</type>\n<bug>6880880</bug>\n<product>10060</product>\n<platform>46</platform>\n<language>0</language>\n<release>11.1.0.0.0</release>\n<classification>General</classification>\n<abstract><![CDATA[OPatch patch of version 11.1.0.9.10 for Oracle software releases 11.1.0.x (DECEMBER 2012)]]></abstract>\n<date>16-DEC-2012</date>\n<readme_url><![CDATA[/Orion/XMLAPI/download_readme?aru=15760890&email=pat.sample@mail.example&userid=O-pat.sample@mail.example]]></readme_url>\n<support_level>General Support</support_level>\n<patch_url><![CDATA[/Orion/XMLAPI/download_patch/p6880880_111000_LINUX.zip?aru=15760890&email=pat.sample@mail.example&userid=O-pat.sample@mail.example&patch_file=p6880880_111000_LINUX.zip]]></patch_url>\n<comments><![CDATA[]]></comments>\n<file name=\"p6880880_111000_LINUX.zip\">\n<digest type=\"SHA-1\">E7B690BBB83473F180AB4D501AD0FEF1052045F4</digest>\n<digest type=\"MD5\">5AD66625920153176A7464C75B859556</digest>\n</file>\n<size>32542337</size>\n</patch>\n<total>1</total>\n</results>\n";
    String xmlOut2 = "";  // initialize

    AruWebData aruData2 = new AruWebData(xmlIn2test);
    // The file element here has a whitespace first child, so it passes the text check and is
    // counted in k without matching any field.
    xmlOut2 = aruData2.parseXml();
 
   ArrayList aru2 = aruData2.getParsed_xml();
    for (i=0; i< aru2.size(); i++) {
    AruWebData aruOut = (AruWebData)aru2.get(i);
    System.out.println(aruOut.summaryToString());
    System.out.println(aruOut.getPatch_bug() + " " + aruData2.getPatch_file());
    }
    // test3 -  xml string returned
    String xmlIn3Test = "<results> \n<patch>\n<status>available</status>\n<id>14294736</id>\n<type>Patch</type>\n<bug>13420532</bug>\n<product>1085</product>\n<platform>2000</platform>\n<language>0</language>\n<release>R12</release>\n<classification>General</classification>\n<abstract><![CDATA[12.2 pre-install: XLA: CLEAN UP ADVANCE QUEUES from prior runs of Create Accounting BEFORE ENABLING EBR in 12.2]]></abstract>\n<date>13-DEC-2012</date>\n<readme_url><![CDATA[/Orion/XMLAPI/download_readme?aru=14294736&email=pat.sample@mail.example&userid=o-pat.sample@mail.example]]></readme_url>\n<support_level>General Support</support_level>\n<trackable_entity>xla</trackable_entity>\n<basedon>B</basedon>\n<patch_url><![CDATA[/Orion/XMLAPI/download_patch/p13420532_R12.XLA.B_R12_GENERIC.zip?aru=14294736&email=pat.sample@mail.example&userid=o-pat.sample@mail.example&patch_file=p13420532_R12.XLA.B_R12_GENERIC.zip]]></patch_url>\n<comments><![CDATA[]]></comments>\n<file name=\"p13420532_R12.XLA.B_R12_GENERIC.zip\">\n<digest type=\"SHA-1\">82464AED6D5BB6D3A09623B55ABDC2D95F0CBAA6</digest>\n<digest type=\"MD5\">D605DE712226981214DF65A303E7F8B1</digest>\n</file>\n<size>7410</size>\n</patch>\n<patch>\n<status>availableXX</status>\n<id>14294733</id>\n<type>Patch</type>\n<bug>13420532</bug>\n<product>1085</product>\n<platform>2000</platform>\n<language>0</language>\n<release>R12</release>\n<classification>General</classification>\n<abstract><![CDATA[12.2 pre-install: XLA: CLEAN UP ADVANCE QUEUES from prior runs of Create Accounting BEFORE ENABLING EBR in 12.2]]></abstract>\n<date>08-APR-2012</date>\n<readme_url><![CDATA[/Orion/XMLAPI/download_readme?aru=14294733&email=pat.sample@mail.example&userid=o-pat.sample@mail.example]]></readme_url>\n<support_level>General Support</support_level>\n<trackable_entity>xla</trackable_entity>\n<basedon>A</basedon>\n<patch_url><![CDATA[/Orion/XMLAPI/download_patch/p13420532_R12.XLA.A_R12_GENERIC.zip?aru=14294733&email=pat.sample@mail.example&userid=o-pat.sample@mail.example&patch_file=p13420532_R12.XLA.A_R12_GENERIC.zip]]></patch_url>\n<comments><![CDATA[]]></comments>\n<file name=\"p13420532_R12.XLA.A_R12_GENERIC.zip\">\n<digest type=\"SHA-1\">C94DFF0F54CBB71520F83B868616A5B56462A0E8</digest>\n<digest type=\"MD5\">2776BBD736ACC0C76A69BE30D6B82B5F</digest>\n</file>\n<size>8172</size>\n</patch>\n<total>2</total>\n</results>";
    String xmlOut3 = "";  // initialize
    System.out.println("\n###  Next BUG: " + "13420532" );
     AruWebData aruData3 = new AruWebData(xmlIn3Test);
     // Both test3 patches are on platform 2000, so the basedon filter "A" keeps only the second
     // patch.
     xmlOut3 = aruData3.parseXml(2000,"A");
 
   ArrayList aru3 = aruData3.getParsed_xml();
    for (i=0; i< aru3.size(); i++) {
    AruWebData aruOut = (AruWebData)aru3.get(i);
    // basedon is read directly because the field is private to this same class.
    System.out.println(aruOut.summaryToString());
    System.out.println("... bug: " + aruOut.getPatch_bug() + " baseon: " +
		       aruOut.basedon);
    }

  }
}
