package oracle.sysman.da.model;

/**
 * RunOSCommandObj - the result of an OS command run by OsUtils.runOSCommand:
 * exit value, standard output, error message and the size of standard error.
 */
public class RunOSCommandObj {
    private int exitvalue = 0;
    private String stdOut = "";
    private String errorMsg = "";
    private int stdErrSize = 0;

    public int getExitvalue() {
        return this.exitvalue;
    }

    public void setExitvalue(int exitvalue) {
        this.exitvalue = exitvalue;
    }

    public String getStdOut() {
        return this.stdOut;
    }

    public void setStdOut(String stdOut) {
        this.stdOut = stdOut;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getStdErrSize() {
        return this.stdErrSize;
    }

    public void setStdErrSize(int stdErrSize) {
        this.stdErrSize = stdErrSize;
    }
}
