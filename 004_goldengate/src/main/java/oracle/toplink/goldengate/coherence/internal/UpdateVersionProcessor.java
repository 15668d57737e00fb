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
import java.util.Map;

import oracle.eclipselink.coherence.integrated.cache.TopLinkGridPortableObject;
import oracle.toplink.goldengate.internal.OnError;

import org.eclipse.persistence.mappings.AttributeAccessor;

/**
 * Processor to update a versioned entity: the change set is applied only if
 * the cached version equals the version the row had before the change.
 * A cached version equal to the new one already holds the change; any other
 * version is stale, so the update fails and is handled as {@link OnError} says.
 */
public class UpdateVersionProcessor extends AbstractProcessor implements ExternalizableLite, PortableObject, TopLinkGridPortableObject {
    public UpdateVersionProcessor() {}

    public UpdateVersionProcessor(Object oldVersion, String versionAttributeName, EntityChangeSet changeSet, OnError onError,
                                  Collection<String> objectReferenceAttributeNames, boolean fsyn) {
        this.oldVersion = oldVersion;
        this.versionAttributeName = versionAttributeName;
        this.changeSet = changeSet;
        this.onError = onError;
        this.objectReferenceAttributeNames = objectReferenceAttributeNames;
        this.fsyn = fsyn;
    }

    @Override
    public Object process(InvocableMap.Entry entry) {
        EntityOperationResult result = createResult();
        result.setHasFailed(true);
        BinaryEntry binaryEntry = (BinaryEntry) entry;
        try {
            if (entry.isPresent()) {
                result.setWasObjectInCache(true);
                Map.Entry<AttributeAccessor, Object> versionEntry = changeSet.getAttributeMapEntry(versionAttributeName);
                boolean shouldApply = true;
                if (versionEntry != null) {
                    result.setCachedVersion(binaryEntry, versionEntry.getKey(), (Comparable) oldVersion, (Comparable) versionEntry.getValue());
                    shouldApply = result.wasCachedVersionEqual();
                }
                if (shouldApply) {
                    Object objectToUpdate = entry.getValue();
                    if (changeSet.update(objectToUpdate)) {
                        entry.setValue(objectToUpdate, fsyn);
                        result.setHasObjectChanged(true);
                        if (objectReferenceAttributeNames != null) {
                            result.setObjectReferenceKeys(binaryEntry.getOriginalValue(), objectReferenceAttributeNames);
                        }
                    }
                    result.setHasFailed(false);
                } else if (result.wasCachedVersionEqualToNewVersion()) {
                    // the cache already holds this change
                    result.setHasFailed(false);
                }
            } else {
                // nothing cached to update
                result.setHasFailed(false);
            }
        } catch (RuntimeException ex) {
            result.setException(ex);
            ex.printStackTrace();
        }
        if (result.hasFailed()) {
            try {
                result.onError(onError, objectReferenceAttributeNames, binaryEntry);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result.toReturn();
    }

    protected EntityOperationResult createResult() {
        return new EntityOperationResult();
    }

    @Override
    public void readExternal(DataInput in) throws IOException {
        oldVersion = ExternalizableHelper.readObject(in);
        versionAttributeName = (String) ExternalizableHelper.readObject(in);
        changeSet = (EntityChangeSet) ExternalizableHelper.readObject(in);
        onError = OnError.values()[ExternalizableHelper.readInt(in)];
        objectReferenceAttributeNames = (Collection<String>) ExternalizableHelper.readObject(in);
        fsyn = (Boolean) ExternalizableHelper.readObject(in);
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        ExternalizableHelper.writeObject(out, oldVersion);
        ExternalizableHelper.writeObject(out, versionAttributeName);
        ExternalizableHelper.writeObject(out, changeSet);
        ExternalizableHelper.writeInt(out, onError.ordinal());
        ExternalizableHelper.writeObject(out, objectReferenceAttributeNames);
        ExternalizableHelper.writeObject(out, fsyn);
    }

    @Override
    public void readExternal(PofReader in) throws IOException {
        oldVersion = in.readObject(0);
        versionAttributeName = in.readString(1);
        changeSet = (EntityChangeSet) in.readObject(2);
        onError = OnError.values()[in.readInt(3)];
        objectReferenceAttributeNames = (Collection<String>) in.readObject(4);
        fsyn = in.readBoolean(5);
    }

    @Override
    public void writeExternal(PofWriter out) throws IOException {
        out.writeObject(0, oldVersion);
        out.writeString(1, versionAttributeName);
        out.writeObject(2, changeSet);
        out.writeInt(3, onError.ordinal());
        out.writeObject(4, objectReferenceAttributeNames);
        out.writeBoolean(5, fsyn);
    }

    protected Object oldVersion;
    protected String versionAttributeName;
    protected EntityChangeSet changeSet;
    protected OnError onError;
    protected Collection<String> objectReferenceAttributeNames;
    protected boolean fsyn = true;
}
