/*
 * Serves the web UI's login page and checks the submitted password before it opens an
 * authenticated session. Every request enters through service, which records the context URL and
 * the request URL, then sends GET to doGet and any other method to doPost. doGet either logs the
 * user off or just renders the form through sendLoginForm. doPost calls login to compare the
 * password and, on success, replaces the session, stores the login attributes and redirects. The
 * contextUrl field is shared state: service sets it and sendLoginForm reads it, so the form must
 * be rendered after service has run.
 */
package oracle.sysman.da.web.controller;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.web.utils.MiniTemplator;
import oracle.sysman.da.web.utils.ServletUtilities;

public class LoginServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(LoginServlet.class.getName());

    /**
     * Overwritten by service on every request and read by sendLoginForm, so the form shows the
     * context URL of the latest request to pass through service; "localhost" applies only until
     * the first request arrives.
     */
    private PropertiesManager propertiesManager = null;
    private Constants constants = new Constants();
    private String contextUrl = "localhost";

    public LoginServlet() {
        // Default CTOR
        String DA_VERSION = "2.12.44";
        // Obtained once per servlet instance and then read by sendLoginForm, doPost, getUserId and
        // login for stored properties.
        propertiesManager = PropertiesManager.getInstance();
        constants.setDebugOn(); // DEBUG

    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Replaces the standard HttpServlet dispatch, so only GET and the catch-all POST path are
     * handled here.
     */
    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        logger.finer("--Begin LoginServlet.service req=" + req.getParameterMap());
        String startUpPass = "";
        try {
            contextUrl = ServletUtilities.getContextUrl(req);
            startUpPass = getServletContext().getInitParameter("loginPWD");
            logger.finer("service PARAMS:" + (StringUtils.notEmpty(startUpPass) ? "****" : ""));
            req.setAttribute("origin", req.getRequestURL());
            String servletURI = req.getRequestURI();
            // doPost sets this to "true" and logoff blanks it; here a non-empty value only prints
            // a message, and the request still goes on to the form or the password check.
            String userPass = (String) req.getSession().getAttribute("isValidLogin");
            if (StringUtils.notEmpty(userPass)) {
                // Already Logged in
                System.out.println("Already Logged in!");
            }
            String method = req.getMethod();

            logger.finer("CALLED: " + servletURI);
            // Every non-GET method, such as HEAD or PUT, is treated as a login submission.
            if ("GET".equals(method)) {
                doGet(req, resp);
            } else {
                doPost(req, resp);
            }
        } catch (Exception eS) {
            eS.printStackTrace();
            logger.log(Level.SEVERE, "LoginServlet service: ", eS);
        }
    }

    /**
     * Fills the login template with the user id, the context URL, the local host name and a
     * message, writes it as UTF-8 HTML and closes the writer, so callers must not write to the
     * response afterward.
     */
    private void sendLoginForm(HttpServletRequest req, HttpServletResponse resp,
                               String withErrMsg) throws ServletException, IOException {
        String sOutput = "";
        String output = "";
        PrintWriter out = null;
        resp.setContentType("text/html; charset=utf-8");
        out = resp.getWriter();
        logger.finer("--Begin sendLoginForm req=" + resp.toString() + " withErrorMessage=" + withErrMsg);
        String errorMsg1 = "";
        try {
            String countDown = getServletContext().getInitParameter("countdown");
            String webPass = "auto";
            String userId = "admin";
            System.out.println("propertiesManager to string:" + propertiesManager.toString());
            System.out.println("DA_DEBUG?:" + propertiesManager.getProperty("DA_DEBUG"));
            System.out.println("RURL?:" + contextUrl);
            System.out.println("contextUrl?:" + ServletUtilities.getContextUrl(req));

            String update_disk_usage = propertiesManager.getProperty("update_disk_usage");
            System.out.println("update_disk_usage:" + update_disk_usage);
            System.out.println("Get header Names:" + req.getHeaderNames());


            String host = InetAddress.getLocalHost().getCanonicalHostName();


                // A caller's message wins; an empty one shows the auto-shutdown note built from
                // the "countdown" init parameter.
                if (StringUtils.notEmpty(withErrMsg)) {
                    errorMsg1 = withErrMsg;
                } else {
                errorMsg1 = "Note: <span style=\"color:black;font-weight:bold;\">DA WebUI will auto-shutdown at:<br>" +
                        countDown + "</span>";
                }

                File f = new File(ServletUtilities.loginPage);
                MiniTemplator t = new MiniTemplator.Builder().build(f.toURI().toURL());

                t.setVariable("USERID", getUserId(), true);
                // webPass is fixed to "auto" just above, so WEBPASS is always set.
                if (StringUtils.notEmpty(webPass) && webPass.equals("auto")) {
                    t.setVariable("WEBPASS", webPass, true);
                }
                t.setVariable("RURL", contextUrl, true);
                t.setVariable("HOST", host, true);
                t.setVariable("ERROR_MSG", errorMsg1, true);
                sOutput = t.generateOutput();

        } catch (Exception eS) {
            logger.log(Level.SEVERE, "LoginServlet sendLoginForm: ", eS);
           eS.printStackTrace();
        }
        output = sOutput;
        out.println(output);
        out.close();
    }


    /**
     * Any non-empty frm_action value logs off, not only a particular one; without it the plain
     * form is shown.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // To LOGIN..
        String logoff = req.getParameter("frm_action");
        logger.finer("--Begin doGet req=" + resp.toString() + " action=" + logoff);

        if (StringUtils.notEmpty(logoff)) {
            // getSession(true) creates a session when none exists, so invalidate always has one to
            // end; the attributes are blanked before the session is invalidated.
            req.getSession(true).setAttribute("isValidLogin", "");
            req.getSession(true).setAttribute("daUser", "");
            req.getSession(true).invalidate();
            this.sendLoginForm(req, resp, "Connection closed. Logout Successful!");
        } else {
            sendLoginForm(req, resp, "");
        }
    }

    /**
     * Checks the password from the "password" parameter. On success it redirects to the saved
     * origin, or to the active menus page when there is none; on failure it re-renders the form
     * with an error.
     */
    public void doPost(HttpServletRequest req,
                       HttpServletResponse res)
            throws ServletException, IOException {
        String hostname = req.getParameter("host");
        String uname = req.getParameter("name");
        String uPass = req.getParameter("password");
        String countDown = getServletContext().getInitParameter("countdown");
        logger.finer("HOST:" + hostname);
        logger.finer("USER:" + uname);
        logger.finer("COUNTDOWN:" + countDown);
        logger.finer("--Begin doPost req=" + res.toString() + " password=****");

        try {
            // The submitted "name" is only logged; both the check and the session always use
            // "admin".
            String startUpUser = "admin";

            if (login(hostname, startUpUser, uPass)) {
                logger.finer("SUCCESS");
                // The old session is discarded and a new one is created, so the logged-in state
                // gets a fresh session, and only "origin" carries across.
                HttpSession oldSess = req.getSession(false);
                String origin = null;
                if (oldSess != null) {
                    origin = (String) oldSess.getAttribute("origin");
                    oldSess.invalidate();
                }
                HttpSession daSess = req.getSession(true);
                if (origin != null) {
                    daSess.setAttribute("origin", origin);
                }
                daSess.setAttribute("isValidLogin", "true");
                daSess.setAttribute("daUser", startUpUser);
                daSess.setAttribute("host", hostname);
                daSess.setAttribute("da_home", propertiesManager.DA_HOME);
                daSess.setAttribute("da_output", propertiesManager.DA_OUTPUT);
                daSess.setAttribute("countdown", countDown);
                String fromPage = (String) daSess.getAttribute("origin");   // Route to the Intended Page...
                if (StringUtils.isEmpty(fromPage)) {
                    res.sendRedirect("menu?frm_action=active_menus");
                } else {
                    logger.finer("REDIRECTED:" + fromPage);
                    res.sendRedirect(fromPage);
                }
            } else {

                this.sendLoginForm(req, res, "Login failed. Please try again.<BR>");

            }
        } catch (Exception eS) {
            logger.log(Level.SEVERE, "LoginServlet doPost: ", eS);
        }
    }

    /**
     * Precedence is the web.userid property, then the loginID init parameter, then "admin". For
     * example, with no property and loginID "ops", the result is "ops"; with neither, it is
     * "admin".
     */
    String getUserId() {
        String startUpUser = getServletContext().getInitParameter("loginID");
        logger.finer("getUserId startUpUser:" + startUpUser);
        String propUserID = propertiesManager.getProperty("web.userid");

        if (StringUtils.notEmpty(propUserID)) {
            startUpUser = propUserID;
        }

        if (StringUtils.isEmpty(startUpUser)) {
            startUpUser = "admin";
        }

        return startUpUser;
    }

    /**
     * The hostname and username arguments are not consulted. A non-empty DA.web.password property
     * overrides the loginPWD init parameter. If both are absent, startUpPass is null and equals
     * throws, and doPost's catch logs the exception.
     */
    boolean login(String hostname, String username, String password) {
        String startUpPass = "";

        startUpPass = getServletContext().getInitParameter("loginPWD");
        String propUserPass = propertiesManager.getProperty("DA.web.password");

        logger.finer("login startUpPass:**** getProp PASS:**** Form PASS:****");
        if (StringUtils.notEmpty(propUserPass)) {
            startUpPass = propUserPass;
        }

        logger.info("login passwd, statUpPass: ****, ****");
        if (startUpPass.equals(password)) {
            return true;
        }
        return false;
    }
}
