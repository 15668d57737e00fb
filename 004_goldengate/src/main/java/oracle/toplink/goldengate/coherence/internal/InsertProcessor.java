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

import oracle.eclipselink.coherence.integrated.cache.TopLinkGridPortableObject;
import oracle.eclipselink.coherence.integrated.cache.WrapperSerializer;
import oracle.toplink.goldengate.internal.OnError;

/**
 * An entity operation that is used to do the actual insertion into the Coherence cache. 
 * 
 *
 */
public class InsertProcessor extends AbstractProcessor implements ExternalizableLite, PortableObject, TopLinkGridPortableObject {

    public InsertProcessor() {
    }

    public InsertProcessor(Object objectToInsert, OnError onError, boolean fsyn, boolean honorRedundantInsert) {

        this.objectToInsert = objectToInsert;
        this.onError = onError;
        this.fsyn = fsyn;
        this.honorRedundantInsert = honorRedundantInsert;
    }

    @Override
    public Object process(InvocableMap.Entry entry) {
        // The result starts as failed and is cleared only after the entry was handled without an
        // exception, so every error path reaches onError.
        EntityOperationResult result = createResult();
        result.setHasFailed(true);
        BinaryEntry binaryEntry = (BinaryEntry)entry;
        try {
            // Check whether the value is already in the cache
            if(entry.isPresent()) {
                result.setWasObjectInCache(true);
                // The value is already in the cache, it means that this insert operation is a redundant one.
                // It is only applied if redundant inserts are honored.
                if (honorRedundantInsert) {
                    // fsyn is passed as the synthetic flag of InvocableMap.Entry.setValue.
                    entry.setValue(objectToInsert, fsyn);
                    result.setHasObjectChanged(true);
                }
            } else {
                // value is not in the cache, put the value there.
                entry.setValue(objectToInsert, fsyn);
                result.setHasObjectChanged(true);
            }
            result.setHasFailed(false);
        } catch(RuntimeException ex) {
            result.setException(ex);
            ex.printStackTrace();
        }
        if(result.hasFailed()) {
            try {
                // Errors from the handler are printed and swallowed, so process always returns a
                // result. No reference attribute names are passed here.
                result.onError(onError, null, binaryEntry);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return result.toReturn();
    }

    /**
     * Create entity operation result. Override this method in order to change result class, e.g. add additional data.
     */
    protected EntityOperationResult createResult() {
        return new EntityOperationResult();
    }

    @Override
    public void readExternal(DataInput in) throws IOException {
        objectToInsert = WrapperSerializer.deserialize(this, ExternalizableHelper.readObject(in));
        // OnError travels as its ordinal, so both sides need the same constant order.
        onError = OnError.values()[ExternalizableHelper.readInt(in)];
        // The booleans are written as boxed objects and read back by cast, so the field order must
        // match writeExternal.
        fsyn = (Boolean) ExternalizableHelper.readObject(in);
        honorRedundantInsert = (Boolean) ExternalizableHelper.readObject(in);
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        ExternalizableHelper.writeObject(out, WrapperSerializer.serialize(objectToInsert));
        ExternalizableHelper.writeInt(out, onError.ordinal());
        ExternalizableHelper.writeObject(out, fsyn);
        ExternalizableHelper.writeObject(out, honorRedundantInsert);
    }

    @Override
    public void readExternal(PofReader in) throws IOException {
        // POF indexes 0-3 must match writeExternal(PofWriter).
        objectToInsert = in.readObject(0);
        onError = OnError.values()[in.readInt(1)];
        fsyn = in.readBoolean(2);
        honorRedundantInsert = in.readBoolean(3);
    }

    @Override
    public void writeExternal(PofWriter out) throws IOException {
        out.writeObject(0, objectToInsert);
        out.writeInt(1, onError.ordinal());
        out.writeBoolean(2, fsyn);
        out.writeBoolean(3, honorRedundantInsert);
    }

    protected Object objectToInsert;
    protected OnError onError;
    protected boolean fsyn = true;
    protected boolean honorRedundantInsert = false;
}
