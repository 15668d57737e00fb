package com.tangosol.coherence.servlet;

import com.tangosol.net.CacheService;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.XmlElement;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Configuration Builder node. This object is immutable.
 * </p>
 * <p>
 * All addition of configuration fields must consider the following:
 *
 * <ol>
 * <li>Removal of extra whitespace for all string literals</li>
 * <li>Setting any defaults for Builder values</li>
 * <li>Modify toString() method to output the new property</li>
 * <li>Implement the operator using the Builder format</li>
 * <li>Add operation to ValidatingConfiguration, if it should be validated as
 * compatible between the session helper instances</li>
 * </ol>
 * </p>
 */
public class ConfigurationImpl
        implements
            SessionHelperConfiguration,
            HttpSessionCollectionConfiguration,
            SplitSessionCollectionConfiguration,
            Serializable
{

    /**
     * Common leading prompt.
     */
    private static final String INCONSISTENCY_LEAD = "Incompatibilities were detected between this configuration and that "
            + "of other nodes in the system. Please check the setting of the following "
            + "Coherence Web configuration parameter(s): ";

    /**
     * Logger assignment and configuration.
     */
    private static final Logger LOGGER = Logger
            .getLogger(ConfigurationImpl.class.getName());

    /**
     * Application name
     */
    private final String applicationName;

    /**
     * Servlet specification versions.
     */
    private final int versionMajor, versionMinor;

    /**
     * Path of the Coherence cache configuration used for session management.
     */
    private final String cacheConfigurationPath;

    /**
     * Indicates if the applications under a cluster share management resources
     * (false) or use independent management resources for each session
     * manager/handler pair.
     */
    private final boolean clusterOwned;

    /**
     * coherence-servletcontext-clustered
     */
    private final boolean contextClustered;

    /**
     * coherence-enable-sessioncontext: whether HttpSessionContext support is
     * enabled.
     */
    private final boolean sessionContextEnabled;

    /**
     * Session retention interval, in milliseconds, for explicit asynchronous
     * session exits.
     */
    private final int asyncExitDelayMillis;

    /**
     * coherence-shutdown-delay-seconds
     */
    private final int shutdownDelaySeconds;

    /**
     * Servlet Session Cookie Support and parameters.
     */
    private final boolean sessionIdCookieEnabled;
    private final String sessionIdCookieName;
    /**
     * Null when the domain was not configured or was blank.
     */
    private final String sessionIdCookieDomain;
    private final String sessionIdCookiePath;
    /**
     * Either -1, meaning no Max-Age, or a value of at least 1.
     */
    private final int sessionIdCookieMaxAgeSeconds;
    private final boolean sessionIdCookieSecure;
    private final boolean sessionIdCookieHttpOnly;

    /**
     * Server Session Id Encoding Support and parameter names.
     */
    private final boolean sessionIdEncodingEnabled;
    private final String sessionIdEncodingName;
    /**
     * After setSessionLockingMode this is one of "none", "optimistic", "member", "app" or
     * "thread". It stays "" when that setter never ran.
     */
    private final String sessionLockingMode;

    /**
     * Server Server Session Id Encoding Support and parameter names.
     */
    private final boolean useDefaultSessionIdDecoding;
    private final boolean useDefaultSessionIdEncoding;
    private final String sessionIdAffinityToken;
    private final boolean sessionIdReplaceAffinityToken;

    /**
     * coherence-session-strict-spec Enables or disables strict HTTP servlet
     * specification compliance.
     */
    private final boolean strict;

    /**
     * coherence-reaperdaemon-priority
     */
    private final int reaperPriority;

    /**
     * coherence-reaperdaemon-cycle-seconds
     */
    private final int reaperCycleSeconds;

    /**
     * coherence-reaperdaemon-sweep-modulo
     */
    private final int reaperCheckCollectionModulo;

    /**
     * coherence-reaperdaemon-cluster-coordinated
     */
    private final boolean reaperCheckCoordinated;

    /**
     * Lazy Session Access.
     *
     * @see #isSessionLazyAccess()
     */
    private final boolean lazySessionAccess;

    /**
     * Assume membership for management operations.
     *
     * @see #isReaperAssumeLocality()
     */
    private final boolean reaperAssumeLocality;

    /**
     * Management cache name.
     *
     * @see #getManagementCacheName()
     */
    private final String managementCacheName;

    /**
     * coherence-application-name-generated. When true, the application name
     * specified in the coherence-application-name was not set and was
     * automatically generated at runtime.
     */
    private final boolean applicationNameGenerated;

    //
    // Daemon Related Initialization Parameters:
    //

    /**
     * coherence-reaperdaemon-max-threads
     *
     * @see #getDaemonMaxThreads()
     */
    private final int daemonMaxThreads;

    /**
     * coherence-reaperdaemon-min-threads
     *
     * @see #getDaemonMinThreads()
     */
    private final int daemonMinThreads;

    /**
     * Reaping parallelization.
     *
     * @see #isReapingParallel()
     */
    private final boolean reaperParallel;

    /**
     * Flag to determine if sticky session optimization is enabled.
     *
     * @see #isOwnershipSticky()
     */
    private final boolean ownershipSticky;

    /**
     * The ownership service name to be used.
     *
     * @see #getOwnershipServiceName()
     */
    private final String ownershipServiceName;

    /**
     * coherence-configuration-consistency When true, cluster configuration
     * consistency constraints are enforced. When false, consistency checks
     * are not enforced.
     *
     * @see #isConfigurationConsistencyRequired()
     */
    private final boolean configurationConsistencyRequired;
    
    /**
     * Compared in checkCompatible. It is non-null only when the configuration was built with the
     * consistency check.
     */
    private final String httpSessionCollectionClassName;

    /**
     * Name of cache acquired for clustered session storage.
     *
     * @see #getSessionCacheName()
     */
    private final String sessionCacheName;

    /**
     * coherence-distributioncontroller-class - the
     * SessionDistributionController implementation name.
     *
     * @see #getDistControllerClassName()
     */
    private final String distControllerClassName;

    /**
     * coherence-scopecontroller-class - the AttributeScopeController
     * implementation name.
     *
     * @see #getScopeControllerClassName()
     */
    private final String scopeControllerClassName;

    /**
     * Name of local cache acquired for local session storage.
     *
     * @see #getLocalSessionCacheName()
     */
    private final String localSessionCacheName;

    /**
     * Name of local cache acquired for local attribute storage.
     *
     * @see #getLocalAttributesCacheName()
     */
    private final String localAttributesCacheName;

    /**
     * coherence-preserve-attributes
     *
     * @see #isAllowLocalAttributes()
     */
    private final boolean allowLocalAttributes;

    /**
     * coherence-enable-suspect-attributes
     *
     * @see #isEnableSuspectAttributes()
     */
    private final boolean enableSuspectAttributes;

    /**
     * coherence-enable-attribute-listener-optimization
     *
     * @see #isEnableAttributeListenerOptimization()
     */
    private final boolean enableAttributeListenerOptimization;

    /**
     * coherence-session-expire-seconds
     *
     * @see #getMaxInactiveSeconds()
     */
    private final int maxInactiveSeconds;

    /**
     * coherence-session-id-length
     *
     * @see #getSessionIdLength()
     */
    private final int sessionIdLength;

    /**
     * coherence-session-id-generator-class
     *
     * @see #getSessionIdGeneratorClassName()
     */
    private final String sessionIdGeneratorClassName;

    /**
     * coherence-cache-delegator-class - the CacheDelegator implementation
     * name.
     *
     * @see #getCacheDelegatorClassName()
     */
    private final String cacheDelegatorClassName;

    /**
     * coherence-session-log-invalidation-exceptions
     *
     * @see #isLogInvalidationExceptions()
     */
    private final boolean logInvalidationExceptions;

    /**
     * coherence-session-locking
     *
     * @see #isSessionLockingEnforced()
     */
    private final boolean sessionLocking;

    /**
     * coherence-session-member-locking
     *
     * @see #isMemberLockingEnforced()
     */
    private final boolean memberLocking;

    /**
     * coherence-session-app-locking
     *
     * @see #isAppLockingEnforced()
     */
    private final boolean appLocking;

    /**
     * coherence-session-thread-locking
     *
     * @see #isThreadLockingEnforced()
     */
    private final boolean threadLocking;

    /**
     * coherence-session-get-lock-timeout
     *
     * @see #getLockTimeout()
     */
    private final int getLockTimeout;

    /**
     * coherence-session-log-threads-holding-lock
     *
     * @see #logThreadsHoldingLock()
     */
    private final boolean logThreadsHoldingLock;

    /**
     * coherence-session-enable-debug-logging
     *
     * @see #isEnableSessionAccessDebugLogging()
     */
    private final boolean enableSessionAccessDebugLogging;

    /**
     * coherence-session-debug-logging-filter
     *
     * @see #getSessionAccessDebugLoggingFilter()
     */
    private final String sessionAccessDebugLoggingFilter;

    /**
     * coherence-session-expiry-filter-factory-class
     *
     * @see #getSessionExpiryFilterFactoryClassName()
     */
    private String sessionExpiryFilterFactoryClassName;

    /**
     * coherence-reaperdaemon-queue-size
     *
     * @see #getDaemonQueueSize()
     */
    private int daemonQueueSize;

    /**
     * coherence-session-logger-level
     * @see #getLoggerLevel()
     */
    private Level loggerLevel;

    /**
     * coherence-session-overflow-cachename
     * @see #getOverflowCacheName()
     */
    private String overflowCacheName;

    /**
     * coherence-attribute-overflow-threshold
     * @see #getOverflowThreshold()
     */
    private int overflowThreshold;

    /**
     * Session Reaping Mechanism
     * @see #getSessionReapingMechanism()
     */
    private final String sessionReapingMechanism;


    /**
     * Every builder field is copied here. A new property also needs a builder field, a default in
     * the initializer and, per the class notes, a toString entry.
     */
    private ConfigurationImpl(Builder builder) {
        this.applicationName = builder.applicationName;
        this.versionMajor = builder.versionMajor;
        this.versionMinor = builder.versionMinor;
        this.cacheConfigurationPath = builder.cacheConfigurationPath;
        this.clusterOwned = builder.clusterOwned;
        this.contextClustered = builder.contextClustered;
        this.sessionContextEnabled = builder.sessionContextEnabled;

        this.asyncExitDelayMillis = builder.asyncExitDelayMillis;

        this.sessionIdCookieEnabled = builder.sessionIdCookieEnabled;
        this.sessionIdCookieName = builder.sessionIdCookieName;
        this.sessionIdCookieDomain = builder.sessionIdCookieDomain;
        this.sessionIdCookiePath = builder.sessionIdCookiePath;
        this.sessionIdCookieMaxAgeSeconds = builder.sessionIdCookieMaxAgeSeconds;
        this.sessionIdCookieSecure = builder.sessionIdCookieSecure;
        this.sessionIdCookieHttpOnly = builder.sessionIdCookieHttpOnly;

        this.sessionIdEncodingEnabled = builder.sessionIdEncodingEnabled;
        this.sessionIdEncodingName = builder.sessionIdEncodingName;
        this.sessionLockingMode = builder.sessionLockingMode;

        this.sessionIdAffinityToken = builder.sessionIdAffinityToken;
        this.sessionIdReplaceAffinityToken = builder.sessionIdReplaceAffinityToken;
        this.useDefaultSessionIdDecoding = builder.useDefaultSessionIdDecoding;
        this.useDefaultSessionIdEncoding = builder.useDefaultSessionIdEncoding;

        this.strict = builder.strict;

        this.reaperPriority = builder.reaperPriority;
        this.reaperCycleSeconds = builder.reaperCycleSeconds;
        this.reaperCheckCoordinated = builder.reaperCheckCoordinated;
        this.reaperCheckCollectionModulo = builder.reaperCheckCollectionModulo;
        this.reaperAssumeLocality = builder.reaperAssumeLocality;

        this.shutdownDelaySeconds = builder.shutdownDelaySeconds;

        this.lazySessionAccess = builder.lazySessionAccess;
        this.managementCacheName = builder.managementCacheName;
        this.applicationNameGenerated = builder.applicationNameGenerated;

        this.daemonMaxThreads = builder.daemonMaxThreads;
        this.daemonMinThreads = builder.daemonMinThreads;
        this.reaperParallel = builder.reaperParallel;
        this.configurationConsistencyRequired = builder.configurationConsistencyRequired;
        this.httpSessionCollectionClassName = builder.httpSessionCollectionClassName;
        this.sessionExpiryFilterFactoryClassName = builder.sessionExpiryFilterFactoryClassName;
        this.daemonQueueSize = builder.daemonQueueSize;
        this.loggerLevel = builder.loggerLevel;
        this.sessionCacheName = builder.sessionCacheName;
        this.localSessionCacheName = builder.localSessionCacheName;
        this.localAttributesCacheName = builder.localAttributesCacheName;
        this.maxInactiveSeconds = builder.maxInactiveSeconds;
        this.sessionIdLength = builder.sessionIdLength;
        this.sessionIdGeneratorClassName = builder.sessionIdGeneratorClassName;
        this.cacheDelegatorClassName = builder.cacheDelegatorClassName;
        this.logInvalidationExceptions = builder.logInvalidationExceptions;

        this.sessionLocking = builder.sessionLocking;
        this.memberLocking = builder.memberLocking;
        this.appLocking = builder.appLocking;
        this.threadLocking = builder.threadLocking;
        this.getLockTimeout = builder.getLockTimeout;
        this.logThreadsHoldingLock = builder.logThreadsHoldingLock;

        this.distControllerClassName = builder.distControllerClassName;
        this.scopeControllerClassName = builder.scopeControllerClassName;
        this.ownershipSticky = builder.ownershipSticky;
        this.ownershipServiceName = builder.ownershipServiceName;

        this.allowLocalAttributes = builder.allowLocalAttributes;
        this.enableSuspectAttributes = builder.enableSuspectAttributes;
        this.enableAttributeListenerOptimization = builder.enableAttributeListenerOptimization;

        this.sessionReapingMechanism = builder.sessionReapingMechanism;

        this.overflowCacheName = builder.overflowCacheName;
        this.overflowThreshold = builder.overflowThreshold;

        this.enableSessionAccessDebugLogging = builder.enableSessionAccessDebugLogging;
        this.sessionAccessDebugLoggingFilter = builder.sessionAccessDebugLoggingFilter;

        // Both controller setters map null to "", so these assertions hold for every builder; an
        // empty string is allowed.
        assert distControllerClassName != null;
        assert scopeControllerClassName != null;
    }

    /**
     * Default constructor
     */
    public ConfigurationImpl()
    {
        // This path skips ensureConsistent, so no cache factory is needed. The collection class
        // name stays null, no application name is generated, and cacheConfigurationPath stays null
        // because its setter is never called.
        this(new ConfigurationImpl.Builder(null, false));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only a selection of fields is listed. Each entry starts with a newline, so the result
        // itself begins with a newline.
        sb.append("\n  Clustered Session Cache Name=")
                .append(this.sessionCacheName)
                .append("\n  Local Session Cache Name=")
                .append(this.localSessionCacheName)
                .append("\n  Local Session Attribute Cache Name=")
                .append(this.localAttributesCacheName)
                .append("\n  SessionDistributionController Class Name=")
                .append(this.distControllerClassName)
                .append("\n  AttributeScopeController Class Name=")
                .append(this.scopeControllerClassName)
                .append("\n  Maximum Session Inactive Seconds=")
                .append(this.maxInactiveSeconds)
                .append("\n  Session ID Character Length=")
                .append(this.sessionIdLength)
                .append("\n  Session Get Lock Timeout=")
                .append(this.getLockTimeout)
                .append("\n  Suspect Attribute Detection=")
                .append(this.enableSuspectAttributes)
                .append("\n  Strict \"Servlet Specification\" Exception Handling=")
                .append(this.isStrict())
                .append("\n  Sticky Session Ownership=")
                .append(this.ownershipSticky)
                .append("\n  Sticky Session Ownership Service Name=")
                .append(this.ownershipServiceName)
                .append("\n  Assume Session Locality for Reaping=")
                .append(this.reaperAssumeLocality)
                .append("\n  Parallel Session Reaping=")
                .append(this.reaperParallel)
                .append("\n  Allow Local Attributes=")
                .append(this.allowLocalAttributes)
                .append("\n  Use Default Session ID Decoding=")
                .append(this.useDefaultSessionIdDecoding)
                .append("\n  Use Default Session ID Encoding=")
                .append(this.useDefaultSessionIdEncoding)
                .append("\n  Session ID Affinity Token=")
                .append(this.sessionIdAffinityToken)
                .append("\n  Session ID Replace Affinity Token=")
                .append(this.sessionIdReplaceAffinityToken)
                .append("\n  Session Expiry Filter Factory=")
                .append(this.sessionExpiryFilterFactoryClassName)
                .append("\n  Session Access Debug Logging Enabled=")
                .append(this.enableSessionAccessDebugLogging)
                .append("\n  Session Access Debug Logging Filter=")
                .append(this.sessionAccessDebugLoggingFilter)
                .append("\n  Session Locking Mode=")
                .append(this.sessionLockingMode)
                .append("\n  Session Reaping Mechanism=")
                .append(this.sessionReapingMechanism)
        ;
        return sb.toString();
    }

    /**
     * Get the servlet context major version.
     *
     * @return the servlet context major version.
     */
    public int getServletContextVersionMajor()
    {
        return versionMajor;
    }

    /**
     * Get the servlet context minor version.
     *
     * @return the servlet context minor version.
     */
    public int getServletContextVersionMinor()
    {
        return versionMinor;
    }

    /**
     * Get the application name for which session management is applied.
     *
     * @return the application name for which session management is applied
     */
    public String getApplicationName()
    {
        return applicationName;
    }

    /**
     * Obtain the Coherence cache configuration path.
     *
     * @return the Coherence cache configuration path
     */
    public String getCacheConfigurationPath()
    {
        return cacheConfigurationPath;
    }

    /**
     * Determine if clustered resources for maintaining the cluster are owned by
     * the cluster.
     *
     * @return true when clustered resources for maintaining the cluster are
     *         owned by the cluster
     */
    public boolean isClusterOwned()
    {
        return clusterOwned;
    }

    /**
     * Determine if the servlet context is clustered.
     *
     * @return true when the servlet context is clustered
     */
    public boolean isServletContextClustered()
    {
        return contextClustered;
    }

    /**
     * Determine if support for the <tt>HttpSessionContext</tt> is provided.
     *
     * @return true when support for the <tt>HttpSessionContext</tt> operation
     *         is provided
     */
    public boolean isSessionContextEnabled()
    {
        return sessionContextEnabled;
    }

    /**
     * Get the millis exit delay for retaining a session at the
     * end of an asynchronous request chain. The default value is 200.
     *
     * @return the millis exit delay for retaining a session at the
     *         end of an asynchronous request.
     */
    public int getAsyncExitDelayMillis()
    {
        return asyncExitDelayMillis;
    }

    /**
     * Determine if session ID cookies are enabled.
     *
     * @return true when session ID cookies are enabled
     */
    public boolean isSessionIdCookieEnabled() {
        return sessionIdCookieEnabled;
    }

    /**
     * Obtain the name used when generating a session token cookie. Commonly
     * JSESSIONID.
     *
     * @return the name used when generating a session token cookie.
     */
    public String getSessionIdCookieName() {
        return sessionIdCookieName;
    }

    /**
     * Obtain the domain used when generating a session ID cookie.
     *
     * @return the domain used when generating a session ID cookie
     */
    public String getSessionIdCookieDomain() {
        return sessionIdCookieDomain;
    }

    /**
     * Obtain the path used when generating a session ID cookie.
     *
     * @return the path used when generating a session ID cookie
     */
    public String getSessionIdCookiePath() {
        return sessionIdCookiePath;
    }

    /**
     * Obtain max session ID cookie age in seconds. A negative value indicates
     * no Max-Age was configured.
     *
     * @return max session ID cookie age in seconds
     */
    public int getSessionIdCookieMaxAgeSeconds() {
        return sessionIdCookieMaxAgeSeconds;
    }

    /**
     * Determine if the Secure flag is set in an HTTP session token.
     *
     * @return true when the <tt>Secure</tt> flag is set in an HTTP session
     *         token.
     */
    public boolean isSessionIdCookieSecure() {
        return sessionIdCookieSecure;
    }

    /**
     * Determine if the HTTP-only flag is set in an HTTP session token.
     *
     * @return true if the HTTP-only flag is set in an HTTP session token
     */
    public boolean isSessionIdCookieHttpOnly() {
        return sessionIdCookieHttpOnly;
    }

    /**
     * Determine if the server uses URL encoding for <tt>session ID</tt>
     * values.
     *
     * @return true when URL session ID encoding is enabled
     */
    public boolean isSessionIdEncodingEnabled()
    {
        return sessionIdEncodingEnabled;
    }

    /**
     * Obtain the name used when generating a session token from the URL
     * encoded form.
     *
     * @return the name used when generating a session token
     *         from the URL encoded form
     */
    public String getSessionIdEncodingName()
    {
        return sessionIdEncodingName;
    }

    /**
     * Determine whether the container's session ID decoding is used.
     *
     * @return the decoding mode used to extract session decoding from
     * 				request parameters, headers, and cookies.
     */
    public boolean isUseDefaultSessionIdDecoding()
    {
    	return useDefaultSessionIdDecoding;
    }

    /**
     * Determine whether the container's session ID encoding is used.
     *
     * @return the encoding mode used to encode session decoding from
     * 				request parameters, headers, and cookies.
     */
    public boolean isUseDefaultSessionIdEncoding()
    {
    	return useDefaultSessionIdEncoding;
    }

    /**
     * Obtain the session ID affinity token.
     *
     * @return the session ID affinity token
     */
    public String getSessionIdAffinityToken()
    {
    	return sessionIdAffinityToken;
    }

    /**
     * Determine if the session ID affinity token is replaced.
     *
     * @return true when the session ID affinity token is replaced
     */
    public boolean getSessionIdReplaceAffinityToken()
    {
    	return sessionIdReplaceAffinityToken;
    }

    public boolean isLogInvalidationExceptions()
    {
        return logInvalidationExceptions;
    }

    /**
     * Determine if strict compliant behavior for exceptions is enforced.
     *
     * @return true when strict compliant behavior for exceptions is enforced
     */
    public boolean isStrict()
    {
        return strict;
    }

    /**
     * Get the management thread session daemon priority.
     *
     * @return the management thread session daemon priority
     */
    public int getReaperPriority()
    {
        return reaperPriority;
    }

    /**
     * Get the management thread cycle in seconds.
     *
     * @return the management thread reaperCycleSeconds.
     */
    public int getReaperCycleSeconds()
    {
        return reaperCycleSeconds;
    }

    /**
     * Determine whether reaping is coordinated across the cluster.
     *
     * @return true when reaping is cluster coordinated
     */
    public boolean isReaperCheckCoordinated()
    {
        return reaperCheckCoordinated;
    }

    /**
     * Get the management thread check collection modulo (default is four).
     *
     * @return the management thread check collection modulo
     */
    public int getReaperCheckCollectionModulo()
    {
        return reaperCheckCollectionModulo;
    }

    /**
     * Determine whether reaper operations assume session locality.
     *
     * @return true if the reaper operations assume session locality
     */
    public boolean isReaperAssumeLocality()
    {
        return reaperAssumeLocality;
    }

    /**
     * Retrieve the shutdown delay seconds.
     *
     * @return the shutdown delay
     */
    public int getShutdownDelaySeconds()
    {
        return shutdownDelaySeconds;
    }

    /**
     * Determine lazy session access mode.
     *
     * @return the lazySessionAccess
     */
    public boolean isSessionLazyAccess()
    {
        return lazySessionAccess;
    }

    /**
     * Obtain the management cache name.
     *
     * @return the management cache name
     */
    public String getManagementCacheName()
    {
        return managementCacheName;
    }

    /**
     * True either when configured so or when ensureConsistent generated the name.
     */
    protected boolean isApplicationNameGenerated() {
        return applicationNameGenerated;
    }

    /**
     * Determine if configuration consistency across the cluster is required.
     *
     * @return true if configuration consistency across the cluster is required
     */
    public boolean isConfigurationConsistencyRequired() {
		return configurationConsistencyRequired;
	}

	/**
     * Get the reaper daemon max threads.
     *
     * @return reaper daemon max threads
     */
    public int getDaemonMaxThreads()
    {
        return daemonMaxThreads;
    }

    /**
     * Get the reaper daemon min threads.
     *
     * @return reaper daemon min threads
     */
    public int getDaemonMinThreads()
    {
        return daemonMinThreads;
    }

    /**
     * Determine if session reaping is performed in parallel.
     *
     * @return true if reaping operations be performed in parallel; false if sequentially
     */
    public boolean isReapingParallel()
    {
        return reaperParallel;
    }

    /**
     * Null for configurations built without the consistency check, such as the default
     * constructor.
     */
    @Override
    public String getHttpSessionCollectionClassName() {
        return httpSessionCollectionClassName;
    }

    /**
     * Determine if sticky session ownership is enabled.
     *
     * @return true when sticky session ownership is enabled
     */
    public boolean isOwnershipSticky()
    {
        return ownershipSticky;
    }

    /**
     * Get the ownership service name to be used when sticky is enabled.
     *
     * @return the ownership service name to be used when sticky is enabled
     */
    public String getOwnershipServiceName()
    {
        return ownershipServiceName;
    }

    /**
     * Get the name used for the clustered session cache.
     *
     * @return the name used for the clustered session cache
     */
    public String getSessionCacheName()
    {
        return sessionCacheName;
    }

    /**
     * Get the SessionDistributionController class name.
     *
     * @return the SessionDistributionController class name
     */
    public String getDistControllerClassName()
    {
        return distControllerClassName;
    }

    /**
     * Get the AttributeScopeController class name.
     *
     * @return the AttributeScopeController class name
     */
    public String getScopeControllerClassName()
    {
        return scopeControllerClassName;
    }

    /**
     * Obtain the local cache name for locally maintained session data.
     *
     * @return the local cache name for locally maintained session data
     */
    public String getLocalSessionCacheName()
    {
        return localSessionCacheName;
    }

    /**
     * Get the cache name used for local attribute storage.
     *
     * @return the cache name used for local attribute storage
     */
    public String getLocalAttributesCacheName()
    {
        return localAttributesCacheName;
    }

    /**
     * Get the flag to enable local attributes.
     *
     * @return true if local attributes are allowed
     */
    public boolean isAllowLocalAttributes()
    {
        return allowLocalAttributes;
    }

    /**
     * Get the flag to enable suspect attribute detection.
     *
     * @return true if suspect attribute detection is enabled
     */
    public boolean isEnableSuspectAttributes()
    {
        return enableSuspectAttributes;
    }

    /**
     * Get the flag to enable attribute listener optimization.
     *
     *
     * @return the flag to enable attribute listener optimization
     */
    public boolean isEnableAttributeListenerOptimization()
    {
        return enableAttributeListenerOptimization;
    }

    /**
     * Get the servlet specification max inactive seconds for the web
     * application.
     *
     * @return the servlet specification max inactive seconds for the web
     * application
     */
    public int getMaxInactiveSeconds()
    {
        return maxInactiveSeconds;
    }

    /**
     * Get the number of characters to use in generated sessionIDs.
     *
     * @return the number of characters to use in generated sessionIDs
     *
     */
    public int getSessionIdLength()
    {
        return sessionIdLength;
    }

    /**
     * Get the class name of the implementation used to create new session IDs.
     *
     * @return the class name of the implementation used to create new session IDs
     */
    public String getSessionIdGeneratorClassName()
    {
        return sessionIdGeneratorClassName;
    }

    /**
     * Get the class name of the cache delegator implementation.
     *
     * @return the class name of the cache delegator implementation
     */
    public String getCacheDelegatorClassName()
    {
        return cacheDelegatorClassName;
    }

    /**
     * Get the flag that indicates whether session locking is enforced.
     *
     * @return the flag that indicates whether session locking is enforced
     */
    public boolean isSessionLockingEnforced()
    {
        return sessionLocking;
    }

    /**
     * Get the flag to enable member locking.
     *
     * @return the flag to enable member locking
     */
    public boolean isMemberLockingEnforced()
    {
        return memberLocking;
    }

    /**
     * Get the flag to enable application locking.
     *
     * @return the flag to enable application locking
     */
    public boolean isAppLockingEnforced()
    {
        return appLocking;
    }

    /**
     * Get the flag to enable thread locking.
     *
     * @return the flag to enable thread locking
     */
    public boolean isThreadLockingEnforced()
    {
        return threadLocking;
    }

    /**
     * Get the timeout for acquiring session locks.
     *
     * @return the timeout for acquiring session locks
     */
    public int getLockTimeout()
    {
        // After a checked build this is never negative, since negative values become
        // Integer.MAX_VALUE.
        return getLockTimeout;
    }

    /**
     * Get the FilterFactory class name.
     *
     * @return the FilterFactory class name
     */
    public String getSessionExpiryFilterFactoryClassName()
	{
		return sessionExpiryFilterFactoryClassName;
	}

    /**
     * Get the overflow threshold.
     *
     * @return the overflow threshold.
     */
	public int getOverflowThreshold()
	{
	    // 1024 when filled from XML without the parameter; 0 for builders that never saw XML.
	    return overflowThreshold;
	}

    /**
     * Get the overflow cache name.
     *
     * @return the overflow cache name.
     */
    public String getOverflowCacheName()
    {
        // "session-overflow" when filled from XML without the parameter; "" for builders that
        // never saw XML.
        return overflowCacheName;
    }

    /**
     * Specify whether the threads holding a lock are logged.
     *
     * @return the flag indicating whether the threads holding a lock are logged
     */
    public boolean logThreadsHoldingLock()
    {
        return logThreadsHoldingLock;
    }

    /**
     * Get the Reaperdaemon queue size.
     *
     * @return the DaemonQueueSize used in daemon operations.
     */
	public int getDaemonQueueSize()
    {
        return daemonQueueSize;
    }

    /**
     * Get the log level.
     *
     * @return the log level.
     */
	public Level getLoggerLevel()
	{
		return loggerLevel;
	}

	/**
	 * Determine if Session Access Debug logging is enabled.
	 * @return true if Session Access Debug logging is enabled.
	 */
    public boolean isEnableSessionAccessDebugLogging()
    {
        return enableSessionAccessDebugLogging;
    }

    /**
     * Retrieve the logging filter for debugging session accesses.
     *
     * @return the logging filter for debugging session accesses.
     */
    public String getSessionAccessDebugLoggingFilter()
    {
        return sessionAccessDebugLoggingFilter;
    }

    /**
     * Retrieve the session reaping mechanism.
     *
     * @return the session reaping mechanism.
     */
    public String getSessionReapingMechanism()
    {
        // After a checked build this is always "Default" or "RemoteDelete".
        return sessionReapingMechanism;
    }

    /**
     * Return an XML element as a String using both the web param and its
     * analog Coherence system property.
     *
     * @param xml          XML to query
     * @param param        web param
     * @param defaultValue default value for the parameter
     *
     * @return String value
     */
    protected static String getStringValue(XmlElement xml, String param,
                                           String defaultValue)
    {
        // A system property, when set, overrides both the XML value and the default. An empty
        // property string still counts as set and is returned as "".
        String value = getStringValue(param);
        if (value != null) {
            return value;
        }
        return xml.getSafeElement(param).getString(defaultValue);
    }

    /**
     * Return a System parameter as a String by translating the
     * passed parameter using a <tt>replaceAll("-", ".")</tt> operation.
     *
     * @param param parameter name
     *
     * @return System parameter as a String
     */
    public static String getStringValue(String param)
    {
        // Hyphens map to dots. For example, "coherence-session-cookie-name" reads the system
        // property "coherence.session.cookie.name". Returns null when the property is unset.
        String propName = param.replaceAll("-", ".");
        return System.getProperty(propName);
    }

    @Override
    public String checkCompatible(ValidatingConfiguration configuration)
    {
        ConfigurationImpl that = (ConfigurationImpl) configuration;
        if (!(configuration instanceof ConfigurationImpl)) {
            throw new ClassCastException();
        }
        StringBuilder errs = new StringBuilder();
        // Only these six parameters must agree between session helper instances; differences in
        // any other field pass. The locking flags are compared after ensureConsistent has added
        // implied levels, so a "thread" mode on one node matches the explicit thread flag on
        // another. The class name is non-null only for configurations built with the consistency
        // check.
        if (!this.httpSessionCollectionClassName.equals(that.httpSessionCollectionClassName)) {
            errs.append("coherence-sessioncollection-class")
                    .append(" ");
        }
        if (this.appLocking != that.appLocking) {
            errs.append("coherence-session-app-locking")
                    .append(" ");
        }
        if (this.memberLocking != that.memberLocking) {
            errs.append("coherence-session-member-locking")
                    .append(" ");
        }
        if (this.sessionLocking != that.sessionLocking) {
            errs.append("coherence-session-locking")
                    .append(" ");
        }
        if (this.threadLocking != that.threadLocking) {
            errs.append("coherence-session-thread-locking")
                    .append(" ");
        }
        if (this.ownershipSticky != that.ownershipSticky) {
            errs.append("coherence-sticky-sessions")
                    .append(" ");
        }

        // Null means the configurations are compatible. Otherwise each differing parameter name is
        // followed by a space. For example, differing app and member locking yields the lead text,
        // then "coherence-session-app-locking coherence-session-member-locking " with a trailing
        // space.
        return (errs.length() == 0)
                ? null
                : errs.insert(0, INCONSISTENCY_LEAD).toString();
    }

    /**
     * Return an XML element as a boolean using both the web param and its
     * analog Coherence system property.
     *
     * @param xml          XML to query
     * @param param        web param
     * @param defaultValue default value for the parameter
     *
     * @return boolean value
     */
    protected static boolean getBooleanValue(XmlElement xml, String param,
                                             boolean defaultValue)
    {

        String value = getStringValue(param);
        if (value != null) {
            // Only "true", in any letter case, gives true. Any other set value, including "yes" or
            // "1", gives false rather than the default.
            return Boolean.valueOf(value);
        }
        return xml.getSafeElement(param).getBoolean(defaultValue);
    }

    /**
     * Return an XML element as an int using both the web param and its
     * analog Coherence system property.
     *
     * @param xml          XML to query
     * @param param        web param
     * @param defaultValue default value for the parameter
     *
     * @return int value
     */
    protected static int getIntValue(XmlElement xml, String param,
                                     int defaultValue)
    {
        String value = getStringValue(param);
        if (value != null) {
            // An unparsable property value such as "5s", or " 5" with a leading space, throws
            // NumberFormatException out of setXmlElement instead of falling back to the default.
            return Integer.parseInt(value);
        }
        return xml.getSafeElement(param).getInt(defaultValue);
    }


    /**
     * Auxiliary builder that initializes its properties from an {@link XmlElement}, potentially
     * overriding defaults and inferred values in the builder.
     */
    static class XmlElementBuilder extends Builder {

        /**
         * Starts from the Builder defaults with the consistency check enabled. setXmlElement then
         * layers property and XML values over whatever is already set.
         */
        XmlElementBuilder(ConfigurableCacheFactory ccf) {
            super(ccf);
        }

        /**
         * The order matters. The four locking flags are read before setSessionLockingMode, which
         * infers from them or overrides them. setAllowLocalAttributes precedes setDistController,
         * which substitutes HybridController when local attributes are already on. Each XML setter
         * passes the field's current value as its default, so anything set on the builder
         * beforehand survives when the parameter is absent. The logger level and overflow setters
         * are exceptions and use fixed defaults.
         */
        Builder setXmlElement(XmlElement xml) {
            setApplicationName(xml);
            setApplicationNameGenerated(xml);
            setCacheConfigurationPath(xml);
            setClusterOwned(xml);
            setContextClustered(xml);
            setSessionContextEnabled(xml);
            setMillisAsyncExitDelay(xml);
            setSessionIdCookieEnabled(xml);
            setSessionIdCookieName(xml);
            setSessionIdCookieDomain(xml);
            setSessionIdCookiePath(xml);
            setSessionIdCookieMaxAgeSeconds(xml);
            setSessionIdCookieSecure(xml);
            setSessionIdCookieHttpOnly(xml);
            setSessionIdEncodingEnabled(xml);
            setSessionIdEncodingName(xml);
            setUseDefaultSessionIdDecoding(xml);
            setUseDefaultSessionIdEncoding(xml);
            setStrict(xml);
            setReaperPriority(xml);
            setReaperCycleSeconds(xml);
            setReaperCheckCoordinated(xml);
            setReaperCheckCollectionModulo(xml);
            setReaperAssumeLocality(xml);
            setShutdownDelaySeconds(xml);
            setLazySessionAccess(xml);
            setManagementCache(xml);
            setReaperParallel(xml);

            setDaemonMaxThreads(xml);
            setDaemonMinThreads(xml);
            setDaemonQueueSize(xml);
            setLoggerLevel(xml);
            setConfigurationConsistencyRequired(xml);
            setHttpSessionCollectionClassName(xml);
            setSessionIdReplaceAffinityToken(xml);
            setSessionIdAffinityToken(xml);
            setSessionCache(xml);
            setLocalSessionCache(xml);
            setLocalAttributesCache(xml);
            setMaxInactiveSeconds(xml);
            setSessionIdLength(xml);
            setSessionIdGenerator(xml);
            setLogInvalidationExceptions(xml);
            setCacheDelegatorClassName(xml);
            setSessionLocking(xml);
            setMemberLocking(xml);
            setAppLocking(xml);
            setThreadLocking(xml);
            setSessionLockingMode(xml);
            setGetLockTimeout(xml);
            setLogThreadsHoldingLock(xml);
            setScopeController(xml);
            setOwnershipSticky(xml);
            setOwnershipServiceName(xml);
            setAllowLocalAttributes(xml);
            setDistController(xml);
            setEnableSuspectAttributes(xml);
            setEnableAttributeListenerOptimization(xml);
            setSessionExpiryFilterFactoryClassName(xml);
            setOverflowCacheName(xml);
            setOverflowThreshold(xml);
            setEnableSessionAccessDebugLogging(xml);
            setSessionAccessDebugLoggingFilter(xml);
            setSessionReapingMechanism(xml);
            return this;
        }

        public Builder setApplicationName(XmlElement xml) {
            // An empty name makes ensureConsistent generate one.
            return setApplicationName(getStringValue(xml,
                                        "coherence-application-name",
                                        applicationName));
        }

        public Builder setApplicationNameGenerated(XmlElement xml) {
            // A true value makes ensureConsistent apply the GlobalScopeController rules even when
            // a name is configured.
            return setApplicationNameGenerated(getBooleanValue(xml,
                                        "coherence-application-name-generated",
                                        applicationNameGenerated));
        }

        public Builder setCacheConfigurationPath(XmlElement xml) {
            return setCacheConfigurationPath(getStringValue(xml,
                    "coherence-cache-configuration-path",
                    cacheConfigurationPath));
        }

        public Builder setClusterOwned(XmlElement xml) {
            return setClusterOwned(getBooleanValue(xml,
                    "coherence-cluster-owned",
                    clusterOwned));
        }

        public Builder setContextClustered(XmlElement xml) {
            return setContextClustered(
                getBooleanValue(xml,
                    "coherence-servletcontext-clustered",
                    contextClustered));
        }

        public Builder setSessionContextEnabled(XmlElement xml) {
            return setSessionContextEnabled(getBooleanValue(xml,
                                    "coherence-enable-sessioncontext",
                                    sessionContextEnabled));
        }

        public Builder setMillisAsyncExitDelay(XmlElement xml) {
            // The parameter name differs from the field name; the matching system property is
            // coherence.contextless.session.retain.millis.
            return setMillisAsyncExitDelay(getIntValue(xml,
                    "coherence-contextless-session-retain-millis",
                    asyncExitDelayMillis));
        }

        public Builder setSessionIdCookieEnabled(XmlElement xml) {
            return setSessionIdCookieEnabled(getBooleanValue(xml,
                                        "coherence-session-cookies-enabled",
                                        sessionIdCookieEnabled));
        }

        public Builder setSessionIdCookieName(XmlElement xml) {
            return setSessionIdCookieName(getStringValue(xml,
                                        "coherence-session-cookie-name",
                                        sessionIdCookieName));
        }

        public Builder setSessionIdCookieDomain(XmlElement xml) {
            return setSessionIdCookieDomain(getStringValue(xml,
                    "coherence-session-cookie-domain",
                    sessionIdCookieDomain));
        }

        public Builder setSessionIdCookiePath(XmlElement xml) {
            return setSessionIdCookiePath(getStringValue(xml,
                    "coherence-session-cookie-path",
                    sessionIdCookiePath));
        }

        public Builder setSessionIdCookieMaxAgeSeconds(XmlElement xml) {
            return setSessionIdCookieMaxAgeSeconds(getIntValue(xml,
                    "coherence-session-cookie-max-age",
                    sessionIdCookieMaxAgeSeconds));
        }

        public Builder setSessionIdCookieSecure(XmlElement xml) {
            return setSessionIdCookieSecure(getBooleanValue(xml,
                    "coherence-session-cookie-secure",
                    sessionIdCookieSecure));
        }

        public Builder setSessionIdCookieHttpOnly(XmlElement xml) {
            return setSessionIdCookieHttpOnly(getBooleanValue(xml,
                                        "coherence-session-cookie-httponly",
                                        sessionIdCookieHttpOnly));
        }

        public Builder setSessionIdEncodingEnabled(XmlElement xml) {
            return setSessionIdEncodingEnabled(getBooleanValue(xml,
                                        "coherence-session-urlencode-enabled",
                                        sessionIdEncodingEnabled));
        }

        public Builder setSessionIdEncodingName(XmlElement xml) {
            return setSessionIdEncodingName(getStringValue(xml,
                                        "coherence-session-urlencode-name",
                                        sessionIdEncodingName));
        }

        public Builder setUseDefaultSessionIdDecoding(XmlElement xml) {
            return setUseDefaultSessionIdDecoding(getBooleanValue(xml,
                    "coherence-session-urldecode-bycontainer",
                    useDefaultSessionIdDecoding));
        }

        public Builder setUseDefaultSessionIdEncoding(XmlElement xml) {
            return setUseDefaultSessionIdEncoding(getBooleanValue(xml,
                    "coherence-session-urlencode-bycontainer",
                    useDefaultSessionIdEncoding));
        }

        public Builder setSessionIdAffinityToken(XmlElement xml) {
            return setSessionIdAffinityToken(getStringValue(xml,
                                        "coherence-session-affinity-token",
                                        sessionIdAffinityToken));
        }

        public Builder setSessionIdReplaceAffinityToken(XmlElement xml) {
            return setSessionIdReplaceAffinityToken(getBooleanValue(xml,
                                        "coherence-session-replace-affinity-token",
                                        sessionIdReplaceAffinityToken));
        }

        public Builder setStrict(XmlElement xml) {
            return setStrict(getBooleanValue(xml,
                                        "coherence-session-strict-spec",
                                        strict));
        }

        public Builder setReaperPriority(XmlElement xml) {
            return setReaperPriority(getIntValue(xml,
                                        "coherence-reaperdaemon-priority",
                                        reaperPriority));
        }

        public Builder setReaperCycleSeconds(XmlElement xml) {
            return setReaperCycleSeconds(getIntValue(xml,
                                        "coherence-reaperdaemon-cycle-seconds",
                                        reaperCycleSeconds));
        }

        public Builder setReaperCheckCoordinated(XmlElement xml) {
            return setReaperCheckCoordinated(getBooleanValue(xml,
                                        "coherence-reaperdaemon-cluster-coordinated",
                                        reaperCheckCoordinated));
        }

        public Builder setReaperCheckCollectionModulo(XmlElement xml) {
            return setReaperCheckCollectionModulo(getIntValue(xml,
                                        "coherence-reaperdaemon-sweep-modulo",
                                        reaperCheckCollectionModulo));
        }

        public Builder setReaperAssumeLocality(XmlElement xml) {
            return setReaperAssumeLocality(getBooleanValue(xml,
                                        "coherence-reaperdaemon-assume-locality",
                                        reaperAssumeLocality));
        }

        public Builder setShutdownDelaySeconds(XmlElement xml) {
            return setShutdownDelaySeconds(getIntValue(xml,
                                        "coherence-shutdown-delay-seconds",
                                        shutdownDelaySeconds));
        }

        public Builder setLazySessionAccess(XmlElement xml) {
            return setLazySessionAccess(getBooleanValue(xml,
                    "coherence-session-lazy-access",
                    lazySessionAccess));
        }

        public Builder setManagementCache(XmlElement xml) {
            return setManagementCache(getStringValue(xml,
                                        "coherence-session-management-cachename",
                                        managementCacheName));
        }

        public Builder setConfigurationConsistencyRequired(XmlElement xml) {
            return setConfigurationConsistencyRequired(getBooleanValue(xml,
                    "coherence-configuration-consistency",
                    configurationConsistencyRequired));
        }

        public Builder setHttpSessionCollectionClassName(XmlElement xml) {
            // A whitespace-only value is trimmed to null and then fails the required check in
            // ensureConsistent.
            return setHttpSessionCollectionClassName(getStringValue(xml,
                    "coherence-sessioncollection-class",
                    httpSessionCollectionClassName));
        }

        public Builder setDaemonMaxThreads(XmlElement xml) {
            return setDaemonMaxThreads(getIntValue(xml,
                                        "coherence-reaperdaemon-max-threads",
                                        daemonMaxThreads));
        }

        public Builder setDaemonMinThreads(XmlElement xml) {
            return setDaemonMinThreads(getIntValue(xml,
                                        "coherence-reaperdaemon-min-threads",
                                        daemonMinThreads));
        }

        public Builder setDaemonQueueSize(XmlElement xml) {
            return setDaemonQueueSize(getIntValue(xml,
                                        "coherence-reaperdaemon-queue-size",
                                        daemonQueueSize));
        }

        public Builder setLoggerLevel(XmlElement xml) {
            // Uses the fixed default "INFO" rather than the current field, so a level set earlier
            // on the builder is replaced when the parameter is absent. Level.parse accepts names
            // such as "FINE" or numbers such as "500" and throws IllegalArgumentException for
            // anything else.
            return setLoggerLevel(Level.parse(getStringValue(xml,
                                        "coherence-session-logger-level",
                                        "INFO")));
        }

        public Builder setReaperParallel(XmlElement xml) {
            return setReaperParallel(getBooleanValue(xml,
                                        "coherence-reaperdaemon-parallel",
                                        reaperParallel));
        }

        public Builder setSessionCache(XmlElement xml) {
            return setSessionCache(getStringValue(xml,
                                        "coherence-session-cachename",
                                        sessionCacheName));
        }

        public Builder setLocalSessionCache(XmlElement xml) {
            return setLocalSessionCache(getStringValue(xml,
                                        "coherence-local-session-cachename",
                                        localSessionCacheName));
        }

        public Builder setLocalAttributesCache(XmlElement xml) {
            return setLocalAttributesCache(getStringValue(xml,
                                        "coherence-local-attribute-cachename",
                                        localAttributesCacheName));
        }

        public Builder setMaxInactiveSeconds(XmlElement xml) {
            return setMaxInactiveSeconds(getIntValue(xml,
                                        "coherence-session-expire-seconds",
                                        maxInactiveSeconds));
        }

        public Builder setSessionIdLength(XmlElement xml) {
            return setSessionIdLength(getIntValue(xml,
                                        "coherence-session-id-length",
                                        sessionIdLength));
        }

        public Builder setCacheDelegatorClassName(XmlElement xml) {
            return setCacheDelegatorClassName(
                        getStringValue(xml,
                        "coherence-cache-delegator-class",
                        cacheDelegatorClassName));
        }

        public Builder setSessionIdGenerator(XmlElement xml) {
            return setSessionIdGenerator(getStringValue(xml,
                        "coherence-session-id-generator-class",
                        sessionIdGeneratorClassName));
        }

        public Builder setLogInvalidationExceptions(XmlElement xml) {
            return setLogInvalidationExceptions(getBooleanValue(xml,
                        "coherence-session-log-invalidation-exceptions",
                        logInvalidationExceptions));
        }

        public Builder setSessionLocking(XmlElement xml) {
            return setSessionLocking(getBooleanValue(xml,
                    "coherence-session-locking",
                    sessionLocking));
        }

        public Builder setMemberLocking(XmlElement xml) {
            return setMemberLocking(getBooleanValue(xml,
                    "coherence-session-member-locking",
                    memberLocking));
        }

        public Builder setAppLocking(XmlElement xml) {
            return setAppLocking(getBooleanValue(xml,
                    "coherence-session-app-locking",
                    appLocking));
        }

        public Builder setThreadLocking(XmlElement xml) {
            return setThreadLocking(getBooleanValue(xml,
                    "coherence-session-thread-locking",
                    threadLocking));
        }

        public Builder setGetLockTimeout(XmlElement xml) {
            return setGetLockTimeout(getIntValue(xml,
                    "coherence-session-get-lock-timeout",
                    getLockTimeout));
        }

        public Builder setLogThreadsHoldingLock(XmlElement xml) {
            return setLogThreadsHoldingLock(getBooleanValue(xml,
                    "coherence-session-log-threads-holding-lock",
                        logThreadsHoldingLock));
        }

        public Builder setDistController(XmlElement xml) {
            // The value is trimmed before the setter, so surrounding whitespace cannot defeat the
            // DistributedController comparison in ensureConsistent. The default passed here is
            // never null, because setDistController stores "" for null.
            return setDistController(getStringValue(xml,
                        "coherence-distributioncontroller-class",
                        distControllerClassName).trim());
        }

        public Builder setScopeController(XmlElement xml) {
            // The value is trimmed so surrounding whitespace cannot defeat the
            // GlobalScopeController comparison in ensureConsistent. The default is never null,
            // because setScopeController stores "" for null.
            return setScopeController(getStringValue(xml,
                        "coherence-scopecontroller-class",
                        scopeControllerClassName).trim());
        }

        public Builder setOwnershipSticky(XmlElement xml) {
            return setOwnershipSticky(getBooleanValue(xml,
                        "coherence-sticky-sessions",
                        ownershipSticky));
        }

        public Builder setOwnershipServiceName(XmlElement xml) {
            return setOwnershipServiceName(getStringValue(xml,
                        "coherence-ownership-service",
                        ownershipServiceName));
        }

        public Builder setAllowLocalAttributes(XmlElement xml) {
            return setAllowLocalAttributes(getBooleanValue(xml,
                    "coherence-preserve-attributes",
                        allowLocalAttributes));
        }

        public Builder setEnableSuspectAttributes(XmlElement xml) {
            return setEnableSuspectAttributes(getBooleanValue(xml,
                        "coherence-enable-suspect-attributes",
                        enableSuspectAttributes));
        }

        public Builder setEnableAttributeListenerOptimization(XmlElement xml) {
            return setEnableAttributeListenerOptimization(getBooleanValue(xml,
                        "coherence-enable-attribute-listener-optimization",
                        enableAttributeListenerOptimization));
        }

        public Builder setSessionExpiryFilterFactoryClassName(XmlElement xml) {
            return setSessionExpiryFilterFactoryClassName(getStringValue(xml,
                "coherence-session-expiry-filter-factory-class",
                sessionExpiryFilterFactoryClassName));
        }

        public Builder setSessionLockingMode(XmlElement xml) {
            // This runs after the four locking flag setters. The empty default triggers inference
            // from those flags.
            return setSessionLockingMode(getStringValue(xml,
                    "coherence-session-locking-mode",
                    sessionLockingMode
                ));
        }

        public Builder setOverflowCacheName(XmlElement xml) {
            // Uses a fixed default rather than the field. A builder filled from XML therefore
            // always gets "session-overflow" unless the parameter is set.
            return setOverflowCacheName(getStringValue(xml,
                "coherence-session-overflow-cachename",
                "session-overflow"));
        }

        public Builder setOverflowThreshold(XmlElement xml) {
            // Uses a fixed default rather than the field. A builder filled from XML therefore
            // always gets 1024 unless the parameter is set.
            return setOverflowThreshold(getIntValue(xml,
                "coherence-attribute-overflow-threshold",
                1024));
        }

        public Builder setEnableSessionAccessDebugLogging(XmlElement xml) {
            return setEnableSessionAccessDebugLogging(getBooleanValue(xml,
                        "coherence-session-enable-debug-logging",
                        enableSessionAccessDebugLogging));
        }

        public Builder setSessionAccessDebugLoggingFilter(XmlElement xml) {
            return setSessionAccessDebugLoggingFilter(getStringValue(xml,
                        "coherence-session-debug-logging-filter",
                        sessionAccessDebugLoggingFilter));
        }

        public Builder setSessionReapingMechanism(XmlElement xml) {
            return setSessionReapingMechanism(getStringValue(xml,
                    "coherence-session-reaping-mechanism",
                    sessionReapingMechanism));
        }
    }

    /**
     * Configuration Builder. All processing on fields should be done in the
     * builder operators.
     */
    static class Builder {

        protected String applicationName;
        protected int versionMajor, versionMinor;
        protected String cacheConfigurationPath;
        protected boolean clusterOwned;
        protected boolean contextClustered;
        protected boolean sessionContextEnabled;
        protected int asyncExitDelayMillis;
        protected int shutdownDelaySeconds;
        protected boolean sessionIdCookieEnabled;
        protected String sessionIdCookieName;
        protected String sessionIdCookieDomain;
        protected String sessionIdCookiePath;
        protected int sessionIdCookieMaxAgeSeconds;
        protected boolean sessionIdCookieSecure;
        protected boolean sessionIdCookieHttpOnly;
        protected boolean sessionIdEncodingEnabled;
        protected String sessionIdEncodingName;
        protected boolean useDefaultSessionIdDecoding;
        protected boolean useDefaultSessionIdEncoding;
        protected String sessionIdAffinityToken;
        protected boolean sessionIdReplaceAffinityToken;
        protected boolean strict;
        protected int reaperPriority;
        protected int reaperCycleSeconds;
        protected int reaperCheckCollectionModulo;
        protected boolean reaperCheckCoordinated;
        protected boolean lazySessionAccess;
        protected boolean reaperAssumeLocality;
        protected String managementCacheName;
        protected boolean applicationNameGenerated;
        protected int daemonMaxThreads;
        protected int daemonMinThreads;
        protected int daemonQueueSize;
        protected Level loggerLevel;
        protected boolean reaperParallel;
        protected boolean configurationConsistencyRequired;
        protected String httpSessionCollectionClassName;
        protected boolean ownershipSticky;
        protected String ownershipServiceName;
        protected String sessionCacheName;
        protected String distControllerClassName;
        protected String scopeControllerClassName;
        protected String localSessionCacheName;
        protected String localAttributesCacheName;
        protected boolean allowLocalAttributes;
        protected boolean enableSuspectAttributes;
        protected boolean enableAttributeListenerOptimization;
        protected int maxInactiveSeconds;
        protected int sessionIdLength;
        protected String sessionIdGeneratorClassName;
        protected String cacheDelegatorClassName;
        protected boolean logInvalidationExceptions;
        protected boolean sessionLocking;
        protected boolean memberLocking;
        protected boolean appLocking;
        protected boolean threadLocking;
        protected int getLockTimeout;
        protected boolean logThreadsHoldingLock;
        protected String sessionExpiryFilterFactoryClassName;
        protected boolean enableSessionAccessDebugLogging;
        protected String sessionLockingMode;
        protected String sessionAccessDebugLoggingFilter;
        protected String sessionReapingMechanism;

        // Non-build fields that are required to create build state.
        private final ConfigurableCacheFactory ccf;
        protected final boolean checkConsistent;
        /**
         * "" and 0 apply only to builders not filled from XML. XmlElementBuilder replaces them
         * with "session-overflow" and 1024 unless they are configured.
         */
        protected String overflowCacheName = "";
        protected int overflowThreshold;

        {
            // The instance initializer runs before either constructor body, so every builder,
            // including XmlElementBuilder, starts from these defaults. cacheConfigurationPath,
            // versionMajor and versionMinor are not set here and start as null and 0.
            applicationName = null;
            clusterOwned = false;
            contextClustered = false;
            sessionContextEnabled = false;
            // The default session retention is 200 milliseconds.
            asyncExitDelayMillis = 200;
            shutdownDelaySeconds = 0;
            sessionIdCookieEnabled = true;
            sessionIdCookieName = "JSESSIONID";
            sessionIdCookieDomain = null;
            sessionIdCookiePath = null;
            // -1 means no Max-Age, the same value setSessionIdCookieMaxAgeSeconds stores for
            // anything below 1.
            sessionIdCookieMaxAgeSeconds = -1;
            sessionIdCookieSecure = false;
            sessionIdCookieHttpOnly = false;
            sessionIdEncodingEnabled = false;
            sessionIdEncodingName = "jsessionid";
            useDefaultSessionIdDecoding = true;
            useDefaultSessionIdEncoding = false;
            sessionIdAffinityToken = null;
            sessionIdReplaceAffinityToken = false;
            strict = true;
            reaperPriority = 5;
            // 300 seconds is a five-minute reaper cycle.
            reaperCycleSeconds = 300;
            reaperCheckCollectionModulo = 4;
            reaperCheckCoordinated = false;
            lazySessionAccess = false;
            reaperAssumeLocality = true;
            managementCacheName = "session-management";
            applicationNameGenerated = false;
            daemonMaxThreads = 5;
            daemonMinThreads = 1;
            // ensureConsistent rejects queue sizes below 1.
            daemonQueueSize = Integer.MAX_VALUE;
            loggerLevel = Level.INFO;
            reaperParallel = false;
            configurationConsistencyRequired = false;
            // Left null so that ensureConsistent fails unless a collection class is configured.
            httpSessionCollectionClassName = null;
            ownershipSticky = false;
            ownershipServiceName = "SessionOwnership";
            sessionCacheName = "session-storage";
            // Empty controller names mean "not configured". An empty scope controller leads to
            // GlobalScopeController for unnamed applications, and an empty distribution controller
            // does not turn on local attributes.
            distControllerClassName = "";
            scopeControllerClassName = "";
            localSessionCacheName = "local-session-storage";
            localAttributesCacheName = "local-attribute-storage";
            allowLocalAttributes = false;
            enableSuspectAttributes = true;
            enableAttributeListenerOptimization = false;
            // 1800 seconds is 30 minutes of inactivity.
            maxInactiveSeconds = 1800;
            sessionIdLength = 12;
            sessionIdGeneratorClassName = RandomHttpSessionIdGenerator.class.getName();
            cacheDelegatorClassName = DefaultCacheDelegator.class.getName();
            logInvalidationExceptions = true;
            sessionLocking = false;
            memberLocking = false;
            appLocking = false;
            threadLocking = false;
            // A negative lock timeout becomes Integer.MAX_VALUE in ensureConsistent.
            getLockTimeout = 300;
            logThreadsHoldingLock = true;
            sessionExpiryFilterFactoryClassName = "";
            enableSessionAccessDebugLogging = false;
            // An empty locking mode tells setSessionLockingMode to infer the mode from the flags.
            sessionLockingMode = "";
            sessionAccessDebugLoggingFilter = "";
            // Only "Default" and "RemoteDelete" survive ensureConsistent.
            sessionReapingMechanism = "Default";
        }

        /**
         * Constructor.
         *
         * @param ccf to use to acquire the distributed cache when verifying consistent configuration.
         */
        public Builder(ConfigurableCacheFactory ccf) {
            this(ccf, true);
        }

        /**
         * checkConsistent decides whether build() runs ensureConsistent. Only the public
         * constructor sets it to true, and only ensureConsistent uses ccf.
         */
        private Builder(ConfigurableCacheFactory ccf, boolean checkConsistent) {
            this.ccf = ccf;
            this.checkConsistent = checkConsistent;
        }

        /**
         * Create a configuration bean given the specified field modifications.
         *
         * @return Configuration bean
         */
        public ConfigurationImpl build() {
            // ensureConsistent rewrites builder fields in place, so a second build() re-checks the
            // already adjusted values. Builders made with the private constructor and false skip
            // it. That path never touches the cache factory and leaves the collection class name
            // unchecked.
            if (checkConsistent) {
                ensureConsistent();
            }
            // The configuration copies the builder's current field values, so later setter calls
            // on the builder do not affect it.
            return new ConfigurationImpl(this);
        }

        /**
         * Finish parsing work, making default based on prior values of
         * fields (populated by the XML processor) or default values.
         */
        protected void ensureConsistent() {

            // required items
            if (httpSessionCollectionClassName == null) {
                // The collection class is the one required parameter. A whitespace-only value also
                // ends here because setHttpSessionCollectionClassName trims it to null.
                // checkCompatible relies on this field being non-null.
                throw new IllegalStateException("Missing required \""
                        + "coherence-sessioncollection-class"
                        + "\" context parameter");
            }

            // Detect when we are using coordinated reaping with Coherence*Extend and disable it.
            if (reaperCheckCoordinated && isExtend(managementCacheName)) {
                // isExtend runs only when coordinated reaping is on, so the management cache is
                // ensured through the cache factory only in that case.
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO,
                            "Coordinated reaping cannot be used with"
                            + " Coherence*Extend; switching to uncoordinated"
                            + " reaping");
                }
                // Reaping continues uncoordinated instead of failing startup.
                reaperCheckCoordinated = false;
            }

            // auto-generate an application name based upon a signature of a ClassLoader
            if (applicationName == null || applicationName.length() == 0) {
                // The flag is set before the scope-controller block below, which reads it. The
                // flag can also already be true from coherence-application-name-generated even
                // when a name was configured.
                applicationNameGenerated = true;
                // The name comes from the hash code of the class loader that loaded this builder's
                // class. For example, a hash of 305419896 gives "web-app-305419896", and a
                // negative hash gives a double hyphen, as in "web-app--42". Builders loaded by the
                // same loader always get the same name.
                applicationName = "web-app-"
                        + getClass().getClassLoader().hashCode();
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO,
                            "No name was configured for this web"
                            + " application. Generated web application name is:"
                            + " " + applicationName);
                }
            }

            // If the application name is not supplied, ensure we use a global scope controller
            if (applicationNameGenerated) {
                // The scope controller class name was not set and the application is not named.
                // We should use a GlobalScopeController.
                if (scopeControllerClassName == null
                        || scopeControllerClassName.length() == 0) {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO,
                                "Web application name and AttributeScopeController"
                                + " were not configured for this web application."
                                + " The GlobalScopeController will be automatically"
                                + " configured for this application.");
                    }
                    // An unnamed application with no configured scope controller falls back to the
                    // global scope. As the warning below states, other controllers may not share
                    // attribute state across containers when the name is generated.
                    scopeControllerClassName =
                            AbstractHttpSessionCollection.GlobalScopeController.class.getName();
                } else if (!scopeControllerClassName.equals(
                        AbstractHttpSessionCollection.GlobalScopeController.class.getName())) {
                    // The scope controller class name was set to something other than the GlobalScopeController.
                    // We should warn about partitioned session attributes in multiple applications.
                    if (LOGGER.isLoggable(Level.WARNING)) {
                        LOGGER.log(Level.WARNING,
                                "Configured AttributeScopeController: " +
                                scopeControllerClassName + " may not share" +
                                " session attribute state between the" +
                                " same web application on multiple web" +
                                " containers since the web application" +
                                " name was not configured.");
                    }
                }
            }

            // a non-default distribution controller implies local attributes
            if (distControllerClassName != null
                    && distControllerClassName.length() != 0
                    && !distControllerClassName.equals(
                    AbstractHttpSessionCollection.DistributedController.class.getName())
                    ) {
                // Only the flag changes here; distControllerClassName keeps the configured class.
                // setDistController substitutes HybridController only when local attributes were
                // already on before it ran.
                allowLocalAttributes = true;
            }

            // Resolve locking with appropriate levels of lock
            if (threadLocking && !appLocking) {
                // Locking levels are added from the most specific level down: thread implies app
                // (here), app implies member (next), and member implies session (after the Extend
                // step). With only thread locking set, thread, app, member and session locking all
                // end up on.
                LOGGER.log(Level.INFO,
                        "Thread locking was enabled, but App"
                        + " locking was  not enabled. Automatically enabling"
                        + " App locking.");
                appLocking = true;
            }

            // This must follow the thread-to-app step so that thread locking alone also reaches
            // member locking.
            if (appLocking && !memberLocking) {
                LOGGER.log(Level.INFO,
                        "App locking was enabled, but Member"
                        + " locking was  not enabled. Automatically enabling"
                        + " Member locking.");
                memberLocking = true;
            }

            // if member locking is enabled, and we are using Coherence*Extend, we cannot use session locks
            if (memberLocking && isExtend(sessionCacheName)) {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, "Session locking cannot be used"
                            + " with Coherence*Extend; session locking will be"
                            + " disabled.");
                }
                // This runs after the thread and app steps, so those requests are also cancelled
                // when the session cache is reached through Extend. isExtend is only evaluated
                // when member locking is on. Session locking keeps its configured value. For
                // example, thread locking alone over Extend ends with all four flags false.
                memberLocking = false;
                appLocking = false;
                threadLocking = false;
            }

            // This comes after the Extend step, so member locking cancelled there does not switch
            // session locking on.
            if (memberLocking && !sessionLocking) {
                LOGGER.log(Level.INFO,
                        "Member locking was enabled, but Session"
                        + " locking was  not enabled. Automatically enabling"
                        + " Session locking.");
                sessionLocking = true;
            }

            // a negative timeout means no practical limit
            if (getLockTimeout < 0) {
                // Only negative values are widened; zero stays zero. For example, -1 becomes
                // 2147483647.
                getLockTimeout = Integer.MAX_VALUE;
            }

            // validation of valid startup configurations
            if (ownershipSticky && !memberLocking) {
                // This check comes after the locking steps and the Extend step. Sticky sessions
                // therefore fail startup when the session cache is reached through Extend, or when
                // the locking mode is "none" or "optimistic".
                throw new IllegalArgumentException(
                        "Sticky session optimization requires member locking");
            }

            // only consider locality if there is local storage enabled
            if (reaperAssumeLocality) {
                // This ensures the session cache through the cache factory, so ccf must be
                // non-null whenever locality is assumed and the consistency check runs.
                CacheService service = getCacheService(sessionCacheName);
                // Caches on any other kind of service keep the locality assumption unchanged.
                if (service instanceof DistributedCacheService) {
                    // If we are using a distributed cache, but without local storage we must disable locality assumption
                    DistributedCacheService serviceDist =
                            (DistributedCacheService) service;
                    if (!serviceDist.isLocalStorageEnabled()) {
                        if (LOGGER.isLoggable(Level.WARNING)) {
                            LOGGER.log(Level.WARNING, "Session " +
                                    "management was configured to assume " +
                                    "locality via \"" +
                                    "coherence-reaperdaemon-assume-locality" +
                                    "\" but local storage is disabled; disabling \"" +
                                    "coherence-reaperdaemon-assume-locality" + "\".");
                        }
                        // Locality cannot be assumed when this member stores none of the session
                        // data.
                        reaperAssumeLocality = false;
                    }
                }
            }

            if (enableSessionAccessDebugLogging) {
                LOGGER.log(Level.INFO, "Session Access Debug Logging is Enabled");
            }

            // Validate Daemon Threading configuration
            if (daemonMaxThreads < daemonMinThreads) {
                // The checks stop at the first failure, testing max against min first. A minimum
                // of zero is accepted and only negative minimums are rejected, so a passing max is
                // never negative. The defaults (min 1, max 5, queue Integer.MAX_VALUE) pass.
                throw new IllegalArgumentException("Daemon max threads cannot"
                        + " be less than daemon min threads.");
            } else if (daemonMinThreads < 0) {
                throw new IllegalArgumentException("Daemon min threads must be"
                        + " a positive integer.");
            } else if (daemonQueueSize < 1) {
                throw new IllegalArgumentException("Daemon queue size must be"
                        + " greater than zero.");
            }

            // Validate the Session Reaping Mechanism
            if(!"Default".equals(sessionReapingMechanism) && !"RemoteDelete".equals(sessionReapingMechanism)) {
                // The comparison is exact and case-sensitive, so "remotedelete" or a null value is
                // also reset to "Default".
                LOGGER.log(Level.INFO, "Session Reaping Mechanism should be"
                        + " Default or RemoteDelete. Defaulting to Default.");
                sessionReapingMechanism = "Default";
            }
        }

        /**
         * Set the servlet context major version.
         *
         * @param nVersionMajor servlet context major version.
         *
         * @return this
         */
        public Builder setVersionMajor(int nVersionMajor) {
            this.versionMajor = nVersionMajor;
            return this;
        }

        /**
         * Set the servlet context minor version.
         *
         * @param nVersionMinor servlet context minor version
         *
         * @return this
         */
        public Builder setVersionMinor(int nVersionMinor) {
            this.versionMinor = nVersionMinor;
            return this;
        }

        /**
         * Set the application name.
         *
         * @param sApplication application name
         *
         * @return this
         */
        public Builder setApplicationName(String sApplication) {
            this.applicationName = sApplication;
            return this;
        }

        /**
         * Set the application name generated flag.
         *
         * @param fApplicationNameGenerated the application name generated flag
         *
         * @return this
         */
        public Builder setApplicationNameGenerated(boolean fApplicationNameGenerated) {
            this.applicationNameGenerated = fApplicationNameGenerated;
            return this;
        }

        /**
         * Set the cache configuration path.
         *
         * @param sCacheConfigurationPath cache configuration path
         *
         * @return this
         */
        public Builder setCacheConfigurationPath(String sCacheConfigurationPath) {
            if (sCacheConfigurationPath == null
                    || sCacheConfigurationPath.isEmpty()) {
                // A null or empty path falls back to "session-cache-config.xml". A whitespace-only
                // path is kept as given.
                this.cacheConfigurationPath = "session-cache-config.xml";
            } else {
                this.cacheConfigurationPath = sCacheConfigurationPath;
            }
            return this;
        }

        /**
         * Set the cluster owned flag.
         *
         * @param fClusterOwned cluster owned flag
         *
         * @return this
         */
        public Builder setClusterOwned(boolean fClusterOwned) {
            this.clusterOwned = fClusterOwned;
            return this;
        }

        /**
         * Set the context clustered flag.
         *
         * @param fContextClustered context clustered flag
         *
         * @return this
         */
        public Builder setContextClustered(boolean fContextClustered) {
            this.contextClustered = fContextClustered;
            return this;
        }

        /**
         * Set the HttpSessionContext support flag.
         *
         * @param fSessionContextEnabled HttpSessionContext support flag
         *
         * @return this
         */
        public Builder setSessionContextEnabled(boolean fSessionContextEnabled) {
            this.sessionContextEnabled = fSessionContextEnabled;
            return this;
        }

        /**
         * Set the millis exit delay for retaining a session at the
         * end of an asynchronous request chain.
         *
         * @param cMillisAsyncExitDelay asynchronous exit delay in millis
         *
         * @return this
         */
        public Builder setMillisAsyncExitDelay(int cMillisAsyncExitDelay) {
            this.asyncExitDelayMillis = cMillisAsyncExitDelay;
            return this;
        }

        /**
         * Set the flag to determine if session ID cookies are used.
         *
         * @param fSessionIdCookieEnabled session ID cookie support flag
         *
         * @return this
         */
        public Builder setSessionIdCookieEnabled(boolean fSessionIdCookieEnabled) {
            this.sessionIdCookieEnabled = fSessionIdCookieEnabled;
            return this;
        }

        /**
         * Set the name of the session token cookie.
         *
         * @param sSessionIdCookieName session ID cookie name
         *
         * @return this
         */
        public Builder setSessionIdCookieName(String sSessionIdCookieName) {
            sessionIdCookieName = sSessionIdCookieName;
            return this;
        }

        /**
         * Set the domain for which the cookie is valid.
         *
         * @param sCookieDomain cookie domain
         *
         * @return this
         */
        public Builder setSessionIdCookieDomain(String sCookieDomain) {
            // A blank domain is stored as null, meaning unset.
            this.sessionIdCookieDomain = trim(sCookieDomain);
            return this;
        }

        /**
         * Set the path for which the cookie is valid.
         *
         * @param sCookiePath cookie path
         *
         * @return this
         */
        public Builder setSessionIdCookiePath(String sCookiePath) {
            // A path of " /app " is stored as "/app", and "   " as null.
            this.sessionIdCookiePath = trim(sCookiePath);
            return this;
        }

        /**
         * Set the session ID cookie Max-Age in seconds. If this value is less
         * than one, it is stored as -1.
         *
         * @param cCookieMaxAgeSeconds max age in seconds or less than one to ignore
         *
         * @return this
         */
        public Builder setSessionIdCookieMaxAgeSeconds(int cCookieMaxAgeSeconds) {
            // Zero and all negative values collapse to -1, meaning no Max-Age. For example, 0
            // becomes -1 and 3600 stays 3600.
            if (cCookieMaxAgeSeconds < 1) {
                cCookieMaxAgeSeconds = -1;
            }
            this.sessionIdCookieMaxAgeSeconds = cCookieMaxAgeSeconds;
            return this;
        }

        /**
         * Set the flag to indicate if a <tt>Secure</tt> flag will be
         * present in session tokens.
         *
         * @param fSessionIdCookieSecure session ID cookie secure flag
         *
         * @return this
         */
        public Builder setSessionIdCookieSecure(boolean fSessionIdCookieSecure) {
            this.sessionIdCookieSecure = fSessionIdCookieSecure;
            return this;
        }

        /**
         * Set the flag to indicate if a HTTP-only flag will be
         * present in session tokens.
         *
         * @param fSessionIdCookieHttpOnly session ID cookie HTTP-only flag
         *
         * @return this
         */
        public Builder setSessionIdCookieHttpOnly(boolean fSessionIdCookieHttpOnly) {
        	sessionIdCookieHttpOnly = fSessionIdCookieHttpOnly;
            return this;
        }

        /**
         * Set the flag indicating whether URL session ID encoding is used.
         *
         * @param fSessionIdEncodingEnabled session ID encoding support flag
         *
         * @return this
         */
        public Builder setSessionIdEncodingEnabled(boolean fSessionIdEncodingEnabled) {
            this.sessionIdEncodingEnabled = fSessionIdEncodingEnabled;
            return this;
        }

        /**
         * Set the name used for the session token in encoded URLs.
         *
         * @param sSessionIdEncodingName session ID encoding name
         *
         * @return this
         */
        public Builder setSessionIdEncodingName(String sSessionIdEncodingName) {
            this.sessionIdEncodingName = sSessionIdEncodingName;
            return this;
        }

        /**
         * Set whether the container's session ID decoding is used.
         *
         * @param fUseDefaultSessionIdDecoding default session ID decoding flag
         *
         * @return this
         */
        public Builder setUseDefaultSessionIdDecoding(boolean fUseDefaultSessionIdDecoding) {
            this.useDefaultSessionIdDecoding = fUseDefaultSessionIdDecoding;
            return this;
        }

        /**
         * Set whether the container's session ID encoding is used.
         *
         * @param fUseDefaultSessionIdEncoding default session ID encoding flag
         *
         * @return this
         */
        public Builder setUseDefaultSessionIdEncoding(boolean fUseDefaultSessionIdEncoding) {
            this.useDefaultSessionIdEncoding = fUseDefaultSessionIdEncoding;
            return this;
        }

        /**
         * Set the session ID affinity token value.
         *
         * @param sSessionIdAffinityToken affinity token
         *
         * @return this
         */
        public Builder setSessionIdAffinityToken(String sSessionIdAffinityToken) {
            this.sessionIdAffinityToken = sSessionIdAffinityToken;
            return this;
        }

        /**
         * Set the flag indicating whether the session ID affinity token
         * is replaced.
         *
         * @param fSessionIdReplaceAffinityToken affinity token replacement flag
         *
         * @return this
         */
        public Builder setSessionIdReplaceAffinityToken(boolean fSessionIdReplaceAffinityToken) {
            this.sessionIdReplaceAffinityToken = fSessionIdReplaceAffinityToken;
            return this;
        }

        /**
         * Set the flag that indicates whether exceptions follow the strict
         * servlet specification rules.
         *
         * @param fStrict strict exception reporting flag
         *
         * @return this
         */
        public Builder setStrict(boolean fStrict) {
            this.strict = fStrict;
            return this;
        }

        /**
         * Set the management thread session daemon priority.
         *
         * @param nDaemonPriority session daemon priority
         *
         * @return this
         */
        public Builder setReaperPriority(int nDaemonPriority) {
            this.reaperPriority = nDaemonPriority;
            return this;
        }

        /**
         * Set the management thread reaperCycleSeconds in seconds.
         *
         * @param cDaemonCycleSeconds reaperCycleSeconds in seconds
         *
         * @return this
         */
        public Builder setReaperCycleSeconds(int cDaemonCycleSeconds) {
            this.reaperCycleSeconds = cDaemonCycleSeconds;
            return this;
        }

        /**
         * Set the cluster coordinated reaping flag.
         *
         * @param fDaemonCheckCoordinated cluster coordinated flag
         *
         * @return this
         */
        public Builder setReaperCheckCoordinated(boolean fDaemonCheckCoordinated) {
            this.reaperCheckCoordinated = fDaemonCheckCoordinated;
            return this;
        }

        /**
         * Set the reaper check collection modulo.
         *
         * @param cDaemonCheckCollectionModulo scaling modulo
         *
         * @return this
         */
        public Builder setReaperCheckCollectionModulo(int cDaemonCheckCollectionModulo) {
            this.reaperCheckCollectionModulo = cDaemonCheckCollectionModulo;
            return this;
        }

        /**
         * Set the reaper assume locality flag.
         *
         * @param fDaemonAssumeLocality the reaper assume locality flag
         *
         * @return this
         */
        public Builder setReaperAssumeLocality(boolean fDaemonAssumeLocality) {
            this.reaperAssumeLocality = fDaemonAssumeLocality;
            return this;
        }

        /**
         * Set the shutdown delay seconds.
         *
         * @param cShutdownDelaySeconds the shutdown delay seconds.
         *
         * @return this
         */
        public Builder setShutdownDelaySeconds(int cShutdownDelaySeconds) {
            this.shutdownDelaySeconds = cShutdownDelaySeconds;
            return this;
        }

        /**
         * Set the lazy session access flag.
         *
         * @param fLazySessionAccess lazy session access flag.
         *
         * @return this
         */
        public Builder setLazySessionAccess(boolean fLazySessionAccess) {
            this.lazySessionAccess = fLazySessionAccess;
            return this;
        }

        /**
         * Set the management cache name.
         *
         * @param sManagementCache management cache name
         *
         * @return this
         */
        public Builder setManagementCache(String sManagementCache) {
            this.managementCacheName = sManagementCache;
            return this;
        }

        /**
         * Set the maximum number of threads in the daemon pool.
         *
         * @param daemonMaxThreads the daemonMaxThreads to set
         *
         * @return this
         */
        public Builder setDaemonMaxThreads(int daemonMaxThreads) {
            this.daemonMaxThreads = daemonMaxThreads;
            return this;
        }

        /**
         * Set the minimum number of threads in the daemon pool.
         *
         * @param daemonMinThreads the daemonMinThreads to set
         *
         * @return this
         */
        public Builder setDaemonMinThreads(int daemonMinThreads) {
            this.daemonMinThreads = daemonMinThreads;
            return this;
        }

        /**
         * Set the Reaperdaemon queue size.
         *
         * @param daemonQueueSize the DaemonQueueSize
         * @return this
         */
        public Builder setDaemonQueueSize(int daemonQueueSize) {
            this.daemonQueueSize = daemonQueueSize;
            return this;
        }

        /**
         * Set the logger level.
         *
         * @param loggerLevel the log level
         * @return this
         */
        public Builder setLoggerLevel(Level loggerLevel) {
            this.loggerLevel = loggerLevel;
            return this;
        }

        /**
         * Set the session reaper's ability to run in parallel.
         *
         * @param reaperParallel the flag to set for reaping in parallel.
         *
         * @return this
         */
        public Builder setReaperParallel(boolean reaperParallel) {
            this.reaperParallel = reaperParallel;
            return this;
        }

        /**
         * Set the flag requiring consistent configuration across cluster
         * members.
         *
         * @param configurationConsistencyRequired flag that ensures uniform configurations.
         *
         * @return this
         */
        public Builder setConfigurationConsistencyRequired(boolean configurationConsistencyRequired) {
            this.configurationConsistencyRequired =
                    configurationConsistencyRequired;
            return this;

        }

        /**
         * Set the name of the HttpSessionCollection implementation class.
         *
         * @param httpSessionCollectionClassName name used to locate the HttpSessionCollection extension.
         *
         * @return this
         */
        public Builder setHttpSessionCollectionClassName(String httpSessionCollectionClassName) {
            // A blank class name is trimmed to null, so it fails the required check in
            // ensureConsistent.
            this.httpSessionCollectionClassName = trim(httpSessionCollectionClassName);
            return this;
        }


        /**
         * Set the name used for the clustered session cache.
         *
         * @param sSessionCache name in the dialect supported by
         *                      ConfigurableCacheFactory.ensureCache(String)
         *
         * @return this
         */
        public Builder setSessionCache(String sSessionCache) {
            this.sessionCacheName = sSessionCache;
            return this;
        }

        /**
         * Set the name used for the local session cache.
         *
         * @param sLocalSessionCache name in the dialect supported by
         *                           ConfigurableCacheFactory.ensureCache(String)
         *
         * @return this
         */
        public Builder setLocalSessionCache(String sLocalSessionCache) {
            this.localSessionCacheName = sLocalSessionCache;
            return this;
        }

        /**
         * Set the name used for the local attributes cache.
         *
         * @param sLocalAttributesCache name in the dialect supported by
         *                              ConfigurableCacheFactory.ensureCache(String)
         *
         * @return this
         */
        public Builder setLocalAttributesCache(String sLocalAttributesCache) {
            this.localAttributesCacheName = sLocalAttributesCache;
            return this;
        }

        /**
         * Set the servlet inactive seconds.
         *
         * @param cMaxInactiveSeconds servlet inactive seconds
         *
         * @return this
         */
        public Builder setMaxInactiveSeconds(int cMaxInactiveSeconds) {
            this.maxInactiveSeconds = cMaxInactiveSeconds;
            return this;
        }

        /**
         * Set the number of characters to use in generated sessionIDs.
         *
         * @param cchSessionId number of characters to use in generated sessionIDs
         *
         * @return this
         */
        public Builder setSessionIdLength(int cchSessionId) {
            this.sessionIdLength = cchSessionId;
            return this;
        }

        /**
         * Set the name of the CacheDelegator implementation class.
         *
         * @param sCacheDelegatorClassName name used to locate the CacheDelegator extension
         *
         * @return this
         */
        public Builder setCacheDelegatorClassName(String sCacheDelegatorClassName) {
            this.cacheDelegatorClassName = sCacheDelegatorClassName;
            return this;
        }

        /**
         * Set the class name of the implementation used to create new session IDs.
         *
         * @param sSessionIdGenerator name used to locate the HttpSessionIdGenerator extension
         *
         * @return this
         */
        public Builder setSessionIdGenerator(String sSessionIdGenerator) {
            this.sessionIdGeneratorClassName = sSessionIdGenerator;
            return this;
        }

        /**
         * Set the log invalidation exceptions flag.
         *
         * @param fLogExceptions log invalidation exceptions flag
         *
         * @return this
         */
        public Builder setLogInvalidationExceptions(boolean fLogExceptions) {
            this.logInvalidationExceptions = fLogExceptions;
            return this;
        }

        /**
         * Set the flag that indicates whether session locking is enforced.
         *
         * @param fSessionLocking session locking enforcement flag
         *
         * @return this
         */
        public Builder setSessionLocking(boolean fSessionLocking) {
            this.sessionLocking = fSessionLocking;
            return this;
        }

        /**
         * Set the flag indicating whether member locking is enforced.
         *
         * @param fMemberLocking member locking enforcement flag
         *
         * @return this
         */
        public Builder setMemberLocking(boolean fMemberLocking) {
            this.memberLocking = fMemberLocking;
            return this;
        }

        /**
         * Set the flag indicating whether application locking is enforced.
         *
         * @param fAppLocking flag indicating whether application locking is enforced
         *
         * @return this
         */
        public Builder setAppLocking(boolean fAppLocking) {
            this.appLocking = fAppLocking;
            return this;
        }

        /**
         * Set the flag indicating whether thread locking is enforced.
         *
         * @param fThreadLocking flag indicating whether thread locking is enforced
         *
         * @return this
         */
        public Builder setThreadLocking(boolean fThreadLocking) {
            this.threadLocking = fThreadLocking;
            return this;
        }

        /**
         * Set the timeout for acquiring session locks.
         *
         * @param cGetLockTimeout the timeout for acquiring session locks
         *
         * @return this
         */
        public Builder setGetLockTimeout(int cGetLockTimeout) {
            this.getLockTimeout = cGetLockTimeout;
            return this;
        }

        /**
         * Set the flag indicating whether the threads holding a lock are
         * logged.
         *
         * @param fLogThreadsHoldingLock flag indicating whether the threads
         *                        holding a lock are logged
         *
         * @return this
         */
        public Builder setLogThreadsHoldingLock(boolean fLogThreadsHoldingLock) {
            this.logThreadsHoldingLock = fLogThreadsHoldingLock;
            return this;
        }

        /**
         * Set the name of the SessionDistributionController class. When local
         * attributes are allowed, the HybridController is used.
         *
         * @param sDistController controller name
         *
         * @return this
         */
        public Builder setDistController(String sDistController) {
            // Local attributes take precedence over the argument. When the flag is already on, the
            // argument is ignored and HybridController is stored. Turning the flag on later in
            // ensureConsistent does not come back here. Null becomes "" so the constructor's
            // assertion holds.
            if (allowLocalAttributes) {
                this.distControllerClassName =
                        AbstractHttpSessionCollection.HybridController.class.getName();
            } else if (sDistController == null) {
                distControllerClassName = "";
            } else {
                distControllerClassName = sDistController;
            }
            return this;
        }

        /**
         * Set the name of the AttributeScopeController class.
         *
         * @param sScopeController controller name
         *
         * @return this
         */
        public Builder setScopeController(String sScopeController) {
            // Null becomes "", so the constructor's assertion holds and ensureConsistent treats
            // the controller as unset.
            if (sScopeController == null) {
                scopeControllerClassName = "";
            } else {
                scopeControllerClassName = sScopeController;
            }
            return this;
        }

        /**
         * Set the sticky session ownership flag.
         *
         * @param fOwnershipSticky flag to enable sticky optimization
         *
         * @return this
         */
        public Builder setOwnershipSticky(boolean fOwnershipSticky) {
            this.ownershipSticky = fOwnershipSticky;
            return this;
        }

        /**
         * Set the ownership service name to be used.
         *
         * @param sOwnershipService ownership service name
         *
         * @return this
         */
        public Builder setOwnershipServiceName(String sOwnershipService) {
            this.ownershipServiceName = sOwnershipService;
            return this;
        }

        /**
         * Set the flag to enable storage of attributes in the local storage
         * cache.
         *
         * @param fAllowLocalAttributes flag to enable storage of attributes in the local storage cache
         *
         * @return this
         */
        public Builder setAllowLocalAttributes(boolean fAllowLocalAttributes) {
            this.allowLocalAttributes = fAllowLocalAttributes;
            return this;
        }

        /**
         * Set the flag to enable suspect attribute detection.
         *
         * @param fEnableSuspectAttributes enable suspect attribute detection.
         *
         * @return this
         */
        public Builder setEnableSuspectAttributes(boolean fEnableSuspectAttributes) {
            this.enableSuspectAttributes = fEnableSuspectAttributes;
            return this;
        }

        /**
         * Set the flag to enable attribute listener optimization.
         *
         * @param flag the flag to enable attribute listener optimization.
         *
         * @return this
         */
        public Builder setEnableAttributeListenerOptimization(boolean flag) {
            this.enableAttributeListenerOptimization = flag;
            return this;
        }

        /**
         * Set the FilterFactory class name.
         *
         * @param name the FilterFactory class name.
         *
         * @return this
         */
        public Builder setSessionExpiryFilterFactoryClassName(String name)
        {
            this.sessionExpiryFilterFactoryClassName = name;
            return this;
        }

        /**
         * @param sMode the locking mode to set
         */
        public Builder setSessionLockingMode(String sMode) {
            // The mode is lower-cased and trimmed before matching, so "Thread" and " member " are
            // both accepted. A null argument throws NullPointerException here, before any flag
            // changes.
            sessionLockingMode = sMode.toLowerCase().trim();
            // An empty mode keeps the four separate locking flags and derives the mode name from
            // them. Any other mode discards those flags and rebuilds them from the mode.
            // setXmlElement reads the four flags before the mode, so an explicit
            // coherence-session-locking-mode always wins over the individual locking parameters.
            if (sMode.isEmpty()) {
                // If no locking mode is explicitly set, infer the mode from the independent locking flags.
                if (sessionLocking && !memberLocking) {
                    sessionLockingMode = "optimistic";
                } else if (memberLocking && !appLocking) {
                    sessionLockingMode = "member";
                } else if (appLocking && !threadLocking) {
                    sessionLockingMode = "app";
                } else if (threadLocking) {
                    sessionLockingMode = "thread";
                } else {
                    sessionLockingMode = "none";
                }
            } else {
                // All four flags are cleared first, so a mode never keeps a flag left over from an
                // earlier setter call or XML parameter.
                memberLocking = false;
                appLocking = false;
                threadLocking = false;
                sessionLocking = false;

                // Set the locking mode control parameters
                if (sessionLockingMode.equals("optimistic")) {
                    sessionLocking = true;
                } else if (sessionLockingMode.equals("member")) {
                    memberLocking = true;
                } else if (sessionLockingMode.equals("app")) {
                    memberLocking = true;
                    appLocking = true;
                } else if (sessionLockingMode.equals("thread")) {
                    memberLocking = true;
                    appLocking = true;
                    threadLocking = true;
                } else if (!sessionLockingMode.equals("none")){
                    // An unknown mode fails the whole configuration. The message shows the
                    // argument as passed, not the lower-cased and trimmed form.
                    throw new RuntimeException("SessionLockingMode Configuration Error, Mode="+sMode+" valid modes are 'none', 'optimistic', 'member', 'app' and 'thread'.");
                }
            }
            return this;
        }

        /**
         * Set the overflow cache name.
         *
         * @param cacheName the cache name to use for overflow storage.
         *
         * @return this
         */
        public Builder setOverflowCacheName(String cacheName) {
            this.overflowCacheName = cacheName;
            return this;
        }

        /**
         * Set the threshold for starting overflows.
         *
         * @param threshold the overflow threshold.
         *
         * @return this
         */
        public Builder setOverflowThreshold(int threshold) {
            this.overflowThreshold = threshold;
            return this;
        }

        /**
         * Set the flag indicating whether session access needs to be
         * logged for debugging purposes.
         *
         * @param flag flag indicating whether session access needs to be
         * logged for debugging purposes.
         *
         * @return this
         */
        public Builder setEnableSessionAccessDebugLogging(boolean flag) {
            this.enableSessionAccessDebugLogging = flag;
            return this;
        }

        /**
         * Set the logging filter for debugging session accesses.
         *
         * @param filter the logging filter for debugging session accesses.
         *
         * @return this
         */
        public Builder setSessionAccessDebugLoggingFilter(String filter) {
            this.sessionAccessDebugLoggingFilter = filter;
            return this;
        }

        /**
         * Set the session reaping mechanism.
         *
         * @param mechanism the session reaping mechanism.
         *
         * @return this
         */
        public Builder setSessionReapingMechanism(String mechanism) {
            this.sessionReapingMechanism = mechanism;
            return this;
        }

        private String trim(String string) {
            // Null stays null, and blank strings become null, so callers see "unset" rather than
            // an empty value.
            if (string != null) {
                string = string.trim();
                if (string.length() == 0) {
                    string = null;
                }
            }
            return string;
        }
        
        private boolean isExtend(String cacheName) {
            // Extend is recognized by the "RemoteCache" service type of the named cache. The cache
            // is ensured through the factory to find its service.
            return "RemoteCache".equals(
                    getCacheService(cacheName).getInfo().getServiceType());
        }
        
        private CacheService getCacheService(String cacheName) {
            // Caches are ensured with SessionHelper's class loader. ccf must be non-null here;
            // this path is reached only from ensureConsistent.
            ClassLoader cl = SessionHelper.class.getClassLoader();
            NamedCache cache = ccf.ensureCache(cacheName, cl);
            return cache.getCacheService();
        }
    }
}
