/*
 * Stand-in for Oracle Enterprise Manager's oracle.sysman.emSDK.util.http.EMHTTPException
 * (not served by any registry). Written from the calls of this project only.
 * An HTTP request answered with an error status; checked, and not an IOException.
 */
package oracle.sysman.emSDK.util.http;

public class EMHTTPException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public EMHTTPException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /** the HTTP status of the answer */
    public int getStatusCode() {
        return statusCode;
    }
}
