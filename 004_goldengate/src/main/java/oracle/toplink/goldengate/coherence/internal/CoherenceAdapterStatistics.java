/*
 * Accumulates timing and count statistics for the adapter, each held in a java.util summary
 * statistics object that callers feed through the add methods and read back through the getters.
 * Execution time per operation and replication lag are each recorded twice: once into a running
 * total and once into a "last" accumulator. The getter for a "last" accumulator hands it over and
 * replaces it with a fresh one, so each call returns only the observations made since the previous
 * call. Execution times can also be grouped per cache in a two-level concurrent map, and the
 * operations-processed counter uses an AtomicLong instead of a lock.
 */
package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.net.NamedCache;

import java.util.IntSummaryStatistics;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects execution time, replication lag and operation count statistics.
 * Each statistics object is guarded by synchronizing on itself.
 */
public class CoherenceAdapterStatistics {
    /**
     * Joins the service and cache names into the outer key of perCacheStatistics; service "svc"
     * and cache "People" give "svc/People".
     */
    public static final String SERVICE_CACHE_SEPARATOR = "/";

    public enum OPERATION_TYPE {EVICT, INSERT, PK_CHANGE, REDUNDANT_INSERT, READ_FROM_DB, REFRESH, UPDATE, UPSERT}

    /**
     * Guarded by the instance monitor through its synchronized getter and setter, unlike the
     * statistics fields, which lock on the statistics objects themselves.
     */
    private String trailFileName = null;

    /**
     * Keep track of the number of invocations per operation.
     */
    private final IntSummaryStatistics invocationsPerOperationStatistics = new IntSummaryStatistics();

    /**
     * Not final because getLastExecutionTimePerOperationStatistics replaces it with an empty
     * accumulator on each read.
     */
    private LongSummaryStatistics lastOperationExecutionTimeStatistics = new LongSummaryStatistics();


    /**
     * Not final for the same reason: getLastOperationReplicationLagStatistics swaps it for an
     * empty accumulator on each read.
     */
    private LongSummaryStatistics lastOperationReplicationLagStatistics = new LongSummaryStatistics();
    /**
     * Keep track of the execution time for each operation.
     */
    private final LongSummaryStatistics operationExecutionTimeStatistics = new LongSummaryStatistics();
    /**
     * Keep track of the number of operations per transactions.
     */
    private final IntSummaryStatistics operationsPerTransactionStatistics = new IntSummaryStatistics();
    /**
     * Incremented without any lock; AtomicLong keeps concurrent increments and reads consistent.
     */
    private AtomicLong operationsProcessed = new AtomicLong(0);
    /**
     * Keep track of the replication lag for each operation.
     */
    private final LongSummaryStatistics operationReplicationLagStatistics = new LongSummaryStatistics();
    /**
     * Execution time statistics keyed by service name, separator and cache name,
     * then by operation type.
     */
    private final Map<String, Map<String, LongSummaryStatistics>> perCacheStatistics = new ConcurrentHashMap<>();
    /**
     * Keep track of the execution time for each transaction.
     */
    private final LongSummaryStatistics transactionExecutionTimeStatistics = new LongSummaryStatistics();


    public synchronized String getTrailFileName() {
        return trailFileName;
    }

    public synchronized void setTrailFileName(String trailFileName) {
        this.trailFileName = trailFileName;
    }

    public void addExecutionTimeObservation(NamedCache namedCache, String operationType, long observation) {
        // The whole lookup-or-create runs under one lock on the outer map. Without it, two threads
        // recording the first observation for the same cache or operation type could each create
        // and install their own inner map or accumulator, and one of them would be lost.
        synchronized (perCacheStatistics) {
            final String serviceName = namedCache.getCacheService().getInfo().getServiceName();
            final String cacheName = namedCache.getCacheName();
            final String mapKey = serviceName + SERVICE_CACHE_SEPARATOR + cacheName;
            Map<String, LongSummaryStatistics> statisticsForCache = perCacheStatistics.get(mapKey);
            if (statisticsForCache == null) {
                statisticsForCache = new ConcurrentHashMap<>();
                perCacheStatistics.put(mapKey, statisticsForCache);
            }
            LongSummaryStatistics statisticsForOperationType = statisticsForCache.get(operationType);
            if (statisticsForOperationType == null) {
                statisticsForOperationType = new LongSummaryStatistics();
                statisticsForCache.put(operationType, statisticsForOperationType);
            }
            // accept updates count, sum, min and max in one step; after observations 5 then 9 the
            // accumulator shows count 2, sum 14, min 5, max 9 and average 7.0.
            statisticsForOperationType.accept(observation);
        }
    }

    public void addNumberOfInvocationsObservation(int observation) {
        synchronized (invocationsPerOperationStatistics) {
            invocationsPerOperationStatistics.accept(observation);
        }
    }

    public void addNumberOfOperationsObservation(int observation) {
        synchronized (operationsPerTransactionStatistics) {
            operationsPerTransactionStatistics.accept(observation);
        }
    }

    public void addOperationExecutionTimeObservation(long observation) {
        // Feeds the same observation to both the resettable and the cumulative accumulator, each
        // under its own lock, so a reader of one does not block writers of the other.
        synchronized (lastOperationExecutionTimeStatistics) {
            lastOperationExecutionTimeStatistics.accept(observation);
        }
        synchronized (operationExecutionTimeStatistics) {
            operationExecutionTimeStatistics.accept(observation);
        }
    }

    public void addOperationReplicationLagObservation(long observation) {
        // Negative lags are dropped entirely, so neither the last nor the cumulative lag
        // statistics ever record a value below zero.
        if (observation < 0) {
            return;
        }
        synchronized (lastOperationReplicationLagStatistics) {
            lastOperationReplicationLagStatistics.accept(observation);
        }
        synchronized (operationReplicationLagStatistics) {
            operationReplicationLagStatistics.accept(observation);
        }
    }
    public void addTransactionExecutionTimeObservation(long observation) {
        synchronized (transactionExecutionTimeStatistics) {
            transactionExecutionTimeStatistics.accept(observation);
        }
    }

    public void incrementOperationsProcessed() {
        operationsProcessed.incrementAndGet();
    }

    /**
     * Returns the live accumulator, not a copy; the lock is held only while the reference is read,
     * so later reads of its fields are not covered by it.
     */
    public LongSummaryStatistics getExecutionTimePerOperationStatistics() {
        synchronized (operationExecutionTimeStatistics) {
            return operationExecutionTimeStatistics;
        }
    }

    public LongSummaryStatistics getExecutionTimePerTransactionStatistics() {
        synchronized (transactionExecutionTimeStatistics) {
            return transactionExecutionTimeStatistics;
        }
    }

    public IntSummaryStatistics getInvocationsPerOperationStatistics() {
        synchronized (invocationsPerOperationStatistics) {
            return invocationsPerOperationStatistics;
        }
    }

    public LongSummaryStatistics getLastExecutionTimePerOperationStatistics() {
        synchronized (lastOperationExecutionTimeStatistics) {
            // Hands over the filled accumulator and installs an empty one under the same lock.
            // After observations 3 and 7 this returns count 2 and sum 10, and the next call
            // returns count 0 unless more observations arrive in between.
            final LongSummaryStatistics lastStatistics = lastOperationExecutionTimeStatistics;
            lastOperationExecutionTimeStatistics = new LongSummaryStatistics();
            return lastStatistics;
        }
    }

    public LongSummaryStatistics getLastOperationReplicationLagStatistics() {
        synchronized (lastOperationReplicationLagStatistics) {
            final LongSummaryStatistics lastStatistics = lastOperationReplicationLagStatistics;
            lastOperationReplicationLagStatistics = new LongSummaryStatistics();
            return lastStatistics;
        }
    }

    public long getNumberOfOperationsProcessed() {
        return operationsProcessed.get();
    }

    public LongSummaryStatistics getOperationReplicationLagStatistics() {
        synchronized (operationReplicationLagStatistics) {
            return operationReplicationLagStatistics;
        }
    }

    public IntSummaryStatistics getOperationsPerTransactionStatistics() {
        synchronized (operationsPerTransactionStatistics) {
            return operationsPerTransactionStatistics;
        }
    }

    /**
     * Returns the map itself; its inner maps and accumulators are the same objects that
     * addExecutionTimeObservation keeps updating.
     */
    public Map<String, Map<String, LongSummaryStatistics>> getPerCacheStatistics() {
        return perCacheStatistics;
    }
}
