// Stand-in for TopLink Grid's oracle.eclipselink.coherence.integrated.cache.Wrapper
// (not served by any registry): written from our callers only.
package oracle.eclipselink.coherence.integrated.cache;

import java.io.Serializable;

/**
 * What a cache holds for an entity when TopLink Grid keeps relationships as
 * keys: the entity without its relationships, and per relationship attribute
 * the primary keys of the entities it references or the foreign key values
 * that lead to them.
 */
public abstract class Wrapper implements Serializable {

    /** The primary keys of the entities the attribute references, or null. */
    public abstract Object[] getPrimaryKeyValuesFor(String attributeName);

    /** The foreign key of the attribute's reference, or null. */
    public abstract Object[] getForeignKeyValuesFor(String attributeName);
}
