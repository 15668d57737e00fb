package da;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * StreamGobbler - a thread that drains a process stream (stdout or stderr)
 * into a buffer, so the process never blocks on a full pipe.
 */
public class StreamGobbler extends Thread {
    private final InputStream is;
    private final String type;
    private final StringBuffer output = new StringBuffer();
    private volatile boolean stopped = false;

    public StreamGobbler(InputStream is, String type) {
        this.is = is;
        this.type = type;
        setName("StreamGobbler-" + type);
        setDaemon(true);
    }

    public void run() {
        char[] buf = new char[8192];
        try {
            Reader reader = new InputStreamReader(this.is);
            int n;
            while (!this.stopped && (n = reader.read(buf)) != -1) {
                this.output.append(buf, 0, n);
            }
        } catch (IOException e) {
            // the stream closed with the process
        }
    }

    public String getOutput() {
        return this.output.toString();
    }

    public int getOutputSize() {
        return this.output.length();
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
