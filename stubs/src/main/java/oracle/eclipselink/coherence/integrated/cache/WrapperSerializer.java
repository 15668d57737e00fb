// Stand-in for TopLink Grid's oracle.eclipselink.coherence.integrated.cache.WrapperSerializer
// (not served by any registry): written from our callers only.
package oracle.eclipselink.coherence.integrated.cache;

/**
 * Turns a wrapper into what goes over the wire and back. A wrapper of this
 * stand-in is itself serializable, so both directions hand the object on as it is.
 */
public class WrapperSerializer {

    public static Object serialize(Object entityOrWrapper) {
        return entityOrWrapper;
    }

    public static Object deserialize(Object owner, Object serialized) {
        return serialized;
    }
}
