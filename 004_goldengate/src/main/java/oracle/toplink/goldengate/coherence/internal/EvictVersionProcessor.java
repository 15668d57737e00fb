package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.eclipselink.coherence.integrated.cache.TopLinkGridPortableObject;

import org.eclipse.persistence.mappings.AttributeAccessor;

/**
 * EvictVersionProcessor evicts (removes) the existing cache entry
 * if its cached version is older than or equal to the
 * version specified by the versionValue property.
 * See also {@link EntityOperationResult#setCachedVersion(com.tangosol.util.BinaryEntry, AttributeAccessor, Comparable)}.
 * The processor returns EntityOperationResult object
 * with its {@link EntityOperationResult#hasFailed}, {@link EntityOperationResult#wasObjectInCache},
 * {@link EntityOperationResult#hasObjectChanged} flags set accordingly and its object reference
 * primary / foreign keys maps - if any.
 */
public class EvictVersionProcessor extends com.tangosol.util.processor.AbstractProcessor implements ExternalizableLite, PortableObject, TopLinkGridPortableObject  {
    protected Object versionValue;
    protected AttributeAccessor versionAccessor;
    protected java.util.Collection<String> objectReferenceAttributeNames;

    /**
     * EvictVersionProcessor default constructor required by ExternalizableLite, PortableObject.
     */
    public EvictVersionProcessor() {
        super();
    }

    /**
     * Constructor.
     * @param versionValue - the version value.
     * @param versionAccessor - the version accessor: used to extract the cached object version
     * before comparing it with the new version.
     * @param objectReferenceAttributeNames - list of object reference attributes that
     * need to be included in the result objectReferencePrimaryKeys/objectReferenceForeignKeys
     * properties.
     * @param fsyn - used when deleting cache entry: specifies whether binaryEntry.remove should
     * be synchronous.
     */
    public EvictVersionProcessor(Object versionValue, AttributeAccessor versionAccessor, java.util.Collection<String> objectReferenceAttributeNames, boolean fsyn) {
        super();
        this.versionValue = versionValue;
        this.versionAccessor = versionAccessor;
        this.objectReferenceAttributeNames = objectReferenceAttributeNames;
        this.fsyn = fsyn;
    }

    /**
     * The entry is removed only when its cached version is older than or equal to versionValue. A
     * null cached version with a non-null versionValue counts as older, and both null counts as
     * equal, so both are evicted. A non-null cached version with a null versionValue is newer and
     * is kept. Example: versionValue 5, cached 4, so removed and hasObjectChanged set. Cached 6,
     * so kept, yet still not failed.
     */
    public Object process(com.tangosol.util.InvocableMap.Entry entry) {
        // Create processor result: the response is either code bit mask (int) if the result has no
        // object references primary/foreign keys and exception,
        // or EntityOperationResult object otherwise.
        EntityOperationResult result = new EntityOperationResult();
        result.setHasFailed(true);

        com.tangosol.util.BinaryEntry binaryEntry = (com.tangosol.util.BinaryEntry) entry;
        try{
            if(entry.isPresent()){
                result.setWasObjectInCache(true);
                // The cast requires versionValue to be Comparable. A ClassCastException, like any
                // RuntimeException here, is caught and reported in the result.
                result.setCachedVersion(binaryEntry, versionAccessor, (Comparable)versionValue);
                if(result.wasCachedVersionOlder() || result.wasCachedVersionEqual()) {
                    if(objectReferenceAttributeNames != null) {
                        result.setObjectReferenceKeys(binaryEntry.getOriginalValue(), objectReferenceAttributeNames);
                    }
                    binaryEntry.remove(fsyn);
                    result.setHasObjectChanged(true);
                }
            }

            result.setHasFailed(false);
        }catch(RuntimeException ex){
            result.setException(ex);
            ex.printStackTrace();
        }
        return result.toReturn();
    }


    // ExternalizableLite interface:

    public void readExternal(DataInput in) throws IOException {
        versionValue = ExternalizableHelper.readObject(in);
        // The accessor is read by SerializationHelper, not ExternalizableHelper. The order must
        // match writeExternal(DataOutput).
        versionAccessor = oracle.eclipselink.coherence.integrated.internal.cache.SerializationHelper.readAttributeAccessor(in);
        objectReferenceAttributeNames = (java.util.Collection)ExternalizableHelper.readObject(in);
        fsyn = (Boolean)ExternalizableHelper.readObject(in);
    }

    public void writeExternal(DataOutput out) throws IOException {
        ExternalizableHelper.writeObject(out, versionValue);
        oracle.eclipselink.coherence.integrated.internal.cache.SerializationHelper.writeAttributeAccessor(out, versionAccessor);
        ExternalizableHelper.writeObject(out, objectReferenceAttributeNames);
        ExternalizableHelper.writeObject(out, fsyn);
    }

    // PortableObject interface:

    public void readExternal(PofReader in) throws IOException {
        versionValue = in.readObject(0);
        // In POF the accessor sits in a nested reader at index 1, mirroring the nested writer.
        versionAccessor = oracle.eclipselink.coherence.integrated.internal.cache.SerializationHelper.readAttributeAccessor(in.createNestedPofReader(1));
        objectReferenceAttributeNames = (java.util.Collection)in.readObject(2);
        fsyn = in.readBoolean(3);
    }

    public void writeExternal(PofWriter out) throws IOException {
        out.writeObject(0, versionValue);
        oracle.eclipselink.coherence.integrated.internal.cache.SerializationHelper.writeAttributeAccessor(out.createNestedPofWriter(1), versionAccessor);
        out.writeObject(2, objectReferenceAttributeNames);
        out.writeBoolean(3, fsyn);
    }

    /**
     * Defaults to a synchronous remove until set by the constructor or deserialization.
     */
    protected boolean fsyn = true;
}
