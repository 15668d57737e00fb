package com.tangosol.coherence.servlet.example;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the example web application (src/example/webapp) in embedded Jetty 7,
 * one server per port given; servers in one JVM are nodes of one (in-memory)
 * Coherence cluster. The application counts requests in its session:
 * /counter through the wrapped servlet, /filtered/ through the wrapped filter;
 * /counter?ctx=NAME sets a servlet context attribute, /counter?show=NAME
 * prints one.
 * <p>
 * Usage: CounterLauncher port [port...]
 */
public class CounterLauncher
    {
    public static void main(String[] asArg)
            throws Exception
        {
        if (asArg.length == 0)
            {
            System.out.println("Usage: CounterLauncher port [port...]");
            return;
            }
        List<Server> listServer = new ArrayList<Server>();
        for (String sPort : asArg)
            {
            Server server = start(Integer.parseInt(sPort), null);
            listServer.add(server);
            WebAppContext webapp = (WebAppContext) server.getHandler();
            System.out.println("Counter on http://127.0.0.1:" + getPort(server) + "/counter: "
                    + (webapp.isAvailable() ? "started" : "unavailable: " + webapp.getUnavailableException()));
            }
        for (Server server : listServer)
            {
            server.join();
            }
        }

    /**
     * Start a server on 127.0.0.1 with the example web application.
     *
     * @param nPort        the port (0 for any free port)
     * @param sOverrideXml a web.xml applied over the example's (to change
     *                     its context parameters), or null
     */
    public static Server start(int nPort, String sOverrideXml)
            throws Exception
        {
        Server                 server    = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(nPort);
        server.addConnector(connector);

        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/");
        webapp.setWar(getWebAppDir().getPath());
        if (sOverrideXml != null)
            {
            webapp.setOverrideDescriptor(sOverrideXml);
            }
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        return server;
        }

    /**
     * @return the port the server listens on
     */
    public static int getPort(Server server)
        {
        return server.getConnectors()[0].getLocalPort();
        }

    /**
     * @return the servlet context of the server's web application
     */
    public static ServletContext getServletContext(Server server)
        {
        return ((WebAppContext) server.getHandler()).getServletContext();
        }

    /**
     * @return the example web application directory (src/example/webapp)
     */
    static File getWebAppDir()
            throws Exception
        {
        File dirClasses = new File(CounterLauncher.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        // <module>/target/test-classes -> <module>/src/example/webapp
        return new File(dirClasses.getParentFile().getParentFile(), "src/example/webapp");
        }

    /**
     * Counts the requests of a session.
     */
    public static class CounterServlet
            extends HttpServlet
        {
        protected void doGet(HttpServletRequest req, HttpServletResponse res)
                throws IOException
            {
            String sShow = req.getParameter("show");
            if (sShow != null)
                {
                res.getWriter().println(sShow + "=" + getServletContext().getAttribute(sShow));
                return;
                }
            String sCtx = req.getParameter("ctx");
            if (sCtx != null)
                {
                getServletContext().setAttribute(sCtx, req.getParameter("value"));
                }
            HttpSession session = req.getSession(true);
            res.getWriter().println("session " + session.getId() + " count=" + count(session, "count"));
            }
        }

    /**
     * Counts the requests of a session in a filter, and answers them.
     */
    public static class CounterFilter
            implements Filter
        {
        public void init(FilterConfig cfg)
            {
            }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                throws IOException
            {
            HttpSession session = ((HttpServletRequest) req).getSession(true);
            res.getWriter().println("session " + session.getId() + " filter-count="
                    + count(session, "filter-count"));
            }

        public void destroy()
            {
            }
        }

    /**
     * Increment a counter in the session.
     */
    static int count(HttpSession session, String sName)
        {
        Integer n = (Integer) session.getAttribute(sName);
        int     c = n == null ? 1 : n.intValue() + 1;
        session.setAttribute(sName, c);
        return c;
        }
    }
