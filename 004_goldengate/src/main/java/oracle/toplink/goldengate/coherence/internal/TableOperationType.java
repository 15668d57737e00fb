package oracle.toplink.goldengate.coherence.internal;

/**
 * Type of a table operation.
 */
public enum TableOperationType {
    /**
     * One constant for each TableInfo operation: delete, insert and update.
     */
    DELETE,
    INSERT,
    UPDATE;
}
