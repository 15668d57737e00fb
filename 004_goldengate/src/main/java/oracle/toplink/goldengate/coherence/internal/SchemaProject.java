/*
 * Builds a model of the database schema from the EclipseLink server session behind a JPA factory,
 * then uses it to turn each replicated table change into entity operations on Coherence caches.
 * The constructor runs initialize, which reads the adapter properties and walks each included,
 * fully initialized, non-aggregate descriptor whose cache exists. That walk creates TableInfos and
 * ForeignKeyInfos, links them together, and attaches an EntityInfo to each root entity descriptor.
 * executeTableOperation builds records from the change and asks the TableInfo for entity
 * operations. executeEntityOperations then runs each main operation and its derived operations
 * recursively, applying the onError policy when a main operation fails. One AtomicInteger per
 * table operation counts cache and database invocations for the statistics.
 */
package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import oracle.eclipselink.coherence.integrated.internal.cache.CoherenceCacheHelper;
import oracle.toplink.goldengate.internal.AdapterPropertiesHandler;
import oracle.toplink.goldengate.internal.OnError;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.queries.MappedKeyMapContainerPolicy;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.mappings.AggregateCollectionMapping;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.DirectCollectionMapping;
import org.eclipse.persistence.mappings.ForeignReferenceMapping;
import org.eclipse.persistence.mappings.ManyToManyMapping;
import org.eclipse.persistence.mappings.ObjectReferenceMapping;
import org.eclipse.persistence.mappings.OneToManyMapping;
import org.eclipse.persistence.mappings.OneToOneMapping;
import org.eclipse.persistence.mappings.RelationTableMechanism;
import org.eclipse.persistence.sessions.DatabaseRecord;
import org.eclipse.persistence.sessions.server.ServerSession;

/**
 * This class is tightly coupled with Coherence caches.
 *
 * This class defines and processes schema - set of tables and their relationships
 * described by EclipseLink descriptors and mappings.
 *
 * The main purpose is to translate the TableOperation object
 * into list of EntityOperation's on derived entities
 *
 * The definitional part (what tables are in this schema and how they are related)
 * is managed in "initialize" methods and
 * the processing (how the table operations are translated into derived entity operations)
 * is performed by "executeTableOperation" methods.
 *
 */

public class SchemaProject {
    /**
     * Used to open short-lived EntityManagers for the database reads in readFromDb and to build
     * the hot cache configuration.
     */
    private EntityManagerFactory emf;
    /**
     * The EclipseLink server session taken from the factory in the constructor. Its descriptors
     * define the schema and its properties supply the adapter settings.
     */
    private AbstractSession session;
    /**
     * When non-null, only descriptors whose class name or alias is in this set get table infos and
     * an EntityInfo. When null, every eligible descriptor is processed.
     */
    private Set<String> entitiesToInclude;
    /**
     * Holds every table reached from the included descriptors, including relation, direct
     * collection and aggregate collection tables. It is filled by initializeDescriptor during
     * initialize and keyed by DatabaseTable.
     */
    private Map<DatabaseTable, TableInfo> tableInfos;
    /**
     * Holds the same TableInfos keyed by upper-cased table name, so getTableInfoByName can look
     * them up without regard to case. It is rebuilt at the end of each initialize call.
     */
    private Map<String, TableInfo> tableInfosByName;
    /**
     * Read from toplink.goldengate.enable-toplinkgrid-client. When it is false, one-to-one,
     * one-to-many and many-to-many mappings get no foreign key and are reported unsupported. When
     * it is true, readFromDb wraps the entities it reads.
     */
    private boolean shouldEnableTopLinkGridClient;
    /**
     * When true, an unsupported mapping throws IllegalArgumentException during initialization.
     * When false, the mapping is only logged at level 2.
     */
    private boolean shouldValidateMappings;
    /**
     * Passed to EntityTableInfo.deleteNEW for both plain deletes and the delete half of a primary
     * key update.
     */
    private boolean shouldScanForDeletedReference;
    /**
     * The failure policy that executeEntityOperations consults when a main entity operation fails.
     * A null value from the constructor is replaced in processProperties with the
     * toplink.goldengate.on-error property.
     */
    private OnError onError;
    /**
     * Passed to entity operations and to entity wrapping. It is true unless the
     * use-native-toplink-pk-classes property is true.
     */
    private boolean shouldTranslatePKs;
    /**
     * Handed to each EntityTableInfo that initializeDescriptor creates. It does not affect the
     * other kinds of TableInfo.
     */
    private boolean shouldResetReferences;

    /**
     * Created at the end of initialize. Its isUPSERTEnabled check decides whether an update for an
     * entity missing from the cache reads the entity from the database and inserts it.
     */
    private HotCacheConfiguration hotCacheConfig;

    /**
     * Passes a null onError, so processProperties takes the policy from the session properties.
     */
    public SchemaProject(EntityManagerFactory emf) {
        this(emf, null);
    }

    /**
     * The session and onError must be set before initialize, because processProperties reads both.
     * A non-null onError given here keeps the property value from replacing it. Initialization
     * runs inside the constructor, so an unsupported mapping under validate-mappings makes
     * construction throw IllegalArgumentException.
     */
    public SchemaProject(EntityManagerFactory emf, OnError onError) {
        this.emf = emf;
        this.session = JpaHelper.getEntityManagerFactory(emf).getServerSession();
        this.onError = onError;

        initialize();
    }

    public AbstractSession getSession() {
        return session;
    }

    public OnError getOnError() {
        return onError;
    }

    /**
     * Return the hot cache configuration.
     */
    public HotCacheConfiguration getHotCacheConfiguration() {
        return hotCacheConfig;
    }

    /**
     * Sets the error handling behavior.
     * Refresh needs a connected session, so the session is logged in if necessary.
     */
    public void setOnError(OnError onError) {
	// Only Refresh reads from the database, so only Refresh logs in a disconnected session. The
	// cast holds because the session comes from getServerSession.
	if (onError == OnError.Refresh && ! session.isConnected()) {
	    ((ServerSession)session).login();
	}
	this.onError = onError;
    }

    /**
     * Return shouldScanForDeletedReference.
     */
    public boolean shouldScanForDeletedReference() {
        return shouldScanForDeletedReference;
    }
    
    /**
     * Set shouldScanForDeletedReference.
     */
    public void setShouldScanForDeletedReference(boolean shouldScanForDeletedReference) {
        // Affects only deletes processed after this call; table infos built earlier do not keep a
        // copy of it.
        this.shouldScanForDeletedReference = shouldScanForDeletedReference;
    }

    /**
     * Return EntityManagerFactory representing this SchemaProject.
     */
    public EntityManagerFactory getEntityManagerFactory() {
        return emf;
    }

    /**This method is to be used to process TableOperation without stats. */
    public void executeTableOperation(TableOperation tableOperation) {
        // With null statistics, executeTableOperation records no invocation count.
        executeTableOperation(tableOperation, null);
    }

    /**
     * This method is to be used to process TableOperation with stats.
     * The field values of the table operation are converted into DatabaseRecords,
     * the table info translates them into EntityOperations and these are executed
     * against the Coherence caches.
     */
    public void executeTableOperation(TableOperation tableOperation, CoherenceAdapterStatistics statistics) {
        // Level 5 is checked once, so the start, done and failed messages of one operation all use
        // the same level.
        boolean isDebugEnabled = CacheFactory.isLogEnabled(5);
        if (isDebugEnabled) {
            CacheFactory.log("start " + tableOperation, 5);
        }
        // Becomes true only after the operation completes without an exception. The early returns
        // for a null record leave it false, so the finally block logs those operations as failed.
        boolean hasOperationSucceeded = false;
        RuntimeException exception = null;
        // A mutable counter shared by every nested call for this table operation. It is
        // incremented per attempted processor call, direct cache access or insert from the
        // database, and its total is reported to the statistics in the finally block.
        AtomicInteger numberOfInvocations = new AtomicInteger(0);
        try {
            if (tableOperation.operationType == TableOperationType.DELETE) {
                
                // A delete uses the before values, since the row's last content is only in the
                // before image.
                DatabaseRecord row = tableOperation.tableInfo.createDatabaseRecord(tableOperation.fields, tableOperation.beforeValues);    
                
                // A null record means the change could not be turned into a record, so nothing is
                // executed.
                if (row == null) {
                    return;
                }
                // A TableInfo that is neither an entity table nor a collection table yields a flat
                // list of operations. executeDerivedEntityOperations runs that list at degree 1,
                // so a failure in it never triggers Refresh.
                if (!tableOperation.tableInfo.isEntityTableInfo() && !tableOperation.tableInfo.isCollectionTableInfo()) {
                    List<EntityOperation> derivedOperations = tableOperation.tableInfo.delete(row, session);

                    executeDerivedEntityOperations(derivedOperations,
                            tableOperation, numberOfInvocations, statistics);
                } else {
                    Object[] deleteWrapperNEW = null;
                    List<EntityOperation> derivedOperations = null;
                    if (tableOperation.tableInfo.isEntityTableInfo()) {
                        // The returned array holds the main EntityOperation at index 0, the
                        // bidirectional derived operations at 1 and the unidirectional ones at 2,
                        // matching the parameter order of executeEntityOperations. A null array
                        // means there is nothing to execute.
                        deleteWrapperNEW = ((EntityTableInfo) tableOperation.tableInfo).deleteNEW(row, session, shouldScanForDeletedReference);
                        if (deleteWrapperNEW != null) {
                            // The testing hook receives the operations before any of them runs.
                            if (tableOperation.testingHook != null) {
                                tableOperation.testingHook.process(deleteWrapperNEW);
                            }
                            executeEntityOperations((EntityOperation)deleteWrapperNEW[0], (Map<ForeignKey, EntityOperation[]>)deleteWrapperNEW[1], (Map<ForeignKey, EntityOperation[]>)deleteWrapperNEW[2], tableOperation, numberOfInvocations, statistics);
                        }

                    } else {
                        // For a collection table only the first operation of the list is executed,
                        // as the main operation with no derived maps.
                        derivedOperations = tableOperation.tableInfo.delete(row, session);
                        if (tableOperation.testingHook != null) {
                            tableOperation.testingHook.process(derivedOperations);
                        }
                        executeEntityOperations(derivedOperations.get(0), null, null, tableOperation, numberOfInvocations, statistics);
                    }
                }
            } else if (tableOperation.operationType == TableOperationType.INSERT) {
                // An insert uses the after values.
                DatabaseRecord row = tableOperation.tableInfo.createDatabaseRecord(tableOperation.fields, tableOperation.afterValues);
                
                if (row == null) {
                    return;
                }
                if (!tableOperation.tableInfo.isEntityTableInfo() && !tableOperation.tableInfo.isCollectionTableInfo()) {
                    List<EntityOperation> derivedOperations = tableOperation.tableInfo.insert(row, session);

                    executeDerivedEntityOperations(derivedOperations,
                            tableOperation, numberOfInvocations, statistics);
                } else {
                    Object[] insertWrapperNEW = null;
                    List<EntityOperation> derivedOperations = null;
                    if (tableOperation.tableInfo.isEntityTableInfo()) {
                        // insertNEW returns the same three-slot layout as deleteNEW: main
                        // operation, bidirectional map, unidirectional map.
                        insertWrapperNEW = ((EntityTableInfo)tableOperation.tableInfo).insertNEW(row, session);
                        if(tableOperation.testingHook != null) {
                            tableOperation.testingHook.process(insertWrapperNEW);
                        }
                        executeEntityOperations((EntityOperation)insertWrapperNEW[0], (Map<ForeignKey, EntityOperation[]>)insertWrapperNEW[1], (Map<ForeignKey, EntityOperation[]>)insertWrapperNEW[2], tableOperation, numberOfInvocations, statistics);
                    }else {
                        derivedOperations = tableOperation.tableInfo.insert(row, session);
                        if(tableOperation.testingHook != null) {
                            tableOperation.testingHook.process(derivedOperations);
                        }
                        executeEntityOperations(derivedOperations.get(0), null, null, tableOperation, numberOfInvocations, statistics);
                    }
                }
            } else {
                // An update needs two records. rows[0] is the before image, which the old-key
                // delete uses, and rows[1] is the after image, which supplies the new primary key.
                DatabaseRecord[] rows = tableOperation.tableInfo.createDatabaseRecords(tableOperation.fields, tableOperation.beforeValues, tableOperation.afterValues);
                
                if (rows == null) {
                    return;
                }
                if (!tableOperation.tableInfo.isEntityTableInfo() && !tableOperation.tableInfo.isCollectionTableInfo()) {
                    // Other table kinds compare both images and return a list that runs as derived
                    // operations at degree 1.
                    List<EntityOperation> derivedOperations = tableOperation.tableInfo.update(rows[0], rows[1], session);
                    executeDerivedEntityOperations(derivedOperations,
                            tableOperation, numberOfInvocations, statistics);
                } else {
                    Object[] updateWrapperNEW = null;
                    List<EntityOperation> derivedOperations = null;
                    if (tableOperation.tableInfo.isEntityTableInfo()) {
                        // updateNEW compares the before and after images of an entity table row
                        // and returns the same three-slot array.
                        updateWrapperNEW = ((EntityTableInfo)tableOperation.tableInfo).updateNEW(rows[0], rows[1], session);
                        if(tableOperation.testingHook != null) {
                            tableOperation.testingHook.process(updateWrapperNEW);
                        }
                        //check if PriKey of update Operation is updated, if so we need to first route through UPSERT logic, then continue with DELETE op
                        if (!((EntityTableInfo) tableOperation.tableInfo).isPriKeyUpdated(rows[0], rows[1], (EntityOperation)updateWrapperNEW[0], session)) {                            
                            executeEntityOperations((EntityOperation)updateWrapperNEW[0], (Map<ForeignKey, EntityOperation[]>)updateWrapperNEW[1], (Map<ForeignKey, EntityOperation[]>)updateWrapperNEW[2], tableOperation, numberOfInvocations, statistics);
                        } else {
                            // The flag is recorded on the table operation itself, for code that
                            // later reads it.
                            tableOperation.isPriKeyUpdated = true;
                            //execute update for existing pri-key inline, which results in entity update in cache if it exists              
                            Object newPriKey = ((EntityTableInfo)tableOperation.tableInfo).getEntityPrimaryKey(rows[1], session);
                            // Looks up the entry affected by the update, using the entity's
                            // mappings and the after image, and counts one invocation whether or
                            // not anything is found.
                            Object existingRecInCache = ((EntityOperation)updateWrapperNEW[0]).executeExtractAndAddPriAttrs(session, ((EntityTableInfo)tableOperation.tableInfo).mappings, rows[1]);
                            numberOfInvocations.incrementAndGet();
                            // When the entry is found, it is re-inserted under the new key first
                            // and the entry under the old key is deleted afterwards. For example,
                            // an update from key 7 to key 9 puts 9 and then deletes 7, which
                            // counts at least three invocations.
                            if (null != existingRecInCache) {
                                ((EntityOperation)updateWrapperNEW[0]).updateAndInsertEntity(session, existingRecInCache, newPriKey, onError, shouldTranslatePKs, shouldEnableTopLinkGridClient, false, false, statistics);
                                numberOfInvocations.incrementAndGet();
                                //delete the entry stored under the old pri-key
                                Object[] deleteWrapperNEW = ((EntityTableInfo)tableOperation.tableInfo).deleteNEW(rows[0], session, shouldScanForDeletedReference);
                                if(deleteWrapperNEW != null) {
                                    if(tableOperation.testingHook != null) {
                                        tableOperation.testingHook.process(deleteWrapperNEW);
                                    }
                                    executeEntityOperations((EntityOperation)deleteWrapperNEW[0], (Map<ForeignKey, EntityOperation[]>)deleteWrapperNEW[1], (Map<ForeignKey, EntityOperation[]>)deleteWrapperNEW[2], tableOperation, numberOfInvocations, statistics);
                                }
                            } else {
                                // When the entry is not in the cache, UPSERT reads the entity by
                                // its new key from the database and inserts it. Otherwise the
                                // update is only logged, and no delete under the old key is
                                // issued.
                                if (hotCacheConfig.isUPSERTEnabled((EntityOperation)updateWrapperNEW[0])) {
                                    Object priKey = ((EntityTableInfo)tableOperation.tableInfo).getEntityPrimaryKey(rows[1], session);
                                    EntityOperation eOp =  (EntityOperation)updateWrapperNEW[0];
                                    insertFromDB(eOp, priKey, numberOfInvocations, statistics); 
                                } else {
                                    CacheFactory.log("No Record fetched (probably already evicted) from cache for PriKey: "+ ((EntityOperation)updateWrapperNEW[0]).getPrimaryKey(), 2);
                                }
                            }
                        }
                    }// end of if, which invokes single updates
                    else { // collection table: multiple updates, executed in order
                        // A collection table update can produce several operations. They run in
                        // list order, each at degree 0, so the Refresh policy applies to every one
                        // of them.
                        derivedOperations = tableOperation.tableInfo.update(rows[0], rows[1], session);
                        if(tableOperation.testingHook != null) {
                            tableOperation.testingHook.process(derivedOperations);
                        }
                        for (EntityOperation derivedOperation: derivedOperations) {
                            executeEntityOperations(derivedOperation, null, null, tableOperation, 0, numberOfInvocations, statistics);
                        }
                    }// end of else, which invokes multiple updates
                }
            }
            // Reached only when no exception occurred and no early return was taken.
            hasOperationSucceeded = true;
            if (isDebugEnabled) {
                CacheFactory.log("done  " + tableOperation.toStringShort(), 5);
            } else if (CacheFactory.isLogEnabled(2)) {
                if (tableOperation.hasFailures()) {
                    CacheFactory.log("done  " + tableOperation.toStringShort(), 2);
                }
            }
        } catch (RuntimeException ex) {
            // The exception is kept so the finally block can print its stack trace, then rethrown
            // unchanged.
            exception = ex;
            throw ex;
        } finally {
            if(statistics != null) {
                // The count is recorded even when the operation failed, so the statistics include
                // the partial work.
                statistics.addNumberOfInvocationsObservation(numberOfInvocations.intValue());
            }
            if (!hasOperationSucceeded) {
                if (isDebugEnabled) {
                    CacheFactory.log("failed " + tableOperation.toStringShort(), 5);
                } else if (CacheFactory.isLogEnabled(2)) {
                    CacheFactory.log("failed " + tableOperation.toStringShort(), 2);
                } else {
                    // When neither log level is enabled, the failure goes to standard error with
                    // the full toString of the operation.
                    System.err.println("failed " + tableOperation);
                }
                // executeEntityOperations sets hasThrownException before it throws for Fail or a
                // CacheStore-backed cache. Such failures are expected, so only other exceptions
                // get their stack trace printed here.
                if (exception != null && ! tableOperation.hasThrownException) {
                    exception.printStackTrace();
                }
            }
        }
    }

    public Map<String, TableInfo> getTableInfosByNameMap() {
        // Returns the map held by this project itself, so changes made through it affect
        // getTableInfoByName.
        return tableInfosByName;
    }

    public TableInfo getTableInfoByName(String tableName) {
        // Keys were stored upper-cased, so "emp" and "EMP" find the same TableInfo. A null
        // tableName throws NullPointerException from toUpperCase. An unknown name is logged at
        // level 2 and returns null, and the caller is expected to skip the operation.
        TableInfo tableInfo = tableInfosByName.get(tableName.toUpperCase());
        if (tableInfo == null) {
            CacheFactory.log("TableInfo("+tableName+") is not found. Ignoring the table operation.", 2);
            return null;
        }
        return tableInfo;
    }

    /** Initializes the project, requiring a Coherence cache for each included descriptor. */
    protected void initialize() {
        initialize(true);
    }

    /**
     * When checkForCoherenceCache is false, descriptors are not skipped for a missing cache and
     * each EntityInfo receives a null cache.
     */
    protected void initialize(boolean checkForCoherenceCache) {
        // Properties must be read first, because the descriptor walk depends on the grid client,
        // validation and reset flags.
        processProperties();
        // Sized to the descriptor count with load factor 1.0. The map can still grow, since
        // relation and collection tables are added as well.
        tableInfos = new HashMap<DatabaseTable, TableInfo>(session.getDescriptors().size(), 1.0f);
        // Foreign keys are gathered across all descriptors and linked to TableInfos only after the
        // walk. Mappings that produce equal ForeignKeys share a single info.
        Map<ForeignKey, ForeignKeyInfo> foreignKeyInfos = new HashMap<ForeignKey, ForeignKeyInfo>();
        // Keeps a parent descriptor from being walked twice when several children or the loop
        // itself reach it.
        HashSet<ClassDescriptor> processedDescriptors = new HashSet<ClassDescriptor>();
        // Remembered so the second pass gives no EntityInfo to a descriptor whose cache was
        // missing.
        Set<ClassDescriptor> descriptorsWithoutCache = new HashSet<ClassDescriptor>();
        // Map key fields are grouped by table and applied after the walk, since the key's table
        // may get its TableInfo only later.
        Map<DatabaseTable, Set<DatabaseField>> mapKeyFields = new HashMap<DatabaseTable, Set<DatabaseField>>();
        for (ClassDescriptor descriptor : session.getDescriptors().values()) {
            // Aggregate descriptors are reached only through the mappings of their owning entity.
            if (descriptor.isDescriptorTypeAggregate()) {
                continue;
            }
            // The filter matches either the fully qualified class name or the entity alias.
            if (entitiesToInclude != null && !entitiesToInclude.contains(descriptor.getJavaClass().getName()) && !entitiesToInclude.contains(descriptor.getAlias())) {
                continue;
            }
            if (! descriptor.isFullyInitialized()) {
                CacheFactory.log(descriptor.toString() + " is not fully initialized. Ignoring descriptor", 2);
                continue;
            }
            boolean isCacheOk = false;
            if (checkForCoherenceCache) {
                try {
                    // getNamedCache throws IllegalArgumentException when the cache does not exist.
                    // Such descriptors are logged, remembered and skipped.
                    CoherenceCacheHelper.getNamedCache(descriptor, session);
                    isCacheOk = true;
                } catch (IllegalArgumentException ex) {
                    // IAE gets thrown if cache does not exist.
                    descriptorsWithoutCache.add(descriptor);
                    CacheFactory.log("Coherence cache named "+ CoherenceCacheHelper.getCacheName(descriptor)+" defined by " + descriptor.toString() + " is not found. Ignoring descriptor", 2);
                }
            }
            // When the cache check is disabled, isCacheOk stays false, but the condition is false
            // as well, so the descriptor is still processed.
            if (! isCacheOk && checkForCoherenceCache) {
                continue;
            }
            // At the top level the descriptor is its own entity descriptor and the aggregate path
            // is empty.
            initializeDescriptor(descriptor, descriptor, processedDescriptors, foreignKeyInfos, mapKeyFields, "");

        }
        //link each ForeignKeyInfo to its source and target TableInfo
        for (Map.Entry<ForeignKey, ForeignKeyInfo> entry : foreignKeyInfos.entrySet()) {
            ForeignKey foreignKey = entry.getKey();
            ForeignKeyInfo fkInfo = entry.getValue();
            DatabaseTable sourceTable = foreignKey.getSourceTable();
            // Either side can be null when its table has no TableInfo, for example a table of an
            // excluded entity. Only a known source table receives the foreign key info.
            TableInfo sourceTableInfo = tableInfos.get(sourceTable);
            fkInfo.sourceTableInfo = sourceTableInfo;
            DatabaseTable targetTable = foreignKey.getTargetTable();
            fkInfo.targetTableInfo = tableInfos.get(targetTable);
            if (sourceTableInfo != null) {
                sourceTableInfo.addForeignKeyInfo(foreignKey, entry.getValue());
            }
        }
        // Key fields whose table has no TableInfo are dropped.
        for (Map.Entry<DatabaseTable, Set<DatabaseField>> entry : mapKeyFields.entrySet()) {
            TableInfo mapKeyTableInfo = tableInfos.get(entry.getKey());
            if (mapKeyTableInfo != null) {
                mapKeyTableInfo.setMapKeyFields(entry.getValue());
            }
        }
        // Built only after all table infos exist. If two table names differ only by case, the
        // later put replaces the earlier one.
        tableInfosByName = new HashMap<String, TableInfo>(tableInfos.size(), 1.0f);
        for (TableInfo tableInfo : tableInfos.values()) {
            tableInfosByName.put(tableInfo.table.getName().toUpperCase(), tableInfo);
            // TableInfo.initialize runs after the foreign key infos and map key fields have been
            // attached.
            tableInfo.initialize();
        }
        // The second pass runs after every TableInfo is initialized, because each EntityInfo
        // receives the complete tableInfos map. It applies the same aggregate, initialization and
        // inclusion filters, and it also skips child descriptors.
        for (ClassDescriptor descriptor : session.getDescriptors().values()) {
            if (descriptorsWithoutCache.contains(descriptor)) {
                continue;
            }
            if (!descriptor.isDescriptorTypeAggregate() && !descriptor.isChildDescriptor() && descriptor.isFullyInitialized()) {
                if (entitiesToInclude != null && !entitiesToInclude.contains(descriptor.getJavaClass().getName()) && !entitiesToInclude.contains(descriptor.getAlias())) {
                    continue;
                }
                // Stored as the descriptor property "EntityInfo". The cache is looked up again
                // here, or left null when caches are not checked.
                descriptor.setProperty("EntityInfo",
                        new EntityInfo(descriptor, tableInfos, checkForCoherenceCache ? CoherenceCacheHelper.getNamedCache(descriptor, session) : null));
            }
        }

        // Built after the schema, from the factory and the session.
        hotCacheConfig = new HotCacheConfiguration(emf, session);

        if (CacheFactory.isLogEnabled(5)) {
            // The toString dumps every TableInfo, so it is built only when level 5 is enabled.
            CacheFactory.log(String.valueOf(this), 5);
        }

    }

    /**
     * Builds the table infos and foreign key infos for the tables and mappings of the descriptor,
     * recursing into parent, aggregate and aggregate collection descriptors.
     */
    protected void initializeDescriptor(
            ClassDescriptor entityDescriptor,
            ClassDescriptor descriptor,
            Collection<ClassDescriptor> processedDescriptors,
            Map<ForeignKey, ForeignKeyInfo> foreignKeyInfos,
            Map<DatabaseTable, Set<DatabaseField>> mapKeyFields,
            String aggregatePath) {
        // Set only for child entity descriptors, and used below to skip mappings that the parent
        // already handled.
        ClassDescriptor parentDescriptor = null;
        // Only non-aggregate descriptors are recorded as processed. Recursive calls for aggregates
        // pass null for the set, so an aggregate used by several entities or paths is walked once
        // per use.
        if (! descriptor.isDescriptorTypeAggregate()) {
            if(processedDescriptors.contains(descriptor)) {
                return;
            }
            processedDescriptors.add(descriptor);
            if (descriptor.isChildDescriptor()) {
                parentDescriptor = descriptor.getInheritancePolicy().getParentDescriptor();
                // The parent is walked first with itself as entity descriptor, so tables shared
                // with the parent get TableInfos owned by the parent. Only tables specific to the
                // child are later owned by the child.
                initializeDescriptor(parentDescriptor, parentDescriptor, processedDescriptors, foreignKeyInfos, mapKeyFields,"");
            }
        }
        List<DatabaseTable> tables = descriptor.getTables();
        for (int i = 0; i < tables.size(); i++) { // can be 0
            DatabaseTable table = tables.get(i);
            // The first registration of a table wins. A table already known, for example from the
            // parent, keeps its existing TableInfo.
            TableInfo tableInfo = tableInfos.get(table);
            if (tableInfo == null) {
                tableInfo = new EntityTableInfo(table, entityDescriptor, shouldResetReferences);
                tableInfos.put(table, tableInfo);
            }
        }
        for (DatabaseMapping mapping : descriptor.getMappings()) {
            // Inherited mappings are skipped because the parent's walk has already registered
            // them.
            if (parentDescriptor != null && parentDescriptor.getMappings().contains(mapping)) {
                continue;
            }
            TableInfo tableInfo = null;
            // Mappings without a single field fall back to the first of their fields. The table of
            // that field selects the TableInfo, and a null result means the field is not in any
            // registered table.
            DatabaseField field = mapping.getField();
            if (field == null) {
                if (mapping.getFields() != null && !mapping.getFields().isEmpty()) {
                    field = mapping.getFields().get(0);
                }
            }
            if (field != null) {
                tableInfo = tableInfos.get(field.getTable());
                // Only mappings outside an aggregate path are registered with the table of their
                // field. The cast assumes that table's info carries a descriptor.
                if ( !mapping.isForeignReferenceMapping()&& aggregatePath.length() == 0) {
                    // register the non-relationship mapping with the table of its field
                    ((TableInfoWithDescriptor) tableInfo).addMapping(mapping);
                }
            }
            if (mapping.isAggregateObjectMapping()) {
                // A top-level aggregate without a field of its own is attached to the descriptor's
                // only table, or to the first table in its multiple-table insert order.
                if (field == null && aggregatePath.length() == 0) {
                    // The table(s) is specified at the root descriptor level
                    // Assume the first table here
                    if (tables.size() == 1) {
                        tableInfo = tableInfos.get(tables.get(0));
                    } else {
                        tableInfo = tableInfos.get(descriptor.getMultipleTableInsertOrder().get(0));
                    }
                    ((TableInfoWithDescriptor) tableInfo).addMapping(mapping);
                }
                ClassDescriptor aggregateDescriptor = mapping.getReferenceDescriptor();
                // The recursion keeps the owning entity descriptor and extends the path. For
                // example, an aggregate "address" containing "geo" is walked with "address." and
                // then "address.geo.", and the non-empty path stops further addMapping calls
                // inside it.
                initializeDescriptor(entityDescriptor, aggregateDescriptor, null, foreignKeyInfos, mapKeyFields, aggregatePath+mapping.getAttributeName()+'.');
                continue;
            }
            if (! mapping.isForeignReferenceMapping()) {
                // not a foreign reference mapping
                continue;
            }

            // foreignKey describes the link from the source side. foreignKey2 is set only for a
            // relation table, where it describes the link from that table to the target.
            ForeignKey foreignKey = null;
            ForeignKey foreignKey2 = null; // used only with a relation table
            // isMappingSupported is false for mapping types this method does not handle. The
            // WithoutTopLinkGrid flag is false when the mapping needs the grid client. The LAZY
            // flag is additionally false when the mapping could be supported by switching it to
            // eager fetching, and it selects the hint in the message.
            boolean isMappingSupported = true;
            boolean isMappingSupportedWithoutTopLinkGrid = true;
            boolean isMappingSupportedWithoutTopLinkGridLAZY = true;
            if (mapping.isOneToOneMapping()) {
                if (shouldEnableTopLinkGridClient) {
                    RelationTableMechanism mechanism = ((OneToOneMapping)mapping).getRelationTableMechanism();
                    // Without a relation table, the side that holds the key columns decides the
                    // direction of the foreign key.
                    if (mechanism == null) {
                        // A non-null tableInfo means the mapping's field is in a table of this
                        // descriptor, so the key goes from source to target. Otherwise the key
                        // lives in the target table and is registered only if the mapping is
                        // cacheable.
                        if (tableInfo != null) {
                            // foreign key is in the source table
                            foreignKey = new ForeignKey(((OneToOneMapping)mapping).getSourceToTargetKeyFields());
                        } else {
                            // foreign key is in the target table
                            if (mapping.isCacheable()) {
                                // it's possible that other side is not cacheable
                                foreignKey = new ForeignKey(((OneToOneMapping)mapping).getTargetToSourceKeyFields());
                            }
                        }
                    } else {
                        // A one-to-one mapping over a relation table registers that table once. It
                        // gets two keys: the relation table to the source and the relation table
                        // to the target.
                        if (mapping.isCacheable()) {
                            // it's possible that other side is not cacheable
                            TableInfo relationTableInfo = tableInfos.get(mechanism.getRelationTable());
                            if (relationTableInfo == null) {
                                relationTableInfo = new RelationTableInfo(mechanism.getRelationTable());
                                tableInfos.put(mechanism.getRelationTable(), relationTableInfo);
                            }
                            foreignKey = new ForeignKey(mechanism.getSourceRelationKeyFields(), mechanism.getSourceKeyFields());
                            foreignKey2 = new ForeignKey(mechanism.getTargetRelationKeyFields(), mechanism.getTargetKeyFields());
                        }
                    }
                } else {
                    // Without the grid client a relationship is reported as unsupported and gets
                    // no foreign key.
                    isMappingSupportedWithoutTopLinkGrid = false;
                }
            } else if (mapping.isOneToManyMapping()) {
                if (shouldEnableTopLinkGridClient) {
                    // The foreign key lives in the target table and points back to the source
                    // keys.
                    if (mapping.isCacheable()) {
                        // it's possible that other side is not cacheable
                        foreignKey = new ForeignKey(((OneToManyMapping)mapping).getTargetForeignKeysToSourceKeys());
                    }
                } else {
                    isMappingSupportedWithoutTopLinkGrid = false;
                }
            } else if (mapping.isManyToManyMapping()) {
                if (shouldEnableTopLinkGridClient) {
                    // A many-to-many mapping registers its relation table only once, and records
                    // both the relation-to-source and relation-to-target keys.
                    if (mapping.isCacheable()) {
                        RelationTableMechanism mechanism = ((ManyToManyMapping)mapping).getRelationTableMechanism();
                        TableInfo relationTableInfo = tableInfos.get(mechanism.getRelationTable());
                        if (relationTableInfo == null) {
                            relationTableInfo = new RelationTableInfo(mechanism.getRelationTable());
                            tableInfos.put(mechanism.getRelationTable(), relationTableInfo);
                        }
                        foreignKey = new ForeignKey(mechanism.getSourceRelationKeyFields(), mechanism.getSourceKeyFields());
                        foreignKey2 = new ForeignKey(mechanism.getTargetRelationKeyFields(), mechanism.getTargetKeyFields());
                    }
                } else {
                    isMappingSupportedWithoutTopLinkGrid = false;
                }
            } else if(mapping.isDirectCollectionMapping()) {                
                // A lazy direct collection needs the grid client. An eager one without the grid
                // client is forced cacheable, so the collection is kept with the cached entity.
                if(!shouldEnableTopLinkGridClient && ((DirectCollectionMapping)mapping).usesIndirection()) {
                    isMappingSupportedWithoutTopLinkGrid = false;
                    isMappingSupportedWithoutTopLinkGridLAZY = false;
                } else {
                    // without the TopLink Grid client the collection is always kept in the cache
                    if(!shouldEnableTopLinkGridClient) {
                        mapping.setIsCacheable(true);
                    }                    
                    if (mapping.isCacheable()) {
                        // it's possible that other side is not cacheable
                        mapping.setIsCacheable(true);
                        // The key runs from the collection table's reference fields to the owner's
                        // key fields. The DirectCollectionTableInfo is put unconditionally,
                        // replacing any info already held for that table.
                        foreignKey = new ForeignKey(((DirectCollectionMapping)mapping).getReferenceKeyFields(), ((DirectCollectionMapping)mapping).getSourceKeyFields());
                        DirectCollectionMapping dcMapping = (DirectCollectionMapping)mapping;
                        TableInfo referenceTableInfo = new DirectCollectionTableInfo(dcMapping.getReferenceTable(), entityDescriptor, dcMapping, foreignKey);
                        tableInfos.put(dcMapping.getReferenceTable(), referenceTableInfo);
                    }
                }
                
            } else if(mapping.isAggregateCollectionMapping()) {
                // The same rule as for direct collections: lazy without the grid client is
                // unsupported, and eager is forced cacheable.
                if(!shouldEnableTopLinkGridClient && ((AggregateCollectionMapping)mapping).usesIndirection()) {
                    isMappingSupportedWithoutTopLinkGrid = false;
                    isMappingSupportedWithoutTopLinkGridLAZY = false;
                } else {
                    if(!shouldEnableTopLinkGridClient) {
                        mapping.setIsCacheable(true);
                    }                     
                    if (mapping.isCacheable()) {
                        // it's possible that other side is not cacheable
                        foreignKey = new ForeignKey(((AggregateCollectionMapping)mapping).getTargetForeignKeyToSourceKeys());
                        // The source table of the target-to-source key is the aggregate
                        // collection's own table.
                        DatabaseTable aggregateCollectionTable = foreignKey.getSourceTable();
                        AggregateCollectionMapping acMapping = (AggregateCollectionMapping)mapping;
                        TableInfo referenceTableInfo = new AggregateCollectionTableInfo(aggregateCollectionTable, entityDescriptor, acMapping, foreignKey);
                        tableInfos.put(aggregateCollectionTable, referenceTableInfo);
                        // Recursing with an empty path and a null processed set registers the
                        // element descriptor's mappings with the collection table's info, while
                        // the owner stays the entity.
                        initializeDescriptor(entityDescriptor, ((AggregateCollectionMapping)mapping).getReferenceDescriptor(), null, foreignKeyInfos, mapKeyFields, "");
                    }
                }                
            } else {
                // Any other foreign reference mapping type throws under validation, or is only
                // logged otherwise.
                isMappingSupported = false;
                String unsupportedMappingMessage = mapping + " on descriptor " + descriptor + " is not supported";
                if(shouldValidateMappings) {
                    throw new IllegalArgumentException(unsupportedMappingMessage);
                } else {
                    CacheFactory.log(unsupportedMappingMessage, 2);
                }
            }
            // common code for all supported mappings
            ForeignKeyInfo fkInfo = null;
            if (foreignKey != null) {
                // Looked up by ForeignKey equality, so a second mapping over the same key reuses
                // the existing info.
                fkInfo = foreignKeyInfos.get(foreignKey);
                if (fkInfo == null) {
                    fkInfo = new ForeignKeyInfo();
                    foreignKeyInfos.put(foreignKey, fkInfo);
                }
                // When the mapping's field is in a registered table, the mapping is stored as the
                // source-to-target side, which requires an ObjectReferenceMapping. Otherwise it is
                // stored as the target-to-source side.
                if (tableInfo != null) {
                    // foreignkey is in the source table
                    fkInfo.sourceToTargetMapping = (ObjectReferenceMapping)mapping;
                } else {
                    // foreignkey is in the target table
                    fkInfo.targetToSourceMapping = (ForeignReferenceMapping)mapping;
                }
            }
            if (foreignKey2 != null) {
                // register the foreign key from the relation table to the target
                ForeignKeyInfo fk2Info = foreignKeyInfos.get(foreignKey2);
                if (fk2Info == null) {
                    fk2Info = new ForeignKeyInfo();
                    foreignKeyInfos.put(foreignKey2, fk2Info);
                }
            }
            // A keyed collection whose key is itself mapped contributes extra key information.
            if (mapping.isCacheable() && mapping.isCollectionMapping() && mapping.getContainerPolicy().isMappedKeyMapPolicy()) {
                DatabaseMapping keyMapping = (DatabaseMapping) ((MappedKeyMapContainerPolicy)mapping.getContainerPolicy()).getKeyMapping();
                // With the grid client, a one-to-one map key gets its own foreign key info flagged
                // isMapKey, and the collection's info points to it.
                if (keyMapping.isOneToOneMapping()) {
                    if (shouldEnableTopLinkGridClient) {
                        // foreign key to the map key is in the source table or a relation table
                        ForeignKey mapKeyForeignKey = new ForeignKey(((OneToOneMapping)keyMapping).getSourceToTargetKeyFields());
                        ForeignKeyInfo fkMapKeyInfo = foreignKeyInfos.get(mapKeyForeignKey);
                        if (fkMapKeyInfo == null) {
                            fkMapKeyInfo = new ForeignKeyInfo();
                            fkMapKeyInfo.isMapKey = true;
                            foreignKeyInfos.put(mapKeyForeignKey, fkMapKeyInfo);
                        }
                        fkInfo.mapKeyForeignKey = mapKeyForeignKey;
                    } else {
                        // Flagged only when the mapping type itself was supported, so a mapping
                        // already reported as unsupported is not reported twice.
                        if (isMappingSupported) {
                            isMappingSupportedWithoutTopLinkGrid = false;
                        }
                    }
                }
                
                // collect map key fields per table
                if (keyMapping.getField() != null) {
                    // A single-field key adds that field under its own table.
                    DatabaseTable keyMapTable = keyMapping.getField().getTable();
                    Set<DatabaseField> mapKeyFieldsForTable = mapKeyFields.get(keyMapTable);
                    if (mapKeyFieldsForTable == null) {
                        mapKeyFieldsForTable = new HashSet<DatabaseField>();
                        mapKeyFields.put(keyMapTable, mapKeyFieldsForTable);
                    }
                    mapKeyFieldsForTable.add(keyMapping.getField());
                } else if (keyMapping.getFields() != null) {
                    // For a multi-field key, every field is filed under the table of the first
                    // field.
                    DatabaseTable keyMapTable = null;
                    Set<DatabaseField> mapKeyFieldsForTable = null;
                    for (DatabaseField keyField : keyMapping.getFields()) {
                        if (keyMapTable == null) {
                            keyMapTable = keyField.getTable();
                            mapKeyFieldsForTable = mapKeyFields.get(keyMapTable);
                            if (mapKeyFieldsForTable == null) {
                                mapKeyFieldsForTable = new HashSet<DatabaseField>();
                                mapKeyFields.put(keyMapTable, mapKeyFieldsForTable);
                            }
                        }
                        mapKeyFieldsForTable.add(keyField);
                    }
                }
            }
            // The message suggests fetchType=EAGER only for lazy collections. Otherwise it points
            // to the grid client property alone.
            if (! isMappingSupportedWithoutTopLinkGrid) {
                String unsupportedMappingMessage; 
                if(!isMappingSupportedWithoutTopLinkGridLAZY) {
                    unsupportedMappingMessage = mapping + " on descriptor " + descriptor + " is not supported. To support it set fetchType=EAGER in @ElementCollection or set property toplink.goldengate.enable-toplinkgrid-client to true";
                } else {
                    unsupportedMappingMessage = mapping + " on descriptor " + descriptor + " is not supported. To support it set property toplink.goldengate.enable-toplinkgrid-client to true";
                }
                if (shouldValidateMappings) {
                    throw new IllegalArgumentException(unsupportedMappingMessage);
                } else {
                    CacheFactory.log(unsupportedMappingMessage, 2);
                }
            }
        }
    }

    /**
     * Process all the properties.
     * The properties must be processed before initializeDescriptor
     */
    protected void processProperties() {
        // Each value comes from the session properties, or from a default when the property is
        // absent. The casts assume the defaults have these types.
        shouldEnableTopLinkGridClient = (Boolean) AdapterPropertiesHandler.getPropertyValueOrDefault("toplink.goldengate.enable-toplinkgrid-client", session.getProperties());
        if (onError == null) {
            // Runs only when no policy was given to the constructor. Through setOnError, a Refresh
            // default logs the session in.
            setOnError((OnError) AdapterPropertiesHandler.getPropertyValueOrDefault("toplink.goldengate.on-error", session.getProperties()));
        }
        shouldValidateMappings = (Boolean) AdapterPropertiesHandler.getPropertyValueOrDefault("toplink.goldengate.validate-mappings", session.getProperties());
        //if useNativePk is true; shouldTranslatePK is false.
        shouldTranslatePKs = ! (Boolean) AdapterPropertiesHandler.getPropertyValueOrDefault("eclipselink.coherence.use-native-toplink-pk-classes", session.getProperties());
        shouldScanForDeletedReference = (Boolean) AdapterPropertiesHandler.getPropertyValueOrDefault("toplink.goldengate.scan-for-deleted-reference", session.getProperties());
        // Read before the descriptor walk, which passes it to every EntityTableInfo it creates.
        shouldResetReferences = (Boolean) AdapterPropertiesHandler.getPropertyValueOrDefault("toplink.goldengate.reset-references", session.getProperties());
    }

    @Override
    public String toString() {
        // Lists the session name and all flags, then every TableInfo separated by dashed lines.
        // initialize logs the result at level 5.
        StringBuilder buffer = new StringBuilder();
        buffer.append("SchemaProject[").append(session.getName()).append("]:");
        buffer.append("\n\tshouldEnableTopLinkGridClient = ").append(shouldEnableTopLinkGridClient);
        buffer.append("\n\tonError = ").append(onError);
        buffer.append("\n\tshouldValidateMappings = ").append(shouldValidateMappings);
        buffer.append("\n\tshouldResetReferences = ").append(shouldResetReferences);
        buffer.append("\n\tshouldScanForDeletedReference = ").append(shouldScanForDeletedReference);
        buffer.append("\n\tshouldTranslatePKs = ").append(shouldTranslatePKs);
        buffer.append("\n------------------------------------------------------------------------\n");
        for (TableInfo info : tableInfos.values()) {
            buffer.append(info.toString());
            buffer.append(":\n------------------------------------------------------------------------\n");
        }
        return buffer.toString();
    }

    protected void executeEntityOperations(EntityOperation mainEntityOperation,                                           
                                           Map<ForeignKey, EntityOperation[]> derivedBidirectionalEntityOperations,
                                           Map<ForeignKey, EntityOperation[]> derivedUnidirectionalEntityOperations,
                                           TableOperation tableOperation,
                                           AtomicInteger numberOfInvocations, CoherenceAdapterStatistics statistics) {
        // A main operation starts at degree of separation 0.
        executeEntityOperations(mainEntityOperation, derivedBidirectionalEntityOperations, derivedUnidirectionalEntityOperations, tableOperation, 0, numberOfInvocations, statistics);
    }

    protected void executeEntityOperations(EntityOperation mainEntityOperation,                                           
                                           Map<ForeignKey, EntityOperation[]> derivedBidirectionalEntityOperations,
                                           Map<ForeignKey, EntityOperation[]> derivedUnidirectionalEntityOperations,
                                           TableOperation tableOperation,
                                           int degreeOfSeparation, AtomicInteger numberOfInvocations, CoherenceAdapterStatistics statistics) {
        // Runs the main operation first. Its result tells whether it was attempted, whether it
        // failed, whether the object was in the cache and whether the object changed.
        EntityOperationResult result = mainEntityOperation.execute(session, onError, tableOperation, shouldTranslatePKs, shouldEnableTopLinkGridClient, hotCacheConfig, statistics);
        if(result.hasExecuteAttempted()) {
            // Only attempted executions are counted.
            numberOfInvocations.incrementAndGet();
        }
        // Unidirectional derived operations run right after the main one, whether or not it
        // failed, one degree further out.
        executeDerivedEntityOperations(derivedUnidirectionalEntityOperations, tableOperation, degreeOfSeparation+1, numberOfInvocations, statistics);
        EntityInfo entityInfo = mainEntityOperation.getEntityInfo();
        boolean hasBidirectionalReferences = entityInfo.hasBidirectionalReferences();
        // A successful update that found nothing in the cache falls back to UPSERT when it is
        // enabled for this operation.
        if (mainEntityOperation.isUpdate() && !result.hasFailed() && !result.wasObjectInCache() && hotCacheConfig.isUPSERTEnabled(mainEntityOperation)){
            insertFromDB(mainEntityOperation, mainEntityOperation.getPrimaryKey(), numberOfInvocations, statistics);
        }
        if (! result.hasFailed()) {
            if (hasBidirectionalReferences) {
                if (mainEntityOperation.isUpdate()) {
                    // For updates, bidirectional operations run when the object was absent,
                    // changed, or had a cached version equal to the new one. Otherwise they are
                    // skipped.
                    if ((! result.wasObjectInCache())||
                            (result.hasObjectChanged()) ||
                            (result.wasCachedVersionEqualToNewVersion())) {
                        executeDerivedEntityOperations(derivedBidirectionalEntityOperations, tableOperation, degreeOfSeparation+1, numberOfInvocations, statistics);
                    }
                } else if (mainEntityOperation.isInsert()) {
                    // An insert that replaced an existing object builds reference operations from
                    // the old value held in the result, to undo its references. These are merged
                    // with the supplied ones.
                    if (result.hasObjectChanged()) {
                        // If object was updated then new value is the one before the put.
                        if (result.wasObjectInCache()) {
                            Map<ForeignKey, EntityOperation[]> oldObjectRemoveReferenceEntityOperations = entityInfo.createReferenceOperations(result, null, mainEntityOperation.getPrimaryKey(), session);
                            Map<ForeignKey, EntityOperation[]> merged = CoherenceAdapterHelper.merge(derivedBidirectionalEntityOperations, oldObjectRemoveReferenceEntityOperations);
                            executeDerivedEntityOperations(merged, tableOperation, degreeOfSeparation+1, numberOfInvocations, statistics);
                        } else {
                            executeDerivedEntityOperations(derivedBidirectionalEntityOperations, tableOperation, degreeOfSeparation+1, numberOfInvocations, statistics);
                        }
                    }
                } else if (mainEntityOperation.isEvict()) {
                    // When an evict removed a cached object, only reference operations built from
                    // the removed value run. The supplied operations are used when nothing was
                    // cached.
                    if (result.hasObjectChanged()) {
                        // If object was updated then new value is the one before the evict/remove.
                        if (result.wasObjectInCache()) {
                            Map<ForeignKey, EntityOperation[]> oldObjectRemoveReferenceEntityOperations = entityInfo.createReferenceOperations(result, null, mainEntityOperation.getPrimaryKey(), session);
                            executeDerivedEntityOperations(oldObjectRemoveReferenceEntityOperations, tableOperation, degreeOfSeparation+1, numberOfInvocations, statistics);
                        } else {
                            executeDerivedEntityOperations(derivedBidirectionalEntityOperations, tableOperation, degreeOfSeparation+1, numberOfInvocations, statistics);
                        }
                    }
                }
            }
        } else {
            // Under Ignore the unidirectional operations have already run, but the bidirectional
            // ones are skipped.
            if (onError == OnError.Ignore) {
                tableOperation.warn("EntityOperation has failed. "
                        + "toplink.goldengate.on-error property is set to Ignore. Leaving Coherence cache unchanged.");
                return;
            }
            /* The EntityOperation has failed, so the cache may be inconsistent with the database.
             * Depending on onError the operation fails, or the entity is evicted from the cache,
             * or the entity is refreshed from the database (evicted if it is no longer there).
             * */
            boolean shouldThrowException = false;
            boolean shouldExecuteDerivedBidirectionalEntityOperations = true;
            if (onError == OnError.Fail) {
                tableOperation.warn("EntityOperation has failed. " + "toplink.goldengate.on-error property is set to Fail.");
                shouldThrowException = true;
            } else if (onError == OnError.Evict) {
                // When the processor ran, its result already tells whether the entity was cached.
                // Otherwise the cache is asked directly through containsKey.
                boolean hasProcessorExecuted = result.hasExecuteAttempted() && !result.hasExecuteFailed();
                boolean hasBeenEvictedByProcessor = false;
                boolean isObjectCached;
                if(  hasProcessorExecuted) {
                    isObjectCached = result.wasObjectInCache();
                    if(isObjectCached) {
                        hasBeenEvictedByProcessor = result.hasOnErrorAttempted() && !result.hasOnErrorFailed();
                        if(hasBeenEvictedByProcessor) {
                            tableOperation.warn("EntityOperation has failed. "
                                    + "toplink.goldengate.on-error property is set to Evict. Processor has evicted the entity from Coherence cache.");
                        }
                    } else {
                        tableOperation.warn("EntityOperation has failed. "
                                + "toplink.goldengate.on-error property is set to Evict. During processing the entity was not found in Coherence cache.");
                    }
                } else {
                    isObjectCached = entityInfo.getCache().containsKey(mainEntityOperation.getPrimaryKey());
                    if (!isObjectCached){
                        tableOperation.warn("EntityOperation has failed. "
                                + "toplink.goldengate.on-error property is set to Evict. The entity was not found in Coherence cache.");                        
                    }
                }
                if(isObjectCached && !hasBeenEvictedByProcessor) {
                    tableOperation.warn("EntityOperation has failed. "
                            + "toplink.goldengate.on-error property is set to Evict. Evicting the entity from Coherence cache.");
                    // Try Evict EntityOperation first; if it fails, fall back to remove
                    boolean shouldTryEvict = !mainEntityOperation.isEvict() || !mainEntityOperation.usesVersion() || !hasProcessorExecuted;
                    boolean shouldUseRemove = true;
                    if(shouldTryEvict) {                          
                        tableOperation.warn("Evicting the entity from Coherence cache using Evict EntityOperation.");
                        
                        EntityOperation evictOperation = EntityOperation.evict(mainEntityOperation.getDescriptor(), mainEntityOperation.getPrimaryKey(), false);
                        // Executed directly with OnError.Ignore, outside this method, so its
                        // failure only switches the code to remove.
                        EntityOperationResult evictResult =  evictOperation.execute(session, OnError.Ignore, tableOperation, shouldEnableTopLinkGridClient, hotCacheConfig, statistics);
                        if(evictResult.hasExecuteAttempted()) {
                            numberOfInvocations.incrementAndGet();
                        }
                        if (! evictResult.hasFailed()) {
                            shouldUseRemove = false;
                        }
                    }
                    if (shouldUseRemove) {    
                        // Remove is not used on a ReadWrite cache, whose warning names a
                        // CacheStore. In that case the failure is rethrown instead.
                        if (entityInfo.getCacheType() != CacheLoaderType.ReadWrite) {                            
                            tableOperation.warn("Evicting the entity from Coherence cache using remove method.");
                            numberOfInvocations.incrementAndGet();
                            isObjectCached = entityInfo.getCache().remove(mainEntityOperation.getPrimaryKey()) != null; 
                        } else {
                            tableOperation.warn("Coherence cache has CacheStore. Cannot evict the entity from Coherence cache using remove method.");
                            shouldThrowException = true; 
                        }
                    }
                }
            } else if (onError == OnError.Refresh) {
                // 1. Get the entity from the database
                // 2. Replace the cached entity.                

                if (degreeOfSeparation > 0) {
                    tableOperation.warn("EntityOperation has failed. Currently derived operations executed with OnError.Ignore instead of OnError.Refresh. Leaving Coherence cache unchanged.");
                    return;
                }
                boolean hasProcessorExecuted = result.hasExecuteAttempted() && !result.hasExecuteFailed();
                boolean isObjectCached;
                if(hasProcessorExecuted) {
                    isObjectCached = result.wasObjectInCache();
                    if(!isObjectCached) {
                        tableOperation.warn("EntityOperation has failed. "
                                + "toplink.goldengate.on-error property is set to refresh. During processing the entity was not found in Coherence cache.");
                    } 
                } else {
                    numberOfInvocations.incrementAndGet();
                    // This branch counts its containsKey as an invocation.
                    isObjectCached = entityInfo.getCache().containsKey(mainEntityOperation.getPrimaryKey());
                    if (!isObjectCached) {
                        tableOperation.warn("EntityOperation has failed. "
                                + "toplink.goldengate.on-error property is set to Evict. The entity was not found in Coherence cache.");
                    }
                }
                if(isObjectCached) {
                    tableOperation.warn("EntityOperation has failed. "
                            + "toplink.goldengate.on-error property is set to Refresh. Read the entity from the data base.");
                    // The database read is timed and recorded as READ_FROM_DB against the entity's
                    // cache.
                    long startTime = System.nanoTime();
                    Object refreshedEntityOrWrapper = readFromDb(mainEntityOperation.getDescriptor(), mainEntityOperation.getPrimaryKey());
                    long executionTime = System.nanoTime() - startTime;
                    NamedCache cache = mainEntityOperation.getEntityInfo().getCache();
                    if(statistics != null) {
                        statistics.addExecutionTimeObservation(cache, CoherenceAdapterStatistics.OPERATION_TYPE.READ_FROM_DB.name(), executionTime);
                    }
                    if (refreshedEntityOrWrapper != null) {
                        tableOperation.warn("Putting the refreshed entity into Coherence cache using Refresh EntityOperation.");
                        // The refresh replaces the cached value. On success with bidirectional
                        // references, reference operations built from the old and refreshed values
                        // replace the supplied ones.
                        EntityOperation refreshOperation = EntityOperation.refresh(mainEntityOperation.getDescriptor(), mainEntityOperation.getPrimaryKey(), refreshedEntityOrWrapper);
                        EntityOperationResult resultRefresh = refreshOperation.execute(session, OnError.Ignore, tableOperation, shouldEnableTopLinkGridClient, hotCacheConfig, statistics);
                        if(resultRefresh.hasExecuteAttempted()) {
                            numberOfInvocations.incrementAndGet();
                        }
                        if (! resultRefresh.hasFailed()) {
                            // Refresh is a replace operation. Return value is old value (replaced value). There is no remove case.
                            if (hasBidirectionalReferences && resultRefresh.wasObjectInCache()) {
                                Map<ForeignKey, EntityOperation[]> derivedFromRefreshEntityOperations = entityInfo.createReferenceOperations(resultRefresh, refreshedEntityOrWrapper, mainEntityOperation.getPrimaryKey(), session);
                                executeDerivedEntityOperations(derivedFromRefreshEntityOperations, tableOperation, degreeOfSeparation+1, numberOfInvocations, statistics);
                                shouldExecuteDerivedBidirectionalEntityOperations = false;
                            }
                        } else { // use put
                            // When the refresh fails, the value is put directly unless the cache
                            // is ReadWrite. With bidirectional references, put returns the old
                            // value that is needed for the reference operations. Without them,
                            // putAll is used, since no old value is needed.
                            if (entityInfo.getCacheType() != CacheLoaderType.ReadWrite) {
                                if (hasBidirectionalReferences) {
                                    tableOperation.warn("Putting the refreshed entity into Coherence cache using put method.");
                                    numberOfInvocations.incrementAndGet();
                                    Object oldEntityOrWrapper = entityInfo.getCache().put(mainEntityOperation.getPrimaryKey(), refreshedEntityOrWrapper);
                                    if (oldEntityOrWrapper != null) {
                                        Map<ForeignKey, EntityOperation[]> derivedFromRefreshEntityOperations = entityInfo.createReferenceOperations(oldEntityOrWrapper, refreshedEntityOrWrapper, mainEntityOperation.getPrimaryKey(), session);
                                        executeDerivedEntityOperations(derivedFromRefreshEntityOperations, tableOperation, degreeOfSeparation+1, numberOfInvocations, statistics);
                                        shouldExecuteDerivedBidirectionalEntityOperations = false;
                                    }
                                } else {
                                    tableOperation.warn("Putting the refreshed entity into Coherence cache using putAll method.");
                                    HashMap map = new HashMap<Object, Object>(1);
                                    map.put(mainEntityOperation.getPrimaryKey(), refreshedEntityOrWrapper);
                                    numberOfInvocations.incrementAndGet();
                                    entityInfo.getCache().putAll(map);
                                }
                            } else {
                                tableOperation.warn("Coherence cache has CacheStore. Cannot put the entity into Coherence cache using put method.");
                                shouldThrowException = true;                                                                                    
                            }
                        }
                    } else { 
                        // no such entity in the database. Evict it from cache.
                        tableOperation.warn("The entity is no longer in the data base. Evicting it from Coherence cache.");
                        // Try Evict EntityOperation first; if it fails, fall back to remove
                        boolean shouldTryEvict = !mainEntityOperation.isEvict() || !mainEntityOperation.usesVersion() || !hasProcessorExecuted;
                        boolean shouldUseRemove = true;
                        if(shouldTryEvict) {                          
                            tableOperation.warn("Evicting the entity from Coherence cache using Evict EntityOperation.");
                            EntityOperation evictOperation = EntityOperation.evict(mainEntityOperation.getDescriptor(), mainEntityOperation.getPrimaryKey(), false);
                            EntityOperationResult evictResult =  evictOperation.execute(session, OnError.Ignore, tableOperation, shouldEnableTopLinkGridClient, hotCacheConfig, statistics);
                            if(evictResult.hasExecuteAttempted()) {
                                numberOfInvocations.incrementAndGet();
                            }
                            if (! evictResult.hasFailed()) {
                                shouldUseRemove = false;
                            }
                        }
                        if (shouldUseRemove) {    
                            if (entityInfo.getCacheType() != CacheLoaderType.ReadWrite) {                            
                                tableOperation.warn("Evicting the entity from Coherence cache using remove method.");
                                numberOfInvocations.incrementAndGet();
                                isObjectCached = entityInfo.getCache().remove(mainEntityOperation.getPrimaryKey()) != null; 
                            } else {
                                tableOperation.warn("Coherence cache has CacheStore. Cannot evict the entity from Coherence cache using remove method, throwing exception.");
                                shouldThrowException = true; 
                            }
                        }
                    }
                }
            }
            // Raised under Fail, or when a ReadWrite cache blocks remove or put. Marking the table
            // operation first stops executeTableOperation from printing the stack trace again.
            if (shouldThrowException) {
                tableOperation.hasThrownException = true;
                if (result.getException() != null) {
                    tableOperation.warn("Rethrowing EntityOperation's exception.");
                    throw result.getException();                                                                                    
                } else {
                    IllegalStateException exception = new IllegalStateException("Cannot recover from failed EntityOperation");
                    tableOperation.warn("Throwing "+exception);
                    throw exception;
                }
            }
            // After eviction or refresh, the supplied bidirectional operations still run unless
            // Refresh already ran reference operations of its own.
            if (hasBidirectionalReferences && shouldExecuteDerivedBidirectionalEntityOperations) {
                executeDerivedEntityOperations(derivedBidirectionalEntityOperations, tableOperation, degreeOfSeparation+1, numberOfInvocations, statistics);
            }
        }
    }
    protected void executeDerivedEntityOperation(EntityOperation derivedEntityOperation,
                                                 TableOperation tableOperation, int degreeOfSeparation, AtomicInteger numberOfInvocations, CoherenceAdapterStatistics statistics) {
        // A derived operation runs as a main operation with no derived maps of its own. Its degree
        // is passed through, so a failure in it skips Refresh.
        executeEntityOperations(derivedEntityOperation, null, null, tableOperation, degreeOfSeparation, numberOfInvocations, statistics);
    }

    protected void executeDerivedEntityOperations(Map<ForeignKey, EntityOperation[]> derivedEntityOperationsArrayMap,
                                                  TableOperation tableOperation, int degreeOfSeparation, AtomicInteger numberOfInvocations, CoherenceAdapterStatistics statistics) {
        // Each array must have at least two slots. Index 0 runs before index 1, null slots are
        // skipped and later slots are ignored. The order across keys follows the map's iteration
        // order.
        if (derivedEntityOperationsArrayMap != null) {
            for (EntityOperation[] derivedEntityOperationArray : derivedEntityOperationsArrayMap.values()) {
                for (int i = 0; i <= 1; i++) {
                    if (derivedEntityOperationArray[i] != null) {
                        executeDerivedEntityOperation(derivedEntityOperationArray[i], tableOperation, degreeOfSeparation, numberOfInvocations, statistics);
                    }
                }
            }
        }
    }

    protected void executeDerivedEntityOperations(List<EntityOperation> derivedEntityOperationsList,
                                                  TableOperation tableOperation, AtomicInteger numberOfInvocations, CoherenceAdapterStatistics statistics) {
        // A plain list of derived operations defaults to degree 1.
        executeDerivedEntityOperations(derivedEntityOperationsList, tableOperation, 1, numberOfInvocations, statistics);
    }

    protected void executeDerivedEntityOperations(List<EntityOperation> derivedEntityOperationsList,
                                                  TableOperation tableOperation, int degreeOfSeparation, AtomicInteger numberOfInvocations, CoherenceAdapterStatistics statistics) {
        // Runs the operations in list order and skips null entries.
        if (derivedEntityOperationsList != null) {
            for (EntityOperation derivedEntityOperation : derivedEntityOperationsList) {
                if (derivedEntityOperation != null) {
                    executeDerivedEntityOperation(derivedEntityOperation, tableOperation, degreeOfSeparation, numberOfInvocations, statistics);
                }
            }
        }
    }
    
    /** Reads the entity from the database, wrapping it when the TopLink Grid client is enabled. */
    public Object readFromDb(ClassDescriptor descriptor, Object id) {
        // Each call opens its own EntityManager and closes it in finally, even when find throws.
        // The method returns null when the database has no row for the id.
        EntityManager em = emf.createEntityManager();
        try {
            Object result = em.find(descriptor.getJavaClass(), id);
            if (result != null) {
                if(shouldEnableTopLinkGridClient) {
                    // wrapping objects to keep track of changes, since in this case the object was read from db
                    result = CoherenceCacheHelper.decomposeAndWrapEntity(result, descriptor, ((EntityManagerImpl)em).getActivePersistenceContext(null), shouldTranslatePKs, false);
                }
            }
            return result;
        } finally {
            em.close();
        }
    }

    // Reads the entity from the database and inserts it into the cache under the given primary key.
    protected Object insertFromDB(EntityOperation eOp, Object primaryKey, AtomicInteger numberOfInvocations, CoherenceAdapterStatistics statistics){
        Object existingRecFromDB = null;
        eOp.getEntityInfo().getCache();
        Object result = null;
        CacheFactory.log("Invoking UPSERT: Query DB and Insert New Record in Cache Using PriKey: "+primaryKey, 2);        
        if (null != primaryKey) {
            long startTime = System.nanoTime();
            existingRecFromDB = readFromDb(eOp.getDescriptor(), primaryKey);
            long executionTime = System.nanoTime() - startTime;
            NamedCache namedCache = eOp.getEntityInfo().getCache();
            if(statistics != null) {
                statistics.addExecutionTimeObservation(namedCache, CoherenceAdapterStatistics.OPERATION_TYPE.READ_FROM_DB.name(), executionTime); 
            }
            if (existingRecFromDB != null) {
                numberOfInvocations.incrementAndGet();
                result = eOp.executeInsertEntityForPriKey(existingRecFromDB, onError, primaryKey, hotCacheConfig, statistics);                
            } else {
                CacheFactory.log("Record Read From DataBase=NULL, so NOT Inserting in cache; for PriKey [ "+primaryKey+" ]", 2);
            }
        } else {
            CacheFactory.log("NO Record Inserted in cache as supplied PrimaryKey=NULL", 2);
        }
        return result;
    }

}
