/*
 * Stand-in for Oracle Coherence's com.tangosol.util.Base (not available from any
 * registry): the static helpers Coherence*Web calls, written for this project.
 */
package com.tangosol.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;


/**
* Base class with static helpers (stand-in).
*/
public class Base
    {
    // ----- assertions -----------------------------------------------------

    public static void azzert(boolean f)
        {
        if (!f)
            {
            throw new AssertionError("Assertion failed");
            }
        }

    public static void azzert(boolean f, String s)
        {
        if (!f)
            {
            throw new AssertionError(s);
            }
        }

    // ----- exceptions -----------------------------------------------------

    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException
                ? (RuntimeException) e
                : new WrapperException(e);
        }

    public static Throwable getOriginalException(RuntimeException e)
        {
        Throwable t = e;
        while (t instanceof WrapperException && t.getCause() != null)
            {
            t = t.getCause();
            }
        return t;
        }

    public static String getStackTrace()
        {
        return getStackTrace(new Exception("stack trace"));
        }

    public static String getStackTrace(Throwable e)
        {
        StringWriter writer = new StringWriter();
        PrintWriter  out    = new PrintWriter(writer);
        e.printStackTrace(out);
        out.flush();
        return writer.toString();
        }

    // ----- time -----------------------------------------------------------

    /**
    * A monotonic millisecond clock that never goes backwards.
    */
    public static long getSafeTimeMillis()
        {
        synchronized (LOCK_TIME)
            {
            long ldt = System.currentTimeMillis();
            if (ldt < s_ldtLast)
                {
                ldt = s_ldtLast;
                }
            s_ldtLast = ldt;
            return ldt;
            }
        }

    public static String formatDateTime(long ldt)
        {
        return ldt == 0L ? "n/a"
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(ldt));
        }

    // ----- strings --------------------------------------------------------

    public static String indentString(String sText, String sIndent)
        {
        return indentString(sText, sIndent, true);
        }

    public static String indentString(String sText, String sIndent, boolean fFirstLine)
        {
        StringBuilder sb     = new StringBuilder();
        String[]      asLine = String.valueOf(sText).split("\n", -1);
        for (int i = 0; i < asLine.length; i++)
            {
            if (i > 0)
                {
                sb.append('\n');
                }
            if (i > 0 || fFirstLine)
                {
                sb.append(sIndent);
                }
            sb.append(asLine[i]);
            }
        return sb.toString();
        }

    public static String toDecString(int n, int cDigits)
        {
        StringBuilder sb = new StringBuilder(String.valueOf(Math.abs(n)));
        while (sb.length() < cDigits)
            {
            sb.insert(0, '0');
            }
        String s = sb.toString();
        return s.length() > cDigits ? s.substring(s.length() - cDigits) : s;
        }

    public static String[] parseDelimitedString(String s, char chDelim)
        {
        return s.split(Pattern.quote(String.valueOf(chDelim)), -1);
        }

    public static boolean equals(Object o1, Object o2)
        {
        return o1 == o2 || (o1 != null && o1.equals(o2));
        }

    // ----- streams --------------------------------------------------------

    public static byte[] read(InputStream in)
            throws IOException
        {
        return in.readAllBytes();
        }

    // ----- logging --------------------------------------------------------

    public static void out()
        {
        System.out.println();
        }

    public static void out(String s)
        {
        System.out.println(s);
        }

    public static void err(String s)
        {
        System.err.println(s);
        }

    public static void err(Throwable e)
        {
        e.printStackTrace(System.err);
        }

    public static void log(String s)
        {
        System.err.println(s);
        }

    public static void log(Throwable e)
        {
        e.printStackTrace(System.err);
        }


    // ----- data members ---------------------------------------------------

    private static final Object LOCK_TIME = new Object();

    private static long s_ldtLast;
    }
