package com.tangosol.coherence.servlet;

import java.util.Iterator;
import java.util.Set;

/**
 * The way a session collection reads, writes and deletes its session models
 * in the Coherence caches.
 */
public interface CacheDelegator
    {
    /**
     * Delete the model from the caches.
     */
    void deleteModel(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model);

    /**
     * @return true iff a model with that id is stored
     */
    boolean containsKey(String sId, AbstractHttpSessionCollection collection);

    /**
     * Store a modified model unless another node has stored a newer version
     * of it since it was read.
     *
     * @throws java.util.ConcurrentModificationException if the stored
     *         version is newer than the model's
     */
    void optimisticModelUpdate(AbstractHttpSessionModel model);

    /**
     * @return the ids of all sessions that may have expired
     */
    Iterator getIteratorForPotentiallyExpiredIds(AbstractHttpSessionCollection collection);

    /**
     * @return the ids of the sessions stored on this node that may have expired
     */
    Iterator getIteratorForPotentiallyExpiredLocalIds(AbstractHttpSessionCollection collection);

    /**
     * @return the stored model, or null
     */
    AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection collection, boolean fLite);

    /**
     * @return the stored model, or null
     */
    AbstractHttpSessionModel getModel(String sId, AbstractHttpSessionCollection collection);

    /**
     * Store the model.
     */
    void putModel(AbstractHttpSessionModel model);

    /**
     * Store the model whose last-accessed time is the only change.
     */
    void updateModelTimestamp(AbstractHttpSessionModel model);

    /**
     * Delete every expired session in the cluster.
     *
     * @return the ids of the deleted sessions
     */
    Set<String> deleteExpiredSessions(AbstractHttpSessionCollection collection);

    /**
     * Delete the expired sessions stored on this node.
     *
     * @return the ids of the deleted sessions
     */
    Set<String> deleteExpiredLocalSessions(AbstractHttpSessionCollection collection);

    /**
     * Flush the model at the end of its last use on this node.
     */
    void flush(AbstractHttpSessionCollection collection, AbstractHttpSessionModel model);
    }
