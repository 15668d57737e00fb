/*
 * Names four kinds of entity operation: insert, update, evict and refresh.
 */
package oracle.toplink.goldengate.coherence.internal;

public enum EntityOperationType {INSERT, UPDATE, EVICT, REFRESH}
