package oracle.sysman.da.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * SessionTimeoutFilter - sends a request whose session is not logged in
 * (session attribute isValidLogin "true", set by LoginServlet) to the login page:
 * the init parameter timeoutPage of the filter or of its context, else /login.
 * The page asked for is kept in the session as "origin", where LoginServlet
 * sends the user after the login.
 */
public class SessionTimeoutFilter implements Filter {

    private static final String DEFAULT_PAGE = "/login";

    private String timeoutPage = DEFAULT_PAGE;

    public void init(FilterConfig config) throws ServletException {
        String page = config.getInitParameter("timeoutPage");
        if (page == null && config.getServletContext() != null) {
            page = config.getServletContext().getInitParameter("timeoutPage");
        }
        if (page != null && page.length() > 0) {
            timeoutPage = page;
        }
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        HttpSession session = request.getSession(false);
        if (session != null && "true".equals(session.getAttribute("isValidLogin"))) {
            chain.doFilter(req, resp);
            return;
        }
        session = request.getSession(true);
        String origin = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        session.setAttribute("origin", origin);
        response.sendRedirect(timeoutPage);
    }

    public void destroy() {
    }
}
