// Stand-in for TopLink Grid's oracle.eclipselink.coherence.integrated.internal.cache.SerializationHelper
// (not served by any registry): written from our callers only.
package oracle.eclipselink.coherence.integrated.internal.cache;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.eclipse.persistence.internal.descriptors.MethodAttributeAccessor;
import org.eclipse.persistence.mappings.AttributeAccessor;

/**
 * Writes an EclipseLink {@link AttributeAccessor} as its class, attribute
 * name and (for property access) its get and set method names, and reads it
 * back not yet initialized: the reader initializes it against the object it
 * is used on.
 */
public class SerializationHelper {

    public static void writeAttributeAccessor(DataOutput out, AttributeAccessor accessor) throws IOException {
        String[] parts = toParts(accessor);
        out.writeInt(parts.length);
        for (String part : parts) {
            out.writeUTF(part == null ? "" : part);
        }
    }

    public static AttributeAccessor readAttributeAccessor(DataInput in) throws IOException {
        String[] parts = new String[in.readInt()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = in.readUTF();
        }
        return fromParts(parts);
    }

    public static void writeAttributeAccessor(PofWriter out, AttributeAccessor accessor) throws IOException {
        String[] parts = toParts(accessor);
        out.writeInt(0, parts.length);
        for (int i = 0; i < parts.length; i++) {
            out.writeString(i + 1, parts[i]);
        }
    }

    public static AttributeAccessor readAttributeAccessor(PofReader in) throws IOException {
        String[] parts = new String[in.readInt(0)];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = in.readString(i + 1);
        }
        return fromParts(parts);
    }

    /** Writes a key that is either a String or an AttributeAccessor[]. */
    public static void writeAttributeAccessorArrayOrString(DataOutput out, Object key) throws IOException {
        if (key instanceof String) {
            out.writeInt(-1);
            out.writeUTF((String) key);
        } else {
            AttributeAccessor[] accessors = (AttributeAccessor[]) key;
            out.writeInt(accessors.length);
            for (AttributeAccessor accessor : accessors) {
                writeAttributeAccessor(out, accessor);
            }
        }
    }

    public static Object readAttributeAccessorArrayOrString(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return in.readUTF();
        }
        AttributeAccessor[] accessors = new AttributeAccessor[length];
        for (int i = 0; i < length; i++) {
            accessors[i] = readAttributeAccessor(in);
        }
        return accessors;
    }

    public static void writeAttributeAccessorArrayOrString(PofWriter out, Object key) throws IOException {
        if (key instanceof String) {
            out.writeInt(0, -1);
            out.writeString(1, (String) key);
        } else {
            AttributeAccessor[] accessors = (AttributeAccessor[]) key;
            out.writeInt(0, accessors.length);
            for (int i = 0; i < accessors.length; i++) {
                writeAttributeAccessor(out.createNestedPofWriter(i + 1), accessors[i]);
            }
        }
    }

    public static Object readAttributeAccessorArrayOrString(PofReader in) throws IOException {
        int length = in.readInt(0);
        if (length < 0) {
            return in.readString(1);
        }
        AttributeAccessor[] accessors = new AttributeAccessor[length];
        for (int i = 0; i < length; i++) {
            accessors[i] = readAttributeAccessor(in.createNestedPofReader(i + 1));
        }
        return accessors;
    }

    // {class, attribute name[, get method, set method]}; no parts for a null accessor
    private static String[] toParts(AttributeAccessor accessor) {
        if (accessor == null) {
            return new String[0];
        }
        if (accessor instanceof MethodAttributeAccessor) {
            MethodAttributeAccessor methodAccessor = (MethodAttributeAccessor) accessor;
            return new String[] {accessor.getClass().getName(), accessor.getAttributeName(),
                methodAccessor.getGetMethodName(), methodAccessor.getSetMethodName()};
        }
        return new String[] {accessor.getClass().getName(), accessor.getAttributeName()};
    }

    private static AttributeAccessor fromParts(String[] parts) throws IOException {
        if (parts.length == 0) {
            return null;
        }
        try {
            AttributeAccessor accessor = (AttributeAccessor) Class.forName(parts[0]).getDeclaredConstructor().newInstance();
            accessor.setAttributeName(parts[1]);
            if (parts.length > 3 && accessor instanceof MethodAttributeAccessor) {
                ((MethodAttributeAccessor) accessor).setGetMethodName(parts[2]);
                ((MethodAttributeAccessor) accessor).setSetMethodName(parts[3]);
            }
            return accessor;
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot create attribute accessor " + parts[0], e);
        }
    }
}
