package oracle.sysman.da.rda.jsch;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * This class implements the asynchronous communication activity in the RDA JSCH implementation.
 */
public class RdaAsyncTransfer implements Runnable {

    /** Exception when thrown during the agent activity */
    public Exception err = null;

    /** An input streams to monitor for the agent activity */
    private InputStream input;
    /** An output stream to transmit the agent activity */
    private PrintStream output;

    /** A flag to indicate if is uses the standard error stream or the output stream */
    private boolean useStderr = false;

    /** A flag communicating it the agent is running */
    private boolean running = false;

    /**
     * RdaAsyncTransfer constructor. Creates a new transfer instance ready to start when needed.
     * 
     * @param ins  An input stream subject to be streamed to the out / err stream.
     * @param usr true to use the standard error stream, false to use the standard output stream.
     */
    RdaAsyncTransfer(InputStream ins, boolean usr) throws IOException, InterruptedException {
        // Output goes to a new PrintStream over System.out or System.err, which is never closed
        // here.
        useStderr = usr;
        input = ins;
        if (useStderr) {
            output = new PrintStream(System.err);
        } else {
            output = new PrintStream(System.out);
        }
        running = true;
    }

    /**
     * Ends the reading activity and closes the thread.
     */
    public void endTransfer() {
        running = false;
    }

    /**
     * Copies the data available on the input stream to the output stream until the
     * transfer is ended, the input stream reaches its end, or an exception occurs.
     */
    @Override
    public void run() {

        // Size of the transfer buffer
        final int bsize = 32768;
        int bytesRead = 0;

        // A buffer for transmission
        byte[] buf = new byte[bsize];

        // Start the reading cycle
        try {
            while (running) {

                // Polling available() avoids blocking in read, so endTransfer takes effect within
                // about 25 ms.
                bytesRead = input.available();
                if (bytesRead > 0) {
                    // Limit the read to the buffer size
                    bytesRead = (bytesRead < bsize ? bytesRead : bsize);
                    if ((bytesRead = input.read(buf, 0, bytesRead)) > 0) {
                        output.write(buf,0,bytesRead);
                        output.flush();
                    }
                }

                // Check whether we need to continue the activity
                if (bytesRead < 0) {
                    // Reached only when read returned -1, the end of the stream.
                    running = false;
                } else {

                    // Wait for timer to lapse
                    Thread.sleep(25);
                }
            }

        } catch (Exception err) {
            this.err = err;

        } finally {
            // Any exit, including one through an exception stored in err, leaves running false.
            running = false;
        }
    }

}
