// Stand-in for TopLink Grid's oracle.eclipselink.coherence.integrated.internal.cache.CoherenceCacheHelper
// (not served by any registry): written from our callers only.
package oracle.eclipselink.coherence.integrated.internal.cache;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.util.BinaryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.indirection.IndirectContainer;
import org.eclipse.persistence.internal.identitymaps.CacheId;
import org.eclipse.persistence.internal.queries.ContainerPolicy;
import org.eclipse.persistence.internal.queries.MappedKeyMapContainerPolicy;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.AttributeAccessor;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.sessions.DatabaseRecord;

/**
 * How TopLink Grid keeps JPA entities in Coherence: each entity class has a
 * cache named after the entity, keyed by the entity's primary key.
 */
public class CoherenceCacheHelper {

    /** The name of the entity's cache: the entity name. */
    public static String getCacheName(ClassDescriptor descriptor) {
        return descriptor.getRootDescriptor().getAlias();
    }

    /** The entity's cache. */
    public static NamedCache getNamedCache(ClassDescriptor descriptor, AbstractSession session) {
        return CacheFactory.getCache(getCacheName(descriptor));
    }

    /**
     * The key of a cache entry for each primary key given: EclipseLink's own
     * key of a composite primary key becomes an instance of the entity's id class.
     */
    public static Object[] translateToCoherencePKs(Object[] primaryKeys, ClassDescriptor descriptor, AbstractSession session) {
        Object[] keys = new Object[primaryKeys.length];
        for (int i = 0; i < primaryKeys.length; i++) {
            Object pk = primaryKeys[i];
            if (pk instanceof CacheId && descriptor.getCMPPolicy() != null && descriptor.getCMPPolicy().getPKClass() != null) {
                pk = descriptor.getCMPPolicy().createPrimaryKeyInstanceFromId(pk, session);
            }
            keys[i] = pk;
        }
        return keys;
    }

    /** True for an element collection that is a map keyed by an entity. */
    public static boolean isElementCollectionMapWithEntityKey(DatabaseMapping mapping) {
        if (!mapping.isCollectionMapping() || !mapping.getContainerPolicy().isMappedKeyMapPolicy()) {
            return false;
        }
        Object keyMapping = ((MappedKeyMapContainerPolicy) mapping.getContainerPolicy()).getKeyMapping();
        return keyMapping instanceof DatabaseMapping && ((DatabaseMapping) keyMapping).isOneToOneMapping();
    }

    /** Reads an attribute of an entity, or of the entity inside a wrapper. */
    public static Object getAttributeValueFromObject(AttributeAccessor accessor, Object entityOrWrapper) {
        Object entity = entityOrWrapper instanceof WrapperInternal ? ((WrapperInternal) entityOrWrapper).unwrap() : entityOrWrapper;
        if (entity == null) {
            return null;
        }
        if (!accessor.isInitialized()) {
            accessor.initializeAttributes(entity.getClass());
        }
        return accessor.getAttributeValueFromObject(entity);
    }

    /** The version of the entity an entry holds, or null if it holds none. */
    public static Object getVersionFromBinaryEntry(BinaryEntry entry, AttributeAccessor versionAccessor) {
        return entry.isPresent() ? getAttributeValueFromObject(versionAccessor, entry.getValue()) : null;
    }

    /**
     * A row made from a foreign key as it is kept in a wrapper:
     * {qualified field names (String[]), values (List)}.
     */
    public static DatabaseRecord composeDatabaseRecord(Object[] foreignKey) {
        String[] fieldNames = (String[]) foreignKey[0];
        List<?> values = (List<?>) foreignKey[1];
        DatabaseRecord record = new DatabaseRecord(fieldNames.length);
        for (int i = 0; i < fieldNames.length; i++) {
            record.put(new DatabaseField(fieldNames[i]), values.get(i));
        }
        return record;
    }

    /**
     * Wraps an entity for a cache that keeps relationships as keys: for each
     * relationship to other entities the wrapper holds the primary keys of the
     * entities referenced (for a map, key and primary key pairs), and the
     * entity itself holds none. Element collections stay in the entity.
     *
     * @param isNew  true for an entity just built from a row, whose
     *               relationships are still empty
     */
    public static Object decomposeAndWrapEntity(Object entity, ClassDescriptor descriptor, AbstractSession session,
                                                boolean shouldTranslatePks, boolean isNew) {
        WrapperInternal wrapper = new WrapperInternal(entity);
        for (DatabaseMapping mapping : descriptor.getMappings()) {
            if (!mapping.isForeignReferenceMapping() || mapping.isDirectCollectionMapping() || mapping.isAggregateCollectionMapping()) {
                continue;
            }
            Object value = isNew ? mapping.getAttributeValueFromObject(entity) : mapping.getRealAttributeValueFromObject(entity, session);
            ClassDescriptor referenceDescriptor = mapping.getReferenceDescriptor();
            List<Object> keys = new ArrayList<Object>();
            if (mapping.isCollectionMapping()) {
                ContainerPolicy containerPolicy = mapping.getContainerPolicy();
                if (value != null && !(isNew && value instanceof IndirectContainer && !((IndirectContainer) value).isInstantiated())) {
                    for (Object iterator = containerPolicy.iteratorFor(value); containerPolicy.hasNext(iterator); ) {
                        if (containerPolicy.isMapPolicy()) {
                            Map.Entry entry = (Map.Entry) containerPolicy.nextEntry(iterator, session);
                            keys.add(entry.getKey());
                            keys.add(primaryKey(entry.getValue(), referenceDescriptor, session, shouldTranslatePks));
                        } else {
                            keys.add(primaryKey(containerPolicy.next(iterator, session), referenceDescriptor, session, shouldTranslatePks));
                        }
                    }
                }
                wrapper.setPrimaryKeyValuesFor(mapping.getAttributeName(), keys.toArray());
                mapping.setAttributeValueInObject(entity, null);
            } else if (value != null) {
                wrapper.setPrimaryKeyValuesFor(mapping.getAttributeName(),
                        new Object[] {primaryKey(value, referenceDescriptor, session, shouldTranslatePks)});
                mapping.setAttributeValueInObject(entity, null);
            }
        }
        return wrapper;
    }

    private static Object primaryKey(Object entity, ClassDescriptor descriptor, AbstractSession session, boolean shouldTranslatePks) {
        Object pk = descriptor.getObjectBuilder().extractPrimaryKeyFromObject(entity, session);
        return shouldTranslatePks ? translateToCoherencePKs(new Object[] {pk}, descriptor, session)[0] : pk;
    }
}
