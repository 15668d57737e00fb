/*
 * Exposes an adapter's metrics over JMX by delegating each getter either to the adapter itself
 * (cache names, start time, current trail position) or to a statistics object this bean owns. The
 * statistics object is created in the constructor and handed out through getStatistics so that the
 * adapter side can record into it. resetStatistics swaps in a fresh instance instead of clearing
 * the old one, so values recorded into a reference obtained before a reset are no longer reported
 * by this bean.
 */
package oracle.toplink.goldengate.jmx;

import java.util.Date;
import java.util.IntSummaryStatistics;
import java.util.LongSummaryStatistics;
import java.util.Map;

import oracle.goldengate.datasource.DsOperation;
import oracle.toplink.goldengate.CoherenceAdapter1220;
import oracle.toplink.goldengate.coherence.internal.CoherenceAdapterStatistics;

/**
 * Provides management of a {@link CoherenceAdapter} by MXBean interface.
 * 
 * @see CoherenceAdapterMXBean
 */
public class CoherenceAdapterMXBeanImpl implements CoherenceAdapterMXBean {
    
    // ---- constants ------------------------------------------------------

    /**
     * The key for the type name-value pair in MBeanServer object names.
     */
    public static final String COHERENCE_ADAPTER_TYPE = "type=CoherenceAdapter";
    
    // ---- data members ---------------------------------------------------

    private CoherenceAdapter1220 coherenceAdapter;

    /**
     * Replaced as a whole by resetStatistics, so every statistics getter reads whichever instance
     * is current at the time of the call.
     */
    private CoherenceAdapterStatistics statistics;

    // ---- constructors ---------------------------------------------------
   
    /**
     * Constructs a {@code CoherenceAdapterMXBeanImpl} using the specified
     * CoherenceAdapter.
     *
     * @param coherenceAdapter     the CoherenceAdapter to monitor
     */
    public CoherenceAdapterMXBeanImpl(CoherenceAdapter1220 coherenceAdapter) {
        this.coherenceAdapter = coherenceAdapter;
        this.statistics = new CoherenceAdapterStatistics();
    }

    // ---- accessors ------------------------------------------------------
    
    public CoherenceAdapterStatistics getStatistics() {
        // After resetStatistics this returns a different object than before, so callers see the
        // new counters only if they fetch it again.
        return statistics;
    }

    // ---- MBean methods --------------------------------------------------
    
    @Override
    public String[] getCacheNames() {
        return coherenceAdapter.getCacheNames();
    }

    @Override
    public LongSummaryStatistics getExecutionTimePerOperationStatistics() {
        return statistics.getExecutionTimePerOperationStatistics();
    }
    
    @Override
    public LongSummaryStatistics getExecutionTimePerTransactionStatistics() {
        return statistics.getExecutionTimePerTransactionStatistics();
    }
    
    @Override
    public IntSummaryStatistics getInvocationsPerOperationStatistics() {
        return statistics.getInvocationsPerOperationStatistics();
    }

    @Override
    public LongSummaryStatistics getLastExecutionTimePerOperationStatistics() {
        return statistics.getLastExecutionTimePerOperationStatistics();
    }

    @Override
    public LongSummaryStatistics getLastOperationReplicationLagStatistics() {
        return statistics.getLastOperationReplicationLagStatistics();
    }

    @Override
    public long getNumberOfOperationsProcessed() {
        return statistics.getNumberOfOperationsProcessed();
    }

    @Override
    public LongSummaryStatistics getOperationReplicationLagStatistics() {
        return statistics.getOperationReplicationLagStatistics();
    }

    @Override
    public IntSummaryStatistics getOperationsPerTransactionStatistics() {
        return statistics.getOperationsPerTransactionStatistics();
    }
    
    @Override
    public Map<String, Map<String, LongSummaryStatistics>> getPerCacheStatistics() {
        return statistics.getPerCacheStatistics();
    }
    
    @Override
    public Date getStartTime() {
        return coherenceAdapter.getStartTime();
    }
    
    @Override
    public String getTrailFileName() {
        // The trail file name comes from the statistics object, so it is lost on reset until
        // something records it again, unlike the position below.
        return statistics.getTrailFileName();
    }
    
    @Override
    public String getTrailFilePosition() {
        // The position is read live from the adapter's current operation rather than from the
        // statistics, so resetStatistics does not affect it.
        DsOperation operation = coherenceAdapter.getCurrentOperation();
        
        // Until the adapter has a current operation there is no position to report, and JMX
        // clients see null.
        if (operation == null) {
            return null;
        }
        
        return operation.getPosition();
    }

    @Override
    public void resetStatistics() {
        // A new instance starts every counter and summary from empty; the previous instance is
        // simply dropped.
        statistics = new CoherenceAdapterStatistics();
    }
}
