/*
 * Coherence entry processor that overwrites a cached entry with a freshly built value and reports
 * the outcome in an EntityOperationResult. process only changes an entry that already exists; an
 * absent entry is left absent and the result still reports success, with wasObjectInCache never
 * set. The three fields travel in the same order through both ExternalizableLite and POF
 * serialization, so the matching read and write methods must stay in step. fsyn is set and
 * serialized here but not read by process.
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

/**
 * <p>
 * Custom EntryProcessor to update/overwrite the cached type with
 * the latest database values.
 */
public class RefreshProcessor extends AbstractProcessor implements ExternalizableLite, PortableObject, TopLinkGridPortableObject {
    /**
     * New cache value; on the ExternalizableLite path it is wrapped by WrapperSerializer when
     * written and unwrapped when read.
     */
    protected Object objectToInsert;

    protected Collection<String> objectReferenceAttributeNames;
    
    /**
     * Used when deserializing; the fields are then filled by one of the readExternal methods.
     */
    public RefreshProcessor() {}

    /**
     *
     * @param objectToInsert new cacheable value.
     * @param objectReferenceAttributeNames changed reference attribute names
     * @param fsyn is forced synchronous send.
     */
    public RefreshProcessor(Object objectToInsert, Collection<String> objectReferenceAttributeNames, boolean fsyn) {
        this.objectToInsert = objectToInsert;
        this.objectReferenceAttributeNames = objectReferenceAttributeNames;
        this.fsyn = fsyn;
    }

    public Object process(InvocableMap.Entry entry) {
        EntityOperationResult result = createResult();
        // Starts as failed so that any RuntimeException leaves it failed; only reaching the end of
        // the try block clears it.
        result.setHasFailed(true);
        
        BinaryEntry binaryEntry = (BinaryEntry) entry;

        try {
            if(entry.isPresent()) {
                result.setWasObjectInCache(true);
                // The second argument marks the change as synthetic in Coherence's BinaryEntry
                // API.
                binaryEntry.setValue(objectToInsert, true);
                result.setHasObjectChanged(true);
                if(this.objectReferenceAttributeNames != null) {
                    // getOriginalValue still returns the value from before the setValue above, so
                    // reference keys come from the replaced object.
                    result.setObjectReferenceKeys(
                        binaryEntry.getOriginalValue(), this.objectReferenceAttributeNames);
                }
            }
            result.setHasFailed(false);
        } catch(RuntimeException ex) {
            // The exception is kept in the result and printed, not rethrown, so the caller learns
            // of it only through the returned result.
            result.setException(ex);
            ex.printStackTrace();
        }
        return result.toReturn();
    }

    /**
     * Allow subclass to override this method to provide subclass specific result.
     *
     * @return the result object for this processor
     */
    protected EntityOperationResult createResult() {
        return new EntityOperationResult();
    }

    public void readExternal(DataInput in) throws IOException {

        // Read order (value, names, fsyn) must match writeExternal(DataOutput).
        objectToInsert = WrapperSerializer.deserialize(this, ExternalizableHelper.readObject(in));
        objectReferenceAttributeNames = (Collection<String>)ExternalizableHelper.readObject(in);
        fsyn = (Boolean)ExternalizableHelper.readObject(in);
    }

    public void writeExternal(DataOutput out) throws IOException {
        ExternalizableHelper.writeObject(out, WrapperSerializer.serialize(objectToInsert));
        ExternalizableHelper.writeObject(out, objectReferenceAttributeNames);
        ExternalizableHelper.writeObject(out, fsyn);           
    }

    public void readExternal(PofReader in) throws IOException {
        // POF indices 0, 1 and 2 must match writeExternal(PofWriter).
        objectToInsert = in.readObject(0);
        objectReferenceAttributeNames = (Collection<String>)in.readObject(1);
        fsyn = in.readBoolean(2);
    }

    public void writeExternal(PofWriter out) throws IOException {
        out.writeObject(0, objectToInsert);
        out.writeObject(1, objectReferenceAttributeNames);
        out.writeBoolean(2, fsyn);    
    }

    /**
     * Defaults to true, so an instance built with the no-arg constructor stays true until a
     * readExternal call overwrites it.
     */
    protected boolean fsyn = true;

}
