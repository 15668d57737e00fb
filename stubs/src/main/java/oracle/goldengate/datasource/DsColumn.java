// Stand-in for Oracle GoldenGate's column value of an operation (not served by any registry):
// written from our callers only.
package oracle.goldengate.datasource;

/**
 * One value (before or after image) of a column: a string, binary data, SQL NULL, or missing
 * from the trail record.
 */
public class DsColumn {
    /** A value that the trail record does not carry. */
    public static final DsColumn MISSING = new DsColumn(null, null, true);

    private final String value;
    private final byte[] binary;
    private final boolean missing;

    private DsColumn(String value, byte[] binary, boolean missing) {
        this.value = value;
        this.binary = binary;
        this.missing = missing;
    }

    /** A string value; null stands for SQL NULL. */
    public DsColumn(String value) {
        this(value, null, false);
    }

    /** A binary value. */
    public DsColumn(byte[] binary) {
        this(null, binary, false);
    }

    public boolean isMissing() {
        return missing;
    }

    public boolean isValueNull() {
        return !missing && value == null && binary == null;
    }

    public boolean hasBinaryValue() {
        return binary != null;
    }

    public byte[] getBinary() {
        return binary;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return missing ? "<missing>" : binary != null ? "<binary " + binary.length + " bytes>" : String.valueOf(value);
    }
}
