// Stand-in for TopLink Grid's oracle.eclipselink.coherence.integrated.cache.TopLinkGridPortableObject
// (not served by any registry): written from our callers only.
package oracle.eclipselink.coherence.integrated.cache;

/**
 * Marks the classes that TopLink Grid's serialization configuration knows.
 */
public interface TopLinkGridPortableObject {
}
