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

/**
 * EvictProcessor evicts (removes) the existing cache entry.
 * The processor returns EntityOperationResult object
 * with its {@link EntityOperationResult#hasFailed}, {@link EntityOperationResult#wasObjectInCache},
 * {@link EntityOperationResult#hasObjectChanged} flags set accordingly and its object reference
 * primary / foreign keys maps - if any.
 */
public class EvictProcessor extends com.tangosol.util.processor.AbstractProcessor implements ExternalizableLite, PortableObject, TopLinkGridPortableObject  {
    /**
     * When null, no reference keys are collected and the result can stay a bare int.
     */
    protected java.util.Collection<String> objectReferenceAttributeNames;

    /**
     * EvictProcessor default constructor required by ExternalizableLite, PortableObject.
     */
    public EvictProcessor() {
        super();
    }

    /**
     * Constructor.
     * @param objectReferenceAttributeNames - list of object reference attributes that
     * need to be included in the result objectReferencePrimaryKeys/objectReferenceForeignKeys
     * properties.
     * @param fsyn - used when deleting cache entry: specifies whether binaryEntry.remove should
     * be synchronous. 
     */
    public EvictProcessor(java.util.Collection<String> objectReferenceAttributeNames, boolean fsyn) {
        super();
        this.objectReferenceAttributeNames = objectReferenceAttributeNames;
        this.fsyn = fsyn;
    }

    /**
     * hasFailed is set first and cleared only as the last step of the try. Any RuntimeException
     * therefore leaves it set, stores the exception and returns it instead of throwing. Keys are
     * taken from the original value before removal. An absent entry is a success with
     * wasObjectInCache false.
     */
    public Object process(com.tangosol.util.InvocableMap.Entry entry) {
        // Create processor result: the response is either code bit mask (int) if the result has no
        // object references primary/foreign keys and exception,
        // or EntityOperationResult object otherwise.
        EntityOperationResult result = createResult();
        result.setHasFailed(true);

        com.tangosol.util.BinaryEntry binaryEntry = (com.tangosol.util.BinaryEntry) entry;
        try{
            if(entry.isPresent()){
                result.setWasObjectInCache(true);
                if(objectReferenceAttributeNames != null) {
                    result.setObjectReferenceKeys(binaryEntry.getOriginalValue(), objectReferenceAttributeNames);
                }
                binaryEntry.remove(fsyn);
                result.setHasObjectChanged(true);
            }

            result.setHasFailed(false);
        }catch(RuntimeException ex){
            result.setException(ex);
            ex.printStackTrace();
        }
        return result.toReturn();
    }


    /**
     * Subclasses can override this to return their own result type. The flags set in process still
     * apply to it.
     */
    protected EntityOperationResult createResult() {
        return new EntityOperationResult();
    }


    // ExternalizableLite interface:

    public void readExternal(DataInput in) throws IOException {
        objectReferenceAttributeNames = (java.util.Collection)ExternalizableHelper.readObject(in);
        // fsyn goes through writeObject as a Boolean and is cast back. Field order must match
        // writeExternal.
        fsyn = (Boolean)ExternalizableHelper.readObject(in);
    }

    public void writeExternal(DataOutput out) throws IOException {
        ExternalizableHelper.writeObject(out, objectReferenceAttributeNames);
        ExternalizableHelper.writeObject(out, fsyn);
    }

    // PortableObject interface:

    public void readExternal(PofReader in) throws IOException {
        objectReferenceAttributeNames = (java.util.Collection)in.readObject(0);
        fsyn = in.readBoolean(1);
    }

    public void writeExternal(PofWriter out) throws IOException {
        out.writeObject(0, objectReferenceAttributeNames);
        out.writeBoolean(1, fsyn);
    }

    /**
     * Defaults to a synchronous remove. An instance built by the default constructor keeps true
     * until deserialization overwrites it.
     */
    protected boolean fsyn = true;
}
