package oracle.sysman.da.cli.utils;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import oracle.sysman.da.utils.StringUtils;

/**********************************
 * This class provides two ways to securely get a password entered from the console.
 * 
 * The preferred method is to use System.console(), looked up by reflection, whose readPassword does not echo the input.
 * 
 * The fallback method, when the console is not accessible, is to run a thread that keeps overwriting the command line with a mask while
 * the input is typed.
 *
 *********************************/

public class SecurePrompter {
  /**
   * Starting capacity of the read buffer and the step by which it grows.
   */
  private final static int BUFFER_SIZE = 128;
  /**
   * Repaint interval of the masking thread.
   */
  private final static int SHORT_DELAY = 1; // millis, short delay

  // ----------------------------------------------
  static PushbackInputStream input = null;
  /**
   * Counts bytes read by readLineSecure over all calls, including the terminating one; it is never
   * reset.
   */
  static int readCount = 0;
  /**
   * Returns the typed characters without the line ending; the caller owns the array and may wipe
   * it with eraseChars.
   */
  public static final char[] readConsole(String prompt) throws RuntimeException {

    char rc[] = null;

    boolean jdk6 = true;

    ClassLoader rootClassLoader = rootClassLoader();
    // Try java.io.Console first; fall back to the masking thread otherwise.
    try {
      // The console path is skipped when this class was loaded by the bootstrap loader.
      if (rootClassLoader != null) { // no need to bootstrap yet
        Class consoler = Class.forName("java.io.Console");
        Class systemer = Class.forName("java.lang.System");
        Class consoler2 = Class.forName("java.io.Console");

        Method meth = systemer.getMethod("console");
        // System.console() returns null when no console is attached. Invoking readPassword on null
        // then throws NullPointerException, which is caught below so the masking fallback runs.
        Object o2 = meth.invoke(null, (Object[]) null);

        meth = consoler2.getMethod("readPassword", String.class, Object[].class);
        // The prompt goes in as an argument to "%s " so a '%' in it is not read as a format.
        Object oa[] = {prompt + " ==>"};
        // readPassword returns null at end of stream, and that null is returned as is.
        rc = (char[]) meth.invoke(o2, "%s ", oa);

        jdk6 = false;
        return rc;
      }
    } catch (NoSuchMethodException e1) {
    } catch (InvocationTargetException e1) {
    } catch (IllegalAccessException e1) {
    } catch (ClassNotFoundException e1) {
    } catch (NullPointerException npe) {
    }

    // Still true after any of the caught exceptions, including failures inside readPassword, which
    // arrive as InvocationTargetException.
    if (jdk6) {
      try {
        // Prompter has a 60 char limit
        if (StringUtils.notEmpty(prompt) && prompt.length() > 60) {
          // A 70-character prompt becomes its first 60 characters plus " ... ", then " ==>".
          prompt = prompt.substring(0, 60) + " ... ";
        }
        rc = readConsoleSecure(prompt + " ==>");
      } catch (IOException e) {
        throw new RuntimeException(e);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    return rc;
  }

  // ----------------------------------------------
  private static ClassLoader rootClassLoader() {
    // Retrieve the classloader that loaded this class
    ClassLoader cl = SecurePrompter.class.getClassLoader();
    // If the loader was null, it was loaded in the bootstrap classloader
    if (cl == null) {
      return null;
    } else {
      // Return the root(top) of the classloader tree
      while (cl.getParent() != null) {
        cl = cl.getParent();
      }
      return cl;
    }
  }

  /**
   * Read from the Command-Line when there is no console.
   */
  public static char[] readConsoleSecure(String prompt) throws IOException, InterruptedException {
    // System.in is global! instead of closing it, engage pushback into the stream and use that.
    // Open a proxy for the raw input stream

    StreamMasker masker = new StreamMasker(System.out, prompt);
    // The masker constructor has already printed the mask line once; the thread keeps repainting
    // it so characters echoed by the terminal are overwritten.
    Thread asterisker = new Thread(masker, "DAUtil_StreamMasker");
    asterisker.setPriority(Thread.NORM_PRIORITY);
    asterisker.start();
    // init the readline equiv.
    masker.echo("");
    PushbackInputStream inStream = new PushbackInputStream(System.in);
    // block until the first byte arrives
    int justTheFirst = inStream.read();
    asterisker.interrupt();
    // join waits for the thread's finally block, which blanks the line, before anything else is
    // printed or read.
    asterisker.join();
    // end of input without any data
    if (justTheFirst == -1) {
      throw new IOException("end-of-file was detected in System.in without any data being read");
    } else if (System.out.checkError()) {
      throw new IOException("an I/O problem was detected in System.out");
    } else {
      // push back the first byte for the readline
      inStream.unread(justTheFirst);
    }
    char rc[] = readLineSecure(inStream);
    return rc;
  }

  /**
   * Provide readline function reading characters from an input stream up through the end of the line, using the end of the line
   * delimiters to determine the end of the line.
   * 
   * @param inputStream
   *          the input stream from which to consume characters
   * @return a character array containing the data consumed from <tt>inputStream</tt> (not including the end of the line delimiters).
   * 
   */

  public static char[] readLineSecure(PushbackInputStream inputStream) throws RuntimeException {
    if (null == inputStream) {
      throw new RuntimeException("readLineSecure inStream is null");
    }
    char returnData[] = null;
    char messageBuffer[] = null;
    try {
      messageBuffer = new char[BUFFER_SIZE];
      int messageLength = 0; // messageBuffer may be larger
      messageBuffer: {
        // read through the end of the line
        readLine: for (;;) {
          // Each byte becomes one char, so a multi-byte character arrives as several chars.
          int curByte = inputStream.read();
          readCount++;
          switch (curByte) {
          // End of input with nothing read returns an empty array.
          case -1: // end-of-file
          case '\n': // unix end-of-line

            // done!
            break readLine;
          case '\r': // windows/dos end-of-line
            // consume the newline, if any
            int nextByte = inputStream.read();
            // "\r\n" is consumed as one line ending; any other byte after "\r" is pushed back for
            // the next read.
            if (nextByte != '\n' && nextByte != -1) {
              // push it back...
              inputStream.unread(nextByte);
            }
            // done!
            break readLine;
          }
          // Grows only when messageLength reaches the length, for example from 128 characters to
          // 256.
          messageBuffer = growBuffer(messageBuffer, messageLength);
          messageBuffer[messageLength++] = (char) curByte;
        }
        // return the data read (excluding any [CR][LF])
        returnData = new char[messageLength];
        System.arraycopy(messageBuffer, 0, returnData, 0, messageLength);
        break messageBuffer;
      }
    } catch (IOException e) {
      throw new RuntimeException("I/O error occurred when reading password");
    } finally {
      // don't leave any sensitive data around in the working buffer
      eraseChars(messageBuffer);
    }
    return returnData;
  }

  /**
   * Ensure a buffer has room for the character at <tt>offset</tt>, and return a reference to one that does. When a new buffer is
   * allocated, the old one is blanked.
   * 
   * @param buffer
   *          the buffer to grow.
   * @param offset
   *          the current offset into the buffer (i.e., where data may be stored).
   * @return the original buffer if it has room, or a new buffer with enough space available.
   * 
   */

  private static final char[] growBuffer(char[] buffer, int offset) throws RuntimeException {
    if (null == buffer) {
      throw new RuntimeException("checkBuffer buffer is null");
    }
    if (offset < 0) {
      throw new RuntimeException("checkBuffer offset is negative");
    }
    // When there is room, the same buffer is returned and nothing is wiped.
    if (offset < buffer.length) {
      return buffer;
    }
    try {
      // The new size is offset plus BUFFER_SIZE, so offset 128 gives 256.
      char newBuffer[] = new char[offset + BUFFER_SIZE];
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      return newBuffer;
    } finally {
      // don't leave any sensitive data around after returning
      Arrays.fill(buffer, ' ');
    }
  }

  /** Wipe a character array clean. */
  public static void eraseChars(char[] buffer) {
    if (null != buffer) {
      Arrays.fill(buffer, ' ');
    }
  }

  /**
   * Keeps overwriting the console line with the prompt and a mask while the input is typed.
   * 
   */
  static class StreamMasker implements Runnable {
    /** Amount of stars to add after the prompt. Reveals nothing to typing fingers. */
    private static final String stars = repeatChars('*', 10);
    /** Generic stream on which to post prompts. Most people expect {@link System#out}. */
    private final PrintStream out;
    /** Magic character used to take the cursor back to the left of the line. */
    private final String carriageReturn;
    /** Prompt string completely composed and ready to write to the output stream. */
    private final String maskLine;

    /**
     * Constructor sets print stream and validates prompt.
     * 
     * @param outPrint
     *          output stream onto which to write prompts.
     * @param prompt
     *          the prompt string; it must not contain "\n" or "\r".
     */
    private StreamMasker(PrintStream outPrint, String prompt) throws RuntimeException {
      // Runs of whitespace collapse to one space and a leading space is added. A lone "\n" or "\r"
      // between non-space characters survives and is rejected below.
      prompt = " " + prompt.replaceAll("\\s{2,}", " ");
      if (null == outPrint) {
        throw new RuntimeException("StreamMasker outPrint is null");
      }
      if (null == prompt) {
        throw new RuntimeException("StreamMasker prompt is null");
      }
      if (prompt.contains("\n")) {
        throw new RuntimeException("StreamMasker prompt contains a CR");
      }
      if (prompt.contains("\r")) {
        throw new RuntimeException("StreamMasker prompt contains a NL");
      }
      out = outPrint;
      // Windows and UNIX both interpret this as
      // "move the cursor to the first column".
      carriageReturn = "\r";
      // The second carriage return puts the cursor right after the prompt, so echoed input lands
      // on the stars. For a prompt "Pw ==>" the line is "\r Pw ==>**********\r Pw ==>".
      maskLine = carriageReturn + prompt + stars + carriageReturn + prompt;

      // First refresh of the line...
      out.print(maskLine);

    }

    /**
     * Print the given text followed by the mask line.
     * 
     * @param input
     *          text that the user types on the console
     */
    public void echo(String input) {
      if (input != null && input.length() > 0) {
        out.print(input);
      }
      out.print(maskLine);
    }

    /**
     * Run with a high priority and keep printing the mask line, prefixed by a magic character (the carriage return) that brings the cursor
     * to the start of the same line, until interrupted. The line is blanked on exit.
     * 
     * @throws RuntimeException
     *           anytime there is a communication failure with the user.
     */

    @Override
    public void run() throws RuntimeException {

      int savePri = Thread.currentThread().getPriority();

      try {
        // Raised so the repaint keeps up with typing; the original priority is restored in
        // finally.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        while (!Thread.currentThread().isInterrupted()) {
          out.print(maskLine);
          // PrintStream hides I/O errors, so checkError is the only way to see that the prompt
          // could not be written.
          if (out.checkError()) {
            throw new RuntimeException("Console output error writing prompt");
          }

          // Interrupting during sleep throws InterruptedException and clears the flag, which the
          // catch sets again.
          Thread.sleep(SHORT_DELAY);
        }
      } catch (InterruptedException e) {
        // time to stop...
        Thread.currentThread().interrupt();
      } finally {
        // clear the line and restore the priority
        out.print(carriageReturn);
        // maskLine.length() counts the prompt twice plus both carriage returns, so there are more
        // spaces than visible characters.
        for (int i = 0; i < maskLine.length(); i++) {
          out.print(' ');
        }
        out.print(carriageReturn);
        Thread.currentThread().setPriority(savePri);
      }
    }

    /**
     * Quick and efficient string repetition of a character.
     * 
     * @param ch
     *          the character to be repeated
     * @param length
     *          the number of repetitions
     * @return <tt>length</tt> instances of <tt>ch</tt> in a string.
     * @exception RuntimeException
     *              if <tt>length</tt> is negative.
     */
    private static String repeatChars(char ch, int length) throws RuntimeException {
      if (length < 0) {
        throw new RuntimeException("repeatChars length is negative");
      }
      StringBuffer repeatedChars = new StringBuffer(length);
      for (int i = 0; i < length; i++) {
        repeatedChars.append(ch);
      }
      return repeatedChars.toString();
    }
  }

  // ----------------------------------------------
  public static void main(String argv[]) throws Exception {
    char pw[] = readConsole("Enter password: ");
    String password = new String(pw);
    System.out.println(password);
  }

}
