/*
 * Holds the values collected for one aggregate level so they can later be written into an owner
 * object through EclipseLink attribute accessors. Callers fill it with addNestedValue (parallel
 * accessor and value lists, where a value may be another instance for a deeper level) and
 * addNestedObjectReference, then call setInObject on the owner. setInObject recurses down the
 * chain, assigns each available value and leaves values marked by an EvictProcessor as they are.
 * It sets a nullable aggregate to null when nothing under it is non-null. Serialization via
 * ExternalizableLite and POF keeps the same field order, and writes the reference lists only when
 * isNullable is set.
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
import java.util.ArrayList;
import java.util.List;

import oracle.eclipselink.coherence.integrated.cache.TopLinkGridPortableObject;
import oracle.eclipselink.coherence.integrated.cache.Wrapper;
import oracle.eclipselink.coherence.integrated.internal.cache.SerializationHelper;

import org.eclipse.persistence.mappings.AttributeAccessor;

/**
 * Represents just a part of the aggregate-chain.
 * Sets values into an object through EclipseLink AttributeAccessors.
 * It also stores values of nested accessors/aggregateAccessors and nested object references.
 * 
 */
public class IncompleteAggregateAccessor implements ExternalizableLite, PortableObject, TopLinkGridPortableObject { 

    /**
     * Value assigned directly to the owner's attribute when there is no nested data or the owner's
     * current aggregate is null.
     */
    protected Object value;
    protected List<AttributeAccessor> nestedAccessors; // Not null only if mapping is represented by several levels of aggregates.
    /**
     * Parallel to nestedAccessors: entry i is the value for accessor i, either a plain value, an
     * EvictProcessor marking it unavailable, or a nested IncompleteAggregateAccessor for a deeper
     * level.
     */
    protected List<Object> nestedValues;
    /**
     * When true, setInObject may replace the whole aggregate with null if every collected value
     * and reference is null; it also decides whether the reference lists are serialized.
     */
    protected boolean isNullable;
    /**
     * Parallel to nestedObjectReferences; both are consulted only to decide whether a nullable
     * aggregate holds anything non-null.
     */
    protected List<String> nestedObjectReferenceNames;
    protected List<Object> nestedObjectReferences;

    public IncompleteAggregateAccessor() {
    }

    public void setValue(Object value) {
        this.value = value;
    }
    public Object getValue() {
        return value;
    }

    public void setIsNullable(boolean isNullable) {
        this.isNullable = isNullable;
    }
    public boolean isNullable() {
        return this.isNullable;
    }

    /**
     * Collect value of a nested accessor.
     * 
     * @param accessor - nested aggregate attribute accessor.
     * @param value - nested attribute value; an EvictProcessor marks a value that is not available.
     */
    public void addNestedValue(final AttributeAccessor accessor, Object value) {
        // Both lists are created together on first use so their indexes stay aligned; adding the
        // same accessor twice appends a second entry rather than replacing the first.
        if(nestedAccessors == null ) {
            nestedAccessors = new ArrayList<>();
            nestedValues = new ArrayList<>();
        }

        nestedAccessors.add(accessor);
        nestedValues.add(value);
    }

    public void addNestedObjectReference(String name, Object reference) {
        // Created as a pair for the same reason as the accessor lists: index i of names matches
        // index i of references.
        if (nestedObjectReferenceNames == null) {
            nestedObjectReferenceNames = new ArrayList<>();
            nestedObjectReferences = new ArrayList<>();
        }

        nestedObjectReferenceNames.add(name);
        nestedObjectReferences.add(reference);
    }


    /**
     * Only nestedAccessors decides emptiness, so an instance holding just object references still
     * counts as empty and setInObject takes the plain-value branch.
     */
    public boolean isEmpty() {
        return nestedAccessors == null ;
    }

    /**
     * Set not null aggregate value collected in nested mappings.
     * 
     * @param object - new owner object.
     * @param accessor - nested accessor.
     * @param cacheWrapper - cache wrapper containing object references. Can be null if nested aggregate hierarchy doesn't have object references.
     */
    public void setInObject(final Object object, final AttributeAccessor accessor, Wrapper cacheWrapper) {
        // Starts the recursion with an empty path; each level appends its own attribute name and a
        // dot.
        setInObject(object, accessor, cacheWrapper, "");
    }

    /**
     * Set not null aggregate value collected in nested mappings.
     * 
     * @param object - new owner object.
     * @param accessor - nested accessor.
     * @param cacheWrapper - cache wrapper containing object references. Can be null if nested aggregate hierarchy doesn't have object references.
     * @param aggregatePath - path of the enclosing aggregates, used to look up object references in the cache wrapper.
     * @return true if the attribute value set in the owner object is not null.
     * If the aggregate is nullable and all its values and object references are null, the aggregate is set to null.
     */
    protected boolean setInObject(final Object object, final AttributeAccessor accessor, Wrapper cacheWrapper, String aggregatePath) {
        // Accessors are bound lazily to the owner's class before the first get or set.
        if(!accessor.isInitialized()) {
            accessor.initializeAttributes(object.getClass());
        }
        Object attributeValueInObject = accessor.getAttributeValueFromObject(object);
        // Nested data is written into the aggregate instance already held by the owner; if there
        // is none, or no nested data, the stored value replaces the attribute instead.
        if(attributeValueInObject != null && !isEmpty()) {
            // Example: an owner attribute "address" gives path "address." here, and a reference
            // named "city" is then looked up as "address.city".
            aggregatePath = aggregatePath + accessor.getAttributeName() + '.';
            // A non-nullable aggregate counts as non-null from the start, so the checks below are
            // skipped and it is never set to null.
            boolean hasNonNulls = !isNullable;
            if(nestedAccessors != null) {
                int size = nestedAccessors.size();
                for(int i = 0; i < size; i++) {
                    AttributeAccessor nestedAccessor = nestedAccessors.get(i);
                    Object nestedValue = nestedValues.get(i);
                    // A deeper level recurses into the current aggregate instance, and its
                    // non-null result counts toward this level.
                    if (nestedValue instanceof IncompleteAggregateAccessor) {
                        // Level-1 not-null nested nullable or level 2 nested
                        hasNonNulls |= ((IncompleteAggregateAccessor)nestedValue).setInObject(attributeValueInObject, nestedAccessor, cacheWrapper, aggregatePath);
                    } else {
                        if(nestedValue instanceof EvictProcessor) {
                            // Deferred - leave the value in the object as is.
                            if (!hasNonNulls) {
                                // Check whether the value in the object is non-null in order to
                                // detect null aggregate.
                                if(!nestedAccessor.isInitialized()) {
                                    nestedAccessor.initializeAttributes(attributeValueInObject.getClass());
                                }
                                // For an unavailable value, the value already in the aggregate
                                // decides whether the aggregate is non-null.
                                hasNonNulls = (nestedAccessor.getAttributeValueFromObject(attributeValueInObject) != null);
                            }
                        } else {
                            if(!nestedAccessor.isInitialized()) {
                                nestedAccessor.initializeAttributes(attributeValueInObject.getClass());
                            }
                            // Null values are written too, which clears that attribute in the
                            // aggregate.
                            nestedAccessor.setAttributeValueInObject(attributeValueInObject, nestedValue);
                            if (!hasNonNulls) {
                                hasNonNulls = nestedValue != null;
                            }
                        }
                    }
                }
            }
            // References are examined only when no attribute value proved the aggregate non-null,
            // and only when a wrapper is given to resolve unavailable references.
            if (!hasNonNulls) {
                if (nestedObjectReferenceNames != null && cacheWrapper != null) {
                    int size = nestedObjectReferenceNames.size();
                    for(int i = 0; i < size; i++) {
                        Object nestedObjectReference = nestedObjectReferences.get(i);
                        if (nestedObjectReference instanceof EvictProcessor) {
                            String name = aggregatePath + nestedObjectReferenceNames.get(i);
                            // An unavailable reference counts as present if the wrapper holds
                            // foreign key values, or a non-empty primary key array, under the full
                            // path name.
                            if (cacheWrapper.getForeignKeyValuesFor(name) != null ||
                                    (cacheWrapper.getPrimaryKeyValuesFor(name) != null &&
                                            cacheWrapper.getPrimaryKeyValuesFor(name).length > 0)) {
                                hasNonNulls = true;
                                break;
                            }
                        } else if (nestedObjectReference != null) {
                            hasNonNulls = true;
                            break;
                        }
                    }
                }
                if (!hasNonNulls) {
                    // Nullify the aggregate value.
                    attributeValueInObject = null;
                    // The owner loses the aggregate instance, and the return below reports null to
                    // the enclosing level.
                    accessor.setAttributeValueInObject(object, null);
                }
            }
            return attributeValueInObject != null;
        } else {
            // The stored value, possibly null, is assigned as a whole, and its nullness becomes
            // the result.
            accessor.setAttributeValueInObject(object, this.value);
            return this.value != null;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Nested values marked by an EvictProcessor print as N/A, and references print only as
        // null or NOT null, never their contents.
        buffer.append("IncompleteAggregateAccessor[" + (value != null ? value.toString() : "null") + (isNullable ? " : isNullable " : "")+ ": ");
        boolean isFirst = true;
        if (nestedAccessors != null) {
            for (int i = 0; i < nestedAccessors.size(); i++) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    buffer.append(", ");
                }
                buffer.append("[");
                buffer.append(nestedAccessors.get(i).getAttributeName());
                buffer.append("=");
                Object nestedValue = nestedValues.get(i);
                if (nestedValue instanceof EvictProcessor) {
                    buffer.append("N/A");
                } else {
                    buffer.append(nestedValue);
                }
                buffer.append("]");
            }
        }
        if (nestedObjectReferenceNames != null) {
            for (int i = 0; i < nestedObjectReferenceNames.size(); i++) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    buffer.append(", ");
                }
                buffer.append("[");
                buffer.append(nestedObjectReferenceNames.get(i));
                buffer.append("=");
                Object nestedObjectReference = nestedObjectReferences.get(i);
                if (nestedObjectReference instanceof EvictProcessor) {
                    buffer.append("N/A");
                } else if (nestedObjectReference != null) {
                    buffer.append("NOT null");
                } else {
                    buffer.append("null");
                }
                buffer.append("]");
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ExternalizableLite, PortableObject serialization

    /* ExternalizableLite */
    @Override
    public void readExternal(DataInput in) throws IOException {
        // The read order must match writeExternal: value, count, all accessors, all values, the
        // flag, then the two reference lists only if the flag is set.
        value = ExternalizableHelper.readObject(in);
        int size = ExternalizableHelper.readInt(in);
        // A count of zero leaves both lists null, so an empty list written out reads back as null
        // and isEmpty returns true.
        if(size > 0) {
            // The initial capacity is capped at 2^22 - 1 (4194303) so a large count read from the
            // stream does not preallocate huge lists; the lists still grow to hold the full count.
            int cInit = Math.min((1 << 22) - 1, size);
            nestedAccessors = new ArrayList<>(cInit);
            for(int i = 0; i < size; i++) {
                nestedAccessors.add(SerializationHelper.readAttributeAccessor(in)); 
            }
            nestedValues = new ArrayList<>(cInit);
            for(int i = 0; i < size; i++) {
                nestedValues.add(ExternalizableHelper.readObject(in)); 
            }
        }
        isNullable = in.readBoolean();
        if (isNullable) {
            nestedObjectReferenceNames = (List<String>)ExternalizableHelper.readObject(in);
            nestedObjectReferences = (List<Object>)ExternalizableHelper.readObject(in);
        }
    }

    /* ExternalizableLite */
    @Override
    public void writeExternal(DataOutput out) throws IOException {
        // Accessors are written in one pass and values in a second, so the reader takes them as
        // two consecutive blocks.
        ExternalizableHelper.writeObject(out, value);
        if(nestedAccessors != null) {
            ExternalizableHelper.writeInt(out, nestedAccessors.size());
            for(AttributeAccessor accessor : nestedAccessors) {
                SerializationHelper.writeAttributeAccessor(out, accessor);
            }
            for(Object value : nestedValues) {
                ExternalizableHelper.writeObject(out, value);
            }
        } else {
            // A zero count stands for absent nested data.
            ExternalizableHelper.writeInt(out, 0);
        }
        out.writeBoolean(isNullable);
        if (isNullable) {
            ExternalizableHelper.writeObject(out, nestedObjectReferenceNames);
            ExternalizableHelper.writeObject(out, nestedObjectReferences);
        }
    }

    /* PortableObject */
    @Override
    public void readExternal(PofReader in) throws IOException {
        // POF indexes are assigned in sequence, so each field's index depends on the number of
        // nested accessors, and the reader and writer must advance index in exactly the same way.
        int index = 0;
        this.value = in.readObject(index++);
        int size = in.readInt(index++);
        if(size > 0) {
            // Unlike the DataInput path, the capacity here is the raw count.
            nestedAccessors = new ArrayList<>(size);
            for(int i = 0; i < size; i++) {
                // Each accessor is read from its own nested POF reader at the next index.
                nestedAccessors.add(SerializationHelper.readAttributeAccessor(in.createNestedPofReader(index++))); 
            }
            nestedValues = new ArrayList<>(size);
            for(int i = 0; i < size; i++) {
                nestedValues.add(in.readObject(index++)); 
            }
        }
        isNullable = in.readBoolean(index++);
        if (isNullable) {
            nestedObjectReferenceNames = (List<String>)in.readObject(index++);
            nestedObjectReferences = (List<Object>)in.readObject(index++);
        }
    }

    /* PortableObject */
    @Override
    public void writeExternal(PofWriter out) throws IOException {
        // Index use mirrors readExternal(PofReader): each accessor takes one nested writer slot,
        // and each value takes one slot.
        int index = 0;
        out.writeObject(index++, value);
        if(nestedAccessors != null) {
            out.writeInt(index++, nestedAccessors.size());
            for(AttributeAccessor accessor : nestedAccessors) {
                SerializationHelper.writeAttributeAccessor(out.createNestedPofWriter(index++), accessor);
            }
            for(Object value : nestedValues) {
                out.writeObject(index++, value);
            }
        } else {
            out.writeInt(index++, 0);
        }
        // The reference lists follow only when nullable, matching the conditional read.
        out.writeBoolean(index++, isNullable);
        if (isNullable) {
            out.writeObject(index++, nestedObjectReferenceNames);
            out.writeObject(index++, nestedObjectReferences);
        }
    }
}
