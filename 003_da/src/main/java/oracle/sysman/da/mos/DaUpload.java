/*
 * Uploads a diagnostic package file to a remote transport service with an HTTP PUT, either for a
 * service request or proactively, and can later rename the uploaded file. uploadFile(offset)
 * builds Basic-auth headers and picks the endpoint path from the SR number and the proactive flag.
 * It then opens a connection through getHTTPConnection2 and streams the file in blockSize chunks
 * through putFile2. When the file exceeds restartSizeLimit or .part is requested, the file goes up
 * as <name>.part and renameFile sends a second, empty PUT carrying renameTo. getUploadedBytes asks
 * with a HEAD request how many bytes the server already holds, and a caller can pass that count
 * back as the resume offset. Instance fields carry state between calls: errorMsg holds the last
 * failure text, resumeOffset and lastUploadedBytes record progress, and each request method
 * rewrites mosUrl.
 */
package oracle.sysman.da.mos;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.NVPair;
import HTTPClient.ProtocolNotSuppException;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.UrlUtils;
import oracle.sysman.da.utils.sun.Base64Utils;
import oracle.sysman.emSDK.util.http.ChangePasswordException;
import oracle.sysman.emSDK.util.http.EMHTTPConnection;
import oracle.sysman.emSDK.util.http.EMHTTPException;
import oracle.sysman.emSDK.util.http.LoginFailureException;

import org.apache.commons.net.util.Base64;

/**
 * Uploads diagnostic packages to the Oracle Support transport service with
 * HTTP PUT requests, either proactively or for a service request
 * (/upload/issue/&lt;sr&gt;/&lt;file&gt;).
 */
public class DaUpload extends Constants {
	protected final Logger logger = Logger
			.getLogger(DaUpload.class.getName());

	private String mosUrl = "";
	private String mosTransPortServer = "";
	private int mosPort = 0;
	private String mosProtocol = "https";
	private String mosUserId = "";
	private String mosPasswd = "";
	private String mosSr = "";
	private boolean mosAppendDotPart = false;
	/**
	 * Number of bytes putFile2 skips at the start of the file; it changes only through
	 * setResumeOffset, which uploadFile calls for offsets above 1.
	 */
	private long resumeOffset = 0;
	/**
	 * Bytes actually streamed by the last putFile2 call, not counting skipped resume bytes;
	 * uploadFile appends this count to its success status.
	 */
	private long lastUploadedBytes = 0;
	/**
	 * Last failure text; uploadFile returns it instead of the status string when an upload fails,
	 * and it keeps its value across calls until overwritten.
	 */
	private String errorMsg = "";
	private File diagPkg = null;
	private File uploadFileLoc = null;
	private String httpProxyHost = "";
	private String httpProxyHostPort = "";
	private boolean proactive = true;
	/**
	 * Read buffer size in putFile2; each loop pass sends at most one block, so progress logging
	 * every 500 blocks comes about every 4,096,000 bytes at 8192.
	 */
	private int blockSize = 8192;
	/**
	 * Files longer than this many bytes are uploaded as .part and renamed; uploadFile may replace
	 * the value from da.properties, and a non-numeric value there restores 25000000.
	 */
	long restartSizeLimit = 25000000; // overridable via allow_restart_file_sizes_greater
										// in da.properties
	// streams of the current upload
	private HttpOutputStream httpOutput = null;
	private FileInputStream fileInput = null;
	private HTTPResponse putResponse = null;

	private static ErrorObj errorObj = new ErrorObj();
	private static ArrayList items = new ArrayList();

	/**
	 * Constructor
	 */
	public DaUpload() {

		// Each constructor sets the inherited propertiesManager, which getMosPort,
		// getMosTransPortServer, the proxy getters and uploadFile all read for da.properties
		// values.
		propertiesManager = PropertiesManager.getInstance();

	}

	/**
	 * Constructor for Reactive
	 */
	public DaUpload(String mosUser, String mosPass, String mosSr, File diagPkg) {

		propertiesManager = PropertiesManager.getInstance();
		// With proactive false the endpoint is /upload/issue/<sr>, even when the SR is empty,
		// which gives /upload/issue/.
		this.proactive = false;
		setMosUserId(mosUser);
		setMosPasswd(mosPass);
		setMOS_sr(mosSr);
		setDiag_pkg(diagPkg);

	}

	/**
	 * Constructor for Proactive
	 */
	public DaUpload(String mosUser, String mosPass, File diagPkg) {

		propertiesManager = PropertiesManager.getInstance();
		// mosSr stays empty here, so uploadFile and renameFile both choose /upload/proactive.
		this.proactive = true;
		setMosUserId(mosUser);
		setMosPasswd(mosPass);
		setDiag_pkg(diagPkg);

	}

	/**
	 * @param msg
	 */
	public void setErrorMsg(String msg) {
		this.errorMsg = msg;
	}

	/**
	 * Get error message if uploading fails.
	 * 
	 * @return String errorMsg
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * @param port
	 */
	public void setMosPort(int port) {
		this.mosPort = port;
	}

	/**
	 * @return port
	 */
	public int getMosPort() {
		// Resolution order: an explicit positive port, then upload.port from da.properties, then
		// 443; for example a property of 8443 gives 8443, while abc fails to parse silently and
		// leaves 443.
		int xport = 443;
		if (mosPort > 0)
			return mosPort;

		// Set via da.properties upload.port=443
		String port = propertiesManager.getProperty("upload.port");
		Debug("Got Upload PORT from da.properties: " + port);

		if (StringUtils.notEmpty(port)) {
			try {
				xport = Integer.parseInt(port);
			} catch (Exception n) {
			}
		}

		return xport;
	}

	/**
	 * Sets the protocol used to reach the transport server.
	 */
	public void setMosProtocol(String mosProtocol) {
		this.mosProtocol = mosProtocol;
	}

	/**
	 * @return mosProtocol
	 */
	public String getMosProtocol() {
		return mosProtocol;
	}

	/**
	 * Validate email as user name
	 */
	public boolean validateRequirements() {

		// Check that the email address looks fairly valid
		if (!StringUtils.validateEmail(mosUserId)) {
			// Only the user id's email format is checked; the password and package are not looked
			// at, and the translated DA_UPLOAD-00002 text is both stored and logged.
			setErrorMsg(propertiesManager
					.getTranslatedError("DA_UPLOAD-00002"));
			logger.severe(propertiesManager
					.getTranslatedError("DA_UPLOAD-00002"));
			return false;
		}
		return true;
	}

	/**
	 * @param mosUrl
	 */
	public void setMosUrl(String mosUrl) {
		this.mosUrl = mosUrl;
	}

	/**
	 * Path of the upload service, e.g. /upload/issue/&lt;mos-sr-number&gt;
	 */
	public String getMosUrl() {
		return mosUrl;
	}

	/**
	 * @param server
	 */
	public void setMosTransPortServer(String server) {
		this.mosTransPortServer = server;
	}

	/**
	 * @return the server set explicitly, else the upload.server property,
	 *         else the default public transport server.
	 */
	public String getMosTransPortServer() {

		// set via da.properties upload.server
		String server = propertiesManager.getProperty("upload.server");
		// The property name upload.protocal is read as spelled; only values starting with http
		// replace mosProtocol, so calling this getter can change the protocol even when an
		// explicit server was set.
		String prot = propertiesManager.getProperty("upload.protocal");

		Debug("Got Upload URL from da.properties:" + prot + "://" + server);
		if (prot != null) {
			if (prot.startsWith("http")) {
				setMosProtocol(prot);
			}
		}

		// Server precedence: the value from setMosTransPortServer, then upload.server from
		// da.properties, then the built-in default host, so the result is never empty.
		if (StringUtils.notEmpty(mosTransPortServer))
			return mosTransPortServer;
		else if (StringUtils.isEmpty(server))
			return "transport.oracle.com";
		else
			return server;

	}

	/**
	 * Pass in setMosUserId(email address) as this is used for public server,
	 * else Profile case would pass in username for HTTP Basic with internal
	 * servers/browser.
	 * 
	 * @param mosUserId
	 */
	public void setMosUserId(String mosUserId) {
		this.mosUserId = mosUserId;
	}

	/**
	 * When used, it would be an email address as username for public case.
	 * 
	 * @return mosUserId
	 */
	public String getMosUserId() {
		return mosUserId;
	}

	/**
	 * @param mosPasswd
	 */
	public void setMosPasswd(String mosPasswd) {
		this.mosPasswd = mosPasswd;
	}

	/**
	 * Public or Internal password
	 * 
	 * @return mosPasswd
	 */
	public String getMosPasswd() {
		return mosPasswd;
	}

	/**
	 * @param mosSr
	 *            service request number
	 */
	public void setMOS_sr(String mosSr) {

		this.mosSr = mosSr;
	}

	/**
	 * @return mosSr
	 */
	public String getMOS_sr() {
		return mosSr;
	}

	/**
	 * Upload the package under its name with .part appended and rename it
	 * afterwards.
	 * 
	 * @param mosApp
	 */
	public void setMosAppendDotPart(boolean mosApp) {
		this.mosAppendDotPart = mosApp;
	}

	public boolean isMosAppendDotPart() {
		return mosAppendDotPart;
	}

	/**
	 * @param diag_pkg
	 */
	public void setDiag_pkg(File diag_pkg) {
		this.diagPkg = diag_pkg;
	}

	/**
	 * @return File diag_pkg
	 */
	public File getDiag_pkg() {
		return diagPkg;
	}

	/**
	 * Set file name containing upload contents
	 * 
	 * @param uploadFile
	 */
	public void setUploadFileLoc(File uploadFile) {
		this.uploadFileLoc = uploadFile;
	}

	/**
	 * @return File uploadFile contents
	 */
	public File getUploadFileLoc() {
		return uploadFileLoc;
	}

	/**
	 * Set Proxy default
	 * 
	 * @param host
	 */
	@Deprecated
	public void setHttp_Proxy_Host(String host) {
		this.httpProxyHost = host;
	}

	public void setResumeOffset(long offset) {
		this.resumeOffset = offset;
	}

	public long getResumeOffset() {
		return resumeOffset;
	}

	public void setLastUploadedBytes(long bytes) {
		this.lastUploadedBytes = bytes;
	}

	public long getLastUploadedBytes() {
		return lastUploadedBytes;
	}

	/**
	 * Get Proxy default - if set.
	 */
	@Deprecated
	public String getHttp_Proxy_Host() {

		// Logs the JVM proxy properties, then resolves the host: a non-empty http.proxyHost system
		// property wins, otherwise the da.properties value is used, and that value may be null.
		// The field is overwritten on every call, so a value from setHttp_Proxy_Host does not
		// survive.
		logger.finer("System proxy set: " + System.getProperty("proxySet"));
		logger.finer("System  host: " + System.getProperty("http.proxyHost"));
		logger.finer("System  port: " + System.getProperty("http.proxyPort"));
		logger.finer("System java.net.useSystemProxies: " + System.getProperty("java.net.useSystemProxies") + "\n");

		//give precedence to command line properties
		if (StringUtils.isEmpty(System.getProperty("http.proxyHost")))
		{
			//host not provided on commandLine, check for value in
		//da.properties
		httpProxyHost = propertiesManager
				.getProperty("http.proxyHost");
		}
		else if (System.getProperty("http.proxyHost") != null)
			httpProxyHost = System.getProperty("http.proxyHost");

		return httpProxyHost;
	}

	/**
	 * Set Proxy port default
	 * 
	 * @param port
	 * 
	 */
	@Deprecated
	public void setHttp_Proxy_Host_Port(String port) {
		this.httpProxyHostPort = port;
	}

	/**
	 * Get Proxy port default - if set
	 * 
	 * @return String httpProxyHostPort
	 */
	@Deprecated
	public String getHttp_Proxy_Host_Port() {

		//give precedence to command line properties
		if (StringUtils.isEmpty(System.getProperty("http.proxyPort")))
		{
			//port not provided on commandLine, check for value in
		//da.properties
		httpProxyHostPort = propertiesManager
				.getProperty("http.proxyPort");
		}
		else if (System.getProperty("http.proxyPort") != null)
			httpProxyHostPort = System.getProperty("http.proxyPort");

		// Same precedence as getHttp_Proxy_Host, applied to http.proxyPort; every call overwrites
		// the field, so setHttp_Proxy_Host_Port has no lasting effect.
		return httpProxyHostPort;

	}

	/**
	 * Uploads the package for the service request.
	 */
	public String uploadSRFile() {
		// Forces the issue endpoint even on an instance built with the proactive constructor.
		this.proactive = false;
		return uploadFile(0);
	}

	/**
	 * Uploads the package for the service request, resuming at offset.
	 */
	public String uploadSRFile(long offset) {
		// Like uploadSRFile(), but uploadFile only sends the X-resume-offset header and skips
		// bytes when offset is above 1.
		this.proactive = false;
		return uploadFile(offset);
	}

	/**
	 * Uploads the package; assumes setMosUserId(email), setMosPasswd(password)
	 * and setDiag_pkg(file) were called.
	 */
	public String uploadFile() {
		// Keeps the current proactive flag, so the endpoint depends on which constructor was used
		// or what an earlier uploadSRFile call set.
		return uploadFile(0);
	}

	/**
	 * @param percent
	 * 
	 */
	public static void printProgBar(int percent) {
		// Draws a 50-character bar in which each character stands for 2 percent; at 37 percent, 18
		// '=' are followed by '>' and 31 spaces, and at 100 all 50 are '=' with no '>'.
		StringBuilder bar = new StringBuilder("[");

		for (int i = 0; i < 50; i++) {
			if (i < (percent / 2)) {
				bar.append("=");
			} else if (i == (percent / 2)) {
				bar.append(">");
			} else {
				bar.append(" ");
			}
		}

		bar.append("]   " + percent + "%     ");
		// The leading carriage return with no newline makes each call overwrite the previous bar
		// on the same console line.
		System.out.print("\r" + bar.toString());
	}

	/**
	 * Uploads the package with a PUT request. Packages larger than
	 * restartSizeLimit (or when .part is requested) are uploaded as
	 * &lt;name&gt;.part and renamed afterwards.
	 * 
	 * @param offset
	 *            resume offset in bytes, 0 for a fresh upload
	 * @return status message, or the error message on failure
	 */
	public String uploadFile(long offset) {

		// allow overwrite of restartSizeLimit default 25M
		String offSet = propertiesManager
				.getProperty("allow_restart_file_sizes_greater");
		// The property is read on every call, so a change to da.properties takes effect on the
		// next upload.
		if (StringUtils.notEmpty(offSet)) {
			try {
				restartSizeLimit = Long.parseLong(offSet);
			} catch (NumberFormatException nfe) {
				restartSizeLimit = 25000000;
			}
		}

		HTTPResponse response = null;
		boolean ok = false;
		EMHTTPConnection con = null;
		// Default success text, returned only when ok stays true through the upload and any
		// rename.
		String returnStatus = "OK: DaUpload Complete @ 100%";

		String mosUser = getMosUserId();
		String mosPswd = getMosPasswd();
		String mosSerReq = getMOS_sr();
		File diagPkg = getDiag_pkg();
		NVPair[] put_nvp_headers = null;

		// proactive uploads without an SR use their own endpoint
		if (StringUtils.isEmpty(mosSerReq) && this.proactive)
			setMosUrl("/upload/proactive");
		else
			setMosUrl("/upload/issue/" + mosSerReq);

		try {

			// HTTP Basic credentials: Base64 of user:password encoded as UTF-8 bytes, sent on the
			// upload PUT.
			String basecreds = mosUser + ":" + mosPswd;
			String encodedCredentials = new String(Base64.encodeBase64(basecreds
					.getBytes("UTF-8")));

			// Both header sets take Content-Length from the length of the whole package file.
			final String conLenPut = Long.toString(diagPkg.length());
			// Offset 0 sends plain upload headers, and an offset above 1 adds X-resume-offset; an
			// offset of 1 or below zero matches neither branch and leaves the header array null.
			if (offset == 0) {
				put_nvp_headers = new NVPair[] {
					new NVPair("Authorization", "Basic "
							+ encodedCredentials),
					new NVPair("Content-Type", "application/octet-stream"),
					new NVPair("Content-Length", conLenPut) };
			}

			//resume case
			else if (offset>1)
			{
				logger.finer(
						"DAUPLOAD: ADDING HEADER FOR OFFSET: X-resume-offset: " + offset);

				// putFile2 reads resumeOffset to decide how many bytes to skip, so it must be
				// stored before putFile2 runs.
				this.setResumeOffset(offset);
				put_nvp_headers = new NVPair[]{
					new NVPair("Authorization", "Basic " + encodedCredentials),
					new NVPair("X-resume-offset", String.valueOf(offset)),
					new NVPair("Content-Length", conLenPut),
					new NVPair("Content-Type", "application/octet-stream")};

			}

			// Set up HTTPConn
			con = getHTTPConnection2("");


			EMHTTPConnection finalCon = con;
			EMHTTPConnection.setDefaultConnectionTimeout(7000);

			// An empty name tells putFile2 to use the package's own file name; for example a
			// 30,000,000-byte diag.zip with the default limit is sent as diag.zip.part instead.
			String uploadFile = "";
			// larger files go up as .part so a failed upload can be restarted
			if (this.isMosAppendDotPart() || diagPkg.length() > restartSizeLimit){
				logger.finer(
						"INFO: Files > " + restartSizeLimit
								+ " can be restarted if failed.");
				uploadFile = diagPkg.getName() + ".part";
			}

			Debug("uploadFile() about to call putFile: " + mosUrl + " file: "
					+ uploadFile);

			response = putFile2(con, mosUrl, diagPkg.toString(),
					uploadFile, put_nvp_headers);

			// putFile2 returns null when the PUT could not produce a response, and this path
			// returns a fixed message without touching errorMsg.
			if (response == null) {
				returnStatus = "ERROR - null HTTPResponse returned after putFile().";
				return returnStatus;
			}

			Debug("HEADERS: " + put_nvp_headers.toString());
			Debug("STATUS:" + response.getStatusCode());
			Debug("RESPONSE:" + response.getText().toString());

			Debug("uploadFile() STATUS_CODE: "
					+ response.getStatusCode() + " RESPONSE: "
					+ response.getText().toString());

			Debug("uploadFile() getData: "
					+ response.getData().toString());
			Debug("uploadFile() getReasonLine(): "
					+ response.getReasonLine());

			// Only status 200 counts as success. Codes of 300 and above are classified by an
			// unauthorized body, a forbidden reason line, or 500, and any other 1xx or 2xx code
			// such as 204 falls to the last branch and also fails.
			if (response.getStatusCode() == 200) {
				ok = true;
				returnStatus += ", Uploaded: "
						+ this.getLastUploadedBytes() + " bytes";
			} else if (response.getStatusCode() >= 300) {
				ok = false;
				if (response.getText().equalsIgnoreCase("unauthorized"))
					errorMsg = "Invalid Credentials provided.";
				else if (response.getReasonLine().equalsIgnoreCase(
				"forbidden"))
					errorMsg = "Invalid SR Number provided.\nResponse: "
						+ response.getText();
				else if (response.getStatusCode() == 500)
					errorMsg = "Received: "
							+ response.getReasonLine()
							+ "\nThe server encountered an unexpected condition which prevented it from fulfilling the request. \nPossibly a BAD SR Number.";
				else
				 errorMsg = "Received: " + response.getReasonLine()
				 + "\nResponse: " + response.getText();

				logger.severe("CFM CODE: " + response.getStatusCode()
						+ " RESP: " + errorMsg);
			} else {
				errorMsg = "getData: " + response.getData().toString()
						+ " Received: " + response.getReasonLine()
						+ "\nResponse: " + response.getText();
				logger.severe("CFM CODE: " + response.getStatusCode()
						+ " RESP: " + errorMsg);
			}

		} catch (ChangePasswordException cpw) {
			// A password-change demand and a login failure get the same message; the exception
			// goes to the log only.
			ok = false;
			errorMsg = "Login Failure to Oracle Support (MOS).\n";
			logger.log(Level.SEVERE, errorMsg, cpw);
		} catch (LoginFailureException lfe) {
			ok = false;
			errorMsg = "Login Failure to Oracle Support (MOS).\n";
			logger.log(Level.SEVERE, errorMsg, lfe);
		}

		catch (EMHTTPException httpe) {

			if (httpe.getStatusCode() == 404
					|| httpe.getStatusCode() == 501) {
				if ("transport.oracle.com".equals(mosUrl)) {
					Debug("WARNING: ERROR CODE:"
							+ httpe.getStatusCode());
					Debug("WARNING: Switched Servers to: ftps//transport.oracle.com");
				}
			}
			// Any EMHTTPException is reported as a connection problem that points at the proxy
			// settings file and the log file.
			ok = false;
			errorMsg = "Connecting to Oracle Support (MOS).\n";
			errorMsg = errorMsg + "Please check your proxy setting in "
					+ Constants.USER_PROPERTIES_FILE + " \n";
			errorMsg = errorMsg + "More details in : "
					+ Constants.DA_LOG_FILE + "\n";
			logger.log(Level.SEVERE, errorMsg, httpe);
		} catch (Exception ex) {
			ok = false;
			// Only the message and the top stack frame's method name are logged, not the full
			// trace.
			errorMsg = "UPLOAD FAILED: UNKNOWN ERROR";
					logger.severe("Exception: " + ex.getMessage()
					+ " with stack: "
					+ ex.getStackTrace()[0].getMethodName());
		} finally {

			// The connection is stopped whether the upload succeeded or threw, before any rename
			// opens its own connection.
			if (con != null) {
				con.stop();
			}
			con = null;

		}

		// larger or .part
		if (ok && (this.isMosAppendDotPart() || diagPkg.length() > restartSizeLimit)) {

			// The rename runs only after a successful upload and under the same condition that
			// chose the .part name. setMosAppendDotPart(true) makes later getUploadedBytes calls
			// look for the .part name, and a failed rename turns the result into renameFile's
			// errorMsg.
			logger.finer(
					"DAUPLOAD: Larger files > "+restartSizeLimit+" uploaded okay, rename without .part.");
			Debug("OK: Larger files > " + restartSizeLimit
					+ " uploaded okay, rename without .part.");
			this.setMosAppendDotPart(true);

			if (this.renameFile())
				logger.finer(
						"DAUPLOAD:  renamed file successfully to: "
								+ diagPkg.getName());
			else
				ok = false;
		}

		// Callers tell failure from success only by the returned text, because both paths return a
		// String.
		if (!ok) {
			return errorMsg;
		} else
			return returnStatus;
	}

	/**
	 * closeStreams()
	 * 
	 * @param putFileStream
	 * @param putFileInput
	 */
	private void closeStreams(HttpOutputStream putFileStream,
			FileInputStream putFileInput) {

		// Both streams are closed quietly, so a close failure does not replace the upload's
		// result; putFile2 calls this before its returned response is read.
		FileUtils.closeQuietly(putFileInput);
		FileUtils.closeQuietly(putFileStream);
	}

	/**
	 * PUTs the package to uploadUrl/uploadFile (or uploadUrl/&lt;file
	 * name&gt; when uploadFile is empty) in blocks of blockSize bytes,
	 * skipping the resume offset first.
	 */

	private HTTPResponse putFile2(EMHTTPConnection con, String uploadUrl,
			String diagPkg, String uploadFile, NVPair[] headers)
			throws Exception {

		int status = 0;
		long total_count = 0;
		byte[] data = new byte[blockSize];
		long total_blocks = 0;
		boolean details = false;
		// Cleared first so that a failure before the PUT starts cannot return the previous call's
		// response.
		putResponse = null;

		try {

			File newFile = new File(diagPkg);
			long fileSize = newFile.length();

			// print progress to stdout for large uploads from the command menus
			if (fileSize > restartSizeLimit
					&& propertiesManager.getUI_TYPE().equals("command_menus")) {
				details = true;
			}

			// The target is the endpoint plus either the given name or the package's own name; for
			// example /upload/issue/123 with an empty name and /tmp/x.zip gives
			// /upload/issue/123/x.zip.
			String url = "";
			if (StringUtils.isEmpty(uploadFile))
				url = uploadUrl + "/" + new File(diagPkg).getName();
			else
				url = uploadUrl + "/" + uploadFile;

			Debug("CALLING PUTFILE SERVICE: " + url + " file: "
					+ diagPkg + " rename: " + uploadFile);

			con.setChunking(true);
			Debug("putFile() -conn.getChunkSize(): "
					+ con.getChunkSize());
			httpOutput = new HttpOutputStream();
			// With an HttpOutputStream, the request body comes from later writes to httpOutput, so
			// the response can only be read after the stream is closed.
			putResponse = con.Put(url, httpOutput, headers);

			// make sure offset set prior to invoke!
			fileInput = new FileInputStream(diagPkg);

			// Bytes are skipped only when more remain than the offset; for example an offset of
			// 1,000 in a 5,000-byte file sends 4,000 bytes, while an offset at or past the
			// available count skips nothing and sends the whole file.
			if (fileInput != null && this.getResumeOffset() > 0
					&& fileInput.available() > this.getResumeOffset()) {
				Debug("putFile() - Partial Uploading resuming at byte: "
						+ this.getResumeOffset());
				fileInput.skip(this.getResumeOffset());
			}

			Debug("putFile() - AFTER fis open " + fileInput.available());
			// read may return fewer bytes than the buffer holds, so only status bytes are written
			// and counted, and every block is flushed at once.
			while ((status = fileInput.read(data)) != -1) {
				total_count += status;
				httpOutput.write(data, 0, status);
				httpOutput.flush();
				total_blocks++;
				if (total_blocks % 500 == 0) {
					if (details) {
						System.out.println("Uploaded: " + total_count
								+ " bytes");
						Debug("DAUPLOAD: total_count=" + total_count
								+ " blocks: " + total_blocks
								+ ", BLOCK_SIZE=" + blockSize);
					}
					logger.finer(
							"DAUPLOAD: total_count="
									+ total_count + " blocks: "
									+ total_blocks
									+ ", BLOCK_SIZE=" + blockSize);
				}
			}

			// total_count excludes skipped bytes, so after a resume it equals the file size minus
			// the offset.
			this.setLastUploadedBytes(total_count);

			closeStreams(httpOutput, fileInput);

			Debug("putFile() - count uploaded: " + total_count
					+ " actual: " + fileSize);

			// These checks only log; they never change the returned response. For example,
			// resuming at 1,000 of 5,000 bytes expects 4,000.
			if (this.getResumeOffset() == 0 && total_count == fileSize)
			{
				Debug("OK: putFile shows 100% uploaded based on byte count match.");
				Debug("total_blocks=" + total_blocks + " BLOCK_SIZE="
						+ blockSize);
			}
			else if (this.getResumeOffset() > 0)
			{
				long rok = fileSize - this.getResumeOffset();
				Debug("Resumed upload, uploaded: " + total_count
						+ " Expected: " + rok);

			}

		} catch (Exception w) {
			// The exception is logged and rethrown, so uploadFile's catch blocks decide the
			// user-facing message.
			logger.log(Level.SEVERE, "DaUpload putFile()", w);
			throw w;
		}

		// the response may be null if the PUT could not be started
		Debug("putFile() - CAN HELP DEBUG, putFile RETURNING: "
				+ putResponse);


		return putResponse;
	}

	/**
	 * Renames the uploaded &lt;name&gt;.part on the server to the package's
	 * name.
	 */

	public boolean renameFile() {

		boolean ok = false;
		EMHTTPConnection con = null;

		String mosUser = getMosUserId();
		String mosPswd = getMosPasswd();
		String mosSerReq = getMOS_sr();
		File diagPkg = getDiag_pkg();
		String SUMMARY = "";
		// The source name always carries the .part suffix that uploadFile used; the target is the
		// plain package name.
		String pathToFile = diagPkg.getName() + ".part";
		String newName = diagPkg.getName();

		Debug("renameFile() - from: " + pathToFile + " to: " + newName);
		logger.finer(
				"DAUPLOAD: renameFile() - from: " + pathToFile
						+ " to: " + newName);

		// Same endpoint choice as uploadFile, so the rename addresses the path the .part file was
		// uploaded to.
		if (StringUtils.isEmpty(mosSerReq) && this.proactive)
			setMosUrl("/upload/proactive");
		else
			setMosUrl("/upload/issue/" + mosSerReq);
		String uri = this.getMosUrl();

		try {
			String basecreds = mosUser + ":" + mosPswd;
			String encodedCredentials = new String(Base64.encodeBase64(basecreds
					.getBytes("UTF-8")));

			// No Content-Length header is sent, because the rename request has no body.
			NVPair[] nvp_headers = {
				new NVPair("Authorization", "Basic " + encodedCredentials),
				new NVPair("Content-Type", "application/octet-stream") };

			con = getHTTPConnection2("");

			EMHTTPConnection finalCon = con;
			EMHTTPConnection.setDefaultConnectionTimeout(7000);

			String url = "";
			if (StringUtils.isEmpty(pathToFile))
				url = uri + "/" + new File(newName).getName();
			else
				url = uri + "/" + pathToFile;

			logger.finer("DAUPLOAD: CALLING renameFile() SERVICE: "
					+ url);

			// renameTo carries the original name of the uploaded file
			HttpOutputStream httpOutput = new HttpOutputStream();
			// The renameTo query parameter carries the package's plain name, and the PUT targets
			// the .part path on the server.
			HTTPResponse resp = con.Put(url + "?renameTo=" + diagPkg.getName(),
					httpOutput, nvp_headers);

			try {

				FileInputStream fis = null;
				fis = new FileInputStream(diagPkg.getAbsolutePath());
				FileUtils.closeQuietly(fis);
				// Closing httpOutput without writing anything ends the request with an empty body,
				// which completes the rename PUT.
				FileUtils.closeQuietly(httpOutput);

			} catch (Exception f) {

				logger.log(Level.SEVERE, "DaUpload putFile()",
						f);
			}

			if (resp != null) {
				logger.finer(
						"DAUPLOAD: STATUS_CODE(expect 200):  "
								+ resp.getStatusCode());
				logger.finer(
						"DAUPLOAD: RESPONSE(expected 1):  "
								+ resp.getText().toString());
				logger.finer(
						"DAUPLOAD: ReasonLine() (expected OK):  "
								+ resp.getReasonLine());
			}

			// Only 200 sets ok; a null response or any other code below 300 leaves ok false.
			if (resp != null && resp.getStatusCode() == 200){
				ok = true;
				logger.finer(
						"DAUPLOAD: Code 200 SUCCESS on renamed file to: "
								+ newName);
			}
			if (resp != null && resp.getStatusCode() >= 300) {
				ok = false;


				// Same classification as uploadFile, plus a specific message for 404, when the
				// .part file is missing on the server.
				if (resp.getText().equalsIgnoreCase("unauthorized"))
					errorMsg = "Invalid Credentials provided.";
				else if (resp.getReasonLine().equalsIgnoreCase(
				"forbidden"))
					errorMsg = "Invalid SR Number provided.\nResponse: "
						+ resp.getText();
				else if (resp.getStatusCode() == 404)
					errorMsg = "File not found.\nResponse: "
						+ resp.getText();
				else if (resp.getStatusCode() == 500)
					errorMsg = "Received: "
							+ resp.getReasonLine()
							+ "\nThe server encountered an unexpected condition which prevented it from fulfilling the request. \nPossibly a BAD SR Number.";
				else
				 errorMsg = "Received: " + resp.getReasonLine()
				 + "\nResponse: " + resp.getText();

				logger.severe("CFM CODE: " + resp.getStatusCode()
						+ " RESP: " + errorMsg);
			}

		} catch (Exception e) {
			ok = false;
			// The exception text goes only to the log; callers see just this generic message.
			errorMsg = "UNKNOWN ERROR";
					logger.severe("Exception: " + e.getMessage()
					+ " with stack: "
					+ e.getStackTrace()[0].getMethodName());

		} finally {

			if (con != null) {
				con.stop();
				con = null;
			}
		}

		if (!ok) {
			this.setErrorMsg(errorMsg);
		}

		return ok;
	}

	/**
	 * Creates the EM HTTP connection to the transport server.
	 * 
	 * @return the connection, or null if it could not be created
	 */
	private EMHTTPConnection getHTTPConnection2(String empty) {

		EMHTTPConnection con = null;

		Debug("--Begin getHTTPConnection() Using server=" + empty);

		String server = "";

		// getMosTransPortServer always returns a non-empty host, and calling it can also update
		// mosProtocol from da.properties.
		if (StringUtils.isEmpty(this.getMosTransPortServer()))
			server = empty;
		else
			server = this.getMosTransPortServer();

		String user = this.getMosUserId(); // email address
		String pass = this.getMosPasswd(); // password

		Debug("getHTTPConnection() Using mosUserId=" + user);
		Debug("getHTTPConnection() Using mosPassword=********");
		Debug("getHTTPConnection() Connection url: "
				+ this.getMosProtocol() + "://" + server + ":"
				+ this.getMosPort());

		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new java.security.SecureRandom());
			SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

			con = new EMHTTPConnection(this.getMosProtocol(),
					server, this.getMosPort(), user, pass.toCharArray(),
					new Object());

			con.setSSLSocketFactory(sslSocketFactory);

			con = new EMHTTPConnection(this.getMosProtocol(),
					server, this.getMosPort(), user, pass.toCharArray(),
					new Object());

			// UrlUtils decides whether a proxy is configured and applies it to the connection; the
			// boolean only controls this log line.
			if (new UrlUtils().setupProxys(con))
				logger.finer(
						"Found and setup www-proxy: true");

			Debug("getHTTPConnection() with " + this.getMosProtocol()
					+ " server: " + server + " proxy: "
					+ getHttp_Proxy_Host());


		} catch (ProtocolNotSuppException pns) {
			Debug("getHTTPConnection issue: " + pns.toString());
					logger.severe("ProtocolNotSuppException: "
					+ pns.getMessage()
					+ " with stack: "
					+ pns.getStackTrace()[0].getMethodName());
		} catch (Exception e) {
					logger.severe("HTTP Exception: " + e.getMessage()
					+ " with stack: "
					+ e.getStackTrace()[0].getMethodName());
		}

		// When construction fails, the exception is logged and null is returned; putFile2 then
		// throws on the null connection, and uploadFile reports UPLOAD FAILED: UNKNOWN ERROR.
		return con;

	}

	/**
	 * Asks the server with a HEAD request how many bytes of the package it
	 * already holds.
	 * 
	 * @param withRename
	 *            append ?renameTo=&lt;name without .part&gt; to the url
	 * @return the existing file size, or 0 if unknown
	 */
	public long getUploadedBytes(boolean withRename) {

		long size = 0;
		String mosUser = getMosUserId();
		String mosPswd = getMosPasswd();
		String mosSerReq = getMOS_sr();
		File diagPkg = getDiag_pkg();
		String SUMMARY = "";
		String name;

		if (StringUtils.isEmpty(mosSerReq) && this.proactive) {
			setMosUrl("/upload/proactive");
			name = diagPkg.getName();
		} else {
			setMosUrl("/upload/issue/" + mosSerReq);
			name = diagPkg.getName();
		}

		// Once uploadFile has set the .part flag, or a caller has, the HEAD request asks about
		// <name>.part.
		if (isMosAppendDotPart())
			name = diagPkg.getName() + ".part";
		String newName = "";
		Debug("getUploadedBytes() mosUrl: " + getMosUrl());
		String renameTo = "";
		if (withRename) {
			// Cuts the last five characters, the length of .part; for example diag.zip.part gives
			// renameTo=diag.zip.
			renameTo = "?renameTo=" + name.substring(0, name.length() - 5);
		}

		// HttpURLConnection needs an absolute URL, so protocol, server and port are joined with
		// the endpoint path here, unlike the EM connection, which takes them separately.
		String aurl = this.getMosProtocol() + "://" + this.getMosTransPortServer() + ":"
		+ this.getMosPort() + getMosUrl() + "/" + name + renameTo;

		Debug("getUploadedBytes() url after appendUri: " + aurl + " user: "
				+ mosUser + " pass: ********");
		try {
			// setFollowRedirects is static and applies to every HttpURLConnection in the JVM; here
			// it makes a redirect show up as its 3xx code, which reaches the unexpected-code
			// branch.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) new URL(aurl)
			.openConnection();
			con.setRequestProperty("Authorization", "Basic "
					+ encodeCredentials(mosUser, mosPswd));
			con.setRequestMethod("HEAD");
			int responseCode = con.getResponseCode();

			String responseMessage = con.getResponseMessage();

			Debug("Expect 204 - con.getResponseCode() == " + responseCode);

			// A size is read only on 204 with an X-Powered-By header present; if
			// X-existing-file-size is then missing, parseLong throws and the catch returns 0.
			if (responseCode == 204) {
				if (StringUtils.notEmpty(con.getHeaderField("X-Powered-By")))
					size = Long.parseLong(con
							.getHeaderField("X-existing-file-size"));
			} else if(responseCode == 401)
			{
				setErrorMsg("Login credentials problem logging in as user: " + mosUser + " with Url: "
						+ responseCode +": " + responseMessage+" url: " + aurl );
			}
			else if(responseCode == 404)
			{
				setErrorMsg("File not found with Url: "
						+ responseCode +": " + responseMessage+" url: " + aurl );
			}
			else if(responseCode == 502)
			{
				setErrorMsg("Url not valid or up probably: "
						+ responseCode +": " + responseMessage+" validate: " + aurl +" with browser should get method not allowed. Requires HEAD method.");
			}
			else {
				setErrorMsg("Unexpected response code: " + responseCode
						+ ": " + con.getResponseMessage()
						+ ", expected response code 204");
			}
		} catch (Exception e) {
			// Any failure yields 0, the same value as no bytes uploaded yet, so callers must check
			// getErrorMsg to tell the two apart.
			e.printStackTrace();
			setErrorMsg(e.getMessage()+"");
			size = 0;
		}

		return size;
	}

	/**
	 * @param mosUser
	 * @param password
	 * @return Base64 of user:password for HTTP Basic authentication
	 */
	private String encodeCredentials(String mosUser, String password){


		String userNPassword = mosUser + ":" + password;
		// getBytes() uses the platform default charset, whereas uploadFile and renameFile encode
		// the same pair as UTF-8.
		String encodedCredentials = Base64Utils.encodeToString(userNPassword.getBytes(), false);
		return encodedCredentials;	    
	}
	
}
