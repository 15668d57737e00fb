package oracle.sysman.da.apps.aru;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Trace, report and string helpers shared by the ARU classes.
 *
 * Trace levels (setTrace): "off" (default), "on", "y", "debug" or "screen"
 * print to stdout, "file" appends to TRACE_LOG.
 */
public class AruUtils {
  /** trace log used when the trace level is "file" */
  public static String TRACE_LOG = "";
  private static String trace = "off";

  private String reportFile = "";
  private String reportType = "";

  public AruUtils() {
  }

  /**
   * isEmpty
   *
   * @param s
   * @return true for null or ""
   */
  public static boolean isEmpty( String s ) {
    return (s == null) || (s.length() == 0);
  }

  /**
   * notEmpty
   *
   * @param s
   * @return true when s has characters
   */
  public static boolean notEmpty( String s ) {
    return !isEmpty(s);
  }

  /**
   * readFile
   *
   * @param fileName
   * @return the content of the file, "" if it cannot be read
   */
  public static String readFile( String fileName ) {
    StringBuffer content = new StringBuffer();
    BufferedReader in = null;
    try {
      in = new BufferedReader(new FileReader(fileName));
      String line;
      while ((line = in.readLine()) != null) {
        content.append(line).append("\n");
      }
    } catch (IOException e) {
      showTrace("readFile(" + fileName + ") failed: " + e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {}
      }
    }
    return content.toString();
  }

  /**
   * showTrace writes a trace line to stdout or to TRACE_LOG, per trace level
   *
   * @param msg
   */
  public static void showTrace( String msg ) {
    String level = trace.toLowerCase();
    if (level.equals("file")) {
      PrintWriter out = null;
      try {
        out = new PrintWriter(new FileWriter(TRACE_LOG, true));
        out.println(msg);
      } catch (IOException e) {
        System.out.println("TRACE: " + msg);
      } finally {
        if (out != null) {
          out.close();
        }
      }
    } else if (level.equals("on") || level.startsWith("y") || level.equals("debug") || level.equals("screen")) {
      System.out.println("TRACE: " + msg);
    }
  }

  /**
   * Debug
   *
   * @param msg
   */
  public static void Debug( String msg ) {
    showTrace("DEBUG: " + msg);
  }

  public static void setTrace( String level ) {
    if (level != null) {
      trace = level;
    }
  }

  /**
   * setTRACE_LOG
   *
   * @param name log file, ".log" is added when missing
   */
  public void setTRACE_LOG( String name ) {
    if (isEmpty(name) || name.endsWith(".log")) {
      TRACE_LOG = name;
    } else {
      TRACE_LOG = name + ".log";
    }
  }

  /**
   * setDefaultLogName names the trace log after the class, unless a log is already set
   *
   * @param cls
   */
  public void setDefaultLogName( Class<?> cls ) {
    if (isEmpty(TRACE_LOG)) {
      setTRACE_LOG(getLastElement(cls.getName(), ".", 0));
    }
  }

  public void setReport_file( String file ) {
    reportFile = file;
  }

  public String getReport_file() {
    return reportFile;
  }

  public void setReport_type( String type ) {
    reportType = type;
  }

  /**
   * appendReport adds text to the report; a "screen" report also prints it
   *
   * @param report
   * @param text
   * @return the report
   */
  public StringBuffer appendReport( StringBuffer report, String text ) {
    report.append(text);
    if ("screen".equals(reportType)) {
      System.out.print(text);
    }
    return report;
  }

  /**
   * writeFile
   *
   * @param fileName
   * @param content
   */
  public void writeFile( String fileName, String content ) {
    FileWriter out = null;
    try {
      out = new FileWriter(fileName);
      out.write(content);
    } catch (IOException e) {
      showTrace("writeFile(" + fileName + ") failed: " + e);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {}
      }
    }
  }

  /**
   * getLastElement
   *
   * @param s         text to split
   * @param delimiter literal delimiter
   * @param fromEnd   0 for the last element, 1 for the one before it, ...
   * @return the element or "" if there is none
   */
  public String getLastElement( String s, String delimiter, int fromEnd ) {
    if (s == null) {
      return "";
    }
    String[] parts = s.split(java.util.regex.Pattern.quote(delimiter), -1);
    int i = parts.length - 1 - fromEnd;
    if (i < 0 || i >= parts.length) {
      return "";
    }
    return parts[i];
  }

  /**
   * replace every occurrence of from in text with to
   *
   * @param text
   * @param from
   * @param to
   * @return
   */
  public String replace( String text, String from, String to ) {
    if (text == null || isEmpty(from)) {
      return text;
    }
    StringBuffer out = new StringBuffer();
    int index = 0;
    int found;
    while ((found = text.indexOf(from, index)) >= 0) {
      out.append(text.substring(index, found)).append(to);
      index = found + from.length();
    }
    out.append(text.substring(index));
    return out.toString();
  }

  /**
   * replaceFirst replaces the first occurrence of from in text with to
   *
   * @param text
   * @param from
   * @param to
   * @return
   */
  public String replaceFirst( String text, String from, String to ) {
    if (text == null || isEmpty(from)) {
      return text;
    }
    int found = text.indexOf(from);
    if (found < 0) {
      return text;
    }
    return text.substring(0, found) + to + text.substring(found + from.length());
  }

  /**
   * replaceEnvVariables replaces $NAME in text by the value of the first of the
   * names that is set in the environment; the text is unchanged when none is set
   *
   * @param text  ie. "$http_proxy"
   * @param names ie. { "http_proxy", "HTTP_PROXY" }
   * @return
   */
  public static String replaceEnvVariables( String text, String[] names ) {
    if (text == null || names == null) {
      return text;
    }
    String value = null;
    for (int i = 0; i < names.length && value == null; i++) {
      value = System.getenv(names[i]);
    }
    if (value == null) {
      return text;
    }
    String result = text;
    for (int i = 0; i < names.length; i++) {
      result = result.replace("$" + names[i], value);
    }
    return result;
  }
}
