package oracle.toplink.goldengate.coherence.internal;

/**
 * Whether a cache loads entries from (ReadOnly) or also writes them to
 * (ReadWrite) a store behind it; a ReadWrite cache must not be changed by
 * plain put or remove, since that would write back to the database.
 */
public enum CacheLoaderType {
    None,
    ReadOnly,
    ReadWrite
}
