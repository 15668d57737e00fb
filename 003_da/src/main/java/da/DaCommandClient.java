package da;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * DaCommandClient runs a command server (RDA's sdci.pl) as a child process and
 * talks to it over its standard input and output.
 * <p>
 * A request is the text given to sendRequest: a line "REQ i/n NAME" and lines
 * key="value"; the client ends it with an empty line.<br>
 * The answer starts with a status: a first line "OK." or "ERROR.", lines
 * key="value" (size="n": the answer has a body of n bytes), and an empty line.
 * The body follows the status; streamResponse pumps it into the output stream
 * registered for the request, readOutput returns it as lines.
 */
public class DaCommandClient {

    private static final Logger logger = Logger.getLogger(DaCommandClient.class.getName());

    private final String name;
    private final Process process;
    private final OutputStream toServer;
    private final InputStream fromServer;
    private final Map<String, PipedOutputStream> outputs = new HashMap<String, PipedOutputStream>();
    private PipedOutputStream currentOutput = null;
    private int timeout = 0;          // seconds to wait for an answer, 0: no limit
    private long pendingBody = 0;     // body bytes announced by the last status

    public DaCommandClient(String cmd, String cwd, String name) throws IOException {
        this(split(cmd), cwd, name);
    }

    public DaCommandClient(Vector<String> cmd, String cwd, String name) throws IOException {
        this(new ArrayList<String>(cmd), cwd, name);
    }

    private DaCommandClient(List<String> cmd, String cwd, String name) throws IOException {
        this.name = name;
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (cwd != null && cwd.length() > 0) {
            pb.directory(new File(cwd));
        }
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        logger.finer(name + ": starting " + cmd + " in " + cwd);
        process = pb.start();
        toServer = process.getOutputStream();
        fromServer = process.getInputStream();
    }

    private static List<String> split(String cmd) {
        List<String> words = new ArrayList<String>();
        for (String w : cmd.trim().split("\\s+")) {
            if (w.length() > 0) {
                words.add(w);
            }
        }
        return words;
    }

    /** seconds to wait for each part of an answer, 0 waits without limit */
    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    /** sends one request */
    public synchronized void sendRequest(String request) throws IOException {
        skipPendingBody();
        String text = request.endsWith("\n") ? request : request + "\n";
        toServer.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        toServer.flush();
    }

    /**
     * Reads the status of the answer to the last request.
     * @return its lines, the first being "OK." or "ERROR."
     */
    public synchronized ArrayList<String> readStatus() throws IOException {
        ArrayList<String> status = new ArrayList<String>();
        pendingBody = 0;
        String line;
        while ((line = readLine()) != null && line.length() > 0) {
            status.add(line);
            if (line.startsWith("size=")) {
                pendingBody = Long.parseLong(line.replaceAll("[^0-9]", ""));
            }
        }
        if (line == null && status.isEmpty()) {
            throw new IOException(name + ": the command server ended");
        }
        return status;
    }

    /**
     * Reads the whole answer to the last request.
     * @return the lines of its body, or of its status when it has no body
     */
    public synchronized ArrayList<String> readOutput() throws IOException {
        ArrayList<String> status = readStatus();
        if (pendingBody <= 0) {
            return status;
        }
        byte[] body = new byte[(int) pendingBody];
        int n = 0;
        while (n < body.length) {
            int b = readByte();
            if (b < 0) {
                break;
            }
            body[n++] = (byte) b;
        }
        pendingBody = 0;
        ArrayList<String> lines = new ArrayList<String>();
        for (String l : new String(body, 0, n, StandardCharsets.UTF_8).split("\n")) {
            lines.add(l);
        }
        return lines;
    }

    /** the stream that receives the body of the answer to the request key */
    public synchronized void registerOutput(PipedOutputStream out, String key) {
        outputs.put(key, out);
        currentOutput = out;
    }

    /** forgets (and closes) the stream registered for the request key */
    public synchronized void releaseOutput(String key) {
        PipedOutputStream out = outputs.remove(key);
        if (out == currentOutput) {
            currentOutput = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // the reader is gone
            }
        }
    }

    /**
     * Copies the body announced by the last status into the stream registered last,
     * then closes that stream.
     */
    public void streamResponse() throws IOException {
        PipedOutputStream out;
        long size;
        synchronized (this) {
            out = currentOutput;
            size = pendingBody;
        }
        try {
            byte[] buf = new byte[8192];
            while (size > 0) {
                int b = readByte();
                if (b < 0) {
                    break;
                }
                int n = 1;
                buf[0] = (byte) b;
                int avail = (int) Math.min(Math.min(fromServer.available(), buf.length - 1), size - 1);
                if (avail > 0) {
                    n += fromServer.read(buf, 1, avail);
                }
                size -= n;
                if (out != null) {
                    out.write(buf, 0, n);
                }
            }
        } finally {
            synchronized (this) {
                pendingBody = size;
            }
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

    /** ends the command server */
    public void shutdown() {
        try {
            toServer.close();
        } catch (IOException e) {
            // already closed
        }
        try {
            if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroy();
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
        }
    }

    private void skipPendingBody() throws IOException {
        while (pendingBody > 0 && readByte() >= 0) {
            pendingBody--;
        }
        pendingBody = 0;
    }

    private String readLine() throws IOException {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        int b;
        while ((b = readByte()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private int readByte() throws IOException {
        if (timeout > 0) {
            long end = System.currentTimeMillis() + timeout * 1000L;
            while (fromServer.available() == 0) {
                if (!process.isAlive()) {
                    break;
                }
                if (System.currentTimeMillis() > end) {
                    throw new IOException(name + ": no answer within " + timeout + " s");
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException(name + ": interrupted");
                }
            }
        }
        return fromServer.read();
    }

    @Override
    public String toString() {
        return "DaCommandClient[" + name + (process.isAlive() ? ", running" : ", ended") + "]";
    }
}
