package oracle.sysman.da.rda.jsch;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.session.ClientSession;

/** Handles SSH access through an interactive shell. */
public class RdaCollector {
    // Interactive shell access
    private ChannelShell channel = null;
    /**
     * Set by login or choose only once a command prompt is reached; cleared by end().
     */
    private String disconnectCommand = null;
    // User and password to use for the login attempt
    private String password;
    private String user;
    // Command timeout
    private long timeoutSeconds = 30;
    // Number of sequential PWD retry
    private int retryCount = 2;
    // Logger for this component
    private String prefix = "JSCH";
    private String loggerName = "RdaCollector";
    /**
     * Bit mask: 0x10 enables progress messages, 0x20 hex dumps of sent and received data; e.g.
     * 0x30 enables both.
     */
    private byte logLevel = 0x00;
    // Prompts used for the interactive shell logon
    private static Vector<String> inputPrompts = new Vector<String>();
    /**
     * Shared by all instances. Patterns are case-insensitive and must end the line, e.g. "Login: "
     * or "USERNAME" match, "login failed" does not.
     */
    private static Vector<String> loginPrompts = new Vector<String>();
    private static Vector<String> passwordPrompts = new Vector<String>();

    static {
        inputPrompts.add("(?i)input[: ]*$");
        loginPrompts.add("(?i)login[: ]*$");
        loginPrompts.add("(?i)username[: ]*$");
        passwordPrompts.add("(?i)password[: ]*$");
    }

    // Methods
	public RdaCollector(String user, String password, String prefix, byte logLevel) {
        this.user = user;
        this.password = password;
        this.prefix = prefix;
        this.logLevel = logLevel;
    }

    /**
     * Sends DIS to a logged-in shell and closes the channel. Calling it again does nothing, since
     * the channel is then null.
     */
    public void end() {
        if (channel != null && channel.isOpen()) {
            // Disconnect first, if needed
            if (disconnectCommand != null) {
                log((byte)0x10, "Send the disconnection command");
                try {
                    OutputStream out = channel.getInvertedIn();
                    PrintStream writer = new PrintStream(out, true);
                    writer.println(disconnectCommand);
                    writer.close();
                } catch (Exception e) {
                    log((byte)0x10, "Issue in collector end(): " + e.getMessage());
                }
                // Cleared so the command is sent at most once per login.
                disconnectCommand = null;
            }
            // Reset and close the shell channel
            log((byte)0x10, "Close the collect channel");
           // false asks for a graceful close rather than an immediate one.
           channel.close(false);
            channel = null;
        }
    }

    /**
     * Opens a shell and answers prompts until a command prompt appears. Input prompts get INP ("0"
     * by default), password prompts get PWD or the constructor password, each at most TRY times in
     * a row (retryCount by default).
     */
    public void choose(ClientSession session, PrintStream collect, PrintStream meta, Hashtable<String, String> host) throws Exception {
        String res = "";
        String chk = "";
        String dis = "";
        String pwd = "";
        String inp = "";
        StringBuffer echo = null;
        StringBuffer hit = null;
        int retries = retryCount;
        long limit = timeoutSeconds;
        long timeout = 0;
        Vector<String> cmdPrompts = new Vector<String>();
        // Complete prompt set for this platform
        if (host.containsKey("PAT")) {
            cmdPrompts.add(host.get("PAT"));
        } else if (host.containsKey("PAT#")) {
            Integer i = new Integer(host.get("PAT#"));
            for (int j = 1; j <= i.intValue(); j++) {
                try {
                    cmdPrompts.add(host.get("PAT" + j));
                } catch (Exception e) {
                    throw new Exception("Cannot set PAT" + j);
                }
            }
        } else {
            // Default command prompt: a line ending in $, %, # or > plus optional spaces.
            cmdPrompts.add("[\\$%#>] *$");
        }
        // Complete banner for this platform
        if (host.containsKey("CHK")) {
            chk = host.get("CHK");
        }
        // Complete disconnection command for this platform
        if (host.containsKey("DIS")) {
            dis = host.get("DIS");
        }
        // Hit string buffer
        if (host.containsKey("HIT") && host.containsKey("STA")) {
            hit = new StringBuffer();
        }
        // Channel timeout limit
        if (host.containsKey("LIM")) {
            limit = new Integer(host.get("LIM")).longValue();
        }
        // Use last line terminator
        boolean plf = host.containsKey("PLF");
        // Limit number of sequential PWD retries
        if (host.containsKey("TRY")) {
            retries = new Integer(host.get("TRY")).intValue();
        }
        // Complete input value for this host
        if (host.containsKey("INP")) {
            inp = host.get("INP");
        } else {
            inp = "0";
        }
        // Complete access password for this host
        if (host.containsKey("PWD")) {
            pwd = host.get("PWD");
        } else {
            pwd = password;
        }
        log((byte)0x10, "Perform the selection");
        log((byte)0x10, " - Input: " + inp);
        if (pwd.length() > 0) {
            log((byte)0x10, " - Password: ***");
        }
        if (limit > 0) {
            // The deadline is set before the channel opens, so opening, the start-up delay and
            // every prompt wait share one budget; e.g. LIM=30 allows 30000 ms for the whole
            // selection.
            timeout = System.currentTimeMillis() + (limit * 1000);
        }
        // Verbose transcript
        if (host.containsKey("FLG") || (chk.length() > 0)) {
            // Needed for the banner check as well as for the FLG transcript.
            echo = new StringBuffer();
        }
        // Create interactive shell channel
        log((byte)0x10, "Create new ChannelShell");
        channel = session.createShellChannel();
        channel.setUsePty(true);
        channel.setPtyType("xterm");
        // Waits up to 10 seconds for the channel to open and throws otherwise.
        channel.open().verify(10000);
        OutputStream in = channel.getInvertedIn();
        PrintStream writer = new PrintStream(in, true);
        InputStream out = channel.getInvertedOut();
        // Connection delay
        Thread.sleep(500);
        // Wait for an input prompt
        log((byte)0x10, "Wait for an initial prompt");
        res = waitForPrompt(out, timeout, inputPrompts, passwordPrompts, cmdPrompts, echo, hit, plf);
        // Admit some more prompts
        if ("".equals(res)) {
            if (host.containsKey("FLG")) {
                // Copy buffer to transcript file
                collect.print(echo);
            }
            throw new Exception("Cannot choose");
        } else {
            int attempts = retries;
            while ("log".equals(res)) {
                // A TRY of 0 or less makes the first input prompt fail at once.
                if (attempts <= 0) {
                    throw new Exception("Bad input");
                }
                log((byte)0x10, "Send the input value");
                Thread.sleep(10);
                // The input value is sent as given, without a newline.
                writer.print(logText((byte)0x20, "> ", inp));
                writer.flush();
                Thread.sleep(100);
                log((byte)0x10, "Wait for a prompt");
                res = waitForPrompt(out, timeout, inputPrompts, passwordPrompts, cmdPrompts, echo, hit, plf);
                // Admit some more prompts
                if ("".equals(res)) {
                    if (host.containsKey("FLG")) {
                        // Copy buffer to transcript file
                        collect.print(echo);
                    }
                    throw new Exception("Cannot choose");
                }
                attempts--;
            }
            attempts = retries;
            while ("pwd".equals(res)) {
                if (attempts <= 0) {
                    throw new Exception("Bad password");
                }
                // Send the access password
                log((byte)0x10, "Send the access password");
                Thread.sleep(10);
                // Mask the password in the dump
                logText((byte)0x20, "> ", "***\n");
                writer.print(pwd + '\n');
                // Wait for a prompt
                Thread.sleep(100);
                log((byte)0x10, "Wait for a command prompt");
                Vector<String> p = null;
                // Input prompts are not tested while answering passwords, so this loop only ends
                // on a command prompt or on failure.
                res = waitForPrompt(out, timeout, p, passwordPrompts, cmdPrompts, echo, hit, plf);
                // Admit some more prompts
                if ("".equals(res)) {
                    if (host.containsKey("FLG")) {
                        // Copy buffer to transcript file
                        collect.print(echo);
                    }
                    throw new Exception("Cannot choose");
                }
                attempts--;
            }
            // Check the last prompt against the banner
            if ((chk.length() > 0) && !matchesPattern(chk, echo)) {
                throw new Exception("Banner validation error");
            }
            // Get the system prompt
            if ("cmd".equals(res)) {
                log((byte)0x10, "Got command prompt");
                // Set only once a command prompt is reached, so end() sends DIS only to a
                // logged-in shell.
                disconnectCommand = dis;
                // Store the hit value (if needed)
                if (hit != null) {
                    meta.println("Hit:" + hit);
                }
            }
        }
    }

    /**
     * Sends one command on the shell opened by login or choose and copies its output line by line
     * to collect until a command prompt appears, the stream ends or the deadline passes. Throws
     * when no channel is open.
     */
    public void collect(PrintStream collect, PrintStream meta, Hashtable<String, String> host) throws Exception {
        String cmd = null;
        String skp = "0";
        String tmp = "";
        boolean lf = false;
        int getBytes = 0;
        int byteCount = 0;
        long timeout = 0;
        long limit = timeoutSeconds;
        byte[] bytes = new byte[32768 + 1];
        // Carriage return characters
        Pattern p_r0 = Pattern.compile("^\\r\\x000+");
        // Carriage return STTY echo characters
        Pattern p_s = Pattern.compile("^(\\r\\s*\\r|0x010+\\s+0x010+)");
        // Command to send to the OS
        cmd = "";
        // Continuation prompts set
        Vector<String> nxt = new Vector<String>();
        Vector<String> ack = new Vector<String>();
        // Command prompts set
        Vector<String> pat = new Vector<String>();
        // String buffer to receive the data
        StringBuffer buff = new StringBuffer();
        // Check channel parameters
        if ((channel != null) && channel.isOpen()) {
            log((byte)0x10, "Open the communication streams");
            // Working variables
            InputStream out = channel.getInvertedOut();
            OutputStream in = channel.getInvertedIn();
            PrintStream writer = new PrintStream(in, true);
            // Command prompts
            if (host.containsKey("PAT")) {
                pat.add(host.get("PAT"));
            } else if (host.containsKey("PAT#")) {
                // PAT# gives a count n; patterns are then read from PAT1 to PATn.
                Integer i = new Integer(host.get("PAT#"));
                for (int j = 1; j <= i.intValue(); j++) {
                    try {
                        pat.add(host.get("PAT" + j));
                    } catch (Exception e) {
                        throw new Exception("Cannot handle PAT" + j);
                    }
                }
            } else {
                pat.add("[\\$%#>] *$");
            }
            if (host.containsKey("NXT")) {
                nxt.add(host.get("NXT"));
                if (host.containsKey("ACK") && (host.get("ACK").length() > 0)) {
                    // ACK is given as 4-character octal groups, e.g. "0012" is a newline; an empty
                    // or missing ACK sends a plain newline.
                    ack.add(decodeOctal(host.get("ACK")).toString());
                } else {
                    ack.add("\n");
                }
            } else if (host.containsKey("NXT#")) {
                Integer i = new Integer(host.get("NXT#"));
                for (int j = 1; j <= i.intValue(); j++) {
                    try {
                        nxt.add(host.get("NXT" + j));
                        if (host.containsKey("ACK" + j) && (host.get("ACK" + j).length() > 0)) {
                            ack.add(decodeOctal(host.get("ACK" + j)).toString());
                        } else {
                            ack.add("\n");
                        }
                    } catch (Exception e) {
                        throw new Exception("Cannot handle NXT" + j);
                    }
                }
            }
            if (host.containsKey("CMD")) {
                cmd = host.get("CMD");
            }
            if (host.containsKey("CLN")) {
                // Any CLN value except "0" applies p_r0 to each printed line.
                lf = !"0".equals(host.get("CLN"));
            }
            if (host.containsKey("LIM")) {
                limit = new Integer(host.get("LIM")).longValue();
            }
            if (host.containsKey("SKP")) {
                skp = host.get("SKP");
            }
            // Define timer
            if (limit > 0) {
                // LIM is in seconds; 0 or less disables the deadline. With LIM=45 the command must
                // finish within 45000 ms of this point.
                timeout = System.currentTimeMillis() + (limit * 1000);
            }
            // Send the command
            writer.print(logText((byte)0x20, "> ", (host.containsKey("FIX") ? cmd : (cmd + '\n'))));
            writer.flush();
            // Wait for the response
            Thread.sleep(100);
            // Define whether the first line is skipped
            if (!skp.equals("0")) {
                getBytes = 1;
            }
            // Read the command response
            buff.setLength(0);
            while (true) {
                byteCount = out.available();
                if (byteCount > 0) {
                    byteCount = out.read(bytes, 0, 32768);
                }
                if (byteCount > 0) {
                    log((byte)0x10, "Data (" + byteCount + " bytes) received");
                    // Dump in high verbosity
                    hexDump((byte)0x20, "< ", bytes, byteCount);
                    // Read data into the buffer
                    // Get input until we reach a \n
                    int i = appendUntilNewline(buff, bytes, 0, byteCount);
                    // i is 0 when the chunk holds no newline; buff then keeps the partial line and
                    // the next chunk is appended to it.
                    if (i > 0) {
                        // getBytes is 1 to drop the next complete line (SKP not "0"), -1 to strip
                        // echo characters after a continuation reply, 0 otherwise.
                        if (getBytes > 0) {
                            // First line must be skipped
                            getBytes = 0;
                        } else {
                            tmp = buff.toString();
                            if (getBytes < 0) {
                                // Continuation line might contain echo characters
                                getBytes = 0;
                                Matcher m = p_s.matcher(tmp);
                                // p_s is applied only to the first line after a continuation
                                // reply.
                                tmp = m.replaceAll("");
                            }
                            if (lf) {
                                Matcher m = p_r0.matcher(tmp);
                                tmp = m.replaceAll("");
                            }
                            collect.print(tmp);
                        }
                        // Process other lines
                        do {
                            buff.setLength(0);
                            // The last pass appends the unterminated tail and returns 0, leaving
                            // it in buff; it is not printed but tested for prompts below, so the
                            // final prompt never reaches the collect output.
                            i = appendUntilNewline(buff, bytes, i, byteCount);
                            if (i == 0) {
                                break;
                            }
                            tmp = buff.toString();
                            if (lf) {
                                Matcher m = p_r0.matcher(tmp);
                                collect.print(m.replaceAll(""));
                            } else {
                                collect.print(tmp);
                            }
                        } while (true);
                    }
                    // Check continuation prompt
                    int posit = indexOfMatch(nxt, buff);
                    if (posit >= 0) {
                        // We got one: send the acknowledgment string
                        buff.setLength(0);
                        log((byte)0x10, "Continuation prompt matched (" + posit + ")");
                        // ack holds one reply per entry of nxt at the same index, so posit selects
                        // the reply for the matched prompt.
                        writer.print(logText((byte)0x20, "> ", ack.elementAt(posit)));
                        getBytes = -1;
                        // Skips the sleep and the timeout check, so the response is read again at
                        // once.
                        continue;
                    }
                    // Find prompt for this host in the buffer
                    posit = indexOfMatch(pat, buff);
                    if (posit >= 0) {
                        // We got one!
                        log((byte)0x10, "Command prompt detected:(" + buff + ")");
                        // Store the last line to hit (if needed)
                        if (host.containsKey("HIT") && host.containsKey("STA")) {
                            // Unlike login and choose, this writes the prompt line as quoted text,
                            // not as hex.
                            meta.println("Hit:'" + buff + "'");
                        }
                        break;
                    }
                } else if (byteCount < 0) {
                    // End the loop if the channel is closed
                    break;
                }
                // Check limits
                if ((timeout > 0) && (System.currentTimeMillis() > timeout)) {
                    // The collect stream is closed on timeout as well as on completion, so it
                    // cannot be written to after this method.
                    collect.flush();
                    collect.close();
                    throw new Exception("Collect timeout");
                }
                // Delay the next loop
                Thread.sleep(250);
            }
            // Wrap up
            collect.flush();
            collect.close();
            log((byte)0x10, "COLLECT Completed");
        } else {
            throw new Exception("No channel available");
        }
    }

    /**
     * Opens a shell and logs in with USR and PWD (constructor values by default). A password
     * prompt without a login prompt is answered directly; each loop pass is one user and password
     * round, up to TRY rounds.
     */
    public void login(ClientSession session, PrintStream collect, PrintStream meta, Hashtable<String, String> host) throws Exception {
        String res = "";
        String chk = "";
        String dis = "";
        String usr = "";
        String pwd = "";
        StringBuffer echo = null;
        StringBuffer hit = null;
        StringBuffer chk_echo = null;
        int attempts = retryCount;
        long limit = timeoutSeconds;
        long timeout = 0;
        Vector<String> cmdPrompts = new Vector<String>();
        // Complete prompt set for this platform
        if (host.containsKey("PAT")) {
            cmdPrompts.add(host.get("PAT"));
        } else if (host.containsKey("PAT#")) {
            Integer i = new Integer(host.get("PAT#"));
            for (int j = 1; j <= i.intValue(); j++) {
                try {
                    cmdPrompts.add(host.get("PAT" + j));
                } catch (Exception e) {
                    throw new Exception("Cannot set PAT" + j);
                }
            }
        } else {
            cmdPrompts.add("[\\$%#>] *$");
        }
        // Complete banner for this platform
        if (host.containsKey("CHK")) {
            chk = host.get("CHK");
        }
        // Complete disconnection command for this platform
        if (host.containsKey("DIS")) {
            dis = host.get("DIS");
        }
        // Echo string buffer
        if (host.containsKey("FLG")) {
            echo = new StringBuffer();
        }
        // Hit string buffer
        if (host.containsKey("HIT") && host.containsKey("STA")) {
            hit = new StringBuffer();
        }
        // Channel timeout limit
        if (host.containsKey("LIM")) {
            limit = new Integer(host.get("LIM")).longValue();
        }
        // Use last line terminator
        boolean plf = host.containsKey("PLF");
        // Limit number of sequential PWD retries
        if (host.containsKey("TRY")) {
            attempts = new Integer(host.get("TRY")).intValue();
        }
        // Complete password for this host
        if (host.containsKey("PWD")) {
            pwd = host.get("PWD");
        } else {
            pwd = password;
        }
        // Complete user for this host
        if (host.containsKey("USR")) {
            usr = host.get("USR");
        } else {
            usr = user;
        }
        // Display progress
        log((byte)0x10, "Perform the login");
        log((byte)0x10, " - User: " + usr);
        if (pwd.length() > 0) {
            log((byte)0x10, " - Password: ***");
        }
        // Buffer used for the banner check
        if (chk.length() > 0) {
            // The banner is checked only against the lines of the first wait; the buffer is shared
            // with the transcript when FLG is set.
            chk_echo = ((echo != null) ? echo : new StringBuffer());
        }
        // Define timer
        if (limit > 0) {
            timeout = System.currentTimeMillis() + (limit * 1000);
        }
        // Create interactive shell channel
        log((byte)0x10, "Create new ChannelShell");
        channel = session.createShellChannel();
        channel.setUsePty(true);
        channel.setPtyType("xterm");
        channel.open().verify(10000);
        OutputStream in = channel.getInvertedIn();
        PrintStream writer = new PrintStream(in, true);
        InputStream out = channel.getInvertedOut();
        // Connection delay
        Thread.sleep(500);
        // Wait for a login prompt
        log((byte)0x10, "Wait for an initial prompt");
        res = waitForPrompt(out, timeout, loginPrompts, passwordPrompts, cmdPrompts, chk_echo, hit, plf);
        // Check the result and the banner
        if ("".equals(res)) {
            if (echo != null) {
                // Copy buffer to transcript file
                collect.print(echo);
            }
            throw new Exception("Cannot login");
        } else if (chk_echo != null && !matchesPattern(chk, chk_echo)) {
            throw new Exception("Banner validation error");
        } else {
            if ("cmd".equals(res)) {
                // Server already logged with user in session
                log((byte)0x10, "Got command prompt");
                disconnectCommand = dis;
                // Store the hit value (if needed)
                if (hit != null) {
                    meta.println("Hit:" + hit);
                }
                return;
            }
            // Limit number of login attempts
            for (; attempts > 0; attempts--) {
                log((byte)0x10, "Treat the prompt");
                if ("log".equals(res)) {
                    // Send the user name
                    log((byte)0x10, "Send the user name");
                    Thread.sleep(10);
                    writer.print(logText((byte)0x20, "> ", usr + '\n'));
                    // Wait for a password prompt
                    Thread.sleep(100);
                    log((byte)0x10, "Wait for the password prompt");
                    // Login prompts are not tested here, so a command prompt means the host needs
                    // no password.
                    res = waitForPrompt(out, timeout, null, passwordPrompts, cmdPrompts, echo, hit, plf);
                    // Check the result
                    if ("".equals(res)) {
                        if (echo != null) {
                            // Copy buffer to transcript file
                            collect.print(echo);
                        }
                        throw new Exception("Cannot login");
                    } else if (!"pwd".equals(res)) {
                        // No password requested
                        disconnectCommand = dis;
                        // Store the hit value (if needed)
                        if (hit != null) {
                            meta.println("Hit:" + hit);
                        }
                        return;
                    }
                }
                // Send the user password
                log((byte)0x10, "Send the user password");
                Thread.sleep(10);
                // Mask the password in the dump
                logText((byte)0x20, "> ", "***\n");
                writer.print(pwd + '\n');
                // Wait for a prompt
                Thread.sleep(100);
                log((byte)0x10, "Wait for command prompt or another login prompt");
                // Password prompts are not tested here; a login prompt starts the next round,
                // which sends the user name again.
                res = waitForPrompt(out, timeout, loginPrompts, null, cmdPrompts, echo, hit, plf);
                // Check result
                if ("".equals(res)) {
                    if (echo != null) {
                        // Copy buffer to transcript file
                        collect.print(echo);
                    }
                    throw new Exception("Cannot login");
                }
                if ("cmd".equals(res)) {
                    log((byte)0x10, "Got command prompt");
                    disconnectCommand = dis;
                    // Store the hit value (if needed)
                    if (hit != null) {
                        meta.println("Hit:" + hit);
                    }
                    return;
                }
                // Prepare for the next attempt
            }
            // We reached the last attempt
            log((byte)0x10, "Invalid user and password combination");
            throw new Exception("Invalid user and password combination");
        }
    }

    // Log level setter
    public void setLevel(byte level) {
        logLevel = level;
    }

    // Log prefix setter
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    // Utilities
    // Append verbose dump of a byte[] array on the standard output stream
    private void hexDump(byte lev, String label, byte[] barray, int limit) {
        // Prints 16 bytes per row: the hex offset right-aligned in six columns, the bytes in hex,
        // then printable ASCII with other bytes as '.'.
        if ((logLevel & lev) == lev) {
            int offset = 0;
            for (int remaining = limit; remaining > 0; remaining -= 16) {
                StringBuffer out = new StringBuffer();
                String p_str = "     " + Integer.toHexString(offset) + " ";
                // Keeps the last six characters, e.g. offset 0x20 gives "   20 ".
                out.append(label).append(p_str.substring(p_str.length() - 6));
                int len = (remaining > 16) ? 16 : remaining;
                String t_str = new String(barray, offset, len).replaceAll("[^ -~]", ".");
                for (int j = 0; j < len; j++) {
                    out.append("0123456789ABCDEF".charAt((barray[offset] & 0xF0) >> 4)).append("0123456789ABCDEF".charAt(barray[offset] & 0x0F)).append(" ");
                    offset++;
                }
                // Pads a short last row so the text column lines up.
                while (len++ < 16) {
                    out.append("   ");
                }
                System.out.println(out.append(t_str));
            }
            System.out.println();
        }
    }

    // Append verbose dump of a String on the standard output stream
    private String logText(byte lev, String label, String str) {
        // Returns str unchanged so the call can wrap the value being written.
        hexDump(lev, label, str.getBytes(), str.length());
        return str;
    }

    // Append verbose dump of a byte array to a StringBuffer in hexdecimal format
    private void appendHex(StringBuffer sb, byte[] bytes, int start, int end) {
        // Starts after start, so passing the newline index yields only the following bytes.
        for (int j = start + 1; j < end; j++) {
            sb.append(("0123456789ABCDEF".charAt((bytes[j] & 0xF0) >> 4))).append(("0123456789ABCDEF".charAt(bytes[j] & 0x0F)));
        }
    }

    // Wait until we get a login or a command prompt from the host
    private String waitForPrompt(InputStream out, long timeout, Vector<String> p1, Vector<String> p2, Vector<String> p3, StringBuffer echo, StringBuffer hit, boolean plf) throws Exception {
        // Returns "log", "pwd" or "cmd" for the set matching the current last line, or ""
        // otherwise. echo is cleared first and then gets only complete lines, so it holds this
        // call's lines only.
        String res = "";
        int j = 0;
        byte[] bytes = new byte[32768 + 1];
        StringBuffer buff = new StringBuffer();
        try {
            // Read
            if (echo != null) {
                echo.setLength(0);
            }
            buff.setLength(0);
            int byteCount = out.available();
            while (true) {
                if (byteCount > 0) {
                    byteCount = out.read(bytes, 0, 32768);
                }
                if (byteCount > 0) {
                    // Dump for high log level
                    hexDump((byte)0x20, "< ", bytes, byteCount);
                    // Move off the last LF
                    if (plf) {
                        // Scans back for the last newline; j ends at its index, or -1 when the
                        // chunk has none. With PLF the final byte is skipped, so in
                        // "abc\nlogin:\n" j stops at 3 and "login:\n" stays the line tested, not
                        // an empty tail.
                        j = byteCount - 1;
                    } else {
                        j = byteCount;
                    }
                    // Find newline (if any)
                    while ((j-- > 0) && (bytes[j] != '\n')) {
                        
                    }
                    // Store complete lines in the echo buffer
                    if (j >= 0) {
                        // buff is cleared only when a newline arrived, so a prompt split across
                        // reads keeps accumulating until it is complete.
                        buff.setLength(0);
                        if (echo != null) {
                            for (int i = 0; i <= j; i++) {
                                echo.append((char)bytes[i]);
                            }
                        }
                    }
                    // Now read the last line in the buffer
                    int k = j;
                    // Copy the bytes after the last newline (all of them when j is -1) as the line
                    // tested against the prompt sets.
                    while (++k < byteCount) {
                        buff.append((char)bytes[k]);
                    }
                    if (buff.length() > 0) {
                        log((byte)0x10, "Check prompt in '" + buff + "'");
                        // Find a login prompt in the received data
                        if (p1 != null) {
                            log((byte)0x10, "Check login prompts");
                            // Login or input prompts are tested before password prompts, and both
                            // before command prompts; the first set that matches decides the
                            // result, and a null set is skipped.
                            if (indexOfMatch(p1, buff) >= 0) {
                                res = "log";
                                break;
                            }
                        }
                        // Find a password prompt in the received data
                        if (p2 != null) {
                            log((byte)0x10, "Check password prompts");
                            if (indexOfMatch(p2, buff) >= 0) {
                                res = "pwd";
                                break;
                            }
                        }
                        // Find a command prompt in the received data
                        if (p3 != null) {
                            log((byte)0x10, "Check command prompts");
                            if (indexOfMatch(p3, buff) >= 0) {
                                res = "cmd";
                                // Store the hit value (if needed)
                                if (hit != null) {
                                    // Records the hex of the bytes after the last newline, e.g. a
                                    // "$ " prompt adds "2420".
                                    appendHex(hit, bytes, j, byteCount);
                                }
                                break;
                            }
                        }
                    }
                } else if (byteCount < 0) {
                    // End the loop if the channel is closed
                    break;
                }
                // Check limits
                if ((timeout > 0) && (System.currentTimeMillis() > timeout)) {
                    throw new Exception("Login timeout");
                }
                // Wait
                Thread.sleep(100);
                byteCount = out.available();
            }
        } catch (Exception e) {
            // Timeouts, a closed channel and read errors all end here, so callers only see an
            // empty result.
            log((byte)0x10, "COLLECT exception: " + e.toString());
        }
        return res;
    }

    // Append a line to a StringBuffer, stop if we reach the end of a byte array
    private int appendUntilNewline(StringBuffer sb, byte[] bytes, int start, int stop) {
        // Returns the index just past the newline, or 0 if there is none; bytes up to stop are
        // appended either way. E.g. "ab\ncd" from 0 appends "ab\n" and returns 3; from 3 appends
        // "cd" and returns 0.
        int i = start;
        int end = 0;
        while (i < stop) {
            sb.append((char)bytes[i]);
            if (bytes[i++] == '\n') {
                end = i;
                break;
            }
        }
        return end;
    }

    // Check for a pattern in a StringBuffer
    private boolean matchesPattern(String str, StringBuffer buff) {
        // Compiled on every call. MULTILINE lets $ match at each line end and DOTALL lets . cross
        // lines, so a match may occur anywhere in the buffer.
        return Pattern.compile(str, Pattern.MULTILINE | Pattern.DOTALL).matcher(buff).find();
    }

    // Index of matching pattern in a Vector
   private int indexOfMatch(Vector<String> elements, StringBuffer buff) {
        int i = 0;
        // Search all elements
        while (i < elements.size()) {
            if (matchesPattern(elements.elementAt(i), buff)) {
                break;
            }
            i++;
        }
        // -1 when nothing matches, including an empty set, as when no NXT is configured.
        return ((i < elements.size()) ? i : -1);
    }

    // Decodes octal encoded characters
    private static StringBuffer decodeOctal(String str) throws Exception {
        StringBuffer input = new StringBuffer();
        StringBuffer output = new StringBuffer();
        input.append(str);
        // Each output character comes from a 4-character group read by Integer.decode, e.g. octal
        // "0012" gives 10, a newline.
        if ((str.length() % 4) > 0) {
            throw new Exception("Input <" + str + "> has incorrect length.");
        }
        while (input.length() >= 4) {
            char c;
            try {
                // Only the low byte is kept; a low byte of 128 or more becomes a char above 255
                // and is rejected.
                c = (char)Integer.decode(input.substring(0, 4)).byteValue();
                if ((c < 0) || (c > 255)) {
                    throw new Exception("Octal number gives invalid ASCII 0..255");
                }
            } catch (Exception e) {
                throw new Exception("Error decoding <" + input.substring(0, 4) + "> as an octal value");
            }
            output.append(c);
            input.delete(0, 4);
        }
        return output;
    }

    // Log
    private void log(byte lev, String txt) {
        // Logs only when every bit of lev is set in logLevel.
        if ((logLevel & lev) == lev) {
            System.out.println(prefix + "/" + loggerName + "[" + lev + "]: " + txt);
        }
    }
}
