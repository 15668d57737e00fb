package oracle.sysman.da.web.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.sysman.da.utils.HtmlEscape;

/**
 * ServletUtilities - the pieces shared by the pages of the web UI: the page head
 * with its menu bar, the message pages, the paths of the page templates and some
 * request helpers.
 */
public class ServletUtilities {

    /** the tab of the menu bar a page belongs to */
    public enum Tabs { MENUS, BUILDER, MOS, NONE }

    /** page templates, under DaWebCli's ./public_html */
    private static final String TEMPLATES = "." + File.separator + "public_html" + File.separator + "templates" + File.separator;

    public static final String loginPage = TEMPLATES + "login.html";
    public static final String menuPage = TEMPLATES + "menu.html";
    public static final String outputPage = TEMPLATES + "output.html";
    public static final String commandPage = TEMPLATES + "command.html";
    public static final String mosPage = TEMPLATES + "mos.html";
    public static final String prefPage = TEMPLATES + "pref.html";
    public static final String aboutPage = TEMPLATES + "about.html";
    public static final String helpPage = TEMPLATES + "help.html";
    public static final String builderPage = TEMPLATES + "builder.html";
    public static final String createMenuPage = TEMPLATES + "create_menu.html";
    public static final String editCategoriesPage = TEMPLATES + "edit_categories.html";
    public static final String editCommandsPage = TEMPLATES + "edit_commands.html";
    public static final String editMainMenuPage = TEMPLATES + "edit_main_menu.html";
    public static final String editMenusPage = TEMPLATES + "edit_menus.html";
    public static final String newMenuTemplatePage = TEMPLATES + "new_menu.html";
    public static final String newCategoryTemplatePage = TEMPLATES + "new_category.html";
    public static final String newCommandTemplatePage = TEMPLATES + "new_command.html";

    /**
     * The start of a page: the html head and the menu bar, with tab selected.
     * @param user the user shown in the bar
     * @param url a link shown in the bar when not empty
     * @param extra html put after the bar
     */
    public static String header(HttpServletRequest request, Tabs tab, String title, String user, String url, String extra) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n");
        sb.append("<title>").append(HtmlEscape.escapeTags(title)).append("</title>\n");
        sb.append("<link rel=\"stylesheet\" href=\"/css/da.css\">\n");
        sb.append("<script src=\"/js/da.js\"></script>\n");
        sb.append("</head>\n<body>\n<div class=\"navbar\">\n");
        sb.append("<span class=\"brand\">Diagnostic Assistant</span>\n");
        sb.append(tab(tab == Tabs.MENUS, "/menu?frm_action=active_menus", "Menus"));
        sb.append(tab(tab == Tabs.MENUS, "/menu?frm_action=collect_menus", "Collections"));
        sb.append(tab(tab == Tabs.MENUS, "/menu?frm_action=search_menus", "Search"));
        sb.append(tab(tab == Tabs.BUILDER, "/builder?frm_action=edit", "Menu Builder"));
        sb.append(tab(tab == Tabs.MOS, "/mos?frm_action=sr_upload", "My Oracle Support"));
        sb.append(tab(false, "/viewer/", "Output Files"));
        sb.append("<span class=\"right\">");
        if (user != null && user.length() > 0) {
            sb.append("<span class=\"user\">").append(HtmlEscape.escapeTags(user)).append("</span> ");
        }
        if (url != null && url.length() > 0) {
            sb.append("<a href=\"").append(url).append("\" target=\"_blank\">").append(HtmlEscape.escapeTags(url)).append("</a> ");
        }
        sb.append("<a href=\"/user\">Settings</a> <a href=\"/user?frm_action=about\">About</a> ");
        sb.append("<a href=\"/login?frm_action=logout\">Logout</a></span>\n</div>\n");
        sb.append("<h2 class=\"page-title\">").append(HtmlEscape.escapeTags(title)).append("</h2>\n");
        if (extra != null && extra.length() > 0) {
            sb.append(extra).append("\n");
        }
        return sb.toString();
    }

    private static String tab(boolean active, String href, String label) {
        return "<a class=\"tab" + (active ? " active" : "") + "\" href=\"" + href + "\">" + label + "</a>\n";
    }

    public static String footer() {
        return "<div class=\"footer\">Diagnostic Assistant - " + getShortDate() + "</div>";
    }

    public static String endHtml() {
        return "</body>\n</html>";
    }

    /** a whole page holding a message */
    public static void messagePage(HttpServletRequest request, HttpServletResponse response, String title, String message,
                                   String align) throws IOException {
        messagePage(request, response, Tabs.NONE, title, message, align, "");
    }

    public static void messagePage(HttpServletRequest request, HttpServletResponse response, Tabs tab, String title,
                                   String message, String align, String user) throws IOException {
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println(header(request, tab, title, user, "", ""));
        out.println("<div class=\"message\" style=\"text-align:" + align + "\">" + message + "</div>");
        out.println(footer());
        out.println(endHtml());
        out.flush();
    }

    /**
     * A whole page holding a message box.
     * @param type the kind of box: danger, warning, info or success
     */
    public static void messagePopup(HttpServletRequest request, HttpServletResponse response, Tabs tab, String title,
                                    String message, String type, String user) throws IOException {
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println(header(request, tab, title, user, "", ""));
        out.println("<div class=\"alert alert-" + type + "\">" + message + "</div>");
        out.println(endHtml());
        out.flush();
    }

    /** scheme://host:port of the request */
    public static String getContextUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }

    /** the number of request parameters */
    public static int getParmCount(HttpServletRequest request) {
        int count = 0;
        for (Enumeration<?> e = request.getParameterNames(); e.hasMoreElements(); e.nextElement()) {
            count++;
        }
        return count;
    }

    public static String getShortDate() {
        return new SimpleDateFormat("MMM dd HH:mm:ss").format(new Date());
    }

    /** writes the request, its parameters, headers, cookies and session to the response */
    public static void dump(HttpServletResponse response, HttpServletRequest request) throws IOException {
        PrintWriter out = response.getWriter();
        out.println("<h3>Request</h3><table class=\"table\">");
        out.println(row("Method", request.getMethod()) + row("URI", request.getRequestURI())
                    + row("Query", request.getQueryString()) + row("Protocol", request.getProtocol())
                    + row("Remote address", request.getRemoteAddr()) + row("Server", getContextUrl(request)));
        out.println("</table>");
        showParameters(request, response, "Parameters");
        showRequestHeaders(request, response);
        out.println(showCookies(request));
        HttpSession session = request.getSession(false);
        out.println("<h3>Session</h3><table class=\"table\">");
        if (session != null) {
            out.println(row("Id", session.getId()) + row("Max inactive (s)", "" + session.getMaxInactiveInterval()));
            for (Enumeration<?> e = session.getAttributeNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                out.println(row(name, String.valueOf(session.getAttribute(name))));
            }
        }
        out.println("</table>");
    }

    /** writes a file as escaped text */
    public static void showFile(HttpServletResponse response, String fileName) throws IOException {
        PrintWriter out = response.getWriter();
        File f = new File(fileName == null ? "" : fileName);
        if (!f.isFile() || !f.canRead()) {
            out.println("<div class=\"alert alert-danger\">Cannot read file: " + HtmlEscape.escapeTags(String.valueOf(fileName)) + "</div>");
            return;
        }
        out.println("<h3>" + HtmlEscape.escapeTags(f.getPath()) + "</h3><pre>");
        BufferedReader br = new BufferedReader(new FileReader(f));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                out.println(HtmlEscape.escapeTags(line));
            }
        } finally {
            br.close();
        }
        out.println("</pre>");
    }

    public static void showRequestHeaders(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PrintWriter out = response.getWriter();
        out.println("<h3>Request headers</h3><table class=\"table\">");
        for (Enumeration<?> e = request.getHeaderNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            out.println(row(name, request.getHeader(name)));
        }
        out.println("</table>");
    }

    public static void showParameters(HttpServletRequest request, HttpServletResponse response, String title) throws IOException {
        PrintWriter out = response.getWriter();
        out.println("<h3>" + HtmlEscape.escapeTags(title) + "</h3><table class=\"table\">");
        for (Enumeration<?> e = request.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String[] values = request.getParameterValues(name);
            StringBuilder v = new StringBuilder();
            for (int i = 0; values != null && i < values.length; i++) {
                v.append(i > 0 ? ", " : "").append(name.startsWith("wal_") || name.toLowerCase().contains("pass") ? "****" : values[i]);
            }
            out.println(row(name, v.toString()));
        }
        out.println("</table>");
    }

    public static String showCookies(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder("<h3>Cookies</h3><table class=\"table\">\n");
        Cookie[] cookies = request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            sb.append(row(cookies[i].getName(), cookies[i].getValue())).append("\n");
        }
        return sb.append("</table>").toString();
    }

    private static String row(String name, String value) {
        return "<tr><td>" + HtmlEscape.escapeTags(name) + "</td><td>" + HtmlEscape.escapeTags(value == null ? "" : value) + "</td></tr>";
    }
}
