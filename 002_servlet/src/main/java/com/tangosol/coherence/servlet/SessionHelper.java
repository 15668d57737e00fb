package com.tangosol.coherence.servlet;

import com.oracle.common.base.Blocking;
import com.tangosol.coherence.servlet.commonj.WorkManager;
import com.tangosol.coherence.servlet.commonj.impl.WorkManagerImpl;
import com.tangosol.coherence.servlet.management.HttpSessionManager;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.net.InvocationService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.management.Registry;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.Base;
import com.tangosol.util.Daemon;
import com.tangosol.util.Filter;
import com.tangosol.util.Listeners;
import com.tangosol.util.SegmentedHashMap;
import com.tangosol.util.TaskDaemon;
import com.tangosol.util.WrapperException;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionListener;

public class SessionHelper
        extends Base {
    // ----- constructors -----------------------------------------------------

    /**
     * Construct a SessionHelper.
     *
     * @param factory the temporary factory for this SessionHelper
     * @param ctx     the wrapped servlet context
     */
    public SessionHelper(SessionHelperFactory factory, ServletContext ctx) {
        // Only stores references. configure must run before most other methods, because they read
        // m_configuration.
        m_factory      = factory;
        m_ctxWrapped   = ctx;
    }


    // ----- SessionHelper methods --------------------------------------------

    /**
     * Configure the caching environment for the web application.
     */
    protected void configure() {
        // initialize the Coherence log handler
        configureLogger();

        // ensure the edition is supported
        checkEdition();

        // configure the session helper based on the provided servlet context
        // and additional resources

        ServletContext ctx      = getWrappedServletContext();
        // Name precedence: the coherence-application-name init parameter, then the servlet context
        // name, then a generated name.
        String         sAppName = ctx.getInitParameter(CTX_INIT_APPLICATION_NAME);
        if (sAppName == null) {
            sAppName = ctx.getServletContextName();
        }

        boolean fAppNameGenerated;
        if (sAppName == null || sAppName.length() == 0) {
            fAppNameGenerated = true;
            // The generated name is derived from this class loader's hashCode. fAppNameGenerated
            // is stored so later code can tell it apart from a configured name.
            sAppName = "web-app-" + getClass().getClassLoader().hashCode();

            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "No name was configured for this web application." +
                        " Generated web application name is: " + sAppName);
            }
        } else {
            fAppNameGenerated = false;
        }


        // gather any web.xml configuration parameters
        XmlElement xml = new SimpleElement("config");
        // The resolved name and the generated flag are set first. The loop below skips both keys,
        // so an init parameter cannot overwrite them.
        xml.ensureElement(CTX_INIT_APPLICATION_NAME).setString(sAppName);
        xml.ensureElement(CTX_INIT_APPLICATION_NAME_GENERATED).setBoolean(fAppNameGenerated);
        for (Enumeration enmr = ctx.getInitParameterNames(); enmr.hasMoreElements();) {
            String sName = (String) enmr.nextElement();
            // Only names that are valid XML element names become elements. Other names are dropped
            // silently.
            if (XmlHelper.isNameValid(sName) &&
                !CTX_INIT_APPLICATION_NAME.equals(sName) &&
                !CTX_INIT_APPLICATION_NAME_GENERATED.equals(sName)) {
                try {
                    // Values are trimmed and blank ones left out, so a blank parameter behaves as
                    // unset. A runtime failure for one parameter, such as a null value, drops only
                    // that parameter.
                    String sValue = ctx.getInitParameter(sName).trim();
                    if (sValue.length() > 0) {
                        xml.ensureElement(sName).setString(sValue);
                    }
                }
                catch (RuntimeException e) {
                    // some of the parameters may be invalid; that's okay
                }
            }
        }

        // create a new configuration based on the parameters retrieved from servlet context
        setConfig(xml);
        // setConfig above asserts that no config was set before, so configure can succeed only
        // once per helper. getConfigurableCacheFactory is called here before m_ctxCoherence is
        // set, so the cache configuration path comes from the wrapped context.
        setConfiguration(new ConfigurationImpl.XmlElementBuilder(getConfigurableCacheFactory())
                        .setXmlElement(xml)
                        .setVersionMajor(ctx.getMajorVersion())
                        .setVersionMinor(ctx.getMinorVersion())
                        .build());

        // set the configured log level
        updateLogger(m_configuration.getLoggerLevel());

        if (LOGGER.isLoggable(Level.CONFIG)) {
            LOGGER.log(Level.CONFIG, m_configuration.toString());
        }

        // createServiceHelper reads m_configuration, so it must follow setConfiguration.
        m_serviceHelper = createServiceHelper();

        // wrap the servlet context
        m_ctxCoherence = getFactory().instantiateServletContext();

        // keep track of the Coherence servlet context
        ctx.setAttribute(CTX_ATTR_CONTEXT, m_ctxCoherence);

        // The attribute cache is created eagerly only for a clustered context. Otherwise
        // getServletContextAttributeCache returns null.
        if (m_configuration.isServletContextClustered()) {
            ensureServletContextAttributeCache();
        }

        // keep track of the session helper
        CoherenceHttpSessionCollection collection = instantiateHttpSessionCollection();
        // The collection is stored in m_collection only after its configure returns. A failing
        // configuration therefore leaves the field null.
        collection.configure(xml, this);
        m_collection = collection;

        // Any exception from the check ends configure before the reaper is created or started.
        if (m_configuration.isConfigurationConsistencyRequired()) {
            // check configuration consistency
            checkConfigConsistency(m_configuration);
        }

        // keep track of the session management reaper daemon
        m_daemonReaper = instantiateSessionReaperDaemon();

        // Parallel reaping is used only when it is configured and getWorkManager returns a work
        // manager. Otherwise the incremental factory below applies.
        if (m_configuration.isReapingParallel()) {

            // create the work manager used for parallel reaping
            WorkManager workManager = m_workManager = getWorkManager();

            if (workManager != null) {
                m_reapTaskFactory = new ReapTaskFactory() {
                    @Override
                    public Runnable createTask(Iterator<String> iterIds, int cEstimatedSessions) {
                        return new ParallelReapTask(SessionHelper.this, m_daemonReaper, iterIds, m_workManager);
                    }
                };
            }
        }

        // The factory must be set before the reaper starts, because each StartReapingTask asks
        // getReapTaskFactory for a task.
        if (m_reapTaskFactory == null) {
            m_reapTaskFactory = new ReapTaskFactory() {
                @Override
                public Runnable createTask(Iterator<String> iterIds, int cEstimatedSessions) {
                    return new IncrementalReapTask(SessionHelper.this, m_daemonReaper, iterIds, cEstimatedSessions);
                }
            };
        }

        // Starting the reaper schedules its first start task one cycle ahead; see
        // SessionReaperDaemon.run.
        m_daemonReaper.start();

        // keep track of the shutdown task
        m_taskShutdown = new Runnable() {
            public void run() {
                shutdownSessionHelper();
            }

            public String toString() {
                return "Shutting down Coherence session management module.";
            }
        };

        // The MBean wraps m_daemonReaper, so registration must come after the reaper exists. A
        // registration failure is logged, not thrown.
        registerMBean();
    }

    /**
     * Shutdown this SessionHelper.
     */
    protected void shutdownSessionHelper() {
        // Order: detach the log handler, stop the work manager, the reaper and the worker daemon,
        // unregister the MBean, release the caches, then clear local sessions and the factory
        // reference.
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, toString());
        }

        Logger logger = Logger.getLogger("com.tangosol.coherence.servlet");
        logger.removeHandler(m_cacheFactoryLogHandler);

        // shut down the parallel reaping work manager
        if (m_workManager != null) {
            m_workManager.shutdown(SHUTDOWN_TIMEOUT);
        }

        SessionHelper helper = this;
        helper.shutdownSessionReaperDaemon();
        helper.shutdownSessionWorkerDaemon();
        helper.unregisterMBean();
        // shutdownSessionHelperCaches releases m_cachefactory, so it must run before the field is
        // cleared below.
        shutdownSessionHelperCaches(helper);

        m_mapSession.clear();
        // With the reference cleared, a later getConfigurableCacheFactory call builds a new
        // factory.
        m_cachefactory = null;
    }

    /**
     * Shutdown all caches held by this SessionHelper.
     *
     * @param helper the SessionHelper to process
     */
    protected void shutdownSessionHelperCaches(SessionHelper helper) {
        helper.shutdownHttpSessionCollection();
        helper.shutdownServletContextAttributeCache();
        helper.shutdownConfigurationCache();
        // A cluster-owned helper shuts down all of CacheFactory and clears the collection's
        // cluster cache. Otherwise only this helper's factory is released through the builder.
        if (helper.isClusterOwned()) {
            CacheFactory.shutdown();
                ((AbstractHttpSessionCollection) helper.getHttpSessionCollection()).clearClusterCache();
            }
        else {
            CacheFactory.getCacheFactoryBuilder().release(m_cachefactory);
        }
    }

    /**
     * Adds a Java Logging log handler to intercept log entries and forward them
     * to our logging facility.
     */
    protected void configureLogger() {
        Logger logger = Logger.getLogger("com.tangosol.coherence.servlet");

        m_cacheFactoryLogHandler = new CacheFactoryLogHandler();
        logger.addHandler(m_cacheFactoryLogHandler);
    }

    private void updateLogger(Level level) {
        Logger logger = Logger.getLogger("com.tangosol.coherence.servlet");
        logger.setLevel(level);
    }

    /**
     * Ensure that there is an operational cluster for this SessionHelper to
     * use.
     */
    protected void ensureCluster() {
        CacheFactory.ensureCluster();
    }

    /**
     * Check that the configured edition can be used with Coherence*Web.
     */
    private void checkEdition() {
        String sEdition = CacheFactory.getEdition();
        // Only the editions "EE" and "GE" pass. Any other value, including null, is logged and
        // aborts configure with a RuntimeException.
        if (!("EE".equals(sEdition) || "GE".equals(sEdition))) {
            LOGGER.log(Level.SEVERE, "Coherence " + sEdition + " is not supported by Coherence*Web.");
            throw new RuntimeException("Coherence " + sEdition + " is not supported by Coherence*Web.");
        }
    }

    /**
     * Set the Coherence*Web configuration.
     *
     * @param config new coherence*web configuration
     */
    void setConfiguration(SessionHelperConfiguration config) {
        m_configuration = config;
    }

    /**
     * Verifies that provided configuration is consistent with existing configuration stored in Coherence caches.
     *
     * @param configuration configuration to check
     */
    protected void checkConfigConsistency(ValidatingConfiguration configuration) {
        getConfigurationConsistencyVerifier().checkConfigConsistency(configuration);
    }

    /**
     * Create a verifier backed by the configuration cache.
     *
     * @return ConfigurationConsistencyVerifier instance
     */
    protected ConfigurationConsistencyVerifier getConfigurationConsistencyVerifier() {
        return new ConfigurationConsistencyVerifier(getConfigurationCache());
    }

    /**
     * Removes the stored configuration in Coherence caches associated with the application.
     */
    public void clearStoredConfiguration() {
        getConfigurationConsistencyVerifier().clearStoredConfiguration();
    }

    /**
     * Return the configuration data for the Web application storage cluster,
     * caches, daemons, etc.
     *
     * @return an XML element which configures the Coherence storage used by
     *         this Context
     */
    public XmlElement getConfig() {
        return m_xmlConfig;
    }

    /**
     * Initialize the XmlElement configuration that this helper will use.
     *
     * @param xml  the configuration XML
     */
    public void setConfig(XmlElement xml) {
        // azzert fails on a second call or a null element, so the configuration cannot change once
        // set.
        azzert(m_xmlConfig == null);
        azzert(xml != null);

        m_xmlConfig = xml;
    }

    public void setConfigurableCacheFactory(ConfigurableCacheFactory cacheFactory) {
        m_cachefactory = cacheFactory;
    }

    /**
     * Obtains the cluster specific cache factory / cluster factory pair that
     * this helper will use.
     *
     * @return a ConfigurableCacheFactory that acts as the factory for a
     *         specific Cluster
     */
    public synchronized ConfigurableCacheFactory getConfigurableCacheFactory() {
        // The factory is created lazily, once, under the helper's lock, using SessionHelper's own
        // class loader.
        if (m_cachefactory == null) {
            ClassLoader cl = SessionHelper.class.getClassLoader();
            ServletContext sc = getServletContext();
            // While configure is running, the Coherence context is not yet set, so the wrapped
            // context supplies the init parameters for the path.
            if(sc == null){
                sc = getWrappedServletContext();
            }
            m_cachefactory = CacheFactory.getCacheFactoryBuilder().getConfigurableCacheFactory(getCacheConfigPath(sc, cl), cl);
        }

        return m_cachefactory;
    }

    /**
     * Get the cache configuration path for the specified servlet context and application
     * class loader.
     *
     * @param servletContext  the wrapped servlet context
     * @param appClassLoader  the application class loader
     *
     * @return the cache configuration path
     */
    public static String getCacheConfigPath(ServletContext servletContext, ClassLoader appClassLoader) {
        // Precedence: the value from ConfigurationImpl.getStringValue, then the web.xml init
        // parameter, then session-cache-config.xml if found on the application class path, then a
        // built-in default.
        String cachePath = ConfigurationImpl.getStringValue(CTX_INIT_CACHE_CONFIGURATION_PATH);

        if (cachePath == null) {
            cachePath = parseString(servletContext, CTX_INIT_CACHE_CONFIGURATION_PATH,
                    null);
        }

        if (cachePath != null) {
            return cachePath;
        }

        // check for session-cache-config.xml on the application classpath
        if (appClassLoader == null || appClassLoader.getResource(CACHE_CONFIGURATION_PATH) == null) {
            // The federated default is used only when coherence-session-cache-federated parses as
            // true. A null class loader skips the class path lookup.
            boolean federated = parseBoolean(servletContext, CTX_INIT_SESSION_CACHE_FEDERATED, false);

            return federated ? DEFAULT_FEDERATED_CACHE_CONFIGURATION_PATH : DEFAULT_CACHE_CONFIGURATION_PATH;
        }

        return CACHE_CONFIGURATION_PATH;
    }

    /**
     * Obtain a NamedCache that this helper will use.
     *
     * @param sCacheName  the name of the cache to obtain
     *
     * @return the requested NamedCache
     */
    public NamedCache getCache(String sCacheName) {
        // Caches are always resolved with SessionHelper's class loader, not with the thread
        // context loader.
        return getConfigurableCacheFactory().ensureCache(sCacheName, SessionHelper.class.getClassLoader());
    }

    /**
     * Obtain an InvocationService that this helper will use.
     *
     * @param sService  the name of the InvocationService to obtain
     * @return the requested InvocationService
     */
    public InvocationService getInvocationService(String sService) {
        // The service is cast directly. A service of another type under this name throws
        // ClassCastException.
        InvocationService service = (InvocationService) getConfigurableCacheFactory().ensureService(sService);

        // use this class's loader as the service's context class loader
        service.setContextClassLoader(SessionHelper.class.getClassLoader());

        return service;
    }

    /**
     * Return the application name.
     *
     * @return  the application name
     */
    protected String getApplicationName() {
        return m_configuration.getApplicationName();
    }

    /**
     * Return the MBean ObjectName for this manager if the
     * Coherence MBeanServer is present.
     *
     * @return  the MBean ObjectName
     */
    protected String getMBeanObjectName() {
        Registry registry = getRegistry();

        // Without a management registry there is no name, and both register and unregister do
        // nothing.
        if (registry == null) {
            return null;
        }

        return new StringBuilder(registry.ensureGlobalName("type=HttpSessionManager"))
                .append(",appId=")
                .append(getApplicationName())
                .toString();
    }

    /**
     * Create a HttpSessionManager.HttpSessionManager MBean.
     *
     * @return the HttpSessionManager MBean
     */
    protected Object instantiateMBean() {
        return new HttpSessionManager(this, m_daemonReaper);
    }

    /**
     * Register the HttpSessionManager MBean in the Coherence MBeanServer.
     */
    protected void registerMBean() {
        Registry registry = getRegistry();
        if (registry != null) {
            Object  oBean = instantiateMBean();
            String  sName = getMBeanObjectName();

            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Registering MBean using object name \"" + sName + '"');
            }
            // A failure is logged at SEVERE with its original cause and then swallowed, so
            // configure still completes.
            try {
                registry.register(sName, oBean);
            }
            catch (RuntimeException e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    Throwable cause = getOriginalException(e);
                    LOGGER.log(Level.SEVERE, "Failed to register " + oBean + " using object name \"" + sName, cause);
                }
            }
        }
    }

    /**
     * Unregister the HttpSessionManager MBean from the Coherence
     * MBeanServer.
     */
    protected void unregisterMBean() {
        Registry registry = getRegistry();
        if (registry != null) {
            String sName = getMBeanObjectName();

            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Unregistering MBean with object name \"" + sName + '"');
            }
            try {
                registry.unregister(sName);
            }
            catch (RuntimeException e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    Throwable cause = getOriginalException(e);
                    LOGGER.log(Level.SEVERE, "Failed to unregister MBean with object name \"" + sName, cause);
                }
            }
        }
    }

    /**
     * Return the Coherence MBeanServer Registry.
     *
     * @return the Coherence MBeanServer Registry
     */
    protected Registry getRegistry() {
        return CacheFactory.getCluster().getManagement();
    }

    // ----- lifecycle events -----------------------------

    /**
     * This method is intended to be called as an indication that the Context
     * has been initialized. For example,  ServletContextListener's contextInitialized
     * or a filter's init.
     */
    public void contextInitialized() {
        // Once context events are reported, the servlet and filter counters stop changing, and
        // their destroy calls no longer trigger shutdown. Shutdown then comes from
        // contextDestroyed.
        m_fContextEvents = true;
    }

    /**
     * This method is intended to be called as an indication that the Context
     * has been destroyed. For example,  ServletContextListener's contextDestroyed.
     */
    public void contextDestroyed() {
        shutdown();
    }

    /**
     * This method is intended to be called as an indication that a Servlet
     * has been initalized. This method should only be called if there are
     * no ServletContextListeners within the Web application.
     */
    public void servletInitialized() {
        // Without context events, initialized servlets and filters are counted together as live
        // container objects.
        if (!m_fContextEvents) {
            ++m_cContainerObjects;
        }
    }

    /**
     * This method is intended to be called as an indication that a Servlet
     * has been destroyed. This method should only be called if there are
     * no ServletContextListeners within the Web application.
     */
    public void servletDestroyed() {
        // Shutdown starts when the last counted servlet or filter is destroyed. A destroy without
        // a matching init also drives the count to zero or below and shuts down.
        if (!m_fContextEvents && --m_cContainerObjects <= 0) {
            shutdown();
        }
    }

    /**
     * This method is intended to be called as an indication that a Filter
     * has been initalized. This method should only be called if there are
     * no ServletContextListeners within the Web application.
     */
    public void filterInitialized() {
        if (!m_fContextEvents) {
            ++m_cContainerObjects;
        }
    }

    /**
     * This method is intended to be called as an indication that a Filter
     * has been destroyed. This method should only be called if there are
     * no ServletContextListeners within the Web application.
     */
    public void filterDestroyed() {
        if (!m_fContextEvents && --m_cContainerObjects <= 0) {
            shutdown();
        }
    }

    /**
     * Shutdown the Web application storage cluster, caches, daemons, etc.,
     * either immediately or after the configured shutdown delay.
     */
    protected void shutdown() {
        // m_taskShutdown is assigned near the end of configure. A shutdown request before
        // configuration has finished therefore does nothing.
        if (m_taskShutdown == null) {
            // not configured
            return;
        }

        // get the shutdown delay
        long cDelayMillis = getShutdownDelayMillis();

        // Example: a 30-second delay schedules the task 30,000 ms from now on the worker daemon.
        if (cDelayMillis == 0) {
            // no delay period, so shutdown now
            m_taskShutdown.run();
        } else {
            // ensureSessionWorkerDaemon throws if the worker daemon has stopped or is stopping.
            // The fallback below runs the shutdown at once in that case.
            try {
                // schedule the shutdown for _n_ milliseconds hence
                ensureSessionWorkerDaemon().scheduleTask(
                        m_taskShutdown, getSafeTimeMillis() + cDelayMillis);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to schdule shutdown task. Running shutdown task immediately", e);
                m_taskShutdown.run();
            }
        }
    }

    /**
     * @return true if the coherence cluster, caches, and configuration rely only
     *         on the web application
     */
    protected boolean isClusterOwned() {
        return m_configuration.isClusterOwned();
    }

    /**
     * Return the number of milliseconds that the shutdown will be delayed.
     *
     * @return the number of milliseconds that the shutdown will be delayed
     */
    protected long getShutdownDelayMillis() {
        // Seconds are multiplied as long so large values cannot overflow int, and the result is
        // clamped to 0..86,400,000 ms. Examples: -5 gives 0 (immediate), 30 gives 30,000, and
        // 100,000 gives 86,400,000.
        return Math.max(0, Math.min(86400000, // max one day
                m_configuration.getShutdownDelaySeconds() * 1000L));
    }

    // ----- SessionHelper methods --------------------------------------------

    /**
     * The Coherence ServletContext associated with the wrapped ServletContext.
     */
    public ServletContext getServletContext() {
        return m_ctxCoherence;
    }

    // ----- servlet context attribute methods --------------------------------

    /**
     * Obtain the cache for servlet context attributes.
     *
     * @return the attribute cache
     */
    public NamedCache getServletContextAttributeCache() {
        NamedCache map = m_cacheContextAttributes;
        // Reads the field without locking and falls back to the synchronized ensure method only
        // when it is empty. Returns null whenever the context is not clustered.
        return map != null || !isServletContextClustered() ? map: ensureServletContextAttributeCache();
    }

    /**
     * Create the cache for servlet context attributes if it does not exist.
     *
     * @return the attribute cache
     */
    protected synchronized NamedCache ensureServletContextAttributeCache() {
        NamedCache map = m_cacheContextAttributes;
        if (map == null && isServletContextClustered()) {
            String sCache = getWrappedServletContext().getInitParameter(CTX_INIT_CACHENAME_CONTEXT);
            // A missing or blank cache-name init parameter falls back to DEFAULT_CTXNAME.
            if (sCache == null || sCache.trim().length() == 0) {
                sCache = DEFAULT_CTXNAME;
            }

            m_cacheContextAttributes = map = getCache(sCache);
        }
        return map;
    }
    /**
     * Shutdown the cache for servlet context attributes.
     */
    protected void shutdownServletContextAttributeCache() {
        NamedCache map = m_cacheContextAttributes;
        if (map != null) {
            // Release failures are ignored so shutdown continues with the remaining caches.
            try {
                CacheFactory.releaseCache(map);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    // ----- accessors --------------------------------------------------------

    /**
     * Servlet Specification major version.
     *
     * @return  Servlet Specification major version
     */
    public int getServletContextMajorVersion() {
        return m_configuration.getServletContextVersionMajor();
    }

    /**
     * Return the Servlet Specification minor version.
     *
     * @return  the Servlet Specification minor version
     */
    public int getServletContextMinorVersion() {
        return m_configuration.getServletContextVersionMinor();
    }

    /**
     * Return the ServletContext on which this helper is operating.
     *
     * @return the ServletContext on which this helper is operating
     */
    public ServletContext getWrappedServletContext() {
        return m_ctxWrapped;
    }

    /**
     * Determine if the servlet context is clustered.
     *
     * @return true if the servlet context is clustered
     */
    public boolean isServletContextClustered() {
        return m_configuration.isServletContextClustered();
    }

    /**
     * Determine if the wrapping should be strict, meaning adherence to the
     * Servlet Specification.
     *
     * @return true if the wrapping should be strict
     */
    public boolean isStrict() {
        return m_configuration.isStrict();
    }

    // ----- parsing configuration methods ------------------------------------

    /**
     * Return the specified web.xml init parameter as a String, or the default
     * value if the init parameter is empty or not specified.
     *
     * @param ctx       the ServletContext to look for the init parameter in
     * @param sParam    the name of the init parameter to retrieve
     * @param sDefault  the default value to return if not found
     * @return the value of the specified init parameter, or the default
     */
    public static String parseString(ServletContext ctx, String sParam, String sDefault) {
        // A null context, a missing parameter and a whitespace-only value all give sDefault. Any
        // other value is returned trimmed.
        if (ctx == null) {
            // no servlet context available
            return sDefault;
        }

        // ensure that the option exists
        String sOpt = ctx.getInitParameter(sParam);
        if (sOpt == null) {
            // it does not; return the default
            return sDefault;
        }
        sOpt = sOpt.trim();

        // ensure that the option is a non-empty String and return it
        return sOpt.length() == 0 ? sDefault : sOpt;
    }

    /**
     * Return the specified web.xml init parameter as a boolean, or the default
     * value if the init parameter is empty or not specified.
     *
     * @param ctx     the ServletContext to look for the init parameter in
     * @param sParam  the name of the init parameter to retrieve
     * @param fDefault  the default value to return if not found
     * @return the value of the specified init parameter, or the default
     */
    public static boolean parseBoolean(ServletContext ctx, String sParam, boolean fDefault) {
        // typical answers to boolean questions
        String sAnswer = parseString(ctx, sParam, "?");
        // Only the first character of the trimmed value counts. "true", "Yes" and "1" give true;
        // "false", "no" and "0" give false; anything else, such as "on", gives the default.
        switch (sAnswer.charAt(0)) {
        case '1':
        case 'y':
        case 'Y':
        case 't':
        case 'T':
            return true;

        case '0':
        case 'n':
        case 'N':
        case 'f':
        case 'F':
            return false;

        // "?" stands for a missing or blank parameter. parseString never returns an empty string,
        // so charAt(0) always has a character. A value that itself starts with '?' also yields the
        // default.
        case '?':
            return fDefault;

        default:
            // invalid values just ignored
            return fDefault;
        }
    }

    /**
     * Return the specified web.xml init parameter as an integer, or the default
     * value if the init parameter is empty or not specified.
     *
     * @param ctx     the ServletContext to look for the init parameter in
     * @param sParam  the name of the init parameter to retrieve
     * @param nDefault  the default value to return if not found
     * @return the value of the specified init parameter as an int, or the
     *         default
     */
    public static int parseInt(ServletContext ctx, String sParam, int nDefault) {
        String sOpt = parseString(ctx, sParam, null);
        if (sOpt == null) {
            return nDefault;
        }

        // Accepts only a plain decimal int after trimming. "12 " gives 12, while "1e3" or a value
        // beyond int range gives nDefault.
        try {
            return Integer.parseInt(sOpt);
        }
        catch (NumberFormatException e) {
            // invalid values just ignored
            return nDefault;
        }
    }

    // ----- listener management ----------------------------------------------

    /**
     * Get the EventListeners.
     *
     * @return the EventListeners
     */
    public Listeners getListeners() {
        return m_listeners;
    }

    /**
     * Initialize the application's event listeners.
     *
     * @param listeners  the event listeners
     */
    public void setListeners(Listeners listeners) {
        // initialize the EventListeners
        m_listeners = listeners;

        // distribute the listeners by type, if there are any
        if (!listeners.isEmpty()) {
            // The assertion allows the distribution to happen only once, so a second call with
            // non-empty listeners fails. A listener implementing several interfaces is registered
            // under each of them.
            Listeners       listenersCtxAttr = getContextAttributeListeners();
            azzert(listenersCtxAttr.isEmpty());

            HttpSessionCollection collection        = getHttpSessionCollection();

            for (EventListener listener : listeners.listeners()) {
                if (listener instanceof ServletContextAttributeListener) {
                    listenersCtxAttr.add(listener);
                }
                if (listener instanceof HttpSessionListener) {
                    collection.addHttpSessionListener((HttpSessionListener) listener);
                }
                if (listener instanceof HttpSessionAttributeListener) {
                    collection.addHttpSessionAttributeListener((HttpSessionAttributeListener) listener);
                }
            }

            // Reached only when listeners exist. The warning is issued at most once per helper.
            logWarningIfRemoteDeleteMechanismConfigured();
        }
    }

    /**
     * Get the ServletContextAttributeListeners.
     *
     * @return  the ServletContextAttributeListeners
     */
    protected Listeners getContextAttributeListeners() {
        return m_listenersContextAttr;
    }

    /**
     * Declare that a ServletContextAttributeEvent is about to be raised for
     * the named attribute, but that the listeners should not be notified of
     * that event.
     *
     * @param sName  the name of the attribute
     */
    public synchronized void addIgnoreAttributeName(String sName) {
        // Each add must be paired with one removeIgnoreAttributeName. The name stays ignored while
        // its count is above zero. Example: two adds and one remove leave a count of 1, so events
        // for that name are still suppressed.
        Map     map = m_mapIgnore;
        Integer IRefs = (Integer) map.get(sName);
        int     cRefs = IRefs == null ? 0 : IRefs;

        // increment the number of "ignores" for this attribute name
        IRefs = ++cRefs;
        map.put(sName, IRefs);
    }

    /**
     * Undeclare that a ServletContextAttributeEvent is about to be raised for
     * the named attribute, which allows the listeners to again be notified on
     * events for that attribute.
     *
     * @param sName  the name of the attribute
     */
    public synchronized void removeIgnoreAttributeName(String sName) {
        Map     map = m_mapIgnore;
        Integer IRefs = (Integer) map.get(sName);
        // Removing a name that was never added, or removing it more often than it was added,
        // throws instead of letting the count go negative.
        if (IRefs == null) {
            throw new IllegalStateException("could not decrement reference"
                    + " count for " + sName
                    + " because the name is not registered as ignored");
        }

        int cRefs = IRefs.intValue();
        // At zero the entry is deleted rather than kept at 0, because isAttributeNameIgnored tests
        // only whether the key is present.
        if (--cRefs <= 0) {
            map.remove(sName);
        }
        else {
            IRefs = cRefs;
            map.put(sName, IRefs);
        }
    }

    /**
     * Determine if the named attribute is currently ignored.
     *
     * @param sName  the name of the attribute
     * @return true if the attribute is ignored
     */
    protected boolean isAttributeNameIgnored(String sName) {
        // Presence of the key alone decides; the count value is not read here.
        return m_mapIgnore.containsKey(sName);
    }

    /**
     * Fire an attribute event unless the attribute name is ignored.
     *
     * @param nEvent     the event identifier, of the EVT_* variety
     * @param evt        the ServletContextAttributeEvent to raise
     */
    public void dispatchAttributeEvent(int nEvent, ServletContextAttributeEvent evt) {
        // Ignored names are dropped here. Calling dispatchInternalAttributeEvent directly bypasses
        // this check.
        if (isAttributeNameIgnored(evt.getName())) {
            return;
        }
        dispatchInternalAttributeEvent(nEvent, evt);
    }

    /**
     * Fire an attribute event.
     *
     * @param nEvent     the event identifier, of the EVT_* variety
     * @param evt        the ServletContextAttributeEvent to raise
     */
    public void dispatchInternalAttributeEvent(int nEvent, ServletContextAttributeEvent evt) {
        // dispatch events to ServletContextAttributeListeners
        RuntimeException eFirst = null;
        // Nothing is dispatched when no attribute listeners are registered. Nothing is dispatched
        // either before configure has set the Coherence context, since ctx is null then.
        Listeners        listeners = getContextAttributeListeners();
        if (!listeners.isEmpty()) {
            ServletContext ctx = getServletContext();
            if (ctx != null) {
                // Listeners must see the Coherence context as the event source. An event raised
                // against any other context is rebuilt with the same name and value.
                if (evt.getSource() != ctx) {
                    evt = new ServletContextAttributeEvent(ctx, evt.getName(), evt.getValue());
                }

                for (EventListener eventListener : listeners.listeners()) {
                    ServletContextAttributeListener listener = (ServletContextAttributeListener) eventListener;
                    try {
                        // An nEvent other than EVT_ADDED, EVT_REPLACED or EVT_REMOVED reaches no
                        // listener and raises nothing.
                        switch (nEvent) {
                        case EVT_ADDED:
                            listener.attributeAdded(evt);
                            break;

                        case EVT_REPLACED:
                            listener.attributeReplaced(evt);
                            break;

                        case EVT_REMOVED:
                            listener.attributeRemoved(evt);
                            break;
                        }
                    }
                    catch (EventDeathException e) {
                        // EventDeathException stops delivery to the remaining listeners and is
                        // neither logged nor rethrown.
                        break;
                    }
                    catch (RuntimeException e) {
                        ctx.log(PRODUCT_BANNER + ": ServletContextAttributeListener"
                                + " encountered an exception while invoking an"
                                + " application listener: " + listener.getClass().getName(), e);
                        // Other runtime exceptions are logged through the context, and delivery
                        // continues with the next listener. Only the first exception is kept.
                        if (eFirst == null) {
                            eFirst = e;
                        }
                    }
                }
            }
        }

        // After every listener has run, the first failure is rethrown to the caller. Later
        // failures are only logged.
        if (eFirst != null) {
            throw eFirst;
        }
    }


    // ----- FilterConfig management ------------------------------------------

    /**
     * Wrap a FilterConfig for the specified FilterConfig.
     *
     * @param cfg  the FilterConfig to wrap
     * @return the wrapped FilterConfig
     */
    public FilterConfig wrapFilterConfig(FilterConfig cfg) {
        FilterConfig   cfgWrapper;
        FilterConfig[] acfg     = (FilterConfig[]) m_mapFilterConfig.get(cfg.getFilterName());
        // Holds an [original, wrapper] pair per filter name. A different original object under the
        // same name replaces the entry with a new wrapper. Repeated calls with the same config
        // return the same wrapper.
        if (acfg == null || acfg[0] != cfg) {
            // wrap the new (or different?) FilterConfig
            cfgWrapper = getFactory().instantiateFilterConfig(cfg);
            m_mapFilterConfig.put(cfg.getFilterName(), new FilterConfig[] {cfg, cfgWrapper});
        }
        else {
            cfgWrapper = acfg[1];
        }

        return cfgWrapper;
    }

    /**
     * Unwrap a FilterConfig wrapped via {@link #wrapFilterConfig} to return
     * the original FilterConfig.
     *
     * @param cfg  the wrapped FilterConfig
     * @return the unwrapped FilterConfig, or null if it was not found
     */
    public FilterConfig unwrapFilterConfig(FilterConfig cfg) {
        FilterConfig cfgUnwrapped = null;
        FilterConfig[] acfg       = (FilterConfig[]) m_mapFilterConfig.get(cfg.getFilterName());
        // Only the current wrapper for that name unwraps. An original config, or a wrapper that
        // has been replaced, gives null.
        if (acfg != null && acfg[1] == cfg) {
            cfgUnwrapped = acfg[0];
        }

        return cfgUnwrapped;
    }


    // ----- Filter service ---------------------------------------------------

    /**
     * Process a request by the specified Filter.
     *
     * @param filter  the Filter
     * @param req     the ServletRequest to be serviced
     * @param resp    the ServletResponse
     * @param chain   the FilterChain
     * @throws IOException if an I/O error occurs
     * @throws ServletException if a general servlet error occurs
     */
    public void filter(javax.servlet.Filter filter, ServletRequest req,
            ServletResponse resp, FilterChain chain)
            throws ServletException, IOException {
        // create wrapping environment
        RequestContext ctx = preService(req, resp);
        // postService runs in finally so the reference count stays balanced when the filter
        // throws.
        try {
            // service() preparation is final
            filter.doFilter(ctx.getServletRequest(), ctx.getServletResponse(), chain);
        }
        finally {
            // end wrapping environment
            postService(ctx);
        }
    }


    // ----- ServletConfig management -----------------------------------------

    /**
     * Wrap the ServletConfig for the specified ServletConfig.
     *
     * @param cfg  the ServletConfig to wrap
     * @return the ServletConfig
     */
    public ServletConfig wrapServletConfig(ServletConfig cfg) {
        ServletConfig   cfgWrapper;
        ServletConfig[] acfg    = (ServletConfig[]) m_mapServletConfig.get(cfg.getServletName());
        // Same [original, wrapper] caching per servlet name as wrapFilterConfig.
        if (acfg == null || acfg[0] != cfg) {
            // wrap the new (or different?) ServletConfig
            cfgWrapper = getFactory().instantiateServletConfig(cfg);
            m_mapServletConfig.put(cfg.getServletName(), new ServletConfig[] {cfg, cfgWrapper});
        }
        else {
            cfgWrapper = acfg[1];
        }

        return cfgWrapper;
    }

    /**
     * Unwrap a ServletConfig wrapped via {@link #wrapServletConfig} to return
     * the original ServletConfig.
     *
     * @param cfg  the wrapped ServletConfig
     * @return the unwrapped ServletConfig, or null if it was not found
     */
    public ServletConfig unwrapServletConfig(ServletConfig cfg) {
        ServletConfig cfgUnwrapped = null;
        ServletConfig[] acfg       = (ServletConfig[]) m_mapServletConfig.get(cfg.getServletName());
        // Only the current wrapper for that servlet name unwraps; anything else gives null.
        if (acfg != null && acfg[1] == cfg) {
            cfgUnwrapped = acfg[0];
        }

        return cfgUnwrapped;
    }


    // ----- ServletRequest wrapping ------------------------------------------

    /**
     * Checks if the ServletRequest is wrapped by checking for the existence of
     * the {@link #REQ_ATTR_TEST} attribute.
     *
     * @param req  the ServletRequest to check
     * @return true if the specified ServletRequest is wrapped (or double wrapped)
     */
    public boolean isServletRequestWrapped(ServletRequest req) {
        // Checks every level of the wrapper chain for REQ_ATTR_TEST, so a request the application
        // wrapped again is still recognised. Reaching a non-wrapper without the attribute ends the
        // walk with false.
        boolean fWrapped;
        // look for (double) wrapping
        while (!(fWrapped = req.getAttribute(REQ_ATTR_TEST) != null)
                && req instanceof ServletRequestWrapper) {
            req = ((ServletRequestWrapper) req).getRequest();
        }

        return fWrapped;
    }

    /**
     * Wrap the provided ServletRequest {@link ServletRequestWrapper wrapper}.
     *
     * @param req  the ServletRequest to wrap
     * @param res  the ServletResponse that will eventually wrap the response
     *             returned by the wrapped servlet; this is provided solely for
     *             use by the wrapping process for convenience
     * @return the wrapped ServletRequest
     */
    public ServletRequest wrapServletRequest(ServletRequest req, ServletResponse res) {
        // check for HTTP wrapping
        if (req instanceof HttpServletRequest) {
            // Non-HTTP requests are returned unchanged. For HTTP requests, res is cast without a
            // check, so it must be an HttpServletResponse or null.
            SessionHelperFactory factory    = getFactory();
            HttpServletRequest  httpreq  = (HttpServletRequest) req;
            HttpServletResponse httpres  = (HttpServletResponse) res;
            String              sSessionId = null;
            boolean             fCookie    = false;
            boolean             fUrl       = false;

            // check for a session ID in a session cookie
            if (isSessionIdCookieEnabled()) {
                sSessionId = decodeCookie(httpreq);
                fCookie    = sSessionId != null;
            }

            // check for a session ID in an embedded URL parameter
            if (sSessionId == null && isSessionIdEncodingEnabled()) {
                if (isUseDefaultSessionIdDecoding()) {
                    // rely on the servlet container to parse the URL for the session ID
                    String sValue = httpreq.getRequestedSessionId();
                    if (sValue != null && sValue.length() > 0) {
                        // A container-decoded id is used only when it came from the URL. fUrl
                        // records that source for the wrapped request.
                        if (httpreq.isRequestedSessionIdFromURL()) {
                            sSessionId = sValue;
                            fUrl       = true;
                        }
                    }
                }
                else {
                    // decodeUrl parses the ";<name>=" path parameter itself; see decodeUri.
                    sSessionId = decodeUrl(httpreq);
                    fUrl       = sSessionId != null;
                }
            }

            // wrap the request
            req = factory.instantiateHttpServletRequest(httpreq, httpres, sSessionId, fCookie, fUrl);
        }
        return req;
    }

    /**
     * Return the ServletRequest objects at the beginning of the specified
     * request wrapping chain.
     *
     * @param req  the request to unwrap
     * @return the ServletRequest objects at the beginning of the specified
     *         request wrapping chain
     */
    public ServletRequest unwrapServletRequest(ServletRequest req) {
        while (req instanceof ServletRequestWrapper) {
            req = ((ServletRequestWrapper) req).getRequest();
        }
        return req;
    }

    /**
     * Decode the session ID from the value of a cookie, as delivered in the
     * provided HTTP request.
     *
     * @param req  the HTTP request containing the session cookie
     * @return the decoded session ID, or null if one could not be found
     */
    public String decodeCookie(HttpServletRequest req) {
        // Returns the first cookie with the configured name whose trimmed value is non-empty. A
        // cookie with that name but a blank value is skipped and the search continues. When the
        // request has no cookies, getCookies() returns null and so does this method.
        String sCookie = getSessionIdCookieName();
        Cookie[] acookie = req.getCookies();
        if (acookie != null) {
            for (int i = 0, c = acookie.length; i < c; ++i) {
                Cookie cookie = acookie[i];
                if (cookie.getName().equals(sCookie)) {
                    String sValue = cookie.getValue();
                    if (sValue != null) {
                        sValue = sValue.trim();
                        if (sValue.length() > 0) {
                            // the session cookie may have an affinity suffix appended
                            // to the session id; strip it from the returned id
                            if (getSessionIdAffinityToken() != null) {
                                int index = sValue.indexOf(getSessionIdAffinityToken());
                                // The token must follow at least one character. A value that
                                // starts with the token (index 0) is returned whole. Example with
                                // token ".": "abc.n1" gives "abc", while ".abc" stays ".abc".
                                if (index > 0) {
                                    //if we have to replace the affinity token, note it by adding
                                    //an attribute to request for checking when response is sent back.
                                    if (isSessionIdReplaceAffinityToken()) {
                                        // This request attribute tells encodeCookie to write the
                                        // cookie again for this response.
                                        req.setAttribute(SESSION_AFFINITY_SUFFIX_STRIPPED, true);
                                    }
                                    return sValue.substring(0, index);
                                }
                            }
                            return sValue;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Encode the specified session ID in the provided session cookie.
     *
     * @param req   the HTTP request
     * @param res   the HTTP response
     * @param sId   the session ID value to encode
     * @param fNew  true if the Coherence wrapped request is a
     *              newly-created session or the earlier encoded session
     *              cookie value has been removed or altered
     */
    public void encodeCookie(HttpServletRequest req, HttpServletResponse res, String sId, boolean fNew) {
        // A request whose cookie had its affinity suffix stripped in decodeCookie forces the
        // cookie to be written, even for an existing session. The attribute is then removed, so
        // only the first encodeCookie call for this request acts on it.
        if (req != null && isSessionIdReplaceAffinityToken()) {
            Boolean replaceCookie = (Boolean) req.getAttribute(SESSION_AFFINITY_SUFFIX_STRIPPED);
            if (replaceCookie != null && replaceCookie) {
                fNew = true;
                //affinity token indeed replaced, remove the attribute
                req.removeAttribute(SESSION_AFFINITY_SUFFIX_STRIPPED);
            }
        }
        // Nothing is written unless the session is new, the caller reports the earlier cookie as
        // removed or altered, or the affinity case above applied.
        if (fNew) {
            if (res == null) {
                // the response is not yet available, so the session
                // cookie cannot be encoded
                throw new IllegalStateException(
                    "Failed to encode session cookie because the response object is not yet available");
            }

            // A committed response raises an error only in strict mode. Otherwise the cookie is
            // still added without an error here.
            if (res.isCommitted() && isStrict()) {
                // the response is committed and strict behavior is desired
                throw new IllegalStateException(
                    "Failed to encode session cookie because the response was already committed");
            }

            // A null domain or path leaves that attribute out of the cookie, so the browser
            // applies its own defaults.
            String  sDomain  = getSessionIdCookieDomain();
            String  sPath    = getSessionIdCookiePath();
            int     cSeconds = getSessionIdCookieMaxAge();

            // add a new session cookie
            if (getSessionIdCookieHttpOnly()) {
                // build the Set-Cookie header manually to include the HttpOnly attribute
                String cookieStr = getSessionIdCookieName() + "=" + sId;
                if (sDomain != null) {
                    cookieStr += "; Domain=" + sDomain;
                }
                if (sPath != null) {
                    cookieStr += "; Path=" + sPath;
                }
                // The header form carries an absolute Expires time, not Max-Age. Example: 1800
                // seconds puts the expiry 1,800,000 ms after now. A max age of zero or less adds
                // no Expires, so the cookie lasts only for the browser session.
                if (cSeconds > 0) {
                    Date expireDate = new Date();
                    expireDate.setTime(expireDate.getTime() + cSeconds*1000L);

                    // pattern to expectation of the format:
                    // "Wdy, dd-Mon-yy HH:MM:SS GMT" or similar
                    SimpleDateFormat header_format =
                      new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
                    // Expires must be given in GMT; without this zone the formatter would use the
                    // JVM's default zone. A new formatter is built per call because
                    // SimpleDateFormat is not thread-safe.
                    header_format.setTimeZone(new SimpleTimeZone(0,"GMT"));
                    String vs = header_format.format(expireDate);
                    cookieStr += "; Expires=" + vs;
                }
                if (getSessionIdCookieSecure()) {
                    cookieStr += "; Secure";
                }
                cookieStr += "; HttpOnly";
                // addHeader is used rather than setHeader, so Set-Cookie headers already on the
                // response are kept.
                res.addHeader("Set-Cookie", cookieStr);
            }
            else {
                // use the Servlet API
                Cookie cookie = new Cookie(getSessionIdCookieName(), sId);
                if (sDomain != null) {
                    cookie.setDomain(sDomain);
                }
                if (sPath != null) {
                    cookie.setPath(sPath);
                }
                // As on the header path, a non-positive max age is not set. The Cookie keeps its
                // default and lasts until the browser closes.
                if (cSeconds > 0) {
                    cookie.setMaxAge(cSeconds);
                }
                if (getSessionIdCookieSecure()) {
                    cookie.setSecure(true);
                }

                res.addCookie(cookie);
            }
        }
    }

    /**
     * Checks if a cookie is a session id cookie.
     *
     * @param cookie cookie
     * @return true if the cookie is a session id cookie
     */
    public boolean isSessionIdCookie(Cookie cookie) {
        return cookie.getName().equals(getSessionIdCookieName());
    }

    /**
     * Create an internal RequestContext object or an instance of the specified
     * subclass.
     *
     * @param req  servlet request
     * @param res  servlet response
     * @return RequestContext
     */
    public RequestContext createRequestContext(ServletRequest req, ServletResponse res) {
        // wrap the threads request and response objects as early as possible
        // (the created wrappers must persist for the duration of the request)
        if (!isServletRequestWrapped(req)) {
            // The response is wrapped only together with a newly wrapped HTTP request. If the
            // request was already wrapped, req and res are used as given.
            req = wrapServletRequest(req, res);
            if (req instanceof HttpServletRequest) {
                HttpServletRequest  httpreq = (HttpServletRequest) req;
                HttpServletResponse httpres = (HttpServletResponse) res;
                res = getFactory().instantiateHttpServletResponse(httpreq, httpres);
            }
        }

        // the RequestContext must be established before the request is
        // dispatched to its Servlet or Filter
        if (req instanceof HttpServletRequest) {
            HttpServletRequest      httpreq = (HttpServletRequest) req;
            HttpServletResponse     httpres = (HttpServletResponse) res;
            HttpRequestContext ctx     = new HttpRequestContext(this, httpreq, httpres);
            return ctx;
        }
        else {
            // non-HTTP request
            return new RequestContext(this, req, res);
        }
    }

    /**
     * This choice decides how preService, postService and onGetHttpSession enter, exit and access
     * sessions.
     */
    protected ServiceHelper createServiceHelper() {
        if(m_configuration.isSessionLazyAccess()){
            return new ServiceHelperLazy(this);
        }
        return new ServiceHelperDefault(this);
    }

    /**
     * Ensure that the wrapped service environment is entered.  This can be
     * called by Servlets or Filters.
     *
     * @param req  servlet request
     * @param res  servlet response
     * @return RequestContext
     * @throws javax.servlet.ServletException if a general servlet error occurs
     * @throws java.io.IOException if an I/O error occurs
     */
    public RequestContext preService(ServletRequest req, ServletResponse res)
            throws ServletException, IOException {
        // A new context is built on every call. A reference count of 1 marks the outermost entry
        // for this request, so nested filter and servlet calls enter the session only once.
        RequestContext ctx = createRequestContext(req, res);

        // increase the reference count
        boolean fFirst = ctx.incReferenceCount() == 1;

        if (fFirst) {
            if (ctx instanceof HttpRequestContext) {
                // enter the session on the first reference to the request

                HttpRequestContext      httpctx = (HttpRequestContext) ctx;
                HttpServletRequest      httpreq = httpctx.getHttpServletRequest();
                m_serviceHelper.enterSession(httpreq);
            }
        }

        return ctx;
    }

    /**
     * Ensure that the wrapped service environment is exited.
     *
     * @param ctx        request context
     * @throws javax.servlet.ServletException if a general servlet error occurs
     * @throws java.io.IOException if an I/O error occurs
     */
    public void postService(RequestContext ctx)
            throws ServletException, IOException {
        // decrease the reference count
        boolean fLast = ctx.decReferenceCount() == 0;
        // Mirrors preService: the session is exited only when the count returns to zero.
        if (fLast) {
            if (ctx instanceof HttpRequestContext) {
                HttpRequestContext      httpctx = (HttpRequestContext) ctx;
                HttpServletRequest      httpreq = httpctx.getHttpServletRequest();
                m_serviceHelper.exitSession(httpreq);
            }
        }
    }

    // ----- Servlet service --------------------------------------------------

    /**
     * Process a request by the specified Servlet.
     *
     * @param servlet  the Servlet
     * @param req      the ServletRequest to be serviced
     * @param resp     the ServletResponse
     * @throws IOException if an I/O error occurs
     * @throws ServletException if a general servlet error occurs
     */
    public void service(Servlet servlet, ServletRequest req, ServletResponse resp)
            throws ServletException, IOException {
        // create wrapping environment
        RequestContext ctx = preService(req, resp);
        // As in filter, postService runs in finally so a throwing servlet still leaves the count
        // balanced.
        try {
            // service() preparation is final
            servlet.service(ctx.getServletRequest(), ctx.getServletResponse());
        }
        finally {
            // end wrapping environment
            postService(ctx);
        }
    }


    // ----- session management -----------------------------------------------

    /**
     * Instantiate a Coherence HTTP session collection.
     *
     * @return a Coherence session collection
     */
    protected CoherenceHttpSessionCollection instantiateHttpSessionCollection() {
        // instantiate the HttpSessionCollection
        String sClz = m_configuration.getHttpSessionCollectionClassName();
        try {
            Class<?> clz = Class.forName(sClz);
            return (CoherenceHttpSessionCollection) clz.newInstance();
        }
        catch (Exception e) {
            throw ensureRuntimeException(e);
        }
    }

    /**
     * Return the HttpSessionCollection.
     *
     * @return the HttpSessionCollection
     */
    public HttpSessionCollection getHttpSessionCollection() {
        return m_collection;
    }

    /**
     * Obtain the local map that caches HTTP sessions.
     *
     * @return  the HTTP session cache
     */
    protected Map getHttpSessionMap() {
        return m_mapSession;
    }

    /**
     * Remove the HTTP session with the given ID from the local session map.
     *
     * @param sId  session id
     */
    public void removeHttpSessionFromMap(String sId) {
        getHttpSessionMap().remove(sId);
    }

    /**
     * Return the list of local session IDs.
     *
     * @return  the list of local session IDs
     */
    public Set<String> getLocalSessionIds() {
        // Dead entries are purged first. The returned set is the local map's key set, not a copy.
        checkForDeadSessions();
        return m_mapSession.keySet();
    }

    /**
     * Construct a Coherence HTTP session.
     *
     * @return  the Coherence HTTP session
     */
    public HttpSession createHttpSession() {
        HttpSessionCollection collection = getHttpSessionCollection();
        HttpSession           session    = getFactory().instantiateHttpSession(collection);
        // The session is registered in the local map before postCreate, so code triggered by
        // postCreate can already find it by id.
        getHttpSessionMap().put(session.getId(), session);

        // perform any post-create processing
        collection.postCreate(session);

        return session;
    }

    /**
     * Obtain an HTTP session.
     *
     * @param sId  the session ID for the HTTP session to find
     * @return  an HTTP session, or null if one could not be found
     */
    public HttpSession getHttpSession(String sId) {
        return (HttpSession) getHttpSessionMap().get(sId);
    }

    /**
     * Obtain an HTTP session.
     *
     * @param sId  the session ID for the HTTP session to find
     * @return  an HTTP session (possibly non-existing)
     */
    public HttpSession ensureHttpSession(String sId) {
        Map         map     = getHttpSessionMap();
        HttpSession session = (HttpSession) map.get(sId);
        if (session == null) {
            session = getFactory().instantiateHttpSession(getHttpSessionCollection(), sId);
            // The new session is stored under the id it reports, not under sId.
            map.put(session.getId(), session);
        }

        return session;
    }

    /**
     * Change the session ID for the specified session. Note that as part of this
     * process, the session ID may be automatically generated if the supplied ID
     * was null.
     *
     * @param sId     the existing ID of the session for which to change the
     *                session ID
     * @param sNewId  the new ID of the session (may be null, in which case
     *                one is automatically generated)
     *
     * @return the new session ID if the given session existed and was able to
     *         be updated; null otherwise
     */
    public String updateSessionId(String sId, String sNewId) {
        AbstractHttpSessionCollection collection = (AbstractHttpSessionCollection)getHttpSessionCollection();
        AbstractHttpSessionModel      model  = (AbstractHttpSessionModel)collection.get(sId);

        // An unknown old id returns null and changes nothing.
        if (model != null) {
            if (sNewId == null) {
                sNewId = collection.generateSessionId();
            }
            model.setNewId(sNewId);
            // The old id is dropped from the local map only. No entry is added under the new id
            // here.
            removeHttpSessionFromMap(sId);

            return sNewId;
        }
        return null;
    }

    /**
     * Return the HTTP session associated with the provided Coherence wrapped
     * HTTP request.
     *
     * @param req  the Coherence wrapped HTTP request
     * @return the HTTP session
     */
    public HttpSession getHttpSession(HttpServletRequest req) {
        return (HttpSession) unwrapServletRequest(req).getAttribute(REQ_ATTR_SESSION);
    }

    /**
     * Perform an access check on the session.
     *
     * @param req  the Coherence wrapped HTTP request
     */
    public void onGetHttpSession(HttpServletRequest req) {
        m_serviceHelper.onGetSession(req);
    }

    /**
     * Set the HTTP session associated with the provided Coherence wrapped
     * HTTP request.
     *
     * @param req     the Coherence wrapped HTTP request
     * @param session the HTTP session (may be null)
     */
    public void setHttpSession(HttpServletRequest req, HttpSession session) {
        unwrapServletRequest(req).setAttribute(REQ_ATTR_SESSION, session);
    }


    // ----- session management support ---------------------------------------

    /**
     * Returns {@code true} if the session context is enabled.
     *
     * @return {@code true} if the session context is enabled
     */
    public boolean isSessionContextEnabled() {
        return m_configuration.isSessionContextEnabled();
    }

    /**
     * Return the HTTP session context.
     *
     * @return  the HTTP session context
     */
    public HttpSessionContext getHttpSessionContext() {
        HttpSessionContext ctx = m_ctxSessions;
        if (m_ctxSessions == null) {
            m_ctxSessions = ctx = getFactory().instantiateHttpSessionContext();
        }

        return ctx;
    }

    /**
     * Determine whether session ID cookies are used to identify sessions.
     *
     * @return true if session ID cookies are used
     */
    public boolean isSessionIdCookieEnabled() {
        return m_configuration.isSessionIdCookieEnabled();
    }

    /**
     * Obtain the name of the session ID cookie.
     *
     * @return the name of the session ID cookie
     */
    public String getSessionIdCookieName() {
        return m_configuration.getSessionIdCookieName();
    }

    /**
     * Obtain the domain of the session ID cookie.
     *
     * @return the cookie domain
     */
    public String getSessionIdCookieDomain() {
        return m_configuration.getSessionIdCookieDomain();
    }

    /**
     * Obtain the path of the session ID cookie.
     *
     * @return the cookie path
     */
    public String getSessionIdCookiePath() {
        return m_configuration.getSessionIdCookiePath();
    }

    /**
     * Obtain the maximum age of the session ID cookie.
     *
     * @return the cookie max age (in seconds)
     */
    public int getSessionIdCookieMaxAge() {
        return m_configuration.getSessionIdCookieMaxAgeSeconds();
    }

    /**
     * Obtain the boolean value indicating the secure status of the session ID
     * cookie.
     *
     * @return true if the session ID cookie is secure
     */
    public boolean getSessionIdCookieSecure() {
        return m_configuration.isSessionIdCookieSecure();
    }

    /**
     * Obtain the HttpOnly status of the session ID cookie.
     *
     * @return true if the session ID cookie is HttpOnly
     */
    public boolean getSessionIdCookieHttpOnly() {
        return m_configuration.isSessionIdCookieHttpOnly();
    }

    /**
     * Determine whether session IDs are encoded into URLs.
     *
     * @return true if session IDs are encoded into URLs
     */
    public boolean isSessionIdEncodingEnabled() {
        return m_configuration.isSessionIdEncodingEnabled();
    }

    /**
     * Obtain the name of the URL parameter that contains the session ID.
     *
     * @return the URL parameter name
     */
    public String getSessionIdEncodingName() {
        return m_configuration.getSessionIdEncodingName();
    }

    /**
     * Determine whether session IDs in URLs are decoded by the servlet
     * container.
     *
     * @return true if session IDs in URLs are decoded by the container
     */
    public boolean isUseDefaultSessionIdDecoding() {
        return m_configuration.isUseDefaultSessionIdDecoding();
    }

    /**
     * Determine whether session IDs are encoded into URLs by the servlet
     * container.
     *
     * @return true if session IDs are encoded into URLs by the container
     */
    public boolean isUseDefaultSessionIdEncoding() {
        return m_configuration.isUseDefaultSessionIdEncoding();
    }

    /**
     * Obtain the affinity token that may be appended to the session ID
     * cookie value.
     *
     * @return the affinity token, or null
     */
    public String getSessionIdAffinityToken() {
        return m_configuration.getSessionIdAffinityToken();
    }

    /**
     * Determine whether a stripped affinity token causes the session cookie
     * to be re-encoded.
     *
     * @return true if the affinity token is to be replaced
     */
    public boolean isSessionIdReplaceAffinityToken() {
        return m_configuration.getSessionIdReplaceAffinityToken();
    }

    /**
     * Attempt to decode a Coherence session ID from the given request URL.
     *
     * @param request  the client request
     * @return the session id if found, or null
     */
    public String decodeUrl(HttpServletRequest request) {
        String sUri = request.getRequestURI();
        return decodeUri(sUri);
    }

    /**
     * Attempt to decode a Coherence session ID from the ";name=value" path
     * parameters of the given URI.
     *
     * @param sUri  the request URI
     * @return the session id if found, or null
     */
    protected String decodeUri(String sUri) {
        // Scans each path parameter introduced by ';' for "<name>=" and returns the text up to the
        // next ';' or the end. Example with name "sid": "/cart;x=1;sid=abc;y" gives "abc". A URI
        // with no match gives null, while "/cart;sid=" gives an empty string, not null.
        String sSessionId = null;
        int cchUri        = sUri.length();
        String sParam     = getSessionIdEncodingName();
        int cchParam      = sParam.length();
        int ofParam       = sUri.indexOf(';');
        while(ofParam >= 0){
            ++ofParam;
            // The length test ensures at least one character follows the name, so the charAt check
            // for '=' stays inside the string. A parameter that only starts with the name, such as
            // "sidx=1", fails the '=' test and is skipped.
            if((cchUri - ofParam > cchParam)
                && sUri.regionMatches(ofParam, sParam, 0, cchParam)
                && sUri.charAt(ofParam+cchParam) == '='){
                int ofId = ofParam + cchParam+1;
                int ofNext = sUri.indexOf(';', ofId);
                if(ofNext < 0){
                    ofNext = cchUri;
                }
                sSessionId = sUri.substring(ofId, ofNext);
                break;
            }
            ofParam = sUri.indexOf(';', ofParam + 1);
        }
        return sSessionId;
    }

    /**
     * Map a URL to include the session ID -- unless the session ID is already
     * encoded as a URL parameter. The URL handling must follow the
     * <code>HttpServletResponse.encodeURL(String)</code> APIs.
     *
     * @param sUrl           the URL that will be utilized by the web
     *                       application and forwarded by the current web
     *                       container, which may need to be encoded
     * @param request        the servlet request
     * @return the URL to use for the current request/response operation
     */
    public String encodeUrl(String sUrl, HttpServletRequest request) {
        // getSession(false) creates no session. With no session, the URL is returned unchanged.
        HttpSession session = request.getSession(false);
        if (session != null) {
            // The id is written into the URL only while the session is new, or when the client
            // sent its id in the URL and not in a cookie. A client whose id arrived by cookie gets
            // the URL unchanged.
            if (session.isNew() || (request.isRequestedSessionIdFromURL() && !request.isRequestedSessionIdFromCookie())) {
                sUrl = encodeUrl(sUrl, session.getId());
            }
        }
        return sUrl;
    }

    /**
     * Map a URL to include the session ID -- unless the session ID is already
     * encoded as a URL parameter.
     *
     * @param sUrl  the URL that will be utilized by the web application and
     *              forwarded by the current web container, which may need to
     *              be encoded
     * @param sId   the session id to encode
     * @return the URL to use for the current request/response operation
     */
    protected String encodeUrl(String sUrl, String sId) {
        // Only the part before '?' is searched and edited, so a session parameter in the query
        // string is left alone. Examples with name "sid" and id "s1": "/a?x=1" becomes
        // "/a;sid=s1?x=1"; "/a;sid=old?x=1" becomes "/a;sid=s1?x=1"; "/a;sid=s1" is returned
        // unchanged.
        String sParam    = getSessionIdEncodingName();
        int    cchParam  = sParam.length();
        int    cchUrl    = sUrl.length();
        int    ofEnd     = sUrl.indexOf('?');

        if (ofEnd < 0) {
            // no query string
            ofEnd = cchUrl;
        }

        boolean fFound = false;
        int ofParam    = sUrl.indexOf(';');
        // The ofParam < ofEnd bound stops at the query string. A ';' inside a query value is never
        // treated as a path parameter.
        while (ofParam >= 0 && ofParam < ofEnd) {
            ++ofParam;
            if ((ofEnd - ofParam > cchParam)
                && sUrl.regionMatches(ofParam, sParam, 0, cchParam)
                && sUrl.charAt(ofParam+cchParam) == '=') {
                // found existing param=id
                int ofId   = ofParam + cchParam + 1;
                int ofNext = sUrl.indexOf(';', ofId);

                if (ofNext < 0) {
                    // An existing id that runs up to the query string or the end is replaced only
                    // up to ofEnd, so the query stays intact.
                    ofNext = ofEnd;
                }

                if (!sUrl.regionMatches(ofId, sId, 0, sId.length())) {
                    // mismatched id, replace
                    sUrl = sUrl.substring(0, ofId) + sId + sUrl.substring(ofNext);
                }

                // The first matching parameter ends the search. Only that occurrence is updated.
                fFound = true;
                break;
            }
            ofParam = sUrl.indexOf(';', ofParam + 1);
        }

        if (!fFound) {
            // no param, append
            sUrl = sUrl.substring(0, ofEnd) + ';' + sParam + '=' + sId + sUrl.substring(ofEnd);
        }

        return sUrl;
    }

    /**
     * Enter the session identified by the specified session ID, delaying the
     * return until we can assert that modifications of this session are safe.
     *
     * @param sId the session ID
     */
    public void enterSession(String sId) {
        if (sId != null) {
            HttpSessionCollection collection = getHttpSessionCollection();
            collection.enter(sId, true);

            // ensure existence prior to touch()
            HttpSessionModel model = collection.get(sId);

            // A session missing from the collection is entered but not touched.
            if (model != null) {
                model.touch();
            }
        }
    }

    /**
     * Exit the session identified by the specified session ID.
     *
     * @param sId  the session ID
     * @param fNew true if session is known to be new
     */
    public void exitSession(String sId, boolean fNew) {
        if (sId != null) {
            HttpSessionCollection collection = getHttpSessionCollection();

            // Only a new session gets sessionReturned before the exit.
            if (fNew) {
                // ensure existence (must occur before sessionReturned)
                HttpSessionModel model = collection.get(sId);

                // update access time
                if (model != null) {
                    model.sessionReturned();
                }
            }

            // must occur after sessionReturned
            collection.exit(sId, true);
        }
    }

    /**
     * Obtains ownership of a session on the worker daemon and blocks until that attempt ends. On
     * success, an exit is scheduled a short delay later. Returns at once if the session does not
     * exist.
     */
    public void requestAsyncOwnership(final String sId) {
        final HttpSessionCollection collection = getHttpSessionCollection();
        if (!collection.isExistent(sId)) {
            return;
        }

        final TaskDaemon daemon = ensureSessionWorkerDaemon();
        // Each run makes one enter attempt with the flag false, unlike the true used by
        // enterSession. On failure the task reschedules itself 500 ms later, for at most 60
        // attempts in total.
        Task taskEnter = new Task() {
            // run is synchronized on the task object. The caller holds that same monitor while
            // submitting the task and waiting, so the task cannot notify before the caller waits,
            // and no wake-up is lost.
            public synchronized void run() {
                    // attempt to obtain an ownership
                if (collection.enter(sId, false) || !collection.isExistent(sId)) {
                    // A session that disappeared in the meantime also ends the wait as a success.
                    // The isExistent check after the wait then skips scheduling an exit.
                    setDone(true);
                    setSucceeded(true);
                    notify();
                }
                else {
                    // failed to obtain: retry later or exit
                    if (--m_cTries <= 0) {
                        // Done is set and the waiter notified before the throw. The caller wakes,
                        // sees isSucceeded false and returns without scheduling an exit. The
                        // exception itself is thrown on the worker daemon thread, not in the
                        // caller.
                        setDone(true);
                        notify();

                        throw new RuntimeException("Unable to asynchronously obtain ownership for session ID "
                                                   + sId + " after retrying for a minimum of 30 seconds.");
                    }
                    else {
                        daemon.scheduleTask(this, getSafeTimeMillis() + 500L);
                    }
                }
            }

            public void setDone(boolean fDone) {
                m_fDone = fDone;
            }

            public boolean isDone() {
                return m_fDone;
            }

            public boolean isSucceeded() {
                return m_fsucceeded;
            }

            public void setSucceeded(boolean succeeded) {
                m_fsucceeded = succeeded;
            }

            public String toString() {
                return "Runnable Task: async enter for session ID=" + sId + ", remaining tries=" + m_cTries;
            }

            /**
             * Max retry count.
             */
            private int m_cTries = 60;

            /**
             * True if the task is done (succeeded or failed).
             */
            private boolean m_fDone;

            /**
             * True if the task successfully obtain ownership.
             */
            private boolean m_fsucceeded;
        };

        synchronized (taskEnter) {
            daemon.executeTask(taskEnter);

            // wait for completion
            try {
                // The wait repeats until a final notify has set done. Retries in between do not
                // notify, and the loop also absorbs spurious wake-ups.
                while (!taskEnter.isDone()) {
                    Blocking.wait(taskEnter);
                }
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored before wrapping, so code further up can still see
                // it. The task is not cancelled and may still run after this throw.
                Thread.currentThread().interrupt();
                throw new WrapperException(e);
            }
        }

        // An exit is scheduled only when ownership was actually taken and the session still
        // exists.
        if (collection.isExistent(sId) && taskEnter.isSucceeded()) {
            // schedule exit() after a brief (10ms-10s) delay
            long ldtExit = getSafeTimeMillis() +
                    Math.max(10, Math.min(10000, m_configuration.getAsyncExitDelayMillis()));

            Runnable taskExit = new Runnable() {
                public void run() {
                    try {
                        collection.exit(sId, true);
                    }
                    catch (IllegalStateException e) {
                        // concurrent exit, e.g. invalidate()
                        if (LOGGER.isLoggable(Level.FINEST)) {
                            LOGGER.log(Level.FINEST,
                                "Concurrent exit of session: " + sId, e);
                        }
                    }
                }

                public String toString() {
                    return "Runnable Task: async exit for session ID=" + sId;
                }
            };

            daemon.scheduleTask(taskExit, ldtExit);
        }
    }

    /**
     * Shutdown the Coherence HTTP session collection.
     */
    public void shutdownHttpSessionCollection() {
        getHttpSessionCollection().shutdown();
    }

// ----- management -----------------------------------------------------------

    /**
     * Return a String description for this SessionHelper.
     *
     * @return a String description for this SessionHelper
     */
    public String toString() {
        return "SessionHelper\n" +
                indentString(getDescription(),"  ");
    }

    // ----- configuration cache --------------------------------------------

    /**
     * Obtain the cache for management information.
     *
     * @return the management cache
     */
    public NamedCache getConfigurationCache() {
        NamedCache map = m_cacheConfiguration;
        // Same lazy pattern as the attribute cache, without the clustering condition.
        if (map == null) {
            map = ensureConfigurationCache();
        }

        return map;
    }

    /**
     * Create the cache for management information if it does not exist.
     *
     * @return the management cache
     */
    protected synchronized NamedCache ensureConfigurationCache() {
        NamedCache map = m_cacheConfiguration;
        if (map == null) {
            String sCache = m_configuration.getManagementCacheName();
            m_cacheConfiguration = map = getCache(sCache);
        }

        return map;
    }

    /**
     * Shutdown the cache for management information.
     */
    protected void shutdownConfigurationCache() {
        NamedCache map = m_cacheConfiguration;
        if (map != null) {
            try {
                CacheFactory.releaseCache(map);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Return a String description for this SessionHelper.
     *
     * @return a String description for this SessionHelper
     */
    protected String getDescription() {
        StringBuilder sb = new StringBuilder();

        sb
        .append(  "Config="             ).append(indentString(String.valueOf(getConfig()), "  ", false))
        .append("\nFactory="            ).append(indentString(String.valueOf(getFactory()), "  ", false))
        .append("\nWrappedServletContext=").append(indentString(String.valueOf(getWrappedServletContext()), "  ", false))
        .append("\nServletContext="     ).append(indentString(String.valueOf(getServletContext()), "  ", false))

        .append("\nServletContextMajorVersion=").append(getServletContextMajorVersion())
        .append("\nServletContextMinorVersion=").append(getServletContextMinorVersion())

        .append("\nListeners="                  ).append(formatListeners(getListeners()))
        .append("\nServletContextClustered="    ).append(isServletContextClustered())
        .append("\nServletContextAttributeCache").append(m_cacheContextAttributes == null ? "==null" : "!=null")
        .append("\nServletConfig[]=[");
        for (Iterator iter = m_mapServletConfig.keySet().iterator(); iter.hasNext();) {
            sb.append(iter.next());
            if (iter.hasNext()) {
                sb.append(',');
            }
        }
        sb         .append(']')
        .append("\nHttpSessionContext="    ).append(m_ctxSessions)
        .append("\nSessionContextEnabled=" ).append(isSessionContextEnabled())
        .append("\nHttpSessionCollection=" ).append(getHttpSessionCollection())
        .append("\nHttpSessionMap[]=[");
        for (Iterator iter = getHttpSessionMap().keySet().iterator(); iter.hasNext();) {
            sb.append(iter.next());
            if (iter.hasNext()) {
                sb.append(',');
            }
        }
        sb         .append(']')
        .append("\nSessionIdCookieEnabled=").append(isSessionIdCookieEnabled())
        .append("\nSessionIdCookieName="   ).append(getSessionIdCookieName())
        .append("\nSessionIdEncodingEnabled=").append(isSessionIdEncodingEnabled())
        .append("\nSessionIdEncodingName=" ).append(getSessionIdEncodingName())
        .append("\nUseDefaultSessionIdDecoding=").append(isUseDefaultSessionIdDecoding())
        .append("\nUseDefaultSessionIdEncoding=").append(isUseDefaultSessionIdEncoding())
        .append("\nSessionReaperDaemon="   ).append(getSessionReaperDaemon())
        .append("\nDaemonPriority (initial)=").append(getDaemonPriority())
        .append("\nDaemonCycleMillis=" ).append(getDaemonCycleMillis())
        .append("\nDaemonCheckCollectionModulo=" ).append(getDaemonCheckCollectionModulo());

        return sb.toString();
    }


    // ----- internal -------------------------------------------------------

    /**
     * Return the factory that provides this SessionHelper.
     *
     * @return the factory
     */
    public SessionHelperFactory getFactory() {
        return m_factory;
    }

    /**
     * Instantiate a SessionReaperDaemon.
     *
     * @return the SessionReaperDaemon
     */
    protected SessionReaperDaemon instantiateSessionReaperDaemon() {
        String sName  = "SessionReaperDaemon["
                      + getApplicationName()
                      + ", " + new Timestamp(getSafeTimeMillis()) + ']';

        SessionReaperDaemon daemon = new SessionReaperDaemon(sName, getDaemonPriority());
        // The reaper thread uses the context class loader of the thread that creates it, which is
        // the one running configure.
        daemon.setThreadContextClassLoader(Thread.currentThread().getContextClassLoader());

        return daemon;
    }

    /**
     * Return the Session reaper Daemon.
     *
     * @return the Session reaper Daemon
     */
    protected SessionReaperDaemon getSessionReaperDaemon() {
        return m_daemonReaper;
    }

    /**
     * Return the initial Daemon priority.
     *
     * @return     the initial Daemon priority
     */
    protected int getDaemonPriority() {
        return m_configuration.getReaperPriority();
    }

    /**
     * Return the daemon cycle time in millis.
     *
     * @return the daemon cycle time in millis
     */
    protected long getDaemonCycleMillis() {
        int cSeconds = m_configuration.getReaperCycleSeconds();

        // clamp to [15 seconds, 1 day]
        if (cSeconds < 15) {
            cSeconds = 15;
        } else if (cSeconds > 86400) {
            cSeconds = 86400;
        }

        // Examples: 5 gives 15,000 ms, 300 gives 300,000 ms, and 100,000 gives 86,400,000 ms. The
        // same value spaces reap starts and sets when a coordinated full reap is due.
        return cSeconds * 1000L;
    }

    /**
     * Return the integer describing how many daemon cycles are between every
     * full check-for-expired-sessions daemon cycle.
     *
     * @return     the modulo
     */
    protected int getDaemonCheckCollectionModulo() {
        return m_configuration.getReaperCheckCollectionModulo();
    }

    /**
     * Determine if reaper daemon checks should be cluster-coordinated.
     *
     * @return true if the daemon checks should be cluster-coordinated
     */
    protected boolean isDaemonCheckCoordinated() {
        return m_configuration.isReaperCheckCoordinated();
    }

    /**
     * Determine if reaper daemon assumes ownership of scanned sessions.
     *
     * @return true if the daemon assumes ownership of scanned sessions
     */
    protected boolean isDaemonAssumeLocality() {
        return m_configuration.isReaperAssumeLocality();
    }

    /**
     * Return the WorkManager minimum threads.
     *
     * @return the WorkManager minimum threads
     */
    protected int getWorkManagerMinThreads() {
        return m_configuration.getDaemonMinThreads();
    }

    /**
     * Return the WorkManager maximum threads.
     *
     * @return the WorkManager maximum threads
     */
    protected int getWorkManagerMaxThreads() {
        return m_configuration.getDaemonMaxThreads();
    }

    /**
     * Return the WorkManager parallel worker thread pool.
     *
     * @return the WorkManager parallel worker thread pool
     */
    protected WorkManager getWorkManager() {
        // Each call builds a new pool. configure calls it once and keeps the result for shutdown.
        return new WorkManagerImpl(m_configuration.getDaemonMinThreads(),
                                   m_configuration.getDaemonMaxThreads(),
                                   m_configuration.getDaemonQueueSize());
    }

    /**
     * Return the daemon reap task factory.
     *
     * @return the daemon reap task factory
     */
    protected ReapTaskFactory getReapTaskFactory()
        {
        return m_reapTaskFactory;
        }

    public String getSessionReapingMechanism() {
        return m_configuration.getSessionReapingMechanism();
    }

    /**
     * Logs a warning if the reaping algorithm is set to RemoteDelete but session or session attribute listeners
     * are configured. The warning is only issued once per application.
     */
    public void logWarningIfRemoteDeleteMechanismConfigured() {
        // The flag is cleared after the first warning, so this warning is logged only once per
        // helper.
        if (REMOTE_DELETE_REAPING_MECHANISM.equals(getSessionReapingMechanism()) &&
                m_warnAboutSessionListenerInRemoteDelete) {
            LOGGER.warning("There are session listeners/session attribute listeners attached to the application" +
                    " but RemoteDelete is configured as session reaping mechanism." +
                    " In RemoteDelete mechanism, session listeners will not be invoked during session invalidation.");
            m_warnAboutSessionListenerInRemoteDelete = false;
        }
    }

    /**
     * Chosen once in configure. createTask receives the ids to check and the count from
     * getEstimatedReaperSessionCount.
     */
    interface ReapTaskFactory {
        Runnable createTask(Iterator<String> iterIds, int cEstimatedSessions);
        }

    /**
     * A Runnable task that tracks its execution status.
     */
    protected static interface Task
            extends Runnable {
        /**
         * Set the Done flag for this task.
         *
         * @param fDone true if the task is done
         */
        public void setDone(boolean fDone);

        /**
         * Check the boolean "Done" flag for this task.
         *
         * @return true if the task is done
         */
        public boolean isDone();

        /**
         * Set the Succeeded flag for this task.
         *
         * @param succeeded true if the task succeeded
         */
        public void setSucceeded(boolean succeeded);

        /**
         * Check the boolean "Succeeded" flag for this task.
         *
         * @return true if the task succeeded
         */
        public boolean isSucceeded();
    }

    /**
     * SessionReaperDaemon is a daemon that periodically schedules the reaping
     * of expired sessions.
     */
    public class SessionReaperDaemon
            extends TaskDaemon
            implements SessionReaperStatistics {

        /**
         * Create a new SessionReaperDaemon.
         *
         * @param sName  a name of the daemon
         * @param nPriority the priority for the Daemon thread
         */
        public SessionReaperDaemon(String sName, int nPriority) {
            super(sName, nPriority, false);
        }

        /**
         * Deliver a Runnable object to the daemon thread for execution,
         * unless the daemon is stopping.
         *
         * @param task  the Runnable object to execute (scheduled)
         * @param ldt   the time to execute the task, in Coherence time
         */
        public synchronized void scheduleTask(Runnable task, long ldt) {
            // Tasks offered while the daemon is stopping are dropped silently, which ends the
            // self-rescheduling reap chain.
            if (!isStopping()) {
                super.scheduleTask(task, ldt);
            }
        }

        /**
         * Main thread method.
         */
        public void run() {
            // to be executed by SessionReaperDaemon when it wishes to (re)start reaping
            Runnable task = instantiateStartReapingTask();

            // The first reap starts one full cycle after the daemon thread begins, not
            // immediately. The time is also recorded as the next reap for the statistics.
            long t = getSafeTimeMillis() + getDaemonCycleMillis();
            m_dtNextReap = t;
            scheduleTask(task, t);

            super.run();
        }

        /**
         * Pass the exception to the default handler only if the daemon is not
         * stopping and the configuration cache service is still running;
         * otherwise ignore it.
         */
        protected void onException(Throwable e, Runnable task) {
            boolean fLog = true;
            try {
                // If the daemon is not stopping and the configuration cache is still null, the
                // NullPointerException is caught and fLog stays true, so the exception is logged.
                // While stopping, or once the cache service has stopped, exceptions are dropped.
                fLog = !isStopping() && m_cacheConfiguration.getCacheService().isRunning();
            }
            catch (Exception ex) {
                // ignore any exception
            }

            if (fLog) {
                super.onException(e, task);
            }
        }

        // ----- SessionReaperStatistics interface --------------------------------

        /**
         * Return an estimate of the number of HTTP sessions that get processed
         * on each reap cycle.
         *
         * @return  a number of HTTP sessions processed per reap cycle
         */
        public int getEstimatedReaperSessionCount() {
            // Divides the windowed total by the number of recorded cycles. With no cycles yet the
            // estimate starts at zero. The result never goes below 1000: 25,000 over 11 cycles
            // gives 2,272, while 10,500 over 11 gives 954 and is raised to 1000.
            int    cReaps = m_cReapCycleWindow;
            int    cEstimated = 0;
            if (cReaps > 0) {
                cEstimated = m_cWindowReapedSessions / cReaps;
            }

            // estimate at least _n_ sessions per iteration
            return Math.max(cEstimated, 1000);
        }

        /**
         * Set an estimate of a number of HTTP sessions that gets processed
         * on each reap cycle.
         *
         * @param c  a number of HTTP sessions processed per reap cycle
         */
        public void setEstimatedReaperSessionCount(int c) {
            // Keeps a sliding sum over roughly the last eleven reap cycles instead of a running
            // mean over all cycles. Once more than ten cycles are recorded, one average share is
            // subtracted before the new count is added, so the window never grows past 11.
            // Example: 11 cycles totalling 22,000 sessions and a new count of 5,000 give 22,000 -
            // 2,000 + 5,000 = 25,000 over 11 cycles.
            int    cReaps = m_cReapCycleWindow;
            int    cTotal = m_cWindowReapedSessions;

            // Trimming starts only after ten cycles. Before that the window grows by one per call,
            // so the first estimates are plain averages of every recorded cycle.
            if (cReaps > 10) {
                // keep the last 10 scans as an "exponential average"
                cTotal -= cTotal / cReaps;
                --cReaps;
            }

            m_cReapCycleWindow     = cReaps + 1;
            m_cWindowReapedSessions = cTotal + c;
        }

        /**
         * Return the number of Session Reap Cycles.
         *
         * @return  a total number of Session Reap Cycles
         */
        public int getTotalReapCycles () {
            return m_cReaps;
        }

        /**
         * Increment the number of reap cycles.
         */
         public void incTotalReapCycles () {
            m_cReaps++;
        }

        /**
         * Return true iff currently a full reap is due.
         *
         * @return  true iff currently a full reap is due
         */
        protected boolean isFullReapDue() {
            // Returns false both when the reap is not yet due and when the lock could not be
            // taken. Callers cannot tell these two cases apart.
            boolean    fDue   = false;
            NamedCache cache = getConfigurationCache();

            // The cluster lock on CFG_KEY_REAPER lets only one member at a time decide whether a
            // coordinated full reap is due. If the lock is not obtained, this member skips the
            // reap for this cycle.
            if (cache.lock(CFG_KEY_REAPER)) {
                try {
                    long ldtNow = getSafeTimeMillis();

                    Object o = cache.get(CFG_KEY_REAPER);
                    if (o == null) {
                        // nothing in the cache, a check is due
                        fDue = true;
                    }
                    else {
                        Timestamp tsPrev = null;
                        if (o instanceof Timestamp) {
                            tsPrev = (Timestamp) o;
                        }
                        else {
                            // parse the stored value; a check is due if it cannot be parsed
                            try {
                                // A stored value that is not a Timestamp is parsed from its string
                                // form. If parsing fails, tsPrev stays null and the reap is
                                // forced.
                                tsPrev = Timestamp.valueOf(o.toString());
                            }
                            catch (Exception e) {
                                fDue = true;
                            }
                        }

                        // see if member check interval expiry is exceeded
                        long ldtPrev = tsPrev == null ? 0L : tsPrev.getTime();
                        // A missing previous time counts as zero, so any current time is past
                        // ldtDue. Example: with a 60,000 ms cycle and a stored time of 1,000,000,
                        // a full reap is due only once ldtNow passes 1,060,000.
                        long ldtDue  = ldtPrev + getDaemonCycleMillis();

                        if (ldtNow > ldtDue) {
                            fDue = true;
                        }
                    }

                    // The new timestamp is written while the lock is still held. The next member
                    // to check therefore sees this reap and waits another full cycle.
                    if (fDue) {
                        cache.put(CFG_KEY_REAPER, new Timestamp(ldtNow));
                    }
                }
                finally {
                    cache.unlock(CFG_KEY_REAPER);
                }
            }

            return fDue;
        }


        // ----- SessionReaperStatistics interface --------------------------------

        /**
         * Set the last Reaper queue wait time.
         *
         * @param time  the number of milliseconds waited
         */
        public void setLastReapQueueWaitDuration(long time) {
            // Besides the last value, keeps a running sum for the average and the largest value
            // seen.
            m_dtLastReapQueueWaitTime = time;
            m_dtTotalReapQueueWaitTime += time;

            if (time > m_dtMaxReapQueueWaitTime) {
                m_dtMaxReapQueueWaitTime = time;
            }
        }

        /**
         * Get the last Reaper queue wait time.
         *
         * @return the last Reaper queue wait time in milliseconds
         */
        public long getLastReapQueueWaitDuration() {
            return m_dtLastReapQueueWaitTime;
        }

        /**
         * Get the average Reaper queue wait time.
         *
         * @return the average Reaper queue wait time in milliseconds
         */
        public long getAverageReapQueueWaitDuration() {
            // Averages divide by m_cReaps, which counts every start cycle, including cycles in
            // which this member reaped nothing. Zero cycles give 0.
            return m_cReaps == 0 ? 0L : m_dtTotalReapQueueWaitTime / m_cReaps;
        }

        /**
         * Get the max Reaper queue wait time.
         *
         * @return the max Reaper queue wait time in milliseconds
         */
        public long getMaxReapQueueWaitDuration() {
            return m_dtMaxReapQueueWaitTime;
        }

        /**
         * Return the duration of the last Reaper pass.
         *
         * @return a Reaper operation duration in milliseconds
         */
        public long getLastReapDuration() {
            return m_cLastReapCycleTime;
        }

        /**
         * Set a duration of a last Reaper pass.
         *
         * @param time  a Reaper operation duration in milliseconds
         */
        public void setLastReapDuration(long time) {
            m_cLastReapCycleTime = time;
            m_dtTotalReapDuration += time;
            if (time > m_dtMaxReapDuration) {
                m_dtMaxReapDuration = time;
            }
        }

        /**
         * Return the number of HTTP Sessions expired by a Reaper on its last pass.
         *
         * @return  a number of HTTP Sessions expired on the last Reaper pass
         */
        public long getReapedSessions() {
            return m_cReapedSessions;
        }

        /**
         * Set a number of HTTP Sessions expired by a Reaper on its last pass.
         *
         * @param l  a number of HTTP Sessions expired on the last Reaper pass
         */
        public void setReapedSessions(long l) {
            m_cReapedSessions = l;
            m_cTotalReapedSessions += l;
            if (l > m_cMaxReapedSessions) {
                m_cMaxReapedSessions = l;
            }
        }

        /**
         * Return the total number of HTTP Sessions expired by a Reaper.
         *
         * @return  a total number of HTTP Sessions expired by a Reaper
         */
        public long getTotalReapedSessions() {
            return m_cTotalReapedSessions;
        }

        /**
         * Return the time in milliseconds of the last Reaper pass.
         *
         * @return the Reaper pass time in milliseconds
         */
        public long getLastReapTime() {
            return m_dtLastReap;
        }

        /**
         * Set the time in milliseconds of the last Reaper pass.
         *
         * @param dt  the Reaper pass time in milliseconds
         */
        public void setLastReapTime(long dt) {
            m_dtLastReap = dt;
        }

        /**
         * Return the time in milliseconds of the next Reaper pass.
         *
         * @return the time in milliseconds of the next Reaper pass
         */
        public long getNextReapTime() {
            return m_dtNextReap;
        }

        /**
         * Set the time in milliseconds of the next Reaper pass.
         *
         * @param d  the time in milliseconds of the next Reaper pass
         */
        public void setNextReapTime(long d) {
            m_dtNextReap = d;
        }

        /**
         * Return the average Reaper pass time in milliseconds.
         *
         * @return the average Reaper pass time in milliseconds
         */
        public long getAverageReapDuration() {
            return m_cReaps == 0 ? 0L : m_dtTotalReapDuration / m_cReaps;
        }

        /**
         * Return the average number of HTTP Sessions expired on each Reaper pass.
         *
         * @return the average number of HTTP Sessions expired on each Reaper pass
         */
        public long getAverageReapedSessions() {
            return m_cReaps == 0 ? 0L : m_cTotalReapedSessions / m_cReaps;
        }

        /**
         * Return the maximum duration of a single Reaper pass.
         *
         * @return the maximum Reaper pass duration in milliseconds
         */
        public long getMaxReapDuration() {
            return m_dtMaxReapDuration;
        }

        /**
         * Return the maximum number of HTTP Sessions ever expired on a single
         * Reaper pass.
         *
         * @return the maximum number of HTTP Sessions ever expired on a single Reaper pass
         */
        public long getMaxReapedSessions() {
            return m_cMaxReapedSessions;
        }

        /**
         * Reset the reaper statistics.
         */
        public void resetStatistics() {
            // The estimate window and the last and next reap times are not reset.
            m_cTotalReapedSessions = 0L;
            m_cReapedSessions = 0L;
            m_cLastReapCycleTime = 0L;
            m_dtMaxReapDuration = 0L;
            m_cMaxReapedSessions = 0L;

            m_dtMaxReapQueueWaitTime = 0L;
            m_dtTotalReapQueueWaitTime = 0L;
            m_dtLastReapQueueWaitTime = 0L;

            m_cReaps = 0;
        }


        // ----- inner classes ----------------------------------------------

        /**
         * Instantiate the task that starts a reaping cycle.
         *
         * @return the start reaping task
         */
        public StartReapingTask instantiateStartReapingTask() {
            return new StartReapingTask();
        }

        /**
         * Provides an incremental session reaping implementation for each session reaping round, which are orchestrated by
         * the start reaping task.
         */
        public class IncrementalReapTask extends com.tangosol.coherence.servlet.IncrementalReapTask {

            /**
             * Creates an incremental reaping task which will reap expired sessions form the specified set.
             *
             * @param iterIds the expired session ids iterator
             * @param cEstimatedSessions a total number of sessions to reap
             */
            public IncrementalReapTask(Iterator<String> iterIds, int cEstimatedSessions) {
                this(SessionHelper.this, iterIds, cEstimatedSessions);
                }

            /**
             * Creates an incremental reaping task which will reap expired sessions form the specified set.
             *
             * @param sessionHelper    session helper
             * @param iterIds          the expired session ids iterator
             * @param cEstimatedSessions a total number of sessions to reap
             */
            public IncrementalReapTask(SessionHelper sessionHelper, Iterator<String> iterIds, int cEstimatedSessions) {

                // Both constructors bind the task to the enclosing helper's reaper daemon. The
                // one-argument-shorter constructor also uses the enclosing helper.
                super(sessionHelper, SessionHelper.this.m_daemonReaper, iterIds, cEstimatedSessions);
                }
            }

        /**
         * A Runnable that will be scheduled to start a reaping cycle.
         */
        public class StartReapingTask
                implements Runnable {
            /**
             * Every path ends in the finally block, which reschedules some task, so the reaping
             * chain continues for as long as the daemon accepts tasks. Once the daemon is
             * stopping, its scheduleTask drops the task and the chain ends.
             */
            public void run() {
                // use local vars for debugging convenience
                SessionHelper          helper   = SessionHelper.this;
                SessionReaperDaemon daemon   = SessionReaperDaemon.this;
                Runnable            task     = this;

                long                   ldtNow       = Base.getSafeTimeMillis();
                long                   ldtNext;

                // By default the next run is one full cycle after this start. The branches below
                // may replace both the task and this time.
                ldtNext  = ldtNow + getDaemonCycleMillis();

                try {
                    // The counter is incremented before the modulo test. With a modulo of 4,
                    // full-collection reaps happen on cycles 4, 8, 12 and so on.
                    daemon.incTotalReapCycles();

                    // clean up local sessions that no longer exist
                    helper.checkForDeadSessions();

                    // When checks are not coordinated, every member reaps every cycle. Otherwise
                    // only the member that wins isFullReapDue reaps, and the others reschedule
                    // this start task one cycle later.
                    if ((!helper.isDaemonCheckCoordinated()) || daemon.isFullReapDue()) {
                        Set<String> setDeletedIds  = null;

                        // every n-th cycle, reap all sessions rather than only the local ones
                        int nModulo = getDaemonCheckCollectionModulo();
                        // A modulo of zero or less disables full-collection reaps, so only local
                        // sessions are reaped.
                        boolean remoteReap = nModulo > 0 && daemon.getTotalReapCycles() % nModulo == 0;

                        // RemoteDelete deletes expired sessions in one step here. Statistics are
                        // therefore recorded at once, and the start task is rescheduled one cycle
                        // after the deletion finished, not one cycle after it began.
                        if (REMOTE_DELETE_REAPING_MECHANISM.equals(getSessionReapingMechanism())) {
                            setDeletedIds = remoteReap ?
                                getHttpSessionCollection().deleteExpiredSessions() :
                                    getHttpSessionCollection().deleteExpiredLocalSessions();

                            // A null result from the collection counts as zero reaped sessions.
                            daemon.setReapedSessions(setDeletedIds == null ? 0 : setDeletedIds.size());
                            daemon.setLastReapDuration(Base.getSafeTimeMillis() - ldtNow);
                            daemon.setLastReapTime(Base.getSafeTimeMillis());
                            ldtNext = Base.getSafeTimeMillis() + getDaemonCycleMillis();
                        } else {
                            // Every other mechanism passes the candidate ids to a task from the
                            // factory chosen in configure. That task is sized by the current
                            // estimate.
                            Iterator ids = remoteReap ?
                                 getHttpSessionCollection().iteratePotentiallyExpiredIds() :
                                 getHttpSessionCollection().iteratePotentiallyExpiredLocalIds();

                            // Because task now refers to the reap task, the finally block
                            // schedules the reap task in place of this start task.
                            task = getReapTaskFactory().createTask(ids, daemon.getEstimatedReaperSessionCount());
                            // run the reap task right away
                            ldtNext = getSafeTimeMillis() + 1;
                        }
                    }
                }
                finally {
                    // always reschedule the task
                    daemon.scheduleTask(task, ldtNext);
                }
            }
        }

        // ----- data members -------------------------------------------------

        private int m_cReaps;
        private long m_cReapedSessions;
        private long m_cTotalReapedSessions;
        private long m_dtLastReap;
        private long m_dtNextReap;
        private int m_cWindowReapedSessions;
        private int m_cReapCycleWindow;
        private long m_cLastReapCycleTime;
        private long m_dtLastReapQueueWaitTime;
        private long m_dtTotalReapQueueWaitTime;
        private long m_dtMaxReapQueueWaitTime;
        private int m_dtTotalReapDuration;
        private long m_cMaxReapedSessions;
        private long m_dtMaxReapDuration;
    }

    /**
     * Attempt to clean up a session. Used when a contextless (but
     * convention-compliant) attempt to retrieve a session indicates that
     * the session is invalid.
     *
     * @param sessionId the session id
     */
    protected void cleanUpSession(String sessionId) {
        killSession(sessionId);
    }

    /**
     * Detect and clean up any unreachable otherwise dead session.
     */
    protected void checkForDeadSessions() {
        // Removes local entries whose session no longer exists in the collection, and drops their
        // locally cached models too. Runs at every reap start and from getLocalSessionIds.
        HttpSessionCollection collection = getHttpSessionCollection();
        Map mapSessions = getHttpSessionMap();

        int i = 0;
        int cMaxTries = 5;

        // Perform iteration action that should be harmless when multiple
        // threads have this operation... if there are more than 5 tries
        // to complete this action, leave it and hope for the best.
        for ( ; i < cMaxTries; i++) {
            // Rescanning from the start is harmless, because entries already removed are not seen
            // again. After five failed scans, the remaining dead entries wait for the next call.
            try {
                for (Iterator iter = mapSessions.keySet().iterator(); iter.hasNext(); ) {
                    String id = (String) iter.next();
                    if (!collection.isExistent(id)) {
                        ((AbstractHttpSessionCollection) collection).deleteModelFromLocalCaches(id);
                        iter.remove();
                    }
                }
                // completed successfully, exit
                return;
            }
            catch (ConcurrentModificationException e) {
                // try again
            }
        }
    }

    /**
     * Kill a single session.
     *
     * @param sId  a session ID
     */
    public void killSession(String sId) {
        HttpSessionCollection collection = getHttpSessionCollection();
        // Any exception from the existence check or from destroy is swallowed. A session destroyed
        // concurrently simply ends the call.
        try {
            if (collection.isExistent(sId)) {
                collection.destroy(sId);
            }
        }
        catch (Exception e) {
            // most likely, someone else is killing the session
        }
    }

    /**
     * Does nothing if configure never created the reaper. Otherwise it waits with
     * SHUTDOWN_TIMEOUT.
     */
    public void shutdownSessionReaperDaemon() {
        Daemon daemon = getSessionReaperDaemon();

        if (daemon != null) {
            LOGGER.log(Level.INFO, "Waiting for Reaper Daemon to finish.");
            daemon.shutdown(SHUTDOWN_TIMEOUT);
        }
    }

    /**
     * Instantiate a SessionWorkerDaemon.
     *
     * @return the SessionWorkerDaemon
     */
    protected TaskDaemon instantiateSessionWorkerDaemon() {
        String sName  = "SessionWorkerDaemon["
                      + getWrappedServletContext().getServletContextName()
                      + ", " + new Timestamp(getSafeTimeMillis()) + ']';

        TaskDaemon daemon = new TaskDaemon(sName);
        daemon.setThreadContextClassLoader(Thread.currentThread().getContextClassLoader());

        return daemon;
    }

    /**
     * Return the Session worker Daemon.
     *
     * @return the Session work Daemon
     */
    protected TaskDaemon getSessionWorkerDaemon() {
        return m_daemonWorker;
    }

    /**
     * Set the Session worker Daemon.
     *
     * @param daemon  the Session work Daemon
     */
    protected void setSessionWorkerDaemon(TaskDaemon daemon) {
        m_daemonWorker = daemon;
    }

    /**
     * Return a TaskDaemon used to perform work related to session
     * management. If the daemon has not yet been created, a new daemon is
     * created and started; if the existing daemon is not running or is
     * stopping, an IllegalStateException is thrown.
     *
     * @return the Task Daemon
     */
    public synchronized TaskDaemon ensureSessionWorkerDaemon() {
        // This method does not replace a daemon once created. After shutdownSessionWorkerDaemon
        // has stopped it, later calls throw IllegalStateException instead of starting a new
        // daemon.
        TaskDaemon daemon = getSessionWorkerDaemon();
        if (daemon == null) {
            // create, start, and set a new daemon
            daemon = instantiateSessionWorkerDaemon();
            daemon.start();
            setSessionWorkerDaemon(daemon);
        }
        else {
            // check to make sure we didn't get a stale daemon
            if(!daemon.isRunning()) {
                throw new IllegalStateException("SessionWorkerDaemon is not running");
            }
            if(daemon.isStopping()) {
                throw new IllegalStateException("SessionWorkerDaemon is stopping");
            }
        }
        return daemon;
    }

    /**
     * Stop the SessionWorkerDaemon
     */
    public void shutdownSessionWorkerDaemon() {
        TaskDaemon daemon = getSessionWorkerDaemon();
        if (daemon != null) {
            // The field keeps the stopped daemon, which is what makes ensureSessionWorkerDaemon
            // throw afterwards.
            daemon.stop(true);
        }
    }


    // ----- helpers --------------------------------------------------------

    /**
     * Provide a more detailed listing of a Listeners object.
     *
     * @param listeners  the Listeners object to be printed
     * @return a more detailed listing of a Listeners object
     */
    public static String formatListeners(Listeners listeners) {
        // A null listener set gives "null" and an empty one gives "none". Otherwise each listener
        // is written on its own indented line, prefixed by its index.
        if (listeners == null) {
            return "null";
        }

        if (listeners.isEmpty()) {
            return "none";
        }

        StringBuilder sb = new StringBuilder();

        EventListener[] alistener = listeners.listeners();
        for (int i = 0, c = alistener.length; i < c; ++i) {
            sb.append("\n  [")
              .append(i)
              .append("]=")
              .append(indentString(String.valueOf(alistener[i]), "    ", false));
        }

        return sb.toString();
    }

    /**
     * Format the name of the specified NamedCache.
     *
     * @param cache  the NamedCache
     * @return the name of the cache, or "cache=null" if the cache is null
     */
    public static String formatCacheName(NamedCache cache) {
        return cache == null ? "cache=null" : String.valueOf(cache.getCacheName());
    }

    /**
     * Formats the keys of the given map as a string.
     *
     * @param map  a Map
     * @return a toString representation of the given map's keys
     */
    public static String formatMapKeys(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        if (map.isEmpty()) {
            return "none";
        }

        StringBuilder sb = new StringBuilder();
        for (Iterator<?> iter = map.keySet().iterator(); iter.hasNext();) {
            sb.append(indentString(String.valueOf(iter.next()), "  ", false));

            if (iter.hasNext()) {
                sb.append(',');
            }
        }

        return sb.toString();
    }

    /**
     * Logs an exception that was thrown while dispatching a session state change event.
     *
     * @param e          the exception
     * @param sMethod    the action that relates to the exception
     * @param fContinue  true iff there are more listeners to process; this parameter affects only the logged message
     */
    public static void logEventException(RuntimeException e, String sMethod, boolean fContinue) {
        // Returns before formatting the stack trace when SEVERE is disabled, so no message is
        // built only to be discarded.
        if (!LOGGER.isLoggable(Level.SEVERE)) {
            // the SEVERE message would be suppressed
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("A runtime exception occurred while dispatching the ")
          .append(sMethod)
          .append(" event notification:\n")
          .append(getStackTrace(e));

        if (fContinue) {
            sb.append("\n(The exception has been logged; execution will continue.)");
        }
        else {
            sb.append("\n(The exception has been logged but will be propagated.)");
        }

        LOGGER.log(Level.SEVERE, sb.toString());
    }

    /**
     * Marks whether the current execution thread is a reaper thread or not.
     *
     * @param isReaperThread whether the current thread is running in reaper
     */
    public static void setIsReaperThread(boolean isReaperThread) {
        // The flag stays on the thread until unsetIsReaperThread or a later set, so a pooled
        // thread keeps it across tasks.
        s_tloReaperFlag.set(isReaperThread);
    }

    /**
     * Unsets the reaper thread flag.
     */
    public static void unsetIsReaperThread() {
        s_tloReaperFlag.remove();
    }

    /**
     * @return {@code true} if {@link #s_tloReaperFlag} is set {@code true}
     */
    public static boolean isReaperThread() {
        return s_tloReaperFlag.get();
    }

    /**
     * @return whether the sessions should be removed synthetically
     */
    public static boolean isSyntheticSessionRemoveRequired() {
        // remove the session synthetically only if the current thread is running in reaper
        return isReaperThread();
    }

    // ----- constants ------------------------------------------------------

    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(SessionHelper.class.getName());

    /**
     * A String that contains the name/version of Coherence.
     */
    public static final String PRODUCT_BANNER = CacheFactory.PRODUCT + ' ' + CacheFactory.VERSION;

    /**
     * The application-provided cache configuration file looked up on the
     * application class path.
     */
    public static final String CACHE_CONFIGURATION_PATH = "session-cache-config.xml";

    /**
     * The default configuration file for Web application Coherence caches and
     * services and their configuration in the cache configuration file format.
     */
    public static final String DEFAULT_CACHE_CONFIGURATION_PATH = "default-session-cache-config.xml";


    // event identifiers
    /**
     * Event identifier for ServletAttributeEvent events.
     */
    public static final int EVT_ADDED    = 1;
    /**
     * Request attribute noting that the affinity suffix was stripped from the
     * session cookie value.
     */
    public static final String SESSION_AFFINITY_SUFFIX_STRIPPED = "session-affinity-suffix-stripped";

    /**
     * Event identifier for ServletAttributeEvent events.
     */
    public static final int EVT_REMOVED  = 2;
    /**
     * Event identifier for ServletAttributeEvent events.
     */
    public static final int EVT_REPLACED = 3;

    // web.xml context init parameters
    /**
     * Web.xml context init parameter: "coherence-configuration-consistency"
     */
    public static final String CTX_INIT_CONFIGURATION_CONSISTENCY = "coherence-configuration-consistency";
    /**
     * Web.xml context init parameter: "coherence-application-name"
     */
    public static final String CTX_INIT_APPLICATION_NAME = "coherence-application-name";
    /**
     * Web.xml context init parameter: "coherence-factory-class"
     */
    public static final String CTX_INIT_FACTORY = "coherence-factory-class";
    /**
     * Web.xml context init parameter: "coherence-sessioncollection-class"
     */
    public static final String CTX_INIT_COLLECTION = "coherence-sessioncollection-class";
    /**
     * Web.xml context init parameter: "coherence-cluster-owned"
     */
    public static final String CTX_INIT_CLUSTER_OWNED = "coherence-cluster-owned";
    /**
     * Web.xml context init parameter: "coherence-servletcontext-clustered"
     */
    public static final String CTX_INIT_CLUSTER = "coherence-servletcontext-clustered";
    /**
     * Web.xml context init parameter: "coherence-servletcontext-cachename"
     */
    public static final String CTX_INIT_CACHENAME_CONTEXT = "coherence-servletcontext-cachename";
    /**
     * Web.xml context init parameter: "coherence-eventlisteners"
     */
    public static final String CTX_INIT_LISTENS = "coherence-eventlisteners";

    // web.xml context init parameters: sessions
    /**
     * Web.xml context init parameter: "coherence-enable-sessioncontext"
     */
    public static final String CTX_INIT_SESSIONCONTEXT_ENABLED = "coherence-enable-sessioncontext";
    /**
     * Web.xml context init parameter: "coherence-contextless-session-retain-millis"
     */
    public static final String CTX_INIT_SESSION_RETAIN_MILLIS = "coherence-contextless-session-retain-millis";
    /**
     * Web.xml context init parameter: "coherence-session-cookies-enabled"
     */
    public static final String CTX_INIT_COOKIES_ENABLED = "coherence-session-cookies-enabled";
    /**
     * Web.xml context init parameter: "coherence-session-cookie-name"
     */
    public static final String CTX_INIT_COOKIE_NAME = "coherence-session-cookie-name";
    /**
     * Web.xml context init parameter: "coherence-session-cookie-domain"
     */
    public static final String CTX_INIT_COOKIE_DOMAIN = "coherence-session-cookie-domain";
    /**
     * Web.xml context init parameter: "coherence-session-cookie-path"
     */
    public static final String CTX_INIT_COOKIE_PATH = "coherence-session-cookie-path";
    /**
     * Web.xml context init parameter: "coherence-session-cookie-max-age"
     */
    public static final String CTX_INIT_COOKIE_MAX_AGE = "coherence-session-cookie-max-age";
    /**
     * Web.xml context init parameter: "coherence-session-cookie-secure"
     */
    public static final String CTX_INIT_COOKIE_SECURE = "coherence-session-cookie-secure";
    /**
     * Web.xml context init parameter: "coherence-session-cookie-httponly"
     */
    public static final String CTX_INIT_COOKIE_HTTPONLY = "coherence-session-cookie-httponly";
    /**
     * Web.xml context init parameter: "coherence-session-urlencode-enabled"
     */
    public static final String CTX_INIT_URLENCODE_ENABLED = "coherence-session-urlencode-enabled";
    /**
     * Web.xml context init parameter: "coherence-session-urlencode-name"
     */
    public static final String CTX_INIT_URLENCODE_NAME = "coherence-session-urlencode-name";
    /**
     * Web.xml context init parameter: "coherence-session-urldecode-bycontainer"
     */
    public static final String CTX_INIT_URLDECODE_DEFAULT = "coherence-session-urldecode-bycontainer";
    /**
     * Web.xml context init parameter: "coherence-session-urlencode-bycontainer"
     */
    public static final String CTX_INIT_URLENCODE_DEFAULT = "coherence-session-urlencode-bycontainer";
    /**
     * Web.xml context init parameter: "coherence-reaperdaemon-priority"
     */
    public static final String CTX_INIT_DAEMON_PRIORITY = "coherence-reaperdaemon-priority";
    /**
     * Web.xml context init parameter: "coherence-reaperdaemon-cycle-seconds"
     */
    public static final String CTX_INIT_DAEMON_CYCLE_SECS = "coherence-reaperdaemon-cycle-seconds";
    /**
     * Web.xml context init parameter: "coherence-reaperdaemon-cluster-coordinated"
     */
    public static final String CTX_INIT_DAEMON_COORDINATED = "coherence-reaperdaemon-cluster-coordinated";
    /**
     * Web.xml context init parameter: "coherence-reaperdaemon-assume-locality"
     */
    public static final String CTX_INIT_DAEMON_ASSUME_LOCALITY = "coherence-reaperdaemon-assume-locality";
    /**
     * Web.xml context init parameter: "coherence-reaperdaemon-sweep-modulo"
     */
    public static final String CTX_INIT_DAEMON_SWEEP_MODULO = "coherence-reaperdaemon-sweep-modulo";
    /**
     * Web.xml context init parameter: "coherence-reaperdaemon-parallel"
     */
    public static final String CTX_INIT_DAEMON_PARALLEL = "coherence-reaperdaemon-parallel";
    /**
     * Web.xml context init parameter: "coherence-reaperdaemon-min-threads"
     */
    public static final String CTX_INIT_DAEMON_MIN_THREADS = "coherence-reaperdaemon-min-threads";
    /**
     * Web.xml context init parameter: "coherence-reaperdaemon-max-threads"
     */
    public static final String CTX_INIT_DAEMON_MAX_THREADS = "coherence-reaperdaemon-max-threads";
    /**
     * Web.xml context init parameter: "coherence-reaperdaemon-queue-size"
     */
    public static final String CTX_INIT_DAEMON_QUEUE_SIZE = "coherence-reaperdaemon-queue-size";
    /**
     * Web.xml context init parameter: "coherence-session-logger-level"
     */
    public static final String CTX_INIT_LOGGER_LEVEL = "coherence-session-logger-level";

    // web.xml context init parameters: cache names
    /**
     * Web.xml context init parameter: "coherence-session-management-cachename"
     */
    public static final String CTX_INIT_CACHENAME_MANAGEMENT = "coherence-session-management-cachename";
    /**
     * Web.xml context init parameter: "coherence-session-cachename"
     */
    public static final String CTX_INIT_CACHENAME_SESSIONS = "coherence-session-cachename";
    /**
     * Web.xml context init parameter: "coherence-session-overflow-cachename"
     */
    public static final String CTX_INIT_CACHENAME_OVERFLOW = "coherence-session-overflow-cachename";
    /**
     * Web.xml context init parameter: "coherence-local-session-cachename"
     */
    public static final String CTX_INIT_CACHENAME_LOCAL_SESSIONS = "coherence-local-session-cachename";
    /**
     * Web.xml context init parameter: "coherence-local-attribute-cachename"
     */
    public static final String CTX_INIT_CACHENAME_LOCAL_ATTRIBUTES = "coherence-local-attribute-cachename";

    // web.xml context init parameters: misc
    /**
     * Web.xml context init parameter: "coherence-session-expire-seconds"
     */
    public static final String CTX_INIT_SESSION_EXPIRE_SECS = "coherence-session-expire-seconds";
    /**
     * Web.xml context init parameter: "coherence-session-id-length"
     */
    public static final String CTX_INIT_SESSION_ID_LENGTH = "coherence-session-id-length";
    /**
     * Web.xml context init parameter: "coherence-session-id-generator-class"
     */
    public static final String CTX_INIT_SESSION_ID_GENERATOR_CLASS = "coherence-session-id-generator-class";
    /**
     * Web.xml context init parameter: "coherence-cache-delegator-class"
     */
    public static final String CTX_INIT_CACHE_DELEGATOR_CLASS = "coherence-cache-delegator-class";
    /**
     * Web.xml context init parameter: "coherence-session-log-invalidation-exceptions"
     */
    public static final String CTX_INIT_SESSION_LOG_INVALIDATION_EXCEPTIONS =
            "coherence-session-log-invalidation-exceptions";
    /**
     * Web.xml context init parameter: "coherence-attribute-overflow-threshold"
     */
    public static final String CTX_INIT_ATTR_OVERFLOW_THRESHOLD = "coherence-attribute-overflow-threshold";
    /**
     * Web.xml context init parameter: "coherence-session-locking"
     */
    public static final String CTX_INIT_SESSION_LOCK = "coherence-session-locking";
    /**
     * Web.xml context init parameter: "coherence-session-member-locking"
     */
    public static final String CTX_INIT_SESSION_MEMBER_LOCK = "coherence-session-member-locking";
    /**
     * Web.xml context init parameter: "coherence-session-app-locking"
     */
    public static final String CTX_INIT_SESSION_APP_LOCK = "coherence-session-app-locking";
    /**
     * Web.xml context init parameter: "coherence-session-thread-locking"
     */
    public static final String CTX_INIT_SESSION_THREAD_LOCK = "coherence-session-thread-locking";
    /**
     * Web.xml context init parameter: "coherence-session-get-lock-timeout"
     */
    public static final String CTX_INIT_SESSION_GET_LOCK_TIMEOUT = "coherence-session-get-lock-timeout";

    /**
     * Web.xml context init parameter: "coherence-session-affinity-token"
     */
    public static final String CTX_INIT_SESSION_AFFINITY_TOKEN = "coherence-session-affinity-token";

    /**
     * Web.xml context init parameter: "coherence-session-replace-affinity-token"
     */
    public static final String CTX_INIT_SESSION_REPLACE_AFFINITY_TOKEN ="coherence-session-replace-affinity-token";

    /**
     * Web.xml context init parameter: "coherence-session-locking-mode"
     */
    public static final String CTX_INIT_SESSION_LOCKING_MODE = "coherence-session-locking-mode";

    /**
     * Session locking mode "app".
     */
    public static final String CTX_INIT_SESSION_LOCKING_MODE_APP = "app";

    /**
     * Session locking mode "member".
     */
    public static final String CTX_INIT_SESSION_LOCKING_MODE_MEMBER = "member";

    /**
     * Session locking mode "none".
     */
    public static final String CTX_INIT_SESSION_LOCKING_MODE_NONE = "none";

    /**
     * Session locking mode "optimistic".
     */
    public static final String CTX_INIT_SESSION_LOCKING_MODE_OPTIMISTIC = "optimistic";

    /**
     * Session locking mode "thread".
     */
    public static final String CTX_INIT_SESSION_LOCKING_MODE_THREAD = "thread";

    /**
     * Web.xml context init parameter: "coherence-session-log-threads-holding-lock"
     */
    public static final String CTX_INIT_LOG_THREADS_HOLDING_LOCK = "coherence-session-log-threads-holding-lock";

    /**
     * Web.xml context init parameter: "coherence-session-strict-spec"
     */
    public static final String CTX_INIT_SESSION_STRICT_SPEC = "coherence-session-strict-spec";
    /**
     * Web.xml context init parameter: "coherence-session-lazy-access"
     */
    public static final String CTX_INIT_SESSION_LAZY_ACCESS = "coherence-session-lazy-access";
    /**
     * Web.xml context init parameter: "coherence-shutdown-delay-seconds"
     */
    public static final String CTX_INIT_SHUTDOWN_DELAY_SECS = "coherence-shutdown-delay-seconds";
    /**
     * Web.xml context init parameter: "coherence-servlet-class"
     */
    public static final String CTX_INIT_SERVLET = "coherence-servlet-class";
    /**
     * Web.xml context init parameter: "coherence-filter-class"
     */
    public static final String CTX_INIT_FILTER = "coherence-filter-class";
    /**
     * Web.xml context init parameter: "coherence-distributioncontroller-class"
     */
    public static final String CTX_INIT_DIST_CONTROLLER_CLASS = "coherence-distributioncontroller-class";
    /**
     * Web.xml context init parameter: "coherence-scopecontroller-class"
     */
    public static final String CTX_INIT_SCOPE_CONTROLLER_CLASS = "coherence-scopecontroller-class";

    // web.xml session control parameters
    /**
     * Web.xml context init parameter: "coherence-sticky-sessions"
     */
    public static final String CTX_INIT_SESSION_STICKY = "coherence-sticky-sessions";
    /**
     * Web.xml context init parameter: "coherence-ownership-service"
     */
    public static final String CTX_INIT_SERVICENAME_OWNERSHIP = "coherence-ownership-service";
    /**
     * Web.xml context init parameter: "coherence-preserve-attributes"
     */
    public static final String CTX_INIT_ALLOW_LOCAL_ATTRIBUTES = "coherence-preserve-attributes";

    /**
     * Web.xml context init parameter: "coherence-enable-suspect-attributes"
     */
    public static final String CTX_INIT_ENABLE_SUSPECT_ATTRIBUTES ="coherence-enable-suspect-attributes";

    /**
     * Web.xml context init parameter: "coherence-enable-attribute-listener-optimization"
     */
    public static final String CTX_INIT_ENABLE_ATTR_LISTENER_OPTIMIZATION ="coherence-enable-attribute-listener-optimization";

    /**
     * Configuration element: "coherence-application-name-generated"
     */
    protected static final String CTX_INIT_APPLICATION_NAME_GENERATED = "coherence-application-name-generated";

    /**
     * Web.xml context init parameter: "coherence-session-expiry-filter-factory-class".
     */
    protected static final String CTX_INIT_SESSION_EXPIRY_FILTER_FACTORY = "coherence-session-expiry-filter-factory-class";

    /**
     * Web.xml context init parameter: "coherence-session-enable-debug-logging".
     * <p>
     * Turns on session access debug logging.
     */
    public static final String CTX_INIT_ENABLE_SESSION_ACCESS_DEBUG_LOGGING = "coherence-session-enable-debug-logging";

    /**
     * Web.xml context init parameter: "coherence-session-debug-logging-filter".
     * <p>
     * Limits session access debug logging to specific sessions.
     */
    public static final String CTX_INIT_SESSION_ACCESS_DEBUG_LOGGING_FILTER = "coherence-session-debug-logging-filter";

    /**
     * Web.xml context init parameter: "coherence-cache-configuration-path".
     * <p>
     * Allows developer to provide an arbitrary coherence cache configuration.
     */
    public static final String CTX_INIT_CACHE_CONFIGURATION_PATH="coherence-cache-configuration-path";

    /**
     * Web.xml context init parameter: "coherence-session-cache-federated".
     * <p>
     * If true and no cache configuration path is given, the default federated
     * cache configuration is used.
     */
    public static final String CTX_INIT_SESSION_CACHE_FEDERATED = "coherence-session-cache-federated";

    /**
     * Web.xml context init parameter: "coherence-session-reaping-mechanism".
     */
    public static final String CTX_INIT_SESSION_REAPING_MECHANISM = "coherence-session-reaping-mechanism";


    // servlet context attributes
    /**
     * Servlet context attribute: "coherence-context"
     */
    public static final String CTX_ATTR_CONTEXT = "coherence-context";

    // servlet request attributes
    /**
     * Servlet request attribute: "coherence-count"
     */
    public static final String REQ_ATTR_COUNT = "coherence-count";
    /**
     * Servlet request attribute: "coherence-session"
     */
    public static final String REQ_ATTR_SESSION = "coherence-session";
    /**
     * Servlet request attribute: "coherence-test"
     */
    public static final String REQ_ATTR_TEST = "coherence-test";

    /**
     * The default servlet context storage cache name.
     */
    public static final String DEFAULT_CTXNAME = "servletcontext-storage";

    /**
     * The default management cache name.
     */
    public static final String DEFAULT_MGTNAME = "session-management";

    /**
     * A configuration key name in the management cache for member Reaper status.
     */
    public static final String CFG_KEY_REAPER = "reaper-status";

    /**
     * The default configuration file for federated Web caches and services and their
     * configuration in the cache configuration file format.
     */
    public static final String DEFAULT_FEDERATED_CACHE_CONFIGURATION_PATH = "default-federated-session-cache-config.xml";

    /**
     * Passed to both the work manager and the reaper daemon shutdown calls.
     */
    static final int SHUTDOWN_TIMEOUT = 10000;

    /**
     * The "RemoteDelete" session reaping mechanism. Expired sessions are
     * deleted directly; session listeners are not invoked.
     */
    public static final String REMOTE_DELETE_REAPING_MECHANISM = "RemoteDelete";

    /**
     * The "Default" session reaping mechanism.
     */
    public static final String DEFAULT_REAPING_MECHANISM = "Default";

    /**
     * Coherence*Web names start with the "coherence-" prefix.
     */
    public static final Filter NAME_FILTER = new Filter() {
        // Passes everything except strings that start with "coherence-". "coherence-foo" fails,
        // while "foo" and non-string values pass.
        public boolean evaluate(Object o) {
            return !(o instanceof String) || !((String) o).startsWith("coherence-");
        }
    };

    // ----- data members ---------------------------------------------------

    /**
     * The cache factory used by this helper.
     */
    protected ConfigurableCacheFactory m_cachefactory;

    /**
     * Supplies the wrappers, sessions and contexts this helper instantiates.
     */
    private SessionHelperFactory m_factory;

    /**
     * The wrapped ServletContext.
     */
    private ServletContext m_ctxWrapped;

    /**
     * Context and default configuration options. This XML
     * configuration is used to configure the specified cache factory and
     * services that will be used to store HTTP session state.
     */
    private XmlElement m_xmlConfig;

    /**
     * The apparent (wrapped) ServletContext that is the environment for the
     * Web application.
     */
    private ServletContext m_ctxCoherence;

    /**
     * A collection of event listeners for ServletContext and HttpSession
     * events.
     */
    private Listeners m_listeners = new Listeners();
    /**
     * A collection of event listeners for just ServletContextAttribute events.
     */
    private Listeners m_listenersContextAttr = new Listeners();
    /**
     * A mapping from attribute names to the number of times that this helper
     * has declared its intent to ignore those attribute names.
     */
    private Map m_mapIgnore = new SegmentedHashMap();

    /**
     * Indicates whether context lifecycle events (contextInitialized) are
     * delivered to this helper.
     */
    private boolean m_fContextEvents;
    /**
     * The number of initialized servlets and filters, tracked when no context
     * lifecycle events are delivered; shutdown occurs when it drops to zero.
     */
    private int m_cContainerObjects;

    /**
     * The cache (NamedCache) that represents the servlet context.
     */
    private transient NamedCache m_cacheContextAttributes;
    /**
     * The cache (NamedCache) that represents this application's management
     * cache.
     */
    private transient NamedCache m_cacheConfiguration;

    /**
     * A mapping from a Filter name to a FilterConfig object.
     */
    private Map m_mapFilterConfig = new SegmentedHashMap();
    /**
     * A mapping from a servlet name to a ServletConfig object.
     */
    private Map m_mapServletConfig = new SegmentedHashMap();

    /**
     * The wrapped ServletSessionContext.
     */
    private HttpSessionContext m_ctxSessions;

    /**
     * Session storage object.
     */
    private HttpSessionCollection m_collection;
    public static List s_collections;
    /**
     * Local HttpSession map.
     */
    private Map m_mapSession = new SegmentedHashMap();

    /**
     * Daemon that removes expired sessions.
     */
    private SessionReaperDaemon m_daemonReaper;

    /**
     * Daemon that runs session management tasks.
     */
    private TaskDaemon m_daemonWorker;

    /**
     * WorkManager for parallel reaping.
     */
    private WorkManager m_workManager;

    /**
     * Set in configure before the reaper starts, to either the parallel or the incremental
     * variant.
     */
    private ReapTaskFactory m_reapTaskFactory;

    /**
     * Runnable used to schedule a shutdown.
     */
    private Runnable m_taskShutdown;
    /**
     * Object capturing the configuration of this helper.
     */
    private SessionHelperConfiguration m_configuration;

    /**
     * Defines {@link HttpSession} creation resolution based on configuration settings. (lazy/default)
     */
    private ServiceHelper m_serviceHelper;

    /**
     * Coherence cache factory log handler.
     */
    private Handler m_cacheFactoryLogHandler;

    /**
     * Flag which denotes that a warning about configured session/session attribute listeners in RemoteDelete
     * mechanism has not been shown yet. This is to avoid flooding with warnings.
     */
    private boolean m_warnAboutSessionListenerInRemoteDelete = true;

    /**
     * Thread local flag which specifies if the current thread is running in reaper context.
     */
    public static final ThreadLocal<Boolean> s_tloReaperFlag = new ThreadLocal<Boolean>(){
        // Every thread starts with false, so isReaperThread stays false until
        // setIsReaperThread(true) runs on that thread.
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };
}
