package oracle.sysman.da.security;

/**
 * Raised by DaSSH when an SSH session, channel or transfer fails.
 */
public class SshException extends Exception {

  private static final long serialVersionUID = 1L;

  public SshException(String message) {
    super(message);
  }

  public SshException(String message, Throwable cause) {
    super(message, cause);
  }
}
