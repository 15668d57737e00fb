/*
 * Serves the MOS tab of the web UI by rendering one HTML template file in three forms: a page that
 * downloads and runs a menu from a KM article, a page that uploads collected files to a service
 * request, and a page that checks for and applies tool updates. service picks the page. A GET with
 * at least one parameter, and any other request without a recognised frm_run_command, goes through
 * doGet, which chooses by frm_action. Other requests choose by a substring of frm_run_command.
 * Each page method fills the template, shows an alert when the remote site check fails, then runs
 * its action if the form sent the needed value. The properties manager is set once in init and
 * held in static state shared by every request.
 */
package oracle.sysman.da.web.controller;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.updates.Datools;
import oracle.sysman.da.mos.DaUpdates;
import oracle.sysman.da.utils.Stopwatch;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.UrlUtils;
import oracle.sysman.da.web.utils.DaMenuUtils;
import oracle.sysman.da.web.utils.MiniTemplator;
import oracle.sysman.da.web.utils.ServletUtilities;

public class MosServlet extends HttpServlet {
  /**
   * debug prints only when this equals "on"; no method in this class assigns it.
   */
  private static String debugMode = "off";
  private static final Logger logger = Logger.getLogger(oracle.sysman.da.web.controller.MosServlet.class.getName());
  /**
   * Set in init and read by every page method for credentials, session wallet writes and the
   * output directory. Because it is static, all requests share it, so init must run before
   * service.
   */
  private static PropertiesManager properties = null;
  private static int paramCount = 0;
  private static String action = "";
  /**
   * Passed as the user name to ServletUtilities.header by doGet and the three page methods; being
   * static, it holds one value for all requests and sessions.
   */
  public static String userName = ""; // logged in user name
  private static ErrorObj errors = new ErrorObj();
  
  /**
   * Initialization
   * 
   * @param config ServletConfig Object
   * @throws ServletException
   */
  @Override
  public void init(ServletConfig config) throws ServletException { 
      // super.init stores the config so that getServletConfig and the servlet context work later;
      // leaving it out would leave them null.
      super.init(config); 
      properties = PropertiesManager.getInstance();
  }
  

  /**
   * Overriding service bypasses HttpServlet's per-method dispatch, so every HTTP method arrives
   * here. Anything that is not GET is handled as a form submission, the same way as a POST.
   */
  @Override
  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String action = null; 
    String command = "";
    
    // The default matches the one doGet applies, so the debug line shows the page doGet will pick.
    action = request.getParameter("frm_action");
    if (StringUtils.isEmpty(action)) {
      action = "sr_upload";
    } 
    // A GET must carry at least 1 parameter, by this count, to reach doGet; otherwise it gets the
    // invalid access message page.
    int paramCount = ServletUtilities.getParmCount(request);
    
    String method = request.getMethod();
    try {
      if ("GET".equals(method)) {
        
        debug("In Get with # Params:" + paramCount);
        if (paramCount >= 1) {
          doGet(request, response);
        } else {
          debug("service(): ERROR, wrong args, calling ServletUtilities.messagePage");    
          ServletUtilities.messagePage(request, response, "Invalid access request", 
              "<P><I>You submited " + paramCount + " args, and requires at least 1 arg</I>", "center");
        }
      } else {
        command = request.getParameter("frm_run_command");
        debug("METHOD POST: Action=" + action +" command=" + command);
        
        // The checks are substring matches and the first match wins. For example, "download"
        // contains "down" and opens the menu page, "upload" opens the upload page, and "update"
        // opens the updates page. A null or unmatched command falls through to doGet and
        // frm_action.
        if ((command != null) && (command.indexOf("down") >= 0)) {
          showMenuPage(request, response);
        } else if ((command != null) && (command.indexOf("upload") >= 0)) {
          showUploadPage(request, response);
        } else if ((command != null) && (command.indexOf("update") >= 0)) {
          showUpdatesPage(request, response);
        } else {
          doGet(request, response);
        }
      }
    }
    catch (Exception e) {
      // Exceptions are logged and not rethrown, so the client receives only what was written
      // before the failure.
      e.printStackTrace();
      logger.severe("Invalid parameter Received: Command =" + command + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
    }
  }
  
  
  /**
   * GET Handler
   * @param request HttpServletRequest Object
   * @param response HttpServletResponse Object
   * @throws ServletException
   * @throws IOException
   */
      
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // The content type is set before getWriter so that the writer uses the UTF-8 charset; calling
    // them in the other order would leave the writer on the container's default encoding.
    response.setContentType("text/html; charset=utf-8");
    PrintWriter writer = response.getWriter();
    String action = request.getParameter("frm_action");
    if (StringUtils.isEmpty(action)) {
      action = "sr_upload";
    }
    int paramCount = ServletUtilities.getParmCount(request);
    debug("doGet(): ### action=" + action + ", Param Count=" + paramCount);
    
    try {
      
      // An unknown frm_action gets the upload page, the same as a missing one, which was defaulted
      // to "sr_upload" above.
      if (action.equals("getmenu")) {
            showMenuPage(request, response);
      } else if (action.equals("sr_upload")) {
        showUploadPage(request, response);
      } else if (action.equals("updates")) {
        showUpdatesPage(request, response);
      } else {
        showUploadPage(request, response);
      }
      writer.println(ServletUtilities.header(request, ServletUtilities.Tabs.MOS,
          "Diagnostic Assistant - My Oracle Support Tools", userName, "", ""));   
    } catch (Exception e) {
      e.printStackTrace();
      logger.severe("Invalid parameter Received: Command =" + action + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
    }
   writer.close();
  }
  
  /**
   * Builds a session tracking page: it counts visits per session under "tracker.count" and lists
   * every session attribute. Neither service nor doGet calls it.
   */
  public void doDump(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String s = "";
    StringBuilder sb = new StringBuilder();
    
    String url = "https://support.oracle.com";
    
    response.setContentType("text/html; charset=utf-8");
    PrintWriter writer = response.getWriter();
    HttpSession session = request.getSession(true);
    String daUser = (String) session.getAttribute("daUser");
    Integer count = (Integer)session.getAttribute("tracker.count");
    // A new session has no counter, so the first visit stores 1 and prints "1 time."; the next
    // visit reads 1, stores 2 and prints "2 times."
    if (count == null) {
      count = new Integer(1);
    } else {
      count = new Integer(count.intValue() + 1);
    }
    session.setAttribute("tracker.count", count);
    sb.append("<P><code id=\"center_me\" ALIGN=\"CENTER\">");
    sb.append("<H1>Session Tracking Demo</H1>");
    sb.append("You've visited this page " + count +
          ((count.intValue() == 1) ? " time." : " times.") +
          "<P>");  
    sb.append("<H2>Here is your session data:</H2>");
   
    // The listing runs after tracker.count has been stored, so it always includes at least that
    // entry.
    Enumeration<?> e = session.getAttributeNames();
    while (e.hasMoreElements()) {
      String name = (String)e.nextElement();
      sb.append(name + ": " + session.getAttribute(name)+ "<BR>");
    }
    sb.append("</code>");
    response.setHeader("X-Frame-Options", "OPENIT");
    response.setHeader("x-Access-Control-Allow-Origin", "localhost");
    // daUser comes from the session attribute of the same name and is null when nothing set it.
    writer.println(ServletUtilities.header(request, ServletUtilities.Tabs.MOS, "Diagnostic Assistant - My Oracle Support Tools", daUser, url, sb.toString()));  
    writer.close();
 }
  
    
  /**
   * Renders the menu download page: a username field, a password field and a KM article field,
   * plus the Run Menu button. When the request carries kmNote, it also downloads and runs that
   * article's menu through runDownloadedMenu. The header string is built before the template, and
   * both are written together at the end.
   */
  private void showMenuPage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String footer = "";
    String title = "Download DA Menu Attached to a MOS KM Article";
    MiniTemplator template = null;
    Stopwatch timer = new Stopwatch();
    timer.start();
    response.setContentType("text/html; charset=utf-8");
    PrintWriter writer = response.getWriter();
    String header = ServletUtilities.header(request, ServletUtilities.Tabs.MOS, 
        "Diagnostic Assistant - Execution Output", userName, "", "");
   
    try {
      // ServletUtilities.mosPage names the template file shared by all three pages. If the build
      // throws, template stays null and the DA_00003 message is shown in its place.
      File file = new File(ServletUtilities.mosPage); // MOS Collector
      template = new MiniTemplator.Builder().build(file.toURI().toURL());
      
      template.setVariable("COMMAND", "", true);
      template.setVariable("COMMAND_TITLE", title);
      template.setVariable("DATE", ServletUtilities.getShortDate());
      template.setVariable("DA_OUTPUT", "");
      template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
      
      String instruction =  
          "Use this page to download DA Menu from My Oracle Supportand use it to begin diagnostics. ";

      String buttons = "<button id=\"runMenu\" class=\"btn btn-primary\"><span class=\"ui-button-text glyphicon glyphicon-play-circle\">&nbsp;</span>Run Menu</span></button>";
      // kmNote is read here, but it is acted on only at the end, once the form has been filled in.
      String kmNote = request.getParameter("kmNote");
      
      String mosID = request.getParameter("mosID");
      // A blank field falls back to the DA.mos_userid property. A non-blank value is stored in the
      // session wallet under that same key name. If both are empty, mosID stays null or empty.
      if (StringUtils.isEmpty(mosID)) {
        String diff = "DA.mos_userid"; // has mos username
        String aVal = properties.getProperty(diff);
        if (StringUtils.notEmpty(aVal)) {
          mosID = aVal;
        }
      } else {
        properties.addToSessionWallet("DA.mos_userid", mosID);
      }      
      
      String mosPass = request.getParameter("mosPass");
      // Unlike the username, the password falls back to "" when neither the request nor the
      // property has one, so escapeHtml below never receives null for it.
      if (StringUtils.isEmpty(mosPass)) {
        String diff = "DA.mos_password"; // has mos password
        String aVal = properties.getProperty(diff);
        if (StringUtils.notEmpty(aVal)) {
          mosPass = aVal;
        } else {
          mosPass = "";
        }
      } else {
        properties.addToSessionWallet("DA.mos_password", mosPass);
      }
      
      template.setVariable("INSTRUCTION", instruction);
      template.setVariable("DA_OUTPUT", "", true);
      // Escaped so that quotes and angle brackets in the value stay inside the input's value
      // attribute; for example, a"b becomes a&quot;b.
      mosID = escapeHtml(mosID); // escaped for display in the input field
      
      //Populate MOS Username field
      template.setVariable("INPUT_TYPE", "text");
      template.setVariable("PROMPT_TEXT", "Enter your MOS Username");
      template.setVariable("INPUT_NAME", "mosID");
      template.setVariable("INPUT_VALUE", mosID);
      template.setVariable("INPUT_PATTERN", "", true);
      template.setVariable("PLACEHOLDER", "user@company.com", true);
      template.setVariable("REQUIRED", "required", true);
      template.addBlock("options");
      
      // Populate MOS Password field
      template.setVariable("INPUT_TYPE", "password");
      template.setVariable("PROMPT_TEXT", "Enter your MOS Password");
      template.setVariable("INPUT_NAME", "mosPass");
      template.setVariable("INPUT_VALUE", escapeHtml(mosPass));
      template.setVariable("INPUT_PATTERN", "", true);
      template.setVariable("PLACEHOLDER", "", true);
      template.setVariable("REQUIRED", "required", true);
      template.addBlock("options");
      
      template.setVariable("INPUT_TYPE", "text");
      template.setVariable("PROMPT_TEXT", "Enter a MOS KM Article No");
      template.setVariable("INPUT_NAME", "kmNote");
      // A default article number prefilled into the field; the user replaces it before submitting.
      template.setVariable("INPUT_VALUE", "201804.1");
      template.setVariable("INPUT_PATTERN", "", true);   
      template.setVariable("REQUIRED", "required", true);
      template.addBlock("options");
      // Reset to empty here; only a failed reachability check below puts a script into it.
      template.setVariable("CUSTOM_JS", "", true); 
      template.setVariable("DIV_TYPE", "std_inputs", true);
      template.setVariable("BUTTONS", buttons, true);
      template.setVariable("MODE", "getmenu", true);
      template.setVariable("COMMAND", "download", true);
      String alertHtml = "";
      UrlUtils urlUtils = new UrlUtils();
      // The reachability check runs on every render of this page. On failure, it builds an alert
      // from DA_MOS-00001 and DA_MOS-00001A, with a link to the /user settings page, and hides the
      // Run Menu button.
      if (!urlUtils.doesUrlExists("http://support.oracle.com", "")) {
        String InvalidkeyMsg = ErrorObj.getErrorMessage("DA_MOS-00001");
        String reason = ErrorObj.getErrorMessage("DA_MOS-00001A", "<a href=\"/user\"><u>SETTINGS</u></a>");
        
        alertHtml = "<div class=\"alert alert-danger\" role=\"alert\">\n <strong>" +
            InvalidkeyMsg + "</strong> <br>" + reason + "</strong> <br></div>";
        template.setVariable("CUSTOM_JS", "$('#runMenu').hide();", true); // hide [Run] button if MOS is unreachable
      }
      // The alert, or "" when the site is reachable, fills DA_OUTPUT. When kmNote was sent,
      // runDownloadedMenu replaces DA_OUTPUT on every path it takes, so the alert is shown only on
      // a plain form render.
      template.setVariable("DA_OUTPUT", alertHtml, true);     
      
      if (StringUtils.notEmpty(kmNote)) { 
        debug("Called doGetMenu");
        runDownloadedMenu(request, response, kmNote, template);
      } 
      
    } catch (MalformedURLException mue) {
      // Problem locating or reading DA Template file
      logger.severe("Template File Error: " + mue.getMessage() + " with stack: " + mue.getStackTrace()[0].getMethodName());
    } catch (IOException ioe) {
      // Problem accessing input file
      logger.severe("Template File Error: " + ioe.getMessage() + " with stack: " + ioe.getStackTrace()[0].getMethodName());
    }      
    // Falls back to an error message when the template could not be built, so the response still
    // carries the header.
    String assembled = (template != null) ? template.generateOutput() : ErrorObj.getErrorMessage("DA_00003", "Template File Error");
    writer.println(header + assembled);
    writer.println(footer);
    writer.close();
  }
  
  
  /**
   * Uploads a collection to the service request srNum. It reads the "range" and "files"
   * parameters, turns range into a time filter through DaAdminUtils, and resolves the chosen file
   * under the output directory's sr_uploads folder. It then puts the upload result into DA_OUTPUT.
   * With an empty srNum, DA_OUTPUT is set to "".
   */
  private void uploadToSr(HttpServletRequest request, String srNum, MiniTemplator template) throws ServletException, IOException {
    String out = "";
    StringBuffer sb = new StringBuffer();
    boolean force = false;
    
    String timeRange = request.getParameter("range");
    String fileName = request.getParameter("files");
    
    if (StringUtils.notEmpty(srNum)) {
      if (StringUtils.isEmpty(srNum)) {
        if (!force) {
          sb.append("ERROR: Missing SR Number argument!\n");
          template.setVariable("DA_OUTPUT", sb.toString().replaceAll("(\r\n|\n)", "<br />"), true);
          return;
        }
      }
      
      DaAdminUtils util = new DaAdminUtils();
      String timeFilter = "";
      if (StringUtils.notEmpty(timeRange)) {
        timeFilter = util.makeSessionTimeFilter(timeRange);
        debug("Mos.doUpload() TimeFilter=" + timeFilter);
      }
      
      // "default" is passed when no file was chosen. For example, files=coll.zip resolves to
      // <outputDir>/sr_uploads/coll.zip.
      String srfile = "default";
      if (StringUtils.notEmpty(fileName)) {
        srfile = properties.getOutputDirectory() + File.separator + "sr_uploads" + File.separator + fileName;   
      }
      
      // String concatenation turns whatever upload returns into text; a null result would show as
      // "null".
      out = util.upload(force, srNum, srfile, timeFilter, timeRange) + ""; 
      sb.append(out);
    }
    
    // Populate template
    template.setVariable("DA_OUTPUT", sb.toString().replaceAll("(\r\n|\n)", "<br />"), true);
  }
  
  
  /**
   * Runs the updates command for the tool chosen in the form. It does so only when both frm_action
   * and toolid are non-empty, and otherwise sets DA_OUTPUT to "".
   */
  private void runUpdate(HttpServletRequest request, String frmRunCommand, MiniTemplator template) throws ServletException, IOException {
    StringBuffer sb = new StringBuffer();
    
    String actionName = request.getParameter("frm_action");
    // The toolid select on the updates page allows several choices, but getParameter returns only
    // the first selected value.
    String toolId = request.getParameter("toolid");
    debug("--Begin doUpdate()");
    if (StringUtils.notEmpty(actionName) & StringUtils.notEmpty(toolId)) {
      // Put core prereq tool_id into session wallet
      properties.addToSessionWallet("PREREQ_LOV_check_available_updates", toolId);
      
      // Set short report flag
      properties.addToSessionWallet("SAVE_REPEAT.short_report", "n");
      
      sb.append(new DaMenuUtils().runDaCommand("core_other.xml", "da_updates_run_all_steps", true));
    }
    
    // Populate template
    template.setVariable("DA_OUTPUT", sb.toString().replaceAll("(\r\n|\n)", "<br />"), true);
  }


  /**
   * Downloads the menu XML attached to a KM article and hands it to the /menu page. The article
   * number is checked first, because it becomes part of a file name. The file is expected at
   * <outputDir>/downloads/<kmNote>_menus.xml.
   */
  private void runDownloadedMenu(HttpServletRequest request, HttpServletResponse response, String kmNote, MiniTemplator template) {
    // download xml menu file from MOS KM and run it.
    boolean downloadOK = false;
    String downloadPath = properties.getOutputDirectory() + File.separator + "downloads";
    StringBuilder sb = new StringBuilder();
    // Only letters, digits, dot, underscore and hyphen are allowed. For example, "1234.1" passes,
    // while "../x" fails on the slash and returns an error before any download or path building.
    if (!kmNote.matches("[A-Za-z0-9._-]+")) {
      template.setVariable("DA_OUTPUT", "ERROR: Invalid KM Article number", true);
      return;
    }
    String xmlMenuFile = kmNote + "_menus.xml";
    DaAdminUtils utils = new DaAdminUtils();
    String results = "";

    // Try and download kmNote from MOS
    results = utils.downloadKmFiles(kmNote, "menu_file").toString();
    // Any result whose text begins with "true" counts as success. For example, Boolean true or
    // "true: saved" succeeds, while "false" or "TRUE" does not.
    if (results.startsWith("true")) {
      downloadOK = true;
    }
    
    // Check if the file can be downloaded and read ok
    String fqXmlFile = downloadPath + File.separator + xmlMenuFile;
    debug("TRYING TO RUN MENU FROM: " + fqXmlFile);
    
    File file1 = new File(fqXmlFile);
    // Both the download report and a readable file are required, so a file left by an earlier
    // download is not run when the current download fails.
    if (downloadOK && file1.canRead()) {
      sb.append("SUCCESS: Downloaded and running DA menu from: " + fqXmlFile + "\n");
      // Populate template
      template.setVariable("RUN_STATUS", "success", true);
      template.setVariable("MENU_FILE", fqXmlFile, true);
      template.setVariable("DA_OUTPUT", sb.toString().replaceAll("(\r\n|\n)", "<br />"), true);
      
      // Client-side fallback: after 1000 ms, the page submits to /menu with frm_action da_menu and
      // the menu path.
      String customJS = "setTimeout(function() {\n    " +
              "submitToUrl(\"/menu\", { frm_action: \"da_menu\",menuFile: \"" + fqXmlFile + "\" },\"get\" );" +
              "}, 1000);";
      
      template.setVariable("CUSTOM_JS", customJS, true);
      
      try {
        // The session attributes are set before the redirect so the /menu handler can read them.
        // getSession(true) creates a session if none exists.
        request.getSession(true).setAttribute("menu_action", "da_menu");
        request.getSession(true).setAttribute("menu_xml", fqXmlFile);
        // The redirect passes the path as frm_current_xmlfile. If it throws IOException, the
        // template values set above stay in place for the caller to render.
        response.sendRedirect("/menu?frm_action=da_menu&frm_current_xmlfile=" + fqXmlFile);    
        return;
      } catch (IOException e) {
        // ignore a failed redirect
      }
    } else {
      // Shows the absolute path of the working directory, which is what a relative output
      // directory resolves against.
      File curDir = new File(".");
      sb.append("ERROR: Failed to Download DA Menu from KM Article:" + kmNote + " or menu file may be corrupt\n");
      sb.append("ERROR: Could not read and run menu file: " + fqXmlFile + " from: " + curDir.getAbsolutePath());
      // Populate template
      template.setVariable("RUN_STATUS", "success", true);
      template.setVariable("MENU_FILE", fqXmlFile, true);
      template.setVariable("DA_OUTPUT", sb.toString().replaceAll("(\r\n|\n)", "<br />"), true);
      
    } 
  }

  /**
   * Renders the upload page: username, password and SR number fields, a time range choice, and a
   * file choice that lists the sr_uploads folder. When the request carries sr_number, it also runs
   * uploadToSr on the same template before writing header and output.
   */
  private void showUploadPage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String footer = "";
    String title = "Upload Files to a Oracle Support Service Request";
    MiniTemplator template = null;
    StringBuilder sb = new StringBuilder("");
    response.setContentType("text/html; charset=utf-8");
    PrintWriter writer = response.getWriter();
    String header = ServletUtilities.header(request, ServletUtilities.Tabs.MOS, 
        "Diagnostic Assistant - Execution Output", userName, "", "");
    
    // The SR number is read up front; its presence at the end is what triggers the upload.
    String srNumber = request.getParameter("sr_number"); // the SR Number from upload form
    
    try {
      File file = new File(ServletUtilities.mosPage);  // MOS Collector
      template = new MiniTemplator.Builder().build(file.toURI().toURL());
      
      template.setVariable("COMMAND", "", true);
      template.setVariable("COMMAND_TITLE", title);
      template.setVariable("DATE", ServletUtilities.getShortDate());
      template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);  
      template.setVariable("DIV_TYPE", "std_inputs", true);
      template.setVariable("MODE", "srUpload", true);
      template.setVariable("COMMAND", "upload", true);

      String instruction = "Enter a valid Oracle Support SR number and time range of the DA collecton or " +
          "specfic file from sr_uploads directory. ";

      String buttons = "<button id=\"srUpload\" class=\"btn btn-primary\"><span class=\"ui-button-text glyphicon glyphicon-circle-arrow-up\">&nbsp;</span>Upload Diagnostics</button>";
      
      template.setVariable("INSTRUCTION", instruction);
      
      // My Oracle Support username
      String mosID = request.getParameter("mosID");
      // Same credential fallback as the menu page: a blank username uses DA.mos_userid, a blank
      // password uses DA.mos_password or "", and any typed value is stored in the session wallet.
      if (StringUtils.isEmpty(mosID)) {
        String diff = "DA.mos_userid"; // has mos username
        String aVal = properties.getProperty(diff);
        if (StringUtils.notEmpty(aVal)) {
          mosID = aVal;
        }
      } else {
        properties.addToSessionWallet("DA.mos_userid", mosID);
      }      
      
      String mosPass = request.getParameter("mosPass");
      if (StringUtils.isEmpty(mosPass)) {
        String diff = "DA.mos_password"; // has mos password
        String aVal = properties.getProperty(diff);
        if (StringUtils.notEmpty(aVal)) {
          mosPass = aVal;
        } else {
          mosPass = "";
        }
      } else {
        properties.addToSessionWallet("DA.mos_password", mosPass);
      }
      
      //Populate MOS Username field
      template.setVariable("INPUT_TYPE", "text");
      template.setVariable("PROMPT_TEXT", "Enter your MOS Username");
      template.setVariable("INPUT_NAME", "mosID");
      template.setVariable("INPUT_VALUE", escapeHtml(mosID));
      template.setVariable("INPUT_PATTERN", "", true);
      template.setVariable("PLACEHOLDER", "user@company.com", true);
      template.setVariable("REQUIRED", "required", true);
      template.addBlock("options");
      
      // Populate MOS Password field
      template.setVariable("INPUT_TYPE", "password");
      template.setVariable("PROMPT_TEXT", "Enter your MOS Password");
      template.setVariable("INPUT_NAME", "mosPass");
      template.setVariable("INPUT_VALUE", escapeHtml(mosPass));
      template.setVariable("INPUT_PATTERN", "", true);
      template.setVariable("PLACEHOLDER", "", true);
      template.setVariable("REQUIRED", "required", true);
      template.addBlock("options");
      
      template.setVariable("INPUT_TYPE", "text");
      template.setVariable("PROMPT_TEXT", "Enter a Support Service Request Number");
      template.setVariable("INPUT_NAME", "sr_number");
      // A default prefill for the SR number field; the user replaces it with a real request
      // number.
      template.setVariable("INPUT_VALUE", "3-12345678");
      template.setVariable("INPUT_PATTERN", "", true); 
      template.setVariable("REQUIRED", "required", true);
      template.addBlock("options");
      
      // The option chosen here arrives as "range" and is passed to makeSessionTimeFilter in
      // uploadToSr.
      String selectRadio = "<select class=\"form-control col-xs-7\" name=\"range\" id=\"range\">\n" + 
          "  <option value=\"session\" selected=\"selected\">Session</option>\n" + 
          "  <option value=\"hours\">Hours</option>\n" + 
          "  <option value=\"day\">Day</option>\n" + 
          "</select>";
      
      // Both radio choices use INPUT_NAME "method" and differ by INPUT_ID and INPUT_VALUE, "time"
      // or "file". Each one appends its own copy of the "lovs" block.
      template.setVariable("PROMPT_TEXT", "Select a Collection Time Range");
      template.setVariable("INPUT_TYPE", "radio");
      template.setVariable("INPUT_NAME", "method");
      template.setVariable("INPUT_ID", "time");
      template.setVariable("INPUT_VALUE", "time");
      template.setVariable("DA_LOV", selectRadio, true);
      template.addBlock("lovs");
      
      File folder = new File(properties.getOutputDirectory() + File.separator + "sr_uploads");
      debug("FOLDER:" + folder.getAbsolutePath());
      // When the folder cannot be read, for example because it does not exist, the file choice is
      // left out entirely and only the time range choice remains.
      if (folder.canRead()) {
        File[] listOfFiles = folder.listFiles();
        
        sb.append("<select class=\"form-control col-xs-7\" name=\"files\" id=\"files\">\n");
        for (int i = 0; i < listOfFiles.length; i++) {
          // Only regular files become options; subdirectories are skipped.
          if (listOfFiles[i].isFile()) {
            // The option value is the bare file name; uploadToSr adds the output directory and
            // sr_uploads in front of it.
            sb.append("  <option value=\"" + listOfFiles[i].getName() + "\">" + listOfFiles[i].getName() + "</option>\n");
          }
        }
        sb.append("</select>"); // end radio
        //Add files block
        template.setVariable("PROMPT_TEXT", "Select a File from SR_UPLOADS directory");
        template.setVariable("INPUT_TYPE", "radio");
        template.setVariable("INPUT_NAME", "method");
        template.setVariable("INPUT_ID", "file");
        template.setVariable("INPUT_VALUE", "file");
        template.setVariable("DA_LOV", sb.toString(), true);
        template.addBlock("lovs");
      }      
      
      //Populate button
      template.setVariable("BUTTONS", buttons, true);   
      
      String alertHtml = "";
      UrlUtils urlUtils = new UrlUtils();
      if (!urlUtils.doesUrlExists("http://support.oracle.com", "")) {
        String InvalidkeyMsg = ErrorObj.getErrorMessage("DA_MOS-00001");
        String reason = ErrorObj.getErrorMessage("DA_MOS-00001A", "<a href=\"/user\"><u>SETTINGS</u></a>");
        alertHtml = "<div class=\"alert alert-danger\" role=\"alert\">\n <strong>" +
            InvalidkeyMsg + "</strong> <br>" + reason + "</strong></div>";
        
        template.setVariable("CUSTOM_JS", "$('#srUpload').hide();", true); // hide upload button if MOS is unreachable
      }
      
      // The alert, or "", goes into DA_OUTPUT here. uploadToSr overwrites it when an SR number was
      // submitted.
      template.setVariable("DA_OUTPUT", alertHtml);         
      
      if (StringUtils.notEmpty(srNumber)) { 
        uploadToSr(request, srNumber, template);
      }      
      
    } catch (MalformedURLException mue) {
      // Problem locating or reading DA Template file
      logger.severe("Template File Error: " + mue.getMessage() + " with stack: " + mue.getStackTrace()[0].getMethodName());
    } catch (IOException ioe) {
      // Problem accessing input file
      logger.severe("Template File Error: " + ioe.getMessage() + " with stack: " + ioe.getStackTrace()[0].getMethodName());
    }      
    
    String assembled = (template != null) ? template.generateOutput() : ErrorObj.getErrorMessage("DA_00003", "Template File Error");
    writer.println(header + assembled);
    writer.println(footer);
    writer.close();

  }
  
  /**
   * Renders the updates page. With a username and password available, it asks DaUpdates which
   * tools have updates and lists them in a multi-select. Without them, it shows an empty list and
   * a Check for Updates button. A submitted update command then runs through runUpdate on the same
   * template.
   */
  private void showUpdatesPage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String footer = "";
    String title = "Check for DA Tools and Plugins Updates";
    MiniTemplator template = null;
    StringBuilder sb = new StringBuilder("");
    response.setContentType("text/html; charset=utf-8");
    PrintWriter writer = response.getWriter();
    String header = ServletUtilities.header(request, ServletUtilities.Tabs.MOS, 
        "Diagnostic Assistant - Execution Output", userName, "", "");
  
    // service sends requests here when the command contains "update". The update itself runs only
    // when the command starts with "update": for example, "update_all" runs it, while
    // "check_update" only re-renders the page.
    String runCommand = request.getParameter("frm_run_command");
    
    try {
      File file = new File(ServletUtilities.mosPage);  // MOS Collector
      template = new MiniTemplator.Builder().build(file.toURI().toURL());
      
      template.setVariable("COMMAND", "", true);
      template.setVariable("COMMAND_TITLE", title);
      template.setVariable("DATE", ServletUtilities.getShortDate());
      template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
      template.setVariable("DIV_TYPE", "std_inputs", true);
      template.setVariable("MODE", "check", true);
      template.setVariable("COMMAND", "update", true);
      String instruction = "<label>In order to perform DA Updates operations your My Oracle Support Username and Password are required. " + 
          "Then select the tool name(s) you wish to update. </label> "; 

      String buttons = "<button id=\"daUpdate\" class=\"btn btn-primary\"><span class=\"ui-button-text glyphicon glyphicon-circle-arrow-down\">&nbsp;</span>Perform Updates</button>";
      
      template.setVariable("INSTRUCTION", instruction);
      
      // My Oracle Support username
      String mosID = request.getParameter("mosID");
      // Credential fallback as on the other pages. The password ends up "" rather than null when
      // nothing is available, so the check below depends on the property or the form.
      if (StringUtils.isEmpty(mosID)) {
        String diff = "DA.mos_userid"; // has mos username
        String aVal = properties.getProperty(diff);
        if (StringUtils.notEmpty(aVal)) {
          mosID = aVal;
        }
      } else {
        properties.addToSessionWallet("DA.mos_userid", mosID);
      }      
          
      // My Oracle Support password
      String mosPass = request.getParameter("mosPass");
      if (StringUtils.isEmpty(mosPass)) {
        String diff = "DA.mos_password"; // has mos password
        String aVal = properties.getProperty(diff);
        if (StringUtils.notEmpty(aVal)) {
          mosPass = aVal;
        } else {
          mosPass = "";
        }
      } else {
        properties.addToSessionWallet("DA.mos_password", mosPass);
      }
      
      //Populate MOS Username field
      template.setVariable("INPUT_TYPE", "text");
      template.setVariable("PROMPT_TEXT", "Enter your MOS Username");
      template.setVariable("INPUT_NAME", "mosID");
      template.setVariable("INPUT_VALUE", escapeHtml(mosID));
      template.setVariable("INPUT_PATTERN", "", true);
      template.setVariable("PLACEHOLDER", "user@company.com", true);
      template.setVariable("REQUIRED", "required", true);
      template.addBlock("options");
      
      // Populate MOS Password field
      template.setVariable("INPUT_TYPE", "password");
      template.setVariable("PROMPT_TEXT", "Enter your MOS Password");
      template.setVariable("INPUT_NAME", "mosPass");
      template.setVariable("INPUT_VALUE", escapeHtml(mosPass));
      template.setVariable("INPUT_PATTERN", "", true);
      template.setVariable("PLACEHOLDER", "", true);
      template.setVariable("REQUIRED", "required", true);
      template.addBlock("options");
      
      // Check for updates LOV
      if (StringUtils.notEmpty(mosID) && StringUtils.notEmpty(mosPass)) {
        DaUpdates updatesObj = null;
        File updatesXmlFile = new File(Constants.DA_UPDATES_XML);
        // The tool properties are loaded before checkUpdates reads the updates file at
        // Constants.DA_UPDATES_XML. Items of the raw list are cast to Datools.Tool.
        updatesObj = new DaUpdates(mosID, mosPass);
        updatesObj.setReportVerbose(false);
        updatesObj.loadToolProperties();         
        List updatesList = updatesObj.checkUpdates(updatesXmlFile);
        String core_framework = "";
        String db_tools = "";
        String db_plugin = "";
        String ocm_plugin = "";
        String mos_plugin = "";
        
        sb.append("<label for=\"toolid\">The following updates are available</label>\n" + 
        "<select class=\"form-control col-xs-7\" name=\"toolid\" id=\"toolid\" multiple>\n");
        for (int i = 0; i < updatesList.size(); i++) {
          Datools.Tool t = (Datools.Tool) updatesList.get(i);
          t.getToolId().toUpperCase();
          t.getToolName();
          t.getUpdatePath();
          t.getToolVersion();
          // Each tool becomes an option whose value is its id. For example, id abc, name ABC Tool
          // and version 2 give <option value="abc">ABC Tool, version: 2</option>.
          sb.append(" <option value=\"" + t.getToolId() + "\">" + t.getToolName() + ", version: " + t.getToolVersion() + "</option>\n");
        }
        sb.append("</select>");
        debug("LOV:\n" + sb.toString());
      } else {
        sb.append("<label for=\"toolid\">My Oracle Credentials Required to continue</label>\n" + 
            "<select class=\"form-control col-xs-7\" id=\"toolid\">\n" + 
            "</select>");
        // The button keeps the id daUpdate, so the unreachable-site script still hides it.
        buttons = "<button id=\"daUpdate\" class=\"btn btn-primary\"><span style=\"text-decoration:underline;\">C</span>heck for Updates</span></button>";
      }

      // DA_PREREQ_INPUT holds either the list of available updates or the credentials prompt with
      // an empty select.
      template.setVariable("DA_PREREQ_INPUT", sb.toString(), true);

      //Populate button
      template.setVariable("BUTTONS", buttons, true);   
      
      String alertHtml = "";
      UrlUtils urlUtils = new UrlUtils();
      if (!urlUtils.doesUrlExists("http://support.oracle.com", "")) {
        String InvalidkeyMsg = ErrorObj.getErrorMessage("DA_MOS-00001");
        String reason = ErrorObj.getErrorMessage("DA_MOS-00001A", "<a href=\"/user\"><u>SETTINGS</u></a>");
        alertHtml = "<div class=\"alert alert-danger\" role=\"alert\">\n <strong>" +
            InvalidkeyMsg + "</strong> <br>" + reason + "</strong></div>";
        
        template.setVariable("CUSTOM_JS", "$('#daUpdate').hide();", true);  // hide update button if MOS is unreachable
      }
      
      template.setVariable("DA_OUTPUT", alertHtml);         
      
      // Runs after the page has been filled, so the update output replaces the alert in DA_OUTPUT.
      if (StringUtils.notEmpty(runCommand) && runCommand.startsWith("update")) {
        runUpdate(request, runCommand, template);
      }      
      
    } catch (MalformedURLException mue) {
      // Problem locating or reading DA Template file
      logger.severe("Template File Error: " + mue.getMessage() + " with stack: " + mue.getStackTrace()[0].getMethodName());
    } catch (IOException ioe) {
      // Problem accessing input file
      logger.severe("Template File Error: " + ioe.getMessage() + " with stack: " + ioe.getStackTrace()[0].getMethodName());
    }      
    
    String assembled = (template != null) ? template.generateOutput() : ErrorObj.getErrorMessage("DA_00003", "Template File Error");
    writer.println(header + assembled);
    writer.println(footer);
    writer.close();
  }
  

  /**
   * Replaces & first so that entities made by the later replacements are not escaped again. For
   * example, <a&b> becomes &lt;a&amp;b&gt;; with & done last, < would turn into &amp;lt;. A null
   * input returns null.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Writes to standard output with a "#DEBUG:> " prefix. Callers still build the message string
   * even when debugMode is off.
   */
  void debug(String s) {
    if (debugMode.equals("on")) {
      System.out.println("#DEBUG:> " + s);
    }
  }

}
