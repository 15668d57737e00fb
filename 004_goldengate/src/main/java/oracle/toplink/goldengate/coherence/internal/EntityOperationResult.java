/*
 * Packs the outcome of one cache entry operation into an int bit mask, plus an optional caught
 * exception and two maps of the keys of referenced entities. Processors start from an empty result
 * and set flags as they go. They record how the cached version compares with a given version and,
 * when the entry exists, gather reference keys from the wrapped cached value. They then return
 * toReturn(), which is the bare int when nothing but flags was recorded. Both serialization
 * formats write and read the same four fields in the same order.
 */
package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.eclipselink.coherence.integrated.cache.TopLinkGridPortableObject;
import oracle.eclipselink.coherence.integrated.internal.cache.WrapperInternal;
import oracle.toplink.goldengate.internal.OnError;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.Helper;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.AttributeAccessor;

/**
 * Coherence operation result object.
 * It is returned by entity operation processors such as EvictProcessor and EvictVersionProcessor.
 * Its code holds flags describing what happened and if OnError
 * processing was necessary,
 * and {@link #objectReferencePrimaryKeys} / {@link #objectReferenceForeignKeys} hold
 * object reference entities keys.
 */
public class EntityOperationResult implements ExternalizableLite, PortableObject, TopLinkGridPortableObject {
    /**
     * Flag bits packed into code have the values 1, 2, 4, 8 and 16 here, then 32, 64 and 128 for
     * the version comparison and 256 and 512 for OnError; a result that failed while its object
     * was in cache has code 17.
     */
    static final int bitmask_has_failed = 1;
    static final int bitmask_has_execute_attempted = 1 << 1;
    static final int bitmask_has_execute_failed = 1 << 2;
    static final int bitmask_has_object_changed = 1 << 3;
    static final int bitmask_was_object_in_cache = 1 << 4;
    // Bits 1 and 2 encode the cached object version compared to the given version:
    // neither set - the cached version was undefined
    // only bit 1  - the cached version was older
    // only bit 2  - the cached version was equal
    // both set    - the cached version was newer
    // Bit 3 is set when the cached version was newer and equal to the new version.
    static final int bitmask_cached_version_comparison_1 = 1 << 5;
    static final int bitmask_cached_version_comparison_2 = 1 << 6;
    static final int bitmask_cached_version_comparison_3 = 1 << 7;
    // OnError processing bits:
    static final int bitmask_has_on_error_attempted = 1 << 8;
    static final int bitmask_has_on_error_failed = 1 << 9;

    /**
     * Holds every flag. Each flag setter changes only its own bits, so flags can be set in any
     * order; the version setters change bits 1 and 2 together.
     */
    int code;
    /**
     * A non-null exception makes toReturn return this whole object instead of the bare code.
     */
    RuntimeException exception;
    /**
     * Maps a reference attribute name to its single primary key value; it stays null rather than
     * empty when no attribute yielded a key.
     */
    Map<String, Object> objectReferencePrimaryKeys;
    /**
     * Maps a reference attribute name to its whole foreign key array, used for attributes that had
     * no primary key; it also stays null when empty.
     */
    Map<String, Object[]> objectReferenceForeignKeys;

    /**
     * EntityOperationResult default constructor required by ExternalizableLite, PortableObject.
     */
    public EntityOperationResult() {
        super();
    }

    /**
     * Constructor.
     * @param code - code to create this result with.
     */
    public EntityOperationResult(int code) {
        super();
        this.code = code;
    }

    // Properties to access code bits:

    public void setHasFailed(boolean hasFailed) {
        // All flag setters follow this pattern: OR the mask in to set it, AND with its complement
        // to clear it, leaving the other bits untouched.
        if (hasFailed) {
            code |= bitmask_has_failed;
        } else {
            code &= ~bitmask_has_failed;
        }
    }
    public boolean hasFailed() {
        return (code & bitmask_has_failed) != 0;
    }

    public void setHasExecuteAttempted(boolean hasAttempted) {
        if (hasAttempted) {
            code |= bitmask_has_execute_attempted;
        } else {
            code &= ~bitmask_has_execute_attempted;
        }
    }
    public boolean hasExecuteAttempted() {
        return (code & bitmask_has_execute_attempted) != 0;
    }

    public void setHasExecuteFailed(boolean hasFailed) {
        if (hasFailed) {
            code |= bitmask_has_execute_failed;
        } else {
            code &= ~bitmask_has_execute_failed;
        }
    }
    public boolean hasExecuteFailed() {
        return (code & bitmask_has_execute_failed) != 0;
    }

    public void setHasObjectChanged(boolean hasObjectChanged) {
        if (hasObjectChanged) {
            code |= bitmask_has_object_changed;
        } else {
            code &= ~bitmask_has_object_changed;
        }
    }
    public boolean hasObjectChanged() {
        return (code & bitmask_has_object_changed) != 0;
    }

    public void setWasObjectInCache(boolean wasObjectInCache) {
        if (wasObjectInCache) {
            code |= bitmask_was_object_in_cache;
        } else {
            code &= ~bitmask_was_object_in_cache;
        }
    }
    public boolean wasObjectInCache() {
        return (code & bitmask_was_object_in_cache) != 0;
    }

    // Property to access exception:

    public boolean hasException() {
        return exception != null;
    }
    public void setException(RuntimeException exception) {
        this.exception = exception;
    }
    public RuntimeException getException() {
        return exception;
    }

    // Properties to access OnError result:

    public void setHasOnErrorAttempted(boolean hasOnErrorAttempted) {
        if (hasOnErrorAttempted) {
            code |= bitmask_has_on_error_attempted;
        } else {
            code &= ~bitmask_has_on_error_attempted;
        }
    }
    public boolean hasOnErrorAttempted() {
        return (code & bitmask_has_on_error_attempted) != 0;
    }

    public void setHasOnErrorFailed(boolean hasOnErrorFailed) {
        if (hasOnErrorFailed) {
            code |= bitmask_has_on_error_failed;
        } else {
            code &= ~bitmask_has_on_error_failed;
        }
    }
    public boolean hasOnErrorFailed() {
        return (code & bitmask_has_on_error_failed) != 0;
    }

    /**
     * Acts only when the entry was in cache. It records the reference keys from the entry's
     * original value, then, for OnError.Evict only, removes the entry with a synchronous
     * remove(true); any other OnError value leaves the entry and the OnError bits unchanged.
     */
    public void onError(OnError onError, Collection<String> objectReferenceAttributeNames, com.tangosol.util.BinaryEntry binaryEntry){
        if(this.wasObjectInCache()){
            if(objectReferenceAttributeNames != null){
                this.setObjectReferenceKeys(binaryEntry.getOriginalValue(), objectReferenceAttributeNames);
            }
            if(onError == OnError.Evict){
                this.setHasOnErrorAttempted(true);
                // Failed is set before the remove and cleared after it, so if remove throws, the
                // result still reports that OnError was attempted and failed.
                this.setHasOnErrorFailed(true);
                binaryEntry.remove(true);
                this.setHasOnErrorFailed(false);
            }
        }
    }

    // Properties to access cached version check result:

    public void setCachedVersion(com.tangosol.util.BinaryEntry binaryEntry, AttributeAccessor versionAccessor, Comparable version){
        // Extracts the cached version from the entry's value through the accessor and then applies
        // the two-argument comparison.
        Comparable cachedVersion = (Comparable)oracle.eclipselink.coherence.integrated.internal.cache.CoherenceCacheHelper.getVersionFromBinaryEntry(binaryEntry, versionAccessor);
        this.setCachedVersion(cachedVersion, version);
    }

    /**
     * Records older, equal or newer from cachedVersion.compareTo(version). Null ranks below any
     * value: a null cached version against a non-null one is older, a non-null cached version
     * against null is newer, and two nulls are equal, so this never leaves the undefined state.
     * Example: cached 3 and version 5 give a negative compare, which sets bit 32 and clears bit
     * 64.
     */
    public void setCachedVersion(Comparable cachedVersion, Comparable version){
        if(cachedVersion != null){
            if(version != null){
                int nCompare = cachedVersion.compareTo(version);
                if(nCompare < 0){
                    this.setCachedVersionIsOlder();
                }else if(nCompare == 0){
                    this.setCachedVersionIsEqual();
                }else{
                    this.setCachedVersionIsNewer();
                }
            }else{
                this.setCachedVersionIsNewer();
            }
        }else{
            if(version != null){
                this.setCachedVersionIsOlder();
            }else{
                this.setCachedVersionIsEqual();
            }
        }
    }

    public void setCachedVersion(com.tangosol.util.BinaryEntry binaryEntry, AttributeAccessor versionAccessor, Comparable oldVersion, Comparable newVersion){
        Comparable cachedVersion = (Comparable)oracle.eclipselink.coherence.integrated.internal.cache.CoherenceCacheHelper.getVersionFromBinaryEntry(binaryEntry, versionAccessor);
        this.setCachedVersion(cachedVersion, oldVersion, newVersion);
    }

    public void setCachedVersion(Comparable cachedVersion, Comparable oldVersion, Comparable newVersion){
        this.setCachedVersion(cachedVersion, oldVersion);
        // wasCachedVersionNewer is only true when cachedVersion is non-null, and it is tested
        // first, so compareTo is never called on a null cached version. Example: cached 7, old 5,
        // new 7 gives newer and sets bit 128.
        this.setCachedVersionIsEqualToNewVersion(this.wasCachedVersionNewer() && (cachedVersion.compareTo(newVersion) == 0));
    }

    /**
     * Clears all three comparison bits, going back to the undefined state, which has both bits 1
     * and 2 clear.
     */
    public void unsetCachedVersion(){
        code &= ~bitmask_cached_version_comparison_1;
        code &= ~bitmask_cached_version_comparison_2;
        code &= ~bitmask_cached_version_comparison_3;
    }

    /**
     * The older and equal setters each set one bit and clear the other. None of these three
     * touches bit 3, so only the three-version overload or unsetCachedVersion changes it.
     */
    private void setCachedVersionIsOlder(){
        code |=  bitmask_cached_version_comparison_1;
        code &= ~bitmask_cached_version_comparison_2;
    }

    private void setCachedVersionIsEqual() {
        code &= ~bitmask_cached_version_comparison_1;
        code |=  bitmask_cached_version_comparison_2;
    }

    private void setCachedVersionIsNewer() {
        code |= bitmask_cached_version_comparison_1;
        code |= bitmask_cached_version_comparison_2;
    }

    private void setCachedVersionIsEqualToNewVersion(boolean isEqual) {
        if(isEqual){
            code |= bitmask_cached_version_comparison_3;
        }else{
            code &= ~bitmask_cached_version_comparison_3;
        }
    }

    /**
     * These four tests read bits 1 and 2 together, so exactly one of them is true for any code.
     */
    public boolean wasCachedVersionUndefined() {
        return((code & bitmask_cached_version_comparison_1) == 0) && ((code & bitmask_cached_version_comparison_2) == 0);
    }

    public boolean wasCachedVersionOlder() {
        return((code & bitmask_cached_version_comparison_1) != 0) && ((code & bitmask_cached_version_comparison_2) == 0);
    }

    public boolean wasCachedVersionEqual(){
        return((code & bitmask_cached_version_comparison_1) == 0) && ((code & bitmask_cached_version_comparison_2) != 0);
    }

    public boolean wasCachedVersionNewer(){
        return((code & bitmask_cached_version_comparison_1) != 0) && ((code & bitmask_cached_version_comparison_2) != 0);
    }

    /**
     * Set only by the three-version setCachedVersion, and only when the cached version was also
     * newer than the old version.
     */
    public boolean wasCachedVersionEqualToNewVersion(){
        return (code & bitmask_cached_version_comparison_3) != 0;
    }

    // Properties to access object reference primary keys:

    public void setObjectReferencePrimaryKeys(Map<String, Object> objectReferencePrimaryKeys) {
        this.objectReferencePrimaryKeys = objectReferencePrimaryKeys;
    }
    public Map<String, Object> getObjectReferencePrimaryKeys() {
        return objectReferencePrimaryKeys;
    }

    // Properties to access object reference foreign keys:

    public void setObjectReferenceForeignKeys(Map<String, Object[]> objectReferenceForeignKeys) {
        this.objectReferenceForeignKeys = objectReferenceForeignKeys;
    }
    public Map<String, Object[]> getObjectReferenceForeignKeys() {
        return objectReferenceForeignKeys;
    }

    /**
     * Returns all object references primary keys (from objectReferencePrimaryKeys and objectReferenceForeignKeys).
     * @return all object references primary keys
     */
    public Map<String, Object> getAllObjectReferencePrimaryKeys(ClassDescriptor entityDescriptor, AbstractSession session) {
        if(objectReferenceForeignKeys == null) {
            return objectReferencePrimaryKeys;
        } else {
            Map<String, Object> allObjectReferencePrimaryKeys;

            if(objectReferencePrimaryKeys == null) {
                allObjectReferencePrimaryKeys = new HashMap<String, Object>(objectReferenceForeignKeys.size());
            } else {
                allObjectReferencePrimaryKeys = new HashMap<String, Object>(objectReferencePrimaryKeys);
            }
            // putAll would let a translated entry replace a primary key under the same attribute
            // name, but setObjectReferenceKeys never puts one attribute in both maps.
            allObjectReferencePrimaryKeys.putAll(((EntityInfo)entityDescriptor.getProperty("EntityInfo")).translateObjectReferenceForeignKeysToPrimaryKeys(objectReferenceForeignKeys, session));

            return allObjectReferencePrimaryKeys;
        }
    }

    /**
     * A value that is not a WrapperInternal, including null, is ignored and leaves both key maps
     * as they were.
     */
    public void setObjectReferenceKeys(Object entitytOrWrapper, Collection<String> objectReferenceAttributeNames) {
        if(!(entitytOrWrapper instanceof WrapperInternal)) {
            return;
        }
        setObjectReferenceKeys((WrapperInternal)entitytOrWrapper, objectReferenceAttributeNames);
    }
    
    /**
     * Rebuilds both key maps from scratch. For each requested attribute, a non-empty primary key
     * array wins and only its first element is kept; otherwise the foreign key array is stored
     * whole. Example: dept with pk [10] goes to the primary map as 10, and mgr with an empty pk
     * and fk [3, 4] goes to the foreign map. An attribute whose first pk element is null, or that
     * has neither array, is left out.
     */
    public void setObjectReferenceKeys(WrapperInternal wrapper, Collection<String> objectReferenceAttributeNames) {
        objectReferencePrimaryKeys = null;
        objectReferenceForeignKeys = null;

        // Both maps are looked up for every attribute name, so the wrapper must not return null
        // for either.
        Map<String, Object[]> pkMap = wrapper.getPrimaryKeys();
        Map<String, Object[]> fkMap = wrapper.getForeignKeys();
        
        for(String attributeName : objectReferenceAttributeNames) {
            Object[] pkArray = pkMap.get(attributeName);
            if((pkArray == null) || (pkArray.length == 0)) {
                // Use foreign key.
                Object[] fkArray = fkMap.get(attributeName);
                if(fkArray != null) {
                    // Added foreign keys.
                    if (this.objectReferenceForeignKeys == null) {
                        // Maps are created lazily, so a result without references keeps both maps
                        // null and toReturn can still send a bare int.
                        this.objectReferenceForeignKeys = new HashMap<String, Object[]>();
                    }
                    this.objectReferenceForeignKeys.put(attributeName, fkArray);
                }
            } else {
                // Use primary key.
                Object value = pkArray[0];
                if (value != null) {
                    if(objectReferencePrimaryKeys == null) {
                        objectReferencePrimaryKeys = new HashMap<String, Object>();
                    }
                    objectReferencePrimaryKeys.put(attributeName, value);
                }
            }
        }
    }

    /**
     * Returns the code boxed as an Integer when there is no exception and no key map, otherwise
     * this object, so receivers must accept both forms. Example: a present entry that was evicted
     * with no references returns 24, which is in cache (16) plus changed (8).
     */
    public Object toReturn() {
        if(exception == null && objectReferencePrimaryKeys == null && objectReferenceForeignKeys == null) {
            return code;
        } else {
            return this;
        }
    }

    /**
     * Details are nested under hasExecuteAttempted, so in-cache, changed, version and OnError
     * details print only when execution was attempted and did not fail.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("EntityOperationResult [");
        buffer.append(this.hasFailed() ? "hasFailed " : "hasSucceeded ");
        if(this.hasExecuteAttempted()) {
            if(this.hasExecuteFailed()) {
                buffer.append("executeHasFailed ");
            } else {
                if(this.wasObjectInCache()) {
                    buffer.append(this.hasObjectChanged() ? "objectHasChanged " : "objectHasNotChanged ");
                    // Decodes the comparison bits directly: the undefined state prints nothing,
                    // and bit 3 is reported only under newer.
                    if ((code & bitmask_cached_version_comparison_1) == 0){
                        if ((code & bitmask_cached_version_comparison_2) != 0){
                            buffer.append("cachedVersionWasEqual ");
                        }
                    }else{
                        if ((code & bitmask_cached_version_comparison_2) == 0){
                            buffer.append("cachedVersionWasOlder ");
                        }else{
                            buffer.append("cachedVersionWasNewer ");
                            if ((code & bitmask_cached_version_comparison_3) != 0){
                                buffer.append("cachedVersionWasEqualToNewVersion ");
                            }
                        }
                    }
                    if(this.hasOnErrorAttempted()){
                        buffer.append(this.hasOnErrorFailed() ? "onErrorHasFailed " : "onErrorHasSucceeded ");
                    }
                } else {
                    buffer.append("objectWasNotInCache ");
                }
            }
        } else {
            buffer.append("executeHasNotAttempted ");
        }
        if(objectReferencePrimaryKeys != null) {
            buffer.append("\nobjectReferencePrimaryKeys:\n").append(CoherenceAdapterHelper.toString(objectReferencePrimaryKeys));
        }
        if(objectReferenceForeignKeys != null) {
            buffer.append("\nobjectReferenceForeignKeys:\n").append(CoherenceAdapterHelper.toString(objectReferenceForeignKeys));
        }
        if(exception != null) {
            buffer.append("\nhasThrownException:\n").append(Helper.printStackTraceToString(exception));
        }
        buffer.append(']');
        return buffer.toString();
    }

    // ExternalizableLite interface:

    public void readExternal(DataInput in) throws IOException {
        // Reads the four fields in the order writeExternal(DataOutput) writes them: code,
        // exception, primary keys, foreign keys.
        code = ExternalizableHelper.readInt(in);
        exception = (RuntimeException)ExternalizableHelper.readObject(in);
        objectReferencePrimaryKeys = (Map)ExternalizableHelper.readObject(in);
        objectReferenceForeignKeys = (Map)ExternalizableHelper.readObject(in);
    }

    public void writeExternal(DataOutput out) throws IOException {
        ExternalizableHelper.writeInt(out, code);
        ExternalizableHelper.writeObject(out, exception);
        ExternalizableHelper.writeObject(out, objectReferencePrimaryKeys);
        ExternalizableHelper.writeObject(out, objectReferenceForeignKeys);
    }

    // PortableObject interface:

    public void readExternal(PofReader in) throws IOException {
        // POF indexes 0 to 3 must stay aligned with writeExternal(PofWriter).
        code = in.readInt(0);
        exception = (RuntimeException)in.readObject(1);
        objectReferencePrimaryKeys = (Map)in.readObject(2);
        objectReferenceForeignKeys = (Map)in.readObject(3);
    }

    public void writeExternal(PofWriter out) throws IOException {
        out.writeInt(0, code);
        // An exception that is not already a PortableException is wrapped in ProcessorException so
        // the POF stream can carry it, and the reader gets back that wrapper instead of the
        // original exception type.
        if(exception != null && !(exception instanceof com.tangosol.io.pof.PortableException)) {
            out.writeObject(1, new ProcessorException(exception));
        } else {
            out.writeObject(1, exception);
        }
        out.writeObject(2, objectReferencePrimaryKeys);
        out.writeObject(3, objectReferenceForeignKeys);
    }

    /**
     * A POF-portable wrapper for any throwable; the no-argument constructor serves
     * deserialization.
     */
    static class ProcessorException extends com.tangosol.io.pof.PortableException {

        public ProcessorException() {
            super();
        }

        public ProcessorException(Throwable e) {
            super(e);
        }
    }
}
