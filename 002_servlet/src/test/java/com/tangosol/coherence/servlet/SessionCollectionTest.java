package com.tangosol.coherence.servlet;

import com.tangosol.net.CacheFactory;

import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpSession;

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
    public void splitModelKeepsLargeAttributesInTheOverflowCache()
        {
        SessionHelper nodeA = node("split-a", SplitHttpSessionCollection.class.getName());
        SessionHelper nodeB = node("split-b", SplitHttpSessionCollection.class.getName());
        HttpSession   session = nodeA.createHttpSession();
        String        sId     = session.getId();
        session.setAttribute("big", new byte[4000]);
        nodeA.exitSession(sId, true);

        nodeB.enterSession(sId);
        assertEquals(4000, ((byte[]) nodeB.ensureHttpSession(sId).getAttribute("big")).length);
        nodeB.exitSession(sId, false);

        SplitHttpSessionCollection coll = (SplitHttpSessionCollection) nodeA.getHttpSessionCollection();
        assertTrue(coll.getExternalAttributeUpdates() > 0);
        assertEquals(1, coll.getExternalAttributeCache().size());
        }

    @Test
    public void threadLockingRefusesAnotherThread()
            throws Exception
        {
        SessionHelper nodeT = node("thread", TraditionalHttpSessionCollection.class.getName(),
                                   "coherence-session-locking-mode", "thread");
        String sIdT = nodeT.createHttpSession().getId();
        boolean[] afEntered = new boolean[] {true};
        Thread thread = new Thread(() -> afEntered[0] = nodeT.getHttpSessionCollection().enter(sIdT, false));
        thread.start();
        thread.join();
        assertFalse(afEntered[0]);
        nodeT.exitSession(sIdT, true);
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

    private final List<SessionHelper> m_listNodes = new ArrayList<SessionHelper>();
    }
