package oracle.toplink.goldengate.jmx;

import com.tangosol.net.management.annotation.Description;

import java.util.Date;
import java.util.IntSummaryStatistics;
import java.util.LongSummaryStatistics;
import java.util.Map;

/**
 * Defines a management interface for the {@link CoherenceAdapter}.
 *
 * @see CoherenceAdapterMXBeanImpl
 */
@Description("Provides metrics for a HotCache CoherenceAdapter.")
public interface CoherenceAdapterMXBean {
    
    /**
     * Reset statistics for the {@code CoherenceAdapter}.
     */
    @Description("Reset statistics for the CoherenceAdapter.")
    void resetStatistics();
    
    // Static properties
    
    /**
     * Return the names of the caches refreshed by the {@code CoherenceAdapter}.
     * 
     * @return the names of the caches refreshed by the {@code CoherenceAdapter}
     */
    @Description("The names of the caches refreshed by the CoherenceAdapter.")
    String[] getCacheNames();
    
    
    // Lifetime performance statistics
    
    /**
     * Return summary statistics about execution time per operation in
     * nanoseconds since statistics were last reset.
     * 
     * @return summary statistics about execution time per operation in
     *         nanoseconds since statistics were last reset
     * 
     * @see #resetStatistics()
     */
    @Description("Summary statistics about execution time per operation in nanoseconds since statistics were last reset.")
    LongSummaryStatistics getExecutionTimePerOperationStatistics();
    
    /**
     * Return summary statistics about execution time per transaction in
     * nanoseconds since statistics were last reset.
     * 
     * @return summary statistics about execution time per transaction in
     *         nanoseconds since statistics were last reset
     * 
     * @see #resetStatistics()
     */
    @Description("Summary statistics about execution time per transaction in nanoseconds since statistics were last reset.")
    LongSummaryStatistics getExecutionTimePerTransactionStatistics();
    
    /**
     * Return summary statistics about the number of invocations per operation
     * since statistics were last reset.
     * 
     * @return summary statistics about the number of invocations per operation
     *         since statistics were last reset
     * 
     * @see #resetStatistics()
     */
    @Description("Summary statistics about the number of invocations per operation since statistics were last reset.")
    IntSummaryStatistics getInvocationsPerOperationStatistics();
    
    /**
     * Return summary statistics about execution time per operation in
     * nanoseconds since this method was last called.
     * 
     * @return summary statistics about execution time per operation in
     *         nanoseconds since this method was last called
     * 
     * @see #getExecutionTimePerOperationStatistics()
     * @see #getLastOperationReplicationLagStatistics()
     */
    @Description("Summary statistics about execution time per operation in nanoseconds since this method was last called.")
    LongSummaryStatistics getLastExecutionTimePerOperationStatistics();
    
    /**
     * Return summary statistics about operation replication lag in
     * milliseconds since this method was last called.
     * 
     * @return summary statistics about operation replication lag in
     *         milliseconds since this method was last called
     * 
     * @see #getOperationReplicationLagStatistics()
     * @see #getLastExecutionTimePerOperationStatistics()
     */
    @Description("Summary statistics about operation replication lag in milliseconds since this method was last called.")
    LongSummaryStatistics getLastOperationReplicationLagStatistics();
    
    /**
     * Return the aggregate number of {@code Operation}s processed since
     * statistics were last reset.
     * 
     * @return the aggregate number of {@code Operation}s processed since
     *         statistics were last reset
     * 
     * @see #resetStatistics()
     */
    @Description("The aggregate number of operations processed since statistics were last reset.")
    long getNumberOfOperationsProcessed();
    
    /**
     * Return summary statistics about operation replication lag in
     * milliseconds since statistics were last reset.
     * 
     * @return summary statistics about operation replication lag in
     *         milliseconds since statistics were last reset
     * 
     * @see #resetStatistics()
     */
    @Description("Summary statistics about operation replication lag in milliseconds since statistics were last reset.")
    LongSummaryStatistics getOperationReplicationLagStatistics();
    
    /**
     * Return summary statistics about the number of operations per transaction
     * since statistics were last reset.
     * 
     * @return summary statistics about the number of operations per transaction
     *         since statistics were last reset
     * 
     * @see #resetStatistics()
     */
    @Description("Summary statistics about the number of operations per transaction since statistics were last reset.")
    IntSummaryStatistics getOperationsPerTransactionStatistics();
    
    /**
     * Return execution time summary statistics in nanoseconds per cache per
     * operation type.
     * 
     * @return execution time summary statistics in nanoseconds per cache per
     *         operation type
     * 
     * @see #resetStatistics()
     */
    @Description("Execution time summary statistics in nanoseconds per cache per operation type.")
    Map<String, Map<String, LongSummaryStatistics>> getPerCacheStatistics();
    
    /**
     * Return the time at which the {@code CoherenceAdapter} was started.
     * 
     * @return the time at which the {@code CoherenceAdapter} was started
     */
    @Description("The time at which the CoherenceAdapter was started.")
    Date getStartTime();
    
    /**
     * Return the name of the trail file currently being read.
     * 
     * @return the name of the trail file currently being read
     */
    @Description("The name of the trail file currently being read.")
    String getTrailFileName();
    
    /**
     * Return the position in the trail file of the last successfully-processed
     * operation.
     * 
     * @return the position in the trail file of the last
     *         successfully-processed operation
     */
    @Description("The position in the trail file of the last successfully-processed operation.")
    String getTrailFilePosition();
}
