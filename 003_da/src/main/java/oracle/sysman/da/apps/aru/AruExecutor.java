/*
 * Runs one patch query action against the ARU XML service, chosen by the action setting, and
 * prints the result or writes an HTML report. The no-argument constructor calls loadProperties,
 * which layers a properties file over the JVM properties and then copies prefixed and bare keys
 * plus proxy environment variables into instance fields. For prereqs_html_and_applied,
 * buildReportData and nextLevel walk the prerequisite tree depth first, filling reportData and two
 * per-bug maps that buildHtmlReport and makeRow turn into a page. For download_file with a
 * release, lookupReleaseId resolves the release id before downloadPatchRelease runs.
 */
package oracle.sysman.da.apps.aru;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

public class AruExecutor {
  /**
   * Shared by every instance and by the static main. Only the no-argument constructor assigns it,
   * so that constructor has to run before any method that traces, reads or writes files, or
   * expands environment variables through it.
   */
  public static AruUtils util;

  private String    developerMode       = "n";   // developer mode flag
  /**
   * Static, so one setting serves every instance. Debug prints when it begins with y in either
   * case, or with screen. loadProperties reads AruExecutor.debug first and the bare debug key
   * second, so the bare key wins when both are given.
   */
  private static String    debugLevel          = "n"; // n, y or screen (stdout)
  private final String    fileSeparator       = System.getProperty("file.separator");
  private String    userDir             = System.getProperty("user.dir");
  private final String    osName            = System.getProperty("os.name").toLowerCase();
  /**
   * Static and reset by each no-argument construction according to the OS name. It ends in a
   * separator and prefixes the temporary prerequisite XML and HTML files and the written report,
   * so those files land in one directory for the whole run.
   */
  private static String tempDir        = "/tmp/";
  /**
   * Emitted into both the image src attributes of the report and the ChangeImage calls in the
   * header script; the script swaps images by comparing src against these same paths, so both
   * places must keep the same prefix.
   */
  private String          imagesPath      = "/images/";
  /**
   * Captured when the object is built; main subtracts it from endTime to trace elapsed time in the
   * prereqs_xml, prereqs_text and prereqs_csv actions.
   */
  private long           startTime      = System.currentTimeMillis();
  private long           endTime        = 0;
  /**
   * Overwritten rather than summed by each setTotalTime call, so it holds only the timing of the
   * most recent web service call that reported one.
   */
  private long          totalTime      = 0; // in millis
  private String      createdTime    = (new Date()).toString();
  /**
   * Every query URL is built by appending a path and query string to this prefix, such as
   * /query_patches?bug= or /download_seed_data?table=aru_releases.
   */
  private String      baseAru        = "https://updates.oracle.com/ARULink/XMLAPI";

  private String      mosUsername     = "";
  private String      mosPassword     = "";
  private String      proxyHost       = "";
  private String      proxyPort       = "";
  private String      bugNumber       = "";
  /**
   * Built from the working directory at construction. The constructor runs loadProperties before
   * any caller can reach setProp_file, so a later change to this field does not affect the
   * properties already loaded.
   */
  private String      propFile        = userDir + fileSeparator + "AruExecutor.properties";
  private String      action          = "";
  private String      instanceId      = "";
  private String          xslDir           = "";
  private String          fileName         = "";
  private ArrayList       patchList        = new ArrayList();
  /**
   * Replaced by every getReadme call. buildReportData reads readmeAwdArray through this field
   * right after calling getReadme, so it sees the list for the bug just fetched; calling getReadme
   * for another bug in between would change what that loop reads.
   */
  private AruWebService   webService;
  /**
   * Bug numbers that buildReportData has already visited. A bug is added before it is queried, so
   * a repeat, a cycle in the prerequisite graph, or a bug whose query failed is not visited again.
   * Nothing clears the set, so one executor reports each bug at most once.
   */
  private Set             analyzedBugs     = new HashSet(); // bugs already analyzed
  /**
   * AruReportData rows in the order buildReportData creates them, which is depth-first with each
   * parent before its prerequisites; buildHtmlReport emits the table rows in this order.
   */
  private ArrayList       reportData       = new ArrayList();             // report rows, one per patch
  /**
   * Incremented by makeRow and used to number the row ids applied1, not_applied1, notavail1 and so
   * on. They are not reset, so running buildHtmlReport twice on one executor would continue the
   * numbering.
   */
  private int             appliedCount     = 0;
  private int             notAppliedCount  = 0;
  private int             notAvailableCount = 0;
  private boolean            firstRequest    = true;
  /**
   * Incremented by makeRow before use, so the first row fills prereq[1]; the header's Toggle_Level
   * loop starts at index 1 to match.
   */
  private int             rowCount        = 0;
  /**
   * JavaScript statements appended by makeRow, one per row; buildHtmlReport wraps them in
   * update_dom so the prereq array is filled when the page loads.
   */
  private String          prereqScript      = "";
  /**
   * Kept apart from bugNumber because the prerequisite walk overwrites bugNumber with each visited
   * bug; the report title and file name need the bug the user asked for.
   */
  private String          topBugNumber      = ""; // top level bug entered on command line
  /**
   * Keyed by bug name. makeRow stores each row's readme here, and buildHtmlReport reads it back
   * for the readme section below the table; a later row with the same bug name replaces the
   * earlier text.
   */
  private Hashtable   readmeByBug   = new Hashtable();
  /**
   * Keyed by the bug number being visited; buildReportData stores the HTML produced from that
   * bug's prerequisite XML, and buildHtmlReport anchors it under the bug's name so the row links
   * can jump to it.
   */
  private Hashtable   prereqHtmlByBug = new Hashtable();

  // variables needed to get Prereqs
  private int             maxLevels       = 3;         // 1=direct prereqs, 2=level 2 prereqs, and so on
  /**
   * Set to 0 by default and again when the platform setting is not a valid integer.
   */
  private int             platform        = 0;         // platform to get
  private String          downloadDirectory = ".";      // download location
  private String          release         = "";
  private String          releaseName     = "";
  private String          releaseId       = "";
  private String          releaseLongName = "";
  private String          basedOn         = "";

  /**
   * Constructor
   *
   */
  public AruExecutor() {
    // developerMode is still "n" here, because main assigns it only after construction, so every
    // no-argument construction removes the trust store property. With it gone, the default SSL
    // context built later falls back to the JVM's own trust store.
    if (developerMode.equals("n")) {
      try {
        System.getProperties().remove("javax.net.ssl.trustStore");
      } catch (Exception e) {}
    }
    // The OS name was lowercased at field initialization, so a value such as "windows 10" matches
    // this prefix; the trailing space keeps names that merely begin with the word from matching.
    if (osName.startsWith("windows ")) {
      tempDir = "C:\\tmp\\";
    } else {
      tempDir = "/tmp/";
    }
    try {
      loadProperties("AruExecutor.properties");
    } catch (IOException e) {
      System.out.println("ERROR: IO problem loading properties or file: AruExecutor.properties");
    }
    // Replaces the shared instance for every executor, including any created earlier.
    util = new AruUtils();
  }

  /**
   * Only clears the trust store property; every field keeps its initializer value, loadProperties
   * is not run and util stays as the last no-argument construction left it, so credentials must
   * come from the setters.
   */
  public AruExecutor(String username, String password) {
    try {
      System.getProperties().remove("javax.net.ssl.trustStore");
    } catch (Exception e) {}
  }

  public void setBase_aru(String ba) {
    baseAru = ba;
  }


  public String getBase_aru() {
    return baseAru;
  }

  public void setMos_username( String mos_username ) {
    mosUsername = mos_username;
  }


  public String getMos_username() {
    return mosUsername;
  }


  public void setMos_password( String mos_password ) {
    mosPassword = mos_password;
  }


  public String getMos_password() {
    return mosPassword;
  }


  public void setProxy_host( String proxy_host ) {
    proxyHost = proxy_host;
  }


  public String getProxy_host() {
    return proxyHost;
  }


  public void setProxy_port( String proxy_port ) {
    proxyPort = proxy_port;
  }


  public String getProxy_port() {
    return proxyPort;
  }


  public void setBug_number( String bug_number ) {
    bugNumber = bug_number;
  }


  public String getBug_number() {
    return bugNumber;
  }


  public void setProp_file( String prop_file ) {
    propFile = prop_file;
  }


  public String getProp_file() {
    return propFile;
  }

  public void setAction( String actionin ) {
    action = actionin;
  }


  public String getAction() {
    return action;
  }


  public void setMax_levels( int max ) {
    maxLevels = max;
  }


  public int getMax_levels() {
    return maxLevels;
  }


  public void setPlatform( int p ) {
    platform = p;
  }


  public int getPlatform() {
    return platform;
  }


  public void setDownload_directory( String dir ) {
    downloadDirectory = dir;
  }


  public String getDownload_directory() {
    return downloadDirectory;
  }


  public void setRelease( String r ) {
    release = r;
  }


  public void setRelease_name( String r ) {
    releaseName = r;
  }


  public String getRelease_name() {
    return releaseName;
  }


  public void setRelease_id( String r ) {
    releaseId = r;
  }


  public String getRelease_id() {
    return releaseId;
  }


  public void setRelease_long_name( String r ) {
    releaseLongName = r;
  }


  public String getRelease_long_name() {
    return releaseLongName;
  }


  public void setBasedon( String basedon ) {
    basedOn = basedon;
  }


  public String getBasedon() {
    return basedOn;
  }

  public void setTotalTime( long time ) {
    totalTime = time;
  }

  public long getTotalTime() {
    return totalTime;
  }

  /**
   * Prints the prompt indented by two spaces and followed by an arrow, then reads one line from
   * standard input. Returns the empty string on an IOException and null when input is at end of
   * stream, as BufferedReader.readLine does. loadProperties uses this to ask for a proxy password.
   */
  public String getInput(String Prompt){
       String input = "";
       InputStreamReader istream = null;
       BufferedReader bufRead = null;
       try{
          istream = new InputStreamReader(System.in) ;
          bufRead = new BufferedReader(istream) ;
          System.out.print("  "+Prompt +" ==> ");
          input = bufRead.readLine();
        }catch(IOException e){ }

      return input;

  }


  /**
   *
   * @param fp
   * @throws IOException
   */

  private void loadProperties( String fp ) throws IOException {
    // Builds a Properties whose defaults are the current JVM properties, loads the file on top and
    // installs the result as the system properties. Keys from the file therefore override -D
    // values of the same name, while other -D values remain visible. Each setting is then read
    // first under its AruExecutor-prefixed key and again under the bare key, so the bare key wins
    // when both exist. Environment proxy settings are applied next, and a debug dump closes the
    // method.
    String proxyUser     = "";
    String proxyPassword = "";
    String httpsProxyHost = "";
    String httpsProxyPort = "";
    String httpProxyHost = "";
    String httpProxyPort = "";

    try {
      // drop any configured trust store
      try{
    	  System.getProperties().remove("javax.net.ssl.trustStore");
      }catch (Exception e){}
      // Lookups on STprop fall through to the old system properties when a key is missing, and
      // System.setProperty calls made later in this method write into STprop itself once it is
      // installed.
      Properties STprop = new Properties(System.getProperties());
      // When no file exists at propFile nothing is loaded and only the inherited JVM properties
      // apply.
      if (new File(propFile).exists()) {
        STprop.load(new FileInputStream(fp));
      }
      // Final Properties for use
      System.setProperties(STprop);
      // Read after setProperties so file values and -D values are both seen through one lookup.
      if (System.getProperty("AruExecutor.debug") != null) {
        debugLevel = System.getProperty("AruExecutor.debug");
      }
      if (System.getProperty("debug") != null) {
        debugLevel = System.getProperty("debug");
      }
      if (System.getProperty("AruExecutor.action") != null) {
        action = System.getProperty("AruExecutor.action");
      }

      if (System.getProperty("action") != null) {
        action = System.getProperty("action");
      }

      // Credentials and the proxy_host and proxy_port pair are taken only when mos_username is
      // present; the proxy pair is copied only when both keys exist, so a host without a port is
      // ignored.
      if (System.getProperty("mos_username") != null) {
        mosUsername = System.getProperty("mos_username");
        mosPassword = System.getProperty("mos_password");
        if ((System.getProperty("proxy_host") != null) && (System.getProperty("proxy_port") != null)) {
          proxyHost = System.getProperty("proxy_host");
          proxyPort = System.getProperty("proxy_port");
        }
        // The https pair read here only feeds the debug dump; the JVM https.proxyHost and
        // https.proxyPort keys themselves are already in the installed properties.
        if ((System.getProperty("https.proxyHost") != null) && (System.getProperty("https.proxyPort") != null)) {
          httpsProxyHost = System.getProperty("https.proxyHost");
          httpsProxyPort = System.getProperty("https.proxyPort");
        }
      }

      // check OS Env Vars
      String aruVar[] = {
        "http_proxy", "HTTP_PROXY", "Http_Proxy"
      };
      // A result that is empty or still contains the text http_proxy is treated as unset. This
      // branch runs only when no proxy_host came from properties, so an explicit setting takes
      // precedence over the environment.
      String httpProxy = util.replaceEnvVariables("$http_proxy", aruVar);
      if (util.isEmpty(proxyHost) && util.notEmpty(httpProxy) && (httpProxy.indexOf("http_proxy") < 0)) {
        boolean findHttp = httpProxy.startsWith("http://");
        int    findColon = httpProxy.indexOf(":", 7);
        if (findHttp && (findColon > 0)) {
          httpProxyHost = httpProxy.substring(7, findColon).replaceAll("/", "");
          httpProxyPort = httpProxy.substring(findColon + 1).replaceAll("/", "");
        } else if (findHttp) {
          httpProxyHost = httpProxy.substring(7).replaceAll("/", "");
        }

        if (util.notEmpty(httpProxyHost)) {
          // Setting the standard http.proxyHost and http.proxyPort keys makes URL connections in
          // this JVM route through the proxy; the fields are then copied back from the properties
          // so both agree.
          System.setProperty("http.proxyHost", httpProxyHost);
          proxyHost = System.getProperty("http.proxyHost");
        }
        if (util.notEmpty(httpProxyPort)) {
          System.setProperty("http.proxyPort", httpProxyPort);
          proxyPort = System.getProperty("http.proxyPort");
        }
      }
      // now Https_Proxy
      String aruHttpsVar[] = {
        "https_proxy", "HTTPS_PROXY", "Https_Proxy"
      };
      String httpsProxy = util.replaceEnvVariables("$https_proxy", aruHttpsVar);
      boolean findHttps = false;
      int    findColon = 0;
      if (util.notEmpty(httpsProxy) && (httpsProxy.indexOf("https_proxy") < 0)) {
        findHttps = httpsProxy.startsWith("https://");
        findColon = httpsProxy.indexOf(":", 8);
        if (findHttps && (findColon > 0)) {
          httpsProxyHost = httpsProxy.substring(7, findColon).replaceAll("/", "");
          httpsProxyPort = httpsProxy.substring(findColon + 1).replaceAll("/", "");
        } else if (findHttps) {
          httpsProxyHost = httpsProxy.substring(7).replaceAll("/", "");
        }

        if (util.notEmpty(httpsProxyHost)) {
          System.setProperty("https.proxyHost", httpsProxyHost);
        }
        if (util.notEmpty(httpsProxyPort)) {
          System.setProperty("https.proxyPort", httpsProxyPort);
        }
      }

      String aruProxyUserVar[] = {"http_proxy_user"};
      String aruProxyPassVar[] = {"http_proxy_pass"};
      String httpProxyUser = util.replaceEnvVariables("$http_proxy_user", aruProxyUserVar);
      String httpProxyPass = util.replaceEnvVariables("$http_proxy_pass", aruProxyPassVar);
      // Both http_proxy_user and http_proxy_pass must be set and resolved before they are used; a
      // user without a password falls through to the prompt branch below.
      if (util.notEmpty(httpProxyUser) && util.notEmpty(httpProxyPass) && (httpProxyUser.indexOf("http_proxy_user") < 0) && (httpProxyPass.indexOf("http_proxy_pass") < 0) ) {
          System.setProperty("http.proxyUser", httpProxyUser);
          proxyUser = httpProxyUser;
          System.setProperty("http.proxyPassword", httpProxyPass);
          proxyPassword = httpProxyPass;
      } else {
      	// With a proxy user configured as a property but no password from the environment, the
      	// password is read interactively from the console, so a run without an attached console
      	// gets an empty or null password here.
      	if (System.getProperty("http.proxyUser") != null) {
  	        proxyUser = System.getProperty("http.proxyUser");
  	        // prompt for the ProxyPassword
  	        proxyPassword = getInput("Please enter proxy password for user "+proxyUser+":");
  	        // now set the system itself
  	        System.setProperty("http.proxyPassword",proxyPassword);
  	    }
      }

      // now populate instance variables based on environment
      if (System.getProperty("AruExecutor.instance_id") != null) {
        instanceId     = System.getProperty("AruExecutor.instance_id");
      }

      if (System.getProperty("instance_id") != null) {
        instanceId     = System.getProperty("instance_id");
      }

      if (System.getProperty("AruExecutor.bug_number") != null) {
        bugNumber     = System.getProperty("AruExecutor.bug_number");
      }

      if (System.getProperty("bug_number") != null) {
        bugNumber     = System.getProperty("bug_number");
      }

      if (System.getProperty("AruExecutor.max_levels") != null) {
        // Unlike platform, max_levels has no local NumberFormatException handler: a non-numeric
        // value jumps to the generic catch below, which prints the error and skips every remaining
        // setting and the debug dump.
        maxLevels     = Integer.parseInt(System.getProperty("AruExecutor.max_levels"));
      }

      if (System.getProperty("max_levels") != null) {
        maxLevels     = Integer.parseInt(System.getProperty("max_levels"));
      }

      // An unparsable platform value prints an error, and platform falls back to 0 while the
      // following settings still load.
      try {
        if (System.getProperty("AruExecutor.platform") != null) {
          platform        = Integer.parseInt(System.getProperty("AruExecutor.platform"));
        }

        if (System.getProperty("platform") != null) {
          platform        = Integer.parseInt(System.getProperty("platform"));
        }
      } catch (NumberFormatException nfe) {
        System.out.println("ERROR: Invalid platform provided, must be an integer. platform: " + platform);
        platform  = 0;
      }

      if (System.getProperty("AruExecutor.release_name") != null) {
        releaseName     = System.getProperty("AruExecutor.release_name");
      }

      if (System.getProperty("release_name") != null) {
        releaseName     = System.getProperty("release_name");
      }

      if (System.getProperty("AruExecutor.release_long_name") != null) {
        releaseLongName     = System.getProperty("AruExecutor.release_long_name");
      }

      if (System.getProperty("release_long_name") != null) {
        releaseLongName     = System.getProperty("release_long_name");
      }

      if (System.getProperty("AruExecutor.release_id") != null) {
        releaseId     = System.getProperty("AruExecutor.release_id");
      }

      if (System.getProperty("release_id") != null) {
        releaseId     = System.getProperty("release_id");
      }

      if (System.getProperty("AruExecutor.basedon") != null) {
        basedOn     = System.getProperty("AruExecutor.basedon");
      }

      if (System.getProperty("basedon") != null) {
        basedOn     = System.getProperty("basedon");
      }

      if (System.getProperty("AruExecutor.download_directory") != null) {
        downloadDirectory     = System.getProperty("AruExecutor.download_directory");
      }

      if (System.getProperty("download_directory") != null) {
        downloadDirectory     = System.getProperty("download_directory");
      }

      if (System.getProperty("AruExecutor.file") != null) {
        fileName     = System.getProperty("AruExecutor.file");
      }

      if (System.getProperty("file") != null) {
        fileName     = System.getProperty("file");
      }

      // dump the loaded settings
      Debug("#################################################");
      Debug("# LoadProperties()    =" + fp);
      Debug("# user.home           =" + System.getProperty("user.home"));
      Debug("# current Directory   =" + userDir);
      Debug("# File.Separator      =" + fileSeparator);
      Debug("# java.class.path     =" + System.getProperty("java.class.path"));
      Debug("# mos_username        =" + mosUsername);
      // Passwords are dumped as their length only, so debug output does not print them.
      Debug("# mos_password        =" + mosPassword.length() + " (length)");
      Debug("# proxy_host          =" + proxyHost);
      Debug("# proxy_port          =" + proxyPort);
      Debug("# https.proxyHost     =" + httpsProxyHost);
      Debug("# https.proxyPort     =" + httpsProxyPort);
      Debug("# http.proxyUser      =" + proxyUser);
      Debug("# http.proxyPassword  =" + proxyPassword.length() + "(length)");
      Debug("# action              =" + action);
      Debug("# bug_number          =" + bugNumber);
      Debug("# instance_id         =" + instanceId);
      Debug("# max_levels          =" + maxLevels);
      Debug("# platform            =" + platform + " (only need for action=download_file)");
      Debug("# release_name        =" + releaseName + " (optional for for action=download_file)");
      Debug("# download_directory  =" + downloadDirectory + " (only need for action=download_file)");
      Debug("# file                =" + fileName);
      Debug("#################################################");
    } catch (IOException io_err) {
      System.out.println("AruExecutor.LoadProperties() IOException - Problem getting -Daction, -Dbug_number or Env variables for JDBC CONNECT. ");
      System.out.println("Check these and make suer metalink user/password, and proxy settings are correct in EOF_CONFIG.");;
      System.out.println("# mos_username       =" + mosUsername);
      System.out.println("# proxy_host         =" + proxyHost);
      System.out.println("# proxy_port         =" + proxyPort);
    } catch (Exception e) {
      System.out.println("AruExecutor.LoadProperties() Exception - Problem getting -Daction, -Dbug_number or Env variables for JDBC CONNECT." + e);
      System.out.println("Check these and make suer metalink user/password, and proxy settings are correct in EOF_CONFIG.");
      System.out.println("# mos_username       =" + mosUsername);
      System.out.println("# proxy_host         =" + proxyHost);
      System.out.println("# proxy_port         =" + proxyPort);
      System.out.println("# https.proxy_host   =" + httpsProxyHost);
      System.out.println("# https.proxy_port   =" + httpsProxyPort);
    }
  }


  /**
   * Debug(String dbstring)
   *
   * @param dbstring
   */
  public void Debug( String dbstring ) {
    // With the default value n nothing is printed. Values such as y, Yes or SCREEN enable output,
    // each line prefixed by DEBUG.
    if (((debugLevel != null) && debugLevel.toUpperCase().startsWith("Y")) || debugLevel.toLowerCase().startsWith("screen")) {
      System.out.println("DEBUG: " + dbstring);
    }
  }

  /**
   * getReadme(String thisBug, int thisPlatform)
   *
   * @param thisBug
   * @param thisPlatform
   * @return
   * @throws java.net.MalformedURLException
   * @throws java.io.IOException
   * @throws java.lang.Exception
   */
  public String getReadme(String thisBug, int thisPlatform) throws MalformedURLException, IOException, Exception {
    // Builds a fresh AruWebService for the bug's query_patches URL and stores it in the webService
    // field before asking it for the readme filtered by platform. Unlike the other queries in this
    // class it uses the six-argument constructor, without the proxy host and port fields. The
    // catch blocks pass each exception up unchanged.
    String readme = "";
    Debug("## AruExecutor.getReadme for: " + thisBug);
    webService = new AruWebService(mosUsername, mosPassword, baseAru + "/query_patches?bug=" + thisBug, thisBug, "return_output", "" );
    setTotalTime(webService.getTotalTime());
    Debug("## AruExecutor.getReadme calling AruWebData.getReadme: " + thisBug);
    try {
      // send in platform as well to improve search
      return webService.getReadme(webService, thisPlatform);
    } catch (MalformedURLException mal) {
      throw mal;
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * lookupReleaseId()
   *
   * @param releaseId
   * @param releaseName
   * @param releaseLongName
   * @return
   * @throws java.net.MalformedURLException
   * @throws java.io.IOException
   * @throws java.lang.Exception
   */
  public String lookupReleaseId( String releaseId, String releaseName, String releaseLongName ) throws MalformedURLException, IOException, Exception {
    // Downloads the aru_releases seed table, extracts release ids, names and long names by XPath,
    // and matches exactly one of the three inputs, preferring release_name, then
    // release_long_name, then release_id. It returns the bare release id, or a message starting
    // with ERROR: that main tests for before it downloads.
    String releaseIdOnly = "";
    String eMsg          = "";
    String tableName = "/download_seed_data?table=aru_releases";
    String url = "";
    String matchValue = "";
    String matchType = "";

    if (releaseName.length()>0) {
      matchType = "release_name";
      matchValue = releaseName;
    } else if (releaseLongName.length()>0) {
      matchType = "release_long_name";
      matchValue = releaseLongName;
    } else if (releaseId.length()>0) {
      matchType = "release_id";
      matchValue = releaseId;
    }

    // Fetches the full seed table in a single request; the matching happens locally afterwards, so
    // the cost does not depend on how specific the input is.
    AruWebService webService = new AruWebService(mosUsername, mosPassword, baseAru + tableName, "", "return_output", "", getProxy_host(), getProxy_port());
    String responseXml;
    try {
      responseXml = webService.execWebService();
    } catch (MalformedURLException mal) {
      throw mal;
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      throw e;
    }

    setTotalTime(webService.getTotalTime());
    AruMetaData data = new AruMetaData(responseXml);
    data.setXmlDomDocFromString(responseXml);
    String xpath = "/ROWSET/ROW/release_id|/ROWSET/ROW/release_name|/ROWSET/ROW/release_long_name";
    Map elementsMap = null;
    try {
      // The code expects each map key to hold two comma-separated parts with the release id
      // second, and the value to hold the long name; getMatchedMap joins them into "key,value"
      // strings.
      elementsMap = data.getElements(xpath);
    } catch (Exception e) {
      return "ERROR: Failed to parse aru_releases data, size: " + responseXml.length() + " with xpath: " + xpath + "\nMessage: " + e.getMessage();
    }

    Map matchedMap = null;
    // now do a regex search
    if (releaseName.length()>0) {
      // The pattern must match the whole key. For releaseName "R1" the pattern "R1,.*" matches the
      // key "R1,77" but not "R10,78", because a comma has to follow the name. Regex characters in
      // the input keep their meaning, so a dot in a name matches any character.
      matchedMap = getMatchedMap(elementsMap, "release_name", releaseName+",.*");
    } else if (releaseLongName.length()>0) {
      matchedMap = getMatchedMap(elementsMap, "release_long_name", releaseLongName);
    }  else if (releaseId.length()>0) {  // release id
      // An id is matched as the final part of the key, so ".*,77" matches "R1,77" but not
      // "R1,770".
      matchedMap = getMatchedMap(elementsMap, "release_id", ".*,"+releaseId);
    }

    boolean isValid = false;
    if (matchedMap.size() == 1) {
      // getMatchedMap numbers its matches from "0", so with exactly one match this is the only
      // entry. A match such as "R1,77,Long Name" splits into three parts and yields id "77"; extra
      // commas in the long name add parts but leave index 1 unchanged.
      String match = (String)matchedMap.get("0");
      isValid      = true;
      if (match != null && (match.split(",").length > 2)) {
        releaseIdOnly = match.split(",")[1];
      } else {
        eMsg = "ERROR: Invalid format returned from aru_releases: " + match;
      }
    } else if (matchedMap.size() > 1) {
        // Several matches print the full numbered list so the user can pick a more specific value,
        // and the method returns an error instead of guessing.
        eMsg          = "ERROR: More than one release matched provided: " + matchValue + ", try again with a unique release_id or release_long_name.";
        String matches       = showReleaseMatchedMap(matchedMap);
        System.out.println(matches);
    } else if ( (matchedMap == null) || (matchedMap.size() < 1) ) {
      eMsg = "ERROR: No releases match aru_releases table with: " +  matchValue;
    }

    // write error message with possible matches
    if (!isValid)
      releaseIdOnly = eMsg + "\n" + releaseIdOnly;
    return releaseIdOnly;
  }

  /**
   * downloadPatchRelease(String thisBug, int thisPlatform, String releaseId)
   *
   * @param thisBug
   * @param thisPlatform
   * @param releaseId
   * @return
   * @throws java.net.MalformedURLException
   * @throws java.io.IOException
   * @throws java.lang.Exception
   */
  public String downloadPatchRelease( String thisBug, int thisPlatform, String releaseId ) throws MalformedURLException, IOException, Exception {
    // Queries the bug for one platform and release and chooses a path from the response. A "No
    // patches found" text gives a warning; a response longer than 160 characters with one patch
    // returned prints that patch's summary and downloads it; with several patches returned it
    // prints only available entries of non-zero size and leaves the choice to downloadPatch. Any
    // other response gives an error message. The status from downloadPatch, or the message, is
    // returned.
    String downloadStatus = "";
    String args           = "";
    args          = args + "&platform=" + thisPlatform;
    args          = args + "&release=" + releaseId;
    String url            = "";
    AruWebService webService    = new AruWebService(mosUsername, mosPassword, baseAru + "/query_patches?bug=" + thisBug + args, thisBug, "return_output", "", getProxy_host(), getProxy_port());
    String queryStatus;
    try {
      queryStatus = webService.execWebService();
      Debug("AFTER: downloadPatchRelease.aruWebService.execWebService () returned: " + queryStatus);
    } catch (MalformedURLException mal) {
      throw mal;
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      throw e;
    }

    boolean isValid = false;
    // indexOf must be greater than 0, so the text only counts when it is not at the very start of
    // the response.
    if ((queryStatus!=null) && ( queryStatus.indexOf("No patches found") > 0) ) {
      downloadStatus = "WARNING: No patch to download matching matched bug: " + thisBug + " for platform: " + thisPlatform + " and release_id: " + releaseId;
    } else if ((queryStatus.length() > 160) && (webService.getTotal_returned() == 1)) {
      System.out.println("INFO: matched one as required, after summary start downloading to: " + getDownload_directory());
      Debug("BEFORE: downloadPatchRelease.AruWebData ( aru_detail_xml ) ");
      AruWebData webData = new AruWebData(queryStatus);
      try {
        webData.parseXml();
        isValid = true;
        Debug("AFTER: downloadPatchRelease.AruWebData ( aru_detail_xml ) : " + isValid);
      } catch (ParserConfigurationException pce) {
        downloadStatus = "ERROR: Could not parse ARU patch details to obtain download url.";
      }

      if ( isValid ) {
        ArrayList parsedXmlArray = webData.getParsed_xml();
        if (parsedXmlArray != null)
          Debug("downloadPatchRelease()  aruWebData.getParsed_xml () - list size: " + parsedXmlArray.size());
        for (int j = 0; j < parsedXmlArray.size(); j++) {
          AruWebData webData2 = (AruWebData) parsedXmlArray.get(j);
          // now display the selected output
          System.out.println(webData2.summaryToString());
        }

        // Falls back to the working directory so downloadPatch always gets a directory string.
        if (getDownload_directory() == null) {
          setDownload_directory(".");
        }

        downloadStatus = webService.downloadPatch(webService, thisPlatform, getDownload_directory());
        setTotalTime(webService.getTotalTime());
      }
      
    } else if ((queryStatus.length() > 160) && (webService.getTotal_returned() > 1)) {
      // Several patches can match the same bug, platform and release; listing only available
      // entries with a size shows the user which candidates downloadPatch can pick from.
      Debug("INFO: matched > 1, need to filter more based on available or size before start downloading to: " + getDownload_directory());
      Debug("BEFORE: downloadPatchRelease.AruWebData ( aru_detail_xml ) ");
      AruWebData webData = new AruWebData(queryStatus);
      try {
        webData.parseXml();
        isValid = true;
      } catch (ParserConfigurationException pce) {
        downloadStatus = "ERROR: Could not parse ARU patch details to obtain download url.";
      }

      if ( isValid ) {
        ArrayList parsedXmlArray = webData.getParsed_xml();
        if (parsedXmlArray != null)
          Debug("downloadPatchRelease()  aruWebData.getParsed_xml () - list size: " + parsedXmlArray.size());
        for (int j = 0; j < parsedXmlArray.size(); j++) {
          AruWebData webData2 = (AruWebData) parsedXmlArray.get(j);
          // now display the selected output
          Debug("FILTERING DONE LATER IN downloadPatch: " + webData2.summaryToString());
          if (webData2.getPatch_status().equals("available") && (webData2.getPatch_size() > 0)) {
            System.out.println(webData2.summaryToString());
          }
        }

        if (getDownload_directory() == null) {
          setDownload_directory(".");
        }

        Debug("About to call downloadPatch: " + queryStatus);
        downloadStatus = webService.downloadPatch(webService, thisPlatform, getDownload_directory());
        setTotalTime(webService.getTotalTime());
      }
    } else {
      downloadStatus = "ERROR: Could not get patch " + thisBug + " metadata from updates.oracle.com required for download.\nCheck My Oracle Support Patches section to confirm patch for: " + thisBug + " is available on platform: " + thisPlatform;
    }

    return downloadStatus;
  }

  /**
   * getHtml_Header()
   *
   * @return
   */
  public String getHtml_Header() {
    // Returns the style sheet and page script for the prerequisites report. The CSS classes
    // aeg_green, aeg_grey and OraTableCellText are those makeRow assigns to cells. The script
    // keeps a global prereq array of oPrereq records that update_dom fills; Toggle_Level walks it
    // from index 1 and flips the display of rows whose level matches, and Toggle switches a row
    // between shown and none by id. Toggle_Applied and Toggle_NotAvailable walk ids 1 to 149 only,
    // so rows numbered 150 or above are not reached by those buttons.
    String header = "";
    header =
      "\n<style type=\"text/css\" id=\"internalStyle\">  \n" +
      "  TD.aeg_green {BACKGROUND-COLOR: #d1ffd1; COLOR: #000000; FONT-FAMILY: Arial, Helvetica, sans-serif; FONT-SIZE: 10pt}\n" +
      "  TD.aeg_grey {BACKGROUND-COLOR: #cccccc; COLOR: #000000; FONT-FAMILY: Arial, Helvetica, sans-serif; FONT-SIZE: 10pt}\n" +
      "  TD.aeg_red {BACKGROUND-COLOR: #cc0000; COLOR: #000000; FONT-FAMILY: Arial, Helvetica, sans-serif; FONT-SIZE: 10pt}\n" +
      " {font-family: Tahoma,Arial,Helvetica;}\n"  +
      " .OraTableColumnHeader {text-align:left;vertical-align:bottom;font-family:Tahoma,Arial,Helvetica,Geneva,sans-serif;font-size:x-small;font-weight:bold;background-color:#cfe0f1;color:#3c3c3c;border-color:#c9cbd3}\n" +
      " .OraTableCellText {color:#3c3c3c;vertical-align:baseline;font-family:Tahoma,Arial,Helvetica,Geneva,sans-serif;font-size:x-small;border-color:#c9cbd3;background-color:#f2f2f5}\n" +
      " B.header { COLOR: #3c3c3c; FONT-FAMILY: Tahoma,Arial,Helvetica; FONT-SIZE: 13pt}\n" +
      " B { FONT-FAMILY: Tahoma,Arial,Helvetica; FONT-SIZE: 13pt}\n" +
      " TD.aru {BACKGROUND-COLOR: #f7f7e7; COLOR: #000000; TEXT-ALIGN: left; FONT-SIZE: 10pt}\n" +
      " TD.aru_header {BACKGROUND-COLOR: #cfe0f1; COLOR:#3c3c3c; FONT-SIZE: 10pt; FONT-WEIGHT: bold; TEXT-ALIGN: center; TEXT-INDENT: 1px}\n" +
      " .table_style {margin-top: 0.0pt;margin-bottom: 0.0pt;margin-left: 0.599pt;margin-right: 0.599pt;border-collapse: collapse;}\n" +
      " .OraTableContent {border-color:#c9cbd3;margin:0px 0px 0px 0px; border-style:solid;border-width:1px;border-collapse:collapse}\n" + "</style>\n\n\n" + "<script type=\"text/javascript\">\n\n" + " var prereq = new Array();\n" +
    " function oPrereq(level, id_name, bug)\n" + " {\n" +
    "   this.level    = level;\n" +
    "   this.id_name  = id_name;\n" +
    "   this.bug      = bug;\n" +
    " }\n" + " function Toggle_Level(prelevel) {\n" + "   var array_size = prereq.length; \n" + "   var imgId = \"Level\"+prelevel+\"_Img\"; \n" + "   ChangeImage(imgId, '" + imagesPath + "minus.gif', '" + imagesPath + "plus.gif');\n" +
    "   for (i = 1; i < prereq.length; i++) {\n" + "     if ( prereq[i].level == prelevel ) {\n" + "       // alert('prereq[i]= '+prereq[i].level+' id='+prereq[i].id_name+' bug='+prereq[i].bug);\n" + "       Toggle(prereq[i].id_name);\n" +
    "     }\n" +
    "   }\n" + " } \n" + "function Toggle(id)\n" + "{\n" + "  var tr = document.getElementById(id);\n" +
    "  if (tr==null) { return; }\n" +
    "  var bExpand = tr.style.display == '';\n" +
    "  tr.style.display = (bExpand ? 'none' : '');" +
    "}\n" + "\n" + "function ChangeImage(id, sMinus, sPlus)\n" + "{\n" + "  var img = document.getElementById(id);\n" + "  if (img!=null)\n" + "  {\n" + "    var bExpand = img.src.indexOf(sPlus) >= 0;\n" +
    "    if (!bExpand)\n" + "      img.src = sPlus;\n" + "    else\n" + "      img.src = sMinus;\n" + "  }\n" + "}  \n" + "\n" + "function Toggle_Applied(){\n" + "    ChangeImage('Applied_Img', '" + imagesPath + "minus.gif', '" + imagesPath +
    "plus.gif');\n" +
    "    for (i=1; i<150; i++) {\n" + "      Toggle('applied'+i);\n" + "    }\n" + "}\n" + "\n" + "function Toggle_NotAvailable(){\n" + "    ChangeImage('NotAvail_Img', '" + imagesPath + "minus.gif', '" + imagesPath +
    "plus.gif');\n" +
    "    for (i=1; i<150; i++) {\n" + "      Toggle('notavail'+i);\n" + "    }\n" + "}\n" +
    "\n" + "function Toggle_Level_OneX()\n" + "{\n" + "    ChangeImage('LevelOne_Img', '" + imagesPath + "minus.gif', '" + imagesPath + "plus.gif');\n" + "    for (i=1; i<150; i++) {\n" + "      Toggle('levelOne'+i);\n" + "    }\n" +
    "}\n" + "\n\n" + "</script>";
    return header;
  }

  /**
   * Visits each prerequisite of the current bug at the given level. The parent is captured before
   * the loop because each iteration overwrites exec's bug number with the child being visited;
   * after the loop it is left at the last child. main passes the same object as both receiver and
   * exec, so the fields read through either are one set.
   */
  public void nextLevel( AruExecutor exec, int level, ArrayList prereqs ) {
    int ub           = prereqs.size() - 1;
    String parent = exec.getBug_number();
    util.showTrace("\n##### nextLevel(): " + level + " parent: " + parent + "  prereqs: " + ub);
    for (int i = 0; i <= ub; i++) {
      util.showTrace("##### nextLevel(): " + level + " parent: " + parent + " prereq[" + i + 1 + "]: " + prereqs.get(i));
      exec.setBug_number(prereqs.get(i).toString());
      // Each child's failure is swallowed so one unreachable or malformed prerequisite does not
      // stop its siblings; the failed child simply gets no report row.
      try {
        buildReportData(exec, level, parent);
      } catch (MalformedURLException murle) {
        // ignored, continue with next prereq
      } catch (IOException ioe) {
        // ignored, continue with next prereq
      } catch (java.lang.Exception ex) {
        // ignored, continue with next prereq
      }
    }
  }



  /**
   *
   * @param exec
   * @param level
   * @param parentBugId
   * @throws java.net.MalformedURLException
   * @throws java.io.IOException
   * @throws java.lang.Exception
   */
  public void buildReportData( AruExecutor exec, int level, String parentBugId ) throws MalformedURLException, IOException, Exception {
    // Handles one node of the depth-first prerequisite walk. It stops beyond maxLevels or at an
    // already visited bug, queries the bug's metadata with direct and full prerequisites, and
    // turns the response into prerequisite HTML for prereqHtmlByBug. It then fetches the readme,
    // appends one AruReportData row to reportData and descends to the next level through nextLevel
    // or, for a replaced bug without prerequisites, by calling itself directly. Deleted bugs get a
    // row but no descent.
    int            stopOnApplied       = 1;
    boolean        isApplied           = false;
    boolean        isDeleted       = false;
    String replacedBugNumber  = "";
    // don't go any deeper than maxLevels requested. Just return
    if (level > maxLevels)
      return;
    // remove prereq if already analyzed this bug, probably covered a higher level
    if (analyzedBugs.contains(exec.bugNumber)) {
      util.showTrace("A) SKIP buildReportData() already analyzed: " + exec.bugNumber);
      return;
    } else {
      util.showTrace("A) GET INITIAL PREREQS with buildReportData(" + exec.bugNumber + ")");
      analyzedBugs.add(exec.bugNumber);
    }

    String aruQueryTmpl = baseAru + "/query_patch_metadata?email=test.user@company.example&userid=test&bug=%BUG_NUMBER%&prereq_direct=1&prereq_all=1";
    // The query template carries fixed email and userid parameters; only the %BUG_NUMBER%
    // placeholder is replaced per visit.
    String aruQuery = util.replace(aruQueryTmpl,"%BUG_NUMBER%",exec.bugNumber);
    AruWebService loclService = new AruWebService(exec.mosUsername, exec.mosPassword, aruQuery, exec.bugNumber, "return_output", "", exec.getProxy_host(), exec.getProxy_port());
    String responseXml = "";
    try {
      responseXml = loclService.execWebService();
    } catch (MalformedURLException mal) {
      throw mal;
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      throw e;
    }

    // check very first call, make sure nothing not available before digging into details
    if (firstRequest) {
      if ( responseXml.startsWith("ERROR:")) {
        System.out.println("" + responseXml);
        return;
      }
    } else {
      firstRequest = false;
    }

    // check if this patch was replaced by another, and call self with replaced bug
    replacedBugNumber = loclService.getReplacedBugFromXml(responseXml);
    // if deleted or not available we still show it, but do not dig down into prereqs
    if (replacedBugNumber.indexOf("deleted") >= 0) {
      int      thisLevel     = level;
      int  reportRow = 0;
      ArrayList newPrereqs = new ArrayList ();
      // The deleted row reuses the bug number as its patch name, puts the deleted text in the
      // replaced column and a dash in the unknown fields. Returning here means the bug gets no
      // prerequisite HTML and no readme, and its prerequisites are not walked.
      AruReportData aruReportRow = new AruReportData(thisLevel, exec.bugNumber, exec.bugNumber, "deleted - not available ", replacedBugNumber, parentBugId, "root", isApplied, "-",
                                                     "https://updates.oracle.com/ARULink/PatchDetails/process_form?patch_num=" + exec.bugNumber, "-", "-",
                                          "-",
                                          "-",
                                          newPrereqs);
      reportData.add(aruReportRow);
      return;
    }

    // if replaced
    if (replacedBugNumber.length() > 0) {
      isDeleted = true;
      // The prepended declaration and stylesheet instruction let the saved XML file be opened
      // directly in a browser that applies prereqs.xsl.
      String prereqXml = "<?xml version=\"1.0\"  encoding = \"UTF-8\"?><?xml-stylesheet type=\"text/xsl\" href=\"prereqs.xsl\"?>" + responseXml;
      // tempDir already ends in a separator, so the extra fileSeparator only doubles it, and the
      // write and the conversion below name the same file.
      util.writeFile(tempDir + fileSeparator + exec.bugNumber + "_prereqs.xml", prereqXml);
      String prereqHtml = webService.xslConvert(tempDir + exec.bugNumber + "_prereqs.xml", xslDir + "prereqs_table.xsl", tempDir + exec.bugNumber + "_prereqs.html");
      // add prereq to hash
      prereqHtmlByBug.put(exec.bugNumber, prereqHtml);
    } else if (exec.bugNumber.length() > 1) {
      String prereqXml = "<?xml version=\"1.0\"  encoding = \"UTF-8\"?><?xml-stylesheet type=\"text/xsl\" href=\"prereqs.xsl\"?>" + responseXml;
      util.writeFile(tempDir + fileSeparator + exec.bugNumber + "_prereqs.xml", prereqXml);
      String prereqHtml = webService.xslConvert(tempDir + exec.bugNumber + "_prereqs.xml", xslDir + "prereqs_table.xsl", tempDir + exec.bugNumber + "_prereqs.html");
      // add prereq to hash
      prereqHtmlByBug.put(exec.bugNumber, prereqHtml);
    }

    // An empty response still gets here after the HTML step above; it ends the visit without a
    // row, leaving the bug marked as analyzed.
    if ( responseXml.length() == 0) {
      util.showTrace("Error: nothing returned from AruWebService for patch:  " + exec.bugNumber);
      return;
    }

    AruMetaData aruData = new AruMetaData(responseXml);
    aruData.setUtilTrace(util);
    aruData.setXmlDomDocFromString(responseXml);

    ArrayList   parents     = new ArrayList();
    AruMetaData parentPatch = null;
    AruMetaData prereqData  = null;
    parents      = aruData.getParent();
    util.showTrace("\nB) PARENT METADATA: " + parents.size());
    parentPatch = new AruMetaData();
    // Only the first parent entry is used. An empty list throws here, and when the call came
    // through nextLevel that exception is swallowed, so the bug gets no row.
    parentPatch = (AruMetaData) parents.get(0);
    // get readme here, so only the patches will need readme will
    String readme = exec.getReadme(Integer.toString(parentPatch.getBug()), 46);
    util.showTrace("... README size: " + readme.length());
    util.showTrace("... ArrayList(size) of AruWebData=" + exec.webService.readmeAwdArray.size());
    isApplied = false;
    AruWebData psuedoAwd = null;
    // look for matching platform of readme from aru
    for (int i = 0; i < exec.webService.readmeAwdArray.size(); i++) {
      psuedoAwd     = new AruWebData();
      psuedoAwd     = (AruWebData) exec.webService.readmeAwdArray.get(i);
      int notApplied = 0;
      if ( psuedoAwd.getPatch_platform() == 46 ) {
        int aru_id      = psuedoAwd.getPatch_id();
        String status   = psuedoAwd.getPatch_status();
        util.showTrace("... BUG=" + psuedoAwd.getPatch_bug() + ", STATUS=" + status + ", ARU_ID=" + aru_id);
        break;
      }
    }
    if ((psuedoAwd == null) || (psuedoAwd.getPatch_platform() != 46)) { psuedoAwd = new AruWebData(); }

    ArrayList prereqs = new ArrayList();
    prereqs = aruData.getPrereqs();
    ArrayList prereqParents = new ArrayList();
    if (prereqs.size() > 0) {
      for (int i = 0; i < prereqs.size(); i++) {
        prereqData = new AruMetaData();
        prereqData = (AruMetaData) prereqs.get(i);
        // Prerequisite bug numbers are kept as strings, both for the report's prereq list column
        // and for nextLevel, which sets each one as exec's bug number.
        prereqParents.add(Integer.toString(prereqData.getBug()));
      }

      // The status column joins the metadata status and the matched readme entry's status with " -
      // ", so a row can show, for example, a status from each source side by side.
      AruReportData aruReportRow = new AruReportData(level, new Integer(parentPatch.getBug()).toString(), parentPatch.getPatch_name(),
      parentPatch.getPatch_status() + " - " + psuedoAwd.getPatch_status(), replacedBugNumber, parentBugId, "root", isApplied, parentPatch.getS_abstract(),
                                          "https://updates.oracle.com/ARULink/PatchDetails/process_form?patch_num="  + parentPatch.getBug(), psuedoAwd.getPatch_date(), psuedoAwd.getPatch_comments(),
                                          Long.toString(psuedoAwd.getPatch_size()), readme, prereqParents );
      reportData.add(aruReportRow);
      // now determine if we need to get more prereqs based on what has been applied
      if (isApplied && (stopOnApplied == 1)) {
        util.showTrace("... NOTE: Already Applied: " + parentPatch.getBug());
        return;
      }
      // The replacing bug joins the prerequisite list so it is visited one level down as a child
      // of this bug, after any real prerequisites.
      if (isDeleted) {
        util.showTrace("... NOTE: Replaced: " + parentPatch.getBug() + " with: " + replacedBugNumber);
        // add replaced as a prereq to get details on deleted one
        prereqParents.add(replacedBugNumber);
        nextLevel(exec, level + 1, prereqParents);
      } else if (prereqParents.size() > 0) {
        nextLevel(exec, level + 1, prereqParents);
      }

      return;
    } else {
      // no prereqs
      util.showTrace("... NO PREQS, but still need to build AruReportData for: " + exec.bugNumber);

      // The placeholder keeps the row's prerequisite column from being empty when the bug has
      // none.
      prereqParents.add("none");
      AruReportData aruReportRow = new AruReportData(level, new Integer(parentPatch.getBug()).toString(), parentPatch.getPatch_name(),
      parentPatch.getPatch_status() + " - " + psuedoAwd.getPatch_status(), replacedBugNumber, parentBugId, "root", isApplied, parentPatch.getS_abstract(),
                                          "https://updates.oracle.com/ARULink/PatchDetails/process_form?patch_num="  + parentPatch.getBug(), psuedoAwd.getPatch_date(), psuedoAwd.getPatch_comments(),
                                          Long.toString(psuedoAwd.getPatch_size()), readme, prereqParents );
      reportData.add(aruReportRow);
      util.showTrace(aruReportRow.toString());
      // Without prerequisites the replacing bug is visited directly, one level down but under this
      // bug's own parent. If bug A at level 1 under R is replaced by B, B is visited at level 2
      // with parent R.
      if (isDeleted) {
        util.showTrace("... NOTE: Replaced: " + parentPatch.getBug() + " with: " + replacedBugNumber);
        exec.setBug_number(replacedBugNumber);
        buildReportData(exec, level + 1, parentBugId);
      }
    }
  }


  /**
   *
   * @param rData
   * @param prereqInfo
   * @return
   */
  public String makeRow( AruReportData rData, String prereqInfo ) {
    // Turns one report row into an HTML table row and appends its script registration, updating
    // the counters, readmeByBug and prereqScript as side effects. Row ids come from the counters
    // at call time, so rows must be built once each and in order. A row counts as deleted when its
    // status contains deleted or its replaced column is exactly deleted; deleted rows are grey,
    // applied rows green and the rest use the plain cell style.
    String rowData = "";
    String prereqsCsv_ = rData.getPrereqsCsv(rData.getPrereqs_list());
    String replaced_ = rData.getReplaced_by();
    int rowLevel = rData.getLevel();
    String rowBug = rData.getBug_name();
    String prereqFor = rData.getParent_bug_name();
    String abstract_txt = rData.getAbstract_txt();
    String comments  = rData.getComments();
    String details   = rData.getDetails();
    String readme    = rData.getReadme();
    boolean isApplied   = rData.isApplied_status();
    String status    = rData.getStatus();
    String url       = "";
    boolean isDeleted   = false;
    String appliedTxt   = "";
    String statusTxt   = "";
    if ( isApplied ) {
      appliedTxt = "applied";
      // Applied and not-applied counts are bumped before the deleted test, so a deleted row also
      // advances one of them as well as notAvailableCount.
      appliedCount++;
    } else {
      appliedTxt = "not applied";
      notAppliedCount++;
    }

    if ( ( status.indexOf("deleted") >= 0) || replaced_.equals("deleted") ) {
      statusTxt = "deleted, no longer available";
      isDeleted = true;
    } else {
      statusTxt = appliedTxt + ", " + status;
    }

    readmeByBug.put(rData.getBug_name(), rData.getReadme());
    String classColor = "";
    if ( isDeleted ) {
      classColor = "aeg_grey";
      notAvailableCount++;
    } else if (isApplied) {
      classColor = "aeg_green";
    } else {
      classColor = "OraTableCellText";
    }

    rowCount++;
    String prefix = "";
    // Levels 1 to 4 get an escaped arrow prefix; levels 3 and 4 share the same three dashes, and
    // levels above 4 get no prefix, like level 0.
    if (rowLevel == 0) {
      prefix = "";
    } else if (rowLevel == 1) {
      prefix = "1-&gt;";
    } else if (rowLevel == 2) {
      prefix = "2--&gt;";
    } else if (rowLevel == 3) {
      prefix = "3---&gt;";
    } else if (rowLevel == 4) {
      prefix = "4---&gt;";
    }

    // make row
    if (isApplied) {
      if ( isDeleted ) {
        // Registers the row with the page script so Toggle_Level can find it. For a deleted row
        // the id notavailN uses the not-available count, matching the TR id written just below.
        prereqScript = prereqScript + "prereq[" + rowCount + "] = new oPrereq('" + rowLevel + "','notavail" + notAvailableCount + "','" + rData.getBug_name() + "');\n";
        rowData =
        "\n<TR id=\"notavail" + notAvailableCount + "\"><TD NOWRAP class=aeg_grey>" + prefix + "<a href=\"#" + rData.getBug_name() + "\">" + rData.getBug_name() + "</a>&#10003;" + "</TD><TD class=" + classColor + ">" +
        statusTxt + "</TD><TD class=aeg_grey>" + rData.getPatch_name() + "</TD><TD class=aeg_grey>" + replaced_ + "</TD><TD class=aeg_grey>" + prereqFor + "</TD><TD class=aeg_grey>" + rData.getAbstract_txt() +
        "</TD><TD class=aeg_grey>" + prereqsCsv_ +
        "</TD><TD class=aeg_grey><a target=\"_new\" href=\"https://updates.oracle.com/ARULink/PatchDetails/process_form?patch_num=" + rData.getBug_name() + "\">Details of " + rData.getBug_name() +
        "</a>\n</TR>";
      } else {
        // For the second row overall, applied and at level 1, with one applied row before it, this
        // appends prereq[2] = new oPrereq('1','applied2', bug), and the TR gets id applied2.
        prereqScript = prereqScript + "prereq[" + rowCount + "] = new oPrereq('" + rowLevel + "','applied" + appliedCount + "','" + rData.getBug_name() + "');\n";
        rowData =
        "\n<TR id=\"applied" + appliedCount + "\"><TD NOWRAP class=aeg_green>" + prefix + "<a href=\"#" + rData.getBug_name() + "\">" + rData.getBug_name() + "</a>&#10003;" + "</TD><TD class=" + classColor + ">" +
        statusTxt + "</TD><TD class=aeg_green>" + rData.getPatch_name() + "</TD><TD class=aeg_green>" + replaced_ + "</TD><TD class=aeg_green>" + prereqFor + "</TD><TD class=aeg_green>" + rData.getAbstract_txt() +
        "</TD><TD class=aeg_green>" + prereqsCsv_ +
        "</TD><TD class=aeg_green><a target=\"_new\" href=\"https://updates.oracle.com/ARULink/PatchDetails/process_form?patch_num=" + rData.getBug_name() + "\">Details of " + rData.getBug_name() + "</a></TR>\n</TR>";
      }
    } else {
      if ( isDeleted ) {
        prereqScript = prereqScript + "prereq[" + rowCount + "] = new oPrereq('" + rowLevel + "','notavail" + notAvailableCount + "','" + rData.getBug_name() + "');\n";
        rowData =
        "\n<TR id=\"notavail" + notAvailableCount + "\"><TD NOWRAP class=aeg_grey>" + prefix + "<a href=\"#" + rData.getBug_name() + "\">" + rData.getBug_name() + "</a>" + "</TD><TD class=" + classColor + ">" +
        statusTxt + "</TD><TD class=aeg_grey>" + rData.getPatch_name() + "</TD><TD class=aeg_grey>" + replaced_ + "</TD><TD class=aeg_grey>" + prereqFor + "</TD><TD class=aeg_grey>" + rData.getAbstract_txt() +
        "</TD><TD class=aeg_grey>" + prereqsCsv_ +
        "</TD><TD class=aeg_grey><a target=\"_new\" href=\"https://updates.oracle.com/ARULink/PatchDetails/process_form?patch_num=" + rData.getBug_name() + "\">Details of " + rData.getBug_name() + "</a></TR>\n</TR>";
      } else {
        // A not-applied row uses the not_appliedN id. The header script has no toggle for this
        // prefix, so these rows are hidden only through Toggle_Level.
        prereqScript = prereqScript + "prereq[" + rowCount + "] = new oPrereq('" + rowLevel + "','not_applied" + notAppliedCount + "','" + rData.getBug_name() + "');\n";
        rowData =
        "\n<TR id=\"not_applied" + notAppliedCount + "\"><TD NOWRAP class=\"OraTableCellText\">" + prefix + "<a href=\"#" + rData.getBug_name() + "\">" + rData.getBug_name() + "</a>" + "</TD><TD class=" +
        classColor + ">" + statusTxt + "</TD><TD class=\"OraTableCellText\">" + rData.getPatch_name() + "</TD><TD class=\"OraTableCellText\">" + replaced_ + "</TD><TD class=\"OraTableCellText\">" + prereqFor +
        "</TD><TD class=\"OraTableCellText\">" + rData.getAbstract_txt() + "</TD><TD class=\"OraTableCellText\">" + prereqsCsv_ +
        "</TD><TD class=\"OraTableCellText\"><a target=\"_new\" href=\"https://updates.oracle.com/ARULink/PatchDetails/process_form?patch_num=" + rData.getBug_name() + "\">Details of " + rData.getBug_name() +
        "</a></TR>\n</TR>";
      }
    }

    return rowData;
  }


  /**
   * Writes the prerequisites report for topBugNumber as Report_<bug>_prereqs.html under tempDir,
   * where main reads it back. It emits the header script, toggle buttons, one table row per
   * reportData entry through makeRow, then a section with each bug's prerequisite HTML and readme,
   * and finally the update_dom script. Exceptions are printed and not rethrown, so main still
   * tries to read the file.
   */
  public void buildHtmlReport() {
    StringBuffer fullReport      = new StringBuffer();
    String database        = "NA";
    String bugWithParent   = "";
    String appliedColor    = "";
    String note            =
      "<br /><b>Note:</b> This list shows each required patch only once and at the lowest level possible. Duplicate listings of the same patch have been eliminated.";
    StringBuffer readmeInfo      = new StringBuffer();
    util.setReport_file("Report_" + topBugNumber + "_prereqs.html");
    util.setReport_type("file_html");
    StringBuffer fullReport1 = util.appendReport(fullReport, getHtml_Header());
    fullReport1 = util.appendReport(fullReport1,
                                    "<br /><TABLE><TR><TD NOWRAP><b class=\"header\">" + "Patch Prerequisites Report for: " + topBugNumber + "</b> <br />Database: " + database + "  Created: " + createdTime +
                                    "<p />");
    fullReport1 =
    util.appendReport(fullReport1, "<b onclick=\"javascript:Toggle_Applied();\"><img src=\"" + imagesPath + "minus.gif\" id=\"Applied_Img\"/>Hide Applied</b>&nbsp;" + 
        "<b onclick=\"javascript:Toggle_NotAvailable();\"><img src=\"" + imagesPath +
      "minus.gif\" id=\"NotAvail_Img\"/>Hide Not Available</b>&nbsp;");

    // With the default maxLevels of 3 this adds the Level Two and Level Three buttons; Level Four
    // appears only when maxLevels is above 3.
    if (maxLevels > 1) {
      fullReport1 =
      util.appendReport(fullReport1,
                        "&nbsp;<b onclick=\"javascript:Toggle_Level('2');\"><img src=\"" + imagesPath + "minus.gif\" id=\"Level2_Img\" />Level Two</b>&nbsp;");
    }

    if (maxLevels > 2) {
      fullReport1 =
      util.appendReport(fullReport1,
                        ",&nbsp;<b onclick=\"javascript:Toggle_Level('3');\"><img src=\"" + imagesPath + "minus.gif\" id=\"Level3_Img\" />Level Three</b>&nbsp;");
    }

    if (maxLevels > 3) {
      fullReport1 =
      util.appendReport(fullReport1,
                        ",&nbsp;<b onclick=\"javascript:Toggle_Level('4');\"><img src=\"" + imagesPath + "minus.gif\" id=\"Level4_Img\" />Level Four</b>&nbsp;");
    }

    fullReport1 = util.appendReport(fullReport1, "</TD></TR></TABLE>");
    fullReport1 = util.appendReport(fullReport1,
                                    "\n<TABLE class=\"OraTableContent\"  border=\"0\" cellpadding=\"5\" cellspacing=\"0\" ><TR>");
    fullReport1 =
    util.appendReport(fullReport1, "<TH class=\"OraTableColumnHeader\" align=left>Patch</TH>");
    fullReport1 =
    util.appendReport(fullReport1, "<TH class=\"OraTableColumnHeader\" align=left>Status</TH>");
    fullReport1 = util.appendReport(fullReport1,
                                    "<TH class=\"OraTableColumnHeader\" align=left>Patch Name</TH>");
    fullReport1 =
    util.appendReport(fullReport1, "<TH class=\"OraTableColumnHeader\" align=left>Replaced</TH>");
    fullReport1 =
    util.appendReport(fullReport1, "<TH class=\"OraTableColumnHeader\" align=left>Parent</TH>");
    fullReport1 =
    util.appendReport(fullReport1, "<TH class=\"OraTableColumnHeader\" align=left>Abstract</TH>");
    fullReport1 =
    util.appendReport(fullReport1, "<TH class=\"OraTableColumnHeader\" align=left>Prereq List</TH>");
    fullReport1 = util.appendReport(fullReport1,
                                    "<TH class=\"OraTableColumnHeader\" align=left>Patch Details</TH>\n</TR>");
    String prereqInfo = "";
    util.showTrace("buildHtmlReport() count: " + reportData.size());
    try {
      for (int i = 0; i < reportData.size(); i++) {
        AruReportData rData = (AruReportData) reportData.get(i);
        String prereqsCsv_ = rData.getPrereqsCsv(rData.getPrereqs_list());
        String replaced_ = rData.getReplaced_by();
        // Rows with an empty bug name are left out of the table but are still looked up in the
        // per-bug maps below.
        if (rData.getBug_name().length() > 0) {
          fullReport1 = util.appendReport(fullReport1, makeRow(rData, prereqInfo));
          util.showTrace("LEVEL " + rData.getLevel() + " " + rData.getBug_name() + "  parent: " + rData.getParent_bug_name() + " pre: " +
                         rData.getPrereqs_list());
        } else {
          util.showTrace("LEVEL " + rData.getLevel() + " SKIP, " + rData.getBug_name() + "  parent: " + rData.getParent_bug_name() + " pre: " +
                         rData.getPrereqs_list());
        }

        // The anchor named after the bug is where the row's bug link jumps. Rows from the deleted
        // branch never stored prerequisite HTML, so they print this failure line.
        if (prereqHtmlByBug.get(rData.getBug_name()) != null) {
          readmeInfo.append("\n<A NAME=\"" + rData.getBug_name() + "\"></A>\n");
          readmeInfo.append("<HR />");
          readmeInfo.append(prereqHtmlByBug.get(rData.getBug_name()));
        } else {
          System.out.println("FAILED TO GET BUG: " + rData.getBug_name());
        }

        if (readmeByBug.get(rData.getBug_name()) != null) {
            // Readmes of obsoleted patches are shown in bold; others follow the heading inline.
            if (rData.getStatus().indexOf("obsoleted") >= 0) {
              readmeInfo.append("\n<P /><b class=\"header\">Readme for " + rData.getBug_name() + "</b>");
              readmeInfo.append("<A NAME=\"readme_" + rData.getBug_name() + "\"></A>");
              readmeInfo.append("<BR /><B>" + readmeByBug.get(rData.getBug_name()) + "</B>");
            } else {
              readmeInfo.append("\n<P /><b class=\"header\">Readme for " + rData.getBug_name() + "</b>");
              readmeInfo.append("<A NAME=\"readme_" + rData.getBug_name() + "\"></A>");
              readmeInfo.append("&nbsp;" + readmeByBug.get(rData.getBug_name()));
            }
          }

      }

      fullReport1 = util.appendReport(fullReport1, "</TABLE>\n");
      fullReport1 =
      util.appendReport(fullReport1, "<br /><b class=\"header\">LEGEND:</b> Already applied (green), not applied and no longer available(grey)");
      fullReport1 = util.appendReport(fullReport1, note);
      fullReport1 = util.appendReport(fullReport1, readmeInfo.toString());

      // JAVA SCRIPT THAT RUNS ON PAGE LOAD
      fullReport1 = util.appendReport(fullReport1, "\n<script type=\"text/javascript\">\n");
      // The prereq array declared in the header is filled only when update_dom runs; the function
      // declaration is hoisted, so the test is true and the call runs as the page loads, after
      // every table row exists.
      fullReport1 = util.appendReport(fullReport1, "function update_dom() {\n" + prereqScript + "\n}");

      fullReport1 =
      util.appendReport(fullReport1, "if ( update_dom ) {\n update_dom(); \n}");

      fullReport1 = util.appendReport(fullReport1, "\n</script>\n");
      util.writeFile(tempDir + fileSeparator + util.getReport_file(), fullReport1.toString());
      util.showTrace("Wrote File to: " + util.getReport_file());
    } catch (Exception e) {
      System.out.print("ERROR: buildHtmlReport() ");
      e.printStackTrace();
    }

  }


  /**
   * Prints usage for the main actions; main exits with status 1 after calling it.
   */
  public static void Help() {
    System.out.println("Options: " +
                       "java -Daction=[prereqs_text|download_patch|prereqs_html_and_applied] \\ \n\t\t -Dbug_number=[bug_number] -Dplatform=[id] AruExecutor -h\n\n" +
                       "\t\tie.  java -Daction=download_patch -Dbug_number=3500000 -Dplatform=[id] AruExecutor \n" +
                       "\t\tie.  java -Daction=download_patch -Dbug_number=3500000 -Dplatform=[id] \n" +
                       "\t\t[-Drelease_id=[id]|-Drelease_long_name=[name]]  AruExecutor \n" +
                       "\t\tie.  java -Daction=download_patch -Dbug_number=3500000 -Dplatform=[id] \n" +
                       "\t\t[-Dbasedon=[A|B|C...]] AruExecutor \n" + "\t\tie.  java -Daction=prereqs_text -Dbug_number=3500000  AruExecutor \n\n" +
                       "\t All commands support -Dhttp{s}.proxyHost=www-proxy.node -Dhttp[s].ProxyPort=80\n"+
                       "\t or os env setting: http_proxy=http://node:port or https_proxy=https://node:port\n\n"+
                       "Note: If it is a Generic Patch, platform is ignored and platform=2000 is used."
                       );
  }

  /**
   * getMatchedMaps return map with matching pattern provided
   * @param aruReleases map of values to search
   * @param matchType
   * @param regexPattern
   * @return
   */
  public static Map getMatchedMap(Map aruReleases, String matchType, String regexPattern) {
    // Returns the matches keyed "0", "1" and so on in the source map's iteration order, each value
    // being the entry's key and value joined by a comma. release_name and release_id patterns are
    // matched against the key, release_long_name against the value, and String.matches requires
    // the whole string to match. An unknown match type prints an error and returns an empty map.
    int returnedCnt = 0;
    int totalCnt = aruReleases.size();
    int matchedCnt = 0;

    Map matchedMap = new LinkedHashMap();

    if ( ("release_name".equals(matchType)) || ("release_long_name".equals(matchType)) || ("release_id".equals(matchType)) ) {
      for (Iterator it = aruReleases.keySet().iterator(); it.hasNext(); ) {
        String name = (String)it.next();
        String value = (String)aruReleases.get(name);
        if ((name.matches(regexPattern)) && ("release_name".equals(matchType)) ) {
          matchedMap.put(matchedCnt+"", name+","+value);
          matchedCnt++;
        } else if ((name.matches(regexPattern)) && ("release_id".equals(matchType)) ){
          matchedMap.put(matchedCnt+"", name+","+value);
          matchedCnt++;
        } else if ((value.matches(regexPattern)) && ("release_long_name".equals(matchType)) ) {
          matchedMap.put(matchedCnt+"", name+","+value);
          matchedCnt++;
        }
      }
    } else {
      System.out.println("ERROR: Match type must be: release_name, release_id, or release_long_name, provided: " + matchType);
    }

    return matchedMap;
  }

  /**
   * showReleaseMatchedMap returns a newline delimited listing of the matches
   * @param aruReleases map of values to search
   * @return
   */
  public String showReleaseMatchedMap(Map aruReleases) {
    // Lists each match as its number, a bracket and the joined name, id and long name string. The
    // heading mentions release_id whatever the input was, and an empty map gives a warning line
    // instead.
    int returnedCnt = 0;
    int totalCnt = aruReleases.size();
    StringBuffer nonXmlData = new StringBuffer();

     if (totalCnt > 0) {
      nonXmlData.append("\nYour provided release_id matched more than one release, try using long_name\n" );
      nonXmlData.append("\nrelease_name, release_id, release_long_name\n");
      nonXmlData.append("==============================================================\n");
      for (Iterator it = aruReleases.keySet().iterator(); it.hasNext(); ) {
        String name = (String)it.next();
        String value = (String)aruReleases.get(name);
        nonXmlData.append(name + "] " + value + "\n");
      }
    } else {
      nonXmlData.append("WARNING: No matched aru_releases records found for search.");
    }
    return nonXmlData.toString();
  }

  /**
   * processExceptionNulls replaces occurrences of ERROR: so return handled better on output
   * @param exMsg
   * @return
   */
  public String processExceptionNulls(String exMsg) {
    // Replaces every "ERROR: " inside an exception message with a new line and "DETAILS: ", so
    // main's own ERROR: prefix stays the only one at the start of the printed result. A null
    // message becomes the empty string.
    if (exMsg != null)
      return exMsg.replaceAll("ERROR: ", "\nDETAILS: ");
    else
      return "";
  }

  /**
   * makeNullEmpty return "" instead of null
   * @param param  string, may be null
   * @return
   */
  public String makeNullEmpty(String param) {
    String safeParam = "";
    if (param == null) {
      safeParam = "";
    } else {
      safeParam = param;
    }
    return safeParam;
  }


  /**
   * public static void main(String[] args)
   * @param args String[] only -h or -help is recognized
   */
  public static void main( String[] args ) {
    // Builds an executor from properties and dispatches on its action. Failures thrown by the web
    // service print a message and exit with status 1, while an error text returned by the service
    // usually prints and exits with 0. Every branch that does not exit earlier reaches the final
    // exit with status 1, including successful runs.
    String testing = "n";
    if ("y".equals(testing)) {
       System.setProperty("mos_username","dev.user@company.example");
       System.setProperty("mos_password","");
    }
    AruExecutor aruExecutor = new AruExecutor();
    aruExecutor.developerMode = testing; // developer mode overrides the inputs below
    boolean isAwsSuccess = true;
    String errMsg = "";

    int returnedCnt = 0;
    int totalCnt = 0;
    int numMatches = 0;
    int sCount = 0;
   
    String tmpTxt = "";

    // Only a single -h or -help argument is recognized; all other command-line arguments are
    // ignored and settings come from properties.
    if (args.length == 1) {
      String option = args[0];
      if ((option.equals("-help")) || (option.equals("-h"))) {
        Help();
        System.exit(1);
      }
    }
    
    if (aruExecutor.developerMode.toUpperCase().equals("Y")) {
      System.out.println("DEVELOPER MODE");
      aruExecutor.topBugNumber = "3438354";
      aruExecutor.topBugNumber = "3036401";
      aruExecutor.topBugNumber = "2032040";
      aruExecutor.topBugNumber = "7113915";
      aruExecutor.topBugNumber = "4565257";
      aruExecutor.topBugNumber = "6251316";
      aruExecutor.topBugNumber = "6272680";
      aruExecutor.topBugNumber = "5635729";
      aruExecutor.topBugNumber = "6610000";
      aruExecutor.topBugNumber = "3262159";
      aruExecutor.topBugNumber = "2819091";
      aruExecutor.setBug_number(aruExecutor.topBugNumber);
      aruExecutor.setAction("download_file");

      aruExecutor.topBugNumber = "2819091";
      aruExecutor.topBugNumber = "3610099";
      aruExecutor.topBugNumber = "8674560";
      aruExecutor.topBugNumber = "4502962";
      aruExecutor.platform = 46;
      aruExecutor.downloadDirectory = "D:\\temp\\";
      aruExecutor.setBug_number(aruExecutor.topBugNumber);
      aruExecutor.setPlatform(aruExecutor.platform);
      aruExecutor.setDownload_directory(aruExecutor.downloadDirectory);

      aruExecutor.setMos_username("dev.user@company.example");
      aruExecutor.setBasedon("");
      aruExecutor.setRelease_id("");
      aruExecutor.setAction("download_file");
      
      aruExecutor.setBug_number("13027498");
      aruExecutor.setPlatform(46);

    }

    if ( aruExecutor.action.equals("prereqs_html_and_applied") ) {
      // Captured before the walk because buildReportData and nextLevel overwrite bugNumber with
      // each visited prerequisite.
      aruExecutor.topBugNumber = aruExecutor.bugNumber;
      // now go get all prereqs for this patch
      try {
        // The root starts at level 0 with a text label as its parent. An exception from the root
        // visit aborts the report, while failures of deeper prerequisites are swallowed in
        // nextLevel.
        aruExecutor.buildReportData(aruExecutor, 0, "Starting Bug");
      } catch (MalformedURLException mal) {
        isAwsSuccess = false;
      } catch (IOException ioe) {
        isAwsSuccess = false;
      } catch (java.lang.Exception ex) {
        isAwsSuccess = false;
      }

      if ( isAwsSuccess ) {
        aruExecutor.buildHtmlReport();
        // Prints the file just written by buildHtmlReport, rebuilding the same path from tempDir
        // and the report name set there.
        System.out.println(util.readFile(tempDir + aruExecutor.fileSeparator + util.getReport_file()));
      } else {
        System.out.println("ERROR: problems in BuildReport code. Could not create report.");
      }
    }// end if
    else if ( aruExecutor.action.equals("prereqs_html") ) {

      // Single metadata query with prerequisites, converted by XSL to HTML without walking the
      // tree.
      AruWebService webService =
        new AruWebService(aruExecutor.mosUsername, aruExecutor.mosPassword, aruExecutor.baseAru + "/query_patch_metadata?email=test.user@company.example&userid=test&bug=" + aruExecutor.bugNumber +
                          "&prereq_direct=1&prereq_all=1", aruExecutor.bugNumber, "return_output", "", aruExecutor.getProxy_host(), aruExecutor.getProxy_port());
      webService.setUtilTrace(util);
      util.showTrace("RUNNING URL: " + aruExecutor.baseAru + "/query_patch_metadata?email=test.user@company.example&userid=test&bug=" + aruExecutor.bugNumber +
                               "&prereq_direct=1&prereq_all=1");
      util.showTrace("ABOUT TO DOWNLOAD TO: " + tempDir + aruExecutor.bugNumber + ".xml");
      String prereqXml = "";
      try {
        prereqXml = webService.execWebService();
      } catch (MalformedURLException mal) {
        prereqXml = "ERROR: prereqs_html MalformedURLException ";
        isAwsSuccess = false;
      } catch (IOException ioe) {
        isAwsSuccess = false;
        prereqXml = ioe.toString();
      } catch (Exception e) {
        isAwsSuccess = false;
        prereqXml = "ERROR: prereqs_html Exception ";
      }

      if (isAwsSuccess == false) {
        System.out.println("" + prereqXml);
        System.exit(1);
      }

      util.writeFile(tempDir + aruExecutor.bugNumber + "_prereqs.xml", prereqXml);
      // Transform or convert XML to a local html file.
      String outFilePrereqs = tempDir + aruExecutor.bugNumber + "_prereqs.html";
      String[] aruVar1 = { "EOF_HOME" };
      String aruPath = "";
      String xlsFilePrereqs = "";
      // The OS name must equal one of these two lowercased values exactly, so a name such as
      // "windows 10" takes the EOF_HOME branch and looks for the stylesheet under its bin
      // directory.
      if (aruExecutor.osName.equals("windows nt") || aruExecutor.osName.equals("windows xp")) {
        xlsFilePrereqs = tempDir + "prereqs.xsl";
      } else {
        xlsFilePrereqs = util.replaceEnvVariables("$EOF_HOME", aruVar1) + "/bin/prereqs.xsl";
      }

      util.showTrace("About to convert: with xslConvert(" + tempDir + aruExecutor.bugNumber + "_prereqs.xml, " +
                               xlsFilePrereqs + ", " + outFilePrereqs + ")");
      String outputHtml = AruWebService.xslConvert(tempDir + aruExecutor.bugNumber + "_prereqs.xml", xlsFilePrereqs, outFilePrereqs);
      System.out.println("<BR>Also creating output file in: " + outFilePrereqs + "<BR />");
      StringBuffer prereqHtmlFile = new StringBuffer();
      prereqHtmlFile.append(util.readFile(outFilePrereqs));
      System.out.println(prereqHtmlFile);
    }// end if
    else if (aruExecutor.action.equals("prereqs_xml") || aruExecutor.action.equals("prereqs_text") || aruExecutor.action.equals("prereqs_csv")) {
      // Same prerequisite query as the report walk; the three actions differ only in how the
      // response is printed.
      String aruQueryTmpl = aruExecutor.baseAru + "/query_patch_metadata?email=test.user@company.example&userid=test&bug=%BUG_NUMBER%&prereq_direct=1&prereq_all=1";
      String aruQuery = util.replace(aruQueryTmpl,"%BUG_NUMBER%",aruExecutor.bugNumber);
      
      AruWebService webService =
        new AruWebService(aruExecutor.mosUsername, aruExecutor.mosPassword, aruQuery, aruExecutor.bugNumber, "return_output", "", aruExecutor.getProxy_host(), aruExecutor.getProxy_port());
      String prereqXml = "";
      try {
        prereqXml = webService.execWebService();
      } catch (MalformedURLException mal) {
        prereqXml = "ERROR: prereqs MalformedURLException ";
        isAwsSuccess = false;
      } catch (IOException ioe) {
        prereqXml = ioe.toString();
        isAwsSuccess = false;
      } catch (Exception e) {
        isAwsSuccess = false;
        prereqXml = "ERROR: prereqs Exception ";
      }

      if (isAwsSuccess == false) {
        System.out.println("" + prereqXml);
        System.exit(1);
      }

      aruExecutor.endTime = System.currentTimeMillis();
      util.showTrace("XML Size of String returned: " + prereqXml.length());
      // An empty response is treated as no prerequisites and exits with status 0 after a warning.
      if ((prereqXml.length() == 0)) {
        System.out.println("WARNING: No records returned for bug_number=" + aruExecutor.bugNumber);
        System.exit(0);
      }
      util.showTrace(aruExecutor.createdTime + "Aru Web Service time to run: " + Long.toString(aruExecutor.endTime - aruExecutor.startTime) + " (ms)");

      if (aruExecutor.action.equals("prereqs_xml")) {
        System.out.println("<!-- AruExecutor: Aru Webservice prereq report for bug: " + aruExecutor.bugNumber + " -->");
        // The greater-than signs are escaped first so the line breaks inserted before each
        // less-than sign are not escaped again. "<a>x</a>" becomes "<br />&lt;a&gt;x<br
        // />&lt;/a&gt;", which shows the raw XML in a browser, one tag per line.
        System.out.println(util.replace(util.replace(prereqXml, ">", "&gt;"), "<", "<br />&lt;"));
        System.exit(0);
      }

      AruMetaData aruData = new AruMetaData(prereqXml);
      aruData.setUtilTrace(util);
      aruData.setXmlDomDocFromString(prereqXml);
      // Collects the text of every child of each prereq under prereqs_all; getParsed_xml then
      // returns one AruMetaData per prerequisite.
      aruData.buildArray("//prereqs_all/prereq/*/text()");

      ArrayList thisArray = new ArrayList();
      thisArray = aruData.getParsed_xml();
      AruMetaData aruDataArray = new AruMetaData();
      aruExecutor.endTime = System.currentTimeMillis();
      if (aruExecutor.action.equals("prereqs_csv")) {
        System.out.println("Found " + thisArray.size() + " Aru prereqs for BUG NUMBER " + aruExecutor.bugNumber);
          System.out.println("BUG_NUMBER, PATCH_NAME, APPLIED, ABSTRACT");
        for (int i = 0; i < thisArray.size(); i++) {
          aruDataArray = (AruMetaData) thisArray.get(i);
          System.out.println( aruDataArray.getBug() + ", " + aruDataArray.getPatch_name() + ", " + "Not Available in DA Version" + ", " +
                              aruDataArray.getS_abstract() );
                              
        }

      } else if ( aruExecutor.action.equals("prereqs_text") ) {
        System.out.println("Found " + thisArray.size() + " Aru prereqs for BUG NUMBER " + aruExecutor.bugNumber);
        System.out.println("BUG_NUMBER     PATCH_NAME      APPLIED     ABSTRACT");
        for (int i = 0; i < thisArray.size(); i++) {
          aruDataArray = (AruMetaData) thisArray.get(i);
          System.out.println( aruDataArray.getBug() + "     " + aruDataArray.getPatch_name() + "     " + "Not Available in DA Version" + "     " +
                              aruDataArray.getS_abstract() );                    
        }
      } else {
        System.out.println("<BR />Found " + thisArray.size() + " Aru prereqs for BUG NUMBER " + aruExecutor.bugNumber);
        System.out.println("<P />");
        System.out.println("<TABLE class=\"OraTableContent\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\" ><TR>");
        System.out.println("<TH class=\"OraTableColumnHeader\" align=left>Patch</TH>");
        System.out.println("<TH class=\"OraTableColumnHeader\" align=left>Patch Name</TH>");
        System.out.println("<TH class=\"OraTableColumnHeader\" align=left>Abstract</TH>");
        System.out.println("<TH class=\"OraTableColumnHeader\" align=left>Patch Details</TH>");
        for (int i = 0; i < thisArray.size(); i++) {
          aruDataArray = (AruMetaData) thisArray.get(i);
          System.out.println("<TR><TD class=\"OraTableCellText\">" + aruDataArray.getBug() + "</TD><TD class=\"OraTableCellText\">" + aruDataArray.getPatch_name() + "</TD><TD class=\"OraTableCellText\">" +
                             aruDataArray.getS_abstract() +
                             "</TD><TD class=\"OraTableCellText\"><a target=\"_new\" href=\"https://updates.oracle.com/ARULink/PatchDetails/process_form?patch_num=" + aruDataArray.getBug() +
                             "\">Details of " +
                             aruDataArray.getBug() + "</a></TR>");
        }

        System.out.println("</TR></TABLE>");
        util.showTrace("<BR />" + aruExecutor.createdTime + "Total Elapsed time to run and parse: " + Long.toString(aruExecutor.endTime - aruExecutor.startTime) + " (ms)");
      }
    } else if ( aruExecutor.action.equals("readme") ) {

      AruWebService webService = new AruWebService(aruExecutor.mosUsername, aruExecutor.mosPassword, aruExecutor.baseAru + "/query_patches?bug=" + aruExecutor.bugNumber, aruExecutor.bugNumber,
                                                   "return_output", "", aruExecutor.getProxy_host(), aruExecutor.getProxy_port());
      webService.setUtilTrace(util);
      String readme = "";

      try {
        // The platform is turned into a string first, so the default 0 becomes "0" and takes the
        // first branch.
        if (AruUtils.notEmpty(aruExecutor.getPlatform() + "")) {
          readme = webService.getReadme(webService, aruExecutor.getPlatform());
        } else {
          readme = webService.getReadme(webService, 46);
        }
      } catch (MalformedURLException mal) {
        readme = "ERROR: readme MalformedURLException\n" + "DETAILS: " + mal.toString();
        isAwsSuccess = false;
      } catch (IOException ioe) {
        readme = "ERROR: readme IOException \n" + "DETAILS: " + ioe.toString();
        isAwsSuccess = false;
      } catch (java.lang.Exception ex) {
        isAwsSuccess = false;
        readme = "ERROR: readme Exception \n" + "DETAILS: " + ex.toString();
      }

      if (isAwsSuccess == false) {
        System.out.println(readme);
        System.exit(1);
      } else {
        // An error text returned by the service exits with status 0, while an exception above
        // exits with 1.
        if (readme.startsWith("ERROR:")) {
          System.out.println("" + readme);
          System.exit(0);
        } else {
          System.out.println(readme);
        }
      }
    } else if ( aruExecutor.action.equals("download_file") && ((aruExecutor.releaseName.length()>0) || (aruExecutor.releaseLongName.length()>0) || (aruExecutor.releaseId.length()>0)) ) {
      String eMsg = "";
      aruExecutor.Debug("About to download patch: " + aruExecutor.bugNumber + " release_id=" + aruExecutor.releaseId);
      try {
        eMsg = aruExecutor.lookupReleaseId(aruExecutor.releaseId, aruExecutor.releaseName, aruExecutor.releaseLongName);
      } catch (MalformedURLException mal) {
        eMsg = "ERROR: download_file release_lookup, MalformedURLException ";
        isAwsSuccess = false;
      } catch (IOException ioe) {
        eMsg = ioe.toString();
        aruExecutor.Debug("Trying to lookup release_id: " + eMsg + "XXX");
        isAwsSuccess = false;
      } catch (java.lang.Exception ex) {
        isAwsSuccess = false;
        eMsg = "ERROR: download_file release_lookup, Exception ";
      }

      // For IOExceptions whose message mentions missing MOS credentials, the exception class
      // prefix added by toString is removed so only the message is printed.
      if (eMsg != null && (eMsg.indexOf("Missing MOS") > 0))
        eMsg = eMsg.replace("java.io.IOException: ", "");
      
      if (isAwsSuccess == false) {
        System.out.println(eMsg);
        System.exit(1);
      } else {
        if (eMsg.startsWith("ERROR:")) {
          System.out.println("" + eMsg);
          System.exit(0);
        } else {
          // now execute the download
          String readme = "";
          try {
            System.out.println("Calling: aruExecutor.downloadPatchRelease to download bug: " + aruExecutor.bugNumber + " platform: "+aruExecutor.platform+", release_id: " + eMsg);
            // On success eMsg holds the bare release id from lookupReleaseId, which is passed as
            // the release query parameter.
            readme = aruExecutor.downloadPatchRelease(aruExecutor.bugNumber , aruExecutor.platform, eMsg);
            aruExecutor.Debug("After Calling: aruExecutor.downloadPatchRelease results: " + readme);
          } catch (MalformedURLException mal) {
            aruExecutor.Debug("A) About results: " + readme);
            errMsg = aruExecutor.processExceptionNulls(mal.getMessage());
            readme = "ERROR: download_file MalformedURLException " + errMsg;
            isAwsSuccess = false;
          } catch (IOException ioe) {
            aruExecutor.Debug("B) About results: " + readme);
            errMsg = aruExecutor.processExceptionNulls(ioe.getMessage());
            readme = "ERROR: download_file Check required inputs: release, bug, platform, and proxy settings. " + errMsg;
            isAwsSuccess = false;
          } catch (java.lang.Exception ex) {
            aruExecutor.Debug("C) About results: " + readme);
            errMsg = aruExecutor.processExceptionNulls(ex.getMessage());
            isAwsSuccess = false;
            readme = "ERROR: download_file Exception "+errMsg;
          }

          if (isAwsSuccess == false) {
            System.out.println(readme);
            System.exit(1);
          } else {
            System.out.println(readme);
          }
        }
      }

    } else if (aruExecutor.action.equals("download_file")) {
      aruExecutor.Debug("aru_url="+aruExecutor.baseAru + "/query_patches?bug=" + aruExecutor.bugNumber);
      AruWebService webService = new AruWebService(aruExecutor.mosUsername, aruExecutor.mosPassword, aruExecutor.baseAru + "/query_patches?bug=" + aruExecutor.bugNumber, aruExecutor.bugNumber, "return_output", "", aruExecutor.getProxy_host(), aruExecutor.getProxy_port());
      String verifyPayment = "";
      try {
        // The bug-only query_patches response is checked before downloading; the same
        // AruWebService object then drives downloadPatch, which relies on the query it already
        // ran.
        verifyPayment = webService.execWebService();
        aruExecutor.Debug(verifyPayment);
      } catch (MalformedURLException mal) {
        errMsg = aruExecutor.processExceptionNulls(mal.getMessage());
        verifyPayment = "ERROR: download_file MalformedURLException, in query_patches. " + errMsg;
        isAwsSuccess = false;
      } catch (IOException ioe) {
        errMsg = aruExecutor.makeNullEmpty(ioe.getMessage());
        verifyPayment = errMsg;
        isAwsSuccess = false;
      } catch (Exception e) {
        errMsg = aruExecutor.processExceptionNulls(e.getMessage());
        verifyPayment = "ERROR: download_file Exception, in query_patches. " + errMsg;
        isAwsSuccess = false;
      }
      
      if (isAwsSuccess == false) {
        System.out.println(""+verifyPayment);
        System.exit(0);
      } else if (verifyPayment.startsWith("ERROR:")) {
          System.out.println(""+verifyPayment);
          System.exit(0);
      }
      
      // A response longer than 160 characters with at least one patch goes on to download; a
      // shorter response with none returned reports no match, and anything else prints the generic
      // metadata error.
      if ( (verifyPayment.length() > 160) && (webService.getTotal_returned() >= 1)) {

        String downloadStatus = "";
        try {

          // A basedon value selects among the bug's patches through the five-argument
          // downloadPatch; without it the download goes through downloadPatchRelease and its
          // single- or multiple-match handling.
          if (AruUtils.notEmpty(aruExecutor.getBasedon())) {
            downloadStatus = webService.downloadPatch(webService, aruExecutor.getPlatform(), aruExecutor.basedOn, aruExecutor.getDownload_directory());
            } else {
            // no basedon given, download with release id 1400
          downloadStatus = aruExecutor.downloadPatchRelease(aruExecutor.bugNumber , aruExecutor.platform,"1400");
          }
          aruExecutor.Debug("About to lookup bug: " + aruExecutor.bugNumber + " platform: "+aruExecutor.platform);
        } catch (MalformedURLException mal) {
          errMsg = aruExecutor.processExceptionNulls(mal.getMessage());
          downloadStatus = "ERROR: download_file MalformedURLException. "+ errMsg;
          isAwsSuccess = false;
        } catch (IOException ioe) {
          errMsg = aruExecutor.processExceptionNulls(ioe.getMessage());
          downloadStatus = "ERROR: download_file for valid bug("+aruExecutor.bugNumber+"), platform("+aruExecutor.getPlatform()+") " + errMsg;
          isAwsSuccess = false;
        } catch (NullPointerException npe) {
          errMsg = npe.getMessage();

          downloadStatus = "ERROR: download_file downloadPatch issue for valid bug("+aruExecutor.bugNumber+"), platform("+aruExecutor.getPlatform()+") using aru data: \n" + verifyPayment;
          isAwsSuccess = false;
        } catch (java.lang.Exception ex) {
          errMsg = aruExecutor.processExceptionNulls(ex.getMessage());
          isAwsSuccess = false;
          // An index message from a failed list lookup is reported as a likely wrong platform,
          // with the raw ARU response appended for inspection.
          if (errMsg.indexOf("Index:") >= 0) {
            downloadStatus = "ERROR: download_file error is usually due to invalid platform for this bug("+aruExecutor.bugNumber+"), platform("+aruExecutor.getPlatform()+") " + errMsg + "\n\nREVIEW ARU: " + verifyPayment;
          } else if (ex != null) {
            downloadStatus = "ERROR: download_file Exception during downloadPatch( bug("+aruExecutor.bugNumber+"), platform("+aruExecutor.getPlatform()+"): " + ex;
          } else {
            downloadStatus = "ERROR: download_file Exception during downloadPatch(), unknown details. ";;
          }
        }

        System.out.println(downloadStatus);
      } else if (verifyPayment.length() > 10 && (webService.getTotal_returned() < 1)){
        System.out.println("ERROR: No matching patches to download found. Aru returned "+webService.getTotal_returned()+" records for bug(" + aruExecutor.bugNumber + "), platform(" + aruExecutor.getPlatform() + ")\nARU returned: " + verifyPayment);
      } else {
        System.out.println("ERROR: Could not get patch +aruExecutor.bug_number+ metadata required for download. Check My Oracle Support Patches section to confirm patch: "+aruExecutor.bugNumber+" patches availability or contact Support.");;
      }

    } else if ( aruExecutor.action.equals("bad_proxy_test") ) {

      // Fetches a fixed external page through the configured proxy settings and prints only its
      // size on success, to check that the proxy path works at all.
      AruWebService webService = new AruWebService(aruExecutor.mosUsername, aruExecutor.mosPassword, "http://www.dell.com", aruExecutor.bugNumber, "return_output", "", aruExecutor.getProxy_host(), aruExecutor.getProxy_port());
      String readme = "";

      try {
        readme = webService.execWebService();
      } catch (MalformedURLException mal) {
        errMsg = aruExecutor.processExceptionNulls(mal.getMessage());
        readme = "ERROR: bad_proxy_test MalformedURLException " + errMsg;
      } catch (IOException ioe) {
        errMsg = aruExecutor.processExceptionNulls(ioe.getMessage());
        readme = "ERROR: bad_proxy_test Check MOS login or password, release, bug" + errMsg;
      } catch (java.lang.Exception ex) {
        errMsg = aruExecutor.processExceptionNulls(ex.getMessage());
        readme = "ERROR: bad_proxy_test Exception " + errMsg;
      }

      if (readme.startsWith("ERROR:")) {
        System.out.println("" + readme);
      } else {
        System.out.println("Download OK, size: " + readme.length());
      }
      // end bad_proxy_test
    } else if ( aruExecutor.action.equals("check_product_patches") ) {
      // A bug number of "0" is set because the web service constructor takes one, while this query
      // selects patches by fixed product, platform, release and patch type instead of by bug.
      aruExecutor.setBug_number("0");
      AruWebService webService =
        new AruWebService(aruExecutor.mosUsername, aruExecutor.mosPassword, aruExecutor.baseAru + "/query_patches?email=test.user@company.example&userid=test&product=9480&platform=46&release=8092030&patch_type=patchset", aruExecutor.bugNumber, "return_output", "", aruExecutor.getProxy_host(), aruExecutor.getProxy_port());
      util.showTrace("URL:" + webService.getS_url());

      String prereqXml = "";
      try {
        prereqXml = webService.execWebService();
      } catch (MalformedURLException mal) {
        prereqXml = "ERROR: check_product_patches MalformedURLException ";
        isAwsSuccess = false;
      } catch (IOException ioe) {
        prereqXml = aruExecutor.makeNullEmpty(ioe.getMessage());
        isAwsSuccess = false;
      } catch (java.lang.Exception ex) {
        prereqXml = aruExecutor.makeNullEmpty(ex.getMessage());
        isAwsSuccess = false;
        prereqXml = "ERROR: check_product_patches Exception: " + prereqXml;
      }
      
      if (isAwsSuccess == false) {
        System.out.println(prereqXml);
        System.exit(1);
      } else {
        if (prereqXml.startsWith("ERROR:")) {
          System.out.println("" + prereqXml);
          System.exit(0);
        } 
      }
       
      util.showTrace("PRODUCT PATCHES XML: " + prereqXml);

      AruWebData webData = new AruWebData(prereqXml);
      try {
        webData.parseXml();
      } catch (ParserConfigurationException pce) {
        System.out.println("ERROR: Failed to parse xml returned for Product Patch search.");
        System.exit(0);
      }

      ArrayList productPatches = new ArrayList();
      productPatches = webData.getParsed_xml();
      System.out.println("Found " + productPatches.size() + " product patches.");
      // Prints one line per patch with its bug, status, abstract, file name and size in bytes.
      for (int i = 0; i < productPatches.size(); i++) {
        AruWebData activePatch = (AruWebData) productPatches.get(i);
        System.out.println(activePatch.getPatch_bug() + "     " +
                           activePatch.getPatch_status() + "     " +
                           activePatch.getPatch_abstract() + " " +
                           activePatch.getPatch_file() + "(" + activePatch.getPatch_size() + " bytes)");
      }
    }
    else {
      // Hints are printed only for an empty action or a bug number shorter than five characters,
      // so an unknown action with a valid bug number prints nothing before exiting.
      if (aruExecutor.action.equals("")) {
        System.out.println("<BR>AruExecutor() - Not a proper action should be -Daction=xyz Current action=" + aruExecutor.action);
        System.out.println("<BR>Valid Options: prereqs_html, prereqs_html_and_applied, readme, prereqs_text, prereqs_xml, prereqs_csv");
      }

      if (aruExecutor.getBug_number().length() < 5) {
        System.out.println("<BR>AruExecutor() - A bug number appears not to be set, -Dbug_number=3500000 currently bug=" + aruExecutor.getBug_number());
      }
    }

    // Reached by every action that did not exit earlier, so even successful runs of these actions
    // end with status 1.
    System.exit(1);
  }
}
