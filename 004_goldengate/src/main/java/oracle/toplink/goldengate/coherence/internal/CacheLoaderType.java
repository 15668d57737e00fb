package oracle.toplink.goldengate.coherence.internal;

/**
 * Whether a cache writes its entries to a store behind it (ReadWrite); a
 * ReadWrite cache must not be changed by plain put or remove, since that
 * would write back to the database.
 */
public enum CacheLoaderType {
    None,
    ReadWrite
}
