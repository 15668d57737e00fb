/*
 * Declares the settings a session collection reads: cache, service and pluggable class names,
 * ownership and locking flags, expiry and id-length values, and debug logging options. Only
 * getters are declared, so all values come from the implementing class, which also takes on the
 * members of ValidatingConfiguration.
 */
package com.tangosol.coherence.servlet;

/**
* A HttpSessionCollectionConfiguration represents an SPI for getting
* configuration information for an HttpSessionCollection.
 */
interface HttpSessionCollectionConfiguration
        extends ValidatingConfiguration
    {
    // ----- attributes -----------------------------------------------------

    String getApplicationName();

    boolean isLogInvalidationExceptions();

    boolean isStrict();

    boolean isOwnershipSticky();

    boolean logThreadsHoldingLock();

    String getOwnershipServiceName();

    String getSessionCacheName();

    /**
     * This getter and the other ClassName getters return only a class name; loading and
     * instantiating that class is left to the caller.
     */
    String getDistControllerClassName();

    String getScopeControllerClassName();

    String getLocalSessionCacheName();

    String getLocalAttributesCacheName();

    boolean isAllowLocalAttributes();

    boolean isEnableSuspectAttributes();

    boolean isEnableAttributeListenerOptimization();

    int getMaxInactiveSeconds();

    int getSessionIdLength();

    String getSessionIdGeneratorClassName();

    String getCacheDelegatorClassName();

    boolean isSessionLockingEnforced();

    boolean isMemberLockingEnforced();

    boolean isAppLockingEnforced();

    boolean isThreadLockingEnforced();

    int getLockTimeout();

    boolean isReaperAssumeLocality();

    String getSessionExpiryFilterFactoryClassName();

    boolean isEnableSessionAccessDebugLogging();

    String getSessionAccessDebugLoggingFilter();

    String getCacheConfigurationPath();
    }
