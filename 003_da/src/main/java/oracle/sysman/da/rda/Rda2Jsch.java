/*
 * Drives an RdaInstance from a line protocol on standard input, where each request is key='value'
 * settings followed by either /COMMAND, or #COMMAND, body lines and a lone slash. main parses
 * requests and dispatchRequest sends each command to the matching RdaInstance method with a stream
 * on the WRK file. Settings are reset after every request, and reading stops at end of input or
 * when a dispatch returns true.
 */
package oracle.sysman.da.rda;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Hashtable;

import oracle.sysman.da.rda.jsch.RdaInstance;

public class Rda2Jsch {

    /** @param stream PrintStream to handle the client output. */
    private static boolean sendMetaHeader(PrintStream stream) {
        // Returns true only if printing the api line throws, which makes main stop reading.
        boolean flag = false;
        try {
            stream.println("-api='1.42'");
        } catch (Exception exception) {
            System.err.println("META exception: " + exception.toString());
            flag = true;
        }
        return flag;
    }

    /**
     * Returns true when main should stop: for QUIT or ABORT before any file is touched, when the
     * chosen handler returns true, or on an IOException. An unknown command still creates and
     * renames an empty work file and returns false.
     */
    private static boolean dispatchRequest(RdaInstance instance, String command, String input, Hashtable hashtable) {
        boolean flag = false;
        Object errOutput = null;
        PrintStream errStream = null;
        Object workOutput = null;
        if ("QUIT".equals(command)) {
            return true;
        }
        if ("ABORT".equals(command)) {
            return true;
        }
        try {
            // ERR is optional; without it the handlers get a null error stream, and LOCAL and
            // SHADOW also get a null error file stream.
            if (hashtable.containsKey("ERR")) {
                String file = (String) hashtable.get("ERR");
                File fileObj = new File(file);
                fileObj.createNewFile();
                errOutput = new FileOutputStream(fileObj);
                errStream = new PrintStream(((FileOutputStream) errOutput));
            }
            String file = (String) hashtable.get("WRK");
            File fileObj = new File(file);
            // createNewFile keeps an existing file, but the FileOutputStream opened next truncates
            // it.
            fileObj.createNewFile();
            workOutput = new FileOutputStream(fileObj);
            PrintStream workStream = new PrintStream(((FileOutputStream) workOutput));
            if ("CHOOSE".equals(command)) {
                flag = instance.doChoose(workStream, errStream, hashtable);
            } else if ("CLOSE".equals(command)) {
                flag = instance.doClose(workStream, errStream, hashtable);
            } else if ("COLLECT".equals(command)) {
                flag = instance.doCollect(workStream, errStream, hashtable);
            } else if ("DEFAULT".equals(command)) {
                flag = instance.doDefault(workStream, errStream, hashtable);
            } else if ("EXEC".equals(command)) {
                flag = instance.doExec(workStream, errStream, input, hashtable);
            } else if ("GET".equals(command)) {
                flag = instance.doGet(workStream, errStream, hashtable);
            } else if ("LOCAL".equals(command)) {
                flag = instance.doLocal(workStream, ((FileOutputStream) workOutput), errStream, ((FileOutputStream) errOutput), hashtable, fileObj,
                        file);
            } else if ("LOGIN".equals(command)) {
                flag = instance.doLogin(workStream, errStream, hashtable);
            } else if ("LOGOUT".equals(command)) {
                flag = instance.doLogout(workStream, errStream, hashtable);
            } else if ("META".equals(command)) {
                flag = sendMetaHeader(workStream);
            } else if ("OPEN".equals(command)) {
                flag = instance.doOpen(workStream, errStream, hashtable);
            } else if ("PUT".equals(command)) {
                flag = instance.doPut(workStream, errStream, hashtable);
            } else if ("SHADOW".equals(command)) {
                flag = instance.doShadow(workStream, ((FileOutputStream) workOutput), errStream, ((FileOutputStream) errOutput), hashtable, fileObj,
                        file);
            } else if ("TEST".equals(command)) {
                flag = instance.doTest(workStream, errStream, hashtable);
            }
            // The work file is closed before the rename so its content is complete under the new
            // name; tmp is replaced only at the end of the path, e.g. req.tmp becomes req.txt. A
            // failed rename is reported but does not change the result.
            workStream.close();
            ((FileOutputStream) workOutput).close();
            String file1 = file.replaceAll("tmp$", "txt");
            if (!fileObj.renameTo(new File(file1))) {
                System.err.println("Cannot rename the work file");
            }
            if (errStream != null) {
                errStream.close();
            }
            if (errOutput != null) {
                ((FileOutputStream) errOutput).close();
            }
        } catch (IOException ioexception) {
            System.err.println("Request exception: " + ioexception.toString());
            flag = true;
        }
        return flag;
    }

    public static void main(String[] args) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        Hashtable hashtable = new Hashtable();
        StringBuffer sbuf = new StringBuffer();
        boolean flag = false;
        boolean hdr = true;
        String command = "";
        for (int i = 0; i < args.length; i++)
            if ("-a".equals(args[i])) flag = true;

        RdaInstance instance = new RdaInstance(flag);
        String line;
        while ((line = reader.readLine()) != null)
            if (hdr) {
                int index;
                int nextIndex;
                // A value ends at the last quote on its line; e.g. K='a' gives index 3 after the
                // += 2 and nextIndex 4, so K maps to a. Without a closing quote, following lines
                // are joined with newlines up to the first line containing a quote, whose text
                // before its last quote ends the value; end of input there stops the loop.
                if ((index = line.indexOf("='")) > 0) {
                    nextIndex = line.lastIndexOf("'");
                    if (((index += 2)) <= nextIndex)
                        hashtable.put(line.substring(0, index - 2), line.substring(index, nextIndex));
                    else {
                        String key = line.substring(0, index - 2);
                        StringBuffer schunk = new StringBuffer();
                        schunk.append(line.substring(index)).append("\n");
                        while ((line = reader.readLine()) != null && (nextIndex = line.lastIndexOf("'")) < 0)
                            schunk.append(line).append("\n");
                        if (line != null) hashtable.put(key, schunk.append(line.substring(0, nextIndex)).toString());
                        else break;
                    }
                } else if (line.startsWith("/")) {
                    // A /COMMAND header dispatches at once with an empty body, as sbuf fills only
                    // in body mode and is emptied after each body dispatch.
                    if (dispatchRequest(instance, line.substring(1), sbuf.toString(), hashtable)) break;
                    command = "";
                    hashtable = new Hashtable();
                } else if (line.startsWith("#")) {
                    // #COMMAND switches to body mode; header lines matching no form are ignored.
                    command = line.substring(1);
                    hdr = false;
                }
            } else if (!"/".equals(line))
                sbuf.append(line).append("\n");
            else {
                // A lone slash ends the body, which is passed with each line ending in a newline.
                if (dispatchRequest(instance, command, sbuf.toString(), hashtable)) break;
                sbuf = new StringBuffer();
                command = "";
                hashtable = new Hashtable();
                hdr = true;
            }

        instance.end();
        System.exit(0);
    }
}
