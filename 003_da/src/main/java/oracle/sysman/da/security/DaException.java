/*
 * Unchecked exception that stores its own cause and reports the messages along its cause chain,
 * either as a list or as a newline-joined string; it can also render any throwable's stack trace
 * as text.
 */
package oracle.sysman.da.security;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class DaException extends RuntimeException
{



    public DaException(Throwable cause)
    {
        super(cause);
        this.cause = cause;



    }

    public DaException(String desc, Throwable e)
    {
        super(desc);
        cause = e;
    }

    public DaException(String desc)
    {
        super(desc);
    }

    public DaException()
    {
    }

    /**
     * Returns the stored field, so the two-argument constructor's cause shows up here even though
     * only the message reaches the superclass.
     */
    public Throwable getCause()
    {
        return cause;
    }



    public ArrayList formatExceptionChain()
    {
        ArrayList exceptions = new ArrayList();
        
        Throwable temp = this;
        while(temp != null)
        {
            String message = temp.getMessage();
            exceptions.add(message);
            // Only DaException causes are followed: for Da, Da, IOException the list holds three
            // messages, and the IOException's own cause is skipped.
            if(temp instanceof DaException)
            {
                temp = ((DaException)temp).getCause();
            }
            else
            {
                temp = null;
            }
        }
        return exceptions;
    }

    public String formatExceptionChainToString()
    {
        StringBuffer buf = new StringBuffer();
        for(Iterator i = formatExceptionChain().iterator(); i.hasNext();)
        {
            buf.append((String)i.next());
            // The newline goes only between entries, and a null message is appended as "null".
            if(i.hasNext())
            {
                buf.append("\n");
            }
        }

        return buf.toString();
    }

    public String getStackTrace(Throwable e)
    {
        java.io.StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Prints the stack trace of e, not this; flushing moves all output into sw.
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private static final long serialVersionUID = 7L;
    private Throwable cause;
}
