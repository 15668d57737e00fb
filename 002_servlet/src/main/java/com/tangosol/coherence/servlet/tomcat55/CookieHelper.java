package com.tangosol.coherence.servlet.tomcat55;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperFactory;
import com.tangosol.net.cache.LocalCache;
import com.tangosol.util.ClassHelper;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* CookieHelper extends SessionHelper to support Tomcat jvmRoute based  
* "session affinity".  
* 
* The superclass SessionHelper handles the low-level details of servlet 
* session state management; this class simply decorates the functionality 
* with an affinity suffix to the session identity.
* 
*/
public class CookieHelper
        extends SessionHelper
    {
    /**
    * Construct a new Tomcat specific SessionHelper which will use the given
    * Tomcat 5.5 factory.
    * 
    * @param factory  the factory that creates this SessionHelper
    * @param ctx      ServletContext this helper will be servicing
    */
    public CookieHelper(SessionHelperFactory factory, ServletContext ctx)
        {
        // A null jvmRoute makes configureAffinitySuffix fall back to the Engine's jvmRoute found
        // through JMX.
        this(factory, ctx, null);
        }

    /**
    * Construct a new Tomcat specific SessionHelper which will use the given
    * Tomcat 5.5 factory.  Use the specified jvmRoute instead of its Tomcat
    * configuration.
    * 
    * @param factory  the factory that creates this SessionHelper
    * @param ctx      ServletContext this helper will be servicing
    * @param sJvmRoute  Tomcat's engine jvmRoute
    */
    public CookieHelper(SessionHelperFactory factory, ServletContext ctx, String sJvmRoute)
        {
        super(factory, ctx);
        m_sConfiguredJvmRoute = sJvmRoute;
        }

    /**
    * @override
    */
    @Override
    protected void configure()
        {
        super.configure();
        // The suffix is set only after the superclass is configured, and every encode and decode
        // depends on it. Until this runs, getAffinitySuffix returns null.
        configureAffinitySuffix();
        }

    /**
    * @override
    */
    @Override
    public String decodeCookie(HttpServletRequest req)
        {
        String sSessionId = super.decodeCookie(req);
        if (sSessionId != null)
            {
            // strip the jvmRoute identifier still attached
            int ofSeparator = sSessionId.indexOf(SUFFIX_SEPARATOR);
            // The id is cut at the first separator. For example, "A1B2.node2" gives the id "A1B2"
            // and the suffix ".node2".
            if (ofSeparator >= 0)
                {
                String sServerSuffix  = getAffinitySuffix();
                String sSessionSuffix = sSessionId.substring(ofSeparator);

                sSessionId = sSessionId.substring(0, ofSeparator);
                // When no jvmRoute is configured, the server suffix is empty and never matches, so
                // any suffixed cookie is recorded as a failover.
                if (!sSessionSuffix.equals(sServerSuffix))
                    {
                    // failing over to this AppServer; remember the previous
                    // suffix so that encodeCookie treats the cookie as new
                    m_cacheFailover.put(sSessionId, sSessionSuffix);
                    }
                }
            }
        return sSessionId;
        }

    /**
    * @override
    */
    @Override
    public void encodeCookie(HttpServletRequest req, HttpServletResponse resp, String sId, boolean fNew)
        {
        // failing over from elsewhere; remove the stored failover link and
        // treat the cookie as new
        if (m_cacheFailover.remove(sId) != null)
            {
            // remove consumes the failover entry, so only the first cookie written after the
            // failover is forced to be new. The cache is sized at 128 units, and an entry evicted
            // before this point just leaves fNew unchanged.
            fNew = true;
            }
            
        // The id is kept bare inside this helper, and the suffix is appended on every write so the
        // client always gets back "id.route". With an empty suffix the id goes out unchanged.
        String sSessionId =  sId + getAffinitySuffix();
        super.encodeCookie(req, resp, sSessionId, fNew);
        }

    /**
    * @override
    */
    @Override
    public String decodeUrl(HttpServletRequest request)
        {
        String sSessionId = super.decodeUrl(request);
        if (sSessionId != null)
            {
            // strip the jvmRoute identifier still attached
            int ofSeparator = sSessionId.indexOf(SUFFIX_SEPARATOR);
            if (ofSeparator >= 0)
                {
                // Unlike decodeCookie, a URL id whose suffix differs from this server's suffix is
                // not recorded as a failover.
                sSessionId = sSessionId.substring(0, ofSeparator);
                }
            }
        return sSessionId;
        }

    /**
    * Append the suffix to the session id, encoded as a URL.
    * 
    * @param sUrl        The original URL
    * @param sId         The id of the session to add as a "path parameter" 
    * 
    * @return the updated URL
    * 
    * @override
    */
    @Override
    protected String encodeUrl(String sUrl, String sId)
        {
        // sId is the bare id, and decodeUrl strips the suffix again on the way in.
        return super.encodeUrl(sUrl, sId + getAffinitySuffix());
        }    

    /**
    * Get the value of the Tomcat jvmRoute attribute of the Engine
    * configuration by inspecting the current AppServer's JMX.
    * 
    * @return jvmRoute name or null
    */
    protected String getJvmRouteViaJmx()
        {
        // locate jboss first, since ManagementFactory will return an mbs
        // generically
        boolean fOnJBoss = false;
        MBeanServer mbs  = null;
        try
            {
            // The locator is loaded by reflection so this class needs no JBoss classes. Any
            // failure here leaves mbs null and fOnJBoss false.
            Class clz = Class.forName("org.jboss.mx.util.MBeanServerLocator");
            mbs = (MBeanServer) ClassHelper.invokeStatic(clz, "locateJBoss", new Object[0]);
            fOnJBoss = true;
            }
        catch (Exception e)
            {
            // ignore; not JBoss
            }

        if (mbs == null)
            {
            mbs = ManagementFactory.getPlatformMBeanServer();
            }

        // Under JBoss the Tomcat Engine is registered in the jboss.web domain instead of Catalina.
        String sJvmRouteJmxQuery = fOnJBoss ? "jboss.web:type=Engine" : "Catalina:type=Engine";
        Object oJvmRoute = null;                            
        try
            {
            oJvmRoute = mbs.getAttribute(new ObjectName(sJvmRouteJmxQuery), "jvmRoute");
            }
        catch (Exception e)
            {
            // ignore; probably not Tomcat
            }

        // A missing Engine, a failed query or a non-String attribute all give null, which leaves
        // the suffix empty.
        return oJvmRoute instanceof String ? (String) oJvmRoute : null;
        }

    /**
    * Configure the session affinity suffix which will be appended to the
    * session id.
    */
    protected void configureAffinitySuffix()
        {
        // An explicitly supplied jvmRoute takes precedence, and JMX is queried only when none was
        // given.
        String sJvmRoute = m_sConfiguredJvmRoute;

        // obtain the jvmRoute by querying the JMX
        if (sJvmRoute == null)
            {
            sJvmRoute = getJvmRouteViaJmx();
            }

        if (sJvmRoute == null)
            {
            // Use an empty string, not null, so that concatenating ids never adds the text "null".
            m_sAffinitySuffix = "";
            LOGGER.log(Level.INFO, "The jvmRoute setting is not configured");
            }
        else
            {
            // For example, jvmRoute "node1" gives the suffix ".node1".
            m_sAffinitySuffix = SUFFIX_SEPARATOR + sJvmRoute;
            if (LOGGER.isLoggable(Level.INFO))
                 {
                 LOGGER.log(Level.INFO, "Configured affinity suffix: " +
                            sJvmRoute);
                 }
            }
        }

    /**
    * Return the session id suffix used for Tomcat session affinity.
    * 
    * @return the suffix string (ie: ".Tomcat01")
    */
    public String getAffinitySuffix()
        {
        return m_sAffinitySuffix;
        }

    // ----- internal ----- //
    
    /**
    * The affinity suffix separator.
    */
    final static protected char SUFFIX_SEPARATOR = '.';
    
    // log output facility
    private static final Logger LOGGER = Logger.getLogger(CookieHelper.class.getName());

    /**
     * The failover cache.
     */
    private LocalCache m_cacheFailover = new LocalCache(128);

    /**
     * The affinity suffix to append to the session id.
     */
    private String m_sAffinitySuffix;

    /**
     * Our configured jvmRoute
     */
    private String m_sConfiguredJvmRoute;
    }
