/*
 * Downloads knowledge notes and their attachments from a support server over an authenticated
 * HTTP(S) connection, or copies them from a local or http offline source when one is configured.
 * Each setting is resolved lazily: an explicitly set value wins, then a property from
 * PropertiesManager (a JVM system property first for the proxy), then a built-in default. The
 * download methods build a request path with getKmNoteUrl, open a connection through
 * createConnection, write the response under the download directory and stop the connection in a
 * finally block. Failures are not thrown: addError records them in a static list shared by every
 * instance, and callers get a boolean or a byte count instead. Downloading all attachments of a
 * note reads the note HTML that getKmNote saved earlier as downloadDir/noteId.html, so that call
 * must come first.
 */
package oracle.sysman.da.mos;

import HTTPClient.ProtocolNotSuppException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.UrlUtils;
import oracle.sysman.emSDK.util.http.ChangePasswordException;
import oracle.sysman.emSDK.util.http.EMHTTPConnection;
import oracle.sysman.emSDK.util.http.EMHTTPException;
import oracle.sysman.emSDK.util.http.LoginFailureException;

//------------------------------------------------------
// Used to download attachments and notes from the support server using the MOS login ID and password.
//------------------------------------------------------
public class DaDownload extends Constants {
    
    protected final Logger logger = Logger.getLogger(DaUpload.class.getName());
               
    private boolean silentFlag = false;
    private String mosUrl = "";
    /**
     * Each of the two flags is cleared when an empty credential is given or none is found in
     * properties; no setter here turns it back to true.
     */
    private boolean metalinkIdValid = true;
    private boolean metalinkPwValid = true;
    private String metalinkId = "";
    private String metalinkPw = "";
    private String kmNoteUrl = "";
    private String proxyHost = "";
    private String proxyPort = "";
    private String daOutputDir = "";
    /**
     * Gets a plain-text line for each missing login ID, including each time getMetalink_id finds
     * none, so repeated calls add repeated lines.
     */
    private StringBuffer errorMsg = new StringBuffer();
    /**
     * Suppresses only the progress and success lines of getKmNoteAttachment; addError still prints
     * when asked to.
     */
    private boolean silentMode = false;
    /**
     * Holds the absolute path of the last file that downloadFile left readable, or empty when the
     * last download produced no readable file.
     */
    private String lastDownloadFilePath="";
    /**
     * Both are static, so errors from every instance go into the same list; nothing in this class
     * clears it.
     */
    private static ErrorObj errorObj = new ErrorObj();
    private static ArrayList errList = new ArrayList();


    /**
     * Binds the PropertiesManager instance that every property lookup below goes through; silent
     * mode stays off.
     */
    public DaDownload() {
        propertiesManager = PropertiesManager.getInstance();
    }

    public DaDownload(boolean silentMode) {
        propertiesManager = PropertiesManager.getInstance();
        this.silentMode = silentMode;
    }
    
    public StringBuffer getErrorMsg() {
        return errorMsg;
    }
    
    public void setMosUrl(String url) {
        mosUrl = url;
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }
    public boolean isSilentMode(){
        return silentMode;
    }
    public void setLastDownloadFilePath(String filePath) {
        this.lastDownloadFilePath = filePath;
    }
    public String getLastDownloadFilePath() {
        return this.lastDownloadFilePath;
    }
    /**
     * Adds an error event to the shared list, with the cause entry only when the cause text
     * resolves to something non-empty. It optionally echoes key, message and cause to stdout, and
     * always logs at SEVERE.
     */
    private void addError(String key, Object[] keyArgs, String causeKey, Object[] causeArgs, Exception e, Boolean toConsole) {
        Debug("--BEGIN addError code=" + key + " errorCause=" + causeKey + " showError=" + toConsole);
        String keyMsg = errorObj.getErrorMessage(key, keyArgs); // get formatted key
        String causeMsg = errorObj.getErrorMessage(causeKey, causeKey); // get formatted key
        //STRING CAUSE
        if (StringUtils.notEmpty(causeMsg))
            errorObj.addErrorEvent(errList, key, keyArgs, causeKey, causeArgs, null, null, e);
        else
            errorObj.addErrorEvent(errList, key, keyArgs, e);
        //---------------------------------------
        // Push to Console if requested and or Log
        //---------------------------------------
        if (toConsole)
            System.out.println(key + ":" + keyMsg + "\n" + causeMsg);

        // instanceof is false for null, so calls without an exception log only the message, with
        // no stack trace.
        if (e instanceof Exception)
            logger.log(Level.SEVERE, key + ":" + keyMsg, e);
        else
            logger.log(Level.SEVERE, key + ":" + keyMsg);
    }

    public ArrayList<ErrorObj> getErrList() {
        return errList;

    }

    /**
     * Keys events by their id, so when several events share an id the map keeps the last one while
     * the list keeps them all.
     */
    public Map getErrors() {
        List errList = this.getErrList();
        Map errMap = new HashMap();
        for (ErrorObj errorObj : (List<ErrorObj>) errList) {
            errMap.put(errorObj.getId(), errorObj);
        }
        return errMap;
    }
    //------------------------------------------------------
    // Uses the explicitly set URL, else the mos.url property, else the default server.
    //------------------------------------------------------
    public String getMosUrl() {
        String url_prop = "";
        String mosUrl_prop = "mos.url";
        url_prop = propertiesManager.getProperty(mosUrl_prop);
        // The property is read and logged even when an explicit URL is set and will win.
        Debug("Got MOS URL from da.properties: " + url_prop);


        // An explicit value from setMosUrl wins; setting it back to an empty string makes the
        // property or the default apply again.
        if (StringUtils.notEmpty(mosUrl))
            return mosUrl;
        //Get From properties file or property
        else if (StringUtils.isEmpty(url_prop))
            return "support.vendor.example";
        else
            return url_prop;
    }

    public void setDaOutputDir(String daOutputDir) {
        this.daOutputDir = daOutputDir;
    }

    public String getDaOutputDir() {
        // The default is a downloads subfolder of the configured output directory, stored in the
        // field, so later changes to that property are not picked up unless setDaOutputDir is
        // called again.
        if (StringUtils.isEmpty(daOutputDir))
            daOutputDir = propertiesManager.getOutputDirectory() + File.separator + "downloads";

        Debug("DaOutputDir set to: " + daOutputDir);
        return daOutputDir;

    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    //-----------------------------------------
    // ||proxy||
    // Get the proxy host, So we can use cmd line -D props later
    //-----------------------------------------
    public String getProxyHost() {
        logger.finer("System proxy set: " + System.getProperty("proxySet"));
        logger.finer("System  host: " + System.getProperty("http.proxyHost"));
        logger.finer("System  port: " + System.getProperty("http.proxyPort"));
        logger.finer("System java.net.useSystemProxies: " + System.getProperty("java.net.useSystemProxies") + "\n");

        // A -D http.proxyHost on the command line overrides the properties file. Each call
        // overwrites the field, so a value from setProxyHost is replaced by the system or file
        // value.
        if (StringUtils.isEmpty(System.getProperty("http.proxyHost")))
            proxyHost = propertiesManager.getProperty("http.proxyHost");
        else
            proxyHost = System.getProperty("http.proxyHost");

        return proxyHost;
    }

    //-----------------------------------------
    // ||proxy||
    // Get the proxy port, So we can use cmd line -D props later
    // not typically set
    //-----------------------------------------
    @Deprecated
    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    @Deprecated
    public String getProxyPort() {
        // Same lookup order as the host: a system property first, then the properties file,
        // overwriting any value set by setProxyPort.
        if (StringUtils.isEmpty(System.getProperty("http.proxyPort")))
            proxyPort = propertiesManager.getProperty("http.proxyPort");
        else
            proxyPort = System.getProperty("http.proxyPort");

        return proxyPort;
    }

    /**
     * An empty ID is still stored, so the property fallback in getMetalink_id applies later; it
     * also adds a message to errorMsg and clears the valid flag.
     */
    public void setMetalinkID(String metalink_id) {

        if (StringUtils.isEmpty(metalink_id)) {
            errorMsg.append("ERROR: Missing MOS Login ID " + "\n");
            metalinkIdValid = false;
        }

        this.metalinkId = metalink_id;
    }

    public String getMetalink_id() {

        // A value from DA.mos_userid is returned without being stored, so while the field is empty
        // the property is read again on each call; createConnection stores it.
        if (StringUtils.isEmpty(metalinkId)) {
            String value = propertiesManager.getProperty("DA.mos_userid");
            if (StringUtils.notEmpty(value))
                return value;
            else {
                errorMsg.append("ERROR: Missing MOS Login ID " + "\n");
                metalinkIdValid = false;
            }

        }

        Debug("In getMetalink_id=" + metalinkId);
        return metalinkId;
    }

    public void setMetalink_pw(String metalink_pw) {

        // Unlike the ID setter, an empty password only clears the flag and adds nothing to
        // errorMsg.
        if (StringUtils.isEmpty(metalink_pw)) {
            metalinkPwValid = false;
        }

        this.metalinkPw = metalink_pw;
    }

    public String getMetalink_pw() {

        // Falls back to DA.mos_password without storing it; the debug line below prints a mask
        // instead of the password.
        if (StringUtils.isEmpty(metalinkPw)) {
            String value = propertiesManager.getProperty("DA.mos_password");
            if (StringUtils.notEmpty(value))
                return value;
            else {
                metalinkPwValid = false;
            }
        }

        Debug("In getMetalink_pw=" + (StringUtils.isEmpty(metalinkPw) ? "" : "********"));
        return metalinkPw;
    }

    //  Builds the KM note URL for the configured server.
    public void setKmNoteUrl(String noteID) {
        // Builds the path into the kmNoteUrl field only; getKmNoteUrl builds its own path and does
        // not read that field.
        String kmNoteUrl = "";
        // The two internal hosts get the attachment-processor path tagged as a diagnostic tool;
        // any other host, the default included, gets the article path.
        if ("support-internal.vendor.example".equals(getMosUrl()) || "mosemp.vendor.example".equals(getMosUrl())) {
            //NEW FORMAT
            kmNoteUrl = "/epmos/main/downloadattachmentprocessor?attachid=" + noteID + "&docType=DIAGNOSTIC%20TOOLS";
        } else {
            //OLD FORMAT
            String kmNoteUrlOld = "/CSP/main/article?cmd=show&type=NOT&id=" + noteID;
            kmNoteUrl = "/CSP/main/article?cmd=show&type=NOT&&id=" + noteID + "&prefixPath=%2Fem%2Fconsole";
        }
        this.kmNoteUrl = kmNoteUrl;
    }

    public String getKmNoteUrl(String noteId) {
        String kmNoteUrl = "";
        // A colon marks an attachment reference such as ABC:ZIP rather than a plain note number;
        // indexOf gives -1 when there is none.
        int idGiven = noteId.indexOf(':');
        Debug("getKmNoteUrl idGiven=" + idGiven);
        //If ID HAS NO PARTS
        if (idGiven == -1) {
            // For a plain id 123 on the default host this yields
            // /CSP/main/article?cmd=show&type=NOT&id=123&prefixPath=%2Fem%2Fconsole; the two
            // internal hosts use the document display page instead.
            if ("support-internal.vendor.example".equals(getMosUrl())|| "mosemp.vendor.example".equals(getMosUrl())) {
                //NEW FORMAT
                kmNoteUrl = "/epmos/faces/ui/km/DocumentDisplay.jspx?id=" + noteId;
            } else {
                //OLD FORMAT
                //NON GATED
                kmNoteUrl = "/CSP/main/article?cmd=show&type=NOT&id=" + noteId + "&prefixPath=%2Fem%2Fconsole";
            }

        }
        //OTHERWISE Its a given reference
        else {
            // indexOf > 0, so only an .xml after the first character counts, and only on the store
            // server is the reference served as a raw path under /da/. Any other reference becomes
            // attachid=<reference>&action=download, with the id inserted without URL encoding.
            if (noteId.indexOf(".xml") > 0 && "rap.internal.example".equals(getMosUrl())) {
                kmNoteUrl = "/da/" + noteId;
            } else {
                kmNoteUrl = "/epmos/main/downloadattachmentprocessor?attachid=" + noteId + "&action=download";
            }

        }

        Debug("getKmNoteUrl Given KM Note ID:" + noteId);
        Debug("getKmNoteUrl Generated KM URL:" + kmNoteUrl);
        return kmNoteUrl;
    }

    //---------
    // Setup the SSL socket connection to the MOS server using the default trust store.
    //---------
    private EMHTTPConnection createConnection(String mosUrl) {
        // Returns null when setup throws, after recording DA_00003 with the failing stage as its
        // argument.
        EMHTTPConnection conn = null;
        // Callers pass an empty string to mean the resolved server host.
        if (StringUtils.isEmpty(mosUrl))
            mosUrl = getMosUrl();
        // Resolving the credentials here also stores any property fallback in the fields, so later
        // getter calls return the stored values.
        metalinkId = getMetalink_id();
        metalinkPw = getMetalink_pw();
        Debug("Using mosUserId=" + metalinkId);
        Debug("Using mosPassword=" + (StringUtils.isEmpty(metalinkPw) ? "" : "********"));
        try {
            // init with null key and trust managers makes the context use the JVM's default trust,
            // which follows javax.net.ssl.trustStore as set by getCertSetup or
            // getUpdatesCertSetup.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            SSLSocketFactory sslFact = sc.getSocketFactory();

            //The store server is reached over plain http.
            if ("rap.internal.example".equals(getMosUrl()))
                conn = new EMHTTPConnection("http", mosUrl, 80);
            else
                conn = new EMHTTPConnection("https", mosUrl, 443, metalinkId, metalinkPw.toCharArray(), new Object());

            // The factory is attached even to the plain http connection used for the store server.
            conn.setSSLSocketFactory(sslFact);
            //set the proxies
            UrlUtils ur = new UrlUtils();
            // setupProxys reports whether it configured a proxy; the result is only logged.
            boolean wwwProxySet = ur.setupProxys(conn);
            if (wwwProxySet)
                logger.finer("Found and setup www-proxy: " + wwwProxySet);
        } catch (ProtocolNotSuppException ex) {
            addError("DA_00003", new String[] { "ProtocolNotSuppException" }, null, null, ex, false);
        } catch (Exception ex) {
            addError("DA_00003", new String[] { "httpConnection" }, null, null, ex, false);
        }
        return conn;
    }

    //-----------------------------------
    // || getKmNote ||
    // Sets the credentials, then gets the note
    //-----------------------------------
    public boolean getKmNote(String metalinkId, String metalinkPw, String noteId, String outputFile) {
        // The setters run first, so an empty argument clears the valid flag and createConnection
        // then falls back to the properties.
        setMetalinkID(metalinkId);
        setMetalink_pw(metalinkPw);
        return getKmNote(noteId, outputFile);
    }

    //---------
    //Get a KM NOTE FOR GIVEN NOTE ID.
    //Output goes to the download output directory.
    //---------
    public boolean getKmNote(String noteId, String outputFile) {
        boolean success = false;
        int bytes_written = 0;
        EMHTTPConnection conn = null;;
        String kmUrl = "";
        String kmOutputFile = "";
        String kmCitationFile = "";
        String file_name = "";
        // With no output name the note is saved as downloadDir/noteId.html, the exact path the
        // bulk attachment download reads later.
        String downloadDir = getDaOutputDir();
        Debug("getKmNote: downloadDir:" + downloadDir);
        kmUrl = getKmNoteUrl(noteId);
        Debug("NOTE URL:" + kmUrl);
        if (StringUtils.isEmpty(outputFile))
            file_name = downloadDir + File.separator + noteId + ".html";
        else
            file_name = downloadDir + File.separator + outputFile;

        Debug("About to get note:" + noteId + "from" + getMosUrl() + " to save to file: " + file_name);

        try {
            //Download Browser Masqurades
            System.setProperty("http.agent",
                               "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B)AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 MobileSafari/535.19");
            conn = createConnection("");
            //Do the GET request
            String content = conn.doGet(kmUrl);

            // The whole response body is held as one string before being written, and success is
            // set only after the write returns.
            OsUtils.writeFile(file_name, content);
            success = true;

        } catch (ChangePasswordException cpe) {
            addError("DA_MOS-00004", null, "DA_DOWN-00005", new String[] { noteId, getMosUrl() }, cpe, true);
        }

        catch (LoginFailureException lfe) {
            addError("DA_MOS-00004", null, "DA_DOWN-00005", new String[] { noteId, getMosUrl() }, lfe, true);
        }

        catch (EMHTTPException eHE) {
            // On a 404 or 501 from the default host, the host is switched and the note fetched
            // again. setMosUrl persists, so later calls on this instance also use the new host,
            // and since that host fails this check the retry recurses only one level. The error
            // below is recorded in either case.
            if ((eHE.getStatusCode() == 404 || eHE.getStatusCode() == 501) &&
                "support.vendor.example".equals(getMosUrl())) {
                Debug("WARNING: ERROR CODE:" + eHE.getStatusCode());
                Debug("WARNING: Switched Servers to: " + "supporthtml.vendor.example");
                setMosUrl("supporthtml.vendor.example");
                getKmNote(noteId, outputFile);
            }

            addError("DA_DOWN-00001", null, "DA_DOWN-00005", new String[] { noteId, getMosUrl() }, eHE, true);
        }

        catch (Exception ex) {
            addError("DA_DOWN-00003", null, null, null, ex, false);
        } finally {
            // The connection is stopped whatever happened, including when createConnection
            // returned null and the GET threw.
            if (conn != null)
                conn.stop();
            conn = null;
        }
        return success;
    }

    /**
     * Scans a saved note HTML for attachment links and maps each attachment id to its file name; a
     * later line with the same id overwrites the earlier one.
     */
    public HashMap getAttachementFileNames(String noteInputFile) {
        ArrayList noteIds = new ArrayList();
        HashMap noteIdAndFileNames = new HashMap();
        String text_part1 = "";
        String text_part2 = "";
        String srch_str = "type=ATT&id=";
        try {
            List text_list = OsUtils.grep(noteInputFile, srch_str, false);
            Debug("Problem foundLines.size()=" + text_list.size());
            for (int i = 0; i < text_list.size(); i++) {
                String strippedText = (String) text_list.get(i);
                // Replacing & and < with spaces ends the token that getArgsMatch extracts after
                // id=.
                String strippedText2 = strippedText.replaceAll("&", " ").replaceAll("<", " ");
                strippedText = StringUtils.getArgsMatch(strippedText2, "id=");
                Debug("strippedText=" + strippedText);
                int loc = strippedText.indexOf(">");
                Debug("Problem i=" + i);
                Debug("Problem loc=" + loc);
                // The key is the text before '>' minus its last character, and the value is the
                // text after it. For the match abc">file.zip, loc is 4, so the key is abc and the
                // value file.zip.
                if (loc != -1) {
                    text_part2 = strippedText.substring(loc + 1);
                    // If loc is 0, substring(0, -1) throws, and the catch below ends the scan with
                    // only the entries collected so far.
                    text_part1 = strippedText.substring(0, loc - 1);
                    Debug("strippedText Part 1=" + text_part1);
                    Debug("strippedText Part 2=" + text_part2);
                    noteIdAndFileNames.put(text_part1, text_part2);
                } else {
                    Debug("Problem Not Value found: stripped Text=" + strippedText);
                }
            }
        } catch (Exception e) {
            addError("DA_00003", new String[] { "getAttachement" }, null, null, e, false);
        }
        return noteIdAndFileNames;
    }

    //---------------------------------------------------
    //UTILITY METHOD
    // Given valid connection to site, Open URL, and write to file..
    //---------------------------------------------------
    public long downloadFile(EMHTTPConnection conn, String url, String fileName) {
        // Returns the byte count from OsUtils.copy. 0 means an exception came before the copy
        // finished, and a negative count means the copy reported failure; callers treat only
        // positive values as success.
        Debug("--Begin downloadFile");
        Debug("conn=" + conn);
        Debug("url=" + url);
        Debug("fileName=" + fileName);
        InputStream fPtr = null;
        OutputStream oPtr = null;
        int bytesUsed = 0;
        String tmpFileName = "";
        String ext = "";
        int bytes_written = 0;
        try {
            fPtr = conn.doGetAsInputStream(url);

            //If no file extension, then beef it up
            if (fileName.indexOf(".") < 0) {
                //Try check content type from stream, rather than url
                String mimetype = URLConnection.guessContentTypeFromStream(fPtr);
                //Set outfile with new extension based on sniffed mimetype.
                if (mimetype.equalsIgnoreCase("text/html"))
                    fileName = fileName + ".html";
                if (mimetype.equalsIgnoreCase("application/xml"))
                    fileName = fileName + ".xml";
                if (mimetype.equalsIgnoreCase("application/zip"))
                    fileName = fileName + ".zip";
            }
            //Write to <file>.tmpDownload first, then move into place
            tmpFileName = fileName + ".tmpDownload";
            oPtr = new FileOutputStream(tmpFileName);
            bytesUsed = OsUtils.copy(fPtr, oPtr);
            fPtr.close();
            oPtr.close();
            // On a negative count the temp file is not moved, and no final file is produced.
            if (bytesUsed < 0) {
                Debug("Stream Copy Failure size=" + bytesUsed);
            } else {
                //copy from tmp to real file.
                FileUtils.moveFile(tmpFileName, fileName);
                bytes_written = 1;
            }
            // Reset first, so a failed move or copy leaves the path empty rather than pointing at
            // an older download.
            this.setLastDownloadFilePath("");
            File destFile = new File(fileName);
            if (destFile.canRead()) {
                this.setLastDownloadFilePath(destFile.getAbsolutePath());
            }
            Debug("####### WROTE FILE ####### " + fileName);
        } catch (NonReadableChannelException nio) {
            addError("DA_DOWN-00003", null, null, null, nio, true);
            Debug("NIO Url exception." + nio.getMessage());
        } catch (NonWritableChannelException nioW) {
            Debug("NIO Url exception." + nioW.getMessage());
            addError("DA_DOWN-00004", null, null, null, nioW, true);
        } catch (IOException ioe) {
            Debug("IO exception." + ioe.getMessage());
            addError("DA_DOWN-00004", null, null, null, ioe, true);
        } catch (EMHTTPException emHE) {
            //A 409 status is reported without the cause message
            if (emHE.getStatusCode() == 409)
                addError("DA_DOWN-00003", null, null, null, emHE, true);
            else
                addError("DA_DOWN-00003", null, "DA_MOS-00001A", new String[] { USER_PROPERTIES_FILE }, emHE, false);
            
            Debug("EMHTTPException exception." + emHE.getMessage());
        } catch (Exception ex) {
            addError("DA_00003", new String[] { "downloadFile" }, null, null, ex, false);
            addError("DA_00003", null, null, null, ex, true);
            Debug("Exception exception." + ex.getMessage());
        } finally {
            // The streams are closed again here because any exception skips the closes in the try
            // block.
            try {

                if (fPtr != null)
                    fPtr.close();
                if (oPtr != null)
                    oPtr.close();
            } catch (Exception ex) {
                addError("DA_00003", new String[] { "downloadFile" }, null, null, ex, false);
            }
        }
        //if bytes written is <=0 then nothing was written
        Debug("bytes_written=" + bytesUsed);
        return bytesUsed;
    }

    //---------------------------
    // Main Access Method
    //---------------------------
    //-----------------------------------
    // || NEW getKmNoteAttachment ||
    //-----------------------------------
    public boolean getKmNoteAttachment(String metalinkId, String metalinkPw, String noteId, String fileName) {
        // A name without the FS separator is taken as bare and placed in the download directory; a
        // name containing it is used as given.
        setMetalinkID(metalinkId);
        setMetalink_pw(metalinkPw);
        if (StringUtils.notEmpty(fileName) && fileName.indexOf(FS) < 0)
            fileName = getDaOutputDir() + File.separator + fileName;

        return getKmNoteAttachment(noteId, fileName);
    }

    //---------------------------------
    //Downloads the attachment for a given note reference, or all attachments
    //listed in the note's HTML file when no file name is given.
    //---------------------------------
    public boolean getKmNoteAttachment(String noteId, String fileName) {
        EMHTTPConnection conn = null;;
        boolean success = false;
        boolean attach_is_zip = false;
        String kmNoteUrl = "";
        String note_id = "";
        String file_name = fileName;
        long bytes_written=0;
        String downloadDir = getDaOutputDir();
        Debug("getKmNoteAttachment: downloadDir=" + downloadDir);
        // Only an id with a colon after its first character selects single-attachment mode.
        // ABC:ZIP with no file name becomes downloadDir + FS + ABC_ZIP.zip.
        if (noteId.indexOf(':') > 0) {
            note_id = noteId;
            kmNoteUrl = getKmNoteUrl(note_id);
            if (StringUtils.isEmpty(file_name))
                file_name = downloadDir + FS + noteId.replaceAll(":", "_") + ".zip";
        }

        Debug("note_id=" + noteId + "|fileName=" + file_name);
        // A non-empty OFFLINE_MODE_DIR replaces the network download with a copy from that source.
        String offlineSource = propertiesManager.getProperty("OFFLINE_MODE_DIR");
        if (StringUtils.notEmpty(offlineSource)) {
            // The source must look like a URL or a path; anything else records DA_DOWN-00002 and
            // returns false without trying the network.
            if (offlineSource.contains("http") || offlineSource.contains(FS)) {
                Debug("Using Offline Mode, Path:" + offlineSource + "|" + " note_id=" + noteId);
                try {
                    String mimetype = "";
                    //Check if note_id is in the new format
                    if (noteId.contains(":") && (noteId.contains("PLUGIN") || noteId.contains("ZIP"))) {
                        noteId = noteId.split(":")[0];
                        noteId = noteId + ".zip";
                    }
                    Debug("updated note_id=" + noteId);

                    String sourceFile = "";
                    if (offlineSource.contains("http")) {
                        sourceFile = offlineSource + "/" + noteId;
                    } else
                        sourceFile = offlineSource + FS + noteId;
                    //Move over to a note.zip or similar
                    Debug("Using sourceFile:" + sourceFile);
                    // Marks the shared PropertiesManager as offline before copying, so the flag
                    // stays off even when the copy fails.
                    propertiesManager.setOnline(false);
                    success = FileUtils.copyFile(sourceFile, file_name);
                    return success;

                } catch (Exception e) {
                    addError("DA_00003", new String[] { "getKmNoteAttachment" }, null, null, e, false);
                }
            } else {
                addError("DA_DOWN-00002", null, null, null, null, true);
                return success;
            }

        }


        try {
            conn = createConnection("");

            if (!silentMode)
                System.out.println("Downloading...");


            // Single-attachment mode needs both an id reference and a target file; a plain id with
            // an explicit name has no note_id and lands in the final else.
            if (StringUtils.notEmpty(note_id) && StringUtils.notEmpty(file_name)) {
                Debug("getKmNoteAttachment().downloadFile( downloadDir=" + downloadDir + " fileName: " + file_name);
                //Get the attachments.
                bytes_written = downloadFile(conn, kmNoteUrl, file_name);
                if (bytes_written > 0) {
                    File localFile = new File(file_name);
                    // A file of 0 or 1 bytes counts as a failure even when bytes were copied.
                    if ((localFile.canRead()) && (localFile.length() > 1)) {
                        //we check for error in file because the URL is unable to guess the real mimetype of file
                        String readStr = "";
                        readStr = FileUtils.readFileUntilBytes(localFile, 200);
                        //Look for "error" in the start of the file instead of relying on the http status.
                        if (readStr.toLowerCase(Locale.US).indexOf("error") > -1) {
                            success = false;
                        } else {
                            success = true;
                            if (!silentMode) {                         
                                System.out.println("SUCCESS: " + file_name + " downloaded with size of " + localFile.length() + " bytes. ");
                            }

                            Debug("getKmNoteAttachment Given KM Note ID:" + note_id);
                            Debug("getKmNoteAttachment Generated fileName:" + file_name);
                        }
                    } else {
                        success = false;
                    }
                }
                //bytes written was <=0
                else {
                    success = false;
                }
            }
            //-----------------------------------------
            // Download all attachments to the same directory as the note_id
            //-----------------------------------------
            else if (StringUtils.isEmpty(file_name)) {

                // Bulk mode reads the note HTML saved by getKmNote; if that file is absent the map
                // is empty and success stays false.
                String noteOutputFile = downloadDir + File.separator + noteId + ".html";
                HashMap attachmentMap = getAttachementFileNames(noteOutputFile);
                String attachId = "";
                for (Map.Entry<String, String> attach : (Set<Map.Entry<String, String>>) attachmentMap.entrySet()) {
                    attachId = attach.getKey();
                    file_name = downloadDir + File.separator + attach.getValue();
                    Debug("getKmNoteAttachment attachID=" + attachId);
                    Debug("getKmNoteAttachment fileName=" + file_name);
                    bytes_written = downloadFile(conn, getKmNoteUrl(attachId), file_name);
                    // Success is true once any attachment wrote bytes, even if others failed.
                    if (bytes_written > 0) {
                        success = true;
                        if (!silentMode)
                            System.out.println("####### WROTE FILE(s) ####### " + bytes_written +
                                               " bytes saved to file: " + file_name);
                    }
                }

            } else {
                // Reached when a file name was given but the id had no colon, so there is no
                // attachment reference to fetch.
                addError("DA_DOWN-00003", null, null, null, null, true);
            }
        }
        catch (Exception e) {
            success = false;
            addError("DA_00003", new Object[] { "getKmNoteAttachment" }, null, null, e, false);

        } finally {
            if (conn != null)
                conn.stop();
            conn = null;
        }

        Debug("success=" + success);
        return success;

    }

    //Points the SSL trust store at the local MOS keystore if it exists
    public static boolean getCertSetup() {
        // Points the JVM-wide trust store at the keystore only when its file is readable, and
        // returns whether it did.
        String mosCheckCertLocation_prod = "D:\\mos.ks";
        String mosCheckCertLocation_updates = "D:\\java\\Java21Days\\Jdev\\MY_JAVA\\General\\src\\updates.ks";
        boolean updateCert = false;
        if (new File(mosCheckCertLocation_prod).canRead()) {
            System.out.println("a) Set system property: " + "javax.net.ssl.trustStore" + "=" + mosCheckCertLocation_prod);
            System.setProperty("javax.net.ssl.trustStore", mosCheckCertLocation_prod);
            updateCert = true;
        } else {
            // When the file is missing, the trust store property is left as it was.
            System.out.println("c) Warning could not find cert file, using " + "http://ccr.vendor.example");
        }
        return updateCert;
    }

    // Points the SSL trust store at the local updates keystore if it exists
    public static boolean getUpdatesCertSetup() {
        // Same as getCertSetup with a different keystore; each call overwrites the property, so
        // whichever of the two runs last decides which trust store applies.
        String mosCheckCertLocation_updates = "D:\\java\\Java21Days\\Jdev\\MY_JAVA\\General\\src\\updates.ks";
        boolean updateCert = false;
        if (new File(mosCheckCertLocation_updates).canRead()) {
            System.out.println("a) Set system property: " + "javax.net.ssl.trustStore" + "=" +
                               mosCheckCertLocation_updates);
            System.setProperty("javax.net.ssl.trustStore", mosCheckCertLocation_updates);
            updateCert = true;
        } else {
            System.out.println("c) Warning could not find cert file, using " + "http://ccr.vendor.example");
        }
        return updateCert;
    }

    //-----------------------------------------------
    //GETS FULL TEXT SR AS HTML and prints it to the console
    //-----------------------------------------------
    public boolean getSR(String noteId, String fileName) {
        // The request URL is fixed, and noteId only shapes the output file name and the messages.
        boolean success = false;
        int bytes_written = 0;
        EMHTTPConnection conn = null;;
        String kmUrl = "uat-support.vendor.example/epmos/faces/SrDetailPrint?sysmsg=true&srNumber=3-10620644571&print=true&sortBy=Newest+on+Top";
        String kmOutputFile = "";
        String kmCitationFile = "";
        String file_name = "";
        String downloadDir = getDaOutputDir();
        Debug("getKmNote: downloadDir:" + downloadDir);
        Debug("NOTE URL:" + kmUrl);
        if (StringUtils.isEmpty(fileName))
            file_name = downloadDir + File.separator + noteId + ".html";
        else
            file_name = downloadDir + File.separator + fileName;

        Debug("About to get note:" + noteId + "from" + getMosUrl() + " to save to file: " + file_name);

        try {
            //Download Browser Masqurades
            System.setProperty("http.agent",
                               "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B)AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 MobileSafari/535.19");
            conn = createConnection("");
            //Do the GET request
            String output = conn.doGet(kmUrl);
            // The body is printed to stdout next to the computed file name; nothing is written to
            // that file.
            System.out.println("FILE: " + file_name + " TEXT: " + output);
            success = true;

        } catch (ChangePasswordException cpe) {
            // Each handler prints the stack trace and also records the error through addError.
            cpe.printStackTrace();
            addError("DA_MOS-00004", null, "DA_DOWN-00005", new String[] { noteId, getMosUrl() }, cpe, true);
        }

        catch (LoginFailureException lfe) {
            lfe.printStackTrace();
            addError("DA_MOS-00004", null, "DA_DOWN-00005", new String[] { noteId, getMosUrl() }, lfe, true);
        }

        catch (EMHTTPException eHE) {
            eHE.printStackTrace();
            //Handles some bad note_ids with Standard HTML http errors.
            if ((eHE.getStatusCode() == 404 || eHE.getStatusCode() == 501) &&
                "support.vendor.example".equals(getMosUrl())) {
                System.out.println("WARNING: ERROR CODE:" + eHE.getStatusCode());
                System.out.println("WARNING: Switched Servers to: " + "supporthtml.vendor.example");
                setMosUrl("supporthtml.vendor.example");
                getKmNote(noteId, fileName);
            }

            addError("DA_DOWN-00001", null, "DA_DOWN-00005", new String[] { noteId, getMosUrl() }, eHE, true);
        }

        catch (Exception ex) {
            addError("DA_DOWN-00003", null, null, null, ex, false);
        } finally {
            if (conn != null)
                conn.stop();
            conn = null;
        }

        return success;
    }
}
