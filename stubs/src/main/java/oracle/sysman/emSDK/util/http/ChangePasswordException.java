/*
 * Stand-in for Oracle Enterprise Manager's oracle.sysman.emSDK.util.http.ChangePasswordException
 * (not served by any registry). Written from the calls of this project only.
 * The login was refused because the password has to be changed: a 401 or 403
 * answer whose reason line says the password expired.
 */
package oracle.sysman.emSDK.util.http;

public class ChangePasswordException extends LoginFailureException {

    private static final long serialVersionUID = 1L;

    public ChangePasswordException(int statusCode, String message) {
        super(statusCode, message);
    }
}
