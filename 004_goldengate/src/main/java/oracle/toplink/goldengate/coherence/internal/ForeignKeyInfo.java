/*
 * Mutable record pairing the mappings and table infos on both sides of a foreign key relationship,
 * with a flag and key for the map-key case.
 */
package oracle.toplink.goldengate.coherence.internal;

import org.eclipse.persistence.mappings.ForeignReferenceMapping;
import org.eclipse.persistence.mappings.ObjectReferenceMapping;

/**
 * Helper class that store foreign key relationship between two tables.
 */
public class ForeignKeyInfo {
    public ObjectReferenceMapping sourceToTargetMapping;
    public ForeignReferenceMapping targetToSourceMapping;

    public TableInfo sourceTableInfo;
    public TableInfo targetTableInfo;

    public boolean isMapKey;
    public ForeignKey mapKeyForeignKey;

    @Override
    public String toString() {
        // A null mapping prints as "null"; the map-key parts appear only when the flag is set or
        // the key is non-null.
        return (sourceToTargetMapping != null ? sourceToTargetMapping.toString() : "null") + " -> " + 
          (targetToSourceMapping != null ? targetToSourceMapping.toString() : "null") + 
          (isMapKey ? " : isMapKey" : "") + (mapKeyForeignKey != null ? " : mapKeyFK " + mapKeyForeignKey : "");
    }
}
