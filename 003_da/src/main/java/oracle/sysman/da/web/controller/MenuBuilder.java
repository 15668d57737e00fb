/*
 * Serves the menu builder pages that list, create and edit XML menu files made of menus, commands
 * and categories. service() splits GET from POST. GET actions in doGet resolve the requested file
 * and copy it into DA_HOME/output/menus. They then either rewrite that copy line by line or render
 * an edit page from a MiniTemplator template. POST actions in doPost pass edits to XmlUtils,
 * reparse the file with setMenuObj and render the page again. The static menuObj holds the file
 * parsed last, and every edit page reads its tree, menus and commands from it; the directory
 * fields set in init() and the shared errList are read by all later requests.
 */
package oracle.sysman.da.web.controller;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.DaCliMenuUtil;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.XmlUtils;
import oracle.sysman.da.web.utils.DaMenuUtils;
import oracle.sysman.da.web.utils.MiniTemplator;
import oracle.sysman.da.web.utils.ServletUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// *************************************************************** //
//
// MenuBuilder - Menu Builder Page
//
// *************************************************************** //
// Without frm_action: shows the file selection UI for the default
// and the custom menu files.
// With frm_action: runs the edit/view action for the menu file,
// its menus, commands and categories.
// *************************************************************** //

public class MenuBuilder extends HttpServlet {

    /**
     * service() counts request parameters into a local variable of the same name, so this static
     * field is not the count used for dispatch.
     */
    private static int argCount = 0;
    /**
     * service() and doGet() work with a local variable and a parameter of the same name, not with
     * this static field.
     */
    private static String frmAction = "";
    /**
     * Set to null at the start of every request in service() and filled from the cmd parameter on
     * GET requests. Being static, it holds whatever the most recent request on any thread put
     * there.
     */
    private static String command = "";
    /**
     * Platform separator used in doGet when testing whether a requested menu path begins with
     * output or menus.
     */
    private static String fileSeparator = File.separator;

    /**
     * Captured once when the class is loaded; showTimes() subtracts it from the current time to
     * report how long the servlet has been running.
     */
    private static long startTime = System.currentTimeMillis();
    /**
     * addError() writes every reported failure to this logger at SEVERE level, with the exception
     * attached.
     */
    private static final Logger logger = Logger.getLogger("MenuBuilder");
    /**
     * Set in init() from PropertiesManager.getInstance(). Its active menu list gives the extra
     * rows on the builder page, and it also gives the names that downloadMenu() may read from the
     * working directory.
     */
    private static PropertiesManager propertiesManager = null;
    /**
     * Passed as the user name to the page headers and message pages that doGet builds for
     * show_file, dump, details and the feature overview.
     */
    public static String user_name = "";
    public static String access_level = "full";
    public static boolean SECURITY_OFF = true;
    /**
     * Set by getMenusDir() to the process working directory when menusDir has not been chosen yet.
     */
    public static java.io.File cwd;
    /**
     * port and machine are static and are overwritten from the request's server port and name at
     * the start of every request in service().
     */
    public static String port = "";
    public static String machine = "";
    public static String menuParseError = "";
    /**
     * Directory of default menu files. setMenusDir() chooses it during init(),
     * showCreateMenuPage() resets it to DA_HOME/menus, and downloadMenu() and showBuilderPage()
     * read the field directly.
     */
    private static File menusDir = null;
    /**
     * DA_HOME/output/menus, which holds the working copies of menu files that the edit pages,
     * addMenuMaps() and the prompt and argument readers open.
     */
    private static File editMenusDir = null;
    /**
     * edit_command.update in doGet matches this value against menu_name lines to find the menu
     * that receives the new command's menu_map entry.
     */
    public static String lastMenu = "";
    public static String userName = "";
    /**
     * Parsed form of the menu file passed to setMenuObj() most recently. It is shared by all
     * requests, so the latest load decides what the next edit page shows.
     */
    public static DaCliMenuObj menuObj = null;
    private static ErrorObj errorObj = new ErrorObj();
    /**
     * Static list that addError() appends to and getErrList() hands out; nothing in this class
     * removes entries from it.
     */
    private static ArrayList errList = new ArrayList();
    /**
     * Instance used here for its Debug() calls; DA_HOME is read statically from Constants.
     */
    Constants constants = new Constants();

    /**
     * Get The Menus Directory Path
     */
    protected File getMenusDir() {
        File dir = null;
        // Once init() has run setMenusDir(), menusDir is set, and the else branch returns it
        // unchanged.
        if (menusDir == null) {
            // menus dir is DA_HOME/menus; if not readable, use cwd + menus
            cwd = new java.io.File(".");
            constants.Debug("*) WORKING DIR: " + cwd.getAbsolutePath());
            // DA_HOME/menus is stored in the shared field. When that directory is unreadable, the
            // fallback under the working directory goes only into the local result and is not
            // stored.
            menusDir = new java.io.File(Constants.DA_HOME + File.separator + "menus");
            if (!menusDir.canRead()) {
                dir = new java.io.File(cwd.getAbsolutePath() + File.separator + "menus");
            }
        } else {
            dir = menusDir;
        }

        return dir;
    }

    /** 
     * set The Menus Directory Path 
     */
    protected void setMenusDir(String menuDirPath) {
        File workingDir = new java.io.File(".");

        // A blank path keeps "." as the base. Example: with "/tmp/da" and an unreadable
        // DA_HOME/menus, menusDir becomes /tmp/da/menus; with "" it becomes ./menus resolved
        // against the working directory.
        if (StringUtils.notEmpty(menuDirPath)) {
            workingDir = new java.io.File(menuDirPath);
        }
        constants.Debug("*) WORKING DIR: " + workingDir.getAbsolutePath());

        menusDir = new java.io.File(Constants.DA_HOME + File.separator + "menus");
        if (!menusDir.canRead()) {
            // Fall back to the menus dir under the working dir
            menusDir = new java.io.File(workingDir.getAbsolutePath() + File.separator + "menus");
        }

    }

    /**
     * Get The Edit Menus Directory Path
     */
    protected File getEditMenusDir() {
        Object dir = null;
        File dirFile = null;
        // The directory is set up lazily on first use; after that both branches return the same
        // shared editMenusDir.
        if (editMenusDir == null) {
            setEditMenusDir();
            dirFile = editMenusDir;
        } else {
            dirFile = editMenusDir;
        }

        return dirFile;
    }

    /**
     * Set The Edit Menus Directory Path
     */
    protected void setEditMenusDir() {
        // The field is assigned before any check, so the path is set even when the directory
        // cannot be created.
        editMenusDir = new java.io.File(Constants.DA_HOME + File.separator + "output" + File.separator + "menus");

        try {
            // Create the Edit Menus Dir 
            if (!editMenusDir.exists()) {
                // File.mkdir() creates only the last path element, so DA_HOME/output must already
                // exist for menus to be made under it. A false result is only printed, and nothing
                // is added to errList.
                if (editMenusDir.mkdir()) {
                    System.out.println("Directory is created!");
                } else {
                    System.out.println("Failed to create directory!");
                }
            }

        } catch (Exception ex) {
            // mkdir and exists report failure by return value, so this catch only sees runtime
            // errors such as a SecurityException thrown by them.
            constants.Debug("*)EDIT DIR ERROR : " + ex.getMessage());

            addError("DA_00003", new Object[] { "setEditMenusDir" }, null, null, ex, false);

        }
    }

    /**
     *Set Menu OBJ 
     */
    protected void setMenuObj(File menu_xml_file) {
        DaCliMenuObj menuObj = null;
        try {
            // DaCliMenuObj parses the file given by its absolute path; callers pass the edit copy,
            // or the file just written by XmlUtils.
            menuObj = new DaCliMenuObj(menu_xml_file.getAbsolutePath());

        } catch (Exception e) {
            // A parse failure is recorded in errList, and null is then stored in the shared
            // menuObj, replacing the file loaded before.
            addError("DA_00003", new Object[] { "setMenuObj" }, null, null, e, false);
        }

        MenuBuilder.menuObj = menuObj;

    }

    /**
     * Get Menu OBJ
     */
    protected static DaCliMenuObj getMenuObj() {

        // Returns the shared object without checks; the edit pages call it several times per
        // render and expect the file they last loaded.
        return menuObj;
    }

    /**
     * Init()
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Runs once before any request. The directory fields set below are what the getters,
        // downloadMenu() and showBuilderPage() rely on.
        super.init(config);

        // The properties manager is kept in a static field so that showBuilderPage() and
        // downloadMenu() can read its active menu list.
        MenuBuilder.propertiesManager = PropertiesManager.getInstance();

        // An empty argument makes the fallback for an unreadable DA_HOME/menus the menus folder
        // under the process working directory.
        setMenusDir("");
        // Creates DA_HOME/output/menus when it is missing, so doGet has a place to put edit
        // copies.
        setEditMenusDir();

    }

    /**
     * add a error to the ArrayList
     */
    private void addError(String errText, Object[] errArgs, String infoText, Object[] infoArgs, Exception e, Boolean showError) {
        // errText is a message code such as DA_00003 and errArgs its arguments. The readable
        // message comes from ErrorObj.getErrorMessage, and infoText is an optional second code.
        constants.Debug("--BEGIN addError code=" + errText + " errorCause=" + infoText + " showError=" + showError);

        String errorMessage = ErrorObj.getErrorMessage(errText, errArgs);
        String infoMessage = ErrorObj.getErrorMessage(infoText, infoText);

        // A non-empty info message selects the addErrorEvent overload that also records the info
        // code and arguments; otherwise only the code, its arguments and the exception are stored
        // in errList.
        if ((StringUtils.notEmpty(infoMessage))) {
            errorObj.addErrorEvent(errList, errText, errArgs, infoText, infoArgs, null, null, e);
        } else {
            errorObj.addErrorEvent(errList, errText, errArgs, e);
        }
        // showError also echoes the code and both messages to standard output. The log entry below
        // is written in every case, at SEVERE with the exception attached.
        if (showError) {
            System.out.println(errText + ":" + errorMessage + "\n" + infoMessage);
        }
        logger.log(Level.SEVERE, errText + ":" + errorMessage, e);
    } // end AddErrors

    /**
     * getErrList()
     */
    public ArrayList<ErrorObj> getErrList() {
        // Returns the static list itself, so a caller sees the errors recorded by every request
        // since the class was loaded.
        return errList;
    }

    /**
     * Main service() Method that dispatches GET requests to doGet() and POST requests to doPost()
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Reset command
        command = null;
        // Both values are static, so two requests running at once overwrite each other's port and
        // machine.
        port = request.getServerPort() + "";
        machine = request.getServerName();

        // Get parameters from the request
        int argCount = ServletUtilities.getParmCount(request);

        // Get the method Requested
        String method = request.getMethod();

        // Get the action Requested
        String frmAction = request.getParameter("frm_action");

        // Only GET is tested by name; every other method, HEAD included, goes down the POST
        // branch.
        if (("GET".equals(method))) {

            constants.Debug("service(): GET frm_action=" + frmAction + " parm_count=" + argCount);

            // With no frm_action the file listing page is written first. frmAction then becomes
            // edit, so that the doGet call below, when the request has any counted parameter,
            // dispatches to the edit branch.
            if (StringUtils.isEmpty(frmAction)) {

                constants.Debug("service(): EMPTY frm_action=" + frmAction + " Setting Default to edit");
                frmAction = "edit";

                // Show Main File Listing First
                showBuilderPage(request, response);
            }

            // cmd goes only into the static command field; doGet does not receive it.
            if (request.getParameter("cmd") != null) {
                command = request.getParameter("cmd");
                constants.Debug("service(): ### cmd=" + command);
            }

            // The count from ServletUtilities.getParmCount must be at least 1 for doGet to run. A
            // GET with none gets the invalid-access message page instead, which shows the count
            // received.
            if (argCount >= 1) {
                // Process GET time request
                doGet(request, response, frmAction);

            } else {

                constants.Debug("service(): ERROR, wrong args, calling MenuBuilder.messagePage");
                ServletUtilities.messagePage(request, response, "Invalid access request", "<P><I>You submited " + argCount
                        + " args, and requires at least 1 arg</I>", "center");
            }

        }

        // POST REQUEST
        else {
            constants.Debug("service(): POST frm_action=" + frmAction);

            // A POST whose parameter count is 0 falls through, and nothing is written to the
            // response.
            if (argCount >= 1) {
                // Process POST time request
                doPost(request, response, frmAction);

            }

        } // end else is POST

    }

    /**
     * POST doPost()
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response, String frmAction) throws ServletException, IOException {

        // The branch is chosen from the frm_action request parameter read again here; the
        // frmAction argument passed in by service() is not read.
        String actionName = request.getParameter("frm_action");

        if (StringUtils.isEmpty(actionName)) {
            // No action falls back to the GET edit flow, which shows the builder listing when the
            // request names no menu file.
            doGet(request, response, "edit");
        }
        // Show the Save Main Menu
        else if (actionName.equals("edit_non_main_menu") || actionName.equals("edit_main_menu")) {
            // edit_menuAction carries the value of the button pressed. editMenu() and
            // editMainMenu() put those values (edit_SaveMenu, edit_DeleteMenu, edit_DuplicateMenu,
            // editMain_SaveMenu, editMain_DuplicateMenu) in their BUTTONS markup.
            String menutag_action = request.getParameter("edit_menuAction");

            if ("edit_SaveMenu".equalsIgnoreCase(menutag_action)) {
                saveMenu(request, response);
            } else if ("edit_DeleteMenu".equalsIgnoreCase(menutag_action)) {
                System.out.println("Came to delete menu");
                // The menu actions build the target from the form fields p_new_menu_dir and
                // p_menu_file, not from getEditMenusDir().
                String menuFile =
                    request.getParameter("p_new_menu_dir") + File.separator + request.getParameter("p_menu_file");
                try {
                    // XmlUtils removes the named menu and the file is parsed again into menuObj.
                    // The main menu page follows, since the deleted menu can no longer be shown;
                    // mode DELETE keeps that page's default instruction.
                    XmlUtils.deleteMenuFromMenus(menuFile, request.getParameter("p_menu_name"));
                    setMenuObj(new java.io.File(menuFile));
                    editMainMenu(request, response, request.getParameter("p_menu_file").toString(), "DELETE");
                } catch (TransformerConfigurationException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_non_main_menu" }, null, null, e, false);
                } catch (TransformerException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_non_main_menu" }, null, null, e, false);
                } catch (ServletException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_non_main_menu" }, null, null, e, false);
                } catch (IOException e) {
                    // Of these four failures, only the IOException one also prints to standard
                    // output.
                    addError("DA_00003", new Object[] { "doPost.edit_non_main_menu" }, null, null, e, true);
                    
                }
            } else if ("edit_DuplicateMenu".equalsIgnoreCase(menutag_action)) {
                String menuFile =
                    request.getParameter("p_new_menu_dir") + File.separator + request.getParameter("p_menu_file");
                try {
                    // The page then opens the menu named p_menu_name plus _COPY, e.g. diag becomes
                    // diag_COPY, so the copy must exist under that name for editMenu to find it.
                    XmlUtils.duplicateMenu(menuFile, request.getParameter("p_menu_name"));
                    setMenuObj(new java.io.File(menuFile));
                    editMenu(request, response, request.getParameter("p_menu_file").toString(),
                             request.getParameter("p_menu_name") + "_COPY", "DUPLICATE");
                } catch (TransformerConfigurationException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_DuplicateMenu" }, null, null, e, false);
                } catch (TransformerException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_DuplicateMenu" }, null, null, e, false);
                }
            } else if ("editMain_DuplicateMenu".equalsIgnoreCase(menutag_action)) {
                String menuFile =
                    request.getParameter("p_new_menu_dir") + File.separator + request.getParameter("p_menu_file");
                try {
                    XmlUtils.duplicateMenu(menuFile, request.getParameter("p_menu_name"));
                    setMenuObj(new java.io.File(menuFile));
                    // Duplicating from the main menu page returns to the main menu page instead of
                    // opening the copy.
                    editMainMenu(request, response, request.getParameter("p_menu_file").toString(), "DUPLICATE");
                } catch (TransformerConfigurationException e) {
                    addError("DA_00003", new Object[] { "doPost.editMain_DuplicateMenu" }, null, null, e, false);
                } catch (TransformerException e) {
                    addError("DA_00003", new Object[] { "doPost.editMain_DuplicateMenu" }, null, null, e, false);
                }
            } else if ("edit_createCommand".equalsIgnoreCase(menutag_action)) {
                // Creating a command is not handled here
            } else if ("editMain_SaveMenu".equalsIgnoreCase(menutag_action)) {
                // saveMainMenu() checks the map fields, writes the menu and renders the main menu
                // page itself.
                saveMainMenu(request, response);
            }

        } else if (actionName.equals("command_action")) {
            // Command edit pages submit edit_commandAction from the buttons built in
            // editCommand(). Unlike the menu actions, these resolve p_menu_file inside
            // getEditMenusDir().
            String cmdtag_action = request.getParameter("edit_commandAction");
            if ("edit_duplicateCommand".equalsIgnoreCase(cmdtag_action)) {
                String menuFile =
                    getEditMenusDir() + File.separator + request.getParameter("p_menu_file");
                try {
                    // The command is looked up by the name in p_command_menu.
                    XmlUtils.duplicateCommand(menuFile, request.getParameter("p_command_menu"));
                    setMenuObj(new java.io.File(menuFile));
                    // The duplicate is opened under p_command_menu plus _COPY, e.g. ping becomes
                    // ping_COPY, in DUPLICATE mode, which shows a success message only when the
                    // file validates.
                    editCommand(request, response, request.getParameter("p_menu_file"),
                                request.getParameter("p_command_menu") + "_COPY", "DUPLICATE");
                } catch (TransformerConfigurationException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_duplicateCommand" }, null, null, e, false);
                } catch (TransformerException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_duplicateCommand" }, null, null, e, false);
                }

            } else if ("edit_deleteCommand".equalsIgnoreCase(cmdtag_action)) {
                String menuFile =
                    getEditMenusDir() + File.separator + request.getParameter("p_menu_file");
                try {
                    // After the command is removed the main menu page is shown. editMainMenu()
                    // treats mode DELETECOMMAND like its default and shows the usual instruction.
                    XmlUtils.deleteCommandFromMenus(menuFile, request.getParameter("p_command_menu"));
                    setMenuObj(new java.io.File(menuFile));
                    editMainMenu(request, response, request.getParameter("p_menu_file").toString(), "DELETECOMMAND");
                } catch (TransformerConfigurationException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_deleteCommand" }, null, null, e, false);
                } catch (TransformerException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_deleteCommand" }, null, null, e, false);
                }
            } else if ("edit_saveCommand".equalsIgnoreCase(cmdtag_action)) {
                String menuFile =
                    getEditMenusDir() + File.separator + request.getParameter("p_menu_file");
                try {
                    // saveCommand reads the edited fields from the request itself. The page then
                    // reopens the command under the name now in p_command_menu, in SAVE mode.
                    XmlUtils.saveCommand(request, menuFile, request.getParameter("p_command_menu"));
                    setMenuObj(new java.io.File(menuFile));
                    editCommand(request, response, request.getParameter("p_menu_file"), request.getParameter("p_command_menu"),
                                "SAVE");
                } catch (TransformerConfigurationException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_saveCommand" }, null, null, e, false);
                } catch (TransformerException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_saveCommand" }, null, null, e, false);
                } catch (SAXException e) {
                    addError("DA_00003", new Object[] { "doPost.edit_saveCommand" }, null, null, e, false);
                }
            }
        } else if (actionName.equals("add_cat_frm_popup")) {
            try {
                // The add_*_frm_popup actions only write the XML and reparse the file into
                // menuObj; no page body is written for them here.
                createCategory(request);
            } catch (TransformerConfigurationException e) {
                addError("DA_00003", new Object[] { "doPost.add_cat_frm_popup" }, null, null, e, false);
            }  catch (TransformerException e) {
                addError("DA_00003", new Object[] { "doPost.add_cat_frm_popup" }, null, null, e, false);
            } catch (SAXException e) {
                addError("DA_00003", new Object[] { "doPost.add_cat_frm_popup" }, null, null, e, false);
            }
        } else if (actionName.equals("add_menu_frm_popup")) {
            try {
                createMenu(request);
            } catch (TransformerConfigurationException e) {
                addError("DA_00003", new Object[] { "doPost.add_menu_frm_popup" }, null, null, e, false);
            } catch (TransformerException e) {
                addError("DA_00003", new Object[] { "doPost.add_menu_frm_popup" }, null, null, e, false);
            } catch (SAXException e) {
                addError("DA_00003", new Object[] { "doPost.add_menu_frm_popup" }, null, null, e, false);
            }
        } else if (actionName.equals("add_command_frm_popup")) {
            try {
                createCommand(request);
            } catch (TransformerConfigurationException e) {
            } catch (TransformerException e) {
                addError("DA_00003", new Object[] { "doPost.add_command_frm_popup" }, null, null, e, false);
            } catch (SAXException e) {
                addError("DA_00003", new Object[] { "doPost.add_command_frm_popup" }, null, null, e, false);
            }
        } else if (actionName.equals("new_menu")) {
            // saveNewMainMenu() copies the chosen template file into the edit dir and opens it on
            // the main menu page.
            saveNewMainMenu(request, response);
        } else if (actionName.equals("edit_Categories")) {
            String cat_tag_action = request.getParameter("edit_CatAction");
            // The category page buttons built in editCategory() send edit_CatAction as deleteCat
            // or editCat.
            if ("deleteCat".equalsIgnoreCase(cat_tag_action)) {   
                // The file change runs first and editCategory then renders the result.
                // deleteCategory and saveCategory do not reparse menuObj, so the tree shows the
                // object loaded before, while the category list is read again from the file.
                deleteCategory(request, response);
                editCategory(request, response, request.getParameter("p_menu_file"), "DELETE");
            } else if ("editCat".equalsIgnoreCase(cat_tag_action))
            {
                saveCategory(request, response);
                editCategory(request, response, request.getParameter("p_menu_file"), "SAVE");
            }
        }

    } // end doPost()

    /**
     * GET doGet()
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response, String frmAction) throws ServletException, IOException {
        try {
            // new_menu returns before the writer is opened and before any file is resolved or
            // copied.
            if (frmAction.equals("new_menu")) {
                showCreateMenuPage(request, response);
                return;
            }
            PrintWriter out = response.getWriter();
            long startTimeMS = System.currentTimeMillis();
            response.setContentType("text/html; charset=utf-8");

            // Selected menu or command from the request
            String command_menu = request.getParameter("p_command_menu");
            // A missing selection becomes "", which the edit branch below treats as the main menu.
            if (StringUtils.isEmpty(command_menu)) {
                command_menu = "";
            }

            // Get the Requested Menu File
            int fileExists = 0;

            String menu_file = request.getParameter("p_menu_file");
            // Values shorter than two characters count as no file, e.g. "x" becomes "", which
            // sends the edit action to the file listing.
            if (menu_file == null || menu_file.length() < 2) {
                menu_file = "";
            }

            String header_title = "";
            String header_name = "";

            constants.Debug("RECEIVED:" + menu_file);

            // Resolve the menu file: output/ and menus/ paths are under DA_HOME,
            // plugin menu files are copied into the edit menus dir, all others are in the menus dir.
            String file_to_edit = "";
            // Example: menus/foo.xml becomes DA_HOME/menus/foo.xml. A path containing plugins,
            // such as /opt/plugins/p/bar.xml, is copied into the edit dir as bar.xml. A plain
            // foo.xml becomes menusDir/foo.xml.
            if (menu_file.startsWith("output" + fileSeparator) || menu_file.startsWith("menus" + fileSeparator)) {
                file_to_edit = Constants.DA_HOME + fileSeparator + menu_file.trim();
            } else if (menu_file.contains("plugins")) {
                // Copy the plugin menu file into the edit menus dir
                file_to_edit = getEditMenusDir() + File.separator + new java.io.File(menu_file).getName();

                // Runs on every request that names a plugin file, so the edit copy is replaced
                // with the plugin file's current content each time.
                FileUtils.copyFile(menu_file, file_to_edit);
            } else {
                file_to_edit = getMenusDir() + File.separator + menu_file;
            }

            constants.Debug("doGet MENU FILE CONVERTED:" + file_to_edit);

            File critical_file = null;
            // The working copy is always the edit dir plus the base name of the requested path,
            // whichever branch resolved file_to_edit; menus/foo.xml and foo.xml both map to
            // DA_HOME/output/menus/foo.xml.
            String critical_file_path = getEditMenusDir() + File.separator + new java.io.File(menu_file).getName();
            critical_file = new java.io.File(critical_file_path);
            constants.Debug("Copied MENU FILE:" + critical_file_path);

            // For downloads this seeding step is skipped. Other actions copy file_to_edit only
            // when no copy exists yet, so edits already made to the copy are kept and later
            // changes to the source are not picked up.
            if (!frmAction.equals("download")) {
                try {
                    if (!critical_file.exists()) {
                        critical_file_path = getEditMenusDir() + File.separator + new java.io.File(menu_file).getName();
                        FileUtils.copyFile(file_to_edit, critical_file_path);
                    }
                } catch (IOException e) {
                    // A failed copy is printed and recorded; the code below then finds no copy and
                    // does not load menuObj.
                    addError("DA_00003", new Object[] { "Failed to create File!" }, null, null, e, true);
                }
            }
            // When the copy exists it is parsed into the shared menuObj before dispatch. When it
            // does not, menuObj keeps whatever an earlier request loaded.
            if (critical_file.exists()) {
                constants.Debug("*) OK: Can read menu_xml_file: " + critical_file.getAbsolutePath());
                setMenuObj(critical_file);
                fileExists = 1;
            } else {
                constants.Debug("*doGet) ERROR: Can not read menu_xml_file: " + file_to_edit);
                fileExists = 0;
            }

            constants.Debug("IN doGet(): ### action=" + frmAction + ", Param Count=" + argCount);

            constants.Debug("Before IF userAction.equals:" + frmAction);

            // Deletes a menu by editing lines of the edit copy, not through XmlUtils. The menu
            // name comes from p_command_menu, and the other two fields are read but not written
            // anywhere.
            if (frmAction.equals("edit_menu.delete")) {
                String menu_name = request.getParameter("p_command_menu");
                String command_title = request.getParameter("p_menu_name");
                if (StringUtils.isEmpty(command_title)) {
                    command_title = "";
                }
                String command_descr = request.getParameter("p_menu_title");
                if (StringUtils.isEmpty(command_descr)) {
                    command_descr = "";
                }
                // Request values and paths are HTML-escaped before being echoed into the page.
                out.println("<br />Delete Menu: " + escapeHtml(menu_name) + " from file: " + escapeHtml(critical_file.getAbsolutePath()));

                // If exists, then run delete on the menu
                if (menu_name != null && menu_name.length() > 1 && critical_file.canRead()) {
                    out.println("<br /><b>Deleted menu: </b> " + escapeHtml(menu_name) + " from file: " + escapeHtml(critical_file.getAbsolutePath()));

                    int found = 0;

                    // Read and loop through source file
                    ArrayList inputFile = null;
                    try {
                        inputFile = OsUtils.readFileLines(critical_file.getAbsolutePath());
                    } catch (Exception e) {
                        addError("DA_00003", new Object[] { "Failed to create File!" }, null, null, e, false);
                    }

                    int startLine = 0;
                    int endLine = 0;

                    // LOOP and try to find the record to delete
                    for (int i = 0; i < inputFile.size(); i++) {

                        if (inputFile.get(i).toString().indexOf("menu_name>" + menu_name + "<") >= 0) {
                            found = 1;
                            startLine = i - 1;
                        } else if (inputFile.get(i).toString().indexOf("</menu>") >= 0 && found != 0) {
                            endLine = i + 1;
                            break;
                        }

                    } // next i file line

                    if (startLine > 10 && endLine > startLine && ((endLine - startLine) > 5)) { // Paranoid

                        System.out.println("Write all lines from 0 to " + startLine + " and after: " + endLine);
                        StringBuffer newFileSb = new StringBuffer();
                        int cnt = 0;
                        boolean okToWrite = true;
                        for (int i = 0; i < inputFile.size(); i++) {
                            if ((i < startLine || i > endLine) && okToWrite) {
                                newFileSb.append(inputFile.get(i).toString() + "\n");
                                cnt++;
                            }
                        } // end for each input line

                        // Update the output file
                        if (cnt > 20) {
                            out.println("<br />... file updated after removing lines: " + startLine + " to: " + endLine);
                            OsUtils.writeFile(critical_file.getAbsolutePath(), newFileSb.toString());
                        }

                    } // end check if exists
                    else {
                        out.println("<br /><font color=red>Warning:</font> No delete because startLine match: " + startLine +
                                    " for " + escapeHtml(menu_name) + " was not > line 20 or endLine was not > startLine ");
                    }

                    // OPEN TARGET FILE
                    out.println("\n <h3>Update Complete: " +
                                escapeHtml(menu_file) + "</h3>" +
                                "<form target=\"_top\" name=\"edit_menu\" action=\"builder\" method=\"post\">\n\n" +
                                "  <input type=\"hidden\" name=\"action\" value=\"edit\" />\n\n" +
                                "  <input type=\"hidden\" name=\"p_menu_file\" value=\"" + escapeHtml(menu_file) + "\" />\n\n" +
                                "  <input type=\"submit\" value=\"Continue Editing\" />\n\n" +
                                "  </form>\n");

                } // end if parms ok
                else {
                    out.println("<br /> Warning: Invalid command or file to delete command from.");
                }

                // Each line-editing branch ends the HTML and closes the writer itself.
                out.println(ServletUtilities.endHtml());
                out.close();

                // DONE With DELETE

            } else if (frmAction.equals("edit_menu.update")) {
                // Builds a full replacement menu body from the form. Text and help are wrapped in
                // CDATA, while name, title, maps and default are inserted as given.
                String menu_name = request.getParameter("p_menu_name");
                if (StringUtils.isEmpty(menu_name)) {
                    menu_name = "";
                }
                String command_title = request.getParameter("p_menu_title");
                if (StringUtils.isEmpty(command_title)) {
                    command_title = "";
                }
                String command_descr = request.getParameter("p_menu_text");
                if (StringUtils.isEmpty(command_descr)) {
                    command_descr = "";
                }
                String command_args = request.getParameter("p_menu_help");
                if (StringUtils.isEmpty(command_args)) {
                    command_args = "";
                }

                // p_menu_map can repeat; each non-empty value becomes its own menu_map element, in
                // the order submitted.
                String[] command_map = request.getParameterValues("p_menu_map");
                String command_default = request.getParameter("p_menu_default");
                if (StringUtils.isEmpty(command_default)) {
                    command_default = "";
                }
                out.println("<h3>Processing menu: " + menu_name + " from file: " + menu_file + "</h3>");
                out.println("<li /><b>Name: </b> " + menu_name);
                out.println("<li /><b>Title: </b> " + command_title);
                for (int i = 0; i < command_map.length; i++) {
                }

                // CREATE NEW MENU XML INSTANCE TO ADD TO FILE
                String new_command =
                    "    <menu_name>" + menu_name + "</menu_name>\n" + "    <menu_title>" + command_title + "</menu_title>\n" +
                    "    <menu_text><![CDATA[" + command_descr + "]]></menu_text>\n" + "    <menu_help><![CDATA[" +
                    command_args + "]]></menu_help>\n";

                for (int i = 0; i < command_map.length; i++) {
                    if (StringUtils.notEmpty(command_map[i]))
                        new_command = new_command + "    <menu_map>" + command_map[i] + "</menu_map>\n";
                }
                // The default is written as a menu_defaults element only when p_menu_default is
                // filled.
                if (StringUtils.notEmpty(command_default))
                    new_command = new_command + "    <menu_defaults>" + command_default + "</menu_defaults>\n";

                // If exists, then run update on the menu
                if (menu_name != null && menu_name.length() > 1 && critical_file.canRead()) {
                    out.println("<br /><b>Updated menu: </b> " + menu_name + " from file: " + critical_file.getName());

                    int found = 0;

                    // Read and loop through source file
                    ArrayList inputFile = null;
                    try {
                        inputFile = OsUtils.readFileLines(critical_file.getAbsolutePath());
                    } catch (Exception e) {
                        addError("DA_00003", new Object[] { "Edit Menu Update" }, null, null, e, false);
                    }

                    int startLine = 0;
                    int endLine = 0;

                    // LOOP and try to find the record to update
                    for (int i = 0; i < inputFile.size(); i++) {

                        // Here startLine is the menu_name line itself and endLine the closing
                        // </menu>, so the <menu> tag and the </menu> line stay in place. Example:
                        // name on 30 and </menu> on 38.
                        if (inputFile.get(i).toString().indexOf("<menu_name>" + menu_name) >= 0) {
                            found = 1;
                            startLine = i;
                        } else if (inputFile.get(i).toString().indexOf("</menu>") >= 0 && found != 0) {
                            endLine = i;
                            break;
                        }

                    } // next i file line

                    if (startLine > 10 && endLine > startLine && ((endLine - startLine) > 5)) { // Paranoid

                        StringBuffer newFileSb = new StringBuffer();
                        int cnt = 0;
                        boolean okToWrite = true;
                        for (int i = 0; i < inputFile.size(); i++) {
                            if ((i >= startLine && i < endLine) || !okToWrite) {
                                if (startLine == i) { // Only write the new record
                                    newFileSb.append(new_command); // only write if start line
                                }
                            } else {
                                newFileSb.append(inputFile.get(i).toString() + "\n");
                                cnt++;
                            }
                        } // end for each input line

                        // Update the output file
                        if (cnt > 20) {
                            out.println(" ... lines: " + startLine + " to: " + endLine);

                            OsUtils.writeFile(critical_file.getAbsolutePath(), newFileSb.toString());
                        }
                    } // end if found start/end line
                    else {
                        // Insert the new menu entry before the commands block
                        out.println("<li /> Saved new menu entry into file: " + critical_file.getName() + " command: " +
                                    new_command);
                        StringBuffer newFileSb = new StringBuffer();

                        int cnt = 0;
                        for (int in = 0; in < inputFile.size(); in++) {
                            // A line holding <commands> gets the new <menu> element placed just
                            // before that tag, so a new menu lands ahead of the commands block.
                            // cnt counts how many lines were changed this way.
                            if (inputFile.get(in).toString().indexOf("<commands>") >= 0) {

                                String line = inputFile.get(in).toString();

                                new_command = "\n<menu>\n" + new_command + "</menu>\n\n<commands>\n";

                                String output = line.replace("<commands>", new_command);
                                newFileSb.append(output + "\n");
                                cnt++;
                            } else {
                                newFileSb.append(inputFile.get(in).toString() + "\n");
                            }
                        } // end if each in file
                        out.println("<li />New Menu Created: " + cnt);

                        // Update the output file
                        OsUtils.writeFile(critical_file.getAbsolutePath(), newFileSb.toString());

                    } // end if menu exists or needs to be added

                    // OPEN TARGET FILE
                    out.println("\n <h3>Update Complete: " + menu_file + "</h3>" +
                                "<form  name=\"edit_menu\" action=\"builder\" method=\"post\">\n\n" +
                                "  <input type=\"hidden\" name=\"action\" value=\"edit\" />\n\n" +
                                "  <input type=\"hidden\" name=\"p_menu_file\" value=\"" + menu_file + "\" />\n\n" +
                                "  <input type=\"hidden\" name=\"p_command_menu\" value=\"menu:" + menu_name + "\" />\n\n" +
                                "  <input type=\"submit\" value=\"Continue Editing\" />\n\n" +
                                "  </form>\n");

                } // end if parms ok
                else {
                    // Shown when the name is too short or the copy cannot be read. The menu
                    // printed is p_command_menu, read at the top of doGet.
                    out.println("<br /> Warning: Invalid menu or file to update menu for.");
                    out.println("<br /> Can read: " + critical_file.canRead());
                    out.println("<br /> Menu: " + command_menu);
                }

                out.println(ServletUtilities.endHtml());
                out.close();

                // DONE With UPDATE

            } else if (frmAction.equals("add_category")) {
                // add_category, add_menu and add_command only render the blank forms for a new
                // category, menu or command, passing the requested file name.
                showNewCategoryTemplate(request, response, menu_file);

            } else if (frmAction.equals("add_menu")
                || frmAction.equals("add_menu.append")) {
                showNewMenuTemplate(request, response, menu_file);

            } else if (frmAction.equals("add_command")) {
                showNewCommandTemplate(request, response, menu_file);

            } else if (frmAction.equals("edit_command.update")) {
                // Works like the menu update: a new command body is built from the form fields and
                // written over the old lines of the edit copy, or appended when no block matches.
                if (command_menu != null && command_menu.length() >= 1 && critical_file.canRead()) {
                    out.println("<h3>Processing update of command: " + command_menu + " from file: " + critical_file.getName() +
                                "</h3>");
                }

                String command_menu_name = request.getParameter("p_command_menu");
                if (StringUtils.isEmpty(command_menu_name)) {
                    command_menu_name = "";
                }
                String command_title = request.getParameter("p_command_title");
                if (StringUtils.isEmpty(command_title)) {
                    command_title = "";
                }

                String command_descr = request.getParameter("p_command_descr");
                if (StringUtils.isEmpty(command_descr)) {
                    command_descr = "";
                }

                // COMMAND TYPES LOV
                String command_type = request.getParameter("p_command_type");
                if (StringUtils.isEmpty(command_type)) {
                    command_type = "";
                }

                String command_args = request.getParameter("p_command_args");
                if (StringUtils.isEmpty(command_args)) {
                    command_args = "";
                }

                // Prompts 1 to 9 become command_prompt elements only when filled, in numeric
                // order. Example: with prompts 1 and 3 filled, command_prompt1 and command_prompt3
                // are written, and nothing marks the gap at 2.
                StringBuffer command_args_sb = new StringBuffer();

                // COMMAND PROMPTS
                String command_prompt1 = request.getParameter("p_command_prompt1");
                if (StringUtils.isEmpty(command_prompt1)) {
                    command_prompt1 = "";
                } else {
                    command_args_sb.append("    <command_prompt1>" + command_prompt1 + "</command_prompt1>\n");
                }
                String command_prompt2 = request.getParameter("p_command_prompt2");
                if (StringUtils.isEmpty(command_prompt2)) {
                    command_prompt2 = "";
                } else {
                    command_args_sb.append("    <command_prompt2>" + command_prompt2 + "</command_prompt2>\n");
                }
                String command_prompt3 = request.getParameter("p_command_prompt3");
                if (StringUtils.isEmpty(command_prompt3)) {
                    command_prompt3 = "";
                } else {
                    command_args_sb.append("    <command_prompt3>" + command_prompt3 + "</command_prompt3>\n");
                }
                String command_prompt4 = request.getParameter("p_command_prompt4");
                if (StringUtils.isEmpty(command_prompt4)) {
                    command_prompt4 = "";
                } else {
                    command_args_sb.append("    <command_prompt4>" + command_prompt4 + "</command_prompt4>\n");
                }
                String command_prompt5 = request.getParameter("p_command_prompt5");
                if (StringUtils.isEmpty(command_prompt5)) {
                    command_prompt5 = "";
                } else {
                    command_args_sb.append("    <command_prompt5>" + command_prompt5 + "</command_prompt5>\n");
                }
                String command_prompt6 = request.getParameter("p_command_prompt6");
                if (StringUtils.isEmpty(command_prompt6)) {
                    command_prompt6 = "";
                } else {
                    command_args_sb.append("    <command_prompt6>" + command_prompt6 + "</command_prompt6>\n");
                }
                String command_prompt7 = request.getParameter("p_command_prompt7");
                if (StringUtils.isEmpty(command_prompt7)) {
                    command_prompt7 = "";
                } else {
                    command_args_sb.append("    <command_prompt7>" + command_prompt7 + "</command_prompt7>\n");
                }
                String command_prompt8 = request.getParameter("p_command_prompt8");
                if (StringUtils.isEmpty(command_prompt8)) {
                    command_prompt8 = "";
                } else {
                    command_args_sb.append("    <command_prompt8>" + command_prompt8 + "</command_prompt8>\n");
                }
                String command_prompt9 = request.getParameter("p_command_prompt9");
                if (StringUtils.isEmpty(command_prompt9)) {
                    command_prompt9 = "";
                } else {
                    command_args_sb.append("    <command_prompt9>" + command_prompt9 + "</command_prompt9>\n");
                }

                // Platform arguments use the parameter names p_command_args_<platform>, the names
                // addCommandArgs() gives its inputs, so each value is written back under the
                // element it was read from.
                StringBuffer platform_cmd_sb = new StringBuffer();

                // COMMAND ARGS
                String command_args_aix = request.getParameter("p_command_args_aix");
                if (StringUtils.isEmpty(command_args_aix)) {
                    command_args_aix = "";
                } else {

                    platform_cmd_sb.append("    <command_args_aix>" + command_args_aix + "</command_args_aix>\n");
                }
                String command_args_hpux = request.getParameter("p_command_args_hpux");
                if (StringUtils.isEmpty(command_args_hpux)) {
                    command_args_hpux = "";
                } else {
                    platform_cmd_sb.append("    <command_args_hpux>" + command_args_hpux + "</command_args_hpux>\n");
                }
                String command_args_irix = request.getParameter("p_command_args_irix");
                if (StringUtils.isEmpty(command_args_irix)) {
                    command_args_irix = "";
                } else {
                    platform_cmd_sb.append("    <command_args_irix>" + command_args_irix + "</command_args_irix>\n");
                }
                String command_args_linux = request.getParameter("p_command_args_linux");
                if (StringUtils.isEmpty(command_args_linux)) {
                    command_args_linux = "";
                } else {
                    platform_cmd_sb.append("    <command_args_linux>" + command_args_linux + "</command_args_linux>\n");
                }
                String command_args_mac = request.getParameter("p_command_args_mac");
                if (StringUtils.isEmpty(command_args_mac)) {
                    command_args_mac = "";
                } else {
                    platform_cmd_sb.append("    <command_args_mac>" + command_args_mac + "</command_args_mac>\n");
                }
                String command_args_macx = request.getParameter("p_command_args_macx");
                if (StringUtils.isEmpty(command_args_macx)) {
                    command_args_macx = "";
                } else {
                    platform_cmd_sb.append("    <command_args_macx>" + command_args_macx + "</command_args_macx>\n");
                }
                String command_args_solaris = request.getParameter("p_command_args_solaris");
                if (StringUtils.isEmpty(command_args_solaris)) {
                    command_args_solaris = "";
                } else {
                    platform_cmd_sb.append("    <command_args_solaris>" + command_args_solaris + "</command_args_solaris>\n");
                }
                String command_args_sunos = request.getParameter("p_command_args_sunos");
                if (StringUtils.isEmpty(command_args_sunos)) {
                    command_args_sunos = "";
                } else {
                    platform_cmd_sb.append("    <command_args_sunos>" + command_args_sunos + "</command_args_sunos>\n");
                }
                String command_args_windows = request.getParameter("p_command_args_windows");
                if (StringUtils.isEmpty(command_args_windows)) {
                    command_args_windows = "";
                } else {
                    platform_cmd_sb.append("    <command_args_windows>" + command_args_windows + "</command_args_windows>\n");
                }


                String command_output_match = request.getParameter("p_command_output_match");
                if (StringUtils.isEmpty(command_output_match)) {
                    command_output_match = "";
                }
                String command_output_true = request.getParameter("p_command_output_true");
                if (StringUtils.isEmpty(command_output_true)) {
                    command_output_true = "";
                }

                String command_output_false = request.getParameter("p_command_output_false");
                if (StringUtils.isEmpty(command_output_false)) {
                    command_output_false = "";
                }

                String tagValues =
                    "<li />Command Menu: " + command_menu_name + "<li />Command Title: " + command_title + "<li />Command Type: " +
                    command_type;

                // tagValues holds raw request text and is echoed without escaping.
                out.println("Running Update on:" + tagValues);

                // CREATE NEW COMMAND XML INSTANCE TO ADD TO FILE
                String new_command =
                "  <command_menu>" + command_menu_name + "</command_menu>\n" +
                "  <command_title>" + command_title + "</command_title>\n" +
                "  <command_descr><![CDATA[" + command_descr + "]]></command_descr>\n" +
                "  <command_type>" + command_type + "</command_type>\n";
                
                // The block is written in this order: name, title, description, type, prompts, the
                // generic command_args (always present, even when empty), the platform arguments,
                // then the optional output match, true and false values.
                new_command +=  command_args_sb.toString();

                new_command += "  <command_args><![CDATA[" + command_args  + "]]></command_args>\n";
                
                new_command +=  platform_cmd_sb.toString();

                // output_match is wrapped in CDATA; output_true and output_false are written as
                // plain text.
                if (StringUtils.notEmpty(command_output_match)) {
                    new_command += "  <command_output_match><![CDATA[" + command_output_match + "]]></command_output_match>\n";
                }
                if (StringUtils.notEmpty(command_output_true)) {
                    new_command += "  <command_output_true>" + command_output_true + "</command_output_true>\n";
                }

                if (StringUtils.notEmpty(command_output_false)) {
                    new_command += "  <command_output_false>" + command_output_false + "</command_output_false>\n";
                }

                // If exists, then run update on the command fields in this file
                if (command_menu != null && command_menu.length() >= 1 && critical_file.canRead()) {
                    out.println("<p /><b>Updated command: </b> " + command_menu + " in file: " + critical_file.getName());

                    int found = 0;

                    // Read and loop through source file
                    ArrayList inputFile = null;
                    try {
                        inputFile = OsUtils.readFileLines(critical_file.getAbsolutePath());
                    } catch (Exception ex) {
                        addError("DA_00003", new Object[] { "readFileLines" }, null, null, ex, false);
                    }

                    int startLine = 0;
                    int endLine = 0;

                    // LOOP and try to find the record to update
                    for (int i = 0; i < inputFile.size(); i++) {
                        // Every line of the copy is printed to standard output while searching.
                        System.out.println("LINE: " + i + "] " + inputFile.get(i));

                        // Matches the command_menu element holding exactly this name. startLine is
                        // that line and endLine is the first </command> after it.
                        if (inputFile.get(i).toString().indexOf("command_menu>" + command_menu + "<") >= 0) {
                            found = 1;
                            startLine = i;

                        } else if (inputFile.get(i).toString().indexOf("</command>") >= 0 && found != 0) {
                            endLine = i;
                            break;
                        }

                    } // next i file line

                    // Update the existing command in this file
                    if (startLine > 20 && endLine > startLine && ((endLine - startLine) > 4)) { // Paranoid

                        System.out.println("Update the command lines from in " + startLine + " and up to end: command tag. " +
                                           endLine);
                        StringBuffer newFileSb = new StringBuffer();
                        int cnt = 0;
                        // Update the command in the source code inputFile
                        for (int i = 0; i < inputFile.size(); i++) {

                            // new_command is written at startLine, replacing the old command_menu
                            // line and everything up to, but not including, </command>, which is
                            // kept.
                            if (i == startLine) {
                                newFileSb.append(new_command); // just write here--this is the update line
                            }

                            // Lines of the old command block are skipped
                            if (i < startLine || i >= endLine) {
                                newFileSb.append(inputFile.get(i).toString() + "\n");
                                cnt++;
                            }
                        } // end for each input line

                        // Update the output file
                        if (cnt > 20) {
                            out.println(" ... lines: " + startLine + " to: " + endLine);

                            OsUtils.writeFile(critical_file.getAbsolutePath(), newFileSb.toString());
                        }
                    } // end if found start/end line
                    else { // APPEND new command to end

                        // Appending puts a new <command> element just before </commands>. It also
                        // adds a map entry to the menu whose name equals lastMenu, placed before
                        // the first </menu> or </menu_default> line after that name.
                        out.println("<br />New command created with name: " + command_menu);
                        StringBuffer newFileSb = new StringBuffer();
                        int cnt = 0;
                        // Find the last menu entry and use it for the map entry
                        boolean foundLastMenu = false;
                        boolean skip_cmd_map_update = false;

                        for (int i = 0; i < inputFile.size(); i++) {

                            // add entry to command block
                            if (inputFile.get(i).toString().indexOf("</commands>") >= 0) {
                                // The closing </commands> line itself is replaced by the new
                                // element followed by a fresh </commands>.
                                newFileSb.append("<command>\n" + new_command + "</command>\n\n</commands>\n\n");
                                cnt++;

                                // Find last menu so can add map entry
                            } else if (inputFile.get(i).toString().indexOf("<menu_name>" + lastMenu + "</menu_name>") >= 0) {

                                out.println("<li />Last Menu line found count: " + i);

                                newFileSb.append(inputFile.get(i).toString() + "\n");
                                foundLastMenu = true;

                                // Insert new command with a position of 99 at the end.
                            } else if (!skip_cmd_map_update && ((foundLastMenu && inputFile.get(i).toString().indexOf("</menu>") >= 0) ||
                                                                (foundLastMenu && inputFile.get(i).toString().indexOf("</menu_default>") >= 0))) {

                                out.println("<li />End of Menu line found count: " + i);

                                // The entry always uses position 99, e.g. a command named ping
                                // gets <menu_map>99:command:ping</menu_map>. skip_cmd_map_update
                                // stops a second entry being added further down.
                                newFileSb.append("  <menu_map>99:command:" + command_menu_name + "</menu_map>\n");
                                newFileSb.append(inputFile.get(i).toString() + "\n");
                                foundLastMenu = false; // don't add anymore
                                skip_cmd_map_update = true; // already added 

                            } else { // just write to new file
                                newFileSb.append(inputFile.get(i).toString() + "\n");
                            }

                        } // end for each input line

                        // Update the output file
                        OsUtils.writeFile(critical_file.getAbsolutePath(), newFileSb.toString());

                        out.println("<li />New command count: " + cnt + " added to: " + menu_file);

                        out.println("<li />Added new entry into command menu map for: " + lastMenu);

                    } // end if menu exists or needs to be added

                    // OPEN TARGET FILE
                    out.println("\n <h3>Update Complete: " + menu_file + "</h3>" +
                                "<form name=\"edit_menu\" action=\"menu\" method=\"post\">\n\n" +
                                "  <input type=\"hidden\" name=\"action\" value=\"edit\" />\n\n" +
                                "  <input type=\"hidden\" name=\"p_menu_file\" value=\"" + menu_file + "\" />\n\n" +
                                "  <input type=\"hidden\" name=\"p_command_menu\" value=\"command:" + command_menu_name +
                                "\" />\n\n" + "  <input type=\"submit\" value=\"Continue Editing\" />\n\n" + "  </form>\n");

                } // end if parms ok
                else {
                    out.println("<br /> Warning: Invalid command or file to delete command from.");
                }

                // DONE With UPDATE
                
            } else if (frmAction.equals("edit_command.delete")) {
                // If exists, then run delete on the command
                if (command_menu != null && command_menu.length() >= 1 && critical_file.canRead()) {
                    // Removes the command block and also every menu_map line elsewhere in the file
                    // that points at it.
                    out.println("<br /><b>Deleted command: </b> " + escapeHtml(command_menu) + " from file: " +
                                escapeHtml(critical_file.getAbsolutePath()));

                    int found = 0;

                    // Read and loop through source file
                    ArrayList inputFile = null;
                    try {
                        inputFile = OsUtils.readFileLines(critical_file.getAbsolutePath());
                    } catch (Exception ex) {
                        addError("DA_00003", new Object[] { "readFileLines" }, null, null, ex, false);
                    }

                    int startLine = 0;
                    int endLine = 0;

                    // LOOP and try to find the record to delete
                    for (int i = 0; i < inputFile.size(); i++) {

                        if (inputFile.get(i).toString().indexOf("command_menu>" + command_menu + "<") >= 0) {
                            out.println("<br />START: " + i + " for: " + escapeHtml(command_menu));
                            found = 1;
                            startLine = i - 1;
                        } else if (inputFile.get(i).toString().indexOf("</command>") >= 0 && found != 0) {
                            out.println("<br />END: " + i + " for: " + escapeHtml(command_menu));

                            endLine = i;
                            break;
                        }

                    } // next i file line

                    if (startLine > 20 && endLine > startLine && ((endLine - startLine) > 5)) { // Paranoid

                        System.out.println("Write all lines from 0 to " + startLine + " and after: " + endLine);
                        StringBuffer newFileSb = new StringBuffer();
                        int cnt = 0;
                        boolean okToWrite = true;
                        // Write out the source code inputFile
                        for (int i = 0; i < inputFile.size(); i++) {

                            okToWrite = true;
                            // Also check if is entry in menu map; remove that too
                            if (inputFile.get(i).toString().indexOf("command:" + command_menu + "<") >= 0) {
                                okToWrite = false;
                                out.println("<br />Note: Also removed Menu command reference: " + inputFile.get(i).toString());
                            } else {
                                okToWrite = true;
                            }

                            // Lines inside the block are skipped even when they hold no map
                            // reference.
                            if (i >= startLine && i <= endLine) {
                                okToWrite = false;
                            } else if (okToWrite) {
                                newFileSb.append(inputFile.get(i).toString() + "\n");
                                cnt++;
                            }

                        } // end for each input line

                        // Update the output file
                        if (cnt > 20) {
                            out.println("<br />... file updated after removing lines: " + startLine + " to: " + endLine);

                            OsUtils.writeFile(critical_file.getAbsolutePath(), newFileSb.toString());
                        }

                    } // end check if exists
                    else {
                        out.println("<br />Warning: No delete because startLine match: " + startLine + " for " + escapeHtml(command_menu) +
                                    " was not > line 20 or endLine was not > startLine ");
                    }

                    // OPEN TARGET FILE
                    out.println("\n <h3>Update Complete: " + escapeHtml(menu_file) + "</h3>" +
                                "<form target=\"_top\" name=\"edit_menu\" action=\"menu\" method=\"post\">\n\n" +
                                "  <input type=\"hidden\" name=\"action\" value=\"edit\" />\n\n" +
                                "  <input type=\"hidden\" name=\"p_menu_file\" value=\"" + escapeHtml(menu_file) + "\" />\n\n" +
                                "  <input type=\"submit\" value=\"Continue Editing\" />\n\n" + "  </form>\n");

                } // end if parms ok
                else {
                    out.println("<br /> Warning: Invalid command or file to delete command from.");
                }

                // DONE With DELETE
            } else if (frmAction.equals("edit_command_frm_tree")) {
                // The tree view sends the command name as p_cmd_id, not p_command_menu.
                String cmd_id = request.getParameter("p_cmd_id");
                editCommand(request, response, menu_file, cmd_id, "default");
                // DONE With THE EDIT PAGE

            } else if (frmAction.equals("edit_category")) {
                // The category page is rendered in default mode, which shows the standard
                // instruction.
                editCategory(request, response, menu_file,"default");
            } 
            else if (frmAction.equals("new_menu")) { // Create a new menu file from Template
                showCreateMenuPage(request, response);
                
            } else if (frmAction.equals("show_docs_existing") || frmAction.equals("menu_help") || frmAction.equals("upload") ||
                       frmAction.equals("run_menu") || frmAction.equals("get_qatest") || frmAction.equals("run_qatest")) {

                // These actions only print a heading naming the action and end the page.
                out.println("<H1>Future command: " + frmAction + "</H1>");

                out.println(ServletUtilities.endHtml());
                out.close();

            } else if (frmAction.equals("download")) {
                // Both the raw requested name and the resolved path are passed; downloadMenu()
                // uses one or the other depending on the output type.
                downloadMenu(request, response, out, menu_file, file_to_edit);
            } else if (frmAction.equals("edit")) {

                // An edit with no file shows the file listing. With a file, the value of
                // p_command_menu chooses the editor.
                if (StringUtils.isEmpty(menu_file)) {
                    showBuilderPage(request, response);
                }    // Edit Menu Page
                else {

                    // Main Menu
                    if (command_menu.equals("") || command_menu.equals("main")) {
                        // "" or main opens the main menu page. menu:diag opens menu diag
                        // (5-character prefix cut), and command:ping opens command ping (8
                        // characters cut). A bare name of three or more characters with no colon
                        // is taken as a menu name.
                        editMainMenu(request, response, menu_file,"TBD");
                    } else if (command_menu.startsWith("menu:")) {
                        editMenu(request, response, menu_file, command_menu.substring(5),"TBD");
                    } else if (command_menu.startsWith("command:")) {
                        editCommand(request, response, menu_file, command_menu.substring(8),"NONE");
                    } else if (command_menu.length() > 2 && command_menu.indexOf(":") < 0) { // probably menu name
                        editMenu(request, response, menu_file, command_menu,"TBD");
                    } else {
                        // Anything else, such as ab or x:y, writes nothing to the response; only a
                        // console line is printed.
                        System.out.println("ERROR: Invalid Menu Option. Handle It");
                    }

                }
            } // show a file
            else if (frmAction.equals("show_file")) {
                String filename = request.getParameter("p_file");
                // The header is written first, and the file content follows it only when the path
                // check passes.
                out.println(ServletUtilities.header(request, ServletUtilities.Tabs.BUILDER, "Diagnostic Assistant -Show File",
                                                    this.user_name, "", ""));
                // String.valueOf turns a missing p_file into the relative path null, which
                // resolves against the working directory and is then checked like any other path.
                File shownFile = new File(String.valueOf(filename));
                // ServletUtilities.showFile runs only when the canonical path lies under the menus
                // dir or the edit menus dir; anything else gets an escaped error line.
                if (isInDir(getMenusDir(), shownFile) || isInDir(getEditMenusDir(), shownFile)) {
                    ServletUtilities.showFile(response, filename);
                } else {
                    out.println("<div class=\"alert alert-danger\">Cannot read file: " + escapeHtml(filename) + "</div>");
                }
                out.println(ServletUtilities.endHtml());
                out.close();
            } else if (frmAction.equals("dump")) {
                out.println(ServletUtilities.header(request, ServletUtilities.Tabs.BUILDER, "Diagnostic Assistant - Simple Demo ",
                                                    this.user_name, "", ""));
                // dump writes request details straight to the response, between the header and the
                // end markup.
                ServletUtilities.dump(response, request);
                out.println(ServletUtilities.endHtml());
                out.close();} else if (frmAction.equals("details")) {
                response.setContentType("text/html; charset=utf-8");
                out.println(ServletUtilities.header(request, ServletUtilities.Tabs.BUILDER,
                                                    "Diagnostic Assistant - Servlet Details ", this.user_name, "", ""));

                // These lines go through response.getWriter(), which returns the same writer as
                // out.
                response.getWriter().println("<BR> INFO: " + getServletInfo());
                response.getWriter().println("<BR>NAME: " + getServletName());

                ServletUtilities.showRequestHeaders(request, response);
                ServletUtilities.showParameters(request, response, "Testing ShowParams");

                out.println(ServletUtilities.showCookies(request));

                out.println("<P />" + ServletUtilities.footer());
                out.println(ServletUtilities.endHtml());
                out.close();
                
            } else if (frmAction.equals("select_menu_List")) {
                response.setContentType("text/html; charset=utf-8");
               
                // p_menu_mapId goes into the hidden replaceLocation input of the returned
                // fragment.
                String replaceLocation  = request.getParameter("p_menu_mapId");
               
                // Lists menus from the edit copy path, not from the source file, and returns a
                // bare HTML fragment without header or end markup.
                String menu_mapListing = getMenuList(critical_file_path, replaceLocation);
                response.getWriter().println(menu_mapListing);
                
            } else if (frmAction.equals("select_cmd_List")) {
                response.setContentType("text/html; charset=utf-8");
                String replaceLocation  = request.getParameter("p_menu_mapId");

                 // Same as select_menu_List, but for the commands of the edit copy.
                 String menu_mapListing = getCommandList(critical_file_path, replaceLocation);
                 response.getWriter().println(menu_mapListing);


            } else { // feature overview for all others
                // Any action not matched above gets a static page of links to this servlet's other
                // actions.
                ServletUtilities.messagePage(request, response, ServletUtilities.Tabs.BUILDER, "Menu Builder",
                                             "Features: <UL>" +
                                             "<H2>Edit Existing Menu</H2>" +

                                             "<LI><a href=\"/builder?frm_action=edit&header=false\" target=\"_new\">Pick Exiting File</a>" +

                                             "<LI><a href=\"/builder?frm_action=show_docs_existing\" target=\"_new\">View Menu Documentation</a> | " +
                                             "<a href=\"/builder?frm_action=menu_help\" >Help</a>" +

                                             "<BR /><H2>Create New Menu</H2>" +

                                             "<LI><a href=\"/builder?frm_action=new_menu\">Create New Menu File</a> | " +

                                             " <a href=\"/main?action=adr_show_tracefiles\">ADR Show Tracefiles</a> | " +
                                             " <a href=\"http://download.oracle.com/docs/cd/B28359_01/server.111/b28319/adrci.htm\">ADR Manual</a>" +

                                             "<BR /><H2>Manage Existing Menus</H2>" +

                                             "<LI><a href=\"/builder?frm_action=upload\">Upload to ITLS</a> | " +
                                             " <a href=\"/builder?frm_action=run_menu\">Test Existing Menu</a> | " +
                                             " <a href=\"/builder?frm_action=get_qatest\">Generate QA Auto Test of Commands</a> | " +
                                             " <a href=\"/builder?frm_action=run_qatest\">Run QA Test</a> " +

                                             "</UL>", "center", this.user_name);

            }

            // Logs this request's duration and the servlet's uptime; skipped when an exception
            // ends the try block.
            showTimes(startTimeMS, frmAction);

        } catch (IOException e) {
            // Failures are only recorded in errList and the log; whatever was already written
            // stays as the response.
            addError("DA_00003", new Object[] { "MenuBuilder Get Error." }, null, null, e, false);
        } catch (ServletException se) {
            addError("DA_00003", new Object[] { "MenuBuilder Get Error." }, null, null, se, false);
        } catch (Exception e) {
            addError("DA_00003", new Object[] { "MenuBuilder Get Error." }, null, null, e, false);
        }

    } // end doGet()

    /**
     * Serves both steps of menu creation. Without p_file_template it shows the form; with it, it
     * also copies the chosen template into a new file and switches the page to edit that file.
     */
    private void showCreateMenuPage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String command_title = "";
        MiniTemplator template = null;
        String menu_xml_file = "";
        StringBuilder menuLov = new StringBuilder();
        String title = "Create new Menu from Template";
        String instruction = "Please enter a new menu file name and chose a menu template to base it on.</br><b>File name should not have spaces or special characters, please use '_' instead</b>";
        String button = "<button id=\"nwMenu\" class=\"btn btn-primary\"><span style=\"text-decoration:underline;\">C</span>reate Menu</button>";
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter(); // get output stream to write html output with
        String header =
            ServletUtilities.header(request, ServletUtilities.Tabs.BUILDER, "Diagnostic Assistant - Menu Builder", "", "", "");

        try {
            // The template path comes from ServletUtilities.createMenuPage and is loaded through a
            // file URL.
            File templateFile = new java.io.File(ServletUtilities.createMenuPage);
            URL tempFileUrl = templateFile.toURI().toURL();
            template = new MiniTemplator.Builder().build(tempFileUrl);
            template.setVariable("DATE", ServletUtilities.getShortDate(), true);
            template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
            template.setVariable("COMMAND_TITLE", title, true);
            template.setVariable("INSTRUCTION", instruction, true);
            // On a first visit the proposed file name is da_custom_menu.xml.
            String defaultFile = request.getParameter("p_command_new_file");
            if (StringUtils.isEmpty(defaultFile)) {
                defaultFile = "da_custom_menu.xml";
            }
            String menusDirPath = Constants.DA_HOME + File.separator + "menus";
            String editMenusDirPath = getEditMenusDir().getAbsolutePath();
            // Resets the shared menusDir to DA_HOME/menus, so later getMenusDir(), downloadMenu()
            // and showBuilderPage() calls use this path even if init chose the working-directory
            // fallback.
            menusDir = new java.io.File(menusDirPath);

            if (StringUtils.isEmpty(defaultFile))
                defaultFile = "da_custom_menu";


            // List the default menu files as templates
            try {

                // Get files from the root dir - ***** only DEFAULT NON-CUSTOM Files*****
                String[] menuFiles = menusDir.list();

                menuLov.append("<label for=\"range\">Select a Default Menu to make a copy of:</label>\n"+
                                   "<select class=\"form-control col-xs-7\" name=\"p_file_template\" id=\"p_file_template\">\n");
                // Lists each .xml file of the menus dir as a template option, with
                // menu_template.xml preselected; other file names are left out.
                for (int i = 0; i < menuFiles.length; i++) {
                    if (menuFiles[i].equals("menu_template.xml")) {
                        menuLov.append("<option selected>" +  menuFiles[i] + "</option>");
                    } else if(menuFiles[i].endsWith(".xml")){
                    menuLov.append("<option >" +  menuFiles[i] + "</option>");
                    }
                }
                menuLov.append("</select>");


            } catch (Exception ex) {
                addError("DA_00003", new Object[] { "MenuBuilder File Path Error." }, null, null, ex, false);

            } // end all try
            
        // Each group of setVariable calls followed by addBlock("options") emits one input row:
        // first the target directory, shown disabled, then the new file name, which is required.
        template.setVariable("MODE", "new_menu", true); 
        template.setVariable("MENU_DIR", editMenusDirPath, true);
        template.setVariable("INPUT_TYPE", "text");
        template.setVariable("PROMPT_TEXT", "New Menu Creation Directory");
        template.setVariable("INPUT_NAME", "p_new_menu_dir");
        template.setVariable("INPUT_VALUE", editMenusDirPath);
        template.setVariable("INPUT_PATTERN", "", true);
        template.setVariable("REQUIRED", "disabled", true);
        template.addBlock("options");
        
        template.setVariable("INPUT_TYPE", "text");
        template.setVariable("PROMPT_TEXT", "Enter a New File Name");
        template.setVariable("INPUT_NAME", "p_command_new_file");
        template.setVariable("INPUT_VALUE", defaultFile);
        template.setVariable("INPUT_PATTERN", "", true);
        template.setVariable("REQUIRED", "true", true);
        template.addBlock("options");
               
        template.setVariable("MENU_LISTING", menuLov.toString(), true);
        template.setVariable("MODE", "new_menu", true); 
        // p_file_template is sent only when the form comes back; without it only the form is
        // shown.
        String menu_template = request.getParameter("p_file_template");
        String editMenuDirPath = request.getParameter("p_new_menu_dir");

        if (StringUtils.notEmpty(menu_template)){ 
            // The new file goes into the directory posted as p_new_menu_dir, joined with the
            // posted file name.
            File file  = new File(editMenuDirPath+ File.separator+ defaultFile);
            // A file is created only when the target cannot be read, that is, when it does not
            // exist yet. Then MODE becomes edit, MENU_FILE names the new file, and the button
            // turns into Edit Menu; an existing target gets the already-exists error and is not
            // touched.
            if(!file.canRead()){
             template.setVariable("MODE", "edit", true); 
             template.setVariable("MENU_FILE", defaultFile, true);
                button = "<button id=\"nwMenu\" class=\"btn btn-primary\"><span style=\"text-decoration:underline;\">E</span>dit Menu</span></button>";

            constants.Debug("... using template file from: " +
                            menusDir.getAbsolutePath() + File.separator + menu_template);
            try {
                String contents =
                    OsUtils.getContents(new File(menusDir.getAbsolutePath() + File.separator + menu_template));
                File menusDirPathFile = new File(editMenuDirPath);
                if(menusDirPathFile.canRead()){
                    OsUtils.writeFile(menusDirPathFile.getAbsolutePath() + File.separator + defaultFile, contents);
                    }else if(menusDirPathFile.mkdirs()){
                    OsUtils.writeFile(menusDirPathFile.getAbsolutePath() + File.separator + defaultFile, contents);
                    }
                instruction = "Click Edit Menu to Proceed.";
                template.setVariable("DA_OUTPUT",
                                     "<div class=\"alert alert-success\">Success! New Custom Menu Created Successfully.</div>",
                                     true);
            } catch (IOException ioe) {
                template.setVariable("DA_OUTPUT",
                                     "<div class=\"alert alert-danger\">Error! New Custom Menu not Created. Please Try again</div>",
                                     true);
                addError("DA_00003", new Object[] { "MenuBuilder New Menu." }, null, null, ioe, false);
            } catch (Exception ex) {
                addError("DA_00003", new Object[] { "MenuBuilder new Menu." }, null, null, ex, false);

            }
        }else{
            template.setVariable("DA_OUTPUT",
                                 "<div class=\"alert alert-danger\">Error! File Already Exists. Please provide a new file name or delete existing file.</div>",
                                 true);            
        }
            
        }
        } catch (MalformedURLException e) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, e, false);
        } catch (IOException ioe) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, ioe, false);
        }
        // INSTRUCTION and BUTTONS are set again after the try, so the success text and Edit button
        // chosen above replace the first values.
        template.setVariable("INSTRUCTION", instruction, true);
        template.setVariable("BUTTONS", button, true);
        String page = header + template.generateOutput();
        out.println(page);
        out.close();
    }

    
    /**
     * Renders the category editor for menu_file in the edit dir. DELETE blanks the fields and
     * shows a deleted message, SAVE shows a saved message, and any other action keeps the default
     * instruction.
     */
    private void editCategory(HttpServletRequest request, HttpServletResponse response, String menu_file, String category_action) throws ServletException, IOException {
    String command_title = "";
    MiniTemplator template = null;
    // Field values come from the submitted form, so after a save the page shows what was just
    // posted.
    String catName = request.getParameter("p_cat_title");
    String title = "Editing Category :" + catName;
    String catOld = request.getParameter("p_cat_id");
    String catdescr = request.getParameter("p_cat_desc");
    String modeerr = "";
    String instruction = "<div class=\"alert alert-info\">Please select and edit category field you need to modify.<br/></div>";
    if("DELETE".equalsIgnoreCase(category_action)){
        instruction = "<div class=\"alert alert-success\">Category deleted Successfully</div>";
        catName = "Category Deleted";
        title = "";
        catOld = "";
        catdescr="";
    } 
    else if("SAVE".equalsIgnoreCase(category_action)){
        instruction = "<div class=\"alert alert-success\">Category saved successfully. Refresh Tree to view</div>";
    } 
    // Both buttons send edit_CatAction, as editCat or deleteCat, which doPost routes to
    // saveCategory() or deleteCategory().
    String button = "<button id=\"saveCat\" name=\"edit_CatAction\" value=\"editCat\" class=\"btn btn-primary\"><span class=\"glyphicon glyphicon-saved\"></span>&#160;<span style=\"text-decoration:underline;\">S</span>ave</button>&#160;" +
    "<button id=\"saveCat\" name=\"edit_CatAction\" value=\"deleteCat\" class=\"btn btn-primary\"><span class=\"glyphicon glyphicon-trash\"></span>&#160;<span style=\"text-decoration:underline;\">D</span>elete</button>&#160;";
    response.setContentType("text/html; charset=utf-8");
    PrintWriter out = response.getWriter(); // get output stream to write html output with
    String header =
        ServletUtilities.header(request, ServletUtilities.Tabs.BUILDER, "Diagnostic Assistant - Menu Builder", "", "", "");

    try {
        File templateFile = new java.io.File(ServletUtilities.editCategoriesPage);

        URL tempFileUrl = templateFile.toURI().toURL();
        template = new MiniTemplator.Builder().build(tempFileUrl);
        template.setVariable("CATEGORY_TITLE", title, true);
        template.setVariable("DATE", ServletUtilities.getShortDate(), true);
        template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
        template.setVariable("INSTRUCTION", instruction, true);
        template.setVariable("MENU_DIR", getEditMenusDir().getAbsolutePath(), true);
        template.setVariable("MENU_FILE", menu_file, true);
        // validateMenuXml returns HTML; it goes onto the page only when it contains ERROR.
        String xmlChk = "" + validateMenuXml(menu_file);
        if (xmlChk.contains("ERROR")) {
            template.setVariable("DA_OUTPUT", xmlChk, true);
        }                   
            // Get Current menu
            String tree_data = getMenuObj().getTreeXml();
            // The category list is read again from the file on disk, while the tree above comes
            // from the shared menuObj.
            List catList = getMenuObj().getCategoriesList(DaCliMenuUtil.readFile(getEditMenusDir().getAbsolutePath() + File.separator + menu_file));
            if(catList != null){
            String listCat = DaMenuUtils.getTreeJSONforCategories(catList);
            template.setVariable("TREE_CAT_DATA", listCat, true);
            }
            // Command tree JSON is set only when the helper returns non-empty text.
            String cmdListCat = DaMenuUtils.getTreeJSONforCommands(getEditMenusDir() + File.separator + menu_file);
            if(cmdListCat != null && !"".equals(cmdListCat)){
                template.setVariable("TREE_CMD_DATA", cmdListCat, true); 
            }
            template.setVariable("TREE_DATA", tree_data, true);
            // OLD_NAME and CAT_ID_VALUE both carry p_cat_id, which saveCategory() and
            // deleteCategory() read back as the category to change.
            template.setVariable("OLD_NAME", catOld, true);
            template.setVariable("MODE", "edit_Categories", true);
            template.setVariable("INPUT_TYPE", "text");
            template.setVariable("PROMPT_TEXT", "Category Title");
            template.setVariable("INPUT_NAME", "p_cat_title");
            template.setVariable("INPUT_VALUE", catName);
            template.setVariable("CAT_DESCR_VALUE", catdescr, true); 
            template.setVariable("CAT_ID_TEXT", "ID");
            template.setVariable("CAT_ID_VALUE", catOld);
        
    } catch (Exception e) {
        addError("DA_00003", new Object[] { "Unhandled Menu File Error." }, null, null, e, false);
    }
    template.setVariable("INSTRUCTION", instruction, true);
    template.setVariable("BUTTONS", button, true);
    String page = header + template.generateOutput();
    out.println(page);
    out.close();

}
    
    /**
     * Renders the main menu editor for menu_file. SAVE, MAPERROR and CREATENEW change the
     * instruction text; DELETE, DUPLICATE, DELETECOMMAND and TBD keep the default.
     */
    private void editMainMenu(HttpServletRequest request, HttpServletResponse response, String menu_file, String mode) throws ServletException, IOException {
            String command_title = "";
            MiniTemplator template = null;
            Object menuLov = null;
            String title = "Editing Main Menu of: " + menu_file;
            String modeerr = "";
            String instruction = "<div class=\"alert alert-info\">The first Menu name cannot be anything other than 'main'.</br>Please select and edit menu field you need to modify.<br/>If you are editing Maps please update \"Select one of the following options:\" section under Menu Display Text:<br/>If menu is renamed please note all associated references to the menu present in Maps will also be renamed.</br><u>Please duplicate <b>main</b> rather than renaming!!!</u></div>";
            if("SAVE".equalsIgnoreCase(mode)){
                instruction = "<div class=\"alert alert-success\">Menu Saved Successfully</div>"+
                              "<div class=\"alert alert-info\">Please select and edit menu field you need to modify.<br/>Menu name cannot have spaces.<br/>If you are editing Maps please update \"Select one of the following options:\" section under Menu Display Text:<br/>If menu is renamed please note all associated references to the menu present in Maps will also be renamed.</br><u>Please duplicate <b>main</b> rather than renaming!!!</u></div>";
            } else if("MAPERROR".equalsIgnoreCase(mode)){
                instruction = "<div class=\"alert alert-danger\">Menu Map position not defined correctly, Menu not saved, eg: position:menu/command:name</div>"; 
            } else if("CREATENEW".equalsIgnoreCase(mode)){
                instruction = "<div class=\"alert alert-info\">Please update headers and comments as appropriate in xml file manually</div>"; 
            } 
            // The buttons send edit_menuAction as editMain_SaveMenu or editMain_DuplicateMenu,
            // which doPost routes to saveMainMenu() or to XmlUtils.duplicateMenu.
            String button = "<button id=\"saveMenu\" name=\"edit_menuAction\" value=\"editMain_SaveMenu\" class=\"btn btn-primary\"><span class=\"glyphicon glyphicon-saved\"></span>&#160;<span style=\"text-decoration:underline;\">S</span>ave</button>&#160;" +
            "<button id=\"duplicateMenu\" name=\"edit_menuAction\" value=\"editMain_DuplicateMenu\" class=\"btn btn-primary\"><span class=\"glyphicon glyphicon-screenshot\"></span>&#160;<span style=\"text-decoration:underline;\">D</span>uplicate</button>&#160;";
    
            response.setContentType("text/html; charset=utf-8");
            PrintWriter out = response.getWriter(); // get output stream to write html output with
            String header =
                ServletUtilities.header(request, ServletUtilities.Tabs.BUILDER, "Diagnostic Assistant - Menu Builder", "", "", "");
            
            try {
                File templateFile = new java.io.File(ServletUtilities.editMainMenuPage);
    
                URL tempFileUrl = templateFile.toURI().toURL();
                template = new MiniTemplator.Builder().build(tempFileUrl);
                template.setVariable("DATE", ServletUtilities.getShortDate(), true);
                template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
                template.setVariable("COMMAND_TITLE", title, true);
                template.setVariable("INSTRUCTION", instruction, true);
                template.setVariable("MENU_DIR", getEditMenusDir().getAbsolutePath(), true);
                   // Validation runs against the edit copy of menu_file; only a result containing
                   // ERROR is placed on the page.
                   String xmlChk = "" + validateMenuXml(menu_file);
                   if (xmlChk.contains("ERROR")) {
                       template.setVariable("DA_OUTPUT", xmlChk, true);
                   }                   
                    // Get Current menu
                    String tree_data = getMenuObj().getTreeXml();
                    List catList = getMenuObj().getCategoriesList(DaCliMenuUtil.readFile(getEditMenusDir().getAbsolutePath() + File.separator + menu_file));
                    if(catList != null){
                    String listCat = DaMenuUtils.getTreeJSONforCategories(catList);
                    template.setVariable("TREE_CAT_DATA", listCat, true);
                    }
                    String cmdListCat = DaMenuUtils.getTreeJSONforCommands(getEditMenusDir() + File.separator + menu_file);
                    if(cmdListCat != null && !"".equals(cmdListCat)){
                        template.setVariable("TREE_CMD_DATA", cmdListCat, true); 
                    }
                    template.setVariable("TREE_DATA", tree_data, true);
                    template.setVariable("MENU_FILE", menu_file, true);
               
            template.setVariable("MODE", "edit_main_menu", true);
            String menu_title = "main"; 
            template.setVariable("MENU_OPTION", "main", true);
            // This page always edits the menu named main; its fields fill the inputs below.
            Hashtable menuHash = getMenuObj().getMenu("main");
            
            template.setVariable("INPUT_TYPE", "text");
            template.setVariable("PROMPT_TEXT", "Header Title");
            template.setVariable("INPUT_NAME", "p_header_title");
            // Each header row is one headers block: first the title, then the required targets
            // when the header has any.
            template.setVariable("INPUT_VALUE", getMenuObj().getHeader().getTitle());
            template.setVariable("REQUIRED", "required", true);
            template.setVariable("OLD_HEADER_NAME", getMenuObj().getHeader().getTitle(), true);
            template.setVariable("HEADER_AVAILABLE", "true");
            template.addBlock("headers");
            
            //Required Targets
            if(getMenuObj().getHeader().getReq_targets() != null && getMenuObj().getHeader().getReq_targets().size() > 0){
                StringBuffer tarBuff = new StringBuffer();
                // Targets are joined with commas and the trailing comma cut, e.g. [db, host] gives
                // db,host.
                for(int i=0; i<getMenuObj().getHeader().getReq_targets().size(); i++){
                    tarBuff.append(getMenuObj().getHeader().getReq_targets().get(i)).append(",");
                }
                String targets = tarBuff.toString();
                if(targets != null && targets.endsWith(",")){
                    targets = targets.substring(0 , targets.length()-1); 
                }
                template.setVariable("INPUT_TYPE", "text");
                template.setVariable("PROMPT_TEXT", "Required Target(s)");
                template.setVariable("INPUT_NAME", "p_req_targets");
                template.setVariable("INPUT_VALUE", targets);
                template.setVariable("REQUIRED", "required", true);
                template.addBlock("headers");
            }
            
            //Required Components
            if(getMenuObj().getHeader().getReq_components() !=null && getMenuObj().getHeader().getReq_components().size() > 0){
                Map compMap = new HashMap<>();
                compMap = getMenuObj().getHeader().getReq_components();
                // One headersExtn row per required component, numbered from 0, e.g.
                // p_req_component_key0 and p_req_component_value0; the map's iteration order
                // decides the row order.
                Iterator iterator = compMap.keySet().iterator();
                int i = 0;
                while (iterator.hasNext()) {
                String key = iterator.next().toString();
                String compVal = compMap.get(key).toString();
                template.setVariable("INPUT_TYPE", "text");
                template.setVariable("PROMPT_TEXT_KEY", "Name : ");
                template.setVariable("INPUT_NAME_KEY", "p_req_component_key"+i);
                template.setVariable("INPUT_VALUE", key);
                template.setVariable("INPUT_TYPE", "text");
                template.setVariable("PROMPT_TEXT_VALUE", "Version : ");
                template.setVariable("INPUT_NAME_VALUE", "p_req_component_value"+i);
                template.setVariable("INPUT_KEY_VALUE", compVal);
                template.setVariable("COMP_ROW_COUNT", i);
                i++;
                template.addBlock("headersExtn");
                }
            }
                
            String menuTitle = (String)menuHash.get("menu_title");          
            String menuName = (String)menuHash.get("menu_name");
            String menuText = (String)menuHash.get("menu_text");
            String menuHelp = (String)menuHash.get("menu_help");
            // Each $ in the menu text and help becomes \$ before the value is handed to the
            // template.
            menuText =  menuText.replaceAll("\\$", "\\\\\\$");
            menuHelp =  menuHelp.replaceAll("\\$", "\\\\\\$");    
                
                template.setVariable("INPUT_TYPE", "text");
                template.setVariable("PROMPT_TEXT", "Menu Name");
                template.setVariable("INPUT_NAME", "p_menu_name");
                template.setVariable("INPUT_VALUE", menuName);
                template.setVariable("INPUT_PATTERN", "", true);
                template.setVariable("REQUIRED", "required", true); 
                template.setVariable("OLD_NAME", menuName, true);
                template.addBlock("inputs");
                template.setVariable("INPUT_TYPE", "text");
                template.setVariable("PROMPT_TEXT", "Menu Title");
                template.setVariable("INPUT_NAME", "p_menu_title");
                template.setVariable("INPUT_VALUE", menuTitle);
                template.setVariable("INPUT_PATTERN", "", true);
                template.setVariable("REQUIRED", "required", true);
                template.addBlock("inputs");
                //Menu Maps
                addMenuMaps(template, menu_file, menu_title);
                template.setVariable("MENU_TEXT_VALUE", menuText);
                template.setVariable("MENU_HELP_VALUE", menuHelp);
    
            } catch (MalformedURLException e) {
                addError("DA_00003", new Object[] { "Template File Error." }, null, null, e, false);
            } catch (IOException ioe) {
                addError("DA_00003", new Object[] { "Template File Error." }, null, null, ioe, false);
            }  catch (Exception e) {
                addError("DA_00003", new Object[] { "Template File Error." }, null, null, e, false);
            }
            template.setVariable("INSTRUCTION", instruction, true);
            template.setVariable("BUTTONS", button, true);
            String page = header + template.generateOutput();
            out.println(page);
            out.close();
 }
    
    /**
     * Renders the editor for one non-main menu. SAVE, MAPERROR and NAME_ERROR change the
     * instruction, and other modes keep the default.
     */
    private void editMenu(HttpServletRequest request, HttpServletResponse response, String menu_file, String menu_title, String mode) throws ServletException, IOException {
        String command_title = "";
        MiniTemplator template = null;
        Object menuLov = null;
        String title = "Editing " + menu_title + " Menu of: " + menu_file;
        String modeerr = "";
        String instruction = "<div class=\"alert alert-info\">Please select and edit menu field you need to modify.<br/>If you are editing Maps please update \"Select one of the following options:\" section under Menu Display Text:<br/>Menu name cannot have spaces use '_' instead.</br>If menu is renamed please note all associated references to the menu present in Maps will also be renamed.</div>";
        if("SAVE".equalsIgnoreCase(mode)){
            instruction = "<div class=\"alert alert-success\">Menu Saved Successfully</div>"+
                          "<div class=\"alert alert-info\">Please select and edit menu field you need to modify.<br/>Menu name cannot have spaces.<br/>If you are editing Maps please update \"Select one of the following options:\" section under Menu Display Text:<br/>If menu is renamed please note all associated references to the menu present in Maps will also be renamed.</div>";
        } else if("MAPERROR".equalsIgnoreCase(mode)){
            instruction = "<div class=\"alert alert-danger\">Menu Map position not defined correctly, Menu not saved, eg: position:menu/command:name</div>"; 
        }
        else if("NAME_ERROR".equalsIgnoreCase(mode)){
            instruction = "<div class=\"alert alert-danger\">Menu name cannot have spaces use '_' instead, Menu not saved Error:"+menu_title+"</div>";
            // On NAME_ERROR, menu_title holds the rejected name. It is swapped for p_old_name so
            // the page loads the menu still stored under its old name.
            menu_title = request.getParameter("p_old_name"); 
        }
        // The three buttons send edit_menuAction as edit_SaveMenu, edit_DeleteMenu or
        // edit_DuplicateMenu, which doPost handles.
        String button = "<button id=\"saveMenu\"  name=\"edit_menuAction\" value=\"edit_SaveMenu\" class=\"btn btn-primary\"><span class=\"glyphicon glyphicon-saved\"></span>&#160;<span style=\"text-decoration:underline;\">S</span>ave</button>&#160;" +
        "<button id=\"deleteMenu\" name=\"edit_menuAction\" value=\"edit_DeleteMenu\" class=\"btn btn-primary\"><span class=\"glyphicon glyphicon-trash\"></span>&#160;<span style=\"text-decoration:underline;\">D</span>elete</button>&#160;" +
        "<button id=\"duplicateMenu\" name=\"edit_menuAction\" value=\"edit_DuplicateMenu\" class=\"btn btn-primary\"><span class=\"glyphicon glyphicon-screenshot\"></span>&#160;<span style=\"text-decoration:underline;\">D</span>uplicate</button>&#160;";
          
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter(); // get output stream to write html output with
        String header =
            ServletUtilities.header(request, ServletUtilities.Tabs.BUILDER, "Diagnostic Assistant - Menu Builder", "", "", "");
        
        try {
            File templateFile = new java.io.File(ServletUtilities.editMenusPage);

            URL tempFileUrl = templateFile.toURI().toURL();
            template = new MiniTemplator.Builder().build(tempFileUrl);
            
                String tree_data = getMenuObj().getTreeXml();
                List catList = getMenuObj().getCategoriesList(DaCliMenuUtil.readFile(getEditMenusDir().getAbsolutePath() + File.separator + menu_file));
                if(catList != null){
                String listCat = DaMenuUtils.getTreeJSONforCategories(catList);
                template.setVariable("TREE_CAT_DATA", listCat, true);
                }
                String cmdListCat = DaMenuUtils.getTreeJSONforCommands(getEditMenusDir() + File.separator + menu_file);
                if(cmdListCat != null && !"".equals(cmdListCat)){
                    template.setVariable("TREE_CMD_DATA", cmdListCat, true); 
                }
                
                template.setVariable("TREE_DATA", tree_data, true);
                template.setVariable("MENU_FILE", menu_file, true);
                template.setVariable("MENU_DIR", getEditMenusDir().getAbsolutePath(), true);
                template.setVariable("DATE", ServletUtilities.getShortDate(), true);
                template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
                template.setVariable("COMMAND_TITLE", title, true);
                // getMenu returns the menu's fields as a table. A null or empty result means the
                // name is not in the file, and the page then shows the not-found message with no
                // inputs or buttons.
                Hashtable menuHash = getMenuObj().getMenu(menu_title);

                if(menuHash != null && menuHash.size() > 0){
                template.setVariable("INSTRUCTION", instruction, true);
                
                String xmlChk = "" + validateMenuXml(menu_file);
                if (xmlChk.contains("ERROR")) {
                    template.setVariable("DA_OUTPUT", xmlChk, true);
                }
                
            template.setVariable("MODE", "edit_non_main_menu", true);
            template.setVariable("MENU_OPTION", menu_title, true);
            
             String menuTitle = (String)menuHash.get("menu_title"); 
            String menuName = (String)menuHash.get("menu_name");
            String menuText = (String)menuHash.get("menu_text");
            String menuHelp = (String)menuHash.get("menu_help");
            // Each $ in the text and help becomes \$ before being handed to the template.
            menuText =  menuText.replaceAll("\\$", "\\\\\\$");
            menuHelp =  menuHelp.replaceAll("\\$", "\\\\\\$");
                
                template.setVariable("INPUT_TYPE", "text");
                template.setVariable("PROMPT_TEXT", "Menu Name");
                template.setVariable("INPUT_NAME", "p_menu_name");
                template.setVariable("INPUT_VALUE", menuName);
                template.setVariable("INPUT_PATTERN", "", true);
                template.setVariable("REQUIRED", "required", true); 
                template.setVariable("OLD_NAME", menuName, true);
                template.addBlock("inputs");
                template.setVariable("INPUT_TYPE", "text");
                template.setVariable("PROMPT_TEXT", "Menu Title");
                template.setVariable("INPUT_NAME", "p_menu_title");
                template.setVariable("INPUT_VALUE", menuTitle);
                template.setVariable("INPUT_PATTERN", "", true);
                template.setVariable("REQUIRED", "required", true);
                template.addBlock("inputs");
                //Menu Mapings
                addMenuMaps(template, menu_file, menuName);
                template.setVariable("MENU_TEXT_VALUE", menuText);
                template.setVariable("MENU_HELP_VALUE", menuHelp);
                template.setVariable("INSTRUCTION", instruction, true);
                template.setVariable("BUTTONS", button, true);
                } else {
                    instruction = "<div class=\"alert alert-danger\">"+menu_title+": Menu does not exist, please create using the 'Create Menu' button.</div>";
                    template.setVariable("MENU_TEXT_VALUE", "Please Create this Menu");
                    template.setVariable("MENU_HELP_VALUE", "Use Create Menu button to create this menu");
                    template.setVariable("INSTRUCTION", instruction, true);
                }
           
        } catch (MalformedURLException e) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, e, false);
        } catch (IOException ioe) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, ioe, false);
        }     
        String page = header + template.generateOutput();
        out.println(page);
        out.close();

        }
    
    /**
     * Renders the command editor. NONE shows the default instruction, while DUPLICATE and SAVE
     * show success only when the file validates; any other mode, such as default, leaves the
     * instruction empty.
     */
    private void editCommand(HttpServletRequest request, HttpServletResponse response, String menu_file, String cmd_selected, String mode) throws ServletException, IOException {
        MiniTemplator template = null;
        Object menuLov = null;
        String header = "";
        String title = "Editing " + cmd_selected + " Command of: " + menu_file;
        String instruction = "";
        String button = "<button id=\"saveCommand\"  name=\"edit_commandAction\" value=\"edit_saveCommand\" class=\"btn btn-primary\"><span class=\"glyphicon glyphicon-saved\"></span>&#160;<span style=\"text-decoration:underline;\">S</span>ave</button>&#160;" +
        "<button id=\"deleteCommand\" name=\"edit_commandAction\" value=\"edit_deleteCommand\" class=\"btn btn-primary\"><span class=\"glyphicon glyphicon-trash\"></span>&#160;<span style=\"text-decoration:underline;\">D</span>elete</button>&#160;" +
        "<button id=\"duplicateCommand\" name=\"edit_commandAction\" value=\"edit_duplicateCommand\" class=\"btn btn-primary\"><span class=\"glyphicon glyphicon-screenshot\"></span>&#160;<span style=\"text-decoration:underline;\">D</span>uplicate</button>&#160;";
                response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter(); // get output stream to write html output with
        boolean isValidXml = false;
        header = ServletUtilities.header(request, ServletUtilities.Tabs.BUILDER, "Diagnostic Assistant - Menu Builder", "", "", "");
        
        try {
            File templateFile = new java.io.File(ServletUtilities.editCommandsPage);

            URL tempFileUrl = templateFile.toURI().toURL();
            template = new MiniTemplator.Builder().build(tempFileUrl);
            template.setVariable("DATE", ServletUtilities.getShortDate(), true);
            template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
            template.setVariable("COMMAND_TITLE", title, true);
               // validateMenuXml resets and fills XmlUtils.validatedError, so it must run before
               // that buffer is read a few lines below.
               String xmlChk = "" + validateMenuXml(menu_file);
                if (!xmlChk.contains("ERROR")) {
                    isValidXml = true;
                } 
            if (!isValidXml) {
                template.setVariable("DA_OUTPUT", "<div class=\"alert alert-danger\">"+XmlUtils.validatedError.toString()+"</div>", true);
            }
                // Get Current menu
                String tree_data = getMenuObj().getTreeXml();
                List catList = getMenuObj().getCategoriesList(DaCliMenuUtil.readFile(getEditMenusDir().getAbsolutePath() + File.separator + menu_file));
                if(catList != null){
                String listCat = DaMenuUtils.getTreeJSONforCategories(catList);
                template.setVariable("TREE_CAT_DATA", listCat, true);
                }
                String cmdListCat = DaMenuUtils.getTreeJSONforCommands(getEditMenusDir() + File.separator + menu_file);
                if(cmdListCat != null && !"".equals(cmdListCat)){
                    template.setVariable("TREE_CMD_DATA", cmdListCat, true); 
                }
                template.setVariable("TREE_DATA", tree_data, true);
                template.setVariable("MENU_FILE", menu_file, true);
                template.setVariable("MODE", "command_action", true);
                template.setVariable("MENU_OPTION", cmd_selected, true);

                // The command's fields come from the shared menuObj, loaded by doGet or by the
                // POST handler that called this method.
                Hashtable cmdHash = getMenuObj().getCommand(cmd_selected);
                
                constants.Debug("currentMenuHash:" + cmdHash);
                getMenuObj().createCommandObj(cmdHash);
                
                String command_title = (String)cmdHash.get("command_title");
                String command_menu = (String)cmdHash.get("command_menu");
                String command_descr = (String)cmdHash.get("command_descr");
                String command_type = (String)cmdHash.get("command_type");
                String command_output_match = (String)cmdHash.get("command_output_match");
                String command_output_true = (String)cmdHash.get("command_output_true");
                String command_output_false = (String)cmdHash.get("command_output_false");
                
                    // Each $ in the description becomes \$ before the value reaches the template.
                    command_descr =  command_descr.replaceAll("\\$", "\\\\\\$");
                    template.setVariable("INPUT_TYPE", "text");
                    template.setVariable("PROMPT_TEXT", "Command Name");
                    template.setVariable("INPUT_NAME", "p_command_menu");
                    template.setVariable("INPUT_VALUE", command_menu);
                    template.setVariable("INPUT_PATTERN", "", true);
                    template.setVariable("REQUIRED", "required", true);
                    template.setVariable("OLD_NAME", command_menu, true);
                    template.addBlock("inputs");
                    template.setVariable("INPUT_TYPE", "text");
                    template.setVariable("PROMPT_TEXT", "Command Title");
                    template.setVariable("INPUT_NAME", "p_command_title");
                    template.setVariable("INPUT_VALUE", command_title);
                    template.setVariable("INPUT_PATTERN", "", true);
                    template.setVariable("REQUIRED", "required", true);
                    template.addBlock("inputs");
            // The option list marks the stored type as selected by text replacement. OS is matched
            // against its label Os, other types against their own label, e.g. Sqlplus turns
            // >Sqlplus into SELECTED>Sqlplus.
            String command_type_lov = "<!-- command_type: "+command_type+" -->\n"+
                  "          <option value=\"Adr\">Adr</option>\n"+
                  "          <option value=\"File\">File</option>\n"+
                  "          <option value=\"Ocm\">Ocm</option>\n"+
                  "          <option value=\"OS\">Os</option>\n"+
                  "          <option value=\"Sqlplus\">Sqlplus</option>\n"+
                  "          <option value=\"System\">System</option>\n"+
                  "          <option value=\"Java\">Java</option>\n"+
                  "          <option value=\"Wls\">Wls</option>\n"+
                  "          <option value=\"Sql\">Sql</option>\n"+
                  "          <option value=\"Rda\">Rda</option>\n";
                constants.Debug("COMMAND TYPE: "+command_type);

                // Mark the current command type as selected
                if(command_type.equals("OS"))
                {
                    command_type_lov = command_type_lov.replaceAll(">Os", " SELECTED>Os");
                }else{
                command_type_lov = command_type_lov.replaceAll(">"+command_type.trim(), " SELECTED>"+command_type.trim());   
                }   
                constants.Debug("COMMAND TYPE OPTIONS:\n"+command_type_lov);

                String lov_help = "Defines the type of command to be executed\nSelect from the dropdown list\nIf a new command type is needed, log an enhnacement request in the bug database to product=1330, component=DIAGASSIST\nThe dropdown list is case-sensitive and displays as code expects it";
                    
                    template.setVariable("COMMAND_TYPE_LOV", command_type_lov, true);
                    
                    template.setVariable("CMD_DESCR_VALUE", command_descr, true);
                    template.setVariable("CMD_LOV_HELP", lov_help, true);
                // Prompts, arguments and category ids are read again from the edit copy through
                // XPath, not from menuObj.
                addCommandPrompts(template, menu_file, cmd_selected);
                    addCommandArgs(template, menu_file, cmd_selected);
                    addCommandCategoryIds(template, menu_file, cmd_selected);   

        } catch (MalformedURLException e) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, e, false);
        } catch (IOException ioe) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, ioe, false);
        } 
        // Mode is checked after the body is built, so DUPLICATE and SAVE can require isValidXml.
        if("NONE".equalsIgnoreCase(mode)){
        instruction = "<div class=\"alert alert-info\">Please select and edit command field you need to modify.<br/>If command is renamed please note all associated references to the command present in Maps will also be renamed.</div>";
        } else if("DUPLICATE".equalsIgnoreCase(mode) && isValidXml){
        instruction = "<div class=\"alert alert-success\">Command Duplicated</div>";
        instruction = instruction + "<div class=\"alert alert-info\">Please select and edit command field you need to modify.<br/>If command is renamed please note all associated references to the command present in Maps will also be renamed.</div>";
        }else if("SAVE".equalsIgnoreCase(mode) && isValidXml){
        instruction = "<div class=\"alert alert-success\">Command Saved</div>"+
                      "<div class=\"alert alert-info\">Please select and edit command field you need to modify.<br/>If command is renamed please note all associated references to the command present in Maps will also be renamed.</div>";
        }
            
        template.setVariable("INSTRUCTION", instruction, true);
        template.setVariable("BUTTONS", button, true);
        String page = header + template.generateOutput();
        out.println(page); 
        out.close();
        
    }

    /**
     * Adds one Categories row per category id of the command, or a single empty row when it has
     * none.
     */
    private void addCommandCategoryIds(MiniTemplator template, String menu_file, String selected_command) {
        constants.Debug("generateCmdCatIds: About to get cat id's using cmd: " + selected_command);
        List cmdCatList = new ArrayList();
        try {
        // The lookup reads the edit copy of menu_file for the given command name.
        cmdCatList = getMenuObj().getCommandCategoryIds(getEditMenusDir().getAbsolutePath() + File.separator + menu_file, selected_command);
        String cmdCatIds = "";
        if(cmdCatList != null && cmdCatList.size() > 0){
            // Strip the wrapper around the comma separated category ids
            cmdCatIds = cmdCatList.get(0).toString().substring(13,cmdCatList.get(0).toString().lastIndexOf("}"));
            int totlCmdCatPrompts = cmdCatIds.split(",").length;
            for (int italig = 0; italig < totlCmdCatPrompts; ++italig) {
            template.setVariable("INPUT_TYPE", "text");
            template.setVariable("ROW_COUNT", "cmd_cat_id"+Integer.toString(italig), true);
            template.setVariable("INPUT_NAME", "category_Id_"+italig, true);
            template.setVariable("INPUT_VALUE", cmdCatIds.split(",")[italig], true);
            template.setVariable("REQUIRED", "", false);
            template.addBlock("Categories");
                
            }
            
        }else{
            // With no ids, one blank row named category_Id_0 is still added so the form has a
            // field to fill.
            template.setVariable("INPUT_TYPE", "text");
            template.setVariable("ROW_COUNT", "cmd_cat_id"+Integer.toString(0), true);
            template.setVariable("INPUT_NAME", "category_Id_"+0, true);
            template.setVariable("INPUT_VALUE", "", true);
            template.setVariable("REQUIRED", "", false);
            template.addBlock("Categories");
        }
            
            
} catch (Exception ex) {
            constants.Debug("generateCmdCat Error." + ex);
            addError("DA_00003", new Object[] { "Command Cat XPATH Error." }, null, null, ex, false);
        }
        
        
    }

    /**
     * Adds one menuMap row for each menu_map element whose sibling menu_name equals selectedMenu,
     * then sets TOTAL_MENU_MAPS.
     */
    private void addMenuMaps(MiniTemplator template, String menu_file, String selectedMenu) {
        // The XPath selects any menu_map below the root whose parent has a menu_name with exactly
        // this text. The name is placed between double quotes, so it cannot itself contain one.
        String xpathMenuMap = "/*//menu_map[../menu_name/text() = \"" + selectedMenu+"\"]";
        String xmlFilePath = getEditMenusDir().getAbsolutePath()+ File.separator+menu_file;
        constants.Debug("editMainMenu: About to filter menu with xpath: " + xpathMenuMap);
        List menuMapList = new ArrayList();
        try {
         menuMapList = XmlUtils.getXpathValueArrayList(xmlFilePath, xpathMenuMap);
        int totlMenuMaps = 0;
        for (int italig = 0; italig < menuMapList.size(); ++italig) {
            totlMenuMaps = italig;
            // Each returned value carries a menu_map, prefix, which is stripped:
            // menu_map,1:menu:diag becomes 1:menu:diag.
            String menuMapValue = menuMapList.get(italig).toString().replaceAll("menu_map,","");
            template.setVariable("INPUT_TYPE", "text");
            template.setVariable("PROMPT_TEXT", "Menu Map");
            template.setVariable("ROW_COUNT", Integer.toString(italig), true);
            template.setVariable("INPUT_VALUE", menuMapValue, true);
            template.setVariable("INPUT_PATTERN", "", true);
            template.setVariable("REQUIRED", "", true);
            template.addBlock("menuMap");
        }
        // The total is the last index plus one, so three maps give 3 and no maps also give 1,
        // because the counter stays at 0.
        template.setVariable("TOTAL_MENU_MAPS", Integer.toString(totlMenuMaps+1), true);
        } catch (Exception e) {
            constants.Debug("Menu Map Error.");
           addError("DA_00003", new Object[] { "Menu Map Error." }, null, null, e, false);

        }

    }

    /**
     * Adds one prompts row for each command_prompt element that has text, numbered from 1, then
     * sets TOTAL_CMD_PROMPTS.
     */
    private void addCommandPrompts(MiniTemplator template, String menu_file, String command_name) {
        constants.Debug("generateCommandPrompts: About to get prompts using cmd: " + command_name);

            Element node = null;
            /* Get all child elements of the command from menu_file */
            try {
                // Selects every child of the command whose command_menu equals the name; the name
                // goes inside single quotes in the XPath.
                NodeList nodes  = XmlUtils.getNodesFromXpath(getEditMenusDir().getAbsolutePath() + File.separator + menu_file, "//command[command_menu='"+command_name+"']/*", false);
                int totlCmdPrompts = 1;
                for(int i=0;i < nodes.getLength();i++)
                {
                    // Each child node is cast to Element. Only children whose name starts with
                    // command_prompt and whose first child has a text value become rows.
                    node = (Element)nodes.item(i);
                    // If exists; it will have text value at this level...
                    if (node.getNodeName().startsWith("command_prompt") && node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null) {
                    // from XML
                    String prompt_type = node.getAttribute("type");
                        String lov = "";
                        // The type list is built only when a type attribute is present; DOM
                        // getAttribute returns "" for an absent one, which leaves lov empty. Any
                        // type other than string selects its upper-case label, e.g. number selects
                        // NUMBER.
                        if(prompt_type != null && !"".equalsIgnoreCase(prompt_type))
                        {
                            String temp_cmd_prompt = "<!-- prompt_type: "+prompt_type+" -->\n"+
                              "          <option value=\"string\">STRING</option>\n"+
                              "          <option value=\"number\">NUMBER</option>\n"+
                              "          <option value=\"password\">PASSWORD</option>\n"+
                              "          <option value=\"multichoice\">MULTICHOICE</option>\n";
                        constants.Debug("prompt_type: "+temp_cmd_prompt);
                            if(!prompt_type.equalsIgnoreCase("String") && !"".equals(prompt_type)){
                            lov = temp_cmd_prompt.replaceAll(">"+prompt_type.trim().toUpperCase(), " SELECTED>"+prompt_type.trim().toUpperCase());
                            } else
                            {
                            lov = temp_cmd_prompt.replaceAll(">STRING", " SELECTED>STRING");
                            }
                        }
                      String promt_required = node.getAttribute("required");
                    String required_lov = "";
                    
                        // Any required value other than false selects TRUE, and false selects
                        // FALSE; an absent attribute leaves the list empty.
                        if(promt_required != null && !"".equalsIgnoreCase(promt_required))
                        {
                            String temp_cmd_req = "<!-- prompt_req: "+promt_required+" -->\n"+
                              "          <option value=\"false\">FALSE</option>\n"+
                              "          <option value=\"true\">TRUE</option>\n";
                        constants.Debug("prompt_req: "+temp_cmd_req);
                            if(!promt_required.equalsIgnoreCase("false") && !"".equals(promt_required)){
                            required_lov = temp_cmd_req.replaceAll(">TRUE", " SELECTED>TRUE");
                            } else
                            {
                            required_lov = temp_cmd_req.replaceAll(">FALSE", " SELECTED>FALSE");
                            }
                        }
                        
                    String promt_match = node.getAttribute("validation_match");
                    template.setVariable("INPUT_TYPE", "text");
                    template.setVariable("PROMPT_TEXT", "User Prompt "+ Integer.toString(totlCmdPrompts));
                    // Inputs are named p_command_prompt1, p_command_prompt2 and so on, the names
                    // edit_command.update in doGet reads back.
                    template.setVariable("INPUT_NAME", "p_command_prompt"+totlCmdPrompts, true);
                    template.setVariable("INPUT_VALUE", node.getFirstChild().getNodeValue(), true);
                    template.setVariable("INPUT_PATTERN", "", true);
                    template.setVariable("COMMAND_PROMPT_LOV", lov, false);
                    template.setVariable("COMMAND_PROMPT_REQ_LOV", required_lov, false);
                    if(promt_match != null && !"".equalsIgnoreCase(promt_match)){
                    template.setVariable("INPUT_VALID_MATCH", promt_match, false);
                    }else{
                    template.setVariable("INPUT_VALID_MATCH", "", false);    
                    }
                    template.setVariable("ROW_COUNT", Integer.toString(totlCmdPrompts));
                    template.setVariable("REQUIRED", "", true);             
                    template.addBlock("prompts");
                    totlCmdPrompts += 1;
                }
                    
                }
                // The counter ends one past the last number used, so two prompts give a total of
                // 3.
                template.setVariable("TOTAL_CMD_PROMPTS", Integer.toString(totlCmdPrompts), true);
                // No prompts found: add one empty prompt
                if(totlCmdPrompts <=1)
                {
                    // With no prompts, one empty row numbered 1 is added with STRING and FALSE
                    // preselected, and the total stays 1.
                    String lov = " <option value=\"string\" SELECTED>STRING</option>\n"+
                            " <option value=\"number\">NUMBER</option>\n"+
                            " <option value=\"password\">PASSWORD</option>\n"+
                            " <option value=\"multichoice\">MULTICHOICE</option>\n";
                String required_lov = " <option value=\"false\" SELECTED>FALSE</option>\n"+
                " <option value=\"true\">TRUE</option>\n";
                    template.setVariable("INPUT_TYPE", "text");
                    template.setVariable("PROMPT_TEXT", "User Prompt "+ Integer.toString(totlCmdPrompts));
                    template.setVariable("INPUT_NAME", "p_command_prompt"+totlCmdPrompts, true);
                    template.setVariable("INPUT_VALUE", "", true);
                    template.setVariable("INPUT_PATTERN", "", true);
                    template.setVariable("ROW_COUNT", Integer.toString(totlCmdPrompts));
                    template.setVariable("REQUIRED", "", true);
                    template.setVariable("COMMAND_PROMPT_LOV", lov, false);
                    template.setVariable("COMMAND_PROMPT_REQ_LOV", required_lov, false);
                    template.setVariable("INPUT_VALID_MATCH", "", false);
                    template.addBlock("prompts");
                    template.setVariable("TOTAL_CMD_PROMPTS", Integer.toString(totlCmdPrompts), true);
            } 
                
             }
            catch (Exception ex) {
                        constants.Debug("generateCmdPrompt Error." + ex);

                        addError("DA_00003", new Object[] { "Command Prompts XPATH Error." }, null, null, ex, false);

            }

    }

    /**
     * Adds one cmdargs row for each child element whose name starts with command_arg, which covers
     * command_args and every command_args_<platform>.
     */
    private void addCommandArgs(MiniTemplator template, String menu_file, String command_name) {

        constants.Debug("generateCmdArg: About to get args using cmd: " + command_name);

            Element node = null;
            /* Get all child elements of the command from menu_file */
            try {
                NodeList nodes = XmlUtils.getNodesFromXpath(getEditMenusDir().getAbsolutePath() + File.separator + menu_file, "//command[command_menu='"+command_name+"']/*", false);
                  // Node names and values are printed to standard output while scanning.
                  System.out.println("TOTAL NODES: "+nodes.getLength());
                int totlCmdArgs = 0;
                for(int i=0;i < nodes.getLength();i++)
                {                   
                    node = (Element)nodes.item(i);
                System.out.println("tag name: "+node.getNodeName());
                    // Rows are numbered from 1 in document order.
                    if (node.getNodeName().startsWith("command_arg")) {
                    totlCmdArgs = totlCmdArgs + 1;
                    System.out.println("tag value:"+node.getFirstChild().getNodeValue());
                    String command_args_value =  node.getFirstChild().getNodeValue().replaceAll("\\$", "\\\\\\$").replaceAll("\\:", "\\\\\\:");
                    
                    template.setVariable("INPUT_TYPE", "text");
                    template.setVariable("PROMPT_TEXT", "Command Argument "+ Integer.toString(totlCmdArgs)+"  [Platform: ");
                    // platformOptions picks the platform from the element name so that the
                    // dropdown shows it selected.
                    template.setVariable("ARG_PLATFORM", platformOptions(node.getNodeName().trim()), true);
                    // The input is named p_ plus the element name, e.g. p_command_args_linux, the
                    // parameter edit_command.update reads back.
                    template.setVariable("INPUT_NAME", "p_"+node.getNodeName(), true);
                    template.setVariable("INPUT_VALUE", node.getFirstChild().getNodeValue(), true);
                    template.setVariable("INPUT_PATTERN", "", true);
                    template.setVariable("ROW_COUNT", Integer.toString(totlCmdArgs));
                    template.setVariable("REQUIRED", "", true);
                    template.addBlock("cmdargs");
                    }
                }
                // This total is the plain count, e.g. 2 for two argument elements, unlike the
                // prompt total, which ends one higher.
                template.setVariable("TOTAL_CMD_ARGS", Integer.toString(totlCmdArgs), true);               
             }                     
                    catch (Exception ex) {
                        constants.Debug("generateCmdArg Error." + ex);
        
                        addError("DA_00003", new Object[] { "Command Prompts XPATH Error." }, null, null, ex, false);
        
                    }
        
    }

    /**
     * Builds the platform dropdown markup, with the option for platform_type marked SELECTED.
     */
    private String platformOptions(String platform_type) {
        String platform = "";
        // command_args with no suffix is the all-platforms argument; other names lose the
        // command_args_ prefix, so command_args_linux gives linux.
        if(platform_type.equals("command_args")){
          platform = "All";  
        }else{
            platform = platform_type.replace("command_args_", "");
        }
        String platformOptions = "<!-- platform_type: "+platform+" -->\n"+
                      "            <option value=\"\">All</option>\n"+
                      "            <option value=\"aix\">Aix</option>\n"+
                      "            <option value=\"hpux\">Hpux</option>\n"+
                      "            <option value=\"irix\">Irix</option>          \n"+ 
                      "            <option value=\"linux\">Linux</option>\n"+
                      "            <option value=\"mac\">Mac</option>\n"+
                      "            <option value=\"macx\">Macx</option>         \n"+
                      "            <option value=\"solaris\">Solaris</option> \n"+
                      "            <option value=\"sunos\">SunOs</option> \n"+
                      "            <option value=\"osf\">Osf</option> \n"+
                      "            <option value=\"windows\">Windows</option>";
        constants.Debug("Platform TYPE: "+platform);

                if(platform.equals("command_args")){
                    String platform_re = "All";
                    platformOptions = platformOptions.replaceAll(">"+ platform_re, " SELECTED>" + "Os");
                }else{
                    // The platform is capitalised to match the option label: linux becomes Linux,
                    // and >Linux is replaced by SELECTED>Linux. For All, the same replacement
                    // marks the All option.
                    String platform_re  = capitalize(platform);                    
                platformOptions = platformOptions.replaceAll(">"+platform_re.trim(), " SELECTED>"+platform_re.trim());
                }  
        return platformOptions;
    }
    
    /**
     * Ampersands are replaced first, so the entities added for the other characters are not
     * escaped again. null becomes the text null through String.valueOf.
     */
    private static String escapeHtml(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The appended
     * separator keeps /x/menus2/a.xml from counting as inside /x/menus, and the directory itself
     * does not count as inside.
     */
    private static boolean isInDir(File dir, File file) throws IOException {
        return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

    /**
     * The input must be non-empty, since charAt(0) throws for an empty string.
     */
    private static String capitalize(String input) {
           return Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }
    
    /**
     * Validates the edit copy of menu_file against menus.xsd from the menus dir and returns HTML.
     * It appends an ERROR alert when the schema is unreadable, then either the validator's
     * messages or a success alert with VALID_XML_CHECK; callers search the result for ERROR.
     */
    private String validateMenuXml(String menu_file) {
        StringBuffer validation = new StringBuffer();

        String error = "";

        String file_path = getMenusDir() + File.separator + "menus.xsd";

        if ((new java.io.File(file_path)).canRead()) {
            constants.Debug("*) OK: Can read menus.xsd file: " + file_path);
        } else {
            error = "ERROR: Could not find menus.xsd file";
            validation.append("<div class=\"alert alert-danger\">");
            validation.append(error);
            validation.append("</div>");
            constants.Debug("*)" + error);
        }

        // Check the XML 
        File file = new java.io.File(getEditMenusDir() + File.separator + menu_file);
        String xmlFilePath = getEditMenusDir() + File.separator + menu_file;
        if (!file.canRead()) {
            constants.Debug("ERROR: cant read xml file for xsd validation!");
        }
        boolean dataCheck = false;
        // validatedError is a static buffer in XmlUtils. It is reset here and filled by
        // validateXml, so it holds this call's messages only until the next validation.
        XmlUtils.validatedError = new StringBuffer("");
        dataCheck = XmlUtils.validateXml(xmlFilePath, file_path, false);
        constants.Debug("ValidateXml Returned: " + dataCheck);
        constants.Debug("Show UI Error Output: " + XmlUtils.validatedError.toString());
        if (!dataCheck && XmlUtils.validatedError.toString() != null) {
            validation.append("<div class=\"alert alert-danger\"><p>");
            validation.append(XmlUtils.validatedError.toString());
            validation.append("</p></div>");
        }else{
            validation.append("<div class=\"alert alert-success\">");
            validation.append("VALID_XML_CHECK");
            validation.append("</div>");
        }

        return validation.toString();
    }
    
    /**
     * Sends a menu file as XML or as HTML rendered with menus.xsl, chosen by p_output_file_type,
     * and closes the writer passed in by doGet.
     */
    private void downloadMenu(HttpServletRequest request, HttpServletResponse response, PrintWriter out, String menu_file,
                              String file_to_edit) {

        XmlUtils fd = new XmlUtils();

        String fileText = "";
        String msgText = "";
        String content_type = "application/xml";
        String encoding = "UTF-8";
        
        // Reads the menusDir and editMenusDir fields directly, so init() must have set them.
        // menus.xsl is copied into the edit dir first, so the fallback transform below finds a
        // stylesheet there.
        String xslFilePath       = menusDir      .getAbsolutePath()+File.separator+"menus.xsl";
        String editXslFilePath = editMenusDir.getAbsolutePath()+File.separator+"menus.xsl";

        File source      = new java.io.File(xslFilePath);
        File destination = new java.io.File(editXslFilePath);
        try {

            FileUtils.copyFile(source, destination);

        } catch (IOException ex) {

            addError("DA_00003", new Object[] { "CopyFile Error." }, null, null, ex, false);
        }

        try {

            // Get the output flag from the menu
            String output_flag = request.getParameter("p_output_file_type");
            // Missing or one-character values default to xml.
            if (output_flag == null || output_flag.length() < 2) {
                output_flag = "xml";
            }

            if (output_flag.equals("xml")) {

                java.io.File menusDirFile      = new java.io.File(menusDir      .getAbsolutePath()+File.separator+menu_file);     
                java.io.File editDirFile       = new java.io.File(editMenusDir  .getAbsolutePath()+File.separator+menu_file);
                java.io.File currentDirFile    = new java.io.File(                                      menu_file); 

                response.setContentType(content_type);
                // setCharacterEncoding sets UTF-8 on the content type chosen just above.
                response.setCharacterEncoding(encoding); // will override above
                // The file name offered in Content-Disposition is the requested menu_file as sent.
                response.setHeader("Content-Disposition", "attachment;filename=" + menu_file);

                // Sources are tried in order: the menus dir, then the edit dir, each only when the
                // canonical path stays inside it; then the working directory, only for names that
                // are keys of the active menu list. foo.xml present in both dirs is served from
                // the menus dir.
                if (menusDirFile.canRead() && isInDir(menusDir, menusDirFile)) { // CHECK in MENUS DIR FIRST
                    String pathToMenus = menusDirFile.getCanonicalPath();
                    constants.Debug("OK: Using Menus Dir: " + pathToMenus);
                    fileText = FileUtils.readFile(pathToMenus);
                } 
                else if (editDirFile.canRead() && isInDir(editMenusDir, editDirFile)) { // CHECK IN /OUTPUT/MENUS DIR NEXT
                    String pathToMenus = editDirFile.getCanonicalPath();
                    constants.Debug("OK: Using Edit Menus Dir: " + pathToMenus);
                    fileText = FileUtils.readFile(pathToMenus);
                } 
                else if (currentDirFile.canRead() && propertiesManager.getActiveMenuList().containsKey(menu_file)) { // JUST use in CURRENT WORKING DIR
                    String pathToMenus = currentDirFile.getCanonicalPath();
                    constants.Debug("OK: Using Source Dir: " + menusDirFile.getAbsolutePath());
                    fileText = FileUtils.readFile(pathToMenus);
                } 
                else {
                    System.out.println("ERROR: Cannot read file: " + currentDirFile.getCanonicalPath());                    
                    // When no source qualifies, the error text becomes the body of the XML
                    // download.
                    fileText = "ERROR: Can not read file: " + currentDirFile.getCanonicalPath();
                }

                fileText= fileText.replaceAll("<?xml-stylesheet type=\\\"text/xsl\\\" href=\\\"menus.xsl\\\"?>","");

                fileText = fileText.replace("OUTPUT:", ""); // Don't show this line
            } 
            else if (output_flag.equals("html")) {

                response.setContentType("text/html; charset=utf-8");

                // HTML first transforms file_to_edit, the path doGet resolved. An empty result
                // retries with the edit copy and the stylesheet copied into the edit dir.
                fileText = fd.xsl(file_to_edit, xslFilePath);

                if ("".equals(fileText)) { // Try Output Dir

                    fileText = fd.xsl(editMenusDir.getAbsolutePath() + File.separator + menu_file, editXslFilePath);
                }

            } else {
                // Any other output type returns an HTML alert naming the two accepted values.
                response.setContentType("text/html; charset=utf-8");

                msgText =
                        "<div class=\"alert alert-danger\">" + "Opps: Invalid output type specified in : p_output_file_type" + "<br />" +
                        "please use: xml or html" + "</div>";
                fileText = msgText;
            }

        } 
        catch (Exception e) {
            addError("DA_00003", new Object[] { "Menu download Error." }, null, null, e, false);
        }
        // The writer is written and closed here for every outcome, including after an exception.
        out.println(fileText);
        out.close();
    }

    /**
     * Returns an HTML table with one radio row per menu name in the file, with its title in the
     * next column.
     */
    public static String getMenuList(String menuPath, String replaceLocation) {
        StringBuffer result = new StringBuffer();
        try {

            // Names and titles come from two separate XPath lists paired by index, so the file
            // must have the same number of each, in the same order.
            ArrayList refList = XmlUtils.getXpathValueArrayList(menuPath, "/*//menu_name");
            ArrayList descList = XmlUtils.getXpathValueArrayList(menuPath, "/*//menu_title");
            // The hidden value and each radio value are followed by a space.
            result.append("<input type=\"hidden\" name=\"" + "replaceLocation" +
                                  "\" value=\"" + replaceLocation + " \"></input>");

            result.append("<table class=\"table table-hover\" id=\"mnuListTable\">")
                          .append("<tr>")
                          .append("<th>")
                          .append("Select")
                          .append("</th>")
                          .append("<th>")
                          .append("Menu Name")
                          .append("</th>")
                          .append("<th>")
                          .append("Menu Title")
                          .append("</th>")
                          .append("</tr>");
            for (int itali = 0; itali < refList.size(); ++itali) {
                  result.append("<tr>")
                                .append("<td>") 
                                .append("<input type=\"radio\" name=\"" + "selMenuName" +
                                                "\" value=\"" + refList.get(itali) + " \"></input>") 
                                .append("</td>");

                    result.append("<td>")
                                .append(refList.get(itali))
                                .append("</td>");

                    result.append("<td>")
                                .append(descList.get(itali))
                                .append("</td>")
                                .append("</tr>");
            }
            result.append("</table>");

        } catch (Exception e) {
            // Errors are printed to standard output, and whatever part of the table was already
            // built is still returned.
            System.out.println("e = " + e);
        }
        return result.toString();

    }
    
    /**
     * Same layout as getMenuList, but for commands: command_menu values paired by index with
     * command_title values.
     */
    public static String getCommandList(String menuPath, String replaceLocation) {
            StringBuffer result = new StringBuffer();
        try {
            ArrayList refList = XmlUtils.getXpathValueArrayList(menuPath, "/*//command_menu");
            ArrayList descList = XmlUtils.getXpathValueArrayList(menuPath, "/*//command_title");
            result.append("<input type=\"hidden\" name=\"" + "replaceLocation" +
                                  "\" value=\"" + replaceLocation + " \"></input>");
            result.append("<table class=\"table table-hover\" id=\"cmdListTable\" >")
                      .append("<tr>");
            result.append("<th>")
                    .append("Select")
                    .append("</th>"); 
            result.append("<th>")
                      .append("Command Name")
                      .append("</th>");
            result.append("<th>")
                      .append("Command Title")
                      .append("</th>")
                      .append("</tr>");
                for (int itali = 0; itali < refList.size(); ++itali) {
                    result.append("<tr>")
                              .append("<td>") 
                              .append("<input type=\"radio\" name=\"" + "selCmdName" +
                                              "\" value=\"" + refList.get(itali) + " \"></input>") 
                              .append("</td>");
                    result.append("<td>")
                                  .append(refList.get(itali))
                                  .append("</td>");
                    result.append("<td>")
                                  .append(descList.get(itali))
                                  .append("</td>")
                                  .append("</tr>");
                }
            result.append("</table>");
        } catch (Exception e) {
            System.out.println("e = " + e);
        }
         return result.toString();

    }

    /**
     * Produces JavaScript assignment lines, e.g. menus[0] = new MenuObj("main", "Main Menu");,
     * pairing names and titles by index.
     */
    public static String getMenuLov(String menuPath) {
        StringBuffer result= new StringBuffer();
        try {

            ArrayList refList = XmlUtils.getXpathValueArrayList(menuPath, "/*//menu_name");
            ArrayList descList = XmlUtils.getXpathValueArrayList(menuPath, "/*//menu_title");
            for (int itali = 0; itali < refList.size(); ++itali) {
                
                result.append("\n"+"menus[" + itali + "] = " + "new MenuObj(\"" + refList.get(itali) + "\", \"" + descList.get(itali) + "\")" +
                      "; ");
            }

        } catch (Exception ee) {
            // Errors are printed and the lines built so far are returned.
            System.out.println("e = " + ee);
        }
        return result.toString();
    }

    /**
     * Logs how long this request took and how long the class has been loaded.
     */
    public void showTimes(long startTimeMS, String frm_action) {

        // Timer based messages
        long detailsCurrentTimeMS = System.currentTimeMillis();
        long currentMS = detailsCurrentTimeMS - startTime;
        String execStr = "";
        // Above one second the uptime is shown in whole seconds by integer division, so 2500 ms
        // gives 2 sec; up to 1000 ms it stays in milliseconds.
        if (currentMS > 1000) {
            long sec = currentMS / 1000;
            execStr = sec + " sec";
        } else {

            execStr = currentMS + " ms";
        }

        detailsCurrentTimeMS = System.currentTimeMillis();

        // Request time is measured from the startTimeMS that doGet captured.
        long execMS = detailsCurrentTimeMS - startTimeMS;

        constants.Debug("### MenuBuilderServlet:" + frm_action + " execution time was " + execMS + " ms Been Running: " +
                        execStr);

    }

    /**
     * Renders the start page: one table of default menu files and one of custom files in the edit
     * dir, each row with XML and HTML download links.
     */
    private void showBuilderPage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String command_title = "";
        StringBuilder ICOLov = new StringBuilder();
        StringBuilder ICOLovEdit = new StringBuilder();
        MiniTemplator template = null;
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter(); // get output stream to write html output with
        String header =
            ServletUtilities.header(request, ServletUtilities.Tabs.BUILDER, "Diagnostic Assistant - Menu Builder", "", "", "");

        try {
            File templateFile = new java.io.File(ServletUtilities.builderPage);

            URL tempFileUrl = templateFile.toURI().toURL();
            template = new MiniTemplator.Builder().build(tempFileUrl);
            template.setVariable("DATE", ServletUtilities.getShortDate(), true);
            template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);

            constants.Debug("A) Show Menus Files to Pick from: since no xml file");

            out.println("");

            // Get files from the root dir - ***** only DEFAULT NON-CUSTOM Files*****
            String[] menuFiles = menusDir.list();
            constants.Debug("Using ActiveMenu List");
            // Active menu names come from the properties manager's keys; names starting with menus
            // are skipped in this loop.
            List activeMenuList = new ArrayList<>(propertiesManager.getActiveMenuList().keySet());
            for (Object activeMenu : activeMenuList) {
                if (activeMenu.toString().startsWith("menus"))
                    continue;
                
                ICOLov.append("<tr><td> " + activeMenu + "</td>");
                ICOLov.append("<td><a href=\"builder?frm_action=download&p_output_file_type=xml&p_menu_file=" +
                              activeMenu + "\">" + "<img id=\"helpImg\" src=\"/ui/images/xmlicon.gif\" width=\"15\" heigth=\"15\"  " +
                                                           "alt=\"Click to create html documentation and view it.\" />" + "</a></td>");
                ICOLov.append("<td><a href=\"builder?frm_action=download&p_output_file_type=html&p_menu_file=" +
                                activeMenu + "\">" + "<img id=\"helpImg\" src=\"/ui/images/htmlicon.gif\" width=\"15\" heigth=\"15\" " +
                                                         "alt=\"Click to create html documentation and view it.\" />" + "</a></td></tr>");
            }
            constants.Debug("ActiveMenu List:" + activeMenuList);
            ICOLov.append(" ");
            // Directory entries are listed only when they end in xml and do not start with
            // host.metric, da_collection_map or asr_error_collection_map.
            for (int i = 0; i < menuFiles.length; i++) {
                if (!menuFiles[i].endsWith("xml") || menuFiles[i].startsWith("host.metric") ||
                   menuFiles[i].startsWith("da_collection_map") || menuFiles[i].startsWith("asr_error_collection_map")) {
                  }else{
                ICOLov.append("<tr><td> " + menuFiles[i] + "</td>");
                ICOLov.append("<td><a href=\"builder?frm_action=download&p_output_file_type=xml&p_menu_file=" +
                              menuFiles[i] + "\">" + "<img id=\"helpImg\" src=\"/ui/images/xmlicon.gif\" width=\"15\" heigth=\"15\"  " +
                                            "alt=\"Click to create html documentation and view it.\" />" + "</a></td>");
                ICOLov.append("<td><a href=\"builder?frm_action=download&p_output_file_type=html&p_menu_file=" +
                                menuFiles[i] + "\">" + "<img id=\"helpImg\" src=\"/ui/images/htmlicon.gif\" width=\"15\" heigth=\"15\" " +
                                                                "alt=\"Click to create html documentation and view it.\" />" + "</a></td></tr>");

                  }
            }
            template.setVariable("MENU_LISTING_DEFAULT", ICOLov.toString(), true);

            // Custom menu files in the edit menus dir
            String[] menuEditFiles = editMenusDir.list();
            ICOLovEdit.append(" ");
            // Custom files also get an edit link on their name; only non-xml names and host.metric
            // files are left out.
            for (int i = 0; i < menuEditFiles.length; i++) {
                if (!menuEditFiles[i].endsWith("xml") || menuEditFiles[i].startsWith("host.metric")) {

                  } else{
                ICOLovEdit.append("<tr><td> <a href=\"builder?frm_action=edit&p_menu_file=" + menuEditFiles[i] +
                                  "\">" + menuEditFiles[i] + "</a></td>");
                ICOLovEdit.append("<td><a href=\"builder?frm_action=download&p_output_file_type=xml&p_menu_file=" +
                                  menuEditFiles[i] + "\">" + "<img id=\"helpImg\" src=\"/ui/images/xmlicon.gif\" width=\"15\" heigth=\"15\"  " +
                                              "alt=\"Click to create html documentation and view it.\" />" + "</a></td>");
                ICOLovEdit.append("<td><a href=\"builder?frm_action=download&p_output_file_type=html&p_menu_file=" +
                                    menuEditFiles[i] + "\">" + "<img id=\"helpImg\" src=\"/ui/images/htmlicon.gif\" width=\"15\" heigth=\"15\" " +
                                                                 "alt=\"Click to create html documentation and view it.\" />" + "</a></td></tr>");
                  }
            }
            template.setVariable("MENU_LISTING_CUSTOM", ICOLovEdit.toString(), true);

        } catch (MalformedURLException e) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, e, false);
        } catch (IOException ioe) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, ioe, false);
        }

        String page = header + template.generateOutput();
        out.println(page);
        out.close();

    }

    /**
     * Renders the new-menu form on its own, with no page header. MENU_DIR is the edit dir, and
     * MENU_FILE is the requested file or empty.
     */
    private void showNewMenuTemplate(HttpServletRequest request, HttpServletResponse response, String menufile) throws ServletException,
                                                                                                             IOException {
        String command_title = "";
        MiniTemplator template = null;
        String ICOLov = "";
        String menu_fileName = menufile;
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter(); // get output stream to write html output with

        try {
            File templateFile = new java.io.File(ServletUtilities.newMenuTemplatePage);

            URL tempFileUrl = templateFile.toURI().toURL();
            template = new MiniTemplator.Builder().build(tempFileUrl);
            template.setVariable("DATE", ServletUtilities.getShortDate(), true);
            template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
            template.setVariable("MENU_DIR",  getEditMenusDir().getAbsolutePath(), true);
            if(menufile != null && !"".equals(menufile))
            {
            template.setVariable("MENU_FILE",menu_fileName, true);
            }else{
                template.setVariable("MENU_FILE", "", true); 
            }

            constants.Debug("A) Show Menus Files to Pick from: since no xml file");
        } catch (MalformedURLException e) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, e, false);
        } catch (IOException ioe) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, ioe, false);
        }
        
        out.println(template.generateOutput()); 
        out.close();
 }
    
    /**
     * Renders the new-category form without a page header, with MENU_DIR and MENU_FILE set the
     * same way as for a new menu.
     */
    private void showNewCategoryTemplate(HttpServletRequest request, HttpServletResponse response, String menufile) throws ServletException,
                                                                                                             IOException {
    String command_title = "";
    MiniTemplator template = null;
    String ICOLov = "";
    String menu_fileName = menufile;
    response.setContentType("text/html; charset=utf-8");
    PrintWriter out = response.getWriter(); // get output stream to write html output with

    try {
        File templateFile = new java.io.File(ServletUtilities.newCategoryTemplatePage);

        URL tempFileUrl = templateFile.toURI().toURL();
        template = new MiniTemplator.Builder().build(tempFileUrl);
        template.setVariable("DATE", ServletUtilities.getShortDate(), true);
        template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
        template.setVariable("MENU_DIR",  getEditMenusDir().getAbsolutePath(), true);
        if(menufile != null && !"".equals(menufile))
        {
        template.setVariable("MENU_FILE",menu_fileName, true);
        }else{
            template.setVariable("MENU_FILE", "", true); 
        }

        constants.Debug("A) Show Menus Files to Pick from: since no xml file");
    } catch (MalformedURLException e) {
        addError("DA_00003", new Object[] { "Template File Error." }, null, null, e, false);
    } catch (IOException ioe) {
        addError("DA_00003", new Object[] { "Template File Error." }, null, null, ioe, false);
    }
    
    out.println(template.generateOutput()); 
    out.close();
}
   
    /**
     * Renders the new-command form without a page header, with MENU_DIR and MENU_FILE set the same
     * way as for a new menu.
     */
    private void showNewCommandTemplate(HttpServletRequest request, HttpServletResponse response, String menufile) throws ServletException,
                                                                                                             IOException {
        String command_title = "";
        MiniTemplator template = null;
        String ICOLov = "";
        String menu_fileName = menufile;
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter(); // get output stream to write html output with

        try {
            File templateFile = new java.io.File(ServletUtilities.newCommandTemplatePage);

            URL tempFileUrl = templateFile.toURI().toURL();
            template = new MiniTemplator.Builder().build(tempFileUrl);
            template.setVariable("DATE", ServletUtilities.getShortDate(), true);
            template.setVariable("RURL", ServletUtilities.getContextUrl(request), true);
            template.setVariable("MENU_DIR",  getEditMenusDir().getAbsolutePath(), true);
            if(menufile != null && !"".equals(menufile))
            {
            template.setVariable("MENU_FILE",menu_fileName, true);
            }else{
                template.setVariable("MENU_FILE", "", true); 
            }

            constants.Debug("A) Show Menus Files to Pick from: since no xml file");
        } catch (MalformedURLException e) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, e, false);
        } catch (IOException ioe) {
            addError("DA_00003", new Object[] { "Template File Error." }, null, null, ioe, false);
        }
        
        out.println(template.generateOutput()); 
        out.close();
 }
    
    /**
     * Saves the main menu form into p_new_menu_dir/p_menu_file after checking every map field,
     * then renders the main menu page again.
     */
    private void saveMainMenu(HttpServletRequest request, HttpServletResponse response) {
        
                String menuFile =
                    request.getParameter("p_new_menu_dir") + File.separator + request.getParameter("p_menu_file");
        String menu_tag = request.getParameter("p_menu_name");
        List menuMaps  = new ArrayList<>();
        Enumeration params = request.getParameterNames();
        String paramName = "";
        String paramValue = "";
        boolean isValidMapPosn = true;
        // Collect the menu maps; each must be position:type:name
        while(params.hasMoreElements())
        {
            paramName  = (String)params.nextElement();
            // Any parameter whose name contains menumap is a map. Its value must split on : into
            // at least three parts and must not contain POS: 1:menu:diag passes, while 1:diag or
            // POS:menu:diag fails and stops the scan.
            if(paramName.contains("menumap"))
            {
               paramValue = request.getParameter( paramName );
               if(paramValue != null)
               {
                String[] maps = paramValue.split(":");
                if(paramValue.contains("POS") || maps.length < 3)
                {
                    isValidMapPosn = false;
                    break;
                }else{
                menuMaps.add(paramValue);    
                }
               }
            }
        }
        // Only valid maps reach callXMLSnippetWrite; otherwise the file is reparsed unchanged and
        // the page shows MAPERROR.
        if(isValidMapPosn)
        {
        try {
            logger.log(Level.INFO, "saveMainMenuAfterEdit MENUFILE:" + menuFile);
            // The request, name and collected maps go to XmlUtils, and the file is then reparsed
            // so the page shows the saved state.
            XmlUtils.callXMLSnippetWrite(request, menuFile, menu_tag, menuMaps);
            setMenuObj(new java.io.File(menuFile));
            editMainMenu(request, response,request.getParameter("p_menu_file").toString(), "SAVE");
        } catch (TransformerConfigurationException e) {
            addError("DA_00003", new Object[] { "saveMainMenuAfterEdit" }, null, null, e, false);
        } catch (TransformerException e) {
            addError("DA_00003", new Object[] { "saveMainMenuAfterEdit" }, null, null, e, false);
        } catch (ServletException e) {
            addError("DA_00003", new Object[] { "saveMainMenuAfterEdit" }, null, null, e, false);
        } catch (IOException e) {
            addError("DA_00003", new Object[] { "saveMainMenuAfterEdit" }, null, null, e, false);
        } catch (SAXException e) {
            addError("DA_00003", new Object[] { "saveMainMenuAfterEdit" }, null, null, e, false);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Updating Menu",e);
        }
        } else {
            setMenuObj(new java.io.File(menuFile));
                    try {
                        editMainMenu(request, response,request.getParameter("p_menu_file").toString(), "MAPERROR");
                    } catch (ServletException e) {
                        addError("DA_00003", new Object[] { "saveMainMenuAfterEdit" }, null, null, e, false);
                    } catch (IOException e) {
                        addError("DA_00003", new Object[] { "saveMainMenuAfterEdit" }, null, null, e, false);
                    }
                    
        }
                
    }
    /**
     * Creates a custom menu from a template. p_file_template names the source in the menus dir,
     * and p_command_new_file gives the new name with spaces turned into underscores, so my
     * menu.xml becomes my_menu.xml.
     */
    private void saveNewMainMenu(HttpServletRequest request, HttpServletResponse response) {
        
                String newMenufile =
                    request.getParameter("p_file_template");
        String newMenuFileInput = request.getParameter("p_command_new_file");
        String menu_tag = newMenuFileInput.replaceAll(" ", "_");
        String newFilePath = getMenusDir()+ File.separator + newMenufile; 
        String createFilePath = getEditMenusDir()+ File.separator + menu_tag;
        File newMenuFile = new java.io.File(newFilePath);
     
        File createFilePathm = new java.io.File(createFilePath);
        String path = getEditMenusDir() + File.separator;
        File editMenuFile = new java.io.File(path);
       
        try {
            // Create the edit menus dir if needed and copy the template into it
                    if (!editMenuFile.exists()) {

                        // When the edit dir is missing it is created, and the copy is made only if
                        // the target does not exist. When the dir exists, createNewFile leaves an
                        // existing target in place, and the template is copied over it either way.
                        if (editMenuFile.mkdir()) {
                            if(!createFilePathm.exists())
                            {
                                createFilePathm.createNewFile();
                                FileUtils.copyFile(newMenuFile, createFilePathm);
                            }
                            else{
                                System.out.println("Failed to create File!");
                            }
                        }
                    }else{
                        createFilePathm.createNewFile();
                        FileUtils.copyFile(newMenuFile, createFilePathm);
                    }

            
            // Edit the new file
            if(createFilePathm.canRead() && createFilePathm.isFile()){
            constants.Debug("*) OK: Can read menu_xml_file: " + createFilePathm.getAbsolutePath());
            // The new file is parsed into menuObj and opened on the main menu page in CREATENEW
            // mode.
            setMenuObj(createFilePathm);
            editMainMenu(request, response, menu_tag, "CREATENEW");
            }else{
            System.out.println("*saveNewMainMenu) ERROR:  Can not read menu_xml_file: "+newFilePath );
            }
        }catch(Exception e){
            // Exceptions end the method without a page and without an errList entry.
            e.getMessage();
        }
                
    }
    
    /**
     * Writes a new menu from the popup's request fields into the edit copy named by p_menu_file,
     * then reparses it so the next page shows the menu.
     */
    private void createMenu(HttpServletRequest request) throws TransformerConfigurationException, TransformerException, SAXException, IOException {
        String path = getEditMenusDir().getAbsolutePath() + File.separator + request.getParameter("p_menu_file");
        XmlUtils.createNewMenu(request, path);
        setMenuObj(new java.io.File(path));
     }
    
    /**
     * Writes a new category into the edit copy named by p_menu_file and reparses the file into
     * menuObj.
     */
    private void createCategory(HttpServletRequest request) throws TransformerConfigurationException, TransformerException, SAXException, IOException {
        String path = getEditMenusDir().getAbsolutePath() + File.separator + request.getParameter("p_menu_file");
            XmlUtils.createNewCategory(request, path);
        setMenuObj(new java.io.File(path));
     }
    
    /**
     * Writes a new command into the edit copy named by p_menu_file and reparses the file into
     * menuObj.
     */
    private void createCommand(HttpServletRequest request) throws TransformerConfigurationException, TransformerException, SAXException, IOException {
        String path = getEditMenusDir().getAbsolutePath() + File.separator + request.getParameter("p_menu_file");
            XmlUtils.createNewCommand(request, path);

        setMenuObj(new java.io.File(path));
    }
    
    /**
     * Works like saveMainMenu for a non-main menu, with one more rule: a name containing a space
     * is not saved, and the page shows NAME_ERROR.
     */
    private void saveMenu(HttpServletRequest request, HttpServletResponse response) {
            
                    String menuFile =
                        request.getParameter("p_new_menu_dir") + File.separator + request.getParameter("p_menu_file");
            String menu_tag = request.getParameter("p_menu_name");
            // A space anywhere in p_menu_name, e.g. my menu, skips the save and goes to the
            // NAME_ERROR branch at the end.
            if(!menu_tag.contains(" ")){
            List menuMaps  = new ArrayList<>();
            Enumeration params = request.getParameterNames();
            String paramName = "";
            String paramValue = "";
            boolean isValidMapPosn = true;
            // Collect the menu maps; each must be position:type:name
            while(params.hasMoreElements())
            {
                paramName  = (String)params.nextElement();
                if(paramName.contains("menumap"))
                {
                   paramValue = request.getParameter( paramName );
                   if(paramValue != null)
                   {
                    String[] maps = paramValue.split(":");
                    // Same map rule as saveMainMenu: at least three colon-separated parts and no
                    // POS, and the first bad value ends the scan.
                    if(paramValue.contains("POS") || maps.length < 3)
                    {
                        isValidMapPosn = false;
                        break;
                    }else{
                    menuMaps.add(paramValue);    
                    }
                   }
                }
            }
            if(isValidMapPosn)
            {
            try {
                logger.log(Level.INFO, "saveMenuTagAfterEdit MENUFILE:" + menuFile);
                XmlUtils.callXMLSnippetWrite(request, menuFile, menu_tag, menuMaps);
                setMenuObj(new java.io.File(menuFile));
                // The page reopens the menu under its submitted name, in SAVE mode.
                editMenu(request, response,request.getParameter("p_menu_file").toString(), menu_tag, "SAVE");
            } catch (TransformerConfigurationException e) {
                addError("DA_00003", new Object[] { "saveMenuTagAfterEdit" }, null, null, e, false);
            } catch (TransformerException e) {
                addError("DA_00003", new Object[] { "saveMenuTagAfterEdit" }, null, null, e, false);
            } catch (ServletException e) {
                addError("DA_00003", new Object[] { "saveMenuTagAfterEdit" }, null, null, e, false);
            } catch (IOException e) {
                addError("DA_00003", new Object[] { "saveMenuTagAfterEdit" }, null, null, e, false);
            } catch (SAXException e) {
                addError("DA_00003", new Object[] { "saveMenuTagAfterEdit" }, null, null, e, false);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error Updating Menu",e);
            }
            } else {
                setMenuObj(new java.io.File(menuFile));
                        try {
                            editMenu(request, response,request.getParameter("p_menu_file").toString(), menu_tag, "MAPERROR");
                        } catch (ServletException e) {
                            addError("DA_00003", new Object[] { "saveMenuTagAfterEdit" }, null, null, e, false);
                        } catch (IOException e) {
                            addError("DA_00003", new Object[] { "saveMenuTagAfterEdit" }, null, null, e, false);
                        }
                        
            }
        } else {
                setMenuObj(new java.io.File(menuFile));
                        try {
                            editMenu(request, response,request.getParameter("p_menu_file").toString(), menu_tag, "NAME_ERROR");
                        } catch (ServletException e) {
                            addError("DA_00003", new Object[] { "saveMainMenuAfterEdit" }, null, null, e, false);
                        } catch (IOException e) {
                            addError("DA_00003", new Object[] { "saveMainMenuAfterEdit" }, null, null, e, false);
                        }
           }
        }
    
   /**
    * Removes the category whose id is p_cat_id from p_new_menu_dir/p_menu_file; only a
    * SAXException is caught here and recorded.
    */
   private void deleteCategory(HttpServletRequest request, HttpServletResponse response) {
            
                    String menuFile =
                        request.getParameter("p_new_menu_dir") + File.separator + request.getParameter("p_menu_file");
            String catId = request.getParameter("p_cat_id");
            try {
                XmlUtils.deleteCategory(menuFile, catId);
            } catch (SAXException e) {
                addError("DA_00003", new Object[] { "deleteCategory" }, null, null, e, false);
            }
        }
    
   /**
    * Writes the category fields from the request into p_new_menu_dir/p_menu_file under the id
    * p_cat_id; only a SAXException is caught here.
    */
   private void saveCategory(HttpServletRequest request, HttpServletResponse response) {
                    String menuFile =
                        request.getParameter("p_new_menu_dir") + File.separator + request.getParameter("p_menu_file");
            String catId = request.getParameter("p_cat_id");
                try {
                XmlUtils.saveCategory(request, menuFile, catId);           
            } catch (SAXException e) {
                addError("DA_00003", new Object[] { "saveCategory" }, null, null, e, false);
            } 
        }
}
