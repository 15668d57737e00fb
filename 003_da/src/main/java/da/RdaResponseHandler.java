package da;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/**
 * RdaResponseHandler copies an RDA answer, read from the pipe that
 * DaCommandClient.streamResponse fills, to the servlet's response writer.
 */
public class RdaResponseHandler implements Runnable {

    private static final Logger logger = Logger.getLogger(RdaResponseHandler.class.getName());

    private final BufferedReader in;
    private final PrintWriter out;
    private final HttpServletResponse response;
    private final String sessionId;

    public RdaResponseHandler(BufferedReader in, PrintWriter out, HttpServletResponse response, String sessionId) {
        this.in = in;
        this.out = out;
        this.response = response;
        this.sessionId = sessionId;
    }

    public void run() {
        long lines = 0;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                out.println(line);
                lines++;
            }
            out.flush();
        } catch (IOException e) {
            logger.finer("Response of session " + sessionId + " cut: " + e.getMessage());
        }
        logger.finer("Response of session " + sessionId + " sent: " + lines + " lines, committed=" + response.isCommitted());
    }
}
