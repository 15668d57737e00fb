package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.example.CounterLauncher;
import com.tangosol.net.CacheFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Coherence*Web in Jetty 7: the example web application (CounterLauncher and
 * src/example/webapp) on servers of one JVM, i.e. nodes of one cluster; each
 * test changes the example's context parameters through an override web.xml.
 */
public class JettyTest
    {
    @BeforeClass
    public static void newCluster()
        {
        CacheFactory.shutdown();
        }

    @Before
    public void licensedEdition()
        {
        // the test's own call: Coherence*Web accepts only GE or EE
        CacheFactory.setEdition("GE");
        Events.LIST.clear();
        }

    @After
    public void stopServers()
            throws Exception
        {
        for (Server server : m_listServer)
            {
            server.stop();
            }
        m_listServer.clear();
        CacheFactory.setEdition("GE");
        }

    @Test
    public void editionCheckRefusesTheStandIn()
            throws Exception
        {
        CacheFactory.setEdition("SE");
        Server server = start();
        assertEquals(503, get(server, "/counter", null).m_nStatus);
        m_listServer.remove(server);
        try
            {
            server.stop();
            }
        catch (RuntimeException e)
            {
            // the listener's contextDestroyed meets the same refusal
            assertEquals("Coherence SE is not supported by Coherence*Web.", e.getMessage());
            }
        }

    @Test
    public void servletAndFilterWithEachModel()
            throws Exception
        {
        for (String sModel : new String[] {"Traditional", "Monolithic", "Split"})
            {
            String sClass = "com.tangosol.coherence.servlet." + sModel + "HttpSessionCollection";
            Server serverA = start("coherence-sessioncollection-class", sClass);
            Server serverB = start("coherence-sessioncollection-class", sClass);

            Response res = get(serverA, "/counter", null);
            String   sId = res.m_sCookie;
            assertEquals(sModel, 12, sId.length());
            assertEquals("session " + sId + " count=1", res.m_sBody);
            assertEquals("session " + sId + " count=2", get(serverA, "/counter", sId).m_sBody);
            assertEquals("session " + sId + " count=3", get(serverB, "/counter", sId).m_sBody);
            assertEquals("session " + sId + " filter-count=1", get(serverB, "/filtered/x", sId).m_sBody);
            assertEquals("session " + sId + " filter-count=2", get(serverA, "/filtered/x", sId).m_sBody);
            stopServers();
            }
        }

    @Test
    public void sessionIdByUrlAndCookieWithFactorySuffixes()
            throws Exception
        {
        // URL rewriting: no cookie, the id comes back in ;jsessionid=
        Server server = start("coherence-session-cookies-enabled", "false",
                              "coherence-session-urlencode-enabled", "true");
        Response res = get(server, "/counter", null);
        assertEquals(null, res.m_sCookie);
        String sId = idOf(res);
        assertEquals("session " + sId + " count=2", get(server, "/counter;jsessionid=" + sId, null).m_sBody);
        stopServers();

        // Tomcat: the cookie carries .<jvmRoute>, which is stripped again
        System.setProperty("jvmRoute", "n1");
        try
            {
            server = start("coherence-factory-class", "com.tangosol.coherence.servlet.tomcat60.DefaultFactory");
            res    = get(server, "/counter", null);
            sId    = idOf(res);
            assertEquals(sId + ".n1", res.m_sCookie);
            assertEquals("session " + sId + " count=2", get(server, "/counter", res.m_sCookie).m_sBody);
            stopServers();
            }
        finally
            {
            System.clearProperty("jvmRoute");
            }

        // Liberty: prefix 0000, separator ':' and the clone id
        System.setProperty("cloneId", "c1");
        try
            {
            server = start("coherence-factory-class", "com.tangosol.coherence.servlet.liberty85.DefaultFactory");
            res    = get(server, "/counter", null);
            sId    = idOf(res);
            assertEquals("0000" + sId + ":c1", res.m_sCookie);
            assertEquals("session " + sId + " count=2", get(server, "/counter", res.m_sCookie).m_sBody);
            }
        finally
            {
            System.clearProperty("cloneId");
            }
        }

    @Test
    public void applicationListenersAreTold()
            throws Exception
        {
        Server server = start("coherence-eventlisteners", Events.class.getName(),
                              "coherence-session-expire-seconds", "1");
        String sId = get(server, "/counter", null).m_sCookie;
        Thread.sleep(1100L);
        reapNow(server);
        awaitGone(server, sId);
        assertEquals(List.of("created " + sId, "added count", "destroyed " + sId), Events.LIST);
        }

    @Test
    public void reapingIncrementalParallelAndRemoteDelete()
            throws Exception
        {
        String[][] aasParam = {
                {"coherence-session-reaping-mechanism", "Default"},
                {"coherence-reaperdaemon-parallel", "true"},
                {"coherence-session-reaping-mechanism", "RemoteDelete"}};
        for (String[] asParam : aasParam)
            {
            Events.LIST.clear();
            Server server = start("coherence-eventlisteners", Events.class.getName(),
                                  "coherence-session-expire-seconds", "1", asParam[0], asParam[1]);
            String sId = get(server, "/counter", null).m_sCookie;
            Thread.sleep(1100L);
            reapNow(server);
            awaitGone(server, sId);
            if (asParam[1].equals("RemoteDelete"))
                {
                // remote deletion removes the entries; the listeners are not told
                assertFalse(Events.LIST.contains("destroyed " + sId));
                }
            else
                {
                assertTrue(Events.LIST.toString(), Events.LIST.contains("destroyed " + sId));
                }
            SessionHelper.SessionReaperDaemon daemon = helper(server).getSessionReaperDaemon();
            for (int i = 0; i < 100 && daemon.getTotalReapedSessions() == 0; i++)
                {
                Thread.sleep(20L);
                }
            assertEquals(asParam[1], 1L, daemon.getTotalReapedSessions());
            stopServers();
            }
        }

    @Test
    public void servletContextIsClustered()
            throws Exception
        {
        Server serverA = start("coherence-servletcontext-clustered", "true");
        Server serverB = start("coherence-servletcontext-clustered", "true");
        get(serverA, "/counter?ctx=color&value=blue", null);
        assertEquals("color=blue", get(serverB, "/counter?show=color", null).m_sBody);
        }

    @Test
    public void httpSessionManagerMBean()
            throws Exception
        {
        CacheFactory.shutdown();    // a new cluster: its members are nodes 1 and 2
        Server server = start();
        start();
        String sId    = get(server, "/counter", null).m_sCookie;
        get(server, "/counter", sId);

        MBeanServer mbs  = ManagementFactory.getPlatformMBeanServer();
        ObjectName  name = new ObjectName("Coherence:type=HttpSessionManager,nodeId=1,appId=counter");
        assertEquals(1800, mbs.getAttribute(name, "SessionTimeout"));
        assertEquals(1800, mbs.getAttribute(new ObjectName("Coherence:type=HttpSessionManager,nodeId=2,appId=counter"), "SessionTimeout"));
        assertEquals("com.tangosol.coherence.servlet.TraditionalHttpSessionCollection",
                     mbs.getAttribute(name, "CollectionClassName"));
        assertTrue((Integer) mbs.getAttribute(name, "SessionUpdates") >= 2);
        mbs.invoke(name, "resetStatistics", new Object[0], new String[0]);
        assertEquals(0, mbs.getAttribute(name, "SessionUpdates"));
        }

    @Test
    public void concurrentRequestsAreSerializedOrConflict()
            throws Exception
        {
        // member locking: the second request waits for the first
        Server serverA = start(true, "coherence-session-locking-mode", "member");
        Server serverB = start(true, "coherence-session-locking-mode", "member");
        String sId     = get(serverA, "/counter", null).m_sCookie;
        Response[] ares = concurrently(serverA, serverB, sId);
        assertEquals(200, ares[0].m_nStatus);
        assertEquals(200, ares[1].m_nStatus);
        assertEquals("session " + sId + " count=4", get(serverA, "/counter", sId).m_sBody);
        stopServers();

        // optimistic: both run at once; the later flush conflicts
        serverA = start(true, "coherence-session-locking-mode", "optimistic");
        serverB = start(true, "coherence-session-locking-mode", "optimistic");
        sId     = get(serverA, "/counter", null).m_sCookie;
        ares    = concurrently(serverA, serverB, sId);
        assertEquals(1, (ares[0].m_nStatus == 500 ? 1 : 0) + (ares[1].m_nStatus == 500 ? 1 : 0));
        assertEquals("session " + sId + " count=3", get(serverA, "/counter", sId).m_sBody);
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Start a server of the example web application with the given context
     * parameters.
     */
    private Server start(String... asParam)
            throws Exception
        {
        return start(false, asParam);
        }

    private Server start(boolean fSlow, String... asParam)
            throws Exception
        {
        File file = File.createTempFile("override-web", ".xml");
        file.deleteOnExit();
        try (Writer out = new FileWriter(file))
            {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">\n");
            for (int i = 0; i < asParam.length; i += 2)
                {
                out.write("<context-param><param-name>" + asParam[i] + "</param-name><param-value>"
                          + asParam[i + 1] + "</param-value></context-param>\n");
                }
            out.write("<context-param><param-name>coherence-session-logger-level</param-name>"
                      + "<param-value>WARNING</param-value></context-param>\n");
            if (fSlow)
                {
                out.write("<servlet><servlet-name>slow</servlet-name><servlet-class>"
                          + "com.tangosol.coherence.servlet.api23.HttpServletWrapper</servlet-class>"
                          + "<init-param><param-name>coherence-servlet-class</param-name><param-value>"
                          + SlowServlet.class.getName() + "</param-value></init-param></servlet>\n"
                          + "<servlet-mapping><servlet-name>slow</servlet-name><url-pattern>/slow</url-pattern></servlet-mapping>\n");
                }
            out.write("</web-app>\n");
            }
        Server server = CounterLauncher.start(0, file.getPath());
        m_listServer.add(server);
        return server;
        }

    private static SessionHelper helper(Server server)
        {
        return SessionHelperManager.ensureSessionHelper(CounterLauncher.getServletContext(server));
        }

    /**
     * Start a reap cycle on the server's reaper thread now.
     */
    private static void reapNow(Server server)
        {
        SessionHelper.SessionReaperDaemon daemon = helper(server).getSessionReaperDaemon();
        daemon.executeTask(daemon.instantiateStartReapingTask());
        }

    private static void awaitGone(Server server, String sId)
            throws InterruptedException
        {
        HttpSessionCollection collection = helper(server).getHttpSessionCollection();
        for (int i = 0; i < 250 && collection.isExistent(sId); i++)
            {
            Thread.sleep(20L);
            }
        assertFalse(sId, collection.isExistent(sId));
        }

    private static Response[] concurrently(Server serverA, Server serverB, String sId)
            throws Exception
        {
        Response[] ares = new Response[2];
        Thread thread = new Thread(() ->
            {
            try
                {
                ares[1] = get(serverB, "/slow", sId);
                }
            catch (IOException e)
                {
                throw new RuntimeException(e);
                }
            });
        thread.start();
        ares[0] = get(serverA, "/slow", sId);
        thread.join();
        return ares;
        }

    private static String idOf(Response res)
        {
        Matcher matcher = Pattern.compile("session (\\S+) ").matcher(res.m_sBody);
        assertTrue(res.m_sBody, matcher.find());
        return matcher.group(1);
        }

    /**
     * GET a path of the server, sending the session cookie if given.
     */
    private static Response get(Server server, String sPath, String sCookie)
            throws IOException
        {
        URL               url  = new URL("http://127.0.0.1:" + CounterLauncher.getPort(server) + sPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (sCookie != null)
            {
            conn.setRequestProperty("Cookie", "JSESSIONID=" + sCookie);
            }
        Response res = new Response();
        res.m_nStatus = conn.getResponseCode();
        String sSetCookie = conn.getHeaderField("Set-Cookie");
        if (sSetCookie != null && sSetCookie.startsWith("JSESSIONID="))
            {
            res.m_sCookie = sSetCookie.substring(11).split(";")[0];
            }
        else
            {
            res.m_sCookie = sCookie;
            }
        InputStream in = res.m_nStatus < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null)
            {
            in.transferTo(buf);
            in.close();
            }
        res.m_sBody = buf.toString(StandardCharsets.UTF_8).trim();
        return res;
        }

    private static class Response
        {
        int    m_nStatus;
        String m_sCookie;
        String m_sBody;
        }

    /**
     * An application listener named in coherence-eventlisteners.
     */
    public static class Events
            implements HttpSessionListener, HttpSessionAttributeListener
        {
        public void sessionCreated(HttpSessionEvent evt)
            {
            LIST.add("created " + evt.getSession().getId());
            }

        public void sessionDestroyed(HttpSessionEvent evt)
            {
            LIST.add("destroyed " + evt.getSession().getId());
            }

        public void attributeAdded(HttpSessionBindingEvent evt)
            {
            LIST.add("added " + evt.getName());
            }

        public void attributeRemoved(HttpSessionBindingEvent evt)
            {
            }

        public void attributeReplaced(HttpSessionBindingEvent evt)
            {
            }

        static final List<String> LIST = new CopyOnWriteArrayList<String>();
        }

    /**
     * A counter that takes its time, to overlap two requests.
     */
    public static class SlowServlet
            extends HttpServlet
        {
        protected void doGet(HttpServletRequest req, HttpServletResponse res)
                throws IOException
            {
            HttpSession session = req.getSession(true);
            Integer     n       = (Integer) session.getAttribute("count");
            try
                {
                Thread.sleep(800L);
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                }
            session.setAttribute("count", n == null ? 1 : n + 1);
            res.getWriter().println("slow count=" + session.getAttribute("count"));
            }
        }

    private final List<Server> m_listServer = new ArrayList<Server>();
    }
