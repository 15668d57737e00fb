package oracle.sysman.da.rda.jsch;

/**
 * Raised by the RDA authentication agent proxy when the rda.pl -XRemote
 * agent process cannot be started or does not answer a request.
 */
public class RdaAgentException extends Exception {
      private static final long serialVersionUID = 1L;

      /**
       * Creates the exception with its message.
       *
       * @param msg String describing the problem.
       */
      public RdaAgentException(String msg) {
            super(msg);
      }
}
