package com.tangosol.coherence.servlet;

import com.tangosol.net.CacheFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The session collections over the in-memory cluster, without a container:
 * each node is a SessionHelper made by SessionHelperManager for its own
 * servlet context; a "request" enters and exits a session as the
 * ServiceHelper does.
 */
public class SessionCollectionTest
    {
    @BeforeClass
    public static void licensedEdition()
        {
        // the test's own call: Coherence*Web accepts only GE or EE
        CacheFactory.setEdition("GE");
        // a new, empty in-memory cluster
        CacheFactory.shutdown();
        }

    @After
    public void stopNodes()
        {
        for (SessionHelper helper : m_listNodes)
            {
            helper.contextDestroyed();
            }
        m_listNodes.clear();
        }

    private SessionHelper node(String sName, String sCollection, String... asParam)
        {
        String[] as = new String[asParam.length + 6];
        as[0] = "coherence-sessioncollection-class";
        as[1] = sCollection;
        as[2] = "coherence-application-name";
        as[3] = sName;
        as[4] = "coherence-session-logger-level";
        as[5] = "WARNING";
        System.arraycopy(asParam, 0, as, 6, asParam.length);
        SessionHelper helper = Nodes.start(sName, as);
        m_listNodes.add(helper);
        return helper;
        }

    @Test
    public void eachModelIsSharedBetweenTwoNodes()
        {
        for (Class clz : new Class[] {TraditionalHttpSessionCollection.class,
                MonolithicHttpSessionCollection.class, SplitHttpSessionCollection.class})
            {
            SessionHelper nodeA = node("a-" + clz.getSimpleName(), clz.getName());
            SessionHelper nodeB = node("b-" + clz.getSimpleName(), clz.getName());

            // request 1 on node A creates the session
            HttpSession session = nodeA.createHttpSession();
            String      sId     = session.getId();
            assertEquals(12, sId.length());
            session.setAttribute("count", 1);
            session.setAttribute("big", new byte[4000]);
            session.setAttribute("gone", "soon");
            session.removeAttribute("gone");
            nodeA.exitSession(sId, true);

            // request 2 on node B sees it
            nodeB.enterSession(sId);
            HttpSession sessionB = nodeB.ensureHttpSession(sId);
            assertEquals(clz.getSimpleName(), 1, sessionB.getAttribute("count"));
            assertEquals(4000, ((byte[]) sessionB.getAttribute("big")).length);
            assertNull(sessionB.getAttribute("gone"));
            sessionB.setAttribute("count", 2);
            nodeB.exitSession(sId, false);

            // request 3 on node A sees node B's change
            nodeA.enterSession(sId);
            assertEquals(2, nodeA.ensureHttpSession(sId).getAttribute("count"));
            nodeA.exitSession(sId, false);

            if (clz == SplitHttpSessionCollection.class)
                {
                SplitHttpSessionCollection coll = (SplitHttpSessionCollection) nodeA.getHttpSessionCollection();
                assertTrue(coll.getExternalAttributeUpdates() > 0);
                assertEquals(1, coll.getExternalAttributeCache().size());
                }
            }
        }

    @Test
    public void expiredSessionIsReapedAndItsListenersTold()
            throws Exception
        {
        SessionHelper node = node("reap", TraditionalHttpSessionCollection.class.getName());
        AbstractHttpSessionCollection coll = (AbstractHttpSessionCollection) node.getHttpSessionCollection();
        final List<String> listDestroyed = new CopyOnWriteArrayList<String>();
        coll.addHttpSessionListener(new HttpSessionListener()
            {
            public void sessionCreated(HttpSessionEvent evt)
                {
                }

            public void sessionDestroyed(HttpSessionEvent evt)
                {
                listDestroyed.add(evt.getSession().getId());
                }
            });

        HttpSession session = node.createHttpSession();
        String      sId     = session.getId();
        session.setAttribute("bound", new Bound());
        session.setMaxInactiveInterval(1);
        node.exitSession(sId, true);
        Bound.s_listUnbound.clear();

        Thread.sleep(1100L);
        SessionHelper.SessionReaperDaemon daemon = node.getSessionReaperDaemon();
        new IncrementalReapTask(node, daemon, coll.iteratePotentiallyExpiredIds(), 10).run();

        assertFalse(coll.isExistent(sId));
        assertEquals(List.of(sId), listDestroyed);
        assertEquals(List.of("bound"), Bound.s_listUnbound);
        assertTrue(daemon.getTotalReapedSessions() >= 1);
        }

    @Test
    public void lockingModes()
            throws Exception
        {
        String sClass = TraditionalHttpSessionCollection.class.getName();

        // member: the other node is refused, or waits until the session is released
        SessionHelper nodeA = node("member-a", sClass, "coherence-session-locking-mode", "member");
        SessionHelper nodeB = node("member-b", sClass, "coherence-session-locking-mode", "member");
        String sId = nodeA.createHttpSession().getId();
        assertFalse(nodeB.getHttpSessionCollection().enter(sId, false));
        boolean[] afEntered = new boolean[1];
        Thread thread = new Thread(() -> afEntered[0] = nodeB.getHttpSessionCollection().enter(sId, true));
        thread.start();
        thread.join(300L);
        assertTrue(thread.isAlive());
        nodeA.exitSession(sId, true);
        thread.join(5000L);
        assertTrue(afEntered[0]);

        // thread: another thread of the same node is refused
        SessionHelper nodeT = node("thread", sClass, "coherence-session-locking-mode", "thread");
        String sIdT = nodeT.createHttpSession().getId();
        thread = new Thread(() -> afEntered[0] = nodeT.getHttpSessionCollection().enter(sIdT, false));
        thread.start();
        thread.join();
        assertFalse(afEntered[0]);
        nodeT.exitSession(sIdT, true);

        // optimistic: both nodes use the session; the second flush conflicts
        SessionHelper nodeC = node("opt-c", sClass, "coherence-session-locking-mode", "optimistic");
        SessionHelper nodeD = node("opt-d", sClass, "coherence-session-locking-mode", "optimistic");
        String sIdO = nodeC.createHttpSession().getId();
        nodeC.exitSession(sIdO, true);
        nodeC.enterSession(sIdO);
        nodeD.enterSession(sIdO);
        nodeC.ensureHttpSession(sIdO).setAttribute("who", "c");
        nodeD.ensureHttpSession(sIdO).setAttribute("who", "d");
        nodeC.exitSession(sIdO, false);
        try
            {
            nodeD.exitSession(sIdO, false);
            fail("no conflict");
            }
        catch (ConcurrentModificationException e)
            {
            // expected
            }
        }

    @Test
    public void incompatibleNodeIsRefused()
        {
        String sClass = TraditionalHttpSessionCollection.class.getName();
        SessionHelper nodeA = node("consistent-a", sClass, "coherence-configuration-consistency", "true",
                                   "coherence-session-locking-mode", "member");
        try
            {
            node("consistent-b", sClass, "coherence-configuration-consistency", "true");
            fail("incompatible node accepted");
            }
        catch (IllegalStateException e)
            {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Incompatibilities were detected"));
            assertTrue(e.getMessage(), e.getMessage().contains("coherence-session-member-locking"));
            }
        finally
            {
            nodeA.clearStoredConfiguration();
            }
        }

    @Test
    public void nonSerializableAttributeStaysLocal()
        {
        String sClass = TraditionalHttpSessionCollection.class.getName();
        SessionHelper nodeA = node("local-a", sClass, "coherence-preserve-attributes", "true");
        SessionHelper nodeB = node("local-b", sClass, "coherence-preserve-attributes", "true");
        Object oLocal = new Object();

        HttpSession session = nodeA.createHttpSession();
        String      sId     = session.getId();
        session.setAttribute("plain", "shared");
        session.setAttribute("local", oLocal);
        nodeA.exitSession(sId, true);

        nodeB.enterSession(sId);
        HttpSession sessionB = nodeB.ensureHttpSession(sId);
        assertEquals("shared", sessionB.getAttribute("plain"));
        assertNull(sessionB.getAttribute("local"));
        nodeB.exitSession(sId, false);

        nodeA.enterSession(sId);
        assertSame(oLocal, nodeA.ensureHttpSession(sId).getAttribute("local"));
        nodeA.exitSession(sId, false);
        }

    /**
     * An attribute that records its unbinding.
     */
    public static class Bound
            implements HttpSessionBindingListener, Serializable
        {
        public void valueBound(HttpSessionBindingEvent evt)
            {
            }

        public void valueUnbound(HttpSessionBindingEvent evt)
            {
            s_listUnbound.add(evt.getName());
            }

        static final List<String> s_listUnbound = new CopyOnWriteArrayList<String>();
        }

    private final List<SessionHelper> m_listNodes = new ArrayList<SessionHelper>();
    }
