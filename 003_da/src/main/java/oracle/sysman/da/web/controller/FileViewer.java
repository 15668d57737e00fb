package oracle.sysman.da.web.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.HtmlEscape;
import oracle.sysman.da.web.utils.ServletUtilities;

/**
 * FileViewer - browses the DA output directory: /viewer/&lt;dir&gt;/ lists a directory,
 * /viewer/&lt;file&gt; sends a file as it is, and /viewer/&lt;file&gt;?view=details
 * shows a file in a page with its size and date (text escaped, html as it is).
 * A path is taken under the output directory; an absolute path must lie in it.
 */
public class FileViewer extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        File root = new File(PropertiesManager.getInstance().getOutputDirectory()).getCanonicalFile();
        String path = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        String context = request.getContextPath();
        if (context != null && path.startsWith(context)) {
            path = path.substring(context.length());
        }
        while (path.startsWith("//")) {
            path = path.substring(1);
        }
        File file = new File(path);
        if (!file.isAbsolute() || !file.getCanonicalPath().startsWith(root.getPath())) {
            file = new File(root, path);
        }
        file = file.getCanonicalFile();
        if (!(file.equals(root) || file.getPath().startsWith(root.getPath() + File.separator)) || !file.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Not in the output directory: " + path);
            return;
        }
        if (file.isDirectory()) {
            listDirectory(request, response, root, file);
        } else if ("details".equals(request.getParameter("view"))) {
            showDetails(request, response, root, file);
        } else {
            sendFile(response, file);
        }
    }

    private String link(File root, File f) throws IOException {
        String rel = f.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
        StringBuilder sb = new StringBuilder("/viewer");
        for (String part : rel.split("/")) {
            if (part.length() > 0) {
                sb.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            }
        }
        return sb.append(f.isDirectory() ? "/" : "").toString();
    }

    private void listDirectory(HttpServletRequest request, HttpServletResponse response, File root, File dir) throws IOException {
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println(ServletUtilities.header(request, ServletUtilities.Tabs.NONE, "Diagnostic Assistant - Output Files",
                                            (String) request.getSession().getAttribute("daUser"), "", ""));
        out.println("<h3>" + HtmlEscape.escapeTags(dir.getPath()) + "</h3>");
        out.println("<table class=\"table files\"><tr><th>Name</th><th>Size</th><th>Modified</th><th></th></tr>");
        if (!dir.equals(root)) {
            out.println("<tr><td><a href=\"" + link(root, dir.getParentFile()) + "\">..</a></td><td></td><td></td><td></td></tr>");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (File f : files) {
                String href = link(root, f);
                out.println("<tr><td><a href=\"" + href + "\">" + HtmlEscape.escapeTags(f.getName()) + (f.isDirectory() ? "/" : "")
                            + "</a></td><td>" + (f.isDirectory() ? "" : String.valueOf(f.length())) + "</td><td>"
                            + fmt.format(new Date(f.lastModified())) + "</td><td>"
                            + (f.isDirectory() ? "" : "<a href=\"" + href + "?view=details\">details</a>") + "</td></tr>");
            }
        }
        out.println("</table>");
        out.println(ServletUtilities.endHtml());
        out.close();
    }

    private void showDetails(HttpServletRequest request, HttpServletResponse response, File root, File file) throws IOException {
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println(ServletUtilities.header(request, ServletUtilities.Tabs.NONE, "Diagnostic Assistant - " + file.getName(),
                                            (String) request.getSession().getAttribute("daUser"), "", ""));
        out.println("<div class=\"file-details\">File: <a href=\"" + link(root, file) + "\">" + HtmlEscape.escapeTags(file.getPath())
                    + "</a>, " + file.length() + " bytes, modified "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())) + "</div><hr>");
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        String lower = file.getName().toLowerCase();
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            out.println(text);
        } else {
            out.println("<pre>" + HtmlEscape.escapeTags(text) + "</pre>");
        }
        out.println(ServletUtilities.endHtml());
        out.close();
    }

    private void sendFile(HttpServletResponse response, File file) throws IOException {
        response.setContentType(StaticFilesServlet.contentType(file.getName()));
        response.setContentLength((int) file.length());
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = response.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            in.close();
        }
    }
}
