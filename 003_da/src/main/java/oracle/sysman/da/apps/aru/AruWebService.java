/*
 * Talks to a patch-update web service over HTTP(S) with Basic authentication, and either returns
 * the response text or streams a binary download to a file. execWebService is the one network
 * path: it checks credentials, writes proxy settings into JVM system properties, retries the
 * connection, follows one Location redirect by hand, and then branches on s_action
 * ("return_output" or "download_file"). getReadme, downloadPatch, getAruId and getReplacedBug
 * build on it: they run a query, hand the XML to AruWebData or AruMetaData, pick an entry by
 * platform, and may start further AruWebService instances for the readme or the patch files. The
 * trace object, the proxy properties and the trust-store property are static or process-wide, so
 * every instance shares them.
 */
package oracle.sysman.da.apps.aru;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.sysman.da.utils.sun.Base64Utils;

/**
 * Each instance holds the settings for one request: credentials, URL, action, output path and
 * proxy. Helpers that need another request create a new instance and copy the credentials and
 * proxy across.
 */
public class AruWebService  {
	
	//retrySleepSeconds - interval of sleeping between two retries.
	private static int retrySleepSeconds = 2;
	// maxRetries - maximum number of retries to be made to the server.
	private static int maxRetries = 10;
	
	public final static String BASE_ARU = "https://updates.oracle.com/ARULink/XMLAPI";
	
	private long startTime = System.currentTimeMillis();
	private long lastTime = 0;
	/**
	 * Elapsed milliseconds of the last execWebService call. It is reset to 0 at the start and set
	 * only after a complete read or a complete download write.
	 */
	private long totalTime = 0; 
	/**
	 * Text of the date when the class was loaded, shared by all instances; main prefixes trace
	 * lines with it.
	 */
	private static String startDate = (new Date()).toString();
	/**
	 * Trace log path that setUtilTrace(String) installs before it sets the level.
	 */
	private static String logFilePath = "D:\\AruWebService.log";
	/**
	 * setUtilTrace(String) prefixes the class name to this shared value each time it runs.
	 */
	private static String traceVersion = "1.1";
	/**
	 * Static, so one trace object serves all instances. Debug and the static setUtilTrace use it
	 * directly and need it non-null, while getUtilTrace creates it on first use.
	 */
	private static oracle.sysman.da.apps.aru.AruUtils utilTrace ;
	/**
	 * Holds the full class name set by setUtilTrace(String), then the value getLastElement returns
	 * for it.
	 */
	private static String Class;
	private String s_user="";
	private String s_password="";
	private String s_url = "";
	private String s_action = "";
	private  String s_save_output_to = "";
	private URL url;
	private String bug = "";
	/**
	 * Count parsed from a response line starting with <total> in return_output mode. It keeps its
	 * previous value when a response has no such line.
	 */
	private int total_returned = 0;
	/**
	 * Empty unless the eight-argument constructor or a setter supplies a value; that constructor
	 * skips null, empty and the literal text "null".
	 */
	private String s_proxy_host="";
	private String s_proxy_port="";
	
	/**
	 * Set by getReplacedBugFromXml to the last superseding entry it finds, or to an empty
	 * AruMetaData when there is none.
	 */
	public AruMetaData replacedAMD;
	/**
	 * HTML made from the prerequisite XML by getReplacedBug. getReadme uses a local variable of
	 * the same name and leaves this field alone.
	 */
	public String html_report ; 
	public ArrayList readmeAwdArray; // when getReadme is run this is also set
	/**
	 * Starts false. setup writes false again, together with setupError, when the user or password
	 * is empty.
	 */
	public boolean setupOK = false;
	public String setupError = "";

	/**
	 * Constructor initialises parameters 
	 * @param s_user
	 * @param s_password
	 * @param s_url
	 * @param bug
	 * @param s_action
	 * @param s_save_output_to
	 */
	public AruWebService(String s_user, String s_password, String s_url, String bug, String s_action, String s_save_output_to) {

		// Leaves the proxy fields at their empty defaults.
		setup(s_user, s_password,  s_url,  bug,  s_action, s_save_output_to);
	}

	/**
	 * Constructor initialises parameters along with proxy servers
	 * @param s_user
	 * @param s_password
	 * @param s_url
	 * @param bug
	 * @param s_action
	 * @param s_save_output_to
	 * @param s_proxy_host
	 * @param s_proxy_port
	 */
	public AruWebService(String s_user, String s_password, String s_url, String bug, String s_action, String s_save_output_to, String s_proxy_host, String s_proxy_port) {

		// The literal text "null" counts as absent, so callers can pass string-converted nulls.
		// For example, main passes "null", "null" and both proxy fields stay empty.
		if (s_proxy_host != null && s_proxy_host.length()>0 && ! "null".equals(s_proxy_host)) {
			this.s_proxy_host = s_proxy_host;
		}
		if (s_proxy_port != null && s_proxy_port.length()>0 && ! "null".equals(s_proxy_port) ) {
			this.s_proxy_port = s_proxy_port;
		}

		// The proxy fields are assigned before setup, which does not touch them.
		setup(s_user, s_password,  s_url,  bug,  s_action, s_save_output_to);
	}

	private void setup(String s_user, String s_password, String s_url, String bug, String s_action, String s_save_output_to) {
		try {	
			  // Removing the trust-store property is process-wide. Any trust store set earlier,
			  // for example by getUpdatesCertSetup, is dropped whenever an instance is
			  // constructed.
			  System.getProperties().remove("javax.net.ssl.trustStore");

		} catch(Exception e) {
			//Ignore error
		}

		// The user and password must be non-null. An empty one only records setupOK=false and a
		// message, and construction goes on. When both are empty, the password message replaces
		// the user message.
		if (s_user.length() > 0) {
			this.s_user = s_user;
		} else {
			setSetupOK(false);
			setSetupError("ERROR: metalink_user not setup properly.");
		}
		if (s_password.length() > 0) {
			this.s_password = s_password;
		} else {
			setSetupOK(false);
			setSetupError("ERROR: mos_password not setup properly.");
		}

		// The fields are assigned again whatever the checks above found. An empty user or password
		// therefore still reaches execWebService, which rejects it with an IOException.
		this.s_user = s_user;
		this.s_password = s_password;

		this.bug = bug;
		this.s_url = s_url;
		this.s_action = s_action;
		this.s_save_output_to = s_save_output_to;
			
	}	
	/**
	 * Function that sets the utility trace
	 * @param utilTrace
	 */
	public void setUtilTrace(AruUtils utilTrace) {
		// Writes the static field, so the trace object is replaced for every instance, not just
		// this one.
		this.utilTrace = utilTrace;
	}
	
	/**
	 * Function that gets the utilTrace
	 * @return utilTrace
	 */
	public AruUtils getUtilTrace() {
		// Creates the shared trace lazily on the first call. execWebService, getReadme and
		// downloadPatch go through here before they use it.
		if (utilTrace!=null){
			return utilTrace;
		} else {
			utilTrace = new AruUtils();
			return utilTrace;
		}
		
	}
	
	/**
	 * Sets utilTrace level
	 * @param level trace level
	 * @param trace_log trace log used when level is "file"
	 */
	public static void setUtilTrace(String level, String trace_log ) {
		// Static, and uses the shared trace directly, so getUtilTrace or setUtilTrace(AruUtils)
		// must have run first. The trace log path only changes for level "file".
		utilTrace.setTrace(level);
		if (level.equals("file")) {
			utilTrace.setTRACE_LOG(trace_log);
		}
	}
	public void setUtilTrace(String level) {
		// Sets the default log path first. For level "file" it is then replaced by the value
		// getLastElement returns for the full class name.
		utilTrace.TRACE_LOG = logFilePath;
		Class = this.getClass().getName();
		traceVersion = Class + " " + traceVersion;
		Class = utilTrace.getLastElement(Class, ".", 0);
		utilTrace.setTrace(level);
		if (level.equals("file")) {
			utilTrace.setTRACE_LOG(Class);
		}
	}
	
	/**
	 *  Debug statement
	 * @param Message
	 */
	public static void Debug(String Message) {
		// All debug output goes through the shared trace object, which must already exist when
		// this is called.
		utilTrace.Debug(Message);
	}	
	
	/**
	 * @param s_user The s_user to set.
	 */
	public void setS_user(String s_user) {
		this.s_user = s_user;
	}
	/**
	 * @return Returns the s_user.
	 */
	public String getS_user() {
		return s_user;
	}
	/**
	 * @param s_password The s_password to set.
	 */
	public void setS_password(String s_password) {
		this.s_password = s_password;
	}
	/**
	 * @return Returns the s_password.
	 */
	public String getS_password() {
		return s_password;
	}
	/**
	 * @param s_url The s_url to set.
	 */
	public void setS_url(String s_url) {
		this.s_url = s_url;
	}
	/**
	 * @return Returns the s_url.
	 */
	public String getS_url() {
		return s_url;
	}
	/**
	 * @param s_action The s_action to set.
	 */
	public void setS_action(String s_action) {
		this.s_action = s_action;
	}

	/**
	 * @return Returns the s_action.
	 */
	public String getS_action() {
		return s_action;
	}
	/**
	 * @param s_save_output_to The s_save_output_to to set.
	 */
	public void setS_save_output_to(String s_save_output_to) {
		this.s_save_output_to = s_save_output_to;
	}
	/**
	 * @return Returns the s_save_output_to.
	 */
	public String getS_save_output_to() {
		return s_save_output_to;
	}
	
	/**
	 * @param url The url to set.
	 */
	public void setUrl(URL url) {
		this.url = url;
	}
	/**
	 * @return Returns the url.
	 */
	public URL getUrl() {
		return url;
	}
	/**
	 * @param bug The bug to set.
	 */
	public void setBug(String bug) {
		this.bug = bug;
	}
	/**
	 * @return Returns the bug.
	 */
	public String getBug() {
		return bug;
	}
	
	/**
	 * @param totalTime The totalTime to set
	 */
	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
	/**
	 * @return Returns the totalTime
	 */
	public long getTotalTime() {
		return totalTime;
	}
	
	/**
	 * @param s_proxy_host The s_proxy_host to set
	 */
	public void setS_proxy_host(String s_proxy_host) {
		this.s_proxy_host = s_proxy_host;
	}
	/**
	 * @return Returns the s_proxy_host
	 */
	public String getS_proxy_host() {
		return s_proxy_host;
	}
	
	/**
	 * @param s_proxy_port The s_proxy_port to set
	 */
	public void setS_proxy_port(String s_proxy_port) {
		this.s_proxy_port = s_proxy_port;
	}
	/**
	 * @return Returns the s_proxy_port
	 */
	public String getS_proxy_port() {
		return s_proxy_port;
	}
	
	/**
	 * @param setupOK The setupOK to set
	 */
	public void setSetupOK(boolean setupOK) {
		this.setupOK = setupOK;
	}
	/**
	 * @return Returns the setupOK
	 */
	public boolean isSetupOK() {
		return setupOK;
	}
	
	/**
	 * @param setupError The setupError to set
	 */
	public void setSetupError(String setupError) {
		this.setupError = setupError;
	}
	/**
	 * @return Returns the setupError
	 */
	public String getSetupError() {
		return setupError;
	}

	// support

	private String buildAuthHeader() {
		// Basic credentials are the Base64 form of user:password. For example, user "a" and
		// password "b" give "a:b", encoded as "YTpi". getBytes uses the platform default charset,
		// so the encoding of non-ASCII credentials depends on it.
		String s_auth_string = s_user + ":" + s_password;
		String s_return_string = "";
		s_return_string = Base64Utils.encodeToString(s_auth_string.getBytes(), false); 
		return s_return_string;
	}

	private void applyProxySettings() {
		
		// Existing JVM proxy properties win over this instance's values. https.proxyHost is
		// checked first, then http.proxyHost, and only when neither is set is s_proxy_host written
		// to the http, https and plain proxyHost properties. These are system properties, so they
		// stay in effect for every later connection in the JVM.
		if (System.getProperty("https.proxyHost") != null){
			System.setProperty("proxySet", "true");
			System.setProperty("https.proxyHost", System.getProperty("https.proxyHost"));
		} else if (System.getProperty("http.proxyHost") != null) {
			System.setProperty("proxySet", "true");
			System.setProperty("http.proxyHost", System.getProperty("http.proxyHost"));
		} else if (s_proxy_host != null) {
			System.setProperty("proxySet", "true");
			System.setProperty("http.proxyHost", s_proxy_host);
			System.setProperty("https.proxyHost", s_proxy_host);
			System.setProperty("proxyHost", s_proxy_host);
		}

		// Ports follow the same precedence, independently of which host branch ran. An existing
		// http.proxyPort is also copied to proxyPort.
		if (System.getProperty("https.proxyPort") != null) {
			System.setProperty("https.proxyPort", System.getProperty("https.proxyPort"));
		} else if (System.getProperty("http.proxyPort") != null) {
			System.setProperty("http.proxyPort", System.getProperty("http.proxyPort"));
			System.setProperty("proxyPort", System.getProperty("http.proxyPort"));
		} else if (s_proxy_port != null) {
			System.setProperty("http.proxyPort", s_proxy_port);
			System.setProperty("https.proxyPort", s_proxy_port);
		}

		// This method sets no proxy credentials; it only logs a proxy user that is already
		// configured.
		if (System.getProperty("http.proxyUser") != null) {
				Debug("OK using http.proxyUser: " + System.getProperty("http.proxyUser"));		
		}

	}

	/**
	 * Runs the currently configured ARU web service with the parameters
	 * defined.
	 * @return xml On Success
	 * @throws Exception When network or other fails
	 */		
	public String execWebService() throws MalformedURLException, java.io.IOException, Exception {

		// Debug runs before the getUtilTrace call below, so the shared trace has to be set up
		// before the first call.
		Debug("execWebService running URL: " + s_url);

		URLConnection uc = null;
		InputStream s = null;
		// sw collects the status text returned for download_file and for other actions;
		// return_output returns the response body instead.
		StringWriter sw = new StringWriter();
		PrintWriter ps = new PrintWriter(sw);
		int iter = 0;
		String strTemp = "";
		String sOutput="";
		
		// runtime
		long timeStart = System.currentTimeMillis();
		long timeEnd = 0;
		int totalB = 0;
		int b = 0;
		int Loops = 0;
		setTotalTime(0);
		int debug = 0;
		// Rejects missing credentials, as judged by AruUtils.isEmpty, before any proxy property is
		// written or any connection is tried.
		if (AruUtils.isEmpty(getS_user()) || AruUtils.isEmpty(getS_password())) {
			throw new IOException("ERROR: Missing MOS Username or Password\n<br />url:" + s_url+"\n<br />Please confirm if username: "+this.s_user+"'s or password are missing in setup.");
		}
		utilTrace = getUtilTrace();

		boolean bRetry = false;
		int noOfTries = 0;
		// Runs first so the proxy properties are in place before the first connection is opened.
		applyProxySettings();
		// A malformed s_url throws here, outside the retry loop and the handlers below, as a plain
		// MalformedURLException.
		URL tmp_url = new URL(s_url); 
		//Handle network based exceptions and retry
		 
		do {
		// bRetry becomes true once an input stream is open, which ends the loop. With maxRetries
		// 10, the test noOfTries <= maxRetries allows up to 11 attempts. Each failure sleeps
		// retrySleepSeconds, so 11 failures take 22 seconds before the error below.
		noOfTries++;
		try {
			// A fresh connection is opened for each attempt, because a URLConnection is used for
			// one request only.
			uc = tmp_url.openConnection();

			uc.setRequestProperty("Authorization", "Basic " + buildAuthHeader());
			uc.setRequestProperty("Realm", "Metalink");
			uc.setRequestProperty("Host", "updates.oracle.com");
			uc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");
			uc.setRequestProperty("Accept", " text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			uc.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			// getInputStream sends the request. It throws on connection failures and on HTTP error
			// statuses such as 401, and that exception is what drives the retry.
			s = uc.getInputStream(); // did not redirect yet
			if (uc != null && s != null ) {
				bRetry=true;
			}
		} catch(Exception e) {
			Debug("OPPS: Need to retry url, Tried: "+noOfTries+" times, Sleep for "+retrySleepSeconds +" Seconds" );
			Thread.sleep(retrySleepSeconds*1000);    // Sleep
			bRetry=false;
		}
	} while((!bRetry) && (noOfTries <= maxRetries));

		try {

			// A Location header left on the first response is followed by hand, in a second retry
			// loop with the same shape and limit.
			if (s != null && uc != null && uc.getHeaderField("LOCATION") != null) {

				Debug("REDIRECTION to > " + uc.getHeaderField("LOCATION"));
				Debug(" HEADER 0: " + uc.getHeaderField(0));
				Debug(" HEADER 1: " + uc.getHeaderField(1));
				tmp_url = new URL(uc.getHeaderField("LOCATION"));
				Debug("NEW LCATION URL: " + s_url);
				
				// bRetry is reset, so the outcome below reflects only the redirect loop. If none
				// of its attempts opens a stream, the method fails even though the first request
				// succeeded.
				bRetry = false;
				iter = 0;
			
			do {
			iter++;
			try {

				uc = tmp_url.openConnection();

				// the login goes only to the host it is for, not to a download server the redirect names
				if (tmp_url.getHost().equalsIgnoreCase(new URL(s_url).getHost())) {
					uc.setRequestProperty("Authorization", "Basic " + buildAuthHeader());
				}

				// Only the Authorization header is set on this request; the other headers from the
				// first loop are not repeated.
				s = uc.getInputStream(); 
				if (uc != null && s != null ) {
					bRetry=true;
				}
			} catch(Exception e) {
			Debug("OPPS: Need to retry url, Tried: "+iter+" times, Sleep for "+retrySleepSeconds +" Seconds" );
			Thread.sleep(retrySleepSeconds*1000);    // Sleep
			}
		} while((!bRetry) && (iter <= maxRetries));
			}

			// Bail at this point, throw error

			if (!bRetry) {
				// This throw sits inside the try block, so the IOException handler below catches
				// it. The caller sees the handler's message, with this one appended after e=.
				throw new IOException("ERROR: execWebService() - IO Issue getting URL Connection to url:" + s_url +"\n<br />Tried connection "+ maxRetries+" times MOS user: "+this.s_user+". If using MW, check HTTP_PROXY settings in Utilities, Product Family: MW Tool, Change the HTTP Proxy server information."); 
			} else {
				Debug("AruWebService.execWebService(), user: " + this.s_user + " calling URL: " + s_url);
			}

		} catch(MalformedURLException me) {
			// MalformedURLException extends IOException, so its handler has to stay ahead of the
			// IOException handler. A bad Location value ends up here.
			throw new MalformedURLException("ERROR: execWebService() - Valid Url or redirection issue" +"\n<br />url:" + s_url);
		} catch(IOException ioe) {
					debug = 1;
					throw new IOException("ERROR: execWebService() - IO Issue reading URL or IOException" +"\n<br />url:" + s_url+"\n<br />Please confirm the username: "+this.s_user+"'s password for My Oracle Support, or HTTP_PROXY settings in Utilities, Product Family: MW Tool, Change the HTTP Proxy server information. e="+ioe);
		} catch(Exception e) {
					throw new Exception("ERROR: execWebService() - Unknown problem reading URL or Exception" +"\n<br />url:" + s_url+"\n<br />Please confirm the username: "+this.s_user+"'s password for My Oracle Support, or HTTP_PROXY settings in Utilities, Product Family: MW Tool, Change the HTTP Proxy server information. e="+e);
		}

		if (s == null) {
				ps.println("ERROR: Url Content object is null for url: " + tmp_url);
		} else {

		// debug == 0 means no issues so far

			if (s != null && s_action.equals("return_output") && debug == 0 ) {
				
				BufferedReader in = null;
			
				try {
					in = new BufferedReader(new InputStreamReader(s));
				} catch ( Exception e) {
					throw new Exception("ERROR: execWebService() - return_output problem getting input stream response for url" +"\n<br />url:" + s_url+"\n<br />Please confirm the username: "+this.s_user+"'s password for My Oracle Support, or HTTP_PROXY settings in Utilities, Product Family: MW Tool, Change the HTTP Proxy server information. e="+e);
				}

				try {
					StringBuffer sb = new StringBuffer();
					String line = null;
					// Lines are joined with "\n", so CRLF line ends become LF and a non-empty
					// result ends with a newline.
					while ((line = in.readLine()) != null) {
						sb.append(line+"\n");
						// Only a line that starts exactly with <total> sets the count. For
						// example, "<total>3</total>" loses both tags and parses as 3, while an
						// indented line is ignored. Any other text left between the tags makes
						// parseInt fail, and that failure is rethrown below.
						if (line.indexOf("<total>") == 0) {
							setTotal_returned(Integer.parseInt(replaceAll(replaceAll(line,"<total>",""),"</total>","")));
						}
					}
					sOutput = sb.toString();
				
				} catch(Exception e) {
					throw new Exception("ERROR: execWebService() - problem reading URL or IOException" +"\n<br />url:" + s_url+"\n<br />Please confirm the username: "+this.s_user+"'s password for My Oracle Support, or HTTP_PROXY settings in Utilities, Product Family: MW Tool, Change the HTTP Proxy server information. e="+e);
				}

				timeEnd = System.currentTimeMillis();
				Debug("execWebService(): action: " + s_action +", "+ Long.toString(timeEnd - timeStart) + " ms, url: " + s_url);
				setTotalTime((timeEnd - timeStart));
				
				// return_output returns the body itself, not the sw status text.
				return sOutput;
				
			} else if (s != null && s_action.equals("download_file") && debug == 0) {
				
				// s_save_output_to is used as the full file path, and FileOutputStream creates or
				// overwrites that file.
				String local_filename = this.s_save_output_to;
				utilTrace.showTrace("... Downloaded file to: "+local_filename);			

				// Start File Writing Routine
				
				int filesize = -1;
				try {
					String content_type = uc.getContentType();
					filesize = uc.getContentLength();
						
					if (content_type.startsWith("text/") || filesize == -1) {
						throw new IOException("ERROR: execWebService() This is not a binary file.");
					}
						
					// Reads in 512 KiB blocks. A read may return fewer bytes, so Loops counts
					// calls; for example, a 1,200,000-byte body needs at least three.
					byte[] file = new byte[524288]; 
					utilTrace.showTrace("Start Write: " + local_filename + " BLOCK SIZE: "+file.length + " ContentLength: "+ filesize);
					BufferedInputStream in = new BufferedInputStream(s);
					FileOutputStream fout = new FileOutputStream(local_filename);
					BufferedOutputStream bout = new BufferedOutputStream(fout);
					Loops = 0;
					while (((b = in.read(file)) != -1)) {
						totalB = totalB + b;
						bout.write(file, 0, b);					
						Loops++;
					}
					bout.flush();
					bout.close();
					in.close();
					timeEnd = System.currentTimeMillis();
					Debug("execWebService(): action: " + s_action +", "+ Long.toString(timeEnd - timeStart) + " ms, url: " + s_url);
					setTotalTime((timeEnd - timeStart));
											
			} catch(IOException ioe) {
				// Download failures are not thrown. They become an ERROR line in the returned
				// text, and processing continues to the summary below.
				ps.println("ERROR: execWebService() - problem reading URL or IOException" +"\n<br />url:" + s_url+"\n<br />Please confirm the username: "+this.s_user+"'s password for My Oracle Support, or HTTP_PROXY settings in Utilities, Product Family: MW Tool, Change the HTTP Proxy server information. e="+ioe);				
			} catch(Exception e) {
				ps.println("ERROR: execWebService() - problem reading URL or Exception " +"\n<br />url:" + s_url+"\n<br />Please confirm the username: "+this.s_user+"'s password for My Oracle Support, or HTTP_PROXY settings in Utilities, Product Family: MW Tool, Change the HTTP Proxy server information.");				
			}

			// Process the output..
			strTemp = "execWebService(): action: " + s_action +", "+ Long.toString((timeEnd - timeStart) / 1000) + " sec, url: " + s_url+ ", Total_Bytes: " + totalB + " or " + Long.toString((totalB / (timeEnd - timeStart))) + " Kbytes/s" + " Loops: " + Loops;
			Debug("execWebService(), after read: "  + strTemp);
			utilTrace.showTrace(strTemp);

			utilTrace.showTrace("OK: wrote " + totalB + " bytes to file: " + local_filename);
			
			// The returned text starts with OK only when no error line was printed above and the
			// byte count matches Content-Length; downloadPatch relies on that prefix. For example,
			// a Content-Length of 1000 with 998 bytes read gives an ERROR line.
			if (totalB != filesize) {
				ps.println("ERROR: Only read " + totalB + " bytes; Expected " + filesize + " bytes");
			} else {				
				ps.println("OK: wrote " + totalB + " bytes to file: " + local_filename);
			}			
		}
	
	}
        // For actions other than return_output and download_file nothing is printed, so the empty
        // string is returned.
        return sw.toString();
	}
	
	/**
	 * Transforms the XML into HTML using the provided style sheet
	 * @param xmlFileName XML File to be transformed
	 * @param xslFileName XSL File to transform the XML with
	 * @param htmlFileName HTML File that we be created from transformation
	 * @return contents of the html file on Success, empty string on Failure
	 */
	public static String xslConvert(String xmlFileName, String xslFileName, String htmlFileName) {
		
		// A missing input file and every transformation failure are swallowed, and the result is
		// then the empty string, so callers cannot tell which step failed.
		// TransformerConfigurationException extends TransformerException, which is why its handler
		// comes first.
		String strXsl = "";
		try {

	
			TransformerFactory tFactory =
			TransformerFactory.newInstance();
			// do not resolve external DTDs referenced by the documents
			try {
				tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (IllegalArgumentException iae) {
				// attribute not supported by this transformer implementation
			}
			// get the stylesheet
			Transformer transformer =
			tFactory.newTemplates(new StreamSource(new FileInputStream(xslFileName))).newTransformer();
			// do the transformation
			transformer.transform(new StreamSource(new FileInputStream(xmlFileName)), new StreamResult(new FileOutputStream(htmlFileName)));

			// The HTML is written to disk first and then read back, so htmlFileName must be
			// writable, and what that file holds is what is returned.
			strXsl = AruUtils.readFile(htmlFileName);		
		} catch (javax.xml.transform.TransformerConfigurationException e) {
		} catch (java.io.FileNotFoundException fnfe) {
		} catch (javax.xml.transform.TransformerException tce) {
		
				javax.xml.transform.SourceLocator locator = tce.getLocator();
				int col = locator.getColumnNumber();
				int line = locator.getLineNumber();
				String publicId = locator.getPublicId();
				String systemId = locator.getSystemId();
				
		}
		return strXsl;	
	}
	// Replaces every occurrence of from in source with to
 	static String replaceAll(String source, String from, String to) {
        // Literal replacement, not regex-based like String.replaceAll. For example,
        // ("<total>12</total>", "<total>", "") gives "12</total>". from must not be empty: indexOf
        // finds an empty match at index every time, so the scan would not move forward.
        int index = 0;
        int found;
        StringBuffer newString = new StringBuffer();

        while ((found = source.indexOf(from, index)) >= 0) {
            newString.append(source.substring(index, found));
            newString.append(to);
            // Scanning restarts after the replaced text, so text produced by to is not replaced
            // again; for example, replacing "a" with "aa" in "a" gives "aa".
            index = found + from.length();
        }
        newString.append(source.substring(index));

        return newString.toString();
    }
    
    /**
     * Set's the total number of records returned
     * @param total_returned
     */
    public void setTotal_returned(int total_returned) {
		this.total_returned = total_returned;
	}
	/**
	 * Get's the total records returned (usually greater than 1 if not for bug version specific or platform specific
	 * @return total_returned
	 */
	public int getTotal_returned() {
		return total_returned;
	}

	/**
	 * This function parses XML returned by Patch_Details and returns an ARUID for a platform. 
	 * @param aws
	 * @param platform
	 * @return Aru_ID
	 */
    
    public String getAruId(AruWebService aws, int platform) throws Exception {
		// Runs the query on aws, not on this instance, and returns as text the id of the first
		// parsed entry whose platform matches. It returns "0" when no entry matches.
		int i = 0;
		int aru_id = 0;
		ArrayList aruList = new ArrayList();

		String xmlPatchDetails = "";		

		try {
			xmlPatchDetails = aws.execWebService();
		} catch(Exception eww) {
			throw eww;
		}

		AruWebData awd = new AruWebData(xmlPatchDetails);

		try {
			awd.parseXml();			
		}catch (javax.xml.parsers.ParserConfigurationException pce) {
			// Configuration failures come back as text starting with ERROR:, while network
			// failures propagate as exceptions.
			return("ERROR: ParserConfigurationException in getAruID problem - parses aws with platform for current xml!");
		}
		AruWebData current_awd = null;
		try {
			aruList = awd.getParsed_xml();	
			for(i=0; i<aruList.size(); i++) {
				AruWebData aws_get_xml2 = new AruWebData();
				current_awd = (AruWebData) aruList.get(i);
				
				// Compares the platform code only, and the first match wins.
				if (platform == current_awd.getPatch_platform()) {
					aru_id = current_awd.getPatch_id();	
					break;
				}
			}
			
		} catch (Exception net) {
			throw new Exception("ERROR: getAruId() Exception - parses aru web data to get aru_id for platform.\n<br />url:" + s_url+"\n<br />Please confirm the username: "+this.s_user+"'s password for My Oracle Support e="+net);	
		}

		return Integer.toString(aru_id);
	}


	/**
	 * This function returns the readme (HTML aligned) for a platform on a patch
	 * @param aws
	 * @param platform
	 * @return html string of readme
	 */
	public String getReadme(AruWebService aws, int platform) throws MalformedURLException, java.io.IOException, Exception {
		// Queries the patch list through aws and picks the first entry for the platform or for
		// platform 2000. It then fetches that entry's readme with a new return_output instance.
		// Because of the 2000 test, such an entry can win over a later exact platform match.
		int i = 0;
		String status = "";
		String html_report = "";
		int aru_id = 0;
		ArrayList aruList = new ArrayList();

		String xmlPatchDetails = "";
		utilTrace = getUtilTrace();
		utilTrace.showTrace("getReadme() - about to execWebService() for bug: " + aws.getBug());
		try {
			xmlPatchDetails = aws.execWebService();
		} catch(MalformedURLException mue) {
			throw mue;
		} catch(java.io.IOException ioe) {
			throw ioe;
		} catch(Exception e) {
			throw e;
		}
		
		// An ERROR: prefix or the no-patches id in the response stops here with an ERROR message.
		// The id check uses > 0, so a match at the very first character is not caught.
		if(xmlPatchDetails.startsWith("ERROR:")) {
			html_report = "ERROR: Can not obtain readme for bug: " + aws.getBug() + " either proxy setup issue, or not available!";
			return html_report;			
		} else if (xmlPatchDetails.indexOf("<id>10-016</id>") > 0) {
			html_report = "ERROR: No patches found " + aws.getBug();
			return html_report;
		}
	
		AruWebData awd = new AruWebData(xmlPatchDetails);

		try {
			awd.parseXml();			
		}catch (javax.xml.parsers.ParserConfigurationException pce) {
			return("ERROR: ParserConfigurationException in getReadme problem - parses aws with platform for current xml! ");
		} catch(Exception e) {
			throw e;
		}

		AruWebData current_awd = null;
		
		utilTrace.showTrace("getReadme() - about to get aruList from awd.getParsed_xml() .. next Show the aruList.size()");
		try {
		aruList = awd.getParsed_xml();
		// The public readmeAwdArray keeps the whole parsed list. It is set before the platform
		// search, so it is filled even when no readme is fetched.
		this.readmeAwdArray = aruList;
			
		for(i=0; i<aruList.size(); i++) {
			AruWebData aws_get_xml2 = new AruWebData();
			current_awd = (AruWebData) aruList.get(i);
			// aru_id is reset on each pass, so it stays 0 unless the loop breaks on a match.
			aru_id = 0;
			if (platform == current_awd.getPatch_platform() || current_awd.getPatch_platform()==2000 ) {
					aru_id = current_awd.getPatch_id();
					status = current_awd.getPatch_status();
					break;
			}
		}
	
		// With no match, status is empty. The INFO message then shows the status of the last entry
		// examined, or an empty status when the list is empty.
		if (aru_id <=0 || status.equals("obsoleted")) {

			html_report = "INFO: Can not obtain readme for bug: " + aws.getBug() + " with Status="+(current_awd == null ? status : current_awd.getPatch_status());

		} else {
	
			// The readme request reuses the credentials and proxy of aws. Its save path is empty
			// because return_output keeps the body in memory.
			AruWebService aws_get_readme = new AruWebService(aws.getS_user(), aws.getS_password(), "https://updates.oracle.com/ARULink/XMLAPI/download_readme?aru="+ aru_id,  aws.getBug(), "return_output", "", aws.getS_proxy_host(), aws.getS_proxy_port());
			String readmeHtml = "";
				
			try {
				readmeHtml = aws_get_readme.execWebService();	
			} catch(MalformedURLException mue) {
				throw mue;
			} catch(java.io.IOException ioe) {
				throw ioe;
			} catch(Exception e) {
				throw e;
			}

			utilTrace.showTrace("README after getting the ARU #: " + aru_id + " from the bug: " + aws.getBug() + " Bytes: " + readmeHtml.length());
			// convert to use font Tahoma and a blue colour scheme
			String tmpHtml = utilTrace.replace(readmeHtml, "font-family:Arial", "font-family:Tahoma" ) ;
			tmpHtml = utilTrace.replace(tmpHtml, "font-size:10pt", "font-size:9pt" ) ;	
			tmpHtml = utilTrace.replaceFirst(tmpHtml, "color:#336699", "color:#3a5a87" ) ;	
			tmpHtml = utilTrace.replaceFirst(tmpHtml, "background-color:#f7f7e7", "background-color:#eaeff5" ) ;	
			tmpHtml = utilTrace.replace(tmpHtml, "background-color:#cccc99", "background-color:#cfe0f1" ) ;	
			tmpHtml = utilTrace.replace(tmpHtml, " color:#336699", " color:#3c3c3c" ) ;	
			tmpHtml = utilTrace.replace(tmpHtml, "background-color:#336699", "background-color:#3F5F8F" ) ;	
			
			return tmpHtml;	

		}
		} catch (Exception net) {
			throw net;	
		}
		// Reached only in the INFO case; a successful fetch returns the restyled HTML above.
		return html_report;
	}
    
    /**
     * Seeks matching platform patch and downloads it
     * @param aws
     * @param platform
     * @param directory
     * @return status message of the download
     */
    public String downloadPatch(AruWebService aws, int platform, String directory) throws MalformedURLException, java.io.IOException, Exception {
		// An empty serial selects the branches of the four-argument form that do not use serial.
		return downloadPatch( aws, platform, "", directory);
	}

    /**
     * Seeks matching platform patch and downloads it
     * @param aws
     * @param platform
     * @param serial
     * @param directory
     * @return status message of the download
     */
    public String downloadPatch(AruWebService aws, int platform, String serial, String directory) throws MalformedURLException, java.io.IOException, Exception {
    	// Checks the directory first, then queries the patch list through aws and narrows it by
    	// platform, serial and the generic marker. A download runs only when exactly one candidate
    	// entry remains, and the result is a status string starting with WARNING, ERROR or OK.
    	int i = 0;
		boolean multi_file_patch = false;
		String status = "";
		String s_file = "";
		String s_baseurl = "";
		int aru_id = 0;
		ArrayList aruList = new ArrayList();
		String retCode = "";
		int platformReturn = 2000; // use this number to compare to ensure we using clean platform
		boolean generic = false;
		String[] multi_file_list = null;
		// directory is joined to file names with no separator, so it must end with one; for
		// example, "/tmp/p" plus "x.zip" writes "/tmp/px.zip". canWrite is checked on the string
		// as given, before any network call.
		if (!(new File(directory)).canWrite()) {
				return "ERROR: Could not write to directory: "+directory+", No download tried.\nSOLUTION: Correct path or permissions and try again.";
		} 

		utilTrace = getUtilTrace();
		utilTrace.showTrace("downloadPatch(): about to execWebService() for bug: " + aws.getBug());
		String xmlPatchDetails = "";

		try {
			xmlPatchDetails = aws.execWebService();
		} catch(MalformedURLException mue) {
			throw mue;
		} catch(java.io.IOException ioe) {
			throw ioe;
		} catch(Exception e) {
			throw e;
		}
	
		// PLATFORM of 2000 in the XML  .. Set the Platform Here!!
		if (xmlPatchDetails != null && xmlPatchDetails.indexOf("<platform>2000")>1) {
			generic = true;
			platform = 2000;
			utilTrace.showTrace("#### GENERIC PATCH: platform=2000 in xml: " + xmlPatchDetails);
		} 

		// Create the AruWebData object passing the xmlPatchDetails XML to parse
        utilTrace.showTrace("downloadPatch(): making new AruWebData(xml) to parseXml(), size xml: " + xmlPatchDetails.length() + " for platform: " + platform + "Generic="+generic);
		AruWebData awd = new AruWebData(xmlPatchDetails);
		// Now parse the nodes to get individual patches
		// May contain 1 to many patches/aru's of which
		// this method set aru_id to match patch->platform->code to the search platform
		if (AruUtils.notEmpty(serial) && generic) {
			utilTrace.showTrace("# NEW Basedon: " + serial + " platform=2000 in xml ");
			try {
				awd.parseXml(platform,serial);
				aruList = awd.getParsed_xml(platform,serial);
				// When the serial-specific parse finds nothing, the XML is parsed again by
				// platform alone and then filtered by serial once more.
				if (aruList!=null && aruList.size()==0) {
					awd.parseXml(platform);
					aruList = awd.getParsed_xml(platform,serial);
				}
				utilTrace.showTrace("# B size]" + aruList.size());
				if (aruList.size() > 0) {
					AruWebData test = (AruWebData) aruList.get(0);
					System.out.println(test.summaryToString());
				}
			}catch (javax.xml.parsers.ParserConfigurationException pce) {
				System.out.println("ERROR: ParserConfigurationException issue during parsing with platform using: generic=2000 and basedon= "+ serial+ "\nxml="+xmlPatchDetails);		
			} 
		} else if (AruUtils.notEmpty(serial)) {
						
			try {
						awd.parseXml(platform,serial);
						aruList = awd.getParsed_xml(platform,serial);
						if (aruList!=null && aruList.size()==0) {
							awd.parseXml(platform);
							aruList = awd.getParsed_xml(platform,serial);
						}	
			}catch (javax.xml.parsers.ParserConfigurationException pce) {
				System.out.println("ERROR: ParserConfigurationException issue during parsing with platform using: platform="+ platform + " and basedon= "+ serial+ "\nxml="+xmlPatchDetails);		
			} 
		} else if (generic) {
					try {
							awd.parseXml();
							aruList = awd.getParsed_xml();							
							// We need to filter out those that are not available
							if (aruList.size()>1) {
								ArrayList the_array = aruList;
								AruWebData pw = null;
								aruList = new ArrayList();
								for(int ia=0; ia<the_array.size(); ia++) {
          								pw = (AruWebData) the_array.get(ia);
        									if (pw.getPatch_status().equals("available") && pw.getPatch_size()>0) {
        										Debug("download filtering for status available: "+ pw.getPatch_status()+ " and size > 0: "+pw.getPatch_size());
          									aruList.add(pw);
          								}
								}
							}
					}catch (javax.xml.parsers.ParserConfigurationException pce) {
						System.out.println("ERROR: ParserConfigurationException in generic=2000\nxml="+xmlPatchDetails);		
					} 
		} else {
					try {
						awd.parseXml(platform);
						aruList = awd.getParsed_xml(platform);		
					}catch (javax.xml.parsers.ParserConfigurationException pce) {
						System.out.println("ERROR: ParserConfigurationException issue during parsing with platform using: platform="+ platform+ "\nxml="+xmlPatchDetails);		
					}
		}

		AruWebData current_awd = null;
		utilTrace.showTrace("DEBUG");	

		utilTrace.showTrace("downloadPatch(): get aruList from awd.getParsed_xml(), aruList.size(): " + aruList.size());
	
		try {
			
			// Parse the aruList for GENERIC
			
			if (aruList!=null && aruList.size()==1 && generic ) {
				Debug("... PATCH TYPE: GENERIC - found for platform");
				platformReturn = 2000;
				// Since Generic is the only one obtained, we won't have to try
				// to match the aru_id and platform, it will be the only one there
				for(i=0; i<aruList.size(); i++) {
					AruWebData aws_get_xml2 = new AruWebData();
					current_awd = (AruWebData) aruList.get(i);
					aru_id = 0;

					// The entry must carry platform 2000, the value the generic path compares
					// against.
					if (platformReturn == current_awd.getPatch_platform()) {
						aru_id = current_awd.getPatch_id();
						status = current_awd.getPatch_status();
						s_baseurl = current_awd.getPatch_patch_urlc();
						s_file = current_awd.getPatch_file();
						utilTrace.showTrace("GENERIC URL=" + s_baseurl);
						break;
					}
				}

			} else if (aruList!=null && aruList.size()==1) {
				Debug("... PATCH TYPE: NON-GENERIC - platform specific: " + platform + " size: "+ aruList.size());					
				for(i=0; i<aruList.size(); i++) {
					AruWebData aws_get_xml2 = new AruWebData();
					current_awd = (AruWebData) aruList.get(i);
					aru_id = 0;
					Debug("Processing Platform: " + current_awd.getPatch_platform() + "=" + platform);
					if (platform == current_awd.getPatch_platform()) {
							platformReturn = current_awd.getPatch_platform();
							aru_id = current_awd.getPatch_id();
							status = current_awd.getPatch_status();
							s_baseurl = current_awd.getPatch_patch_urlc();
							s_file = current_awd.getPatch_file();
							utilTrace.showTrace("URL=" + s_baseurl);
							break;
					}
				} 	
			 	Debug("URL: " + current_awd.getPatch_patch_urlc());
				// A comma after the first character of the URL field marks several files, and each
				// comma-separated part is a separate download path. This check exists only on the
				// non-generic path.
				if (current_awd.getPatch_patch_urlc() != null && current_awd.getPatch_patch_urlc().indexOf(",") > 0) {
					multi_file_patch = true;
					multi_file_list = splitOn(current_awd.getPatch_patch_urlc(),",");
				}				
			} 

			// An s_file of 20 characters or fewer counts as no usable file name. For example, the
			// 16-character "p123_GENERIC.zip" yields the WARNING, and nothing is downloaded.
			if (aru_id <=0 || status.equals("obsoleted") || s_file.length() <= 20 ) {
			
					retCode = "WARNING: Can not obtain aru or obsolete patch. Can download patch for bug: " + aws.getBug() + " with Status=" + (current_awd == null ? status : current_awd.getPatch_status())+ " for platform: " + platformReturn;
			} else if (!multi_file_patch && !isPlainFileName(s_file)) {
					retCode = "ERROR: Invalid patch file name: " + s_file + " for bug: " + aws.getBug() + ", No download tried.";
			} else {
					utilTrace.showTrace("downloadPatch: file="+directory+s_file +" multi_file_patch="+multi_file_patch);				
					// Do download

					Debug("URL TO DOWNLOAD: https://updates.oracle.com"+s_baseurl);

					if (multi_file_patch) {

						// Download each PATCH file and write it to directory as individual files

						String multi_ret_code = "";

						for(int world=1; world<=multi_file_list.length; world++ ) {
							// Each path is split on slash, question mark and space, and the fifth
							// part is taken as the file name. For example, "/a/b/c/p1_x.zip?aru=5"
							// splits into "", "a", "b", "c", "p1_x.zip" and "aru=5", giving
							// p1_x.zip. A path with fewer than five parts throws
							// ArrayIndexOutOfBoundsException, which ends the method.
							String[] files = splitOn(multi_file_list[world-1],"[/? ]");
							String currentFile = files[4]; // just get the xxxxxx.zip, the element at index 4
							// An invalid name records an ERROR and skips that file; later files
							// still download.
							if (!isPlainFileName(currentFile)) {
								multi_ret_code = "ERROR: Invalid patch file name: " + currentFile + " for bug: " + aws.getBug() + ", No download tried.";
								continue;
							}
							// Each file gets its own download_file instance with the same
							// credentials and proxy. An exception from one download is not caught
							// here, so it aborts the remaining files.
							AruWebService aws2 = new AruWebService(aws.getS_user(), aws.getS_password(), "https://updates.oracle.com" + multi_file_list[world-1],  aws.getBug(), "download_file", directory+currentFile, aws.getS_proxy_host(), aws.getS_proxy_port());
							aws2.setUtilTrace(utilTrace);	
							utilTrace.showTrace("SKIPPING DOWNLOAD FILE: "+currentFile+" FROM: "+"https://updates.oracle.com"+ s_baseurl);

							String strReturn = "";
							strReturn = aws2.execWebService();

							File f = new File(directory+currentFile);

							Debug("... zip after getting the ARU #: " + aru_id + " from the bug: " + aws.getBug() + " Bytes: " + f.length());

							// Success needs more than one byte on disk and a status text starting
							// with OK. Once a file has failed, later successes leave the ERROR in
							// place, while a later failure replaces an earlier one. The result is
							// therefore the last error, or else the last success.
							if (f.length()<=1 || strReturn.indexOf("OK") != 0) {
								multi_ret_code = "ERROR: Downloaded file: " + directory+currentFile + " Problem: 0 Btyes, Try url manually: " + "https://updates.oracle.com"+ s_baseurl+ " or contact support.";
							} else if (!multi_ret_code.startsWith("ERROR")) {
								multi_ret_code = "OK: Downloaded file: " + directory+currentFile + " Bytes: " + f.length();
							}
						}
						retCode = multi_ret_code;

					} else {

						Debug("URL TO DOWNLOAD: https://updates.oracle.com"+s_baseurl);
						
						// The single file is fetched from the entry's URL path and saved as
						// directory plus the entry's file name.
						AruWebService aws2 = new AruWebService(aws.getS_user(), aws.getS_password(), "https://updates.oracle.com"+s_baseurl,  aws.getBug(), "download_file", directory+s_file, aws.getS_proxy_host(), aws.getS_proxy_port());
						
						utilTrace.showTrace("... starting execWebService to=https://updates.oracle.com"+s_baseurl);
						String strReturn = "";
						try {	
							strReturn = aws2.execWebService();
						} catch(MalformedURLException mue) {
							throw mue;
						} catch(java.io.IOException ioe) {
							throw ioe;
						} catch(Exception e) {
							throw e;
						}

						File f = new File(directory+s_file);

						utilTrace.showTrace("... zip after getting the ARU #: " + aru_id + " from the bug: " + aws.getBug() + " Bytes: " + f.length());
	  	 			
						// File.length is 0 for a missing file, so a failed download that created
						// no file also lands in the ERROR branch.
						if (f.length()<=1 || strReturn.indexOf("OK") != 0) {
							retCode = "ERROR: Downloaded file: " + directory+s_file + " Problem: 0 Btyes downloaded, Try url manually: " + "https://updates.oracle.com"+ s_baseurl+ " or contact support.";
						} else {
							retCode = "OK: Downloaded file: " + directory+s_file + " Bytes: " + f.length() + " to: " + f.getAbsolutePath();
						}

					}		
			}		

		} catch (Exception net) {
			throw net;	
		}
	        return retCode;
	}

	/**
	 * delimiter is a regular expression, and an empty one falls back to the class [-/%$ ].
	 * String.split keeps a leading empty part but drops trailing ones; for example, "a,b," split
	 * on "," gives two parts.
	 */
	static String[] splitOn(String searchfor, String delimiter) {
		String delimit;
		if (delimiter.equals("")) {
			delimit = "[-/%$ ]";
		} else {
			delimit = delimiter;
		}
		String[] splitonsList = (searchfor.split(delimit) );
		return splitonsList;
	}

	// A file name without any directory part, so it is written inside the target directory
	private static boolean isPlainFileName(String name) {
		// Rejects null, empty, "." and "..", and any name holding a slash, a backslash or a colon.
		// For example, "p1.zip" passes, while "a/p1.zip", "..\p1.zip" and "C:p1.zip" fail.
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
			return false;
		}
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
			return false;
		}
		// File.getName must return the whole string, as a last check that no directory part
		// remains under this platform's separator rules.
		return new File(name).getName().equals(name);
	}

	/**
	 * This function returns another bug number if the bugSearch has been replaced or superseded
	 * by another bug
	 * @param bugSearch
	 * @return replacing bug number, or "deleted_" plus the bug if the service returned an error
	 */
	public String getReplacedBug(String bugSearch) throws MalformedURLException, java.io.IOException, Exception {
		// Reuses this instance: it resets the public html_report and overwrites bug and s_url. A
		// later execWebService call on the same object therefore repeats this metadata query.
		html_report = "";
		setBug(bugSearch);
		utilTrace = getUtilTrace();
		String prereqXml = "";
		
		setS_url("https://updates.oracle.com/ARULink/XMLAPI/query_patch_metadata?email=test.user@mail.example&userid=test&bug="+bugSearch+ "&prereq_direct=1&prereq_all=1");

		String xmlReplacedBug = "";
		try {
			xmlReplacedBug = execWebService();
		} catch(MalformedURLException mue) {
			throw mue;
		} catch(java.io.IOException ioe) {
			throw ioe;
		} catch(Exception e) {
			throw e;
		}

		// Quick test on xml
		if (xmlReplacedBug.indexOf("<error>")>0) {
			// An <error> tag anywhere after the first character returns "deleted_" plus the bug,
			// and no files are written.
			return "deleted_"+bugSearch;
		}

		String xmlTemp1 = "";
		String xmlTemp2 = "";
		// The expression starts with a char and a String, so it is String concatenation rather
		// than char arithmetic. The result puts an XML declaration and a stylesheet instruction in
		// front of the response body.
		xmlTemp1 = '<'+"?xml version=\"1.0\"  encoding = \"UTF-8\"?"+'>'+'<';
		xmlTemp2 = xmlTemp1+"?xml-stylesheet type=\"text/xsl\" href=\"prereqs.xsl\"?"+'>'+xmlReplacedBug;
		prereqXml = xmlTemp2;

		// The temporary XML and HTML files are named after the bug and placed in the current
		// working directory, and prereqs_table.xsl is looked up there too. Both files are deleted
		// again, so only html_report keeps the output.
		utilTrace.writeFile(bugSearch+"_prereqs.xml",prereqXml);
		//Write out html
		html_report = AruWebService.xslConvert(bugSearch+"_prereqs.xml","prereqs_table.xsl",bugSearch+"_prereqs.html");
		File xml = new File(bugSearch+"_prereqs.xml");
		xml.delete();
		File delete = new File(bugSearch+"_prereqs.html");
		delete.delete();

		// The replacing bug is read from the prefixed XML, so the same text that was transformed
		// is also parsed.
		return getReplacedBugFromXml(prereqXml);
	}

	public String getReplacedBugFromXml(String xmlReplacedBug) {
		
		String replacedBug = "";
		// Quick test on xml
		if (xmlReplacedBug.indexOf("<error>")>0) {
			return "deleted";
		}
		
	        AruMetaData amd = new AruMetaData(xmlReplacedBug);
	        amd.setXmlDomDocFromString(xmlReplacedBug);
	        // Get bug number replaced by - can use <bug> node as it is the base patch that is replaced
	        amd.buildArray("//superseded_by/*/text()|//replaced_by/*/text()");
	        ArrayList prereqAll = new ArrayList();
	        prereqAll = amd.getParsed_xml();
	        AruMetaData c = null;
		replacedAMD = new AruMetaData();
	        // Each pass overwrites replacedAMD and replacedBug, so the last entry found wins. With
	        // no entries the result is the empty string, and replacedAMD stays the new empty
	        // object.
	        for (int di=0; di<prereqAll.size(); di++) {
	        	c = (AruMetaData) prereqAll.get(di);
	        	utilTrace.showTrace(c.getBug() + ", " + c.getPatch_name() + ", " + c.getS_abstract() + ", " + c.getPatch_details());
	        	replacedAMD = (AruMetaData) prereqAll.get(di);
			replacedBug = Integer.toString(replacedAMD.getBug());
		}

		return replacedBug;
	}	
	// Tests, Settings and Methods
	
	public static boolean getUpdatesCertSetup(String ARU_Link_Key) {
		// The trust-store property set here is removed again by setup, so it lasts only until the
		// next AruWebService is constructed.
		boolean canLoadCertStore=false;
		String AruKS = "D:\\temp\\updates.ks";
		File f = new File(AruKS);
		if (f.canRead()){
			System.out.println("INFO: Set system property: javax.net.ssl.trustStore="+AruKS);
			System.setProperty("javax.net.ssl.trustStore",AruKS);
			canLoadCertStore = true;
		} else {
			System.out.println("Warning could not find cert file "+AruKS);
		}
		return canLoadCertStore;
			
	}

	/**
	 * METHODS TO TEST
	 */
	public static void main(String[] args) throws javax.xml.parsers.ParserConfigurationException {

		// Runs a patch query and then a file download, printing each exception instead of throwing
		// it.
		String user = "aru.tester@mail.example";
		String password = "xxx";
		String bug = "5325561";
		String s_Error = "";
		oracle.sysman.da.apps.aru.AruUtils Tools = null; 
		String urlTest = "https://metalink.oracle.com/metalink/plsql/cert_views.product_selection?p_html_source=0&p_group_no=1008";
		String urlTest2 = "https://metalink.oracle.com/metalink/plsql/f?p=200:101:4232770928625141770::::P101_URL:cert_views.product_selection?p_html_source=0$$p_group_no=1008";
		String urlTest3 = "https://updates.oracle.com/ARULink/PatchDetails/process_form?patch_num=3262159";
		String urlDownload = "https://updates.oracle.com/Orion/XMLAPI/download_patch/p8487779_11i_GENERIC.zip?aru=11270684&email=jdoe@mail.example&userid=O-jdoe@mail.example&patch_file=p8487779_11i_GENERIC.zip";

		String xml = "";

		System.out.println("Downloading release data: https://updates.oracle.com/ARULink/XMLAPI/download_seed_data?table=aru_releases");
		String test_url = "/download_seed_data?table=aru_releases";

			// The constructor treats the "null" strings for proxy host and port as absent.
			AruWebService aws = new AruWebService(user, password, "https://updates.oracle.com/ARULink/XMLAPI"+"/query_patches?bug=6880880", "" /*bug*/, "return_output", "", "null", "null");	

			String xmlReturned = "";

			try {
				xmlReturned = aws.execWebService();
			} catch(MalformedURLException mue) {
				System.out.println("aru_releases MalformedURLException: " + mue.toString());
			} catch(java.io.IOException ioe) {
				System.out.println("aru_releases IOException: " + ioe.toString());
			} catch(Exception e) {
				System.out.println("aru_releases Exception: " + e.toString());
			}

			// If the call threw, xmlReturned stays empty, and this prints OK with no body.
			if (xmlReturned.startsWith("ERROR:")){
				System.out.println("ERROR: BYTES EXPECT ~ 1224545: " + xmlReturned.length());
				System.out.println("OUTPUT: " + xmlReturned);
			} else {
				System.out.println("OK: " + xmlReturned);
			}
		// The six-argument constructor sets no proxy, and the save path given here is replaced on
		// the next line.
		AruWebService aw7 = new AruWebService(user, password, "https://updates.oracle.com/ARULink/XMLAPI/download_patch/p5325561_11i_e.zip?aru=8569521&patch_file=p5325561_11i_e.zip", bug, "download_file", "p5325561_11i_e.zip");
		// getUtilTrace creates the shared trace if none exists yet; the Debug calls inside
		// execWebService need it.
		AruUtils ToolsX = aw7.getUtilTrace();		
			aw7.setS_save_output_to("D:\\temp\\p5325561_11i_e.zip");
			
			try {
				aw7.execWebService();
			} catch(MalformedURLException mue) {
				System.out.println("MalformedURLException: " + mue.toString());
			} catch(java.io.IOException ioe) {
				System.out.println("IOException: " + ioe.toString());
			} catch(Exception e) {
				System.out.println("Exception: " + e.toString());
			}
			
		
		System.exit(0);
		
		// check whether the proxy server is rejecting the requests
		
		AruWebService aw2 = new AruWebService(user, password, "http://www.dell.com", bug, "return_output", "", "XXXproxy.corp.example", "80");
		String retMetalink = "";
			
			try {
				retMetalink = aw2.execWebService();
			} catch(MalformedURLException mue) {
				System.out.println("xmlMetalink MalformedURLException: " + mue.toString());
			} catch(java.io.IOException ioe) {
				System.out.println("xmlMetalink IOException: " + ioe.toString());
			} catch(Exception e) {
				System.out.println("xmlMetalink Exception: " + e.toString());
			} 
			
			System.out.println("size xml="+retMetalink.length());
			System.out.println(""+retMetalink);
			String test_url2 = "http://www.dell.com";
			AruWebService awsUpdate2 = new AruWebService(user, password, test_url2, "" /*bug*/, "return_output", "", "proxy.corp.example", "88");	
			ToolsX = awsUpdate2.getUtilTrace();
			ToolsX.setTrace("debug");
			Debug("test_url:  " + test_url2);


			//RETURNED
			String retDell = "";

			try {
				retDell = awsUpdate2.execWebService();
			} catch(MalformedURLException mue) {
				System.out.println("retDell MalformedURLException: " + mue.toString());
			} catch(java.io.IOException ioe) {
				System.out.println("retDell IOException: " + ioe.toString());
			} catch(Exception e) {
				System.out.println("retDell Exception: " + e.toString());
			} 
			
			System.out.println("Completed with RETURNED:  "+retDell);
			System.exit(0);

		String bug2 = "2819091";
		System.out.println("About to run url: https://updates.oracle.com/ARULink/XMLAPI/query_patches?bug="+bug2);
				AruWebService awsReadme = new AruWebService(user, password, "https://updates.oracle.com/ARULink/XMLAPI/query_patches?bug="+bug2, bug2, "return_output", "");	
				
				Tools = awsReadme.getUtilTrace();
				Tools.setTrace("file");
				
					System.out.println("## CALLING: awsReadme.getReadme: "+bug2 );
				String readme = "";

				try {
					readme = awsReadme.getReadme(awsReadme, 46);
				} catch(MalformedURLException mue) {
					System.out.println("readme MalformedURLException: " + mue.toString());
				} catch(java.io.IOException ioe) {
					System.out.println("readme IOException: " + ioe.toString());
				} catch(Exception e) {
					System.out.println("readme Exception: " + e.toString());
				} 
				System.out.println("README for: "+ bug2 + "\n"+readme );
	
		System.exit(1);
		
		bug = "3500000"; 
		String url = "https://updates.oracle.com/ARULink/XMLAPI"+"/query_patch_metadata?email=test.user@mail.example&userid=test&bug="+bug+ "&prereq_direct=1&prereq_all=1";
		System.out.println("URL: "+url);

		AruWebService awsPrereq = new AruWebService(user, password, url, bug, "return_output", "");	
			
			Tools = awsPrereq.getUtilTrace();
			Tools.setTrace("debug");
			
			try {
				xml = awsPrereq.execWebService();
			} catch(MalformedURLException mue) {
				System.out.println("xmlPrereq MalformedURLException: " + mue.toString());
			} catch(java.io.IOException ioe) {
				System.out.println("xmlPrereq IOException: " + ioe.toString());
			} catch(Exception e) {
				System.out.println("xmlPrereq Exception: " + e.toString());
			} 
			
			AruUtils.showTrace(startDate + "Aru Web Service time to run: " + Long.toString(awsPrereq.getTotalTime()) + " (ms)");

			System.out.println("xml="+xml);
			AruUtils.showTrace("XML Size of String returned: "+ xml.length());

				
		  		AruMetaData amd  = new AruMetaData(xml);
		  		amd.setXmlDomDocFromString(xml);
		System.out.println("Check if initial patch is replaced: " + awsPrereq.getReplacedBugFromXml(xml));
		
		amd.buildArray("//prereqs_all/prereq/*/text()");
		ArrayList prereqAll = new ArrayList();
        prereqAll = amd.getParsed_xml();
        System.out.println("AruMetaData Array of Objects returned count="+prereqAll.size());
        AruMetaData c = new AruMetaData();
        for (int di=0; di<prereqAll.size(); di++) {
        	c = (AruMetaData) prereqAll.get(di);
        	AruUtils.showTrace(c.getBug() + ", " + c.getPatch_name() + ", " + c.getS_abstract() + ", " + c.getPatch_details());
        	try {
				System.out.println("CHECK for each replacement of:" + c.getBug() +",  if found: "+awsPrereq.getReplacedBug(Integer.toString(c.getBug())));
			} catch(MalformedURLException mue) {
				System.out.println("aruMD  MalformedURLException: " + mue.toString());
			} catch(java.io.IOException ioe) {
				System.out.println("aruMD  IOException: " + ioe.toString());
			} catch(Exception e) {
				System.out.println("aruMD  Exception: " + e.toString());
			} 
		}        

				AruUtils.showTrace(startDate + "Total Elapsed time to run and parse: " + Long.toString(awsPrereq.getTotalTime()) + " (ms)");

				System.exit(1);

		System.out.println ("QUERY BUG NUMBER 5325561 and PLATFORM much like we will need. ");		   
		System.out.println ("- Perfect example of a platform patch .. without the platform=xxx you get 6");		   
		System.out.println ("- and the patch files end with the OS .. WINNT.zip  or SOLARIS.zip ... ");		   
  			
  			AruWebService aws9 = new AruWebService(user, password, "https://updates.oracle.com/ARULink/XMLAPI/query_patches?bug=5325561", bug, "return_output", "");	
  			AruWebData aw9x = null;
  			try {
					aw9x = new AruWebData(aws9.execWebService());
			} catch(MalformedURLException mue) {
				System.out.println("aruWebData MalformedURLException: " + mue.toString());
			} catch(java.io.IOException ioe) {
				System.out.println("aruWebData IOException: " + ioe.toString());
			} catch(Exception e) {
				System.out.println("aruWebData Exception: " + e.toString());
			}
  			aw9x.parseXml();
  			
  			ArrayList aw9list = new ArrayList();

  			aw9list = aw9x.getParsed_xml();

			System.out.println("Show the ArrayList of AruWebData object size="+aw9list.size());
  			for(int s = 0; s < aw9list.size(); s++) {
  				AruWebData a2 = new AruWebData();
  				a2 = (AruWebData) aw9list.get(s);
  				System.out.println("BUG: " + a2.getPatch_bug() + " PLATFORM: " + a2.getPatch_platform() + " ABS: "+a2.getPatch_abstract());
				if (a2.getPatch_platform()==453) {
						System.out.println("... PLATFORM is 453(SOLARIS), so download getPatch_patch_urlc(): "+a2.getPatch_patch_urlc());
						AruWebService aw10x = new AruWebService(user, password, "https://updates.oracle.com/ARULink/XMLAPI"+a2.getPatch_patch_urlc(),bug,"download_file",a2.getPatch_file());
						aw10x.setS_save_output_to("D:\\temp\\"+a2.getPatch_file());
						try {
									aw10x.execWebService();
						} catch(MalformedURLException mue) {
							System.out.println("aru9.execWebService MalformedURLException: " + mue.toString());
						} catch(java.io.IOException ioe) {
							System.out.println("aru9.execWebService IOException: " + ioe.toString());
						} catch(Exception e) {
							System.out.println("aru9.execWebService Exception: " + e.toString());
						}				  			  				
			}} 

	}
}
