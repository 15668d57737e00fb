/*
 * Entry processor that stores a versioned object in a Coherence cache entry, replacing an existing
 * value only when the cached version is older or redundant inserts are honored. process records in
 * an EntityOperationResult whether the entry was present, whether it changed, and any failure, and
 * on failure hands the result to the OnError policy. The accessor, object, error policy, reference
 * names and two flags are serialized in a fixed field order for both ExternalizableLite and POF.
 */
package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

import oracle.eclipselink.coherence.integrated.cache.TopLinkGridPortableObject;
import oracle.eclipselink.coherence.integrated.cache.WrapperSerializer;
import oracle.eclipselink.coherence.integrated.internal.cache.CoherenceCacheHelper;
import oracle.eclipselink.coherence.integrated.internal.cache.SerializationHelper;
import oracle.toplink.goldengate.internal.OnError;

import org.eclipse.persistence.mappings.AttributeAccessor;

/**
 * An entity operation that is used to do the actual insertion into coherence cache. 
 *
 */
public class InsertVersionProcessor extends AbstractProcessor implements ExternalizableLite, PortableObject, TopLinkGridPortableObject {

    public InsertVersionProcessor() {
    }

    /**
     * fsyn is passed through to the entry update; a null objectReferenceAttributeNames skips
     * collecting reference keys.
     */
    public InsertVersionProcessor(AttributeAccessor versionAccessor, Object objectToInsert, 
            OnError onError, Collection<String> objectReferenceAttributeNames, boolean fsyn, boolean honorRedundantInsert) {

        this.versionAccessor = versionAccessor;
        this.objectToInsert = objectToInsert;
        this.onError = onError;
        this.objectReferenceAttributeNames = objectReferenceAttributeNames;
        this.fsyn = fsyn;
        this.honorRedundantInsert = honorRedundantInsert;
    }

    @Override
    public Object process(InvocableMap.Entry entry) {
        EntityOperationResult result = createResult();
        // Failure is assumed until the try block completes, so any runtime exception leaves the
        // result marked failed.
        result.setHasFailed(true);
        BinaryEntry binaryEntry = (BinaryEntry)entry;
        try {
            // Check whether the value is already in the cache
            Comparable newVersionValue;
            if(entry.isPresent()) {
                result.setWasObjectInCache(true);
                // The version is read from the incoming object, and the result compares it with
                // the version held in the entry.
                newVersionValue = (Comparable)CoherenceCacheHelper.getAttributeValueFromObject(this.versionAccessor, this.objectToInsert);
                // check whether we should update the host cache
                result.setCachedVersion(binaryEntry, this.versionAccessor, newVersionValue);
            } else {
                newVersionValue = (Comparable)CoherenceCacheHelper.getAttributeValueFromObject(this.versionAccessor, this.objectToInsert);
            }

            // Writes when the entry is new, the cached version is older, or redundant inserts are
            // honored; an existing entry whose version is not older is left unchanged unless
            // honoring is on.
            if (!result.wasObjectInCache() || result.wasCachedVersionOlder() || this.honorRedundantInsert) {
                CoherenceAdapterHelper.updateEntryValue(binaryEntry, newVersionValue, this.objectToInsert, this.fsyn);
                result.setHasObjectChanged(true);
                // Reference keys come from the original value only when it was replaced for being
                // older, and only if names were supplied.
                if (result.wasCachedVersionOlder() && this.objectReferenceAttributeNames != null) {
                    result.setObjectReferenceKeys(binaryEntry.getOriginalValue(), this.objectReferenceAttributeNames);
                }
            }
            result.setHasFailed(false);
        } catch(RuntimeException ex) {
            result.setException(ex);
            ex.printStackTrace();
        }
        // Exceptions from the error handler are printed, not rethrown, so process still returns a
        // result.
        if(result.hasFailed()) {
            try {
                result.onError(this.onError, this.objectReferenceAttributeNames, binaryEntry);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return result.toReturn();
    }

    /**
     * Create processor result. Override this method in order to change result class, e.g. add additional data.
     */
    protected EntityOperationResult createResult() {
        return new EntityOperationResult();
    }

    @Override
    public void readExternal(DataInput in) throws IOException {
        // The read order must match writeExternal; the object passes through WrapperSerializer on
        // both sides.
        versionAccessor = SerializationHelper.readAttributeAccessor(in);
        objectToInsert = WrapperSerializer.deserialize(this, ExternalizableHelper.readObject(in));
        // The error policy travels as its ordinal, so reordering the OnError constants changes how
        // serialized processors decode.
        onError = OnError.values()[ExternalizableHelper.readInt(in)];
        objectReferenceAttributeNames = (Collection<String>)ExternalizableHelper.readObject(in);
        // The flags are read as boxed Boolean objects, so the stream must hold non-null Booleans
        // in these positions.
        fsyn = (Boolean) ExternalizableHelper.readObject(in);
        honorRedundantInsert = (Boolean) ExternalizableHelper.readObject(in);
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        SerializationHelper.writeAttributeAccessor(out, versionAccessor);
        ExternalizableHelper.writeObject(out, WrapperSerializer.serialize(objectToInsert));
        ExternalizableHelper.writeInt(out, onError.ordinal());
        ExternalizableHelper.writeObject(out, objectReferenceAttributeNames);
        ExternalizableHelper.writeObject(out, fsyn);
        ExternalizableHelper.writeObject(out, honorRedundantInsert);
    }

    @Override
    public void readExternal(PofReader in) throws IOException {
        // POF indexes 0 to 5 are fixed; the accessor is read through a nested reader at index 0.
        versionAccessor = SerializationHelper.readAttributeAccessor(in.createNestedPofReader(0));
        objectToInsert = in.readObject(1);
        onError = OnError.values()[in.readInt(2)];
        objectReferenceAttributeNames = (Collection<String>)in.readObject(3);
        fsyn = in.readBoolean(4);
        honorRedundantInsert = in.readBoolean(5);
    }

    @Override
    public void writeExternal(PofWriter out) throws IOException {
        SerializationHelper.writeAttributeAccessor(out.createNestedPofWriter(0), versionAccessor);
        // Unlike the DataOutput path, the object is written as is, without WrapperSerializer.
        out.writeObject(1, objectToInsert);
        out.writeInt(2, onError.ordinal());
        out.writeObject(3, objectReferenceAttributeNames);
        out.writeBoolean(4, fsyn);
        out.writeBoolean(5, honorRedundantInsert);
    }

    protected AttributeAccessor versionAccessor;
    protected Object objectToInsert;
    protected OnError onError;
    protected Collection<String> objectReferenceAttributeNames;
    /**
     * These defaults apply only when the no-arg constructor is used and no deserialization
     * follows.
     */
    protected boolean fsyn = true;
    protected boolean honorRedundantInsert = false;
}
