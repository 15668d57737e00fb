package oracle.toplink.goldengate.internal;

/**
 * What to do when an operation cannot be applied to a cached entity
 * (property {@code toplink.goldengate.on-error}).
 */
public enum OnError {
    /** leave the cache as it is */
    Ignore,
    /** remove the entity from the cache */
    Evict,
    /** throw, stopping the handler */
    Fail,
    /** read the entity from the database into the cache (evict it if it is gone) */
    Refresh
}
