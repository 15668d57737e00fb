package com.tangosol.coherence.servlet.management;

import java.util.Date;

/**
* The HttpSessionManagerMBean interface used by <tt>SessionHelper</tt> objects.
*/
public interface HttpSessionManagerMBean
    {
    /**
    * The MBean object type used to cache and retrieve the MBean
    */
    public static final String OBJECT_TYPE = "type=HttpSessionManager";

    /**
     * get the average duration of time a session reaper job spends
     * queued, waiting on a web apps work manager to dispatch.
     *
     * @return the average duration in millis
     */
    public long getAverageReapQueueWaitDuration();

    /**
     * get the average duration of time a session reaper job spends
     * reaping.
     *
     * @return the average duration in millis
     */
    public long getAverageReapDuration();

    /**
     * get the average number of sessions reaped by a session reaper job.
     *
     * @return the average number of sessions reaped
     */
    public long getAverageReapedSessions();

    /**
     * Return the name of the HttpSessionCollection (model) class used
     * by the underlying SessionHelper.
     *
     * @return the class name of the HttpSessionCollection
     */
    public String getCollectionClassName();

    /**
     * Return the name of the SessionHelperFactory class used by the
     * underlying SessionHelper.
     *
     * @return the SessionHelperFactory class name
     */
    public String getFactoryClassName();

    /**
     * get the duration of the last reap cycle.
     *
     * @return the duration in millis
     */
    public long getLastReapDuration();

    /**
     * get the duration of the last reap's queue wait time.
     *
     * @return the duration in millis
     */
    public long getLastReapQueueWaitDuration();

    /**
     * get the time of the last reap cycle.
     *
     * @return the last reap date, or null if there is none
     */
    public Date getLastReapCycle();

    /**
     * Return the name of the LocalCache used for local attributes.
     *
     * @return the cache name
     */
    public String getLocalAttributeCacheName();

    /**
     * Return the total number of attributes held in the local attributes
     * cache.
     *
     * @return the count
     */
    public int getLocalAttributeCount();

    /**
     * Return the name of the LocalCache used for local sessions.
     *
     * @return the cache name
     */
    public String getLocalSessionCacheName();

    /**
     * Return the number of elements in the local session cache.
     *
     * @return the count
     */
    public int getLocalSessionCount();

    /**
     * get the maximum number of sessions reaped by a session reaper job.
     *
     * @return the maximum number of sessions reaped
     */
    public long getMaxReapedSessions();

    /**
     * get the maximum duration of time a session reaper job spends
     * reaping.
     *
     * @return the maximum duration in millis
     */
    public long getMaxReapDuration();

    /**
     * get the maximum duration of time a session reaper job spends
     * queued, waiting on a web apps work manager to dispatch.
     *
     * @return the maximum duration in millis
     */
    public long getMaxReapQueueWaitDuration();

    /**
     * get the time of the next scheduled reap cycle.
     *
     * @return the next reap date, or null if there is none
     */
    public Date getNextReapCycle();

    /**
     * Return the average serialized size of the overflow attributes
     * that have been handled by this server.
     *
     * @return the average size in bytes
     */
    public int getOverflowAverageSize();

    /**
     * Return the name of the NamedCache used for "overflow" session
     * attributes.
     *
     * @return the cache name
     */
    public String getOverflowCacheName();

    /**
     * Return the maximum serialized size of the overflow attributes
     * that were updated by this server.
     *
     * @return the maximum size in bytes
     */
    public int getOverflowMaxSize();

    /**
     * Get the serialized size threshold (in bytes) beyond which the
     * session attributes are split into a separate cache.
     *
     * @return the size threshold in bytes
     */
    public int getOverflowThreshold();

    /**
     * Return the number of times the overflow attributes have been
     * udpated by this server.
     *
     * @return the number of updates on this server
     */
    public int getOverflowUpdates();

    /**
     * get the number of sessions reaped by any session reaper job.
     *
     * @return the number of sessions reaped
     */
    public long getReapedSessions();

    /**
     * get the accumlated total of sessions reaped by all session reaper jobs.
     *
     * @return the accumulated total
     */
    public long getReapedSessionsTotal();

    /**
     * Return the average amount of time that a session exists for this
     * collection.
     *
     * @return the average session lifetime in millis
     */
    public int getSessionAverageLifetime();

    /**
     * Return the average serialized size of the sessions that have been
     * handled by this server.
     *
     * @return the average size in bytes
     */
    public int getSessionAverageSize();

    /**
     * Return the name of the NamedCache used to store session models.
     *
     * @return the cache name
     */
    public String getSessionCacheName();

    /**
     * Return the length of session identifiers.
     *
     * @return the length of session ids
     */
    public int getSessionIdLength();

    /**
     * Return the maximum serialized size of the sessions that were
     * updated by this server.
     *
     * @return the maximum size in bytes
     */
    public int getSessionMaxSize();

    /**
     * Return the minimum serialized size of the sessions that were
     * updated by this server.
     *
     * @return the minimum size in bytes
     */
    public int getSessionMinSize();

    /**
     * Return the number of "sticky" sessions, in other words, the
     * number of sessions are being accessed by this server through
     * this collection (model).
     *
     * @return the number of "sticky" sessions
     */
    public int getSessionStickyCount();

    /**
     * Return the default session timeout for HttpSessions
     * managed by this object.
     *
     * @return the default session timeout
     *
     * @see javax.servlet.http.HttpSession#getMaxInactiveInterval()
     */
    public int getSessionTimeout();

    /**
     * Return the number of times the session attributes have been
     * updated by this server.
     *
     * @return the number of updates on this server
     */
    public int getSessionUpdates();

    /**
     * Return the name of the NamedCache used to store the ServletContext
     * attributes.
     *
     * @return the ServletContext attributes cache name
     */
    public String getServletContextCacheName();

    /**
     * Return the name of the ServletContext.
     *
     * @return the name of the ServletContext
     */
    public String getServletContextName();

    /**
     * Reset the overflow, the session and the reaper statistics.
     */
    public void resetStatistics();

    /**
     * Clear all the configuration information stored in the underlying
     * caches for the related web application.
     */
    public void clearStoredConfiguration();
    }
