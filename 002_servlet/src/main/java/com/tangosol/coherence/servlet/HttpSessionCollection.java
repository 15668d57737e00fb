package com.tangosol.coherence.servlet;

import com.tangosol.io.Serializer;

import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

/**
* A HttpSessionCollection represents an SPI that defines the HTTP session
* store ({@link HttpSession} hierarchy) used by {@link SessionHelper}.
 */
public interface HttpSessionCollection
    {
    // ----- creation -------------------------------------------------------

    /**
    * Create (if necessary) and return an {@link HttpSessionModel} object for
    * maintaining data related to the specified {@link HttpSession}.  If
    * the {@link HttpSessionModel} does not already exist, it will be created.
    *
    * @return an {@link HttpSessionModel} object
    */
    HttpSessionModel create(HttpSession session);

    /**
    * Create (if necessary) and return an {@link HttpSessionModel} object for
    * maintaining data related to the specified {@link HttpSession} using the
    * given session id.  If the {@link HttpSessionModel} does not already
    * exist, it will be created.
    *
    * @return an {@link HttpSessionModel} object
    */
    HttpSessionModel create(HttpSession session, String sId);

    /**
    * Post-create logic for the session.
    */
    void postCreate(HttpSession session);

    /**
    * Returns true if the specified {@link HttpSession} represents a valid,
    * in-use {@link HttpSession}.
    *
    * @return <tt>true</tt> if the session exists
    */
    boolean isExistent(String sId);

    /**
    * Destroy any information for the {@link HttpSession} represented by
    * the specified id.
    *
    * @param sId the id of the model
    */
    void destroy(String sId);

    /**
    * Used by the manager to allow collection specific serializer to be
    * configured.
    * <p>
    * If the collection does not support a serializer, it should no-op and
    * return null.
    * </p>
    * @return the serializer for this collection or null if one is not
    *         supported
    */
    Serializer getSerializer();

    /**
    * Used by the manager to allow collection specific serializer to be
    * configured.
    * <p>
    * If the collection does not support a serializer, it should no-op.
    * </p>
    * @param serializer  the serializer to use
    */
    void setSerializer(Serializer serializer);

    // ----- access control -------------------------------------------------

    /**
    * Begin a session based session operation.
    *
    * @param sId    The HttpSession id.
    * @param fWait  if we are to wait to own all partitions for the session
    *
    * @return <tt>true</tt> if the entry was entered; <tt>false</tt>
    *         if the entry was not entered
    */
    boolean enter(String sId, boolean fWait);

    /**
    * Begin a session based session operation.
    *
    * @param sId     the HttpSession identifier
    * @param fWait   true if we are to wait to own all partitions
    *                for the session
    * @param fForce  true to lock even if app/cluster locking is not enforced
    *
    * @return true if the entry was entered; false if the entry was not
    *         entered
    */
    boolean enter(String sId, boolean fWait, boolean fForce);

    /**
    * Return true if the session with the specified id is owned.
    *
    * @param sId  the session id
    *
    * @return true if the session is owned
    */
    boolean isOwned(String sId);

    /**
    * End a session based session operation.
    *
    * @param sId    The HttpSession id.
    * @param fKeep  must be <tt>true</tt> if the session attributes must
    *               be kept
    */
    void exit(String sId, boolean fKeep);

    /**
    * End a session based session operation.
    *
    * @param sKey   The session id.
    * @param fKeep  must be <tt>true</tt> if the session attributes must
    *               be kept
    * @param fLast  <tt>true</tt> if this is the last unmatched
    *               session access
    */
    void exit(String sKey, boolean fKeep, boolean fLast);

    /**
    * Update the session and make it active on the session servicing member.
    *
    * @param session  the {@link HttpSession} object to act upon
    */
    void activate(String sId, HttpSession session);

    /**
    * Return true iff the session has been added to or fetched into the
    * local cache.
    *
    * @param sId  The session id to check
    *
    * @return true iff the session is in the local cache
    */
    boolean isActive(String sId);

    /**
    * Update the session, making it inactive on the session servicing member.
    *
    * @param sId  The session id
    */
    void passivate(String sId);

    // ----- session maintenance --------------------------------------------

    /**
    * Delete all the expired sessions from the Collection.
    *
    * @return set with ids of sessions that were considered for deletion;
    *         the set may not be a current snapshot - the return value is
    *         only valid if this method is called after a quiescing period.
    *         A <code>null</code> return value indicates that reaping is
    *         not supported.
    */
    Set<String> deleteExpiredSessions();

    /**
    * Delete all the expired local sessions from the Collection.
    *
    * @return set with ids of sessions that were considered for deletion;
    *         the set may not be a current snapshot - the return value is
    *         only valid if this method is called after a quiescing period.
    *         A <code>null</code> return value indicates that reaping is
    *         not supported.
    */
    Set<String> deleteExpiredLocalSessions();

    /**
    * Get the id iterator for this collection.
    *
    * @return An Iterator over all valid Session ids in this collection.
    */
    Iterator iterateIds();

    /**
    * Get the a snapshot iterator for sessions that may be expired.
    *
    * @return an Iterator over all potentially expired Session ids in this
    *         collection.
    */
    Iterator iteratePotentiallyExpiredIds();

    /**
    * Get the a snapshot iterator for local sessions that may be expired.
    *
    * @return an Iterator over all potentially expired local Session ids in
    *         this collection.
    */
    Iterator iteratePotentiallyExpiredLocalIds();

    /**
    * Obtain and return the {@link HttpSessionModel} for the specified string
    * session id.
    *
    * @param sId  the session id for which to obtain the
    *             {@link HttpSessionModel} object
    *
    * @return an {@link HttpSessionModel} object
    */
    HttpSessionModel get(String sId);

    // ----- component lifecycle --------------------------------------------

    /**
    * Add an HttpSessionListener.
    *
    * @param l  The HttpSessionListener to add to this collection
    */
    void addHttpSessionListener(HttpSessionListener l);

    /**
    * Remove an HttpSessionListener.
    *
    * @param l  The HttpSessionListener to remove from this collection
    */
    void removeHttpSessionListener(HttpSessionListener l);

    /**
    * Add an HttpSessionAttributeListener.
    *
    * @param l  The HttpSessionAttributeListener to add to this collection
    */
    void addHttpSessionAttributeListener(HttpSessionAttributeListener l);

    /**
    * Remove an HttpSessionAttributeListener.
    *
    * @param l  The HttpSessionAttributeListener to remove from this
    *           collection
    */
    void removeHttpSessionAttributeListener(HttpSessionAttributeListener l);

    /**
    * Perform any required shutdown.
    */
    void shutdown();

    // ----- HttpSessionCollection inner interfaces -------------------------

    /**
    * AttributeScopeController interface.
    *
    * Allows control of attribute keys based on scope.
    */
    public interface AttributeScopeController
        {
        /**
        * Allow the {@link AttributeScopeController} to be initialize using
        * the specified application name.
        *
        * @param sAppName  The name of the application using this
        *                  AttributeScopeController.
        */
        void init(String sAppName);

        /**
        * Convert an attribute name to an attribute key used in a generated
        * {@link HttpSessionModel}.
        *
        * @param name  The name of the attribute to convert.
        *
        * @return the converted attribute key
        */
        String qualifyAttributeName(String name);

        /**
        * Convert an attribute name as used in a {@link HttpSessionModel} to
        * an attribute name as exposed to the {@link HttpSession} that is
        * backed by that model.
        *
        * @param sName  the model key attribute name
        *
        * @return the attribute name as exposed
        */
        String extractAttributeName(String sName);
        }

    /**
     * Allows control of distribution policy based on session id and attribute
     * name.
     */
    public interface SessionDistributionController
        {
        /**
        * Allow the {@link SessionDistributionController} to be initialize
        * using the specified collection.
        *
        * @param collection  the collection for this controller
        */
        void init(HttpSessionCollection collection);

        /**
        * Return a flag indicating if the specified session should be
        * distributed across cluster members.
        *
        * @param model  the session model
        *
        * @return true iff the session with the given id should be
        *         distributed in a cluster
        */
        boolean isSessionDistributed(HttpSessionModel model);

        /**
        * Return a flag indicating if the specified session attribute should
        * be distributed across cluster members.
        *
        * @param model  the session model
        * @param sAttr  the session attribute name
        *
        * @return true iff the specified session attribute should be distributed
        *         across cluster members
        */
        boolean isSessionAttributeDistributed(HttpSessionModel model, String sAttr);
        }
    }
