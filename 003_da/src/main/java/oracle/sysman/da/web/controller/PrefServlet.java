/*
 * Serves the settings, about, help, dump and shutdown pages of the web interface from one servlet.
 * service sends GET requests to doGet, which picks a handler from the frm_action parameter, and
 * sends every other method to doPost, which saves the submitted form. The settings handler reads
 * each field from the request, stores it through the PropertiesManager singleton on a save, and
 * falls back to stored values on a plain view. Each page handler loads an HTML template through
 * MiniTemplator, fills its variables, and writes the common header plus the generated output
 * before closing the writer.
 */
package oracle.sysman.da.web.controller;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Timer;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.da.cli.DaWebCli;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.web.utils.MiniTemplator;
import oracle.sysman.da.web.utils.ServletUtilities;
import oracle.sysman.da.web.utils.ShutdownTask;

/**
 * The servlet keeps no per-request state in fields; every handler builds its own template and
 * writer, so concurrent requests share only the static PropertiesManager.
 */
public class PrefServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Passed as the extra-content argument of ServletUtilities.header on every page; it stays
     * empty because nothing in this class assigns it.
     */
    private String headerContent = "";
    private static String outputTarget = "STD_OUT";
    private static final Logger logger = Logger.getLogger(PrefServlet.class.getName());
    /**
     * Static and shared by all instances; it is null until init runs, so every handler depends on
     * the container calling init first.
     */
    private static PropertiesManager propertiesManager = null;
    private static String fileSeparator = File.separator;
    /**
     * Used here only for the Debug trace calls at the start of each handler.
     */
    private Constants constants = new Constants();

    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init must run first so the stored ServletConfig is available; without it, the
        // later getInitParameter("loginPWD") fallback would fail.
        super.init(config);
        propertiesManager = PropertiesManager.getInstance();
    }

    /**
     * Replaces & before the other characters so that entities made by later replacements are not
     * escaped twice: "a<b" becomes "a&lt;b", whereas replacing & last would give "a&amp;lt;b". A
     * null input returns null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Routes on the method name alone: "GET" goes to doGet, and any other method (POST, HEAD, PUT
     * and so on) reaches doPost and therefore runs the save path.
     */
    public void service(HttpServletRequest request,
                        HttpServletResponse response)
            throws ServletException, IOException {

        if ("GET".equals(request.getMethod())) {

            constants.Debug("PrefServlet get.");
            doGet(request, response);
        } else {
            constants.Debug("PrefServlet post.");
            doPost(request, response);
        }
    }

    /**
     * A non-empty frm_action of "about", "dump" or "shutdown" selects that handler. Any other
     * non-empty value shows the help page, and a missing or empty one renders the settings form
     * without saving.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // To Setting Page..
        String action = request.getParameter("frm_action");

        if (StringUtils.notEmpty(action)) {
            if (action.equals("about")) {
                helpAbout(request, response, false);
            } else if (action.equals("dump")) {
                dump(request, response, false);
            } else if (action.equals("shutdown")) {
                shutdownPage(request, response, false);
            } else {
                helpPage(request, response, false);
            }
        } else {
            processRequest(request, response, false);
        }
    }

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException {
        // The true flag makes processRequest write the submitted values to the properties store
        // before rendering them back.
        processRequest(request, response, true);
    }

    /**
     * Handles each of the six fields in the same way. On a save it stores the request value and
     * re-reads it from the store. On a view it replaces an empty request value with the stored
     * one. The resulting values then fill one "options" block each in the template.
     */
    protected void processRequest(HttpServletRequest request,
                                  HttpServletResponse response, boolean postUpdate)
            throws ServletException, IOException {

        String sOutput = "";
        String output = "";
        String commandTitle = "DA User Setting Page";
        String serviceStyle = "";
        String serviceName = "";
        MiniTemplator t = null;

        // PrintWriter Init
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter();
        constants.Debug("PREFERENCES CALLED:");

        // The header is built before the template is loaded, so it is still printed when the
        // template cannot be read.
        String header = ServletUtilities.header(request, ServletUtilities.Tabs.NONE, "Diagnostic Assistant - Settings",
                headerContent, serviceStyle, serviceName);

        try {
            File file = new File(ServletUtilities.prefPage);
            // The template file is read from ServletUtilities.prefPage on every request, so edits
            // to that file show on the next load.
            t = new MiniTemplator.Builder().build(file.toURI().toURL());
            t.setVariable("COMMAND", "", true);
            t.setVariable("COMMAND_TITLE", commandTitle);
            t.setVariable("DATE", ServletUtilities.getShortDate());
            t.setVariable("DA_OUTPUT", "");
            t.setVariable("RURL", ServletUtilities.getContextUrl(request), true);

            String instruction = "Use this page to modify the default Diagnostic Assistant settings. ";
            String buttons = "<button id=\"modUser\" class=\"btn btn-primary\"><span class=\"glyphicon glyphicon-saved\"></span>&nbsp;<span style=\"text-decoration:underline;\">S</span>ave</span></button>&nbsp;"
                    + "<button class=\"btn btn-danger\" type=\"reset\" id=\"resetBtn\"><span class=\"glyphicon glyphicon-refresh\"></span>&#160;Reset</button>";

            String daPass = request.getParameter("daPass");
            // When a wallet is in use the password becomes a wallet property; otherwise it goes
            // only into the session wallet. Either way, the value shown is re-read with
            // getProperty(..., true).
            if (postUpdate) {
                // Set Update..
                if (propertiesManager.isWalletUsed()) {
                    propertiesManager.addWalletProperty("DA.web.password", daPass);
                } else {
                    propertiesManager.addToSessionWallet("DA.web.password", daPass);
                }
                daPass = propertiesManager.getProperty("DA.web.password", true);
            }

            // Unlike the fields below, this fallback also runs after a save. If the request and
            // the store both give an empty value, the servlet init parameter "loginPWD" is used,
            // so a first GET with nothing stored shows that configured value.
            if (StringUtils.isEmpty(daPass)) {
                String getP = "";
                getP = propertiesManager.getProperty("DA.web.password", true);
                if (StringUtils.notEmpty(getP)) {
                    daPass = getP;
                } else {
                    daPass = getInitParameter("loginPWD");
                }
            }

            String mosID = request.getParameter("mosID");
            // The MOS user id is stored in both the session wallet and the user properties, then
            // re-read so the page shows what the store now holds.
            if (postUpdate) {
                propertiesManager.addToSessionWallet("DA.mos_userid", mosID);
                propertiesManager.addUserProperty("DA.mos_userid", mosID);
                mosID = propertiesManager.getProperty("DA.mos_userid", true);
            }

            // The !postUpdate guard means an empty value submitted in a save is not replaced by
            // the stored one; the page shows the re-read result.
            if (StringUtils.isEmpty(mosID) && !postUpdate) {
                String getMID = "";
                getMID = propertiesManager.getProperty("DA.mos_userid");
                if (StringUtils.notEmpty(getMID)) {
                    mosID = getMID;
                }
            }

            String mosPass = request.getParameter("mosPass");
            // The MOS password goes into the wallet and the session wallet and is not re-read. The
            // fallback below runs on saves too and turns a missing value into "" rather than null.
            if (postUpdate) {
                propertiesManager.addWalletProperty("DA.mos_password", mosPass);
                propertiesManager.addToSessionWallet("DA.mos_password", mosPass);
            }
            if (StringUtils.isEmpty(mosPass)) {
                String getP = "";
                getP = propertiesManager.getProperty("DA.mos_password");
                if (StringUtils.notEmpty(getP)) {
                    mosPass = getP;
                } else {
                    mosPass = "";
                }
            }

            // Same save-and-reread pattern as the user id, under the key DA.mos_csi.
            String mosCSI = request.getParameter("mosCSI");
            if (postUpdate) {
                propertiesManager.addToSessionWallet("DA.mos_csi", mosCSI);
                propertiesManager.addUserProperty("DA.mos_csi", mosCSI);
                mosCSI = propertiesManager.getProperty("DA.mos_csi", true);
            }

            if (StringUtils.isEmpty(mosCSI) && !postUpdate) {
                String getCSI = "";
                getCSI = propertiesManager.getProperty("DA.mos_csi");
                if (StringUtils.notEmpty(getCSI)) {
                    mosCSI = getCSI;
                }
            }

            // Same pattern again, under DA.mos_cc, for the country code.
            String mosCsiCC = request.getParameter("mosCsiCC");
            if (postUpdate) {
                propertiesManager.addToSessionWallet("DA.mos_cc", mosCsiCC);
                propertiesManager.addUserProperty("DA.mos_cc", mosCsiCC);
                mosCsiCC = propertiesManager.getProperty("DA.mos_cc", true);
            }


            if (StringUtils.isEmpty(mosCsiCC) && !postUpdate) {
                String getCC = "";
                getCC = propertiesManager.getProperty("DA.mos_cc");
                if (StringUtils.notEmpty(getCC)) {
                    mosCsiCC = getCC;
                }
            }

            // The proxy host and port are stored under SAVE_ONCE-prefixed keys in both the session
            // wallet and the user properties. When nothing is stored, the view path sets them to
            // "", not null.
            String proxyHost = request.getParameter("proxy");
            if (postUpdate) {
                propertiesManager.addToSessionWallet("SAVE_ONCE.http.proxyHost", proxyHost);
                propertiesManager.addUserProperty("SAVE_ONCE.http.proxyHost", proxyHost);
                proxyHost = propertiesManager.getProperty("SAVE_ONCE.http.proxyHost", true);
            }
            if (StringUtils.isEmpty(proxyHost) && !postUpdate) {
                String getPH = "";
                getPH = propertiesManager.getProperty("SAVE_ONCE.http.proxyHost");
                propertiesManager.getProperty("http.proxyHost");
                if (StringUtils.notEmpty(getPH)) {
                    proxyHost = getPH;
                } else {
                    proxyHost = "";
                }
            }

            String proxyPort = request.getParameter("port");
            if (postUpdate) {
                propertiesManager.addToSessionWallet("SAVE_ONCE.http.proxyPort", proxyPort);
                propertiesManager.addUserProperty("SAVE_ONCE.http.proxyPort", proxyPort);
                proxyPort = propertiesManager.getProperty("SAVE_ONCE.http.proxyPort", true);
            }

            if (StringUtils.isEmpty(proxyPort) && !postUpdate) {
                String getPort = "";
                getPort = propertiesManager.getProperty("SAVE_ONCE.http.proxyPort");
                if (StringUtils.notEmpty(getPort)) {
                    proxyPort = getPort;
                } else {
                    proxyPort = "";
                }
            }

            // Each row sets INPUT_TYPE, PROMPT_TEXT, INPUT_NAME, INPUT_VALUE, INPUT_PATTERN,
            // PLACEHOLDER and REQUIRED, then calls addBlock("options"). MiniTemplator keeps
            // variable values between blocks, so a row that skips a variable inherits the previous
            // row's value. The third argument true marks a variable optional, so the call raises
            // no error when the template lacks it.
            t.setVariable("INSTRUCTION", instruction);
            t.setVariable("INPUT_TYPE", "password");
            t.setVariable("PROMPT_TEXT", "Set your DaWeb Login Password for User \"admin\". (Note: DaWeb restart is required to apply change) ");
            t.setVariable("INPUT_NAME", "daPass");
            // Each value is passed through escapeHtml because it goes into an HTML attribute; a
            // quote in a stored value would otherwise end the attribute early.
            t.setVariable("INPUT_VALUE", escapeHtml(daPass));
            t.setVariable("INPUT_PATTERN", "", true);
            // Only the login password row is marked required; every later row resets REQUIRED to
            // "" so the browser does not demand them.
            t.setVariable("REQUIRED", "required", true);  //Required
            t.addBlock("options");
            t.setVariable("INPUT_TYPE", "email");
            t.setVariable("PROMPT_TEXT", "Set your MOS Username (e.g. user@company.com)");
            t.setVariable("INPUT_NAME", "mosID");
            t.setVariable("INPUT_VALUE", escapeHtml(mosID));
            t.setVariable("INPUT_PATTERN", "", true);
            t.setVariable("PLACEHOLDER", "user@company.com", true);
            t.setVariable("REQUIRED", "", true);  //None
            t.addBlock("options");
            t.setVariable("INPUT_TYPE", "password");
            t.setVariable("PROMPT_TEXT", "Set your MOS Password. (Note: This will persist your password in the DA Wallet)");
            t.setVariable("INPUT_NAME", "mosPass");
            t.setVariable("INPUT_VALUE", escapeHtml(mosPass));
            t.setVariable("INPUT_PATTERN", "", true);
            t.setVariable("PLACEHOLDER", "", true);
            t.setVariable("REQUIRED", "", true);  //None
            t.addBlock("options");
            t.setVariable("INPUT_TYPE", "text");
            t.setVariable("PROMPT_TEXT", "Enter your MOS CSI");
            t.setVariable("INPUT_NAME", "mosCSI");
            t.setVariable("INPUT_VALUE", escapeHtml(mosCSI));
            t.setVariable("INPUT_PATTERN", "", true);
            t.setVariable("PLACEHOLDER", "1234567", true);
            t.setVariable("REQUIRED", "", true);  //None
            t.addBlock("options");
            t.setVariable("INPUT_TYPE", "text");
            t.setVariable("PROMPT_TEXT", "Enter your MOS Country Code");
            t.setVariable("INPUT_NAME", "mosCsiCC");
            t.setVariable("INPUT_VALUE", escapeHtml(mosCsiCC));
            t.setVariable("INPUT_PATTERN", "", true);
            t.setVariable("PLACEHOLDER", "US", true);
            t.setVariable("REQUIRED", "", true);  //None
            t.addBlock("options");
            t.setVariable("INPUT_TYPE", "text");
            t.setVariable("PROMPT_TEXT", "Enter your http proxy server (e.g. proxy.company.com)");
            t.setVariable("INPUT_NAME", "proxy");
            t.setVariable("INPUT_VALUE", escapeHtml(proxyHost));
            t.setVariable("INPUT_PATTERN", "", true);
            t.setVariable("PLACEHOLDER", "proxy.company.com", true);
            t.setVariable("REQUIRED", "", true);  //None
            t.addBlock("options");
            // Input type "number" makes the browser restrict the port field, but the value is
            // still stored as the raw request string.
            t.setVariable("INPUT_TYPE", "number");
            t.setVariable("PROMPT_TEXT", "Enter your http proxy server port (e.g 80)");
            t.setVariable("INPUT_NAME", "port");
            t.setVariable("INPUT_VALUE", escapeHtml(proxyPort));
            t.setVariable("INPUT_PATTERN", "", true);
            t.setVariable("PLACEHOLDER", "80", true);
            t.setVariable("REQUIRED", "", true);  //None
            t.addBlock("options");
            t.setVariable("AUTOSUBMIT_JS", "", true);
            t.setVariable("DIV_TYPE", "std_inputs", true);
            t.setVariable("BUTTONS", buttons, true);
            t.setVariable("MODE", "setting", true);
            // The success message is set only after every store call above has returned, so an
            // IOException part way through skips it.
            if (postUpdate) {
                t.setVariable("DA_OUTPUT", "Setting Succesfully Updated.", true);
            } else {
                t.setVariable("DA_OUTPUT", "", true);
            }

        } catch (MalformedURLException eM) {
            // MalformedURLException is a subclass of IOException, so it must be caught first. Only
            // the method name of the top stack frame is logged, not the whole trace.
            logger.severe("Template File Error: " + eM.getMessage() + " with stack: " + eM.getStackTrace()[0].getMethodName());
        } catch (IOException eIO) {
            logger.severe("Template File Error: " + eIO.getMessage() + " with stack: " + eIO.getStackTrace()[0].getMethodName());
            // t is non-null only if the template was built before the failure. In that case the
            // error text goes into its DA_OUTPUT slot instead of replacing the page.
            if (t != null) {
                t.setVariable("DA_OUTPUT", "Unknown ERROR Occured.", true);
            }
        }
        // If no template was built, the plain error text follows the header in place of the form.
        sOutput = (t != null) ? t.generateOutput() : "Unknown ERROR Occured.";
        out.println(header + sOutput);
        out.println(output);
        // Closing the writer commits the response; nothing can be written to this request
        // afterwards.
        out.close();
    }

    /**
     * Renders the about template with the version string from DaAdminUtils.getDaVersion(false). It
     * reuses the settings page title in the header and ignores the postUpdate flag.
     */
    protected void helpAbout(HttpServletRequest request,
                             HttpServletResponse response, boolean postUpdate)
            throws ServletException, IOException {

        String sOutput = "";
        String output = "";
        String commandTitle = "About Enterprise Manager Diagnostic Assistant";
        String serviceStyle = "";
        String serviceName = "";
        MiniTemplator t = null;

        // PrintWriter Init
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter();
        constants.Debug("Help About CALLED:");

        String header = ServletUtilities.header(request, ServletUtilities.Tabs.NONE,
                "Diagnostic Assistant - Settings",
                headerContent, serviceStyle, serviceName);
        try {
            File file = new File(ServletUtilities.aboutPage);
            t = new MiniTemplator.Builder().build(file.toURI().toURL());
            t.setVariable("COMMAND_TITLE", commandTitle, true);
            t.setVariable("DATE", ServletUtilities.getShortDate());
            t.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
            t.setVariable("VERSION", new DaAdminUtils().getDaVersion(false), true);
            t.setVariable("AUTOSUBMIT_JS", "", true);
            t.setVariable("DIV_TYPE", "std_inputs", true);
        } catch (MalformedURLException eM) {
            logger.severe("Template File Error: " + eM.getMessage() + " with stack: " + eM.getStackTrace()[0].getMethodName());
        } catch (IOException eIO) {
            logger.severe("Template File Error: " + eIO.getMessage() + " with stack: " + eIO.getStackTrace()[0].getMethodName());
            if (t != null) {
                t.setVariable("DA_OUTPUT", "Unknown ERROR Occured.", true);
            }
        }
        // Uses the same fallback as the settings page: the header is followed by the template
        // output, or by the error text when the template failed to load.
        sOutput = (t != null) ? t.generateOutput() : "Unknown ERROR Occured.";
        out.println(header + sOutput);
        out.println(output);
        out.close();
    }

    /**
     * Also reached for any unrecognised frm_action. Unlike the other templated pages, it writes
     * the template output with no common header in front of it.
     */
    protected void helpPage(HttpServletRequest request,
                            HttpServletResponse response, boolean postUpdate)
            throws ServletException, IOException {

        String sOutput = "";
        String output = "";
        String commandTitle = "Diagnostic Assistant Help";
        MiniTemplator t = null;

        // PrintWriter Init
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter();
        constants.Debug("Help About CALLED:");

        try {
            File file = new File(ServletUtilities.helpPage);
            t = new MiniTemplator.Builder().build(file.toURI().toURL());
            t.setVariable("COMMAND_TITLE", commandTitle, true);
            t.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
            t.setVariable("AUTOSUBMIT_JS", "", true);
            t.setVariable("DIV_TYPE", "std_inputs", true);
        } catch (MalformedURLException eM) {
            logger.severe("Template File Path Error: " + eM.getMessage() + " with stack: " + eM.getStackTrace()[0].getMethodName());
        } catch (IOException eIO) {
            logger.severe("Template File Read Error: " + eIO.getMessage() + " with stack: " + eIO.getStackTrace()[0].getMethodName());
            if (t != null) {
                t.setVariable("DA_OUTPUT", "Unknown ERROR Occured.", true);
            }
        }

        sOutput = (t != null) ? t.generateOutput() : "Unknown ERROR Occured.";
        out.println(sOutput);
        out.println(output);
        out.close();
    }

    /**
     * Writes a complete static page, then flushes and closes the writer so the browser receives it
     * before the shutdown work starts. The work itself runs on a Timer thread with zero delay, so
     * this request returns normally.
     */
    protected void shutdownPage(HttpServletRequest request,
                                HttpServletResponse response, boolean postUpdate)
            throws ServletException, IOException {

      Timer timer = new Timer();

        // PrintWriter Init
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter();
        constants.Debug("Shutdown CALLED.");
        String xOut = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "h1 {text-align:center;}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<p>\n" +
                "<h1>Shutdown Completed. Please close your browser.</h1>\n" +
                "</body>\n" +
                "</html>";
        out.println(xOut);
        out.flush();
        out.close();

        System.out.println("ShutdownTask CALLED.");
        // ShutdownTask receives DaWebCli.gws. new Timer() starts a non-daemon thread that keeps
        // running after this method returns.
        timer.schedule(new ShutdownTask(DaWebCli.gws), 0);


    }

    /**
     * Writes the common header, lets ServletUtilities.dump write its content for this request and
     * response, then closes the page with ServletUtilities.endHtml().
     */
    protected void dump(HttpServletRequest request,
                        HttpServletResponse response, boolean postUpdate)
            throws ServletException, IOException {

        // PrintWriter Init
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter();
        constants.Debug("Help About CALLED:");

        out.println(ServletUtilities.header(request, ServletUtilities.Tabs.NONE,
                "Diagnostic Assistant - Dump",
                headerContent, "", ""));

        System.out.println("DUMPING ENV");

        // Runs between the header and endHtml so its output lands inside the page body; the writer
        // is closed only after endHtml has been printed.
        ServletUtilities.dump(response, request);


        out.println(ServletUtilities.endHtml());

        out.close();
    }


}
