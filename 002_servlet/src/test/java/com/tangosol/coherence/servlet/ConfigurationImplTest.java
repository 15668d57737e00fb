package com.tangosol.coherence.servlet;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * ConfigurationImpl's builder over the coherence-* parameters.
 */
public class ConfigurationImplTest
    {
    private static final ConfigurableCacheFactory CCF = CacheFactory.getCacheFactoryBuilder()
            .getConfigurableCacheFactory("session-cache-config.xml", ConfigurationImplTest.class.getClassLoader());

    private static ConfigurationImpl build(String... asParam)
        {
        XmlElement xml = new SimpleElement("config");
        for (int i = 0; i < asParam.length; i += 2)
            {
            xml.ensureElement(asParam[i]).setString(asParam[i + 1]);
            }
        return (ConfigurationImpl) new ConfigurationImpl.XmlElementBuilder(CCF).setXmlElement(xml).build();
        }

    @Test
    public void builderReadsParametersSystemPropertiesAndDefaults()
        {
        System.setProperty("coherence.session.expire.seconds", "600");
        try
            {
            ConfigurationImpl config = build(
                    "coherence-sessioncollection-class", SplitHttpSessionCollection.class.getName(),
                    "coherence-application-name", "shop",
                    "coherence-session-locking-mode", "thread",
                    "coherence-session-expire-seconds", "60");

            assertEquals("shop", config.getApplicationName());
            assertEquals(SplitHttpSessionCollection.class.getName(), config.getHttpSessionCollectionClassName());
            assertEquals(600, config.getMaxInactiveSeconds());           // the system property wins
            assertTrue(config.isThreadLockingEnforced() && config.isAppLockingEnforced()
                    && config.isMemberLockingEnforced());
            assertEquals(12, config.getSessionIdLength());
            assertEquals("JSESSIONID", config.getSessionIdCookieName());
            assertEquals("session-storage", config.getSessionCacheName());
            assertEquals(1024, config.getOverflowThreshold());
            assertEquals(RandomHttpSessionIdGenerator.class.getName(), config.getSessionIdGeneratorClassName());
            assertEquals("Default", config.getSessionReapingMechanism());
            }
        finally
            {
            System.clearProperty("coherence.session.expire.seconds");
            }
        }

    @Test
    public void inconsistentSettingsAreRefused()
        {
        assertRefused("Missing required \"coherence-sessioncollection-class\" context parameter");
        assertRefused("Sticky session optimization requires member locking",
                "coherence-sessioncollection-class", TraditionalHttpSessionCollection.class.getName(),
                "coherence-sticky-sessions", "true");
        assertRefused("Daemon max threads cannot be less than daemon min threads.",
                "coherence-sessioncollection-class", TraditionalHttpSessionCollection.class.getName(),
                "coherence-reaperdaemon-min-threads", "4",
                "coherence-reaperdaemon-max-threads", "2");
        assertRefused("Daemon queue size must be greater than zero.",
                "coherence-sessioncollection-class", TraditionalHttpSessionCollection.class.getName(),
                "coherence-reaperdaemon-queue-size", "0");
        }

    private static void assertRefused(String sMessage, String... asParam)
        {
        try
            {
            build(asParam);
            fail("accepted: " + sMessage);
            }
        catch (RuntimeException e)
            {
            assertEquals(sMessage, e.getMessage());
            }
        }
    }
