package oracle.sysman.da.web.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.da.cli.DaWebCli;

/**
 * StaticFilesServlet - serves the files of the web root (DaWebCli's ./public_html):
 * the pages, scripts, style sheets and images; "/" is index.html.
 * Nothing outside the web root is served.
 */
public class StaticFilesServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        File root = new File(DaWebCli.getWebPath()).getCanonicalFile();
        String path = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        String context = request.getContextPath();
        if (context != null && context.length() > 1 && path.startsWith(context)) {
            path = path.substring(context.length());
        }
        if (path.length() == 0 || path.endsWith("/")) {
            path = path + "index.html";
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            return;
        }
        response.setContentType(contentType(file.getName()));
        response.setContentLength((int) file.length());
        if ("HEAD".equals(request.getMethod())) {
            return;
        }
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

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        if (lower.endsWith(".txt") || lower.endsWith(".log")) return "text/plain; charset=utf-8";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".xml") || lower.endsWith(".xsl")) return "application/xml";
        String guess = URLConnection.guessContentTypeFromName(name);
        return guess == null ? "application/octet-stream" : guess;
    }
}
