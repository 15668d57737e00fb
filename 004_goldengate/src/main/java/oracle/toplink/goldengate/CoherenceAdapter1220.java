package oracle.toplink.goldengate;

import com.tangosol.application.ContainerAdapter;
import com.tangosol.application.ContainerContext;
import com.tangosol.coherence.config.Config;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.DefaultCacheServer;
import com.tangosol.net.NamedCache;
import com.tangosol.net.management.AnnotatedStandardMBean;
import com.tangosol.net.management.Registry;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.WrapperException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.Iterator;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.management.NotCompliantMBeanException;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.toplink.goldengate.coherence.internal.CoherenceAdapterStatistics;
import oracle.toplink.goldengate.coherence.internal.EntityInfo;
import oracle.toplink.goldengate.coherence.internal.HotCacheConfiguration;
import oracle.toplink.goldengate.coherence.internal.SchemaProjectLoader;
import oracle.toplink.goldengate.coherence.internal.TableOperation;
import oracle.toplink.goldengate.coherence.internal.TableOperationType;
import oracle.toplink.goldengate.jmx.CoherenceAdapterMXBean;
import oracle.toplink.goldengate.jmx.CoherenceAdapterMXBeanImpl;

import org.eclipse.persistence.descriptors.ClassDescriptor;

/**
 * Oracle GoldenGate {@link AbstractHandler} implementation that receives
 * change data and applies it to the mapped Coherence caches.
 */
public class CoherenceAdapter1220 extends AbstractHandler {
    /**
     * Constructs a {@link CoherenceAdapter1220} with a default
     * {@link SchemaProjectLoader}.
     */
    public CoherenceAdapter1220() {
        this(new SchemaProjectLoader(false));
    }

    /**
     * Constructs a {@link CoherenceAdapter1220}.
     *
     * @param projectLoader the {@link SchemaProjectLoader}
     */

    public CoherenceAdapter1220(SchemaProjectLoader projectLoader) {
        // The handler defaults to per-operation mode. The configured mode reported by getMode()
        // decides between operationAdded and transactionCommit processing.
        super(TxOpMode.op);

        CacheFactory.log("Created handler: default mode=" + getMode(), 5);

        this.projectLoader = projectLoader;
    }

    /**
     * Obtains the start time of this Adapter.
     *
     * @return the {@link Date} when this Adapter was started
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Get cache names.
     *
     * @return string array of names of all caches that this handler will put
     *          data into.
     */
    public String[] getCacheNames() {
        // The names are built on the first call and reused afterwards. Descriptors or caches added
        // later are not reflected.
        if (null != cacheNames) {
            return cacheNames;
        }

        ArrayList<String> arrayList = new ArrayList<String>();

        // add names of all Coherence caches mapped by all EclipseLink tables
        // that may get processed by this Handler

        for (ClassDescriptor descriptor :
            projectLoader.getProject().getSession().getDescriptors().values()) {
            EntityInfo entityInfo = (EntityInfo)
                descriptor.getProperty("EntityInfo");


            if (null == entityInfo) {
                // a descriptor may have no entity info
                continue;
            }

            NamedCache cache = entityInfo.getCache();
            if (null == cache) {

                // the table in question is not mapped to any Coherence cache
                continue;
            }

            // A cache "people" on service "Svc" is reported as "Svc/people".
            String cacheQualifiedName =
                cache.getCacheService().getInfo().getServiceName() +
                    "/" + cache.getCacheName();

            arrayList.add(cacheQualifiedName);
        }

        cacheNames = arrayList.toArray(new String[arrayList.size()]);

        return cacheNames;

    }

    /**
     * Obtains the statistics of this {@link CoherenceAdapter1220}.
     *
     * @return the {@link CoherenceAdapterStatistics}
     */
    public CoherenceAdapterStatistics getStatistics() {
        return mBean.getStatistics();
    }

    /**
     * Null until the first operation has been applied.
     */
    public DsOperation getCurrentOperation() {
        return currentOp;
    }

    @Override
    public void destroy() {
        // The superclass is torn down first. The tenant context is then reset on this thread
        // before the adapter is deactivated. shutdownNow interrupts tasks still running in the
        // pool.
        super.destroy();

        if (null != containerAdapter) {
            containerAdapter.getContainerContext().resetCurrentThreadContext();
            containerAdapter.deactivate();
            containerAdapter = null;
        }

        if (null != executorService) {
            executorService.shutdownNow();
        }
    }


    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
        CacheFactory.log("Initializing handler: mode=" + getMode(), 5);

        // The degree is computed here only so it can be logged. The cached value is reused later.
        int concurrency = getConcurrencyDegree();
        CacheFactory.log("Initializing handler: concurrencyDegree=" + concurrency, 5);

        super.init(conf, metaData);

        // This runs before projectLoader.initialize(), so in multi-tenant mode the project is
        // initialized on this thread with the tenant context already set.
        initContainerAdapter();

        startTime = new Date();

        // getStatistics() delegates to this MXBean. Any path that records statistics, including
        // operationAdded and reportStatus, needs init to have reached this line.
        mBean = new CoherenceAdapterMXBeanImpl(this);
        mBean.resetStatistics();

        try {
            // The exception is printed and rethrown, so a failed project initialization leaves the
            // MBean unregistered.
            projectLoader.initialize();
        }
        catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
            throw runtimeException;
        }

        registerMBean();
    }


    public boolean isTransactionMode() {
        return getMode().isTransactionMode();
    }
    /**
     * Intercepts the Oracle GoldenGate operation method invocation and makes
     * sure update gets written if the TXOPMODE_OP is chosen (the default).
     * Handles change events on a per operation basis.
     * @param event {@link DsEvent} event data
     * @param transaction {@link DsTransaction}
     * @param operation {@link DsOperation}
     */
    @Override
    public GGDataSource.Status operationAdded(DsEvent event, DsTransaction transaction, DsOperation operation) {
        super.operationAdded(event, transaction, operation);

        // In operation mode each operation is applied as it arrives. Transaction boundaries are
        // inferred by processTransactionIfNew from a change of transaction object.
        if (isOperationMode()) {
            processTransactionIfNew(transaction);
            process(event, transaction, operation);

        getStatistics().setTrailFileName(operation.getEnv("GGFILEHEADER", "FILENAME"));
        }
        return GGDataSource.Status.OK;
    }

    public String reportStatus() {

        StringBuilder sb = new StringBuilder(250);
        CoherenceAdapterStatistics stats = getStatistics();

        sb.append("Status Report: mode=" + getMode() + "\n");
        if (stats == null) {
            return sb.toString();
        }

        try {
            reportTo(sb, "Operations processed          : ", stats.getNumberOfOperationsProcessed());
            reportTo(sb, "Operation per Transaction     : ",  stats.getOperationsPerTransactionStatistics());
            reportTo(sb, "Invocations per Operation     : ", stats.getInvocationsPerOperationStatistics());

            sb.append(
                String.format("%-29s  %-17s   %-19s   %-18s  %-11s  %-16s\n",
                    "Statistic(nanos)", "Count", "Sum", "Avg", "Min", "Max"));

            reportTo(sb, "Execution Time per Op      : ",
                stats.getExecutionTimePerOperationStatistics());

            reportTo(sb, "Last Execution Time per Op : ",
                stats.getLastExecutionTimePerOperationStatistics());

            reportTo(sb, "Execution Time per Txn     : ",
                stats.getExecutionTimePerTransactionStatistics());


            reportTo(sb, "Operation Replicat Lag(ms) : ",
                stats.getOperationReplicationLagStatistics());

            reportTo(sb, "Last Op Replicat Lag  (ms) : ",
                stats.getLastOperationReplicationLagStatistics());

            Map<String, Map<String, LongSummaryStatistics>> mapCacheOpStats
                = stats.getPerCacheStatistics();

            if (null != mapCacheOpStats && ! mapCacheOpStats.isEmpty()) {

                sb.append("\n").append("Per Cache Statistics (nanos)")
                    .append("\n");

                for (Map.Entry<String, Map<String, LongSummaryStatistics>> entryCache : mapCacheOpStats.entrySet()) {

                    sb.append("Cache: ").append(entryCache.getKey())
                        .append("\n");

                    sb.append(
                        String.format("%-29s  %-17s   %-19s   %-18s  %-11s  %-16s\n",
                            "Operation", "Count", "Sum", "Avg", "Min", "Max"));


                    for (Map.Entry<String, LongSummaryStatistics> entryOp :
                        entryCache.getValue().entrySet()) {

                        String sOp = String.format("%1$-16s:", entryOp.getKey());
                        reportTo(sb, sOp, entryOp.getValue());
                    }

                    sb.append("\n");
                }
            }
        }
        catch (Throwable th) {
            // errors are ignored; whatever was reported so far is returned
        }

        return sb.toString();
    }

    private static StringBuilder reportTo(StringBuilder sb, String description,
        long l) {

        sb.append(description + " ").append("count=").append(l).append("\n");
        return sb;
    }

    private static StringBuilder reportTo(StringBuilder sb, String description,
        LongSummaryStatistics stats) {

        // Skipping empty statistics avoids printing the defaults of an empty
        // LongSummaryStatistics, whose min is Long.MAX_VALUE and max is Long.MIN_VALUE.
        if (stats.getCount() == 0) {
            return sb;
        }

        sb.append(
            String.format("%-29s  %17d | %19s | %17.2f | %10d | %16s\n",
                    description,
                    stats.getCount(),
                    stats.getSum(),
                    stats.getAverage(),
                    stats.getMin(),
                    stats.getMax()
                ));
        return sb;
    }

    private static StringBuilder reportTo(StringBuilder sb, String description,
        IntSummaryStatistics stats) {

        if (stats.getCount() == 0) {
            return sb;
        }

        sb.append(description + " ").append("count=").append(stats.getCount())
            .append(",sum=").append(stats.getSum()).append(",avg=");

            // "#.##" keeps at most two decimals, so an average of 2.3333 prints as "2.33" and 2.0
            // prints as "2".
            sb.append(DECIMAL_FORMAT.format(stats.getAverage()));

            sb.append(",min=").append(stats.getMin())
                .append(",max=").append(stats.getMax()).append("\n");

        return sb;
    }

    /**
     * When in transaction mode (TXOPMODE_TRANS),
     * this method intercepts the Oracle GoldenGate transaction commit
     * method invocation and processes all operations of the transaction,
     * either sequentially or concurrently as per the concurrency degree.
     * @param event {@link DsEvent} event data
     * @param transaction {@link DsTransaction}
     */
    @Override
    public GGDataSource.Status transactionCommit(DsEvent event, DsTransaction transaction) {
        super.transactionCommit(event, transaction);

        // In operation mode every operation was already applied in operationAdded, and applying it
        // again here would repeat the work.
        if (isOperationMode()) { // already processed per operation
            return GGDataSource.Status.OK;
        }

        if (!isTransactionMode()) {
            throw new IllegalStateException("Unsupported TxOpMode");
        }


        List<DsOperation> operations = getCurrentTx().getOperations();

        // One observation per committed transaction, whose value is its number of operations.
        getStatistics().addNumberOfOperationsObservation(operations.size());

        long transactionStartTime = System.nanoTime();

        // Only the single-threaded path keeps the trail order. With a higher degree, operations of
        // one transaction are submitted as separate tasks and may be applied concurrently and in
        // any order.
        if (getConcurrencyDegree() == SINGLE_THREADED) {
            for (DsOperation operation : operations) {
                process(event, transaction, operation);
            }
        } else {
            ExecutorService executorService = getExecutorService();

            HashMap<DsOperation, Future> futures = new HashMap<DsOperation,
                Future> ();

            for (DsOperation operation : operations) {

                // process as per concurrency degree
                Callable callable = newProcessCallable(event, transaction, operation);
                Future future = executorService.submit(callable);

                futures.put(operation, future);
            }

            // potentially blocks
            for (Map.Entry<DsOperation, Future> entry : futures.entrySet()) {
                Future future = entry.getValue();
                try {
                    future.get();
                }
                catch (ExecutionException | InterruptedException ex) {
                    CacheFactory.log(ex);
                    throw new RuntimeException(ex);
                }
            }
        }

        // The measured time includes waiting for all concurrent tasks.
        getStatistics().addTransactionExecutionTimeObservation(
            System.nanoTime() - transactionStartTime);

        // may be null
        DsOperation opLast = transaction.getLastOperation();
        if (null != opLast) {
            // After a commit, the current operation is the transaction's last one, whatever order
            // the concurrent tasks finished in.
            currentOp = opLast;
            getStatistics().setTrailFileName(
                opLast.getEnv("GGFILEHEADER", "FILENAME"));
        }

        return GGDataSource.Status.OK;
    }


    /**
     * The lag is in milliseconds: an operation read 150 ms after its timestamp yields 150. If
     * either time cannot be obtained, -1 is returned, and it is recorded as an observation like
     * any other value.
     */
    private long computeLagTime(DsOperation operation) {
        try {
            return operation.getReadTime().getTime() -
                operation.getTimestamp().getDate().getTime();
        }

        catch (RuntimeException ex) {
            return -1L; // lag cannot be computed
        }
    }

    // ---- helper methods  #1 multi-tenancy --------------------------

    // the application name is read from <defaults><scope-name> of the
    // cache configuration

    private String getApplicationName() {
        XmlElement xmlConfig = (XmlElement)
            XmlHelper.loadFileOrResource(getCacheConfigSystemProperty(), "cache config");

        XmlElement xmlDefault = xmlConfig.getElement("defaults");

        XmlElement xmlScopeName = (null == xmlDefault? null : xmlDefault.getElement("scope-name"));

        // A blank or whitespace-only scope-name is rejected, but a valid value is returned
        // untrimmed.
        if (null == xmlScopeName || null == xmlScopeName.getString() ||
                xmlScopeName.getString().trim().length() <= 0) {

            throw new IllegalArgumentException("HotCache is started in " +
                "multi-tenant mode.But missing required element in " +
                "cache-config XML : <scope-name>AppName</scope-name>");
        }

        return xmlScopeName.getString();
    }

    // builds a coherence-application descriptor referencing the cache
    // configuration and, if set, the POF configuration

    private XmlElement getApplicationDescriptorXml() {

        String cache = getCacheConfigSystemProperty();
        if (null == cache) {
            throw new IllegalArgumentException("HotCache is started in " +
                "multi-tenant mode.But missing required " +
                "property : tangosol.coherence.cacheconfig");
        }

        String pof = Config.getProperty("tangosol.pof.config");

        // The cache configuration property is inserted as is. The POF reference is omitted
        // entirely when tangosol.pof.config is unset.
        XmlElement xmlAppDesc = XmlHelper.loadXml(
            "<?xml version=\"1.0\"?>\n" +
            "<coherence-application\n" +
            " xmlns=\"http://xmlns.oracle.com/coherence/coherence-application\">" +
            "  <cache-configuration-ref>" + cache + "</cache-configuration-ref>" +
            (null == pof ? "" : "  <pof-configuration-ref>" + pof + "</pof-configuration-ref>") +
            "</coherence-application>");

        return xmlAppDesc;
    }


    private String getCacheConfigSystemProperty() {
        return Config.getProperty("tangosol.coherence.cacheconfig");
    }

    // ---- helper methods - multi-thread -----------------------------------

    /**
     * Reads the {@link HotCacheConfiguration#HOTCACHE_CONCURRENCY}
     * configuration property and establishes the concurrency value for the
     * Oracle GoldenGate {@link AbstractHandler}. The supported values are
     * in the range of {@code [1, 8 * (number of cores) ]}. If the value is
     * missing, not an int or below 1, single-threaded processing is used.
     * If the value is above the supported maximum, the limit will be imposed
     * and a log message emitted.
     * @return  the concurrency degree of this {@link AbstractHandler}
     */

    private int getConcurrencyDegree() {
        // The value is computed once and cached, with -1 meaning not yet computed. With 4 cores
        // the maximum is 8 * 4 = 32. "100" becomes 32, "0" or "-3" becomes 1, and "abc" becomes 1
        // with a single warning.
        if (concurrencyDegree != UNINITIALIZED_CONCURRENCY_DEGREE) {
           return concurrencyDegree;
        }

        concurrencyDegree = SINGLE_THREADED;
        String propertyValue = Config.getProperty(HotCacheConfiguration.HOTCACHE_CONCURRENCY);

        if (propertyValue != null && !propertyValue.isEmpty()) {
            try {
                concurrencyDegree = Integer.valueOf(propertyValue);
            } catch (NumberFormatException ex) {
                String message =
                    String.format("Value supplied for %s \"%s\" is not an int. Defaulting to single-threaded.",
                                  HotCacheConfiguration.HOTCACHE_CONCURRENCY,
                                  propertyValue);
                CacheFactory.log(message, CacheFactory.LOG_WARN);
            }
        }

        // After a NumberFormatException the degree is still 1, so this warning is only logged for
        // a parsed value below 1.
        if (concurrencyDegree < SINGLE_THREADED) {
            String message =
                String.format("Value supplied for %s \"%s\" is nonpositive. Defaulting to single-threaded.",
                              HotCacheConfiguration.HOTCACHE_CONCURRENCY,
                              propertyValue);
            CacheFactory.log(message, CacheFactory.LOG_WARN);
            concurrencyDegree = SINGLE_THREADED;
        }

        int numberOfCores = Runtime.getRuntime().availableProcessors();
        int maxConcurrency = CORE_MULTIPLE * numberOfCores;

        if (concurrencyDegree > maxConcurrency) {
            String message =
                "Value supplied for %s \"%s\" exceeds maximum of %d (%d times number of cores). Defaulting to maximum.";
            message = String.format(message,
                                    HotCacheConfiguration.HOTCACHE_CONCURRENCY,
                                    propertyValue,
                                    maxConcurrency,
                                    CORE_MULTIPLE);
            CacheFactory.log(message, CacheFactory.LOG_WARN);
            concurrencyDegree = maxConcurrency;
        }
        return concurrencyDegree;
    }

    private ExecutorService getExecutorService() {
        if (executorService == null) {
            // The pool size is fixed by the first call. It is created lazily, on the first commit
            // processed with a degree above 1.
            executorService = Executors.newFixedThreadPool(getConcurrencyDegree());
        }

        return executorService;
    }

    private String getTenantIdSystemPropertyValue() {
        return Config.getProperty(HotCacheConfiguration.HOTCACHE_MT_TENANT_ID);
    }




    /**
     * Creates and activates a Container Adapter if a tenant id is configured
     * and no Container Adapter exists yet.
     */

    public void initContainerAdapter() {
        if (null != containerAdapter) {
            // a Container Adapter is already present
            return;
        }

        // else check the Tenant Id to see if we have to fallback to
        // a default Container

        String tenantId = getTenantIdSystemPropertyValue();
        // Multi-tenant mode is entered only for a non-empty tenant id. getApplicationName and
        // getApplicationDescriptorXml throw when the cache configuration or its scope-name is
        // absent.
        if (null != tenantId && tenantId.length() > 0) {
            containerAdapter = new ContainerAdapter(
                this.getClass().getClassLoader(),
                null,                       // leave default CacheFactory
                getApplicationName(),
                getApplicationDescriptorXml()); // Application Info

            ContainerContext ctx = new DefaultCacheServer.SimpleContext(
                tenantId, containerAdapter);

            // The context is set on the current thread and attached to the adapter before
            // activation.
            ctx.setCurrentThreadContext();
            containerAdapter.setContainerContext(ctx);

            containerAdapter.activate();

            CacheFactory.log("HotCache multi-tenant configuration: activated " +
                containerAdapter, 5);
        }
    }

    private Callable<Integer> newProcessCallable(DsEvent event, DsTransaction transaction, DsOperation operation) {
        return new Callable<Integer>() {
                @Override
                public Integer call() {
                    // Pool threads do not carry the tenant context set on the init thread, so each
                    // task sets it before processing and resets it afterwards.
                    if (containerAdapter != null) {
                        containerAdapter.getContainerContext().setCurrentThreadContext();
                    }
                    process(event, transaction, operation);
                    if (containerAdapter != null) {
                        containerAdapter.getContainerContext().resetCurrentThreadContext();
                    }
                    return 0;
                }
            };
    }


    /**
     * Processes a single operation and records its statistics.
     *
     * @param    event     the event
     * @param    transaction  the transaction object within which the operation has been committed.
     * @param    operation the dml operation
     */
    private void process(DsEvent event, DsTransaction transaction, DsOperation operation) {
        long startTime = System.nanoTime();

        TableMetaData tMeta = getMetaData().getTableMetaData(operation.getTableName());
        Op op = new Op(operation, tMeta, getConfig());

        // Build up the payload
        process(op);
        // Set only after the operation was applied. Concurrent tasks write it, hence the volatile
        // field.
        currentOp = operation;

        long endTime =    System.nanoTime();
        getStatistics().addOperationExecutionTimeObservation(endTime - startTime);
        getStatistics().incrementOperationsProcessed();
        getStatistics().addOperationReplicationLagObservation(computeLagTime(operation));

    }


    /**
     * Process the operation - builds a {@link TableOperation} object which
     * is basically an adapter between Oracle GoldenGate's {@link Op} and an
     * EclipseLink Project, and has the project execute it.
     *
     */
    public void process(Op op) {
        TableName tableName = op.getTableName();
        String shortTableName = tableName.getShortName();
        TableOperation tableOperation = new TableOperation();

        tableOperation.tableInfo = projectLoader.getProject().
            getTableInfoByName(shortTableName);

        // Operations on unknown tables still count as processed in process(DsEvent, ...), since
        // statistics are recorded there after this call returns.
        if (null == tableOperation.tableInfo) {

            // the table is not known to the project

            return;
        }

        // Enum.valueOf throws IllegalArgumentException when the SQL type name is not a
        // TableOperationType constant. That exception stops processing of this operation.
        tableOperation.operationType =
            Enum.valueOf(TableOperationType.class, op.getSqlType());

        // if it is an update, 'before' and 'after' ought to be
        // populated. An insert has no 'before', a delete has no 'after'.

        boolean shouldHaveBefore = ! (
            tableOperation.operationType.equals(TableOperationType.INSERT));

        boolean shouldHaveAfter = ! (
            tableOperation.operationType.equals(TableOperationType.DELETE));

        int nFields = op.getNumColumns();
        tableOperation.fields = new ArrayList<String>(nFields);

        // beforeValues stays null for INSERT and afterValues stays null for DELETE, so consumers
        // of TableOperation must accept a null list.
        if (shouldHaveBefore) {
            tableOperation.beforeValues = new ArrayList<Object>(nFields);
        }

        if (shouldHaveAfter) {
            tableOperation.afterValues = new ArrayList<Object>(nFields);
        }

        for (Iterator iterator = op.iterator(); iterator.hasNext(); ) {
            Object after;
            Object before;

            Col col = (Col)iterator.next();

            // A null value left here stands for a SQL NULL or an absent 'before'/'after' image. A
            // 'missing' image instead excludes the whole column.
            after = null;
            before = null;
            boolean isBeforeMissing = false;
            boolean isAfterMissing = false;

            if (! col.isMissing()) {

                // col#getBefore|getAfter may be null or may have the
                // 'missing' flag set on them

                if (shouldHaveAfter) {
                    if (null == col.getAfter()) {
                        CacheFactory.log("column " + col.getName() +
                            " 'after' is null: " + col, CacheFactory.LOG_WARN);
                    }
                    else if (col.getAfter().isMissing()) {
                        isAfterMissing = true;
                        CacheFactory.log("column " + col.getName() +
                            " 'after' is missing: " + col, CacheFactory.LOG_WARN);
                    }
                    else if (! col.getAfter().isValueNull()){
                        // A binary image is passed as its raw binary form rather than its value.
                        if (col.getAfter().hasBinaryValue()) {
                            after = col.getAfter().getBinary();
                        }
                        else {
                            after = col.getAfterValue();
                        }
                    }
                }

                if (shouldHaveBefore) {
                    if (null == col.getBefore()) {
                        CacheFactory.log("column " + col.getName() + " 'before' is null: " + col,
                            CacheFactory.LOG_WARN);
                    }
                    else if (col.getBefore().isMissing()) {
                        isBeforeMissing = true;
                        CacheFactory.log("column " + col.getName() + " 'before' is missing: " + col,
                            CacheFactory.LOG_WARN);
                    }
                    else if (! col.getBefore().isValueNull()) {
                        if (col.getBefore().hasBinaryValue()) {
                            before = col.getBefore().getBinary();
                        }
                        else {
                            before = col.getBeforeValue();
                        }
                    }
                }

                // skip partially missing data rather than fail later

                if (isBeforeMissing || isAfterMissing)  {
                    CacheFactory.log("skipping partially missing column: " + col,
                        CacheFactory.LOG_WARN);
                }
                else {
                    // fields, beforeValues and afterValues stay index-aligned. Each kept column
                    // adds exactly one entry to every non-null list.
                    tableOperation.fields.add(col.getOriginalName());

                    if (null != tableOperation.beforeValues) {
                        tableOperation.beforeValues.add(before);
                    }

                    if (null != tableOperation.afterValues) {
                        tableOperation.afterValues.add(after);
                    }
                }
            }
            else {
                // skipping 'missing' column

                if (! shouldHaveBefore) {
                    CacheFactory.log("column " + col.getName() + " is missing",
                        CacheFactory.LOG_WARN);
                }
            }
        }

        projectLoader.getProject().executeTableOperation(tableOperation, getStatistics());
    }


    private void processTransactionIfNew(DsTransaction transaction) {
        // Transactions are told apart by object identity. A transaction's time runs from its first
        // operation to the first operation of the next transaction, so it includes any idle gap
        // between them. The last transaction seen is never recorded.
        if (transaction != lastTransaction) {

            long currentTime = System.nanoTime();

            if (null != lastTransaction) {
                getStatistics().addTransactionExecutionTimeObservation(
                    currentTime - lastTransactionStartTime);
            }

            lastTransaction = transaction;
            lastTransactionStartTime = currentTime;
        }
    }

    private void registerMBean() {
        // Registration happens only when the cluster exposes a management registry. The name has
        // the form "type=CoherenceAdapter,name=<handler>,member=<member>", made global by
        // ensureGlobalName.
        Registry registry = CacheFactory.getCluster().getManagement();

        if (registry != null) {
            String sName = registry.ensureGlobalName(new StringBuilder()
                .append("type=CoherenceAdapter")
                .append(",name=").append(getName())
                .append(",member=").append(CacheFactory.getCluster().getLocalMember().getMemberName())
                .toString());

            AnnotatedStandardMBean mbean;
            try {
                mbean = new AnnotatedStandardMBean(mBean, CoherenceAdapterMXBean.class, true);
            } catch (NotCompliantMBeanException e) {
                throw new WrapperException(e);
            }

            registry.register(sName, mbean);
        }
    }

    // ----- data members ---------------------------------------------------

    // helper cache
    private String[] cacheNames;

    // optional container adapter
    private ContainerAdapter containerAdapter;

    private SchemaProjectLoader projectLoader;
    private Date startTime;

    private CoherenceAdapterMXBeanImpl mBean;

    private DsTransaction lastTransaction;
    private volatile DsOperation currentOp;
    private long lastTransactionStartTime;

    // format for reporting values
    private static final DecimalFormat DECIMAL_FORMAT;

    static {


        DECIMAL_FORMAT = new DecimalFormat("#.##");
    }
    /**
     * -1 marks the degree as not yet computed. Valid degrees are at least 1.
     */
    private int concurrencyDegree = UNINITIALIZED_CONCURRENCY_DEGREE;
    private ExecutorService executorService;

    private static final int UNINITIALIZED_CONCURRENCY_DEGREE = -1;
    private static final int SINGLE_THREADED = 1;

    /**
     * The factor by which the number of processors is multiplied to arrive
     * at the upper bound on the number of threads to use for processing
     * changes.
     */
    private static final int CORE_MULTIPLE = 8;
}
