package oracle.sysman.da.rda.jsch;

/**
 * Raised when the authentication agent or a local agent of the RDA SSH
 * implementation cannot be reached or fails.
 */
public class RdaAgentException extends Exception {

    private static final long serialVersionUID = 1L;

    public RdaAgentException(String message) {
        super(message);
    }
}
