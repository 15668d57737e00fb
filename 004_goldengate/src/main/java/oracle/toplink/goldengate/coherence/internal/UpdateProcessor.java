/*
 * Entry processor that applies one EntityChangeSet to the cached entity under a key and reports an
 * EntityOperationResult. The change set is applied at most once. process clears it after a
 * successful change, or after a failure on a present entry, and processAll stops at the first
 * entry that consumes it. A failed result triggers the configured OnError handling against the
 * entry. Both serialization forms write the change set, the error mode as an ordinal, the
 * reference attribute names and the synthetic flag, in that order.
 */
package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.LiteMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.eclipselink.coherence.integrated.cache.TopLinkGridPortableObject;
import oracle.toplink.goldengate.internal.OnError;

/**
 * Processor to update individual entity.
 */
public class UpdateProcessor extends AbstractProcessor implements ExternalizableLite, PortableObject, TopLinkGridPortableObject {
    /**
     * No-argument constructor for deserialization; fields are filled in by readExternal.
     */
    public UpdateProcessor() {}

    public UpdateProcessor(EntityChangeSet changeSet, OnError onError, Collection<String> objectReferenceAttributeNames, boolean fsyn) {
        this.changeSet = changeSet;
        this.onError = onError;
        this.objectReferenceAttributeNames = objectReferenceAttributeNames; 
        this.fsyn = fsyn;
    }

    @Override
    public Object process(InvocableMap.Entry entry) {
        if (changeSet == null) {
            // change set already applied or invalidated, nothing to do
            return null;
        } else {
            EntityOperationResult result = createResult();
            // Starts as failed and is cleared only when the try block completes, so any exception
            // leaves it marked failed.
            result.setHasFailed(true);
            BinaryEntry binaryEntry =((BinaryEntry) entry);
            try {
                // An absent entry is not created. The result stays not-in-cache, the change set is
                // kept, and the call counts as success.
                if (entry.isPresent()) {
                    // Existing Entity
                    result.setWasObjectInCache(true);
                    Object objectToUpdate = entry.getValue();
                    // Update object with values from changeSet
                    if (this.changeSet.update(objectToUpdate)) {
                        entry.setValue(objectToUpdate, fsyn);
                        result.setHasObjectChanged(true);
                        // invalidate change set (if called multiple times for batching)
                        this.changeSet = null;
                    }
                }
                result.setHasFailed(false);
            } catch (RuntimeException ex) {
                result.setException(ex);
                ex.printStackTrace();
                // When the entry was absent, the change set is kept so processAll can still try
                // another entry.
                if(result.wasObjectInCache()) {
                    // invalidate changes since they are not being processed
                    this.changeSet = null;
                }
            }
            if(result.hasFailed()) {
                try {
                    // Exceptions from error handling are printed and swallowed, so a result is
                    // still returned.
                    result.onError(onError, objectReferenceAttributeNames, binaryEntry);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            return result.toReturn();
        }
    }
    
    public boolean hasChangeSet() {
        return changeSet != null;
    }
 
    @SuppressWarnings("unchecked")
    @Override
     public Map processAll(Set setEntries) {
        // Entries are processed in iteration order until one consumes the change set, and only
        // that entry's result goes into the map. For example, with k1 absent, k2 present and
        // changed, and k3 after it: k1's result is dropped, k2's is returned, and k3 is never
        // processed. If no entry consumes the change set, the map is empty.
        Map map = new LiteMap();
        if(hasChangeSet()) {
             for (Iterator they = setEntries.iterator(); they.hasNext();) {
                 InvocableMap.Entry entry = (InvocableMap.Entry) they.next();
                 Object res = process(entry);
                 if (!hasChangeSet()) {
                     // change set consumed by this entry: record its result and stop
                     map.put(entry.getKey(), res);
                     break;
                 }
             }
        }
        return map;
    }

    protected EntityOperationResult createResult() {
        return new EntityOperationResult();
    }

    /**
     * Implements ExternalizableLite.
     */
    public void readExternal(DataInput in) throws IOException {
        // Field order must match writeExternal(DataOutput). onError travels as its ordinal, so
        // reordering the OnError constants changes how stored values read back.
        changeSet = (EntityChangeSet)ExternalizableHelper.readObject(in);
        onError = OnError.values()[ExternalizableHelper.readInt(in)];
        objectReferenceAttributeNames = (Collection<String>)ExternalizableHelper.readObject(in);
        // Written as a boxed Boolean through writeObject, so it is read back as an object and
        // unboxed.
        fsyn = (Boolean)ExternalizableHelper.readObject(in);
    }

    /**
     * Implements ExternalizableLite.
     */
    public void writeExternal(DataOutput out) throws IOException {
        ExternalizableHelper.writeObject(out, changeSet);
        ExternalizableHelper.writeInt(out, onError.ordinal());
        ExternalizableHelper.writeObject(out, objectReferenceAttributeNames);
        ExternalizableHelper.writeObject(out, fsyn);
    }

    /**
     * Implements PortableObject.
     */
    @Override
    public void readExternal(PofReader in) throws IOException {
        // POF indices 0 to 3 must match writeExternal(PofWriter).
        changeSet = (EntityChangeSet)in.readObject(0);
        onError = OnError.values()[in.readInt(1)];
        objectReferenceAttributeNames = (Collection<String>)in.readObject(2);
        fsyn = in.readBoolean(3);
    }

    /**
     * Implements PortableObject.
     */
    @Override
    public void writeExternal(PofWriter out) throws IOException {
        out.writeObject(0, changeSet);
        out.writeInt(1, onError.ordinal());
        out.writeObject(2, objectReferenceAttributeNames);
        out.writeBoolean(3, fsyn);
    }

    /**
     * Null once consumed or cleared after a failure; process then does nothing and returns null.
     */
    protected EntityChangeSet changeSet;
    protected OnError onError;
    protected Collection<String> objectReferenceAttributeNames;
    // synthetic flag passed to Entry.setValue
    protected boolean fsyn = true;
}
