// Stand-in for RSA BSAFE SSL-J's com.rsa.jsse.engine.util.Debug (not served by any registry).
// Written from this project's callers only: debug output switched on by -Dcom.rsa.jsse.debug=
// with a comma-separated list of "trustmanager", "verbose" or "all".
package com.rsa.jsse.engine.util;

import java.io.PrintStream;

public final class Debug {

    private static final String OPTIONS = System.getProperty("com.rsa.jsse.debug", "").toLowerCase();

    public static boolean trustManager = isOn("trustmanager");

    private static final boolean verbose = isOn("verbose");

    private static final PrintStream out = System.err;

    private static boolean isOn(String option) {
        for (String o : OPTIONS.split("[,\\s]+")) {
            if (o.equals(option) || o.equals("all")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTrustManager() {
        return trustManager;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static void println(String message) {
        out.println(message);
    }

    /** Prints the message and the bytes as hex, on the same line or (newline true) on the next one. */
    public static void println(String message, byte[] bytes, boolean newline) {
        StringBuilder sb = new StringBuilder(message);
        sb.append(newline ? System.lineSeparator() : " ");
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(String.format("%02x", bytes[i] & 0xff));
            }
        }
        out.println(sb);
    }
}
