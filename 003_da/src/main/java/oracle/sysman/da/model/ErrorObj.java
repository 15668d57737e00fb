package oracle.sysman.da.model;

import java.util.ArrayList;

/**
 * ErrorObj - one DA error: id, code (a key of the error message bundle),
 * its translated message and the translated cause.
 */
public class ErrorObj {
    private static int idCounter = 0;

    private int id = 0;
    private String errorCode = "";
    private String errorMessage = "";
    private String errorCause = "";

    public ErrorObj() {
    }

    /**
     * An error with its text already made.
     * @param action text appended to the cause, may be empty
     * @param detail text appended to the cause, may be empty
     */
    public ErrorObj(int id, String code, String message, String cause, String action, String detail) {
        this.id = id;
        this.errorCode = code;
        this.errorMessage = message;
        this.errorCause = (cause + " " + action + " " + detail).trim();
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCause() {
        return this.errorCause;
    }

    /**
     * Appends the error code with its translated message to the list.
     * @return the list
     */
    public ArrayList addErrorEvent(ArrayList errorList, String code, Object... args) {
        return addErrorEvent(errorList, code, args, null, null, null, null, null);
    }

    public ArrayList addErrorEvent(ArrayList errorList, String code, Object[] args, Exception e) {
        return addErrorEvent(errorList, code, args, null, null, null, null, e);
    }

    /**
     * Appends the error code with its translated message and, when a cause
     * code is given, its translated cause. The last error is also kept in this object.
     * @param action text appended to the cause, may be null
     * @param detail text appended to the cause, may be null
     * @param e the exception behind the error, may be null
     * @return the list
     */
    public ArrayList addErrorEvent(ArrayList errorList, String code, Object[] args, String causeCode, Object[] causeArgs,
            String action, String detail, Exception e) {
        if (errorList == null) {
            errorList = new ArrayList();
        }
        String cause = "";
        if (causeCode != null && causeCode.length() > 0) {
            cause = translate(causeCode, causeArgs);
        } else if (e != null) {
            cause = e.toString();
        }
        if (action != null) {
            cause = cause + " " + action;
        }
        if (detail != null) {
            cause = cause + " " + detail;
        }
        ErrorObj event = new ErrorObj();
        event.setId(++idCounter);
        event.setErrorCode(code);
        event.setErrorMessage(translate(code, args));
        event.errorCause = cause.trim();
        this.id = event.id;
        this.errorCode = event.errorCode;
        this.errorMessage = event.errorMessage;
        this.errorCause = event.errorCause;
        errorList.add(event);
        return errorList;
    }

    private static String translate(String code, Object[] args) {
        return PropertiesManager.getInstance().getTranslatedError(code, args == null ? new Object[0] : args);
    }

    /** @return the translated message of the code */
    public static String getErrorMessage(String code) {
        return translate(code, null);
    }

    /** @return the translated message of the code with its {i} arguments filled in */
    public static String getErrorMessage(String code, Object[] args) {
        return translate(code, args);
    }

    /**
     * @return the translated message of the code with {0} filled in by arg,
     *         or "" when no arg is given
     */
    public static String getErrorMessage(String code, String arg) {
        if (arg == null || arg.length() == 0) {
            return "";
        }
        return translate(code, new Object[] { arg });
    }

    /** @return one "code: message" line per ErrorObj of the list */
    public static StringBuilder formatErrorList(ArrayList errorList) {
        StringBuilder sb = new StringBuilder();
        if (errorList != null) {
            for (Object o : errorList) {
                ErrorObj error = (ErrorObj) o;
                sb.append(error.getErrorCode()).append(": ").append(error.getErrorMessage()).append("\n");
            }
        }
        return sb;
    }
}
