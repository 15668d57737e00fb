package oracle.sysman.da.web.controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.da.web.utils.ServletUtilities;

/**
 * RdaWrapper - the RDA engine's pages inside the DA web UI: /rda/&lt;path&gt;?&lt;query&gt;
 * runs the request /rdaviewer/&lt;path&gt;?&lt;query&gt; on the RDA viewer of this server
 * and streams its answer into a DA page (RDA's redirects are passed on under /rda).
 */
public class RdaWrapper extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getRequestURI();
        String context = request.getContextPath();
        if (context != null && path.startsWith(context)) {
            path = path.substring(context.length());
        }
        String query = request.getQueryString();
        URL target = new URL(ServletUtilities.getContextUrl(request) + "/rdaviewer" + path + (query == null ? "" : "?" + query));
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("GET");
        String cookie = request.getHeader("Cookie");
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        int status = conn.getResponseCode();
        String location = conn.getHeaderField("Location");
        if (status >= 300 && status < 400 && location != null) {
            int i = location.indexOf("/rdaviewer");
            response.sendRedirect(i >= 0 ? "/rda" + location.substring(i + "/rdaviewer".length()) : location);
            return;
        }
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println(ServletUtilities.header(request, ServletUtilities.Tabs.NONE, "Diagnostic Assistant - RDA",
                                            (String) request.getSession().getAttribute("daUser"), "", ""));
        out.println("<div class=\"rda-content\">");
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in != null) {
            Reader r = new InputStreamReader(in, "UTF-8");
            try {
                char[] buf = new char[8192];
                int n;
                while ((n = r.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } finally {
                r.close();
            }
        }
        out.println("</div>");
        out.println(ServletUtilities.endHtml());
        out.close();
    }
}
