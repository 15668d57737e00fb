package oracle.sysman.da.mos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.UrlUtils;
import oracle.sysman.da.utils.XmlUtils;

import org.w3c.dom.Document;

/**
 *  Purpose:
 *     Create Draft Service Request with Oracle Support
 *
 */

public class DraftSR extends Constants
{

	/**
	 * Both flags start true and nothing here sets them back to true, so once a setter or getter
	 * clears one, validateRequirements fails for the rest of this object's life.
	 */
	private boolean loginIdValid = true;
	private boolean passwordValid = true;

	private String customerId;
	/**
	 * The no-argument constructor keeps 840 unless the caller changes it.
	 */
	private int countryCode = 840;
	private String description;
	private String serviceName = "Diagnostic Assistant";
	private String serviceVersion = "2.12.44";
	

	private String metalinkId = "";
	private String metalinkPw = "";
	private StringBuffer errorMsg = new StringBuffer();
	private final String emptyText = "";
	protected final Logger logger = Logger.getLogger(this.getClass().getName());
	
	
	PropertiesManager propertiesManager = null;
	
	
	
	/**
	 * Class constructor
	 */
	public DraftSR() 
	{
		propertiesManager = PropertiesManager.getInstance();
	}

	
	
	/**
	 * Class constructor
	 * 
	 * @param	metalinkId
	 * @param	metalinkPw
	 * @param	customerId
	 * @param	countryCode
	 * @param	description
	 * @param	serviceName
	 * @param	serviceVersion
	 */
	public DraftSR(String metalinkId, String metalinkPw,  String customerId, int countryCode, String description, String serviceName, String serviceVersion) 
	{
		propertiesManager = PropertiesManager.getInstance();
		this.metalinkId = metalinkId;
		this.metalinkPw = metalinkPw;
		
		this.customerId = customerId;
		this.countryCode = countryCode;
		this.description = description;
		this.serviceName = serviceName;
		this.serviceVersion = serviceVersion;

	}
	
	/**
	 * Class constructor with setting values
	 * 
	 * @param	metalinkId
	 * @param	metalinkPw
	 * @param	customerId
	 * @param	countryCode
	 * @param	description
	 */
	public DraftSR(String metalinkId, String metalinkPw,  String customerId, int countryCode, String description) 
	{
		propertiesManager = PropertiesManager.getInstance();
		this.metalinkId = metalinkId;
		this.metalinkPw = metalinkPw;
		
		this.customerId = customerId;
		this.countryCode = countryCode;
		this.description = description;
	}
	
	
	/**
	 * Create the request in XML format.
	 * 
	 * @param  	userId
	 * @param 	password
	 * @param 	customerId
	 * @param 	countryCode
	 * @param 	serviceName
	 * @param 	serviceVersion
	 * @param 	description
	 * @return 	requestStr		String in XML format
	 */
	static String buildRequestXml(
					String userId, String password,  String customerId, 
					int countryCode, String serviceName, String serviceVersion,
					String description) {

		// Create the XML String to send to Metalink
        String requestStr = MessageFormat.format(
		        "<PendingSR API_VERSION=\"{0}\">\n" + 
		        "  <Username>{1}</Username>\n" + 
		        "  <Password>{2}</Password>\n" + 
		        "  <CSI>{3}</CSI>\n" + 
		        "  <CountryCode>{4}</CountryCode>\n" +
		        "  <ServiceName>{5}</ServiceName>\n" + 
		        "  <ServiceVersion>{6}</ServiceVersion>\n" + 
		        "  <Description><![CDATA[{7}]]></Description>\n" + 
		        "</PendingSR>"
		        , 
		        new Object[]{
		        		"10.2.6.0.0", escapeXml(userId), escapeXml(password),
		        		escapeXml(customerId), new Integer(countryCode), escapeXml(serviceName), escapeXml(serviceVersion),
		        		// A CDATA end marker inside the text would close the section early
		        		description == null ? null : description.replace("]]>", "]]]]><![CDATA[>")
		        });

		return requestStr;
	}
	
	
	/**
	 * Escape XML special characters in element text.
	 * 
	 * @param text
	 * @return escaped text, or null for null
	 */
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		// The & must be replaced first, or the & in "&lt;" and "&gt;" would be escaped a second
		// time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	
	
	/**
	 *  Set metalink ID
	 *  
	 * @param metalinkId
	 */
	public void setMetalinkID(String metalinkId) {
		// An empty ID still gets stored, but the error line and the cleared flag stay after that.
		if(StringUtils.isEmpty(metalinkId)) {
			errorMsg.append("ERROR: Missing MOS Login ID \n");
			loginIdValid = false;
		}
		this.metalinkId = metalinkId;
	}

		
	/**
	 * Get metalink ID 
	 * 
	 * @return	metalinkId
	 */
	public String getMetalink_id() {
		// A stored ID wins over the preferences file. The property value is returned without being
		// stored, so each call reads it again, and every miss adds another error line.
		if(StringUtils.isEmpty(metalinkId))
		{
			// Check the metalink properties in the user preferences file
			String userPropValue = propertiesManager.getProperty("DA.mos_userid");
			if(StringUtils.notEmpty(userPropValue))
			{
				return userPropValue;
			}
			
			// Username is not set
			errorMsg.append("ERROR: Missing MOS Login ID \n");
			loginIdValid = false;
		}
		
		Debug("In getMetalink_id=" + metalinkId);
		return metalinkId;
	}
	

	/**
	 * Set metalink Password
	 * @param metalinkPw
	 */
	public void setMetalink_pw(String metalinkPw) {
		if(StringUtils.isEmpty(metalinkPw)) {
			passwordValid = false;
		}
		this.metalinkPw = metalinkPw;
	}

	
	/**
	 * Get metalink Password
	 * 
	 * @return	metalinkPw
	 */
	public String getMetalink_pw() {
		// Same lookup order as the login ID, but a miss only clears passwordValid and adds no
		// error text.
		if(StringUtils.isEmpty(metalinkPw))
		{
			// Get the password from the user.properties file
			String userPropValue = propertiesManager.getProperty("DA.mos_password");
			if(StringUtils.notEmpty(userPropValue))
			{
				return userPropValue;
			}

			passwordValid = false;
		}

		Debug("In getMetalink_pw=" + (StringUtils.isEmpty(metalinkPw) ? "" : "********"));
		
		return metalinkPw;
	}
	

	/**
	 * get CCR server value value from Properties manager or hard-coded constants.
	 * 
	 * @return
	 */
	public String getCCRServer()
	{
		String ccrServer = propertiesManager.getProperty("ccr.server");
		Debug("Got CCR URL from user.properties:" + ccrServer);
		
		// A non-empty override takes precedence over the properties file.
		if(StringUtils.notEmpty(this.emptyText))
		{
			ccrServer = this.emptyText;
		} else 
		{
			// With no ccr.server property, requests go to the public CCR host.
			if(StringUtils.isEmpty(ccrServer))
			{
				ccrServer = "https://ccr.oracle.com";
			}
		}

		return ccrServer;
		
	}

	
	

	/**
	 * check validity of whether autherisation requirements have been met.
	 * 
	 * @return
	 */
	public boolean validateRequirements() {
		
		boolean valid = true;

		// Check minimum requirements to make SR

		if (loginIdValid && passwordValid) {

			// A customer identifier needs at least two characters.
			if (customerId == null || customerId.length() < 2)
			{
				valid = false;
				errorMsg.append("Unable to Create Draft Service Request Oracle Support.\n Missing Customer Identifier.");
				logger.severe("ERROR: Unable to Create Draft Service Request Oracle Support.\n Missing Customer Identifier.");
			}
		} else 
		{
			valid = false;
			errorMsg.append("Unable to Create Draft Service Request Oracle Support.\n Either MOS username or password not set yet.");
			logger.severe("ERROR: Unable to Create Draft Service Request Oracle Support.\n Either MOS username or password not set yet.");
		}

		
		
		return valid;
	}
	
	
	
	/**
	 * @param errorMsg the errorMsg to set
	 */
	public void setErrorMsg(StringBuffer errorMsg) {
		this.errorMsg = errorMsg;
	}

	
	
	/**
	 * @return the errorMsg
	 */
	public StringBuffer getErrorMsg() {
		return errorMsg;
	}


	/**
	 * Execute post request to Oracle Support.
	 * 
	 * @param	requestStr		String requested to send to Oracle Support
	 * @return	result      Response from My Oracle Support.
	 */
	public String executePost (String requestStr) 
	{

		String reply;
		String result = "";
		int timeout_ms = 5000;
				
		try	{

			String server = this.getCCRServer();
			
			// The path is appended to the server value as given, so a trailing slash on ccr.server
			// gives a double slash.
			URL url = new URL(server + "/emdiag/pendingSR");
			Debug("executePost() Connecting to " + url);
			
			Properties sp = null;
			try {
				// This removes the property for the whole JVM, not only for this connection.
				sp = System.getProperties();
				sp.remove("javax.net.ssl.trustStore");
			} catch (Exception e)
			{
				logger.severe("ERROR: Unable to remove trustStore System property.\n");
				logger.severe("ERROR: SSL Handshake during Draft Service Request.\nException:" + e.toString());
			}
			
			// Go over the SOCKS proxy if one is set up
			boolean hasProxys = new UrlUtils().setupProxys(null);
			URLConnection urlc = null;
			
			// SOCKS is used only when setupProxys reports proxies and both system properties are
			// present. A non-numeric port throws, and the general catch below handles it.
			if (hasProxys && 
					( sp.get("socksProxyHost")!= null)
					&& (sp.get("socksProxyPort")!= null) 
				) 
			{
				
				InetSocketAddress proxyAdr = new InetSocketAddress(
						(String) sp.get("socksProxyHost"),
						Integer.parseInt(String.valueOf(sp.get("socksProxyPort")).trim()));
				
				urlc = url.openConnection(new Proxy(Proxy.Type.SOCKS, proxyAdr));
				
			}
			else
			{
				urlc = url.openConnection();
			}

			Debug(" ... Opened Connection to url: " + url);
				
			// Send the post using a socket with output
			urlc.setDoInput (true);
			urlc.setDoOutput (true);
			urlc.setUseCaches (false);
			// 5000 ms applies to connecting and to each read separately, not to the whole
			// exchange.
			urlc.setConnectTimeout(timeout_ms);
			urlc.setReadTimeout(timeout_ms);
			
			
			urlc.setRequestProperty("Connection", "Keep-Alive");
			
			
			urlc.setRequestProperty ("Content-Type","application/x-www-form-urlencoded");
			int fieldLen = requestStr.length();
			urlc.setRequestProperty("Content-Length",Integer.toString(fieldLen));
			Debug(" ... Sending post Content-Length: " + fieldLen);
			Debug(" ... Sending Post fields: " + requestStr.replaceAll("(?s)<Password>.*?</Password>", "<Password>****</Password>"));
	
			// Write the form fields
			PrintWriter pw =
				  new PrintWriter(new OutputStreamWriter(urlc.getOutputStream()));
			pw.println(requestStr);
			pw.close();

			Debug(" ... after write to Server Socket, about to read response!");
			// Get the reaponse
			BufferedReader br =
				new BufferedReader(new InputStreamReader(urlc.getInputStream()));
			Debug(" ... Receiving post InputStream in ready? " + br.ready());
			while ((reply = br.readLine()) != null)
				result += reply +  "\n";
			
			br.close();

		}
		catch(SSLHandshakeException e)
		{
			logger.severe("ERROR: Unable to Create Draft Service Request, SSL issue: \n" + e.toString());
			// Failure results are plain text, not XML, so processResponse turns them into its
			// "could not connect" error.
			result = "Unable to Create Draft Service Request, could not connect to server with SSL.";
			Debug("SSLHandshareException: " + result);
		}
		
		// Just catch any unexpected exceptions.
		catch (Exception e)
		{
			logger.severe("ERROR: Unable to Create Draft Service Request.\n");
			result = "Unable to Create Draft Service Request, could not connect to server.";
			Debug("Exception: " + result);
		}
		
		return result;
	}
	
	
	/**
	 * Process XML response from draft Service Request
	 * 
	 * @param xmlStr
	 * @return SR Number or error message.
	 */
	public String processResponse(String xmlStr) {
		String statusCode;
		String tmp;
		XmlUtils xmlUtils = new XmlUtils();
		
		Document xmlDoc;
		String srNumber = "";
		statusCode = "-1";
		
		// Check if reponse from server is in XML format
		if (xmlStr.startsWith("<?xml ") == false) {
			return "ERROR: Could not connect to server or bad login details";
		}

		try 
		{
			xmlDoc = XmlUtils.getDocumentFromString(xmlStr, false);
				
			// Without a STATUS element, the code stays "-1".
			if( xmlDoc != null && 
				xmlDoc.getElementsByTagName("STATUS") != null &&
				xmlDoc.getElementsByTagName("STATUS").getLength() > 0 ) 
			{
				statusCode = xmlDoc.getElementsByTagName("STATUS").item(0).getAttributes().getNamedItem("CODE").getTextContent();
			}
			// Without a MESSAGE element, "" is returned even when STATUS is 0.
			if( xmlDoc != null && 
				xmlDoc.getElementsByTagName("MESSAGE") != null &&
				xmlDoc.getElementsByTagName("MESSAGE").getLength() > 0 )
			{
				String msgText = xmlDoc.getElementsByTagName("MESSAGE").item(0).getTextContent();
			
				if("0".equals(statusCode))
				{
					srNumber = "OK: SR# " + xmlDoc.getElementsByTagName("SERVICE_REQUEST").item(0).getTextContent();
				} else
				{
					if("4".equals(statusCode))
					{
						srNumber = "ERROR: " + msgText  + " CODE=4";
					}
					else
					{
						srNumber = "ERROR: " + msgText + " CODE=" + statusCode;
					}
				}				
			}
		
			
		} catch (Exception e) 
		{
			logger.severe("ERROR: Bad Create Draft Service repsonse: \nException:" + e.toString());
		}
		
		return srNumber;

	}

	
	
	/**
	 * Make the service request and send to Oracle Support, process 
	 * response and return the result.
	 * 
	 */
	public String makeDraftSR()
	{
		// Nothing calls validateRequirements here, so the request is sent even with missing
		// credentials.
		String strMsg = "";
		String result = "";
		
			String requestStr = buildRequestXml(
					getMetalink_id(), 
					getMetalink_pw(),
					this.customerId,
					this.countryCode,
					this.serviceName,
					this.serviceVersion,
					this.description);
					
			String xmlReponse = executePost (requestStr);

			result = processResponse(xmlReponse);

		return result;

	}
	
	
	
/**
 * Default Country Code to user's Locale value
 * 
 * @param country
 * @return
 */
	public int getDefaultCountryCode(String country){
		    // Instantiate a Locale instance
		    Locale locale = Locale.getDefault ();
		    // An empty argument falls back to the JVM default locale's country.
		    if (StringUtils.isEmpty(country)) 
		    	country = locale.getCountry();

		    Debug("" + country + " Description: " + locale.getDisplayName());
		    
		    String code = "";
		    int countryCode = 0;
		    Locale languageLocales[] = Locale.getAvailableLocales ();
		    int i = 0;

		    Properties props = propertiesManager.LoadProperties(COUNTRY_CODE_PROPERTIES);
		    // Only countries that appear in some available Locale can match. The first match stops
		    // the loop.
		    for ( i = 0 ; i < languageLocales.length; i++)
		    {
		    	if (languageLocales[i].getCountry() != null 
		    		&& languageLocales[i].getCountry().length() > 0)
		    	{
		    		Debug(i + "] language=" + languageLocales[i].getLanguage() 
		    				+ ", country=" + languageLocales[i].getCountry() );
				
					if(props != null && 
						props.getProperty(languageLocales[i].getCountry()) != null &&
						country.equals(languageLocales[i].getCountry()))
					{
						// The code is the part before the first "/". For example, a value of
						// "840/x" gives 840.
						String [] parts = props.getProperty(languageLocales[i].getCountry()).split("/");
						
						if(parts != null && parts.length > 0)
						{
							Debug(" ... matched Default Country Code: " + parts[0]);
							code = parts[0];
							break;
						}
					}
		    	}
		    } //end for
	    
		    if(StringUtils.notEmpty(code))
		    {
		    	try {
		    		countryCode = Integer.parseInt(code);
		    	} catch(Exception nfe)
		    	{
		    		// A non-numeric code gives 0, the same as no match.
		    		countryCode = 0;	
		    	}
		    }
		    
		    return countryCode;

	}


} // End class DraftSR
