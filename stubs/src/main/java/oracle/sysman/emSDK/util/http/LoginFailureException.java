/*
 * Stand-in for Oracle Enterprise Manager's oracle.sysman.emSDK.util.http.LoginFailureException
 * (not served by any registry). Written from the calls of this project only.
 * The server refused the credentials (HTTP 401).
 */
package oracle.sysman.emSDK.util.http;

public class LoginFailureException extends EMHTTPException {

    private static final long serialVersionUID = 1L;

    public LoginFailureException(int statusCode, String message) {
        super(statusCode, message);
    }
}
