package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.util.BinaryEntry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the schema project, the entity operations and their processors.
 */
public class CoherenceAdapterHelper {

    /**
     * Called by a {@link TableOperation} with the entity operations it derived
     * (an {@code Object[]} or a {@code List}) before they are executed.
     */
    public interface TestingHook {
        void process(Object derivedOperations);
    }

    /**
     * The union of two maps of {remove, add} operation pairs: where both have a
     * pair for a foreign key, the empty slots of the first are filled from the second.
     * Either map may be null.
     */
    public static Map<ForeignKey, EntityOperation[]> merge(Map<ForeignKey, EntityOperation[]> first,
                                                          Map<ForeignKey, EntityOperation[]> second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        Map<ForeignKey, EntityOperation[]> merged = new HashMap<ForeignKey, EntityOperation[]>(first);
        for (Map.Entry<ForeignKey, EntityOperation[]> entry : second.entrySet()) {
            EntityOperation[] pair = merged.get(entry.getKey());
            if (pair == null) {
                merged.put(entry.getKey(), entry.getValue());
            } else {
                pair = pair.clone();
                for (int i = 0; i < pair.length; i++) {
                    if (pair[i] == null) {
                        pair[i] = entry.getValue()[i];
                    }
                }
                merged.put(entry.getKey(), pair);
            }
        }
        return merged;
    }

    /** An entity, wrapper or key map as text, arrays with their elements. */
    public static String toString(Object object) {
        if (object instanceof Map) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append('\t').append(entry.getKey()).append(" = ").append(toString(entry.getValue()));
            }
            return sb.toString();
        }
        if (object instanceof Object[]) {
            return Arrays.deepToString((Object[]) object);
        }
        return String.valueOf(object);
    }

    /** Puts the new value (of version {@code newVersion}) into the entry. */
    public static void updateEntryValue(BinaryEntry entry, Comparable newVersion, Object value, boolean fsyn) {
        entry.setValue(value, fsyn);
    }
}
