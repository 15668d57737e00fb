package oracle.sysman.da.rda.jsch;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * This class implements a support for monitoring the activation of the
 * ssh-agent in the RDA environment.
 */
public class RdaAgentMonitor implements Runnable {

    /** Exception when thrown during the monitoring activity */
    public Exception err = null;

    /** A flag communicating if the agent is still running */
    private boolean running = false;

    /** Path to the file used to monitor the interface */
    private String filePath = null;

    /** Tracing level. Individualizes the traces for this initialization session. */
    private byte traceLevel = 0;
    /** Name that identifies this instance for tracing. */
    private String componentName = "JSCH";
    /** Internal name identifying this class. */
    private String className = "RdaAgentMonitor";

    /**
     * RdaAgentMonitor constructor. Creates a new monitor ready to start.
     * 
     * @param fl Name of the monitoring file.
     */
    RdaAgentMonitor(String fl) throws IOException, InterruptedException {

        // Record the file where to establish the control
        filePath = fl;

        // Set the running flag to true
        running = true;
    }

    /**
     * RdaAgentMonitor constructor. Creates a new monitor ready to start.
     * 
     * @param fl Name of the monitoring file.
     * @param ltt byte level for tracing.
     */
    RdaAgentMonitor(String fl, byte ltt) throws IOException, InterruptedException {

        // Record the file where to establish the control
        filePath = fl;

        // Record the tracing level to use
        traceLevel = ltt;

        // Set the running flag to true
        running = true;
    }

    /**
     * Ends the monitoring activity and closes the thread.
     */
    public void endTransfer() {
        // Takes effect at the next loop check, up to 3 seconds later, since run sleeps before each
        // check.
        running = false;
    }

    /**
     * Monitors the file. Every 3 seconds, it tries to lock the monitoring file and
     * stops once the lock is acquired or the monitoring is ended. Exceptions are
     * recorded and the monitoring goes on.
     */
    @Override
    public void run() {

        // Prepare the monitoring file
        File monitoringFile = new File(filePath);
        FileLock monitoringLock;
        RandomAccessFile mfd;
        FileChannel mfdc;

        // Start the monitoring cycle
        while (running) {

            try {
                // Wait for timer to lapse
                Thread.sleep(3000);

                // When the lock is acquired, exit as the authenticator session is not running
                mfd = new RandomAccessFile(monitoringFile, "rw");
                // While the authenticator session holds a lock on the file, tryLock returns null
                // and monitoring goes on; a free lock ends it. Opening in "rw" mode creates the
                // file if it is absent.
                try {
                    mfdc = mfd.getChannel();
                    monitoringLock = mfdc.tryLock();
                    if (monitoringLock != null) {
                        // The lock is only a probe and is released at once.
                        monitoringLock.release();
                        running = false;
                    }
                } finally {
                    // Closed on every pass so no descriptor is held between probes.
                    mfd.close();
                }

            } catch (Exception err) {
                // Only the last exception is kept and polling continues, so an unopenable file or
                // a lock already held in this JVM is retried every 3 seconds.
                this.err = err;
            }
        }

        // If I got here, it's time to log that the agent finished
        traceln((byte) 32, "Exiting agent monitoring");
    }

    /**
     * Record tracing when urging to be traced.
     * 
     * @param ltt Level to check.
     * @param txt Tracing text to write.
     */
    public void traceln(byte ltt, String txt) {
        if ((traceLevel & ltt) == ltt) {
            System.out.println(componentName + "/" + className + "[" + ltt + "]: " + txt);
        }
    }
}
