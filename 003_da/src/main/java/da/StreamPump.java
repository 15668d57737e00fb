package da;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * StreamPump copies the output flow of a local agent to the message file target,
 * line by line, each line after the prefix, until the flow ends or
 * endTransfer is called. A failure is kept in error.
 */
public class StreamPump implements Runnable {

    /** the exception that stopped the pump, if any */
    public Exception error = null;

    private final InputStream input;
    private final String target;
    private volatile boolean running = true;
    private volatile long lastInput = System.currentTimeMillis();
    private byte level = 0;
    private String prefix = "";

    public StreamPump(InputStream input, String target) {
        this.input = input;
        this.target = target;
    }

    /** trace level: above 0, the lines are also written to standard error */
    public void setLevel(byte level) {
        this.level = level;
    }

    /** text put before each line written */
    public void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    /** tells the pump that input was sent to the agent */
    public void notifyInput() {
        lastInput = System.currentTimeMillis();
    }

    /** asks the pump to stop once the data available is copied */
    public void endTransfer() {
        running = false;
    }

    public void run() {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target, true);
            StringBuilder line = new StringBuilder();
            byte[] buf = new byte[8192];
            while (true) {
                int avail = input.available();
                if (avail <= 0) {
                    if (!running) {
                        break;
                    }
                    Thread.sleep(50);
                    continue;
                }
                int n = input.read(buf, 0, Math.min(avail, buf.length));
                if (n < 0) {
                    break;
                }
                for (int i = 0; i < n; i++) {
                    char c = (char) (buf[i] & 0xff);
                    line.append(c);
                    if (c == '\n') {
                        write(out, line.toString());
                        line.setLength(0);
                    }
                }
            }
            if (line.length() > 0) {
                write(out, line.toString());
            }
        } catch (Exception e) {
            error = e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    if (error == null) error = e;
                }
            }
        }
    }

    private void write(OutputStream out, String line) throws IOException {
        String text = prefix + line;
        out.write(text.getBytes("ISO-8859-1"));
        out.flush();
        if (level > 0) {
            System.err.print(text);
        }
    }
}
