package com.tangosol.coherence.servlet;

import java.util.logging.Level;

/**
 * The settings of a {@link SessionHelper}: the Coherence*Web configuration
 * that the session helper reads, as built by {@link ConfigurationImpl}.
 */
public interface SessionHelperConfiguration
        extends ValidatingConfiguration
    {
    String getApplicationName();
    int getAsyncExitDelayMillis();
    int getDaemonMaxThreads();
    int getDaemonMinThreads();
    int getDaemonQueueSize();
    String getHttpSessionCollectionClassName();
    Level getLoggerLevel();
    String getManagementCacheName();
    int getReaperCheckCollectionModulo();
    int getReaperCycleSeconds();
    int getReaperPriority();
    int getServletContextVersionMajor();
    int getServletContextVersionMinor();
    String getSessionIdAffinityToken();
    String getSessionIdCookieDomain();
    int getSessionIdCookieMaxAgeSeconds();
    String getSessionIdCookieName();
    String getSessionIdCookiePath();
    String getSessionIdEncodingName();
    boolean getSessionIdReplaceAffinityToken();
    String getSessionReapingMechanism();
    int getShutdownDelaySeconds();
    boolean isClusterOwned();
    boolean isConfigurationConsistencyRequired();
    boolean isReaperAssumeLocality();
    boolean isReaperCheckCoordinated();
    boolean isReapingParallel();
    boolean isServletContextClustered();
    boolean isSessionContextEnabled();
    boolean isSessionIdCookieEnabled();
    boolean isSessionIdCookieHttpOnly();
    boolean isSessionIdCookieSecure();
    boolean isSessionIdEncodingEnabled();
    boolean isSessionLazyAccess();
    boolean isStrict();
    boolean isUseDefaultSessionIdDecoding();
    boolean isUseDefaultSessionIdEncoding();
    }
